/*
 * Holds the process-wide settings and callbacks for ID card scanning, and passes events between
 * the caller and the scanning activity. A caller sets colors, texts, icons, margin and timeout
 * through setters, then calls one of two recognizeWithSide overloads; setView decides which is
 * accepted, the default-page IDCallBack flow or the custom-view ViewEvent flow. Each start checks
 * the camera, sends the extract mode and margin to the native engine and launches CaptureActivity,
 * which can read the settings back through the package-private getters. CaptureActivity hands over
 * its Handler via setmContext, so the public control methods post messages to it, and outcomes
 * come back through setStatus, setResult and the on... relay methods. Callbacks, the view and the
 * activity are held as soft references, so a collected listener simply stops receiving events.
 */
package dalravex.idcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import dalravex.exocrengine.EXIDCardResult;
import dalravex.exocrengine.DALRAVEXEngine;

import java.lang.ref.SoftReference;

/**
 * 身份证识别类。
 * 本识别类为单例模式，采用懒加载与静态内部类的方法避免多线程问题
 */

public class IDCardManager {

    private static final String TAG = IDCardManager.class.getSimpleName();
    // 检测模式
    final int EXTRACT_IDCARD_IMAGE_MODE_FAST = 1;
    /**
     * Detection modes are single-bit flags (1, 2, 4, 8) that combine with OR; setScanMode sends
     * BOARDER | DETECT, which is 4 | 8 = 12.
     */
    final int EXTRACT_IDCARD_IMAGE_MODE_FINE = 1 << 1;
    final int EXTRACT_IDCARD_IMAGE_MODE_BOARDER = 1 << 2;
    final int EXTRACT_IDCARD_IMAGE_MODE_DETECT = 1 << 3;
    // 边框缩放边距范围
    private final int MIN_MARGIN = 1;
    /**
     * Bounds setScanMode uses to clamp the margin, so a requested 0 becomes 1 and 35 becomes 20.
     */
    private final int MAX_MARGIN = 20;
    // 是否禁止截屏
    private boolean isScreenFlagSecure;
    // 是否进行硬解码
    private boolean isRecPhotoHard;
    // 是否使用四边形时可矫正的算法
    private boolean isUseQuadAlgorithm;
    // 边框缩放边距
    private int mMargin;
    /*默认识别流程结束回调*/
    private SoftReference<IDCallBack> idCallBackSoftReference;
    /*自定义识别流程结束回调*/
    private SoftReference<ViewEvent> viewEventSoftReference;
    /*识别引擎状态等信息*/
    // 识别状态
    private int status;
    // 识别框背景颜色
    private int scanFrameColor;
    // 识别正确提示颜色
    private int tipRightColor;
    // 识别错误提示颜色
    private int tipErrorColor;
    // 是否为扫正面
    private boolean isFront;
    // 扫描页面标题字体大小
    private int tipTextSize;
    // 正面提示语
    private String tipFrontRightText;
    // 正面错误提示语
    private String tipFrontErrorText;
    // 背面提示语
    private String tipBackRightText;
    // 背面错误提示语
    private String tipBackErrorText;
    // 是否在默认页面显示LOGO
    private boolean showLogo;
    // 是否在默认页面显示底部预览图
    private boolean showPhoto;
    // 扫描模式
    private int scanMode;
    /*用于统一方式调用返回结果*/
    private EXIDCardResult result;
    /*全局识别引擎activity实例*/
    private SoftReference<CaptureActivity> captureActivitySoftReference;
    // 身份证屏幕密度
    private double density;
    // 是否使用自定义视图
    private boolean isCustom;
    /**
     * Image-mode ids; both recognizeWithSide overloads pass ID_IMAGEMODE_HIGH to setScanMode
     * before launching the scan page.
     */
    public final static int ID_IMAGEMODE_LOW = 0; // 低畸变模式
    public final static int ID_IMAGEMODE_MEDIUM = 1; // 中畸变模式
    public final static int ID_IMAGEMODE_HIGH = 2;  // 高畸变模式
    private boolean useLog;//是否打log
    private boolean autoFlash; //是否自动打开闪光灯
    private long timeOut; //超时时间
    private boolean useTimeOut; //是否设置超时
    // 是否使用原图来识别头像
    private boolean photoRecUseOriginalImg;
    /**
     * Each has-flag pairs with its bitmap and is set only by the matching icon setter, which works
     * only while no custom view is set.
     */
    private boolean hasBackIcon;
    private Bitmap backIcon;
    private boolean hasPhotoIcon;
    private Bitmap photoIcon;
    // hasScanLine 是否有扫描横线,默认没有.
    // scanLine    默认扫描页的扫描横线图片
    private boolean hasScanLine;
    private Bitmap scanLine;
    // hasFlashIcon 是否有闪光灯图标,默认没有.
    // flashIcon    闪光灯关闭时的图标
    //  flashOnIcon 闪光灯打开时的图标
    private boolean hasFlashIcon;
    private Bitmap flashIcon;
    private Bitmap flashOnIcon;
    /*自定义UI使用时用于与CaptureActivity通信，控制识别流程*/
    private Handler recoHandler;
    private Context appContext;
    /**
     * Set true only by pauseRecognizeWithStopStream and cleared by stopRecognize and
     * continueRecognizeWithSide; isPause exposes it to the rest of the package.
     */
    private boolean Pause = false;
    // 用于防止一秒内重复调用识别
    private long recordTime;
    // 自定义View对象
    private SoftReference<View> viewSoftReference;

