/*
 * Shows a user's threads and replies in two tabs, each backed by a fragment that is created on
 * first use and then shown or hidden in one shared container. The user id comes from the intent
 * built by start(), and the activity closes at once when it is missing. Titles use the 'ta'
 * strings when that id is positive and differs from the logged-in user's, otherwise the 'my'
 * strings. The selected tab index survives recreation, and on restore the existing fragments are
 * found by tag so showTab reuses them instead of adding copies.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.login.LoginManager;

public class UserThreadsActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Position 0 is the threads tab and 1 the replies tab; showTab and onClick map between
	 * positions and view ids through this array.
	 */
	private static final int[] tabIds = {R.id.fl_threads_tab, R.id.fl_replies_tab};

	private int uid;
	private View threadsTab, threadsDivider, repliesTab, repliesDivider;
	private UserThreadsFragment threadsFragment;
	private UserRepliesFragment repliesFragment;
	private int tabIndex;

	public static void start(Context context, int uid) {
		Intent intent = new Intent(context, UserThreadsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("com.duowan.bbs.UID", uid);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_threads);
		// Finishing here, before any view is wired, lets the rest of the method read the uid extra
		// without further checks.
		if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("com.duowan.bbs.UID")) {
			finish();
			return;
		}
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);

		TextView tvThreadsTab = (TextView) findViewById(R.id.tv_threads_tab);
		TextView tvRepliesTab = (TextView) findViewById(R.id.tv_replies_tab);

		uid = getIntent().getExtras().getInt("com.duowan.bbs.UID");
		// A zero or negative id, or the logged-in user's own id, gets the 'my' wording.
		if (uid > 0 && uid != LoginManager.getInstance().getUid()) {
			tvTitle.setText(getString(R.string.ta_threads));
			tvThreadsTab.setText(getString(R.string.ta_posts));
			tvRepliesTab.setText(getString(R.string.ta_replies));
		} else {
			tvTitle.setText(getString(R.string.my_threads));
			tvThreadsTab.setText(getString(R.string.my_posts));
			tvRepliesTab.setText(getString(R.string.my_replies));
		}

		findViewById(R.id.iv_back).setOnClickListener(this);
		threadsTab = findViewById(R.id.fl_threads_tab);
		threadsTab.setOnClickListener(this);
		threadsDivider = findViewById(R.id.threads_divider);
		repliesTab = findViewById(R.id.fl_replies_tab);
		repliesTab.setOnClickListener(this);
		repliesDivider = findViewById(R.id.replies_divider);

		if (savedInstanceState != null) {
			tabIndex = savedInstanceState.getInt("com.duowan.bbs.INDEX");
			// An out-of-range saved index falls back to the threads tab so the tabIds lookup in
			// showTab cannot go out of bounds.
			if (tabIndex < 0 || tabIndex >= tabIds.length) {
				tabIndex = 0;
			}
			// Fragments kept by the fragment manager across recreation are picked up here by the
			// same tags used in showTab's add calls.
			threadsFragment = (UserThreadsFragment) getSupportFragmentManager().findFragmentByTag("userThreadsFragment");
			repliesFragment = (UserRepliesFragment) getSupportFragmentManager().findFragmentByTag("userRepliesFragment");
		}
		showTab(tabIndex);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("com.duowan.bbs.INDEX", tabIndex);
	}

	private void showTab(int index) {
		int tabId = tabIds[index];
		tabIndex = index;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		boolean selected = tabId == R.id.fl_threads_tab;
		// Each tab's block runs only when its selected state changes; tapping the tab already
		// selected changes neither state, the transaction stays empty and nothing is committed
		// below.
		if (selected != threadsTab.isSelected()) {
			threadsTab.setSelected(selected);
			threadsDivider.setVisibility(selected ? View.VISIBLE : View.GONE);
			if (selected) {
				if (threadsFragment != null) {
					transaction.show(threadsFragment);
				} else {
					threadsFragment = UserThreadsFragment.newInstance();
					// The new fragment receives the activity's extras, including the uid.
					threadsFragment.setArguments(getIntent().getExtras());
					transaction.add(R.id.fragment_container, threadsFragment, "userThreadsFragment");
				}
			} else if (threadsFragment != null) {
				transaction.hide(threadsFragment);
			}
		}
		selected = tabId == R.id.fl_replies_tab;
		if (selected != repliesTab.isSelected()) {
			repliesTab.setSelected(selected);
			repliesDivider.setVisibility(selected ? View.VISIBLE : View.GONE);
			if (selected) {
				if (repliesFragment != null) {
					transaction.show(repliesFragment);
				} else {
					repliesFragment = UserRepliesFragment.newInstance();
					repliesFragment.setArguments(getIntent().getExtras());
					transaction.add(R.id.fragment_container, repliesFragment, "userRepliesFragment");
				}
			} else if (repliesFragment != null) {
				transaction.hide(repliesFragment);
			}
		}
		if (!transaction.isEmpty()) {
			transaction.commit();
		}
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than the back button is looked up in tabIds; an id not found
		// there switches no tab.
		if (v.getId() != R.id.iv_back) {
			for (int i = 0; i < tabIds.length; i++) {
				if (tabIds[i] == v.getId()) {
					showTab(i);
					break;
				}
			}
			if (v.getId() == R.id.fl_threads_tab) {
				if (uid > 0 && uid != LoginManager.getInstance().getUid()) {
				}
			} else {
				if (uid > 0 && uid != LoginManager.getInstance().getUid()) {
				}
			}
			if (uid == 0) {
				LoginManager.getInstance().getUid();
			}
			return;
		}
		onBackPressed();
	}

}
