/*
 * Keeps ints and longs in the private shared preferences file named by PREF_NAME, through static
 * getters and setters. init must run first with a Context, because every getter and setter goes
 * through prefs, which stays null until then and makes them throw NullPointerException.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.content.Context;
import android.content.SharedPreferences;

// The app's preferences (file "BeMakeup" in the app's shared preferences).
public class PrefSave {
    public static final String PREF_NAME = "BeMakeup";
    private static PrefSave instance = null;
    private static SharedPreferences prefs = null;

    public static PrefSave getInstance() {
        if (instance == null) {
            instance = new PrefSave();
        }
        return instance;
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        // commit writes synchronously, so the value is stored by the time setInt returns.
        prefs.edit().putInt(key, value).commit();
    }

    public static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static void setLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }
}
