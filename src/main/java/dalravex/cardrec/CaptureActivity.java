/*
 * Sets up ScanActivity from the RecCardManager singleton with either the manager's custom view or
 * a default page. The default page adds an error line and an optional gallery entry. A progress
 * spinner is added in both modes. Preview frames are handed to PreviewCallback. onQuad receives
 * quad detection results: the first found quad stores its vertices and takes a picture, and the
 * capturing flag blocks further pictures until resume. Messages on the main-looper handler carry
 * the decoded picture. The picture is either shown in an edit view or recognised with QuadPhoto. A
 * card ends the page with SCAN_SUCCESS; a miss on the default page goes back to scanning. Timeout,
 * back and camera denial set other statuses and report through nativeOnDetected.
 */
package dalravex.cardrec;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dalravex.engine.ScanActivity;
import dalravex.exocrengine.CardInfo;

/**
 * The scan page for other cards: when quad detection finds a card in the preview it takes a
 * picture, shows it in the edit view (when isUseEdit()) and recognises it as the asked card type,
 * then reports through RecCardManager.
 */
public class CaptureActivity extends ScanActivity {

    /**
     * Opaque ARGB colour for the default page's scan frame.
     */
    private static final int FRAME_COLOR = 0xff1a6cc7;

    private final RecCardManager manager = RecCardManager.getInstance();
    /**
     * Package-visible; it is given this activity again before each picture.
     */
    final PictureCallback pictureCallback = new PictureCallback();
    private final PreviewCallback previewCallback = new PreviewCallback(this);
    /**
     * The handler runs on the main looper, so onDecoded and everything it starts run on the UI
     * thread, whichever thread sends the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onDecoded(msg);
        }
    };
    private TextView errorView;
    private ProgressBar progressBar;
    private View editView;
    /** A picture is being taken or handled: frames start no other */
    private boolean capturing;
    /**
     * The last decoded picture. It is non-null while the picture is being edited or recognised,
     * which makes later failure messages ignored until resume clears it.
     */
    private Bitmap picture;

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSecure(manager.isScreenFlagSecure());
        if (manager.isCustom()) {
            showCustomView(manager.getCustomView());
        } else {
            showDefaultPage(manager.getMargin(), FRAME_COLOR, null, manager.isShowLogo(), false,
                    manager.isHasBackIcon() ? manager.getBackIcon() : null,
                    manager.isHasFlashIcon() ? manager.getFlashIcon() : null,
                    manager.isHasFlashIcon() ? manager.getFlashOnIcon() : null, null);
            // The flash button is shown only when the manager's auto-flash option is on.
            flashView.setVisibility(manager.isAutoFlash() ? View.VISIBLE : View.GONE);
            if (manager.isShowTip()) {
                tipView.setText(manager.getTipText());
                tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.getTipTextSize());
                tipView.setTextColor(manager.getTipTextColor());
                ((FrameLayout.LayoutParams) tipView.getLayoutParams()).topMargin = manager.getTipMarginTop();
            } else {
                tipView.setVisibility(View.GONE);
            }
            errorView = new TextView(this);
            errorView.setTextColor(0xffff0000);
            errorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.getErrorTextSize());
            // -2 is WRAP_CONTENT for both sides; the error text sits centred over the preview.
            root.addView(errorView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            if (manager.isShowPhoto()) {
                addPhotoEntry();
            }
        }
        // The spinner is added in both modes after the page views, so it draws above them.
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        timeOut = manager.isUseTimeOut() ? manager.getTimeOut() : 0;
        // Registers this page with the manager; onDestroy clears it again.
        manager.setmContext(this);
    }

    /** The gallery entry, drawn by Photo */
    private void addPhotoEntry() {
        // 64 dp in pixels, for example 192 px at density 3. The entry sits half its size above the
        // bottom edge.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        Photo photo = new Photo(size, size);
        View entry = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                // The origin is moved to the view's centre before Photo draws.
                canvas.translate(getWidth() / 2f, getHeight() / 2f);
                photo.draw(canvas, getContext());
            }
        };
        entry.setContentDescription("相册");
        entry.setOnClickListener(v -> openPhoto());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = size / 2;
        root.addView(entry, params);
    }

    @Override
    protected boolean isPaused() {
        // Only custom mode can pause scanning.
        return manager.isCustom() && manager.isPause();
    }

    @Override
    protected void onFrame(byte[] data, Camera camera) {
        previewCallback.onPreviewFrame(data, camera);
    }

    /** The outcome of quad detection on the last frame */
    void onQuad(boolean found, double[] vertex, int[] errors) {
        // In custom mode, the manager draws the quad and gets all five error flags together with
        // the screen orientation. The default page shows one text: errors[2] takes the area text
        // before errors[3] the point text and errors[4] the angle text. When all three are zero,
        // the text is cleared.
        if (manager.isCustom()) {
            if (found) {
                // vertex holds four corners as x,y pairs at indices (0,1), (2,3), (4,5) and (6,7).
                manager.customDrawRect(new PointF((float) vertex[0], (float) vertex[1]), new PointF((float) vertex[2], (float) vertex[3]),
                        new PointF((float) vertex[4], (float) vertex[5]), new PointF((float) vertex[6], (float) vertex[7]));
            }
            manager.imageOnError(errors[0] != 0, errors[1] != 0, errors[2] != 0, errors[3] != 0, errors[4] != 0,
                    getResources().getConfiguration().orientation);
        } else {
            errorView.setText(errors[2] != 0 ? manager.getAreaErrorText()
                    : errors[3] != 0 ? manager.getPointErrorText()
                    : errors[4] != 0 ? manager.getAngleErrorText() : "");
        }
        // Only a found quad while nothing is being captured takes a picture. The vertices are
        // stored first, so the edit view can outline them later.
        if (found && !capturing) {
            manager.setVertex(vertex);
            takePicture();
        }
    }

    private void takePicture() {
        // Without a camera nothing happens and capturing stays false, so a later quad can try
        // again.
        if (camera == null) return;
        // Set before takePicture, so frames that arrive in the meantime start no second picture.
        capturing = true;
        progressBar.setVisibility(View.VISIBLE);
        pictureCallback.SetActivity(this);
        // Only the JPEG callback is given; the shutter, raw and postview callbacks are null.
        camera.takePicture(null, null, null, pictureCallback);
    }

    void stopPb() {
        progressBar.setVisibility(View.GONE);
    }

    private void onDecoded(Message msg) {
        // Message ids are resource ids looked up by name, so the sender must use the same names.
        if (msg.what == ViewUtil.getResourseIdByName("id", "dalravex_msg_decode_succeeded")) {
            picture = (Bitmap) msg.obj;
            if (camera != null) {
                // The preview is stopped so no frames are handled while the picture is used;
                // resume starts it again.
                camera.stopPreview();
            }
            // The edit step happens only on the default page, and only when isUseEdit is set.
            if (!manager.isCustom() && manager.isUseEdit()) {
                showEdit(picture);
            } else {
                recognize(picture);
            }
        } else if (msg.what == ViewUtil.getResourseIdByName("id", "dalravex_msg_decode_failed") && picture == null) {
            resume();
        }
    }

    /** The picture with the detected card outlined, and a button that recognises it */
    private void showEdit(Bitmap bitmap) {
        FrameLayout edit = new FrameLayout(this);
        edit.setBackgroundColor(manager.getEditActFrameColor());
        // A 4 dp border in the manager's frame colour around the picture.
        int border = (int) (4 * getResources().getDisplayMetrics().density);
        edit.setPadding(border, border, border, border);
        ImageView image = new ImageView(this);
        // FIT_XY stretches the picture to the whole view, so frame coordinates map linearly to
        // view coordinates, as the outline below assumes.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageBitmap(bitmap);
        edit.addView(image);
        FloatDrawable outline = new FloatDrawable(this);
        edit.addView(new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                // FloatDrawable takes each corner as (y from the top, x from the right)
                double[] corners = manager.getVertex();
                double[] quad = new double[8];
                for (int i = 0; i < 8; i += 2) {
                    // The vertices are read again on every draw. For example, with a 1280x720
                    // frame and a 720x1280 view, the corner (640, 360) becomes y = 360*1280/720 =
                    // 640 and x = 720 - 640*720/1280 = 360.
                    quad[i] = corners[i + 1] * getHeight() / frameHeight;
                    quad[i + 1] = getWidth() - corners[i] * getWidth() / frameWidth;
                }
                outline.setVertex(quad);
                // The crop rectangle is the whole view.
                outline.setCropViewRectF(new RectF(0, 0, getWidth(), getHeight()));
                outline.draw(canvas);
            }
        });
        Button confirm = new Button(this);
        confirm.setText("确定");
        confirm.setOnClickListener(v -> recognize(bitmap));
        edit.addView(confirm, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        editView = edit;
        // Added last, so it covers the preview and the spinner until resume removes it.
        root.addView(edit);
    }

    private void recognize(Bitmap bitmap) {
        // Runs on the main thread. null means no card of the requested type was found.
        CardInfo cardInfo = QuadPhoto.photoRec(bitmap, manager.getmCardType());
        if (cardInfo != null) {
            // Status and result are stored before reporting, so the manager's callback can read
            // them.
            manager.setStatus(Status.SCAN_SUCCESS);
            manager.setResult(cardInfo);
            if (manager.isCustom()) {
                manager.customNativeOnDetected(true);
            } else {
                end();
            }
        } else if (manager.isCustom()) {
            // After a miss in custom mode, capture state and the stopped preview stay as they are
            // until onControl receives message 1004.
            manager.customNativeOnDetected(false);
        } else {
            resume();
        }
    }

    /** Back to scanning after a picture that gave no card */
    private void resume() {
        // Clearing these lets the next found quad take a picture again.
        capturing = false;
        picture = null;
        if (editView != null) {
            root.removeView(editView);
            editView = null;
        }
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    protected void onControl(Message msg) {
        // Message 1004 resumes scanning before the base class handles the message.
        if (msg.what == 1004) {
            resume();
        }
        super.onControl(msg);
    }

    /** Closes the page and reports the status set. */
    private void end() {
        // The page finishes, then the manager reports the stored status and result.
        finish();
        manager.nativeOnDetected();
    }

    @Override
    protected void onTimeOut() {
        // With isTimeOutTakePhoto set, a timeout takes a picture and follows the normal decode
        // path instead of failing.
        if (manager.isTimeOutTakePhoto()) {
            takePicture();
        } else if (manager.isCustom()) {
            manager.onTimeOut(lastFrameBitmap());
        } else {
            // On the default page, a timeout fails with the last frame as the failed bitmap.
            manager.setFailedBitmap(lastFrameBitmap());
            manager.setStatus(Status.SCAN_FAILED);
            end();
        }
    }

    @Override
    public void onBackPressed() {
        manager.setStatus(Status.SCAN_CANCEL);
        manager.onBack();
        end();
    }

    @Override
    protected void onCameraDenied() {
        // There is no image to report. The result is sent without calling finish, unlike end.
        manager.setFailedBitmap(null);
        manager.setStatus(Status.SCAN_FAILED);
        manager.nativeOnDetected();
    }

    @Override
    protected void onPhoto(Intent data) {
        // The result intent is handed to a new QuadPhoto bound to this page.
        new QuadPhoto(this).photoRec(data);
    }

    @Override
    protected void onLight(float lux) {
        manager.onLightChanged(lux);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the manager's reference to this destroyed page.
        manager.setmContext(null);
    }
}
