/*
 * Settings screen with one checkbox bound to the app's enable-lock-screen setting. The box starts
 * from the stored value. Each click writes the box's new checked state back and shows a short
 * toast. The subclass supplies the layout, the checkbox id and the two prompt string ids.
 */
package com.prirelix.android.token.ui_lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.prirelix.android.token.core_lib.AppSettings;

public abstract class LockScreenSettingsBase extends Activity implements
        View.OnClickListener {

    protected abstract int getLockScreenSettingsViewID();

    protected abstract int getCheckBoxID();

    protected abstract int getEnabledPromptStringID();

    protected abstract int getDisabledPromptStringID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(getLockScreenSettingsViewID());

        // The checkbox id must exist in the layout; otherwise findViewById returns null and
        // setOnClickListener throws.
        CheckBox enable_lock_screen_box = (CheckBox) findViewById(getCheckBoxID());
        enable_lock_screen_box.setOnClickListener(this);
        boolean enable_lock_screen = AppSettings.getEnableLockScreen(this);
        enable_lock_screen_box.setChecked(enable_lock_screen);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == getCheckBoxID())
            changeEnableLockScreen();
    }

    /**
     * A CheckBox has already toggled when its click listener runs, so isChecked reports the new
     * state that is saved here.
     */
    private void changeEnableLockScreen() {
        CheckBox enable_lock_screen_box = (CheckBox) findViewById(getCheckBoxID());
        if (enable_lock_screen_box.isChecked()) {
            AppSettings.setEnableLockScreen(this, true);// changed value
            Toast.makeText(this, getEnabledPromptStringID(), Toast.LENGTH_SHORT)
                    .show();
        } else {
            AppSettings.setEnableLockScreen(this, false);// changed value
            Toast.makeText(this, getDisabledPromptStringID(),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
