/*
 * Tests ImageGalleryActivity with images served by the forum test server. Each test starts the
 * gallery on a host and builds it from the recorded intent, keeping the controller in screen so
 * the After method can tear it down. The first test checks the page label, the origin button shown
 * for thumbnails, and the bytes written to the app's album under Pictures. saveShown taps save,
 * waits for the saved toast and deletes the file, so each call finds exactly one file. The second
 * test checks that a picture the server lacks writes nothing.
 */
package com.duowan.bbs.activity;

import static com.duowan.TestServers.SERVERS;
import static com.duowan.TestServers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.duowan.TestServers;
import com.duowan.bbs.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest {
    private ActivityController<ImageGalleryActivity> screen;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** The gallery and its pages listen on the app-wide event bus until the screen is gone. */
    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
    }

    @Test
    public void pagesLoadsTheOriginalAndSavesItUnderPictures() throws Exception {
        String base = "http://" + SERVERS.forum.authority() + "/data/attachment/forum/";
        // The first URL is a thumbnail and the second an original. Starting at urls.get(1) opens
        // page 2 of 2, where no origin button is needed.
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(base + "seed_keys_blue.png.thumb.jpg", base + "seed_team_orange.png"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageGalleryActivity.start(host, urls.get(1), urls);
        screen = Robolectric.buildActivity(ImageGalleryActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        ImageGalleryActivity gallery = screen.get();
        TextView page = gallery.findViewById(R.id.image_gallery_page);
        View origin = gallery.findViewById(R.id.btn_origin);
        assertEquals("2/2", page.getText().toString());
        assertEquals(View.GONE, origin.getVisibility());

        // Storage is marked mounted and the write permission is granted before any save, so the
        // gallery can write into the public Pictures directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Saved images go into a folder named after the app inside Pictures.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), gallery.getString(R.string.app_name));
        byte[] stored;
        // Both saves below must equal these bytes, read straight from the server's original.
        try (InputStream served = new URL(base + "seed_keys_blue.png").openStream()) {
            stored = served.readAllBytes();
        }

        // The first image is a thumbnail, saved as it is shown; its original can be loaded, and is
        // what gets saved then.
        ((ViewPager) gallery.findViewById(R.id.image_gallery_view_pager)).setCurrentItem(0);
        // Moving to the thumbnail updates the page label and shows the origin button.
        assertEquals("1/2", page.getText().toString());
        assertEquals(View.VISIBLE, origin.getVisibility());
        assertArrayEquals(stored, saveShown(gallery, album, "jpg"));
        // Loading the original hides the button, and the next save is written as png instead of
        // jpg.
        origin.performClick();
        assertEquals(View.GONE, origin.getVisibility());
        assertArrayEquals(stored, saveShown(gallery, album, "png"));
    }

    /** Taps save, waits for the saved toast and takes the one file written, "<time>.type", out of the album. */
    private static byte[] saveShown(ImageGalleryActivity gallery, File album, String type) throws Exception {
        // The expected toast embeds the album's absolute path.
        String saved = gallery.getString(R.string.image_gallery_saved_to, album.getAbsolutePath());
        // Resetting first stops an earlier toast from satisfying the wait.
        ShadowToast.reset();
        gallery.findViewById(R.id.image_gallery_save).performClick();
        waitFor("saved toast", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        File[] files = album.listFiles();
        assertEquals(1, files.length);
        // The name must be twelve digits followed by the type, for example twelve digits then
        // ".png".
        assertTrue(files[0].getName().matches("\\d{12}\\." + type));
        byte[] data = Files.readAllBytes(files[0].toPath());
        // Deleting the file keeps the single-file check true for the next call.
        assertTrue(files[0].delete());
        return data;
    }

    @Test
    public void aMissingPictureIsNotSaved() throws Exception {
        String missing = "http://" + SERVERS.forum.authority() + "/data/attachment/forum/missing.png";
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // missing.png is not served, so loading it fails.
        ImageGalleryActivity.start(host, missing, new ArrayList<>(Arrays.asList(missing)));
        screen = Robolectric.buildActivity(ImageGalleryActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.get().findViewById(R.id.image_gallery_save).performClick();
        String failed = screen.get().getString(R.string.image_gallery_save_failed);
        waitFor("failed toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        String[] album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), screen.get().getString(R.string.app_name)).list();
        // The album may not exist at all, in which case list returns null, or it may exist but be
        // empty; either way, nothing was saved.
        assertTrue(album == null || album.length == 0);
    }
}
