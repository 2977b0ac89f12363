/*
 * Keeps the application instance in a static field on creation, so App and RetrofitUtils can reach
 * a Context.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.app;

import android.content.Context;

public class Application extends android.app.Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
