/*
 * Base activity that wires OTP setup screens to a key store and a network key-exchange worker. On
 * creation it installs itself as click listener on each optional view a subclass supplies, then
 * calls initOTP. initOTP shows OTP at once if stored keys exist, starts the worker and shows a
 * progress dialog. Worker callbacks report errors on the UI thread, persist received key bytes and
 * clear the worker reference. Any view getter may return null, and that view is then skipped.
 */
package com.prirelix.android.token.ui_lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelix.android.token.core_lib.DefaultOTPProps;
import com.prirelix.android.token.core_lib.KeyStore;
import com.prirelix.android.token.core_lib.KeyStoreEvents;
import com.prirelix.android.token.core_lib.MakeNewKeyInterface;
import com.prirelix.android.token.core_lib.NetworkKeyExchangerBase;

// this code wires the SDK with application interface blocks
public abstract class WelcomeAppBase extends Activity implements View.OnClickListener, MakeNewKeyInterface.NewKeyEventListener, NetworkKeyExchangerBase.KeyExchangeEventListener {
	public static final String TAG = "WelcomeAppBase";
	protected ProgressDialog m_progress_dialog = null;
	/**
	 * Running worker, or null before start and after onKeyWorkerDone; initOTP starts a new worker
	 * only while this is null.
	 */
	NetworkKeyExchangerBase m_worker_thr = null;

    // the following methods must be implemented

	abstract protected int getLayoutResId(); // layout resource used as content view
	abstract protected NetworkKeyExchangerBase getNetworkKeyExchangerBase(Context context); // worker thread doing the key exchange
	abstract protected void onFinish();
	abstract protected void onShowOTP();
	abstract protected void onClickErrorView();
	abstract protected View getErrorView();
	abstract protected View getBindingButton();
	abstract protected View getFinishView();
	abstract protected View getShowOTPView();
	abstract protected TextView getOTPSnTextView();
	abstract protected View getReactiveButton();
	abstract protected String getLoadingStr();
	abstract protected DefaultOTPProps getDefaultOTPProps();
	abstract protected KeyStoreEvents getKeyStoreEvents();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResId());
		if (getShowOTPView() != null)
			getShowOTPView().setOnClickListener(this);
		if (getFinishView() != null)
			getFinishView().setOnClickListener(this);
		if (getErrorView() != null)
			getErrorView().setOnClickListener(this);
		if (getReactiveButton() != null)
			getReactiveButton().setOnClickListener(this);
		if (getBindingButton() != null)
			getBindingButton().setOnClickListener(this);
		initOTP();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by id, so if two getters return views sharing an id, only the first
		// matching branch runs.
		if (getShowOTPView() != null && v.getId() == getShowOTPView().getId()) {
			// this button takes you to OTP view
			onShowOTP();
		} else if (getFinishView() != null && v.getId() == getFinishView().getId()) {
			onFinish();
		} else if (getErrorView() != null && v.getId() == getErrorView().getId()) {
			onClickErrorView();
		} else if (getReactiveButton() != null && v.getId() == getReactiveButton().getId()) {
			// The reactive button reuses the error view's handler, and the binding button below
			// reuses the finish handler.
			onClickErrorView();
		} else if (getBindingButton() != null && v.getId() == getBindingButton().getId()) {
			onFinish();
		}
	}

	public void initOTP() {
		KeyStore ks = new KeyStore(this, getKeyStoreEvents());
		int num_keys = ks.getAllKeys(getDefaultOTPProps()).size();
		// With stored keys the OTP view is shown right away, yet the worker is still started below
		// when none is running.
		if (num_keys != 0) {
			onShowOTP();
		}
		if (m_worker_thr == null) {
			// set up the worker thread with this activity as listener, and start it
			m_worker_thr = getNetworkKeyExchangerBase(this);
			m_worker_thr.start();
			String loading_str = getLoadingStr();
			// The dialog is dismissed in onErrorMessage or onDestroy; saveNewKeyData leaves it to
			// onNewKeyDone.
			m_progress_dialog = ProgressDialog.show(this, "", loading_str, false);
		}
	}

	@Override
	protected void onDestroy() {
		if (m_progress_dialog != null)
			m_progress_dialog.dismiss();
		// Asks the worker to stop when the activity goes away; the reference stays set until
		// onKeyWorkerDone.
		if (m_worker_thr != null)
			m_worker_thr.requestAbort();
		super.onDestroy();
	}

	@Override
	public void onErrorMessage(final String err_msg) {
		// The worker is a started thread, so view and toast updates are posted to the UI thread
		// here.
		runOnUiThread(new Runnable() {
			public void run() {
				if (m_progress_dialog != null)
					m_progress_dialog.dismiss();
				if (getOTPSnTextView() != null)
					getOTPSnTextView().setText(err_msg);
				if (getErrorView() != null)
					getErrorView().setVisibility(View.VISIBLE);
				Toast.makeText(WelcomeAppBase.this, err_msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void saveNewKeyData(String key_name, byte[] key_data) {
		// store persistently.
		KeyStore ks = new KeyStore(this, getKeyStoreEvents());
		long id = ks.storeNewKey(getDefaultOTPProps(), key_name, key_data);
		// storeNewKey signals failure with -1; any other id, for example 0 or 5, counts as
		// success. onNewKeyDone runs on the caller's thread, not posted to the UI thread.
		if (id != -1) {
			onNewKeyDone(true);
		} else {
			onNewKeyDone(false);
		}
	}

	@Override
	public void onKeyWorkerDone() {
		// Clearing the reference lets a later initOTP call start a fresh worker.
		m_worker_thr = null;
	}

	@Override
	public abstract void onNewKeyDone(boolean success);
}
