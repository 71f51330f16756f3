/*
 * Base screen for the app's activities: it styles the action bar, offers toast, dialog and
 * progress helpers, and pairs asynchronous requests with their broadcast replies through per-key
 * timestamp tags. A receiver registered in onCreate listens for bind-info replies. When the
 * account is reported unbound, it clears bind state and lock data and steers the user back to
 * MainActivity. onStop and onResume share the "into_background_time" preference to show
 * UnLockActivity after five minutes in the background, and onActivityResult acts on the result
 * codes that screen returns. Subclasses add their own receiver by overriding
 * onCreateBroadcastReceiver and calling registerBroadcast.
 */
package cn.velsazo.security.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import cn.velsazo.security.CApp;
import cn.velsazo.security.R;
import cn.velsazo.security.config.GetBindInfoConfig;
import cn.velsazo.security.config.LockScreenConfig;
import cn.velsazo.security.manager.YooeSecurityManager;
import cn.velsazo.security.sputil.PublicSPUtil;
import cn.velsazo.security.task.GetBindInfoTask;
import cn.velsazo.security.task.RequestTag;
import cn.velsazo.security.util.SystemUtil;

import com.umeng.analytics.MobclickAgent;
import com.prirelix.android.token.core_lib.OTPKey;

import java.util.Date;

public class BasicActivity extends Activity {
    
    /**
     * Request code used when starting UnLockActivity; onActivityResult reacts only to results
     * carrying this code.
     */
    private final int UNLOCK_REQUEST_CODE = 1;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * One progress dialog reused by showProgressDialog and closed by dismissProgressDialog; it
	 * stays null until first shown.
	 */
	private ProgressDialog mProgressDialog;
	private PublicSPUtil spUtil;
	private BroadcastReceiver mBasicBroadcastReceiver;
	
    
    /**
     * Maps a RequestTag's int key to the timestamp of the latest request made under it, so only
     * the reply to that latest request is acted on.
     */
    private SparseArray<Long> requestTags = new SparseArray<Long>();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        spUtil = PublicSPUtil.getInstance();
        // Clearing the background timestamp on creation keeps a freshly created screen from
        // counting as a return from a long absence.
        spUtil.putLong("into_background_time", 0);

