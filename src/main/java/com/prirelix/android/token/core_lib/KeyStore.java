/*
 * Stores OTP keys in one SQLite table and tracks which key is selected in SharedPreferences. Each
 * row holds a key's name, raw key bytes, creation time, a digest and its per-key OTP options.
 * Every database method opens its connection through the nested open helper and closes it in a
 * finally block, so no connection outlives a call. Inserts, deletes, updates and selection changes
 * are broadcast to static KeyChangeListener instances. SQL failures on insert and update, and
 * updates that match no row, go to the KeyStoreEvents passed to the constructor. Reads build
 * OTPKey objects through rowToOTPKey, which depends on the column order of KEY_ALL_FIELDS.
 */
package com.prirelix.android.token.core_lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.WeakHashMap;

import junit.framework.Assert;

public class KeyStore {
    private static final String TAG = "KeyStore";
    public static final String PREF_NAME = "key_pref";
    /**
     * Preference key under which the selected key's row id is stored as a long; -1 is read back
     * when it is absent.
     */
    static final String PREF_CURRENT_KEY_ID = "current_key_id";

    private static final String DATABASE_NAME = "keystore.dat";
    /**
     * Handed to SQLiteOpenHelper; onCreate builds the table only when the database file does not
     * exist yet.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String KEY_TABLE_NAME = "keys";
    private static final String KEY_NAME_FIELD = "name";
    private static final String KEY_DATA_FIELD = "data";
    private static final String KEY_CREATE_TIME_FIELD = "create_time";
    private static final String KEY_MD5DIGEST_FIELD = "md5digest";
    private static final String KEY_CHA_MODE_FIELD = "cha_mode";
    private static final String KEY_TIME_SLICE_FIELD = "time_slice";
    private static final String KEY_OTP_CHARS_FIELD = "otp_chars";
    private static final String KEY_OTP_LEN_FIELD = "otp_len";

    /**
     * The order here is the index order that rowToOTPKey reads, so adding or moving a column means
     * changing both together.
     */
    static final String [] KEY_ALL_FIELDS = new String[]{
        BaseColumns._ID, KEY_NAME_FIELD, KEY_DATA_FIELD, 
        KEY_CREATE_TIME_FIELD, KEY_MD5DIGEST_FIELD, 
        KEY_CHA_MODE_FIELD, KEY_TIME_SLICE_FIELD, 
        KEY_OTP_CHARS_FIELD, KEY_OTP_LEN_FIELD
    };

    private KeyStoreOpenHelper m_keystore_db;
    KeyStoreEvents m_key_store_events;
    /**
     * The constants are the change_type values passed to onKeyChanged, and key_id is the row id
     * that was affected.
     */
    static public interface KeyChangeListener {
        public final static int ADDED        = 1;
        public final static int DELETED      = 2;
        public final static int SELECTED     = 3;
        public final static int DATA_CHANGED = 4;
        
        public void onKeyChanged(int change_type, long key_id);
    }
    /**
     * Static, so it is shared by every KeyStore instance; the values are unused nulls. The weak
     * keys drop a listener once nothing else references it, so a caller must keep its own strong
     * reference for as long as it wants callbacks.
     */
    static WeakHashMap<KeyChangeListener, Object> key_change_listeners
        = new WeakHashMap<KeyChangeListener, Object>();

    public static void registerKeyChangeListener(KeyChangeListener kcl) {
        key_change_listeners.put(kcl, null);
    }

    public static void unregisterKeyChangeListener(KeyChangeListener kcl) {
        key_change_listeners.remove(kcl);
    }

    /**
     * Runs on whatever thread made the change and walks the live key set. A listener must not
     * register or unregister from inside onKeyChanged.
     */
    static void notifyKeyChangeListener(int change_type, long key_id) {
        Set<KeyChangeListener> s = key_change_listeners.keySet();
        for (KeyChangeListener kcl : s)
            kcl.onKeyChanged(change_type, key_id);
    }