    /**
     * Private so the instance created by LazyHolder is the only one; these values hold for every
     * session until a setter changes them, for example margin 10, timeout 10 * 1000 with
     * useTimeOut off, and status -1.
     */
    private IDCardManager() {
        isCustom = false;
        mMargin = 10;
        useLog = true;
        photoRecUseOriginalImg = false;
        hasScanLine = false;
        scanLine = null;
        hasFlashIcon = false;
        flashIcon = null;
        flashOnIcon = null;
        hasBackIcon = false;
        backIcon = null;
        hasPhotoIcon = false;
        photoIcon = null;
        autoFlash = true;
        useTimeOut = false;
        timeOut = 10 * 1000;
        scanMode = 2;
        // -1 is the state recognizeWithSide and onCardDectected reset to; it has the same value as
        // IDCallBack.CARD_CODE_FAIL.
        status = -1;
        // Colors are ARGB ints; the 0xFF top byte makes these defaults opaque.
        scanFrameColor = 0xFF1A6CC7;
        tipRightColor = 0xFF1A6CC7;
        tipErrorColor = 0xFFFF0000;
        isFront = true;
        tipTextSize = 24;
        tipFrontRightText = "请将身份证放在屏幕中央，正面朝上";
        tipFrontErrorText = "检测到身份证背面，请将正面朝上";
        tipBackRightText = "请将身份证放在屏幕中央，背面朝上";
        tipBackErrorText = "检测到身份证正面，请将背面朝上";
        showLogo = true;
        showPhoto = true;
        density = 0;
        // A result exists before the first session, but each recognizeWithSide call sets it to
        // null until CaptureActivity supplies one through setResult.
        result = new EXIDCardResult();
    }

    /**
     * 获取单例对象
     *
     * @return 返回IDCardManager的单例对象
     */
    public static IDCardManager getInstance() {
        // The JVM initializes LazyHolder on the first call and only once, even with callers on
        // several threads, so all callers share one instance without explicit locking.
        return LazyHolder.INSTANCE;
    }

    public boolean isScreenFlagSecure() {
        return isScreenFlagSecure;
    }

    /**
     * 设置整个SDK内部是否禁止截屏
     *
     * @param screenFlagSecure 是否禁止截屏
     */
    public void setScreenFlagSecure(boolean screenFlagSecure) {
        isScreenFlagSecure = screenFlagSecure;
    }

    public boolean isRecPhotoHard() {
        return isRecPhotoHard;
    }

