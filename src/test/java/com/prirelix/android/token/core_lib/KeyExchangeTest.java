package com.prirelix.android.token.core_lib;

import static org.junit.Assert.*;

import android.content.Context;

import cn.velsazo.security.TestSupport;
import cn.velsazo.security.yooe.DownloadKeyWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import stubs.VendorServers;

@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTest {
    static class Events implements NetworkKeyExchangerBase.KeyExchangeEventListener {
        String name;
        byte[] data;
        boolean done;
        List<String> errors = new ArrayList<>();

        public void saveNewKeyData(String n, byte[] d) { name = n; data = d; }
        public void onErrorMessage(String m) { errors.add(m); }
        public void onKeyWorkerDone() { done = true; }
    }

    /** The worker saves the key server's key under its sn; an error: answer is reported, nothing saved. */
    @Test
    public void workerSavesKeyOrReportsServerError() {
        TestSupport.servers();
        Context c = RuntimeEnvironment.getApplication();
        Events ok = new Events();
        new DownloadKeyWorker(c, ok).run();
        assertEquals(VendorServers.keyData(ok.name), new String(ok.data));
        assertTrue(ok.done && ok.errors.isEmpty());
        VendorServers.setKeyError("busy");
        Events bad = new Events();
        new DownloadKeyWorker(c, bad).run();
        assertNull(bad.data);
        assertEquals("error:busy", bad.errors.get(0));
        assertTrue(bad.done);
    }

    /** HTML, empty and error: answers are refused; only error: stops the retries. */
    @Test
    public void checksServerResponses() {
        Events e = new Events();
        DownloadKeyWorker w = new DownloadKeyWorker(RuntimeEnvironment.getApplication(), e);
        assertFalse(w.checkServerResponse("<html>"));
        assertTrue(e.errors.isEmpty());
        assertFalse(w.checkServerResponse(""));
        assertEquals(List.of("error:bad response"), e.errors);
        assertFalse(w.m_error_stop);
        assertFalse(w.checkServerResponse("Error:x"));
        assertTrue(w.m_error_stop);
        assertEquals("Error:x", e.errors.get(1));
        assertTrue(w.checkServerResponse("0a1b"));
    }

    /** URIs from a format and from parts with their defaults. */
    @Test
    public void makesUris() throws Exception {
        assertEquals(new URI("http://h:81/k?id=7"), new UriMakerByFmt("http://%s:%d/k?id=%d", "h", 81, 7).makeUri());
        UriMakerByParts p = new UriMakerByParts("/key", "a=1") {
            public String getServerScheme() { return ""; }
            public String getServerName() { return "h"; }
            public int getServerPort() { return 0; }
        };
        assertEquals(new URI("http://h:80/cbsite/key?a=1"), p.makeUri());
        p.setSubPath(null);
        p.setQueryString(null);
        assertEquals(new URI("http://h:80/cbsite"), p.makeUri());
    }
}
