/*
 * Holds card-recognition settings, callbacks and the latest result in one shared instance, and
 * connects the caller with CaptureActivity. A caller sets appearance and behaviour through the
 * public setters, then calls a recognize overload, which checks the camera, pushes the margin to
 * the native engine and starts CaptureActivity; recPhoto instead recognizes a still bitmap at
 * once. setmContext links the manager to an activity and its Handler, and the package-private
 * getters expose the settings. Frame feedback and the final outcome flow through setResult,
 * setStatus and the onDetected methods to either the DataCallBack or the ViewEvent. In custom-view
 * mode, the public control methods post numbered messages to that Handler.
 */
package dalravex.cardrec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;

import dalravex.exocrengine.CardInfo;
import dalravex.exocrengine.EXDRCardResult;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.exocrengine.DALRAVEXEngine;
import dalravex.exocrengine.EXVECardResult;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Instances exist only through getInstance, so every setter changes state for all later sessions
 * until it is changed again.
 */
public class RecCardManager {

    // 扫描模式
    public enum scanMode{
        IMAGEMODE_LOW,
        IMAGEMODE_MEDIUM,
        IMAGEMODE_HIGH
    }

    // 支持的证件类型
    public enum cardType {
        DALRAVEXCardTypeIDCARD,    //身份证（含港澳台和外国人）
        DALRAVEXCardTypeVECARD,    //车辆登记证一代，内含行驶证
        DALRAVEXCardTypeDRCARD,    //驾驶证一代，内含驾驶证
        DALRAVEXCardTypeIDCARD_TMP,//临时身份证
        DALRAVEXCardTypeGAJMLWNDTXZ00,//港澳通行证
        DALRAVEXCardTypeGAJMLWNDTXZ13,//港澳通行证第十三代
        DALRAVEXCardTypeTWJMLWNDTXZ15,//台湾通行证
        DALRAVEXCardTypePASSPORT,     //普通护照
        DALRAVEXCardTypeVECARD_2RDPAGE,  //车辆登记证第二代（行驶证）
        DALRAVEXCardTypeQYYYZZ3IN1,      //三证合一
        DALRAVEXCardTypeHKIDCARD,        //新香港身份证
        DALRAVEXCardTypeBEIJINGTONG,     //北京市居住证
        DALRAVEXCardTypeIDCARDFOREGIN,   //外国人永久居留身份证
        DALRAVEXCardTypeGANGAOTAI,    //港澳通行证新版
        DALRAVEXCardTypeIDCARDAOMEN

    }

    // 扫描久无结果的超时时间，单位毫秒，默认10秒，可通过setTimeOut更改
    private long timeOut = 10000;
    // 是否使用扫描超时的机制，默认是false，可通过setTimeOut(long)开启
    private boolean useTimeOut = false;
    // 是否开启展示手电筒按钮，默认是true（显示）
    private boolean autoFlash = true;

    long getTimeOut(){
        return timeOut;
    }
    boolean isUseTimeOut(){
        return useTimeOut;
    }
    boolean isAutoFlash(){
        return autoFlash;
    }

    /**
     * Starts as SCAN_SUCCESS; nativeOnDetected branches on it and then resets it to SCAN_FAILED.
     */
    private Status status = Status.SCAN_SUCCESS;
    private boolean isSave = true;
    private boolean isNative = true;


    void setSave(boolean isSave){
        this.isSave = isSave;
    }
    boolean isSave(){
        return this.isSave;
    }

    void setNative(boolean isNative){
        this.isNative = isNative;
    }
    boolean isNative(){
        return this.isNative;
    }

    void setStatus(Status status){
        this.status = status;
    }

    /**
     * Static, so the instance setter below and the static writes in recPhoto and the onDetected
     * methods all share this one slot. It is cleared to null after each delivery.
     */
    private static CardInfo result;
    void setResult(CardInfo result){
        this.result = result;
    }

    // 识别照片结果数据，采用原始图像
    private boolean photoRecUseOriginalImg = false;
    boolean isPhotoRecUseOriginalImg(){return photoRecUseOriginalImg;}
    @Deprecated
    private Bitmap fullImage;
    Bitmap getFullImage() {
        return fullImage;
    }
    void setFullImage(Bitmap fullImage) {
        this.fullImage = fullImage;
    }

