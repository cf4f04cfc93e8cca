/*
 * Keeps a single shared configuration and callback hub for a bank card recognition page, and also
 * exposes direct photo recognition and card-number lookup. Host code first chooses a mode with
 * setView, then sets options, then calls the matching recognize overload. That overload checks
 * that the camera opens and starts CardRecoActivity. In the default mode (no view), the appearance
 * setters take effect, and results come back through DataCallBack once the page has set status and
 * card info and calls callBackData. In custom mode, results and events go to ViewEvent, and the
 * host steers the page by posting messages to the handler captured in setActivity.
 */
package dalravex.bankcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

/**
 * Every caller shares one instance, so a setting stays in force for later recognitions until it is
 * changed again.
 */
public class BankManager {

    private static final String TAG = "BankManager";

    /**
     * Only setView writes this field, and whether it is null is what switches useView between the
     * two modes.
     */
    private View mView = null;//自定义识别页面的View

    /**
     * Holds the result of the latest hardwareSupportCheck, made by either recognize overload. The
     * page reads it through isbCamera.
     */
    private boolean bCamera = false;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
    public static final int ORIENTATION_LANDSCAPE_LEFT = 3;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 4;
    private Context appContext;//全局context用于存储数据

    private boolean hasBackIcon = false;//是否修改返回按钮图片
    private Bitmap backIcon = null;//返回按钮图片，用户自己设置
    private boolean hasPhotoIcon = false;//是否修改相册图标
    private Bitmap photoIcon = null;//相册图标，用户自己设置
    private boolean hasFlashIcon = false;
    private Bitmap flashIcon = null;
    private Bitmap flashOnIcon = null;

    /**
     * Set true by callBackDataCustom and pauseRecognizeWithStopStream, and set false by
     * stopRecognize and continueRecognize. The page reads it through isPause.
     */
    private boolean Pause = false; //记录识别的时候是否要进入下一个
    /**
     * Only pauseRecognizeWithStopStream writes this, so the last value stays after recognition
     * continues.
     */
    private boolean stopStream = false;
    private boolean statusLightMode = false;//状态栏前景色控制
    private boolean showStatusBar = false;//决定是否显示状态栏
    private boolean useLog = false;//是否使用日志功能，手动控制

    private boolean photoRecUseOriginalImg = false;//相册识别时是否直接用原图识别不再检测银行卡边框

    //收集识别结果并且通过接口返回用户
    private EXBankCardInfo manageCardInfo;
    /**
     * Stays null until setActivity supplies the page's handler, and every control method below
     * does nothing while it is null.
     */
    private Handler recoHandler;

    private ViewEvent mViewEvent;//视图识别接口
    /**
     * Weak, so this long-lived singleton does not keep a finished recognition activity from being
     * collected.
     */
    private WeakReference<CardRecoActivity> weakReference;

    public Context getAppContext() {
        return appContext;
    }

    boolean isShowStatusBar() {
        return showStatusBar;
    }

    boolean isStatusLightMode() {
        return statusLightMode;
    }

    boolean isUseLog() {
        return useLog;
    }

    public void setUseLog(boolean useLog) {
        this.useLog = useLog;
    }

    boolean isStopStream() {
        return stopStream;
    }

    boolean isPause() {
        return Pause;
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

    boolean isbCamera() {
        return bCamera;
    }

    boolean isPhotoRecUseOriginalImg() {
        return photoRecUseOriginalImg;
    }

    /**
     * The instance is built when LazyHolder is first touched, and JVM class initialisation makes
     * that creation happen once, even with several threads.
     */
    public static BankManager getInstance(){return LazyHolder.INSTANE;}

    /**
     * Timeouts are forwarded only in custom mode with a registered ViewEvent. In default mode the
     * call has no effect here.
     */
    void onTimeOut(Bitmap bitmap){
        if (useView) {
            if (mViewEvent != null) {
                mViewEvent.onTimeOut(bitmap);
            }
        }
    }

    long getTimeOut() {
        return timeOut;
    }

    boolean isUseTimeOut() {
        return useTimeOut;
    }

    boolean isAutoFlash() {
        return autoFlash;
    }

    private boolean showPhoto = true;//是否显示识别页面的相册入口，默认显示
    String getPackageName() {
        return packageName;
    }

    boolean isShowPhoto() {
        return showPhoto;
    }

    /**
     * Milliseconds, so the default 10*1000 is ten seconds. It only matters once setTimeOut has set
     * useTimeOut.
     */
    private long timeOut = 10*1000;//超时时间默认10s
    private boolean useTimeOut = false;
    private boolean autoFlash = true;

    public enum supportOrientations {
        onlyPortrait,//支持竖屏识别
        onlyLandscapeLeft,//只支持横屏识别
        allSupport//支持所有方向
    }

    private supportOrientations supportOrientation = supportOrientations.allSupport;

    private boolean useView = false;
    private String packageName = null;
    /**
     * Opens the default camera and writes its own parameters back, so it fails if the camera is
     * missing, busy or refused. Any exception makes the result false, and an open that yields no
     * camera returns false at once. If the open works but the parameter step throws, the camera is
     * still released before false is returned.
     */
    private boolean hardwareSupportCheck()
    {
        boolean result = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            result = false;
        }
        if (mCamera == null) {
            return false;
        }
        // Releases the camera, whether or not it passed, so the device is free again for the
        // recognition page and later checks.
        mCamera.release();
        return result;
    }

