/*
 * Wraps one private preferences file named public_sp behind an eagerly built singleton. Each call
 * looks the file up again through CApp.getContext(), so CApp.onCreate must have run first, and
 * each put commits before returning.
 */
package cn.velsazo.security.sputil;

import android.content.Context;
import android.content.SharedPreferences;

import cn.velsazo.security.CApp;

/**
 * The app's own settings, kept in one SharedPreferences of CApp.
 */
public class PublicSPUtil {
    private static final PublicSPUtil instance = new PublicSPUtil();

    public static PublicSPUtil getInstance() {
        return instance;
    }

    private SharedPreferences sp() {
        return CApp.getContext().getSharedPreferences("public_sp", Context.MODE_PRIVATE);
    }

    /** A null value removes the key. */
    public void putString(String key, String value) {
        if (value == null) {
            // After removal, getString returns the caller's default.
            sp().edit().remove(key).commit();
        } else {
            sp().edit().putString(key, value).commit();
        }
    }

    public String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // commit writes to disk on the calling thread and blocks until the write is done.
        sp().edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public void putInt(String key, int value) {
        sp().edit().putInt(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public void putLong(String key, long value) {
        sp().edit().putLong(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return sp().getLong(key, defValue);
    }
}
