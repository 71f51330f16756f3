/*
 * Checks a user's password with the server on a background thread and reports the outcome as a
 * local broadcast. authPassword starts an AsyncTask: doInBackground checks the input, posts uid
 * and password as a JSON body, maps the parsed reply to a result and passes it to
 * sendAuthPwdResult. That method echoes the caller's tag so replies can be matched. Each call
 * sends exactly one broadcast, and onPostExecute adds nothing.
 */
package cn.velsazo.security.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.velsazo.security.CApp;
import cn.velsazo.security.config.AuthPasswordConfig;
import cn.velsazo.security.parser.AuthPasswordParser;
import cn.velsazo.security.util.NetUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthPasswordTask {
    /**
     * The result is put on the intent as an enum extra, next to operation 1 and the tag, under the
     * auth action.
     */
    private void sendAuthPwdResult(long tag, AuthPasswordConfig.AuthPasswordResult resultCode) {
        Intent intent = new Intent("cn.velsazo.security.action.ACTION_AUTH_PASSWORD");
        intent.putExtra("operation", 1);
        intent.putExtra("result", resultCode);
        intent.putExtra("tag", tag);
        LocalBroadcastManager.getInstance(CApp.getContext()).sendBroadcast(intent);
    }

    public void authPassword(final long tag, final String uid, final String password) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // A null or empty password fails at once with FA_INVALID_PASSWORD, and no request
                // is made.
                if (TextUtils.isEmpty(password)) {
                    sendAuthPwdResult(tag, AuthPasswordConfig.AuthPasswordResult.FA_INVALID_PASSWORD);
                    return null;
                }
                HashMap<String, String> map = new HashMap<String, String>();
                String url = NetUtil.getHostUrl(NetUtil.FUNC_USER_AuthenticateByApp, map);
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", uid);
                    json.put("password", password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String result = NetUtil.sendRequestJSON(url, json, null);
                // infoResult stays null when the reply is empty, and the checks below turn that
                // null into FA_OTHER.
                AuthPasswordConfig.AuthPasswordResult infoResult = null;
                if (!TextUtils.isEmpty(result)) {
                    infoResult = AuthPasswordParser.parseAuthInfo(result);
                    if (infoResult == AuthPasswordConfig.AuthPasswordResult.SUCCESS) {
                        sendAuthPwdResult(tag, AuthPasswordConfig.AuthPasswordResult.SUCCESS);
                        return null;
                    }
                }
                // Only SUCCESS and FA_UNAUTHORIZED pass through as parsed. Any other parsed value,
                // even FA_INVALID_PASSWORD, is sent as FA_OTHER.
                if (infoResult == AuthPasswordConfig.AuthPasswordResult.FA_UNAUTHORIZED) {
                    sendAuthPwdResult(tag, AuthPasswordConfig.AuthPasswordResult.FA_UNAUTHORIZED);
                } else {
                    sendAuthPwdResult(tag, AuthPasswordConfig.AuthPasswordResult.FA_OTHER);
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
}
