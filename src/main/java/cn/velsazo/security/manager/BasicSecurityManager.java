/*
 * Provides a do-nothing SecurityManager: the value-returning methods return null and the void
 * methods have empty bodies, so a subclass overrides only the operations it supports.
 */
package cn.velsazo.security.manager;

import android.content.Context;

import java.util.Map;

public class BasicSecurityManager implements cn.velsazo.security.manager.SecurityManager{

	@Override
	public Object getKeyState(Context context, Map<String, Object> parms) {
		return null;
	}

	@Override
	public Object loadKey(Context context) {
		return null;
	}

	@Override
	public void downloadKey(Context context, Map<String, Object> parms) {
	}

	@Override
	public String makePassword(Context context, Map<String, Object> parms)
			throws Exception {
		return null;
	}

	@Override
	public void fixTime(Context context) {
	}

}
