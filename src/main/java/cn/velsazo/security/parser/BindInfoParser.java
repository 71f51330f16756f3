/*
 * Reads a JSON bind-info reply whose "code" field gives the status and whose "var" object holds
 * the bound user's fields. parseBindInfo classifies the reply, and the three parse…FromBindInfo
 * helpers pull "uid", "true_name" or "host" out of "var".
 */
package cn.velsazo.security.parser;

import android.text.TextUtils;

import cn.velsazo.security.config.GetBindInfoConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class BindInfoParser {
	/**
	 * 获取绑定用户的信息
	 */
	public static GetBindInfoConfig.GetUserInfoResult parseBindInfo(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return null;
		}
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			String status = json.optString("code");
			if ("S_OK".equals(status)) {
				
				JSONObject jo = json.optJSONObject("var");
				if(jo==null){
					return GetBindInfoConfig.GetUserInfoResult.UNBINDED;
				}
				// A missing bindauthkey defaults to -1, so it is not read as unbound, and then a
				// non-empty uid means bound. Example: {"code":"S_OK","var":{"uid":"7"}} gives
				// BINDED. An empty or missing uid falls through to FA_OTHER.
				int bindauthkey = jo.optInt("bindauthkey",-1);
				if(bindauthkey==0){//状态码为0，表示解绑
					return GetBindInfoConfig.GetUserInfoResult.UNBINDED;
				}
				String uid = jo.optString("uid");
				if (!TextUtils.isEmpty(uid)) {
					return GetBindInfoConfig.GetUserInfoResult.BINDED;
				} 						
			}else {
			    return GetBindInfoConfig.GetUserInfoResult.FA_OTHER;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return GetBindInfoConfig.GetUserInfoResult.FA_OTHER;
	}
	
	public static String parseUidFromBindInfo(String jsonStr){
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			JSONObject jo = json.optJSONObject("var");
			return jo.optString("uid");
		} catch (JSONException e) {
		}
		return null;
	}
	
	public static String parseNameFromBindInfo(String jsonStr){
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			JSONObject jo = json.optJSONObject("var");
			return jo.optString("true_name");
		} catch (JSONException e) {
		}
		return null;
	}
	
	public static String parseDomainFromBindInfo(String jsonStr){
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			JSONObject jo = json.optJSONObject("var");
			return jo.optString("host");
		} catch (JSONException e) {
		}
		return null;
	}
}
