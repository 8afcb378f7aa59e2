/*
 * Writes debug and error lines to the Android log, under a fixed tag unless one is given. DEBUG is
 * checked by callers, not by these methods.
 */
package cn.com.evteria.basetool.log;

import android.util.Log;

/**
 * 日志输出，基于<code>android.util.Log</code>。
 */
public final class Logger {

    private static final String TAG = "basetool";

    public static boolean DEBUG = true;

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
