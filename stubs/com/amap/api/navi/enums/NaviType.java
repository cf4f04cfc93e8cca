/*
 * Stand-in for the AMap navigation SDK (Android-native code that cannot run here).
 */
package com.amap.api.navi.enums;

public class NaviType {

    public static final int GPS = 1;
}
