/*
 * Reports the device's network state through the ConnectivityManager obtained from the app
 * context, builds server URLs, and posts JSON requests. getHostUrl and getPortraitUrl both start
 * from a host domain read from PublicSPUtil and add a path and query. sendRequestJSON takes an
 * already built URL, so callers build it first, for example with getHostUrl. It posts the body
 * over HttpURLConnection and returns the response as text. getPortraitUrl is what PortraitLoader
 * downloads from.
 */
package cn.velsazo.security.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import cn.velsazo.security.CApp;
import cn.velsazo.security.sputil.PublicSPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 和网络有关的类
 */
@SuppressWarnings("deprecation")
public class NetUtil {

	private final static String TAG = "NetUtil";

	/** 获取手机当前网络状态 */
	public static NetworkState getNetworkState() {
		// Scans every network the platform reports and returns the first one that is mobile or
		// WiFi and in the CONNECTED state. WiFi maps to 1 and mobile maps to 2, so a result never
		// has state 0. When WiFi and mobile are both connected, the array order decides which one
		// is returned.
		ConnectivityManager connectivity = (ConnectivityManager) CApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					NetworkInfo ninfo = info[i];
					if (ninfo != null) {
						int curType = ninfo.getType();
						// Connected networks of any other type, such as Ethernet, are skipped
						// here, so they count as no network.
						if ((curType == ConnectivityManager.TYPE_MOBILE || curType == ConnectivityManager.TYPE_WIFI) && ninfo.getState() ==
								NetworkInfo.State.CONNECTED) {
							// 1 为WiFi，2 为移动数据
							curType = curType == ConnectivityManager.TYPE_WIFI ? 1 : 2;
							// The subtype is the platform's network-specific subtype, for example
							// the mobile radio technology.
							int network = ninfo.getSubtype();
							NetworkState state = new NetworkState();
							state.state = curType;
							state.subtype = network;
							return state;
						}
					}
				}
			}
		}
		// Null, not a state-0 object, means no connected WiFi or mobile network was found, so
		// callers must check for null before calling isAvailable.
		return null;
	}

	/**
	 * Returns the active network, or null when there is no connectivity service or no active
	 * network. The three checks below share this method and treat null as false.
	 */
	public static NetworkInfo getNetworkInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager) CApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return null;
		}
		return connectivityManager.getActiveNetworkInfo();
	}

	/** 判断当前网络是否可用 */
	public static boolean isAvailable() {
		NetworkInfo networkInfo = getNetworkInfo();
		if (networkInfo == null) {
			return false;
		}
		// True when the network could be connected, even if it is not connected yet.
		return networkInfo.isAvailable();
	}

	/** 判断当前网络是否已经建立连接 */
	public static boolean isConnected() {
		NetworkInfo networkInfo = getNetworkInfo();
		if (networkInfo == null) {
			return false;
		}
		return networkInfo.isConnected();
	}

	/** 判断当前网络是否正常（包含可用和正在连接两种情况） */
	public static boolean isConnectedOrConnecting() {
		NetworkInfo networkInfo = getNetworkInfo();
		if (networkInfo == null) {
			return false;
		}
		return networkInfo.isConnectedOrConnecting();
	}

	/**
	 * These are values for the func parameter of the URL builders. GetUserInfoByApp is the one
	 * getPortraitUrl uses.
	 */
	public static final String FUNC_USER_GetUserInfoByApp = "user:getUserInfoByApp";
	public static final String FUNC_USER_AuthenticateByApp = "user:authenticateByApp";
	public static String HOST_HTTP_TEST = "http://test.vendor.example/";
	public static String HOST_QUERY_FINAL = "https://cloud.vendor.example/ukey/query.jsp?ukey=";


	/**
	 * 获取云端查询的地址
	 *
	 * @param ukeyid ukeyid
	 */
	public static String getCloudQueryUrl(String ukeyid) {
		StringBuilder builder = new StringBuilder();
		// The id is appended without URL encoding, unlike the parameter values in getHostUrl. For
		// example, id ABC12 gives the fixed query prefix followed directly by ABC12.
		builder.append(HOST_QUERY_FINAL + ukeyid);
		return builder.toString();
	}

	/**
	 * @param func      接口方
	 * @param parameter 其他相关参数
	 *
	 * @return 获取完整的街口
	 */
	public static String getHostUrl(String func, HashMap<String, String> parameter) {
		String url = "";
		StringBuffer buffer = new StringBuffer();

		//服务器地址取自已绑定的域名
		String hostDomain = PublicSPUtil.getInstance().getString("binded_domain ", null);
		buffer.append(hostDomain + "/velsazo/s/json?func=" + func);

		// Only values are encoded with Uri.encode; keys are appended as given. HashMap order is
		// unspecified, so the parameter order can change between calls. Example: func
		// user:authenticateByApp with {uid: "a b"} gives domain +
		// /velsazo/s/json?func=user:authenticateByApp&uid=a%20b.
		if (parameter != null && !parameter.isEmpty()) {
			Set<Map.Entry<String, String>> set = parameter.entrySet();
			Iterator<Map.Entry<String, String>> it = set.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				buffer.append("&" + entry.getKey() + "=" + Uri.encode(entry.getValue()));
			}
			url = buffer.toString();
			LogUtil.d(TAG, "getUrl, url " + url);
			buffer.setLength(0);
		} else {
			url = buffer.toString();
			// A null or empty map still returns the base URL carrying only func.
			LogUtil.e(TAG, "无参数.1");
		}

		return url;
	}

	/**
	 * 以POST方式发送JSON请求
	 *
	 * @param url      地址
	 * @param postData 请求参数，为空时发送空JSON对象
	 *
	 * @return 返回处理结果
	 */
	public static String sendRequestJSON(String url, JSONObject postData, String cookie) {
		String result = null;
		// An empty URL returns null without touching the network.
		if (TextUtils.isEmpty(url)) {
			LogUtil.e(TAG, "url is null.");
			return result;
		}

		if (postData == null) {
			// A missing body is sent as the empty object {}.
			postData = new JSONObject();
		}
		LogUtil.v(TAG, "start sendRequestJSON1, url=" + url + "," + postData.toString());
		InputStream is = null;
		try {
			URL requestUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			// The 30-second limit applies to connecting and again to each read. A timeout surfaces
			// as an IOException and gives a null result.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// The caller's cookie is sent only when it is non-empty. A Set-Cookie from the
			// response is only logged, never returned, so callers cannot pick up a new session
			// cookie from this method.
			if (!TextUtils.isEmpty(cookie)) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (postData != null) {
				Iterator<String> itKeys = postData.keys();
				while (itKeys.hasNext()) {
					String key = itKeys.next();
					if (key.contains(" ")) {
						for (int i = 0; i < 1000; i++) {
							LogUtil.d(TAG, "==========================发送请求参数带有空格===========确认出错与否================================");
						}
						break;
					}
				}
				OutputStream out = connection.getOutputStream();
				// The body is encoded with the platform default charset.
				out.write(postData.toString().getBytes());
				out.close();
			}

			is = connection.getInputStream();
			String cookieFromInternet = connection.getHeaderField("Set-Cookie");
			if (!TextUtils.isEmpty(cookieFromInternet)) {
				LogUtil.d(TAG, "new cookie " + cookieFromInternet);
			} else {
				LogUtil.d(TAG, "cookie from is NULL.");
			}
		} catch (MalformedURLException e) {
			LogUtil.e(TAG, "MalformedURLException, url=" + url);
			e.printStackTrace();
			return result;
		} catch (IOException e) {
			// This also covers HTTP error statuses, because getInputStream throws for them. Every
			// failure path returns null, so callers cannot tell an error status from a network
			// failure.
			LogUtil.e(TAG, "IOException, url=" + url);
			e.printStackTrace();
			return result;
		}

		if (is != null) {
			// convertStreamToString closes the stream and ends every line with the line separator,
			// so a non-empty result ends with a separator.
			result = StringUtil.convertStreamToString(is);
			// The regex matches a literal backslash followed by r, so escaped \r sequences in the
			// response text are removed, not real carriage returns. For example, the text a\rb
			// becomes ab.
			result = result.replaceAll("\\\\r", "");
			LogUtil.v(TAG, "request " + url + ",result=" + result);
		}
		//返回字符串，在调用的地方直接处理数据
		return result;
	}

	/**
	 * 根据用户名获取头像的路径
	 *
	 * @param email 邮箱地址
	 */
	public static String getPortraitUrl(String email) {
		String hostDomain = PublicSPUtil.getInstance().getString("binded_domain ", null);

		return hostDomain + "/velsazo/s?func=" + NetUtil.FUNC_USER_GetUserInfoByApp + "&" + "uid=" +
				Uri.encode(email);
	}
}
