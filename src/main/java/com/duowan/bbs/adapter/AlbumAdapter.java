/*
 * Feeds a RecyclerView with one row per album from the list passed in, showing a cover thumbnail,
 * the album name and its image count. Each bind loads the album's first image from local storage
 * through Fresco at a small cover size and reuses the holder's previous controller. A tap on a row
 * is sent to the optional AlbumClickListener with the adapter position, and the caller looks up
 * the album in the same list.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.AlbumItem;
import com.duowan.bbs.util.DisplayUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Held by reference, so changes the owner makes to this list show here once the owner calls a
     * notify method.
     */
    private ArrayList<AlbumItem> albums;

    public interface AlbumClickListener {
        void onAlbumClick(int position);
    }

    private AlbumClickListener clickListener;

    public AlbumAdapter(Context context, ArrayList<AlbumItem> albums) {
        this.context = context;
        this.albums = albums;
        inflater = LayoutInflater.from(context);
    }

    public void setClickListener(AlbumClickListener listener) {
        clickListener = listener;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(inflater.inflate(R.layout.select_album_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, final int position) {
        AlbumItem item = albums.get(position);

        // The listener is checked at click time, so a listener set after binding still receives
        // taps.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onAlbumClick(position);
                }
            }
        });

        // Cover size in pixels for 50dp. The ResizeOptions make Fresco decode the file near this
        // size instead of at full resolution, which keeps memory low across many rows.
        int size = DisplayUtil.dpToPx(context, 50.0F);
        // The stored path is a plain file path, so the file scheme is added to form a URI that
        // Fresco can load.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + item.getFirstImagePath()))
                .setResizeOptions(new ResizeOptions(size, size))
                .build();
        // Passing the old controller lets Fresco reuse it when a recycled holder is rebound to
        // another album.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(holder.coverView.getController())
                .setImageRequest(request)
                .build();
        holder.coverView.setController(controller);
        holder.albumNameView.setText(item.getAlbumName());
        // The count is the size of the album's image list at bind time.
        holder.countView.setText(String.valueOf(item.images.size()));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return albums == null ? 0 : albums.size();
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView coverView;
        public TextView albumNameView;
        public TextView countView;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            coverView = (SimpleDraweeView) itemView.findViewById(R.id.iv_cover);
            albumNameView = (TextView) itemView.findViewById(R.id.tv_album);
            countView = (TextView) itemView.findViewById(R.id.tv_count);
        }
    }
}
