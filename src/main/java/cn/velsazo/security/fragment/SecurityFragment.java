/*
 * Shows either a one-time password, refreshed every second while resumed, or the unbound security
 * ID with a copy button, depending on the bind state. The hosting activity supplies the password,
 * the ID and the copy action through SecurityOperationListener. Bind state comes from
 * onBindStateChange, held as pending until the view exists, or else from the stored is_binded flag
 * when the view is created.
 */
package cn.velsazo.security.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.velsazo.security.R;
import cn.velsazo.security.sputil.PublicSPUtil;

/**
 * 安全界面：已绑定时显示动态密码，未绑定时显示安全ID和绑定提示
 */
public class SecurityFragment extends Fragment {

    public interface SecurityOperationListener {
        void opCopyId();

        /**
         * A null result shows an empty password.
         */
        Integer onGetKeyPassword();

        String onGetKeyId();
    }

    private static final long REFRESH_INTERVAL = 1000;

    private SecurityOperationListener mListener;
    private final Handler mHandler = new Handler();

    private View mLayoutBinded;
    private View mLayoutUnbinded;
    private TextView mPassword;
    private TextView mSecurityId;

    private boolean mIsBinded;
    /** 视图创建前收到的绑定状态，创建视图时优先使用 */
    private Boolean mPendingBindState;
    private boolean mRefreshing;

    /**
     * Reposts itself, so once posted it runs every REFRESH_INTERVAL until onPause removes it.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            updatePassword();
            mHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement SecurityOperationListener, or this cast throws
        // ClassCastException.
        mListener = (SecurityOperationListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security, container, false);
        mLayoutBinded = view.findViewById(R.id.layout_binded);
        mLayoutUnbinded = view.findViewById(R.id.layout_unbinded);
        mPassword = (TextView) view.findViewById(R.id.otp_password);
        mSecurityId = (TextView) view.findViewById(R.id.security_id_text);
        view.findViewById(R.id.copy_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.opCopyId();
                }
            }
        });
        // A state passed to onBindStateChange before the view existed overrides the stored flag
        // and is used only once.
        if (mPendingBindState != null) {
            mIsBinded = mPendingBindState;
            mPendingBindState = null;
        } else {
            mIsBinded = PublicSPUtil.getInstance().getBoolean("is_binded", false);
        }
        applyBindState();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the views lets onBindStateChange detect that no view exists and queue the state
        // instead of touching released views.
        mLayoutBinded = null;
        mLayoutUnbinded = null;
        mPassword = null;
        mSecurityId = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mRefreshing = true;
        // Removing first ensures that a runnable still queued is not doubled into two refresh
        // loops.
        mHandler.removeCallbacks(mRefreshRunnable);
        mHandler.post(mRefreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        mRefreshing = false;
        mHandler.removeCallbacks(mRefreshRunnable);
    }

    /**
     * 绑定状态变化时由Activity调用；视图尚未创建时仅记录状态
     */
    public void onBindStateChange(boolean isBinded) {
        mIsBinded = isBinded;
        if (mLayoutBinded == null) {
            mPendingBindState = isBinded;
            return;
        }
        applyBindState();
        // While paused the password is left alone; onResume refreshes it at once.
        if (mRefreshing) {
            updatePassword();
        }
    }

    private void applyBindState() {
        mLayoutBinded.setVisibility(mIsBinded ? View.VISIBLE : View.GONE);
        mLayoutUnbinded.setVisibility(mIsBinded ? View.GONE : View.VISIBLE);
        // The ID text is set only when unbound, since only that layout shows it.
        if (!mIsBinded && mListener != null) {
            mSecurityId.setText(mListener.onGetKeyId());
        }
    }

    private void updatePassword() {
        if (!mIsBinded || mPassword == null || mListener == null) {
            return;
        }
        Integer password = mListener.onGetKeyPassword();
        // Pads to six digits, e.g. 42 becomes "000042"; a number above 999999 prints in full.
        mPassword.setText(password == null ? "" : String.format("%06d", password));
    }
}
