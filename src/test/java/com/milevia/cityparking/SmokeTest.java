package com.milevia.cityparking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.milevia.cityparking.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout container = activity.findViewById(R.id.webContainer);
        WebView webView = (WebView) container.getChildAt(0);
        assertEquals("https://h5.example/carowner/app/index.html", shadowOf(webView).getLastLoadedUrl());
    }
}
