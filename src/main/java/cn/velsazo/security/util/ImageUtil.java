package cn.velsazo.security.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;

public class ImageUtil {
    public static Bitmap getBitmapByFile(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /** Gives the drawable bounds of its own size, so that it can draw. */
    public static void fitDrawable(Drawable drawable) {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }
}
