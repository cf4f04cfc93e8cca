/*
 * Scans one side of an ID card. onCreate reads every setting from the IDCardManager singleton,
 * builds the default or custom page and registers itself as the manager's context. Each unpaused
 * frame goes to native recognition, which fills a shared buffer with result text; that text is
 * parsed through CardInfo into an EXIDCardResult. A card of the wrong side updates the tip and
 * scanning goes on. A match stores the result and status, then either closes the page and reports
 * it (default page) or holds frames until a continue message (custom view). Timeout, back, camera
 * denial and gallery picks also set a status before reporting.
 */
package dalravex.idcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;

import dalravex.engine.ScanActivity;
import dalravex.exocrengine.CardInfo;
import dalravex.exocrengine.DALRAVEXEngine;
import dalravex.exocrengine.EXIDCardResult;

/**
 * The ID card scan page: reads preview frames until a card of the asked side (extra "isFont") is
 * found, then reports through IDCardManager.
 */
public class CaptureActivity extends ScanActivity {

    private static final String TAG = "IDCardCapture";

    private final IDCardManager manager = IDCardManager.getInstance();
    /**
     * Reused on every frame for the engine's result text, passed together with its length;
     * IDPhoto.text reads the text back out of it.
     */
    private final byte[] buffer = new byte[8000];
    /**
     * The side being asked for: true expects type 1. It is refreshed from the manager on every
     * continue.
     */
    private boolean isFront;
    /** A custom view's card was reported: frames wait for continue */
    private boolean detected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSecure(manager.isScreenFlagSecure());
        // The intent extra takes priority; without it, the manager's current side is used.
        isFront = getIntent().getBooleanExtra("isFont", manager.isFront());
        autoFlash = manager.isAutoFlash();
        // A timeout of 0 makes ScanActivity.restartTimeOut post nothing.
        timeOut = manager.isUseTimeOut() ? manager.getTimeOut() : 0;
        // With a custom view, tipView stays null; showTip checks for that.
        if (manager.isCustom()) {
            showCustomView(manager.getView());
        } else {
            showDefaultPage(manager.getMargin(), manager.getScanFrameColor(),
                    manager.isHasScanLine() ? manager.getScanLine() : null,
                    manager.isShowLogo(), manager.isShowPhoto(),
                    manager.isHasBackIcon() ? manager.getBackIcon() : null,
                    manager.isHasFlashIcon() ? manager.getFlashIcon() : null,
                    manager.isHasFlashIcon() ? manager.getFlashOnIcon() : null,
                    manager.isHasPhotoIcon() ? manager.getPhotoIcon() : null);
            // The manager's size is applied in pixels, not sp.
            tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.getTipTextSize());
            showTip(false);
        }
        // Cleared in onDestroy, so the manager only holds this page while it is alive.
        manager.setmContext(this);
    }

    private void showTip(boolean wrongSide) {
        if (tipView == null) return;
        if (wrongSide) {
            tipView.setText(isFront ? manager.getTipFrontErrorText() : manager.getTipBackErrorText());
            tipView.setTextColor(manager.getTipErrorColor());
        } else {
            tipView.setText(isFront ? manager.getTipFrontRightText() : manager.getTipBackRightText());
            tipView.setTextColor(manager.getTipRightColor());
        }
    }

    @Override
    protected boolean isPaused() {
        // && binds tighter than ||, so this reads (custom and paused) or detected; detected is
        // only set in custom mode.
        return manager.isCustom() && manager.isPause() || detected;
    }

    @Override
    protected void onFrame(byte[] data, Camera camera) {
        // A null region means no card in this frame, and the next frame simply tries again. The
        // 16-int array is a scratch output that is not read afterwards.
        Bitmap region = DALRAVEXEngine.nativeRecoIDCardRawdat(data, frameWidth, frameHeight, buffer, buffer.length, new int[16]);
        if (region == null) {
            return;
        }
        CardInfo cardInfo = new CardInfo();
        // The card region serves as both the display image and the card image.
        cardInfo.parseRecoResult(IDPhoto.text(buffer), region, region);
        EXIDCardResult result = EXIDCardResult.decode(cardInfo);
        if (manager.isUseLog()) {
            Log.i(TAG, "side " + result.type + ", asked front " + isFront);
        }
        // Type 1 counts as front and anything else as back. For example, a type 2 result when
        // front is asked reports the wrong side, while a type 0 result when back is asked is
        // accepted.
        if ((result.type == 1) != isFront) {
            showTip(true);
            // Scanning continues after a wrong side; only the tip and the manager's callback mark
            // it.
            manager.onRecoErrorWithWrongSide();
            return;
        }
        showTip(false);
        // The result and status must be set first, because onCardDectected reports whatever status
        // is set at that moment.
        manager.setResult(result);
        manager.setStatus(IDCardManager.IDCallBack.CARD_CODE_SUCCESS);
        if (manager.isCustom()) {
            // Stops frames through isPaused until control code 1004 clears the flag.
            detected = true;
            manager.onCardDectectedCustom(true);
        } else {
            end();
        }
    }

    @Override
    protected void onControl(Message msg) {
        if (msg.what == 1004) {
            // On continue, the side is read again from the manager so the caller can switch sides
            // between scans. super then restarts the preview and the timer.
            detected = false;
            isFront = manager.isFront();
            showTip(false);
        }
        super.onControl(msg);
    }

    /** Closes the page and reports the status set. */
    private void end() {
        // The page is finished before the manager reports the result.
        finish();
        manager.onCardDectected();
    }

    @Override
    protected void onTimeOut() {
        // A custom view only gets notified and the page stays open; the default page reports
        // TIMEOUT and closes.
        if (manager.isCustom()) {
            manager.onTimeOut();
        } else {
            manager.setStatus(IDCardManager.IDCallBack.CARD_CODE_TIMEOUT);
            end();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancel is set before onBack, so the status is already in place when end reports.
        manager.setStatus(IDCardManager.IDCallBack.CARD_CODE_CANCEL);
        manager.onBack();
        end();
    }

    @Override
    protected void onCameraDenied() {
        // No end call here, because ScanActivity finishes the page right after this returns.
        manager.setStatus(IDCardManager.IDCallBack.CARD_CODE_FAIL);
        manager.onCardDectected();
    }

    @Override
    protected void onPhoto(Intent data) {
        Bitmap photo = decodePhoto(data);
        // If the photo cannot be decoded, recognition is skipped and the pick counts as failed.
        EXIDCardResult result = photo == null ? null : new IDPhoto().photoRec(photo);
        if (result == null) {
            EXIDCardResult failed = new EXIDCardResult();
            // A failed result still carries the picked photo, which may be null, so the caller can
            // show it.
            failed.stdCardIm = photo;
            manager.setResult(failed);
            manager.setStatus(IDCardManager.IDCallBack.CARD_CODE_FAIL);
        } else {
            manager.setResult(result);
            manager.setStatus(IDCardManager.IDCallBack.CARD_CODE_SUCCESS);
        }
        if (manager.isCustom()) {
            // A custom view is told whether recognition succeeded, and the page stays open.
            manager.onCardDectectedCustom(result != null);
        } else {
            end();
        }
    }

    @Override
    protected void onLight(float lux) {
        // Each light reading goes to the manager, after ScanActivity's auto-flash check.
        manager.onLightChanged(lux);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager drops its reference to this page once it is destroyed.
        manager.setmContext(null);
    }
}
