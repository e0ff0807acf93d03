/*
 * A comment input bar with three open states: the text field with the soft keyboard, a "more"
 * panel showing either a menu or the AddPicView picture strip, and the CommentPageView page
 * picker, which takes the comment panel's place. A global layout listener infers keyboard
 * visibility from the window's visible frame. That flag, with the visibility of the more and page
 * views, decides whether the send button or the page label shows, whether back is consumed, and
 * what isPanelClosed reports. Send closes every panel, then calls CommentListener.onSend; the
 * owner reads getText and getSelectedPicList, then calls clearInput. The context must be an
 * Activity, because the keyboard and window-frame code casts it.
 */
package com.duowan.bbs.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.activity.SelectFriendActivity;
import com.duowan.bbs.comm.GetFriendVar;
import com.duowan.bbs.comm.ImageItem;

import java.util.ArrayList;

public class CommentView extends FrameLayout {
    private EditText editText;
    private Button sendButton;
    private View commentPanel;
    private TextView badgeText;
    private TextView pageText;
    private View moreView;
    private View menuView;

    private AddPicView addPicView;

    private CommentPageView pageView;

    private CommentListener commentListener;
    private PageChangeListener pageChangeListener;

    /**
     * Set only by the global layout listener, so it reflects the latest layout pass rather than
     * the instant the keyboard is asked to move.
     */
    private boolean keyboardVisible;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only typed text enables sending; selected pictures alone leave the button disabled.
            if (!TextUtils.isEmpty(editText.getText().toString())) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }
        }
    };
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acting on ACTION_UP raises the keyboard once per tap. Returning false lets the
            // EditText still take focus and place the cursor.
            if (MotionEvent.ACTION_UP == event.getAction()) {
                showKeyboardAndHideMore();
            }
            return false;
        }
    };

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.fl_menu) {
                toggleMorePanel();
            } else if (id == R.id.btn_comment) {
                // Panels and keyboard are closed before the listener runs.
                hideCommentPanels();
                if (commentListener != null) {
                    commentListener.onSend();
                }
            } else if (id == R.id.tv_comment_page) {
                // The picker opens only when there is more than one page. It replaces the comment
                // panel and turns the wheel to the current page first.
                if (pageView.getTotalPage() > 1) {
                    commentPanel.setVisibility(GONE);
                    pageView.setVisibility(VISIBLE);
                    pageView.scrollWheelToPage();
                }
            } else if (id == R.id.tv_comment_talk || id == R.id.tv_comment_emotion) {
                // talk and emotion entries have no action
            } else if (id == R.id.tv_comment_pic) {
                showPicPanel();
            } else if (id == R.id.tv_quick_comment) {
                showKeyboardAndHideMore();
            } else if (id == R.id.tv_comment_at) {
                SelectFriendActivity.start(getContext());
            }
        }
    };

    public CommentView(Context context) {
        this(context, null);
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.comment_view, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        commentPanel = findViewById(R.id.rl_comment_view);

        pageView = (CommentPageView) findViewById(R.id.comment_page_view);
        pageView.setOnSelectPageListener(new CommentPageView.PageSelectListener() {
            @Override
            public void onPageSelected(int selectedPage, boolean changed) {
                // Every selection, cancel included, brings the comment panel back. The label and
                // PageChangeListener are updated only when the page actually changed.
                commentPanel.setVisibility(VISIBLE);
                pageView.setVisibility(GONE);
                if (changed) {
                    pageText.setText(getResources().getString(R.string.comment_thread_page,
                            selectedPage, pageView.getTotalPage()));
                    if (pageChangeListener != null) {
                        pageChangeListener.onPageChanged(selectedPage);
                    }
                }
            }
        });

        findViewById(R.id.fl_menu).setOnClickListener(clickListener);

        badgeText = (TextView) findViewById(R.id.tv_comment_badge);
        // Hidden until the picture strip reports a count above zero.
        badgeText.setVisibility(GONE);

        editText = (EditText) findViewById(R.id.et_comment);
        editText.setOnTouchListener(touchListener);
        editText.addTextChangedListener(textWatcher);

        sendButton = (Button) findViewById(R.id.btn_comment);
        sendButton.setOnClickListener(clickListener);

        pageText = (TextView) findViewById(R.id.tv_comment_page);
        pageText.setOnClickListener(clickListener);

        moreView = findViewById(R.id.fl_more_view);
        moreView.setVisibility(GONE);

        menuView = findViewById(R.id.comment_menu_view);
        findViewById(R.id.tv_comment_talk).setOnClickListener(clickListener);
        findViewById(R.id.tv_comment_emotion).setOnClickListener(clickListener);
        findViewById(R.id.tv_comment_pic).setOnClickListener(clickListener);
        findViewById(R.id.tv_quick_comment).setOnClickListener(clickListener);
        findViewById(R.id.tv_comment_at).setOnClickListener(clickListener);

        addPicView = (AddPicView) findViewById(R.id.add_pic_view);
        addPicView.setAddPicViewCallback(new AddPicView.AddPicCallback() {
            @Override
            public void onPicClicked(ImageItem imageItem) {

            }

            @Override
            public void onPicCountChanged(int picCount) {
                if (picCount > 0) {
                    badgeText.setVisibility(VISIBLE);
                    badgeText.setText(String.valueOf(picCount));
                } else {
                    badgeText.setVisibility(GONE);
                }
            }

            @Override
            public void onPicDeleted(ImageItem item) {

            }
        });

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame
                        (r);

                // the keyboard is taken as shown when it covers more than a quarter of the root view
                int heightDiff = getRootView().getHeight() - (r.bottom - r.top);
                // Example: a root height of 1920 and a visible frame of 1100 give a difference of
                // 820, above 480, so the keyboard counts as shown. A visible frame of 1800 gives
                // 120, so it does not.
                keyboardVisible = heightDiff > (getRootView()).getHeight() / 4;

                // Re-run on every layout pass, so the send button and page label follow the
                // keyboard automatically.
                updateSendButton(keyboardVisible);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed only while the keyboard, the more panel or the page picker is open; it
        // closes them all. Otherwise the event passes on as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (
                keyboardVisible
                        || moreView.getVisibility() == View.VISIBLE
                        || pageView.getVisibility() == View.VISIBLE
        )) {
            hideCommentPanels();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void toggleMorePanel() {
        // Opening hides the keyboard first and shows the panel 100 ms later on its menu page. If
        // the picture strip is showing, a tap switches back to the menu instead of closing.
        if (moreView.getVisibility() == GONE) {
            hideKeyboard();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    moreView.setVisibility(VISIBLE);
                    showMenuPanel();
                }
            }, 100);
        } else if (addPicView.getVisibility() == VISIBLE) {
            showMenuPanel();
        } else {
            moreView.setVisibility(GONE);
        }
    }

    private void showPicPanel() {
        menuView.setVisibility(GONE);
        addPicView.setVisibility(VISIBLE);
    }

    private void showMenuPanel() {
        menuView.setVisibility(VISIBLE);
        addPicView.setVisibility(GONE);
    }

    private void updateSendButton(boolean keyboardVisible) {
        // The send button is shown whenever the keyboard or the more panel is up; otherwise the
        // page label takes its place.
        if (keyboardVisible || moreView.getVisibility() == VISIBLE) {
            sendButton.setVisibility(VISIBLE);
            pageText.setVisibility(GONE);
        } else {
            sendButton.setVisibility(GONE);
            pageText.setVisibility(VISIBLE);
        }
    }

    public void clearInput() {
        // Clearing the text makes the watcher disable send. Resetting the strip reports a count of
        // 0, which hides the badge.
        editText.setText(null);
        addPicView.reset();
    }

    public ArrayList<ImageItem> getSelectedPicList() {
        return addPicView.getSelectedPicList();
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setOnCommentListener(CommentListener listener) {
        commentListener = listener;
    }

    public void setOnSelectPageListener(PageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setPageInfo(int currentPage, int totalPage) {
        pageText.setText(getResources().getString(R.string.comment_thread_page, currentPage,
                totalPage));
        pageView.setPageInfo(currentPage, totalPage);
    }

    public void setSelectedPics(ArrayList<ImageItem> list) {
        addPicView.setSelectedPicList(list);
    }

    /**
     * The comment panel is restored only when one of the two panels was open, since the page
     * picker hides it.
     */
    public void hideCommentPanels() {
        hideKeyboard();

        if (moreView.getVisibility() == VISIBLE) {
            commentPanel.setVisibility(VISIBLE);
            moreView.setVisibility(GONE);
        }
        if (pageView.getVisibility() == VISIBLE) {
            commentPanel.setVisibility(VISIBLE);
            pageView.setVisibility(GONE);
        }
    }

    private void showKeyboardAndHideMore() {
        showKeyboard();
        if (moreView.getVisibility() == VISIBLE) {
            moreView.setVisibility(GONE);
        }
    }

    private void showKeyboard() {
        Activity activity = (Activity) (getContext());
        if (activity != null) {
            editText.requestFocus();
            InputMethodManager manager = (InputMethodManager) activity.getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED asks for the keyboard even when the focus came from code rather than a
            // user tap.
            manager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }

    public void hideKeyboard() {
        Activity activity = (Activity) (getContext());
        if (activity != null) {
            editText.requestFocus();
            InputMethodManager manager = (InputMethodManager) activity.getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            // The window token comes from editText, so the keyboard attached to this window is the
            // one hidden.
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Matches the back-key condition in dispatchKeyEvent: true only when nothing that back would
     * close is open.
     */
    public boolean isPanelClosed() {
        return !keyboardVisible && moreView.getVisibility() != VISIBLE && pageView
                .getVisibility() != VISIBLE;
    }

    private void insertMention(String userName) {
        int selectionIndex = editText.getSelectionStart();
        // Example: "bob" becomes "@bob " (5 chars). The color covers the trailing space, and
        // SPAN_INCLUSIVE_EXCLUSIVE lets text typed at the span's start take the color, but not
        // text typed after it.
        String mentionUserName = "@" + userName + " ";
        SpannableString spannableString = new SpannableString(mentionUserName);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color
                .comment_thread_at_color)), 0, mentionUserName.length(), Spannable
                .SPAN_INCLUSIVE_EXCLUSIVE);
        // Inserts at the cursor, before any text that follows it.
        editText.getEditableText().insert(selectionIndex, spannableString);

    }

    public void mentionFriend(GetFriendVar.FriendItem item) {
        insertMention(item.username);
    }

    public interface CommentListener {
        void onSend();
    }

    public interface PageChangeListener {
        void onPageChanged(int page);
    }
}
