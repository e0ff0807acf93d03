/*
 * Tests the app-update flow reached from SettingActivity. Opening settings runs a silent check
 * that only writes the newest version into the label. A tap on the update row then shows an update
 * dialog, or a toast saying the app is up to date. Accepting the dialog queues the apk with
 * DownloadManager and stores the download id under DOWNLOAD_ID in the default shared preferences.
 * A running download is not queued a second time, a failed one is replaced by a new request, and
 * the download-complete broadcast opens the installer on the downloaded file.
 */
package com.duowan.util;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.SettingActivity;
import com.duowan.TestServers;
import com.duowan.api.ApiUrls;
import com.duowan.dwegame.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {
    /**
     * Each test sets this controller so that tearDown can take the activity down and it does not
     * outlive its test.
     */
    private ActivityController<SettingActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    /** Settings, after its own silent check has put the newest version into the label. */
    private SettingActivity settings(String label) throws Exception {
        screen = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = screen.get();
        TextView version = a.findViewById(R.id.setting_version);
        // The label is filled in by a background check, so the test waits until it shows the
        // expected version; "1.1.0" is the version the test server offers.
        waitFor("version label", () -> label.equals(version.getText().toString()));
        return a;
    }

    private static PopupWindow dialog(Application app) {
        // Robolectric records popup windows on the application's shadow; the latest one is the
        // dialog shown last, or null if none has been shown.
        return shadowOf(app).getLatestPopupWindow();
    }

    /** A manual check from the settings row, then "upgrade" in the dialog it brings up. */
    private static void checkAndUpgrade(SettingActivity a) throws Exception {
        PopupWindow before = dialog(a.getApplication());
        a.findViewById(R.id.ll_setting_update).performClick();
        // An earlier dialog stays recorded, so a new dialog is recognised as a different object
        // from the one held before the tap.
        waitFor("update dialog", () -> dialog(a.getApplication()) != before);
        dialog(a.getApplication()).getContentView().findViewById(R.id.dialog_ok).performClick();
        assertFalse(dialog(a.getApplication()).isShowing());
    }

    @Test
    public void manualCheckOffersTheNewVersionDownloadsItAndOpensTheInstaller() throws Exception {
        SettingActivity a = settings("1.1.0");
        Application app = a.getApplication();
        // the automatic check on opening stays silent
        assertNull(dialog(app));

        a.findViewById(R.id.ll_setting_update).performClick();
        waitFor("update dialog", () -> dialog(app) != null);
        // The title reads "new version found 1.1.0", and the message carries the release notes.
        assertEquals("发现新版本 1.1.0", ((TextView) dialog(app).getContentView().findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(((TextView) dialog(app).getContentView().findViewById(R.id.dialog_msg)).getText().toString().contains("新增赛事筛选"));
        dialog(app).getContentView().findViewById(R.id.dialog_ok).performClick();
        assertFalse(dialog(app).isShowing());

        DownloadManager downloads = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued, and its id is the one stored under DOWNLOAD_ID; the
        // default -1 would find no request.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        long id = PreferenceManager.getDefaultSharedPreferences(a).getLong("DOWNLOAD_ID", -1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // The apk is fetched from download/dwegame-<version>.apk under ApiUrls.appsBaseUrl, with
        // the apk mime type.
        assertEquals(ApiUrls.appsBaseUrl + "download/dwegame-1.1.0.apk", shadowOf(request).getUri().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());

        // upgrading again while it runs adds no second download
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        checkAndUpgrade(a);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The completion broadcast is delivered through the main looper, so the looper is idled
        // before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        // The installer is an ACTION_VIEW intent with the apk mime type, pointing at the
        // destination of the request.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(shadowOf(request).getDestination(), install.getData());
    }

    @Test
    public void aFailedDownloadIsStartedAgainOnTheNextTap() throws Exception {
        SettingActivity a = settings("1.1.0");
        checkAndUpgrade(a);
        DownloadManager downloads = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        long first = PreferenceManager.getDefaultSharedPreferences(a).getLong("DOWNLOAD_ID", -1);
        // Marks the first download as failed, which the next upgrade must notice.
        shadowOf(shadowOf(downloads).getRequest(first)).setStatus(DownloadManager.STATUS_FAILED);
        // An unrelated preference is written first, to show that the retry replaces only
        // DOWNLOAD_ID rather than clearing the preferences.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("other", "kept").commit();

        checkAndUpgrade(a);
        long second = PreferenceManager.getDefaultSharedPreferences(a).getLong("DOWNLOAD_ID", -1);
        // The retry stores a new id, and the failed request is no longer in the manager.
        assertTrue(second != first);
        assertNull(shadowOf(downloads).getRequest(first));
        assertEquals(ApiUrls.appsBaseUrl + "download/dwegame-1.1.0.apk", shadowOf(shadowOf(downloads).getRequest(second)).getUri().toString());
        assertEquals("kept", PreferenceManager.getDefaultSharedPreferences(a).getString("other", null));
    }

    @Test
    public void manualCheckOnTheNewestVersionSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the installed versionCode raised to 2, a manual check finds nothing newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        // The settings helper is not used because here the label ends up holding text rather than
        // a version.
        screen = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = screen.get();
        a.findViewById(R.id.ll_setting_update).performClick();
        // The toast reads "already the newest version"; the label shows the same text and no
        // dialog is recorded.
        waitFor("newest", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已是最新版本", ((TextView) a.findViewById(R.id.setting_version)).getText().toString());
        assertNull(dialog(app));
    }
}
