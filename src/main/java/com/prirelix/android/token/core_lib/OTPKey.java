/*
 * Holds one OTP key record and makes its one-time codes. The record keeps the secret, which may be
 * stored encrypted by password alongside an MD5 fingerprint of the plaintext, plus per-key options
 * with fallbacks. A code is an MD5 digest of the optional challenge, the time-slice counter and
 * the key bytes, mapped onto the allowed characters. An encrypted key must first be decrypted
 * through decryptKeyData, or through hasBeenDecrypted with auto-decrypt. Until then getKeyData and
 * makeOTP throw NeedDecrypt. The update methods write through a KeyStore first and change fields
 * only when the store succeeds.
 */
package com.prirelix.android.token.core_lib;

import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.crypto.params.KeyParameter;

public class OTPKey {
    public static interface DecryptKeyListener {
        void onKeyDecryptDone(OTPKey key, boolean ok);
    }

    public static class NeedDecrypt extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static class DecryptError extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static class EncryptError extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static class NeedChallenge extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static class ChallengeNotNeeded extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private static final String TAG = "OTPKey";

    String      m_name;
    String      m_display_name;
    long        m_id;
    long        m_time_created;
    byte[]      m_data;
    byte[]      m_fp;
    byte[]      m_decrypted_data;
    boolean     m_cha_mode; // whether this key is for challenge mode.
    /**
     * Static fallbacks used by the getters when a per-key value is non-positive or empty; the
     * constructor uses def_props instead.
     */
    static int  DefaultTimeSlice = 60;
    static int  DefaultOtpLen = 6;
    static String DefaultOtpChars = "0123456789";
    int         m_time_slice;
    String      m_otp_chars;
    int         m_otp_len;

    /**
     * Maps a key id to the last password that decrypted it; static, so it is shared by every
     * instance and lets hasBeenDecrypted auto-decrypt another object with the same id.
     */
    static ConcurrentHashMap<Long, String> key_password_cache
        = new ConcurrentHashMap<Long, String> ();

    /**
     * Uses id 0, no name, creation time -1 and no fingerprint, so the key counts as unencrypted;
     * the options come from def_props.
     */
    public OTPKey(DefaultOTPProps def_props, byte[] key) {
        this(def_props, 0, null, key, -1, null, false, -1, null, -1);
    }

    /**
     * key and fingerprint are cloned, so later changes to the caller's arrays do not reach this
     * object.
     */
    public OTPKey(DefaultOTPProps def_props,
                  long _id, String name, byte[] key, long ts_created, byte[] fingerprint,
                  boolean cha_mode,
                  int time_slice, String otp_chars, int otp_len) {

        m_id      = _id;
        m_name    = name;
        if (key != null) {
        	m_data    = key.clone();
        }
        else {
        	m_data = null;
        }
        m_time_created  = ts_created;

        if (fingerprint != null)
        	m_fp = fingerprint.clone();
        else
        	m_fp = null;

        m_cha_mode = cha_mode;

        // A non-positive slice or length and a null or empty char set each fall back to def_props.
        if (time_slice <= 0) {
            m_time_slice = def_props.getTimeSlice();
        }
        else {
            m_time_slice = time_slice;
        }

        if ((otp_chars == null) || (otp_chars.length() == 0)) {
            m_otp_chars = def_props.getOtpChars();
        }
        else {
            m_otp_chars = otp_chars;
        }

        if (otp_len <= 0) {
            m_otp_len = def_props.getOtpLen();
        }
        else {
            m_otp_len = otp_len;
        }
    }

    /**
     * Returns the 16-byte MD5 digest of data, or null if MD5 is unavailable; decryptKeyData
     * compares it with m_fp to check a decryption.
     */
    static byte[] get_fp_for_data(byte[] data) {
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.v(TAG,
                  "cannot generate OTP because MD5 algorithm is not available.",
                  e);

            return null;
        }
        md.update(data);

