/*
 * Runs the app's launch screen once, outside the normal suite. start() picks Robolectric's
 * graphics mode from the host platform and then runs the nested Screen class through JUnitCore, so
 * the system property is set before that run's Robolectric environment starts. Screen brings up
 * the stub servers, builds MainActivity and lets the main looper and background work settle. It
 * then prints every visible text and, when drawing is possible, saves the decor view as a PNG.
 */
package com.duowan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The app's start in its host, Robolectric (the README's start command; not part of the test
 * suite): both stub servers on loopback with the app's host settings pointed at them, the
 * Application from the manifest, the launcher started and its splash let through. Prints the texts
 * the screen shows and, where the machine can draw (Robolectric's native graphics: x86-64 Linux, or
 * a Mac), writes the screen to target/start/screen.png.
 */
public class StartApp {
    /**
     * True on any Mac or on an amd64/x86_64 architecture. It chooses both the graphics mode and
     * whether a screenshot is attempted.
     */
    static final boolean CAN_DRAW = System.getProperty("os.name").startsWith("Mac")
            || "amd64".equals(System.getProperty("os.arch")) || "x86_64".equals(System.getProperty("os.arch"));

    @Test
    public void start() {
        // Must be set before JUnitCore runs Screen, because the runner sets up its Android
        // environment from it.
        System.setProperty("robolectric.graphicsMode", CAN_DRAW ? "NATIVE" : "LEGACY");
        Result result = JUnitCore.runClasses(Screen.class);
        // The nested run's failures do not reach the outer test, so their traces are printed here
        // and the outer assertion fails on any of them.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        assertTrue(result.wasSuccessful());
    }

    @RunWith(RobolectricTestRunner.class)
    @LooperMode(LooperMode.Mode.PAUSED)
    public static class Screen {
        @BeforeClass
        public static void servers() {
            TestServers.start();
        }

        @Test
        public void show() throws Exception {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the splash's fade and the guide's fade in, on the main looper's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            TestServers.waitFor("the match list", () -> main.findViewById(com.duowan.dwegame.R.id.main_tab_match).isShown());
            // 50 rounds of 100 ms looper time and 20 ms wall time. That gives 5 s of posted work,
            // plus about 1 s for background threads to deliver, before the texts are read.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            View root = main.getWindow().getDecorView();
            System.out.println("== " + main.getClass().getName() + " shows:");
            printTexts(root);
            // A decor view that was never laid out has width 0, and createBitmap throws for a zero
            // size.
            if (CAN_DRAW && root.getWidth() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File("target/start/screen.png");
                png.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("== screen written to " + png.getAbsolutePath());
            }
        }

        /**
         * Walks the tree depth first in child order and skips a hidden view together with all its
         * children. Empty TextViews print nothing.
         */
        private static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
