/*
 * Sets up a gesture lock pattern in two draws, driven by the step field. The user draws a pattern
 * and then draws it again to confirm. On a match, the pattern string is saved and the lock master
 * switch is turned on. onPatternDetected reads each finished drawing and picks the next step, and
 * updateView applies that step to the tip text, the reset link and the pattern view. Result 2
 * (saved) or 1 (cancelled) is returned to the caller. Steps 5 to 7 check an already stored pattern
 * first and begin at step 5, the start step when isModify returns true.
 */
package cn.velsazo.security.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.velsazo.security.R;
import cn.velsazo.security.sputil.PublicSPUtil;
import cn.velsazo.security.util.StringUtil;
import cn.velsazo.security.view.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码设置界面
 */
public class LockSetupActivity extends BasicActivity implements LockPatternView.OnPatternListener {
	
	private static final String TAG = "LockSetupActivity";
	private static final int STEP_0 = 0;
	private static final int STEP_1 = 1;
	private static final int STEP_2 = 2;
	private static final int STEP_3 = 3;
	private static final int STEP_4 = 4;
	private static final int STEP_5 = 5;
	private static final int STEP_6 = 6;
	private static final int STEP_7 = 7;
	/**
	 * Current step of the flow, one of the STEP_ constants; updateView renders it.
	 */
	private int step;
	private TextView mTip;
	private LockPatternView mLockPatternView;
	/**
	 * First valid drawing, kept until it is confirmed. Null means the next drawing counts as a
	 * first drawing.
	 */
	private List<LockPatternView.Cell> choosePattern;
	/**
	 * Set by onPatternDetected when the second drawing equals choosePattern, and read by STEP_4 to
	 * decide between saving and showing the error.
	 */
	private boolean confirm = false;
	private TextView mResetSetting;
	private boolean isModify;
	private Handler mHandler;
	private PublicSPUtil spUtil;
	private View mCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_setup);
		
		mHandler = new Handler();
		spUtil = PublicSPUtil.getInstance();
		isModify = isModify();
		initViews();
		// Because isModify returns false, setup starts at STEP_1.
		step = isModify ? STEP_5 : STEP_1;
		updateView();
	}

	private boolean isModify() {
		return false;
	}

	private void initViews() {
		mLockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		mLockPatternView.setOnPatternListener(this);
		
		mTip = (TextView) findViewById(R.id.tip);
		mResetSetting = (TextView) findViewById(R.id.reset_setting);
		mResetSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Going back to STEP_1 drops the first drawing and hides this link, so the user
				// starts over.
				step = STEP_1;
				updateView();
			}
		});
		
		mCancel = findViewById(R.id.cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Result 1 tells the caller that setup was cancelled.
				setResult(1);
				onBackPressed();
			}
		});
	}
	
	private void updateView(){
		switch (step) {
		case STEP_0:
			/*
			 * 结果：重新设置手势密码
			 */
			mTip.setText(StringUtil.highLightString(R.string.lock_setup_tip_0, R.color.red));
			
			// Dropping the first drawing means the next drawing is treated as a new first drawing.
			choosePattern = null;
			confirm = false;
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			// The wrong-mode pattern stays visible for one second before clearPattern's delayed
			// reset.
			clearPattern(true);
			break;
			
		case STEP_1:
			/*
			 * 点击重新设置，进入第一步：绘制手势密码
			 */
			mTip.setText(StringUtil.highLightString(R.string.lock_setup_tip_1, R.color.white));
			
			choosePattern = null;
			confirm = false;
			clearPattern(false);
			mResetSetting.setVisibility(View.GONE);
			break;
			
		case STEP_2:
			/*
			 * 绘制第一次结束后，显示第二步：再次绘制手势密码
			 */
			mTip.setText(StringUtil.highLightString(R.string.lock_setup_tip_2, R.color.white));
			clearPattern(false);
			break;
		
		case STEP_3:
			/*
			 * 记录完手势路径并希望用户再绘制一次时，还原为等待绘制手势密码界面
			 */
			mLockPatternView.clearPattern();
			mLockPatternView.enableInput();
			break;

		case STEP_4:
			/*
			 * 绘制第二次结束后，显示结果：A.成功，B.失败，重新绘制
			 */
			
			if(confirm){
				//A.成功
				mLockPatternView.disableInput();
				
				spUtil.putBoolean("master_switch", true);
				// Stored as text from patternToString; onPatternDetected uses the same conversion
				// when comparing later drawings against it.
				spUtil.putString("lock_pattern_password", LockPatternView.patternToString(choosePattern));
				showToast(R.string.setting_successful);
				setResult(2);
				finish();
				
			}else{
				//B.失败
				mTip.setText(StringUtil.highLightString(R.string.lock_setup_tip_3, R.color.red));
				// choosePattern is kept, so after a mismatch the next drawing is again compared
				// with the first one, unless reset is tapped.
				mResetSetting.setVisibility(View.VISIBLE);
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				clearPattern(true);
			}
			break;
			
		case STEP_5:
			mTip.setText(StringUtil.highLightString(R.string.lock_setup_tip_5, R.color.white));
			clearPattern(false);
			break;

		case STEP_6:
			/*
			 * 进入第二步绘制手势密码 , 密码错误,界面显示为删除原先手势密码
			 */
			mTip.setText(StringUtil.highLightString(R.string.lock_setup_tip_6, R.color.red));
			
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			clearPattern(true);
			break;
			
		case STEP_7:
			/*
			 * 进入第二步绘制手势密码 , 密码正确,界面显示为重新输入手势密码
			 */
			mTip.setText(StringUtil.highLightString(R.string.lock_setup_tip_7, R.color.white));
			
			choosePattern = null;
			confirm = false;
			clearPattern(false);
			break;
		}
	}
	
	/**
	 * With disableInput true, input is blocked and the drawing stays on screen for 1000 ms before
	 * the handler clears it and re-enables input. Otherwise the view is cleared at once.
	 */
	private void clearPattern(boolean disableInput){
		if(disableInput){
			mLockPatternView.disableInput();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mLockPatternView.clearPattern();
					mLockPatternView.enableInput();
				}
			}, 1000);
		}else{
			mLockPatternView.clearPattern();
			mLockPatternView.enableInput();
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
		// In steps 5 and 6 the drawing is checked against the stored pattern: a match goes to
		// STEP_7, and a mismatch goes to STEP_6, where the user can draw again.
		if (step == STEP_5 || step == STEP_6) {
			String pwd = spUtil.getString("lock_pattern_password", null);
			if (!pwd.equals(LockPatternView.patternToString(pattern))) {
				//密码错误
				step = STEP_6;
			}else {
				//密码正确
				step = STEP_7;
			}
			
			updateView();
		}else {
			// A first drawing needs at least 4 cells. For example, 3 cells go to STEP_0 and are
			// discarded.
			if(choosePattern == null && pattern.size() < 4){
				//长度小于4个点，提示并要求重新绘制
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				step = STEP_0;
				updateView();
				
			}else if(choosePattern == null){
				//第一次绘制
				choosePattern = new ArrayList<LockPatternView.Cell>(pattern);
				Log.d(TAG, "choosePattern size = " + choosePattern.size());
				step = STEP_2;
				updateView();
				
			}else{
				//第二次绘制
				Log.d(TAG, "choosePattern size = " + choosePattern.size());
				Log.d(TAG, "pattern size = " + pattern.size());
				// List.equals compares element by element in order, so the second drawing must
				// repeat the first cell for cell.
				if(choosePattern.equals(pattern)){
					Log.d(TAG, "pattern confirmed");
					confirm = true;
				}else{
					confirm = false;
				}
				step = STEP_4;
				updateView();
			}
		}
		
	}

}
