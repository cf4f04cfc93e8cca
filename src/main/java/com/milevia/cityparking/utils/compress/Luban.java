/*
 * A builder collects the source (a file path or a content uri), the target folder, an optional
 * filter and a listener. launch runs compress on a new thread and posts the outcome to a
 * main-looper handler. compress writes a new file named after the current millisecond. When the
 * filter returns false it copies the raw bytes. Otherwise it decodes twice: once for the size, to
 * choose a power-of-two sample size, and once for the pixels. open reopens the source for every
 * pass.
 */
package com.milevia.cityparking.utils.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compresses one image off the main thread into the target folder: sampled down until its longer
 * side is at most MAX_SIDE, then written as JPEG. Images the filter refuses are copied unchanged.
 * The listener is called on the main thread.
 */
public class Luban {

    /**
     * Because the sample size only doubles, a large image ends with its longer side between half
     * this value and this value. Images of at most 1280 px are not sampled.
     */
    private static final int MAX_SIDE = 1280;
    /**
     * JPEG quality out of 100, used only for compressed output; copied images keep their original
     * bytes.
     */
    private static final int QUALITY = 60;

    public interface CompressionPredicate {
        boolean apply(String path);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Uri uri;
    private String path;
    private String targetDir;
    private CompressionPredicate filter;
    private OnCompressListener listener;

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    /**
     * @param path the file behind uri when there is one, else null
     */
    public Luban load(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
        return this;
    }

    public Luban setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public Luban filter(CompressionPredicate filter) {
        this.filter = filter;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        // Runs on the calling thread before the work starts. setCompressListener must have been
        // called, or this throws.
        listener.onStart();
        new Thread(() -> {
            try {
                File file = compress();
                handler.post(() -> listener.onSuccess(file));
            } catch (Exception e) {
                // Any exception, including a null bitmap from the second decode, reaches onError
                // with the source path, or an empty string when only a uri was given.
                handler.post(() -> listener.onError(e, path == null ? "" : path));
            }
        }).start();
    }

    private InputStream open() throws IOException {
        // A non-null path is used even when a uri is also set.
        return path != null ? new FileInputStream(path) : context.getContentResolver().openInputStream(uri);
    }

    private File compress() throws IOException {
        // The filter sees the full path, or only the last uri segment when there is no path.
        String name = path != null ? path : uri.getLastPathSegment();
        // targetDir must be an existing folder; otherwise FileOutputStream throws and onError is
        // called.
        File target = new File(targetDir, System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(target)) {
            if (filter != null && !filter.apply(name)) {
                try (InputStream in = open()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                return target;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the header and fills outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = open()) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int side = Math.max(options.outWidth, options.outHeight);
            // When BitmapFactory can't read the stream, both sizes are -1, so side is not
            // positive.
            if (side <= 0) throw new IOException("not an image: " + name);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (side / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
            Bitmap bitmap;
            try (InputStream in = open()) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            // Frees the pixel memory at once; the bitmap is not used after it is written.
            bitmap.recycle();
        }
        return target;
    }
}
