/*
 * Tests the friend picker: it logs alice in through the real login screen, opens
 * SelectFriendActivity from a host's recorded intent, waits for her friends, narrows them by typed
 * text and taps bob. Picking a friend finishes the screen with RESULT_OK and the friend as the
 * selected_friend extra. The controller is kept so the After method can destroy the screen.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.bbs.comm.GetFriendVar;
import com.duowan.login.LoginActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelectFriendActivityTest {
    private ActivityController<SelectFriendActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** The list listens for login changes on the app-wide event bus until its screen is gone. */
    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
    }

    @Test
    public void loadsFiltersAndReturnsThePickedFriend() throws Exception {
        // The friend list needs a forum session: alice, whose friend is bob.
        TestServers.freshLogin();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("alice");
        ((EditText) login.findViewById(R.id.et_password)).setText("alice-pw-1");
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishes once the forum session exists, which the friend list needs.
        waitFor("login", login::isFinishing);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SelectFriendActivity.start(host);
        screen = Robolectric.buildActivity(SelectFriendActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        SelectFriendActivity picker = screen.get();
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // With alice's single friend, bob, the adapter counts 2, so it holds one row besides the
        // friends.
        waitFor("friends", () -> list.getAdapter().getItemCount() == 2);

        EditText search = picker.findViewById(R.id.et_search);
        // Typing filters at once: with no match, only the extra row remains and the empty view
        // shows.
        search.setText("zz");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.ll_empty_view).getVisibility());
        search.setText("bo");
        // Idling lays out the narrowed list so that position 0 has a view holder.
        shadowOf(Looper.getMainLooper()).idle();
        View bob = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("bob", ((TextView) bob.findViewById(R.id.tv_nickname)).getText().toString());
        bob.performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picked friend comes back as a serializable GetFriendVar.FriendItem carrying bob's
        // uid 2 and username.
        GetFriendVar.FriendItem friend = (GetFriendVar.FriendItem) shadowOf(picker).getResultIntent().getSerializableExtra("selected_friend");
        assertEquals(2, friend.uid);
        assertEquals("bob", friend.username);
    }
}