    boolean isUseQuadAlgorithm() {
        return isUseQuadAlgorithm;
    }

    /**
     * 设置是否使用四边形可矫正的算法
     * 
     * @param isUseQuadAlgorithm 是否使用该算法
     */
    public void setUseQuadAlgorithm(boolean isUseQuadAlgorithm) {
        this.isUseQuadAlgorithm = isUseQuadAlgorithm;
    }

    int getMargin() {
        return mMargin;
    }

    boolean isPause() {
        return Pause;
    }

    void setAppContext(Context context) {
        appContext = context;
    }

    Context getAppContext() {
        return appContext;
    }

    boolean isPhotoRecUseOriginalImg() {
        return photoRecUseOriginalImg;
    }

    boolean isUseLog() {
        return useLog;
    }

    boolean isHasScanLine() {
        return hasScanLine;
    }

    Bitmap getScanLine() {
        return scanLine;
    }

    boolean isHasFlashIcon() {
        return hasFlashIcon;
    }

    Bitmap getFlashIcon() {
        return flashIcon;
    }

    Bitmap getFlashOnIcon() {
        return flashOnIcon;
    }

    boolean isHasPhotoIcon() {
        return hasPhotoIcon;
    }

    Bitmap getPhotoIcon() {
        return photoIcon;
    }

    boolean isHasBackIcon() {
        return hasBackIcon;
    }

    Bitmap getBackIcon() {
        return backIcon;
    }

    boolean isAutoFlash() {
        return autoFlash;
    }

    /**
     * Forwarded only in custom-view mode; the default flow handles a timeout in the
     * CARD_CODE_TIMEOUT branch of onCardDectected.
     */
    void onTimeOut() {
        if (isCustom) {
            if (viewEventSoftReference != null && viewEventSoftReference.get() != null) {
                viewEventSoftReference.get().onTimeOut();
            }
        }
    }

    long getTimeOut() {
        return timeOut;
    }

    boolean isUseTimeOut() {
        return useTimeOut;
    }

    boolean isCustom() {
        return isCustom;
    }

    /**
     * Unlike the other relays this one does not check isCustom, so a ViewEvent kept from an
     * earlier custom session still receives it.
     */
    void onBack() {
        if (viewEventSoftReference != null && viewEventSoftReference.get() != null) {
            viewEventSoftReference.get().onBack();

        }
    }

    int getScanFrameColor() {
        // Forces the alpha byte to 0xFF whatever the caller set: setScanFrameColor(0x001A6CC7)
        // reads back as 0xFF1A6CC7.
        return 255 << 24 | scanFrameColor;
    }

    int getTipTextSize() {
        return tipTextSize;
    }

    String getTipFrontRightText() {
        return tipFrontRightText;
    }

    String getTipFrontErrorText() {
        return tipFrontErrorText;
    }

    int getTipRightColor() {
        return tipRightColor;
    }

    int getTipErrorColor() {
        return tipErrorColor;
    }

    String getTipBackRightText() {
        return tipBackRightText;
    }

    String getTipBackErrorText() {
        return tipBackErrorText;
    }

    void setStatus(int status) {
        this.status = status;
    }

    boolean isShowPhoto() {
        return showPhoto;
    }

    boolean isShowLogo() {
        return showLogo;
    }

    void setResult(EXIDCardResult result) {
        this.result = result;
    }

    boolean isFront() {
        return isFront;
    }

    /**
     * Returns null both when no view was set and when the garbage collector has cleared the soft
     * reference.
     */
    View getView() {
        if (viewSoftReference != null && viewSoftReference.get() != null) {
            return viewSoftReference.get();
        }
        return null;
    }

    /**
     * Passing null also drops the handler, which stops openPhoto, stopRecognize,
     * continueRecognizeWithSide, pauseRecognizeWithStopStream and setFlash from posting messages.
     */
    void setmContext(CaptureActivity captureActivity) {
        this.captureActivitySoftReference = new SoftReference<>(captureActivity);
        if (captureActivity != null) {
            recoHandler = captureActivity.getmHandler();
        } else {
            recoHandler = null;
        }
    }

