package com.xiaomi.gamecenter.sdk.utils;

import android.util.Log;

/**
 * Stand-in for the SDK's reporter: there is no report server here, so each report is written as
 * one log line under the tag "ReporterUtils": "code time info".
 */
public class ReporterUtils {

    private static final ReporterUtils INSTANCE = new ReporterUtils();

    public static ReporterUtils getInstance() {
        return INSTANCE;
    }

    public void reportMilink(long time, int code, String info) {
        Log.i("ReporterUtils", code + " " + time + " " + info);
    }
}
