/*
 * Lists thread search results with a footer row from BaseListAdapter, highlighting every
 * case-insensitive occurrence of the search keyword in each title and excerpt. setKeyword compiles
 * the keyword into a literal pattern that highlight() applies whenever rows are bound, so the
 * keyword takes effect for rows bound after it is set. Tapping a row opens the thread by its tid.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.activity.ThreadActivity;
import com.duowan.bbs.comm.SearchThreadListVar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchThreadAdapter extends BaseListAdapter<SearchThreadListVar.SearchThreadItem> {

    /**
     * Stays null until a non-empty keyword is set. While it is null, text is shown without
     * highlighting.
     */
    private Pattern highlightPattern;
    /**
     * Shared by all rows. It finds the result through the position tag set during binding.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            SearchThreadListVar.SearchThreadItem item = getItem(position);
            ThreadActivity.start(context, item.tid);
        }
    };

    public static class SearchThreadViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView contentView;
        public TextView forumView;
        public TextView timeView;

        public SearchThreadViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            forumView = (TextView) itemView.findViewById(R.id.tv_forum);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

    public SearchThreadAdapter(Context context) {
        super(context);
    }

    public void setKeyword(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            // Pattern.quote makes the keyword match literally, so "a.b" matches only that exact
            // text, and CASE_INSENSITIVE lets "abc" highlight "ABC". An empty or null keyword
            // leaves any earlier pattern in place.
            highlightPattern = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return super.onCreateViewHolder(parent, viewType);
        } else {
            return new SearchThreadViewHolder(inflater.inflate(R.layout.search_thread_item_view, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            super.onBindViewHolder(holder, position);
        } else {
            SearchThreadListVar.SearchThreadItem item = getItem(position);

            SearchThreadViewHolder threadViewHolder = (SearchThreadViewHolder) holder;

            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(itemClickListener);

            threadViewHolder.titleView.setText(highlight(item.subject));

            // The excerpt is hidden when the result has no message text and shown again when a
            // recycled holder gets one.
            if (!TextUtils.isEmpty(item.message)) {
                threadViewHolder.contentView.setVisibility(View.VISIBLE);
                threadViewHolder.contentView.setText(highlight(item.message));
            } else {
                threadViewHolder.contentView.setVisibility(View.GONE);
            }

            // The forum name is placed into a formatted string resource.
            threadViewHolder.forumView.setText(context.getString(R.string.thread_forum_format, item.forumname));
            threadViewHolder.timeView.setText(item.dateline);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every non-footer position is a result row (type 1).
        if (isFooter(position)) {
            return 0;
        }

        return 1;
    }


    /**
     * Copies the text into a span builder and colors each match. For example, the keyword "ab" on
     * "xAbyab" marks characters 1 to 3 and 4 to 6.
     */
    private SpannableStringBuilder highlight(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text);

        if (highlightPattern != null) {
            Matcher matcher = highlightPattern.matcher(text);
            // Each find() call continues after the previous match, so highlighted ranges never
            // overlap.
            while (matcher.find()) {
                // INCLUSIVE_INCLUSIVE spans grow to cover text inserted at either edge.
                builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.search_result_key)), matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        return builder;
    }
}