    private int scanFrameColor = 0xff1a6cc7;
    private int scanTipColor = 0xff1a6cc7;
    private String scanTipText = "请将扫描线对准银行卡号";
    private int laserColor = 0xff1a6cc7;

    /**
     * ORing with 0xff000000 forces full alpha, so a colour set as 0x001a6cc7 is returned as
     * 0xff1a6cc7 and never draws transparent. The two getters below do the same.
     */
    int getLaserColor() {
        return laserColor | 0xff000000;
    }

    String getScanTipText() {
        return scanTipText;
    }

    int getScanTipColor() {
        return scanTipColor | 0xff000000;
    }

    int getScanFrameColor() {
        return scanFrameColor | 0xff000000;
    }

    /**
     * -1 means no pending result. callBackData maps 0 to success, 1 to cancel, and -1 and -2 to
     * failures, then puts it back to -1.
     */
    private int status = -1;
    /**
     * Private, so the holder class is the only place an instance is made.
     */
    private BankManager(){

    }

    void setStatus(int status) {
        this.status = status;
    }

    void setCardInfo(EXBankCardInfo manageCardInfo) {
        this.manageCardInfo = manageCardInfo;
    }

    /**
     * Pause is set before the callback, so recognition stays paused until the host calls
     * continueRecognize or stopRecognize. A failure passes null instead of the shared info.
     */
    void callBackDataCustom(boolean isSuccess){//自定义识别
        Pause = true;
        if (mViewEvent != null) {
            if (isSuccess) {
                mViewEvent.onBankCardDetected( manageCardInfo);
            } else {
                mViewEvent.onBankCardDetected( null);
            }
        }
    }

    /**
     * Cases -2 and -1 read manageCardInfo, so the page must have set it before setting those
     * statuses. Each path sends at most one callback method.
     */
    void callBackData(){//处理直接识别回调
        switch (status) {
            case 0: {
                if (mDataCallBack != null) {
                    mDataCallBack.onRecSuccess( 0, manageCardInfo);
                }
            }break;

            case -2: {
                // For -2 the failure callback gets the card's bitmap, or null when none was
                // captured. For -1 it gets fullImage instead.
                if (manageCardInfo.bitmap != null) {
                    if (mDataCallBack != null) {
                        mDataCallBack.onRecFailed( -2, manageCardInfo.bitmap);
                    }
                } else {
                    if (mDataCallBack != null) {
                        mDataCallBack.onRecFailed( -2, null);
                    }
                }
            }
            break;

            case 1:{
                if (mDataCallBack != null) {
                    mDataCallBack.onRecCanceled( 1);
                }
            }break;

            case -1:{
                if (mDataCallBack != null) {
                    mDataCallBack.onRecFailed( -1, manageCardInfo.fullImage);
                }
            }
            break;

            default:
                break;

        }
        // Clearing the info, the callback and the status ends the session. A second call sends
        // nothing, because status -1 falls to default, and the next recognize creates a new info
        // object.
        manageCardInfo = null;
        mDataCallBack = null;
        setStatus(-1);
    }

    private boolean showLogo = true;
    private boolean bFilt = false;

    boolean getLogo() {
        return showLogo;
    }//是否显示logo
    boolean getFilt() {
        return bFilt;
    }//是否循环识别

    View getView() {
        return mView;
    }

