/*
 * Robolectric tests of how bind state is decided. They cover the parsers that classify the bind,
 * password and update answers, and the order in which GetBindInfoTask asks the stored host and the
 * cloud service. They also cover the broadcast receivers' checks on a bind result's request tag.
 * VendorServers records each request as a log line, and the tests compare those lines filtered by
 * key ID.
 */
package cn.velsazo.security;

import static cn.velsazo.security.TestSupport.idleUntil;
import static cn.velsazo.security.TestSupport.servers;
import static cn.velsazo.security.TestSupport.storeKey;
import static cn.velsazo.security.config.GetBindInfoConfig.GetUserInfoResult.BINDED;
import static cn.velsazo.security.config.GetBindInfoConfig.GetUserInfoResult.FA_OTHER;
import static cn.velsazo.security.config.GetBindInfoConfig.GetUserInfoResult.UNBINDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.velsazo.security.activity.LoginActivity;
import cn.velsazo.security.activity.MainActivity;
import cn.velsazo.security.config.AuthPasswordConfig.AuthPasswordResult;
import cn.velsazo.security.entity.UpdateInfo;
import cn.velsazo.security.parser.AuthPasswordParser;
import cn.velsazo.security.parser.BindInfoParser;
import cn.velsazo.security.parser.UpdateInfoParser;
import cn.velsazo.security.sputil.PublicSPUtil;
import cn.velsazo.security.task.GetBindInfoTask;
import cn.velsazo.security.task.RequestTag;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.VendorServers;

@RunWith(RobolectricTestRunner.class)
public class BindRulesTest {
    /** How the bind, password and update answers are read. */
    @Test
    public void parsersReadAnswers() throws Exception {
        // The parser accepts single-quoted JSON. Only S_OK with var.bindauthkey 1 counts as bound,
        // and S_OK with no var or with bindauthkey 0 counts as unbound. An empty var, another
        // code, or text that is not JSON all give FA_OTHER.
        assertEquals(BINDED, BindInfoParser.parseBindInfo("{'code':'S_OK','var':{'uid':'u','bindauthkey':1}}"));
        assertEquals(UNBINDED, BindInfoParser.parseBindInfo("{'code':'S_OK'}"));
        assertEquals(UNBINDED, BindInfoParser.parseBindInfo("{'code':'S_OK','var':{'uid':'u','bindauthkey':0}}"));
        assertEquals(FA_OTHER, BindInfoParser.parseBindInfo("{'code':'S_OK','var':{}}"));
        assertEquals(FA_OTHER, BindInfoParser.parseBindInfo("{'code':'FA_INVALID_ID'}"));
        assertEquals(FA_OTHER, BindInfoParser.parseBindInfo("<html>"));
        // Only FA_UNAUTHORIZED gets its own failure; every other non-S_OK code, and text that
        // cannot be parsed, falls into FA_OTHER.
        assertEquals(AuthPasswordResult.SUCCESS, AuthPasswordParser.parseAuthInfo("{'code':'S_OK'}"));
        assertEquals(AuthPasswordResult.FA_UNAUTHORIZED,
                AuthPasswordParser.parseAuthInfo("{'code':'FA_UNAUTHORIZED'}"));
        assertEquals(AuthPasswordResult.FA_OTHER, AuthPasswordParser.parseAuthInfo("{'code':'FA_X'}"));
        assertEquals(AuthPasswordResult.FA_OTHER, AuthPasswordParser.parseAuthInfo("<html>"));
        // The XML has one element per field, and versionCode is compared as the string "2", so the
        // parser keeps it as text.
        String xml = "<update><version>2.0</version><versionCode>2</versionCode>"
                + "<url>http://h/a.apk</url><description>d</description></update>";
        UpdateInfo u = UpdateInfoParser.getUpdateInfo(new ByteArrayInputStream(xml.getBytes()));
        assertEquals(List.of("2.0", "2", "http://h/a.apk", "d"),
                List.of(u.getVersion(), u.getVersionCode(), u.getUrl(), u.getDescription()));
    }

    /** With a stored host GetBindInfoTask asks the host alone while bound, then host and cloud once unbound. */
    @Test
    public void storedHostIsAskedFirst() {
        servers();
        String id = "400000000044";
        PublicSPUtil sp = PublicSPUtil.getInstance();
        VendorServers.bind(id, "u44", "U44", "pw");
        // The preference key ends in a space, and the same spelling is read back at the end; the
        // stored host is what makes the task ask it first.
        sp.putString("binded_domain ", "http://127.0.0.1:18080");
        new GetBindInfoTask().getBindInfo(1, id);
        // Waiting for the stored uid makes the second lookup start only after the first one has
        // finished.
        idleUntil(() -> "u44".equals(sp.getString("binded_uid", null)));
        VendorServers.unbind(id);
        new GetBindInfoTask().getBindInfo(2, id);
        String host = "POST user:getUserInfoByApp usbkey=" + id;
        // Three lines end with the ID. The first lookup reached only the host, which answered
        // bound. The second got unbound from the host, then asked the cloud, and the stored host
        // was removed.
        idleUntil(() -> VendorServers.log().stream().filter(l -> l.endsWith(id)).count() == 3);
        assertEquals(List.of(host, host, "POST /ukey/query.jsp ukey=" + id),
                VendorServers.log().stream().filter(l -> l.endsWith(id)).toList());
        assertNull(sp.getString("binded_domain ", null));
    }

    /** The receivers ignore a bind result with another request's tag, or once their activity is destroyed. */
    @Test
    public void otherRequestTagIsIgnored() {
        // Two receivers stay alive, in MainActivity and in a LoginActivity, both built with a
        // stored key and is_binded set to true. The third activity records a request tag and is
        // then destroyed.
        storeKey("400000000045");
        PublicSPUtil.getInstance().putBoolean("is_binded", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(LoginActivity.class).setup();
        ActivityController<LoginActivity> gone = Robolectric.buildActivity(LoginActivity.class).setup();
        long goneTag = gone.get().setRequestTag(RequestTag.GET_BIND_INFO_GLOBAL);
        gone.pause().stop().destroy();
        // Tag 1 matches no request, and goneTag belongs to the destroyed activity, so neither
        // UNBINDED result may act.
        for (long tag : new long[] {1L, goneTag}) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                    new Intent("cn.velsazo.security.action.ACTION_GET_BIND_INFO")
                            .putExtra("operation", 1).putExtra("result", UNBINDED).putExtra("tag", tag));
        }
        // Delivers the queued broadcasts; an unchanged is_binded and the absence of any alert
        // dialog show that every receiver dropped them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PublicSPUtil.getInstance().getBoolean("is_binded", false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
