/*
 * Assembles the JSON body of an ad request from the calling activity. buildRequestBody gathers app
 * identity, device and network details, and user info into nested objects, then derives a token
 * from selected app and device fields through CipherUtils.encode. Each helper fills one sub-object
 * or value and catches its own exceptions, so a failed lookup leaves a key missing or falls back
 * to an empty or default value instead of aborting the request. buildRequestBody must run before
 * getUserInfo, because it stores the activity in a static field that getUserInfo reads. The value
 * given to setAaid is read on every later build.
 */
package com.pelnotra.tgsdklib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelnotra.tgsdklib.utils.TGADUtil;
import com.pelnotra.tgsdklib.utils.CipherUtils;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {
    private static LocationManager locationManager;

    /**
     * Holds the activity from the most recent buildRequestBody call so getUserInfo can read its
     * resources; the reference lasts until the next call replaces it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity currentActivity;

    /**
     * Advertising identifier given through setAaid; while it is still the empty string,
     * getDeviceInfo sends the Android ID in each aaid slot instead.
     */
    private static String aaid = "";

    /**
     * Short, non-daylight display name of the default time zone; any exception yields an empty
     * string, so the timezone key is still present.
     */
    private static String getTimeZoneName() {
        try {
            return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each call overwrites currentActivity and locationManager before building. The sub-objects
     * are built in the order app, device, user. If app or device lacks a key that the token reads
     * (for example, app is empty after a failed package lookup), getString throws JSONException.
     * The catch then returns the body without token, keeping only the keys put before the throw.
     */
    public static JSONObject buildRequestBody(Activity activity) {
        currentActivity = activity;
        JSONObject body = new JSONObject();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            body.put("type", TGADConfig.sharedInstance().json ? "json" : "xml");
            JSONObject app = RequestBuilder.getAppInfo(activity);
            body.put("app", app);
            JSONObject device = RequestBuilder.getDeviceInfo(activity);
            body.put("device", device);
            body.put("user", RequestBuilder.getUserInfo());
            body.put("source", "PelnoTra");
            body.put("version", "1.0.3");
            // The token input is appid, channelid, bundle, name, appv, starttime and time joined
            // with no separator. Because starttime and time are second counts read during the
            // build, two builds made in different seconds get different tokens.
            body.put("token", CipherUtils.encode(app.getString("appid") + app.getString("channelid")
                            + app.getString("bundle") + app.getString("name") + app.getString("appv") +
                            device.getString("starttime") + device.getString("time")
            ));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Package-private setter; passing an empty string restores the Android ID fallback in
     * getDeviceInfo.
     */
    static void setAaid(String aaid) {
        RequestBuilder.aaid = aaid;
    }

    /**
     * Pads two-part release strings to three parts. "7.1" splits into ["7", "1"] and becomes
     * "7.1.0". "8.1.0" and a single-part "9" are returned unchanged.
     */
    private static String getOsVersion() {
        String version = android.os.Build.VERSION.RELEASE;
        String[] str = version.split("\\.");
        if (str.length == 2) {
            version += ".0";
        }
        return version;
    }

    /**
     * Normalizes a MAC or BSSID: null or empty becomes "", and "aa:bb:cc:dd:ee:ff" becomes
     * "aabbccddeeff".
     */
    private static String stripColons(String macString) {
        if (TextUtils.isEmpty(macString)) {
            macString = "";
        } else if (macString.contains(":")) {
            macString = macString.replace(":", "");
        }
        return macString;
    }

    /**
     * Both package lookups come before any put, so a NameNotFoundException returns an empty
     * object. buildRequestBody then fails to read appid and sends no token.
     */
    private static JSONObject getAppInfo(Activity activity) {
        JSONObject jsonObject = new JSONObject();
        try {
            String packageName = activity.getPackageName();
            PackageManager packageManager = activity.getApplicationContext()
                    .getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(packageName, 0);
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(packageName, 0);
            jsonObject.put("appid", TGADConfig.sharedInstance().appId);
            jsonObject.put("channelid", "10009");
            jsonObject.put("bundle", packageName);
            jsonObject.put("name",
                    packageManager.getApplicationLabel(applicationInfo));
            // versionCode is stored as a string, like the other app fields that are concatenated
            // into the token.
            jsonObject.put("appv", String.valueOf(packageInfo.versionCode));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Strips surrounding double quotes from an SSID, so "\"HomeNet\"" becomes "HomeNet". A value
     * that is null, empty or not wrapped in quotes yields "", so an unquoted SSID is dropped
     * rather than passed through.
     */
    private static String unquote(String value) {
        if (!TextUtils.isEmpty(value) && value.startsWith("\"") && value.endsWith("\""))
            return value.substring(1, value.length() - 1);
        return "";
    }

    /**
     * Reads currentActivity outside the try, so it depends on buildRequestBody having stored an
     * activity first. Every geography field except timezone is sent as an empty string.
     */
    private static JSONObject getUserInfo() {
        JSONObject user = new JSONObject();

        // 地理信息
        JSONObject geography = new JSONObject();
        Resources resources = currentActivity.getResources();
        Locale locale = resources.getConfiguration().locale;
        String countryCode = locale.getCountry();
        try {
            user.put("tgid", TGADConfig.sharedInstance().tgid);// tgid
            geography.put("lat", "");// lat
            geography.put("long", ""); // long
            geography.put("countrycode", ""); // countrycode
            geography.put("city", ""); // city
            geography.put("timezone", RequestBuilder.getTimeZoneName()); // timezone
            user.put("geography", geography);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    @SuppressLint("HardwareIds")
    private static JSONObject getDeviceInfo(Activity activity) {
        JSONObject device = new JSONObject();// 设备信息
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // type is "5" when the phone type is PHONE_TYPE_NONE and "4" for any other phone type.
            device.put("type", String.valueOf(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? 5 : 4));
            String androidId = Settings.Secure.getString(
                    activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            device.put("anid", androidId); // anid
            // 手机基本信息 imei，imsi，aaid
            try {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    device.put("imei", androidId); // IMEI
                    device.put("imsi", "");
                    device.put("aaid", "".equals(aaid) ? androidId : aaid); // aaid
                } else {
                    String deviceId = TGADUtil.getImei(activity);
                    // An empty or null result from TGADUtil.getImei falls back to the Android ID.
                    device.put("imei", TextUtils.isEmpty(deviceId) ? androidId : deviceId); // IMEI
                    device.put("imsi", telephonyManager.getSubscriberId());
                    device.put("aaid", "".equals(aaid) ? androidId : aaid); // aaid
                }
            } catch (Exception e) {
                e.printStackTrace();
                device.put("imei", androidId); // IMEI
                device.put("imsi", "");
                device.put("aaid", "".equals(aaid) ? androidId : aaid); // aaid
            }

            device.put("ip", "");// ip
            device.put("language", Locale.getDefault().getLanguage()); // language
            device.put("maker", android.os.Build.MANUFACTURER); // maker
            device.put("brand", android.os.Build.BRAND); // brand
            device.put("model", RequestBuilder.getDeviceModel()); // model
            device.put("devicename", android.os.Build.DEVICE); // devicename
            device.put("os", "1"); // os
            device.put("osversion", RequestBuilder.getOsVersion()); // osversion
            // apilevel is put as an int, while most other device values are strings.
            device.put("apilevel", Build.VERSION.SDK_INT); // apilevel
            device.put("conntype", RequestBuilder.getNetworkType(activity)); // conntype
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay()
                    .getMetrics(displayMetrics);
            device.put("screenwidth", displayMetrics.widthPixels); // screenwidth
            device.put("screenheight", displayMetrics.heightPixels); // screenheight
            device.put("density", displayMetrics.density); // density
            // Maps landscape to 2 and portrait to 1; any other value, such as undefined, maps to
            // 0.
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                device.put("orientation", 2);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                device.put("orientation", 1);
            } else {
                device.put("orientation", 0);
            }
            // jailbreak is 1 when an su file exists at either of the two system paths checked, and
            // 0 when neither exists.
            if (!new File("/system/bin/su").exists() && !new File("/system/xbin/su").exists()) {
                device.put("jailbreak", 0); // jailbreak 0，没破解 1，破解
            } else {
                device.put("jailbreak", 1); // jailbreak 0，没破解 1，破解
            }
            // starttime is seconds since boot from getStartTime, and time is Unix epoch seconds;
            // both feed the token.
            device.put("starttime", RequestBuilder.getStartTime()); // starttime
            device.put("time", System.currentTimeMillis() / 1000); // time 秒
            // Below API 23, mac, routemac and routessid are read only when ACCESS_WIFI_STATE is
            // granted. Without that permission the three keys are left out entirely, whereas on
            // API 23 and above they are always empty strings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    // Android 6.0 以下可以拿到MAC
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                        WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        device.put("mac", RequestBuilder.stripColons(wifiInfo.getMacAddress()));
                        device.put("routemac", RequestBuilder.stripColons(wifiInfo.getBSSID()));
                        device.put("routessid", RequestBuilder.unquote(wifiInfo.getSSID()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    device.put("mac", "");
                    device.put("routemac", "");
                    device.put("routessid", "");
                }
            } else {
                device.put("mac", "");
                device.put("routemac", "");
                device.put("routessid", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return device;
    }

    /**
     * Seconds since boot, deep sleep included: an elapsedRealtime of 3,725,400 ms gives 3725.
     * Returns 0 if the call throws.
     */
    private static Long getStartTime() {
        Long startTime = 0L;
        try {
            startTime = SystemClock.elapsedRealtime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return startTime;
    }

    /**
     * Returns a code string: "1" for Wi-Fi, and "2", "3" or "4" for mobile subtypes grouped by
     * generation. It returns "6" when there is no connected network, when the connected type is
     * neither Wi-Fi nor mobile, or when an exception is caught.
     */
    private static String getNetworkType(Activity activity) {
        String strNetworkType = "6";
        try {
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    strNetworkType = "1"; // 1 wifi 2 2g 3 3g 4 4g 6 未知
                } else {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        String subtypeName = networkInfo.getSubtypeName();
                        switch (networkInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT: {
                                strNetworkType = "2";
                            }
                            break;
                            case TelephonyManager.NETWORK_TYPE_LTE: {
                                strNetworkType = "4";
                            }
                            break;
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP: {
                                strNetworkType = "3";
                            }
                            break;
                            // Subtypes not listed are matched by name: three names map to "3", and
                            // any other subtype name is returned as it is, so the result is not
                            // limited to numeric codes.
                            default: {
                                if (subtypeName.equalsIgnoreCase("TD-SCDMA") || subtypeName.equalsIgnoreCase("WCDMA")
                                        || subtypeName.equalsIgnoreCase("CDMA2000")) {
                                    strNetworkType = "3";
                                } else {
                                    strNetworkType = subtypeName;
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strNetworkType;
    }

    /**
     * Returns Build.MODEL with every space removed, so "Pixel 4 XL" becomes "Pixel4XL". The
     * fallback string is used only if that throws.
     */
    private static String getDeviceModel() {
        String model = "unkonwn";
        try {
            model = Build.MODEL;
            model = model.replace(" ", "");
        } catch (Exception ex) {
            ex.printStackTrace();
            model = "unkonwn";
        }
        return model;
    }
}
