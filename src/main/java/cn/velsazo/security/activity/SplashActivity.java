/*
 * Posts a one-second delayed start of MainActivity on a Handler bound to the main thread.
 */
package cn.velsazo.security.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.velsazo.security.R;

/**
 * The launcher: shows the app's name briefly, then the main screen.
 */
public class SplashActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Removes the splash from the back stack, so Back from the main screen leaves the
                // app.
                finish();
            }
        }, 1000);
    }
}