    private static class LazyHolder{
        private static BankManager INSTANE = new BankManager();
    }

    /**
     * Passing null also drops the handler, so openPhoto, stopRecognize and the other control calls
     * become no-ops until a page registers again.
     */
    void setActivity(CardRecoActivity mActivity){
        this.weakReference = new WeakReference<>(mActivity);
        if (mActivity != null) {
            this.recoHandler = mActivity.getmHandler();
        }else {
            this.recoHandler = null;
        }
    }



    /**
     * Returns null when no ViewEvent is registered, so callers must handle the absence of a
     * rectangle.
     */
    Rect getRectByOrientation(int mOrientation) {
        if (mViewEvent != null) {
            return mViewEvent.getRectByOrientation(mOrientation);
        }else {
            return null;
        }
    }


    void invalideView(int mOrientation) {
        if (mViewEvent != null) {
            mViewEvent.invalideView(mOrientation);
        }
    }

    supportOrientations getSupportOrientation() {
        return supportOrientation;
    }


    boolean isUseView() {
        return useView;
    }

    /**
     * The ViewEvent is dropped after notifying it, so later timeout, light and rectangle
     * forwarding is skipped until recognize(ViewEvent, Context) registers one again.
     */
    void onBack() {
        if (mViewEvent != null) {
            mViewEvent.onBack();
            mViewEvent = null;
        }
    }

    void onLightChanged(float intensity) {
        if (useView) {
            if (mViewEvent != null) {
                mViewEvent.onLightChanged(intensity);
            }
        }
    }
    /**
     * 设置识别状态栏
     * @param statusLightMode 状态栏颜色； true 为白色， false 为黑色
     */
    public void setStatusLightMode(boolean statusLightMode) {
        // Unlike most appearance setters, this one and setShowStatusBar apply only in custom mode.
        // In default mode the value is silently ignored.
        if(useView){
            this.statusLightMode = statusLightMode;
        }
    }

    /**
     * 设置是否显示状态栏
     * @param showStatusBar boolean
     */
    public void setShowStatusBar(boolean showStatusBar) {
        if(useView){
            this.showStatusBar = showStatusBar;
        }
    }

    /**
     * 自定义视图时使用
     * 获取识别页面的Activity
     */
    public android.app.Activity getActivity() {//只在自定义识别中使用
        // Returns null outside custom mode, before any page registers, or after the page has been
        // garbage collected.
        if(useView && weakReference != null && weakReference.get() != null){
            return weakReference.get();
        }else {
            return null;
        }
    }

    /**
     * 自定义视图后使用
     * 主动打开相册
     */
    public void openPhoto(){
        // The message is only queued, so the handler's thread carries out the action later and
        // this method returns first. The control methods below work the same way.
        if(useView && recoHandler != null){
            Message message = recoHandler.obtainMessage(1006);
            recoHandler.sendMessage(message);
        }
    }

    /**
     * 自定义视图后使用
     * 终止识别并退出识别页面
     */
    
    public void stopRecognize() {
        if (useView && recoHandler != null) {
            // Pause is cleared before the message is sent, so the page sees the new state when it
            // handles the message.
            Pause = false;
            Message message = recoHandler.obtainMessage(1002);
            recoHandler.sendMessage(message);
        }
    }

    /**
     * 自定义视图后使用
     * 重新激活识别
     */
    public void continueRecognize(){
        if(useView && recoHandler != null){
            Pause = false;
            Message message = recoHandler.obtainMessage(1004);
            recoHandler.sendMessage(message);
        }
    }

    /**
     * 自定义视图后使用
     * 暂停识别，可选择是否暂停预览
     */
    public void pauseRecognizeWithStopStream(boolean stopStream){
        if(useView && recoHandler != null){
            // Both flags are written before sending, so the handler can read isStopStream to
            // decide whether to halt the preview as well.
            Pause = true;
            this.stopStream = stopStream;
            Message message = recoHandler.obtainMessage(1005);
            recoHandler.sendMessage(message);
        }
    }
    /**
     * 自定义视图后使用
     * 设置闪光灯状态
     * 在使用过程中也可以调用这个来主动影响闪光灯状态
     * @param enable 开启或者关闭
     */
    public void setFlash(boolean enable){
        if(useView && recoHandler != null){
            // The flag travels as the message's object, boxed as a Boolean.
            Message message = recoHandler.obtainMessage(1003,enable);
            recoHandler.sendMessage(message);
        }
    }
    /**
     * 设置识别的自定义视图，传入空值则关闭自定义视图
     *
     * @param view view视图
     */