    /**
     * The light value goes unchanged to the custom view's ViewEvent, and only in custom mode.
     */
    void onLightChanged(float light) {
        if (isCustom) {
            if (viewEventSoftReference != null && viewEventSoftReference.get() != null) {
                viewEventSoftReference.get().onLightChanged(light);
            }
        }
    }


    /**
     * Ends a default-page session by mapping status to one IDCallBack method: CARD_CODE_SUCCESS
     * passes the whole result, CARD_CODE_FAIL and CARD_CODE_TIMEOUT pass result.stdCardIm, or null
     * when the result or image is missing, CARD_CODE_CANCEL passes only the code, and any other
     * status delivers nothing.
     */
    void onCardDectected() {
        if (idCallBackSoftReference != null && idCallBackSoftReference.get() != null) {
            switch (status) {
                case IDCallBack.CARD_CODE_FAIL:
                    if (result != null) {
                        if (result.stdCardIm != null) {
                            idCallBackSoftReference.get().onRecFailed(
                                    IDCallBack.CARD_CODE_FAIL, result.stdCardIm);
                        } else {
                            idCallBackSoftReference.get().onRecFailed(
                                    IDCallBack.CARD_CODE_FAIL, null);
                        }
                    } else {
                        idCallBackSoftReference.get().onRecFailed(
                                IDCallBack.CARD_CODE_FAIL, null);
                    }
                    break;
                case IDCallBack.CARD_CODE_SUCCESS:
                    idCallBackSoftReference.get().onRecSuccess(
                            IDCallBack.CARD_CODE_SUCCESS, result);
                    break;
                case IDCallBack.CARD_CODE_CANCEL:
                    idCallBackSoftReference.get().onRecCanceled(
                            IDCallBack.CARD_CODE_CANCEL);
                    break;
                case IDCallBack.CARD_CODE_TIMEOUT:
                    if (result != null) {
                        if (result.stdCardIm != null) {
                            idCallBackSoftReference.get().onRecFailed(
                                    IDCallBack.CARD_CODE_TIMEOUT,
                                    result.stdCardIm);
                        } else {
                            idCallBackSoftReference
                                    .get()
                                    .onRecFailed(IDCallBack.CARD_CODE_TIMEOUT,
                                            null);
                        }
                    } else {
                        idCallBackSoftReference.get().onRecFailed(
                                IDCallBack.CARD_CODE_TIMEOUT, null);
                    }
                    break;
                default:
                    break;
            }
            // Clearing the reference means one IDCallBack gets at most one outcome; later calls
            // find it empty until recognizeWithSide registers a new callback.
            idCallBackSoftReference.clear();
        }
        // The reset runs even with no callback, so the next session starts from status -1 and no
        // result; since -1 equals CARD_CODE_FAIL, a session that ends without another setStatus
        // call is reported through onRecFailed.
        result = null;
        setStatus(-1);
    }

    /**
     * needFront decides whether the stored result or null is delivered; unlike onCardDectected
     * this keeps the listener and the result, so the custom flow can go on through
     * continueRecognizeWithSide.
     */
    void onCardDectectedCustom(boolean needFront) {
        if (viewEventSoftReference != null && viewEventSoftReference.get() != null) {
            if (needFront) {
                viewEventSoftReference.get().onCardDetected(result);
            } else {
                viewEventSoftReference.get().onCardDetected(null);
            }

        }
    }

    void onRecoErrorWithWrongSide() {
        if (isCustom) {
            if (viewEventSoftReference != null && viewEventSoftReference.get() != null) {
                viewEventSoftReference.get().onRecoErrorWithWrongSide();
            }
        }
    }

