/*
 * Robolectric tests of the pattern lock and password login. They cover setting a pattern,
 * unlocking after time in the background, error counters that persist in PublicSPUtil, the cached
 * portrait, and the settings switches. Helpers draw patterns by dispatching touch events to
 * LockPatternView, preload the preferences that turn the lock on or mark a user as bound, and
 * submit passwords through LoginActivity. Each test starts the stub servers first, and every
 * helper shares the one preference singleton.
 */
package cn.velsazo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velsazo.security.activity.LockSetupActivity;
import cn.velsazo.security.activity.LoginActivity;
import cn.velsazo.security.activity.MainActivity;
import cn.velsazo.security.activity.UnLockActivity;
import cn.velsazo.security.service.PushService;
import cn.velsazo.security.sputil.PublicSPUtil;
import cn.velsazo.security.view.LockPatternView;
import cn.velsazo.security.view.LockPatternView.Cell;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.VendorServers;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private final PublicSPUtil sp = PublicSPUtil.getInstance();

    @Before
    public void setUp() {
        TestSupport.servers();
    }

    /**
     * Digits 0-8 name the cells row by row: digit d becomes row d/3, column d%3, so "0124" is
     * (0,0), (0,1), (0,2), (1,1).
     */
    private static List<Cell> cells(String s) {
        return s.chars().mapToObj(c -> new Cell((c - '0') / 3, (c - '0') % 3)).toList();
    }

    private static void draw(Activity a, String s) {
        LockPatternView v = a.findViewById(R.id.lock_pattern);
        // A view that has not been laid out has width 0, so it is given 300 x 300 for the touch
        // coordinates to land on cells.
        if (v.getWidth() == 0) {
            v.layout(0, 0, 300, 300);
        }
        // The width is split into sixths so that cell centres sit at odd multiples of u: with
        // width 300, u is 50 and the centres are at 50, 150 and 250.
        float u = v.getWidth() / 6f;
        long t = SystemClock.uptimeMillis();
        // The loop runs length+1 times: DOWN on the first digit, MOVE on each later digit, then an
        // extra UP on the last digit, whose index min() clamps. For "012" the events are DOWN 0,
        // MOVE 1, MOVE 2, UP 2.
        for (int i = 0; i <= s.length(); i++) {
            int c = s.charAt(Math.min(i, s.length() - 1)) - '0';
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == s.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x comes from the column and y from the row; every event shares one timestamp.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, u * (c % 3 * 2 + 1), u * (c / 3 * 2 + 1), 0));
        }
        // Advances the main looper by 1.1 s so that delayed callbacks posted by the drawing run
        // before the test checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private void lockOn() {
        // Stores the pattern "0124" and sets master_switch, the two values assertLockOff expects
        // to be cleared.
        sp.putString("lock_pattern_password", LockPatternView.patternToString(cells("0124")));
        sp.putBoolean("master_switch", true);
    }

    private void assertLockOff() {
        assertNull(sp.getString("lock_pattern_password", null));
        // The default of true makes a missing value fail, so the switch must actually be stored as
        // false.
        assertFalse(sp.getBoolean("master_switch", true));
    }

    private LoginActivity login(String uid) {
        bind(uid);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void bind(String uid) {
        // storeKey returns the ID it stores, and VendorServers binds that ID with password "pw";
        // the preferences then mark the user as bound to the local host.
        VendorServers.bind(TestSupport.storeKey("100000000002"), "alice@example.com", "Alice", "pw");
        sp.putString("binded_uid", uid);
        sp.putString("binded_name", "Alice");
        sp.putString("binded_domain ", "http://127.0.0.1:18080");
    }

    private static void submit(LoginActivity l, String password) {
        EditText p = l.findViewById(R.id.password);
        p.setText(password);
        l.findViewById(R.id.login_submit).performClick();
        // A cleared password field is taken as the sign that the answer has been handled.
        TestSupport.idleUntil(() -> p.length() == 0);
    }

    /** Too short asks again, a different confirmation shows the reset link, an equal one turns the lock on. */
    @Test
    public void lockSetup() {
        LockSetupActivity a = Robolectric.buildActivity(LockSetupActivity.class).setup().get();
        // Three cells are rejected, and the first tip is shown again.
        draw(a, "012");
        assertEquals(a.getString(R.string.lock_setup_tip_0), text(a, R.id.tip));
        draw(a, "0124");
        // The second draw differs from the first, so the mismatch tip and the reset link appear
        // and nothing is saved.
        draw(a, "0125");
        assertEquals(a.getString(R.string.lock_setup_tip_3), text(a, R.id.tip));
        assertEquals(View.VISIBLE, a.findViewById(R.id.reset_setting).getVisibility());
        assertNull(sp.getString("lock_pattern_password", null));
        // This draw matches the first pattern. The pattern is stored with the master switch, and
        // the activity finishes with result code 2.
        draw(a, "0124");
        assertEquals(cells("0124"), LockPatternView.stringToPattern(sp.getString("lock_pattern_password", null)));
        assertTrue(sp.getBoolean("master_switch", false));
        assertEquals(2, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    /** 5 minutes in the background lock; right pattern 3, three wrong 4 then LoginActivity, back twice 5. */
    @Test
    public void unlock() {
        TestSupport.storeKey("100000000001");
        lockOn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        // 299 s in the background does not lock and 301 s does, which brackets a 5-minute limit;
        // the pause and resume trigger the check.
        sp.putLong("into_background_time", System.currentTimeMillis() - 299000);
        c.pause().resume();
        assertNull(shadowOf(m).getNextStartedActivityForResult());
        sp.putLong("into_background_time", System.currentTimeMillis() - 301000);
        c.pause().resume();
        Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(UnLockActivity.class.getName(), i.getComponent().getClassName());
        // Each case gets a fresh UnLockActivity. The right pattern ends with 3, back finishes only
        // on the second press with 5, and three wrong patterns end with 4.
        UnLockActivity u = Robolectric.buildActivity(UnLockActivity.class, i).setup().get();
        draw(u, "0124");
        assertEquals(3, shadowOf(u).getResultCode());
        u = Robolectric.buildActivity(UnLockActivity.class, i).setup().get();
        u.onBackPressed();
        assertFalse(u.isFinishing());
        u.onBackPressed();
        assertEquals(5, shadowOf(u).getResultCode());
        u = Robolectric.buildActivity(UnLockActivity.class, i).setup().get();
        // "048" is the diagonal, which never matches the stored "0124".
        draw(u, "048");
        draw(u, "048");
        draw(u, "048");
        assertEquals(4, shadowOf(u).getResultCode());
        // Result 4 handed back to MainActivity sends the user to LoginActivity and ends
        // MainActivity.
        shadowOf(m).receiveResult(i, 4, null);
        assertEquals(LoginActivity.class.getName(), started(m));
        assertTrue(m.isFinishing());
    }

    /** A wrong password tells the tries left, the right one clears the lock and opens MainActivity. */
    @Test
    public void passwordLogin() {
        LoginActivity l = login("alice@example.com");
        // The lock is turned on after LoginActivity is built, so the right password can be seen
        // clearing it.
        lockOn();
        submit(l, "bad");
        // One wrong password leaves 2 tries in the tip.
        assertEquals(l.getString(R.string.enter_pwd_error_tip, 2), text(l, R.id.pwd_error_tip));
        submit(l, "pw");
        assertTrue(l.isFinishing());
        assertLockOff();
        assertEquals(MainActivity.class.getName(), started(l));
    }

    /** The default portrait, then the host's one, cached and reused; an unknown user gets the header. */
    @Test
    public void avatar() {
        // Mounted external storage lets the portrait be cached under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind("alice@example.com");
        // Only create() runs, and the default portrait shows before any download finishes.
        ImageView v = Robolectric.buildActivity(LoginActivity.class).create().get().findViewById(R.id.avatar);
        Drawable d = v.getDrawable();
        assertEquals(R.drawable.ic_portrait_default, shadowOf(d).getCreatedFromResId());
        // The cache file name is the uid with '@' replaced by '_'.
        File f = new File(v.getContext().getExternalFilesDir(null), "portraits/alice_example.com.png");
        // Waits for both the new drawable and a non-empty cache file.
        TestSupport.idleUntil(() -> v.getDrawable() != d && f.length() > 0);
        assertNotEquals(R.drawable.header, shadowOf(v.getDrawable()).getCreatedFromResId());
        ImageView c = Robolectric.buildActivity(LoginActivity.class).create().get().findViewById(R.id.avatar);
        // -1 means the drawable was not made from a resource, as happens when the cached portrait
        // is used.
        assertEquals(-1, shadowOf(c.getDrawable()).getCreatedFromResId());
        // bob is bound locally but is not the uid the host knows, so the header image replaces the
        // portrait.
        ImageView w = login("bob@example.com").findViewById(R.id.avatar);
        TestSupport.idleUntil(() -> shadowOf(w.getDrawable()).getCreatedFromResId() == R.drawable.header);
    }

    /** The lock switch opens LockSetupActivity or resets the lock; the path switch reaches UnLockActivity. */
    @Test
    public void settingsSwitches() throws Exception {
        TestSupport.storeKey("100000000003");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches to the settings tab, and idling lets the fragment appear before its switches
        // are clicked.
        m.findViewById(R.id.select_setting_fragment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        m.findViewById(R.id.switch_display_line).performClick();
        // display_line defaults to true, so false here proves the click stored it.
        assertFalse(sp.getBoolean("display_line", true));
        // With no lock stored, the lock switch starts LockSetupActivity for a result.
        m.findViewById(R.id.switch_lock).performClick();
        Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(LockSetupActivity.class.getName(), i.getComponent().getClassName());
        lockOn();
        // mDrawPath is private, so reflection reads it; the value false follows from display_line
        // being off.
        View p = Robolectric.buildActivity(UnLockActivity.class).setup().get().findViewById(R.id.lock_pattern);
        Field f = LockPatternView.class.getDeclaredField("mDrawPath");
        f.setAccessible(true);
        assertFalse(f.getBoolean(p));
        // With a lock stored, the same switch clears both the pattern and the master switch.
        m.findViewById(R.id.switch_lock).performClick();
        assertLockOff();
    }

    /** The error counters persist across restarts; an empty password is no wrong one. */
    @Test
    public void errorCounters() {
        lockOn();
        // One stored error plus this wrong draw leaves one try in the tip, which fits a limit of
        // three.
        sp.putInt("unlock_error_count", 1);
        UnLockActivity u = Robolectric.buildActivity(UnLockActivity.class).setup().get();
        draw(u, "048");
        assertEquals(u.getString(R.string.enter_pwd_error_tip, 1), text(u, R.id.tip));
        // At three stored errors, UnLockActivity finishes at once and opens LoginActivity.
        sp.putInt("unlock_error_count", 3);
        u = Robolectric.buildActivity(UnLockActivity.class).setup().get();
        assertTrue(u.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(u));
        LoginActivity l = login("alice@example.com");
        sp.putInt("enter_psw_error_count", 2);
        // Submitting the empty field gives the failure toast but leaves the counter at 2.
        l.findViewById(R.id.login_submit).performClick();
        TestSupport.idleUntil(() -> "验证失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, sp.getInt("enter_psw_error_count", 0));
        // The third counted error disables login, and a new LoginActivity reads the stored count
        // and stays disabled.
        submit(l, "bad");
        assertEquals(View.GONE, l.findViewById(R.id.login_enable).getVisibility());
        assertEquals(View.VISIBLE, l.findViewById(R.id.login_disable).getVisibility());
        l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, l.findViewById(R.id.login_enable).getVisibility());
        assertEquals(View.VISIBLE, l.findViewById(R.id.login_disable).getVisibility());
    }

    /** BasicActivity.onActivityResult ignores result 3 and other requests; 6 rebuilds or opens MainActivity. */
    @Test
    public void unlockResults() {
        TestSupport.storeKey("100000000004");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity s = shadowOf(m);
        // Drops the services started during setup, so any later PushService start can only come
        // from a result.
        s.clearStartedServices();
        // Result 3 for request 1 and result 4 for request 2 change nothing.
        s.callOnActivityResult(1, 3, null);
        s.callOnActivityResult(2, 4, null);
        assertFalse(m.isFinishing());
        assertNull(s.getNextStartedActivity());
        assertNull(s.getNextStartedService());
        // Result 6 restarts PushService and keeps MainActivity open; in LoginActivity the same
        // result finishes it and opens MainActivity.
        s.callOnActivityResult(1, 6, null);
        assertEquals(PushService.class.getName(), s.getNextStartedService().getComponent().getClassName());
        assertFalse(m.isFinishing());
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(l).callOnActivityResult(1, 6, null);
        assertTrue(l.isFinishing());
        assertEquals(MainActivity.class.getName(), started(l));
    }
}