    /**
     * Creating the helper does not open the database; the file is opened or created on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public KeyStore(Context context, KeyStoreEvents kse) {
        m_key_store_events = kse;
        m_keystore_db = new KeyStoreOpenHelper(context);
    }

    
    /**
     * Names come back newest first, by creation time, and an empty table gives a zero-length
     * array. Query errors propagate to the caller after the cursor and database are closed.
     */
    public String [] getKeyNameList() {
        SQLiteDatabase db = null;
        Cursor cursor=null;
        ArrayList<String> names = new ArrayList<String>();
        try {
            db = m_keystore_db.getReadableDatabase();
            cursor = db.query(KEY_TABLE_NAME, new String[]{KEY_NAME_FIELD},
                              null, null, null, null,
                              KEY_CREATE_TIME_FIELD+" DESC", null);
            while (cursor.moveToNext())
                names.add(cursor.getString(0));
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * create_time is left to the column default and md5digest stays null until updateKeyData
     * writes one. The return value is the new row id, or -1 on failure.
     */
    public long storeNewKey(DefaultOTPProps def_props, 
                            String key_name, 
                            byte [] key)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME_FIELD, key_name);
        values.put(KEY_DATA_FIELD, key);
        values.put(KEY_CHA_MODE_FIELD, def_props.getChaMode());
        values.put(KEY_OTP_LEN_FIELD, def_props.getOtpLen());
        values.put(KEY_OTP_CHARS_FIELD, def_props.getOtpChars());
        values.put(KEY_TIME_SLICE_FIELD, def_props.getTimeSlice());

        long result = -1;
        SQLiteDatabase db = null;
        try {
            db = m_keystore_db.getWritableDatabase();
            // junit's Assert throws AssertionFailedError here instead of letting a null database
            // reach insert.
            Assert.assertNotNull(db);
            // insert reports most failures by returning -1 rather than throwing, so the result
            // check below decides whether ADDED is sent.
            result = db.insert(KEY_TABLE_NAME, null, values);
            if (result >= 0) {
                notifyKeyChangeListener(KeyChangeListener.ADDED, result);
            }
        } catch (SQLException e) {
            Log.e(TAG, "failed to insert new key.", e);
            m_key_store_events.onSQLException(e);
            result = -1;
        } finally {
            if (db != null)
                db.close();
        }
        return result;
    }

    /**
     * Returns false when no row has this id or the delete throws; both cases are only logged, with
     * no KeyStoreEvents callback.
     */
    public boolean deleteKeyData(long key_id) {
        boolean result=true;
        SQLiteDatabase db = null;  
        try {
            db = m_keystore_db.getWritableDatabase();
            // The id is bound as decimal text, e.g. key_id 42 gives the clause _id=? with argument
            // "42".
            int num_affected = db.delete(KEY_TABLE_NAME, 
                                         BaseColumns._ID+"=?",
                                         new String[]{
                                             Long.toString(key_id, 10)
                                         });
            if (num_affected <= 0)
                result=false;
            else
                notifyKeyChangeListener(KeyChangeListener.DELETED, key_id);
        } catch (SQLException e) {
            Log.e(TAG, "failed to delete key.", e);
            result=false;
        } finally {
            if (db != null)
                db.close();
        }
        return result;
    }

    /**
     * Key bytes and digest are replaced together in one update. When no row matches, listeners get
     * nothing and onTokenNotFound is called instead.
     */
    public boolean updateKeyData(long key_id, byte[] new_data, byte[] new_fp) {
        boolean result=true;
        ContentValues values = new ContentValues();
        values.put(KEY_DATA_FIELD, new_data);
        values.put(KEY_MD5DIGEST_FIELD, new_fp);
        SQLiteDatabase db = null;
        try {
            db = m_keystore_db.getWritableDatabase();
            int num_affected = db.update(KEY_TABLE_NAME, values, 
                                        BaseColumns._ID+"=?",
                                        new String[]{
                                            Long.toString(key_id, 10)
                                        });
            if (num_affected <= 0) {
                result = false;
                m_key_store_events.onTokenNotFound(key_id);
            } else {
                notifyKeyChangeListener(KeyChangeListener.DATA_CHANGED, key_id);
            }
        } catch (SQLException e) {
            m_key_store_events.onSQLException(e);
            Log.e(TAG, "failed to update key.", e);
            result=false;
        } finally {
            if (db != null)
                db.close();
        }
        return result;
    }
    
