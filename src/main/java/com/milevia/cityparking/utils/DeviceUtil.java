/*
 * Gives the app one id per device. The fallback id stays the same until the app's data is cleared.
 */
package com.milevia.cityparking.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtil {

    /**
     * ANDROID_ID, or a random id kept in preferences where the device gives none
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty string is treated as missing, the same as null.
        if (!TextUtils.isEmpty(id)) return id;
        SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        id = sp.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the id. A second call in the same process therefore gets the same value.
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
