/*
 * Robolectric tests for the main screen: the first-start guide and splash, the url and tag_index
 * extras, the bottom tabs and their state across recreation, the update popup and the double-back
 * exit. Every screen a test builds goes through start, so tearDown can destroy it and its
 * fragments stop reacting to later tests' events. The static helpers start, launch, idle, shownTab
 * and closeAll are also used by the other screen tests.
 */
package com.duowan;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.duowan.bbs.activity.AttentionFragment;
import com.duowan.dwegame.R;
import com.duowan.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by every test in the JVM; closeAll empties it after each test.
     */
    private static final List<ActivityController<MainActivity>> STARTED = new ArrayList<>();
    private static final String[] TAGS = {"match_tag", "guess_tag", "bbs_tag", "mine_tag"};

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @Before
    public void setUp() throws Exception {
        TestServers.freshLogin();
        // Reset so each test sees only whether its own start turned push on.
        PushManager.started = false;
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /** Ends the screens a test started, so their fragments stop taking the app-wide events. */
    static void closeAll() {
        for (ActivityController<MainActivity> c : STARTED) {
            // Runs the full lifecycle down to destroy, so the screen's fragments detach.
            c.pause().stop().destroy();
        }
        STARTED.clear();
    }

    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        STARTED.add(c);
        return c;
    }

    static void idle(long ms) {
        // Runs the main-looper tasks due within ms of simulated time; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A later start of the app: the splash fades in and out (as Robolectric draws frames), with no guide. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PrefsHelper.putBoolean("is_first_start_app", false);
        ActivityController<MainActivity> c = start(intent);
        assertEquals(View.GONE, c.get().findViewById(R.id.splash_container).getVisibility());
        return c;
    }

    /** The tab whose fragment is shown; fails unless exactly one tab fragment is in the container. */
    static int shownTab(MainActivity a) {
        // Stays -1 until a shown tab fragment is found; a second shown fragment fails the
        // assertEquals below.
        int shown = -1;
        int count = 0;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.main_container) {
                count++;
                if (!f.isHidden()) {
                    assertEquals(-1, shown);
                    shown = Arrays.asList(TAGS).indexOf(f.getTag());
                }
            }
        }
        // More fragments than tabs in the container would mean a tab fragment had been added
        // twice.
        assertTrue("tab fragments: " + count, count <= TAGS.length);
        // The tab buttons are siblings of main_tab_match in tag order, so a shown guess_tag (index
        // 1) picks the second button, which must be selected.
        View tab = ((ViewGroup) a.findViewById(R.id.main_tab_match).getParent()).getChildAt(shown);
        assertTrue(tab.isSelected());
        return shown;
    }

    @Test
    public void firstStartShowsTheGuideThenTheUrlExtraMatchesAndUpdateDialogAndBackTwiceExits() throws Exception {
        // PrefsHelper keeps the first test Application's preferences for the whole JVM
        PrefsHelper.putBoolean("is_first_start_app", true);
        // Guess notices on is enough to start push, as the assertion below shows; the later-start
        // test turns both notices off, and push stays off.
        PrefsHelper.putBoolean("notice_match", false);
        PrefsHelper.putBoolean("notice_guess", true);
        String url = "http://example.invalid/push?id=7";
        // the splash's fade runs as Robolectric draws frames; the guide then waits for the user
        MainActivity a = start(new Intent().putExtra("url", url)).get();
        assertTrue(PushManager.started);
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash_container).getVisibility());
        ViewPager pager = a.findViewById(R.id.viewpager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(4, pager.getAdapter().getCount());
        View skip = a.findViewById(R.id.btn_finish_guide);
        View enter = a.findViewById(R.id.btn_enter_app);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(View.GONE, enter.getVisibility());
        // On page index 2 the skip button gives way to the enter button.
        pager.setCurrentItem(2);
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals(View.VISIBLE, enter.getVisibility());
        // neither the page nor the update check comes before the splash is gone
        Thread.sleep(300);
        // The sleep lets background work post back and the idle runs it; nothing may be started or
        // shown while the guide is still up.
        idle(0);
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertNull(shadowOf(a.getApplication()).getLatestPopupWindow());

        enter.performClick();
        idle(0);
        assertEquals(View.GONE, a.findViewById(R.id.splash_container).getVisibility());
        assertFalse(PrefsHelper.getBoolean("is_first_start_app", true));
        // The url extra opens its web page, without a toolbar, only after the splash is gone.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("url"));
        assertFalse(web.getBooleanExtra("show_toolbar", true));

        assertEquals(0, shownTab(a));
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor("matches", () -> list.getAdapter().getItemCount() > 1);
        TextView game = list.getChildAt(0).findViewById(R.id.match_game_name);
        assertEquals("英雄对决", game.getText().toString());

        // The update check starts only after the splash, and its popup appears some time later.
        waitFor("update dialog", () -> shadowOf(a.getApplication()).getLatestPopupWindow() != null);
        PopupWindow update = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertEquals("发现新版本 1.1.0", ((TextView) update.getContentView().findViewById(R.id.dialog_title)).getText().toString());
        update.getContentView().findViewById(R.id.dialog_cancel).performClick();
        assertFalse(update.isShowing());

        // The first back only warns with a toast; the second finishes the screen.
        a.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aGuideThatEndsWhileTheScreenIsPausedIsDismissedOnResume() throws Exception {
        PrefsHelper.putBoolean("is_first_start_app", true);
        String url = "http://example.invalid/push?id=9";
        ActivityController<MainActivity> c = start(new Intent().putExtra("url", url));
        MainActivity a = c.get();
        // Paused before the guide ends, so the page it would open has to wait.
        c.pause();
        a.findViewById(R.id.btn_finish_guide).performClick();
        // 2000 ms lets any timed fade finish; the preference is already saved, yet the web page
        // waits for resume.
        idle(2000);
        assertFalse(PrefsHelper.getBoolean("is_first_start_app", true));
        assertNull(shadowOf(a).peekNextStartedActivity());

        // On resume the splash is gone and the waiting url page opens.
        c.resume();
        assertEquals(View.GONE, a.findViewById(R.id.splash_container).getVisibility());
        assertEquals(url, shadowOf(a).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void laterStartSkipsTheGuideOpensTheChosenTabAndANotificationsUrl() throws Exception {
        PrefsHelper.putBoolean("notice_match", false);
        PrefsHelper.putBoolean("notice_guess", false);
        ActivityController<MainActivity> c = launch(new Intent().putExtra("tag_index", 3));
        MainActivity a = c.get();
        assertFalse(PushManager.started);
        assertEquals(3, shownTab(a));
        assertNull(shadowOf(a).peekNextStartedActivity());
        // a notification tapped while the app runs
        String url = "http://example.invalid/push?id=8";
        // newIntent reaches the running screen, which opens the url at once because no splash is
        // up.
        c.newIntent(new Intent().putExtra("url", url));
        assertEquals(url, shadowOf(a).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void tabsSwitchAndTheChosenTabSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> c = launch(new Intent());
        MainActivity a = c.get();
        assertEquals(0, shownTab(a));
        a.findViewById(R.id.main_tab_guess).performClick();
        idle(0);
        assertEquals(1, shownTab(a));
        a.findViewById(R.id.main_tab_mine).performClick();
        idle(0);
        assertEquals(3, shownTab(a));
        // The status view shows on the mine tab and is hidden on the forum tab.
        assertEquals(View.VISIBLE, a.findViewById(R.id.status_view).getVisibility());
        a.findViewById(R.id.main_tab_bbs).performClick();
        idle(200);
        assertEquals(2, shownTab(a));
        AttentionFragment forum = (AttentionFragment) a.getSupportFragmentManager().findFragmentByTag("bbs_tag");
        assertEquals(2668, forum.getArguments().getInt("com.duowan.bbs.FID"));
        assertEquals(View.GONE, a.findViewById(R.id.status_view).getVisibility());

        // e.g. turned to landscape: the same tab, each tab's page once, no splash
        a = c.recreate().get();
        idle(200);
        assertEquals(View.GONE, a.findViewById(R.id.splash_container).getVisibility());
        assertEquals(2, shownTab(a));
        assertEquals(View.GONE, a.findViewById(R.id.status_view).getVisibility());
        a.findViewById(R.id.main_tab_match).performClick();
        idle(0);
        assertEquals(0, shownTab(a));
        // Four fragments in all after recreation means each restored tab was reused rather than
        // added again.
        assertEquals(4, a.getSupportFragmentManager().getFragments().size());
    }
}
