/*
 * Wraps a Robolectric-built window for the web tests. Construction runs the activity to resumed,
 * drains the main looper, and takes the BaseWebFragment from the container. The accessors then use
 * Robolectric shadows to reach the fragment's current WebView, the object it exposes to scripts as
 * NativeAPI, the last script it evaluated, and the activities the window started. Tests call
 * bridge methods directly, then idle or call js() so posted work runs before they check.
 */
package com.milevia.cityparking.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import androidx.fragment.app.FragmentActivity;

import com.milevia.cityparking.R;
import com.milevia.cityparking.widget.MyWebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

/**
 * An app window as the page sees it: its fragment, current WebView and NativeAPI bridge.
 */
class Page {

    final ActivityController<? extends FragmentActivity> controller;
    final FragmentActivity activity;
    final BaseWebFragment fragment;

    Page(ActivityController<? extends FragmentActivity> controller) {
        // setup() creates, starts and resumes the activity; idle() then runs the work it posted
        // before the fragment is looked up.
        this.controller = controller.setup();
        this.activity = this.controller.get();
        idle();
        // The cast requires the fragment in fl_container to be a BaseWebFragment.
        this.fragment = (BaseWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    static Page open(Class<? extends FragmentActivity> type, Intent intent) {
        return new Page(Robolectric.buildActivity(type, intent));
    }

    MyWebView web() {
        // Read on every call, so the accessors follow the fragment when its current WebView
        // changes.
        return fragment.currentWebView;
    }

    ShadowWebView shadow() {
        return shadowOf(web());
    }

    BaseWebFragment.JSInterface api() {
        // The same object a page script reaches as NativeAPI; null when no interface is registered
        // under that name.
        return (BaseWebFragment.JSInterface) shadow().getJavascriptInterface("NativeAPI");
    }

    /** The last script the app ran in the current page */
    String js() {
        // Drains the looper first so scripts posted to it have run; the result is null when no
        // script has been evaluated yet.
        idle();
        return shadow().getLastEvaluatedJavascript();
    }

    Intent nextStarted() {
        // Each call consumes one started intent and returns null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Answers the activity last started for a result */
    void answer(int resultCode, Intent data) {
        // Answers the pending startActivityForResult request with the given code and data, then
        // runs the window's handling of it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A main-frame GET with a user gesture and no headers, used to hand a URL to the
     * WebViewClient's shouldOverrideUrlLoading.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
