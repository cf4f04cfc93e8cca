/*
 * Builds the pictures the scan tests feed in: a white image with a 300×300 QR code of the given
 * text at its centre, as a bitmap, an NV21 camera frame, JPEG bytes or a JPEG file. openCamera
 * fires the capture page's preview-surface callbacks and then reads the Camera that page holds;
 * show pushes a frame into that camera's preview callback and drains the main looper so the page's
 * results land before a test checks. A null text gives a blank picture with no code.
 */
package dalravex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Card pictures for the engine stand-in: a white card carrying a QR code of the card's text.
 */
public class Cards {

    /**
     * Card texts are newline-separated key:value lines, encoded into the QR code exactly as
     * written.
     */
    public static final String PORTRAIT = "cardtype:1\ntype:1\nname:张三\ncardnum:110101199001011234\naddress:北京市东城区景山前街4号";
    public static final String EMBLEM = "cardtype:1\ntype:2\nvaliddate:2015.01.01-2035.01.01";
    public static final String LICENCE = "cardtype:2\nname:李四\ncardnum:310101198808081234\ndrivetype:C1\nvaliddate:2020.05.01-2026.05.01";
    /**
     * BANK is a bare number, which the bank tests also compare against the reported result.
     */
    public static final String BANK = "6222021234567890123";

    /**
     * Returns a row-major width×height ARGB array, all white, with the QR code centred when text
     * is given; for 800×500 the code spans x 250–549 and y 100–399. Width and height must be at
     * least 300 to keep the code inside the array.
     */
    private static int[] pixels(String text, int width, int height) {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xffffffff);
        if (text == null) return pixels;
        try {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int left = (width - 300) / 2, top = (height - 300) / 2;
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // Index is row × width + column, each shifted by the centring offsets.
                    if (code.get(x, y)) pixels[(top + y) * width + left + x] = 0xff000000;
                }
            }
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
        return pixels;
    }

    /** An 800x500 card picture; null text, a blank one */
    public static Bitmap card(String text) {
        return Bitmap.createBitmap(pixels(text, 800, 500), 800, 500, Bitmap.Config.ARGB_8888);
    }

    /** A 640x480 NV21 preview frame of the card, as the camera gives it */
    public static byte[] frame(String text) {
        int[] pixels = pixels(text, 640, 480);
        // NV21 is a full-size luminance plane followed by half-size interleaved chroma: 640×480 =
        // 307200 Y bytes plus 153600 chroma bytes, 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 is the neutral chroma value, so the frame stays grey; the loop then overwrites only
        // the luminance plane.
        Arrays.fill(nv21, (byte) 128);
        // Luminance is the low (blue) byte, which gives 255 for white and 0 for black pixels.
        for (int i = 0; i < pixels.length; i++) nv21[i] = (byte) (pixels[i] & 0xff);
        return nv21;
    }

    /** The camera delivers a preview frame of the card to the page */
    public static void show(Camera camera, String text) {
        shadowOf(camera).invokePreviewCallback(frame(text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the page's preview surface, as the window would, and gives the camera it opened */
    public static Camera openCamera(Activity activity) throws ReflectiveOperationException {
        // Takes the first SurfaceView found depth-first; the window must contain one.
        View preview = find(activity.getWindow().getDecorView());
        // Robolectric does not create surfaces on its own, so each registered holder callback is
        // told surfaceCreated, which is when the page opens its camera.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(((SurfaceView) preview).getHolder());
        }
        // Walks the activity's class and its superclasses for the first field of type Camera and
        // returns its value; null if none declares one.
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == Camera.class) {
                    field.setAccessible(true);
                    return (Camera) field.get(activity);
                }
            }
        }
        return null;
    }

    /** Taps the page's view with that text or description */
    public static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Clicks the first match; the window must contain at least one.
        found.get(0).performClick();
    }

    private static View find(View view) {
        if (view instanceof SurfaceView) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static byte[] jpeg(Bitmap bitmap) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The picture as a JPEG file, as a gallery hands it over */
    public static Uri file(Bitmap bitmap, File dir) throws IOException {
        // nanoTime in the name keeps each call's file distinct within a run.
        File file = new File(dir, "picked" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(bitmap));
        }
        return Uri.fromFile(file);
    }
}
