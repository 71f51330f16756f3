/*
 * Compares the installed app's version code with the one published on an update server and
 * broadcasts the outcome. checkUpdate runs getCheckUpdateResult on a background thread, then hands
 * the result to sendCheckUpdateResult. getCheckUpdateResult parses the server reply into the info
 * field, and sendCheckUpdateResult attaches that same field to the intent. When a fetch fails
 * before parsing, info still holds the previous value or null.
 */
package cn.velsazo.security.task;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import cn.velsazo.security.CApp;
import cn.velsazo.security.R;
import cn.velsazo.security.config.UpdateConfig;
import cn.velsazo.security.entity.UpdateInfo;
import cn.velsazo.security.parser.UpdateInfoParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckUpdateTask {
    private CApp mCApp;
    private UpdateInfo info;
    public CheckUpdateTask() {
        mCApp = CApp.getContext();
    }

    public void checkUpdate(final long tag) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                UpdateConfig.CheckUpdateResult result = getCheckUpdateResult();
                sendCheckUpdateResult(tag, result);
                return null;
            }
        };
        task.execute();
    }

    private UpdateConfig.CheckUpdateResult getCheckUpdateResult() {
        String path = mCApp.getResources().getString(R.string.upadte_url_server);
        // When the device has an ANDROID_ID, it is added after "?" as the whole query string, so
        // the request path becomes the base path, then "?", then the id.
        String strAndroidID = Settings.Secure.getString(mCApp.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (strAndroidID != null) {
            path += "?" + strAndroidID;
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);
            conn = (HttpURLConnection) url
                    .openConnection();
            // Ten-second connect and read timeouts limit the wait, and a timeout ends in the catch
            // as CHECK_UPDATE_FAIL.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream is = conn.getInputStream();
            info = UpdateInfoParser.getUpdateInfo(is);
            // A remote code of 42 against an installed 41 gives HAVE_UPDATE, while an equal or
            // lower code gives HAVE_NOT_UPDATE. A code that is not a number throws, and that is
            // reported as CHECK_UPDATE_FAIL.
            return Integer.parseInt(info.getVersionCode()) > getVersionCode() ? UpdateConfig.CheckUpdateResult.HAVE_UPDATE :
                    UpdateConfig.CheckUpdateResult.HAVE_NOT_UPDATE;
        } catch (Exception e) {
            e.printStackTrace();
            return UpdateConfig.CheckUpdateResult.CHECK_UPDATE_FAIL;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void sendCheckUpdateResult(long tag, UpdateConfig.CheckUpdateResult updateResult) {
        Intent intent = new Intent("cn.velsazo.security.action.ACTION_CHECK_UPDATE");
        intent.putExtra("operation", 2);
        intent.putExtra("result", updateResult);
        intent.putExtra("info", info);
        intent.putExtra("tag", tag);
		LocalBroadcastManager.getInstance(mCApp).sendBroadcast(intent);
    }

    /**
     * Reads versionCode for this package, and a lookup failure propagates to the catch in
     * getCheckUpdateResult.
     */
    private int getVersionCode() throws Exception {
        PackageManager packageManager = mCApp.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(mCApp.getPackageName(), 0);
        return packInfo.versionCode;
    }
}
