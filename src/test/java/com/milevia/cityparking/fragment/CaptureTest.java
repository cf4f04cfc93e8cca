/*
 * Tests picture capture for the page: getPicture and getAvatar open a dialog whose gallery or
 * capture button starts a picker or the camera, page.answer delivers that result, and the image
 * comes back as a base64 JPEG inside a JSON callback script. Compression runs on its own thread,
 * so helpers poll for the script or the next intent. An avatar goes from camera through an
 * orientation fix and a crop intent before reaching onGetAvatarData.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.milevia.cityparking.R;
import com.milevia.cityparking.activity.MainActivity;
import com.milevia.cityparking.configs.Utils;

import dalravex.Cards;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own home activity.
     */
    private final Page page = Page.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

    private Dialog open(boolean avatar, int button) {
        if (avatar) page.api().getAvatar(); else page.api().getPicture();
        // Draining the looper lets the dialog appear before ShadowDialog returns the latest one.
        Page.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return dialog;
    }

    /** The page's last script once it starts with the callback, after the compression thread */
    private String awaitJs(String callback) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds; on timeout the last script is returned
        // anyway, so the caller's assertion shows what arrived.
        for (int i = 0; i < 100; i++) {
            String js = page.js();
            if (js != null && js.startsWith("javascript:" + callback)) return js;
            Thread.sleep(50);
        }
        return page.js();
    }

    private static Bitmap imageData(String js, String callback) throws Exception {
        // Cuts "javascript:", the callback name and "(" from the front and ")" from the end, so
        // javascript:getPictureCallback({...}) leaves the JSON object.
        String json = js.substring(("javascript:" + callback + "(").length(), js.length() - 1);
        byte[] jpeg = Base64.decode(new JSONObject(json).getString("imageData"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static void write(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Cards.jpeg(bitmap));
        }
    }

    @Test
    public void galleryPictureReachesThePageCompressed() throws Exception {
        Dialog dialog = open(false, R.id.btn_gallery);
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff336699);
        page.answer(Activity.RESULT_OK, new Intent().setData(Cards.file(picture, page.activity.getCacheDir())));
        Bitmap sent = imageData(awaitJs("getPictureCallback"), "getPictureCallback");
        // A 1600x1200 picture arrives halved to 800x600; its centre colour is compared as one
        // number within 0x040404 to allow for JPEG rounding.
        assertEquals(800, sent.getWidth());
        assertEquals(600, sent.getHeight());
        assertEquals(0xff336699, sent.getPixel(400, 300), 0x040404);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cameraAvatarIsRotatedCroppedAndReachesThePage() throws Exception {
        open(true, R.id.btn_capture);
        Intent camera = page.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.milevia.cityparking.fileprovider", output.getAuthority());
        File photo = takeTurnedPhoto(output);
        // A camera result carries no data; the photo is read from the EXTRA_OUTPUT file.
        page.answer(Activity.RESULT_OK, null);

        Intent crop = awaitCrop();
        // The 400x300 photo tagged as turned is rewritten upright as 300x400 before the crop
        // starts, and the crop reads the same URI.
        Bitmap upright = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(300, upright.getWidth());
        assertEquals(400, upright.getHeight());
        assertEquals(output, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xffcc0000);
        // Writes the crop's result, a 200x200 image, to the path the crop intent names as its
        // output.
        write(cropped, new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        page.answer(Activity.RESULT_OK, new Intent());
        assertEquals(200, imageData(page.js(), "onGetAvatarData").getWidth());

        // a turned photo whose picture is cut off, so it cannot be loaded, still goes on to crop
        open(true, R.id.btn_capture);
        photo = takeTurnedPhoto(page.nextStarted().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A JPEG begins with a 2-byte start marker and a 2-byte segment marker, then a
            // big-endian length counting its own two bytes; 4 plus that length keeps only the
            // first segment, so a length of 0x0100 keeps 260 bytes and no picture data.
            out.write(jpeg, 0, 4 + ((jpeg[4] & 0xff) << 8 | jpeg[5] & 0xff));
        }
        page.answer(Activity.RESULT_OK, null);
        assertEquals("com.android.camera.action.CROP", awaitCrop().getAction());
        // Even then the dialog closes and the crop intent is still sent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The camera app's photo, 400x300 and tagged as turned by 90 degrees */
    private File takeTurnedPhoto(Uri output) throws Exception {
        // The file sits where the app's image path and the URI's last segment place it, which is
        // where the app reads it back.
        File photo = new File(Utils.getImagePath(page.activity), output.getLastPathSegment());
        write(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return photo;
    }

    private Intent awaitCrop() throws InterruptedException {
        Intent crop = null;
        // Polls up to 100 times at 50 ms, draining the looper each time, and returns null if no
        // intent was started.
        for (int i = 0; i < 100 && crop == null; i++) {
            Thread.sleep(50);
            Page.idle();
            crop = page.nextStarted();
        }
        return crop;
    }

    @Test
    public void aCancelledPickerLeavesTheDialogOpen() {
        Dialog dialog = open(false, R.id.btn_gallery);
        page.answer(Activity.RESULT_CANCELED, null);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void anUnreadableGalleryResultGivesTheToast() throws Exception {
        Dialog dialog = open(false, R.id.btn_gallery);
        // The URI names a file that was never written, so reading it fails.
        page.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(page.activity.getCacheDir(), "gone.jpg"))));
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(50);
            Page.idle();
        }
        assertEquals("找不到图片", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }
}