    // 失败截图
    private SoftReference<Bitmap> failedBitmap;
    void setFailedBitmap(Bitmap failedBitmap){
        this.failedBitmap = new SoftReference<>(failedBitmap);
    }

    // 点坐标
    private double[] vertex;
    double[] getVertex() {
        return vertex;
    }
    void setVertex(double[] vertex) {
        this.vertex = vertex;
    }

    /**
     * Keeps only a weak reference to the activity and takes its Handler. Passing null also drops
     * the Handler, which turns the control methods at the end of the class into no-ops.
     */
    void setmContext(CaptureActivity activity){
        this.mCaptureAct = new WeakReference<>(activity);
        if (activity != null){
            this.recoHandler = activity.getmHandler();
        }else {
            this.recoHandler = null;
        }
    }

    //自定义界面绘制识别框四角
    void customDrawRect(PointF firstPoint, PointF secondPoint, PointF thirdPoint, PointF forthPoint){
        // Forwards the corners only when all four are present, custom mode is on and the ViewEvent
        // is still reachable. Otherwise the call is silently dropped.
        if (firstPoint!=null && secondPoint!=null && thirdPoint!=null && forthPoint!=null
                && isCustom && this.viewEvent !=null && this.viewEvent.get()!=null){
            this.viewEvent.get().onDrawRect(firstPoint,secondPoint,thirdPoint,forthPoint);
        }
    }

    //图像错误提示，按优先级只通知一种错误
    void imageOnError(boolean focusError,
                          boolean reflectiveError,
                          boolean areaError,
                          boolean pointError,
                          boolean angleError,int direction){

        // Reports exactly one condition, checked in this order: focus, reflection, area, point,
        // angle. For example, areaError and angleError both true reports only IMAGE_AREA_ERROR.
        // With no flag set, IMAGE_NO_ERROR is still sent, so the listener hears about every frame.
        if (this.viewEvent !=null && this.viewEvent.get()!=null){
            if (focusError){
                this.viewEvent.get().imageOnErrorWithOrientation(ViewEvent.ErrorType.IMAGE_FOCUS_ERROT,direction);
            }else if (reflectiveError){
                this.viewEvent.get().imageOnErrorWithOrientation(ViewEvent.ErrorType.IMAGE_REFLECTIVE_ERROR,direction);
            }else if (areaError){
                this.viewEvent.get().imageOnErrorWithOrientation(ViewEvent.ErrorType.IMAGE_AREA_ERROR,direction);
            }else if (pointError){
                this.viewEvent.get().imageOnErrorWithOrientation(ViewEvent.ErrorType.IMAGE_POINT_ERROR,direction);
            }else if (angleError){
                this.viewEvent.get().imageOnErrorWithOrientation(ViewEvent.ErrorType.IMAGE_ANGLE_ERROR,direction);
            }else {
                this.viewEvent.get().imageOnErrorWithOrientation(ViewEvent.ErrorType.IMAGE_NO_ERROR,direction);
            }
        }
    }

    //识别超时
    void onTimeOut(Bitmap bitmapRaw){
        // A null frame is ignored, so the listener always receives a bitmap.
        if (this.viewEvent !=null && this.viewEvent.get()!=null
                && bitmapRaw!=null){
            this.viewEvent.get().onRecoTimeOut(bitmapRaw);
        }
    }

    private boolean isTimeOutTakePhoto;
    boolean isTimeOutTakePhoto(){return isTimeOutTakePhoto;}
    private int tipMarginTop = 400;
    private String tipText = "不要再相似背景环境使用";
    private int tipTextSize = 40;
    private int tipTextColor = 0xffffff;
    private boolean isShowLogo = true;
    private boolean showPhoto = true;
    private boolean showTip = false;
    private String pointErrorText = "缺角，请放置到屏幕中间";
    private String angleErrorText = "变形过大，请放正一点";
    private String areaErrorText = "距离太远，请靠近屏幕一些";
    private int errorTextSize = 40;
    private boolean useEdit = true;

