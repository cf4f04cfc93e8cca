/*
 * Runs a camera preview for a scan page and routes its frames to the subclass. surfaceCreated
 * opens the camera with this class as the preview callback, and each frame's bytes and size are
 * stored first. The frame then goes to onFrame unless isPaused returns true. A subclass sets
 * autoFlash and timeOut and must call showDefaultPage or showCustomView after super.onCreate,
 * because root is only built there. One timeout runnable on a main-thread handler is armed when
 * the preview starts, re-armed on continue and cancelled on pause. The handler's pending work, the
 * light sensor listener and the camera are all released in onDestroy.
 */
package dalravex.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

/**
 * What the SDK's scan pages share: the camera preview, whose frames go to onFrame; the torch, the
 * light sensor, the timeout and the gallery pick; the control messages of getmHandler() (1002
 * stop, 1003/1007 flash, 1004 continue, 1005 pause, 1006 gallery); and the default page over the
 * preview (frame, tip, logo, back, flash and photo icons) or the caller's custom view.
 */
public abstract class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, SensorEventListener {

    /**
     * Request code for the gallery pick; onActivityResult only handles results that carry this
     * code.
     */
    private static final int REQUEST_PHOTO = 0x1006;
    /** Below this many lux the torch goes on by itself when autoFlash is set */
    private static final float DARK_LUX = 10;

    /**
     * Null until surfaceCreated opens it and again after releaseCamera, so every user of it checks
     * for null first.
     */
    protected Camera camera;
    protected FrameLayout root;
    protected TextView tipView;
    protected ImageView flashView;
    protected ScanView scanView;
    /**
     * When set, the torch is switched on once the ambient light drops below DARK_LUX; the code
     * never switches it off by itself.
     */
    protected boolean autoFlash;
    /**
     * Delay in milliseconds given to postDelayed; zero or a negative value turns the timeout off.
     */
    protected long timeOut;
    /**
     * The newest preview buffer, stored even while recognition is paused; lastFrameBitmap reads
     * it.
     */
    private byte[] lastFrame;
    /** The preview frame's size, set before onFrame */
    protected int frameWidth;
    protected int frameHeight;
    /**
     * Mirrors the last successful setFlash call; the flash icon toggles from it, and it stops
     * auto-flash from firing on every sensor event.
     */
    private boolean flashOn;
    private Bitmap flashIcon;
    private Bitmap flashOnIcon;
    private SensorManager sensorManager;
    /**
     * A single Runnable instance, so that removeCallbacks cancels exactly the pending timeout and
     * nothing else.
     */
    private final Runnable timeOutTask = this::onTimeOut;
    /**
     * Bound to the main looper, so a message sent from any thread runs onControl on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onControl(msg);
        }
    };

    /**
     * Lets outside code send the control codes that onControl handles.
     */
    public Handler getmHandler() {
        return mHandler;
    }

    /** A frame while recognition is not paused. */
    protected abstract void onFrame(byte[] data, Camera camera);

    /**
     * Checked once per frame, after the frame has been stored and before onFrame.
     */
    protected abstract boolean isPaused();

    /**
     * Runs on the main thread once timeOut milliseconds pass without a restart or a pause.
     */
    protected abstract void onTimeOut();

    /**
     * Called when the camera cannot be opened or started; the activity finishes right after this
     * returns.
     */
    protected abstract void onCameraDenied();

    /**
     * Only called for the gallery request when it returns RESULT_OK with non-null data.
     */
    protected abstract void onPhoto(Intent data);

