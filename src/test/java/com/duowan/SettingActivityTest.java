/*
 * Tests the settings screen and the screens it leads to. It covers the shown cache size and
 * clearing it, the rows that start the thread, notice and about screens, and the notice switches
 * that set server deny flags, stored preferences and the push started state. It also covers the
 * about page's three site links and that each resume and pause is reported once. Server state is
 * read back through GamesTestUser.record() and local state through PrefsHelper.
 */
package com.duowan;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.duowan.bbs.activity.ThreadActivity;
import com.duowan.dwegame.R;
import com.duowan.login.LoginWebActivity;
import com.duowan.util.CacheManager;
import com.duowan.util.PrefsHelper;
import com.yy.a.a.a_2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /**
     * Consumes the next started intent, checks its target class and returns it so the caller can
     * check its extras.
     */
    private static Intent next(Activity a, Class<?> type) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The shown cache size in K ("0 K", "300.5 K", "1.2 M"); -1 before it is known. */
    private static float shownKb(TextView size) {
        // "300.5 K" splits into "300.5" and "K", giving 300.5. "1.2 M" gives 1.2 × 1024 = 1228.8.
        // Any other text, such as a placeholder before the size is computed, gives -1.
        String[] shown = size.getText().toString().split(" ");
        if (shown.length != 2 || !shown[0].matches("[0-9.]+")) return -1;
        return Float.parseFloat(shown[0]) * (shown[1].equals("M") ? 1024 : 1);
    }

    @Test
    public void showsTheCacheSizeAndClearsIt() throws Exception {
        File cached = new File(CacheManager.getInstance().getThumbDir(), "thumb-test");
        // A 300 × 1024 byte file in the thumbnail directory makes the shown size at least 300 K.
        Files.write(cached.toPath(), new byte[300 * 1024]);
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        TextView size = screen.get().findViewById(R.id.tv_cache_size);
        waitFor("size", () -> shownKb(size) >= 300);
        float before = shownKb(size);

        screen.get().findViewById(R.id.ll_setting_cache).performClick();
        waitFor("cleared", () -> {
            // Each check advances the main looper 200 ms, so delayed main-thread posts from the
            // clear get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Cleared means a known size at least 300 K below the first reading, for example from
            // 512.0 K down to at most 212.0 K.
            return shownKb(size) >= 0 && shownKb(size) <= before - 300;
        });
        assertFalse(cached.exists());
        screen.pause().stop().destroy();
    }

    @Test
    public void rowsOpenTheFaqThreadNotificationsAndAbout() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.ll_setting_question).performClick();
        assertEquals(45065428, next(a, ThreadActivity.class).getIntExtra("com.duowan.bbs.TID", 0));
        a.findViewById(R.id.ll_setting_notice).performClick();
        next(a, NoticeActivity.class);
        a.findViewById(R.id.ll_setting_about_us).performClick();
        next(a, AboutUsActivity.class);
    }

    private static boolean serverDenies(String flag) {
        return GamesTestUser.record().get(flag).getAsInt() == 1;
    }

    @Test
    public void noticeSwitchesSetTheServerFlagsAndPush() throws Exception {
        GamesTestUser.logIn();
        // All three switches are stored as on first, so the screen opens with them checked.
        for (String key : new String[]{"notice_match", "notice_guess", "notice_shake"}) PrefsHelper.putBoolean(key, true);
        ActivityController<NoticeActivity> screen = Robolectric.buildActivity(NoticeActivity.class).setup();
        NoticeActivity a = screen.get();
        CheckBox match = a.findViewById(R.id.notice_match);
        CheckBox guess = a.findViewById(R.id.notice_guess);
        assertTrue(match.isChecked() && guess.isChecked());

        match.performClick();
        // Turning match off sets deny_match_begin_msg to 1 on the server and stores false locally.
        // Push stays started because guess is still on.
        waitFor("match off", () -> serverDenies("deny_match_begin_msg") && !PrefsHelper.getBoolean("notice_match", true));
        assertTrue("guess still on", PushManager.started);
        guess.performClick();
        waitFor("guess off", () -> serverDenies("deny_guess_result_msg") && !PrefsHelper.getBoolean("notice_guess", true));
        // With both match and guess off, push is stopped, and turning match back on restarts it;
        // push runs while either of the two is on.
        assertFalse(PushManager.started);
        match.performClick();
        waitFor("match on", () -> !serverDenies("deny_match_begin_msg") && PrefsHelper.getBoolean("notice_match", false));
        assertTrue(PushManager.started);

        // shake and voice only change how push notifications are shown
        ((CheckBox) a.findViewById(R.id.notice_shake)).performClick();
        // Turning shake off clears DEFAULT_VIBRATE from the default notification builder's
        // defaults, while DEFAULT_SOUND stays set.
        assertFalse(PrefsHelper.getBoolean("notice_shake", true));
        int defaults = PushManager.defaultNotificationBuilder.notificationDefaults;
        assertEquals(0, defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(Notification.DEFAULT_SOUND, defaults & Notification.DEFAULT_SOUND);

        // refused while logged out: the setting stays as it was
        TestServers.freshLogin().logout();
        // After logout the server refuses the change, the failure toast shows, and notice_guess
        // keeps its earlier false value.
        guess.performClick();
        waitFor("refusal", () -> "设置失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PrefsHelper.getBoolean("notice_guess", true));
        screen.pause().stop().destroy();
    }

    @Test
    public void aboutOpensTheThreeSites() {
        AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        a.findViewById(R.id.ll_egame_site).performClick();
        assertEquals(a.getString(R.string.official_website_url), next(a, LoginWebActivity.class).getStringExtra("url"));
        a.findViewById(R.id.ll_duowan_site).performClick();
        assertEquals(a.getString(R.string.duowan_website_url), next(a, WebViewActivity.class).getStringExtra("url"));
        a.findViewById(R.id.ll_5253_site).performClick();
        assertEquals(a.getString(R.string.shouyou_website_url), next(a, WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void eachPageResumeAndPauseIsReportedOnce() {
        // Report entries are counted before the screen opens because the list also holds entries
        // from earlier screens; only the increase is checked.
        int resumes = Collections.frequency(a_2.a().reports, "resume AboutUsActivity");
        int pauses = Collections.frequency(a_2.a().reports, "pause AboutUsActivity");
        ActivityController<AboutUsActivity> screen = Robolectric.buildActivity(AboutUsActivity.class).setup();
        assertEquals(resumes + 1, Collections.frequency(a_2.a().reports, "resume AboutUsActivity"));
        // Pausing alone must add exactly one pause report.
        screen.pause();
        assertEquals(pauses + 1, Collections.frequency(a_2.a().reports, "pause AboutUsActivity"));
    }
}
