/*
 * Hosts the app's four bottom tabs and switches between them by hiding and showing fragments in
 * one container. selectTab is the single entry for switching. Tab clicks, the "tag_index" extra at
 * creation and on start, and saved state all drive it. On a fresh launch a splash fragment covers
 * the screen until its listener reports completion; dismissal then starts an automatic update
 * check and handles the launch intent's extras. Update results arrive through EventBus, registered
 * between onStart and onStop, and the update receiver is registered only while resumed.
 */
package com.duowan;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.duowan.api.event.CheckUpdateEvent;
import com.duowan.bbs.activity.AttentionFragment;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.dwegame.R;
import com.duowan.util.PrefsHelper;
import com.duowan.util.UpdateHelper;

import de.greenrobot.event.EventBus;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Opens the activity on a given tab: 1 betting, 2 forum, 3 mine, and any other value falls to
     * the match tab in selectTab.
     */
    public static void start(Context context, int tabIndex) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tag_index", tabIndex);
        context.startActivity(intent);
    }

    private View statusView;
    private View tabContainer;

    private View matchTab;
    private View guessTab;
    private View bbsTab;
    private View mineTab;
    /**
     * Index of the visible tab, saved across recreation; the value 2 (forum) also changes the
     * status view and the content group.
     */
    private int tabIndex;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 until the first
     * press.
     */
    private long lastBackPressTime;
    private MatchFragment matchFragment;
    private GuessFragment guessFragment;
    private AttentionFragment attentionFragment;
    private MineFragment mineFragment;
    private SplashGuideFragment splashFragment;
    private UpdateHelper updateHelper;
    /**
     * Set when the splash reports it finished; dismissSplash clears it, so the dismissal work runs
     * once.
     */
    private boolean splashDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Push is started when either notice preference is on; both default to true when never
        // set.
        if (PrefsHelper.getBoolean("notice_guess", true) || PrefsHelper.getBoolean("notice_match", true)) {
            PushManager.startWork(getApplicationContext(), 0, EgameApplication.getMetaData("api_key"));
        }
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            // On recreation an explicit tab extra in the intent wins over the saved tab.
            if (getIntent().hasExtra("tag_index")) {
                tabIndex = getIntent().getIntExtra("tag_index", 0);
            } else {
                tabIndex = savedInstanceState.getInt("tag_index");
            }
            // Reuses the tab fragments the framework restored under their tags, so selectTab shows
            // them instead of adding duplicates; tabs never opened stay null and are created on
            // first selection.
            matchFragment = (MatchFragment) getSupportFragmentManager().findFragmentByTag("match_tag");
            guessFragment = (GuessFragment) getSupportFragmentManager().findFragmentByTag("guess_tag");
            attentionFragment = (AttentionFragment) getSupportFragmentManager().findFragmentByTag("bbs_tag");
            mineFragment = (MineFragment) getSupportFragmentManager().findFragmentByTag("mine_tag");
        } else {
            tabIndex = getIntent().getIntExtra("tag_index", 0);
            // The splash is only added on a fresh start; after recreation splashFragment stays
            // null and splashDone false, so dismissSplash does nothing.
            findViewById(R.id.splash_container).setVisibility(View.VISIBLE);
            splashFragment = SplashGuideFragment.newInstance(new SplashGuideFragment.SplashGuideListener() {
                @Override
                public void onGuideStart() {
                }

                @Override
                public void onGuideFinished() {
                    // Dismissal commits a fragment transaction, so it runs only while resumed.
                    // Otherwise splashDone records it, and onResume dismisses.
                    splashDone = true;
                    if (MainActivity.this.resumed) {
                        dismissSplash();
                    }
                }
            });
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.splash_container, splashFragment)
                    .commit();
        }
        updateHelper = new UpdateHelper(this);

        statusView = findViewById(R.id.status_view);
        tabContainer = findViewById(R.id.main_tab_container);

        matchTab = findViewById(R.id.main_tab_match);
        matchTab.setOnClickListener(this);
        guessTab = findViewById(R.id.main_tab_guess);
        guessTab.setOnClickListener(this);
        bbsTab = findViewById(R.id.main_tab_bbs);
        bbsTab.setOnClickListener(this);
        mineTab = findViewById(R.id.main_tab_mine);
        mineTab.setOnClickListener(this);

        updateStatusViewVisibility();

        selectTab(tabIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateHelper.registerReceiver(this);
        // Finishes a splash that completed while the activity was not resumed.
        dismissSplash();
    }

    @Override
    protected void onPause() {
        updateHelper.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Lets a restart with a different tab extra switch tabs; an equal index skips a redundant
        // transaction.
        if (getIntent().hasExtra("tag_index")) {
            if (tabIndex != getIntent().getIntExtra("tag_index", 0)) {
                selectTab(getIntent().getIntExtra("tag_index", 0));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        // Stored so that later getIntent calls, as in onStart and dismissSplash, read the new
        // extras.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tag_index", tabIndex);
    }

    @Override
    public void onBackPressed() {
        long current = System.currentTimeMillis();
        // Exit needs two presses within 3000 ms: a press at 10000 ms shows the hint, one at 12500
        // ms (2500 ms later) exits, while one at 14000 ms shows the hint again and restarts the
        // window.
        if (current - lastBackPressTime < 3000) {
            super.onBackPressed();
        } else {
            lastBackPressTime = current;
            Toast.makeText(this, R.string.main_back_tips, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public ViewGroup getContentGroup() {
        // Only the forum tab supplies a content group, taken from its fragment's header layout.
        return tabIndex == 2 ? attentionFragment.getHeaderLayout() : null;
    }

    @Override
    public int getStatusBarColor() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_tab_bbs:
            case R.id.main_tab_guess:
            case R.id.main_tab_match:
            case R.id.main_tab_mine:
                // The tab index is the clicked view's position among its siblings, so the tabs
                // must sit in the same order as the cases in selectTab: match, betting, forum,
                // mine.
                selectTab(((ViewGroup) v.getParent()).indexOfChild(v));
                break;
        }
    }

    public void onEventMainThread(CheckUpdateEvent event) {
        // An available update is shown as a dialog only while resumed; the latest-version toast
        // appears only for a manual check made while the mine tab (3) is shown.
        if (event.hasUpdate()) {
            if (resumed) {
                updateHelper.showUpdateDialog(this, event.rsp.data.version_link,
                        event.rsp.data.version_name, event.rsp.data.text);
            }
        } else {
            if (!event.req.autoCheck && tabIndex == 3) {
                ToastUtil.makeText(this, "当前已是最新版本", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Redraws the user's parts of the tabs, e.g. after a login screen closed without a login.
     */
    public void refreshUser() {
        // Skipped when the mine tab was never created or is not attached.
        if (mineFragment != null && mineFragment.isAdded()) {
            mineFragment.refreshAll();
        }
    }

    public void checkUpdate(boolean autoCheck) {
        updateHelper.checkUpdate(autoCheck);
    }

    private void updateStatusViewVisibility() {
        // The status view is shown on API 19 and above for every tab except the forum tab.
        if (Build.VERSION.SDK_INT >= 19 && tabIndex != 2) {
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // An intent with a "url" extra and no "type" extra opens that page in a web activity;
            // an intent carrying "type" opens nothing here.
            if (intent.hasExtra("type")) {
                int type = intent.getIntExtra("type", 1);

            } else {
                if (intent.hasExtra("url")) {
                    WebViewActivity.start(this, intent.getStringExtra("url"), null,
                            false, false, true, false);
                }
            }
        }
    }

    private void dismissSplash() {
        // Called from onResume and from the splash listener; the flag makes only the first call
        // after the splash finished do the work.
        if (splashDone) {
            splashDone = false;
            checkUpdate(true);
            // Removing the splash fragment and hiding its container uncovers the tab content
            // beneath.
            getSupportFragmentManager().beginTransaction()
                    .remove(splashFragment)
                    .commit();
            findViewById(R.id.splash_container).setVisibility(View.GONE);
            handleIntent(getIntent());
        }
    }

    private void selectTab(int index) {
        tabIndex = index;
        // One transaction hides every existing tab fragment and then adds or shows the chosen one,
        // so hidden tabs keep their state.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        clearTabSelection();
        hideAllFragments(ft);
        switch (index) {
            case 1: {
                guessTab.setSelected(true);
                if (guessFragment == null) {
                    guessFragment = GuessFragment.newInstance();
                    ft.add(R.id.main_container, guessFragment, "guess_tag");
                } else {
                    ft.show(guessFragment);
                }
                break;
            }
            case 2: {
                bbsTab.setSelected(true);
                if (attentionFragment == null) {
                    attentionFragment = AttentionFragment.newInstance(2668);
                    ft.add(R.id.main_container, attentionFragment, "bbs_tag");
                } else {
                    ft.show(attentionFragment);
                }
                break;
            }
            case 3: {
                mineTab.setSelected(true);
                if (mineFragment == null) {
                    mineFragment = MineFragment.newInstance();
                    ft.add(R.id.main_container, mineFragment, "mine_tag");
                } else {
                    ft.show(mineFragment);
                }
                break;
            }
            default: {
                matchTab.setSelected(true);
                if (matchFragment == null) {
                    matchFragment = MatchFragment.newInstance();
                    ft.add(R.id.main_container, matchFragment, "match_tag");
                } else {
                    ft.show(matchFragment);
                }
                break;
            }
        }
        ft.commit();
        updateStatusViewVisibility();
        // The forum tab's header is only available once its fragment is attached
        if (this.tabIndex == 2 && attentionFragment != null && !attentionFragment.isAdded()) {
            // commit only schedules the transaction, so a just-added forum fragment is not yet
            // attached here; the status bar color is applied again 100 ms later, once it is.
            bbsTab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setStatusBarColor(MainActivity.this.getStatusBarColor());
                }
            }, 100);
        }
    }

    private void clearTabSelection() {
        matchTab.setSelected(false);
        guessTab.setSelected(false);
        bbsTab.setSelected(false);
        mineTab.setSelected(false);
    }

    private void hideAllFragments(FragmentTransaction ft) {
        // Null checks cover tabs that were never opened.
        if (matchFragment != null) {
            ft.hide(matchFragment);
        }
        if (guessFragment != null) {
            ft.hide(guessFragment);
        }
        if (attentionFragment != null) {
            ft.hide(attentionFragment);
        }
        if (mineFragment != null) {
            ft.hide(mineFragment);
        }
    }
}
