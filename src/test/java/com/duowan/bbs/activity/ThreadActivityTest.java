/*
 * Exercises the thread reading screen against the local test servers. Each test opens
 * ThreadActivity from a throwaway host through one of its static starters, then keeps the
 * controller in screen so teardown destroys it. Server replies arrive asynchronously, so tests
 * poll with waitFor, while advance moves the main looper's clock for scrolls, animations and
 * delayed work. Rows are reached by adapter position: row 0 and a trailing footer surround the
 * posts, so posts sit at 1 through the item count minus 2. logInAsGrace, picture, advance and
 * withText are package-visible because ThreadCommentActivityTest reuses them.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.bbs.adapter.ThreadPostAdapter;
import com.duowan.bbs.comm.GetFriendVar;
import com.duowan.bbs.comm.ImageItem;
import com.duowan.bbs.config.ApiConfig;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.util.bbcode.BBCodeSpans;
import com.duowan.bbs.util.bbcode.BBCodeView;
import com.duowan.login.Account;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class ThreadActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Holds the last opened thread screen; it stays null when a test never gets to open one, which
     * is why teardown checks it.
     */
    private ActivityController<ThreadActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** The thread screen listens on the app-wide event bus until it is gone. */
    @After
    public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
    }

    /** Logs in with a session the forum server holds: grace, whose posts and marks no other test reads. */
    static void logInAsGrace() throws Exception {
        // Sessions.open creates the server-side session. The same two numbers then go into the
        // saved Account, with an auth key built from the session's auth and saltkey, so the client
        // presents exactly the session the server holds.
        Sessions.Session s = Sessions.open(7, 10007);
        TestServers.freshLogin().saveAccount(new Account(7, "grace", AvatarUrls.buildAuthKey(s.auth, s.saltkey), 10007, ""));
    }

    /** A real picture file, as the picker hands it over. */
    static ImageItem picture(TemporaryFolder folder) throws Exception {
        File file = folder.newFile("shot.png");
        // A 40×30 RGB image written as PNG gives the reply a real, decodable picture file to
        // upload.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return new ImageItem(file.getAbsolutePath(), false);
    }

    static void advance(long ms) {
        // idleFor runs every main-looper task due within that span, so delayed posts, scrolls and
        // animations move forward by that much time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The thread screen as a caller starts it. */
    private ThreadActivity open(Consumer<FragmentActivity> start) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        start.accept(host);
        screen = Robolectric.buildActivity(ThreadActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        return screen.get();
    }

    private static ThreadPostAdapter adapter(RecyclerView list) {
        return (ThreadPostAdapter) list.getAdapter();
    }

    /** The posts shown (the list is hidden, and has no posts to count, until a page came). */
    private static int posts(RecyclerView list) {
        // Two adapter items are not posts: a loaded page of 10 posts gives 12 items and a count of
        // 10. Before the first page the list is hidden, and the result is 0.
        return list.isShown() ? list.getAdapter().getItemCount() - 2 : 0;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling and then advancing lays the row out; without that,
        // findViewHolderForAdapterPosition returns null for an off-screen position.
        list.scrollToPosition(position);
        advance(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The view under root showing exactly this text. */
    static View withText(View root, String text) {
        // A depth-first search that returns the first exact match in child order, or null when no
        // view shows the text; partial matches don't count.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Flings the list to a row and lets it settle, as a user's scroll does. */
    private static void scrollTo(RecyclerView list, int position) {
        list.smoothScrollToPosition(position);
        // 3000 ms lets the smooth scroll finish, so the list reaches its end or top and whatever
        // loading that triggers gets started.
        advance(3000);
    }

    @Test
    public void readsPagesOnJumpsToAPageAndPagesBack() throws Exception {
        TestServers.freshLogin();
        ThreadActivity a = open(host -> ThreadActivity.start(host, 2));
        RecyclerView list = a.findViewById(R.id.thread_recycler_view);
        waitFor("page 1", () -> posts(list) > 0);
        // Position 1 is the opening post, whose title and content are checked first.
        View header = row(list, 1);
        assertTrue(text(header, R.id.post_title).endsWith("年度总决赛八强预测，大家怎么看？"));
        assertEquals("八强名单已经出炉了，来说说你心目中的四强和冠军吧！", text(header, R.id.post_content));
        assertEquals("我觉得东部赛区的两支队伍都能进四强", text(row(list, 2), R.id.post_content));
        View commentView = a.findViewById(R.id.comment_view);
        // The page label reads as current page over total pages.
        assertEquals("1/3", text(commentView, R.id.tv_comment_page));

        // Scrolling to the last item, the footer, loads the next page; with 10 posts per page, two
        // pages make 20.
        scrollTo(list, list.getAdapter().getItemCount() - 1);
        waitFor("page 2", () -> posts(list) == 20);

        // the page label opens the page wheel: page 3, confirm
        commentView.findViewById(R.id.tv_comment_page).performClick();
        View pageView = commentView.findViewById(R.id.comment_page_view);
        assertEquals(View.VISIBLE, pageView.getVisibility());
        withText(pageView.findViewById(R.id.wheel_view), "3").performClick();
        pageView.findViewById(R.id.tv_confirm).performClick();
        // A jump replaces the list with page 3, the last page, which holds between 1 and 9 posts.
        waitFor("page 3", () -> posts(list) > 0 && posts(list) < 10);
        int onPage3 = posts(list);
        assertEquals("3/3", text(commentView, R.id.tv_comment_page));
        assertEquals(2, adapter(list).getItemViewType(1));

        // at the top the page before is put in front, without doubles
        scrollTo(list, 0);
        // Reaching the top puts page 2's ten posts in front, so the count becomes onPage3 + 10.
        waitFor("page 2 in front", () -> posts(list) == onPage3 + 10);
        Set<Integer> pids = new HashSet<>();
        // Distinct pids equal to the post count shows that no post was added twice.
        for (int i = 1; i <= posts(list); i++) pids.add(adapter(list).getPost(i).pid);
        assertEquals(posts(list), pids.size());
    }

    @Test
    public void aThreadThatIsGoneSaysSoAndCloses() throws Exception {
        TestServers.freshLogin();
        ThreadActivity a = open(host -> ThreadActivity.start(host, 99999));
        // A missing thread closes the screen after the server's error arrives, so finishing is
        // polled.
        waitFor("closed", a::isFinishing);
        assertEquals("抱歉，指定的主题不存在或已被删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesUnfavouritesAndLikesTheThread() throws Exception {
        logInAsGrace();
        ThreadActivity a = open(host -> ThreadActivity.start(host, 3));
        RecyclerView list = a.findViewById(R.id.thread_recycler_view);
        waitFor("thread", () -> posts(list) > 0);
        View collect = a.findViewById(R.id.thread_toolbar_collect);
        // The selected state is checked only after the confirming toast. Two taps leave the
        // favourite as it was at the start.
        assertFalse(collect.isSelected());
        collect.performClick();
        waitFor("favourited", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(collect.isSelected());
        collect.performClick();
        waitFor("unfavourited", () -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(collect.isSelected());

        // alice and bob liked it before
        TextView likes = row(list, 1).findViewById(R.id.post_likes);
        // Before this account likes, the label shows the word and not the count; afterwards it
        // shows 3, the two earlier likes plus this one.
        assertEquals("赞", likes.getText().toString());
        likes.performClick();
        // The row is looked up again on each poll because the holder may be rebound once the like
        // returns.
        waitFor("liked", () -> row(list, 1).findViewById(R.id.post_likes).isSelected());
        assertEquals("3", text(row(list, 1), R.id.post_likes));
    }

    @Test
    public void repliesWithAPictureAndAMention() throws Exception {
        logInAsGrace();
        ThreadActivity a = open(host -> ThreadActivity.start(host, 7));
        RecyclerView list = a.findViewById(R.id.thread_recycler_view);
        waitFor("thread", () -> posts(list) > 0);
        int before = posts(list);
        ShadowActivity thread = shadowOf(a);

        a.findViewById(R.id.fl_menu).performClick();
        // The menu tap shows the comment panel; 200 ms lets it appear before its buttons are
        // tapped.
        advance(200);
        a.findViewById(R.id.tv_comment_pic).performClick();
        a.findViewById(R.id.iv_add_pic).performClick();
        // The picker is only recorded as started, not run; its result is delivered by hand below
        // with the same selected_pic extra the picker returns.
        ShadowActivity.IntentForResult picker = thread.getNextStartedActivityForResult();
        assertEquals(SelectPicActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<ImageItem> pics = new ArrayList<>();
        pics.add(picture(folder));
        thread.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selected_pic", pics));
        // The badge counts attached pictures, one here.
        assertEquals("1", text(a.findViewById(R.id.comment_view), R.id.tv_comment_badge));

        a.findViewById(R.id.tv_comment_at).performClick();
        ShadowActivity.IntentForResult friends = thread.getNextStartedActivityForResult();
        assertEquals(SelectFriendActivity.class.getName(), friends.intent.getComponent().getClassName());
        GetFriendVar.FriendItem bob = new GetFriendVar.FriendItem();
        bob.uid = 2;
        bob.username = "bob";
        thread.receiveResult(friends.intent, Activity.RESULT_OK, new Intent().putExtra("selected_friend", bob));
        EditText input = a.findViewById(R.id.et_comment);
        // The text is appended after the mention the friend result inserted, so the sent reply
        // starts with the mention.
        input.append("门口集合");
        a.findViewById(R.id.btn_comment).performClick();

        waitFor("reply sent", () -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
        // a one-page thread shows the new reply at once
        waitFor("reply shown", () -> posts(list) == before + 1);
        // On a one-page thread the new reply is the last post row, at before + 1.
        BBCodeView content = row(list, before + 1).findViewById(R.id.post_content);
        assertTrue(content.getText().toString().startsWith("@bob 门口集合"));
        // The one attached picture shows up as one image URL in the rendered reply.
        assertEquals(1, content.getImageUrls().size());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void authorOnlyAndReverseOrderReloadFromPageOne() throws Exception {
        TestServers.freshLogin();
        ThreadActivity a = open(host -> ThreadActivity.start(host, 2));
        RecyclerView list = a.findViewById(R.id.thread_recycler_view);
        // Page 1 of thread 2 is a full page of 10 posts.
        waitFor("page 1", () -> posts(list) == 10);

        // alice wrote the opening post and five of the replies
        View author = a.findViewById(R.id.thread_toolbar_author);
        author.performClick();
        // Six posts: the opening post plus five replies, all with authorid 1, as the loop checks.
        waitFor("alice's posts", () -> posts(list) == 6);
        assertTrue(author.isSelected());
        for (int i = 1; i <= 6; i++) assertEquals(1, adapter(list).getPost(i).authorid);
        // All six fit on one page, so the label reads 1/1.
        assertEquals("1/1", text(a.findViewById(R.id.comment_view), R.id.tv_comment_page));

        a.findViewById(R.id.thread_toolbar_more).performClick();
        View menu = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("倒序阅读", text(menu, R.id.thread_popup_menu_reverse_read));
        menu.findViewById(R.id.thread_popup_menu_reverse_read).performClick();
        // The wait ends when position 2 holds the newest reply; position 1 still holds the opening
        // post, as its first flag of 1 shows.
        waitFor("newest first", () -> posts(list) == 6 && "比赛日见！".equals(adapter(list).getPost(2).message));
        assertEquals(1, adapter(list).getPost(1).first);
        // With six posts the footer is at position 7 and reports that everything is loaded.
        assertEquals("已全部加载", text(row(list, 7), R.id.post_footer_text));
    }

    @Test
    public void opensAtAPostAndAskingForMoreOnTheLastPageAddsNoDoubles() throws Exception {
        TestServers.freshLogin();
        // pid 29: the 25th post of thread 2 in the seed, on its third page
        ThreadActivity a = open(host -> ThreadActivity.startWithPost(host, 2, 29));
        RecyclerView list = a.findViewById(R.id.thread_recycler_view);
        waitFor("page 3", () -> posts(list) > 0);
        // The extra second lets the list finish scrolling to the requested post.
        advance(1000);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // The first visible row is the post the screen was opened at.
        assertEquals(29, adapter(list).getPost(layout.findFirstVisibleItemPosition()).pid);
        assertEquals("3/3", text(a.findViewById(R.id.comment_view), R.id.tv_comment_page));
        int shown = posts(list);

        // "no more" asks for the last page again (as a plain page, not the jump to the post): its
        // posts are there already, and the list stays at its end
        View footer = row(list, shown + 1);
        assertEquals("没有更多了", text(footer, R.id.post_footer_text));
        footer.performClick();
        // Tapping the footer clears its text while the request is in flight.
        assertEquals("", text(row(list, shown + 1), R.id.post_footer_text));
        advance(1000);
        // The footer is looked up again on each poll because its holder can change as the page
        // reloads.
        waitFor("page 3 again", () -> {
            RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
            return last != null && "没有更多了".equals(text(last.itemView, R.id.post_footer_text));
        });
        // An unchanged count shows that the reloaded last page added no duplicate posts.
        assertEquals(shown, posts(list));
    }

    @Test
    public void opensThePictureCopiesAReplyReportsItAndSharesTheLink() throws Exception {
        logInAsGrace();
        ThreadActivity a = open(host -> ThreadActivity.start(host, 9));
        RecyclerView list = a.findViewById(R.id.thread_recycler_view);
        waitFor("thread", () -> posts(list) > 0);

        // a tap on the picture in the opening post opens the gallery at it
        BBCodeView content = row(list, 1).findViewById(R.id.post_content);
        Spanned spanned = (Spanned) content.getText();
        // The first UrlSpan in the opening post is the picture link whose click is simulated.
        BBCodeSpans.UrlSpan picture = spanned.getSpans(0, spanned.length(), BBCodeSpans.UrlSpan.class)[0];
        picture.onClick(content);
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(picture.getUrl(), gallery.getStringExtra("com.duowan.bbs.URL"));
        // The gallery receives both the tapped URL and the post's full image list, so it can page
        // through the images.
        assertEquals(content.getImageUrls(), gallery.getStringArrayListExtra("com.duowan.bbs.URL_LIST"));

        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // A long press opens a popup with a copy action; row 2 is the first reply.
        row(list, 2).findViewById(R.id.post_content).performLongClick();
        withText(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), "复制").performClick();
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已经用上了，手感不错", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(list, 2).findViewById(R.id.post_button_more).performClick();
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.report).performClick();
        // The advance lets the report dialog's fragment transaction run before the dialog is
        // looked up by its tag.
        advance(100);
        ReportPopupMenu report = (ReportPopupMenu) a.getSupportFragmentManager().findFragmentByTag("report_dialog");
        ((EditText) report.getView().findViewById(R.id.et_report)).setText("刷屏");
        report.getView().findViewById(R.id.btn_report).performClick();
        waitFor("reported", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));

        a.findViewById(R.id.thread_toolbar_more).performClick();
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.thread_popup_menu_share).performClick();
        Activity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        withText(share.getWindow().getDecorView(), "复制链接").performClick();
        // The copied link is the share URL format filled in with this thread's id, 9.
        assertEquals(String.format(ApiConfig.THREAD_SHARE_URL, 9), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
