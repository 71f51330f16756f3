/*
 * Runs one key exchange with a server on its own thread. run builds a URI from the UriMaker,
 * issues up to two HTTP GET requests, and hands an accepted reply to the subclass, then tells the
 * listener the worker is done. A reply is accepted only when its first line passes
 * checkServerResponse and the response has an sn header. That first line and the header value go
 * to handleOkServerResponse. A first line starting with error: stops further attempts, as does
 * requestAbort between attempts. Subclasses supply error display and success handling, and can
 * turn on a one-time cipher key through ifEncryptData.
 */
package com.prirelix.android.token.core_lib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class NetworkKeyExchangerBase extends Thread {
    static final String TAG="NetworkKeyExchangerBase";

    UriMaker m_uri_maker = null;

    /**
     * These callbacks are invoked from the worker thread started by run, not from the thread that
     * created the exchanger.
     */
    static public interface KeyExchangeEventListener {
        abstract void saveNewKeyData(String key_name, byte[] key_data);
        abstract void onErrorMessage(String msg);
        abstract void onKeyWorkerDone();
    }
    protected KeyExchangeEventListener m_event_listener;

    /**
     * Filled lazily by get_one_time_cipher_key and kept for this object's lifetime.
     */
    private byte[] m_one_time_cipher_key=null;
    /**
     * Set by checkServerResponse when the server answers with an error: line; real_run then stops
     * retrying.
     */
    protected boolean m_error_stop=false;

    public NetworkKeyExchangerBase(KeyExchangeEventListener event_listener) {
        m_event_listener = event_listener;
    }

    protected boolean ifEncryptData() {
        return false;
    }

    /**
     * volatile so a requestAbort call on another thread is seen by the worker. It is checked only
     * after a failed attempt, so a request already in flight runs to completion.
     */
    volatile boolean m_need_abort=false;
    public void requestAbort() { m_need_abort=true; }

    protected boolean needAbort() { return m_need_abort; }

    /**
     * Returns null unless a subclass makes ifEncryptData return true. In that case 16 random bytes
     * are generated once and reused, so a retry sends the same key.
     */
    protected byte[] get_one_time_cipher_key() {
        if (!ifEncryptData()) {
            return null;
        }

        if (m_one_time_cipher_key == null) {
            m_one_time_cipher_key = new byte[16];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(m_one_time_cipher_key);
        }
        return m_one_time_cipher_key;
    }

    protected void notifyWorkDone() {
        m_event_listener.onKeyWorkerDone();
    }

    /**
     * final, so subclasses change behaviour through real_run; the done notification follows
     * real_run whether the exchange succeeded or not.
     */
    public final void run() {
        real_run();
        notifyWorkDone();
    }

    protected abstract void displaySvrError(String msg);
    protected abstract boolean handleOkServerResponse(String svr_resp, String part_of_key);

    /**
     * Returns false when the first line is rejected, when the sn header is missing, or when
     * handleOkServerResponse declines. An IOException from the request or read ends all attempts
     * in real_run.
     */
    protected boolean run_once(HttpClient http_client, URI url) throws IOException {
        HttpGet h = new HttpGet(url);
        HttpResponse web_resp = http_client.execute(h);
        String response_line=null;
        String part_of_key=null;
        BufferedReader br = null;
        try {
            // Only the first line of the body is read, and the reader is closed before the reply
            // goes to handleOkServerResponse.
            br = new BufferedReader(new InputStreamReader(web_resp.getEntity().getContent()));
            response_line = br.readLine();
            if (response_line != null)
                response_line = response_line.trim();
            if (!checkServerResponse(response_line)) {
                if (m_error_stop) {
                    Log.e(TAG, "server gave error response: "+response_line);
                } else {
                    Log.w(TAG, "got error response: "+response_line);
                }
                return false;
            }
            Header sn = web_resp.getFirstHeader("sn");
            part_of_key = sn == null ? null : sn.getValue();
        } finally {
            if (br != null)
                br.close();
        }

        if (part_of_key != null && 
            handleOkServerResponse(response_line, part_of_key)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets only the 3000 ms timeout for establishing the connection; subclasses may override to
     * set more.
     */
    protected void updateHttpParams(HttpParams params) {
        // set a connection timeout.
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
    }

    protected void real_run() {
        try {
            // setUriMaker must be called before start; otherwise this call throws and the generic
            // handler below takes the error path.
            URI uri = m_uri_maker.makeUri();

            HttpParams httpParameters = new BasicHttpParams();
            updateHttpParams(httpParameters);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            Log.d(TAG, "uri ---->"+uri.toString());
            // Two attempts at most. E.g. a first reply starting with "<" returns false without
            // setting m_error_stop, so the request is sent again; a second such reply ends the
            // loop.
            for (int ti=0; ti<2; ti++) {
                if (run_once(httpclient, uri)) {
                    Log.v(TAG, "net get/put key successfully.");
                    return;
                }
                if (m_error_stop || needAbort())
                    break;
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot get/put key from server.", e);
        } catch (URISyntaxException e) {
            Log.e(TAG, "cannot get/put key from server.", e);
        } catch (Exception e) {
            Log.e(TAG, "cannot get/put key from server.", e);
        }
        // Reached on every path except success, so after an error: reply the user is shown the
        // server's line first and then this message.
        displaySvrError("error:fail get key");
        Log.v(TAG, "failed to get/put key.");
        return;
    }

    /**
     * Null or empty lines are reported as a bad response but still retried. Lines starting with
     * "<" are rejected silently. A line starting with error: in any case, such as "ERROR:expired",
     * also stops retries.
     */
    protected boolean checkServerResponse(String resp) {
        if (resp != null && resp.length() != 0) {
            if (resp.startsWith("<")) {
                return false;
            }
            if (resp.toLowerCase(Locale.ENGLISH).startsWith("error:")) {
                m_error_stop = true;
                displaySvrError(resp);
                return false;
            }
        } else {
            displaySvrError("error:bad response");
            return false;
        }
        return true;
    }

    /**
     * Produces "<model>;Android-<release>;" from the device's Build values.
     */
    public String genUserAgent() {
        StringBuilder buf = new StringBuilder();
        buf.append(Build.MODEL).append(";");
        buf.append("Android-").append(Build.VERSION.RELEASE).append(";");
        return buf.toString();
    }

    public void setUriMaker(UriMaker um) {
        m_uri_maker = um;
    }

    protected void saveKeyIfNonNull(String key_name, byte[] key) {
        m_event_listener.saveNewKeyData(key_name, key);
    }

    public abstract void reportNewKeySucceeded(Context context, long key_id, 
                                               String token_name);
}
