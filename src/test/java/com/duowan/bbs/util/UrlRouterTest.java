/*
 * Checks that UrlRouter.handleUrl recognises forum, thread, post, user and picture links, starts
 * the matching screen with its id extras and returns true, and returns false for anything else.
 * The route helper gives each URL a fresh host, asserts the URL is handled and returns the intent
 * it started. One test runs end to end: it logs in, opens a thread, posts a reply containing a
 * forum link, then taps the link as rendered in the list.
 */
package com.duowan.bbs.util;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.widget.EditText;

import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.bbs.activity.AttentionActivity;
import com.duowan.bbs.activity.ImageGalleryActivity;
import com.duowan.bbs.activity.ThreadActivity;
import com.duowan.bbs.activity.UserCenterActivity;
import com.duowan.bbs.util.bbcode.BBCodeSpans;
import com.duowan.bbs.util.bbcode.BBCodeView;
import com.duowan.login.Account;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class UrlRouterTest {
    /**
     * Set only by the end-to-end test, so closeScreen skips it when null.
     */
    private ActivityController<ThreadActivity> screen;
    private FragmentActivity host;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @After
    public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
    }

    private Intent route(String url) {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // An empty picture list means only the link form of the URL can make it handled.
        assertTrue(url, UrlRouter.handleUrl(host, new ArrayList<String>(), url));
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void aForumLinkInAReplyOpensThatForum() throws Exception {
        // bob replies in heidi's thread 16, which no other test reads post by post.
        Sessions.Session s = Sessions.open(2, 10002);
        // bob needs a session the server holds, or the reply would not be accepted.
        TestServers.freshLogin().saveAccount(new Account(2, "bob", AvatarUrls.buildAuthKey(s.auth, s.saltkey), 10002, ""));
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ThreadActivity.start(host, 16);
        screen = Robolectric.buildActivity(ThreadActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        ThreadActivity thread = screen.get();
        RecyclerView list = thread.findViewById(R.id.thread_recycler_view);
        // The thread loads from the server asynchronously, so the test waits until rows are laid
        // out.
        waitFor("thread", () -> list.getChildCount() > 0);
        int before = list.getAdapter().getItemCount();
        EditText input = thread.findViewById(R.id.et_comment);
        input.setText("反馈请去 http://forum.example/forum-2174-1.html 发帖");
        thread.findViewById(R.id.btn_comment).performClick();
        // The reply has arrived once the adapter holds one more item than before posting.
        waitFor("reply shown", () -> list.getAdapter().getItemCount() == before + 1);

        // Scrolling and idling the main looper for 100 ms lets the list lay out and bind the row
        // at that position, so its view holder exists.
        list.scrollToPosition(before - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        BBCodeView reply = list.findViewHolderForAdapterPosition(before - 1).itemView.findViewById(R.id.post_content);
        // The bare URL typed in the reply was rendered as exactly one link span.
        BBCodeSpans.UrlSpan[] links = ((Spanned) reply.getText()).getSpans(0, reply.length(), BBCodeSpans.UrlSpan.class);
        assertEquals(1, links.length);
        // Clicking the span starts AttentionActivity with fid 2174, taken from forum-2174-1.html.
        links[0].onClick(reply);
        Intent forum = shadowOf(thread).getNextStartedActivity();
        assertEquals(AttentionActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals(2174, forum.getIntExtra("com.duowan.bbs.FID", 0));
    }

    @Test
    public void eachLinkFormOpensItsScreen() {
        // forum-2670-3.html gives fid 2670 and ignores the page; the forumdisplay form reads fid
        // from its parameter.
        assertEquals(2670, route("http://a.example/forum-2670-3.html").getIntExtra("com.duowan.bbs.FID", 0));
        assertEquals(2669, route("http://a.example/forum.php?mod=forumdisplay&fid=2669&page=2").getIntExtra("com.duowan.bbs.FID", 0));
        assertEquals(ThreadActivity.class.getName(), route("http://a.example/thread-12-1-1.html").getComponent().getClassName());
        assertEquals(12, route("http://a.example/forum.php?mod=viewthread&tid=12&extra=x").getIntExtra("com.duowan.bbs.TID", 0));
        // a post link in either parameter order gives the thread and the post
        Intent post = route("http://a.example/forum.php?mod=redirect&goto=findpost&ptid=2&pid=29");
        assertEquals(2, post.getIntExtra("com.duowan.bbs.TID", 0));
        assertEquals(29, post.getIntExtra("com.duowan.bbs.PID", 0));
        post = route("http://a.example/forum.php?mod=redirect&goto=findpost&pid=29&ptid=2");
        assertEquals(2, post.getIntExtra("com.duowan.bbs.TID", 0));
        assertEquals(29, post.getIntExtra("com.duowan.bbs.PID", 0));
        // Both the space query and the space-uid-N.html form give UserCenterActivity with that
        // uid.
        Intent user = route("http://a.example/home.php?mod=space&uid=6&do=profile");
        assertEquals(UserCenterActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(6, user.getIntExtra("com.duowan.bbs.UID", 0));
        assertEquals(3, route("http://a.example/space-uid-3.html").getIntExtra("com.duowan.bbs.UID", 0));

        // a picture opens the gallery on it, among the post's pictures
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The picture list is passed to the gallery so the tapped picture is shown among the
        // post's others.
        ArrayList<String> pictures = new ArrayList<>(Arrays.asList("http://a.example/1.png", "http://a.example/2.jpg"));
        assertTrue(UrlRouter.handleUrl(host, pictures, "http://a.example/2.jpg"));
        Intent gallery = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("http://a.example/2.jpg", gallery.getStringExtra("com.duowan.bbs.URL"));

        // anything else is left to the caller (the web page)
        assertFalse(UrlRouter.handleUrl(host, pictures, "http://a.example/2.JPG"));
        assertFalse(UrlRouter.handleUrl(host, pictures, "http://a.example/forum.php?mod=guide"));
        // Neither unhandled call started anything.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }
}