    /**
     * A rename is broadcast as DATA_CHANGED, the same change type used for key-data and option
     * updates.
     */
    public boolean updateKeyName(long key_id, String name) {
        boolean result=true;
        ContentValues values = new ContentValues();
        values.put(KEY_NAME_FIELD, name);
        SQLiteDatabase db = null;
        try {
            db = m_keystore_db.getWritableDatabase();
            int num_affected = db.update(KEY_TABLE_NAME, values, 
                                        BaseColumns._ID+"=?",
                                        new String[]{
                                            Long.toString(key_id, 10)
                                        });
            if (num_affected <= 0) {
                result = false;
                m_key_store_events.onTokenNotFound(key_id);
            } else {
                notifyKeyChangeListener(KeyChangeListener.DATA_CHANGED, key_id);
            }
        } catch (SQLException e) {
            m_key_store_events.onSQLException(e);
            Log.e(TAG, "failed to update key.", e);
            result=false;
        } finally {
            if (db != null)
                db.close();
        }
        return result;
    }

    /**
     * A null argument leaves that column untouched; e.g. passing only otp_len=8 updates otp_len
     * alone and keeps the other three options.
     */
    public boolean updateOtpOptions(long key_id, Boolean cha_mode, Integer otp_len, Integer time_slice, String otp_chars) {
        boolean result;
        ContentValues values = new ContentValues();

        if (cha_mode != null) values.put(KEY_CHA_MODE_FIELD, cha_mode);
        if (otp_len != null) values.put(KEY_OTP_LEN_FIELD, otp_len);
        if (time_slice != null) values.put(KEY_TIME_SLICE_FIELD, time_slice);
        if (otp_chars != null) values.put(KEY_OTP_CHARS_FIELD, otp_chars);

        SQLiteDatabase db = null;
        try {
            db = m_keystore_db.getWritableDatabase();
            int num_affected = db.update(KEY_TABLE_NAME, values, 
                                        BaseColumns._ID+"=?",
                                        new String[]{
                                            Long.toString(key_id, 10)
                                        });
            if (num_affected <= 0) {
                m_key_store_events.onTokenNotFound(key_id);
                result = false;
            } else {
                notifyKeyChangeListener(KeyChangeListener.DATA_CHANGED, key_id);
                result = true;
            }
        } catch (SQLException e) {
            m_key_store_events.onSQLException(e);
            Log.e(TAG, "failed to update key.", e);
            result = false;
        } finally {
            if (db != null)
                db.close();
        }
        return result;
    }

    /**
     * Column indices follow KEY_ALL_FIELDS: 0 _id, 1 name, 2 data, 3 create_time, 4 md5digest, 5
     * cha_mode, 6 time_slice, 7 otp_chars, 8 otp_len. cha_mode is stored as an integer, and any
     * non-zero value becomes true.
     */
    OTPKey rowToOTPKey(Cursor row_cursor, DefaultOTPProps def_props) {
        return new OTPKey(def_props,
                          row_cursor.getLong(0),        // KEY_ID
                          row_cursor.getString(1),      // OTP_NAME
                          row_cursor.getBlob(2),        // KEY_DATA
                          row_cursor.getLong(3),        // CREATE_TIME
                          row_cursor.getBlob(4),        // fingerprint
                          row_cursor.getInt(5) != 0,
                          row_cursor.getInt(6),
                          row_cursor.getString(7),
                          row_cursor.getInt(8));
    }

    /**
     * Returns null when no row has this id, and logs a warning in that case.
     */
    public OTPKey getKey(long key_id, DefaultOTPProps def_props) {
        SQLiteDatabase db = null;
        Cursor cursor=null;
        OTPKey key=null;
        try {
            db = m_keystore_db.getReadableDatabase();
            cursor = db.query(KEY_TABLE_NAME, KEY_ALL_FIELDS,
                             BaseColumns._ID+"=?",
                             new String[]{Long.toString(key_id, 10)}, 
                             null, null, null, null);
            // On an empty result, moveToFirst leaves the cursor after the last row, which the next
            // check detects.
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                key = rowToOTPKey(cursor, def_props);
            else
                Log.w(TAG, "failed to get key of _id="+key_id+".");
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return key;
    }

    /**
     * Returns -1 both when nothing was ever selected and when the preference holds a value of
     * another type.
     */
    public static long getSelectedKeyId(SharedPreferences settings) {
        long key_id;
        try {
            key_id = settings.getLong(PREF_CURRENT_KEY_ID, -1);
        } catch (ClassCastException e) {
            Log.w(TAG, "getSelectedKeyId ClassCastException", e);
            key_id = -1;
        }
        return key_id;
    }

    /**
     * commit writes synchronously before the SELECTED notification, so a listener that reads the
     * preference sees the new id.
     */
    public static void setSelectedKeyId(SharedPreferences settings, long key_id) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PREF_CURRENT_KEY_ID, key_id);
        editor.commit();

