/*
 * Adds one WebFragment to fl_container on creation and sends it later intents and back presses.
 * The fragment gets the launching intent's extras as its arguments. Subclasses choose the layout
 * through getLayoutId and handle page titles through onGetTitle.
 */
package com.milevia.cityparking.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.milevia.cityparking.R;
import com.milevia.cityparking.fragment.WebFragment;
import com.milevia.cityparking.interfaces.WebViewCallback;

/**
 * Home: hosts the default WebFragment; its intent's extras (url, nativeback) are the fragment's
 * arguments.
 */
public class MainActivity extends FragmentActivity implements WebViewCallback {

    private WebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Bundle bundle = getIntent().getExtras();
        webFragment = new WebFragment();
        // With no extras, an empty Bundle is passed, so the fragment's arguments are never null.
        webFragment.setArguments(bundle != null ? bundle : new Bundle());
        getSupportFragmentManager().beginTransaction().add(R.id.fl_container, webFragment).commit();
    }

    /**
     * WebActivity overrides this. Any layout returned here must contain fl_container for the
     * transaction below.
     */
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A push opened with defaultWeb shows its url in the default container
        if (intent.getBooleanExtra("defaultWeb", false) && intent.hasExtra("url")) {
            // The already-added fragment loads the url, so no second fragment or activity is
            // created.
            webFragment.loadUrl(intent.getStringExtra("url"), true);
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never closes the activity directly; it closes only when
        // onBack runs.
        webFragment.onBackPressed();
    }

    @Override
    public void onGetTitle(String title) {
    }

    @Override
    public void onBack() {
        // This is the only place this activity finishes itself.
        finish();
    }
}