    // 硬件支持检测方法：尝试打开摄像头并设置参数
    private boolean hardwareSupportCheck() {
        // This returns true only when the default camera opens and takes its own parameters back.
        // An opened camera is released either way, so CaptureActivity can open it again.
        boolean flag = false;
        Camera camera = null;
        try {
            camera = Camera.open();
            Camera.Parameters mParameters = camera.getParameters();
            camera.setParameters(mParameters);
            flag = true;
        } catch (Exception e) {
            flag = false;
        }

        // A null from Camera.open() makes getParameters throw inside the try, so flag is already
        // false here and release is never called on null.
        if (camera == null) {
            return false;
        }

        camera.release();
        return flag;
    }

    public void setAutoFlash(boolean autoFlash) {
        this.autoFlash = autoFlash;
    }

    public void setUseLog(boolean useLog) {
        this.useLog = useLog;
    }


    public void setPhotoRecUseOriginalImg(boolean photoRecUseOriginalImg) {
        this.photoRecUseOriginalImg = photoRecUseOriginalImg;
    }

    /**
     * A non-null view switches to custom mode, which blocks the IDCallBack overload and the icon
     * setters; passing null switches back to the default page.
     */
    public void setView(View view) {

        this.viewSoftReference = new SoftReference<>(view);
        if (null != view) {
            isCustom = true;
        } else {
            isCustom = false;
        }

    }

    /**
     * Also turns the timeout on; nothing in this class sets useTimeOut back to false, so it stays
     * on for later sessions.
     */
    public void setTimeOut(long timeOut) {
        this.useTimeOut = true;
        this.timeOut = timeOut;
    }

    /**
     * 自定义页面的调用方式  识别结果通过ViewEvent返回
     *
     * @param callBack 结果返回
     * @param context  上下文
     * @param isFront  是否为正面识别
     */
    public void recognizeWithSide(ViewEvent callBack, Context context, boolean isFront) {
        // Debounce: a second call within 1000 ms of the last one, e.g. 600 ms later, returns with
        // no callback at all; recordTime is updated before the mode check, so even a rejected call
        // opens a new one-second window.
        if (System.currentTimeMillis() - recordTime < 1000) {
            return;
        }
        recordTime = System.currentTimeMillis();
        if (isCustom) {
            // The listener is registered and the old result and status cleared before the camera
            // check, so onCameraDenied reaches this new callback.
            this.viewEventSoftReference = new SoftReference<>(callBack);
            this.isFront = isFront;
            result = null;
            status = -1;
            if (hardwareSupportCheck()) {
                // Sends the stored margin and the fixed mode flags to the native engine again
                // before each launch.
                setScanMode(ID_IMAGEMODE_HIGH, mMargin);
                Intent intent = new Intent(context, CaptureActivity.class);
                // CaptureActivity receives the side as the boolean extra "isFont", as well as
                // through the isFront field it can read via isFront().
                intent.putExtra("isFont", isFront);
                context.startActivity(intent);
                // Stored after the start; getApplicationContext gives the application context
                // rather than the caller's Activity, so keeping it here does not hold that
                // Activity.
                appContext = context.getApplicationContext();
            } else {
                if (viewEventSoftReference != null && viewEventSoftReference.get() != null) {
                    viewEventSoftReference.get().onCameraDenied();
                }
            }
        } else {
            Log.e(TAG, "调用自定义视图识别前需调用setView(view)接口设置自定义视图");
        }
    }

    /**
     * 默认识别页面的默认识别方式  调用结果需要IDCallBack接口返回。
     *
     * @param callBack 结果返回
     * @param context  上下文
     * @param isFront  是否为正面识别
     */
    public void recognizeWithSide(IDCallBack callBack, Context context, boolean isFront) {
        if (System.currentTimeMillis() - recordTime < 1000) {
            return;
        }
        recordTime = System.currentTimeMillis();
        // Accepted only while no custom view is set; otherwise the call only logs an error and the
        // callback receives nothing.
        if (isCustom == false) {
            idCallBackSoftReference = new SoftReference<>(callBack);
            this.isFront = isFront;
            result = null;
            status = -1;
            if (hardwareSupportCheck()) {
                setScanMode(ID_IMAGEMODE_HIGH, mMargin);
                Intent intent = new Intent(context, CaptureActivity.class);
                intent.putExtra("isFont", isFront);
                context.startActivity(intent);
                appContext = context.getApplicationContext();
            } else {
                // A camera failure is the only outcome reported synchronously here; all other
                // outcomes arrive later through onCardDectected.
                if (idCallBackSoftReference != null && idCallBackSoftReference.get() != null) {
                    idCallBackSoftReference.get().onCameraDenied();
                }
            }
        } else {
            Log.e(TAG, "调用setView(view)接口后，不能调用默认扫描页识别，可以传入空值以关闭自定义扫描页接口");
        }
    }

