/*
 * Tests the tab at index 3 of the main screen, first logged out and then after a login through
 * GuessFragmentTest.logIn. While logged out, the no-login panel shows and every user-specific row
 * opens the login screen. After login, the tab shows the nickname, slogan, guess count, win ratio,
 * coin count and unread badge, and each of these is compared with the user info the server
 * returns. setUp logs out and stores today's date under "login_date" before each test, and
 * tearDown closes every screen MainActivityTest opened, so each test starts from a logged-out tab.
 */
package com.duowan;

import static com.duowan.MainActivityTest.launch;
import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.duowan.api.ApiUrls;
import com.duowan.bbs.activity.AttentionActivity;
import com.duowan.dwegame.R;
import com.duowan.login.LoginActivity;
import com.duowan.util.PrefsHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @After
    public void tearDown() {
        MainActivityTest.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        TestServers.freshLogin().logout();
        // today's login was reported already
        PrefsHelper.putString("login_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    /**
     * Reads a TextView's text by id; the cast fails if the id belongs to another kind of view.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Asks the games server itself (with the app's cookies) what it holds for the user now. */
    private static JsonObject serverUserInfo() throws Exception {
        // Fetches the user info URL directly and returns data.user_info from the JSON. The
        // expected nickname, slogan, coins and unread count therefore come from the server and are
        // not typed into the test.
        try (InputStreamReader in = new InputStreamReader(new URL(ApiUrls.userInfoUrl).openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("user_info");
        }
    }

    /**
     * Clicks a row and returns the class name of the activity it started. This consumes the next
     * started intent, so each call must follow exactly one click that starts an activity.
     */
    private static String opened(MainActivity a, int rowId) {
        a.findViewById(rowId).performClick();
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loggingInFromTheTabFillsInTheUsersFigures() throws Exception {
        MainActivity a = launch(new Intent().putExtra("tag_index", 3)).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_user_no_login).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_user_login_info).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.mine_corn_num).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.mine_message_num).getVisibility());
        assertEquals(LoginActivity.class.getName(), opened(a, R.id.ll_user_no_login));

        GuessFragmentTest.logIn(1, 10001, "alice");
        // The guess count is empty or "0" until the user info has arrived, so a non-zero count
        // shows that the figures are filled in.
        waitFor("user info", () -> !text(a, R.id.mine_guess_num).isEmpty() && !"0".equals(text(a, R.id.mine_guess_num)));
        JsonObject user = serverUserInfo();
        assertEquals(View.GONE, a.findViewById(R.id.ll_user_no_login).getVisibility());
        assertEquals(user.get("nickname").getAsString(), text(a, R.id.user_nickname));
        assertEquals(user.get("slogan").getAsString(), text(a, R.id.user_signature));
        // alice joined 4 guesses and won 2 (the seeded matches)
        assertEquals("4", text(a, R.id.mine_guess_num));
        assertEquals("2", text(a, R.id.mine_win_count));
        // Two wins out of four joined guesses is 2 / 4 = 0.5, shown as "50.0%".
        assertEquals("50.0%", text(a, R.id.mine_win_ratio));
        assertEquals(user.get("wanbi").getAsInt() + " 玩币", text(a, R.id.mine_corn_num));
        int unread = user.get("unread_msg_count").getAsInt();
        // The badge is visible only when the server reports unread messages, and then it shows
        // exactly that count.
        assertEquals(unread > 0 ? View.VISIBLE : View.GONE, a.findViewById(R.id.mine_message_num).getVisibility());
        if (unread > 0) {
            assertEquals(String.valueOf(unread), text(a, R.id.mine_message_num));
        }
        // Logging in also stores the nickname in preferences under "user_name".
        assertEquals(user.get("nickname").getAsString(), PrefsHelper.getString("user_name"));
    }

    @Test
    public void rowsOpenTheirScreensAndTheUsersOnesAskForALoginFirst() throws Exception {
        MainActivity a = launch(new Intent().putExtra("tag_index", 3)).get();
        // While logged out, each of these rows opens the login screen instead of its own page.
        for (int row : new int[]{R.id.ll_order, R.id.ll_task, com.duowan.bbs.R.id.ll_message, R.id.user_login_info}) {
            assertEquals(LoginActivity.class.getName(), opened(a, row));
        }
        // The coin row opens the mall URL with the toolbar off whether or not a user is logged in,
        // and the feedback row opens AttentionActivity with a fixed forum id extra.
        a.findViewById(R.id.ll_corn).performClick();
        Intent mall = shadowOf(a).getNextStartedActivity();
        assertEquals(ApiUrls.mallIndexUrl, mall.getStringExtra("url"));
        assertFalse(mall.getBooleanExtra("show_toolbar", true));
        a.findViewById(R.id.ll_feedback).performClick();
        Intent feedback = shadowOf(a).getNextStartedActivity();
        assertEquals(AttentionActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(2670, feedback.getIntExtra("com.duowan.bbs.FID", 0));
        assertEquals(SettingActivity.class.getName(), opened(a, R.id.ll_setting));

        // After login, the same rows open their own pages: orders and tasks open as titled web
        // pages, and messages and user info open as screens.
        GuessFragmentTest.logIn(2, 10002, "bob");
        // bob joined 2 guesses and won none
        waitFor("user info", () -> "2".equals(text(a, R.id.mine_guess_num)));
        // Two joined guesses with none won gives 0 / 2, shown as "0.0%".
        assertEquals("0.0%", text(a, R.id.mine_win_ratio));
        a.findViewById(R.id.ll_order).performClick();
        Intent orders = shadowOf(a).getNextStartedActivity();
        assertEquals(ApiUrls.exchangeOrderListUrl, orders.getStringExtra("url"));
        assertEquals("我的订单", orders.getStringExtra("title"));
        a.findViewById(R.id.ll_task).performClick();
        Intent tasks = shadowOf(a).getNextStartedActivity();
        assertEquals(ApiUrls.taskListUrl, tasks.getStringExtra("url"));
        assertEquals("我的任务", tasks.getStringExtra("title"));
        assertEquals(MessageActivity.class.getName(), opened(a, com.duowan.bbs.R.id.ll_message));
        assertEquals(UserInfoActivity.class.getName(), opened(a, R.id.user_login_info));
    }
}
