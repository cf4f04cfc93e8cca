/*
 * Tests the web shell under Robolectric: each test opens the home activity or a web window through
 * Page, drives the JavaScript bridge from api(), the WebView and chrome clients, or touch and back
 * events, then checks the loaded URL, the last script sent to the page, started intents and view
 * state. The cases cover loading and error screens, new windows, back handling, stacked WebViews,
 * edge swipes, tagged containers, pull to refresh, status bar style, external links, file chooser,
 * device id and cookies. Several checks follow Page.idle() so that work posted to the main looper
 * has run first.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.milevia.cityparking.R;
import com.milevia.cityparking.activity.MainActivity;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.configs.Utils;
import com.milevia.cityparking.widget.MyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * The URL the home activity must load first; its host is what the tests treat as the H5 site,
     * against a second host that stands for any other site.
     */
    private static final String HOME = "https://h5.example/carowner/app/index.html";

    /**
     * Each call builds a new activity, so counters such as reload and go-back invocations start at
     * zero.
     */
    private Page home() {
        return Page.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Opens a web window directly with the same two extras that openInNewWindow puts on its
     * intent.
     */
    private Page window(String url, boolean nativeback) {
        return Page.open(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", url).putExtra("nativeback", nativeback));
    }

    @Test
    public void startLoadsHomeUnderTheLoadingGifAndAFailedLoadOffersReload() throws Exception {
        Page page = home();
        assertEquals(HOME, page.shadow().getLastLoadedUrl());
        ImageView loading = page.activity.findViewById(R.id.iv_loading);
        // Glide decodes the GIF off the main thread, so the loop sleeps and drains the looper up
        // to 40 times, about two seconds, until the drawable arrives.
        for (int i = 0; i < 40 && !(loading.getDrawable() instanceof GifDrawable); i++) {
            Thread.sleep(50);
            Page.idle();
        }
        assertTrue(loading.getDrawable() instanceof GifDrawable);
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.fl_loading).getVisibility());

        View error = page.activity.findViewById(R.id.ll_error_webpage);
        // Calls the client as the WebView would after a failed host lookup for the home URL; the
        // error object supplies only a code and a description.
        page.shadow().getWebViewClient().onReceivedError(page.web(), Page.request(HOME), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        });
        assertEquals(View.VISIBLE, error.getVisibility());
        // One click must both hide the error view and reload exactly once.
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, page.shadow().getReloadInvocations());

        // a web fragment without arguments registers nothing, and closing it is no crash
        page.activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, new WebFragment()).commitNow();
        page.controller.pause().stop().destroy();
    }

    @Test
    public void newWindowLoadsItsUrlShowsTheTitleAndCloses() {
        Page home = home();
        // With only a URL the window gets nativeback true; a second argument of "false" turns it
        // off.
        home.api().openInNewWindow("https://h5.example/a");
        Intent intent = home.nextStarted();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("nativeback", false));
        home.api().openInNewWindow("https://h5.example/b", "false");
        assertFalse(home.nextStarted().getBooleanExtra("nativeback", true));

        Page window = Page.open(WebActivity.class, intent);
        assertEquals("https://h5.example/a", window.shadow().getLastLoadedUrl());
        // Reports a title the way the WebView would; it must appear in the tv_title bar.
        window.shadow().getWebChromeClient().onReceivedTitle(window.web(), "停车缴费");
        assertEquals("停车缴费", ((TextView) window.activity.findViewById(R.id.tv_title)).getText().toString());
        window.api().closeWindow();
        assertTrue(window.activity.isFinishing());

        // a page off the H5 site opens in a window without the bridge
        home.api().openInNewWindow("https://elsewhere.example/a", "false");
        // A foreign host goes through the same openInNewWindow path, but its WebView must carry no
        // NativeAPI interface.
        Page foreign = Page.open(WebActivity.class, home.nextStarted());
        assertEquals("https://elsewhere.example/a", foreign.shadow().getLastLoadedUrl());
        assertNull(foreign.shadow().getJavascriptInterface("NativeAPI"));
    }

    @Test
    public void backGoesThroughHistoryThenThePageThenClosesTheWindow() {
        Page page = home();
        // Two history entries make going back possible, so the first back press goes back inside
        // the WebView instead of leaving.
        page.shadow().pushEntryToHistory(HOME);
        page.shadow().pushEntryToHistory("https://h5.example/next");
        page.activity.onBackPressed();
        assertEquals(1, page.shadow().getGoBackInvocations());

        // With native back turned off, back is handed to the page as a call to onNativeBack.
        page.api().setNativeBackBtnEnable("false");
        page.activity.onBackPressed();
        assertEquals("javascript:onNativeBack()", page.js());

        page.api().setNativeBackBtnEnable("true");
        page.api().clearWebHistory();
        // The looper is drained so the history clearing has run before wasClearHistoryCalled is
        // read.
        Page.idle();
        assertTrue(page.shadow().wasClearHistoryCalled());
        page.shadow().setCanGoBack(false);
        // a tag never set: back as usual, and with no history the window closes
        page.api().backToWebTag("never-set");
        Page.idle();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void nativebackStacksOneWebViewPerLinkAndBackRemovesIt() {
        Page page = window("https://h5.example/a", true);
        FrameLayout container = page.activity.findViewById(R.id.webContainer);
        MyWebView first = page.web();
        // In a nativeback window an H5 link is taken over, returning true, and loaded in a second
        // WebView stacked in webContainer, which page.web() then returns.
        assertTrue(page.shadow().getWebViewClient().shouldOverrideUrlLoading(first, Page.request("https://h5.example/b")));
        assertEquals(2, container.getChildCount());
        assertEquals("https://h5.example/b", page.shadow().getLastLoadedUrl());

        // Each back removes the top WebView while more than one is stacked; only with one left
        // does back finish the window.
        page.activity.onBackPressed();
        assertEquals(1, container.getChildCount());
        assertEquals(first, page.web());
        assertFalse(page.activity.isFinishing());
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void edgeSwipesGoBackAndTellThePage() {
        Page page = home();
        int width = page.web().getResources().getDisplayMetrics().widthPixels;
        // width - 10 to 10 is a swipe from the right edge leftwards, which sends onSlideToLeft to
        // the page; at 480 px wide it runs from 470 to 10.
        swipe(page.web(), width - 10, 10);
        assertEquals("javascript:onSlideToLeft()", page.js());
        page.shadow().pushEntryToHistory(HOME);
        page.shadow().pushEntryToHistory("https://h5.example/next");
        // A swipe from the left edge rightwards goes back once there is history.
        swipe(page.web(), 10, width - 10);
        assertEquals(1, page.shadow().getGoBackInvocations());
        // a swipe that starts away from the edge is only a scroll
        swipe(page.web(), width / 2, width - 10);
        assertEquals(1, page.shadow().getGoBackInvocations());
    }

    /**
     * Feeds a down, a move to the midpoint and an up, 40 ms apart at a fixed y of 300, straight
     * into onTouchEvent; from 470 to 10 the move lands at 240.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void containersShowByTagAndAPushShowsTheDefaultOne() {
        Page page = home();
        MyWebView home = page.web();
        // A new tag makes a container whose WebView becomes current, carrying the tag and loading
        // the URL.
        page.api().createOrShowContainer("mine", "https://h5.example/mine", 50);
        Page.idle();
        assertEquals("mine", page.web().getWebTag());
        assertEquals("https://h5.example/mine", page.shadow().getLastLoadedUrl());
        page.api().getCurrentContainerTag();
        assertEquals("javascript:getCurrentContainerTagCallback('mine')", page.js());
        // Asking for an existing tag again tells the page through onNativePageShowCallback.
        page.api().createOrShowContainer("mine", "https://h5.example/mine", 50);
        assertEquals("javascript:onNativePageShowCallback()", page.js());

        // A new intent with defaultWeb brings the first WebView back, visible, and loads the
        // intent's URL into it.
        page.controller.newIntent(new Intent().putExtra("url", "https://h5.example/n").putExtra("defaultWeb", true));
        assertEquals(home, page.web());
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals("https://h5.example/n", shadowOf(home).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshOnlyOnceEnabledAndItReloads() throws Exception {
        Page page = home();
        SwipeRefreshLayout refresh = page.activity.findViewById(R.id.swipeRefreshLayout);
        assertFalse(refresh.isEnabled());
        page.api().setNativeRefreshEnable("true");
        Page.idle();
        assertTrue(refresh.isEnabled());
        // SwipeRefreshLayout keeps its listener in a private field, so reflection calls onRefresh
        // in place of a drag; it must reload the WebView once.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(1, page.shadow().getReloadInvocations());
    }

    @Test
    public void pageStyleSetsTheStatusBarAndItsHeightReachesThePage() {
        Page page = home();
        // Style 2 gives a transparent status bar with the light-status-bar flag set for dark
        // icons; style 0 gives a white bar.
        page.api().setPageStyle(2);
        Page.idle();
        assertEquals(Color.TRANSPARENT, page.activity.getWindow().getStatusBarColor());
        assertTrue((page.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        page.api().setPageStyle(0);
        Page.idle();
        assertEquals(Color.WHITE, page.activity.getWindow().getStatusBarColor());
        page.api().getStatusBarHeight();
        // The height must be positive and exactly the number the page receives in
        // getStatusBarHeightCallback.
        int height = Utils.getStatusBarHeight(page.activity);
        assertTrue(height > 0);
        assertEquals("javascript:getStatusBarHeightCallback(" + height + ")", page.js());
    }

    @Test
    public void telAndSmsLinksOpenTheirAppOrToastWhenNoneIsThere() {
        Page page = home();
        // This uses the String overload of shouldOverrideUrlLoading; the other link checks use the
        // WebResourceRequest overload, so both are exercised.
        assertTrue(page.shadow().getWebViewClient().shouldOverrideUrlLoading(page.web(), "tel:10086"));
        Intent call = page.nextStarted();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        // a link off the H5 site opens outside the app, away from NativeAPI
        assertTrue(page.shadow().getWebViewClient().shouldOverrideUrlLoading(page.web(), Page.request("https://elsewhere.example/")));
        assertEquals("https://elsewhere.example/", page.nextStarted().getDataString());

        // With checkActivities on, Robolectric throws when no activity resolves a started intent,
        // which is what sends the sms: link to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(page.shadow().getWebViewClient().shouldOverrideUrlLoading(page.web(), Page.request("sms:10086")));
        assertEquals("跳转失败,请检查应用是否安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserHandsThePickedImageOrNothingToThePage() {
        Page page = home();
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        // The third argument, the chooser params, is null here; the picked result comes back
        // through page.answer.
        page.shadow().getWebChromeClient().onShowFileChooser(page.web(), callback, null);
        Uri image = Uri.parse("content://media/external/images/media/7");
        page.answer(Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, chosen[0][0]);

        // The array is set to empty first, so a null afterwards proves the callback was called
        // with null on cancel rather than not called at all.
        chosen[0] = new Uri[0];
        page.shadow().getWebChromeClient().onShowFileChooser(page.web(), callback, null);
        page.answer(Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void uniqueIdIsStableAndCookieIsStoredForTheSite() {
        Page page = home();
        page.api().getUniqueId();
        // Two calls must yield the same script, and its id must not be empty.
        String first = page.js();
        page.api().getUniqueId();
        assertEquals(first, page.js());
        assertNotEquals("javascript:getUniqueIdCallback('')", first);

        page.api().storeCookie("token", "abc");
        // The cookie must be readable for the site's origin, not only for the page URL.
        assertTrue(CookieManager.getInstance().getCookie("https://h5.example").contains("token=abc"));
    }
}
