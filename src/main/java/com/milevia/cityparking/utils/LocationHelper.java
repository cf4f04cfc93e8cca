/*
 * A process-wide singleton that builds one AMap location client on first use, set to high accuracy
 * and a single fix per request. Only successful fixes are passed on, as latitude and longitude, to
 * whichever callback is set when the fix arrives.
 */
package com.milevia.cityparking.utils;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.milevia.cityparking.App;

/**
 * Gets one location fix from the AMap location client and hands it to the callback.
 */
public class LocationHelper {

    public interface OnLocationCallback {
        void onLocation(double lat, double lng);
    }

    private static final LocationHelper INSTANCE = new LocationHelper();

    private AMapLocationClient client;
    /**
     * There is only one callback: setting another replaces the earlier one, even while a request
     * is still running.
     */
    private OnLocationCallback callback;

    public static LocationHelper getInstance() {
        return INSTANCE;
    }

    public LocationHelper setOnLocationCallback(OnLocationCallback callback) {
        this.callback = callback;
        return this;
    }

    public void startLocation() {
        if (client == null) {
            // Built from the application context held by App, so App.onCreate must have run first.
            client = new AMapLocationClient(App.getApp().getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setOnceLocation(true);
            client.setLocationOption(option);
            client.setLocationListener(location -> {
                // Error code 0 means success. Failed fixes, and fixes that arrive with no callback
                // set, are dropped without notice.
                if (location != null && location.getErrorCode() == 0 && callback != null) {
                    callback.onLocation(location.getLatitude(), location.getLongitude());
                }
            });
        }
        // Each call starts a new one-shot request on the same client.
        client.startLocation();
    }
}
