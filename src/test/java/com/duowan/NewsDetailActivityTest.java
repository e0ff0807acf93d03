/*
 * Exercises the article screen end to end against the test servers. The screen is opened through
 * NewsDetailActivity.start from a plain host activity. Its single list holds the article body, the
 * recommendations, then the hot and newest comments, and the tests read it, use the bottom bar,
 * post, reply and vote while logged in, hit the login redirect while logged out, page through
 * comments, and reach the error view for an unknown article. Every screen opened here is recorded
 * in OPENED and destroyed after each test. Row texts are gathered by walking visible views, so
 * assertions check what is on screen rather than adapter data.
 */
package com.duowan;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.api.comm.NewsModel;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.dwegame.R;
import com.duowan.login.Account;
import com.duowan.login.LoginActivity;
import com.duowan.view.NewsItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {
    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** The screens a test opened: destroyed after it, so their fragments leave the EventBus. */
    static final List<ActivityController<?>> OPENED = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServers.freshLogin();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * Destroys the screens in the order they were opened, then empties the static list so the next
     * test starts with none tracked.
     */
    static void closeAll() {
        for (ActivityController<?> c : OPENED) c.pause().stop().destroy();
        OPENED.clear();
    }

    /** Logs bob in with a real forum session (its cookies reach both servers). */
    static void loginBob() throws Exception {
        // Opens a session for user 2 with id 10002, then replaces the account freshLogin left with
        // one whose auth key is built from that session's auth and saltkey.
        Sessions.Session session = Sessions.open(2, 10002);
        TestServers.freshLogin().saveAccount(new Account(2, "bob", AvatarUrls.buildAuthKey(session.auth, session.saltkey), 10002, ""));
    }

    /** Opens the article the way the app does (NewsDetailActivity.start from a screen). */
    static NewsDetailActivity start(String channelId, String articleId) {
        // A throwaway host is needed because start only launches an intent from an activity. The
        // test reads that intent back and builds the real screen from it, so the extras are
        // exactly the ones the app sets.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NewsDetailActivity.start(host, channelId, articleId);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return setup(Robolectric.buildActivity(NewsDetailActivity.class, intent));
    }

    static <T extends Activity> T setup(ActivityController<T> controller) {
        // Recorded before setup, so the screen is still destroyed by closeAll if setup throws.
        OPENED.add(controller);
        return controller.setup().get();
    }

    /** Opens the article and waits for its first comment page. */
    static NewsDetailActivity open(String channelId, String articleId) throws Exception {
        NewsDetailActivity a = start(channelId, articleId);
        // A non-null sessionId on the comment fragment is the sign that the first comment page has
        // loaded.
        waitFor("comments of " + articleId, () -> fragment(a).sessionId != null);
        return a;
    }

    static CommentListFragment fragment(NewsDetailActivity a) {
        // The comment list is the fragment in fragment_container; the cast fails if some other
        // fragment is placed there.
        return (CommentListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The row at a list position, scrolled into view. */
    static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Scrolling first lets the list create a holder for an off-screen position, because
        // findViewHolderForAdapterPosition returns null until the row is laid out.
        list.scrollToPosition(position);
        try {
            waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        } catch (InterruptedException e) {
            // Wrapping the checked InterruptedException lets row be called inside waitFor lambdas
            // and from helpers that declare no exceptions.
            throw new AssertionError(e);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The visible texts under a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE adds nothing, and neither do its children, so a GONE reply
        // container yields an empty list.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // The walk is depth-first in child order, so list order follows layout order and tests
            // can compare positions with indexOf.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the comment box by tapping a comment (or the bar's write button) and sends the text. */
    static void send(NewsDetailActivity a, View tapped, String text) throws Exception {
        // Clears earlier toasts so the wait below can't be met by the toast from a previous send.
        ShadowToast.reset();
        tapped.performClick();
        // The tap must swap the footer bar for the comment box; these checks fail if the tap led
        // to the login screen instead.
        assertEquals(View.VISIBLE, a.findViewById(R.id.comment_box_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.news_comment_footer_fl).getVisibility());
        ((EditText) a.findViewById(R.id.comment_box_edit)).setText(text);
        a.findViewById(R.id.comment_box_send).performClick();
        // The post counts as done only when this exact toast text appears.
        waitFor("sent " + text, () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void articleShowsBodyRecommendationsAndCommentsAndItsBarWorks() throws Exception {
        NewsDetailActivity a = open("hero", "2001");
        List<String> info = texts(row(a, 0));
        // Row 0 is the article header and body, holding the title, the author and a phrase from
        // the text.
        assertTrue(info.toString(), info.contains("春季联赛决赛回顾：红狐战队夺冠") && info.contains("小编阿蓝"));
        assertTrue(info.toString(), info.toString().contains("红狐战队开局不利"));
        assertTrue(texts(row(a, 1)).contains("城市赛开战在即，八支队伍备战"));
        assertTrue(texts(row(a, 2)).contains("星际指挥官杯赛程公布"));
        // hot comments first (most votes), then the newest
        List<String> hot = texts(row(a, 3));
        // Rows 1 and 2 are the two recommendations, so comments start at row 3. The hot header is
        // on row 3 and the newest header on row 6, which leaves rows 3 to 5 for three hot
        // comments.
        assertTrue(hot.toString(), hot.contains("最热评论") && hot.contains("红狐太强了，决赛第四局的团战精彩！"));
        List<String> newest = texts(row(a, 6));
        assertTrue(newest.toString(), newest.contains("最新评论") && newest.contains("红狐的指挥是谁？"));
        // The footer counter shows the article's comment total, and at least 13 are seeded.
        assertTrue(Integer.parseInt(text(a, R.id.news_comment_total)) >= 13);

        // Clicking a recommendation starts another article screen with that article's id and game
        // id as extras.
        row(a, 1).findViewById(R.id.news_item_view).performClick();
        Intent recommended = shadowOf(a).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), recommended.getComponent().getClassName());
        assertEquals("2002", recommended.getStringExtra("id"));
        assertEquals("hero", recommended.getStringExtra("game_id"));
        // the row bound again to an article with no show type opens that article
        NewsModel plain = new NewsModel();
        plain.channelId = "hero";
        plain.id = "2003";
        NewsItemView recommendation = row(a, 1).findViewById(R.id.news_item_view);
        // The same row is bound again to a NewsModel that sets only channelId and id, with no show
        // type; clicking it must still open article 2003.
        recommendation.setData(a, plain, false);
        recommendation.performClick();
        assertEquals("2003", shadowOf(a).getNextStartedActivity().getStringExtra("id"));

        a.findViewById(R.id.news_comment_total).performClick();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Tapping the counter scrolls the list until position 3, the first comment row, is the
        // first visible item.
        waitFor("scrolled to the comments", () -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 3);

        a.findViewById(R.id.news_comment_share).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(com.duowan.share.ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("春季联赛决赛回顾：红狐战队夺冠", share.getStringExtra("title"));
        assertTrue(share.getStringExtra("url").endsWith("/news/2001.html"));

        a.findViewById(R.id.news_comment_back).performClick();
        // The back button in the bar finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void loggedInUserPostsACommentWhereCommentsBeginAndVotesIt() throws Exception {
        loginBob();
        NewsDetailActivity a = open("star", "2003");
        int total = Integer.parseInt(text(a, R.id.news_comment_total));
        send(a, a.findViewById(R.id.news_comment_edit), "小组赛有直播吗？");

        // the article and its 2 recommendations stay on top; the comment is the first one after them
        assertEquals(3, fragment(a).getDataOffset());
        // The new comment sits at the data offset, which is 3 here, ahead of the older comments.
        View comment = row(a, 3);
        assertTrue(texts(comment).toString(), texts(comment).contains("小组赛有直播吗？") && texts(comment).contains("bob"));
        // Posting raises the counter by exactly one, hides the comment box and brings the bar
        // back.
        assertEquals(String.valueOf(total + 1), text(a, R.id.news_comment_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.news_comment_footer_fl).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.comment_box_layout).getVisibility());

        // The first vote sets the count to 1 and selects the vote view. The row is fetched again
        // inside the wait because the list may rebind it after the vote.
        comment.findViewById(R.id.news_comment_zan_num).performClick();
        waitFor("voted", () -> {
            TextView votes = row(a, 3).findViewById(R.id.news_comment_zan_num);
            return votes.getText().toString().equals("1") && votes.isSelected();
        });
        // a second vote is refused and changes nothing
        row(a, 3).findViewById(R.id.news_comment_zan_num).performClick();
        // The second click is refused with this toast, and the count stays at 1.
        waitFor("refused", () -> "你已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", ((TextView) row(a, 3).findViewById(R.id.news_comment_zan_num)).getText().toString());
    }

    @Test
    public void writingOrReplyingLoggedOutAsksForLogin() throws Exception {
        NewsDetailActivity a = open("hero", "2002");
        // no comment has the votes of a hot one: the first is headed as the newest, with the count
        List<String> first = texts(row(a, 2));
        // This article has one recommendation and no comment with enough votes to be hot, so its
        // first comment is on row 2 under the newest header only.
        assertTrue(first.toString(), first.contains("最新评论") && !first.contains("最热评论"));
        // While logged out, the write button opens the login screen and the comment box stays
        // hidden; tapping a comment to reply does the same below.
        a.findViewById(R.id.news_comment_edit).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, a.findViewById(R.id.comment_box_layout).getVisibility());

        row(a, 2).findViewById(R.id.comment_item_view).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, a.findViewById(R.id.comment_box_layout).getVisibility());
    }

    @Test
    public void moreCommentsLoadWhenTheListIsScrolledToItsEnd() throws Exception {
        NewsDetailActivity a = open("hero", "2001");
        RecyclerView list = a.findViewById(R.id.recycler_view);
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();
        int shown = adapter.getDataCount();
        // The first page holds 11 data rows: the article and two recommendations, 3 hot comments
        // and 5 newest comments.
        assertEquals(3 + 3 + 5, shown);
        // A long scroll reaches the end of the list and loads the next page, whose first row is at
        // position shown.
        list.smoothScrollBy(0, 20000);
        waitFor("page 2", () -> adapter.getDataCount() > shown);
        assertTrue(texts(row(a, shown)).contains("蓝鲸打得也不错。"));
        list.smoothScrollBy(0, 20000);
        waitFor("the end", () -> {
            // The footer is at position getDataCount(), just after the data rows, and shows the
            // no-more-data text once the last page is in.
            RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(adapter.getDataCount());
            return footer != null && texts(footer.itemView).contains(a.getString(R.string.no_more_data));
        });
    }

    @Test
    public void repliesLandUnderTheirTopLevelComment() throws Exception {
        loginBob();
        // The first screen is left open, and the second screen of the same article must keep its
        // own rows, which the reply checks below depend on.
        open("hero", "2002");
        // the same article opened again (as through a recommendation) keeps its own rows
        NewsDetailActivity a = open("hero", "2002");
        // a reply to alice's reply "一起去！" goes under bob's comment, newest first
        ViewGroup replies = row(a, 2).findViewById(R.id.comment_replies);
        // The last child in row 2's reply container is the reply being answered. The new reply
        // must appear exactly once in that same container, ahead of the older reply.
        send(a, replies.getChildAt(replies.getChildCount() - 1), "好啊，周六见");
        List<String> under = texts(row(a, 2).findViewById(R.id.comment_replies));
        assertEquals(under.toString(), 1, Collections.frequency(under, "好啊，周六见"));
        assertTrue(under.toString(), under.indexOf("好啊，周六见") < under.indexOf("一起去！"));

        // a reply to a comment just posted goes under that one
        send(a, a.findViewById(R.id.news_comment_edit), "城市赛门票怎么买？");
        // A comment just posted follows the hot comments, at getDataOffset() + hotCount.
        int posted = fragment(a).getDataOffset() + fragment(a).hotCount;
        // A reply to that comment nests under it and is listed after the comment's own text.
        send(a, row(a, posted).findViewById(R.id.comment_item_view), "官网有卖");
        List<String> own = texts(row(a, posted));
        assertTrue(own.toString(), own.indexOf("城市赛门票怎么买？") >= 0 && own.indexOf("官网有卖") > own.indexOf("城市赛门票怎么买？"));
        // and a vote on that reply shows on it
        ((ViewGroup) row(a, posted).findViewById(R.id.comment_replies)).getChildAt(0).findViewById(R.id.news_comment_zan_num).performClick();
        // A vote on the nested reply is checked through the reply's selected vote view.
        waitFor("reply voted", () -> ((ViewGroup) row(a, posted).findViewById(R.id.comment_replies)).getChildAt(0)
                .findViewById(R.id.news_comment_zan_num).isSelected());
    }

    @Test
    public void aMissingArticleShowsTheErrorViewWithoutTheBar() throws Exception {
        // Uses start rather than open: an unknown article never gets a comment session, so a wait
        // on sessionId would never succeed.
        NewsDetailActivity a = start("hero", "9999");
        waitFor("error view", () -> a.findViewById(R.id.ll_error_view).getVisibility() == View.VISIBLE);
        // The bottom bar stays hidden while the error view shows.
        assertEquals(View.GONE, a.findViewById(R.id.news_comment_footer_fl).getVisibility());
    }
}
