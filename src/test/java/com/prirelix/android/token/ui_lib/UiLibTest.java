package com.prirelix.android.token.ui_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.velsazo.security.R;
import cn.velsazo.security.TestSupport;
import cn.velsazo.security.yooe.DownloadKeyWorker;

import com.prirelix.android.token.core_lib.AppSettings;
import com.prirelix.android.token.core_lib.DefaultOTPProps;
import com.prirelix.android.token.core_lib.KeyStore;
import com.prirelix.android.token.core_lib.KeyStoreEvents;
import com.prirelix.android.token.core_lib.NetworkKeyExchangerBase;
import com.prirelix.android.token.core_lib.OTPKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubs.VendorServers;

@RunWith(RobolectricTestRunner.class)
public class UiLibTest {
    record Props(boolean getChaMode, int getOtpLen, String getOtpChars, int getTimeSlice) implements DefaultOTPProps {}

    static final Props P = new Props(false, 6, "0123456789", 3600);
    static final byte[] DATA = "0123456789abcdef".getBytes();

    public static class Welcome extends WelcomeAppBase {
        volatile Boolean done;
        int shown;

        protected int getLayoutResId() { return R.layout.activity_login; }
        protected NetworkKeyExchangerBase getNetworkKeyExchangerBase(Context c) { return new DownloadKeyWorker(c, this); }
        protected void onFinish() {}
        protected void onShowOTP() { shown++; }
        protected void onClickErrorView() {}
        protected View getErrorView() { return findViewById(R.id.pwd_error_tip); }
        protected View getBindingButton() { return null; }
        protected View getFinishView() { return null; }
        protected View getShowOTPView() { return null; }
        protected TextView getOTPSnTextView() { return findViewById(R.id.name); }
        protected View getReactiveButton() { return null; }
        protected String getLoadingStr() { return ""; }
        protected DefaultOTPProps getDefaultOTPProps() { return P; }
        protected KeyStoreEvents getKeyStoreEvents() { return null; }
        public void onNewKeyDone(boolean ok) { done = ok; }
    }

