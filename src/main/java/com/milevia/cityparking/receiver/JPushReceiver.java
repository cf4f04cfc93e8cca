/*
 * Handles broadcasts from the push library and logs every intent together with its extras. Custom
 * messages and received notifications are re-sent as the app's own jpush action so that other
 * components can react. Opening a notification parses the extra JSON and launches MainActivity,
 * sometimes with WebActivity stacked above it, depending on url, newPage and nativeback.
 * Registration, rich-push and connection events are only logged, and any exception in onReceive is
 * caught and ignored.
 */
package com.milevia.cityparking.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.milevia.cityparking.activity.MainActivity;
import com.milevia.cityparking.activity.WebActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义广播
 */
public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // printBundle runs before the action checks, so every action, including unhandled
            // ones, is logged with its full extras.
            Log.d(TAG, "[JPushReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Log.d(TAG, "[JPushReceiver] 接收Registration Id : " + regId);
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[JPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                // The re-sent broadcast carries no payload, so receivers get only the action.
                context.sendBroadcast(new Intent("com.milevia.cityparking.action.jpush"));
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知");
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知的ID: " + notifactionId);
                context.sendBroadcast(new Intent("com.milevia.cityparking.action.jpush"));
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Log.d(TAG, "[JPushReceiver] 用户点击打开了通知");

                String url = "";
                String newPage = "";
                String nativeback = "";

                try {
                    // A missing EXTRA defaults to "{}", which leads to the plain MainActivity
                    // launch below.
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA", "{}"));
                    System.out.println("push json -> " + json);
                    // Only the url, newPage and nativeback keys are read; any that are absent stay
                    // empty strings, and all other keys are ignored.
                    Iterator it = json.keys();
                    while (it.hasNext()) {
                        String key = String.valueOf(it.next());
                        if (key.equals("url")) {
                            url = json.optString("url", "");
                        }
                        if (key.equals("newPage")) {
                            newPage = json.optString("newPage", "");
                        }
                        if (key.equals("nativeback")) {
                            nativeback = json.optString("nativeback", "");
                        }
                    }

                    // There are three outcomes. A url starting with "http" plus newPage "true"
                    // opens WebActivity over MainActivity. Such a url with any other newPage opens
                    // MainActivity with url and defaultWeb set. Anything else just opens
                    // MainActivity.
                    if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                        if (!TextUtils.isEmpty(newPage) && newPage.equals("true")) {
                            Intent mainIntent = new Intent(context, MainActivity.class);
                            // NEW_TASK is needed because a receiver context is not an activity;
                            // CLEAR_TOP removes activities above an existing MainActivity.
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Intent webIntent = new Intent(context, WebActivity.class);
                            webIntent.putExtra("url", url);
                            try {
                                // parseBoolean gives true only for "true" in any case and false
                                // for other text. An empty value leaves the extra unset.
                                if (!TextUtils.isEmpty(nativeback)) {
                                    webIntent.putExtra("nativeback", Boolean.parseBoolean(nativeback));
                                }
                            } catch (Exception ignore) {
                                webIntent.putExtra("nativeback", false);
                            }
                            // Starting both intents together builds a back stack, so leaving
                            // WebActivity returns to MainActivity.
                            context.startActivities(new Intent[]{mainIntent, webIntent});
                        } else {
                            Intent mainIntent = new Intent(context, MainActivity.class);
                            mainIntent.putExtra("url", url);
                            mainIntent.putExtra("defaultWeb", true);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(mainIntent);
                        }
                    } else {
                        Intent mainIntent = new Intent(context, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(mainIntent);
                    }

                } catch (Exception e) {
                    // A malformed EXTRA string ends up here, and the notification then opens
                    // nothing.
                    Log.e(TAG, "Get message extra JSON error!");
                }
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Log.d(TAG, "[JPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Log.w(TAG, "[JPushReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Log.d(TAG, "[JPushReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception ignore) {
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Builds the log text for all extras. It reads the known keys with their typed getters and
        // expands the EXTRA JSON into one line per inner key.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty EXTRA logs a note and adds nothing for that key.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator it = json.keys();

                    while (it.hasNext()) {
                        String myKey = String.valueOf(it.next());
                        // For example, an EXTRA of {"newPage":"true"} appends
                        // "key:cn.jpush.android.EXTRA, value: [newPage - true]".
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // A bad EXTRA is logged, and the remaining keys are still printed.
                    Log.e(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }
}
