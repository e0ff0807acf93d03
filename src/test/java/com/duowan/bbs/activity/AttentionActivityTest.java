/*
 * Tests the forum home AttentionActivity against the stub forum server. open() launches it as the
 * app does, from a plain host activity. Waits go through TestServers.waitFor, and withText finds
 * views by their text inside lists and popups. The tests cover the digest filter, following a
 * forum and the forum square, paging on scroll, and the error view for a forum the server lacks.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.bbs.adapter.ThreadListAdapter;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.login.Account;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class AttentionActivityTest {
    private ActivityController<AttentionActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** The forum home listens on the app-wide event bus until its screen is gone. */
    @After
    public void closeScreen() {
        // Runs after every test, failed or not, so no earlier screen is left receiving those
        // events while a later test runs.
        screen.pause().stop().destroy();
    }

    /** Opens forum fid as the app does, through AttentionActivity.start. */
    private AttentionActivity open(int fid) {
        // AttentionActivity.start needs an activity to start from. The intent it sends, carrying
        // fid, then builds the screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AttentionActivity.start(host, fid);
        screen = Robolectric.buildActivity(AttentionActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        return screen.get();
    }

    /** The first view under root showing the text. */
    private static View withText(View root, String text) {
        // Depth first in child order, so with a repeated text the earliest view in the tree wins.
        // null means no view shows the text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void digestFilterListsOnlyTheForumsDigestThreads() throws Exception {
        AttentionActivity forum = open(2668);
        RecyclerView list = forum.findViewById(R.id.attention_recycler_view);
        ThreadListAdapter threads = (ThreadListAdapter) list.getAdapter();
        TextView title = forum.findViewById(R.id.attention_title);
        // More than one item is taken as the first threads having arrived.
        waitFor("threads", () -> threads.getItemCount() > 1);
        assertEquals("电竞综合 ▼", title.getText().toString());

        forum.findViewById(R.id.attention_filter_more).performClick();
        View popup = shadowOf(forum.getApplication()).getLatestPopupWindow().getContentView();
        withText(popup, forum.getString(R.string.attention_filter_digest)).performClick();
        // Four items, of which the first three are checked as threads. Their tids are compared as
        // a set, so the order does not matter.
        waitFor("digest threads", () -> threads.getItemCount() == 4);
        assertEquals(new HashSet<>(Arrays.asList(1, 3, 8)),
                new HashSet<>(Arrays.asList(threads.getThread(0).tid, threads.getThread(1).tid, threads.getThread(2).tid)));
        // The filter button stays selected while a filter is applied.
        assertTrue(forum.findViewById(R.id.attention_filter_more).isSelected());

        // Clicking a row must open ThreadActivity.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent thread = shadowOf(forum).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), thread.getComponent().getClassName());
    }

    @Test
    public void aFollowedForumIsMarkedInTheSquareWhichOpensForums() throws Exception {
        // heidi follows no forum; she follows 新手报到 (2176) from its home.
        Sessions.Session s = Sessions.open(8, 10008);
        // Forum user 8 and games user 10008 share one stub session. This user follows no forum
        // before the test.
        TestServers.freshLogin().saveAccount(new Account(8, "heidi", AvatarUrls.buildAuthKey(s.auth, s.saltkey), 10008, ""));
        AttentionActivity forum = open(2176);
        TextView follow = forum.findViewById(R.id.attention_follow);
        // The title is matched by prefix, because it can carry more text after the name.
        waitFor("forum", () -> ((TextView) forum.findViewById(R.id.attention_title)).getText().toString().startsWith("新手报到"));
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        // The follow button changes its label once the follow has gone through.
        waitFor("followed", () -> follow.getText().toString().equals("已关注"));

        forum.findViewById(R.id.attention_square).performClick();
        View square = forum.findViewById(R.id.attention_square_container);
        // In the square, each forum name sits in a row whose parent also holds the followed mark.
        // The mark must turn visible for the forum just followed and stay gone for a forum not
        // followed.
        waitFor("followed mark", () -> withText(square, "新手报到") != null
                && ((View) withText(square, "新手报到").getParent()).findViewById(R.id.square_item_attended).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ((View) withText(square, "电竞综合").getParent()).findViewById(R.id.square_item_attended).getVisibility());
        // Opening the square hides the thread list page.
        assertEquals(View.GONE, forum.findViewById(R.id.attention_list_page).getVisibility());

        ((View) withText(square, "意见反馈").getParent()).performClick();
        Intent next = shadowOf(forum).getNextStartedActivity();
        assertEquals(AttentionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2174, next.getIntExtra("com.duowan.bbs.FID", 0));
    }

    @Test
    public void scrollingToTheEndAddsTheNextPage() throws Exception {
        AttentionActivity forum = open(2668);
        RecyclerView list = forum.findViewById(R.id.attention_recycler_view);
        ThreadListAdapter threads = (ThreadListAdapter) list.getAdapter();
        // The first page fills 11 items. Scrolling to position 10, the last of them, must load the
        // next page.
        waitFor("first page", () -> threads.getItemCount() == 11);
        int first = threads.getThread(0).tid;
        list.scrollToPosition(10);
        waitFor("second page", () -> threads.getItemCount() > 11);
        // An unchanged first thread shows the page was appended. The tids of all items but the
        // last must also be distinct, so no thread came twice.
        assertEquals(first, threads.getThread(0).tid);
        HashSet<Integer> tids = new HashSet<>();
        for (int i = 0; i < threads.getItemCount() - 1; i++) tids.add(threads.getThread(i).tid);
        assertEquals(threads.getItemCount() - 1, tids.size());
    }

    @Test
    public void aForumThatIsGoneShowsTheErrorViewAndRetries() throws Exception {
        // 9999 is a fid the stub forum does not have, so loading ends in the error view.
        AttentionActivity forum = open(9999);
        View error = forum.findViewById(R.id.ll_error_view);
        waitFor("error", () -> error.getVisibility() == View.VISIBLE);
        error.performClick();
        // A click on the error view shows the loading view at once, and the repeated load fails
        // the same way.
        assertEquals(View.VISIBLE, forum.findViewById(R.id.ll_loading_view).getVisibility());
        waitFor("error again", () -> error.getVisibility() == View.VISIBLE);
    }
}
