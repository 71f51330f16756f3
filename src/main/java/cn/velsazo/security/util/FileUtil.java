/*
 * Small helpers for files on the app's external storage: a mounted check, the portraits folder
 * path, saving a Drawable as a PNG and deleting a file. The PNG writer renders the drawable into a
 * new bitmap and logs, rather than throws, a failure to open the file.
 */
package cn.velsazo.security.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import cn.velsazo.security.CApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    private static final String TAG = "FileUtil";

    public static boolean sdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The portraits folder in the app's external files dir, made if missing. */
    public static String portraitDir() {
        File dir = new File(CApp.getContext().getExternalFilesDir(null), "portraits");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Saves the drawable as a PNG. */
    public static void saveDrawableToFile(File file, Drawable drawable) {
        // Intrinsic size is -1 for drawables that have none; clamping to 1 keeps createBitmap from
        // throwing on a zero or negative size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        // Draws only within the drawable's bounds, so they must be set first, e.g. with
        // ImageUtil.fitDrawable; empty bounds give a blank image.
        drawable.draw(new Canvas(bitmap));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The quality value is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtil.e(TAG, "cannot save " + file + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean deleteFile(File file) {
        // Returns false both when the file is missing and when deletion fails.
        return file.exists() && file.delete();
    }
}
