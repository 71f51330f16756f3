/*
 * Declares the default OTP settings: a mode flag, password length, character set and time slice.
 */
package com.prirelix.android.token.core_lib;

public interface DefaultOTPProps {
    public boolean getChaMode();
    public int getOtpLen();
    public String getOtpChars();
    public int getTimeSlice();
}
