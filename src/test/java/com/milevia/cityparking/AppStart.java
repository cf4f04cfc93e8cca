/*
 * Boots the app's launcher activity under Robolectric, lets main-looper work settle, then prints
 * the visible view tree and saves a PNG of the window. start creates and resumes the activity,
 * prints the Application and activity classes, calls print on the decor view and draws that view
 * into a bitmap; print walks the tree depth first, two spaces deeper per level.
 */
package com.milevia.cityparking;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.milevia.cityparking.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here (README: "Start"): the manifest's Application
 * and launcher activity, then prints what the screen holds and writes target/start.png. Not part
 * of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty 50 ms sleeps, each followed by draining the main looper, give background work
        // about a second to post results before the screen is read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Application: " + App.getApp().getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());
        print(root, "");
        // createBitmap needs a width and height above zero, so the decor view must already be laid
        // out by now.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id have View.NO_ID, which is -1, and print no name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // A WebView shows the last URL it loaded, a TextView or subclass its quoted text.
        String detail = view instanceof WebView ? " loaded " + shadowOf((WebView) view).getLastLoadedUrl()
                : view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + detail);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
