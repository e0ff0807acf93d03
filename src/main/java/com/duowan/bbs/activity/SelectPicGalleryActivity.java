/*
 * Hosts SelectPicGalleryFragment as a screen started for a result by the picker grid. It passes
 * its launch extras to the fragment as arguments. Whether leaving by back or by the fragment's
 * confirm button, the current selected list is reported back.
 */
package com.duowan.bbs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.ImageItem;

import java.util.ArrayList;

public class SelectPicGalleryActivity extends BaseFragmentActivity {

    private SelectPicGalleryFragment galleryFragment;

    /**
     * The request is started through the fragment, so its answer comes to that fragment's
     * onActivityResult as request 1003. Null lists are left out of the extras.
     */
    public static void start(Fragment fragment, ArrayList<ImageItem> albumPics,
                             ArrayList<ImageItem> selectedPics, int currentPosition) {
        Intent intent = new Intent(fragment.getActivity(), SelectPicGalleryActivity.class);
        Bundle bundle = new Bundle();
        if (albumPics != null) {
            bundle.putSerializable("album_pic", albumPics);
        }
        if (selectedPics != null) {
            bundle.putSerializable("selected_pic", selectedPics);
        }
        bundle.putInt("position", currentPosition);

        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, 1003);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pic_gallery);

        // On recreation, the fragment manager has already restored the fragment, so the existing
        // one is looked up instead of adding a second.
        if (savedInstanceState != null) {
            galleryFragment = (SelectPicGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            galleryFragment = SelectPicGalleryFragment.newInstance();
            if (getIntent() != null && getIntent().getExtras() != null) {
                galleryFragment.setArguments(getIntent().getExtras());
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, galleryFragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED together with the current list, which lets the
        // picker pick up selections made here.
        galleryFragment.putResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
