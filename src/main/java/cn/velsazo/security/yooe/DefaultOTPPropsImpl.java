/*
 * Returns fixed key settings from one shared instance, which get() hands out typed as the
 * DefaultOTPProps interface.
 */
package cn.velsazo.security.yooe;

import com.prirelix.android.token.core_lib.DefaultOTPProps;

/**
 * The app's key defaults: a six-digit password per 60-second slice, no challenge.
 */
public class DefaultOTPPropsImpl implements DefaultOTPProps {
    private static final DefaultOTPPropsImpl instance = new DefaultOTPPropsImpl();

    public static DefaultOTPProps get() {
        return instance;
    }

    @Override
    public boolean getChaMode() {
        return false;
    }

    @Override
    public int getOtpLen() {
        return 6;
    }

    @Override
    public String getOtpChars() {
        return "0123456789";
    }

    @Override
    public int getTimeSlice() {
        // Seconds per password, so the code changes once a minute.
        return 60;
    }
}