    /** The worker's key is saved and reported; stored keys show the password; errors go to view and toast; destroy drops the dialog. */
    @Test
    public void welcomeSavesKeyShowsPasswordAndReportsErrors() throws Exception {
        TestSupport.servers();
        Welcome w = Robolectric.buildActivity(Welcome.class).setup().get();
        TestSupport.idleUntil(() -> w.done != null);
        assertTrue(w.done);
        assertEquals(0, w.shown);
        KeyStore ks = new KeyStore(w, null);
        String id = ks.getKeyNameList()[0];
        assertEquals(VendorServers.keyData(id), new String(ks.getKeyByName(id, P).getKeyData()));
        ActivityController<Welcome> gone = Robolectric.buildActivity(Welcome.class).setup();
        gone.destroy();
        assertFalse(gone.get().m_progress_dialog.isShowing());
        TestSupport.idleUntil(() -> gone.get().m_worker_thr == null);
        VendorServers.setKeyError("busy");
        Welcome e = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(1, e.shown);
        TestSupport.idleUntil(() -> e.m_worker_thr == null);
        assertTrue(ShadowToast.showedToast("error:busy"));
        assertEquals(ShadowToast.getTextOfLatestToast(), ((TextView) e.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, e.findViewById(R.id.pwd_error_tip).getVisibility());
        assertNull(e.done);
    }

    public static class Show extends ShowOTPBase {
        String otp;
        String msg;
        Boolean refresh;

        protected void update_ui_set_auto_refreshable(boolean r) { refresh = r; }
        protected void display_otp(String o) { otp = o; }
        protected void update_ui_after_otp_made(OTPKey k, boolean valid, int left) {}
        protected void updateUiTokenInfo(OTPKey k) {}
        protected int getLayoutResId() { return R.layout.activity_splash; }
        protected Boolean getNeedFullScreen() { return true; }
        protected void onDecryptError() {}
        protected int getMsgId_OTPNotAvailable() { return R.string.copy; }
        protected int getMsgId_OTPNeedChallenge() { return R.string.back; }
        protected void update_ui_otp_not_available(String m) {
            msg = m;
            super.update_ui_otp_not_available(m);
        }
    }

    /** Shows the stored key's password; "not available" without a key; "needs a challenge" in challenge mode. */
    @Test
    public void showOtpMakesPasswordOrTellsWhyNot() throws Exception {
        Show s = Robolectric.buildActivity(Show.class).setup().get();
        s.make_and_show_otp(null, null);
        assertEquals("复制", s.msg);
        assertFalse(s.refresh);
        KeyStore ks = new KeyStore(s, null);
        OTPKey k = ks.getKey(ks.storeNewKey(P, "a", DATA), P);
        s.make_and_show_otp(k, null);
        assertEquals(k.makeOTP(null, OTPKey.effectiveCurrentOTPTime(s), null), s.otp);
        s.make_and_show_otp(ks.getKey(ks.storeNewKey(new Props(true, 6, "0123456789", 60), "b", DATA), P), null);
        assertEquals("返回", s.msg);
    }

    static final int[] DIGITS = {R.drawable.header, R.drawable.ic_portrait_default, R.drawable.header,
        R.drawable.ic_portrait_default, R.drawable.header, R.drawable.ic_portrait_default, R.drawable.header,
        R.drawable.ic_portrait_default, R.drawable.header, R.drawable.ic_portrait_default};

    public static class Widget extends AlarmManagerBroadcastReceiverBase {
        protected int getWidgetLayoutResID() { return R.layout.activity_splash; }
        protected KeyStoreEvents getKeyStoreEvents() { return null; }
        protected DefaultOTPProps getDefaultOTPProps() { return P; }
        protected int[] getNumberViewIDArray() { return new int[] {1, 2, 3, 4, 5, 6}; }
        protected int[] getOTPImageArray() { return DIGITS; }
        protected Class<?> getAppWidgetProvider() { return AppWidgetProvider.class; }
    }

    /** With the screen on the widget gets the password's digit images; with it off nothing. */
    @Test
    public void widgetShowsPasswordDigitsWhileScreenOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<RemoteViews> got = new ArrayList<>();
        AppWidgetManager m = new AppWidgetManager(app, null) {
            public void updateAppWidget(ComponentName c, RemoteViews v) { got.add(v); }
        };
        Context c = new ContextWrapper(app) {
            public Object getSystemService(String n) { return APPWIDGET_SERVICE.equals(n) ? m : super.getSystemService(n); }
        };
        KeyStore ks = new KeyStore(app, null);
        String otp = ks.getKey(ks.storeNewKey(P, "w", DATA), P).makeOTP(null, OTPKey.effectiveCurrentOTPTime(app), null);
        new Widget().onReceive(c, new Intent());
        LinearLayout root = new LinearLayout(app);
        for (int i = 1; i <= 6; i++) {
            ImageView v = new ImageView(app);
            v.setId(i);
            root.addView(v);
        }
        got.get(0).reapply(app, root);
        for (int i = 0; i < 6; i++) {
            ImageView v = (ImageView) root.getChildAt(i);
            assertEquals(DIGITS[otp.charAt(i) - '0'], shadowOf(v.getDrawable()).getCreatedFromResId());
        }
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        new Widget().onReceive(c, new Intent());
        assertEquals(1, got.size());
    }

    public static class LockSettings extends LockScreenSettingsBase {
        protected int getLockScreenSettingsViewID() {
            return Resources.getSystem().getIdentifier("preference_widget_checkbox", "layout", "android");
        }
        protected int getCheckBoxID() { return android.R.id.checkbox; }
        protected int getEnabledPromptStringID() { return R.string.confirm; }
        protected int getDisabledPromptStringID() { return R.string.cancel; }
    }

    /** The checkbox shows the lock-screen flag and a click changes it with a prompt. */
    @Test
    public void lockScreenCheckboxShowsAndChangesSetting() {
        Context app = RuntimeEnvironment.getApplication();
        AppSettings.setEnableLockScreen(app, true);
        CheckBox b = Robolectric.buildActivity(LockSettings.class).setup().get().findViewById(android.R.id.checkbox);
        assertTrue(b.isChecked());
        b.performClick();
        assertFalse(AppSettings.getEnableLockScreen(app));
        assertEquals("取消", ShadowToast.getTextOfLatestToast());
        b.performClick();
        assertTrue(AppSettings.getEnableLockScreen(app));
        assertEquals("确定", ShadowToast.getTextOfLatestToast());
    }

