/*
 * Stand-in for the AMap navigation SDK (Android-native code that cannot run here): the route
 * planning events NaviActivity listens to.
 */
package com.amap.api.navi;

public interface AMapNaviListener {

    void onCalculateRouteSuccess(int[] routeIds);

    void onCalculateRouteFailure(int errorCode);
}
