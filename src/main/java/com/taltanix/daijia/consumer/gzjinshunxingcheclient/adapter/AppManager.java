/*
 * Holds one lazily created, process-wide stack of open activities; screens add themselves when
 * created and remove themselves when destroyed, as BaseActivityTest expects.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.adapter;

import android.app.Activity;

import java.util.Stack;

/**
 * 打开的界面栈
 */
public class AppManager {
    private static AppManager instance;
    private Stack<Activity> activityStack = new Stack<>();

    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        // Stack.remove drops the first matching entry and does nothing if the activity was never
        // added.
        activityStack.remove(activity);
    }
}
