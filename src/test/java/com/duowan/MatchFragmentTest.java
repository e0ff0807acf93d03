/*
 * Robolectric tests for the match list on the main screen's first tab, served by the local test
 * server: paging by scrolling, pull to refresh, row taps that open event and match pages, and the
 * game and status filters. The helpers read the adapter's data count and event names, drive a
 * smooth scroll by moving the looper clock, and tap a filter popup entry by its text. The counts
 * come from the server's seed: 5 events on page 1 and 8 in all.
 */
package com.duowan;

import static com.duowan.MainActivityTest.launch;
import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.api.ApiUrls;
import com.duowan.api.comm.MatchModel;
import com.duowan.dwegame.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import in.srain.cube.views.ptr.PtrFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class MatchFragmentTest {
    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @After
    public void tearDown() {
        MainActivityTest.closeAll();
    }

    /** The event names of the rows in the list, in order. */
    private static List<String> rows(MainActivity a) {
        // getDataCount and getItem cover data rows only, so the names follow the server's event
        // order.
        LoadMoreAdapter adapter = (LoadMoreAdapter) ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getDataCount(); i++) {
            names.add(((MatchModel) adapter.getItem(i)).name);
        }
        return names;
    }

    /** A fling to the list's end: the scroll runs frame by frame as the clock moves, then settles. */
    private static void scrollToEnd(RecyclerView list) {
        // Aims at the adapter's last position so the list scrolls to its end.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Twenty steps of 50 ms move the clock a full second, enough for the scroll to settle.
        for (int i = 0; i < 20; i++) {
            MainActivityTest.idle(50);
        }
    }

    private static int count(MainActivity a) {
        return ((LoadMoreAdapter) ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter()).getDataCount();
    }

    /** Opens a filter popup and taps the entry with that text. */
    private static void filter(MainActivity a, int filterId, String entry) {
        a.findViewById(filterId).performClick();
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        ArrayList<View> found = new ArrayList<>();
        popup.getContentView().findViewsWithText(found, entry, View.FIND_VIEWS_WITH_TEXT);
        View tap = found.get(0);
        // a game is a tag; a status is a row holding its text
        (tap.hasOnClickListeners() ? tap : (View) tap.getParent()).performClick();
        // Each pick must close the popup.
        assertEquals(false, popup.isShowing());
    }

    @Test
    public void listPagesAndRefreshesAndItsRowsOpenTheEventAndMatchPages() throws Exception {
        MainActivity a = launch(new Intent()).get();
        waitFor("first page", () -> count(a) == 5);
        RecyclerView list = a.findViewById(R.id.recycler_view);
        View row = list.getChildAt(0);
        assertEquals("英雄对决", ((TextView) row.findViewById(R.id.match_game_name)).getText().toString());
        row.findViewById(R.id.match_cover).performClick();
        Intent event = shadowOf(a).getNextStartedActivity();
        // Event and match pages are web pages built from the base URL plus the id, with the name
        // as title.
        assertEquals(ApiUrls.eventDetailUrl + "&event_id=101", event.getStringExtra("url"));
        assertEquals("英雄对决春季联赛", event.getStringExtra("title"));
        ViewGroup fights = row.findViewById(R.id.ll_fight_view);
        fights.getChildAt(0).performClick();
        Intent match = shadowOf(a).getNextStartedActivity();
        assertEquals(ApiUrls.matchDetailUrl + "&match_id=1001", match.getStringExtra("url"));
        assertEquals("春季联赛 决赛", match.getStringExtra("title"));
        // event 102: a live match, then one not started yet
        ViewGroup second = list.getChildAt(1).findViewById(R.id.ll_fight_view);
        assertEquals(View.VISIBLE, second.getChildAt(0).findViewById(R.id.fight_live_state).getVisibility());
        assertEquals(View.GONE, second.getChildAt(0).findViewById(R.id.fight_time_state).getVisibility());
        assertEquals(View.VISIBLE, second.getChildAt(2).findViewById(R.id.fight_time_state).getVisibility());

        // scrolling to the end loads page 2 (8 events in all), and there is no page 3
        scrollToEnd(list);
        waitFor("second page", () -> count(a) == 8);
        scrollToEnd(list);
        // The third scroll has nothing left to load; the sleep and idle let a stray request land
        // before checking that the count stays at 8.
        Thread.sleep(300);
        MainActivityTest.idle(0);
        assertEquals(8, count(a));

        // a pull starts again from page 1
        PtrFrameLayout ptr = a.findViewById(R.id.ptr_frame_layout);
        // the frame's scroller steps on posted runnables, which Robolectric runs without moving its
        // clock: the test makes the header's moves instant
        ptr.setDurationToClose(0);
        ptr.setDurationToCloseHeader(0);
        // Starts a refresh at once, without a pull gesture, and shows the header.
        ptr.autoRefresh(true, 0);
        assertEquals(true, ptr.isRefreshing());
        // A refresh replaces the 8 rows with page 1's 5.
        waitFor("page 1 again", () -> count(a) == 5);
        // the header stays for the frame's minimum loading time
        MainActivityTest.idle(1000);
        assertEquals(false, ptr.isRefreshing());
    }

    @Test
    public void gameAndStatusFiltersNarrowTheListAndAnEmptyOneLeavesPagingWorking() throws Exception {
        MainActivity a = launch(new Intent()).get();
        waitFor("first page", () -> count(a) == 5);
        filter(a, R.id.match_game, "星际指挥官");
        // The filters combine: a game, then a status within that game, then all games keeping the
        // status.
        waitFor("game 2", () -> count(a) == 3);
        assertEquals(List.of("星际指挥官杯", "星际邀请赛", "星际周赛"), rows(a));
        filter(a, R.id.match_status, "未开始");
        waitFor("game 2, not started", () -> count(a) == 1);
        assertEquals(List.of("星际指挥官杯"), rows(a));
        filter(a, R.id.match_game, "全部游戏");
        waitFor("all games, not started", () -> count(a) == 3);
        assertEquals(List.of("星际指挥官杯", "极速新人赛", "英雄对决高校赛"), rows(a));

        // (each answer is awaited: the list takes whichever answer comes last)
        filter(a, R.id.match_game, "极速赛车手");
        waitFor("game 3, not started", () -> count(a) == 1);
        filter(a, R.id.match_status, "已结束");
        // An empty result shows the empty view; the last scroll, which reaches page 2 again, shows
        // that paging still works once the filters are widened.
        waitFor("nothing found", () -> count(a) == 0 && a.findViewById(R.id.ll_empty_view).isShown());
        filter(a, R.id.match_status, "全部赛事");
        waitFor("game 3", () -> count(a) == 2);
        filter(a, R.id.match_game, "全部游戏");
        waitFor("all", () -> count(a) == 5);
        scrollToEnd((RecyclerView) a.findViewById(R.id.recycler_view));
        waitFor("second page", () -> count(a) == 8);
    }
}
