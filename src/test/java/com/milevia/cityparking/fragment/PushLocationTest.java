package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.milevia.cityparking.R;

import com.milevia.cityparking.activity.MainActivity;
import com.milevia.cityparking.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class PushLocationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initialisers run once per test instance, so each test gets a freshly opened main
     * window.
     */
    private final Page page = Page.open(MainActivity.class, new Intent(app, MainActivity.class));

    private void push(String action, String extra) {
        app.sendBroadcast(new Intent(action).addCategory(app.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", "msg").putExtra("cn.jpush.android.EXTRA", extra));
        Page.idle();
    }

    @Test
    public void aliasIsSetThenDeleted() {
        page.api().setJPushAlias("u42");
        Page.idle();
        assertEquals("u42", JPushInterface.getAlias());
        // An empty alias deletes the alias, which leaves getAlias returning null.
        page.api().setJPushAlias("");
        Page.idle();
        assertNull(JPushInterface.getAlias());
    }

    @Test
    public void aReceivedMessageReachesTheDefaultAndThePushContainer() {
        // Creates a WebView container tagged msg and makes it the push target, so a received
        // message is evaluated both there and in the default page.
        page.api().createOrShowContainer("msg", "https://h5.example/msg", 0);
        page.api().setPushContainerTag("msg");
        Page.idle();
        push("cn.jpush.android.intent.MESSAGE_RECEIVED", "{}");
        // The push WebView is the container's first child.
        FrameLayout container = page.activity.findViewById(R.id.webContainer);
        assertEquals("javascript:onReceiveMessageCallback()", shadowOf((WebView) container.getChildAt(0)).getLastEvaluatedJavascript());
        assertEquals("javascript:onReceiveMessageCallback()", page.js());
    }

    @Test
    public void anOpenedNotificationOpensItsPage() {
        // newPage set to true starts both the main window and a separate WebActivity for the url.
        push("cn.jpush.android.intent.NOTIFICATION_OPENED", "{\"url\":\"https://h5.example/n\",\"newPage\":\"true\"}");
        // the last started comes first
        Intent window = page.nextStarted();
        Intent main = page.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(WebActivity.class.getName(), window.getComponent().getClassName());
        assertEquals("https://h5.example/n", window.getStringExtra("url"));

        // Without newPage, the main-window intent carries defaultWeb, and delivering it as a new
        // intent loads the url in the current WebView.
        push("cn.jpush.android.intent.NOTIFICATION_OPENED", "{\"url\":\"https://h5.example/n\"}");
        Intent defaultWeb = page.nextStarted();
        assertTrue(defaultWeb.getBooleanExtra("defaultWeb", false));
        page.controller.newIntent(defaultWeb);
        assertEquals("https://h5.example/n", page.shadow().getLastLoadedUrl());

        // a notification without extra data opens the app
        push("cn.jpush.android.intent.NOTIFICATION_OPENED", null);
        assertEquals(MainActivity.class.getName(), page.nextStarted().getComponent().getClassName());
    }

    @Test
    public void requestLocationGivesThePageTheFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Polls up to 100 times at 50 ms, about 5 s, until a GPS location request has been
        // registered.
        page.api().requestLocation();
        for (int i = 0; i < 100 && shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            Thread.sleep(50);
        }
        String js = null;
        // Each round, for at most 20 rounds, advances the looper 500 ms, feeds a fix with current
        // timestamps and reads the last script, stopping once the callback has arrived.
        for (int i = 0; i < 20 && (js == null || !js.startsWith("javascript:requestLocationCallback")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(31.2304);
            fix.setLongitude(121.4737);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
            Thread.sleep(100);
            js = page.js();
        }
        // The callback passes latitude then longitude as quoted strings; each must match within
        // 0.01, so 31.2304 accepts 31.2204 to 31.2404.
        Matcher m = Pattern.compile("javascript:requestLocationCallback\\('([\\d.]+)','([\\d.]+)'\\)").matcher(js);
        assertTrue(js, m.matches());
        assertEquals(31.2304, Double.parseDouble(m.group(1)), 0.01);
        assertEquals(121.4737, Double.parseDouble(m.group(2)), 0.01);

        boolean[] granted = new boolean[1];
        // The prompt callback records whether the origin was allowed; the same array slot is
        // reused for both origins.
        page.shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://h5.example",
                (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
        page.shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://elsewhere.example",
                (origin, allow, retain) -> granted[0] = allow);
        assertFalse(granted[0]);
    }
}
