/*
 * Stand-in for the bank-card SDK's native library, which cannot be had here. Recognition reads
 * the card number from a QR code in the image (DALRAVEXEngine's stand-in reading): 12 to 19
 * digits, written GBK and NUL-terminated into the caller's buffer, with the code's surroundings as
 * the card's bitmap; no such code, no result. nativeQueryBankInfo looks the number's prefix up in
 * a small table. nativeCheckSignature is a licence check and always refuses.
 */
package dalravex.bankcard;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;

import dalravex.exocrengine.DALRAVEXEngine;

import java.nio.charset.Charset;

public class EXBankCardReco {

    private static final String VERSION = "standin-1.0";

    /** Prefix, bank name, card name, card type */
    private static final String[][] BANKS = {
            {"622202", "中国工商银行", "牡丹灵通卡", "借记卡"},
            {"622848", "中国农业银行", "金穗通宝卡", "借记卡"},
            {"621700", "中国建设银行", "龙卡储蓄卡", "借记卡"},
            {"622588", "招商银行", "一卡通", "借记卡"},
    };

    static int nativeGetVersion(byte[] buffer) {
        byte[] bytes = VERSION.getBytes(Charset.forName("GB2312"));
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        return 0;
    }

    static int nativeCheckSignature(Context context) {
        return -1;
    }

    static int nativeQueryBankInfo(byte[] numbers, int len, byte[] results, int resultLen) {
        String number = new String(numbers, 0, len);
        for (String[] bank : BANKS) {
            if (number.startsWith(bank[0])) {
                put(bank[1], results, 0, 64);
                put(bank[2], results, 64, 32);
                put(bank[3], results, 96, 32);
                return 0;
            }
        }
        return -1;
    }

    private static void put(String text, byte[] results, int offset, int size) {
        byte[] bytes = text.getBytes(Charset.forName("GBK"));
        System.arraycopy(bytes, 0, results, offset, Math.min(bytes.length, size));
    }

    /** A card in a still image. */
    static Bitmap nativeRecoStillImage(Bitmap bitmap, byte[] buffer, int len) {
        Result result = number(DALRAVEXEngine.read(DALRAVEXEngine.source(bitmap)));
        if (!DALRAVEXEngine.write(result, 0, buffer, len)) return null;
        int[] r = DALRAVEXEngine.region(result, bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, r[0], r[1], r[2] - r[0], r[3] - r[1]);
    }

    /** A card inside rect (left, top, right, bottom) of an NV21 preview frame. */
    static Bitmap nativeRecoNV21(byte[] nv21, int width, int height, int[] rect, byte[] buffer, int len) {
        int w = rect[2] - rect[0], h = rect[3] - rect[1];
        Result result = number(DALRAVEXEngine.read(new PlanarYUVLuminanceSource(nv21, width, height, rect[0], rect[1], w, h, false)));
        if (!DALRAVEXEngine.write(result, 0, buffer, len)) return null;
        int[] r = DALRAVEXEngine.region(result, w, h);
        return DALRAVEXEngine.gray(nv21, width, height, new int[]{r[0] + rect[0], r[1] + rect[1], r[2] + rect[0], r[3] + rect[1]});
    }

    private static Result number(Result result) {
        return result != null && result.getText().matches("\\d{12,19}") ? result : null;
    }
}
