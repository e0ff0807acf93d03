/*
 * Shows the friend list with a local search box in the list header. loadData fetches friends
 * through ForumApi, and the FriendListEvent handler shows the header only when the list is not
 * empty. Typing filters the loaded items by username, and clearing the box calls refreshItems.
 * Search mode turns on when a layout check sees the keyboard covering more than a quarter of the
 * root view, and only the cancel button turns it off. Choosing a friend returns it to the caller
 * under "selected_friend" with RESULT_OK.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.duowan.bbs.R;
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.FriendAdapter;
import com.duowan.bbs.comm.GetFriendVar.FriendItem;
import com.duowan.bbs.event.FriendListEvent;
import com.duowan.bbs.request.ForumApi;

import java.util.ArrayList;

public class SelectFriendFragment extends BaseRecyclerViewFragment {
    private View searchView;
    private View cancelButton;
    private EditText searchInput;


    public static SelectFriendFragment newInstance() {
        return new SelectFriendFragment();
    }

    @Override
    public int getPageSize() {
        return Integer.MAX_VALUE;
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new FriendAdapter(getActivity(), new FriendAdapter.FriendSelectListener() {
            @Override
            public void onFriendSelected(FriendItem friend) {
                // A null selection is ignored and the list stays open.
                if (friend != null) {
                    Intent data = new Intent();
                    // The putExtra overload used here takes a Serializable or a Parcelable, which
                    // FriendItem must therefore be.
                    data.putExtra("selected_friend", friend);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    // Goes back only after the result is set, so the caller receives it.
                    getActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    public void initHeader() {
        super.initHeader();
        // attachToRoot true adds the search box into the header view supplied by the base class.
        LayoutInflater.from(getActivity()).inflate(R.layout.search_box_view, headerView, true);
        searchView = headerView.findViewById(R.id.search_view);
        searchInput = (EditText) headerView.findViewById(R.id.et_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = searchInput.getText().toString();
                // A non-empty keyword filters the list; empty text, including the clear done by
                // cancel, calls refreshItems.
                if (!TextUtils.isEmpty(keyword)) {
                    filterByKeyword();
                } else {
                    refreshItems();
                }
            }
        });
        cancelButton = headerView.findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Runs 100 ms after the hide request; clearing the text there fires
                // afterTextChanged with empty text, which calls refreshItems.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSearchActive(false);
                        searchInput.setText(null);
                    }
                }, 100);
            }
        });
        headerView.setVisibility(View.VISIBLE);
        // Starts inactive, with refresh enabled and the activity header visible.
        setSearchActive(false);

        // Runs on every layout pass; it can only turn search on.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                Window window = ((Activity)getContext()).getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = headerView.getRootView().getHeight();
                // Example: a root height of 1920 and a visible frame height of 1100 give 820,
                // which is more than 480 (a quarter of 1920), so search turns active.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                if (keypadHeight > screenHeight / 4) {
                    //key board up
                    setSearchActive(true);
                }
            }
        });
    }


    @Override
    public void loadData(int pageIndex, boolean fromCache) {
        ForumApi.fetchFriends(0, pageIndex, fromCache);
    }


    public void onEventMainThread(FriendListEvent event) {
        if (getActivity() == null) {
            return;
        }
        ArrayList<FriendItem> result = null;
        if (event.isSuccess()) {
            result = event.rsp.Variables.list;
        }
        ((SelectFriendActivity) getActivity()).setSearchMode(result != null && result.size() > 0);
        headerView.setVisibility(result != null && result.size() > 0 ? View.VISIBLE : View.GONE);
        onLoadResult(event.isSuccess(), event.rsp != null && event.rsp.needLogin(), event.req.pageIndex, result, 1);
    }


    private void filterByKeyword() {
        // Example: " ab " is trimmed to "ab" and matches "abc" and "xab"; contains is
        // case-sensitive.
        String keyword = searchInput.getText().toString().trim();
        ArrayList<FriendItem> list = getItems();
        // With no items loaded, typing changes nothing.
        if (list != null && list.size() > 0) {
            ArrayList<FriendItem> result = new ArrayList<>();
            for (FriendItem item : list) {
                if (item.username.contains(keyword)) {
                    result.add(item);
                }
            }
            onLoadSuccess(result);
        }
    }

    private void setSearchActive( boolean searchActive) {
        // Pull-to-refresh is disabled while searching and the activity header is hidden; the box
        // colour and cancel button follow the same flag.
        setRefreshEnabled(!searchActive);
        ((SelectFriendActivity)getActivity()).setHeaderVisible(!searchActive);
        searchInput.setSelected(searchActive);
        if (searchActive) {
            searchView.setBackgroundResource(R.color.toolbar_bg);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            searchView.setBackgroundResource(R.color.white);
            cancelButton.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        // Uses the focused view's window token; with nothing focused no hide request is sent.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
