/*
 * Opens the default camera when the preview surface is created, shows its preview on that surface,
 * and runs ZXing on the luminance plane of each preview frame. The first frame that decodes
 * releases the camera, sets RESULT_OK with the text and finishes. Frames without a code are
 * dropped. The camera is released when the surface is destroyed. If opening or starting the
 * preview fails, a toast is shown and the page closes.
 */
package com.milevia.lib.scannner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.milevia.cityparking.R;

/**
 * QR scanner: decodes the camera's preview frames with ZXing and returns the first code's text
 * as the extra "resultText".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;
    /**
     * One reader serves every frame and is reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        SurfaceView surfaceView = findViewById(R.id.preview_view);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The no-argument open uses the first back-facing camera. A busy camera or a missing
            // permission throws here and lands in the catch below.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop covers the whole frame and is not mirrored. The default NV21 preview starts
        // with width*height luminance bytes, and those bytes are all this source reads.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The camera is released before the result is set, so no further frame can decode and
            // finish a second time.
            releaseCamera();
            setResult(RESULT_OK, new Intent().putExtra("resultText", result.getText()));
            finish();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one
        } finally {
            // Runs on success and on failure, so no state from this frame carries into the next
            // attempt.
            reader.reset();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first, so no frame arrives between stopping the preview and
            // releasing the camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
