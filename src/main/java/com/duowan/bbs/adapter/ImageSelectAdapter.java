/*
 * Drives an image picker grid in which position 0 is a camera entry and each later position shows
 * one image of the current album, offset by one. Square cells are sized from the screen width for
 * four columns, and Fresco decodes thumbnails at that size. In multi-select mode each image has a
 * toggle button that edits the shared selection list directly, capped at ten, and reports each
 * change to ImageSelectListener. Every cell, the camera entry included, also reports plain taps
 * through onItemClick. setAlbum and setImages swap the data and refresh the whole grid.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.AlbumItem;
import com.duowan.bbs.comm.ImageItem;
import com.duowan.bbs.widget.ToastUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class ImageSelectAdapter extends RecyclerView.Adapter<ImageSelectAdapter.ImageViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * When false, the select buttons are hidden and taps are reported only through onItemClick.
     */
    private boolean multiSelect;
    private AlbumItem album;
    /**
     * The selected images, held by reference, so toggles here also change the caller's list.
     */
    private ArrayList<ImageItem> images;

    /**
     * Side length in pixels of each square cell, computed once in the constructor.
     */
    private int itemSize;

    public interface ImageSelectListener {
        void onSelectionChanged(boolean selected, ImageItem image);

        void onItemClick(int position);
    }

    private ImageSelectListener listener;

    public ImageSelectAdapter(Context context, ArrayList<ImageItem> images, boolean multiSelect) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.images = images;
        this.multiSelect = multiSelect;

        // four columns with five gaps
        int space = context.getResources().getDimensionPixelSize(R.dimen.select_pic_item_space);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // For example, a 1080 px wide screen with 8 px spacing gives (1080 - 40) / 4 = 260 px per
        // cell. Integer division drops any remainder.
        itemSize = (width - 5 * space) / 4;
    }

    @Override
    public int getItemViewType(int position) {
        // position 0 is the camera entry
        return position == 0 ? 1 : 2;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageViewHolder viewHolder;
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.select_pic_item_camera, parent, false);
            // Both cell types get the same fixed width and height so every cell in the grid is
            // square.
            view.getLayoutParams().width = itemSize;
            view.getLayoutParams().height = itemSize;
            viewHolder = new ImageViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.select_pic_item_view, parent, false);
            view.getLayoutParams().width = itemSize;
            view.getLayoutParams().height = itemSize;
            viewHolder = new ImageViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {
        if (holder.getItemViewType() == 2) {
            // Minus one because position 0 is the camera cell, so grid position 1 shows the
            // album's first image.
            final ImageItem image = album.images.get(position - 1);
            if (multiSelect) {
                holder.selectButton.setVisibility(View.VISIBLE);

                // The null check also lets a missing selection list show every button as
                // unselected.
                if (images != null && images.contains(image)) {
                    holder.selectButton.setSelected(true);
                } else {
                    holder.selectButton.setSelected(false);
                }

                holder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (images.contains(image)) {
                            images.remove(image);
                        } else {
                            // Adding stops once ten images are selected. The user sees a toast,
                            // and the method returns before changing the button or calling the
                            // listener.
                            if (images.size() >= 10) {
                                ToastUtil.makeText(context, "最多选择10张", Toast.LENGTH_SHORT).show();

                                return;
                            }
                            images.add(image);
                        }
                        // The button state is read back from the list, so it shows the result of
                        // the toggle.
                        v.setSelected(images.contains(image));
                        if (listener != null) {
                            listener.onSelectionChanged(v.isSelected(), image);
                        }
                    }
                });
            } else {
                holder.selectButton.setVisibility(View.GONE);
            }

            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + image.path))
                    .setResizeOptions(new ResizeOptions(itemSize, itemSize))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.thumbnailView.getController())
                    .setImageRequest(request)
                    .build();
            holder.thumbnailView.setController(controller);
        }

        // Set for both cell types, so the camera entry reports position 0 and each image reports
        // its grid position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {

        // With no album there is still one cell, the camera entry.
        int count = album == null ? 0 : album.images.size();
        return count + 1;
    }

    public void setAlbum(AlbumItem album) {
        this.album = album;
        // Both setters refresh every cell: a new album changes what every position shows, and a
        // new selection can affect any button.
        notifyDataSetChanged();
    }

    public void setImages(ArrayList<ImageItem> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public void setListener(ImageSelectListener listener) {
        this.listener = listener;
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView thumbnailView;
        public ImageButton selectButton;

        public ImageViewHolder(View itemView) {
            super(itemView);

            thumbnailView = (SimpleDraweeView) itemView.findViewById(R.id.iv_thumbnail);
            selectButton = (ImageButton) itemView.findViewById(R.id.btn_select);
        }
    }
}
