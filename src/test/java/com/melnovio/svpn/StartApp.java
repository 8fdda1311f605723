/*
 * Launches the app through AppRunner as from the launcher and lets a second pass. It then prints
 * the text of every visible TextView on the main screen and renders the decor view into a PNG.
 * There are no assertions. The run fails if the main screen does not come up within the runner's
 * timeout or the image cannot be written. NATIVE graphics mode makes drawing into the Bitmap
 * produce real pixels.
 */
package com.melnovio.svpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovio.svpn.activity.TikMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a device would (README "Start"): the backend stand-in, TikApp from the
 * manifest, the launcher activity, on to the main screen; prints what the screen shows and saves
 * it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @BeforeClass
    public static void backend() {
        System.out.println("Backend stand-in at " + AppRunner.server().url());
    }

    @AfterClass
    public static void release() {
        AppRunner.release();
    }

    @Test
    public void start() throws Exception {
        AppRunner runner = new AppRunner();
        TikMainActivity main = runner.launch(TikMainActivity.class);
        // Lets one second of looper and wall time pass, so work posted after launch has run before
        // the screen is read.
        runner.run(1000);
        View root = main.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Main screen shows: " + String.join(" | ", texts));
        // Sized from the laid-out root; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        runner.close();
    }

    /**
     * Walks the views depth-first, with children in index order. A view that is not shown is
     * skipped together with its whole subtree.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews are skipped so the printed list has no blank entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