    int getTipMarginTop(){
        return tipMarginTop;
    }
    String getTipText(){
        return tipText;
    }
    int getTipTextSize(){
        return tipTextSize;
    }
    int getTipTextColor(){
        // Forces the alpha byte to opaque, so callers may pass a plain RGB value. The default
        // 0xffffff becomes 0xffffffff, opaque white.
        return 0xff000000 | tipTextColor;
    }
    boolean isShowLogo(){
        return isShowLogo;
    }
    boolean isShowPhoto(){
        return showPhoto;
    }
    boolean isShowTip(){
        return showTip;
    }
    String getPointErrorText(){
        return pointErrorText;
    }
    String getAngleErrorText(){
        return angleErrorText;
    }
    String getAreaErrorText(){
        return areaErrorText;
    }
    int getErrorTextSize(){
        return errorTextSize;
    }
    boolean isUseEdit(){
        return useEdit;
    }

    //曝光变化
    void onLightChanged(float ambientLightLux){
        // Light readings reach the listener only in custom mode.
        if (this.viewEvent !=null && this.viewEvent.get()!=null && isCustom)
            this.viewEvent.get().onLightChange(ambientLightLux);
    }

    //返回事件
    void onBack(){
        // After the back event is delivered, the listener is dropped, so later events go nowhere
        // until a recognize call registers a ViewEvent again.
        if (this.viewEvent != null && this.viewEvent.get() != null){
            this.viewEvent.get().onBack();
            this.viewEvent = null;
        }
    }


    /**
     * The holder class is initialized on the first call, so the instance is created lazily. JVM
     * class initialization makes that creation happen once.
     */
    public static RecCardManager getInstance(){
        return RecCardManager.LazyHolder.INSTANCE;
    }
    /**
     * Bit flags combined with OR for the native extract mode; only BOARDER and DETECT are used, in
     * setScanMode.
     */
    private final int EXTRACT_IDCARD_IMAGE_MODE_FAST = 0x0001;
    private final int EXTRACT_IDCARD_IMAGE_MODE_FINE = 0x0002;
    private final int EXTRACT_IDCARD_IMAGE_MODE_BOARDER = 0x0004;
    private final int EXTRACT_IDCARD_IMAGE_MODE_DETECT = 0x0008;
    /**
     * Bounds used by setScanMode to clamp the margin.
     */
    private final int MIN_MARGIN = 1;
    private final int MAX_MARGIN = 20;
    private int mMargin = 10;
    /**
     * Set by pauseRecognizeWithStopStream and cleared by stopRecognize and
     * continueRecognizeWithSide; read through isPause.
     */
    private boolean Pause = false;

    int getMargin(){
        return mMargin;
    }

    /**
     * Held softly; if it is reclaimed, nativeOnDetected skips delivery without error.
     */
    private SoftReference<DataCallBack> callBack ;
    private boolean isScreenFlagSecure;
    private boolean isRecPhotoHard;
    /**
     * The custom-session listener. Every forwarding method checks both the reference and its
     * referent before use.
     */
    private SoftReference<ViewEvent> viewEvent;
    private SoftReference<View> customView;
    private cardType mCardType;
    private boolean isCustom;

    View getCustomView(){
        return customView != null ? customView.get() : null;
    }
    boolean isCustom(){
        return isCustom;
    }
    cardType getmCardType(){
        return mCardType;
    }


    // 识别界面的消息处理器
    private Handler recoHandler;
    private WeakReference<CaptureActivity> mCaptureAct;

    // 延迟初始化的单例
    private static class LazyHolder {
        /**
         * Constructed during class initialization of LazyHolder, which runs when getInstance first
         * touches it.
         */
        private static RecCardManager INSTANCE = new RecCardManager();
    }
    private RecCardManager(){
        // Seeds the shared result with an empty CardInfo so it is non-null before any session
        // runs.
        result = new CardInfo();
    }

    public boolean isScreenFlagSecure(){
        return isScreenFlagSecure;
    }
    public void setScreenFlagSecure(boolean isScreenFlagSecure){
        this.isScreenFlagSecure = isScreenFlagSecure;
    }

    public boolean isRecPhotoHard(){
        return isRecPhotoHard;
    }

    private int editFrameColor = 0xff1a6cc7; //编辑边框颜色
    /**
     * Forces full alpha in the same way as getTipTextColor; the default 0xff1a6cc7 is returned
     * unchanged.
     */
    int getEditActFrameColor(){return 0xff000000 | editFrameColor;}

    boolean isPause() {
        return Pause;
    }

    Context getAppContext() {
        return appContext;
    }

    private Context appContext;

