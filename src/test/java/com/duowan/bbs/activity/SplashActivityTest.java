/*
 * Checks the splash screen's hand-off. Once setup has finished the fade, the splash hides its
 * overlay image, finishes, and starts MainActivity. Built from that intent, the main screen comes
 * up with its forum tab selected. Both controllers are torn down after the test.
 */
package com.duowan.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.duowan.MainActivity;
import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.util.PrefsHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private ActivityController<SplashActivity> splash;
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @After
    public void closeScreens() {
        splash.pause().stop().destroy();
        // main is still null when the test fails before building the main screen.
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void fadesInThenOpensTheMainScreenOnTheForumTab() {
        // a first start (the main screen reads the flag through PrefsHelper, which other tests set)
        PrefsHelper.putBoolean("is_first_start_app", true);
        // setup() draws the screen, which runs the 1 s fade to its end
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity a = splash.get();
        // This image is hidden once the fade has run to its end.
        assertEquals(View.GONE, a.findViewById(R.id.iv_shoufa).getVisibility());
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // the main screen shows the forum tab, with its own guide over it on a first start
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // These ids come from a different R class than the splash screen's own views.
        assertTrue(main.get().findViewById(com.duowan.dwegame.R.id.main_tab_bbs).isSelected());
        assertEquals(View.VISIBLE, main.get().findViewById(com.duowan.dwegame.R.id.viewpager).getVisibility());
    }
}
