/*
 * Static reads and writes of the app_preferences file through the application context. Every put
 * uses commit(), so the value is written before the call returns. Getters fall back to null, false
 * or the given default. The font scale and image mode are derived from stored ints, and
 * resolveImageUrl combines the image mode with the current network type.
 */
package com.duowan.bbs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The forum's settings. They live in the same preferences file as com.duowan.util.PrefsHelper, so
 * a key such as is_first_start_app is one value for both.
 */
public class AppSettings {

    private static SharedPreferences prefs() {
        return AppContext.getInstance().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    /**
     * From bbs_font_size: 0 large, 1 middle (default), 2 small.
     */
    public static float getFontScale() {
        // Any stored value other than 0 or 2, including an unknown one, gives 1f.
        switch (getInt("bbs_font_size", 1)) {
            case 0:
                return 1.2f;
            case 2:
                return 0.85f;
            default:
                return 1f;
        }
    }

    /**
     * From bbs_image_quality: 0 auto (default), 1 high, 2 low, 3 off.
     */
    public static int getImageMode() {
        return getInt("bbs_image_quality", 0);
    }

    /**
     * The address to load an image from: its thumbnail ("<url>.thumb.jpg") for low quality, and for
     * auto when not on Wi-Fi; otherwise the image itself.
     */
    public static String resolveImageUrl(String url) {
        int mode = getImageMode();
        // Example: in mode 0 on mobile data, a.jpg becomes a.jpg.thumb.jpg. Mode 1 and mode 3
        // return the url unchanged.
        if (mode == 2 || (mode == 0 && !isWifi())) {
            return url + ".thumb.jpg";
        }
        return url;
    }

    private static boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No active network, or no connectivity service, counts as not Wi-Fi, so the auto mode
        // then picks thumbnails.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
