/*
 * Shows the pictures of one album full-screen in a swipeable, zoomable pager that opens at a given
 * position. The user can mark or unmark each picture, up to 10, and flag a marked picture with
 * isOriginal. The album list, the selected list and the start index arrive as arguments. Every
 * edit is made on the selected list, and putResult hands that list back to the host activity.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.ImageItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.samples.zoomable.ZoomableDraweeView;

import java.util.ArrayList;

public class SelectPicGalleryFragment extends BaseFragment {

    private ImageButton selectButton;
    private Button originButton;
    private Button confirmButton;
    private ViewPager viewPager;

    private GalleryPagerAdapter pagerAdapter;
    /**
     * Index into albumPics of the page on screen. onPageSelected keeps it in step with the pager,
     * and both buttons act on this index.
     */
    private int currentPosition;
    /**
     * Replaced by the "selected_pic" argument when one is given. Matches against it use indexOf
     * and remove, so they follow ImageItem's equals.
     */
    private ArrayList<ImageItem> selectedPics = new ArrayList<>();
    private ArrayList<ImageItem> albumPics = new ArrayList<>();

    public static SelectPicGalleryFragment newInstance() {
        return new SelectPicGalleryFragment();
    }

    public SelectPicGalleryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_pic_gallery, container, false);

        rootView.findViewById(R.id.iv_back).setOnClickListener(clickListener);
        selectButton = (ImageButton) rootView.findViewById(R.id.btn_select);
        selectButton.setOnClickListener(clickListener);
        originButton = (Button) rootView.findViewById(R.id.btn_origin);
        originButton.setOnClickListener(clickListener);
        confirmButton = (Button) rootView.findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(clickListener);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // Keeps one page built on each side of the current one, so a swipe shows an already loaded
        // image.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateSelectState();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        // Each key is read only if present, so a missing key keeps the empty list or position 0
        // default.
        if (getArguments() != null) {
            if (getArguments().containsKey("album_pic")) {
                albumPics = (ArrayList<ImageItem>) getArguments().getSerializable("album_pic");
            }
            if (getArguments().containsKey("selected_pic")) {
                selectedPics = (ArrayList<ImageItem>) getArguments().getSerializable("selected_pic");
            }
            if (getArguments().containsKey("position")) {
                currentPosition = getArguments().getInt("position");
            }
        }

        updateConfirmButton();

        pagerAdapter = new GalleryPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The start page is set after the adapter, because the pager cannot move to a page until
        // it has a page count.
        viewPager.setCurrentItem(currentPosition);

        // Sets the select and original buttons for the start page directly, without waiting for a
        // page change.
        updateSelectState();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Only sets the result. The caller still has to finish or go back.
     */
    public void putResult(int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("selected_pic", selectedPics);
        getActivity().setResult(resultCode, intent);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    // This goes through the activity's onBackPressed, which puts RESULT_CANCELED
                    // with the list.
                    getActivity().onBackPressed();
                    break;
                case R.id.btn_select: {
                    // Toggles whether the current page's image is in selectedPics. Unmarking also
                    // clears the original flag's button and makes it unclickable.
                    ImageItem image = albumPics.get(currentPosition);
                    if (selectButton.isSelected()) {
                        selectedPics.remove(image);
                        selectButton.setSelected(false);
                        originButton.setSelected(false);
                        originButton.setClickable(false);
                    } else {
                        // Adding stops at 10, the same limit the picker grid uses.
                        if (selectedPics.size() >= 10) {
                            Toast.makeText(getActivity(), "最多选择10张", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        selectedPics.add(image);
                        selectButton.setSelected(true);
                        originButton.setClickable(true);
                    }
                    updateConfirmButton();
                    break;
                }
                case R.id.btn_origin: {
                    // The original button is clickable only while the current image is selected.
                    // It flips isOriginal on the matching entry in selectedPics, not on the
                    // album's copy.
                    boolean selected = originButton.isSelected();
                    originButton.setSelected(!selected);
                    ImageItem image = albumPics.get(currentPosition);
                    int index = selectedPics.indexOf(image);
                    selectedPics.get(index).isOriginal = ! selected;
                    break;
                }
                case R.id.btn_comfirm:
                    // Confirm returns RESULT_OK with the list and finishes directly, which skips
                    // the activity's back override.
                    putResult(Activity.RESULT_OK);
                    getActivity().finish();
                    break;
                default:
                    break;
            }
        }
    };

    private void updateConfirmButton() {
        // This matches the picker's confirm text: the count against the limit of 10, disabled at
        // zero.
        confirmButton.setText(getString(R.string.select_pic_count,
                selectedPics.size(), 10));
        confirmButton.setEnabled(selectedPics.size() > 0);
    }

    /**
     * Shows the select button and the original flag for the image at currentPosition, looked up in
     * selectedPics by equality.
     */
    private void updateSelectState() {
        int index = -1;
        if (selectedPics != null) {
            ImageItem image = albumPics.get(currentPosition);
            index = selectedPics.indexOf(image);
        }

        if (index >= 0) {
            selectButton.setSelected(true);
            originButton.setSelected(selectedPics.get(index).isOriginal);
            originButton.setClickable(true);
        } else {
            selectButton.setSelected(false);
            originButton.setSelected(false);
            originButton.setClickable(false);
        }
    }

    /**
     * Each page is a fresh view keyed by the view itself, so isViewFromObject compares identity
     * and destroyItem removes that view.
     */
    class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public int getCount() {
            return albumPics.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public View createPageView(ViewGroup container, int position) {
            View convertView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.select_pic_gallery_item_view, container, false);

            ZoomableDraweeView zoomableDraweeView =
                    (ZoomableDraweeView) convertView.findViewById(R.id.imageview);

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build();
            zoomableDraweeView.setHierarchy(hierarchy);

            // The image path is turned into a file URI for the Fresco request.
            String uri = "file://" + albumPics.get(position).path;
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(uri))
                    .setResizeOptions(new ResizeOptions(4096, 4096))
                    .build();

            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setOldController(zoomableDraweeView.getController())
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .build();
            zoomableDraweeView.setController(draweeController);

            // The page must be added to the container here; instantiateItem returns the same view
            // as the page key.
            container.addView(convertView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            return convertView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
