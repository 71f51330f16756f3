/*
 * Handles key store callbacks by logging them: SQL errors at error level, missing keys at warning
 * level with their ID; nothing is rethrown.
 */
package cn.velsazo.security.yooe;

import android.content.Context;
import android.database.SQLException;

import cn.velsazo.security.util.LogUtil;

import com.prirelix.android.token.core_lib.KeyStoreEvents;

public class KeyStoreEventsDefault implements KeyStoreEvents {
    private static final String TAG = "KeyStoreEvents";

    public KeyStoreEventsDefault(Context context) {
    }

    @Override
    public void onSQLException(SQLException e) {
        LogUtil.e(TAG, "key store: " + e);
    }

    @Override
    public void onTokenNotFound(long key_id) {
        LogUtil.w(TAG, "key not found, id=" + key_id);
    }
}