    /**
     * 同步返回识别结果。识别失败时通过onPhotoRecFailed返回原图
     *
     * @param src      需要识别头像的大图
     * @param callBack 结果回调
     */
    public void recPhoto(Bitmap src, PhotoCallBack callBack) {
        // Runs IDPhoto.photoRec on the caller's thread, so the callback fires before this method
        // returns; a null from photoRec counts as failure and the same src bitmap is handed back.
        IDPhoto idPhoto = new IDPhoto();
        EXIDCardResult result = idPhoto.photoRec(src);
        if (result != null) {
            callBack.onPhotoRecSuccess(result);
        } else {
            callBack.onPhotoRecFailed(src);
        }
    }

    /**
     * 异步回调识别结果。识别失败时通过onPhotoRecFailed返回原图
     *
     * @param bitmap        需要识别头像的大图
     * @param photoCallBack 结果回调
     */
    public void recPhotoAsync(final Bitmap bitmap, final PhotoCallBack photoCallBack) {
        // The IDPhoto is created on the caller's thread, but recognition runs on a new plain
        // thread and both callbacks run there too, so UI work inside them has to be posted back to
        // the main thread.
        final IDPhoto photo = new IDPhoto();
        new Thread(new Runnable() {

            @Override
            public void run() {
                EXIDCardResult result = photo.photoRec(bitmap);
                if (result != null) {

                    photoCallBack.onPhotoRecSuccess(result);

                } else {
                    photoCallBack.onPhotoRecFailed(bitmap);
                }

            }
        }).start();

    }


    /**
     * 设置扫描模式和识别框边距
     * @param mode 扫描模式
     * @param scale 识别框边距，限制在1到20之间
     */
    public void setScanMode(int mode, int scale) {
        // Clamps scale into MIN_MARGIN..MAX_MARGIN before storing it: 0 becomes 1, 35 becomes 20,
        // 10 stays 10.
        if (scale < MIN_MARGIN) {
            scale = MIN_MARGIN;
        }
        if (scale > MAX_MARGIN) {
            scale = MAX_MARGIN;
        }
        mMargin = scale;
        // The engine receives the flags 4 | 8 = 12 together with the clamped margin.
        DALRAVEXEngine.nativeSetExtractImageMode2(EXTRACT_IDCARD_IMAGE_MODE_BOARDER | EXTRACT_IDCARD_IMAGE_MODE_DETECT, mMargin);
    }

    /**
     * 设置扫描模式
     * @param mode 扫描模式
     */
    public void setScanMode(int mode) {
        // Keeps mMargin as it is and sends it again with the same flags 12 to the engine.
        this.scanMode = mode;
        DALRAVEXEngine.nativeSetExtractImageMode2(EXTRACT_IDCARD_IMAGE_MODE_BOARDER | EXTRACT_IDCARD_IMAGE_MODE_DETECT, mMargin);
    }


    public double getDensity() {
        return density;
    }

    public void setDensity(double density) {
        this.density = density;
    }


    /**
     * 设置是否使用硬解码识别头像。
     *
     * @param isRecPhotoHard true为硬解码，false为软解码。
     */
    public void setRecPhotoHard(boolean isRecPhotoHard) {
        this.isRecPhotoHard = isRecPhotoHard;
    }


    /**
     * Returns the scanning activity only in custom mode and while its soft reference is alive; in
     * every other case it returns null.
     */
    public Activity getActivity() {
        if (isCustom) {
            if (captureActivitySoftReference != null && captureActivitySoftReference.get() != null) {
                return captureActivitySoftReference.get();
            }
        }
        return null;

    }

