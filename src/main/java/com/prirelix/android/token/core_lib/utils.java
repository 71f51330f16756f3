/*
 * Static helpers: a connectivity check, and password-based AES-CBC encryption whose output is a
 * random 16-byte IV followed by the padded cipher text. KeyFromPassword makes the key,
 * EncryptBytes and DecryptBytes add and strip the IV, and crypt runs the cipher in both
 * directions.
 */
package com.prirelix.android.token.core_lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

public class utils {
    static final String TAG = "utils";
    static final int IV_LEN = 16;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // an AES-256 key: the SHA-256 digest of the password
    public static KeyParameter KeyFromPassword(String password) {
        if (password == null)
            return null;
        // getBytes() uses the platform default charset, so a non-ASCII password gives the same key
        // only where that charset is the same.
        byte[] pwd = password.getBytes();
        SHA256Digest digest = new SHA256Digest();
        digest.update(pwd, 0, pwd.length);
        // SHA-256 yields 32 bytes, which makes the key an AES-256 key.
        byte[] key = new byte[digest.getDigestSize()];
        digest.doFinal(key, 0);
        return new KeyParameter(key);
    }

    // AES/CBC/PKCS7 with a random IV in front of the cipher text
    public static byte[] EncryptBytes(KeyParameter kp, byte[] data) {
        byte[] iv = new byte[IV_LEN];
        // A fresh IV on each call means the same data encrypts differently every time, and
        // DecryptBytes reads the IV back from the first 16 bytes.
        new SecureRandom().nextBytes(iv);
        byte[] out = crypt(true, kp, iv, data, 0);
        if (out == null)
            return null;
        // Example: 20 data bytes pad to 32 cipher bytes, so the result is 48 bytes.
        byte[] result = new byte[IV_LEN + out.length];
        System.arraycopy(iv, 0, result, 0, IV_LEN);
        System.arraycopy(out, 0, result, IV_LEN, out.length);
        return result;
    }

    // null when the data cannot be decrypted with this key
    public static byte[] DecryptBytes(KeyParameter kp, byte[] data) {
        // Input no longer than the IV carries no cipher text.
        if (data == null || data.length <= IV_LEN)
            return null;
        return crypt(false, kp, Arrays.copyOf(data, IV_LEN), data, IV_LEN);
    }

    static byte[] crypt(boolean encrypt, KeyParameter kp, byte[] iv, byte[] data, int offset) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        cipher.init(encrypt, new ParametersWithIV(kp, iv));
        // getOutputSize is an upper bound; when decrypting, doFinal removes the padding and len
        // ends smaller, which is why the result is trimmed to len.
        byte[] out = new byte[cipher.getOutputSize(data.length - offset)];
        try {
            int len = cipher.processBytes(data, offset, data.length - offset, out, 0);
            // doFinal adds padding when encrypting and checks and strips it when decrypting; a
            // wrong key normally leaves bad padding, which lands in the catch and yields null.
            len += cipher.doFinal(out, len);
            return Arrays.copyOf(out, len);
        } catch (InvalidCipherTextException e) {
            Log.w(TAG, "cannot " + (encrypt ? "encrypt" : "decrypt") + " data.", e);
            return null;
        }
    }
}