        return md.digest();
    }

    /**
     * Current epoch seconds plus the correction from AppSettings, e.g. a clock of 1000 with a fix
     * of -30 gives 970.
     */
    static public long effectiveCurrentOTPTime(Context context) {
        int fix_seconds = AppSettings.getTimeFixSeconds(context);
        long time = System.currentTimeMillis() / 1000;

        return fix_seconds + time;
    }

    public long getId() {
        return m_id;
    }

    /**
     * Precedence: the real name, then defName (also remembered in m_display_name), then a
     * remembered display name, then "<unnamed>"; so toString shows the last defName given.
     */
    public String getName(String defName) {
        String ret = "<unnamed>";
        
        if (m_name != null && m_name.length() > 0) {
        	ret = m_name;
        	
        } else if (defName != null && defName.length() != 0) {
        	m_display_name = defName;
        	ret = m_display_name;
        	
        } else if (m_display_name != null) {
        	ret = m_display_name;
        }
        
        return ret;
    }

    public String getRealName() {
        return m_name;    	
    }
    
    public long getCreateTime() {
        return m_time_created;
    }

    public boolean inChallengeMode() {
        return m_cha_mode;
    }

    /**
     * The fallback also covers a zero or negative value stored later by updateOtpOptions.
     */
    public int getTimeSlice() {
        return m_time_slice > 0 ? m_time_slice : DefaultTimeSlice;
    }

    public String getOtpChars() {
        return m_otp_chars != null && m_otp_chars.length() > 0 ? m_otp_chars
                : DefaultOtpChars;
    }

    public int getOtpLen() {
        return m_otp_len > 0 ? m_otp_len : DefaultOtpLen;
    }

    public boolean updateName(Context context, KeyStoreEvents kse, String name) {
        KeyStore ks = new KeyStore(context, kse);

        // The name is persisted first; the in-memory name changes only if the store accepted it.
        if (ks.updateKeyName(getId(), name)) {
            m_name = name;

            return true;
        }

        return false;
    }

    public boolean updateOtpOptions(Context context, KeyStoreEvents kse,
            Boolean cha_mode, Integer otp_len, Integer time_slice,
            String otp_chars) {
        KeyStore ks = new KeyStore(context, kse);

        // A null argument means unchanged; fields are touched only after the store succeeds.
        if (ks.updateOtpOptions(getId(), cha_mode, otp_len, time_slice,
                otp_chars)) {
            if (cha_mode != null)
                m_cha_mode = cha_mode;

            if (otp_len != null)
                m_otp_len = otp_len;

            if (time_slice != null)
                m_time_slice = time_slice;

            if (otp_chars != null)
                m_otp_chars = otp_chars;

            return true;
        }

        return false;
    }

    public String toString() {
        return getName(null);
    }

    public byte[] getFingerprint() {
        // For an encrypted key the stored fingerprint is that of the plaintext; otherwise MD5 of
        // m_data is computed on each call.
        return null != m_fp ? m_fp : get_fp_for_data(m_data);
    }

    public boolean isEncryptedInDB() {
        // A stored fingerprint is the only marker of encryption; m_data then holds ciphertext.
        return m_fp != null;
    }

    public byte[] getKeyData() throws NeedDecrypt {
        if (!isEncryptedInDB()) {
            // An unencrypted key is returned as a copy, while decrypted data is returned as the
            // internal array itself.
            return m_data.clone();
        }

        if (null == m_decrypted_data)
            throw new NeedDecrypt();
        
        return m_decrypted_data;
    }

    public boolean hasBeenDecrypted(Context context, boolean auto_decrypt)
            throws DecryptError {
        if (!isEncryptedInDB()) {
            return true;
        }

        // decryptKeyData calls this with auto_decrypt false, so there is no mutual recursion.
        if (null != m_decrypted_data)
            return true;

        if (auto_decrypt) {
            long key_id = getId();
            String cached_pwd = key_password_cache.get(key_id);

            if (null != cached_pwd && decryptKeyData(context, cached_pwd)) {
                Log.w(TAG, "using cached password to decrypt key id=" + key_id
                        + ".");

                return true;
            }
        }

        return false;
    }

    public boolean decryptKeyData(Context context, String plaintext_pwd)
            throws DecryptError {
        // A key that is unencrypted or already decrypted needs no password, so any password
        // returns true.
        if (hasBeenDecrypted(context, false))
            return true;

        KeyParameter kp = utils.KeyFromPassword(plaintext_pwd);

        if (null == kp) {
            Log.e(TAG, "cannot generate encryption key from password.");

            throw new DecryptError();
        }

        // A wrong password returns false rather than throwing: success means the MD5 of the result
        // equals the stored fingerprint. DecryptError is thrown only when key derivation fails.
        byte[] decrypted_data = utils.DecryptBytes(kp, m_data);

        if (decrypted_data != null) {
            byte[] new_fp = get_fp_for_data(decrypted_data);

            if (Arrays.equals(new_fp, m_fp)) { // decrypt success
                m_decrypted_data = decrypted_data.clone();
                key_password_cache.put(getId(), plaintext_pwd);

                return true;
            }
        }

        return false;
    }

    public boolean encryptByPassword(Context context, KeyStoreEvents kse,
            String plaintext_pwd) throws NeedDecrypt, EncryptError {
        byte[] old_key_data = getKeyData();
        byte[] new_data = null;
        byte[] new_fingerprint = null;

        // An empty password removes encryption: the plaintext is stored with a null fingerprint.
        if (plaintext_pwd.equals("")) {
            new_data = old_key_data;
        } else {
            KeyParameter kp = utils.KeyFromPassword(plaintext_pwd);

            if (null == kp) {
                Log.e(TAG, "cannot generate encryption key from password.");

                throw new EncryptError();
            }

            new_data = utils.EncryptBytes(kp, old_key_data);
            // Here m_fp is either null, so MD5 of the plaintext m_data is computed, or already the
            // fingerprint of the same plaintext; either way it matches old_key_data.
            new_fingerprint = getFingerprint(); // Need to save fingerprint for
                                                // the new encrypted data.
        }

        KeyStore ks = new KeyStore(context, kse);

        if (ks.updateKeyData(getId(), new_data, new_fingerprint)) {
            // Reference checks: in the empty-password case new_data is old_key_data.
            if (m_data != new_data)
                m_data = new_data.clone();

            if (m_fp != new_fingerprint)
                m_fp = null != new_fingerprint ? new_fingerprint.clone() : null;

            // Keeps the plaintext so the key stays usable without a new decrypt; for an
            // unencrypted key getKeyData ignores it.
            m_decrypted_data = old_key_data;

            return true;
        }

        return false;
    }

    // spec_time may be null if want to use current time.
    public String makeOTP(byte[] challenge, Long spec_time, int[] ttl)
            throws NeedDecrypt, NeedChallenge, ChallengeNotNeeded {
        // Throws NeedDecrypt for an encrypted key not yet decrypted.
        byte[] key_data = getKeyData(); // throw NeedDecrypt

        if (null == key_data) {
            Log.v(TAG, "cannot generate OTP because key is null.");

            return null;
        }

        MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG,
                    "cannot generate OTP because MD5 algorithm is not available.",
                    e);

            return null;
        }

        // In challenge mode the challenge is required and hashed first; otherwise passing one is
        // rejected.
        if (inChallengeMode()) {
            if (null == challenge)
                throw new NeedChallenge();

            md.update(challenge);
        } else if (null != challenge) {
            throw new ChallengeNotNeeded();
        }

        long current_time;

        if (null != spec_time) {
            current_time = spec_time;
        } else {
            current_time = System.currentTimeMillis() / 1000;
        }

        int time_slice = getTimeSlice();
        // The counter is seconds divided by the slice, e.g. time 1000 with slice 60 gives 16, and
        // ttl[0] becomes 40, the seconds already elapsed in the slice.
        Long current_minute = current_time / time_slice;

        if (ttl != null && ttl.length >= 1) {
            ttl[0] = (int) (current_time % time_slice);
        }

        // Hash order is challenge, counter as decimal text (e.g. "16" in the default charset),
        // then key; changing it changes every code.
        md.update(current_minute.toString().getBytes());
        md.update(key_data);

        int plen = getOtpLen();

        byte[] digest_result = md.digest();
        String chars = getOtpChars();
        StringBuilder otp = new StringBuilder();

        // Each of the first plen digest bytes picks a char by its unsigned value modulo the set
        // size, e.g. 0xC8 = 200 with ten digits gives index 0. The digest has 16 bytes, so a
        // length above 16 throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < plen; i++) {
            otp.append(chars.charAt((digest_result[i] & 0xFF) % chars.length()));
        }

        return otp.toString();
    }
}
