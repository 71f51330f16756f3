/*
 * Reads and writes two library settings in a private preferences file named app_settings, separate
 * from the app's public_sp file: a clock offset in seconds and a lock-screen flag. Each setter
 * commits synchronously.
 */
package com.prirelix.android.token.core_lib;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {
    static final String PREF_NAME = "app_settings";
    static final String TIME_FIX_SECONDS = "time_fix_seconds";
    static final String ENABLE_LOCK_SCREEN = "enable_lock_screen";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // seconds added to this clock to get the server's time
    public static int getTimeFixSeconds(Context context) {
        // Returns 0 when never set, meaning no correction; e.g. a stored 30 makes a local 12:00:00
        // count as 12:00:30.
        return prefs(context).getInt(TIME_FIX_SECONDS, 0);
    }

    public static void setTimeFixSeconds(Context context, int seconds) {
        prefs(context).edit().putInt(TIME_FIX_SECONDS, seconds).commit();
    }

    public static boolean getEnableLockScreen(Context context) {
        return prefs(context).getBoolean(ENABLE_LOCK_SCREEN, false);
    }

    public static void setEnableLockScreen(Context context, boolean enable) {
        prefs(context).edit().putBoolean(ENABLE_LOCK_SCREEN, enable).commit();
    }
}
