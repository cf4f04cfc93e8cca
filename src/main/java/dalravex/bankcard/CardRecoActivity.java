/*
 * Sets up ScanActivity from the BankManager singleton: orientation lock, flash, timeout, and
 * either a custom view or the default page. It then registers itself with the manager. Card
 * numbers come either from preview frames in onFrame or from a gallery photo in onPhoto. Each
 * outcome stores an EXBankCardInfo and a status in the manager. A custom view is told through
 * callBackDataCustom or onTimeOut and the page stays open; otherwise callBackData reports, usually
 * after finish. The statuses used are 0 for a number read, 1 for back, -1 for camera denied or no
 * number in a photo, and -2 for timeout.
 */
package dalravex.bankcard;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import dalravex.engine.ScanActivity;

/**
 * The bank card scan page: reads preview frames until a card number is found, then reports
 * through BankManager.
 */
public class CardRecoActivity extends ScanActivity {

    private static final String TAG = "CardRecoActivity";

    private final BankManager manager = BankManager.getInstance();
    /**
     * Output buffer for the native recogniser's number text, reused for every frame.
     * BankPhoto.text reads it up to the first zero byte.
     */
    private final byte[] buffer = new byte[1024];
    /**
     * The last rotation reported to the manager, as a BankManager.ORIENTATION_* code.
     */
    private int orientation;
    private View customView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switch (manager.getSupportOrientation()) {
            case onlyPortrait:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case onlyLandscapeLeft:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }
        // autoFlash and timeOut are inherited ScanActivity fields. With timeouts turned off in the
        // manager, timeOut is 0.
        autoFlash = manager.isAutoFlash();
        timeOut = manager.isUseTimeOut() ? manager.getTimeOut() : 0;
        if (manager.isUseView()) {
            customView = manager.getView();
            showCustomView(customView);
            // The status bar options apply only with a custom view. Hidden means full screen.
            // Shown and not in light mode sets the light-status-bar flag, which draws dark icons.
            if (!manager.isShowStatusBar()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else if (!manager.isStatusLightMode()) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            // The back, flash and photo icons are passed only when the manager enables them, and
            // null otherwise.
            showDefaultPage(10, manager.getScanFrameColor(), null, manager.getLogo(), manager.isShowPhoto(),
                    manager.isHasBackIcon() ? manager.getBackIcon() : null,
                    manager.isHasFlashIcon() ? manager.getFlashIcon() : null,
                    manager.isHasFlashIcon() ? manager.getFlashOnIcon() : null,
                    manager.isHasPhotoIcon() ? manager.getPhotoIcon() : null);
            scanView.setLaserColor(manager.getLaserColor());
            tipView.setText(manager.getScanTipText());
            tipView.setTextColor(manager.getScanTipColor());
        }
        // The starting rotation is sent to the manager before the manager is given this activity.
        orientation = orientation();
        manager.invalideView(orientation);
        manager.setActivity(this);
    }

