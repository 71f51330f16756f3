/*
 * Sets a TextView's text from a string resource id of the wrapped activity.
 */
package com.prirelix.android.token.ui_lib;

import android.app.Activity;
import android.widget.TextView;

public class ResourceFinder {

    private Activity activity_;

    public ResourceFinder(Activity activity) {
        activity_ = activity;
    }

    public void setTextViewText(TextView text_view, int string_id) {
        // The string is looked up before the null check, so an unknown id throws even when
        // text_view is null.
        String str = activity_.getResources().getString(string_id);
        if (text_view == null || str == null)
            return;
        text_view.setText(str);
    }
}
