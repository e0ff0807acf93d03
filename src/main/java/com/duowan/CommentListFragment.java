/*
 * Displays and extends the comment list of one article, which is identified by the id and
 * article_url arguments read in onAttach. loadData asks ApiRequests for a page, and the answer
 * arrives as a GetCommentEvent. Its hot comments and regular comments are cloned into one list,
 * hot first, and handed to onDataLoaded with the next page number, while the session id, content
 * key and counts it carries are kept for later posts. Posting a comment or reply and liking one
 * also go out through ApiRequests and come back as ReplyEvent and ZanEvent, which patch the loaded
 * items in place instead of reloading. A global layout listener tracks whether the soft keyboard
 * is up and closes the input box when the keyboard goes away.
 */
package com.duowan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.api.ApiRequests;
import com.duowan.api.comm.Comment;
import com.duowan.api.event.GetCommentEvent;
import com.duowan.api.event.ReplyEvent;
import com.duowan.api.event.ZanEvent;
import com.duowan.bbs.activity.ProgressDialogFragment;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.dwegame.R;
import com.duowan.login.LoginActivity;
import com.duowan.login.LoginManager;
import com.duowan.view.CommentItemView;
import com.duowan.view.LoadDataStateView;
import com.duowan.view.NewsDetailCommentItemView;

import java.util.ArrayList;

/**
 * Shows the paged comment list for one article. The footer holds either the action bar
 * (commentBarLayout) or the comment input box, and the comment input box is used both for new
 * comments and for replies.
 */
