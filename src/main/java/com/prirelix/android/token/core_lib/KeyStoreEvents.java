/*
 * Callbacks KeyStore uses to report SQL failures and updates matching no row.
 */
package com.prirelix.android.token.core_lib;

import android.database.SQLException;

public interface KeyStoreEvents {
    public void onSQLException(SQLException e);
    public void onTokenNotFound(long key_id);
}
