/*
 * RecyclerView adapter for a list of hot-thread titles, with a header gap row at position 0 and a
 * footer row at the end. Every position-based method first subtracts one to turn an adapter
 * position into a list index, so thread i is shown at position i+1 and the footer at
 * threads.size()+1. Stable ids are enabled, with -1 and -2 used for the header and the footer.
 * Clicks report the adapter position, not the list index, so the receiver passes it to getThread
 * to get the item.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.ForumDisplayVar;

import java.util.ArrayList;

public class TopHotAdapter extends RecyclerView.Adapter {
    public interface TopHotClickListener {
        void onItemClick(int position);
    }

    public static class TopHotHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public ProgressBar progressBar;
        public TextView progressText;

        /**
         * Type 1, the header gap, looks up no views. Type 2 sets only titleView, and type 3 only
         * the footer views.
         */
        public TopHotHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case 2:
                    this.titleView = (TextView) itemView.findViewById(R.id.attention_24h_title);
                    break;
                case 3:
                    this.progressBar = (ProgressBar) itemView.findViewById(R.id.post_footer_progressbar);
                    this.progressText = (TextView) itemView.findViewById(R.id.post_footer_text);
                    break;
            }
        }
    }

    private final TopHotClickListener clickListener;
    private final LayoutInflater inflater;
    private final ArrayList<ForumDisplayVar.ForumTopHotThreadItem> threads;

    private boolean footerVisible = true;
    private String footerText;

    public TopHotAdapter(Context context, ArrayList<ForumDisplayVar.ForumTopHotThreadItem> threads, TopHotClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.threads = threads;
        this.clickListener = clickListener;
        // Needs getItemId to give each row a distinct id. The header uses -1 and the footer -2, so
        // no thread may have either value as its tid.
        setHasStableIds(true);
    }

    public void setFooter(boolean visible, String text) {
        this.footerVisible = visible;
        this.footerText = text;
        // The header shifts the footer to threads.size()+1. For example, with 10 threads it is
        // position 11.
        notifyItemChanged(this.threads.size() + 1);
    }

    // position 0 is the header gap, so list items start at position 1
    public ForumDisplayVar.ForumTopHotThreadItem getThread(int position) {
        position--;
        if (position < 0 || position >= threads.size()) {
            throw new IndexOutOfBoundsException();
        }
        return threads.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 3 threads, position 0 gives type 1, positions 1 to 3 give type 2 and
        // position 4 gives type 3.
        --position;
        if (position < 0) {
            return 1;
        } else if (position < threads.size()) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public long getItemId(int position) {
        --position;
        if (position < 0) {
            return -1;
        } else if (position < threads.size()) {
            ForumDisplayVar.ForumTopHotThreadItem thread = threads.get(position);
            return thread.tid;
        } else {
            return -2;
        }
    }

    /**
     * Returns null for any type other than 1, 2 and 3.
     */
    public TopHotHolder createHolder(ViewGroup parent, int viewType) {
        TopHotHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new TopHotHolder(inflater.inflate(R.layout.attention_gap, parent, false), viewType);
                break;
            case 2:
                holder = new TopHotHolder(inflater.inflate(R.layout.attention_24h, parent, false), viewType);
                break;
            case 3:
                holder = new TopHotHolder(inflater.inflate(R.layout.post_footer, parent, false), viewType);
                break;
        }
        return holder;
    }

    public void bindHolder(TopHotHolder holder, int position) {
        --position;
        // The header gap has nothing to bind.
        if (position < 0) {
            return;
        } else if (position < threads.size()) {
            ForumDisplayVar.ForumTopHotThreadItem thread = threads.get(position);
            // The pre-increment restores the adapter position, so the tag is the value getThread
            // expects.
            holder.itemView.setTag(++position);
            holder.itemView.setOnClickListener(itemClickListener);
            holder.titleView.setText(thread.subject);
        } else {
            // Type 3 footer holder, which reads the state last set by setFooter.
            holder.progressBar.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
            holder.progressText.setText(footerText);
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                int position = (Integer) v.getTag();
                clickListener.onItemClick(position);
            }
        }
    };

    @Override
    public int getItemCount() {
        // Adds the header and the footer, so an empty list still has two rows.
        return threads.size() + 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TopHotHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
