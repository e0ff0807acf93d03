/*
 * Tests the comment screen of a single reply, reached as a user reaches it. The test account opens
 * thread 6 and taps the comment button on the reply at position 2, and ThreadCommentActivity is
 * built from the intent that tap started. Both the thread and comment controllers are kept so
 * teardown destroys them; open replaces screen when a test recreates the comment screen. In the
 * comment list, position 0 is the reply itself, comments follow newest first, and the footer comes
 * last. The tests cover reading, sending and liking, plus drafts kept per target across
 * recreation.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static com.duowan.bbs.activity.ThreadActivityTest.advance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.TestServers;
import com.duowan.bbs.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThreadCommentActivityTest {
    /**
     * Set by commentsOfFranksReply, which every test calls before opening the comment screen.
     */
    private ActivityController<ThreadActivity> thread;
    private ActivityController<ThreadCommentActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @After
    public void closeScreens() {
        if (screen != null) screen.pause().stop().destroy();
        thread.pause().stop().destroy();
    }

    /** The intent the comment button of frank's reply (2nd floor of thread 6) opens. */
    private Intent commentsOfFranksReply() throws Exception {
        ThreadActivityTest.logInAsGrace();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ThreadActivity.start(host, 6);
        thread = Robolectric.buildActivity(ThreadActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        RecyclerView posts = thread.get().findViewById(R.id.thread_recycler_view);
        // More than two items means at least one post beyond the list's two extra rows.
        waitFor("thread", () -> posts.isShown() && posts.getAdapter().getItemCount() > 2);
        advance(100);
        // Position 2 is the first reply, the 2nd floor.
        posts.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.post_button_comment).performClick();
        return shadowOf(thread.get()).getNextStartedActivity();
    }

    private ThreadCommentActivity open(Intent intent) throws Exception {
        screen = Robolectric.buildActivity(ThreadCommentActivity.class, intent).setup();
        RecyclerView list = screen.get().findViewById(R.id.thread_comment_recycler_view);
        // the post, its comments newest first, the footer
        waitFor("comments", () -> list.getAdapter().getItemCount() >= 4);
        // The extra time lets the rows lay out before tests look up holders.
        advance(200);
        return screen.get();
    }

    private static String comment(ThreadCommentActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.thread_comment_recycler_view);
        // Scrolling before the lookup lays the row out; an off-screen position would otherwise
        // have no holder.
        list.scrollToPosition(position);
        advance(100);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.thread_comment_item_text)).getText().toString();
    }

    /**
     * This does no scrolling, so callers first call comment for the same position to lay the row
     * out, as the draft test does.
     */
    private static View commentRow(ThreadCommentActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.thread_comment_recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thread_comment_item_text);
    }

    @Test
    public void readsWritesACommentOnAReplyAndLikesIt() throws Exception {
        ThreadCommentActivity a = open(commentsOfFranksReply());
        assertEquals("2楼", ((TextView) a.findViewById(R.id.thread_comment_toolbar_title)).getText().toString());
        int count = ((RecyclerView) a.findViewById(R.id.thread_comment_recycler_view)).getAdapter().getItemCount();
        // count - 2 is the row just above the footer, the oldest comment.
        assertTrue(comment(a, count - 2).endsWith("谢谢大佬"));
        EditText input = a.findViewById(R.id.et_comment);
        assertEquals("2楼#frank:", input.getHint().toString());

        input.setText("专精两个英雄，学到了");
        a.findViewById(R.id.btn_comment).performClick();
        waitFor("comment sent", () -> "点评成功".equals(ShadowToast.getTextOfLatestToast()));
        // The new comment appears at position 1, the newest, prefixed with the poster's name.
        assertEquals("grace: 专精两个英雄，学到了", comment(a, 1));
        // The comment box is hidden after a successful send.
        assertEquals(View.GONE, a.findViewById(R.id.ll_comment_box).getVisibility());

        // carol and alice liked the reply before
        RecyclerView list = a.findViewById(R.id.thread_comment_recycler_view);
        list.scrollToPosition(0);
        advance(100);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_button_like).performClick();
        waitFor("liked", () -> {
            RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
            return header != null && header.itemView.findViewById(R.id.post_button_like).isSelected();
        });
        // 3 is the two earlier likes plus this one.
        assertEquals("3", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_button_like)).getText().toString());
    }

    @Test
    public void keepsADraftPerTargetAndAnswersAComment() throws Exception {
        Intent intent = commentsOfFranksReply();
        ThreadCommentActivity a = open(intent);
        EditText input = a.findViewById(R.id.et_comment);
        input.setText("给楼层的草稿");

        // carol's comment "谢谢大佬" is the oldest, the last before the footer
        int carol = ((RecyclerView) a.findViewById(R.id.thread_comment_recycler_view)).getAdapter().getItemCount() - 2;
        comment(a, carol);
        // Tapping a comment makes it the target: the hint names its author and the input empties,
        // since that target has no draft yet.
        commentRow(a, carol).performClick();
        assertEquals("点评#carol:", input.getHint().toString());
        assertEquals("", input.getText().toString());
        input.setText("给carol的草稿");

        ((RecyclerView) a.findViewById(R.id.thread_comment_recycler_view)).scrollToPosition(0);
        advance(100);
        // The reply's own comment button switches the target back and brings back its draft.
        a.findViewById(R.id.post_button_comment).performClick();
        assertEquals("给楼层的草稿", input.getText().toString());

        // the drafts outlive the screen
        screen.pause().stop().destroy();
        a = open(intent);
        input = a.findViewById(R.id.et_comment);
        assertEquals("给楼层的草稿", input.getText().toString());

        comment(a, carol);
        commentRow(a, carol).performClick();
        assertEquals("给carol的草稿", input.getText().toString());
        a.findViewById(R.id.btn_comment).performClick();
        waitFor("answer sent", () -> "点评成功".equals(ShadowToast.getTextOfLatestToast()));
        // carol started the thread: her name carries the author badge
        assertEquals("grace 回复 carol \uFFFC : 给carol的草稿", comment(a, 1));
    }
}
