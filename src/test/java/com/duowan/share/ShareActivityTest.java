/*
 * Checks two targets of the share panel that ShareActivity shows. Sharing to WeChat friends
 * reports one share to the games server for the logged-in user, and "copy link" puts the page link
 * on the clipboard and closes the panel. Each test opens the panel the way a web page's button
 * does, through startShare. It then finds a target by its label in the panel's view tree.
 */
package com.duowan.share;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.GamesTestUser;
import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        // startShare needs an activity to start from; a blank Activity is enough, and the intent
        // it started is used to build ShareActivity.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActivity.startShare(page, "每日任务", "", LINK, null);
        return Robolectric.buildActivity(ShareActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    /** The target of the share panel shown with this text (the SDK's targets, then the app's). */
    private static View target(ShareActivity a, String text) {
        ViewGroup root = a.getWindow().getDecorView().findViewById(android.R.id.content);
        // Takes the first child three times from the content view to reach the row of targets, so
        // any change in the panel's nesting breaks this lookup.
        ViewGroup targets = (ViewGroup) ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < targets.getChildCount(); i++) {
            // Every child of the row is cast to TextView and matched on its exact label.
            if (((TextView) targets.getChildAt(i)).getText().toString().equals(text)) return targets.getChildAt(i);
        }
        throw new AssertionError("no target " + text);
    }

    @Test
    public void aShareToAnOutsideAppSendsTheShareReward() throws Exception {
        GamesTestUser.logIn();
        // The share count is kept per user on the games server, so it is read before opening the
        // panel and the test then waits for exactly one more.
        int before = shares();
        ShareActivity a = open();
        // "微信好友" is the WeChat friends target.
        target(a, "微信好友").performClick();
        // The panel closes at once, before the share report has reached the server.
        assertTrue(a.isFinishing());
        waitFor("reward", () -> shares() == before + 1);
    }

    private static int shares() {
        JsonObject reports = GamesTestUser.record().getAsJsonObject("taskReports");
        // A user who has never shared has no "share" key, which counts as 0.
        return reports.has("share") ? reports.get("share").getAsInt() : 0;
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
}
