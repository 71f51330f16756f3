package cn.velsazo.security.yooe;

import android.content.Context;

import cn.velsazo.security.R;

import com.prirelix.android.token.core_lib.NetworkKeyExchangerBase;
import com.prirelix.android.token.core_lib.UriMakerByFmt;

/**
 * Fetches a new key from the key server: the answer's sn header names the key (the security ID),
 * its first line is the key data.
 */
public class DownloadKeyWorker extends NetworkKeyExchangerBase {

    public DownloadKeyWorker(Context context, KeyExchangeEventListener listener) {
        super(listener);
        setUriMaker(new UriMakerByFmt(context, R.string.key_server_url));
    }

    @Override
    protected void displaySvrError(String msg) {
        m_event_listener.onErrorMessage(msg);
    }

    @Override
    protected boolean handleOkServerResponse(String svr_resp, String part_of_key) {
        saveKeyIfNonNull(part_of_key, svr_resp.getBytes());
        return true;
    }

    @Override
    public void reportNewKeySucceeded(Context context, long key_id, String token_name) {
    }
}
