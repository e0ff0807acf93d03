package com.duowan.share;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.GamesTestUser;
import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.dwegame.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private static final String LINK = "http://games.example/index.php?r=user/tasklist";

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** The share screen as the web page's "more" button opens it. */
    private static ShareActivity open() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActivity.startShare(page, "每日任务", "", LINK, null);
        return Robolectric.buildActivity(ShareActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    /** The target of the share panel shown with this text (the SDK's targets, then the app's). */
    private static View target(ShareActivity a, String text) {
        ViewGroup root = a.getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup targets = (ViewGroup) ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < targets.getChildCount(); i++) {
            if (((TextView) targets.getChildAt(i)).getText().toString().equals(text)) return targets.getChildAt(i);
        }
        throw new AssertionError("no target " + text);
    }

    private static int shares() {
        JsonObject reports = GamesTestUser.record().getAsJsonObject("taskReports");
        return reports.has("share") ? reports.get("share").getAsInt() : 0;
    }

    @Test
    public void onlyASuccessfulShareSendsTheReward() throws Exception {
        GamesTestUser.logIn();
        int before = shares();

        ShareActivity failed = open();
        target(failed, "微信好友").performClick();
        assertTrue(failed.isFinishing());

        duowan.com.sharesdk.ShareActivity.setNextShareSucceeds();
        ShareActivity shared = open();
        target(shared, "微信好友").performClick();
        assertTrue(shared.isFinishing());
        waitFor("reward", () -> shares() > before);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, shares());
    }

    @Test
    public void copyLinkPutsThePageLinkOnTheClipboard() {
        ShareActivity a = open();
        target(a, a.getString(R.string.copy_link)).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void wechatCallbackScreenIsOpenToWechatAndCloses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0).exported);
        Intent fromWechat = new Intent().setClassName(app, WXEntryActivity.class.getName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWechat).setup().get().isFinishing());
    }
}
