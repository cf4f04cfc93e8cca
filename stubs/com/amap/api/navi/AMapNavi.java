/*
 * Stand-in for the AMap navigation SDK (Android-native code that cannot run here): it "plans" a
 * drive as the straight path between its ends, reports it to the listeners and starts or stops
 * the guidance; nothing is routed or rendered.
 */
package com.amap.api.navi;

import android.content.Context;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {

    private static AMapNavi instance;

    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private AMapNaviPath naviPath;
    private int naviType;

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        listeners.add(listener);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        if (from == null || to == null || from.isEmpty() || to.isEmpty()) {
            for (AMapNaviListener listener : new ArrayList<>(listeners)) listener.onCalculateRouteFailure(-1);
            return false;
        }
        naviPath = new AMapNaviPath(from.get(0), to.get(0));
        for (AMapNaviListener listener : new ArrayList<>(listeners)) listener.onCalculateRouteSuccess(new int[]{12});
        return true;
    }

    public AMapNaviPath getNaviPath() {
        return naviPath;
    }

    public boolean startNavi(int naviType) {
        this.naviType = naviType;
        return naviPath != null;
    }

    public void stopNavi() {
        naviType = 0;
    }

    public int getNaviType() {
        return naviType;
    }
}
