/*
 * Answers questions about the active network from ConnectivityManager: whether it is connected,
 * and whether it is a mobile connection on one of three named access points. Nothing is cached, so
 * each call looks the network up afresh. isWap is true for any of the three.
 */
package cn.com.evteria.basetool.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前网络的状态与接入点（APN）。
 */
public final class SystemConfig {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWap(Context context) {
        return isCmwap(context) || isUniwap(context) || isCtwap(context);
    }

    public static boolean isCmwap(Context context) {
        return isApn(context, "cmwap");
    }

    public static boolean isUniwap(Context context) {
        return isApn(context, "uniwap");
    }

    public static boolean isCtwap(Context context) {
        return isApn(context, "ctwap");
    }

    private static boolean isApn(Context context, String apn) {
        NetworkInfo info = activeNetworkInfo(context);
        // On mobile, getExtraInfo holds the access point name, and the match ignores case, so
        // "CMWAP" counts. A Wi-Fi network never matches, even when its extra info names one, as
        // carrierGateway checks.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
                && apn.equalsIgnoreCase(info.getExtraInfo());
    }

    private static NetworkInfo activeNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }
}
