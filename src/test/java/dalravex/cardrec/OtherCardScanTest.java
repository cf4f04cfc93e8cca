/*
 * Robolectric tests of the other-card scan flow. Calling recognize on the singleton manager starts
 * CaptureActivity from the caller. The test builds that page from the started intent, opens its
 * camera, and feeds it preview frames and taken pictures. Callbacks append to events, whose order
 * the assertions check. Work the page posts to the main looper runs only when idle is called, and
 * the gallery test polls with sleeps until its events arrive.
 */
package dalravex.cardrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import dalravex.Cards;
import dalravex.engine.EngineManager;
import dalravex.exocrengine.CardInfo;
import dalravex.exocrengine.EXDRCardResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtherCardScanTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own caller activity and
     * events list, while the manager is shared.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecCardManager manager = RecCardManager.getInstance();
    private final List<Object> events = new ArrayList<>();
    private CaptureActivity scan;
    private Camera camera;

    private final DataCallBack callBack = new DataCallBack() {
        public void onRecSuccess(Status status, CardInfo cardInfo) { events.add(cardInfo); }
        public void onRecParticularSuccess(Status status, Parcelable cardsResult) { events.add(cardsResult); }
        public void onRecCanceled(Status status) { events.add(status); }
        public void onRecFailed(Status status, Bitmap bitmap) { events.add(status); }
        public void onCameraDenied() { events.add("denied"); }
    };

    @Before
    public void startEngine() {
        EngineManager.getInstance().initEngine(caller);
        // The manager keeps its view across tests, so it is cleared here; only the custom-view
        // test sets one.
        manager.setView(null);
    }

    private void openScanPage() throws Exception {
        // Takes the intent that recognize started on the caller, so it must follow a recognize
        // call; a second scan in the same test needs its own recognize first.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        scan = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        camera = Cards.openCamera(scan);
    }

    /** The camera hands the page's PictureCallback the picture it took */
    private void picture(String text) {
        // Passes the card as JPEG bytes straight to the page's callback, then idles so the page's
        // posted work runs.
        scan.pictureCallback.onPictureTaken(Cards.jpeg(Cards.card(text)), camera);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLicenceIsCapturedEditedAndReported() throws Exception {
        manager.recognize(callBack, caller, RecCardManager.cardType.DALRAVEXCardTypeDRCARD);
        openScanPage();
        // A frame with no card, then one with the licence, before the picture is taken.
        Cards.show(camera, null);
        Cards.show(camera, Cards.LICENCE);
        picture(Cards.LICENCE);
        // The default page waits after a picture until its confirm button is tapped; only then
        // does it finish and report.
        assertFalse(scan.isFinishing());
        Cards.tap(scan, "确定");
        assertTrue(scan.isFinishing());
        // Here the type's own result comes first and the common CardInfo second.
        assertEquals("C1", ((EXDRCardResult) events.get(0)).drivetype);
        assertEquals("李四", ((CardInfo) events.get(1)).getField("name"));
    }

    @Test
    public void backCancels() throws Exception {
        manager.recognize(callBack, caller, RecCardManager.cardType.DALRAVEXCardTypeDRCARD);
        openScanPage();
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
        // Back reports only SCAN_CANCEL, with no result.
        assertEquals(List.of(Status.SCAN_CANCEL), events);
    }

    @Test
    public void aGalleryPhotoOfAnIdCardIsReported() throws Exception {
        manager.recognize(callBack, caller, RecCardManager.cardType.DALRAVEXCardTypeIDCARD);
        openScanPage();
        // The album button starts a picker for a result; the test answers it with a file URI.
        Cards.tap(scan, "相册");
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Cards.file(Cards.card(Cards.PORTRAIT), scan.getCacheDir())));
        // Polls up to 100 times at 50 ms, idling each time, until both success events have
        // arrived.
        for (int i = 0; i < 100 && events.size() < 2; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("110101199001011234", ((CardInfo) events.get(1)).getField("cardnum"));
        assertTrue(scan.isFinishing());

        // a picked file that is no image is reported as failed
        manager.recognize(callBack, caller, RecCardManager.cardType.DALRAVEXCardTypeIDCARD);
        openScanPage();
        Cards.tap(scan, "相册");
        // Named .jpg but holds text, so the picked file gives no image and the scan is reported as
        // SCAN_FAILED, at index 2 of the same events list.
        File note = new File(scan.getCacheDir(), "note.jpg");
        Files.write(note.toPath(), "no image".getBytes());
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(note)));
        for (int i = 0; i < 100 && events.size() < 3; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(Status.SCAN_FAILED, events.get(2));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aCustomViewGetsCornersErrorsAndTheResult() throws Exception {
        ViewEvent viewEvent = new ViewEvent() {
            public void onDrawRect(PointF a, PointF b, PointF c, PointF d) { events.add("rect"); }
            public void imageOnErrorWithOrientation(ErrorType errorType, int orientation) { events.add(errorType); }
            public void onRecoTimeOut(Bitmap bitmap) { events.add("timeout"); }
            public void onLightChange(float lux) { events.add("light"); }
            public void onBack() { events.add("back"); }
            public void onCameraDenied() { events.add("denied"); }
            public void onRecoCompleted(Parcelable cardsResult) { events.add(cardsResult); }
            public void onRecoCompletedCommon(CardInfo cardInfo) { events.add(cardInfo); }
            public void refreshScanViewByRecoContinue() { events.add("continue"); }
            public void refreshScanViewByRecoPause() { events.add("pause"); }
        };
        // With a non-null View, the manager reports through the ViewEvent passed next, and no
        // confirm tap is needed.
        manager.setView(new View(caller));
        manager.recognize(viewEvent, caller, RecCardManager.cardType.DALRAVEXCardTypeDRCARD);
        openScanPage();
        Cards.show(camera, null);
        Cards.show(camera, Cards.LICENCE);
        // The empty frame gives IMAGE_AREA_ERROR; the licence frame gives its corners, then
        // IMAGE_NO_ERROR.
        assertEquals(List.of(ViewEvent.ErrorType.IMAGE_AREA_ERROR, "rect", ViewEvent.ErrorType.IMAGE_NO_ERROR), events);
        picture(Cards.LICENCE);
        // Index 3 holds onRecoCompleted's own result and index 4 the common CardInfo.
        assertEquals("李四", ((EXDRCardResult) events.get(3)).name);
        assertEquals("C1", ((CardInfo) events.get(4)).getField("drivetype"));
        // stopRecognize closes the page only once the main looper runs its posted work, hence the
        // idle before the check.
        manager.stopRecognize();
        idle();
        assertTrue(scan.isFinishing());
    }
}
