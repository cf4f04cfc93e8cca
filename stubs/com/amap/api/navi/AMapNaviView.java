/*
 * Stand-in for the AMap navigation SDK (Android-native code that cannot run here): the map view
 * that the real SDK renders the drive on; here an empty view with its lifecycle calls.
 */
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class AMapNaviView extends FrameLayout {

    public AMapNaviView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
