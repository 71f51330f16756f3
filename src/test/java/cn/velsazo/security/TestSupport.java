package cn.velsazo.security;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.velsazo.security.yooe.DefaultOTPPropsImpl;
import cn.velsazo.security.yooe.KeyStoreEventsDefault;

import com.prirelix.android.token.core_lib.KeyStore;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.VendorServers;

/** Shared steps of the app's tests: the stand-in servers, a stored key, waiting on the main looper. */
public class TestSupport {
    /** Starts the stand-ins once and clears their state. */
    public static void servers() {
        VendorServers.start();
        VendorServers.reset();
    }

    /** Runs the main looper until the condition holds (results of background work arrive through it). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a key as the app does after a download; returns its security ID. */
    public static String storeKey(String securityId) {
        new KeyStore(RuntimeEnvironment.getApplication(), new KeyStoreEventsDefault(null))
                .storeNewKey(DefaultOTPPropsImpl.get(), securityId, "0123456789abcdef".getBytes());
        return securityId;
    }
}
