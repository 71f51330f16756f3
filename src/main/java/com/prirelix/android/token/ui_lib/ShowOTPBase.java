package com.prirelix.android.token.ui_lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.prirelix.android.token.core_lib.OTPKey;

/**
 * Base activity that makes the OTP for the current key and hands it to the
 * subclass for display, together with the token info and the remaining
 * validity of the OTP.
 */
public abstract class ShowOTPBase extends Activity {
    public static final String TAG = "ShowOTPBase";
    // keep this, and use it as the only OTPKey throughout this app.
    protected OTPKey m_current_key = null;

    /*
     * UI functions
     */
    protected abstract void update_ui_set_auto_refreshable(boolean refreshable);

    protected abstract void display_otp(String otp);

    protected abstract void update_ui_after_otp_made(OTPKey key,
                                                  boolean otp_valid, int remaining_valid_seconds);

    protected abstract void updateUiTokenInfo(OTPKey key);

    protected abstract int getLayoutResId();

    protected abstract Boolean getNeedFullScreen();

    // called when decrypting the key fails; making the OTP is still attempted
    // afterwards
    protected abstract void onDecryptError();

    protected abstract int getMsgId_OTPNotAvailable();

    protected abstract int getMsgId_OTPNeedChallenge();

    // the integer is a string resource id
    protected void update_ui_otp_not_available(int msg_id) {
        String msg = getResources().getString(msg_id);
        update_ui_otp_not_available(msg);
    }

    protected void update_ui_otp_not_available(String msg) {
        Log.e(TAG, "update_ui_otp_not_available, reason" + msg);
        update_ui_set_auto_refreshable(false);
    }

    protected void setViewEnableAndClickable(View v, boolean enabled) {
        if (v != null) {
            v.setClickable(enabled);
            v.setEnabled(enabled);
        }
    }

    // return the OTP, or null if there is no key or the key has not been
    // decrypted; throws NeedChallenge if the key requires a challenge
    protected String makeOTP(OTPKey key, byte challenge[], int otp_ttl[])
            throws OTPKey.NeedChallenge {

        if (key == null)
            return null;

        // only call makeOTP when token is ready for use
        try {
            if (!key.hasBeenDecrypted(this, true)) {
                return null;
            }
        } catch (OTPKey.DecryptError e) {
            onDecryptError();
        }

        String otp = null;
        try {
            otp = key.makeOTP(challenge, OTPKey.effectiveCurrentOTPTime(this),
                    otp_ttl);
        } catch (OTPKey.ChallengeNotNeeded e) {
            Log.e(TAG, "cannot make otp due to programming error.", e);
        } catch (OTPKey.NeedDecrypt e) {
            Log.e(TAG, "get NeedDecrypt exception even the key has been decrypted?");
        }

        return otp;
    }

    protected void make_and_show_otp(OTPKey key, byte challenge[]) {
        // really calculating otp
        if (key != null)
            m_current_key = key;
        else
            key = m_current_key;

        String otp = null;
        int[] otp_ttl = new int[1];
        try {
            otp = makeOTP(key, challenge, otp_ttl);
            if (otp != null)
                display_otp(otp);
            else
                update_ui_otp_not_available(getMsgId_OTPNotAvailable());
        } catch (OTPKey.NeedChallenge e) {
            if (challenge != null)
                Log.e(TAG,
                        "cannot make OTP, need challenge event challenge code has already been provided.",
                        e);
            else // challenge==null && need challenge.
                update_ui_otp_not_available(getMsgId_OTPNeedChallenge());
        }

        updateUiTokenInfo(key);
        update_ui_after_otp_made(key, otp != null, otp_ttl[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getNeedFullScreen()) {
            // these 2 lines hide the title bar and the notification bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(getLayoutResId());
    }
}
