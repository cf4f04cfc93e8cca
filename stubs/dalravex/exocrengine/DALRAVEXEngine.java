/*
 * Stand-in for the card-recognition SDK's native engine, which cannot be had here. It reads a
 * card's text from a QR code in the image with ZXing: that text is the engine's result, written
 * GBK and NUL-terminated into the caller's buffer, and the code's surroundings are the card's
 * region, handed back as a bitmap. No code (or a code of another card type), no result. The text
 * is CardInfo's format: "cardtype:<EXCARD_TYPE_*>" and the card's fields, one "key:value" a line.
 * Recognition answers only between nativeInit and nativeDone.
 */
package dalravex.exocrengine;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.Charset;

public class DALRAVEXEngine {

    public static final int EXCARD_TYPE_IDCARD = 1;
    public static final int EXCARD_TYPE_DRCARD = 2;
    public static final int EXCARD_TYPE_VECARD = 3;
    public static final int EXCARD_TYPE_IDCARD_TMP = 4;
    public static final int EXCARD_TYPE_HKIDCARD = 5;
    public static final int EXCARD_TYPE_GAJMLWNDTXZ00 = 6;
    public static final int EXCARD_TYPE_GAJMLWNDTXZ13 = 7;
    public static final int EXCARD_TYPE_TWJMLWNDTXZ15 = 8;
    public static final int EXCARD_TYPE_PASSPORT = 9;
    public static final int EXCARD_TYPE_VECARD_2RDPAGE = 10;
    public static final int EXCARD_TYPE_QYYYZZ3IN1 = 11;
    public static final int EXCARD_TYPE_BEIJINGTONG = 12;
    public static final int EXCARD_TYPE_IDCARD_FOREIGN = 13;
    public static final int EXCARD_TYPE_IDCARD_GANYAOTAI = 14;
    public static final int EXCARD_TYPE_IDCARD_AOMEN = 15;

    private static boolean initialized;

    public static int nativeInit(String dataPath) {
        initialized = true;
        return 0;
    }

    public static int nativeDone() {
        initialized = false;
        return 0;
    }

    public static int nativeSetExtractImageMode2(int mode, int margin) {
        return 0;
    }

    /** Fills vertex with the card's corners as x,y pairs: top-left, top-right, bottom-left, bottom-right. */
    public static int nativeDetectCardQuadStill(Bitmap bitmap, double[] vertex, int flag) {
        return corners(read(source(bitmap)), bitmap.getWidth(), bitmap.getHeight(), vertex);
    }

    /** The same on an NV21 preview frame; errors[2] (too far) is set when no card is found. */
    public static int nativeDetectCardQuadRawdat(byte[] nv21, int width, int height, double[] vertex, int[] errors) {
        int found = corners(read(source(nv21, width, height)), width, height, vertex);
        errors[2] = 1 - found;
        return found;
    }

    public static Bitmap nativeRecoIDCardV3StillImage(Bitmap bitmap, int mode, int flag, byte[] buffer, int len, int[] resultInfo) {
        return reco(bitmap, EXCARD_TYPE_IDCARD, buffer, len);
    }

    public static Bitmap nativeRecoDRCardV3StillImage(Bitmap bitmap, int mode, int flag, byte[] buffer, int len, int[] resultInfo) {
        return reco(bitmap, EXCARD_TYPE_DRCARD, buffer, len);
    }

    public static Bitmap nativeRecoVECardV3StillImage(Bitmap bitmap, int mode, int flag, byte[] buffer, int len, int[] resultInfo) {
        return reco(bitmap, EXCARD_TYPE_VECARD, buffer, len);
    }

    public static Bitmap nativeRecoCardQuadStill(Bitmap bitmap, double[] vertex, byte[] buffer, int len, int flag, int cardType, int[] resultInfo) {
        return reco(bitmap, cardType, buffer, len);
    }

    /** An ID card in an NV21 preview frame. */
    public static Bitmap nativeRecoIDCardRawdat(byte[] nv21, int width, int height, byte[] buffer, int len, int[] resultInfo) {
        Result result = read(source(nv21, width, height));
        if (!initialized || !write(result, EXCARD_TYPE_IDCARD, buffer, len)) return null;
        return gray(nv21, width, height, region(result, width, height));
    }

    private static Bitmap reco(Bitmap bitmap, int cardType, byte[] buffer, int len) {
        Result result = read(source(bitmap));
        if (!initialized || !write(result, cardType, buffer, len)) return null;
        int[] r = region(result, bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, r[0], r[1], r[2] - r[0], r[3] - r[1]);
    }

    // The stand-in's own reading, shared with EXBankCardReco.

    public static LuminanceSource source(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    public static LuminanceSource source(byte[] nv21, int width, int height) {
        return new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
    }

    public static Result read(LuminanceSource source) {
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        }
    }

    /** The code's bounding box grown by its own size on each side: left, top, right, bottom. */
    public static int[] region(Result result, int width, int height) {
        float left = width, top = height, right = 0, bottom = 0;
        for (ResultPoint point : result.getResultPoints()) {
            left = Math.min(left, point.getX());
            top = Math.min(top, point.getY());
            right = Math.max(right, point.getX());
            bottom = Math.max(bottom, point.getY());
        }
        float pad = Math.max(right - left, bottom - top);
        return new int[]{(int) Math.max(0, left - pad), (int) Math.max(0, top - pad),
                (int) Math.min(width, right + pad + 1), (int) Math.min(height, bottom + pad + 1)};
    }

    /** The region of an NV21 frame's luminance as a gray bitmap. */
    public static Bitmap gray(byte[] nv21, int width, int height, int[] r) {
        int w = r[2] - r[0], h = r[3] - r[1];
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int l = nv21[(r[1] + y) * width + r[0] + x] & 0xff;
                pixels[y * w + x] = 0xff000000 | l << 16 | l << 8 | l;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Writes the text GBK and NUL-terminated, if it is a result of that card type (0: any). */
    public static boolean write(Result result, int cardType, byte[] buffer, int len) {
        if (result == null) return false;
        String text = result.getText();
        if (cardType != 0 && !("\n" + text + "\n").contains("\ncardtype:" + cardType + "\n")) return false;
        byte[] bytes = text.getBytes(Charset.forName("GBK"));
        if (bytes.length >= len) return false;
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        buffer[bytes.length] = 0;
        return true;
    }

    private static int corners(Result result, int width, int height, double[] vertex) {
        if (!initialized || result == null) return 0;
        int[] r = region(result, width, height);
        double[] quad = {r[0], r[1], r[2], r[1], r[0], r[3], r[2], r[3]};
        System.arraycopy(quad, 0, vertex, 0, 8);
        return 1;
    }
}
