/*
 * Implements SecurityManager on top of the prirelix token library. Keys are read from its
 * KeyStore, downloaded by starting a DownloadKeyWorker, and turned into one-time passwords, and
 * the clock is corrected from a list of web URLs. getInstance lazily creates one shared instance.
 * Callers pass inputs through maps under fixed keys ("eventListener", "key", "challenge",
 * "otp_ttl"), so those names and value types must match what the callers put in.
 */
package cn.velsazo.security.manager;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.velsazo.security.R;
import cn.velsazo.security.yooe.DefaultOTPPropsImpl;
import cn.velsazo.security.yooe.DownloadKeyWorker;
import cn.velsazo.security.yooe.FixTimeTask;
import cn.velsazo.security.yooe.KeyStoreEventsDefault;

import com.prirelix.android.token.core_lib.FixTimeFromURLBase;
import com.prirelix.android.token.core_lib.KeyStore;
import com.prirelix.android.token.core_lib.NetworkKeyExchangerBase;
import com.prirelix.android.token.core_lib.OTPKey;
import com.prirelix.android.token.core_lib.utils;

import java.util.ArrayList;
import java.util.Map;

public class YooeSecurityManager extends BasicSecurityManager {
	private static YooeSecurityManager manager;
	
	public static synchronized SecurityManager getInstance(){
		if (manager == null) {
			return manager = new YooeSecurityManager();
		}else {
			return manager;
		}
	}
	
	public Object getKeyState(Context c, Map<String, Object> parms) {
		return false;
	}
	
	/**
	 * Builds a fresh KeyStore on each call and returns only the first stored key, or null when the
	 * store holds none; any further keys are ignored.
	 */
	public OTPKey loadKey(Context c){
		KeyStore ks = new KeyStore(c, new KeyStoreEventsDefault(c));
		ArrayList<OTPKey> tmp_keys = ks.getAllKeys(DefaultOTPPropsImpl.get());
		if(tmp_keys.size() > 0) {
			return tmp_keys.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * The listener must be stored under "eventListener". A value of another type makes the cast
	 * throw ClassCastException, and a missing entry passes null to the worker.
	 */
	public void downloadKey(Context context, Map<String, Object> parms){
		NetworkKeyExchangerBase.KeyExchangeEventListener listener = 
				(NetworkKeyExchangerBase.KeyExchangeEventListener)parms.get("eventListener");
		DownloadKeyWorker worker = new DownloadKeyWorker(context,listener);
		worker.start();
	}

	@Override
	public String makePassword(Context c, Map<String, Object> parms) throws OTPKey.NeedChallenge {
		OTPKey key  = (OTPKey)parms.get("key");
		byte[] challenge = (byte[])parms.get("challenge");
		int[] otp_ttl = (int[])parms.get("otp_ttl");
		// Returns null when no key is given or the key cannot be decrypted. Otherwise the OTP is
		// made for OTPKey.effectiveCurrentOTPTime, with challenge and otp_ttl passed through to
		// makeOTP unchanged.
		if(key != null) {
			try {
				// try to decrypt the key first!
				if(!key.hasBeenDecrypted(c, true)) {
					return null;
				}
			} catch (OTPKey.DecryptError e1) {
				// ignored; still try to make the OTP below
			}
				
			// otp stays null if makeOTP throws either caught exception, so callers see null rather
			// than an error. NeedChallenge is not caught and propagates to the caller.
			String otp = null;
			try { 
				otp = key.makeOTP(challenge,OTPKey.effectiveCurrentOTPTime(c),otp_ttl);
			} catch (OTPKey.ChallengeNotNeeded e) {
				Log.e("cn.velsazo.security", "cannot make otp due to programming error.", e);
			} catch (OTPKey.NeedDecrypt e) {
				// this should not happen.
				Log.e("cn.velsazo.security", "get NeedDecrypt exception even the key has been decrypted?");
			}
			return otp;
		}
		return null;
	}
	
	public void fixTime(Context context) {
		// The context is registered as the observer of every sync task below, so a context that is
		// not a FixTimeObserver ends the call with no message.
		if(!(context instanceof FixTimeFromURLBase.FixTimeObserver)) {
			return;
		}
		if(!utils.isNetworkAvailable(context)) {
			Toast.makeText(context,R.string.check_network_connection,Toast.LENGTH_SHORT).show();
		}
		else {
			String[] urls = context.getResources().getStringArray(R.array.web_time_sync_urls);
			if(urls.length == 0) {
				Toast.makeText(context,R.string.web_sync_no_urls_available,Toast.LENGTH_SHORT).show();
				return;
			}
			else {
				Toast.makeText(context,R.string.start_sync_time,Toast.LENGTH_SHORT).show();
			}
			// Starts one FixTimeFromURLBase per configured URL; for example, three URLs give tasks
			// numbered 0, 1 and 2, and setData attaches that number to each task. Each record
			// starts with delta 0 and finished false and is added to YooeFixTimeTaskManger after
			// execute. This method only appends, so repeated calls add more records.
			int work_count = urls.length;
				
			for(int i = 0; i < work_count;i++) {
				FixTimeTask fix_time_task = new FixTimeTask();
				fix_time_task.task_num = i;
				fix_time_task.url = urls[i];
				fix_time_task.fix_time_delta = 0;
				fix_time_task.fix_time_finished = false;
				
				fix_time_task.fix_time_task = new FixTimeFromURLBase();
				fix_time_task.fix_time_task.addObserver((FixTimeFromURLBase.FixTimeObserver) context);
				fix_time_task.fix_time_task.setData(fix_time_task.task_num);
				fix_time_task.fix_time_task.execute(fix_time_task.url);
					
				YooeFixTimeTaskManger.getInstance().add(fix_time_task);
			}	
		}
	}
}
