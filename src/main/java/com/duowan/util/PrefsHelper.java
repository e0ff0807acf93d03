/*
 * Wraps one private SharedPreferences file, app_preferences, behind static getters and setters.
 * The file is opened when the class first loads; each accessor calls ensureInitialized again,
 * which only opens it while prefs is still null. Writes use commit, so each put is written to disk
 * before it returns.
 */
package com.duowan.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.duowan.EgameApplication;

/**
 * 本地sharepreference存储
 */
public class PrefsHelper {

    private static SharedPreferences prefs;
    private static SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        }
    };

    static {
        ensureInitialized();
    }

    public static void ensureInitialized() {
        if (prefs == null) {
            // EgameApplication.getInstance() must already be set, since the static block calls
            // this on the first use of the class.
            prefs = EgameApplication.getInstance().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(changeListener);
        }
    }

    /**
     * Three separate commits, so a failure partway through leaves some ids saved and others not.
     */
    public static void savePushIds(String appid, String userId, String channelId) {
        putString("push_app_id", appid);
        putString("push_user_id", userId);
        putString("push_channel_id", channelId);
    }

    public static String getString(String key) {
        // Absent keys give null here and false from getBoolean().
        return getString(key, null);
    }

    public static String getString(String key, String def) {
        ensureInitialized();
        return prefs.getString(key, def);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean def) {
        ensureInitialized();
        return prefs.getBoolean(key, def);
    }

    public static void putString(String key, String value) {
        ensureInitialized();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        ensureInitialized();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


}
