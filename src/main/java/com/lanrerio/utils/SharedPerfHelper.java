/*
 * Reads and writes strings in one private preferences file, cap_info.
 */
package com.lanrerio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's shared preferences.
 */
public final class SharedPerfHelper {
    private static final String NAME = "cap_info";

    private SharedPerfHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The value, or "" when none is kept. */
    public static String getStringData(Context context, String key) {
        // A missing key comes back as an empty string.
        return prefs(context).getString(key, "");
    }

    public static void setInfo(Context context, String key, String value) {
        // apply writes to disk in the background, while the new value can be read at once from the
        // same preferences.
        prefs(context).edit().putString(key, value).apply();
    }
}
