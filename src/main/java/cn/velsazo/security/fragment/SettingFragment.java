/*
 * Runs the settings screen: taps on the security ID and time-sync rows go to the hosting activity
 * through SettingOperationListener, the two switches write to PublicSPUtil or open
 * LockSetupActivity, and the update row starts a CheckUpdateTask. The task's answer comes back as
 * a local broadcast, which the receiver accepts only when its tag matches the one made for the
 * latest request, then shows a dialog or a toast. The receiver lives from onCreate to onDestroy,
 * and the switches are re-read from preferences on every resume.
 */
package cn.velsazo.security.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.velsazo.security.R;
import cn.velsazo.security.activity.BasicActivity;
import cn.velsazo.security.activity.LockSetupActivity;
import cn.velsazo.security.config.LockScreenConfig;
import cn.velsazo.security.config.UpdateConfig;
import cn.velsazo.security.entity.UpdateInfo;
import cn.velsazo.security.sputil.PublicSPUtil;
import cn.velsazo.security.task.CheckUpdateTask;
import cn.velsazo.security.task.RequestTag;

/**
 * 设置界面：安全ID、时间同步、手势密码、显示手势轨迹、检查更新
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    public interface SettingOperationListener {
        void onSecurityIdClick();

        void onFixTimeClick();
    }

    /**
     * Action the receiver listens on; being registered with LocalBroadcastManager, it only gets
     * broadcasts sent inside this app.
     */
    private static final String ACTION_CHECK_UPDATE = "cn.velsazo.security.action.ACTION_CHECK_UPDATE";
    /**
     * Request code passed with LockSetupActivity; the setup outcome is seen through master_switch
     * when refreshSwitches runs in onResume.
     */
    private static final int LOCK_SETUP_REQUEST_CODE = 2;

    private SettingOperationListener mListener;
    private CompoundButton mLockSwitch;
    private CompoundButton mDisplayLineSwitch;
    /**
     * Stays -1 until the first check, so no answer is accepted before a request; each tap replaces
     * it, and answers to older requests are then ignored.
     */
    private long mCheckUpdateTag = -1;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Accepts only operation 2 carrying this fragment's current tag, and only while
            // attached, since the toasts and dialog need the activity; a missing tag reads as 0
            // and never matches.
            if (intent.getIntExtra("operation", -1) != 2
                    || intent.getLongExtra("tag", 0) != mCheckUpdateTag
                    || getActivity() == null) {
                return;
            }
            UpdateConfig.CheckUpdateResult result =
                    (UpdateConfig.CheckUpdateResult) intent.getSerializableExtra("result");
            // A null or CHECK_UPDATE_FAIL result falls through to the failure toast.
            if (result == UpdateConfig.CheckUpdateResult.HAVE_UPDATE) {
                showUpdateDialog((UpdateInfo) intent.getSerializableExtra("info"));
            } else if (result == UpdateConfig.CheckUpdateResult.HAVE_NOT_UPDATE) {
                Toast.makeText(getActivity(), R.string.setting_latest_version, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.setting_check_update_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement SettingOperationListener, or this cast throws
        // ClassCastException.
        mListener = (SettingOperationListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onCreateView, so an answer that arrives while the
        // view is gone is still handled.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mReceiver, new IntentFilter(ACTION_CHECK_UPDATE));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        view.findViewById(R.id.setting_security_id).setOnClickListener(this);
        view.findViewById(R.id.setting_fix_time).setOnClickListener(this);
        view.findViewById(R.id.setting_check_update).setOnClickListener(this);
        mLockSwitch = (CompoundButton) view.findViewById(R.id.switch_lock);
        mLockSwitch.setOnClickListener(this);
        mDisplayLineSwitch = (CompoundButton) view.findViewById(R.id.switch_display_line);
        mDisplayLineSwitch.setOnClickListener(this);
        refreshSwitches();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 手势密码可能已设置成功或被取消，重新读取开关状态
        refreshSwitches();
    }

    private void refreshSwitches() {
        PublicSPUtil spUtil = PublicSPUtil.getInstance();
        // The lock defaults to off and line display to on when the keys were never written.
        mLockSwitch.setChecked(spUtil.getBoolean("master_switch", false));
        mDisplayLineSwitch.setChecked(spUtil.getBoolean("display_line", true));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_security_id:
                if (mListener != null) {
                    mListener.onSecurityIdClick();
                }
                break;
            case R.id.setting_fix_time:
                if (mListener != null) {
                    mListener.onFixTimeClick();
                }
                break;
            case R.id.switch_lock:
                // 点击后开关已切换，isChecked()为新状态
                if (mLockSwitch.isChecked()) {
                    // Turning on only starts setup and writes nothing; if setup does not store
                    // master_switch, the switch returns to off at the next onResume.
                    startActivityForResult(new Intent(getActivity(), LockSetupActivity.class),
                            LOCK_SETUP_REQUEST_CODE);
                } else {
                    // Turning off clears the stored pattern, the switch and the error count
                    // together.
                    LockScreenConfig.resetLockData();
                }
                break;
            case R.id.switch_display_line:
                PublicSPUtil.getInstance().putBoolean("display_line", mDisplayLineSwitch.isChecked());
                break;
            case R.id.setting_check_update:
                // The new tag is stored before the task starts, so the receiver can match the
                // task's answer to this request.
                mCheckUpdateTag = ((BasicActivity) getActivity()).setRequestTag(RequestTag.CHECK_UPDATE);
                new CheckUpdateTask().checkUpdate(mCheckUpdateTag);
                break;
        }
    }

    private void showUpdateDialog(final UpdateInfo info) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.setting_new_version, info.getVersion()))
                .setMessage(info.getDescription())
                .setPositiveButton(R.string.setting_update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can outlive the fragment's attachment; with no activity the
                        // link is not opened.
                        if (getActivity() != null) {
                            // Opens the update URL in whichever app handles ACTION_VIEW for it.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl())));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
