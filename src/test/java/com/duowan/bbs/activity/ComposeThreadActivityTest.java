/*
 * Tests composing and editing threads through the real screens, against test servers. forum opens
 * a forum's AttentionActivity from a recorded intent and returns only once its list shows at least
 * two rows. compose taps that forum's compose button, so the compose screen starts with the
 * forum's thread types. list waits for a recycler view to show enough rows, then advances by 500
 * before any view holder is looked up. TemporaryFolder supplies picture files, and the Screens
 * rule owns every opened screen. The tests publish a typed thread with a picture, check that a
 * required type blocks sending, and edit a reply whose result returns to the thread.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.waitFor;
import static com.duowan.bbs.activity.ThreadActivityTest.advance;
import static com.duowan.bbs.activity.ThreadActivityTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.Screens;
import com.duowan.TestServers;
import com.duowan.bbs.R;
import com.duowan.bbs.adapter.ThreadPostAdapter;
import com.duowan.bbs.comm.ImageItem;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.util.bbcode.BBCodeView;
import com.duowan.bbs.widget.AddPicView;
import com.duowan.login.Account;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class ComposeThreadActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** A forum's screen, with its threads loaded. */
    private AttentionActivity forum(int fid) throws InterruptedException {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AttentionActivity.start(host, fid);
        AttentionActivity forum = screens.open(AttentionActivity.class, shadowOf(host).getNextStartedActivity()).get();
        // Waiting for two rows means the forum's threads have loaded before the compose button is
        // used.
        list(forum, R.id.attention_recycler_view, 2);
        return forum;
    }

    /** The compose screen as the forum's compose button opens it, with the forum's thread types. */
    private ComposeThreadActivity compose(int fid) throws InterruptedException {
        AttentionActivity forum = forum(fid);
        forum.findViewById(R.id.attention_compose).performClick();
        return screens.open(ComposeThreadActivity.class, shadowOf(forum).getNextStartedActivity()).get();
    }

    private static RecyclerView list(Activity a, int id, int atLeast) throws InterruptedException {
        RecyclerView list = a.findViewById(id);
        // The list must be both shown and long enough, because an adapter can report rows before
        // its list is visible.
        waitFor("list", () -> list.isShown() && list.getAdapter().getItemCount() >= atLeast);
        // advance is shared with ThreadActivityTest and moves on by 500 so that work queued after
        // the rows appear can run before callers reach for view holders.
        advance(500);
        return list;
    }

    @Test
    public void publishesAThreadWithATypeAndAPictureSeenInTheForum() throws Exception {
        ThreadActivityTest.logInAsGrace();
        // Forum 2174 offers the type picked below.
        ComposeThreadActivity a = compose(2174);
        View send = a.findViewById(R.id.tv_compose);
        ((EditText) a.findViewById(R.id.et_thread_title)).setText("夜间模式下图片太亮");
        EditText text = a.findViewById(R.id.et_thread_content);
        text.setText("截图如下：");
        // The cursor is moved to the end so that the picture tapped in later lands after the text,
        // which the published post's content check relies on.
        text.setSelection(text.length());
        // With a title and content filled in, the send button is enabled.
        assertTrue(send.isEnabled());

        TextView type = a.findViewById(R.id.tv_select_type);
        // The type picker opens with a delay, so advance runs before its entry is looked up by
        // text.
        type.performClick();
        advance(300);
        withText(a.findViewById(R.id.select_type_view), "问题").performClick();
        assertEquals("问题", type.getText().toString());

        // The picture button reveals the picture row, and its add button starts a picker for a
        // result.
        a.findViewById(R.id.fl_pic).performClick();
        advance(200);
        View addPics = a.findViewById(R.id.add_pic_view);
        addPics.findViewById(R.id.iv_add_pic).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        ArrayList<ImageItem> pics = new ArrayList<>();
        pics.add(ThreadActivityTest.picture(folder));
        // The picker's answer is faked as a selected_pic extra holding one ImageItem, and the
        // badge then counts one picture.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selected_pic", pics));
        assertEquals("1", ((TextView) a.findViewById(R.id.tv_badge)).getText().toString());
        // a tap on the thumbnail puts the picture into the text
        addPics.findViewById(R.id.iv_pic).performClick();

        send.performClick();
        // The compose screen finishes only after the publish succeeds, and it then starts the new
        // thread's screen.
        waitFor("published", a::isFinishing);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), opened.getComponent().getClassName());
        ThreadActivity thread = screens.open(ThreadActivity.class, opened).get();
        // Three rows are awaited because position 1, the opening post, is what gets checked.
        RecyclerView posts = list(thread, R.id.thread_recycler_view, 3);
        View header = posts.findViewHolderForAdapterPosition(1).itemView;
        BBCodeView content = header.findViewById(R.id.post_content);
        assertTrue(content.getText().toString().startsWith("截图如下：\n"));
        // The inserted picture becomes exactly one image in the rendered post.
        assertEquals(1, content.getImageUrls().size());

        // the forum's list shows it
        RecyclerView threads = forum(2174).findViewById(R.id.attention_recycler_view);
        // A freshly opened forum screen has to list the new thread by its title.
        waitFor("new thread listed", () -> withText(threads, "夜间模式下图片太亮") != null);
    }

    @Test
    public void pictureRowMadeInCodeTakesAndClearsPictures() throws Exception {
        // The row is built in code with an activity context, not inflated from a layout, and its
        // picture strip still follows setSelectedPicList and clearPics.
        AddPicView row = new AddPicView(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        ArrayList<ImageItem> pics = new ArrayList<>();
        pics.add(ThreadActivityTest.picture(folder));
        row.setSelectedPicList(pics);
        assertEquals(View.VISIBLE, row.findViewById(R.id.sv_pic).getVisibility());
        row.clearPics();
        assertEquals(View.GONE, row.findViewById(R.id.sv_pic).getVisibility());
    }

    @Test
    public void aRequiredTypeIsAskedForBeforeAnythingIsSent() throws Exception {
        ThreadActivityTest.logInAsGrace();
        // Forum 2668 requires a type, and the button still shows its prompt because none has been
        // picked.
        ComposeThreadActivity a = compose(2668);
        assertEquals("选择主题分类", ((TextView) a.findViewById(R.id.tv_select_type)).getText().toString());
        ((EditText) a.findViewById(R.id.et_thread_title)).setText("没有分类的帖子");
        ((EditText) a.findViewById(R.id.et_thread_content)).setText("内容");
        a.findViewById(R.id.tv_compose).performClick();
        // Sending without a type only shows a toast: the screen stays open and no fragment tagged
        // dialog is added.
        assertEquals("请选择主题分类", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void editsOwnReplyAndTheThreadShowsItInPlace() throws Exception {
        // heidi edits her reply in thread 6, which no other test reads
        Sessions.Session s = Sessions.open(8, 10008);
        // Saving heidi's account with an auth key built from a fresh server session logs her in
        // without going through the login screen.
        TestServers.freshLogin().saveAccount(new Account(8, "heidi", AvatarUrls.buildAuthKey(s.auth, s.saltkey), 10008, ""));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ThreadActivity.start(host, 6);
        ThreadActivity thread = screens.open(ThreadActivity.class, shadowOf(host).getNextStartedActivity()).get();
        RecyclerView posts = list(thread, R.id.thread_recycler_view, 3);
        ThreadPostAdapter adapter = (ThreadPostAdapter) posts.getAdapter();
        int row = 1;
        while (!"heidi".equals(adapter.getPost(row).author)) row++;
        final int heidi = row;
        // Scrolling binds a view holder at that position so its more button can be found.
        posts.scrollToPosition(heidi);
        advance(100);
        posts.findViewHolderForAdapterPosition(heidi).itemView.findViewById(R.id.post_button_more).performClick();
        // The more button opens a popup whose edit entry starts the compose screen for a result.
        shadowOf(thread.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.edit).performClick();

        ShadowActivity.IntentForResult edit = shadowOf(thread).getNextStartedActivityForResult();
        // Edits are started with request code 1003.
        assertEquals(1003, edit.requestCode);
        ComposeThreadActivity a = screens.open(ComposeThreadActivity.class, edit.intent).get();
        EditText content = a.findViewById(R.id.et_thread_content);
        // The post's text arrives after the screen opens, so the check waits for content before
        // comparing.
        waitFor("post loaded", () -> content.getText().length() > 0);
        assertEquals("我也是萌新，一起加油", content.getText().toString());
        content.append("（补充：每天练两把）");
        a.findViewById(R.id.tv_compose).performClick();
        waitFor("edited", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // The compose screen's result intent is handed back to the thread as if it had returned.
        shadowOf(thread).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        // The edited post must change in place at the same adapter row.
        waitFor("shown in place", () -> adapter.getPost(heidi).message.endsWith("（补充：每天练两把）"));
        advance(100);
        assertNotNull(withText(posts, "我也是萌新，一起加油（补充：每天练两把）"));
    }
}
