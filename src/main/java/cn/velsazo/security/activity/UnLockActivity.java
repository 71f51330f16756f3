/*
 * Shows a pattern lock screen and checks the drawn pattern against the one saved under
 * "lock_pattern_password". preCheck runs in onCreate and again in onResume. When no pattern is
 * saved or the stored error count has reached 3, it opens LoginActivity and finishes instead.
 * Results go back to the caller as codes: 3 for a match, 4 when three wrong tries are reached, 5
 * for a double back press.
 */
package cn.velsazo.security.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velsazo.security.R;
import cn.velsazo.security.sputil.PublicSPUtil;
import cn.velsazo.security.util.PortraitLoader;
import cn.velsazo.security.view.LockPatternView;

import java.util.List;

/**
 *
 * 解锁界面,未设置手势密码或连续输错3次时跳转到登录界面
 *
 */
public class UnLockActivity extends BasicActivity implements LockPatternView.OnPatternListener {

    private static final String TAG = "UnLockActivity";

    private LockPatternView mLockPatternView;
    private TextView mName;
    private TextView mEmail;
    private TextView mTip;
    private ImageView mAvatar;

    /**
     * Filled by preCheck, which must run before stringToPattern reads it.
     */
    private String patternString;
    private List<LockPatternView.Cell> lockPattern;

    /**
     * Local copy of "unlock_error_count"; the stored value is what counts, so failures carry over
     * between instances.
     */
    private int errorCount = 0;

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(preCheck()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            lockPattern = LockPatternView.stringToPattern(patternString);
            setContentView(R.layout.activity_unlock);
            mLockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
            mLockPatternView.setOnPatternListener(this);
            mLockPatternView.setDrawPath(PublicSPUtil.getInstance().getBoolean("display_line", true));
            mName   = (TextView)findViewById(R.id.name);
            mEmail  = (TextView)findViewById(R.id.email);
            mTip    = (TextView)findViewById(R.id.tip);
            mAvatar = (ImageView)findViewById(R.id.avatar);
            String emailString = PublicSPUtil.getInstance().getString("binded_uid", null);
            String nameString  = PublicSPUtil.getInstance().getString("binded_name", null);
            if(!TextUtils.isEmpty(emailString)){
                mEmail.setText(emailString);
            }
            if(!TextUtils.isEmpty(nameString)){
                mName.setText(nameString);
            }else{
                // Name fallback: "user@host" shows "user"; an email without "@" leaves the
                // layout's text; no email hides the name.
                if(!TextUtils.isEmpty(emailString)){
                    if(emailString.contains("@")){
                        mName.setText(emailString.split("@")[0]);
                    }
                }else{
                    mName.setVisibility(View.GONE);
                }
            }
            PortraitLoader.getInstance().load(mAvatar, emailString);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(preCheck()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private boolean  preCheck(){
        patternString = PublicSPUtil.getInstance().getString("lock_pattern_password", null);
        // For example, a stored count of 3 sends the user to login even though a pattern exists.
        return TextUtils.isEmpty(patternString)
                || (PublicSPUtil.getInstance().getInt("unlock_error_count", 0) >= 3);
    }

    private long exitTime = 0;

    @Override
    public void onBackPressed() {
        if(System.currentTimeMillis() - exitTime > 3000) {
            showToast(R.string.press_to_exit);
            exitTime = System.currentTimeMillis();
        } else {
            // Result 5 within 3000 ms of the first press; a single press only shows the toast.
            setResult(5);
            finish();
        }
    }

    @Override
    public void onPatternStart() {
        Log.d(TAG, "onPatternStart");
    }

    @Override
    public void onPatternCleared() {
        Log.d(TAG, "onPatternCleared");
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        Log.d(TAG, "onPatternCellAdded");
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        Log.d(TAG, "onPatternDetected");
        // List equality compares cells in order, so the same cells in a different order fail.
        if(pattern.equals(lockPattern)) {

            PublicSPUtil.getInstance().putInt("unlock_error_count", 0);
            // Resets the background timestamp as well as the error count on success.
            PublicSPUtil.getInstance().putLong("into_background_time", 0L);

            setResult(3);
            finish();
        } else {
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            errorCount = PublicSPUtil.getInstance().getInt("unlock_error_count", 0);
            // A stored 1 becomes 2, and the tip shows 1 try left; a stored 2 becomes 3, which
            // shows the over-count toast and returns result 4.
            PublicSPUtil.getInstance().putInt("unlock_error_count", ++errorCount);
            if(errorCount >= 3) {
                showToast(getString(R.string.enter_pwd_error_overcount, errorCount));
                setResult(4);
                finish();
            } else {
                mTip.setText(getString(R.string.enter_pwd_error_tip, 3 - errorCount));
                mLockPatternView.disableInput();
                clearPattern(true);
            }
        }
    }

    /**
     * With delay, the wrong pattern stays visible for 1000 ms with input disabled before it is
     * cleared.
     */
    private void clearPattern(boolean delay) {
        if(delay) {
            mLockPatternView.disableInput();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLockPatternView.clearPattern();
                    mLockPatternView.enableInput();
                }
            }, 1000);
        } else {
            mLockPatternView.clearPattern();
            mLockPatternView.enableInput();
        }

    }
}
