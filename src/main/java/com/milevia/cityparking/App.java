/*
 * Keeps the running Application in a static field, set in onCreate, for getApp.
 */
package com.milevia.cityparking;

import android.app.Application;

public class App extends Application {

    private static App app;

    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }
}
