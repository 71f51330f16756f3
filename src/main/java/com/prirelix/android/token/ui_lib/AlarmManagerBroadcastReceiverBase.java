/*
 * On each broadcast, and only while the screen is on, rebuilds the app widget's RemoteViews and
 * pushes them to the widget provider class that the subclass names. The current OTP is made from
 * the stored key, and each of its digits is shown by setting an image resource on one image view
 * per digit. If no OTP can be made, the layout is pushed with no digit images set. Subclasses
 * supply the layout, key store events, default OTP props, the view and image id arrays and the
 * provider class.
 */
package com.prirelix.android.token.ui_lib;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.prirelix.android.token.core_lib.DefaultOTPProps;
import com.prirelix.android.token.core_lib.KeyStore;
import com.prirelix.android.token.core_lib.KeyStoreEvents;
import com.prirelix.android.token.core_lib.OTPKey;

/**
 * Widget receiver that refreshes the OTP digits shown in the app widget
 * while the screen is on.
 */
public abstract class AlarmManagerBroadcastReceiverBase extends
        BroadcastReceiver {
    public static final String TAG = "AlarmManagerBroadcastReceiverBase";

    /**
     * Overwritten on every onReceive, so it holds the context of the most recent broadcast.
     */
    protected Context m_context;

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {

        m_context = context;

        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            RemoteViews remoteViews = updateUI(context);
            ComponentName thiswidget = new ComponentName(context,
                    getAppWidgetProvider());

            manager.updateAppWidget(thiswidget, remoteViews);
        }

    }

    protected abstract int getWidgetLayoutResID();

    protected abstract KeyStoreEvents getKeyStoreEvents();
    protected abstract DefaultOTPProps getDefaultOTPProps();

    protected abstract int[] getNumberViewIDArray();

    protected abstract int[] getOTPImageArray();

    protected abstract Class<?> getAppWidgetProvider();

    /**
     * Digit i of the OTP picks image_array[digit] for view image_view_array[i]; for example, OTP
     * "482" sets view 0 to image_array[4]. substring throws if the OTP has fewer characters than
     * there are view ids.
     */
    private RemoteViews updateUI(Context context) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                getWidgetLayoutResID());

        String otp = getCurrentOTP(context);
        if (otp != null) {
            int image_array[] = getOTPImageArray();
            int image_view_array[] = getNumberViewIDArray();

            for (int i = 0, array_length = image_view_array.length; i < array_length; ++i) {
                int num = Integer.valueOf(otp.substring(i, i + 1));
                remoteViews.setImageViewResource(image_view_array[i],
                        image_array[num]);
            }

        }

        return remoteViews;
    }

    /**
     * Returns null when the key needs decrypting or a challenge, or when ChallengeNotNeeded is
     * thrown. No challenge and no TTL array are passed to makeOTP.
     */
    String getCurrentOTP(Context context) {
        String otp = null;

        try {

            SharedPreferences settings = context.getSharedPreferences(
                    KeyStore.PREF_NAME, Context.MODE_PRIVATE);
            KeyStore ks = new KeyStore(context, getKeyStoreEvents());

            OTPKey key = ks.getCurrentKey(settings, getDefaultOTPProps());

            otp = key.makeOTP(null, OTPKey.effectiveCurrentOTPTime(context),
                    null);

        } catch (OTPKey.NeedDecrypt e) {
        } catch (OTPKey.NeedChallenge e) {
        } catch (OTPKey.ChallengeNotNeeded e) {
        }

        return otp;
    }
}
