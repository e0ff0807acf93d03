package com.duowan;

import static com.duowan.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;

import com.duowan.api.ApiUrls;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.dwegame.R;
import com.duowan.login.Account;
import com.duowan.login.LoginActivity;
import com.duowan.login.LoginManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class GuessFragmentTest {
    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @After
    public void tearDown() {
        MainActivityTest.closeAll();
    }

    /** Logs a user in as the login screen leaves it: a saved account holding a real forum session. */
    static void logIn(int uid, long yyuid, String name) {
        // Unlike GamesTestUser.logIn, this saves into the manager's current state without calling
        // TestServers.freshLogin first.
        Sessions.Session session = Sessions.open(uid, yyuid);
        LoginManager.getInstance().saveAccount(new Account(uid, name, AvatarUrls.buildAuthKey(session.auth, session.saltkey), yyuid, ""));
    }

    private static List<Fragment> pages(MainActivity a) {
        // The tab's pages are the child fragments of the fragment tagged guess_tag.
        return a.getSupportFragmentManager().findFragmentByTag("guess_tag").getChildFragmentManager().getFragments();
    }

    @Test
    public void loggedOutPromptsALoginThenShowsTheUsersGuessesAndKeepsOnePageOnRecreation() throws Exception {
        // Starts logged out, so the tab must show its login prompt first.
        TestServers.freshLogin().logout();
        ActivityController<MainActivity> c = launch(new Intent().putExtra("tag_index", 1));
        MainActivity a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.guess_login).getVisibility());
        assertEquals(0, pages(a).size());
        a.findViewById(R.id.guess_login_btn).performClick();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // back from the login screen, logged in
        logIn(2, 10002, "bob");
        // the web pages send the login too
        String cookie = LoginManager.getInstance().getAccounts().get(0).getCookie();
        // The whole cookie string is compared, so the web store must hold exactly the account's
        // pairs, in the same order, for this page.
        assertEquals(cookie, CookieManager.getInstance().getCookie(ApiUrls.bettedMatchListUrl));
        // Pausing and resuming is what lets the tab pick up the new login before the checks below.
        c.pause().resume();
        MainActivityTest.idle(0);
        assertEquals(View.GONE, a.findViewById(R.id.guess_login).getVisibility());
        // Exactly one page: the bet list in a web view without a toolbar.
        assertEquals(1, pages(a).size());
        WebViewFragment page = (WebViewFragment) pages(a).get(0);
        assertEquals(ApiUrls.bettedMatchListUrl, page.getArguments().getString("url"));
        assertFalse(page.getArguments().getBoolean("show_toolbar"));
        assertEquals(View.VISIBLE, page.getView().getVisibility());
        a.findViewById(R.id.guess_mall).performClick();
        assertEquals(ApiUrls.mallIndexUrl, shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        a = c.recreate().get();
        MainActivityTest.idle(0);
        assertEquals(1, pages(a).size());
        // Recreation must restore the one page, shown, rather than adding a second.
        assertFalse(pages(a).get(0).isHidden());

        // logged out elsewhere (e.g. from the profile), back to the tab
        LoginManager.getInstance().logout();
        // Only the first pair is checked, since the store may still hold other cookies for this
        // page.
        assertFalse(CookieManager.getInstance().getCookie(ApiUrls.bettedMatchListUrl).contains(cookie.split(";")[0]));
        c.pause().resume();
        MainActivityTest.idle(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.guess_login).getVisibility());
        // After logout the page is hidden rather than removed, and the prompt comes back.
        assertEquals(true, pages(a).get(0).isHidden());
    }
}