    // 检查相机能否打开并设置参数
    boolean hardwareSupportCheck(){
        // If open throws, camera stays null and the method returns false. If open returns null,
        // the setParameters call throws, is caught, and the null check also yields false.
        Camera camera = null;
        boolean isSupported;
        try {
            camera = Camera.open();
            // Writing back the camera's own parameters tests that they can be applied at all; any
            // failure marks the device unsupported.
            camera.setParameters(camera.getParameters());
            isSupported = true;
        }catch (Exception e){
            isSupported = false;
        }
        if (camera == null){
            return false;
        }
        // The camera is released, whether or not it passed, so the capture screen can open it;
        // the camera cannot be opened twice at once.
        camera.release();
        return isSupported;
    }

    void nativeOnDetected(){
        // The capture side is expected to call setResult and setStatus before this, since delivery
        // depends on both.
        switch (status) {
            case SCAN_SUCCESS:
                Parcelable parcelable = null;
                // Only ID card, driving licence and vehicle licence have typed decoders; every
                // other card type sends a null Parcelable alongside the generic CardInfo.
                switch (mCardType){
                    case DALRAVEXCardTypeIDCARD:
                        parcelable = EXIDCardResult.decode(result);
                        break;
                    case DALRAVEXCardTypeDRCARD:
                        parcelable = EXDRCardResult.decode(result);
                        break;
                    case DALRAVEXCardTypeVECARD:
                        parcelable = EXVECardResult.decode(result);
                        break;
                     default:
                         break;
                }
                if (callBack != null && callBack.get() != null) {
                    // The typed result is delivered before the generic one, and both carry the
                    // same status.
                    callBack.get().onRecParticularSuccess(status, parcelable);
                    callBack.get().onRecSuccess(status, result);
                }
                break;
            case SCAN_CANCEL:
                if (callBack != null && callBack.get() != null) {
                    callBack.get().onRecCanceled(status);
                }
                break;
            case SCAN_FAILED:
                // A failure is reported only if setFailedBitmap was called during the session.
                if (callBack != null && callBack.get() != null && failedBitmap != null){
                    callBack.get().onRecFailed(status, failedBitmap.get());
                }
                break;
            default:
                break;
        }
        // Clearing the result and falling back to SCAN_FAILED means the next session reports
        // failure unless it explicitly sets success.
        RecCardManager.result = null;
        setStatus(Status.SCAN_FAILED);
    }

    /**
     * The custom-view counterpart of nativeOnDetected. Here the outcome goes to the ViewEvent, and
     * a failure sends null to both listener methods instead of a bitmap. Unlike nativeOnDetected,
     * it leaves status untouched.
     */
    void customNativeOnDetected(boolean isSuccess){
        if (isSuccess){
            Parcelable parcelable = null;
            switch (mCardType){
                case DALRAVEXCardTypeIDCARD:
                    parcelable = EXIDCardResult.decode(result);
                    break;
                case DALRAVEXCardTypeDRCARD:
                    parcelable = EXDRCardResult.decode(result);
                    break;
                case DALRAVEXCardTypeVECARD:
                    parcelable = EXVECardResult.decode(result);
                    break;
                default:
                    break;
            }
            if (viewEvent != null && viewEvent.get() != null){
                viewEvent.get().onRecoCompleted(parcelable);
                viewEvent.get().onRecoCompletedCommon(result);
            }
        }else {
            if (viewEvent != null && viewEvent.get() != null){
                viewEvent.get().onRecoCompleted(null);
                viewEvent.get().onRecoCompletedCommon(null);
            }
        }
        RecCardManager.result = null;
    }

    public interface PhotoCallBack{
        void onPhotoRecSuccess(CardInfo cardInfo);
        void onPhotoRecParticularSuccess(Parcelable cardsResult);
        void onPhotoRecFailed(Bitmap image);
    }


