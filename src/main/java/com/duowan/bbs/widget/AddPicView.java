/*
 * Shows the pictures picked for a post as a horizontal strip of thumbnails. setSelectedPicList
 * rebuilds picContainer with one item per image, each with a delete icon, and loads each image
 * through the Fresco pipeline at the add_pic_size dimension. While fewer than 10 images are held,
 * it appends an add item. One click listener serves thumbnails, delete icons and add buttons,
 * choosing its action by view id. Every change to the count goes through setPicCount, which keeps
 * the count text and AddPicCallback in step. With no pictures the strip is hidden and the layout's
 * own add button is shown instead.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.activity.SelectPicActivity;
import com.duowan.bbs.comm.ImageItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class AddPicView extends LinearLayout {

    private HorizontalScrollView scrollView;
    private LinearLayout picContainer;
    private View addPicButton;
    private TextView picCountText;

    /**
     * setSelectedPicList stores the caller's list object itself, so deletions made here also
     * remove items from that list, and getSelectedPicList returns it live.
     */
    private ArrayList<ImageItem> selectedPicList = new ArrayList<>();

    /**
     * True while a trailing add item is the last child of picContainer. The delete path uses it to
     * leave that item out of the picture count.
     */
    private boolean hasAddButton;

    private LayoutInflater inflater;

    private AddPicCallback callback;

    public AddPicView(Context context) {
        this(context, null);
        initViews();
    }

    public AddPicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.add_pic_view, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Runs from onFinishInflate, or from the one-argument constructor for a view made in code (no
     * onFinishInflate then), after the layout is inflated, so the child views exist. The count
     * reported is whatever the container holds at this point.
     */
    private void initViews() {
        scrollView = (HorizontalScrollView) findViewById(R.id.sv_pic);
        scrollView.setVisibility(GONE);
        picContainer = (LinearLayout) findViewById(R.id.ll_pic_container);
        addPicButton = findViewById(R.id.iv_add_pic);
        addPicButton.setVisibility(VISIBLE);
        addPicButton.setOnClickListener(picClickListener);
        picCountText = (TextView) findViewById(R.id.tv_pic_count);

        setPicCount(picContainer.getChildCount());
    }

    public void clearPics() {
        selectedPicList.clear();
        picContainer.removeAllViews();
        scrollView.setVisibility(GONE);
        addPicButton.setVisibility(VISIBLE);
        setPicCount(picContainer.getChildCount());
    }

    public void setSelectedPicList(ArrayList<ImageItem> picList) {
        // A null or empty list returns the view to its empty state instead of building an empty
        // strip.
        if (picList == null || picList.size() == 0) {
            clearPics();
        } else {
            selectedPicList = picList;
            scrollView.setVisibility(VISIBLE);
            addPicButton.setVisibility(GONE);
            // Drops the previous thumbnails and any trailing add item, so calling this again
            // rebuilds the strip rather than appending to it.
            picContainer.removeAllViews();

            for (int i = 0; i < picList.size(); i++) {
                View v = inflater.inflate(R.layout.add_pic_item_view, picContainer, false);
                SimpleDraweeView draweeView = (SimpleDraweeView) v.findViewById(R.id.iv_pic);
                // The ImageItem rides on the tag so the shared listener can tell which picture was
                // tapped. The delete icon below gets the same tag.
                draweeView.setTag(picList.get(i));
                draweeView.setOnClickListener(picClickListener);

                int picSize = getResources().getDimensionPixelSize(R.dimen.add_pic_size);
                String path = picList.get(i).path;
                if (path.startsWith("/")) {
                    path = "file://" + path;
                }
                // ResizeOptions has the pipeline decode each image at thumbnail size rather than
                // full resolution.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(path))
                        .setResizeOptions(new ResizeOptions(picSize, picSize))
                        .build();
                // Passing the old controller lets the drawee reuse it when a thumbnail view is
                // bound again.
                PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder().
                        setOldController(draweeView.getController());
                controller.setImageRequest(request);
                draweeView.setController(controller.build());

                View deleteImage = v.findViewById(R.id.iv_delete_pic);
                deleteImage.setTag(picList.get(i));
                deleteImage.setOnClickListener(picClickListener);
                picContainer.addView(v);
            }
            // With 1 to 9 pictures an add item follows them; at 10 or more none is added. Example:
            // 9 pictures give 10 children, the last being the add item.
            if (picList.size() < 10) {
                addAddButton();
            } else {
                hasAddButton = false;
            }
            setPicCount(picList.size());
            // The last child is the add item when one was appended, otherwise the last picture;
            // either way it gets a right margin to close the strip.
            setLastChildViewMargin(true);
            // Delayed 50 ms so the new children have been laid out. Scrolling by count times item
            // width moves the strip toward its end, showing the newest picture and the add item.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollBy(selectedPicList.size() *
                            getResources().getDimensionPixelSize(R.dimen.add_pic_size), 0);
                }
            }, 50);
        }
    }

    private OnClickListener picClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_delete_pic) {
                ImageItem item = (ImageItem) v.getTag();
                if (callback != null) {
                    callback.onPicDeleted(item);
                }
                // With the add item present, two children means the picture being deleted is the
                // last one, so the whole view returns to its empty state.
                if (picContainer.getChildCount() <= 2) {
                    clearPics();
                } else {
                    // Removes by object identity from the shared list, matching the ImageItem
                    // stored in the tag.
                    selectedPicList.remove(item);
                    picContainer.removeView((View) v.getParent());
                    // The add item is not a picture. Example: 5 pictures plus add item is 6
                    // children; after one removal, 5 children minus 1 reports 4.
                    setPicCount(picContainer.getChildCount() - (hasAddButton ? 1 : 0));
                    // No add item means the strip was at the 10-picture cap. The now-last picture
                    // loses its right margin and an add item is appended after it, since one slot
                    // is free again.
                    if (!hasAddButton) {
                        setLastChildViewMargin(false);
                        addAddButton();
                    }
                }
            } else if (id == R.id.iv_pic) {
                ImageItem item = (ImageItem) v.getTag();
                if (callback != null) {
                    callback.onPicClicked(item);
                }
            } else if (id == R.id.iv_add_pic) {
                // Opens the picker with the current selection.
                SelectPicActivity.start(getContext(), selectedPicList);
            }
        }
    };

    /**
     * Inflating with picContainer as parent but not attached gives LinearLayout.LayoutParams, so
     * the cast below holds. The inner button reuses the iv_add_pic id, so the listener's add
     * branch covers both the standalone button and this item.
     */
    private void addAddButton() {
        View addButton = inflater.inflate(R.layout.add_pic_item_add, picContainer, false);
        addButton.findViewById(R.id.iv_add_pic).setOnClickListener(picClickListener);
        int margin = getResources().getDimensionPixelSize(R.dimen.add_pic_margin);
        ((LinearLayout.LayoutParams) addButton.getLayoutParams()).setMargins(margin, 0, margin, 0);
        picContainer.addView(addButton);
        hasAddButton = true;
    }

    /**
     * The left margin is always set; the right margin is kept only when isAdd is true. This
     * expects at least one child in picContainer.
     */
    private void setLastChildViewMargin(boolean isAdd) {
        int margin = getResources().getDimensionPixelSize(R.dimen.add_pic_margin);
        int rightMargin = isAdd ? margin : 0;
        View v = picContainer.getChildAt(picContainer.getChildCount() - 1);
        ((LinearLayout.LayoutParams) v.getLayoutParams()).setMargins(margin, 0, rightMargin, 0);
    }

    /**
     * Writes the count into the label and forwards it to the callback if one is set. The first
     * call, made from initViews, comes before any callback can be registered, so only the label
     * sees it.
     */
    private void setPicCount(int picCount) {
        picCountText.setText(getResources().getString(R.string.add_pic_count, picCount));
        if (callback != null) {
            callback.onPicCountChanged(picCount);
        }
    }

    public ArrayList<ImageItem> getSelectedPicList() {
        return selectedPicList;
    }

    public void setAddPicViewCallback(AddPicCallback callback) {
        this.callback = callback;
    }

    public void reset() {
        clearPics();
    }

    public interface AddPicCallback {
        void onPicClicked(ImageItem item);

        void onPicCountChanged(int picCount);

        void onPicDeleted(ImageItem item);
    }
}
