/*
 * Shows the comments under one forum post and lets the user write a comment on the post or a reply
 * to one comment. Thread and post arrive as JSON arguments. Pages of comments are requested
 * through ForumApi and come back as CommentEvent on the EventBus, where they are merged into the
 * comments list that the adapter renders after its position 0. replyToId drives the comment box:
 * it sets whether the box shows, its hint, which SharedPreferences draft key is read and written,
 * and where the list scrolls when the keyboard opens. A sent comment comes back as
 * PostCommentEvent and is inserted locally at the top.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.adapter.ThreadCommentAdapter;
import com.duowan.bbs.comm.SendCommentReq;
import com.duowan.bbs.comm.ViewThreadVar;
import com.duowan.bbs.event.CommentEvent;
import com.duowan.bbs.event.LikeEvent;
import com.duowan.bbs.event.PostCommentEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.widget.SwipeBackView;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.login.LoginIntents;
import com.duowan.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;

public class ThreadCommentFragment extends BaseFragment {

    private ViewThreadVar.ForumThread thread;
    private ViewThreadVar.ForumPost post;
    private int replyToId; // >0 is the comment id, =0 is post id, <0 disabled.
    /**
     * Next page number to request. It only moves forward after a successful CommentEvent, and a
     * refresh response sets it back to 1.
     */
    private int page;
    /**
     * Set when the last response held fewer comments than perpage, which stops the scroll listener
     * from asking for more.
     */
    private boolean reachedEnd;
    /**
     * True while a next-page request is pending, so repeated idle scroll events at the bottom
     * don't send duplicate requests.
     */
    private boolean loadingMore;
    /**
     * Comments in display order. List index i is shown at adapter position i + 1, because adapter
     * position 0 comes before them.
     */
    private ArrayList<ViewThreadVar.ForumComment> comments;
    /**
     * Ids already taken from server pages, used to drop duplicates when pages overlap. It stays
     * null until the first successful page-1 response, and later pages can only be requested after
     * that response.
     */
    private HashSet<Integer> loadedIds;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ThreadCommentAdapter adapter;

    private View commentBox;
    private EditText commentInput;
    private Button sendButton;
    /**
     * Estimated from the window layout in the global layout listener, not reported by the input
     * method.
     */
    private boolean keyboardVisible;

    /**
     * Shown while a comment is being sent, and dismissed by the matching PostCommentEvent.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Thread and post are passed as JSON strings and parsed back in onCreate. replyToId follows
     * the same convention as the field: positive for a comment, 0 for the post, negative for none.
     */
    public static ThreadCommentFragment newInstance(
            String thread, String post, int replyToId) {
        final ThreadCommentFragment fragment = new ThreadCommentFragment();
        final Bundle args = new Bundle();
        args.putString("thread", thread);
        args.putString("post", post);
        args.putInt("reply_comment_id", replyToId);
        fragment.setArguments(args);
        return fragment;
    }

    public ThreadCommentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Gson gson = new Gson();
        // Malformed JSON leaves the field null so the checks below report it. A missing argument
        // string also gives null, because Gson returns null for null input.
        try {
            thread = gson.fromJson(getArguments().getString("thread"), ViewThreadVar.ForumThread.class);
        } catch (JsonSyntaxException ignored) {
            // Just set to null, we will validate it after.
        }
        try {
            post = new Gson()
                    .fromJson(getArguments().getString("post"), ViewThreadVar.ForumPost.class);
        } catch (JsonSyntaxException ignored) {
            // Just set to null, we will validate it after.
        }
        // Fails fast, because every later method dereferences thread or post without checking.
        if (thread == null) throw new IllegalArgumentException("Invalid thread.");
        if (post == null) throw new IllegalArgumentException("Invalid post.");

        replyToId = getArguments().getInt("reply_comment_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.thread_comment, container, false);

        ((SwipeBackView) rootView).setOnSwipeBackListener(
                new SwipeBackView.OnSwipeBackListener() {
                    @Override
                    public void onSwipeBack() {
                        hideKeyboard();
                        getActivity().onBackPressed();
                    }
                });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.thread_comment_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshComments();
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.thread_comment_recycler_view);
        // A touch on the list leaves reply mode, hiding both the comment box and the keyboard.
        // Returning false lets the RecyclerView still handle the touch for scrolling.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (replyToId >= 0) {
                        replyToId = -1;
                        updateHint();
                    }
                    if (keyboardVisible) hideKeyboard();
                }
                return false;
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Infinite scroll: once scrolling stops with the last adapter row visible, the
                // footer turns into a spinner and the next page is requested. Nothing happens if
                // the end was reached or a request is already pending.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    final boolean bottomReached =
                            layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1;
                    if (!reachedEnd && !loadingMore && bottomReached) {
                        loadingMore = true;
                        adapter.setFooter(true, null, null);
                        loadNextPage();
                    }
                }
            }
        });

        rootView.findViewById(R.id.thread_comment_toolbar_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        getActivity().onBackPressed();
                    }
                });

        ((TextView) rootView.findViewById(R.id.thread_comment_toolbar_title))
                .setText(post.number);

        commentBox = rootView.findViewById(R.id.ll_comment_box);
        commentBox.setVisibility(View.GONE);
        commentInput = (EditText) rootView.findViewById(R.id.et_comment);
        commentInput.addTextChangedListener(draftWatcher);
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (sendButton.isEnabled()) sendComment();
                    return true;
                } else {
                    return false;
                }
            }
        });
        sendButton = (Button) rootView.findViewById(R.id.btn_comment);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final Rect r = new Rect();
                        // r receives the part of the window that is still visible.
                        ((Activity) getContext()).getWindow().getDecorView()
                                .getWindowVisibleDisplayFrame(r);

                        final View contentView = rootView.getRootView();
                        final int screenHeight = contentView.getHeight();
                        // Part of the screen hidden from the window, mostly by the soft keyboard.
                        final int heightDiff = screenHeight - (r.bottom - r.top);

                        final boolean previousVisibility = keyboardVisible;
                        // More than a quarter of the screen hidden counts as keyboard shown. For
                        // example, a 1920 px screen with a 1000 px visible frame gives 920 > 480.
                        keyboardVisible = heightDiff > screenHeight / 4;
                        // Only on the change from hidden to shown, and only in reply mode, the
                        // reply target is scrolled into view. The scroll is posted so it runs
                        // after the list has laid out at its new height.
                        if (keyboardVisible && !previousVisibility && replyToId >= 0) {
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollToReply();
                                }
                            });
                        }
                    }
                });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EventBus.getDefault().register(this);

        // Paging starts at 1. The first CommentEvent replaces the comments seeded from the post
        // below.
        page = 1;
        reachedEnd = false;
        loadingMore = false;

        comments = new ArrayList<>();
        // Seeds the list with the comments embedded in the post, so rows show before the first
        // page arrives.
        if (post.comments != null && post.comments.list != null) {
            comments.addAll(post.comments.list);
        }
        loadedIds = null;

        adapter = new ThreadCommentAdapter(getContext(), thread, post, comments,
                new ThreadCommentAdapter.ThreadActionListener() {
                    @Override
                    public void onAuthorClick(int cid, int authorid, String author) {
                        if (!LoginManager.getInstance().isLoggedIn()) {
                            hideKeyboard();
                            startActivity(LoginIntents.createLoginIntent(getActivity()));
                            return;
                        }

                        // Only a real comment (cid > 0) can be the user's own. A cid of 0 targets
                        // the post and always opens the box.
                        if (cid > 0 && authorid == LoginManager.getInstance().getUid()) {
                            // Own comment: close the comment box instead of replying.
                            hideKeyboard();
                            replyToId = -1;
                            updateHint();
                        } else {
                            // replyToId must change before restoreDraft, because its setText fires
                            // draftWatcher, which saves under the key of the current target.
                            replyToId = cid;
                            updateHint();
                            restoreDraft();
                        }
                    }
                });
        recyclerView.setAdapter(adapter);

        updateHint();

        // After a short delay, restore the draft, showing the keyboard as needed.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreDraft();
            }
        }, 100);

        loadNextPage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Keeps the comment box in step with replyToId. It is hidden when replyToId is negative;
     * otherwise it is shown with a hint naming the comment's author or the post.
     */
    private void updateHint() {
        if (replyToId < 0) {
            commentBox.setVisibility(View.GONE);
            return;
        }
        commentBox.setVisibility(View.VISIBLE);

        String hint = "";
        // If the target comment is no longer in the list, the hint ends up as just ":".
        if (replyToId > 0) {
            // Reply to a comment.
            for (ViewThreadVar.ForumComment comment : comments) {
                if (comment.id == replyToId) {
                    hint = getString(R.string.thread_button_comment) + "#" + comment.author;
                    break;
                }
            }
        } else {
            // Reply to the post.
            hint = post.number + "#" + post.author;
        }
        commentInput.setHint(hint + ":");
    }

    /**
     * Loads the draft stored for the current target into the input, with the cursor at its end. It
     * then shows the keyboard, or, if the keyboard is already up, only scrolls to the target.
     * Outside reply mode it just empties the input.
     */
    private void restoreDraft() {
        if (replyToId < 0) {
            commentInput.setText("");
        } else {
            final SharedPreferences preferences =
                    getActivity().getSharedPreferences("comment_edit", Context.MODE_PRIVATE);
            // Drafts are keyed by post and target. For example, pid 7 replying to comment 42 uses
            // "pid-7-cid-42", and a comment on that post itself uses "pid-7-cid-0".
            final String key = "pid-" + post.pid + "-cid-" + replyToId;
            final String draft = preferences.getString(key, "");
            commentInput.setText(draft);
            commentInput.setSelection(draft.length());
            commentInput.requestFocus();
            if (keyboardVisible) {
                scrollToReply();
            } else {
                showKeyboard();
            }
        }
    }

    /**
     * Called on every text change through draftWatcher. Does nothing outside reply mode.
     */
    private void saveDraft() {
        if (replyToId >= 0) {
            final SharedPreferences preferences =
                    getActivity().getSharedPreferences("comment_edit", Context.MODE_PRIVATE);
            final String key = "pid-" + post.pid + "-cid-" + replyToId;
            preferences.edit().putString(key, commentInput.getText().toString()).apply();
        }
    }

    /**
     * Must run while replyToId still names the target that was just sent to, since the key is
     * built from it.
     */
    private void clearDraft() {
        if (replyToId >= 0) {
            final SharedPreferences preferences =
                    getActivity().getSharedPreferences("comment_edit", Context.MODE_PRIVATE);
            final String key = "pid-" + post.pid + "-cid-" + replyToId;
            preferences.edit().remove(key).apply();
            commentInput.setText("");
        }
    }

    /**
     * Scrolls the list so the reply target sits just above the keyboard.
     */
    private void scrollToReply() {
        if (replyToId == 0) {
            // 38 dp converted to pixels and rounded. For example, density 2.0 gives 76.5, which
            // truncates to 76 px.
            final int offset =
                    (int) (38.0f * getResources().getDisplayMetrics().density
                            + 0.5f);
            // When replying to the post, the first comment row (position 1) is placed that far
            // below the top of the list.
            layoutManager.scrollToPositionWithOffset(1, offset);
        } else if (replyToId > 0) {
            int index = 0;
            for (; index < comments.size(); index++) {
                if (comments.get(index).id == replyToId) break;
            }
            // The target is no longer loaded, so the scroll position is left alone.
            if (index == comments.size()) return; // Not found.
            // The target is at adapter position index + 1. Placing the next row's top at the
            // list's bottom edge lines the target's bottom up with the bottom of the visible area.
            layoutManager.scrollToPositionWithOffset(index + 2, recyclerView.getHeight());
        }
    }

    private TextWatcher draftWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Sending is allowed only when the text has at least one non-whitespace character.
            sendButton.setEnabled(
                    TextUtils.getTrimmedLength(commentInput.getText()) > 0);
            saveDraft();
        }
    };

    /**
     * The reply target at send time travels in the request. PostCommentEvent later matches only on
     * tid and pid.
     */
    private void sendComment() {
        hideKeyboard();

        // When login is required, the text stays in the input and in its saved draft.
        if (!LoginManager.getInstance().isLoggedIn()) {
            startActivity(LoginIntents.createLoginIntent(getActivity()));
            return;
        }

        progressDialog = ProgressDialogFragment.newInstance();
        progressDialog.show(getActivity());
        ForumApi.sendComment(new SendCommentReq(
                commentInput.getText().toString(), post.tid, post.pid, replyToId));
    }

    private void showKeyboard() {
        final Activity context = (Activity) getContext();
        if (context != null) {
            commentInput.requestFocus();
            final InputMethodManager manager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(commentInput, InputMethodManager.SHOW_FORCED);
        }
    }

    private void hideKeyboard() {
        // Uses the input's window token. When the fragment is detached, getContext gives null and
        // nothing happens.
        final Activity context = (Activity) getContext();
        if (context != null) {
            commentInput.requestFocus();
            final InputMethodManager manager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        }
    }

    /**
     * Pull-to-refresh asks for page 1 again. The CommentEvent filter accepts that result even
     * while a later page is current.
     */
    private void refreshComments() {
        ForumApi.fetchComments(post.tid, post.pid, 1, false);
    }

    /**
     * Requests the current value of page. The value is advanced only after the response arrives.
     */
    private void loadNextPage() {
        ForumApi.fetchComments(post.tid, post.pid, page, true);
    }

    /**
     * Likes on the first post are matched by pid 0, and likes on other posts by their own pid. A
     * failure shows a toast only when nothing else handled it and this fragment is resumed and
     * visible.
     */
    public void onEventMainThread(LikeEvent event) {
        if (getActivity() == null) return;
        if (event.req.tid != post.tid) return;
        boolean matched = (post.first == 1 && event.req.pid == 0)
                || (post.first != 1 && event.req.pid == post.pid);
        if (!matched) return;

        if (event.isSuccess()) {
            adapter.addRecommend();
        } else if (!event.isHandled()) {
            if (isResumed() && isVisible()) {
                ToastUtil.makeText(getActivity(),
                        "点赞失败", R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the result of sendComment for this post. On failure it shows the server message if
     * there is one, otherwise a generic error when a transport error exists. Reply mode and the
     * draft are kept on failure, so the user can send again.
     */
    public void onEventMainThread(PostCommentEvent event) {
        if (event.request.tid != post.tid) return;
        if (event.request.pid != post.pid) return;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (!event.isSuccess()) {
            if (event.response != null && event.response.Message != null && event.response.Message.messagestr != null) {
                ToastUtil.makeText(getActivity(),
                        event.response.Message.messagestr, R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
            } else if (event.error != null) {
                ToastUtil.makeText(getActivity(),
                        "点评失败", R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        ToastUtil.makeText(getActivity(),
                "点评成功", R.drawable.pic_success, Toast.LENGTH_SHORT).show();

        // Insert the new comment locally.
        if (post.comments == null) {
            post.comments = new ViewThreadVar.ForumComments();
        }
        // The count is bumped on the post object that was passed to the adapter.
        post.comments.count++;

        final ViewThreadVar.ForumComment comment = new ViewThreadVar.ForumComment();
        // The local id comes from uptime milliseconds, truncated to int. It is not added to
        // loadedIds.
        comment.id = (int) SystemClock.uptimeMillis();
        comment.comment = event.request.message;
        comment.authorid = event.response.Variables.member_uid;
        comment.author = event.response.Variables.member_username;

        // For a reply, the target's author id and name are copied onto the new comment.
        if (replyToId > 0) {
            for (ViewThreadVar.ForumComment c : comments) {
                if (c.id == replyToId) {
                    comment.replied_uid = c.authorid;
                    comment.replied_username = c.author;
                    break;
                }
            }
        }

        // List index 0 is adapter position 1. The previous first comment moves to position 2 and
        // is refreshed, and position 0 is refreshed as well.
        comments.add(0, comment);
        adapter.notifyItemInserted(1);
        if (comments.size() >= 2) {
            adapter.notifyItemChanged(2); // Update previous first item.
        }
        adapter.notifyItemChanged(0);

        // Clears the sent draft first, then leaves reply mode. With replyToId at -1, restoreDraft
        // just empties the input.
        clearDraft();
        replyToId = -1;
        updateHint();
        restoreDraft();
    }

    /**
     * Merges a page of comments for this post. For example, with page 3 pending, a late page-2
     * response is dropped, while a page-1 refresh is accepted and rewinds paging.
     */
    public void onEventMainThread(CommentEvent event) {
        if (event.request.tid != post.tid) return;
        if (event.request.pid != post.pid) return;
        // Accept only the page being loaded or a refresh of the first page.
        if (event.request.pageIndex != page && event.request.pageIndex != 1) return;

        if (event.request.pageIndex == 1) {
            refreshLayout.setRefreshing(false);
        }

        // On failure, the footer offers a retry that requests the same page number again.
        if (!event.isSuccess()) { // failed.
            loadingMore = false;
            adapter.setFooter(false, getString(R.string.load_retry), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingMore = true;
                    adapter.setFooter(true, null, null);
                    loadNextPage();
                }
            });
            return;
        }

        // Adopts the page number of this response, which is 1 after a refresh.
        page = event.request.pageIndex;

        // Page 1 replaces everything, including comments inserted locally, and restarts duplicate
        // tracking.
        if (page == 1) {
            int oldCount = adapter.getItemCount();

            comments.clear();
            loadedIds = new HashSet<>();
            if (event.response.Variables.list != null) {
                comments.addAll(event.response.Variables.list);
                for (ViewThreadVar.ForumComment comment : event.response.Variables.list) {
                    loadedIds.add(comment.id);
                }
            }

            adapter.notifyDataSetChanged();
        } else {
            final int oldSize = comments.size();

            if (event.response.Variables.list != null) {
                // Skip comments that are already loaded.
                for (ViewThreadVar.ForumComment comment : event.response.Variables.list) {
                    // HashSet.add returns false for an id that is already loaded, so comments
                    // repeated across page boundaries are skipped.
                    if (loadedIds.add(comment.id)) {
                        comments.add(comment);
                    }
                }
                if (comments.size() - oldSize > 0) {
                    // Offset by one for adapter position 0. For example, 20 comments plus 5 new
                    // ones are inserted at positions 21 to 25.
                    adapter.notifyItemRangeInserted(oldSize + 1, comments.size() - oldSize);
                }
            }
        }

        loadingMore = false;
        // A full page (size equal to perpage) means more may remain, so page advances. A short or
        // missing list marks the end. Either way the footer returns to its idle state.
        if (event.response.Variables.list != null
                && event.response.Variables.list.size() == event.response.Variables.perpage) {
            page++;
            reachedEnd = false;
            adapter.setFooter(false, null, null);
        } else {
            reachedEnd = true;
            adapter.setFooter(false, null, null);
        }
    }
}
