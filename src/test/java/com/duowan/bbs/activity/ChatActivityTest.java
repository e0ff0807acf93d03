/*
 * Drives the chat screen end to end under Robolectric, against test servers started once for the
 * class. chatWith opens a conversation the way another screen would, through ChatActivity.launch
 * on a throwaway host. The Screens rule takes the recorded intent and owns the screen until it is
 * closed. messages reaches the adapter behind the screen's recycler view. Each test logs a user in
 * before opening a chat: the first sends from one side and reads from the other, and the second
 * walks from the chat to its settings and the blacklist.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.Screens;
import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.comm.GetChatVar;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** A conversation as the user centre's "send message" opens it. */
    private ChatActivity chatWith(int bbsuid, String username) {
        // The host exists only so that launch has something to start from; the intent it records
        // carries launch's extras, and those extras are what the opened chat is built from.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChatActivity.launch(host, 0, 0, bbsuid, username);
        return screens.open(ChatActivity.class, shadowOf(host).getNextStartedActivity()).get();
    }

    private static BaseListAdapter<GetChatVar.ChatItem> messages(ChatActivity chat) {
        // The cast is unchecked, so an adapter holding other row types would only fail once its
        // items are read as GetChatVar.ChatItem.
        return (BaseListAdapter<GetChatVar.ChatItem>) ((RecyclerView) chat.findViewById(R.id.recycler_view)).getAdapter();
    }

    @Test
    public void sentMessagesReachTheOtherSideWhoseOlderMessagesLoadAtTheTop() throws Exception {
        UserCenterActivityTest.logIn(5, 10005, "erin");
        ChatActivity erin = chatWith(7, "grace");
        assertEquals("grace", ((TextView) erin.findViewById(R.id.tv_title)).getText().toString());
        BaseListAdapter<GetChatVar.ChatItem> sent = messages(erin);
        waitFor("conversation", () -> erin.findViewById(R.id.recycler_view).isShown());
        // The conversation may already hold messages, so every later position is an offset from
        // this count rather than a fixed number.
        int before = sent.getDataCount();
        EditText input = erin.findViewById(R.id.et_chat);
        // Twenty-one sends is one more than the first page of 20 the other side receives, so at
        // least one sent message only arrives through the older-page load.
        for (int i = 1; i <= 21; i++) {
            input.setText("第" + i + "条");
            erin.findViewById(R.id.btn_send).performClick();
            // Each send is awaited before the next one is typed, which keeps their order. For
            // example, with before at 3 the first pass waits for a count of 4.
            final int count = before + i;
            waitFor("sent " + i, () -> sent.getDataCount() == count);
        }
        assertEquals("", input.getText().toString());
        // Data rows start at position 1, so with before plus 21 messages the newest sits at
        // position before + 21.
        assertEquals("第21条", sent.getItem(before + 21).content);
        screens.close();

        // grace reads the newest 20, erin's on the left, then drags to the top for the rest
        UserCenterActivityTest.logIn(7, 10007, "grace");
        ChatActivity grace = chatWith(5, "erin");
        // a second screen with erin (as the chat settings' user row opens one) is given the same answers
        BaseListAdapter<GetChatVar.ChatItem> second = messages(chatWith(5, "erin"));
        BaseListAdapter<GetChatVar.ChatItem> received = messages(grace);
        RecyclerView list = grace.findViewById(R.id.recycler_view);
        waitFor("first page", () -> received.getDataCount() == 20 && second.getDataCount() == 20);
        assertEquals("第21条", received.getItem(20).content);
        assertEquals("第21条", second.getItem(20).content);
        // The newest row must have view type 1, the type used for the other user's messages on
        // this side.
        assertEquals(1, received.getItemViewType(20));
        // Idling the main looper lays the list out, which the drag needs before it can scroll.
        shadowOf(Looper.getMainLooper()).idle();
        // A drag of -20000 is far more than the list's height, so it pulls the list to its top and
        // triggers the older page.
        UserThreadsActivityTest.drag(list, -20000);
        // Once the older page is in, grace sees every earlier message plus all 21 sent ones.
        waitFor("older page", () -> received.getDataCount() == before + 21);
        assertEquals("第1条", received.getItem(before + 1).content);
        assertEquals("第21条", received.getItem(before + 21).content);
    }

    @Test
    public void chatSettingsShieldTheUserUntilTakenOffTheBlacklist() throws Exception {
        UserCenterActivityTest.logIn(7, 10007, "grace");
        ChatActivity chat = chatWith(8, "heidi");
        waitFor("conversation", () -> chat.findViewById(R.id.recycler_view).isShown());
        // The detail icon opens the chat settings for heidi, uid 8.
        chat.findViewById(R.id.iv_detail).performClick();
        ChatDetailActivity detail = screens.open(ChatDetailActivity.class, shadowOf(chat).getNextStartedActivity()).get();
        assertEquals("heidi", ((TextView) detail.findViewById(R.id.tv_nickname)).getText().toString());
        detail.findViewById(R.id.rl_user).performClick();
        // The user row starts a profile screen whose UID extra is heidi's uid.
        assertEquals(8, shadowOf(detail).getNextStartedActivity().getIntExtra("com.duowan.bbs.UID", 0));

        detail.findViewById(R.id.rl_shield_message).performClick();
        BlackistActivity blacklist = screens.open(BlackistActivity.class, shadowOf(detail).getNextStartedActivity()).get();
        RecyclerView list = blacklist.findViewById(R.id.recycler_view);
        BaseListAdapter<?> users = (BaseListAdapter<?>) list.getAdapter();
        shadowOf(Looper.getMainLooper()).idle();
        // Heidi is expected to be grace's only blacklisted user, and BlacklistFragment.contains
        // checks the same uid.
        assertEquals(1, users.getDataCount());
        assertTrue(BlacklistFragment.contains(8));

        // Tapping a row only asks for confirmation; heidi is removed from the blacklist after the
        // positive button is pressed and the looper runs.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, users.getDataCount());
        assertTrue(!BlacklistFragment.contains(8));
    }
}
