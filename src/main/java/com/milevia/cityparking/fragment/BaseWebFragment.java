/*
 * Hosts the app's H5 pages in one or more WebViews stacked in a single container. Pages call
 * native features through the NativeAPI bridge, and native code answers by evaluating named
 * JavaScript callbacks on currentWebView. Bridge methods run off the main thread, so most of them
 * post a numbered Message to mHandler, which does the view work on the main thread. WebViews are
 * tracked two ways: every one is a child of webContainer, and "default" and the tagged containers
 * are also kept in webviewMap. initView must run before initAction and initData, and initData
 * creates locationClient before the first WebView because configWebview uses it.
 */
package com.milevia.cityparking.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.navi.model.NaviLatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.milevia.cityparking.App;
import com.milevia.cityparking.R;
import com.milevia.cityparking.activity.NaviActivity;
import com.milevia.cityparking.activity.PDFReaderActivity;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.configs.AppConfig;
import com.milevia.cityparking.configs.Utils;
import com.milevia.cityparking.interfaces.OnSDKScanCallback;
import com.milevia.cityparking.interfaces.WebViewCallback;
import com.milevia.cityparking.utils.DeviceUtil;
import com.milevia.cityparking.utils.LocationHelper;
import com.milevia.cityparking.widget.CaptureDialog;
import com.milevia.cityparking.widget.MyWebView;
import com.milevia.cityparking.wxapi.WXPayEntryActivity;
import com.milevia.lib.scannner.CaptureActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 *  WebView
 */
public class BaseWebFragment extends BaseFragment {

    /** The host of the H5 site, the only one whose pages get the NativeAPI bridge */
    private static final String H5_HOST = "h5.example";

