package com.fenrevel.flipvideomaker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in its SharedPreferences.
 */
public class Settings {
    private static final String PREFS_NAME = "flipvideo_settings";
    private static final String PURCHASE_FLAG = "purchase_flag";

    private final SharedPreferences preferences;

    private Settings(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Settings getSettings(Context context) {
        return new Settings(context.getApplicationContext());
    }

    /** True once the app has been bought; a new install is unpaid. */
    public boolean getPurchaseFlag() {
        return preferences.getBoolean(PURCHASE_FLAG, false);
    }
}
