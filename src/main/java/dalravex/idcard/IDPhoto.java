/*
 * Recognises a card in one still bitmap: photoRec sets the engine's extraction mode from the
 * manager's flag and margin, lets the native call fill a byte buffer and return a cropped region,
 * and parses the buffer's text into a result only when a region comes back. text decodes the
 * buffer as GBK up to its first zero byte.
 */
package dalravex.idcard;

import android.graphics.Bitmap;

import dalravex.exocrengine.CardInfo;
import dalravex.exocrengine.DALRAVEXEngine;
import dalravex.exocrengine.EXIDCardResult;

import java.nio.charset.Charset;

/**
 * Recognises an ID card in a still image.
 */
class IDPhoto {

    /**
     * @return the card, or null when none is found
     */
    EXIDCardResult photoRec(Bitmap src) {
        IDCardManager manager = IDCardManager.getInstance();
        DALRAVEXEngine.nativeSetExtractImageMode2(manager.isRecPhotoHard() ? 12 : 15, manager.getMargin());
        byte[] buffer = new byte[8000];
        Bitmap region = DALRAVEXEngine.nativeRecoIDCardV3StillImage(src, 0, 1, buffer, buffer.length, new int[16]);
        if (region == null) {
            return null;
        }
        CardInfo cardInfo = new CardInfo();
        cardInfo.parseRecoResult(text(buffer), manager.isPhotoRecUseOriginalImg() ? src : region, region);
        return EXIDCardResult.decode(cardInfo);
    }

    /** The engine's NUL-terminated GBK text */
    static String text(byte[] buffer) {
        int i = 0;
        // With no zero byte, all 8000 bytes are decoded.
        while (i < buffer.length && buffer[i] != 0) {
            i++;
        }
        return new String(buffer, 0, i, Charset.forName("GBK"));
    }
}
