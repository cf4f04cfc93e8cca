/*
 * Drives the ID card scan flow end to end under Robolectric. A test asks the page's NativeAPI
 * bridge (or the IDCardManager directly) for a scan, builds the capture activity from the intent
 * the main window started, and feeds it camera frames drawn by Cards. The page's answer is read
 * back as the last script evaluated in its WebView, in the form scanIDCardResult(json).
 * IDCardManager and BankManager are singletons that outlive each test, so the setup clears state
 * before every test, and tests that change settings or leave a pause undo it before they end.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.milevia.cityparking.activity.MainActivity;

import dalravex.Cards;
import dalravex.bankcard.BankManager;
import dalravex.bankcard.CardRecoActivity;
import dalravex.bankcard.EXBankCardInfo;
import dalravex.engine.EngineManager;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.idcard.CaptureActivity;
import dalravex.idcard.IDCardManager;
import dalravex.idcard.ViewEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdCardScanTest {

    /**
     * The main window, opened fresh before each test; its bridge starts scans and its WebView
     * receives the results.
     */
    private Page page;
    /**
     * Capture activity of the latest scan; each openScanPage call replaces it, so a test that
     * scans twice checks the second one.
     */
    private CaptureActivity scan;
    /**
     * Camera that the capture activity opened when its preview surface was created; Cards.show
     * feeds frames into it.
     */
    private Camera camera;

    @Before
    public void openHome() throws InterruptedException {
        // the manager takes one recognition a second
        Thread.sleep(1000);
        // Clears a view left on the shared manager by an earlier custom-view test, since the
        // singleton keeps it between tests.
        IDCardManager.getInstance().setView(null);
        // Page construction also runs setup and drains the main looper, so the web fragment and
        // its NativeAPI bridge exist before a test calls page.api().
        page = Page.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Requires the intent to target the ID card capture activity, brings that activity to resumed,
     * then creates its preview surface so it opens the camera; the intent must be the one
     * page.nextStarted() returned right after the scan request.
     */
    private void openScanPage(Intent intent) throws Exception {
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        scan = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        camera = Cards.openCamera(scan);
    }

    /**
     * Takes the page's last script, requires the scanIDCardResult( prefix, and parses the text
     * between that prefix and the last character as JSON; js() drains the looper first, so posted
     * results have been evaluated.
     */
    private JSONObject result() throws Exception {
        String js = page.js();
        assertTrue(js, js.startsWith("javascript:scanIDCardResult("));
        // For javascript:scanIDCardResult({"type":"face"}) the substring is {"type":"face"}, with
        // the closing parenthesis dropped by length - 1.
        return new JSONObject(js.substring("javascript:scanIDCardResult(".length(), js.length() - 1));
    }

    @Test
    public void scanningThePortraitSideGivesThePageTheCard() throws Exception {
        // The side asked for here comes back unchanged in the result's type field.
        page.api().scanIDCard("face");
        openScanPage(page.nextStarted());
        // A null text gives an all-white frame with no code, which must not finish the scan.
        Cards.show(camera, null);
        assertFalse(scan.isFinishing());
        // A frame carrying the portrait-side text finishes the capture activity and posts the
        // result to the page.
        Cards.show(camera, Cards.PORTRAIT);
        assertTrue(scan.isFinishing());
        JSONObject card = result();
        assertEquals("张三", card.getString("name"));
        assertEquals("110101199001011234", card.getString("cardno"));
        assertEquals("北京市东城区景山前街4号", card.getString("address"));
        assertEquals("face", card.getString("type"));
        // The imgsrc field must hold something, whatever its format.
        assertFalse(card.getString("imgsrc").isEmpty());
    }

    @Test
    public void theWrongSideShowsTheTipThenTheEmblemSideIsReported() throws Exception {
        page.api().scanIDCard("back");
        openScanPage(page.nextStarted());
        // Showing the portrait side when the back was asked for keeps scanning, shows the
        // wrong-side tip exactly once, and sends no script to the page.
        Cards.show(camera, Cards.PORTRAIT);
        assertFalse(scan.isFinishing());
        assertEquals(1, views("检测到身份证正面，请将背面朝上").size());
        assertEquals(null, page.js());
        // The emblem side then gives a result with the validity dates and the type the page asked
        // for.
        Cards.show(camera, Cards.EMBLEM);
        JSONObject card = result();
        assertEquals("2015.01.01-2035.01.01", card.getString("validdate"));
        assertEquals("back", card.getString("type"));
    }

    /**
     * Collects views in the capture window whose text or content description contains the given
     * text, to check which tips and buttons the page shows or hides.
     */
    private List<View> views(String text) {
        ArrayList<View> found = new ArrayList<>();
        scan.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    @Test
    public void theDefaultPageFollowsTheManagersSettings() throws Exception {
        // These manager settings are changed before the scan is requested, so the default capture
        // page is opened with them already in place.
        IDCardManager manager = IDCardManager.getInstance();
        manager.setTipFrontRightText("请放好人像面");
        manager.setTipRightColor(0xff00aa00);
        // Turning the photo option off hides the album button; the finally block turns it back on,
        // because the singleton would otherwise carry it into later tests.
        manager.setShowPhoto(false);
        try {
            page.api().scanIDCard("face");
            openScanPage(page.nextStarted());
            assertEquals(0xff00aa00, ((TextView) views("请放好人像面").get(0)).getCurrentTextColor());
            assertTrue(views("相册").isEmpty());
            // Tapping the flash button switches the camera into torch mode.
            Cards.tap(scan, "闪光灯");
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        } finally {
            manager.setShowPhoto(true);
        }
    }

    @Test
    public void backCancelsAndTimeoutAndABlankPhotoGiveTheirToasts() throws Exception {
        page.api().scanIDCard("face");
        openScanPage(page.nextStarted());
        // A back press finishes the scan and sends no script to the page.
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
        assertEquals(null, page.js());

        // Each further scan in this test waits a second first, as the setup does.
        Thread.sleep(1000);
        // With a 5000 ms timeout, advancing the main looper by 6 s passes it, so the capture page
        // finishes and shows the timeout toast.
        IDCardManager.getInstance().setTimeOut(5000);
        page.api().scanIDCard("face");
        openScanPage(page.nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(scan.isFinishing());
        assertEquals("识别超时", ShadowToast.getTextOfLatestToast());

        Thread.sleep(1000);
        page.api().scanIDCard("face");
        openScanPage(page.nextStarted());
        // Tapping the album button starts a picker for a result; the test answers it with a JPEG
        // of a blank card written to the cache directory.
        Cards.tap(scan, "相册");
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Cards.file(Cards.card(null), scan.getCacheDir())));
        // The blank picture has no code to recognise, so a failure toast appears, yet the page
        // still receives a face result with an imgsrc.
        Page.idle();
        assertEquals("识别失败", ShadowToast.getTextOfLatestToast());
        assertEquals("face", result().getString("type"));
        assertFalse(result().getString("imgsrc").isEmpty());
    }

    @Test
    public void aCustomViewGetsTheCardAndControlsThePreviewTorchAndPage() throws Exception {
        // Records each custom-view callback in the order it fires, so the test can check both
        // which events came and their sequence.
        List<String> events = new ArrayList<>();
        ViewEvent viewEvent = new ViewEvent() {
            public void onCardDetected(EXIDCardResult result) { events.add("card " + result.name); }
            public void onRecoErrorWithWrongSide() { events.add("wrong side"); }
            public void onTimeOut() { events.add("timeout"); }
            public void onBack() { events.add("back"); }
            public void onLightChanged(float light) { events.add("light"); }
            public void onCameraDenied() { events.add("denied"); }
            public void refreshScanViewByRecoContnueWithSide(boolean isFront) { events.add("continue " + isFront); }
            public void onPauseRecognize() { events.add("pause"); }
        };
        IDCardManager manager = IDCardManager.getInstance();
        // This path calls the manager directly instead of going through the page bridge, and the
        // test initialises the engine itself before it.
        EngineManager.getInstance().initEngine(page.activity);
        // With a view set, detections reach viewEvent's callbacks, which is what the events list
        // records.
        manager.setView(new View(page.activity));
        // true asks for the front side, so the emblem frame shown first triggers the wrong-side
        // callback.
        manager.recognizeWithSide(viewEvent, page.activity, true);
        openScanPage(page.nextStarted());
        Cards.show(camera, Cards.EMBLEM);
        Cards.show(camera, Cards.PORTRAIT);
        assertEquals(List.of("wrong side", "card 张三"), events);

        // Pausing with the stream stopped halts the camera preview and fires onPauseRecognize;
        // continuing with false restarts the preview and passes that side to the continue
        // callback.
        manager.pauseRecognizeWithStopStream(true);
        Page.idle();
        assertFalse(shadowOf(camera).isPreviewing());
        manager.continueRecognizeWithSide(false);
        Page.idle();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(List.of("wrong side", "card 张三", "pause", "continue false"), events);
        // The torch and the end of the scan can also be driven from the manager; stopRecognize
        // finishes the capture activity.
        manager.setFlash(true);
        Page.idle();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        manager.stopRecognize();
        Page.idle();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aPauseLeftByACustomViewScanStopsOnlyThatKindOfPage() throws Exception {
        List<String> events = new ArrayList<>();
        // A bank card scan with a custom view reports the detected number to onBankCardDetected.
        BankManager bank = BankManager.getInstance();
        bank.setView(new View(page.activity));
        bank.recognize(new dalravex.bankcard.ViewEvent() {
            public void onBankCardDetected(EXBankCardInfo info) { events.add(info.strNumbers); }
            public void onTimeOut(Bitmap bitmap) { }
            public void onBack() { }
            public void onLightChanged(float intensity) { }
            public void onCameraDenied() { }
            public Rect getRectByOrientation(int orientation) { return null; }
            public void invalideView(int orientation) { }
        }, page.activity);
        Intent intent = page.nextStarted();
        CardRecoActivity bankScan = Robolectric.buildActivity(CardRecoActivity.class, intent).setup().get();
        Camera bankCamera = Cards.openCamera(bankScan);
        Cards.show(bankCamera, Cards.BANK);
        // A second identical frame adds nothing, so the number appears in the list only once.
        Cards.show(bankCamera, Cards.BANK);
        assertEquals(List.of(Cards.BANK), events);
        // After backing out of the custom scan, a bank scan started from the page still reports to
        // the page, with the number as cardno.
        bankScan.onBackPressed();
        page.api().scanBankCard();
        bankScan = Robolectric.buildActivity(CardRecoActivity.class, page.nextStarted()).setup().get();
        Cards.show(Cards.openCamera(bankScan), Cards.BANK);
        assertEquals("javascript:scanBankCardResult({\"cardno\":\"" + Cards.BANK + "\"})", page.js());

        IDCardManager manager = IDCardManager.getInstance();
        EngineManager.getInstance().initEngine(page.activity);
        manager.setView(new View(page.activity));
        manager.recognizeWithSide(new ViewEvent() {
            public void onCardDetected(EXIDCardResult result) { events.add(result.name); }
            public void onRecoErrorWithWrongSide() { }
            public void onTimeOut() { }
            public void onBack() { }
            public void onLightChanged(float light) { }
            public void onCameraDenied() { }
            public void refreshScanViewByRecoContnueWithSide(boolean isFront) { }
            public void onPauseRecognize() { }
        }, page.activity, true);
        openScanPage(page.nextStarted());
        // The custom ID scan is paused and left paused, so a portrait frame then reaches no
        // callback and the list still holds only the bank number.
        manager.pauseRecognizeWithStopStream(true);
        Page.idle();
        Cards.show(camera, Cards.PORTRAIT);
        assertEquals(List.of(Cards.BANK), events);
        // A fresh ID scan from the page, after the back press and the one-second wait, still
        // recognises the card even though the pause is still set on the manager.
        scan.onBackPressed();
        Thread.sleep(1000);
        page.api().scanIDCard("face");
        openScanPage(page.nextStarted());
        Cards.show(camera, Cards.PORTRAIT);
        assertEquals("张三", result().getString("name"));

        // the managers keep their pause: custom views stop it for the other tests
        bank.setView(new View(page.activity));
        bank.stopRecognize();
        manager.setView(new View(page.activity));
        manager.stopRecognize();
    }
}
