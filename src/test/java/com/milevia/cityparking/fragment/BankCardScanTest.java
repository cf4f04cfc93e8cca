/*
 * Tests the bank card scan flow under Robolectric: the page bridge or BankManager starts the scan
 * activity, frames that Cards shows to its camera decide the outcome, and the result reaches the
 * page as a script, a DataCallBack or a custom ViewEvent. Every callback appends to one events
 * list in call order, so a test that scans twice reads later results at higher indexes.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.milevia.cityparking.R;

import com.milevia.cityparking.activity.MainActivity;

import dalravex.Cards;
import dalravex.bankcard.BankManager;
import dalravex.bankcard.CardRecoActivity;
import dalravex.bankcard.DataCallBack;
import dalravex.bankcard.EXBankCardInfo;
import dalravex.bankcard.ViewEvent;
import dalravex.engine.EngineManager;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.idcard.IDCardManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BankCardScanTest {

    private final List<Object> events = new ArrayList<>();
    private Page page;
    private CardRecoActivity scan;
    private Camera camera;

    /**
     * Success records the number, cancel the code, failure the code and then the bitmap, so a
     * failure takes two entries.
     */
    private final DataCallBack callBack = new DataCallBack() {
        public void onRecSuccess(int code, EXBankCardInfo info) { events.add(info.strNumbers); }
        public void onRecCanceled(int code) { events.add(code); }
        public void onRecFailed(int code, Bitmap bitmap) { events.add(code); events.add(bitmap); }
        public void onCameraDenied() { events.add("denied"); }
    };

    @Before
    public void openHome() {
        // BankManager is a singleton, so a custom view set by an earlier test is cleared before
        // the home page opens.
        BankManager.getInstance().setView(null);
        page = Page.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private void openScanPage() throws Exception {
        // Robolectric only records the scan intent the home activity started; it is taken here and
        // built into a running activity.
        Intent intent = page.nextStarted();
        assertEquals(CardRecoActivity.class.getName(), intent.getComponent().getClassName());
        scan = Robolectric.buildActivity(CardRecoActivity.class, intent).setup().get();
        camera = Cards.openCamera(scan);
    }

    @Test
    public void scanningACardGivesThePageItsNumberAndReleaseEndsTheEngine() throws Exception {
        page.api().scanBankCard();
        openScanPage();
        // A portrait ID card frame is not a bank card, so scanning goes on.
        Cards.show(camera, Cards.PORTRAIT);
        assertFalse(scan.isFinishing());
        Cards.show(camera, Cards.BANK);
        assertTrue(scan.isFinishing());
        assertEquals("javascript:scanBankCardResult({\"cardno\":\"" + Cards.BANK + "\"})", page.js());

        EngineManager.getInstance().initEngine(page.activity);
        // After releaseSDK, recognising a still photo fails and hands back the very bitmap it was
        // given, which assertSame checks.
        page.api().releaseSDK();
        Bitmap card = Cards.card(Cards.PORTRAIT);
        IDCardManager.getInstance().recPhoto(card, new IDCardManager.PhotoCallBack() {
            public void onPhotoRecSuccess(EXIDCardResult result) { events.add(result); }
            public void onPhotoRecFailed(Bitmap bitmap) { events.add(bitmap); }
        });
        assertSame(card, events.get(0));
    }

    @Test
    public void theFlashIconsShowTheTorchStateAndBackCancels() throws Exception {
        BankManager.getInstance().setFlashIcon(page.activity.getResources(), R.drawable.dalravex_flash, R.drawable.dalravex_flash_on);
        page.api().scanBankCard();
        openScanPage();
        ArrayList<View> found = new ArrayList<>();
        scan.getWindow().getDecorView().findViewsWithText(found, "闪光灯", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageView flash = (ImageView) found.get(0);
        // the off icon is grey, the on icon yellow
        assertEquals(0xff888888, ((BitmapDrawable) flash.getDrawable()).getBitmap().getPixel(24, 24));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(0xffffd000, ((BitmapDrawable) flash.getDrawable()).getBitmap().getPixel(24, 24));

        scan.onBackPressed();
        assertTrue(scan.isFinishing());
        // Back cancels without sending any script to the page.
        assertNull(page.js());
    }

    @Test
    public void aTimeoutFailsWithTheLastFrameAndANumberlessPhotoWithThePhoto() throws Exception {
        BankManager.getInstance().setTimeOut(5000);
        BankManager.getInstance().recognize(callBack, page.activity);
        openScanPage();
        Cards.show(camera, null);
        // Six simulated seconds of frames without a card pass the 5000 ms timeout; the failure
        // carries code -2 and a 640-pixel-wide frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(scan.isFinishing());
        assertEquals(-2, events.get(0));
        assertEquals(640, ((Bitmap) events.get(1)).getWidth());

        BankManager.getInstance().recognize(callBack, page.activity);
        openScanPage();
        Cards.tap(scan, "相册");
        Uri photo = Cards.file(Cards.card(Cards.PORTRAIT), scan.getCacheDir());
        // A photo with no card number fails with -1 and an 800-pixel-wide bitmap, at indexes 2 and
        // 3 after the timeout's two entries.
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(-1, events.get(2));
        assertEquals(800, ((Bitmap) events.get(3)).getWidth());
    }

    @Test
    public void aCustomViewGetsTheCardAndControlsThePreviewTorchAndPage() throws Exception {
        View view = new View(page.activity);
        ViewEvent viewEvent = new ViewEvent() {
            public void onBankCardDetected(EXBankCardInfo info) { events.add(info.strNumbers); }
            public void onTimeOut(Bitmap bitmap) { events.add("timeout"); }
            public void onBack() { events.add("back"); }
            public void onLightChanged(float intensity) { events.add("light"); }
            public void onCameraDenied() { events.add("denied"); }
            // The whole custom view serves as the scan rectangle.
            public Rect getRectByOrientation(int orientation) { return new Rect(0, 0, view.getWidth(), view.getHeight()); }
            public void invalideView(int orientation) { events.add("orientation " + orientation); }
        };
        BankManager manager = BankManager.getInstance();
        manager.setView(view);
        manager.recognize(viewEvent, page.activity);
        openScanPage();
        Cards.show(camera, Cards.BANK);
        // List equality fails on any extra callback: only the portrait invalidation and then the
        // detected number may arrive.
        assertEquals(List.of("orientation " + BankManager.ORIENTATION_PORTRAIT, Cards.BANK), events);

        manager.continueRecognize();
        // true stops the camera preview and continueRecognize starts it again; each effect is
        // checked after draining the main looper.
        manager.pauseRecognizeWithStopStream(true);
        Page.idle();
        assertFalse(shadowOf(camera).isPreviewing());
        manager.continueRecognize();
        Page.idle();
        assertTrue(shadowOf(camera).isPreviewing());
        manager.setFlash(true);
        Page.idle();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        manager.stopRecognize();
        Page.idle();
        assertTrue(scan.isFinishing());
    }
}
