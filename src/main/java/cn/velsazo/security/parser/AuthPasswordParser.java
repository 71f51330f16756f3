/*
 * Maps the "code" field of a JSON reply to an AuthPasswordResult. "S_OK" gives SUCCESS and
 * "FA_UNAUTHORIZED" gives FA_UNAUTHORIZED; any other code, a missing code or unparsable text gives
 * FA_OTHER, and null or empty input gives null.
 */
package cn.velsazo.security.parser;

import android.text.TextUtils;

import cn.velsazo.security.config.AuthPasswordConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthPasswordParser {
	public static AuthPasswordConfig.AuthPasswordResult parseAuthInfo(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return null;
		}
	
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			String status = json.optString("code");
			if ("S_OK".equals(status)) {
				return AuthPasswordConfig.AuthPasswordResult.SUCCESS;
			} else if ("FA_UNAUTHORIZED".equals(status)) {
				return AuthPasswordConfig.AuthPasswordResult.FA_UNAUTHORIZED;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AuthPasswordConfig.AuthPasswordResult.FA_OTHER;
	}
}
