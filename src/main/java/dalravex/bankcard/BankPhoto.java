package dalravex.bankcard;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.charset.Charset;

/**
 * Reads a bank card's number from a still image.
 */
class BankPhoto {

    BankPhoto(Context context) {
    }

    /**
     * @return the card; its strNumbers is null when no number was read
     */
    EXBankCardInfo photoRec(Bitmap src) {
        EXBankCardInfo info = new EXBankCardInfo();
        info.fullImage = src;
        byte[] buffer = new byte[1024];
        Bitmap region = EXBankCardReco.nativeRecoStillImage(src, buffer, buffer.length);
        if (region != null) {
            info.strNumbers = text(buffer);
            info.bitmap = BankManager.getInstance().isPhotoRecUseOriginalImg() ? src : region;
        }
        return info;
    }

    /** The library's NUL-terminated GBK text */
    static String text(byte[] buffer) {
        int i = 0;
        while (i < buffer.length && buffer[i] != 0) {
            i++;
        }
        return new String(buffer, 0, i, Charset.forName("GBK"));
    }
}
