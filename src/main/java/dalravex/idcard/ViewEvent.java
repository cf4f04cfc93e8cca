package dalravex.idcard;

import dalravex.exocrengine.EXIDCardResult;

/**
 * The events of a custom scan view (IDCardManager.setView + recognizeWithSide(ViewEvent, ...)).
 */
public interface ViewEvent {

    void onCardDetected(EXIDCardResult result);

    void onRecoErrorWithWrongSide();

    void onTimeOut();

    void onBack();

    void onLightChanged(float light);

    void onCameraDenied();

    void refreshScanViewByRecoContnueWithSide(boolean isFront);

    void onPauseRecognize();
}
