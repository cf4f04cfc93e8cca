/*
 * Stand-in for the AMap navigation SDK (Android-native code that cannot run here): a planned
 * route, known by its two ends.
 */
package com.amap.api.navi.model;

public class AMapNaviPath {

    private final NaviLatLng startPoint;
    private final NaviLatLng endPoint;

    public AMapNaviPath(NaviLatLng startPoint, NaviLatLng endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public NaviLatLng getStartPoint() {
        return startPoint;
    }

    public NaviLatLng getEndPoint() {
        return endPoint;
    }
}
