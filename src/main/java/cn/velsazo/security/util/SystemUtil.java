/*
 * Offers two helpers built on system services: one reports whether the app is in the foreground,
 * the other copies text to the clipboard and confirms with a toast.
 */
package cn.velsazo.security.util;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PowerManager;
import android.widget.Toast;

import cn.velsazo.security.CApp;

import java.util.List;

public class SystemUtil {
    /**
     * check if app is on the screen and visible
     */
    public static boolean isAppOnForeground() {
        PowerManager powerManager = (PowerManager) CApp.getContext().getSystemService(Context.POWER_SERVICE);
        // first check if screen is active
        if (!powerManager.isScreenOn()) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) CApp.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = CApp.getContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo app : appProcesses) {
            // Only the process whose name equals the package name counts, and only at
            // IMPORTANCE_FOREGROUND. Visible but non-foreground importance gives false.
            if (app.processName.equals(packageName) && app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    /**
     * 复制内容到剪贴板
     *
     * @param context
     * @param copy
     */
    public static void copy(Context context, CharSequence copy) {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text serves as both the clip label and its content. The toast needs a thread
        // with a Looper.
        ClipData clipData = ClipData.newPlainText(copy, copy);
        cmb.setPrimaryClip(clipData);
        Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }
}
