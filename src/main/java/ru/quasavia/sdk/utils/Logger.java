/*
 * Writes debug-level messages to Logcat under one fixed tag.
 */
package ru.quasavia.sdk.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "quasavia-sdk";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
