/*
 * WebView that reports scroll changes and detects horizontal edge swipes, passing both to one
 * listener. On Android 5.x (API 21 and 22) getFixedContext replaces the context with a fresh
 * configuration context before the WebView is built. Touch events feed a VelocityTracker until the
 * gesture's up or cancel, when a fast, mostly horizontal drag that starts within 50 px of a side
 * edge and travels over a third of the screen width fires a slide callback. Every event is still
 * passed on to WebView's own handling.
 */
package com.milevia.cityparking.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.webkit.WebView;

public class MyWebView extends WebView {
    /**
     * Free label kept only for setWebTag and getWebTag; the view itself never reads it.
     */
    private String tag;

    public interface OnScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onSlideToRight();

        void onSlideToLeft();
    }

    private OnScrollChangeListener onScrollChangeListener;

    public MyWebView(Context context) {
        this(getFixedContext(context), null);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
        if (getFixedContext(context).getResources() != null) {
            screenWidth = getFixedContext(context).getResources().getDisplayMetrics().widthPixels;
        }
    }

    public static Context getFixedContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }

    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private int screenWidth;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        // Fallback for when the constructor could not read the width because resources were null.
        if (screenWidth == 0) {
            screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second. Example on a 1080 px screen: a swipe from x=30
                // to x=420 moves 390 px, more than 1080/3 = 360, so if the horizontal speed is
                // above 120 px/s and greater than the vertical speed, onSlideToRight fires.
                velocityTracker.computeCurrentVelocity(1000);
                if (onScrollChangeListener != null && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY) && Math.abs(velocityTracker.getXVelocity()) > Math.abs(velocityTracker.getYVelocity()) && Math.abs(velocityTracker.getXVelocity()) > 120f) {
                    if (downX < 50f && (event.getX() - downX) > (screenWidth / 3)) {
                        onScrollChangeListener.onSlideToRight();
                    } else if (downX > (screenWidth-50) && (downX - event.getX()) > (screenWidth / 3)) {
                        onScrollChangeListener.onSlideToLeft();
                    }
                }
                // The tracker is recycled at the end of every gesture; the next event obtains a
                // new one.
                if (velocityTracker != null) {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangeListener != null) {
            onScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.onScrollChangeListener = listener;
    }

    public void setWebTag(String tag) {
        this.tag = tag;
    }

    public String getWebTag() {
        return this.tag;
    }
}