    /**
     * Used for the built-in scanning screen: custom mode is switched off and results go to the
     * DataCallBack. If the camera check fails, onCameraDenied runs synchronously and no activity
     * starts.
     */
    public void recognize(DataCallBack callBack, Context context, cardType mCardType) {
        this.mCardType = mCardType;
        this.isCustom = false;

        setNative(true);

        this.callBack = new SoftReference<>(callBack);
        if (hardwareSupportCheck()){
            // Re-applies the stored margin on each start, so the native engine always gets the
            // value last set through setScanMode.
            setScanMode(scanMode.IMAGEMODE_HIGH, mMargin);
            Intent intent = new Intent(context, CaptureActivity.class);
            context.startActivity(intent);
            // Stores the application context rather than the caller's, so the manager does not
            // hold the caller itself.
            appContext = context.getApplicationContext();
        }else {
            callBack.onCameraDenied();
        }
    }
    /**
     * Used for custom-view sessions. It leaves isCustom as setView last set it and replaces the
     * listener with a soft reference. A denied camera is reported straight to the passed
     * ViewEvent.
     */
    public void recognize(ViewEvent viewEvent,Context context,cardType mCardType){
        this.mCardType = mCardType;

        setNative(true);

        this.viewEvent = new SoftReference<>(viewEvent);
        if (hardwareSupportCheck()){
            setScanMode(scanMode.IMAGEMODE_HIGH, mMargin);
            Intent intent = new Intent(context, CaptureActivity.class);
            context.startActivity(intent);
            appContext = context.getApplicationContext();
        }else {
            viewEvent.onCameraDenied();
        }
    }

    /**
     * 针对有照片的图像识别
     */
    public void recPhoto(PhotoCallBack callBack,Bitmap stdCardIm,cardType mCardType) {
        // Runs synchronously on the calling thread. The outcome is also stored in the shared
        // static result, replacing any earlier value.
        CardInfo result = QuadPhoto.photoRec(stdCardIm, mCardType);

        RecCardManager.result = result;
        if (result != null){
            Parcelable parcelable = null;
            switch (mCardType){
                case DALRAVEXCardTypeIDCARD:
                    parcelable = EXIDCardResult.decode(result);
                    // When enabled, the decoded object's image field is replaced with the caller's
                    // input bitmap. That field is not touched for other card types.
                    if (isPhotoRecUseOriginalImg()){
                        ((EXIDCardResult)parcelable).stdCardIm = stdCardIm;
                    }
                    break;
                case DALRAVEXCardTypeDRCARD:
                    parcelable = EXDRCardResult.decode(result);
                    if (isPhotoRecUseOriginalImg()){
                        ((EXDRCardResult)parcelable).stdCardIm = stdCardIm;
                    }
                    break;
                case DALRAVEXCardTypeVECARD:
                    parcelable = EXVECardResult.decode(result);
                    if (isPhotoRecUseOriginalImg()){
                        ((EXVECardResult)parcelable).stdCardIm = stdCardIm;
                    }
                    break;
                default:
                    break;
            }
            if (callBack != null){
                // Opposite order to the scanner path: the generic result comes first, then the
                // typed one. The typed one is null for types without a decoder.
                callBack.onPhotoRecSuccess(result);
                callBack.onPhotoRecParticularSuccess(parcelable);
            }
        }else {
            if (callBack != null){
                // A failure hands back the input bitmap so the caller can retry or display it.
                callBack.onPhotoRecFailed(stdCardIm);
            }
        }
    }


    public void setRecPhotoHard(boolean isRecPhotoFlag) {
        this.isRecPhotoHard = isRecPhotoFlag;
    }

    /**
     * 设置照片识别结果是否使用原始图像
     *
     * @param photoRecUseOriginalImg
     *            true使用原始图像
     */
    public void setPhotoRecUseOriginalImg(boolean photoRecUseOriginalImg) {
        this.photoRecUseOriginalImg = photoRecUseOriginalImg;
    }

    /**
     * 编辑界面日志显示控制，默认显示
     * is true[显示] is false[隐藏]
     */
    private boolean useLog = true;
    public void setUseLog(boolean useLog){
        this.useLog = useLog;
    }
    boolean isUseLog(){
        return useLog;
    }

    /**
     *
     * 设置自定义视图
     */
    public void setView(View customView){
        // Custom mode follows whether a view was given. If the soft reference is later cleared,
        // getCustomView returns null while isCustom stays true.
        this.customView = new SoftReference<>(customView);
        if (customView != null){
            this.isCustom = true;
        }else {
            this.isCustom = false;
        }

    }

    /**
     * 设置使用超时机制
     *
     * @param timeOut
     *            超时时间，单位毫秒，默认10s
     */
    public void setTimeOut(long timeOut){
        // Any call enables the timeout; for example, setTimeOut(5000) turns it on with 5 seconds.
        this.useTimeOut = true;
        this.timeOut = timeOut;
    }

