/*
 * Requests that a web host forwards to start card scans or release them.
 */
package com.milevia.cityparking.interfaces;

public interface OnSDKScanCallback {

    void onScanIDCard(String type);

    void onScanBankCard();

    void onReleaseSDK();

}
