/*
 * Drives the picture picker under Robolectric against a fake media store that holds three image
 * paths. Before each test, MediaStoreProvider is registered under the MediaStore authority and the
 * paths are inserted, so the picker's queries see them newest first. openPicker calls
 * SelectPicActivity's static starter from a throwaway host and then builds the picker from the
 * intent the host captured. paths reads the list the picker hands back in its result intent. The
 * tests cover choosing two pictures from one album, single pick for an avatar started from a
 * fragment, and refusing a pick beyond ten.
 */
package com.duowan.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.ImageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectPicActivityTest {
    /**
     * Two of the three seeded paths share this folder, so they form the album that the first test
     * reads as Camera with a count of 2.
     */
    private static final String CAMERA = "/sdcard/DCIM/Camera/";

    /** The device's image library: the rows the media scanner inserted, newest first. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Kept newest first; each entry is the ContentValues passed to insert, holding only the
         * columns the caller put.
         */
        private final ArrayList<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Prepending keeps the newest row first: inserting a, b, then c leaves c, b, a.
            rows.add(0, values);
            // The appended number is the row count after the insert (1, 2, 3 for the seeds);
            // because rows are prepended, it is not the row's list index.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection, arguments and sort order are ignored: every stored row comes back in list
            // order, with just the projected columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A projected column the row lacks comes back as null, since ContentValues.get
                    // returns null for an absent key.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Three pictures taken in this order: two in the Camera album, one in Download. */
    @Before
    public void putPicturesInMediaStore() {
        // Registering first is needed so that the inserts below and the picker's queries on the
        // media URI reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Inserted as a, b, c, the rows are held as c, b, a; the Camera album is then c.jpg
        // followed by a.jpg.
        for (String path : Arrays.asList(CAMERA + "a.jpg", "/sdcard/Download/b.png", CAMERA + "c.jpg")) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    private static View cell(RecyclerView list, int position) {
        // Idling the main looper first runs pending layout and adapter work; without it, the
        // holder for a position may not exist yet and the lookup returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static SelectPicActivity openPicker(ArrayList<ImageItem> selected) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SelectPicActivity.start(host, selected);
        // The picker is built from the intent the starter queued on the host, so it gets the same
        // extras, including the preselected list.
        return Robolectric.buildActivity(SelectPicActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static List<String> paths(Activity picker) {
        List<String> paths = new ArrayList<>();
        // The selected_pic extra is the ImageItem list the picker returns, in its own order, which
        // lets tests compare it with an ordered list.
        for (ImageItem item : (ArrayList<ImageItem>) shadowOf(picker).getResultIntent().getSerializableExtra("selected_pic")) {
            paths.add(item.path);
        }
        return paths;
    }

    @Test
    public void picksTwoPicturesOfAnAlbum() {
        SelectPicActivity picker = openPicker(new ArrayList<ImageItem>());
        TextView title = picker.findViewById(R.id.tv_title);
        assertEquals("所有图片", title.getText().toString());

        title.performClick();
        RecyclerView albums = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.album_recycler_view);
        // Position 1 of the album list is the Camera album; its count of 2 is c.jpg and a.jpg.
        View camera = cell(albums, 1);
        assertEquals("Camera", ((TextView) camera.findViewById(R.id.tv_album)).getText().toString());
        assertEquals("2", ((TextView) camera.findViewById(R.id.tv_count)).getText().toString());
        camera.performClick();
        assertEquals("Camera", title.getText().toString());

        // The camera cell, then the album's pictures newest first.
        RecyclerView grid = picker.findViewById(R.id.pic_recycler_view);
        // Three rows: the camera cell at 0, c.jpg at 1 and a.jpg at 2.
        assertEquals(3, grid.getAdapter().getItemCount());
        cell(grid, 1).findViewById(R.id.btn_select).performClick();
        cell(grid, 2).findViewById(R.id.btn_select).performClick();
        TextView confirm = picker.findViewById(R.id.btn_comfirm);
        // The label shows the chosen count over the limit of 10.
        assertEquals("确定(2/10)", confirm.getText().toString());
        confirm.performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(CAMERA + "c.jpg", CAMERA + "a.jpg"), paths(picker));
    }

    @Test
    public void singlePickForTheAvatarReturnsThePath() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment profile = new Fragment();
        // commitNow attaches the fragment at once, so startForResult below is called on an
        // attached fragment.
        host.getSupportFragmentManager().beginTransaction().add(profile, "profile").commitNow();
        SelectPicActivity.startForResult(profile);
        Intent intent = shadowOf(host).getNextStartedActivity();
        SelectPicActivity picker = Robolectric.buildActivity(SelectPicActivity.class, intent).setup().get();
        // In this mode fl_bar is hidden and no confirm step follows; a tap on a picture ends the
        // pick.
        assertEquals(View.GONE, picker.findViewById(R.id.fl_bar).getVisibility());

        // No crop activity is installed here, so the tapped picture comes back as it is.
        cell((RecyclerView) picker.findViewById(R.id.pic_recycler_view), 2).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Position 2 of the all-pictures grid is b.png: the camera cell is at 0, c.jpg at 1, b.png
        // at 2 and a.jpg at 3.
        assertEquals(Arrays.asList("/sdcard/Download/b.png"), paths(picker));
    }

    @Test
    public void refusesAnEleventhPicture() {
        ArrayList<ImageItem> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            ten.add(new ImageItem("/sdcard/Pictures/" + i + ".jpg", false));
        }
        SelectPicActivity picker = openPicker(ten);
        // Position 1 is c.jpg, which is not among the ten, so selecting it would make an eleventh.
        View select = cell((RecyclerView) picker.findViewById(R.id.pic_recycler_view), 1).findViewById(R.id.btn_select);
        select.performClick();
        assertEquals("最多选择10张", ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the toggle unselected and the confirm label still at 10.
        assertFalse(select.isSelected());
        assertEquals("确定(10/10)", ((TextView) picker.findViewById(R.id.btn_comfirm)).getText().toString());
    }
}
