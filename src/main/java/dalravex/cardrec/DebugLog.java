/*
 * Writes info-level messages to Logcat under one fixed tag, but only while the manager's log
 * switch is on.
 */
package dalravex.cardrec;

import android.util.Log;

/**
 * Logs while RecCardManager.setUseLog is on.
 */
class DebugLog {

    private static final String TAG = "dalravex";

    static void i(String msg) {
        if (RecCardManager.getInstance().isUseLog()) {
            Log.i(TAG, msg);
        }
    }
}
