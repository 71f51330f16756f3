/*
 * Contract for a progress display that holds a progress value, a maximum and an indeterminate
 * flag; CircleProgressBarBase implements it.
 */
package com.prirelix.android.token.ui_lib;

public interface CustomProgressBar {
    public int cpb_getProgress();

    public int cpb_getMax();

    public boolean cpb_isIndeterminate();

    public void cpb_setIndeterminate(boolean indeterminate);

    public void cpb_setProgress(int progress);

    public void cpb_setMax(int max);

    public void cpb_incrementProgressBy(int diff);

}
