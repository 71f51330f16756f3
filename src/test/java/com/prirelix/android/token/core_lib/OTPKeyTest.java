package com.prirelix.android.token.core_lib;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OTPKeyTest {
    record Props(boolean getChaMode, int getOtpLen, String getOtpChars, int getTimeSlice) implements DefaultOTPProps {}

    static final Props P = new Props(false, 6, "0123456789", 60);
    static final byte[] DATA = "0123456789abcdef".getBytes();

    /** One password per time slice, of the key's length and characters; challenge mode. */
    @Test
    public void makesPasswordsPerSliceWithLengthCharactersAndChallenge() throws Exception {
        OTPKey k = new OTPKey(P, DATA);
        int[] ttl = new int[1];
        String o = k.makeOTP(null, 600L, ttl);
        assertTrue(o.matches("[0-9]{6}"));
        assertEquals(o, k.makeOTP(null, 659L, ttl));
        assertEquals(59, ttl[0]);
        assertNotEquals(o, k.makeOTP(null, 660L, ttl));
        assertTrue(new OTPKey(P, 1, "ab", DATA, 0, null, false, 0, "AB", 8).makeOTP(null, 0L, null).matches("[AB]{8}"));
        assertThrows(OTPKey.ChallengeNotNeeded.class, () -> k.makeOTP(new byte[] {1}, 0L, null));
        OTPKey ch = new OTPKey(new Props(true, 6, "0123456789", 60), 2, "c", DATA, 0, null, true, 0, null, 0);
        assertThrows(OTPKey.NeedChallenge.class, () -> ch.makeOTP(null, 0L, null));
        assertNotEquals(ch.makeOTP(new byte[] {1}, 0L, null), ch.makeOTP(new byte[] {2}, 0L, null));
    }

    /** A key encrypted with a password in the store needs it back; a wrong one fails. */
    @Test
    public void encryptsStoredKeyAndDecryptsOnlyWithItsPassword() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        KeyStore ks = new KeyStore(c, null);
        long id = ks.storeNewKey(P, "e", DATA);
        OTPKey k = ks.getKey(id, P);
        String o = k.makeOTP(null, 0L, null);
        assertTrue(k.encryptByPassword(c, null, "pw"));
        OTPKey f = ks.getKey(id, P);
        assertFalse(f.hasBeenDecrypted(c, false));
        assertThrows(OTPKey.NeedDecrypt.class, () -> f.makeOTP(null, 0L, null));
        assertFalse(f.decryptKeyData(c, "wrong"));
        assertTrue(f.decryptKeyData(c, "pw"));
        assertEquals(o, f.makeOTP(null, 0L, null));
        assertTrue(ks.getKey(id, P).hasBeenDecrypted(c, true));
    }
}