    /**
     * 识别页调用相册，需CaptureActivity初始化完成调用
     */
    public void openPhoto() {
        // Posts message 1006 to the handler from CaptureActivity; outside custom mode, or before
        // setmContext has supplied the handler, the call does nothing.
        if (isCustom) {
            if (recoHandler != null) {
                Message msg = recoHandler.obtainMessage(1006);
                recoHandler.sendMessage(msg);

            }
        }

    }

    /**
     * 识别页停止识别方法，需CaptureActivity初始化完成后调用
     */
    public void stopRecognize() {
        if (isCustom) {
            // The pause flag is cleared before the handler check, so isPause reads false even when
            // no handler is there to receive 1002.
            Pause = false;
            if (recoHandler != null) {
                Message msg = recoHandler.obtainMessage(1002);
                recoHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 只对自定义视图有效
     * 重新启动识别一般调用为回调中UI刷新结束后，如识别错误时重新识别，且需识别身份证另一面调用
     *
     * @param isFront 是否为身份证正面
     */
    public void continueRecognizeWithSide(boolean isFront) {
        if (isCustom) {

            // Pause is cleared first, but the side change and message 1004 also need a handler and
            // a live ViewEvent; the view is told to refresh for the new side before the message is
            // posted.
            Pause = false;
            if (recoHandler != null) {
                if (viewEventSoftReference != null && viewEventSoftReference.get() != null) {
                    this.isFront = isFront;
                    viewEventSoftReference.get().refreshScanViewByRecoContnueWithSide(isFront);
                    Message msg = recoHandler.obtainMessage(1004);
                    recoHandler.sendMessage(msg);
                }
            }
        }
    }


    /**
     * 识别页暂停识别方法，需CaptureActivity初始化完成后调用
     * 一般调用于识别完成得到有效身份证边框时，用于停止视图，让用户看清楚。
     *
     * @param stopStream 是否要停止识别预览流
     */
    public void pauseRecognizeWithStopStream(boolean stopStream) {
        if (isCustom) {
            if (viewEventSoftReference != null && viewEventSoftReference.get() != null) {
                // Pause is set and the view notified before the handler check, so both happen even
                // without a handler; stopStream travels as the message's obj, boxed as a Boolean.
                Pause = true;
                this.viewEventSoftReference.get().onPauseRecognize();
                if (recoHandler != null) {
                    Message msg = recoHandler.obtainMessage(
                            1005, stopStream);
                    recoHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * 识别页闪光灯方法，需CaptureActivity初始化完成后调用
     * 自定义视图中闪光灯的开关控制方法
     *
     * @param on 是否打开闪光灯
     */
    public void setFlash(boolean on) {
        if (isCustom) {
            if (recoHandler != null) {
                // The on flag travels as a boxed Boolean in the message's obj, with code 1007, and
                // is sent only in custom mode once a handler exists.
                Message msg = recoHandler.obtainMessage(1007, on);
                recoHandler.sendMessage(msg);
            }
        }
    }


    // 扫描横线设定方法，仅对默认扫描页有效
    public void setScanLine(Resources res, int id) {
        // Ignored in custom mode; hasScanLine turns true only when decoding yields a bitmap, while
        // a null decode sets scanLine to null but keeps the earlier hasScanLine value.
        if (isCustom == false) {
            try {
                scanLine = BitmapFactory.decodeResource(res, id);
                if (scanLine != null) {
                    hasScanLine = true;
                }
            } catch (Exception e) {
                hasScanLine = false;
            }
        }
    }


    //设置闪光灯图标，仅对默认扫描页有效
    public void setFlashIcon(Resources res, int on, int off) {
        if (isCustom == false) {
            try {
                // The on icon is decoded first and both must decode for hasFlashIcon to turn on;
                // an exception on the second decode still leaves flashOnIcon replaced.
                flashOnIcon = BitmapFactory.decodeResource(res, on);
                flashIcon = BitmapFactory.decodeResource(res, off);
                if (flashIcon != null && flashOnIcon != null) {
                    hasFlashIcon = true;
                }
            } catch (Exception e) {
                hasFlashIcon = false;
            }
        }
    }

    //设置拍照图标，仅对默认扫描页有效
    public void setPhotoIcon(Resources res, int resId) {
        if (isCustom == false) {
            try {
                // Same pattern as the scan line: a null decode clears photoIcon without resetting
                // hasPhotoIcon, and custom mode ignores the call.
                photoIcon = BitmapFactory.decodeResource(res, resId);
                if (photoIcon != null) {
                    hasPhotoIcon = true;
                }
            } catch (Exception e) {
                hasPhotoIcon = false;
            }
        }
    }

    //设置返回图标，仅对默认扫描页有效
    public void setBackIcon(Resources res, int resId) {
        if (isCustom == false) {
            try {
                // A decode that throws sets hasBackIcon false but leaves backIcon as it was before
                // the call.
                backIcon = BitmapFactory.decodeResource(res, resId);
                if (backIcon != null) {
                    hasBackIcon = true;
                }
            } catch (Exception e) {
                hasBackIcon = false;
            }
        }
    }

    /**
     * 设置识别框背景颜色
     *
     * @param scanFrameColor 识别框背景颜色，透明度始终为不透明
     */
    public void setScanFrameColor(int scanFrameColor) {
        this.scanFrameColor = scanFrameColor;
    }

    //  提示语字体大小设定方法
    public void setTipTextSize(int size) {
        this.tipTextSize = size;
    }

    //  识别正确提示语字体颜色设定方法
    public void setTipRightColor(int color) {
        this.tipRightColor = color;
    }

    //  识别错误提示语字体颜色设定方法
    public void setTipErrorColor(int color) {
        this.tipErrorColor = color;
    }

    //  正面提示语设定方法
    public void setTipFrontRightText(String tip) {
        this.tipFrontRightText = tip;
    }

    //  正面错误提示语设定方法
    public void setTipFrontErrorText(String tip) {
        this.tipFrontErrorText = tip;
    }

    //  背面提示语设定方法
    public void setTipBackRightText(String tip) {
        this.tipBackRightText = tip;
    }

    //  背面错误提示语设定方法
    public void setTipBackErrorText(String tip) {
        this.tipBackErrorText = tip;
    }

    public void setShowPhoto(boolean showPhoto) {
        this.showPhoto = showPhoto;
    }

    public void setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
    }

    /**
     * 单例实现身份证识别类实体，采用懒加载，由静态内部类持有单例
     */
    private static class LazyHolder {
        /**
         * Created while LazyHolder is initialized, which first happens on the first getInstance
         * call.
         */
        private static IDCardManager INSTANCE = new IDCardManager();
    }

    /**
     * 默认识别页回调
     */
    public interface IDCallBack {
        // 识别成功返回码
        int CARD_CODE_SUCCESS = 0;
        // 识别失败返回码
        int CARD_CODE_FAIL = -1;
        // 识别超时返回码
        int CARD_CODE_TIMEOUT = -2;
        // 识别手动关闭返回码
        int CARD_CODE_CANCEL = 1;

        /**
         * 正常成功得到有效身份证边框回调
         */
        void onRecSuccess(int code, EXIDCardResult result);

        /**
         * 取消识别流程回调
         */
        void onRecCanceled(int code);

        /**
         * 识别失败回调
         */
        void onRecFailed(int code, Bitmap bitmap);

        /**
         * 摄像头权限关闭回调
         */
        void onCameraDenied();


    }

    /**
     * 图像识别回调
     */
    public interface PhotoCallBack {
        /**
         * 成功回调
         */
        void onPhotoRecSuccess(EXIDCardResult result);

        /**
         * 失败回调
         */
        void onPhotoRecFailed(Bitmap bitmap);
    }

    // 包名设定方法，已废弃，不再生效
    @Deprecated
    public void setPackageName(String name) {
    }
}
