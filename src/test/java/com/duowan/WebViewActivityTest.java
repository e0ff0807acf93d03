/*
 * Tests WebViewActivity on Robolectric's WebView, which calls no client callbacks on its own.
 * open() starts the activity as WebViewActivity.start would and then fires the view client's page
 * start and finish by hand. Each test drives the activity the same way, through the view and
 * chrome clients the shadow recorded. Loads are checked by the last URL handed to the view, and
 * page scripts are played by callFromPage through the chrome client's prompt hook. Screens the
 * activity opens are read back as started intents.
 */
package com.duowan;

import static com.duowan.TestServers.SERVERS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duowan.bbs.activity.ThreadActivity;
import com.duowan.dwegame.R;
import com.duowan.login.LoginActivity;
import com.duowan.share.ShareActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import in.srain.cube.views.ptr.PtrFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * screen, activity, web and url are set by open() and describe the page under test. The no-URL
     * test sets only the first two itself.
     */
    private ActivityController<WebViewActivity> screen;
    private WebViewActivity activity;
    private WebView web;
    private String url;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts logged out, because LoginManager's state otherwise carries over between
        // tests.
        TestServers.freshLogin();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    /** Opens the browser as WebViewActivity.start does and lets the page finish loading. */
    private void open(String path, String title, boolean newWindow) {
        url = "http://" + SERVERS.games.authority() + path;
        // A plain host activity receives the intent that start() sends, and that intent then
        // builds the activity under test.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(host, url, title, true, true, newWindow, false);
        screen = Robolectric.buildActivity(WebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        activity = screen.get();
        web = activity.findViewById(R.id.web_view);
        // Checks the page was requested at creation before the load is faked by calling the
        // client's start and finish.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        client().onPageStarted(web, url, null);
        client().onPageFinished(web, url);
    }

    /** The web view shows this page, with no load asked for since (Robolectric loads nothing). */
    private void shownBefore(String page) {
        // Loading about:blank resets the last loaded URL, so a later check that it equals page can
        // only pass after a new load. The pushed entry records page in the view's history.
        web.loadUrl("about:blank");
        shadowOf(web).pushEntryToHistory(page);
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    private Intent next(Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Calls HostApp.method(args) as the page's script does: a prompt the chrome client answers. */
    private void callFromPage(String method, Object... args) throws Exception {
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        // JsPromptResult's constructor takes a hidden receiver interface. A proxy that ignores
        // every call is passed in, giving a result object without a real WebView.
        Object done = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (p, m, a) -> null);
        JsPromptResult result = JsPromptResult.class.getConstructor(receiver).newInstance(done);
        // The prompt message is a JSON object with method and args, and HostApp is passed as the
        // prompt's default value.
        JSONObject call = new JSONObject().put("method", method).put("args", new JSONArray(Arrays.asList(args)));
        // onJsPrompt must return true, meaning the chrome client took the prompt. Its answer is
        // then read back reflectively as JSON whose code must be 200, and the whole answer is
        // shown on failure.
        assertTrue(chrome().onJsPrompt(web, url, call.toString(), "HostApp", result));
        JSONObject answer = new JSONObject((String) JsPromptResult.class.getMethod("getStringResult").invoke(result));
        assertEquals(answer.toString(), 200, answer.getInt("code"));
    }

    @Test
    public void timeoutShowsTheErrorAndRetryLoadsAgain() {
        open("/index.php?r=user/tasklist", "每日任务", true);
        assertTrue(shows(R.id.web_view));
        client().onPageStarted(web, url, null);
        // After a new page start with no finish, 21 s of main-looper time must bring up the error
        // view in place of the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(shows(R.id.ll_error_view));
        assertFalse(shows(R.id.ptr_frame_layout));

        shownBefore(url);
        // Clicking the error view must reload the same URL. A finish then hides the error and
        // shows the page again.
        activity.findViewById(R.id.ll_error_view).performClick();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        client().onPageStarted(web, url, null);
        client().onPageFinished(web, url);
        assertFalse(shows(R.id.ll_error_view));
        assertTrue(shows(R.id.web_view));
    }

    @Test
    public void aPageWithoutAUrlShowsTheErrorView() {
        // The intent carries only a title and no url extra.
        screen = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("title", "活动")).setup();
        activity = screen.get();
        assertTrue(shows(R.id.ll_error_view));
        assertFalse(shows(R.id.web_view));
    }

    @Test
    public void threadLinksOpenTheThreadOtherLinksANewWindow() {
        open("/index.php?r=user/tasklist", "每日任务", true);
        String thread = "http://" + SERVERS.forum.authority() + "/thread-2-1-1.html";
        // A forum thread link is taken over by the app: ThreadActivity receives tid 2, parsed from
        // thread-2-1-1.html, and this window stays open.
        assertTrue(client().shouldOverrideUrlLoading(web, thread));
        assertEquals(2, next(ThreadActivity.class).getIntExtra("com.duowan.bbs.TID", 0));
        assertFalse(activity.isFinishing());

        String mall = "http://" + SERVERS.games.authority() + "/index.php?r=mall/index";
        // With newWindow set, any other link opens a new WebViewActivity without the toolbar. This
        // view keeps its own page, so the last loaded URL is still url.
        client().shouldOverrideUrlLoading(web, mall);
        Intent window = next(WebViewActivity.class);
        assertEquals(mall, window.getStringExtra("url"));
        assertFalse(window.getBooleanExtra("show_toolbar", true));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linkInTheSameWindowAndPullToRefreshLoadInPlace() {
        open("/index.php?r=user/tasklist", "每日任务", false);
        String order = "http://" + SERVERS.games.authority() + "/index.php?r=user/exchangeorderlist";
        // Without newWindow the link loads in this view and nothing is started.
        client().shouldOverrideUrlLoading(web, order);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(order, shadowOf(web).getLastLoadedUrl());
        client().onPageFinished(web, order);

        // Pull to refresh must reload the current page, which shownBefore has set to order.
        shownBefore(order);
        ((PtrFrameLayout) activity.findViewById(R.id.ptr_frame_layout)).autoRefresh(true);
        assertEquals(order, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void moreSharesOnceThePageHasATitle() {
        // Opened without a title, so sharing is refused with a toast until the page reports one.
        open("/index.php?r=user/tasklist", null, true);
        activity.findViewById(com.duowan.bbs.R.id.iv_more).performClick();
        assertEquals("内容加载中，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The title reported by the chrome client fills the toolbar and becomes the share title.
        chrome().onReceivedTitle(web, "每日任务");
        assertEquals("每日任务", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        activity.findViewById(com.duowan.bbs.R.id.iv_more).performClick();
        Intent share = next(ShareActivity.class);
        assertEquals("每日任务", share.getStringExtra("title"));
        assertEquals(url, share.getStringExtra("url"));
    }

    @Test
    public void fullscreenVideoTurnsLandscapeAndBackLeavesIt() {
        open("/index.php?r=match/detail&match_id=1001", "比赛", true);
        View video = new View(activity);
        boolean[] hidden = {false};
        // The callback records whether the activity asked the page to leave fullscreen.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(video, ((FrameLayout) activity.findViewById(R.id.web_custom)).getChildAt(0));
        assertFalse(shows(R.id.ll_toolbar));

        // The first back press only leaves fullscreen: the callback runs, orientation returns to
        // portrait, and the toolbar and page come back. The second press finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(shows(R.id.ll_toolbar) && shows(R.id.web_view));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginReloadsThePage() throws Exception {
        open("/index.php?r=user/tasklist", "每日任务", true);
        shownBefore(url);
        // Logging in while the page is shown must reload the same URL with the loading view up.
        GamesTestUser.logIn();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(shows(R.id.ll_loading_view));
    }

    @Test
    public void pageScriptDrivesThisPage() throws Exception {
        open("/index.php?r=user/tasklist", null, true);
        callFromPage("setTitle", "任务中心");
        assertEquals("任务中心", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        // offRefresh and onRefresh switch pull to refresh off and on.
        callFromPage("offRefresh");
        assertFalse(activity.findViewById(R.id.ptr_frame_layout).isEnabled());
        callFromPage("onRefresh");
        assertTrue(activity.findViewById(R.id.ptr_frame_layout).isEnabled());

        callFromPage("copy", "邀请码 WELCOME100");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 WELCOME100", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Registers onSign under callback id 1, taken from __cb. Posting the event then queues a
        // main-looper task that loads HostApp.callback with id 1 and the posted arguments, so the
        // looper is idled before the check.
        callFromPage("registerSignEvent", "onSign", new JSONObject().put("__cb", 1));
        callFromPage("postSignEvent", "signed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:HostApp.callback(1,[\"signed\"]);", shadowOf(web).getLastLoadedUrl());

        String mall = "http://" + SERVERS.games.authority() + "/index.php?r=mall/index";
        // redirect loads the URL in this view and uses the second argument as the title.
        callFromPage("redirect", mall, "商城");
        assertEquals(mall, shadowOf(web).getLastLoadedUrl());
        assertEquals("商城", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        shownBefore(mall);
        // postRefreshEvent reloads the current page and shows the loading view.
        callFromPage("postRefreshEvent");
        assertEquals(mall, shadowOf(web).getLastLoadedUrl());
        assertTrue(shows(R.id.ll_loading_view));
        callFromPage("goBack");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageScriptOpensOtherScreens() throws Exception {
        open("/index.php?r=user/tasklist", "每日任务", true);
        callFromPage("toNewsDetail", "2001", "春季联赛");
        assertEquals("2001", next(NewsDetailActivity.class).getStringExtra("id"));
        callFromPage("login");
        next(LoginActivity.class);
        callFromPage("share", "分享标题", "分享内容", "http://games.example/share");
        Intent share = next(ShareActivity.class);
        assertEquals("分享标题", share.getStringExtra("title"));
        assertEquals("http://games.example/share", share.getStringExtra("url"));
        callFromPage("toComplete");
        next(UserInfoActivity.class);
        callFromPage("toMain");
        // tag_index defaults to -1 here, so 0 proves the extra was set.
        assertEquals(0, next(MainActivity.class).getIntExtra("tag_index", -1));
    }
}
