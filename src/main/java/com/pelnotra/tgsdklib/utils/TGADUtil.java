/*
 * Static helpers shared across the SDK. One process-wide debug switch gates the debug and warning
 * logs under a single tag. The device lookups (WebView user agent, telephony device id, whether a
 * package is installed) turn failures into "" or false instead of throwing.
 */
package com.pelnotra.tgsdklib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

public class TGADUtil {

    private static final String TAG = "TGSDK";

    /**
     * Static, so one setDebug call turns logging on or off for every caller at once.
     */
    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        TGADUtil.debug = debug;
    }

    public static void debug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void warning(String msg) {
        if (debug) {
            Log.w(TAG, msg);
        }
    }

    /**
     * @return the WebView's default user agent, or "" when it can't be had
     */
    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * @return the device id, or "" when the device does not give it
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei(Context context) {
        try {
            // A missing telephony service makes the manager null, and a missing permission makes
            // getDeviceId throw; the catch below turns both into "".
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            return deviceId == null ? "" : deviceId;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isInstallApp(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra package info; only NameNotFoundException means the package
            // is absent, and any other exception propagates.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