    /** The display's rotation as a BankManager.ORIENTATION_* code */
    private int orientation() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return BankManager.ORIENTATION_LANDSCAPE_LEFT;
            case Surface.ROTATION_180:
                return BankManager.ORIENTATION_PORTRAIT_UPSIDE_DOWN;
            case Surface.ROTATION_270:
                return BankManager.ORIENTATION_LANDSCAPE_RIGHT;
            default:
                return BankManager.ORIENTATION_PORTRAIT;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The manager is told only when the rotation code really changes. A configuration change
        // at the same rotation does nothing.
        if (orientation != orientation()) {
            orientation = orientation();
            manager.invalideView(orientation);
        }
    }

    @Override
    protected boolean isPaused() {
        // Only a custom view can pause scanning; the default page ignores the manager's pause
        // flag.
        return customView != null && manager.isPause();
    }

    @Override
    protected void onFrame(byte[] data, Camera camera) {
        // Returns the card's region, or null when no card is found, and writes the number text
        // into buffer. The search is limited to the scan rectangle.
        Bitmap card = EXBankCardReco.nativeRecoNV21(data, frameWidth, frameHeight, scanRect(), buffer, buffer.length);
        if (card == null) {
            return;
        }
        EXBankCardInfo info = new EXBankCardInfo();
        info.strNumbers = BankPhoto.text(buffer);
        info.bitmap = card;
        info.fullImage = lastFrameBitmap();
        if (manager.isUseLog()) {
            Log.i(TAG, "number " + info.strNumbers);
        }
        manager.setCardInfo(info);
        // A custom view gets the result and the page stays open; nothing here finishes it.
        if (manager.isUseView()) {
            manager.callBackDataCustom(true);
            return;
        }
        manager.setStatus(0);
        // With getFilt, success is reported and the page stays open; otherwise the page finishes
        // first and then reports.
        if (manager.getFilt()) {
            manager.callBackData();
        } else {
            end();
        }
    }

    /** The custom view's scan rectangle in frame pixels, else the whole frame: left, top, right, bottom */
    private int[] scanRect() {
        // The manager's rectangle is in custom-view pixels, so it is scaled to frame pixels on
        // each axis.
        Rect rect = customView != null ? manager.getRectByOrientation(orientation) : null;
        // A view that is not laid out yet has width 0 and gives no usable scale, so the whole
        // frame is used.
        if (rect == null || customView.getWidth() == 0) {
            return new int[]{0, 0, frameWidth, frameHeight};
        }
        // For example, a 1280x720 frame under a 640x360 view gives sx = sy = 2, so the rect (100,
        // 50, 540, 310) becomes (200, 100, 1080, 620). The edges are then clamped to the frame.
        float sx = (float) frameWidth / customView.getWidth(), sy = (float) frameHeight / customView.getHeight();
        return new int[]{Math.max(0, (int) (rect.left * sx)), Math.max(0, (int) (rect.top * sy)),
                Math.min(frameWidth, (int) (rect.right * sx)), Math.min(frameHeight, (int) (rect.bottom * sy))};
    }

    @Override
    protected void onControl(Message msg) {
        if (msg.what == 1005) {
            // For message 1005, the manager's isStopStream value is put in obj before the base
            // class handles the message.
            msg.obj = manager.isStopStream();
        }
        super.onControl(msg);
    }

    /** Closes the page and reports the status set. */
    private void end() {
        // finish comes before the report, so the callback runs while the page is already
        // finishing.
        finish();
        manager.callBackData();
    }

    @Override
    protected void onTimeOut() {
        if (manager.isUseView()) {
            // A custom view gets the last frame and decides what happens next; the page stays
            // open.
            manager.onTimeOut(lastFrameBitmap());
            return;
        }
        EXBankCardInfo info = new EXBankCardInfo();
        // Only the last frame is kept; strNumbers stays null.
        info.bitmap = lastFrameBitmap();
        manager.setCardInfo(info);
        manager.setStatus(-2);
        end();
    }

    @Override
    public void onBackPressed() {
        manager.setStatus(1);
        // The manager hears onBack before the result callback that end triggers.
        manager.onBack();
        end();
    }

    @Override
    protected void onCameraDenied() {
        EXBankCardInfo info = new EXBankCardInfo();
        manager.setCardInfo(info);
        manager.setStatus(-1);
        manager.callBackData();
    }

    @Override
    protected void onPhoto(Intent data) {
        Bitmap photo = decodePhoto(data);
        // A photo that can't be decoded gives an empty card, so strNumbers is null and the result
        // counts as a failure.
        EXBankCardInfo info = photo == null ? new EXBankCardInfo() : new BankPhoto(this).photoRec(photo);
        manager.setCardInfo(info);
        if (manager.isUseView()) {
            manager.callBackDataCustom(info.strNumbers != null);
            return;
        }
        // Status is 0 when a number was read and -1 otherwise.
        manager.setStatus(info.strNumbers != null ? 0 : -1);
        end();
    }

    @Override
    protected void onLight(float lux) {
        manager.onLightChanged(lux);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the manager's reference so it no longer points at this destroyed page.
        manager.setActivity(null);
    }
}