    /**
     * Parent of every WebView. Later children draw over earlier ones, and onBack treats the last
     * child as the top of the stack.
     */
    private FrameLayout webContainer;
    /**
     * Set only by bridge message 2. While false, the scroll listener leaves the SwipeRefreshLayout
     * alone, so it stays as message 2 last set it.
     */
    private boolean refrshAble;
    /**
     * Last progress reported by any WebView, since every WebView shares this one field. Message 9
     * reads it to decide whether the loading overlay is still needed.
     */
    private int currentProgress;
    /**
     * Created on first use by getAvatar or getPicture and then reused. onActivityResult forwards
     * results to it while it is showing, and onDestroy cancels it.
     */
    private CaptureDialog dialog;
    /**
     * Pending answer for the page's file input. onActivityResult completes and clears it for
     * request 0x0066.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * When true, back presses and right swipes navigate natively through onBack. When false, they
     * only call the page's onNativeBack() and leave navigation to the page.
     */
    private boolean isNativeBackBtnEnable = true;
    /**
     * Bookmark name mapped to a back-forward index, saved by message 3 and read by message 4. The
     * index belongs to whichever WebView was current when it was saved.
     */
    private Map<String,Integer> tagMap = new HashMap<>();
    private WebViewCallback webViewCallback;
    /**
     * Tag of an extra container that also gets onReceiveMessageCallback() when the push broadcast
     * arrives. It is written directly from the bridge thread.
     */
    private String pushTag;
    /**
     * From the "nativeback" argument. When true, every in-page link and every loadUrl call opens a
     * fresh WebView on top of the stack instead of navigating in place.
     */
    private boolean nativeback;
    /**
     * Tag mapped to WebView. Only the first WebView made by addWebView ("default") and the
     * containers made by message 7 are entered here.
     */
    private Map<String, MyWebView> webviewMap = new HashMap<>();
    private LinearLayout ll_error_webpage;
    private FrameLayout fl_loading;
    private ImageView iv_laoding;
    /**
     * Filled in asynchronously by Glide once the GIF decodes, so it can still be null and every
     * use checks it.
     */
    private GifDrawable gifDrawable;
    /**
     * Tag reported to the page by message 8. addWebView resets it to "default", and message 7 sets
     * it to the shown container.
     */
    private String currentTag;
    /**
     * Created in initData. configWebview starts assistant location on each new WebView, and
     * onDestroy stops it.
     */
    private AMapLocationClient locationClient;
    /**
     * Converts the dp height given to createOrShowContainer into pixels.
     */
    private float density;
    /**
     * Receives the card-scan bridge calls. While it is null, scanIDCard, scanBankCard and
     * releaseSDK do nothing.
     */
    private OnSDKScanCallback scanCallback;
    private SwipeRefreshLayout swipeRefreshLayout;
    /** The current or past WebView
     */
    protected MyWebView currentWebView;
    /**
     * Registered in initData and unregistered in onDestroyView. On the push action it calls
     * onReceiveMessageCallback() in the default WebView and, when pushTag names a known container,
     * in that one as well. If pushTag is "default", the same WebView is called twice.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null){
                if (intent.getAction().equals("com.milevia.cityparking.action.jpush")){
                    MyWebView myWebView = webviewMap.get("default");
                    myWebView.evaluateJavascript("javascript:onReceiveMessageCallback()", s -> {});
                    if (pushTag != null && webviewMap.get(pushTag) != null){
                        MyWebView webView = webviewMap.get(pushTag);
                        webView.evaluateJavascript("javascript:onReceiveMessageCallback()", s2 -> {});
                    }
                }
            }
        }
    };

    @Override
    public void initView() {
        swipeRefreshLayout = contentView.findViewById(R.id.swipeRefreshLayout);
        webContainer = contentView.findViewById(R.id.webContainer);
        ll_error_webpage = contentView.findViewById(R.id.ll_error_webpage);
        iv_laoding = contentView.findViewById(R.id.iv_loading);
        fl_loading = contentView.findViewById(R.id.fl_loading);
        // Pull-to-refresh starts off. Only message 2 with "true" turns it on, after which the
        // scroll listener toggles it by scroll position.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#99cc00"), Color.WHITE);
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    public void initAction() {
        // Reloads whichever WebView is current at the moment of the pull, not the one that was
        // current when the listener was set.
        swipeRefreshLayout.setOnRefreshListener(() -> currentWebView.reload());
        // Tapping the error view retries the load: the error view is hidden, the loading overlay
        // and its animation are shown, and the current WebView reloads.
        ll_error_webpage.setOnClickListener(v -> {
            ll_error_webpage.setVisibility(View.GONE);
            fl_loading.setVisibility(View.VISIBLE);
            if (gifDrawable != null && !gifDrawable.isRunning()){
                gifDrawable.start();
            }
            currentWebView.reload();
        });
    }

    /** Runs JS bridge requests and loading state updates on the main thread
     */
    private Handler mHandler = new Handler(){
        // Dispatches on msg.what. Codes 0 to 9 come from bridge calls and page-load events, and 98
        // to 100 are the delayed second step of setPageStyle. Each case reads its input from
        // msg.obj or from the Bundle set by createOrShowContainer.
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                // Sent 100 ms after setPageStyle(1). It reapplies the layout flags without
                // HIDE_NAVIGATION, keeping the content drawn behind the status bar.
                case 98:
                    // 退出隐藏状态栏
                    requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    break;
                // Sent 100 ms after setPageStyle(2). It is the same as 98 but adds dark status bar
                // icons on M and above, where that flag exists.
                case 99:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }else {
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                    break;
                // Sent 100 ms after the default page style. On M and above it replaces all flags
                // with the light-status-bar flag alone. Below M the flags set a moment earlier
                // stay as they are.
                case 100:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                    break;
                // Pay success (0) and failure (1) both run the same payResult() with no argument,
                // so the outcome itself is not passed to the page.
                case 0:
                case 1:
                    currentWebView.evaluateJavascript("javascript:payResult()", s -> {});
                    break;
                case 2:
                    // Enable or disable the native pull-to-refresh
                    if (swipeRefreshLayout != null){
                        try {
                            // Boolean.parseBoolean gives true only for "true" in any letter case,
                            // for example "TRUE" gives true while "1" or null gives false.
                            String enableNativeRefresh = (String)msg.obj;
                            refrshAble = Boolean.parseBoolean(enableNativeRefresh);
                            swipeRefreshLayout.setEnabled(refrshAble);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    break;
                case 3:
                    // Save the current history index of the WebView under the given tag
                    String webTag = (String)msg.obj;
                    // Records the current WebView's position in its history under the given name.
                    // A repeated name overwrites the earlier index.
                    tagMap.put(webTag, currentWebView.copyBackForwardList().getCurrentIndex());
                    break;
                // Goes back to a named history entry. If "list" was saved at index 2 and the
                // current index is 5, then i = 2 - 5 = -3, three steps back. An empty tag means
                // one step back. An unknown tag unboxes null and throws, and both that and an
                // out-of-range step fall through to onBack.
                case 4:
                    String tag = (String) msg.obj;
                    try {
                        int i = -1;
                        if (!TextUtils.isEmpty(tag)){
                            i = tagMap.get(tag) - currentWebView.copyBackForwardList().getCurrentIndex();
                        }
                        if (currentWebView.canGoBackOrForward(i)){
                            currentWebView.goBackOrForward(i);
                        }else {
                            onBack();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        onBack();
                    }
                    break;
                case 5:
                    // Clean up the browsing history of the currently displayed WebView
                    currentWebView.clearHistory();
                    break;
                case 6:
                    // 设置JPush别名
                    String jPushAlias = (String) msg.obj;
                    if (TextUtils.isEmpty(jPushAlias)){
                        // The sequence argument is the current time in whole minutes, cast to int,
                        // so calls in the same minute share it.
                        JPushInterface.deleteAlias(requireActivity(), (int) (System.currentTimeMillis()/60000));
                    }else {
                        JPushInterface.setAlias(requireActivity(),(int) (System.currentTimeMillis()/60000),jPushAlias);
                    }
                    break;
                case 7:
                    // 创建显示新容器
                    Bundle data  = msg.getData();
                    String newTag = data.getString("tag");
                    String newUrl = data.getString("url");
                    // The page sends the height in dp, for example 56 dp at density 3.0 gives 168
                    // px. The cast truncates any fraction.
                    int newMarginBottom = (int) (data.getInt("height") * density);

                    // Only null is rejected here. An empty url passes, and for an existing
                    // container it counts as "show without reloading".
                    if (newTag == null || newUrl == null){
                        break;
                    }

                    // The error view and loading overlay get the same bottom margin as the
                    // container, so they end at the same edge as the WebView they cover.
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ll_error_webpage.getLayoutParams();
                    layoutParams.bottomMargin = newMarginBottom;
                    ll_error_webpage.setLayoutParams(layoutParams);

                    ViewGroup.MarginLayoutParams flParams = (ViewGroup.MarginLayoutParams) fl_loading.getLayoutParams();
                    flParams.bottomMargin = newMarginBottom;
                    fl_loading.setLayoutParams(flParams);

                    // 隐藏除默认外的所有WebView
                    for (Map.Entry<String,MyWebView> entry : webviewMap.entrySet()){
                        if (entry.getKey().equals("default"))
                            continue;
                        webviewMap.get(entry.getKey()).setVisibility(View.GONE);
                    }

                    MyWebView myWebView;
                    // A container made here carries its tag, so onBack never removes it from the
                    // stack and reports back to the host instead.
                    if (webviewMap.get(newTag) == null){
                        myWebView = new MyWebView(requireContext());
                        myWebView.setWebTag(newTag);

                        // 添加到映射表 hashMap
                        webviewMap.put(newTag, myWebView);

                        // 加载新的WebView
                        configWebview(newUrl,myWebView, newMarginBottom);
                    }else {
                        myWebView = webviewMap.get(newTag);
                        // 如果url相同或为空 调用onNativePageShowCallback()
                        if (myWebView.getUrl().equals(newUrl) || TextUtils.isEmpty(newUrl)){
                            myWebView.evaluateJavascript("javascript:onNativePageShowCallback()", s -> {});
                        }else {
                            myWebView.loadUrl(newUrl);
                        }
                    }
                    // Bridge callbacks that target currentWebView, such as scan results or
                    // location, go to this container from now on.
                    currentTag = newTag;
                    currentWebView = myWebView;
                    myWebView.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    // 获取当前容器标识
                    currentWebView.evaluateJavascript("javascript:getCurrentContainerTagCallback('" + currentTag +"')", s -> {});
                    break;
                // Posted 2 s after a page starts loading. If progress has not reached 100 by then,
                // the loading overlay appears, so fast loads never show it. It is removed again by
                // onPageFinished, onReceivedTitle and progress 100.
                case 9:
                    // currentProgress is shared by all WebViews, so this reflects whichever view
                    // reported progress last.
                    if (currentProgress == 100){
                        fl_loading.setVisibility(View.INVISIBLE);
                        if (gifDrawable != null){
                            gifDrawable.stop();
                        }
                    }else {
                        if (fl_loading.getVisibility() != View.VISIBLE){
                            fl_loading.setVisibility(View.VISIBLE);
                            if (gifDrawable != null && !gifDrawable.isRunning()){
                                gifDrawable.start();
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void initData() {

        Bundle bundle = getArguments();
        // Without arguments nothing is registered and no WebView is created. onDestroyView repeats
        // this check before unregistering.
        if (bundle == null) return;
        IntentFilter filter = new IntentFilter("com.milevia.cityparking.action.jpush");
        requireActivity().registerReceiver(receiver,filter);

        // Page loaded when the arguments carry no "url".
        String url = bundle.getString("url", "https://h5.example/carowner/app/index.html");
        nativeback = bundle.getBoolean("nativeback", false);

        // Must exist before addWebView, because configWebview starts assistant location on the new
        // WebView.
        locationClient = new AMapLocationClient(App.getApp().getApplicationContext());

        addWebView(url);

        // Loads the animated loading image asynchronously. The listener keeps the decoded drawable
        // so the overlay code can start and stop it, and returning false lets Glide still place it
        // in iv_laoding.
        Glide.with(requireContext()).asGif().load(R.drawable.ic_loading).listener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                gifDrawable = resource;
                return false;
            }
        }).into(iv_laoding);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Taken from the host on the first resume, so the host activity must implement
        // WebViewCallback or the cast throws. Titles and back requests arriving before then are
        // dropped by the null checks.
        if (webViewCallback == null){
            webViewCallback = (WebViewCallback) requireActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown drops pending work as well: the capture dialog, queued handler messages such as
        // the delayed 9 or 98 to 100, and the location client.
        if (dialog != null && dialog.isShowing()){
            dialog.cancel();
        }
        dialog = null;
        mHandler.removeCallbacksAndMessages(null);
        if (locationClient != null){
            locationClient.stopAssistantLocation();
            locationClient.onDestroy();
        }
    }

    /**
     * Each call creates a WebView. Only the very first is tagged and stored as "default". Later
     * ones stay untagged and exist only as children of webContainer, which lets onBack remove
     * them, and currentTag is reset to "default" either way.
     */
    private void addWebView(String url){
        MyWebView myWebView = new MyWebView(requireContext());
        if (webviewMap.get("default") == null){
            myWebView.setWebTag("default");
            webviewMap.put("default", myWebView);
        }
        currentTag = "default";
        configWebview(url,myWebView,0);
    }

    /**
     * Configure WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configWebview(String url, MyWebView myWebView, int marginBottom) {

        // 开启WebView辅助定位
        locationClient.startAssistantLocation(myWebView);

        // The new WebView fills the container except for the bottom margin, already in pixels, and
        // is added above every existing child.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = marginBottom;
        webContainer.addView(myWebView, layoutParams);

        WebSettings settings = myWebView.getSettings();
        // JavaScript is needed both for the NativeAPI bridge and for every evaluateJavascript
        // callback this class sends.
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        //可以读取本地文件
        settings.setAllowFileAccess(true);
        // Fixing text zoom at 100 keeps page text at its CSS size whatever the system font scale
        // is.
        settings.setTextZoom(100);
        // Access local files through src.
        settings.setAllowFileAccessFromFileURLs(true);

        // Append the client marker to the user agent
        settings.setUserAgentString(settings.getUserAgentString()+ " Platform/MileviaClient");

        // Add JavaScriptInterface, for the H5 site's pages only
        if (!isForeign(url)) myWebView.addJavascriptInterface(new JSInterface(), "NativeAPI");

        // Refresh is allowed only while the page is scrolled to within one touch slop of the top.
        // With a slop of 24 px, scrolling to t = 10 enables it and t = 300 disables it.
        myWebView.setOnScrollChangeListener(new MyWebView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                if (!refrshAble) return;

                if (ViewConfiguration.get(requireContext()) != null
                        && t > ViewConfiguration.get(requireContext()).getScaledTouchSlop()){
                    swipeRefreshLayout.setEnabled(false);
                }else {
                    swipeRefreshLayout.setEnabled(true);
                }
            }

            @Override
            public void onSlideToRight() {
                onBackPressed();
            }

            @Override
            public void onSlideToLeft() {
                // Notifies the page in this particular WebView, which need not be currentWebView.
                if (myWebView != null){
                    myWebView.evaluateJavascript("javascript:onSlideToLeft()", s -> {});
                }
            }
        });

        // Both shouldOverrideUrlLoading overloads apply the same rules, so routing does not depend
        // on which one the platform calls. Returning true keeps the WebView from loading the URL
        // itself.
        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // These are plain prefix tests, so any URL starting with "dc" or "tel" matches.
                // Such URLs, and foreign web pages, are handed to an external app through
                // ACTION_VIEW, with a toast if nothing can open them.
                if (url.startsWith("tel") || url.startsWith("sms") || url.startsWith("wtai") || url.startsWith("dc") || url.startsWith("alipays") || isForeign(url)){
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(intent);
                    }catch (Exception e){
                        Toast.makeText(requireContext(), "跳转失败,请检查应用是否安装", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // The nativeback branch comes before the PDF test, so in nativeback mode PDF links
                // also open in a new stacked WebView instead of the reader.
                if (nativeback) {
                    // Switch WebView to save history
                    addWebView(url);
                    return true;
                } else if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
                    Intent intent = new Intent(requireActivity(), PDFReaderActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }
                // The default returns false, and the WebView then loads the URL in place.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same routing as the String overload, with the URL taken from the request.
                String url = request.getUrl().toString();
                if (url.startsWith("tel") || url.startsWith("sms") || url.startsWith("wtai") || url.startsWith("dc") || url.startsWith("alipays") || isForeign(url)){
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(intent);
                    }catch (Exception e){
                        Toast.makeText(requireContext(), "跳转失败,请检查应用是否安装", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                if (nativeback) {
                    // Switch WebView to save history
                    addWebView(url);
                    return true;
                } else if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
                    Intent intent = new Intent(requireActivity(), PDFReaderActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e) {
                // The default implementation cancels the load
                super.onReceivedSslError(view, handler, e);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failed main page shows the error view. Failed images or scripts are
                // ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.isForMainFrame()){
                    ll_error_webpage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On M and above this legacy callback returns early, leaving the request-based
                // overload to show the error view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    return;
                }
                ll_error_webpage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Cancels the pending overlay timer and hides the overlay. It then tells the
                // finished page, on the view that loaded it, that it is shown.
                mHandler.removeMessages(9);
                fl_loading.setVisibility(View.INVISIBLE);
                if (gifDrawable != null){
                    gifDrawable.stop();
                }
                view.evaluateJavascript("javascript:onNativePageShowCallback()",s -> {});
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Restarts the 2 s overlay timer. Removing first keeps at most one message 9
                // queued across redirects and multiple WebViews.
                mHandler.removeMessages(9);
                mHandler.sendEmptyMessageDelayed(9, 2000);
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin,!isForeign(origin) ,false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Only one file request is held at a time. A newer one replaces the stored
                // callback.
                BaseWebFragment.this.filePathCallback = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Offers images only, whatever accept types the page's file input asked for.
                i.setType("image/*");  //设置MIME类型
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                startActivityForResult(chooserIntent, 0x0066);
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Title received: hide the loading view
                mHandler.removeMessages(9);
                fl_loading.setVisibility(View.INVISIBLE);
                if (gifDrawable != null){
                    gifDrawable.stop();
                }

                // Titles from any WebView are forwarded, not only from the current one, but empty
                // titles are not.
                if (webViewCallback != null && !TextUtils.isEmpty(title)){
                    webViewCallback.onGetTitle(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Stored for message 9, which runs up to 2 s later.
                currentProgress = newProgress;

                if (newProgress == 100){
                    mHandler.removeMessages(9);
                    fl_loading.setVisibility(View.INVISIBLE);
                    if (gifDrawable != null){
                        gifDrawable.stop();
                    }
                    // Also stops the pull-to-refresh spinner that a pull started.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        myWebView.loadUrl(url);
        // Every new WebView becomes current here, which addWebView and message 7 rely on.
        currentWebView = myWebView;
    }

    public void loadUrl(String url, boolean loadInDefaultWebView){

        // Switches back to the default WebView first. If "default" is missing, currentWebView
        // becomes null and setVisibility throws, which is caught. The null check below then skips
        // the load, and currentTag is left unchanged.
        if (loadInDefaultWebView){
            try {
                currentWebView.setVisibility(View.GONE);
                currentWebView = webviewMap.get("default");
                currentWebView.setVisibility(View.VISIBLE);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if (currentWebView != null){
            // In nativeback mode the URL opens in a new WebView on top of the stack rather than
            // replacing the current page.
            if (nativeback){
                addWebView(url);
            }else {
                currentWebView.loadUrl(url);
            }
        }
    }

    public void reload() {
        if (currentWebView != null){
            currentWebView.reload();
        }
    }

    /**
     * Called for hardware back and right swipes. When native back is disabled, the page decides
     * what back means.
     */
    public void onBackPressed() {
        if (isNativeBackBtnEnable){
            this.onBack();
        }else {
            if (currentWebView != null){
                currentWebView.evaluateJavascript("javascript:onNativeBack()", s -> {});
            }
        }
    }

    /**
     * Steps back in this WebView's history first. Once that is empty, an untagged top WebView is
     * removed, for example default plus two stacked views becomes default plus one, and the new
     * top child becomes current with its visibility unchanged. A tagged top view or a lone view
     * asks the host to go back.
     */
    private void onBack() {
        if (currentWebView.canGoBack()) {
            currentWebView.goBack();
        } else {
            // Remove the top untagged WebView, otherwise leave the page
            int childCount = webContainer.getChildCount();
            if (childCount > 1){
                MyWebView topWebView = (MyWebView) webContainer.getChildAt(childCount - 1);
                if (topWebView.getWebTag() == null){
                    webContainer.removeViewAt(childCount - 1);
                    // 显示之前的WebView
                    currentWebView = (MyWebView) webContainer.getChildAt(webContainer.getChildCount() - 1);
                }else {
                    if (webViewCallback != null){
                        webViewCallback.onBack();
                    }
                }
            }else {
                if (webViewCallback != null){
                    webViewCallback.onBack();
                }
            }
        }
    }

    /**
     * Posts to mHandler so payResult() runs on the main thread, which makes this method callable
     * from any thread.
     */
    public void onPayResult(boolean isPaySuccess){
        mHandler.sendEmptyMessage(isPaySuccess ? 0: 1);
    }

    public void setOnSDKScanCallback(OnSDKScanCallback callback){
        scanCallback = callback;
    }

    /**
     * Bridge methods are called on a WebView background thread. UI work therefore goes through
     * mHandler or runOnUiThread, while a few setters write fields directly from that thread.
     */
    public class JSInterface{
        @JavascriptInterface
        public void payByAli(String payInfo){
            if (TextUtils.isEmpty(payInfo)) return;

            // PayTask.payV2 blocks until the payment finishes, so it runs on its own thread and
            // only posts the outcome back.
            Runnable payRunnable = () -> {
                PayTask payTask = new PayTask(requireActivity());
                Map<String,String> result = payTask.payV2(payInfo, true);
                Log.i("map",result.toString());

                // A resultStatus equal to "9000" posts message 0, and any other value posts 1.
                String resultStatus = result.get("resultStatus");
                if (resultStatus.equals("9000")) {
                    mHandler.sendEmptyMessage(0);
                } else {
                    mHandler.sendEmptyMessage(1);
                }
            };
            new Thread(payRunnable).start();
        }

        @JavascriptInterface
        public void payByWx(String appId, String partnerId , String prepayId, String nonceStr, String timeStamp, String sign){
            // Overwrites the app-wide AppConfig.WX_APP_ID with the id the page passes in. The weak
            // reference lets WXPayEntryActivity reach this fragment without keeping it alive.
            AppConfig.WX_APP_ID = appId;
            WXPayEntryActivity.payer = new WeakReference<>(BaseWebFragment.this);
            IWXAPI api = WXAPIFactory.createWXAPI(requireActivity(), AppConfig.WX_APP_ID, true);
            api.registerApp(AppConfig.WX_APP_ID);

            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = partnerId;
            request.prepayId = prepayId;
            request.packageValue = "Sign=WXPay";
            request.nonceStr = nonceStr;
            request.timeStamp = timeStamp;
            request.sign = sign;
            api.sendReq(request);
        }

        @JavascriptInterface
        public void launchWXMiniProgram(String appId, String miniProgramUsername , String miniProgramPath, int miniProgramType){
            AppConfig.WX_APP_ID = appId;
            IWXAPI api = WXAPIFactory.createWXAPI(requireActivity(), AppConfig.WX_APP_ID, true);
            api.registerApp(AppConfig.WX_APP_ID);

            WXLaunchMiniProgram.Req request = new WXLaunchMiniProgram.Req();
            request.userName = miniProgramUsername;
            request.path = miniProgramPath;
            // Any type other than the release or test constants falls back to preview.
            if (miniProgramType == WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE){
                request.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            }else if (miniProgramType == WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST){
                request.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
            }else {
                request.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
            }
            api.sendReq(request);
        }

        @JavascriptInterface
        public void share(String shareType, String title, String desc, String imageUrl, String jumpUrl, String appId){
            AppConfig.WX_APP_ID = appId;

            final IWXAPI api = WXAPIFactory.createWXAPI(requireActivity(), AppConfig.WX_APP_ID, true);
            api.registerApp(AppConfig.WX_APP_ID);

            //使用WXWebpageObject的网页分享
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = jumpUrl;
            WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.title = title;
            msg.description = desc;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            // "0" shares to a chat, and every other value shares to the timeline.
            if (shareType.equals("0")){
                req.scene = SendMessageToWX.Req.WXSceneSession;
            }else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            // Without an image URL the app logo is used as the thumbnail, scaled to 150x150. The
            // original is recycled after scaling, and bmpToByteArray recycles the scaled copy.
            if (TextUtils.isEmpty(imageUrl)){
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                bmp.recycle();
                msg.thumbData = bmpToByteArray(thumbBmp, true);
                api.sendReq(req);
            }else {
                // With an image URL the thumbnail is downloaded first, and the share is sent only
                // once it arrives. If the download fails, the empty onFailure means nothing is
                // sent, and a body that does not decode ends in the catch without sending.
                new Thread(()->{
                    Request netReq = new Request.Builder().url(imageUrl).get().build();
                    new OkHttpClient().newCall(netReq).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, okhttp3.Response response) throws IOException {
                            try {
                                byte[] bytes = response.body().bytes();
                                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                                bmp.recycle();
                                msg.thumbData = bmpToByteArray(thumbBmp, true);
                                api.sendReq(req);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }).start();
            }
        }

        @JavascriptInterface
        public void startNavi(String startlngstr, String startltstr, String endlngstr, String endltstr){
            try {
                Intent intent = new Intent(requireActivity(), NaviActivity.class);
                // NaviLatLng takes latitude first, so the "lt" strings come before the "lng"
                // strings even though the parameters list longitude first. A number that does not
                // parse is caught, and no navigation starts.
                NaviLatLng startNaviLatLng = new NaviLatLng(Double.parseDouble(startltstr),Double.parseDouble(startlngstr));
                NaviLatLng endNaviLatLng = new NaviLatLng(Double.parseDouble(endltstr),Double.parseDouble(endlngstr));

                intent.putExtra("startNaviLatLng",startNaviLatLng);
                intent.putExtra("endNaviLatLng", endNaviLatLng);
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openInNewWindow(String url, String nativeBack){
            if (TextUtils.isEmpty(url))
                return;

            Intent intent = new Intent(requireActivity(),WebActivity.class);
            intent.putExtra("url",url);
            try {
                // parseBoolean gives true only for "true" in any letter case, so any other value
                // opens the new window without native back.
                intent.putExtra("nativeback",Boolean.parseBoolean(nativeBack));
            }catch (Exception e){
                intent.putExtra("nativeback", true);
            }

            startActivity(intent);
        }

        @JavascriptInterface
        public void openInNewWindow(String url){
            if (TextUtils.isEmpty(url))
                return;

            Intent intent = new Intent(requireActivity(),WebActivity.class);
            intent.putExtra("url",url);
            // This overload always opens the new window with native back enabled.
            intent.putExtra("nativeback", true);

            startActivity(intent);
        }

        @JavascriptInterface
        public void setNativeRefreshEnable(String enableNativeRefresh){
            Message msg = mHandler.obtainMessage(2);
            msg.obj = enableNativeRefresh;
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void openScanner(){
            Intent intent = new Intent(requireActivity(), CaptureActivity.class);
            // The scanner's result arrives in onActivityResult under request 0x0065 and is passed
            // to resolveScanner().
            startActivityForResult(intent, 0x0065);
        }

        @JavascriptInterface
        public void setJPushAlias(String jPushAlias) {
            Message msg = mHandler.obtainMessage(6);
            msg.obj = jPushAlias;
            msg.sendToTarget();
        }

        /**
         * Posts message 3, so the index is saved on the main thread.
         */
        @JavascriptInterface
        public void setWebTag(String webTag) {
            Message msg = mHandler.obtainMessage(3);
            msg.obj = webTag;
            msg.sendToTarget();
        }

        /**
         * Posts message 4, so navigation happens on the main thread.
         */
        @JavascriptInterface
        public void backToWebTag(String webTag) {
            Message msg = mHandler.obtainMessage(4);
            msg.obj = webTag;
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void clearWebHistory() {
            mHandler.sendEmptyMessage(5);
        }

        @JavascriptInterface
        public void setNativeBackBtnEnable(String enableNativeBackBtn) {
            try {
                isNativeBackBtnEnable = Boolean.parseBoolean(enableNativeBackBtn);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getAvatar(){
            // getAvatar and getPicture share one dialog. Each call replaces its callback, so the
            // photo goes to the page callback of whichever method was called last.
            requireActivity().runOnUiThread(() -> {
                try {
                    if (dialog == null){
                        dialog = new CaptureDialog(requireContext());
                        dialog.setWebFragment(BaseWebFragment.this);
                    }

                    dialog.setCallback(base64Photo -> {
                        try {
                            // Wrapping the photo in a JSONObject makes it an escaped string field,
                            // so the page receives an object literal.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("imageData", base64Photo);
                            currentWebView.evaluateJavascript("javascript:onGetAvatarData("+jsonObject.toString()+")",s -> {});
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    });
                    // Avatars are cropped, while getPicture sets cropping off on the same dialog.
                    dialog.setCropAble(true);
                    dialog.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void getPicture(){
            requireActivity().runOnUiThread(() -> {
                try {
                    if (dialog == null){
                        dialog = new CaptureDialog(requireContext());
                        dialog.setWebFragment(BaseWebFragment.this);
                    }

                    dialog.setCallback(base64Photo -> {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("imageData", base64Photo);
                            currentWebView.evaluateJavascript("javascript:getPictureCallback("+jsonObject.toString()+")",s -> {});
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    });
                    dialog.setCropAble(false);
                    dialog.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void closeWindow(){
            // Finishes the host activity, not just this fragment.
            requireActivity().runOnUiThread(() -> requireActivity().finish());
        }

        @JavascriptInterface
        public void setPageStyle(int pageStyle){
            requireActivity().runOnUiThread(() -> {
                Window window = requireActivity().getWindow();
                // Style 1 lays the page out behind a transparent status bar and hides navigation.
                // Message 98 then drops HIDE_NAVIGATION 100 ms later while keeping the layout.
                if (pageStyle == 1){
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    mHandler.sendEmptyMessageDelayed(98,100);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Color.TRANSPARENT is 0, so the color is only set when the bar is not
                        // already transparent.
                        if (window.getStatusBarColor() != 0){
                            window.setStatusBarColor(Color.TRANSPARENT);
                        }
                    }
                    // On LOLLIPOP_MR1 and below, the refresh layout's top margin decides whether
                    // content starts under the status bar: 0 for styles 1 and 2, the status bar
                    // height otherwise.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
                        params.topMargin = 0;
                        swipeRefreshLayout.setLayoutParams(params);
                    }
                }else if (pageStyle == 2){
                    // Style 2 is style 1 with dark status bar icons, which need M or above.
                    // Message 99 follows 100 ms later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }else {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
                        params.topMargin = 0;
                        swipeRefreshLayout.setLayoutParams(params);
                    }
                    mHandler.sendEmptyMessageDelayed(99,100);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        window.setStatusBarColor(Color.TRANSPARENT);
                    }
                }else {
                    // Any other style keeps content below a white status bar. Message 100 follows
                    // 100 ms later.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
                        params.topMargin = Utils.getStatusBarHeight(requireContext());
                        swipeRefreshLayout.setLayoutParams(params);
                    }
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    mHandler.sendEmptyMessageDelayed(100,100);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        window.setStatusBarColor(Color.WHITE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void getStatusBarHeight() {
            requireActivity().runOnUiThread(() -> {
                // Sends the value from Utils.getStatusBarHeight as a number argument to the page
                // callback.
                int mStatusBarHeight = Utils.getStatusBarHeight(requireContext());
                currentWebView.evaluateJavascript("javascript:getStatusBarHeightCallback("+ mStatusBarHeight +")", s -> {});
            });
        }

        @JavascriptInterface
        public void createOrShowContainer(String tag, String url, int newMarginBottom){

            // Packs the arguments into a Bundle for message 7, which does the work on the main
            // thread. The height is still in dp here.
            Message msg = mHandler.obtainMessage(7);
            Bundle data = new Bundle();
            data.putString("tag",tag);
            data.putString("url",url);
            data.putInt("height",newMarginBottom);
            msg.setData(data);
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void setPushContainerTag(String tag) {
            // Written from the bridge thread and read by the push receiver on the main thread.
            pushTag = tag;
        }

        @JavascriptInterface
        public void getCurrentContainerTag() {
            mHandler.sendEmptyMessage(8);
        }

        @JavascriptInterface
        public void storeCookie(String cookieName, String cookieValue) {
            // Cookies always go to the fixed H5 origin. For example ("token", "abc") stores
            // "token=abc" for the scheme and host of that URL.
            Uri uri = Uri.parse("https://h5.example/carowner/app/index.html");
            CookieManager manager = CookieManager.getInstance();
            manager.setCookie(uri.getScheme() + "://" + uri.getAuthority(), cookieName+"="+cookieValue);
            // flush writes cookies to storage on LOLLIPOP and above, and CookieSyncManager does
            // the same job on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        }

        @JavascriptInterface
        public void scanIDCard(String userName){
            if (scanCallback != null ){
                scanCallback.onScanIDCard(userName);
            }
        }

        @JavascriptInterface
        public void scanBankCard(){
            if (scanCallback != null ){
                scanCallback.onScanBankCard();
            }
        }

        @JavascriptInterface
        public void releaseSDK(){
            if (scanCallback != null ){
                scanCallback.onReleaseSDK();
            }
        }

        @JavascriptInterface
        public void requestLocation() {
            // LocationHelper is a shared instance, so each call replaces its callback. The
            // coordinates reach the page on the main thread as two quoted strings, latitude first.
            LocationHelper
                    .getInstance()
                    .setOnLocationCallback((lat,lng) -> requireActivity().runOnUiThread(() -> {
                        currentWebView.evaluateJavascript("javascript:requestLocationCallback('" + lat + "','" + lng +"')",s -> {});
                    }));
            LocationHelper.getInstance().startLocation();
        }

        @JavascriptInterface
        public void getUniqueId() {
            requireActivity().runOnUiThread(() -> {
                // Returns the id from DeviceUtil as a quoted string argument.
                currentWebView.evaluateJavascript("javascript:getUniqueIdCallback('" + DeviceUtil.getDeviceId(requireContext()) +"')",s -> {});
            });
        }
    }

    /**
     * A web page off the H5 site, which must not reach NativeAPI: its links open outside the app.
     * PDF links stay with the app's reader.
     */
    private static boolean isForeign(String url) {
        return url.startsWith("http") && !H5_HOST.equals(Uri.parse(url).getHost())
                && !url.endsWith(".pdf") && !url.endsWith(".PDF");
    }

    private String buildTransaction(final String type) {
        // Gives the type followed by the current time in milliseconds, or the time alone for a
        // null type.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect. The bitmap is recycled when asked,
        // so callers must not use it afterwards.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The capture dialog sees every result while it is showing, whatever the request code,
        // before the scan and file cases below.
        if (dialog != null && dialog.isShowing()){
            dialog.onActivityResult(requestCode,resultCode,data);
        }

        if (resultCode == Activity.RESULT_OK && data != null){

            if (requestCode == 0x0065){ //ScanResult
                if (data.hasExtra("resultText")){
                    String result = data.getStringExtra("resultText");
                    // Append the actor parameter
                    try {
                        Uri uri = Uri.parse(result);
                        if (uri.getQueryParameterNames() != null && uri.getQueryParameterNames().size() > 0){
                            result = result + "&actor=carowner-app";
                        }else {
                            result = result + "?actor=carowner-app";
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Pass the scanned text as an escaped string literal
                    currentWebView.evaluateJavascript("javascript:resolveScanner("+JSONObject.quote(result)+")", s -> {});
                }
            }else if (requestCode == 0x0066){
                // A chosen file answers the page with a one-element array. A cancel or missing
                // data answers null. Either way the callback is cleared so the next file input can
                // register a new one.
                Uri takeIn_uri = data.getData();
                if (filePathCallback != null && takeIn_uri != null){
                    filePathCallback.onReceiveValue(new Uri[]{takeIn_uri});
                }
                filePathCallback = null;
            }
        }else if (requestCode == 0x0066){
            if (filePathCallback != null){
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // initData registers the receiver only when there are arguments
        if (getArguments() != null) requireActivity().unregisterReceiver(receiver);
        // Queued handler messages refer to views that are now gone, so they are dropped here as
        // well as in onDestroy.
        mHandler.removeCallbacksAndMessages(null);

        // Detaches every WebView from the container. webviewMap still holds the tagged ones.
        webContainer.removeAllViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_web;
    }
}
