/*
 * Callbacks a host implements for a page's title and back.
 */
package com.milevia.cityparking.interfaces;

public interface WebViewCallback {

    void onGetTitle(String title);

    void onBack();

}
