/*
 * Declares key and one-time-password operations with loosely typed Object results and String-keyed
 * parameter maps filled by callers.
 */
package cn.velsazo.security.manager;

import android.content.Context;

import java.util.Map;

public interface SecurityManager {
	public Object getKeyState(Context context, Map<String, Object> parms);
	public Object loadKey(Context context);
	public void   downloadKey(Context context, Map<String, Object> parms);
	public String makePassword(Context context, Map<String, Object> parms) throws Exception;
	public void   fixTime(Context context);
}