    /**
     * 控制手电筒是否可用，默认是true（可用）
     */
    public void setAutoFlash(boolean isAutoFlash) {
        this.autoFlash = isAutoFlash;
    }

    /**
     * 设置扫描模式及边距，边距限制在1到20之间
     *
     * @param mode
     *            scanMode.IMAGEMODE_LOW <br>
     *            scanMode.IMAGEMODE_MEDIUM <br>
     *            scanMode.IMAGEMODE_HIGH <br>
     */
    public void setScanMode(scanMode mode,int margin) {
        // Clamps to 1..20, so 0 becomes 1 and 35 becomes 20.
        if(margin<MIN_MARGIN) margin = MIN_MARGIN;
        if(margin>MAX_MARGIN) margin = MAX_MARGIN;
        mMargin = margin;
        // The flag word sent is fixed at 0x0004 | 0x0008 = 0x000C, whatever mode is given; only
        // the margin varies.
        DALRAVEXEngine.nativeSetExtractImageMode2(EXTRACT_IDCARD_IMAGE_MODE_BOARDER | EXTRACT_IDCARD_IMAGE_MODE_DETECT,margin);
    }

    /**
     * 设置编辑界面颜色
     *
     * @param mColor
     *            边框颜色
     */
    public void setEditFrameColor(int mColor) {
        this.editFrameColor = mColor;
    }

    /**
     * 错误提示的文字大小
     */
    public void setErrorTextSize(int textSize){
        this.errorTextSize = textSize;
    }

    /**
     * 角点不足的错误提示
     */
    public void setPointErrorText(String text){
        this.pointErrorText = text;
    }

    /**
     * 角度变形的错误提示
     */
    public void setAngleErrorText(String text){
        this.angleErrorText = text;
    }

    /**
     * 面积过小的错误提示
     */
    public void setAreaErrorText(String text){
        this.areaErrorText = text;
    }

    /**
     * 设置是否隐藏拍照识别按钮，是true显示，false隐藏，默认是true显示
     *
     * @param isShow
     *            true显示，false隐藏，默认是true
     */
    public void setShowPhoto(boolean isShow) {
        this.showPhoto = isShow;
    }

    /**
     * 设置是否显示LOGO，true显示，false隐藏，默认是true显示
     *
     * @param isShowLogo
     *            true显示，false隐藏，默认是true
     */
    public void setShowLogo(boolean isShowLogo) {
        this.isShowLogo = isShowLogo;
    }

    /**
     * 设置是否显示提示语，默认false不显示
     */
    public void setShowTip(boolean isShowTip) {
        this.showTip = isShowTip;
    }

    /**
     * 设置提示文字距离顶部的距离
     *
     * @param top
     *            距离顶部的距离
     */
    public void setTipMarginTop(int top) {
        this.tipMarginTop = top;
    }

    /**
     * 设置提示语，为空时不修改
     *
     * @param text
     *            提示文字
     */
    public void setTipText(String text) {
        // Null or empty text keeps the previous tip.
        if(text==null || "".equals(text))return;
        this.tipText = text;
    }

    /**
     * 设置显示文字的大小
     *
     * @param textSize
     *            文字的大小
     */
    public void setTipTextSize(int textSize) {
        // Zero or negative sizes are ignored, keeping the previous size.
        if(textSize <= 0)return;
        this.tipTextSize = textSize;
    }

    /**
     * 文字显示的颜色
     *
     * @param color
     *            提示文字颜色
     */
    public void setTipTextColor(int color) {
        this.tipTextColor = color;
    }

    private Bitmap photoIcon;
    private boolean hasPhotoIcon = false;
    boolean isHasPhotoIcon(){
        return hasPhotoIcon;
    }
    Bitmap getPhotoIcon(){
        return this.photoIcon;
    }
    /**
     * 设置拍照识别按钮图片
     */
    public void setPhotoIcon(Resources res,int resId){
        // The flag becomes true only when decoding yields a bitmap; an exception clears it.
        try {
            this.photoIcon = BitmapFactory.decodeResource(res, resId);
            if (this.photoIcon != null){
                this.hasPhotoIcon =true;
            }
        }catch (Exception e){
            this.hasPhotoIcon = false;
        }
    }

