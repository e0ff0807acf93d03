/*
 * Base RecyclerView adapter that holds a shared item list and draws the status rows of paged
 * lists. Positions run header rows, then data rows, then one bottom status row, so getItemCount is
 * always one more than headers plus data. Subclasses override getItemViewType, onCreateViewHolder
 * and onBindViewHolder for their own rows and hand type 0 back here; the base versions treat every
 * holder they get as a StatusViewHolder. setFooter, setHeaderFooter and setHasMore change the
 * status flags and redraw the whole list.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.bbs.R;

import java.util.ArrayList;

/**
 * List adapter of the forum's list screens: getHeaderCount() header rows, the data rows, then one
 * status row (view type 0, layout post_footer) that shows "loading more" while a page loads and
 * is blank otherwise. Subclasses give the other view types and hand type 0 to super. A
 * subclass that puts a status row at the top (loading older records) counts it as a header; that
 * row follows setHeaderFooter.
 */
public class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context context;
    protected LayoutInflater inflater;
    private ArrayList<T> items;
    private boolean footerVisible;
    private String footerText;
    /**
     * Drives both the top row's height and its progress bar; while false the top row is collapsed
     * to height 0.
     */
    private boolean headerFooterVisible;
    private String headerFooterText;

    public BaseListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public int getHeaderCount() {
        return 0;
    }

    public int getDataCount() {
        // items is null until setItems is called, and counts then treat it as empty, so
        // getItemCount gives headers plus 1.
        return items == null ? 0 : items.size();
    }

    /**
     * position is the adapter position, so the header rows are skipped.
     */
    public T getItem(int position) {
        // With one header row, adapter position 3 reads items.get(2).
        return items.get(position - getHeaderCount());
    }

    public boolean isFooter(int position) {
        // Every position at or past headers plus data is the status row; with 1 header and 4
        // items, getItemCount is 6 and position 5 is the footer.
        return position >= getHeaderCount() + getDataCount();
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getDataCount() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Builds only the status layout; subclasses call this for view type 0 and inflate their
        // own rows otherwise.
        return new StatusViewHolder(inflater.inflate(R.layout.post_footer, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header positions read the headerFooter flag and text, and every other position reads the
        // footer pair.
        boolean top = position < getHeaderCount();
        StatusViewHolder statusHolder = (StatusViewHolder) holder;
        // The bottom row keeps its height, so the list's end can be scrolled into view to ask for
        // the next page; its progress shows only while a page loads.
        statusHolder.itemView.getLayoutParams().height = !top || headerFooterVisible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        statusHolder.progressBar.setVisibility((top ? headerFooterVisible : footerVisible) ? View.VISIBLE : View.GONE);
        // A null text clears the label, which is the state before any setter has run.
        statusHolder.textView.setText(top ? headerFooterText : footerText);
    }

    /**
     * The list is kept by reference: the list screen adds to and removes from the same list.
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Hiding the footer also hides the top status row, since either ends a page load.
     */
    public void setFooter(boolean visible, String text) {
        footerVisible = visible;
        footerText = text;
        if (!visible) {
            headerFooterVisible = false;
        }
        notifyDataSetChanged();
    }

    public void setHeaderFooter(boolean visible, String text) {
        headerFooterVisible = visible;
        headerFooterText = text;
        notifyDataSetChanged();
    }

    public void setHasMore(boolean hasMore) {
        if (!hasMore) {
            // Only false acts, hiding the top status row; true leaves the current state as it is.
            setHeaderFooter(false, null);
        }
    }

    static class StatusViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        View progressBar;

        StatusViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.post_footer_text);
            progressBar = itemView.findViewById(R.id.post_footer_progressbar);
        }
    }
}
