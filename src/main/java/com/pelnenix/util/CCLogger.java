/*
 * Debug messages go to Log.d and errors to Log.e, under the tag given.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * Logging entry point of the app, over android.util.Log. The method name, when given, is put before
 * the message.
 */
public class CCLogger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String method, String message) {
        // Example: log("Sync", "run", "done") writes "run: done"; a null method is written as
        // "null".
        Log.d(tag, method + ": " + message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String method, String message) {
        Log.e(tag, method + ": " + message);
    }

    public static void error(String tag, String method, String message, Throwable throwable) {
        Log.e(tag, method + ": " + message, throwable);
    }
}
