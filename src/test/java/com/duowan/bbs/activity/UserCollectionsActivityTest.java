/*
 * Robolectric tests of the favourites list of a logged-in user. Each test builds the screen
 * through an ActivityController held in a field so that @After can take it down. Favourites are
 * added through ForumApi, as the thread screen would add them, and removed through a row's
 * long-press popup. The tests then poll the adapter's data count. The second test checks that a
 * refresh answered with a login request stops the refresh spinner.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.request.ForumApi;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class UserCollectionsActivityTest {
    private ActivityController<UserCollectionsActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** The list listens on the app-wide event bus until its screen is gone. */
    @After
    public void closeScreen() {
        // The lifecycle is driven in Android's order, pause then stop then destroy.
        screen.pause().stop().destroy();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers pass only positions on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_title)).getText().toString();
    }

    /** Long-press a row, then confirm "cancel favour" in the popup. */
    private void remove(RecyclerView list, int position) {
        row(list, position).performLongClick();
        // The latest popup is the one the long-press just opened; its label is checked so the
        // click below cannot press a different action.
        View popup = shadowOf(screen.get().getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(screen.get().getString(R.string.cancel_favour), ((TextView) popup.findViewById(R.id.tv_text)).getText().toString());
        popup.findViewById(R.id.tv_text).performClick();
    }

    @Test
    public void favouritesAreListedOpenedAndRemovedDownToTheEmptyView() throws Exception {
        UserCenterActivityTest.logIn(8, 10008, "heidi");
        screen = Robolectric.buildActivity(UserCollectionsActivity.class).setup();
        UserCollectionsActivity a = screen.get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        BaseListAdapter<?> adapter = (BaseListAdapter<?>) list.getAdapter();
        // User 8 has no favourites at the start, so the empty view appears once the first load
        // ends.
        waitFor("empty list", () -> a.findViewById(R.id.ll_empty_view).isShown());

        // favourites added on the thread screen reload the list, the newest first
        ForumApi.favorThread(14, true);
        // Each add is awaited before the next, so the order of the two adds is the order the
        // server records.
        waitFor("one", () -> adapter.getDataCount() == 1);
        ForumApi.favorThread(16, true);
        waitFor("two", () -> adapter.getDataCount() == 2);
        // The favourite added second (thread 16) sits at position 0, and the first (thread 14) at
        // position 1.
        assertEquals("新人报到，请多关照", title(list, 0));
        assertEquals("最近有什么好玩的手游推荐", title(list, 1));
        assertEquals("heidi", ((TextView) row(list, 0).findViewById(R.id.tv_nickname)).getText().toString());

        row(list, 1).performClick();
        Intent thread = shadowOf(a).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), thread.getComponent().getClassName());
        // Row 1 holds thread 14, so its TID extra is 14.
        assertEquals(14, thread.getIntExtra("com.duowan.bbs.TID", 0));

        // Removing row 0 (thread 16) leaves thread 14's title at the top.
        remove(list, 0);
        waitFor("removed", () -> adapter.getDataCount() == 1);
        assertEquals("最近有什么好玩的手游推荐", title(list, 0));
        remove(list, 0);
        waitFor("all removed", () -> adapter.getDataCount() == 0);
        // After the last removal the list falls back to the empty view.
        assertTrue(a.findViewById(R.id.ll_empty_view).isShown());
    }

    @Test
    public void pullToRefreshAnsweredWithLoginFirstStopsItsSpinner() throws Exception {
        // The session is kept so it can be closed once the list is showing.
        Sessions.Session session = UserCenterActivityTest.logIn(8, 10008, "heidi");
        screen = Robolectric.buildActivity(UserCollectionsActivity.class).setup();
        SwipeRefreshLayout refresh = screen.get().findViewById(R.id.refresh_layout);
        // The refresh layout being shown marks the first load as finished, before the session goes
        // away.
        waitFor("list", refresh::isShown);
        // With the session closed, the refresh request is answered with a login request rather
        // than data.
        Sessions.close(session);
        // a pull: the spinner shows, then the layout calls its listener (whose call at the end of the
        // spinner's animation Robolectric does not make)
        refresh.setRefreshing(true);
        // The listener is read from the private field mListener by reflection; if the support
        // library renames that field, this lookup throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor("login asked", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        // The spinner must already be off once the login screen has been started.
        assertFalse(refresh.isRefreshing());
    }
}
