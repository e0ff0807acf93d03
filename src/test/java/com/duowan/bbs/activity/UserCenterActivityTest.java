/*
 * Robolectric tests of the user centre screen, run against test servers that start once per class.
 * Each test logs a user in through logIn and opens a profile by uid. It then polls with waitFor
 * until server data reaches the views, and checks what each tap starts through the activity
 * shadow. The tests share the servers' state, and a test that changes it (a follow, a forum
 * follow) changes it back before it ends. Screens opened through the Screens rule and profile()
 * come from that rule.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.Screens;
import com.duowan.TestServers;
import com.duowan.view.LoadDataStateView;
import com.duowan.bbs.R;
import com.duowan.bbs.comm.ImageItem;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.login.Account;
import com.duowan.login.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {
    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void servers() {
        // Every test here makes real requests, so the servers must be up before the first test of
        // the class runs.
        TestServers.start();
    }

    /** Logs in with a session the forum server holds. */
    static Sessions.Session logIn(int uid, long yyuid, String name) throws Exception {
        // The session is opened on the server first, because the account saved next builds its
        // auth key from this session's auth and saltkey; the app's requests then carry a key that
        // matches the session.
        Sessions.Session s = Sessions.open(uid, yyuid);
        TestServers.freshLogin().saveAccount(new Account(uid, name, AvatarUrls.buildAuthKey(s.auth, s.saltkey), yyuid, ""));
        // The session is returned so a caller can later end it with Sessions.close and see how the
        // app behaves without a forum session.
        return s;
    }

    private UserCenterActivity profile(int uid) {
        // The UID extra picks whose profile opens: the tests pass 0 for the logged-in user's own
        // profile and a positive uid for another user's.
        Intent intent = new Intent().putExtra("com.duowan.bbs.UID", uid);
        return screens.open(UserCenterActivity.class, intent).get();
    }

    private static String text(View root, int id) {
        // The found view is cast to TextView, so a wrong id or a view that is not a TextView
        // throws and fails the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Searching from the decor view reaches every view in the window.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps a view and returns the screen it opened. */
    private static Intent tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so consecutive taps each
        // read their own screen; it returns null when the tap started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void ownProfileShowsTheUserOpensItsRowsAndUploadsANewAvatar() throws Exception {
        logIn(5, 10005, "erin");
        UserCenterActivity screen = profile(0);
        // The nickname is the signal that the profile answer has been bound; the counts and posts
        // asserted next come from the same answer.
        waitFor("profile", () -> text(screen, R.id.tv_nickname).equals("erin"));
        assertEquals("6", text(screen, R.id.tv_jifen));
        assertEquals("3", text(screen, R.id.tv_money));
        // On one's own profile the follow button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_follow).getVisibility());
        // The title is looked up inside the posts container, so it is the first post's title there
        // and not another tv_post_title elsewhere on the screen.
        assertEquals("今晚比赛谁去现场看？", text(screen.findViewById(R.id.ll_posts_list), R.id.tv_post_title));

        // The fans row opens the fans-and-followers list with type "follower"; the other rows are
        // only checked for the screen they open.
        Intent fans = tap(screen, R.id.rl_my_fans);
        assertEquals(FansAndFollowersActivity.class.getName(), fans.getComponent().getClassName());
        assertEquals("follower", fans.getStringExtra("type"));
        assertEquals(FollowForumsActivity.class.getName(), tap(screen, R.id.rl_my_forums).getComponent().getClassName());
        assertEquals(UserThreadsActivity.class.getName(), tap(screen, R.id.rl_my_posts).getComponent().getClassName());
        assertEquals(UserCollectionsActivity.class.getName(), tap(screen, R.id.rl_my_collections).getComponent().getClassName());

        // avatar → "change" → the picture picker, whose pick is uploaded
        screen.findViewById(R.id.fl_avatar).performClick();
        // The latest popup is the avatar menu just opened; its confirm item starts the picture
        // picker for a result.
        shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_confirm).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SelectPicActivity.class.getName(), pick.intent.getComponent().getClassName());
        // An 8×8 PNG in one colour is written to the cache directory, so the path handed back by
        // the fake picker names a real file to upload.
        byte[] png = png(0xff2288);
        File file = new File(screen.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png);
        }
        ArrayList<ImageItem> pics = new ArrayList<>();
        pics.add(new ImageItem(file.getPath(), false));
        // The result is delivered as if the picker returned RESULT_OK with one ImageItem under
        // "selected_pic".
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selected_pic", pics));
        // The upload counts as done only when the server's big avatar returns exactly these bytes;
        // until then avatarOnServer gives other bytes or null, and Arrays.equals is false.
        waitFor("avatar upload", () -> Arrays.equals(png, avatarOnServer(5)));
    }

    @Test
    public void anotherUsersProfileFollowsAndUnfollows() throws Exception {
        logIn(5, 10005, "erin");
        // Uid 5 views the profile of uid 6, so the visitor controls are shown.
        UserCenterActivity screen = profile(6);
        TextView follow = screen.findViewById(R.id.btn_follow);
        waitFor("profile", () -> text(screen, R.id.tv_nickname).equals("frank"));
        assertEquals("老玩家", text(screen, R.id.tv_signature));
        assertEquals(View.VISIBLE, follow.getVisibility());
        // The collections row is hidden on another user's profile.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_my_collections).getVisibility());
        assertEquals(screen.getString(R.string.follow), follow.getText().toString());

        follow.performClick();
        // The label changes only after the server answers, so waiting for it also waits for the
        // follow request.
        waitFor("followed", () -> follow.getText().toString().equals(screen.getString(R.string.un_follow)));
        assertEquals(screen.getString(R.string.attention_success), ShadowToast.getTextOfLatestToast());
        // frank's fans now list erin
        Intent fansOfFrank = new Intent().putExtra("com.duowan.bbs.UID", 6).putExtra("type", "follower");
        RecyclerView fans = screens.open(FansAndFollowersActivity.class, fansOfFrank).get().findViewById(R.id.recycler_view);
        // Only laid-out rows are scanned below, so the wait ensures the adapter has more than one
        // item before the loop looks for the follower's name.
        waitFor("fans", () -> fans.getAdapter().getItemCount() > 1);
        boolean listed = false;
        for (int i = 0; i < fans.getChildCount(); i++) {
            TextView name = fans.getChildAt(i).findViewById(R.id.tv_nickname);
            // Rows without a tv_nickname are skipped by the null check.
            listed |= name != null && name.getText().toString().equals("erin");
        }
        assertTrue(listed);

        // The second tap undoes the follow, returning the server's follow data to how the test
        // found it.
        follow.performClick();
        waitFor("unfollowed", () -> follow.getText().toString().equals(screen.getString(R.string.follow)));
        assertEquals(screen.getString(R.string.attention_cancel_success), ShadowToast.getTextOfLatestToast());

        Intent chat = tap(screen, R.id.ll_send_msg);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen is opened with the viewed user's uid and name.
        assertEquals(6, chat.getIntExtra("com.duowan.bbs.bbsuid", 0));
        assertEquals("frank", chat.getStringExtra("com.duowan.bbs.username"));
    }

    @Test
    public void editedSignatureIsSavedAndShownOnTheProfile() throws Exception {
        // The session is kept so it can be closed below to test a save without a forum session.
        Sessions.Session session = logIn(5, 10005, "erin");
        UserCenterActivity screen = profile(0);
        waitFor("profile", () -> text(screen, R.id.tv_nickname).equals("erin"));
        Intent edit = tap(screen, R.id.btn_edit);
        assertEquals(EditUserInfoActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is opened with the intent the profile started, so it gets the same extras a
        // real launch would.
        EditUserInfoActivity editor = screens.open(EditUserInfoActivity.class, edit).get();
        EditText signature = editor.findViewById(R.id.et_signature);
        // The editor starts with the signature the profile shows.
        assertEquals(text(screen, R.id.tv_signature), signature.getText().toString());

        // a save without a forum session asks for a login and keeps the screen
        Sessions.close(session);
        signature.setText("没有登录");
        editor.findViewById(R.id.btn_save).performClick();
        // peek leaves the intent queued, so the next line can still take it with
        // getNextStartedActivity.
        waitFor("login asked", () -> shadowOf(editor).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertFalse(editor.isFinishing());

        logIn(5, 10005, "erin");
        // the profile reloads on the login; its answer must not land after the save's
        LoadDataStateView state = screen.findViewById(R.id.load_data_state_view);
        // Waiting for state 2 here makes the reload complete before the save is pressed below.
        waitFor("reloaded on login", () -> state.getLoadDataState() == 2);
        // The nanoTime suffix makes the text different on every run, so a match cannot come from
        // an earlier save.
        String text = "周末一起看比赛 " + System.nanoTime();
        signature.setText(text);
        editor.findViewById(R.id.btn_save).performClick();
        // The editor finishes only after the save succeeds.
        waitFor("saved", editor::isFinishing);
        waitFor("shown", () -> text(screen, R.id.tv_signature).equals(text));

        // the next profile comes from the server with the new signature
        UserCenterActivity again = profile(0);
        // A new profile instance has to load from the server, so this proves the signature was
        // stored and not only shown locally.
        waitFor("reloaded", () -> text(again, R.id.tv_signature).equals(text));
    }

    @Test
    public void followedForumsAreListedAndCanBeUnfollowedAndFollowedAgain() throws Exception {
        logIn(3, 10003, "carol");
        UserCenterActivity screen = profile(0);
        waitFor("profile", () -> text(screen, R.id.tv_nickname).equals("carol"));
        // User 3 follows one forum, shown on the profile by name.
        assertEquals("手游天地", text(screen, R.id.tv_my_forum));
        FollowForumsActivity forums = screens.open(FollowForumsActivity.class, tap(screen, R.id.rl_my_forums)).get();
        RecyclerView list = forums.findViewById(R.id.recycler_view);
        // The wait on exactly two items makes the adapter's content settle before row 0 is read.
        waitFor("forums", () -> list.getAdapter().getItemCount() == 2);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("手游天地", text(row, R.id.tv_name));

        row.findViewById(R.id.tv_follow).performClick();
        // The holder is looked up again on each poll because the row may be rebound when the item
        // changes.
        waitFor("unfollowed", () -> text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tv_follow).equals(forums.getString(R.string.follow)));
        // the profile reloads on the change and no longer lists the forum
        waitFor("profile reloaded", () -> text(screen, R.id.tv_forum_count).equals("0"));
        // Following again restores the server's forum list for later tests; the row is fetched
        // anew, not reused from before the rebind.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_follow).performClick();
        waitFor("followed", () -> text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tv_follow).equals(forums.getString(R.string.forum_followed)));
        waitFor("profile reloaded", () -> text(screen, R.id.tv_forum_count).equals("1"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent forum = shadowOf(forums).getNextStartedActivity();
        assertEquals(AttentionActivity.class.getName(), forum.getComponent().getClassName());
        // Tapping the row opens the forum screen with that forum's FID extra.
        assertEquals(2669, forum.getIntExtra("com.duowan.bbs.FID", 0));
    }

    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // Every one of the 64 pixels gets the same colour.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] avatarOnServer(int uid) {
        try (InputStream in = new URL(AvatarUrls.getAvatarUrl(uid, "big")).openStream()) {
            // A failed request, including one made before any avatar exists, returns null, so
            // waitFor keeps polling rather than failing at once.
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }
}
