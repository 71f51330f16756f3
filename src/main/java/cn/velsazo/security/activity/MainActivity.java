/*
 * Runs the main screen once an OTP key is available. On creation it loads the stored key, or
 * downloads one and waits for saveNewKeyData before building the views. initViews swaps a security
 * fragment and a setting fragment in one container, starts the push service with the key name and
 * starts a polling loop that asks for the binding state. The broadcast receiver compares each
 * reply with the stored "is_binded" flag, updates preferences and views when the state changes,
 * and reschedules the poll. Fragment callbacks send key ID viewing, copying, password generation
 * and time fixing through the shared security manager and otpKey.
 */
package cn.velsazo.security.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cn.velsazo.security.CApp;
import cn.velsazo.security.R;
import cn.velsazo.security.config.GetBindInfoConfig;
import cn.velsazo.security.config.LockScreenConfig;
import cn.velsazo.security.fragment.SecurityFragment;
import cn.velsazo.security.fragment.SettingFragment;
import cn.velsazo.security.manager.YooeFixTimeTaskManger;
import cn.velsazo.security.manager.YooeSecurityManager;
import cn.velsazo.security.service.PushService;
import cn.velsazo.security.sputil.PublicSPUtil;
import cn.velsazo.security.task.GetBindInfoTask;
import cn.velsazo.security.task.RequestTag;
import cn.velsazo.security.util.SystemUtil;
import cn.velsazo.security.yooe.DefaultOTPPropsImpl;
import cn.velsazo.security.yooe.FixTimeTask;
import cn.velsazo.security.yooe.KeyStoreEventsDefault;

import com.prirelix.android.token.core_lib.AppSettings;
import com.prirelix.android.token.core_lib.FixTimeFromURLBase;
import com.prirelix.android.token.core_lib.KeyStore;
import com.prirelix.android.token.core_lib.NetworkKeyExchangerBase;
import com.prirelix.android.token.core_lib.OTPKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 已绑定状态下，全局行为，显示安全界面和设置界面
 *
 *
 */
