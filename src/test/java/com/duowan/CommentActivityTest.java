/*
 * Drives the comment thread screen under Robolectric against the local test servers, reusing the
 * news detail test's helpers to log in, open a news page and read the text of a row. It checks
 * that the thread opens from the news page's all-replies link and that a vote marks the comment
 * and counts once. It also checks that a sent reply appears in the list and triggers the games
 * server's comment reward.
 */
package com.duowan;

import static com.duowan.NewsDetailActivityTest.loginBob;
import static com.duowan.NewsDetailActivityTest.open;
import static com.duowan.NewsDetailActivityTest.row;
import static com.duowan.NewsDetailActivityTest.setup;
import static com.duowan.NewsDetailActivityTest.texts;
import static com.duowan.TestServers.SERVERS;
import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.dwegame.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @After
    public void tearDown() {
        NewsDetailActivityTest.closeAll();
    }

    /**
     * Reads the comment count from the user's taskReports on the games server; a user with no such
     * key counts as 0.
     */
    private static int commentReports(long yyuid) {
        JsonObject reports = SERVERS.games.userRecord(yyuid).getAsJsonObject("taskReports");
        return reports.has("comment") ? reports.get("comment").getAsInt() : 0;
    }

    @Test
    public void replyThreadShowsTheRestVotesAndSendsAReplyWithTheRewardCall() throws Exception {
        loginBob();
        // alice's hot comment shows 3 of its 5 replies; "see the remaining 2" opens the thread
        NewsDetailActivity news = open("hero", "2001");
        row(news, 3).findViewById(R.id.news_all_reply).performClick();
        Intent intent = shadowOf(news).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        // The intent the news page actually started is used, so the thread screen gets the same
        // extras.
        CommentActivity a = setup(Robolectric.buildActivity(CommentActivity.class, intent));
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Waits until the adapter holds data, because the thread is fetched from the server after
        // the screen starts.
        waitFor("thread", () -> ((LoadMoreAdapter) list.getAdapter()).getDataCount() > 0);
        assertTrue(texts(row(a, 0)).contains("红狐太强了，决赛第四局的团战精彩！"));
        assertTrue(texts(row(a, 1)).contains("同意，第四局是关键。"));
        assertTrue(texts(row(a, 2)).contains("蓝鲸下次加油。"));

        TextView votes = row(a, 1).findViewById(R.id.news_comment_zan_num);
        String before = votes.getText().toString();
        votes.performClick();
        // The row is looked up again each time, so the check sees whatever view the list binds
        // after the vote.
        waitFor("voted", () -> ((TextView) row(a, 1).findViewById(R.id.news_comment_zan_num)).isSelected());
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(((TextView) row(a, 1).findViewById(R.id.news_comment_zan_num)).getText().toString()));

        // Taken before sending, so the wait at the end looks for exactly one new reward report for
        // yyuid 10002.
        int reports = commentReports(10002);
        ((EditText) a.findViewById(R.id.comment_box_edit)).setText("现场气氛也很好");
        a.findViewById(R.id.comment_box_send).performClick();
        waitFor("replied", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // The new reply shows at row 1, under the head comment, which stays at row 0.
        List<String> reply = texts(row(a, 1));
        assertTrue(reply.toString(), reply.contains("现场气氛也很好") && reply.contains("bob"));
        assertTrue(texts(row(a, 0)).contains("红狐太强了，决赛第四局的团战精彩！"));
        waitFor("reward call", () -> commentReports(10002) == reports + 1);
    }
}
