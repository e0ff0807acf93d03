/*
 * Runs the message list of one conversation on top of a paged recycler base. loadData asks
 * ForumApi for a page, and the reply comes back as a ChatEvent on the main thread, where it is
 * filtered by talker, reversed and passed to onLoadResult. Sending builds a ChatItem from the
 * input box and posts it through ForumApi. The item joins the list only when the matching
 * ChatSendEvent reports success. A layout listener tracks the soft keyboard, scrolling to the
 * newest loaded item when it opens and hiding it when the list is touched.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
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
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.ChatAdapter;
import com.duowan.bbs.comm.GetChatVar;
import com.duowan.bbs.event.ChatEvent;
import com.duowan.bbs.event.ChatSendEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.login.LoginManager;

import java.util.ArrayList;
import java.util.Collections;

public class ChatFragment extends BaseRecyclerViewFragment {
    /**
     * These ids come from the arguments; bbsUid is the talker, used both to filter incoming events
     * and to address sent items.
     */
    private int yyUid;
    private int bbsUid;
    private int msgId;
    /**
     * Message count from the last successful ChatEvent; it stays 0 until one arrives and is
     * reported as the minimum item count.
     */
    private int total;
    private String username;

    private EditText inputView;
    private Button sendButton;
    /**
     * Last keyboard state seen by the layout listener; only a change triggers action, so repeated
     * layouts with the same state do nothing.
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
            if (!TextUtils.isEmpty(inputView.getText().toString())) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }
        }
    };

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        // Arguments are read before the base setup, so yyUid and bbsUid are already set if that
        // setup starts a load.
        yyUid = getArguments().getInt("com.duowan.bbs.yyuid");
        bbsUid = getArguments().getInt("com.duowan.bbs.bbsuid");
        msgId = getArguments().getInt("com.duowan.bbs.msgid");
        username = getArguments().getString("com.duowan.bbs.username");

        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundResource(R.color.chat_bg_color);

        setRefreshEnabled(false);

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //获取当前界面可视部分
                ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                //获取根视图的高度
                int screenHeight = view.getRootView().getHeight();
                //根视图高度与可视部分高度之差，键盘弹出时变大
                int heightDifference = screenHeight - (r.bottom - r.top);

                // Example: a 1920 px root with a 1000 px visible frame gives a difference of 920,
                // above 1920 / 4 = 480, so the keyboard counts as shown; a 60 px status bar alone
                // stays well under the threshold.
                boolean visible = heightDifference > screenHeight / 4;
                if (keyboardVisible != visible) {
                    keyboardVisible = visible;
                    if (keyboardVisible) {
                        scrollToLastLoaded();
                    }
                }
            }
        });

        view.findViewById(R.id.recycler_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (keyboardVisible) {
                    hideKeyboard();
                }
                // Returning false lets the list still receive the touch and scroll.
                return false;
            }
        });
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new ChatAdapter(getActivity());
    }

    @Override
    public void initFooter() {
        super.initFooter();
        // The input box and send button live in the base class's footer; the keyboard's send
        // action and the button both go through sendMessage.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.chat_box_view, footerView, true);
        inputView = (EditText) view.findViewById(R.id.et_chat);
        inputView.addTextChangedListener(textWatcher);
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });
        sendButton = (Button) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        footerView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getPageSize() {
        return 20;
    }

    @Override
    public void loadData(int page, boolean fromCache) {
        ForumApi.fetchChat(yyUid, bbsUid, page, fromCache);
    }

    @Override
    public int getMinItemCount() {
        return total;
    }

    public void onEventMainThread(ChatEvent event) {
       // Events for other conversations, or events that arrive after the fragment has left its
       // activity, are ignored.
       if (getActivity() == null || event.request.talkerUid != bbsUid) return;
        ArrayList<GetChatVar.ChatItem> chatItems = null;
        if (event.isSuccess()){
            chatItems = event.response.Variables.rs.dailogMsgList;
            total = event.response.Variables.rs.dailogMsgNum;
        }
        if (chatItems != null){
            // A reversed copy is handed on, so the page is shown in the opposite order to the
            // response and another chat screen given the same event still gets it as sent.
            chatItems = new ArrayList<GetChatVar.ChatItem>(chatItems);
            Collections.reverse(chatItems);
        }
        // The request's msgid goes in the page slot, and whether the response asks for login is
        // passed along; on failure chatItems is null.
        onLoadResult(event.isSuccess(), event.response != null && event.response.needLogin(), event.request.msgid, chatItems, 3);

        // A successful first request (msgid 0 or 1) that returns no items switches the view to
        // state 2.
        if (event.isSuccess() && event.request.msgid <= 1 && (chatItems == null || chatItems.size() ==0)) {
            setState(2);
        }
    }

    private void sendMessage() {
        String content = inputView.getText().toString();
        // Empty input is ignored, so the keyboard's send action on a blank box does nothing.
        if (!TextUtils.isEmpty(content)) {
            inputView.setText(null);
            GetChatVar.ChatItem item = new GetChatVar.ChatItem();
            item.content = content;
            // send_time is in seconds: the current millisecond clock divided by 1000.
            item.send_time = System.currentTimeMillis() / 1000;
            item.msg_status = 9;

            // The sender is the logged-in user, with an avatar address built the same way as the
            // talker's.
            item.spk_bbsuid = LoginManager.getInstance().getUid();
            item.spk_avatar = AvatarUrls.getAvatarUrl(LoginManager.getInstance().getUid(), "middle");

            item.talker_bbsuid = bbsUid;
            item.talker_bbsusername = username;
            ForumApi.sendChatMessage(item);
        }
    }

    public void onEventMainThread(ChatSendEvent event) {
        if (getActivity() == null) return;
        // Only results for this talker apply; on success the sent item itself is appended, with no
        // reload.
        if (event.request.chatItem.talker_bbsuid != bbsUid) return;

        if (event.isSuccess()) {
            addItem(event.request.chatItem);
        } else {
            // Each link is checked because a failed send may carry no response or no message; in
            // that case the generic chat_failed text is shown.
            if (event.response != null && event.response.Message != null && event.response.Message.messagestr != null) {
                Toast.makeText(getActivity(), event.response.Message.messagestr, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.chat_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void hideKeyboard(){
        Activity activity = (Activity) getContext();
        // getContext is null once the fragment is detached, and then nothing happens.
        if (activity != null) {
            inputView.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
    }
}
