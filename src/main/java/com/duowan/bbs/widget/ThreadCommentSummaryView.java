/*
 * Rebuilds itself on each bind as one text row per listed comment, plus a row for the rest when
 * the post has more. Each row is a span string: a clickable, coloured name, optionally followed by
 * the author badge, an optional reply target, then the comment text. Taps reach the listener as a
 * user, a comment or "more". The spanClicked flag lets a name tap suppress the row tap that
 * follows it.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.ViewThreadVar;

/**
 * The first comments on a post, under it: "name[badge] 回复 name: text" per comment (the badge
 * marks the thread's author), then "more" with the count when the post has more comments than are
 * shown. A tap on a name reports that user, a tap elsewhere on a comment reports the comment.
 * Hidden when the post has no comments.
 */
public class ThreadCommentSummaryView extends LinearLayout {

    private CommentSummaryListener listener;
    // Set by a name's span; the view's own click, which follows it, then does not report the comment.
    private boolean spanClicked;

    public ThreadCommentSummaryView(Context context) {
        this(context, null);
    }

    public ThreadCommentSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Overloads View's setOnClickListener with a different parameter type; it only stores the
     * listener and registers no click on this view itself.
     */
    public void setOnClickListener(CommentSummaryListener listener) {
        this.listener = listener;
    }

    public void bind(int threadAuthorId, ViewThreadVar.ForumPost post) {
        // Old rows go first, so a recycled view shows only the new post.
        removeAllViews();
        // Any missing level, or an empty list, hides the view.
        if (post.comments == null || post.comments.list == null || post.comments.list.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        int padding = getResources().getDimensionPixelSize(R.dimen.thread_comment_item_padding);
        for (final ViewThreadVar.ForumComment comment : post.comments.list) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            appendUser(sb, comment.authorid, comment.author, threadAuthorId);
            // A replied uid of 0 leaves out the reply word and the second name.
            if (comment.replied_uid != 0) {
                sb.append(getContext().getString(R.string.thread_reply));
                appendUser(sb, comment.replied_uid, comment.replied_username, threadAuthorId);
            }
            sb.append(": ");
            // Line breaks become spaces, so each comment's text runs on without breaks of its own;
            // a null text counts as empty.
            sb.append(comment.comment == null ? "" : comment.comment.replace("\n", " "));
            TextView textView = createRow(padding);
            textView.setText(sb);
            // Needed for the name spans to receive taps at all.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (spanClicked) {
                        spanClicked = false;
                    } else if (listener != null) {
                        listener.onCommentClick(comment);
                    }
                }
            });
            addView(textView);
        }
        // E.g. a count of 5 with 3 comments listed adds the row, formatted with 5; a count of 3
        // with 3 listed adds none.
        if (post.comments.count > post.comments.list.size()) {
            TextView moreView = createRow(padding);
            moreView.setTextColor(getResources().getColor(R.color.comment_thread_at_color));
            moreView.setText(getContext().getString(R.string.thread_comment_summary_more, post.comments.count));
            moreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMoreClick();
                    }
                }
            });
            addView(moreView);
        }
    }

    private TextView createRow(int padding) {
        TextView textView = new TextView(getContext());
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setTextSize(14);
        return textView;
    }

    private void appendUser(SpannableStringBuilder sb, final int uid, String name, int threadAuthorId) {
        int start = sb.length();
        // A null name appends nothing, so its span is zero-length.
        sb.append(name == null ? "" : name);
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Set before reporting, so the row click that follows is swallowed.
                spanClicked = true;
                if (listener != null) {
                    listener.onUserClick(uid);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Overrides without calling super, so the default link underline is not applied
                // and only the colour changes.
                ds.setColor(getResources().getColor(R.color.comment_thread_at_color));
            }
        }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The badge follows whichever name belongs to the thread author, whether that user wrote
        // the comment or is its reply target.
        if (uid == threadAuthorId) {
            sb.append(" ");
            start = sb.length();
            // An object replacement character for the image span to draw over, kept one space away
            // from the name.
            sb.append("\uFFFC");
            sb.setSpan(new AuthorBadgeSpan(getContext(), R.drawable.author), start, sb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public interface CommentSummaryListener {
        void onUserClick(int uid);

        void onCommentClick(ViewThreadVar.ForumComment comment);

        void onMoreClick();
    }
}
