/*
 * Finds out which user a security key is bound to by asking two servers: a cloud query that
 * returns the bound domain, uid and name, and a host query. getBindInfo picks the order from
 * whether a domain is stored in PublicSPUtil. Without one it asks the cloud first. With one it
 * asks the host first and falls back to the cloud only when the host says unbound. queryCloud and
 * queryHost store or clear the saved uid, name and domain, so each call shapes which path the next
 * one takes. Results go out as tagged local broadcasts.
 */
package cn.velsazo.security.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.velsazo.security.CApp;
import cn.velsazo.security.config.GetBindInfoConfig;
import cn.velsazo.security.parser.BindInfoParser;
import cn.velsazo.security.sputil.PublicSPUtil;
import cn.velsazo.security.util.NetUtil;

import com.prirelix.android.token.core_lib.AppSettings;

import java.util.HashMap;

import org.json.JSONObject;

public class GetBindInfoTask {
    /**
     * operation is 1 here, the same as in AuthPasswordTask, and only the action string differs.
     */
    private void sendGetBindInfoResult(long tag, GetBindInfoConfig.GetUserInfoResult resultCode) {
        Intent intent = new Intent("cn.velsazo.security.action.ACTION_GET_BIND_INFO");
        intent.putExtra("operation", 1);
        intent.putExtra("result", resultCode);
        intent.putExtra("tag", tag);
        LocalBroadcastManager.getInstance(CApp.getContext()).sendBroadcast(intent);
    }

    public void getBindInfo(final long tag, final String securityId) {
        Log.e("cn.velsazo.security", "getBindInfo");
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // A null or empty key id is reported as INVALID_ID, and no request is made.
                if (TextUtils.isEmpty(securityId)) {
                    sendGetBindInfoResult(tag, GetBindInfoConfig.GetUserInfoResult.INVALID_ID);
                    return null;
                }

                // Without a stored host, ask the cloud service where the key is bound first
                String bindHost = PublicSPUtil.getInstance().getString("binded_domain ", null);
                if (TextUtils.isEmpty(bindHost)) {
                    GetBindInfoConfig.GetUserInfoResult cloudResult = queryCloud(securityId);
                    // A cloud result other than UNBINDED, FA_OTHER or BINDED skips both branches
                    // and continues to the host-first path below.
                    if (cloudResult == GetBindInfoConfig.GetUserInfoResult.UNBINDED || cloudResult == GetBindInfoConfig.GetUserInfoResult.FA_OTHER) {
                        sendGetBindInfoResult(tag, cloudResult);
                        return null;
                    } else if (cloudResult == GetBindInfoConfig.GetUserInfoResult.BINDED) {
                        // After a BINDED cloud reply the host is queried as well, and the host's
                        // result, not the cloud's, is broadcast.
                        GetBindInfoConfig.GetUserInfoResult hostResult = queryHost(securityId);
                        sendGetBindInfoResult(tag, hostResult);
                        return null;
                    }
                }

                GetBindInfoConfig.GetUserInfoResult hostResult = queryHost(securityId);
                // Only UNBINDED from the host triggers the cloud fallback, and by then queryHost
                // has already cleared the saved binding. FA_OTHER and any other host result are
                // broadcast as they are.
                if (hostResult == GetBindInfoConfig.GetUserInfoResult.UNBINDED) {
                    GetBindInfoConfig.GetUserInfoResult cloudResult = queryCloud(securityId);
                    if (cloudResult == GetBindInfoConfig.GetUserInfoResult.UNBINDED || cloudResult == GetBindInfoConfig.GetUserInfoResult.FA_OTHER) {
                        sendGetBindInfoResult(tag, cloudResult);
                        return null;
                    } else if (cloudResult == GetBindInfoConfig.GetUserInfoResult.BINDED) {
                        hostResult = queryHost(securityId);
                        sendGetBindInfoResult(tag, hostResult);
                    }
                } else {
                    sendGetBindInfoResult(tag, hostResult);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        };
        task.execute();
    }

