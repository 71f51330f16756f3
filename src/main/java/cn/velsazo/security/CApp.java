/*
 * Holds the app instance statically and loads the cloud query URL into NetUtil at startup.
 */
package cn.velsazo.security;

import android.app.Application;

import cn.velsazo.security.util.NetUtil;

public class CApp extends Application {
    private static CApp instance;

    /**
     * Returns null until onCreate has run.
     */
    public static CApp getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NetUtil.HOST_QUERY_FINAL = getString(R.string.cloud_query_url);
    }
}
