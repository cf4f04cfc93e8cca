package dalravex.cardrec;

import android.graphics.Bitmap;
import android.os.Parcelable;

import dalravex.exocrengine.CardInfo;

/**
 * The default scan page's result.
 */
public interface DataCallBack {

    void onRecSuccess(Status status, CardInfo cardInfo);

    /** The card type's own result (EXIDCardResult, EXDRCardResult, EXVECardResult), else null */
    void onRecParticularSuccess(Status status, Parcelable cardsResult);

    void onRecCanceled(Status status);

    void onRecFailed(Status status, Bitmap bitmap);

    void onCameraDenied();
}