public class MainActivity extends BasicActivity implements
        NetworkKeyExchangerBase.KeyExchangeEventListener,
        View.OnClickListener,
        FixTimeFromURLBase.FixTimeObserver,
        SettingFragment.SettingOperationListener,
        SecurityFragment.SecurityOperationListener{


    private View mSecurityButton;
    private View mSettingButton;

    private SecurityFragment mSecurityFragment;
    private SettingFragment mSettingFragment;
    /**
     * Created with the activity, so it posts to the looper of the thread that builds it; carries
     * the polling loop and the UI work that key-exchange callbacks trigger.
     */
    private Handler mHandler          = new Handler();

    private cn.velsazo.security.manager.SecurityManager securityManager;
    /**
     * Null until a key is loaded or downloaded; onGetKeyId dereferences it, so initViews and the
     * poll must only run after it is set.
     */
    private OTPKey otpKey;
    private PublicSPUtil publicSPUtil;

    /**
     * 根据绑定状态通知视图更新
     * @param isBinded
     */
    private void notifyBindStateChange(boolean isBinded){
        if(mSecurityFragment == null){
            mSecurityFragment = new SecurityFragment();
        }
        mSecurityFragment.onBindStateChange(isBinded);
        findViewById(R.id.main_activity_buttom).setVisibility(isBinded?View.VISIBLE:View.GONE);
        // Switches back to the security fragment only when it is not attached, for example while
        // the setting fragment is showing.
        if(!mSecurityFragment.isAdded()){showSecurityFragment();}
        if(isBinded){
            showConfirmDialog(this, null, getString(R.string.set_lock_tip),
                    getString(R.string.set_now), getString(R.string.set_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent unlock_set_intent = new Intent(MainActivity.this, LockSetupActivity.class);
                            startActivityForResult(unlock_set_intent, 2);
                        }
                    }, null, true);

        }else{
            showAlertDialog(this, null, getString(R.string.id_unbind_tip));
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        securityManager = YooeSecurityManager.getInstance();
        otpKey = (OTPKey) securityManager.loadKey(this);
        publicSPUtil = PublicSPUtil.getInstance();
        // Registered before the key check so the receiver is in place when initViews starts the
        // polling loop.
        registerBroadcast("cn.velsazo.security.action.ACTION_GET_BIND_INFO");
        // Without a stored key the screen stays behind a progress dialog; the download, with this
        // activity as event listener, ends in saveNewKeyData or onErrorMessage.
        if (otpKey == null) {
            showProgressDialog("正在下载证书，请稍候...", false);
            Map<String, Object> options = new HashMap<String, Object>();
            options.put("eventListener", this);
            securityManager.downloadKey(this, options);
        }else{
            initViews();
        }

    }

    protected void initViews(){
        boolean isBinded = publicSPUtil.getBoolean("is_binded", false);
        if(isBinded){
            findViewById(R.id.main_activity_buttom).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.main_activity_buttom).setVisibility(View.GONE);
        }
        mSecurityButton = findViewById(R.id.select_security_fragment);
        mSettingButton  = findViewById(R.id.select_setting_fragment);
        mSecurityButton.setOnClickListener(this);
        mSettingButton.setOnClickListener(this);
        mSecurityFragment = new SecurityFragment();
        mSettingFragment  = new SettingFragment();
        boolean bindInfo = publicSPUtil.getBoolean("is_binded",false);
        findViewById(R.id.main_activity_buttom).setVisibility(
                (bindInfo? View.VISIBLE : View.GONE)
        );
        showSecurityFragment();
        // Runs the first poll at once; each later poll is scheduled by the receiver after a
        // matching reply.
        mHandler.post(checkStateThread());
        // Calls onGetKeyId, so otpKey must already be non-null here.
        startService(new Intent(this, PushService.class)
                .setAction("cn.velsazo.security.action.ACTION_START_PUSH").putExtra("securityId", onGetKeyId()));
    }

    /**
     * 清除一部分存储在SharePreferences中数据
     */
    private void clearSPData(){
        //密码输入错误计数
        publicSPUtil.putInt("enter_psw_error_count", 0);
        LockScreenConfig.resetLockData();
    }

    @Override
    protected BroadcastReceiver onCreateBroadcastReceiver() {
        return broadcastReceiver;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults of -1 and 0 make an intent that lacks these extras fail the check below.
            int operation = intent.getIntExtra("operation", -1);
            long tag = intent.getLongExtra("tag", 0);
            if ("cn.velsazo.security.action.ACTION_GET_BIND_INFO".equals(action)) {
                // Only the reply whose tag matches the one set by the latest poll is handled, so
                // an older reply is dropped.
                if (operation == 1 && tag == getRequestTag(RequestTag.GET_BIND_INFO)) {
                    GetBindInfoConfig.GetUserInfoResult result = (GetBindInfoConfig.GetUserInfoResult) intent.getSerializableExtra("result");
                    boolean isBinded = publicSPUtil.getBoolean("is_binded", false);
                    // State changes only on a mismatch: stored true with UNBINDED sets false,
                    // stored false with BINDED sets true, and in both cases the lock data is
                    // cleared. A LOOP result or a result that agrees with the stored flag changes
                    // nothing.
                    if(isBinded && result == GetBindInfoConfig.GetUserInfoResult.UNBINDED){
                        publicSPUtil.putBoolean("is_binded", false);
                        clearSPData();
                        notifyBindStateChange(false);
                    }else if(!isBinded && result == GetBindInfoConfig.GetUserInfoResult.BINDED){
                        publicSPUtil.putBoolean("is_binded", true);
                        clearSPData();
                        notifyBindStateChange(true);
                    }

                    // Rescheduled 30000 ms later for every matching reply. A reply that fails the
                    // operation or tag check schedules nothing, which stops the loop.
                    mHandler.postDelayed(checkStateThread(), 30000);
                }
            }
        }
    };



    /**
     * Builds a new Runnable on each call, and each run sets a fresh request tag. If
     * SystemUtil.isAppOnForeground returns false, it broadcasts a LOOP result locally. That result
     * only reschedules the poll. Otherwise it starts GetBindInfoTask with the key name and the
     * same tag.
     */
    private Runnable checkStateThread(){
        return new Runnable() {
            @Override
            public void run() {
                if (!SystemUtil.isAppOnForeground()) {
                    Intent intent = new Intent("cn.velsazo.security.action.ACTION_GET_BIND_INFO");
                    intent.putExtra("operation", 1);
                    intent.putExtra("result", GetBindInfoConfig.GetUserInfoResult.LOOP);
                    intent.putExtra("tag",setRequestTag(RequestTag.GET_BIND_INFO));
                    LocalBroadcastManager.getInstance(CApp.getContext())
                            .sendBroadcast(intent);
                } else {
                    GetBindInfoTask task = new GetBindInfoTask();
                    task.getBindInfo(setRequestTag(RequestTag.GET_BIND_INFO),onGetKeyId());
                }
            }
        };
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the container only when another fragment is showing, and keeps the two buttons'
     * activated states matched to the visible fragment.
     */
    private void showSecurityFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(fragment instanceof SecurityFragment)) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, mSecurityFragment).commit();
            mSecurityButton.setActivated(true);
            mSettingButton.setActivated(false);
        }
    }

    private void showSettingFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(fragment instanceof SettingFragment)) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, mSettingFragment).commit();
            mSecurityButton.setActivated(false);
            mSettingButton.setActivated(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_security_fragment:
                showSecurityFragment();
                break;
            case R.id.select_setting_fragment:
                showSettingFragment();
                break;
        }
    }


    @Override
    public void notifyFixTimeFailed(Object tag, Throwable e) {
        // An IOException gets the long timeout toast; any other failure gets the short no-result
        // toast.
        if (e instanceof IOException)
            // connection timeout
            Toast.makeText(this, R.string.connection_timeout, Toast.LENGTH_LONG).show();
        else
            // other error
            Toast.makeText(this, R.string.web_sync_no_result, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void notifyFixTimeFinished(Object tag, Integer fixTimeDelta) {
        // The tag is the Integer task number of the finished request; every task with that number
        // gets the delta and is marked finished.
        Integer task_num = (Integer) tag;
        ArrayList<FixTimeTask> fix_time_tasks = YooeFixTimeTaskManger.getInstance().getTasks();
        for (FixTimeTask fix_time_task : fix_time_tasks)
            if (fix_time_task.task_num.equals(task_num)) {
                fix_time_task.fix_time_delta = fixTimeDelta;
                fix_time_task.fix_time_finished = true;
            }
        Integer total_delta = 0;
        // Returns early while any task reports finished as false; otherwise all deltas are summed.
        for (FixTimeTask fix_time_task : fix_time_tasks)
            if (fix_time_task.fix_time_finished != null && !fix_time_task.fix_time_finished) return;
            else total_delta += fix_time_task.fix_time_delta;
        int result_count = fix_time_tasks.size();
        if (result_count > 0) {
            // Integer average, for example deltas 4 and 6 over two tasks give 5 seconds; 3 and 4
            // give 3.
            int final_delta = total_delta / result_count;
            AppSettings.setTimeFixSeconds(this, final_delta);
            // Called directly to refresh the screen with the new time offset.
            onResume();
        }
        Toast.makeText(this, R.string.time_fix_success, Toast.LENGTH_SHORT).show();
    }

    private long exitTime = 0;
    @Override
    public void onBackPressed() {
        // Two presses within 3000 ms end the process: a press at 0 ms shows the toast, and a
        // second press at 2000 ms exits.
        if(System.currentTimeMillis() - exitTime > 3000) {
            showToast(R.string.press_to_exit);
            exitTime = System.currentTimeMillis();
        } else {
            System.exit(0);
        }
    }

    @Override
    public void onSecurityIdClick() {
        Intent intent = new Intent(this, ViewKeyIdActivity.class);
        startActivity(intent);
    }

    @Override
    public void onFixTimeClick() {
        securityManager.fixTime(this);
    }

    @Override
    public void opCopyId() {
        SystemUtil.copy(this, onGetKeyId());
    }

    @Override
    public Integer onGetKeyPassword() {
        // A one-element int array is passed under "otp_ttl" and the challenge is null.
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("key", otpKey);
        props.put("challenge", null);
        props.put("otp_ttl", new int[1]);
        try {
            String password = securityManager.makePassword(this, props);
            // Returns null if makePassword throws or the password is not numeric. Leading zeros
            // are lost, so "012345" becomes 12345.
            return Integer.parseInt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String onGetKeyId() {
        // "N/A" is the fallback passed to getName.
        return otpKey.getName("N/A");
    }

    @Override
    public void onErrorMessage(final String errorMessage) {
        // Shown on the handler's thread; confirming the alert finishes the activity and exits the
        // process.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                showAlertDialog(MainActivity.this, null, errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });
            }
        });
    }

    @Override
    public void saveNewKeyData(String keyName, byte[] keyData) {
        // A returned id of -1 logs the failure message; either way, loading proceeds.
        KeyStore ks = new KeyStore(this, new KeyStoreEventsDefault(MainActivity.this));
        long id = ks.storeNewKey(DefaultOTPPropsImpl.get(), keyName, keyData);
        if (id != -1) {
            Log.e("cn.velsazo.security", String.valueOf(id));
        } else {
            Log.e("cn.velsazo.security", "saveNewKeyData");
        }
        dismissProgressDialog();
        // Reloads the key before initViews, so the screen is only built once otpKey can be read.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                otpKey = (OTPKey) securityManager.loadKey(MainActivity.this);
                initViews();
            }
        });
    }

    @Override
    public void onKeyWorkerDone() {
        // Only closes the progress dialog, on the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });
    }
}
