/*
 * Installs itself as the default uncaught-exception handler for every thread, logs each uncaught
 * throwable's stack trace at error level, then passes it on to the handler installed before it.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils;

import android.util.Log;

import com.taltanix.daijia.consumer.gzjinshunxingcheclient.app.Application;

/**
 * 记录崩溃, 再交给原来的处理者
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Application application) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping an existing CrashHandler keeps a second instance from saving the first as the
        // previous handler, which would make uncaughtException call itself without end.
        if (!(current instanceof CrashHandler)) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtil.e("CrashHandler", Log.getStackTraceString(ex));
        // With no previous handler the throwable is only logged.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
