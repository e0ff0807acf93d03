/*
 * Drives UserInfoActivity against the stub game and forum servers. Each test logs in, opens the
 * profile through open() and waits until it is filled. It then clicks rows, follows the started
 * intents into edit screens built by opened(), and checks the saved values on the server record,
 * the profile screen and the preferences. The avatar test also fetches the uploaded picture back
 * from the forum server and compares its bytes.
 */
package com.duowan;

import static com.duowan.TestServers.SERVERS;
import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.bbs.AppSettings;
import com.duowan.bbs.activity.SelectPicActivity;
import com.duowan.bbs.comm.ImageItem;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.dwegame.R;
import com.duowan.login.Account;
import com.duowan.login.LoginActivity;
import com.duowan.login.LoginManager;
import com.duowan.util.PrefsHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;

import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    /**
     * Set by open(). tearDown destroys it after each test, and every test here opens the screen.
     */
    private ActivityController<UserInfoActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    private UserInfoActivity open() throws Exception {
        screen = Robolectric.buildActivity(UserInfoActivity.class).setup();
        UserInfoActivity a = screen.get();
        // A non-empty gender field is taken as the sign that the profile request was answered and
        // shown.
        waitFor("profile", () -> !text(a, R.id.user_info_gender).isEmpty());
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen a row of the profile opened, started with the intent it sent. */
    private static <T extends Activity> T opened(Activity from, Class<T> type) {
        // Takes the intent the profile started last and builds the target activity from that same
        // intent, so the edit screen sees the extras the row put in.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void showsTheGamesProfileAndUploadsAPickedAvatar() throws Exception {
        // alice has a forum account too, where the avatar goes; logging in fetched its formhash
        Sessions.Session s = Sessions.open(1, 10001);
        // Forum user 1 and games user 10001 share one stub session. The account's auth key is
        // built from that session's auth and saltkey values.
        TestServers.freshLogin().saveAccount(new Account(1, "alice", AvatarUrls.buildAuthKey(s.auth, s.saltkey), 10001, ""));
        // The upload needs the forum's formhash, so the home data is fetched and the test waits
        // until the setting is stored.
        ForumApi.fetchHomeData();
        waitFor("formhash", () -> AppSettings.getString("form_hash") != null);
        UserInfoActivity a = open();
        assertEquals("女", text(a, R.id.user_info_gender));
        // Nickname and address are compared with the server's own record, so the test follows
        // whatever the stub is seeded with.
        assertEquals(SERVERS.games.userRecord(10001).get("nickname").getAsString(), text(a, R.id.user_info_nickname));
        assertEquals(SERVERS.games.userRecord(10001).get("consignee_address").getAsString(), text(a, R.id.user_info_address));

        // Granted before the avatar row is clicked, so the permission is already held when the
        // picker opens.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.ll_avatar).performClick();
        PopupWindow picker = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        picker.getContentView().findViewById(R.id.tv_avatar_album).performClick();
        // The album entry starts SelectPicActivity for a result. That intent is needed below to
        // deliver the picked picture back.
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SelectPicActivity.class.getName(), album.getComponent().getClassName());

        File picture = new File(a.getCacheDir(), "avatar-test.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG whose first pixel comes from nanoTime. Its bytes therefore vary between
        // runs, and a match on the server can only come from this upload.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, (int) System.nanoTime());
        ImageIO.write(image, "png", png);
        Files.write(picture.toPath(), png.toByteArray());
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(new ImageItem(picture.getAbsolutePath(), false));
        // Delivers the picked list under selected_pic as the answer to the request recorded above.
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("selected_pic", picked));
        waitFor("avatar on the forum", () -> {
            // Polls user 1's big avatar on the forum. While it is missing, openStream throws (a
            // 404 gives FileNotFoundException), and the poll counts that as not yet uploaded.
            try (InputStream in = new URL("http://" + SERVERS.forum.authority() + "/avatar/1/big").openStream()) {
                return Arrays.equals(png.toByteArray(), in.readAllBytes());
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void logoutLeavesForTheLoginScreen() throws Exception {
        GamesTestUser.logIn();
        UserInfoActivity a = open();
        a.findViewById(com.duowan.bbs.R.id.ll_logout).performClick();
        // Logging out must clear the login state, start LoginActivity and finish the profile.
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void nicknameEditRefusedThenSavedAndShown() throws Exception {
        GamesTestUser.logIn();
        UserInfoActivity a = open();
        a.findViewById(R.id.ll_nickname).performClick();
        EditUserInfoActivity edit = opened(a, EditUserInfoActivity.class);
        EditText nickname = edit.findViewById(R.id.edit_nickname);

        // Seventeen characters. The save is expected to refuse them with a toast and leave the
        // edit screen open.
        nickname.setText("一二三四五六七八九十一二三四五六七");
        edit.findViewById(R.id.user_info_save).performClick();
        waitFor("refusal", () -> "昵称不能超过16个字".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        // With an accepted name the edit screen finishes. The new name must then reach the server
        // record, the profile row and the stored user_name preference.
        nickname.setText("伊凡");
        edit.findViewById(R.id.user_info_save).performClick();
        waitFor("saved", edit::isFinishing);
        assertEquals("伊凡", GamesTestUser.record().get("nickname").getAsString());
        assertEquals("伊凡", text(a, R.id.user_info_nickname));
        assertEquals("伊凡", PrefsHelper.getString("user_name"));
    }

    @Test
    public void signatureIsCutAtFortyWithACountdown() throws Exception {
        GamesTestUser.logIn();
        UserInfoActivity a = open();
        a.findViewById(R.id.ll_signature).performClick();
        EditUserInfoActivity edit = opened(a, EditUserInfoActivity.class);
        EditText signature = edit.findViewById(R.id.edit_signature);
        TextView count = edit.findViewById(R.id.edit_input_count);
        // 30 characters leave a countdown of 10, so the limit is 40. Another 15 would make 45, but
        // the field stops at 40 and the countdown at 0.
        for (int i = 0; i < 30; i++) signature.getText().append((char) ('a' + i % 26));
        assertEquals("10", count.getText().toString());
        for (int i = 0; i < 15; i++) signature.getText().append('z');
        assertEquals(40, signature.getText().length());
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void addressRefusedThenSavedAndShown() throws Exception {
        GamesTestUser.logIn();
        UserInfoActivity a = open();
        a.findViewById(R.id.ll_address).performClick();
        EditAddressActivity edit = opened(a, EditAddressActivity.class);
        ((EditText) edit.findViewById(R.id.edit_username)).setText("伊万");
        ((EditText) edit.findViewById(R.id.edit_phone)).setText("not a phone");
        ((EditText) edit.findViewById(R.id.edit_address_detail)).setText("示例市测试路20号");
        edit.findViewById(R.id.user_info_save).performClick();
        waitFor("refusal", () -> "手机号码格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.edit_phone)).setText("13800000020");
        edit.findViewById(R.id.user_info_save).performClick();
        waitFor("saved", edit::isFinishing);
        assertEquals("13800000020", GamesTestUser.record().get("consignee_phone").getAsString());
        assertEquals("示例市测试路20号", GamesTestUser.record().get("consignee_address").getAsString());
        assertEquals("示例市测试路20号", text(a, R.id.user_info_address));
        assertEquals("伊万", PrefsHelper.getString("addr_username"));
    }
}
