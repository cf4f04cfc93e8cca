/*
 * Runs the QR scanner round trip. The page bridge starts the scanner for a result,
 * Cards.openCamera creates its preview and returns the camera it opened, and frames are pushed
 * through the camera's preview callback. A decoded URL finishes the scanner with RESULT_OK;
 * handing that result back to the main window makes the page call resolveScanner with the URL plus
 * an actor parameter. A back press gives RESULT_CANCELED and leaves the page's last script
 * unchanged.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.milevia.cityparking.activity.MainActivity;
import com.milevia.lib.scannner.CaptureActivity;

import dalravex.Cards;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Test
    public void aScannedCodeReachesThePageWithTheActorAndBackGivesNothing() throws Exception {
        Page page = Page.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        page.api().openScanner();
        Intent request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        Camera camera = Cards.openCamera(scanner);
        assertTrue(shadowOf(camera).isPreviewing());

        // A frame with no code keeps the scanner open.
        shadowOf(camera).invokePreviewCallback(Cards.frame(null));
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(Cards.frame("https://h5.example/park?id=7"));
        assertTrue(scanner.isFinishing());
        ShadowActivity shadow = shadowOf(scanner);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        shadowOf(page.activity).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        // The app appends &actor=carowner-app to the scanned URL; JSONObject.quote builds the same
        // quoted string literal the page receives.
        String resolved = "javascript:resolveScanner(" + JSONObject.quote("https://h5.example/park?id=7&actor=carowner-app") + ")";
        assertEquals(resolved, page.js());

        page.api().openScanner();
        request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        CaptureActivity cancelled = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        Cards.openCamera(cancelled);
        cancelled.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        shadowOf(page.activity).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(cancelled).getResultIntent());
        // The cancelled result posts nothing, so the last script is still the first resolveScanner
        // call.
        assertEquals(resolved, page.js());
    }
}
