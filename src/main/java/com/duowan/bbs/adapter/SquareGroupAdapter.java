/*
 * Shows forum groups as rows, each with a name, a horizontally paged grid of forums and a page
 * indicator. Listeners are attached once per holder in onCreateViewHolder. Forum taps go to the
 * shared listener given to the constructor, and the grid's page changes move that holder's
 * indicator. Binding hands a group's forums to the grid and sizes the indicator at nine forums per
 * page.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.widget.SquareHorizontalGridView;
import com.duowan.bbs.widget.SquarePageIndicator;

import java.util.ArrayList;

public class SquareGroupAdapter extends RecyclerView.Adapter<SquareGroupAdapter.SquareGroupViewHolder> {

    /**
     * A named group of forums. items must not be null, because binding reads its size.
     */
    public static class SquareGroup {

        public String name;

        public ArrayList<SquareHorizontalGridView.SquareForum> items;
    }

    public static class SquareGroupViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public SquareHorizontalGridView gridView;
        public SquarePageIndicator pageIndicator;

        public SquareGroupViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.square_group_name);
            gridView = (SquareHorizontalGridView) itemView.findViewById(R.id.square_group_grid_view);
            pageIndicator = (SquarePageIndicator) itemView.findViewById(R.id.square_group_page_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final ArrayList<SquareGroup> groups;
    private final SquareHorizontalGridView.OnItemClickListener itemClickListener;

    public SquareGroupAdapter(Context context, ArrayList<SquareGroup> groups, SquareHorizontalGridView.OnItemClickListener listener) {
        inflater = LayoutInflater.from(context);

        this.groups = groups;
        itemClickListener = listener;
    }

    @Override
    public SquareGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder is final so the index listener can capture it and update that holder's own
        // indicator.
        final SquareGroupViewHolder holder = new SquareGroupViewHolder(inflater.inflate(R.layout.square_group, parent, false));
        // Attaching listeners here instead of in onBindViewHolder creates them once per holder,
        // and recycled holders keep them.
        holder.gridView.setOnItemClickListener(itemClickListener);
        holder.gridView.setOnIndexChangedListener(new SquareHorizontalGridView.SquareGridIndexListener() {
            @Override
            public void onIndexChanged(int index) {
                holder.pageIndicator.setIndex(index);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SquareGroupViewHolder holder, int position) {
        SquareGroup group = groups.get(position);

        holder.nameView.setText(group.name);
        holder.gridView.setData(group.items);

        // nine items per page
        int pageCount = (group.items.size() + 8) / 9;
        holder.pageIndicator.setCount(pageCount);
        // Syncs the indicator to the index the grid reports after setData, because the holder may
        // have been showing another group before.
        holder.pageIndicator.setIndex(holder.gridView.getIndex());
    }

    @Override
    public int getItemCount() {
        // The row count follows the list passed to the constructor, which is held by reference.
        return groups.size();
    }
}
