/*
 * Boots the app through AppHost, lets it run for three seconds, then prints every visible,
 * non-empty TextView and renders the window into a PNG. The text walk and the screenshot both
 * start from the activity's decor view, so only that window's views are read.
 */
package com.selrovio.barometer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command: the app in its host, Robolectric. Only the host's part is done here
 * (AppHost: the Application from the manifest, the device's permissions and services, MainActivity
 * through its lifecycle, the looper idled); then the texts on screen are printed and a screenshot
 * is saved to target/screenshot.png. Not part of the test run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Depth-first walk in child order. A view that is not shown cuts off its whole subtree, and
     * line breaks become spaces so that each text prints on one line.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void launch() throws IOException {
        MainActivity activity = AppHost.start().get();
        // The condition never holds, so this simply lets the app run for the full 3000 ms before
        // anything is read.
        AppHost.waitFor(() -> false, 3000);
        View root = activity.getWindow().getDecorView();
        System.out.println("On screen:");
        printTexts(root);

        // The tree is measured and laid out at a fixed 1080 x 1920 with EXACTLY specs. The picture
        // then has that size whatever size the host gave the window.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist.
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
