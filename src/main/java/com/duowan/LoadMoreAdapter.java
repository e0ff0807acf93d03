/*
 * Adapts a list of items to a RecyclerView, adding an optional leading row and a trailing
 * load-more row. Both extra rows use the load_more_view layout, which holds a progress bar and a
 * text. Row types are layout resource ids: getItemViewType returns either that layout or the item
 * layout, and onCreateViewHolder inflates the type directly, building a LoadMoreViewHolder or, by
 * reflection, a VH. Subclasses supply bindItem, and each list mutator notifies the adapter. The
 * spinner and text set through setFooter appear on whichever load-more row is bound.
 */
package com.duowan;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.dwegame.R;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public abstract class LoadMoreAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {
    private int itemLayoutId;
    private ArrayList<T> items;
    /**
     * VH must declare a public constructor taking a single View, because item holders are built by
     * reflection from this class.
     */
    private Class<VH> holderClass;
    private boolean hasHeader;
    private boolean hasFooter;
    private boolean footerProgressVisible;
    private String footerText;

    public LoadMoreAdapter(int layoutId, Class<VH> holderClass) {
        this.itemLayoutId = layoutId;
        this.holderClass = holderClass;
        this.hasHeader = false;
        // The header starts off and no method here sets it, so by default getHeaderCount returns 0
        // and data rows start at position 0.
        this.hasFooter = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id from getItemViewType, so it is inflated as is; the cast
        // assumes the layout root is a ViewGroup.
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder holder;
        if (viewType == R.layout.load_more_view) {
            holder = new LoadMoreViewHolder(view);
        } else {
            try {
                // Any reflection failure, such as VH lacking a public (View) constructor, is
                // rethrown unchecked, so a bad holder class fails on the first item row.
                holder = holderClass.getConstructor(View.class).newInstance(view);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int resId = getItemViewType(position);
        if (resId == R.layout.load_more_view) {
            // With a header, position 0 is the leading row; it reuses the footer's progress and
            // text settings but is visible only when hasHeader is set.
            if (position < getHeaderCount()) {
                holder.itemView.setVisibility(hasHeader ? View.VISIBLE : View.GONE);
                ((LoadMoreViewHolder) holder).progressBar.setVisibility(footerProgressVisible ? View.VISIBLE : View.GONE);
                ((LoadMoreViewHolder) holder).footerTextView.setText(footerText);
            } else {
                // Hidden while the list is empty; hasFooter stays, so paging works once rows return.
                boolean empty = items == null || items.size() == 0;
                holder.itemView.setVisibility(hasFooter && !empty ? View.VISIBLE : View.GONE);
                ((LoadMoreViewHolder) holder).progressBar.setVisibility(footerProgressVisible ? View.VISIBLE : View.GONE);
                ((LoadMoreViewHolder) holder).footerTextView.setText(footerText);
            }
        } else {
            // The unchecked cast relies on onCreateViewHolder having built a VH for every type
            // other than load_more_view.
            bindItem((VH) holder, getItem(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoadMorePosition(position)) {
            return R.layout.load_more_view;
        } else {
            return itemLayoutId;
        }
    }

    @Override
    public int getItemCount() {
        // With no header, a footer and 3 items this gives 4: positions 0 to 2 are items and
        // position 3 is the load-more row; with an empty list it is still 1, the hidden footer.
        return getHeaderCount() + getDataCount() + getFooterCount();
    }

    public boolean isLoadMorePosition(int position) {
        // Everything before or after the data range counts as load-more; e.g. header on and 2
        // items puts data at 1 and 2, so 0 and 3 are load-more.
        return position < getHeaderCount() || position >= getHeaderCount() + getDataCount();
    }

    public abstract void bindItem(final VH holder, T item, final int position);

    public T getItem(int position) {
        // The position is shifted by the header count; positions outside the data range or a null
        // list give null instead of throwing.
        if (position >= getHeaderCount() && position < getHeaderCount() + getDataCount() && items != null && items.size() > position - getHeaderCount()) {
            return items.get(position - getHeaderCount());
        } else {
            return null;
        }
    }

    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void prependItems(int size, ArrayList<T> allItems) {
        // Takes the first size entries of the current list, inserts them at the front of allItems
        // and adopts allItems as the list; a full refresh follows because every position shifts.
        allItems.addAll(0, items.subList(0, size));
        this.items = allItems;
        notifyDataSetChanged();
    }

    public void updateItem(int position, T item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    public void appendItems(ArrayList<T> items) {
        if (this.items != null) {
            // pre is the old size, so with no header the new rows start exactly there; e.g. 10
            // items plus 5 notifies positions 10 to 14.
            int pre = this.items.size();
            this.items.addAll(items);
            notifyItemRangeInserted(pre, items.size());
        } else {
            // With no list yet the given list is adopted without copying, so later appends and
            // inserts grow the caller's list too.
            setItems(items);
        }
    }

    public void insertItem(int position, T item) {
        if (items != null) {
            items.add(position, item);
            notifyItemInserted(position);
        } else {
            // A null list gets a fresh list holding just this item, and position is ignored in
            // that case.
            items = new ArrayList<>();
            items.add(item);
            notifyDataSetChanged();
        }
    }

    public int getDataCount() {
        return items == null ? 0 : items.size();
    }

    public int getFooterCount() {
        return hasFooter ? 1 : 0;
    }

    public int getHeaderCount() {
        return hasHeader ? 1 : 0;
    }

    public void setFooter(boolean progressVisible, String text) {
        this.footerProgressVisible = progressVisible;
        this.footerText = text;
        // Rebinds the row at getDataCount(), which is the footer position when there is no header.
        notifyItemChanged(getDataCount());
    }

    public void disableFooter() {
        this.hasFooter = false;
    }

    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public TextView footerTextView;

        public LoadMoreViewHolder(View view) {
            super(view);

            this.progressBar = (ProgressBar) view.findViewById(R.id.post_footer_progressbar);
            this.footerTextView = (TextView) view.findViewById(R.id.post_footer_text);
        }
    }
}
