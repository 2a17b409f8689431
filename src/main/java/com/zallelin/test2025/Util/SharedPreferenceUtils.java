package com.zallelin.test2025.Util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's preference store; the Quavinor session (token, email, device key) lives here. */
public final class SharedPreferenceUtils {
    private static final String NAME = "quavinor_session";
    private static SharedPreferences sp;

    private SharedPreferenceUtils() {}

    public static void init(Context c) {
        sp = c.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The store, opened from the given context if init has not run yet. */
    public static SharedPreferences get(Context c) {
        if (sp == null) init(c);
        return sp;
    }
}