    /**
     * Sends the key id as the usbkey parameter with an empty JSON body, and an empty reply becomes
     * FA_OTHER. BINDED refreshes the saved uid and name but keeps the domain. UNBINDED clears all
     * three.
     */
    private GetBindInfoConfig.GetUserInfoResult queryHost(String securityId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("usbkey", securityId);
        String url = NetUtil.getHostUrl(NetUtil.FUNC_USER_GetUserInfoByApp, map);
        JSONObject json = new JSONObject();
        String result = NetUtil.sendRequestJSON(url, json, null);
        GetBindInfoConfig.GetUserInfoResult infoResult = null;
        if (!TextUtils.isEmpty(result)) {
            infoResult = BindInfoParser.parseBindInfo(result);
            if (infoResult == GetBindInfoConfig.GetUserInfoResult.BINDED) {
                saveBindUser(result);
            }
            if (infoResult == GetBindInfoConfig.GetUserInfoResult.UNBINDED) {
                clearBindUser();
            }
        } else {
            infoResult = GetBindInfoConfig.GetUserInfoResult.FA_OTHER;
        }
        return infoResult;
    }

    /**
     * An empty reply becomes FA_OTHER. UNBINDED also resets the time fix to 0 seconds and clears
     * the saved binding. BINDED saves the domain, uid and name and is returned as BINDED.
     */
    private GetBindInfoConfig.GetUserInfoResult queryCloud(String securityId) {
        String url = NetUtil.getCloudQueryUrl(securityId);
        JSONObject json = new JSONObject();
        String result = NetUtil.sendRequestJSON(url, json, null);
        GetBindInfoConfig.GetUserInfoResult infoResult;
        if (TextUtils.isEmpty(result)) {
            infoResult = GetBindInfoConfig.GetUserInfoResult.FA_OTHER;
        } else {
            infoResult = BindInfoParser.parseBindInfo(result);
            if (infoResult == GetBindInfoConfig.GetUserInfoResult.FA_OTHER || infoResult == GetBindInfoConfig.GetUserInfoResult.UNBINDED) {
                if (infoResult == GetBindInfoConfig.GetUserInfoResult.UNBINDED) {
                    AppSettings.setTimeFixSeconds(CApp.getContext(), 0);
                    clearBindUser();
                }
            } else if (infoResult == GetBindInfoConfig.GetUserInfoResult.BINDED) {
                String host = BindInfoParser.parseDomainFromBindInfo(result);
                if (!TextUtils.isEmpty(host) && !host.trim().toLowerCase().startsWith("http")) {
                    host = "http://" + host.trim();
                }
                String uid = BindInfoParser.parseUidFromBindInfo(result);
                String name = BindInfoParser.parseNameFromBindInfo(result);
                PublicSPUtil.getInstance().putString("binded_domain ", host);
                PublicSPUtil.getInstance().putString("binded_uid", uid);
                PublicSPUtil.getInstance().putString("binded_name", name);
                infoResult = GetBindInfoConfig.GetUserInfoResult.BINDED;
            }
        }
        return infoResult;
    }

    private void saveBindUser(String bindInfo) {
        String uid = BindInfoParser.parseUidFromBindInfo(bindInfo);
        String name = BindInfoParser.parseNameFromBindInfo(bindInfo);
        PublicSPUtil.getInstance().putString("binded_uid", uid);
        PublicSPUtil.getInstance().putString("binded_name", name);
    }

    /**
     * Writes null for all three keys, including the domain whose absence makes getBindInfo ask the
     * cloud first.
     */
    private void clearBindUser() {
        PublicSPUtil.getInstance().putString("binded_uid", null);
        PublicSPUtil.getInstance().putString("binded_name", null);
        PublicSPUtil.getInstance().putString("binded_domain ", null);
    }
}
