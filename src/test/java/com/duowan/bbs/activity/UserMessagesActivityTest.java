/*
 * Robolectric tests of the messages centre and the system notices. writeAndAskFriendship prepares
 * the data: it logs in as one user, sends a chat line and a friend request to another user, then
 * logs in as that other user. The tests then open the recipient's screens and find rows by the
 * text they show. The test object registers itself on the default EventBus only around the friend
 * request, and takes the ActionResultEvent through onEvent. Screens opened through the Screens
 * rule are closed through it before the user changes.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.Screens;
import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.bbs.event.ActionResultEvent;
import com.duowan.bbs.request.ForumApi;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class UserMessagesActivityTest {
    @Rule
    public final Screens screens = new Screens();

    /**
     * JUnit makes a new instance for each test, so this starts as null in every test and is set by
     * the first ActionResultEvent that arrives while registered.
     */
    private ActionResultEvent requestSent;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /**
     * greenrobot EventBus of this package finds handlers by the public method name onEvent and its
     * parameter type, so renaming this stops delivery.
     */
    public void onEvent(ActionResultEvent event) {
        requestSent = event;
    }

    /** The row whose view textId shows text, or null. */
    private static View row(RecyclerView list, int textId, String text) {
        // Idling the main looper first lets pending binding and layout finish, so the children
        // scanned are up to date.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            // Only laid-out children are searched, and the first match wins.
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** One user writes to another and asks to be friends; then the other one is logged in. */
    private void writeAndAskFriendship(int from, String fromName, int to, String toName, String text) throws Exception {
        // The yyuid is 10000 plus the uid, as in the other tests, e.g. uid 8 gives 10008.
        UserCenterActivityTest.logIn(from, 10000 + from, fromName);
        // A throwaway host captures the intent that ChatActivity.launch builds, so the chat screen
        // opens with the same extras as a real launch.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChatActivity.launch(host, 0, 0, to, toName);
        ChatActivity chat = screens.open(ChatActivity.class, shadowOf(host).getNextStartedActivity()).get();
        // The conversation list must be shown before the text is typed and sent.
        waitFor("conversation", () -> chat.findViewById(R.id.recycler_view).isShown());
        ((EditText) chat.findViewById(R.id.et_chat)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        // The test listens only around the friend request, and the finally block unregisters even
        // when the wait times out.
        EventBus.getDefault().register(this);
        try {
            // The request text "我是" followed by the sender's name is what
            // friendRequestInSystemMessagesIsAccepted later looks for in the notice.
            ForumApi.addFriend(to, "我是" + fromName);
            waitFor("friend request", () -> requestSent != null);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // If the request failed, the server's message string becomes the assertion message.
        assertTrue(requestSent.response.Message.messagestr, requestSent.isSuccess());
        // The chat screens are closed before the recipient logs in.
        screens.close();
        UserCenterActivityTest.logIn(to, 10000 + to, toName);
    }

    @Test
    public void messagesCentreListsConversationsAndOpensThemSystemAndAtMessages() throws Exception {
        // User 8 writes to user 7 and asks for friendship; the centre is then opened as user 7.
        writeAndAskFriendship(8, "heidi", 7, "grace", "晚上一起看比赛吗");
        UserMessagesActivity centre = screens.open(UserMessagesActivity.class, new Intent()).get();
        RecyclerView list = centre.findViewById(R.id.recycler_view);
        waitFor("conversations", () -> row(list, R.id.tv_title, "heidi") != null);
        View heidi = row(list, R.id.tv_title, "heidi");
        assertEquals("晚上一起看比赛吗", ((TextView) heidi.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.VISIBLE, heidi.findViewById(R.id.iv_new_chat).getVisibility());
        heidi.performClick();
        Intent chat = shadowOf(centre).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(8, chat.getIntExtra("com.duowan.bbs.bbsuid", 0));
        assertEquals("heidi", chat.getStringExtra("com.duowan.bbs.username"));
        // The row is looked up again because rebinding may have replaced the old view.
        assertEquals(View.GONE, row(list, R.id.tv_title, "heidi").findViewById(R.id.iv_new_chat).getVisibility());

        // the unread notice marks the system messages row, which opens them
        View system = row(list, R.id.tv_title, centre.getString(R.string.system_message_title));
        ImageView tip = system.findViewById(R.id.iv_arrow);
        // The arrow's drawable must come from the message_tip resource, which is the unread mark.
        assertEquals(R.drawable.message_tip, shadowOf(tip.getDrawable()).getCreatedFromResId());
        system.performClick();
        assertEquals(SystemMessageActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());

        row(list, R.id.tv_title, centre.getString(R.string.at_message_title)).performClick();
        AtMessageActivity at = screens.open(AtMessageActivity.class, shadowOf(centre).getNextStartedActivity()).get();
        shadowOf(Looper.getMainLooper()).idle();
        // After an idle the @-messages list must have at least one laid-out row.
        assertTrue(((RecyclerView) at.findViewById(R.id.recycler_view)).getChildCount() > 0);

        // a shielded user's conversation takes no room
        BlacklistFragment.add(8, "heidi");
        UserMessagesActivity again = screens.open(UserMessagesActivity.class, new Intent()).get();
        RecyclerView shielded = again.findViewById(R.id.recycler_view);
        waitFor("conversations", () -> row(shielded, R.id.tv_title, "heidi") != null);
        // The shielded conversation's row is still in the list but laid out with zero height.
        assertEquals(0, row(shielded, R.id.tv_title, "heidi").getHeight());
    }

    @Test
    public void friendRequestInSystemMessagesIsAccepted() throws Exception {
        // User 6 writes to user 5 and sends a friend request; the notices are then opened as user
        // 5.
        writeAndAskFriendship(6, "frank", 5, "erin", "你好");
        SystemMessageActivity notices = screens.open(SystemMessageActivity.class, new Intent()).get();
        RecyclerView list = notices.findViewById(R.id.recycler_view);
        waitFor("notices", () -> row(list, R.id.tv_nickname, "frank") != null);
        View request = row(list, R.id.tv_nickname, "frank");
        // The notice carries the text sent with the request.
        assertTrue(((TextView) request.findViewById(R.id.tv_msg)).getText().toString().contains("我是frank"));
        Button add = request.findViewById(R.id.btn_add_friend);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(notices.getString(R.string.system_message_add_friend), add.getText().toString());

        add.performClick();
        // Acceptance is detected by the toast text, which is compared literally.
        waitFor("accepted", () -> "你们已经是好友了".equals(ShadowToast.getTextOfLatestToast()));
        // After acceptance the row's button shows the friend-added label and is disabled.
        Button added = row(list, R.id.tv_nickname, "frank").findViewById(R.id.btn_add_friend);
        assertEquals(notices.getString(R.string.system_message_friend_added), added.getText().toString());
        assertFalse(added.isEnabled());
    }
}