public class CommentListFragment extends BaseRecyclerViewFragment
    implements View.OnClickListener
{
    /**
     * Every event handler compares the request's article URL with this field, so when no
     * article_url argument was given, equals(null) is false and every event is dropped.
     */
    public String articleUrl;
    public String articleId;
    /**
     * Both stay null until a comment page with an info block arrives, and are then passed to every
     * reply request and every row.
     */
    public String sessionId;
    public String contentKey;
    /**
     * totalCount is shown in the footer and bumped by one for each successful post, while
     * commentCount is what bindItem gives to section headings.
     */
    public int totalCount;
    public int commentCount;
    /**
     * Number of hot comments at the head of the list; it places section headings and the insert
     * position of a new top-level comment.
     */
    public int hotCount;
    /**
     * The comment being answered, set by replyListener and cleared by resetInput; null means the
     * next send posts a top-level comment.
     */
    public Comment replyTarget;

    /**
     * Decides whether the action bar may show, and also whether resetInput swaps the comment box
     * back for the bar.
     */
    private boolean footerVisible;
    private View commentBarLayout;
    private View commentBoxLayout;
    private TextView totalCountView;
    private EditText commentEdit;
    private TextView sendButton;
    private ProgressDialogFragment progressDialog;

    private boolean keyboardShown;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // With no arguments bundle both ids stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            articleId = bundle.getString("id");
            articleUrl = bundle.getString("article_url");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        overlayLayout.setBackgroundResource(R.color.popup_mask);
        // Tapping the dimmed overlay while typing closes the input the same way losing the
        // keyboard does.
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetInput();
            }
        });

        // listen to keyboard
        view.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The keyboard is taken as shown when the visible frame is more than a quarter
                    // shorter than the root view, e.g. root 1920 and visible 1000 give a
                    // difference of 920, which is more than 480.
                    Rect visibleSize = new Rect();
                    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleSize);
                    int viewHeight = commentBoxLayout.getRootView().getHeight();
                    int visibleHeight = visibleSize.bottom - visibleSize.top;
                    int heightDiff = viewHeight - visibleHeight;
                    boolean wasKeyboardShown = keyboardShown;
                    keyboardShown = heightDiff > viewHeight / 4;
                    // The reset happens only on the shown-to-hidden change, so ordinary layout
                    // passes do not wipe the typed text.
                    if (!keyboardShown && wasKeyboardShown) {
                        resetInput();
                    }

                    // The overlay is visible exactly while the keyboard is considered up.
                    overlayLayout.setVisibility(keyboardShown ? View.VISIBLE : View.GONE);
                }
            });
    }

    @Override
    public void initFooterView() {
        super.initFooterView();
        footerLayout.setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        inflater.inflate(R.layout.activity_news_detail, footerLayout, true);
        commentBarLayout = footerLayout.findViewById(R.id.news_comment_footer_fl);
        commentBarLayout.setBackgroundResource(R.color.comment_bar_background);
        // The bar takes whatever footerVisible holds at this point, false by default;
        // setFooterVisible dereferences commentBarLayout, so it must run after this method.
        commentBarLayout.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
        commentBoxLayout = footerLayout.findViewById(R.id.comment_box_layout);

        footerLayout.findViewById(R.id.news_comment_back).setOnClickListener(this);
        footerLayout.findViewById(R.id.news_comment_share).setOnClickListener(this);
        footerLayout.findViewById(R.id.news_comment_edit).setOnClickListener(this);
        totalCountView = (TextView) footerLayout.findViewById(R.id.news_comment_total);
        totalCountView.setOnClickListener(this);
        sendButton = (TextView) footerLayout.findViewById(R.id.comment_box_send);
        sendButton.setOnClickListener(this);
        commentEdit = (EditText) footerLayout.findViewById(R.id.comment_box_edit);
        commentEdit.setHintTextColor(getResources().getColor(R.color.comment_box_hint_color));
    }

    @Override
    public LoadMoreAdapter createAdapter() {
        // Kept in the adapter field because updateVote, addReply and the reply handler walk or
        // insert through it.
        adapter = new CommentAdapter();
        return adapter;
    }

    @Override
    public void loadData(int pageIndex, boolean useCache) {
        // The null argument means no comment filter; the result comes back as a GetCommentEvent.
        ApiRequests.requestComments(articleId, articleUrl, pageIndex, null, useCache);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.news_comment_back: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.news_comment_share: {
                share();
                break;
            }
            case R.id.news_comment_edit: {
                // Without login the login screen opens and the footer is left unchanged.
                if (!LoginManager.getInstance().isLoggedIn()) {
                    LoginActivity.start(getActivity());
                } else {
                    commentBarLayout.setVisibility(View.GONE);
                    commentBoxLayout.setVisibility(View.VISIBLE);
                    commentBoxLayout.requestFocus();
                    showKeyboard();
                }
                break;
            }
            case R.id.news_comment_total: {
                scrollToComment();
                break;
            }
            case R.id.comment_box_send: {
                sendComment(commentEdit.getText().toString());
                break;
            }
        }
    }

    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
        commentBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void share() {
    }

    /**
     * Overridable hook giving the page number that onDataLoaded is told this event answers.
     */
    public int getPageIndex(GetCommentEvent event) {
        return event.req.pageIndex;
    }

    public void onEventMainThread(GetCommentEvent event) {
        if (getActivity() == null
            || !event.req.mArticleUrl.equals(articleUrl)) {
            return;
        }

        int pageIndex = getPageIndex(event);
        if (event.isSuccess()) {
            ArrayList<Comment> datas = new ArrayList<>();
            // nextPage advances only when the page has regular comments, e.g. page 2 with 20
            // comments gives hasMore true and nextPage 3, while an empty page keeps nextPage 2 and
            // hasMore false.
            int nextPage = event.req.pageIndex;
            boolean hasMore = false;
            if (event.rsp.data != null) {
                // The footer is shown only when the response carries data; empty data or a failure
                // hides it.
                footerLayout.setVisibility(View.VISIBLE);
                if (event.rsp.data.info != null) {
                    contentKey = event.rsp.data.info.content_key;
                    sessionId = event.rsp.data.info.PHPSESSIONID;
                    totalCount = event.rsp.data.info.total_num;
                    commentCount = event.rsp.data.info.com_num;
                    updateTotal();
                }

                if (event.rsp.data.hot != null) {
                    // hotCount is overwritten by any page that carries a hot list and kept
                    // otherwise.
                    hotCount = event.rsp.data.hot.size();
                    for (Comment comment : event.rsp.data.hot) {
                        datas.add(comment.clone());
                    }
                }
                if (event.rsp.data.comment != null
                    && event.rsp.data.comment.size() > 0) {
                    hasMore = true;
                    ++nextPage;
                    for (Comment comment: event.rsp.data.comment) {
                        datas.add(comment.clone());
                    }
                }
            } else {
                footerLayout.setVisibility(View.GONE);
            }
            onDataLoaded(true, datas, hasMore, pageIndex, nextPage);
        } else {
            footerLayout.setVisibility(View.GONE);
            // A failed load resets the next page to 1.
            onDataLoaded(false, null, false, pageIndex, 1);
        }
    }

    public void onEventMainThread(ReplyEvent event) {
        if (getActivity() == null
            || !event.req.mArticleUrl.equals(articleUrl)) {
            return;
        }

        if (progressDialog != null) {
            // Dismisses the dialog opened by sendComment; state loss is allowed because the event
            // may arrive after the fragment's state was saved.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }

        if (!event.isSuccess()) {
            // Shows the server's message when a response exists, otherwise a fixed failure text.
            ToastUtil.makeText(getActivity(), event.rsp != null ? event.rsp.msg : "评论失败", Toast.LENGTH_SHORT).show();
        } else {
            ++totalCount;
            updateTotal();

            Comment comment = new Comment();
            comment.comment_id = event.rsp.data.cid;
            comment.contents = event.rsp.data.content;
            // Stored in seconds, not milliseconds.
            comment.created = System.currentTimeMillis() / 1000;
            comment.username = event.rsp.data.username;
            // The current milliseconds are appended as a time query parameter, so the avatar URL
            // differs on each post.
            comment.user_img_center =
                AvatarUrls.getAvatarUrl(LoginManager.getInstance().getUid(), "middle") + "?time=" + System.currentTimeMillis();
            // An empty comment id in the request marks a top-level post.
            if (TextUtils.isEmpty(event.req.mCommentId)) {
                // "0" as the server gives top-level comments, so a reply to this one finds it
                comment.comment_parent_id = "0";
                // Inserts at the head of the regular comments, e.g. offset 1 and hotCount 3 give
                // position 4; the item now after it is rebound because its section flag in
                // bindItem depends on its position.
                int position = getDataOffset() + hotCount;
                adapter.insertItem(position, comment);
                adapter.notifyItemChanged(position + 1);
            } else {
                // The top-level comment it hangs under: the replied one itself when that is top-level.
                comment.comment_parent_id = "0".equals(event.req.mParentCommentId) ? event.req.mCommentId : event.req.mParentCommentId;
                addReply(event.req.mCommentId, event.req.mParentCommentId, comment);
            }

            setState(LoadDataStateView.STATE_LOADED);
            ToastUtil.makeText(getActivity(), "评论成功", Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(ZanEvent event) {
        if (getActivity() == null
            || !event.req.mArticleUrl.equals(articleUrl)) {
            return;
        }

        if (!event.isSuccess()) {
            ToastUtil.makeText(getActivity(), event.rsp != null ? event.rsp.msg : "点赞失败", Toast.LENGTH_SHORT).show();
        } else {
            // The response value serves both as the vote delta and as the new is_zan flag.
            updateVote(event.req.mCommentId, event.req.mParentCommentId, event.rsp.data);
        }
    }

    /**
     * Walks every adapter item: a top-level match is updated directly, and a match on
     * parentCommentId has its replies searched. For example, vote 5 with is_zan 1 becomes 6, with
     * -1 becomes 4, and a result below 0 is clamped to 0. parentCommentId is used with
     * equalsIgnoreCase, so it must not be null.
     */
    public void updateVote(String commentId, String parentCommentId, int is_zan) {
        final int count = adapter.getItemCount();
        for (int i = 0; i < count; ++i) {
            Object obj = adapter.getItem(i);
            if (obj != null && obj instanceof Comment) {
                if (commentId.equalsIgnoreCase(((Comment)obj).comment_id)) {
                    Comment comment = (Comment)obj;
                    comment.vote += is_zan;
                    comment.is_zan = is_zan;
                    if (comment.vote < 0) {
                        comment.vote = 0;
                    }
                    adapter.updateItem(i, comment);
                } else if (parentCommentId.equalsIgnoreCase(((Comment)obj).comment_id)) {
                    Comment parentComment = (Comment)obj;
                    ArrayList<Comment> replies = parentComment.reply;
                    for (int j = 0; j < replies.size(); ++j) {
                        if (commentId.equalsIgnoreCase(replies.get(j).comment_id)) {
                            Comment reply = replies.get(j);
                            reply.vote += is_zan;
                            reply.is_zan = is_zan;
                            if (reply.vote < 0) {
                                reply.vote = 0;
                            }
                            replies.set(j, reply);
                            parentComment.reply = replies;
                            // Only the first reply with a matching id is changed.
                            break;
                        }
                    }

                    // The parent is rebound even when none of its replies matched.
                    adapter.updateItem(i, parentComment);
                }
            }
        }
    }

    /**
     * Adds the reply to the front of every item whose id equals commentId or parentId, so a reply
     * to a reply lands under its top-level comment; the loop does not stop at the first match.
     */
    public void addReply(String commentId, String parentId, Comment reply) {
        final int count = adapter.getItemCount();
        for (int i = 0; i < count; ++i) {
            Object obj = adapter.getItem(i);
            if (obj != null && obj instanceof Comment
                && (commentId.equalsIgnoreCase(((Comment) obj).comment_id)
                || parentId.equalsIgnoreCase(((Comment)obj).comment_id))) {
                Comment parentComment = (Comment)obj;
                ArrayList<Comment> replies = parentComment.reply;
                // The replies list is created when the item has none yet.
                if (replies == null) {
                    replies = new ArrayList<>();
                }
                replies.add(0, reply);
                parentComment.reply = replies;
                ++parentComment.comment_reply_total;
                adapter.updateItem(i, parentComment);
            }
        }
    }

    private void updateTotal() {
        totalCountView.setText(String.valueOf(totalCount));
    }

    private void sendComment(String comment) {
        if (!LoginManager.getInstance().isLoggedIn()) {
            LoginActivity.start(getActivity());
        } else {
            // Empty text sends nothing, but the input is still reset below; without login the text
            // is kept and the login screen opens.
            if (!TextUtils.isEmpty(comment)) {
                progressDialog = ProgressDialogFragment.newInstance();
                progressDialog.show(getActivity());
                // replyTarget picks between a top-level post and a reply to that comment and its
                // parent.
                if (replyTarget == null) {
                    ApiRequests.reply(articleUrl, sessionId, contentKey, comment);
                } else {
                    ApiRequests.replyWithField(articleUrl,
                        replyTarget.comment_id,
                        replyTarget.comment_parent_id,
                        sessionId,
                        contentKey,
                        comment);
                }
            }

            // Must run after the request is built, because it clears replyTarget.
            resetInput();
        }
    }

    private void scrollToComment() {
        if (adapter != null) {
            // Scrolls so that the first data item sits at the top of the list.
            int offset = getDataOffset();
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(offset, 0);
        }
    }

    /**
     * Closes the input. It clears the reply target and text, hides the keyboard, and brings back
     * the action bar in place of the comment box only if footerVisible.
     */
    private void resetInput() {
        replyTarget = null;
        commentEdit.setText(null);
        commentEdit.requestFocus();
        hideKeyboard();
        if (footerVisible) {
            commentBarLayout.setVisibility(View.VISIBLE);
            commentBoxLayout.setVisibility(View.GONE);
        }
    }

    private void showKeyboard() {
        Activity activity = (Activity)getContext();
        // Nothing happens unless some view in the activity has focus.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInputFromInputMethod(activity.getCurrentFocus().getWindowToken(), 0);
            // toggleSoftInput flips the keyboard's current state, which is why replyListener calls
            // this only while keyboardShown is false.
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager;
        Activity activity = (Activity)getContext();
        if (activity != null) {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the focused view's window token, so with no focused
            // view nothing happens.
            if (activity.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Handed to every row through bindItem; a row's reply action stores its comment as replyTarget
     * and opens the comment box.
     */
    public CommentItemView.OnReplyListener replyListener = new CommentItemView.OnReplyListener() {
        @Override
        public void onReply(Comment reply) {
            if (!LoginManager.getInstance().isLoggedIn()) {
                LoginActivity.start(getActivity());
            } else {
                replyTarget = reply;
                commentBarLayout.setVisibility(View.GONE);
                commentBoxLayout.setVisibility(View.VISIBLE);
                commentBoxLayout.requestFocus();
                if (!keyboardShown) {
                    showKeyboard();
                }
            }
        }
    };

    public class CommentAdapter extends LoadMoreAdapter<Comment, CommentViewHolder> {
        public CommentAdapter() {
            super(R.layout.item_view_comment_list, CommentViewHolder.class);
        }

        @Override
        public void bindItem(CommentViewHolder holder, Comment comment, int position) {
            // Flags the first item of each section: position 0, and position hotCount where the
            // regular comments start. For example, with hotCount 3, positions 0 and 3 are flagged.
            // Position 0 of a hot block gets a comment total of 0 (the hot heading), and all others
            // get commentCount.
            boolean showSection =
                position == 0
                    || position == hotCount;
            int commentTotal = 0;
            // With hotCount 0 there is no hot block, so position 0 heads the regular comments and
            // gets commentCount.
            if (position != 0 || hotCount == 0) {
                commentTotal = commentCount;
            }

            holder.bind(comment, articleUrl, sessionId, contentKey, showSection, commentTotal, replyListener);
        }
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        NewsDetailCommentItemView commentView;

        public CommentViewHolder(View itemView) {
            super(itemView);
            this.commentView = (NewsDetailCommentItemView) itemView.findViewById(R.id.comment_list_item_view);
        }

        /**
         * Forwards everything unchanged to the row view, including the listener used for replies.
         */
        public void bind(Comment comment, String articleUrl, String sessionId, String contentKey,
                         boolean showSection, int commentCount, CommentItemView.OnReplyListener replyListener) {
            commentView.setData(comment, articleUrl, sessionId, contentKey, showSection, commentCount, replyListener);
        }
    }
}