    public void setView(View view) {
        // Call this before the other setters. Appearance setters only apply while useView is
        // false, and the status bar setters only while it is true, so settings made in the wrong
        // mode are dropped.
        this.mView = view;
        if (view != null) {
            this.useView = true;
        } else {
            this.useView = false;
        }
    }

    /**
     * 设置相册识别时是否直接使用原图识别
     * @param photoRecUseOriginalImg boolean 直接识别开启或者关闭
     */
    public void setPhotoRecUseOriginalImg(boolean photoRecUseOriginalImg) {
        // Ignored in custom mode, like the icon, colour, text, logo and loop setters that follow.
        if(!useView){
            this.photoRecUseOriginalImg = photoRecUseOriginalImg;
        }
    }

    /**
     * 设置闪光灯图片
     * @param resources Activity的resource
     * @param flashOff 灭掉状态下的闪光灯按钮图片
     * @param flashOn 打开状态下的闪光灯按钮图片
     */
    public void setFlashIcon(Resources resources,int flashOff,int flashOn){
        // hasFlashIcon becomes true only if both images decode. If either returns null, the flag
        // keeps its previous value, while both bitmap fields are still overwritten.
        if(!useView) {
            try {
                this.flashOnIcon = BitmapFactory.decodeResource(resources,flashOn);
                this.flashIcon = BitmapFactory.decodeResource(resources,flashOff);
                if(flashIcon!= null && flashOnIcon != null){
                    hasFlashIcon = true;
                }

            }catch (Exception e){
                hasFlashIcon = false;
            }
        }
    }

    /**
     * 设置相册图片
     * @param resources Activity的resource
     * @param photoResId 相册入口图标
     */
    public void setPhotoIcon(Resources resources,int photoResId){
        // If decoding yields null, hasPhotoIcon keeps its earlier value and only photoIcon is
        // replaced. An exception clears the flag.
        if(!useView) {
            try {
                this.photoIcon = BitmapFactory.decodeResource(resources,photoResId);
                if(photoIcon!= null){
                    hasPhotoIcon = true;
                }
            }catch (Exception e){
                hasPhotoIcon = false;
            }
        }
    }

    /**
     * 设置返回按钮图片
     * @param resources Activity的resource
     * @param backResId 返回按钮图标
     */
    public void setBackIcon(Resources resources,int backResId){
        // Same pattern as setPhotoIcon: a null decode leaves hasBackIcon unchanged, and an
        // exception sets it false.
        if(!useView) {
            try {
                this.backIcon = BitmapFactory.decodeResource(resources, backResId);
                if(backIcon!= null){
                    hasBackIcon = true;
                }
            }catch (Exception e){
                hasBackIcon = false;
            }
        }
    }

    /**
     * 设置是否进入相册识别的开关功能
     * @param showPhoto boolean
     */
    public void setShowPhoto(boolean showPhoto){
        if(!useView) {
            this.showPhoto = showPhoto;
        }
    }

    /**
     * 设置是否显示SDK logo
     * @param showLogo boolean
     */
    public void showLogo(boolean showLogo) {
        if(!useView) {
            this.showLogo = showLogo;
        }
    }

    /**
     * 设置是否循环识别
     * @param bFilt boolean
     */
    public void bankFilt(boolean bFilt) {
        if(!useView) {
            this.bFilt = bFilt;
        }
    }

    /**
     * 边框颜色设置
     * @param scanFrameColor int
     */
    public void setScanFrameColor(int scanFrameColor) {
        // Stored as given. getScanFrameColor adds full alpha when the value is read.
        if(!useView) {
            this.scanFrameColor = scanFrameColor;
        }
    }
    //定位线颜色
    public void setLaserColor(int laserColor){
        if(!useView) {
            this.laserColor = laserColor;
        }
    }

    public void setScanTipText(String scanTipText) {
        if(!useView) {
            this.scanTipText = scanTipText;
        }
    }

    //定位引导文字颜色
    public void setScanTipColor(int scanTipColor){
        if(!useView) {
            this.scanTipColor = scanTipColor;
        }
    }

    /**
     * 是否开启自动闪光灯
     * @param autoFlash
     */
    public void setAutoFlash(boolean autoFlash) {
        // Applies in both modes, unlike the appearance setters.
        this.autoFlash = autoFlash;
    }