    /** Progress becomes the arc's sweep angle; a zero max gives none. */
    @Test
    public void circleProgressTurnsIntoArc() {
        CircleProgressBarBase b = new CircleProgressBarBase(RuntimeEnvironment.getApplication()) {
            protected int getRingWidth() { return 4; }
            protected int getImageResId() { return R.drawable.header; }
        };
        b.cpb_setMax(100);
        b.cpb_setProgress(25);
        assertEquals(90, b.sweepAngle_);
        b.cpb_incrementProgressBy(25);
        assertEquals(180, b.sweepAngle_);
        b.layout(0, 0, 50, 50);
        b.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        b.cpb_setMax(0);
        b.cpb_setProgress(5);
        assertEquals(0, b.sweepAngle_);
    }

    public static class Slider extends SliderRelativeLayoutBase {
        public Slider(Context c) { super(c); }
        protected int getUnlockBlockViewID() { return 1; }
        protected int getLeftPointViewID() { return 2; }
        protected int getRightPointViewID() { return 3; }
        protected int getUnlockBlockImageResID() { return R.drawable.header; }
    }

    /** Dragging the block to either end point sends UNLOCK; short of them, or a touch beside the block, does not. */
    @Test
    public void sliderUnlocksAtEitherEnd() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Slider s = new Slider(a);
        int[] rules = {RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT};
        for (int i = 0; i < 3; i++) {
            ImageView v = new ImageView(a);
            v.setId(i + 1);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(20, 20);
            lp.addRule(rules[i]);
            s.addView(v, lp);
        }
        s.onFinishInflate();
        a.setContentView(s, new ViewGroup.LayoutParams(300, 40));
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> got = new ArrayList<>();
        s.setMainHandler(new Handler(Looper.getMainLooper(), msg -> got.add(msg.what)));
        Canvas cv = new Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888));
        assertFalse(s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 10, 0)));
        s.draw(cv);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), got);
        for (int x : new int[] {100, 10, 290}) {
            got.clear();
            assertTrue(s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 10, 0)));
            s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
            s.draw(cv);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(x == 100 ? Set.of() : Set.of(SliderRelativeLayoutBase.lock_status.UNLOCK.ordinal()), Set.copyOf(got));
        }
    }

    public static class Splash extends SplashScreenBase {
        volatile long at;
        volatile int switched;

        protected int getSplashTime() { return getIntent().getIntExtra("t", 0); }
        protected void finishAndSwitchToNext() { at = System.nanoTime(); switched++; }
        protected int getContentViewResId() { return R.layout.activity_splash; }
    }

    /** The splash moves on after its time, or at once on a touch; with no time, once. */
    @Test
    public void splashMovesOnAfterTimeOrOnTouch() {
        long t0 = System.nanoTime();
        Splash a = Robolectric.buildActivity(Splash.class, new Intent().putExtra("t", 300)).setup().get();
        TestSupport.idleUntil(() -> a.at != 0);
        assertTrue(a.at - t0 >= 300_000_000L);
        Splash b = Robolectric.buildActivity(Splash.class, new Intent().putExtra("t", 60000)).setup().get();
        long t1 = System.nanoTime();
        b.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TestSupport.idleUntil(() -> b.at != 0);
        assertTrue(b.at - t1 < 5_000_000_000L);
        Splash c = Robolectric.buildActivity(Splash.class).setup().get();
        TestSupport.idleUntil(() -> System.nanoTime() - c.at > 300_000_000L);
        assertEquals(1, c.switched);
    }

    /** Views are found, a missing one finishes the activity; a text is set from a resource. */
    @Test
    public void findersFindViewsAndSetTexts() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setContentView(R.layout.activity_view_key_id);
        ActivityViewFinder f = new ActivityViewFinder(a, "t");
        TextView t = f.getTextViewById(R.id.security_id);
        new ResourceFinder(a).setTextViewText(t, R.string.copy);
        assertEquals("复制", t.getText().toString());
        assertFalse(a.isFinishing());
        assertNull(f.getViewById(R.id.avatar));
        assertTrue(a.isFinishing());
    }
}
