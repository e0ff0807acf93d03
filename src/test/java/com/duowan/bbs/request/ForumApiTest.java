/*
 * Runs ForumApi calls against the local test servers and checks the events they post. Each test
 * starts from a fresh LoginManager and registers this instance on the default EventBus, so every
 * posted event lands in one list; tests then poll with waitFor until the expected event type shows
 * up. Logging in opens a real session on the forum server and stores its auth key, so requests
 * carry a session the server knows. The tests cover the formhash kept for posts, unread counts, a
 * slow answer, logout when the session is gone, the thread page cache and query string building.
 */
package com.duowan.bbs.request;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.duowan.TestServers;
import com.duowan.bbs.event.AvatarUploadEvent;
import com.duowan.bbs.event.FollowEvent;
import com.duowan.bbs.event.NoticeEvent;
import com.duowan.bbs.event.RspEvent;
import com.duowan.bbs.event.ThreadLoadEvent;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.login.Account;
import com.duowan.login.LoginEvent;
import com.duowan.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.greenrobot.event.EventBus;
import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class ForumApiTest {
    /**
     * Every event posted while registered, in posting order; only the cache test clears it part
     * way.
     */
    private final List<Object> events = new ArrayList<>();
    private LoginManager manager;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @Before
    public void setUp() throws Exception {
        manager = TestServers.freshLogin();
        // Registered per test and unregistered in tearDown, so events from one test never reach
        // the list of another.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus of this package delivers to methods named onEvent by parameter type, and Object
     * matches every event.
     */
    public void onEvent(Object event) {
        events.add(event);
    }

    /**
     * Keeps posting order, so index 0 is the first event of that type.
     */
    private <T> List<T> events(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object e : events) if (type.isInstance(e)) list.add(type.cast(e));
        return list;
    }

    /** Logs in with a session the forum server holds. */
    private void logIn(int uid, long yyuid, String name) {
        // The auth key is built from the session's auth and saltkey, so the account matches a
        // session the server holds.
        Sessions.Session s = Sessions.open(uid, yyuid);
        manager.saveAccount(new Account(uid, name, AvatarUrls.buildAuthKey(s.auth, s.saltkey), yyuid, ""));
    }

    @Test
    public void responseStoresTheFormhashForPostsAndPostsTheUnreadCounts() throws Exception {
        logIn(1, 10001, "alice");
        ForumApi.fetchHomeData();
        waitFor("home", () -> !events(RspEvent.class).isEmpty());
        RspEvent home = events(RspEvent.class).get(0);
        assertTrue(home.isSuccess());
        // The formhash of the home response is the one ForumApi now keeps for later posts.
        assertEquals(home.response.Variables.formhash, ForumApi.getFormHash());
        NoticeEvent notice = events(NoticeEvent.class).get(0);
        // alice has new notices and an unread chat in the seed, in different numbers
        assertNotEquals(home.response.Variables.newnotice, home.response.Variables.newpm);
        assertEquals(home.response.Variables.newnotice, notice.noticeCount);
        assertEquals(home.response.Variables.newpm, notice.pmCount);

        // the server takes a post only with the formhash of the session
        ForumApi.followForums(new int[]{2668});
        waitFor("follow", () -> !events(FollowEvent.class).isEmpty());
        assertTrue(events(FollowEvent.class).get(0).isSuccess());
    }

    @Test
    public void profileEditWaitsForASlowAnswer() throws Exception {
        logIn(5, 10005, "erin");
        ForumApi.fetchHomeData();
        waitFor("formhash", () -> !events(RspEvent.class).isEmpty());
        // a slow connection: the server answers after 8 s
        synchronized (TestServers.SERVERS.forum) {
            ForumApi.editProfile("慢慢来", null);
            Thread.sleep(8000);
        }
        waitFor("edit", () -> !events(AvatarUploadEvent.class).isEmpty());
        assertTrue(events(AvatarUploadEvent.class).get(0).isSuccess());
    }

    @Test
    public void forumResponseWithoutTheSessionLogsOut() throws Exception {
        // This auth key names no session on the server, so the response comes back without one.
        manager.saveAccount(new Account(3, "carol", "auth=expired; saltkey=expired", 10003, ""));
        ForumApi.fetchHomeData();
        waitFor("logout", () -> !manager.isLoggedIn());
        // The last LoginEvent carries an account with uid 0, and the account list still holds
        // carol, so logging out here does not delete the account.
        assertEquals(0, events(LoginEvent.class).get(events(LoginEvent.class).size() - 1).account.getUid());
        assertEquals(1, manager.getAccounts().size());
    }

    @Test
    public void cacheKeepsTheFirstPageOfEachThreadAndNeverLogsOut() throws Exception {
        ForumApi.clearCache();
        // Each pair is {tid, page}: thread 2 page 1, thread 2 page 2, thread 3 page 1, fetched one
        // at a time so events arrive in that order.
        int[][] pages = {{2, 1}, {2, 2}, {3, 1}};
        for (int i = 0; i < pages.length; i++) {
            ForumApi.fetchThreadReplies(pages[i][0], 0, 0, false, pages[i][1], false, false);
            final int loaded = i + 1;
            waitFor("page", () -> events(ThreadLoadEvent.class).size() == loaded);
        }
        // The first post of thread 2 page 1, kept to recognise the cached copy later.
        int firstPid = events(ThreadLoadEvent.class).get(0).rsp.Variables.postlist.get(0).pid;
        events.clear();

        // cached while logged out (member_uid 0), read back once logged in
        logIn(1, 10001, "alice");
        // Unlike the earlier fetches this one gives two events, the cached page first and then the
        // network answer.
        ForumApi.fetchThreadReplies(2, 0, 0, false, 1, true, false);
        waitFor("cache and network", () -> events(ThreadLoadEvent.class).size() == 2);
        ThreadLoadEvent cached = events(ThreadLoadEvent.class).get(0);
        assertEquals(2, cached.rsp.Variables.thread.tid);
        assertEquals(firstPid, cached.rsp.Variables.postlist.get(0).pid);
        // The cached page still says member_uid 0 from the logged-out fetch, yet reading it leaves
        // the manager logged in.
        assertEquals(0, cached.rsp.Variables.member_uid);
        assertEquals(1, events(ThreadLoadEvent.class).get(1).rsp.Variables.member_uid);
        assertTrue(manager.isLoggedIn());
    }

    @Test
    public void queryStringEncodesEachValueBehindAnAmpersand() {
        // buildQueryString writes "&key=value" per entry with form URL encoding: UTF-8 percent
        // bytes, space as "+", "&" as %26 and "=" as %3D.
        HashMap<String, Object> params = new HashMap<>();
        params.put("keyword", "电竞 a&b=c");
        params.put("page", 2);
        String query = ForumApi.buildQueryString(params);
        assertTrue(query, query.contains("&keyword=%E7%94%B5%E7%AB%9E+a%26b%3Dc"));
        assertTrue(query, query.contains("&page=2"));
        // HashMap order is not fixed, so the parts are checked with contains and the length rules
        // out anything extra.
        assertEquals("&keyword=%E7%94%B5%E7%AB%9E+a%26b%3Dc&page=2".length(), query.length());
        // null gives an empty string and an empty map gives no "&" at all.
        assertEquals("", ForumApi.buildQueryString(null));
        assertFalse(ForumApi.buildQueryString(new HashMap<String, Object>()).contains("&"));
    }
}
