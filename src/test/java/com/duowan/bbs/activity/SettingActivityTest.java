/*
 * Walks the forum settings screens the way a user reaches them. Each step taps a row, asserts
 * which activity the tap started, and opens that activity through the Screens rule. The test
 * servers start once for the class. waitFor polls until background results show, such as the
 * computed cache size. The tests check three things: browsing choices that are persisted and read
 * back through AppSettings, the alert switches as reflected in the push library's default
 * notification flags, and cache clearing.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.android.pushservice.PushManager;
import com.duowan.Screens;
import com.duowan.TestServers;
import com.duowan.bbs.AppContext;
import com.duowan.bbs.AppSettings;
import com.duowan.bbs.R;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** Taps the row and opens the screen it starts. */
    private <A extends Activity> ActivityController<A> tap(Activity from, int id, Class<A> type) {
        // Asserting the started component before opening it makes a wrong row fail here rather
        // than later on a missing view.
        from.findViewById(id).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return screens.open(type, next);
    }

    /** The forum settings as the user centre's settings row opens them. */
    private Activity openSettings() {
        // A plain Activity serves only as the host that captures the intent SettingActivity.start
        // queues.
        Activity host = screens.open(Activity.class, new Intent()).get();
        SettingActivity.start(host);
        return screens.open(SettingActivity.class, shadowOf(host).getNextStartedActivity()).get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void browsingChoicesAreKeptForTheNextVisitAndTheThreadScreens() {
        ActivityController<SettingBrowsingActivity> browsing = tap(openSettings(), R.id.rl_browsing_setting, SettingBrowsingActivity.class);
        // With nothing stored yet, the font size reads as the middle setting.
        assertEquals("中", text(browsing.get(), R.id.tv_font_size));
        browsing.get().findViewById(R.id.btn_night_mode).performClick();
        tap(browsing.get(), R.id.rl_font_size_setting, SettingFontSizeActivity.class).get().findViewById(R.id.rl_font_size_small).performClick();
        tap(browsing.get(), R.id.rl_image_quality_setting, SettingImageQualityActivity.class).get().findViewById(R.id.rl_quality_low).performClick();
        // The labels are checked only after a pause and resume, the point where this screen is
        // expected to show choices made on the sub-screens it opened.
        browsing.pause().resume();
        assertEquals("小", text(browsing.get(), R.id.tv_font_size));
        assertEquals("低质量", text(browsing.get(), R.id.tv_image_quality));

        // A second settings screen, opened from scratch, proves the choices are read back from
        // storage and not from the first screen's state.
        Activity again = tap(openSettings(), R.id.rl_browsing_setting, SettingBrowsingActivity.class).get();
        assertTrue(((ToggleButton) again.findViewById(R.id.btn_night_mode)).isChecked());
        assertEquals("小", text(again, R.id.tv_font_size));
        SettingFontSizeActivity font = tap(again, R.id.rl_font_size_setting, SettingFontSizeActivity.class).get();
        assertTrue(font.findViewById(R.id.iv_font_size_small).isSelected());
        assertFalse(font.findViewById(R.id.iv_font_size_middle).isSelected());
        // What the thread screens read: smaller text, thumbnails for the images.
        assertEquals(0.85f, AppSettings.getFontScale(), 0f);
        assertEquals("http://h/a.png.thumb.jpg", AppSettings.resolveImageUrl("http://h/a.png"));
    }

    /** Voice and vibration both off is a mute: the master switch turns on and notifications go silent. */
    @Test
    public void alertsMuteOnlyWhenVoiceAndVibrationAreBothOff() {
        Activity alerts = tap(openSettings(), R.id.rl_message_alerts, SettingMessageAlertActivity.class).get();
        ToggleButton master = alerts.findViewById(R.id.btn_message_alert);
        // The master switch starts off; turning voice off alone leaves vibration on, so the
        // defaults hold lights and vibrate.
        assertFalse(master.isChecked());
        alerts.findViewById(R.id.btn_message_alert_voice).performClick();
        assertFalse(master.isChecked());
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, PushManager.defaultNotificationBuilder.notificationDefaults);

        alerts.findViewById(R.id.btn_message_alert_vibration).performClick();
        assertTrue(master.isChecked());
        assertTrue(AppSettings.getBoolean("bbs_message_alert"));
        // With vibration off as well, the mute flag is stored and only the lights flag remains.
        assertEquals(Notification.DEFAULT_LIGHTS, PushManager.defaultNotificationBuilder.notificationDefaults);

        // The master switch off again unmutes, with voice and vibration as last chosen (off).
        master.performClick();
        assertFalse(AppSettings.getBoolean("bbs_message_alert"));
        assertFalse(((ToggleButton) alerts.findViewById(R.id.btn_message_alert_voice)).isChecked());
    }

    @Test
    public void clearingTheCacheEmptiesItAndKeepsItsFolder() throws Exception {
        File cached = new File(AppContext.getInstance().getCachePath(), "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 3 × 1024 bytes is 3072 bytes, which the screen shows as 3.0 K.
            out.write(new byte[3 * 1024]);
        }
        Activity features = tap(openSettings(), R.id.rl_features, SettingFeaturesActivity.class).get();
        // The size label fills in after the screen opens, so it is polled rather than read once.
        waitFor("cache size", () -> text(features, R.id.tv_cache_size).equals("3.0 K"));

        features.findViewById(R.id.rl_clear_cache).performClick();
        waitFor("cleared", () -> text(features, R.id.tv_cache_size).equals("0 K"));
        assertFalse(cached.exists());
        // Clearing removes the files but the cache directory itself must remain.
        assertTrue(new File(AppContext.getInstance().getCachePath()).isDirectory());
    }
}