    private Bitmap flashIcon;
    private Bitmap flashOnIcon;
    private boolean hasFlashIcon = false;
    boolean isHasFlashIcon() {
        return hasFlashIcon;
    }
    Bitmap getFlashIcon() {
        return this.flashIcon;
    }
    Bitmap getFlashOnIcon() {
        return this.flashOnIcon;
    }
    /**
     * 设置闪光灯按钮图片，两张都加载成功才生效
     */
    public void setFlashIcon(Resources res,int onResId,int offResId){
        // The flag needs both decodes to succeed; the on icon is decoded first.
        try {
            this.flashOnIcon = BitmapFactory.decodeResource(res, onResId);
            this.flashIcon = BitmapFactory.decodeResource(res, offResId);
            if (this.flashIcon != null && this.flashOnIcon != null){
                this.hasFlashIcon =true;
            }
        }catch (Exception e){
            this.hasFlashIcon = false;
        }
    }

    private Bitmap backIcon;
    private boolean hasBackIcon = false;
    boolean isHasBackIcon(){
        return hasBackIcon;
    }
    Bitmap getBackIcon(){
        return this.backIcon;
    }
    /**
     * 设置返回按钮图片
     */
    public void setBackIcon(Resources res,int resId){
        // Follows the same flag rule as setPhotoIcon.
        try {
            this.backIcon = BitmapFactory.decodeResource(res, resId);
            if (this.backIcon != null){
                this.hasBackIcon =true;
            }
        }catch (Exception e){
            this.hasBackIcon = false;
        }
    }


    /**
     * 获得当前识别模块所在的Activity，仅自定义界面时有效
     */
    public Activity getActivity(){
        // Returns null outside custom mode or once the weak reference is cleared, so callers must
        // check the result.
        if (isCustom && mCaptureAct!=null && mCaptureAct.get()!=null){
            return mCaptureAct.get();
        }else {
            return null;
        }
    }


    /**
     * 已废弃，不再生效
     */
    @Deprecated
    public void setPackageName(String packageName) {
    }
    /**
     * 点击相册照片识别按钮
     */
    public void openPhoto(){
        // Message codes 1002, 1004, 1005, 1006 and 1007 are the requests the activity's Handler
        // has to match. Each is sent only in custom mode and only while a Handler is linked.
        if (isCustom && this.recoHandler!=null){
            Message message = recoHandler.obtainMessage(1006);
            recoHandler.sendMessage(message);
        }
    }
    /**
     * 停止扫描
     * stopPreview
     */
    public void stopRecognize(){
        if (isCustom){
            // Stopping also clears the pause flag, so isPause reports false afterwards.
            this.Pause = false;
            if (this.recoHandler!=null){
                Message message = recoHandler.obtainMessage(1002);
                recoHandler.sendMessage(message);
            }
        }
    }
    /**
     * 继续扫描
     * resume
     */
    public void continueRecognizeWithSide(){
        if (isCustom) {
            this.Pause = false;
            // Without a reachable ViewEvent, neither the view refresh nor the resume message
            // happens, although the pause flag is still cleared.
            if (this.recoHandler != null && this.viewEvent != null && this.viewEvent.get() != null) {
                this.viewEvent.get().refreshScanViewByRecoContinue();
                Message message = recoHandler.obtainMessage(1004);
                recoHandler.sendMessage(message);
            }
        }
    }

    /**
     * 暂停扫描
     *
     * @param hideSwapShow 随暂停消息传给识别界面
     */
    public void pauseRecognizeWithStopStream(boolean hideSwapShow){
        // The pause flag is set only when a ViewEvent is reachable. The view is refreshed before
        // the message is posted.
        if (isCustom && this.viewEvent!=null && this.viewEvent.get()!=null){
            this.Pause = true;

            this.viewEvent.get().refreshScanViewByRecoPause();

            if (this.recoHandler!=null){
                // The boolean is boxed into Message.obj for the Handler to read back.
                Message message = recoHandler.obtainMessage(1005,hideSwapShow);
                recoHandler.sendMessage(message);
            }
        }
    }
    /**
     * 控制打开和关闭闪光灯
     * setNonphotoFlash
     * @param isOpenFlash 是否开启闪光灯
     */
    public void setFlash(boolean isOpenFlash){
        if (isCustom && this.recoHandler!=null){
            // The requested flash state travels as a boxed Boolean in Message.obj.
            Message message = recoHandler.obtainMessage(1007,isOpenFlash);
            recoHandler.sendMessage(message);
        }
    }

}
