/*
 * Shows the name of the stored OTP key, with a back control and a copy control. The fallback "N/A"
 * is shown when no key loads.
 */
package cn.velsazo.security.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.velsazo.security.R;
import cn.velsazo.security.manager.YooeSecurityManager;
import cn.velsazo.security.util.SystemUtil;

import com.prirelix.android.token.core_lib.OTPKey;

public class ViewKeyIdActivity extends BasicActivity {

    private TextView mSecurityId;
    private cn.velsazo.security.manager.SecurityManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_key_id);
        manager = YooeSecurityManager.getInstance();
        OTPKey otpKey = (OTPKey) manager.loadKey(this);
        mSecurityId = (TextView) findViewById(R.id.security_id);
        // Guards a null key here, unlike callers that assume a key exists.
        mSecurityId.setText(otpKey == null ? "N/A" : otpKey.getName("N/A"));
        findViewById(R.id.return_action_view_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the displayed text, so "N/A" is copied when no key is present.
                SystemUtil.copy(ViewKeyIdActivity.this, mSecurityId.getText());
            }
        });
    }
}
