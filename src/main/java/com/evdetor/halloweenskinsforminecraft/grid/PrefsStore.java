/*
 * Reads and writes strings in the app's default SharedPreferences, fetching them from the given
 * context on each call. putString uses apply, which updates memory at once, so a following
 * getString sees the value while the disk write finishes in the background.
 */
package com.evdetor.halloweenskinsforminecraft.grid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A wrapper for getting and setting values in SharedPreferences
 */

public class PrefsStore {

    public static String getString(Context activity, String key, String defaultValue) {
        SharedPreferences defaultPrefs = defaultPrefs(activity);
        return defaultPrefs.getString(key, defaultValue);
    }

    public static void putString(Context activity, String key, String value) {
        SharedPreferences.Editor editor = defaultPrefs(activity).edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static SharedPreferences defaultPrefs(Context activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }
}
