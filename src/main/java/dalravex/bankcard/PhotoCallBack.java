/*
 * The two outcomes of reading a card from a photo: the card, or a bitmap.
 */
package dalravex.bankcard;

import android.graphics.Bitmap;

public interface PhotoCallBack {

    void onPhotoRecSuccess(EXBankCardInfo info);

    void onPhotoRecFailed(Bitmap bitmap);
}
