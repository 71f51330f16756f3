/*
 * Sends one request off the UI thread and turns the response's Date header into a whole-second
 * offset from this device's clock, or into an exception. On the UI thread it then passes that
 * result to every observer, together with the tag given to setData. The observers and the tag are
 * plain fields, read only when onPostExecute runs.
 */
package com.prirelix.android.token.core_lib;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads the server's time from the Date header of the answer to execute(url) and reports the
 * offset to this clock, in seconds, to its observers on the UI thread.
 */
public class FixTimeFromURLBase extends AsyncTask<String, Void, Object> {
    public static interface FixTimeObserver {
        public void notifyFixTimeFinished(Object tag, Integer fixTimeDelta);
        public void notifyFixTimeFailed(Object tag, Throwable e);
    }

    ArrayList<FixTimeObserver> m_observers = new ArrayList<FixTimeObserver>();
    Object m_tag = null;

    public void addObserver(FixTimeObserver observer) {
        m_observers.add(observer);
    }

    public void setData(Object tag) {
        m_tag = tag;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            // The local time is taken before the request goes out, so the offset also absorbs the
            // round trip.
            long now = System.currentTimeMillis();
            long server_time = conn.getDate();
            conn.disconnect();
            // getDate() returns 0 when the answer has no Date header, and that is reported as a
            // failure instead of a huge offset.
            if (server_time == 0)
                return new Exception("no Date header from " + urls[0]);
            // Rounds to the nearest second: a server 125,600 ms ahead gives 126, and one 400 ms
            // behind gives 0.
            return (int) Math.round((server_time - now) / 1000.0);
        } catch (IOException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        for (FixTimeObserver observer : m_observers) {
            // A successful result is always an Integer, and anything else is one of the exceptions
            // returned above.
            if (result instanceof Integer)
                observer.notifyFixTimeFinished(m_tag, (Integer) result);
            else
                observer.notifyFixTimeFailed(m_tag, (Throwable) result);
        }
    }
}
