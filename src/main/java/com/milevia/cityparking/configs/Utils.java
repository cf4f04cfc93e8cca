/*
 * Static helpers: the status bar height in pixels, an app-private images folder, a timestamp made
 * only of digits, and a JPEG base64 encoder for bitmaps.
 */
package com.milevia.cityparking.configs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static int getStatusBarHeight(Context context) {
        // The platform dimen is looked up by name. A resource id of 0 means it was not found, and
        // then 0 is returned instead of throwing.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The images folder that the FileProvider shares (xml/file_paths)
     */
    public static File getImagePath(Context context) {
        File dir = new File(context.getFilesDir(), "images");
        // mkdirs returns false when the folder already exists. The result is ignored, so the same
        // path is returned either way.
        dir.mkdirs();
        return dir;
    }

    public static String getCurrentTime() {
        // Always 17 digits, from year down to milliseconds, so the strings sort in time order.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
    }

    /**
     * JPEG, base64 without line breaks; an empty string for no bitmap
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
