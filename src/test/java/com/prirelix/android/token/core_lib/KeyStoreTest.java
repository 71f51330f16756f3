package com.prirelix.android.token.core_lib;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;

import cn.velsazo.security.yooe.DefaultOTPPropsImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {
    /** Store, list, get, select, update, delete, listeners, names and usable keys. */
    @Test
    public void storesGetsUpdatesDeletesAndNotifies() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        DefaultOTPProps p = DefaultOTPPropsImpl.get();
        List<Long> missing = new ArrayList<>();
        List<String> ev = new ArrayList<>();
        KeyStore ks = new KeyStore(c, new KeyStoreEvents() {
            public void onSQLException(SQLException e) {}
            public void onTokenNotFound(long id) { missing.add(id); }
        });
        KeyStore.KeyChangeListener l = (t, id) -> ev.add(t + ":" + id);
        KeyStore.registerKeyChangeListener(l);
        assertFalse(ks.hasAnyUsableKeys());
        assertNull(ks.getLatestKey(p));
        long a = ks.storeNewKey(p, "a", new byte[] {1});
        assertEquals(a, ks.getLatestKey(p).getId());
        long b = ks.storeNewKey(p, "b", new byte[] {2});
        assertTrue(ks.hasAnyUsableKeys());
        assertEquals(Set.of("a", "b"), Set.of(ks.getKeyNameList()));
        assertEquals(2, ks.getAllKeys(p).size());
        assertEquals(b, ks.getKeyByName("b", p).getId());
        SharedPreferences sp = c.getSharedPreferences(KeyStore.PREF_NAME, Context.MODE_PRIVATE);
        assertNull(ks.getSelectedKey(sp, p));
        KeyStore.setSelectedKeyId(sp, b);
        assertEquals("b", ks.getSelectedKey(sp, p).getRealName());
        assertEquals(b, ks.getCurrentKey(sp, p).getId());
        assertTrue(ks.updateKeyData(a, new byte[] {9}, null));
        assertTrue(ks.updateKeyName(a, "c"));
        assertTrue(ks.updateOtpOptions(a, true, 8, 30, "AB"));
        OTPKey k = ks.getKey(a, p);
        assertArrayEquals(new byte[] {9}, k.getKeyData());
        assertEquals("c", k.getRealName());
        assertTrue(k.inChallengeMode() && k.getOtpLen() == 8 && k.getTimeSlice() == 30 && k.getOtpChars().equals("AB"));
        assertTrue(ks.deleteKeyData(a));
        assertNull(ks.getKey(a, p));
        assertFalse(ks.deleteKeyData(a));
        assertFalse(ks.updateKeyName(a, "d"));
        assertEquals(List.of(a), missing);
        KeyStore.unregisterKeyChangeListener(l);
        assertEquals(List.of("1:" + a, "1:" + b, "3:" + b, "4:" + a, "4:" + a, "4:" + a, "2:" + a), ev);
    }
}
