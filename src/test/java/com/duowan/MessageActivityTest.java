/*
 * Drives the message list screen against the test servers with a logged-in games user. It opens
 * the activity, waits for at least two message rows, checks the first row's sender, text and link,
 * and checks that the second row has no link. It then clicks the link and checks the intent of the
 * web screen that starts. Read state is taken from the server-side user record, not from the UI,
 * so message 12 counts as read only once the server has been told, while message 11 must stay
 * unread.
 */
package com.duowan;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.duowan.dwegame.R;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    /**
     * Assigned by the test so tearDown can pause, stop and destroy it; if a test never assigns it,
     * tearDown throws on null.
     */
    private ActivityController<MessageActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @Before
    public void setUp() throws Exception {
        GamesTestUser.logIn();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    /**
     * Scans the user's server record for the message with this id and reports whether its "readed"
     * field is 1. An id that is absent fails the test instead of returning false, so a wrong id
     * can't pass as unread.
     */
    private static boolean read(int msgId) {
        for (JsonElement m : GamesTestUser.record().getAsJsonArray("messages")) {
            if (m.getAsJsonObject().get("msg_id").getAsInt() == msgId) {
                return m.getAsJsonObject().get("readed").getAsInt() == 1;
            }
        }
        throw new AssertionError("no message " + msgId);
    }

    @Test
    public void linkMarksTheMessageReadAndOpensIt() throws Exception {
        screen = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity a = screen.get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor("messages", () -> list.getAdapter().getItemCount() >= 2);
        // Runs pending main-looper work so the rows are laid out and view holders exist at
        // positions 0 and 1.
        shadowOf(Looper.getMainLooper()).idle();
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("任务提醒", ((TextView) first.findViewById(R.id.message_username)).getText().toString());
        assertEquals("今天的任务还没有完成。", ((TextView) first.findViewById(R.id.message_content)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.message_link).getVisibility());
        TextView link = first.findViewById(R.id.message_link);
        assertEquals("去做任务", link.getText().toString());
        assertFalse(read(12));

        link.performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").endsWith("index.php?r=user/tasklist"));
        assertEquals("任务提醒", web.getStringExtra("title"));
        assertFalse(web.getBooleanExtra("show_toolbar", true));
        assertTrue(web.getBooleanExtra("no_refresh", false));
        // Checked by waiting rather than asserted at once, because the record changes only after
        // the server has handled the request the click sent.
        waitFor("marked read", () -> read(12));
        assertFalse(read(11));
    }
}
