/*
 * Robolectric tests of the main screen against the VendorServers stubs. They cover the launcher,
 * the first key download, showing and copying the key ID, bind checks on a 30-second cycle, and
 * the password for the corrected time. They also cover time sync, update checks, the push service,
 * and exiting with back. Helpers run the main looper, read view text, dialogs, toasts and the
 * clipboard, and filter the server log by key ID. Many tests call servers() and storeKey() first,
 * but firstRunDownloadsKey stores no key, so MainActivity downloads one.
 */
package cn.velsazo.security;

import static cn.velsazo.security.TestSupport.idleUntil;
import static cn.velsazo.security.TestSupport.servers;
import static cn.velsazo.security.TestSupport.storeKey;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import cn.velsazo.security.activity.LoginActivity;
import cn.velsazo.security.activity.MainActivity;
import cn.velsazo.security.activity.ViewKeyIdActivity;
import cn.velsazo.security.manager.YooeFixTimeTaskManger;
import cn.velsazo.security.manager.YooeSecurityManager;
import cn.velsazo.security.service.PushService;
import cn.velsazo.security.sputil.PublicSPUtil;
import cn.velsazo.security.yooe.DefaultOTPPropsImpl;
import cn.velsazo.security.yooe.KeyStoreEventsDefault;

import com.prirelix.android.token.core_lib.AppSettings;
import com.prirelix.android.token.core_lib.KeyStore;
import com.prirelix.android.token.core_lib.OTPKey;

