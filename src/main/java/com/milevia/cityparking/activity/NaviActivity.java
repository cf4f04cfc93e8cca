/*
 * Shows AMap's navigation view and asks the shared AMapNavi instance for one driving route between
 * the two points in the launching intent. When a route is calculated it starts GPS guidance; when
 * calculation fails it shows a toast and closes. The view's lifecycle follows the activity's own
 * callbacks. onDestroy stops guidance and detaches this listener.
 */
package com.milevia.cityparking.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.NaviLatLng;

import java.util.Collections;

/**
 * Plans a drive between the extras startNaviLatLng and endNaviLatLng and starts guidance.
 */
public class NaviActivity extends Activity implements AMapNaviListener {

    /** AMap's default driving strategy */
    private static final int DRIVING_DEFAULT = 0;

    private AMapNaviView naviView;
    private AMapNavi aMapNavi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        naviView = new AMapNaviView(this);
        setContentView(naviView);
        // The navigation view needs onCreate with the saved state before use, and the matching
        // onResume, onPause and onDestroy calls below.
        naviView.onCreate(savedInstanceState);

        NaviLatLng start = getIntent().getParcelableExtra("startNaviLatLng");
        NaviLatLng end = getIntent().getParcelableExtra("endNaviLatLng");
        // getInstance returns one navigator per process. The listener added here must be removed
        // in onDestroy, or the navigator keeps calling this finished activity.
        aMapNavi = AMapNavi.getInstance(getApplicationContext());
        aMapNavi.addAMapNaviListener(this);
        // Each list holds a single point; null means no waypoints.
        aMapNavi.calculateDriveRoute(Collections.singletonList(start), Collections.singletonList(end), null, DRIVING_DEFAULT);
    }

    @Override
    public void onCalculateRouteSuccess(int[] routeIds) {
        // GPS mode guides along the real position rather than a simulated drive.
        aMapNavi.startNavi(NaviType.GPS);
    }

    @Override
    public void onCalculateRouteFailure(int errorCode) {
        Toast.makeText(this, "路线规划失败", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        naviView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        naviView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        naviView.onDestroy();
        aMapNavi.stopNavi();
        // Removed after stopNavi, so no callbacks reach this activity once it is destroyed.
        aMapNavi.removeAMapNaviListener(this);
    }
}
