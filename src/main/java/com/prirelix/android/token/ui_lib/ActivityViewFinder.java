/*
 * Looks up views in an activity by resource id and casts them to the requested widget type. If an
 * id has no view, the lookup logs the id under the given tag and finishes the activity, but it
 * still returns null to the caller.
 */
package com.prirelix.android.token.ui_lib;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActivityViewFinder {
    Activity activity_;
    String tag_ = null;

    public ActivityViewFinder(Activity activity, String tag) {
        activity_ = activity;
        tag_ = tag;
    }

    public TextView getTextViewById(int ResID) {
        return (TextView) getViewById(ResID);
    }

    public Button getButtonById(int ResID) {
        return (Button) getViewById(ResID);
    }

    public View getViewById(int ResID) {
        View view = activity_.findViewById(ResID);
        if (view == null) {
            Log.e(tag_, ResID + " not found");
            activity_.finish();
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    public <T> void getViewById(T[] vs, int ResID[]) {
        for (int i = 0; i < ResID.length; ++i) {
            vs[i] = (T) getViewById(ResID[i]);
        }
    }

}