        notifyKeyChangeListener(KeyChangeListener.SELECTED, key_id);
    }

    public OTPKey getSelectedKey(SharedPreferences settings, DefaultOTPProps def_props) {
        long current_key_id = getSelectedKeyId(settings);
        // A negative id means no selection. The result is also null when the stored id no longer
        // matches a row.
        return (current_key_id >= 0) ? getKey(current_key_id, def_props) : null;
    }

    /**
     * Falls back to the newest key when there is no usable selection, so the result is null only
     * when the table is empty.
     */
    public OTPKey getCurrentKey(SharedPreferences settings, DefaultOTPProps def_props) {
        OTPKey current_key = getSelectedKey(settings, def_props);
        if (current_key == null)
            current_key = getLatestKey(def_props);
        return current_key;
    }

    public OTPKey getLatestKey(DefaultOTPProps def_props) {
        SQLiteDatabase db = null;
        Cursor cursor=null;
        OTPKey key=null;
        try {
            db = m_keystore_db.getReadableDatabase();
            // The limit of "1" with create_time descending picks the most recent row; creation
            // times are whole seconds, so keys added within one second tie.
            cursor = db.query(KEY_TABLE_NAME, KEY_ALL_FIELDS,
                             null, null, null, null, 
                             KEY_CREATE_TIME_FIELD+" DESC", "1");
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                key = rowToOTPKey(cursor, def_props);
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return key;
    }

    /**
     * Returns an empty list for an empty table, ordered newest first otherwise.
     */
    public ArrayList<OTPKey> getAllKeys(DefaultOTPProps def_props) {
        SQLiteDatabase db = null;
        Cursor cursor=null;
        ArrayList<OTPKey> key_list = new ArrayList<OTPKey>();

        try {
            db = m_keystore_db.getReadableDatabase();
            cursor = db.query(KEY_TABLE_NAME, KEY_ALL_FIELDS, null, null, 
                              null, null, 
                              KEY_CREATE_TIME_FIELD+" DESC", 
                              null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                OTPKey key = rowToOTPKey(cursor, def_props);

                key_list.add(key);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return key_list;
    }

    /**
     * True as soon as the table has at least one row, found by reading every name.
     */
    public boolean hasAnyUsableKeys() {
        return getKeyNameList().length > 0;
    }

    /**
     * The schema does not make names unique, so when several rows share a name the first row the
     * query returns is used.
     */
    public OTPKey getKeyByName(String name, DefaultOTPProps def_props) {
        SQLiteDatabase db = null;
        Cursor cursor=null;
        OTPKey key=null;
        try {
            db = m_keystore_db.getReadableDatabase();
            assert db != null;
            cursor = db.query(KEY_TABLE_NAME, KEY_ALL_FIELDS,
                             KEY_NAME_FIELD+"=?",
                             new String[]{name}, 
                             null, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                key = rowToOTPKey(cursor, def_props);
            else
                Log.w(TAG, "failed to get key of name="+name+".");
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return key;
    }

    class KeyStoreOpenHelper extends SQLiteOpenHelper {
        /**
         * _id uses AUTOINCREMENT, so SQLite does not reuse the id of a deleted row. create_time
         * defaults to the current Unix time in seconds.
         */
        private static final String KEY_TABLE_CREATE =
                    "CREATE TABLE " + KEY_TABLE_NAME+" ( "+
                    BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    KEY_NAME_FIELD+" TEXT, "+
                    KEY_DATA_FIELD+" BLOB NOT NULL, "+
                    KEY_CREATE_TIME_FIELD+" INTEGER DEFAULT (STRFTIME('%s', 'now')) NOT NULL, "+
                    KEY_MD5DIGEST_FIELD+" BLOB , "+
                    KEY_CHA_MODE_FIELD+" INTEGER , "+
                    KEY_TIME_SLICE_FIELD+" INTEGER , "+
                    KEY_OTP_CHARS_FIELD+" TEXT , "+
                    KEY_OTP_LEN_FIELD+" INTEGER "+
                    ");";

        KeyStoreOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(KEY_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, 
                              int newVersion) 
        {
            ;
        }
    }
}
