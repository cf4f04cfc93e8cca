package com.milevia.cityparking.activity;

import android.widget.TextView;

import com.milevia.cityparking.R;

/**
 * A new window: the same WebFragment under a title bar that shows the page title.
 */
public class WebActivity extends MainActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public void onGetTitle(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }
}