import java.security.Permission;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.VendorServers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static MainActivity main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever the setup posted for now, without moving the clock.
        idle(Duration.ZERO);
        return a;
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(Duration.ZERO);
    }

    private static String clip(ClipboardManager cm) {
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static OTPKey key(Context c) {
        // The cast gives the tests access to OTPKey's makeOTP.
        return (OTPKey) YooeSecurityManager.getInstance().loadKey(c);
    }

    private static List<String> lines(String id) {
        // Returns the log entries ending with the ID, in request order.
        return VendorServers.log().stream().filter(l -> l.endsWith(id)).toList();
    }

    /** The launcher named by the manifest leads to MainActivity. */
    @Test
    public void launcherLeadsToMainActivity() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The launcher class is read from the manifest, not named, and one second of idling lets
        // it start MainActivity and finish.
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Activity s = Robolectric.buildActivity(
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        idle(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    /** Without a key the download runs behind the progress dialog and stores the key; an error answer alerts. */
    @Test
    public void firstRunDownloadsKey() throws Exception {
        servers();
        // No key is stored, so setup starts the download.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> a.findViewById(R.id.security_id_text) != null);
        // The first dialog shown is the progress dialog, which is closed once the download ends.
        ProgressDialog p = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertFalse(p.isShowing());
        String id = text(a, R.id.security_id_text);
        assertTrue(VendorServers.log().contains("GET /key -> sn=" + id));
        KeyStore ks = new KeyStore(a, new KeyStoreEventsDefault(a));
        OTPKey k = ks.getKeyByName(id, DefaultOTPPropsImpl.get());
        // The stored key data must equal what the stub serves for this ID.
        assertArrayEquals(VendorServers.keyData(id).getBytes(), k.getKeyData());

        // Deleting the key makes the next MainActivity download again, this time against an error
        // answer whose text must appear in a non-cancelable alert.
        ks.deleteKeyData(k.getId());
        VendorServers.setKeyError("no keys left");
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> !shadowOf(d).isCancelable()
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("no keys left")));
    }

    /** Unbound, the security tab and ViewKeyIdActivity show the key's ID and copy it; with no key yet, N/A. */
    @Test
    public void securityIdShownAndCopied() {
        servers();
        // Before any key is stored, the ID reads N/A.
        assertEquals("N/A", text(Robolectric.buildActivity(ViewKeyIdActivity.class).setup().get(), R.id.security_id));
        String id = storeKey("300000000003");
        MainActivity a = main();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, text(a, R.id.security_id_text));
        click(a, R.id.copy_id);
        assertEquals(id, clip(cm));
        click(a, R.id.select_setting_fragment);
        click(a, R.id.setting_security_id);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewKeyIdActivity.class.getName(), i.getComponent().getClassName());
        Activity v = Robolectric.buildActivity(ViewKeyIdActivity.class, i).setup().get();
        assertEquals(id, text(v, R.id.security_id));
        // The clipboard is overwritten first, so only the copy button can put the ID back.
        cm.setPrimaryClip(ClipData.newPlainText("", "-"));
        click(v, R.id.copy);
        assertEquals(id, clip(cm));
    }

    /** Cloud then host every 30 s; bind: password and lock tip; unbind: the tip, and LoginActivity's dialog. */
    @Test
    public void bindStateFollowsServers() {
        servers();
        String id = storeKey("400000000004");
        VendorServers.unbind(id);
        int[] n = {0};
        long t0 = System.currentTimeMillis();
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Only broadcasts tagged no earlier than the test start are counted, giving one
                // count per bind check of this test.
                n[0] += i.getLongExtra("tag", 0) >= t0 ? 1 : 0;
            }
        }, new IntentFilter("cn.velsazo.security.action.ACTION_GET_BIND_INFO"));
        MainActivity a = main();
        // The first check runs at start and finds the key unbound.
        idleUntil(() -> n[0] == 1);
        VendorServers.bind(id, "u4@example.com", "U4", "pw4");
        // Binding and then 30 s of idling lead to the second check.
        idle(Duration.ofSeconds(30));
        idleUntil(() -> n[0] == 2);
        String cloud = "POST /ukey/query.jsp ukey=" + id;
        // Both checks start at the cloud, and only the second, now bound, goes on to the host.
        assertEquals(List.of(cloud, cloud, "POST user:getUserInfoByApp usbkey=" + id), lines(id));
        assertTrue(a.findViewById(R.id.otp_password).isShown());
        assertTrue(text(a, R.id.otp_password).matches("\\d{6}"));
        // Once bound, the 6-digit password shows and a dialog suggests setting the lock.
        assertEquals(a.getString(R.string.set_lock_tip), message());

        VendorServers.unbind(id);
        // The third check, after unbinding, brings back the ID and the unbind tip.
        idle(Duration.ofSeconds(30));
        idleUntil(() -> n[0] == 3);
        assertEquals(a.getString(R.string.id_unbind_tip), message());
        assertTrue(a.findViewById(R.id.security_id_text).isShown());

        // A LoginActivity opened while unbound shows a non-cancelable alert.
        Robolectric.buildActivity(LoginActivity.class).setup();
        idleUntil(() -> a.getString(R.string.security_unbinded).equals(message()));
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
    }

    /** Bound, the security tab shows the stored key's password for the corrected time and follows the slice. */
    @Test
    public void passwordFollowsTimeSlice() throws Exception {
        storeKey("500000000005");
        // The offset puts the corrected clock at second 30 of a minute: with the clock at second
        // 47, the offset is -17. The password is then read far from a minute boundary.
        int fix = 30 - (int) (System.currentTimeMillis() / 1000 % 60);
        AppSettings.setTimeFixSeconds(RuntimeEnvironment.getApplication(), fix);
        PublicSPUtil.getInstance().putBoolean("is_binded", true);
        MainActivity a = main();
        String p = text(a, R.id.otp_password);
        // The shown password equals one made by the stored key for the effective time.
        assertEquals(key(a).makeOTP(null, OTPKey.effectiveCurrentOTPTime(a), null), p);
        // Another 60 s of offset moves to a later time, and one second of idling lets the screen
        // refresh to the new password.
        AppSettings.setTimeFixSeconds(a, fix + 60);
        idle(Duration.ofSeconds(1));
        assertNotEquals(p, text(a, R.id.otp_password));
        assertEquals(key(a).makeOTP(null, OTPKey.effectiveCurrentOTPTime(a), null), text(a, R.id.otp_password));
    }

    /** Time sync asks both URLs, stores the average offset that the password then uses; no network says so. */
    @Test
    public void timeSyncStoresOffset() throws Exception {
        // Clears the singleton's task list so that no task left from an earlier test is still
        // counted.
        YooeFixTimeTaskManger.getInstance().getTasks().clear();
        servers();
        // The stub's Date header runs 120 s ahead.
        VendorServers.setTimeOffsetSeconds(120);
        storeKey("600000000006");
        MainActivity a = main();
        click(a, R.id.select_setting_fragment);
        click(a, R.id.setting_fix_time);
        idleUntil(() -> a.getString(R.string.time_fix_success).equals(toast()));
        List<String> l = VendorServers.log();
        assertTrue(l.stream().anyMatch(s -> s.startsWith("GET /time -> Date")));
        assertTrue(l.stream().anyMatch(s -> s.startsWith("GET /time?n=2 -> Date")));
        int fix = AppSettings.getTimeFixSeconds(a);
        // The stored offset must be within 2 s of 120, which allows for request time.
        assertEquals(120, fix, 2);
        // The password made from the local clock plus the offset is what onGetKeyPassword returns
        // as a number.
        String otp = key(a).makeOTP(null, System.currentTimeMillis() / 1000 + fix, null);
        assertEquals(Integer.parseInt(otp), (int) a.onGetKeyPassword());

        // Without an active network, the sync stops at the network toast.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(a, R.id.setting_fix_time);
        assertEquals(a.getString(R.string.check_network_connection), toast());
    }

    /** A newer version offers its link, the same one is up to date, a failed check says so. */
    @Test
    public void checkUpdateTellsResult() {
        servers();
        storeKey("100000000010");
        String url = "http://127.0.0.1:18080/v2.apk";
        // The stub offers version code 2, which this check treats as newer, so the dialog shows
        // its description.
        VendorServers.setLatestVersion(2, "2.0", url, "new things");
        MainActivity a = main();
        click(a, R.id.select_setting_fragment);
        click(a, R.id.setting_check_update);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("new things", message());
        // The positive button opens the download link with ACTION_VIEW.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        Intent v = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        assertEquals(url, v.getDataString());

        // After reset, the stub offers nothing newer, so the check reports the latest version.
        VendorServers.reset();
        click(a, R.id.setting_check_update);
        idleUntil(() -> a.getString(R.string.setting_latest_version).equals(toast()));
        // Removing the app's own package makes reading the installed version fail, so the check
        // fails.
        shadowOf(a.getPackageManager()).removePackage(a.getPackageName());
        click(a, R.id.setting_check_update);
        idleUntil(() -> a.getString(R.string.setting_check_update_fail).equals(toast()));
    }

    /** MainActivity starts PushService, which authenticates with the ID, subscribes on ready and logs messages; a restart without intent is taken. */
    @Test
    public void pushServiceLogsMessages() {
        servers();
        String id = storeKey("110000000011");
        main();
        // MainActivity's start request carries the push action and the key ID.
        Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("cn.velsazo.security.action.ACTION_START_PUSH", s.getAction());
        assertEquals(id, s.getStringExtra("securityId"));
        // The service is driven by hand, with start ID 11.
        PushService p = Robolectric.buildService(PushService.class, s).create().startCommand(0, 11).get();
        try {
            idleUntil(() -> VendorServers.log().contains("push subscribe {topic=11}"));
            assertTrue(VendorServers.log().contains("push auth {securityId=" + id + "}"));
            // A message pushed on topic 11 must show up in the log under the app's tag.
            VendorServers.sendMessage("11", "hello " + id);
            idleUntil(() -> ShadowLog.getLogsForTag("cn.velsazo.security").stream()
                    .anyMatch(e -> e.msg.contains("hello " + id)));
            // A null intent, as on a restart by the system, must be accepted without an exception.
            p.onStartCommand(null, 0, 12);
        } finally {
            // Closing the socket in finally keeps a failed test from leaving the connection open.
            p.closeSocket();
        }
    }

    /** Back once on MainActivity gives the toast, twice within 3 s ends the app. */
    @Test
    public void backTwiceExits() {
        storeKey("140000000014");
        MainActivity a = main();
        // The first back press only shows the toast.
        a.onBackPressed();
        assertEquals(a.getString(R.string.press_to_exit), toast());
        int[] code = {-1};
        java.lang.SecurityManager old = System.getSecurityManager();
        // A temporary SecurityManager allows every permission but records the exit status and
        // throws, so System.exit returns to the test instead of stopping the JVM.
        System.setSecurityManager(new java.lang.SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                code[0] = status;
                throw new SecurityException();
            }
        });
        try {
            a.onBackPressed();
        } catch (SecurityException expected) {
        } finally {
            // The previous manager is restored even when no exit happened.
            System.setSecurityManager(old);
        }
        // Exit status 0 proves that the second press within the window ended the app.
        assertEquals(0, code[0]);
    }
}
