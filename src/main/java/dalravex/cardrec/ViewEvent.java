/*
 * Declares the callbacks that a caller's own scan view receives: the card outline and
 * image-quality problems found in preview frames, the timeout with a frame, ambient light, back
 * and camera-denied events, the recognised result in both card-specific and common form, and
 * requests to redraw when recognition continues or pauses.
 */
package dalravex.cardrec;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Parcelable;

import dalravex.exocrengine.CardInfo;

/**
 * The events of a custom scan view (RecCardManager.setView + recognize(ViewEvent, ...)).
 */
public interface ViewEvent {

    /**
     * The first five constants are in the same order as the five error counts that PreviewCallback
     * gets from the engine; IMAGE_NO_ERROR is the case where none of them applies.
     */
    enum ErrorType {
        IMAGE_FOCUS_ERROT,
        IMAGE_REFLECTIVE_ERROR,
        IMAGE_AREA_ERROR,
        IMAGE_POINT_ERROR,
        IMAGE_ANGLE_ERROR,
        IMAGE_NO_ERROR
    }

    /** The card's corners in the preview frame */
    void onDrawRect(PointF topLeft, PointF topRight, PointF bottomLeft, PointF bottomRight);

    void imageOnErrorWithOrientation(ErrorType errorType, int orientation);

    void onRecoTimeOut(Bitmap bitmap);

    void onLightChange(float ambientLightLux);

    void onBack();

    void onCameraDenied();

    void onRecoCompleted(Parcelable cardsResult);

    void onRecoCompletedCommon(CardInfo cardInfo);

    void refreshScanViewByRecoContinue();

    void refreshScanViewByRecoPause();
}
