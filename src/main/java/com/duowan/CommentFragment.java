package com.duowan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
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
import com.duowan.api.event.GetCommentReplyEvent;
import com.duowan.api.event.ReplyEvent;
import com.duowan.api.event.ZanEvent;
import com.duowan.bbs.activity.ProgressDialogFragment;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.dwegame.R;
import com.duowan.login.LoginActivity;
import com.duowan.login.LoginManager;
import com.duowan.view.CommentItemView;

import java.util.ArrayList;

/**
 * 回复评论列表
 */
public class CommentFragment extends BaseRecyclerViewFragment {

    /**
     * The given bundle becomes the arguments that onAttach reads.
     */
    public static CommentFragment newInstance(Bundle bundle) {
        CommentFragment f = new CommentFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            commentId = getArguments().getString("comment_id");
            articleUrl = getArguments().getString("article_url");
            sessionId = getArguments().getString("session_id");
            contentKey = getArguments().getString("content_key");
            flagId = getArguments().getString("flag_id");
        }
    }

    private View commentBoxLayout;
    private TextView sendButton;
    private EditText commentEditText;
    private Comment replyTarget;
    private String commentId;
    private String articleUrl;
    private String sessionId;
    private String contentKey;
    private String flagId;
    private boolean keyboardVisible;
    private ProgressDialogFragment progressDialog;

    /**
     * The comment box is inflated into the base footer container, so it sits below the list in the
     * layout. It is not part of the adapter footer.
     */
    @Override
    public void initFooterView() {
        super.initFooterView();
        footerLayout.setVisibility(View.VISIBLE);
        LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_box, footerLayout, true);
        commentBoxLayout = footerLayout.findViewById(R.id.comment_box_layout);
        sendButton = (TextView) footerLayout.findViewById(R.id.comment_box_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button reads the current text at click time.
                sendComment(commentEditText.getText().toString());
            }
        });
        commentEditText = (EditText) footerLayout.findViewById(R.id.comment_box_edit);
        commentEditText.setHintTextColor(getResources().getColor(R.color.comment_box_hint_color));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The overlay dims the list while the keyboard is up, and tapping it clears and closes the
        // comment box.
        super.onViewCreated(view, savedInstanceState);
        overlayLayout.setBackgroundResource(R.color.popup_mask);
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCommentBox();
            }
        });
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = commentBoxLayout.getRootView().getHeight();
                // The keyboard counts as shown when the hidden part of the root view exceeds a
                // quarter of its height. For example, a root of 1920 with a visible frame of 1000
                // gives 920, which is more than 480, so it is shown.
                int keyboardHeight = screenHeight - (r.bottom - r.top);
                boolean previouslyKeyboardVisible = keyboardVisible;
                keyboardVisible = keyboardHeight > screenHeight / 4;
                // When the keyboard goes from shown to hidden, the box is reset, which drops any
                // reply target and text.
                if (!keyboardVisible && previouslyKeyboardVisible) {
                    resetCommentBox();
                }
                overlayLayout.setVisibility(keyboardVisible ? View.VISIBLE : View.GONE);
            }

        });
    }

    /**
     * Given to every item view. Replying needs a login. Otherwise the comment becomes the reply
     * target, and the box is shown and focused.
     */
    private CommentItemView.OnReplyListener replyListener = new CommentItemView.OnReplyListener() {

        @Override
        public void onReply(Comment reply) {
            if (!LoginManager.getInstance().isLoggedIn()) {
                LoginActivity.start(getActivity());
                return;
            }
            replyTarget = reply;
            footerLayout.setVisibility(View.VISIBLE);
            commentBoxLayout.setVisibility(View.VISIBLE);
            commentBoxLayout.requestFocus();
            if (!keyboardVisible) {
                showKeyboard();
            }
        }

    };

    @Override
    public LoadMoreAdapter createAdapter() {
        return new CommentAdapter();
    }

    class CommentAdapter extends LoadMoreAdapter<Comment, CommentViewHolder> {

        public CommentAdapter() {
            super(R.layout.item_view_reply_list, CommentViewHolder.class);
        }

        @Override
        public void bindItem(CommentViewHolder holder, Comment data, int position) {
            // Position 0 holds the parent comment and the rest are replies, so replies get the
            // other layout.
            holder.commentItemView.changeLayout(position > 0);
            holder.commentItemView.setData(data, articleUrl, sessionId, contentKey, flagId, replyListener);
        }

    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {

        CommentItemView commentItemView;

        public CommentViewHolder(View itemView) {
            super(itemView);
            commentItemView = (CommentItemView) itemView.findViewById(R.id.comment_item_view);
        }

    }

    @Override
    public void loadData(int page, boolean useCache) {
        ApiRequests.requestCommentReplies(articleUrl, commentId, flagId, useCache);
    }

    public void onEventMainThread(GetCommentReplyEvent event) {
        if (getActivity() == null)
            return;
        if (event.isSuccess()) {
            GetCommentReplyEvent.ReplyData replyData = event.rsp.data;
            // The list is the parent comment followed by its replies. It is always reported as
            // page 1 with nextPage 1 and no more pages, so each result replaces the list.
            ArrayList items = new ArrayList();
            items.add(replyData.parent);
            if (replyData.reply != null && replyData.reply.size() > 0)
                items.addAll(replyData.reply);
            onDataLoaded(true, items, false, 1, 1);
        } else {
            // On failure the comment box is hidden along with the list.
            footerLayout.setVisibility(View.GONE);
            onDataLoaded(false, null, false, 1, 1);
        }
    }

    public void onEventMainThread(ZanEvent event) {
        if (getActivity() == null) return;
        if (!event.isSuccess()) {
            // The server message is shown if there is a response. Otherwise a fixed fallback text
            // is shown.
            ToastUtil.makeText(getActivity(), event.rsp != null ? event.rsp.msg : "点赞失败", Toast.LENGTH_SHORT).show();
        } else {
            updateVote(event.req.mCommentId, event.rsp.data);
        }
    }

    public void onEventMainThread(ReplyEvent event) {
        if (getActivity() == null) {
            return;
        }
        // The progress dialog opened by sendComment is closed whether or not the reply succeeded.
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
        if (!event.isSuccess()) {
            ToastUtil.makeText(getActivity(), event.rsp != null ? event.rsp.msg : "评论失败", Toast.LENGTH_SHORT).show();
        } else {
            // The list is not reloaded. A local comment is built from the response and inserted at
            // position 1, just below the parent.
            Comment child = new Comment();
            child.comment_id = event.rsp.data.cid;
            child.comment_parent_id = commentId;
            child.contents = event.rsp.data.content;
            child.created = System.currentTimeMillis() / 1000;
            child.username = event.rsp.data.username;
            // The creation time is stored in seconds. The current time in milliseconds is added as
            // a query parameter, so each avatar URL is distinct.
            child.user_img_center = AvatarUrls.getAvatarUrl(LoginManager.getInstance().getUid(), "middle") + "?time=" + System.currentTimeMillis();
            adapter.insertItem(1, child);
            ApiRequests.commentCallback();
            ToastUtil.makeText(getActivity(), "评论成功", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendComment(String content) {
        if (!LoginManager.getInstance().isLoggedIn()) {
            LoginActivity.start(getActivity());
            return;
        }
        // Empty text sends nothing but still resets the box below. With no reply target, the reply
        // goes to the screen's own comment, used as both id and parent. Otherwise it uses the
        // target's id and parent id.
        if (!TextUtils.isEmpty(content)) {
            progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.show(getActivity());
            if (replyTarget == null) {
                ApiRequests.replyWithField(articleUrl, commentId, commentId, sessionId, contentKey, content);
            } else {
                ApiRequests.replyWithField(articleUrl, replyTarget.comment_id, replyTarget.comment_parent_id, sessionId, contentKey, content);
            }
        }
        resetCommentBox();
    }

    private void resetCommentBox() {
        // Clears the target, so the next send goes to the top comment unless another reply is
        // chosen.
        replyTarget = null;
        commentEditText.setText(null);
        hideKeyboard();
    }

    private void showKeyboard() {
        Activity activity = (Activity) getContext();
        if (activity != null) {
            if (activity.getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInputFromInputMethod(activity.getCurrentFocus().getWindowToken(), 0);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void hideKeyboard() {
        Activity activity = (Activity) getContext();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Finds the first item whose id matches, ignoring case. It adds zanCount to its vote total,
     * keeping the total at zero or above, and stores zanCount in is_zan. Items that are not
     * comments come back null and are skipped.
     */
    public void updateVote(String commentId, int zanCount) {
        int itemCount = adapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            Comment comment = (Comment) adapter.getItem(i);
            if (comment != null && commentId.equalsIgnoreCase(comment.comment_id)) {
                comment.vote += zanCount;
                comment.is_zan = zanCount;
                if (comment.vote < 0) {
                    comment.vote = 0;
                }
                adapter.updateItem(i, comment);
                return;
            }
        }
    }

}