        if(this.getActionBar() != null){
            this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            this.getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_title));
        }
        // Paired with the unregister call at the start of onDestroy.
        registerBaseBroadcast();
	}
	
    
    private void registerBaseBroadcast() {
		mBasicBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
	            // A missing tag reads as 0 and a missing operation as -1. getRequestTag yields
	            // either a timestamp or -1, so a reply without a tag does not match.
	            long tag = intent.getLongExtra("tag", 0);
	            int operation = intent.getIntExtra("operation", -1);
	            // Replies are matched by tag. If onResume has since issued a newer request, an
	            // older reply carries a different tag and is ignored.
	            if("cn.velsazo.security.action.ACTION_GET_BIND_INFO".equals(action) && getRequestTag(RequestTag.GET_BIND_INFO_GLOBAL) == tag){
	                switch (operation) {
	                // Only operation 1 is handled; other operation values fall through with no
	                // effect.
	                case 1:
	                	GetBindInfoConfig.GetUserInfoResult result = (GetBindInfoConfig.GetUserInfoResult) intent.getSerializableExtra("result");
	                	if (result == GetBindInfoConfig.GetUserInfoResult.UNBINDED) {
	                		spUtil.putBoolean("is_binded", false);
	                        spUtil.putInt("enter_psw_error_count", 0);
	                        // Unbinding clears the bind flag, the password error count and the
	                        // lock data together, so no lock outlives the unbound account.
	                        LockScreenConfig.resetLockData();
	                		// MainActivity and SplashActivity only get their stored state reset;
	                		// every other screen shows a non-cancelable alert.
	                		if (!(BasicActivity.this instanceof MainActivity)
	                				&& !(BasicActivity.this instanceof SplashActivity)) {
		                		showAlertDialog(BasicActivity.this, null, getString(R.string.security_unbinded), 
		                				new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// In UnLockActivity, result 6 hands the unbind to
												// the activity that launched it (see
												// onActivityResult). Other screens open MainActivity
												// themselves before finishing.
												if (BasicActivity.this instanceof UnLockActivity) {
													BasicActivity.this.setResult(6);
												}else {
													Intent intent = new Intent(BasicActivity.this, MainActivity.class);
													startActivity(intent);
												}
												finish();
											}
										});
	                		}
	                	}
	                    break;
	                }
	            }
			}
		};
		IntentFilter filter = new IntentFilter("cn.velsazo.security.action.ACTION_GET_BIND_INFO");
	    LocalBroadcastManager.getInstance(getApplication()).registerReceiver(mBasicBroadcastReceiver, filter);
	}
    

	/**
	 * True only in UnLockActivity and LoginActivity, the screens where onResume refreshes bind
	 * info.
	 */
	private boolean needCheck(){
        return (this instanceof UnLockActivity)
            || (this instanceof LoginActivity);
    }


    protected void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int stringId) {
        Toast.makeText(this, getString(stringId), Toast.LENGTH_SHORT).show();
    }
    
    protected void showToast(String string,int duration) {
        Toast.makeText(this, string, duration).show();
    }

    protected void showToast(int stringId,int duration) {
        Toast.makeText(this, getString(stringId), duration).show();
    }
    
    /**
     * An empty or null title or message is left out. Empty button labels fall back to the confirm
     * and cancel string resources, so both buttons are always present.
     */
    protected void showConfirmDialog(Context context, String title, String message,
    		String confirmStr, String cancelStr, 
    		DialogInterface.OnClickListener positiveListener, 
    		DialogInterface.OnClickListener negativeListener,
    		boolean cancelable) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	if (!TextUtils.isEmpty(title)) {
        	builder.setTitle(title);
    	}
    	if (!TextUtils.isEmpty(message)) {
        	builder.setMessage(message);
    	}
    	if (!TextUtils.isEmpty(confirmStr)) {
        	builder.setPositiveButton(confirmStr, positiveListener);
    	}else {
    		builder.setPositiveButton(R.string.confirm, positiveListener);
    	}
    	if (!TextUtils.isEmpty(cancelStr)) {
        	builder.setNegativeButton(cancelStr, negativeListener);
		}else {
			builder.setNegativeButton(R.string.cancel, negativeListener);
    	}
        builder.setCancelable(cancelable);
    	AlertDialog dialog = builder.create(); 
    	dialog.show();
    }

    protected void showAlertDialog(Context context, String title, String message) {
    	showAlertDialog(context, title, message, null);
	}
    
    /**
     * Single-button alert that back presses and outside touches cannot dismiss, so the confirm
     * button is the only way to close it. A null listener just closes the dialog.
     */
    protected void showAlertDialog(Context context, String title, String message, 
    		DialogInterface.OnClickListener listener) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	
    	if (!TextUtils.isEmpty(title)) {
        	builder.setTitle(title);
    	}
    	if (!TextUtils.isEmpty(message)) {
        	builder.setMessage(message);
    	}
    	builder.setPositiveButton(R.string.confirm, listener);
    	builder.setCancelable(false);
    	AlertDialog dialog = builder.create(); 
    	dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The time is stored only when the whole app has left the foreground. Moving between the
        // app's own screens leaves the timestamp as onResume last set it.
        if(!SystemUtil.isAppOnForeground()){
            //into background
            PublicSPUtil.getInstance().putLong("into_background_time", new Date().getTime());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 3 and any unlisted code are ignored. Result 4 replaces this screen with
        // LoginActivity. Result 5 finishes and exits the process. Result 6 rebuilds MainActivity's
        // views in place or else opens MainActivity.
        if(requestCode == UNLOCK_REQUEST_CODE && resultCode != 3){
            if(resultCode == 4){
                startActivity(new Intent(BasicActivity.this, LoginActivity.class));
                finish();
            }else if(resultCode == 5){
                finish();
                System.exit(0);
            }else if(resultCode == 6){
            	if (this instanceof MainActivity) {
                	MainActivity activity = (MainActivity) this;
                	activity.initViews();
				}else {
					Intent intent = new Intent(BasicActivity.this, MainActivity.class);
	                startActivity(intent);
	                finish();
				}
            }
        }
    }

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(mBasicBroadcastReceiver);
		// onCreateBroadcastReceiver is called again here, so it has to return the same instance it
		// returned in registerBroadcast for the unregister to match. localBroadcastManager is set
		// only when registerBroadcast received at least one action.
		if (localBroadcastManager != null && onCreateBroadcastReceiver() != null) {
			localBroadcastManager.unregisterReceiver(onCreateBroadcastReceiver());
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume in onResume so the analytics agent sees each pause
		// and resume of this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// update user info
		OTPKey otpKey = (OTPKey) YooeSecurityManager.getInstance().loadKey(this);
		// With a loaded key on a screen where needCheck holds, a new bind-info request is sent.
		// setRequestTag replaces the stored tag, so the base receiver accepts only this request's
		// reply.
		if (otpKey != null && needCheck()) {
			GetBindInfoTask task = new GetBindInfoTask();
			task.getBindInfo(setRequestTag(RequestTag.GET_BIND_INFO_GLOBAL), otpKey.getName("N/A"));
		}
		/**
		 * check lock screen if possible
		 */
		if(!(this instanceof UnLockActivity)){
			// UnLockActivity is excluded from this check so it does not start another
			// UnLockActivity on top of itself.
			boolean lockenable = PublicSPUtil.getInstance().getBoolean("master_switch", false);
	        if(lockenable && SystemUtil.isAppOnForeground()){
	            // With 3 or more failed unlock attempts the method returns here, leaving the
	            // stored background time in place.
	            if(PublicSPUtil.getInstance().getInt("unlock_error_count", 0) >= 3){
	                return;
	            }
	            long lastBackground = PublicSPUtil.getInstance().getLong("into_background_time", 0);
	            long current = new Date().getTime();
	            // 5 * 60 * 1000 = 300000 ms. For example, if the app was backgrounded at t,
	            // resuming at t + 300000 shows the unlock screen, while t + 299999 just clears the
	            // timestamp. A stored 0 means no background entry since the last check.
	            if(lastBackground > 0 && (current - lastBackground) >= (5 * 60 * 1000)){
	                //start unlock screen
	                Intent intent = new Intent(BasicActivity.this, UnLockActivity.class);
	                startActivityForResult(intent, UNLOCK_REQUEST_CODE);
	            }else{
	                PublicSPUtil.getInstance().putLong("into_background_time", 0);
	            }
	        }
	        // The timestamp is cleared after either branch, including after the unlock screen is
	        // launched, so one absence does not trigger a second unlock on the next resume.
	        PublicSPUtil.getInstance().putLong("into_background_time", 0);
		}
	}
	
	
    protected CApp getApp(){
        return CApp.getContext();
    }

    public long setRequestTag(RequestTag key){
        // The current time in milliseconds serves as the tag, and a later call for the same key
        // overwrites the earlier one. Two calls within the same millisecond give equal tags.
        long tag = System.currentTimeMillis();
        requestTags.put(key.getInt(), tag);
        return tag;
    }

    protected long getRequestTag(RequestTag key){
        Long value = requestTags.get(key.getInt());
        // Returns -1 when no request has been made under this key.
        return value == null ? -1 : value;
    }


    //保留对Broadcast的处理
    protected void registerBroadcast(String... actions){
        // With null or zero actions nothing is registered and localBroadcastManager stays null,
        // which onDestroy checks before unregistering.
        IntentFilter filter = new IntentFilter();
        if(actions != null && actions.length > 0){
            for(String action : actions){
                filter.addAction(action);
            }
            localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            if(onCreateBroadcastReceiver() != null){
                localBroadcastManager.registerReceiver(onCreateBroadcastReceiver(), filter);
            }
        }
    }


    /**
     * Subclasses that call registerBroadcast override this to supply their receiver. The default
     * null means registerBroadcast registers nothing.
     */
    protected BroadcastReceiver onCreateBroadcastReceiver(){
        return null;
    }


    protected void showProgressDialog(CharSequence message, boolean cancelable){
        // An existing dialog is cancelled and reconfigured rather than replaced, so the activity
        // holds at most one progress dialog.
        if(mProgressDialog != null){
            mProgressDialog.cancel();
        }else{
            mProgressDialog = new ProgressDialog(BasicActivity.this);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(cancelable);
        if(!isFinishing() && !mProgressDialog.isShowing()){
            //若Activity已经Finishing了，禁止再显示ProgressDialog，否则会出错
            mProgressDialog.show();
        }
    }

    protected void dismissProgressDialog(){
        // Does nothing if showProgressDialog has never been called.
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }
}
