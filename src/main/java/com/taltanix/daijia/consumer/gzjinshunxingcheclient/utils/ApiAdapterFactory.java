/*
 * Hands out one shared ApiAdapter whose applyPreferenceChanges saves a SharedPreferences editor
 * with apply, which writes in the background instead of blocking as commit does.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils;

import android.content.SharedPreferences;

public class ApiAdapterFactory {
    private static final ApiAdapter apiAdapter = new ApiAdapter();

    public static ApiAdapter getApiAdapter() {
        return apiAdapter;
    }

    public static class ApiAdapter {
        public void applyPreferenceChanges(SharedPreferences.Editor editor) {
            editor.apply();
        }
    }
}
