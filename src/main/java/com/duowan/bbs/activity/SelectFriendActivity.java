/*
 * Hosts SelectFriendFragment for picking a friend; it is started for a result with request code
 * 1002. The fragment sets the result itself and then goes back. While its search box is active,
 * the fragment hides this activity's header through setHeaderVisible. It also calls setSearchMode,
 * which does nothing in this class.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.duowan.bbs.R;
import com.duowan.bbs.widget.SectionView;

public class SelectFriendActivity extends BaseFragmentActivity implements OnClickListener {
    private SectionView sectionView;
    private View headerView;
    private SelectFriendFragment fragment;

    public static void start(Context context) {
        // The context must be an Activity; the choice arrives in its onActivityResult with request
        // code 1002.
        Intent intent = new Intent(context, SelectFriendActivity.class);
        ((Activity) context).startActivityForResult(intent, 1002);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friend);
        headerView = findViewById(R.id.header_view);
        findViewById(R.id.iv_back).setOnClickListener(this);
        sectionView = (SectionView) findViewById(R.id.section_view);
        setSearchMode(false);
        // After recreation the FragmentManager has already restored the fragment, so it is looked
        // up by container id instead of adding a second one.
        if (savedInstanceState != null) {
            fragment = (SelectFriendFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            fragment = SelectFriendFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }


    public void setSearchMode(boolean enabled) {
    }

    /**
     * Called by the fragment to hide the header while search is active and show it again
     * afterwards.
     */
    public void setHeaderVisible(boolean visible) {
        headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        }
    }
}
