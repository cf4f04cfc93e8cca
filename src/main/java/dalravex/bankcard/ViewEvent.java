package dalravex.bankcard;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The events of a custom scan view (BankManager.setView + recognize(ViewEvent, ...)).
 */
public interface ViewEvent {

    void onBankCardDetected(EXBankCardInfo info);

    void onTimeOut(Bitmap bitmap);

    void onBack();

    void onLightChanged(float intensity);

    void onCameraDenied();

    /** The scan rectangle, in the custom view's pixels, for a BankManager.ORIENTATION_* code */
    Rect getRectByOrientation(int orientation);

    void invalideView(int orientation);
}
