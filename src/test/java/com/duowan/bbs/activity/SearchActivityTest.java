/*
 * Tests searching from forum 2668's home screen. openSearch builds that forum screen with its FID
 * extra, taps its search button and builds SearchActivity from the recorded intent. Both
 * controllers are kept so the After method can destroy them, the search screen first. search types
 * a keyword and fires the keyboard's search action, and results reaches the recycler view inside
 * the thread or user fragment by its tag. The tests check keyword highlighting, opening a thread,
 * following a user, that the server keeps the follow, and which tab survives recreation.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.bbs.adapter.SearchUserAdapter;
import com.duowan.bbs.comm.SearchUserListVar;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.login.Account;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private ActivityController<AttentionActivity> forum;
    private ActivityController<SearchActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @After
    public void closeScreens() {
        screen.pause().stop().destroy();
        forum.pause().stop().destroy();
    }

    /** The search screen as the forum home's search button opens it. */
    private SearchActivity openSearch() {
        forum = Robolectric.buildActivity(AttentionActivity.class,
                new Intent().putExtra("com.duowan.bbs.FID", 2668)).setup();
        forum.get().findViewById(R.id.attention_search).performClick();
        screen = Robolectric.buildActivity(SearchActivity.class, shadowOf(forum.get()).getNextStartedActivity()).setup();
        return screen.get();
    }

    private static void search(SearchActivity search, String keyword) {
        EditText input = search.findViewById(R.id.et_search);
        input.setText(keyword);
        // Calling onEditorAction with IME_ACTION_SEARCH acts like the keyboard's search key;
        // setting the text alone runs no search.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The shown results list: the thread tab's or the user tab's. */
    private static RecyclerView results(SearchActivity search, String tag) {
        // The fragment must already be attached with its view created, under the tag
        // searchThreadFragment or searchUserFragment.
        return search.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void findsThreadsByKeywordAndOpensOne() throws Exception {
        SearchActivity search = openSearch();
        search(search, "键位");
        RecyclerView list = results(search, "searchThreadFragment");
        // The keyword matches two threads.
        waitFor("results", () -> list.getAdapter().getItemCount() == 2);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        TextView title = row.findViewById(R.id.tv_title);
        assertEquals("分享一套自用的键位设置", title.getText().toString());
        ForegroundColorSpan[] marks = ((Spanned) title.getText()).getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        // Exactly one colour span marks the keyword, starting at character 7 of the title, where
        // the matched text begins.
        assertEquals(7, ((Spanned) title.getText()).getSpanStart(marks[0]));

        // Tapping a result opens ThreadActivity.
        row.performClick();
        Intent thread = shadowOf(search).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), thread.getComponent().getClassName());
    }

    @Test
    public void findsAUserAndFollowsThemFromTheResults() throws Exception {
        // frank, who follows nobody, follows heidi.
        Sessions.Session s = Sessions.open(6, 10006);
        // Saving an account built from a fresh server session logs frank in without the login
        // screen.
        TestServers.freshLogin().saveAccount(new Account(6, "frank", AvatarUrls.buildAuthKey(s.auth, s.saltkey), 10006, ""));
        SearchActivity search = openSearch();
        search.findViewById(R.id.fl_search_user_tab).performClick();
        // The user fragment is added after the tab tap, so the test waits for its tag.
        waitFor("user tab", () -> search.getSupportFragmentManager().findFragmentByTag("searchUserFragment") != null);
        // The upper-case partial keyword still returns heidi as the first result.
        search(search, "HEID");
        RecyclerView list = results(search, "searchUserFragment");
        waitFor("results", () -> list.getAdapter().getItemCount() == 2);
        TextView follow = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_follow);
        assertEquals("heidi", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_nickname)).getText().toString());
        assertTrue(follow.isEnabled());

        follow.performClick();
        // Rows are looked up again each time because a follow can rebind the view holder; the
        // follow button is disabled once the follow succeeds.
        waitFor("followed", () -> !((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_follow)).isEnabled());
        assertEquals(search.getString(R.string.search_followed),
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_follow)).getText().toString());
        assertEquals(search.getString(R.string.attention_success), ShadowToast.getTextOfLatestToast());

        // The server keeps the follow: a new search brings heidi back as followed.
        SearchUserAdapter users = (SearchUserAdapter) list.getAdapter();
        // Keeping the old item lets the wait tell a fresh response apart from the rows already
        // shown.
        SearchUserListVar.SearchUserItem before = users.getItem(0);
        search(search, "heidi");
        waitFor("search again", () -> users.getItemCount() == 2 && users.getItem(0) != before);
        // An is_subscribe of 1 on the new response shows that the follow was stored on the server.
        assertEquals(1, users.getItem(0).is_subscribe);

        // made again, as on rotation, the screen keeps the user tab and shows it alone
        screen.recreate();
        assertTrue(screen.get().findViewById(R.id.fl_search_user_tab).isSelected());
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("searchThreadFragment").isHidden());
    }
}
