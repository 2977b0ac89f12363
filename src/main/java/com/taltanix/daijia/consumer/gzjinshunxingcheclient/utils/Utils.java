/*
 * Asks ActivityManager about this app: whether its process is outside the foreground, and which
 * activity class is on top of the most recent task.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Utils {
    /**
     * 应用进程不在前台时为 true
     */
    public static boolean isRunningInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null list, or no entry named after the package, counts as background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    // Only IMPORTANCE_FOREGROUND counts as foreground; e.g. the IMPORTANCE_CACHED
                    // that PushReceiverTest sets returns true.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * 任务栈顶界面的类名, 没有时为 ""
     */
    public static String getCurrentActivityName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return "";
        }
        return tasks.get(0).topActivity.getClassName();
    }
}