    /**
     * 识别超时时长；默认不超时
     * @param timeOut 超时时长
     */
    public void setTimeOut(long timeOut){
        // Any call turns the timeout on, and useTimeOut is never set back to false anywhere in
        // this class.
        this.useTimeOut = true;
        this.timeOut = timeOut;
    }
    //识别回调
    private DataCallBack mDataCallBack;
    /**
     * 识别一张照片中的银行卡
     * @param bitmap 需要识别照片的Bitmap
     * @param mPhotoCallBack 回调
     * @param mContext Application 或 activity的 context
     */
    public void recPhoto(Bitmap bitmap, PhotoCallBack mPhotoCallBack, Context mContext) {
        // Runs in the calling thread and is not tied to any recognition session. Success is judged
        // only by a non-null strNumbers, and on failure the caller gets back its own input bitmap.
        BankPhoto mBankPhoto = new BankPhoto(mContext);
        EXBankCardInfo info = mBankPhoto.photoRec(bitmap);
        if (info.strNumbers != null) {
            if (mPhotoCallBack != null) {
                mPhotoCallBack.onPhotoRecSuccess( info);
            }
        } else {
            if (mPhotoCallBack != null) {
                mPhotoCallBack.onPhotoRecFailed(bitmap);
            }
        }
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * 直接调用运行库的默认扫描页面
     * @param mDataCallBack  识别结果回调
     *
     * @param context        Activity的context
     */
    public void recognize(DataCallBack mDataCallBack, Context context) {
        // A null context stores the callback but does nothing else. If the camera check fails,
        // onCameraDenied goes to the new DataCallBack and also to any ViewEvent left registered
        // from an earlier custom session.
        if(!useView) {
            this.mDataCallBack = mDataCallBack;
            if (context != null) {
                appContext = context.getApplicationContext();//全局context用于存储数据
                if (manageCardInfo == null) {
                    manageCardInfo = new EXBankCardInfo();
                }
                bCamera = hardwareSupportCheck();
                if (bCamera) {
                    Intent intent = new Intent(context, CardRecoActivity.class);
                    context.startActivity(intent);
                } else {
                    if (mDataCallBack != null) {
                        mDataCallBack.onCameraDenied();
                    }
                    if (mViewEvent != null) {
                        mViewEvent.onCameraDenied();
                    }
                }
            }
        }else {
            Log.d(TAG, "调用setView(view)接口后，不能调用默认扫描页识别，可以传入空值以关闭自定义扫描页接口");
        }
    }

    /**
     * 调用宿主提供的定制识别接口
     * @param mViewEvent 自定义视图识别回调
     * @param context    Activity的context
     */

    public void recognize(ViewEvent mViewEvent, Context context) {
        // Mirrors the default overload but stores a ViewEvent. On camera failure, a DataCallBack
        // still held from a default session is notified too.
        if(useView) {
            this.mViewEvent = mViewEvent;
            if (context != null) {
                appContext = context.getApplicationContext();//全局context用于存储数据
                if (manageCardInfo == null) {
                    manageCardInfo = new EXBankCardInfo();
                }
                bCamera = hardwareSupportCheck();
                if (bCamera) {
                    Intent intent = new Intent(context, CardRecoActivity.class);
                    context.startActivity(intent);
                } else {
                    //打开相机失败;
                    if (mDataCallBack != null) {
                        mDataCallBack.onCameraDenied();
                    }
                    if (mViewEvent != null) {
                        mViewEvent.onCameraDenied();
                    }
                }
            }
        }else {
            Log.d(TAG, "调用自定义视图识别前需调用setView(view)接口设置自定义视图");
        }
    }

    /**
     * 获取识别核心代码的kernel版本
     */
    public String getKernelVersion(){
        // Returns the empty string when the native call reports an error. The 128-byte buffer is
        // decoded and its trailing zero bytes are trimmed.
        String version = "";
        byte[] verbuf = new byte[128];
        int err = EXBankCardReco.nativeGetVersion(verbuf);
        if(0 == err){
            try {
                version = new String(verbuf, "GB2312").trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return version;
    }
    /**
     * 是否支持横屏识别
     * @param supportOrientation  {@link supportOrientations}
     */
    public void setRecoSupportOrientation(supportOrientations supportOrientation) {
        // Applies in both modes, because there is no useView check.
        this.supportOrientation = supportOrientation;
    }

    /**
     * 主动调用查询银行卡信息
     * @param strCardNo 银行卡号码
     * @return 银行卡信息
     */
    public EXBankCardInfo QueryBankInfo(String strCardNo){
        // getBytes uses the platform default charset. The native call fills the 1024-byte buffer,
        // of which DecodeResultV2 reads only the first 128 bytes.
        byte[] numbers = strCardNo.getBytes();
        byte[] results = new byte[1024];
        EXBankCardReco.nativeQueryBankInfo(numbers, numbers.length, results, results.length);
        EXBankCardInfo info = new EXBankCardInfo();
        boolean result = DecodeResultV2(results, results.length, info);
        if (result) {
            return info;
        } else
            return null;
    }

    /**
     * 主动调用查询银行卡所属信息
     * @param strCardNo 银行卡号码
     * @param context Application 或 activity的 context
     * @return 银行卡信息
     */
    public EXBankCardInfo QueryBankInfo(String strCardNo, Context context){
        byte[] numbers = strCardNo.getBytes();
        byte[] results = new byte[1024];
        // A result of -1 is only logged, and the query still runs afterwards.
        int check = EXBankCardReco.nativeCheckSignature(context);
        if (check == -1) {
            Log.i(TAG, "BankCardSDK-QueryBankInfo授权失败");
        }
        EXBankCardReco.nativeQueryBankInfo(numbers, numbers.length, results, results.length);
        EXBankCardInfo info = new EXBankCardInfo();
        boolean result = DecodeResultV2(results, results.length, info);
        if (result) {
            return info;
        } else
            return null;
    }
    // 结果依次为64字节银行名、32字节卡名、32字节卡类型，均为GBK编码
    private static boolean DecodeResultV2(byte[] results, int len,
                                          EXBankCardInfo info) {
        if (null == info) {
            return false;
        }

        // 256/4 is 64 bytes for the bank name. With the two 32-byte fields after it, results must
        // hold at least 128 bytes, or the copy loops run past its end.
        byte[] bankName = new byte[256 / 4];
        int nPos = 0;
        int i = 0;
        for (i = 0; i < bankName.length; i++) {
            bankName[i] = results[nPos++];

        }
        int nBank = -1;
        // nBank ends as the index of the last non-zero byte, or -1 when there is none. Zero bytes
        // before it are kept, and trailing padding is dropped. For example, if bytes 0 to 11 are
        // non-zero, nBank is 11 and 12 bytes are decoded.
        for (i = 0; i < bankName.length; i++) {
            if (bankName[i] != 0)
                nBank = i;
        }
        try {
            // ++nBank turns the last index into a length, 0 for a field of zeros.
            info.strBankName = new String(bankName, 0, ++nBank, "GBK");
        } catch (UnsupportedEncodingException e1) {
            return false;
        }

        // The 32-byte card name field starts at offset 64, where nPos was left by the first copy
        // loop.
        byte[] bankType = new byte[128 / 4];
        for (i = 0; i < bankType.length; i++) {
            bankType[i] = results[nPos++];
        }
        nBank = -1;
        for (i = 0; i < bankType.length; i++) {
            if (bankType[i] != 0)
                nBank = i;
        }
        try {
            info.strCardName = new String(bankType, 0, ++nBank, "GBK");
        } catch (UnsupportedEncodingException e1) {
            return false;
        }

        i = 0;
        // Sets nPos to 64 + 32 = 96, the same value the previous loop left, so the card type is
        // read from bytes 96 to 127.
        nPos = bankName.length + bankType.length;
        byte[] cardType = new byte[128 / 4];
        for (i = 0; i < cardType.length; i++) {
            cardType[i] = results[nPos++];
        }
        nBank = -1;
        for (i = 0; i < cardType.length; i++) {
            if (cardType[i] != 0)
                nBank = i;
        }
        try {
            info.strCardType = new String(cardType, 0, ++nBank, "GBK");
        } catch (UnsupportedEncodingException e1) {
            return false;
        }

        // Only the bank name decides success. An empty card name or card type still counts as a
        // found card.
        if (info.strBankName.equals("")) { // 识别失败
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取当前识别SDK的版本
     */
    public String getSDKVersion() {
        // A fixed string built into the code, unlike getKernelVersion, which asks the native
        // library.
        return "4.0.2_20200325";
    }

}
