/*
 * Password check that clears the gesture lock. It shows the bound account's email, name and
 * avatar, and the user re-enters the account password. Submit sends an AuthPasswordTask request
 * tagged through setRequestTag, and the receiver supplied via onCreateBroadcastReceiver handles
 * only the matching reply. Success clears the lock data and error count and opens MainActivity. An
 * unauthorized reply increments the "enter_psw_error_count" preference, which at 3 or more hides
 * the login form, both at once and on later launches. A global layout listener scrolls the screen
 * so the submit button stays above the soft keyboard.
 */
package cn.velsazo.security.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velsazo.security.R;
import cn.velsazo.security.config.AuthPasswordConfig;
import cn.velsazo.security.config.LockScreenConfig;
import cn.velsazo.security.sputil.PublicSPUtil;
import cn.velsazo.security.task.AuthPasswordTask;
import cn.velsazo.security.task.RequestTag;
import cn.velsazo.security.util.PortraitLoader;

public class LoginActivity extends BasicActivity {
    
    private TextView mName, mEmail, mErrorTip;
    private ImageView mAvatar;
    private EditText mPassword;
    private Button mSubmit;
    private PublicSPUtil spUtil;
    private Handler handler;
    private View mLoginEnableLayout, mLoginDisableLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        spUtil = PublicSPUtil.getInstance();
        handler = new Handler();
        
        initViews();

        controlKeyboardLayout(findViewById(R.id.root), mSubmit);
        // This only registers because onCreateBroadcastReceiver returns mBroadcastReceiver;
        // BasicActivity unregisters it in onDestroy.
        registerBroadcast("cn.velsazo.security.action.ACTION_AUTH_PASSWORD");
    }

    private void initViews() {
    	mName = (TextView) findViewById(R.id.name);
        mEmail = (TextView) findViewById(R.id.email);
        mAvatar = (ImageView) findViewById(R.id.avatar);

        String uid = PublicSPUtil.getInstance().getString("binded_uid", null);
        String name = PublicSPUtil.getInstance().getString("binded_name", null);

        // The name view is hidden only when both the stored name and the uid are empty.
        if(!TextUtils.isEmpty(uid)){
            mEmail.setText(uid);
        }
        if(!TextUtils.isEmpty(name)){
            mName.setText(name);
        }else if(!TextUtils.isEmpty(uid)){
            if (uid.contains("@")) {
                mName.setText(uid.split("@")[0]);
            }
        }else{
            mName.setVisibility(View.GONE);
        }

        PortraitLoader.getInstance().load(mAvatar, uid);

        mPassword = (EditText) findViewById(R.id.password);
        mSubmit = (Button) findViewById(R.id.login_submit);
        mErrorTip = (TextView) findViewById(R.id.pwd_error_tip);
        mLoginEnableLayout = findViewById(R.id.login_enable);
        mLoginDisableLayout = findViewById(R.id.login_disable);

        mPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //ignore
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is usable only while the password field is non-empty.
                if(s.length() > 0){
                    mSubmit.setClickable(true);
                    mSubmit.setActivated(true);
                }else{
                    mSubmit.setClickable(false);
                    mSubmit.setActivated(false);
                }
            }
        });

        mSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Disabled at once so repeated taps do not send duplicate requests while one is
            	// pending.
            	mSubmit.setClickable(false);
        		mSubmit.setActivated(false);
                AuthPasswordTask task = new AuthPasswordTask();
                // The new tag is stored, so a reply still carrying an older tag is ignored by the
                // receiver.
                task.authPassword(setRequestTag(RequestTag.AUTH_PASSWORD), 
                		mEmail.getText().toString(), mPassword.getText().toString());
            }
        });

        // The lockout persists through the preference: at 3 or more failures, the disabled layout
        // replaces the form whenever this screen opens.
        if(spUtil.getInt("enter_psw_error_count", 0) >= 3){
            mLoginEnableLayout.setVisibility(View.GONE);
            mLoginDisableLayout.setVisibility(View.VISIBLE);
        }else{
            mLoginEnableLayout.setVisibility(View.VISIBLE);
            mLoginDisableLayout.setVisibility(View.GONE);
        }
        // Starts disabled because the password field starts empty and afterTextChanged has not run
        // yet.
        mSubmit.setClickable(false);
		mSubmit.setActivated(false);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            long tag = intent.getLongExtra("tag", 0);
            int operation = intent.getIntExtra("operation",  -1);
            // Only operation 1 replies that carry the current AUTH_PASSWORD tag are handled.
            if ("cn.velsazo.security.action.ACTION_AUTH_PASSWORD".equals(action) && operation == 1 && 
            		getRequestTag(RequestTag.AUTH_PASSWORD) == tag){
            	AuthPasswordConfig.AuthPasswordResult result = (AuthPasswordConfig.AuthPasswordResult) intent.getSerializableExtra("result");
            	if (result == AuthPasswordConfig.AuthPasswordResult.SUCCESS) {
            		spUtil.putInt("enter_psw_error_count", 0);
            		showToast("验证成功，已清除手势密码，请重新设置！");
            		Intent intent1 = new Intent(LoginActivity.this, MainActivity.class);
	                startActivity(intent1);
            		LockScreenConfig.resetLockData();
            		finish();
				}else if(result == AuthPasswordConfig.AuthPasswordResult.FA_UNAUTHORIZED){
					// The count rises by one per unauthorized reply. The first failure stores 1
					// and the tip shows 3 - 1 = 2 tries left; the third stores 3 and swaps in the
					// disabled layout.
					int errorCount = spUtil.getInt("enter_psw_error_count", 0) + 1;
                    spUtil.putInt("enter_psw_error_count", errorCount);
                    if(errorCount < 3){
                        mErrorTip.setText(getString(R.string.enter_pwd_error_tip, 3 - errorCount));
                        mErrorTip.setVisibility(View.VISIBLE);
                    }else{
                        mLoginEnableLayout.setVisibility(View.GONE);
                        mLoginDisableLayout.setVisibility(View.VISIBLE);
                    }
				}else {
					// Any other result, including a missing one, only shows a toast and leaves the
					// error count unchanged.
					showToast("验证失败");
				}
            	
            	// After every handled reply the field is cleared and the button disabled, so a new
            	// attempt needs the password typed again.
            	mPassword.setText("");
            	mSubmit.setClickable(false);
        		mSubmit.setActivated(false);
            }
        }
    };


    @Override
    protected BroadcastReceiver onCreateBroadcastReceiver(){
        return mBroadcastReceiver;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no further action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Treats more than 100 px hidden below the visible frame as an open keyboard. For example, a
     * root 1920 tall with a visible bottom of 1100 hides 820. A submit button at y 1000 and 150
     * tall then gives 1150 - 1100 = 50, scrolling its bottom up to the visible edge. Otherwise the
     * scroll is reset to 0.
     */
    private void controlKeyboardLayout(final View root, final View scrollToView) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);
                int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
                if (rootInvisibleHeight > 100) {
                    int[] location = new int[2];
                    scrollToView.getLocationInWindow(location);
                    int scrollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
                    root.scrollTo(0, scrollHeight);
                } else {
                    root.scrollTo(0, 0);
                }
            }
        });
    }

}
