/*
 * Shows a splash layout for getSplashTime milliseconds, then calls finishAndSwitchToNext. A zero
 * or negative time calls it at once from onCreate. A background thread sleeps in 100 ms steps, and
 * a touch-down clears m_active so the loop ends after its current sleep.
 */
package com.prirelix.android.token.ui_lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

public abstract class SplashScreenBase extends Activity {
    static final String TAG = "SplashScreenBase";

    /**
     * Used to set the splash screen pause time in milliseconds.
     */
    protected abstract int getSplashTime();

    protected abstract void finishAndSwitchToNext();

    protected abstract int getContentViewResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResId());

        final int splashTime = getSplashTime();

        if (splashTime <= 0) {
            finishAndSwitchToNext();
            return;
        }

        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    // Time counts in whole 100 ms sleeps, so a 250 ms splash ends after 300 ms
                    // (100, 200, 300).
                    while (m_active && (waited < splashTime)) {
                        sleep(100);
                        if (m_active) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException ex) {
                    Log.i(TAG, "Thread InterruptedException", ex);
                } finally {
                    // This runs on the splash thread, not the UI thread, and is skipped if the
                    // activity is already finishing.
                    if (!isFinishing()) {
                        finishAndSwitchToNext();
                    }
                }
            }
        };
        splashThread.start();
    }

    /**
     * volatile so the touch handler's write on the UI thread is seen by the splash thread's loop.
     */
    volatile boolean m_active = true;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // a touch ends the splash screen immediately
            m_active = false;
            ret = true;
        } else
            ret = super.onTouchEvent(event);

        return ret;
    }
}
