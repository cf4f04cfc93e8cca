package dalravex.bankcard;

import android.graphics.Bitmap;

/**
 * The default scan page's result: code 0 success, 1 cancel, -1 failure, -2 timeout.
 */
public interface DataCallBack {

    void onRecSuccess(int code, EXBankCardInfo info);

    void onRecCanceled(int code);

    void onRecFailed(int code, Bitmap bitmap);

    void onCameraDenied();
}
