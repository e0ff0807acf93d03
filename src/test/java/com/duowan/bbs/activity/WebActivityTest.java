/*
 * Robolectric tests of how WebActivity decides between showing a page itself and handing it to
 * another app. The open helper calls WebActivity.start from a throwaway host, takes the intent
 * that call recorded and builds the real screen from it, so the URL and title arrive as extras the
 * way they would in the app. The shared screen controller is set by open and torn down after every
 * test. Links are then simulated by calling the WebView's client directly, and the tests check
 * what was loaded in place and what intents were started.
 */
package com.duowan.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.bbs.config.ApiConfig;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Set only by open and read by closeScreen, so every test must open a screen before it ends.
     */
    private ActivityController<WebActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @After
    public void closeScreen() {
        // Drives the screen through the rest of its lifecycle in the order Android would, so
        // nothing it started outlives the test.
        screen.pause().stop().destroy();
    }

    private WebActivity open(String url, String title) {
        // The host exists only as a context for start; Robolectric records the intent it starts
        // instead of launching anything.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebActivity.start(host, url, title);
        // Building from the recorded intent means WebActivity reads exactly the extras that start
        // wrote.
        screen = Robolectric.buildActivity(WebActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        return screen.get();
    }

    /** A browser on the device, so links handed out have somewhere to go. */
    private static void installBrowser(WebActivity page) {
        // Registers an activity that resolves ACTION_VIEW for this one URL, so an intent for it
        // has a target on the simulated device.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "browser.example.Browser";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://other.example/page")), browser);
    }

    @Test
    public void theForumsPageLoadsInAppAndOnlyTrustedLinksStay() {
        // as the user centre opens the sign calendar, on the forum's own server
        WebActivity page = open(ApiConfig.SIGN_CALENDAR_URL, "签到日历");
        WebView web = page.findViewById(R.id.web_view);
        assertFalse(page.isFinishing());
        assertEquals("签到日历", ((TextView) page.findViewById(R.id.web_toolbar_title)).getText().toString());
        assertEquals(ApiConfig.SIGN_CALENDAR_URL, shadowOf(web).getLastLoadedUrl());
        installBrowser(page);

        // Calling shouldOverrideUrlLoading by hand stands in for the user following a link inside
        // the page.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // m.yy.com ends in ".yy.com", so the client claims the link, loads it in the same WebView,
        // shows the close button and starts no other activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://m.yy.com/news/1.html"));
        assertEquals("http://m.yy.com/news/1.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.web_toolbar_close).getVisibility());
        assertNull(shadowOf(page).getNextStartedActivity());

        // another site is handed to the browser
        client.shouldOverrideUrlLoading(web, "http://other.example/page");
        // The last loaded URL is still the previous page, which shows the other site was not
        // loaded here.
        assertEquals("http://m.yy.com/news/1.html", shadowOf(web).getLastLoadedUrl());
        Intent out = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://other.example/page", out.getDataString());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aPageOfAnotherSiteIsHandedOutAndTheScreenCloses() {
        // "yy.com" is not under ".yy.com"
        WebActivity page = open("http://yy.com/x", null);
        // The screen finishes during setup, before any load, so the WebView has no last URL; a
        // null title is accepted.
        assertTrue(page.isFinishing());
        assertNull(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
