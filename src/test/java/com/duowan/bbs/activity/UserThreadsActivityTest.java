/*
 * Robolectric tests of the screen that lists a user's threads and replies in two fragment tabs,
 * tagged "userThreadsFragment" and "userRepliesFragment". Before each test, freshLogin is called.
 * open() starts the screen through UserThreadsActivity.start from a throwaway host, so the intent
 * matches real use, and keeps the controller for teardown. drag imitates a finger drag; the paging
 * test uses it to reach the end of the replies and then checks that a login reloads from the first
 * page.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.comm.GetUserRepliesVar;
import com.duowan.bbs.comm.GetUserThreadsVar;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserThreadsActivityTest {
    private ActivityController<UserThreadsActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @Before
    public void loggedOut() throws Exception {
        // Runs before every test, so a login from an earlier test does not carry over; the paging
        // test logs in later on purpose to trigger a reload.
        TestServers.freshLogin();
    }

    /** The lists listen on the app-wide event bus until their screen is gone. */
    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
    }

    /** Opens a user's threads the way the user centre does. */
    private UserThreadsActivity open(int uid) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UserThreadsActivity.start(host, uid);
        // The screen is built with the captured intent, so it reads the uid extra that start put
        // there.
        screen = Robolectric.buildActivity(UserThreadsActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        return screen.get();
    }

    /** The list of the tab that is shown (both tabs' lists stay in the view tree). */
    private static RecyclerView shownList(UserThreadsActivity a, String tag) {
        // Idling first lets pending fragment transactions finish, so findFragmentByTag finds the
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // Both tabs' lists share the recycler_view id, so the list is taken from the tagged
        // fragment's own view; a lookup on the activity could return the other tab's list.
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.recycler_view);
    }

    /**
     * A slow drag of the list's content by dy (up for a positive dy): the first move starts the
     * drag, the second scrolls, and the list is idle again when the finger lifts.
     */
    static void drag(View list, int dy) {
        // All events share down time t, and the moves are a second or more apart, which keeps the
        // drag slow.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // For dy 20000 the finger goes down at y 200, moves to 150 here and then to -19800, and
        // lifts there; signum keeps this first 50-pixel step in the drag's direction for either
        // sign of dy.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, 200 - Integer.signum(dy) * 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 100, 200 - dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, 100, 200 - dy, 0));
    }

    @Test
    public void anotherUsersThreadsAndRepliesOpenTheirThreads() throws Exception {
        // Uid 6 is another user, so the title uses the ta_threads string.
        UserThreadsActivity a = open(6);
        assertEquals(a.getString(R.string.ta_threads), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView threads = shownList(a, "userThreadsFragment");
        BaseListAdapter<?> threadItems = (BaseListAdapter<?>) threads.getAdapter();
        // Both the data and a laid-out row are awaited, because the click below needs a row view.
        waitFor("threads", () -> threadItems.getDataCount() > 0 && threads.getChildCount() > 0);
        // frank's threads, the newest first; the seed gives him two
        GetUserThreadsVar.ThreadItem newest = (GetUserThreadsVar.ThreadItem) threadItems.getItem(0);
        assertEquals(6, newest.authorid);
        // The row title must end with the item's subject; a prefix may come before it.
        assertTrue(((TextView) threads.getChildAt(0).findViewById(R.id.post_title)).getText().toString().endsWith(newest.subject));
        threads.getChildAt(0).performClick();
        Intent thread = shadowOf(a).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), thread.getComponent().getClassName());
        // The thread screen is opened with the item's tid.
        assertEquals(newest.tid, thread.getIntExtra("com.duowan.bbs.TID", 0));

        // Selecting the replies tab hides the threads fragment rather than removing it.
        a.findViewById(R.id.fl_replies_tab).performClick();
        assertTrue(a.findViewById(R.id.fl_replies_tab).isSelected());
        RecyclerView replies = shownList(a, "userRepliesFragment");
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("userThreadsFragment").isHidden());
        BaseListAdapter<?> replyItems = (BaseListAdapter<?>) replies.getAdapter();
        // As with threads, the wait covers both data and a laid-out row.
        waitFor("replies", () -> replyItems.getDataCount() > 0 && replies.getChildCount() > 0);
        GetUserRepliesVar.UserReplyItem reply = (GetUserRepliesVar.UserReplyItem) replyItems.getItem(0);
        assertEquals("frank", ((TextView) replies.getChildAt(0).findViewById(R.id.tv_nickname)).getText().toString());
        assertTrue(((TextView) replies.getChildAt(0).findViewById(R.id.tv_thread)).getText().toString().contains(reply.subject));
        replies.getChildAt(0).performClick();
        Intent post = shadowOf(a).getNextStartedActivity();
        assertEquals(reply.tid, post.getIntExtra("com.duowan.bbs.TID", 0));
        // A reply opens its thread at the post, so both the TID and PID extras are checked.
        assertEquals(reply.pid, post.getIntExtra("com.duowan.bbs.PID", 0));

        // made again, as on rotation, the screen keeps the replies tab and shows it alone
        screen.recreate();
        // After recreate, the replies tab is still selected and the threads fragment still hidden.
        assertTrue(screen.get().findViewById(R.id.fl_replies_tab).isSelected());
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("userThreadsFragment").isHidden());
    }

    /** Lists page by page number: the next page is asked for at the end and added below. */
    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // User 1 has more replies than one page, and the first page is expected to hold exactly 10
        // items.
        UserThreadsActivity a = open(1);
        a.findViewById(R.id.fl_replies_tab).performClick();
        RecyclerView replies = shownList(a, "userRepliesFragment");
        BaseListAdapter<?> adapter = (BaseListAdapter<?>) replies.getAdapter();
        waitFor("first page", () -> adapter.getDataCount() == 10);
        Object first = adapter.getItem(0);

        // Dragging far past the content reaches the end of the list, which asks for the next page.
        drag(replies, 20000);
        waitFor("second page", () -> adapter.getDataCount() > 10);
        // The first item is unchanged, so the new page was added below and did not replace the
        // list.
        assertEquals(first, adapter.getItem(0));
        int tid = ((GetUserRepliesVar.UserReplyItem) adapter.getItem(10)).tid;
        // The first item of the new page belongs to a thread that none of the first 10 replies
        // belong to.
        for (int i = 0; i < 10; i++) assertTrue(((GetUserRepliesVar.UserReplyItem) adapter.getItem(i)).tid != tid);

        // a login then reloads the list from its first page
        UserCenterActivityTest.logIn(2, 10002, "bob");
        // After the login the count drops back to exactly 10, one page.
        waitFor("first page again", () -> adapter.getDataCount() == 10);
        // The first item after the reload is the same post as before, compared by pid because the
        // reload creates new objects.
        assertEquals(((GetUserRepliesVar.UserReplyItem) first).pid, ((GetUserRepliesVar.UserReplyItem) adapter.getItem(0)).pid);
    }
}
