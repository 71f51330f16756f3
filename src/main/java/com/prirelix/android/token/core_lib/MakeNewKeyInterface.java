/*
 * Holds the callback interface reporting whether new-key creation finished.
 */
package com.prirelix.android.token.core_lib;

public class MakeNewKeyInterface {
    public static interface NewKeyEventListener {
        public void onNewKeyDone(boolean is_done);
    }
}
