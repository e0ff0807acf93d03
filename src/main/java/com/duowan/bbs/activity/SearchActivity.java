/*
 * Hosts two search tabs, threads and users, each backed by a fragment in one container. When the
 * keyboard's search action fires, the keyword from a shared input field goes to the fragment of
 * the current tab. selectTab updates tab selection and divider visibility, and shows, hides or
 * adds fragments in a single transaction. Each fragment is created the first time its tab is
 * selected, and is found again by its tag after the activity is recreated. The tab index is saved
 * in the instance state and clamped on restore. The fragments also read the keyword through
 * getKeyword when they load pages themselves.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.bbs.R;

public class SearchActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Array order defines the tab indexes, 0 for threads and 1 for users, which search() and the
     * saved index rely on.
     */
    private static final int[] tabIds = new int[]{R.id.fl_search_thread_tab, R.id.fl_search_user_tab};
    /**
     * Starts at 0, so a fresh launch opens the thread tab.
     */
    private int currentIndex;
    private EditText searchInput;
    private View threadTab;
    private View threadDivider;
    private View userTab;
    private View userDivider;
    private SearchThreadFragment threadFragment;
    private SearchUserFragment userFragment;

    public static void start(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        findViewById(R.id.tv_cancel).setOnClickListener(this);

        threadTab = findViewById(R.id.fl_search_thread_tab);
        threadTab.setOnClickListener(this);
        threadDivider = findViewById(R.id.search_thread_divider);

        userTab = findViewById(R.id.fl_search_user_tab);
        userTab.setOnClickListener(this);
        userDivider = findViewById(R.id.search_user_divider);


        searchInput = (EditText) findViewById(R.id.et_search);
        searchInput.setSelected(true);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other actions return false so default editor
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("com.duowan.bbs.INDEX");
            // A saved index outside 0..tabIds.length-1 falls back to the thread tab instead of
            // overrunning tabIds.
            if (currentIndex < 0 || currentIndex >= tabIds.length) {
                currentIndex = 0;
            }
            // Fragments restored by the FragmentManager are looked up by the tags selectTab uses,
            // so selectTab shows them instead of adding new copies.
            threadFragment = (SearchThreadFragment) getSupportFragmentManager().findFragmentByTag("searchThreadFragment");
            userFragment = (SearchUserFragment) getSupportFragmentManager().findFragmentByTag("searchUserFragment");
        }
        // On first creation both tab views are unselected, so selecting index 0 changes the thread
        // tab and adds its fragment.
        selectTab(currentIndex);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.duowan.bbs.INDEX", currentIndex);
    }

    /**
     * Each tab compares the wanted state with its view's isSelected, so only changed tabs touch
     * the transaction. Example: going from 0 to 1 hides the thread fragment and shows or adds the
     * user fragment; choosing 1 again changes nothing and nothing is committed.
     */
    private void selectTab(int index) {
        int selectedId = tabIds[index];
        currentIndex = index;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        boolean selectThread = selectedId == R.id.fl_search_thread_tab;
        if (selectThread != threadTab.isSelected()) {
            threadTab.setSelected(selectThread);
            threadDivider.setVisibility(selectThread ? View.VISIBLE : View.GONE);
            if (selectThread) {
                if (threadFragment != null) {
                    ft.show(threadFragment);
                } else {
                    threadFragment = SearchThreadFragment.newInstance();
                    ft.add(R.id.fragment_container, threadFragment, "searchThreadFragment");
                }
            } else {
                if (threadFragment != null) {
                    ft.hide(threadFragment);
                }
            }
        }

        boolean selectUser = selectedId == R.id.fl_search_user_tab;
        if (selectUser != userTab.isSelected()) {
            userTab.setSelected(selectUser);
            userDivider.setVisibility(selectUser ? View.VISIBLE : View.GONE);
            if (selectUser) {
                if (userFragment != null) {
                    ft.show(userFragment);
                } else {
                    userFragment = SearchUserFragment.newInstance();
                    ft.add(R.id.fragment_container, userFragment, "searchUserFragment");
                }
            } else {
                if (userFragment != null) {
                    ft.hide(userFragment);
                }
            }
        }
        // Skips committing when reselecting the current tab left the transaction empty.
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }

    /**
     * Also read by both fragments' loadData when they have no request of their own yet.
     */
    public String getKeyword() {
        return searchInput.getText().toString();
    }


    private void search() {
        String keyword = getKeyword();
        // Index 0 is the thread tab; the current tab's fragment exists because selectTab creates
        // it when it is selected.
        if (currentIndex == 0) {
            threadFragment.search(keyword);
        } else {
            userFragment.search(keyword);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            onBackPressed();
            return;
        }

        // Clears the shared keyword on any tab click, including a click on the tab already
        // selected.
        searchInput.setText(null);
        // Maps the clicked view id to its tab index.
        for (int i = 0; i < tabIds.length; i++) {
            if (tabIds[i] == v.getId()) {
                selectTab(i);
                return;
            }
        }
    }
}