    /**
     * Hook for every light reading; it runs after the auto-flash check.
     */
    protected void onLight(float lux) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The surface view is the first child of root, so every view added later draws over the
        // preview.
        root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);
        setContentView(root);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // Devices without a light sensor register no listener, so on them autoFlash never takes
        // effect.
        if (light != null) {
            sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Only adds FLAG_SECURE; passing false does not clear a flag that is already set.
     */
    protected void setSecure(boolean secure) {
        if (secure) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /** The caller's view over the preview, in place of the default page. */
    protected void showCustomView(View view) {
        // A view can have only one parent, and addView throws if it already has one, so the view
        // is detached from its old parent first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        root.addView(view);
    }

    /**
     * The default page; a null icon takes the SDK's placeholder drawable.
     */
    protected void showDefaultPage(int margin, int frameColor, Bitmap scanLine, boolean showLogo, boolean showPhoto,
                                   Bitmap back, Bitmap flash, Bitmap flashLit, Bitmap photo) {
        // The order of addView calls sets the stacking: the scan overlay sits above the preview,
        // and the tip, logo and icons sit above the overlay.
        scanView = new ScanView(this, margin, frameColor, scanLine);
        root.addView(scanView);
        tipView = new TextView(this);
        root.addView(tipView, params(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0));
        ((FrameLayout.LayoutParams) tipView.getLayoutParams()).topMargin = dp(72);
        if (showLogo) {
            ImageView logo = new ImageView(this);
            logo.setImageBitmap(placeholder("dalravex_logo"));
            root.addView(logo, params(Gravity.BOTTOM | Gravity.END, 48));
        }
        ImageView backView = icon(back != null ? back : placeholder("dalravex_back"), Gravity.TOP | Gravity.START, "返回");
        // Goes through onBackPressed, so the subclass's override decides what going back reports.
        backView.setOnClickListener(v -> onBackPressed());
        // Both flash bitmaps are kept so that setFlash can swap between them.
        flashIcon = flash != null ? flash : placeholder("dalravex_flash");
        flashOnIcon = flashLit != null ? flashLit : placeholder("dalravex_flash_on");
        flashView = icon(flashIcon, Gravity.TOP | Gravity.END, "闪光灯");
        // Toggles from flashOn; when there is no camera, setFlash does nothing and the icon does
        // not change.
        flashView.setOnClickListener(v -> setFlash(!flashOn));
        // The photo icon is only added when showPhoto is true; otherwise the gallery can only be
        // opened with control code 1006.
        if (showPhoto) {
            ImageView photoView = icon(photo != null ? photo : placeholder("dalravex_view_quadphoto"), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, "相册");
            photoView.setOnClickListener(v -> openPhoto());
        }
    }

    /**
     * Adds a 48dp square image with 16dp margins to root at the given corner or edge.
     */
    private ImageView icon(Bitmap bitmap, int gravity, String description) {
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap);
        view.setContentDescription(description);
        root.addView(view, params(gravity, 48));
        return view;
    }

    private FrameLayout.LayoutParams params(int gravity, int size) {
        // A size of 0 gives wrap-content on both axes; otherwise the view is a square of size dp,
        // for example 48 at density 2.0 becomes 96 px.
        int px = size > 0 ? dp(size) : ViewGroup.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px, px, gravity);
        params.setMargins(dp(16), dp(16), dp(16), dp(16));
        return params;
    }

    private int dp(int value) {
        // The cast truncates toward zero, for example 72 at density 1.5 becomes 108 and 16 at
        // density 1.33 becomes 21.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private Bitmap placeholder(String name) {
        // Looks up the drawable by name in the host app's package, so the resource must be bundled
        // there.
        return BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(name, "drawable", getPackageName()));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Any failure while opening, attaching or starting the camera, including a denied
        // permission, takes the catch path.
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            onCameraDenied();
            // The return skips restartTimeOut, so a page without a camera never times out.
            finish();
            return;
        }
        // The timeout only starts counting once the preview is actually running.
        restartTimeOut();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is given up whenever the surface goes away; the next surfaceCreated opens it
        // again.
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame and its size are stored before the pause check, so lastFrameBitmap always has
        // the latest frame.
        lastFrame = data;
        frameWidth = size.width;
        frameHeight = size.height;
        if (!isPaused()) {
            onFrame(data, camera);
        }
    }

    /** The last preview frame's luminance as a bitmap, or null before the first frame. */
    protected Bitmap lastFrameBitmap() {
        if (lastFrame == null) return null;
        // With the default NV21 preview format, the first width times height bytes are the
        // luminance plane.
        int[] pixels = new int[frameWidth * frameHeight];
        for (int i = 0; i < pixels.length; i++) {
            // The mask turns the signed byte into 0 to 255, for example -1 becomes 255.
            int l = lastFrame[i] & 0xff;
            // Copies luminance into R, G and B at full alpha, for example 128 gives the gray pixel
            // 0xff808080.
            pixels[i] = 0xff000000 | l << 16 | l << 8 | l;
        }
        return Bitmap.createBitmap(pixels, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
    }

    protected void restartTimeOut() {
        // The pending timeout is cancelled before a new one is posted, so at most one is ever
        // pending.
        mHandler.removeCallbacks(timeOutTask);
        if (timeOut > 0) {
            mHandler.postDelayed(timeOutTask, timeOut);
        }
    }

    protected void onControl(Message msg) {
        // For codes 1003, 1007 and 1005, msg.obj must be a Boolean; unknown codes are ignored.
        switch (msg.what) {
            case 1002:
                finish();
                break;
            case 1003:
            case 1007:
                setFlash((Boolean) msg.obj);
                break;
            case 1004:
                // Continue restarts a preview that pause may have stopped, then re-arms the
                // timeout.
                if (camera != null) {
                    camera.startPreview();
                }
                restartTimeOut();
                break;
            case 1005:
                // Pause always cancels the timeout; it stops the preview only when obj is true,
                // otherwise frames keep arriving and the subclass's isPaused decides.
                mHandler.removeCallbacks(timeOutTask);
                if ((Boolean) msg.obj && camera != null) {
                    camera.stopPreview();
                }
                break;
            case 1006:
                openPhoto();
                break;
        }
    }

    protected void setFlash(boolean on) {
        // Without a camera, neither the torch nor flashOn nor the icon changes.
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        flashOn = on;
        if (flashView != null) {
            flashView.setImageBitmap(on ? flashOnIcon : flashIcon);
        }
    }

    protected void openPhoto() {
        // The picked image comes back through onActivityResult under REQUEST_PHOTO.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null) {
            onPhoto(data);
        }
    }

    /** The picked image, or null when it cannot be read. */
    protected Bitmap decodePhoto(Intent data) {
        // try-with-resources closes the stream. Any exception, such as a missing or unreadable
        // URI, gives null, and decodeStream also returns null for data that is not an image.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For a TYPE_LIGHT sensor, values[0] is the ambient light in lux.
        float lux = event.values[0];
        // This only turns the torch on. If there is no camera yet, flashOn stays false and the
        // next reading tries again.
        if (autoFlash && !flashOn && lux < DARK_LUX) {
            setFlash(true);
        }
        onLight(lux);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed first so no late reading calls setFlash, then every pending
        // handler message, including the timeout, is dropped before the camera is freed.
        sensorManager.unregisterListener(this);
        mHandler.removeCallbacksAndMessages(null);
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping the preview so that no frame reaches a
            // camera being released. Setting the field to null makes a second call, from
            // surfaceDestroyed and then onDestroy, do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The default page's overlay: the preview dimmed outside the scan frame, the frame, an
     * optional laser line across its middle and the scan line moving down it.
     */
    public static class ScanView extends View {

        /**
         * Width percentage that getFrame doubles to find the inset on each side.
         */
        private final int margin;
        private final int frameColor;
        private final Bitmap scanLine;
        private final Paint paint = new Paint();
        /**
         * 0, the default, means no laser line is drawn.
         */
        private int laserColor;

        public ScanView(Context context, int margin, int frameColor, Bitmap scanLine) {
            super(context);
            this.margin = margin;
            this.frameColor = frameColor;
            this.scanLine = scanLine;
        }

        public void setLaserColor(int laserColor) {
            this.laserColor = laserColor;
        }

        /** The scan frame: margin percent of the width on each side, card-shaped. */
        private Rect getFrame() {
            // For example, width 1080, height 1920 and margin 5 give side 108, width 864 and
            // height 864*54/86 = 542, and then top (1920-542)/2 = 689.
            int side = getWidth() * margin * 2 / 100;
            int width = getWidth() - 2 * side;
            // Keeps an 86:54 width-to-height ratio, the shape of a standard card.
            int height = width * 54 / 86;
            int top = (getHeight() - height) / 2;
            return new Rect(side, top, side + width, top + height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect frame = getFrame();
            paint.setStyle(Paint.Style.FILL);
            // Translucent black; the four rectangles cover the whole view except the frame,
            // without overlapping.
            paint.setColor(0x60000000);
            canvas.drawRect(0, 0, getWidth(), frame.top, paint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(frameColor);
            canvas.drawRect(frame, paint);
            if (laserColor != 0) {
                paint.setColor(laserColor);
                canvas.drawLine(frame.left, frame.centerY(), frame.right, frame.centerY(), paint);
            }
            if (scanLine != null) {
                // The line sweeps down once every 2000 ms, for example 1000 ms into a cycle with
                // frame height 542 puts it at top+271. Multiplying before dividing, in long
                // arithmetic, keeps the precision.
                int y = frame.top + (int) (System.currentTimeMillis() % 2000 * frame.height() / 2000);
                // The bitmap is stretched to the frame's width and keeps its own height.
                canvas.drawBitmap(scanLine, null, new Rect(frame.left, y, frame.right, y + scanLine.getHeight()), null);
                // Redraws every 30 ms only while there is a scan line; without one the overlay
                // stays static.
                postInvalidateDelayed(30);
            }
        }
    }
}
