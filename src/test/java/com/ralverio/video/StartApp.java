/*
 * Boots the app under Robolectric in launch order: application object, launcher activity, then any
 * activity that one starts at once, which becomes the screen reported. After the main looper
 * drains, print walks the decor view for visible web view URLs and non-empty texts, and the same
 * view is drawn into a bitmap saved as target/start.png; nothing is asserted.
 */
package com.ralverio.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the app as Android does (MainApp,
 * then the launcher activity), prints what its first screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start, resume and visible, so its views are
        // attached and measured before they are read.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // an activity the launcher one starts at once (the privacy screen on a first run) is on top
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Runs tasks posted during startup so text set asynchronously is in place before printing.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree. WebView is tested before ViewGroup because it is
        // one; an empty TextView prints nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println("  web app: " + shadowOf((WebView) view).getLastLoadedUrl() + " (Robolectric's WebView draws no page)");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
