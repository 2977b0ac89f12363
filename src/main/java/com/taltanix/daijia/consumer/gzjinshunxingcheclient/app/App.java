/*
 * Gives one shared instance whose getSharedPreferences opens the private "em" file through
 * Application.getContext, so it needs Application.onCreate to have run first.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.app;

import android.content.Context;
import android.content.SharedPreferences;

public class App {
    private static App app = new App();

    public static App me() {
        return app;
    }

    /**
     * the "em" preferences that BaseActivity.getMyPreferences reads too
     */
    public SharedPreferences getSharedPreferences() {
        return Application.getContext().getSharedPreferences("em", Context.MODE_PRIVATE);
    }
}
