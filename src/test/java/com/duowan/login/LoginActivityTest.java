/*
 * Drives LoginActivity through Robolectric against test servers started once per class, covering
 * password login, a wrong password, the captcha step, activation through ActivateUserActivity, the
 * progress dialog, WeChat login and the register web page. Each test starts from a rebuilt login
 * state and registers itself on the default EventBus, so the LoginEvents posted during that test
 * collect in events. The helpers login and activate fill in and submit forms by view id. Server
 * replies arrive later, so each test waits for an effect with waitFor instead of checking straight
 * after a click.
 */
package com.duowan.login;

import static com.duowan.TestServers.SERVERS;
import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.duowan.TestServers;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import duowan.com.sharesdk.ShareManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Every LoginEvent delivered while this instance is registered, in delivery order; JUnit makes
     * a new instance for each test, so the list starts empty every time.
     */
    private final List<LoginEvent> events = new ArrayList<>();

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @Before
    public void setUp() throws Exception {
        // Rebuilds the login state before each test; passwordLoginSavesTheAccountAndTellsListeners
        // calls it again to read back what a login left stored, which is why it returns a
        // LoginManager.
        TestServers.freshLogin();
        // greenrobot EventBus 2 finds subscriber methods by the name onEvent and needs them public
        // and non-static, so onEvent below must keep that exact form.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Without this the bus keeps hold of finished test instances and would also deliver later
        // tests' events to them.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the thread that posted the event, since a plain onEvent is EventBus 2's
     * posting-thread mode.
     */
    public void onEvent(LoginEvent event) {
        events.add(event);
    }

    private static LoginActivity login(String user, String password) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist and accept clicks.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_account)).setText(user);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        // This only sends the login; the reply comes later, so callers wait for its effect.
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    /**
     * Null until a captcha has been loaded; the captcha test waits for it to be set and then to
     * change.
     */
    private static String codeToken(LoginActivity a) {
        try {
            Field f = LoginActivity.class.getDeclaredField("codeToken");
            f.setAccessible(true);
            return (String) f.get(a);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test with an AssertionError instead of a
            // reflection exception.
            throw new AssertionError(e);
        }
    }

    /** Fills in the activation screen the login screen opened, submits it and hands its result back. */
    private static void activate(LoginActivity a, String nickname, String inviteCode) throws Exception {
        // Activation is started for a result, so it appears in the started-for-result queue; peek
        // only looks and leaves the entry for the next line to take.
        waitFor("activation screen", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Robolectric does not start the next activity itself, so it is built from the very intent
        // the login screen sent, extras included.
        ActivateUserActivity u = Robolectric.buildActivity(ActivateUserActivity.class, intent).setup().get();
        ((EditText) u.findViewById(R.id.et_nickname)).setText(nickname);
        ((EditText) u.findViewById(R.id.et_code)).setText(inviteCode);
        u.findViewById(R.id.tv_gender).performClick();
        // Gender is picked in a popup window rather than typed; the application's latest popup is
        // the one the gender row just opened.
        PopupWindow gender = shadowOf(u.getApplication()).getLatestPopupWindow();
        gender.getContentView().findViewById(R.id.tv_female).performClick();
        u.findViewById(R.id.btn_submit).performClick();
        // Submitting is asynchronous; the screen finishing is the sign that the server accepted
        // the activation.
        waitFor("activated", u::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
        // Robolectric does not pass results between activities, so the result is handed back by
        // hand. The request intent lets the shadow find the request code the login screen used.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(u).getResultIntent());
    }

    @Test
    public void passwordLoginSavesTheAccountAndTellsListeners() throws Exception {
        // alice (uid 1) logs in without a captcha or activation.
        LoginActivity a = login("alice", "alice-pw-1");
        waitFor("login", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The uid travels in this extra; 0 is the default, so a missing extra fails as well.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("com.duowan.bbs.login.USER_ID", 0));
        // Only the last event is checked, so earlier events do not fail the test.
        assertEquals(1, events.get(events.size() - 1).account.getUid());
        // kept for the next start of the app
        LoginManager saved = TestServers.freshLogin();
        assertEquals(1, saved.getUid());
        assertEquals("alice", saved.getNickname());
    }

    @Test
    public void wrongPasswordShowsTheRefusalAndKeepsTheForm() throws Exception {
        LoginActivity a = login("bob", "wrong");
        // The refusal shows as the toast "wrong user name or password". The form then stays open
        // and the button is enabled again for a retry.
        waitFor("refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());
        // A refused login leaves no login state and posts no LoginEvent.
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertTrue(events.isEmpty());
    }

    @Test
    public void captchaStepWithRefreshAndWrongAnswerThenGamesRegistration() throws Exception {
        // erin's login is answered with a captcha. This shows the ll_code row and loads an image
        // whose token ends up in codeToken.
        LoginActivity a = login("erin", "erin-pw-5");
        waitFor("captcha", () -> a.findViewById(R.id.ll_code).getVisibility() == View.VISIBLE && codeToken(a) != null);
        String first = codeToken(a);
        // Tapping the image loads a new captcha, so the test waits for a token different from the
        // first one.
        a.findViewById(R.id.iv_code).performClick();
        waitFor("new captcha", () -> codeToken(a) != null && !first.equals(codeToken(a)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_code).getVisibility());

        ((EditText) a.findViewById(R.id.et_code)).setText("WRONG");
        a.findViewById(R.id.btn_login).performClick();
        // The toast reads "wrong captcha, please enter again". The right answer is then worked out
        // by the forum test server from the token as it stands after this refusal.
        waitFor("refused code", () -> "验证码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) a.findViewById(R.id.et_code)).setText(SERVERS.forum.captchaAnswer(codeToken(a)));
        a.findViewById(R.id.btn_login).performClick();

        // erin has a forum user (uid 5) but no games account yet
        activate(a, "erin", "");
        waitFor("login", a::isFinishing);
        // The login completes as erin's forum uid 5 once the games account exists.
        assertEquals(5, LoginManager.getInstance().getUid());
    }

    @Test
    public void newUserActivatesForumAndGamesAccounts() throws Exception {
        LoginActivity a = login("dave", "dave-pw-4");
        // dave has no account at all; the invite code WELCOME100 makes activation show the toast
        // "got 100 coins with the invite code". That toast is checked before waiting for the login
        // to end.
        activate(a, "戴夫", "WELCOME100");
        assertEquals("使用邀请码获得100玩币", ShadowToast.getTextOfLatestToast());
        waitFor("login", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A new user's exact uid is not fixed, so only its lower bound is checked.
        assertTrue(LoginManager.getInstance().getUid() > 8);
        assertEquals("戴夫", LoginManager.getInstance().getNickname());
    }

    @Test
    public void failedActivationLeavesTheFormOpenForAnotherTry() throws Exception {
        // carol has a forum user but no games account yet
        LoginActivity a = login("carol", "carol-pw-3");
        // The activate helper is inlined here because it asserts success, and this activation has
        // to fail.
        waitFor("activation screen", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ActivateUserActivity u = Robolectric.buildActivity(ActivateUserActivity.class,
                shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        // alice's nickname on the games side
        ((EditText) u.findViewById(R.id.et_nickname)).setText("爱丽丝");
        u.findViewById(R.id.tv_gender).performClick();
        shadowOf(u.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_male).performClick();
        u.findViewById(R.id.btn_submit).performClick();
        // The nickname clash is refused with the toast "login failed". The activation screen stays
        // open with its fields enabled for another nickname.
        waitFor("refusal", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(u.isFinishing());
        assertTrue(u.findViewById(R.id.et_nickname).isEnabled());
        assertTrue(u.findViewById(R.id.btn_submit).isEnabled());
    }

    @Test
    public void aNewProgressDialogReplacesTheOneStillShowing() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginProgressDialogFragment.newInstance().show(a);
        // Fragment transactions are committed later, so each show or dismiss is flushed before the
        // fragment count is read.
        a.getSupportFragmentManager().executePendingTransactions();
        LoginProgressDialogFragment latest = LoginProgressDialogFragment.newInstance();
        latest.show(a);
        a.getSupportFragmentManager().executePendingTransactions();
        // Showing a second dialog while the first is up leaves exactly one fragment, so the first
        // one was removed.
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        latest.dismissSafely();
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void wechatLoginGoesThroughTheTokenEndpointsToTheSamePath() throws Exception {
        // Sets the code that the next authorisation hands back, so the WeChat icon needs no WeChat
        // app; the test servers resolve this code to bob, uid 2.
        ShareManager.setNextAuthorisation("wx-code-bob");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.iv_wechat).performClick();
        waitFor("login", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, LoginManager.getInstance().getUid());
    }

    @Test
    public void registerPageClosesOnTheFinishUrl() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.tv_register).performClick();
        // The register page is started with a plain startActivity, not for a result, so it is read
        // from the ordinary started-activity queue.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginWebActivity.class.getName(), intent.getComponent().getClassName());
        LoginWebActivity web = Robolectric.buildActivity(LoginWebActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        // The page first loads the address passed in the url extra.
        assertEquals(intent.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        // Calling the client directly imitates the page navigating to the finish address, which
        // makes the web screen close.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "dwegame://login/finish");
        assertTrue(web.isFinishing());
    }
}
