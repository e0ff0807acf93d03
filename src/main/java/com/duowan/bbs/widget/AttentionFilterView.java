/*
 * Draws a row of six filter tabs from plain fields and reports taps to a listener. selectedTab
 * highlights one of the four content tabs; the sub-forum and more tabs have their own selected
 * flags; the four content tabs also have visibility flags. Each setter changes its field only when
 * the value differs, then calls refreshTabs, which repaints every tab from the fields. Clicks
 * change no state here; they only send a TAB_TYPE constant to TabSelectListener. The highlight
 * therefore moves only when the owner calls the setters back.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.duowan.bbs.AppContext;
import com.duowan.bbs.R;

public class AttentionFilterView extends FrameLayout {

    private View tabAll;
    private View tab24h;
    private View tabVideo;
    private View tabNews;
    private View subForumTab;
    private View moreTab;

    private TabSelectListener listener;

    /**
     * Starts on the "all" tab, so that tab is highlighted after the first refresh.
     */
    private int selectedTab = TAB_TYPE_ALL;
    private boolean tabAllVisible = true;
    private boolean tab24hVisible = true;
    private boolean tabVideoVisible = true;
    private boolean tabNewsVisible = true;
    /**
     * Kept apart from selectedTab, so either can be highlighted at the same time as a content tab.
     */
    private boolean subForumSelected;
    private boolean moreSelected;

    public AttentionFilterView(Context context) {
        super(context);
        initViews();
    }

    public AttentionFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Attached to this FrameLayout, so the findViewById calls below reach the inflated tabs.
        LayoutInflater.from(getContext()).inflate(R.layout.attention_filter, this, true);

        tabAll = findViewById(R.id.attention_filter_tab_all);
        tab24h = findViewById(R.id.attention_filter_tab_24h);
        tabVideo = findViewById(R.id.attention_filter_tab_video);
        tabNews = findViewById(R.id.attention_filter_tab_news);
        subForumTab = findViewById(R.id.attention_filter_sub_forum);
        moreTab = findViewById(R.id.attention_filter_more);

        View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps have no effect at all.
                if (listener != null) {
                    int id = v.getId();
                    if (id == R.id.attention_filter_tab_all) {
                        listener.onTabSelected(TAB_TYPE_ALL);
                    } else if (id == R.id.attention_filter_tab_24h) {
                        listener.onTabSelected(TAB_TYPE_24H);
                    } else if (id == R.id.attention_filter_tab_video) {
                        listener.onTabSelected(TAB_TYPE_VIDEO);
                    } else if (id == R.id.attention_filter_tab_news) {
                        listener.onTabSelected(TAB_TYPE_NEWS);
                    } else if (id == R.id.attention_filter_sub_forum) {
                        listener.onTabSelected(TAB_TYPE_SUB_FORUM);
                    } else if (id == R.id.attention_filter_more) {
                        // The more tab reports TAB_TYPE_FILTER rather than a "more" value.
                        listener.onTabSelected(TAB_TYPE_FILTER);
                    }
                }
            }
        };

        tabAll.setOnClickListener(clickListener);
        tab24h.setOnClickListener(clickListener);
        tabVideo.setOnClickListener(clickListener);
        tabNews.setOnClickListener(clickListener);
        subForumTab.setOnClickListener(clickListener);
        moreTab.setOnClickListener(clickListener);

        // Applies the field defaults: all four content tabs visible and "all" selected.
        refreshTabs();
    }

    public void setListener(TabSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Any int is accepted. A value outside 1 to 4, such as TAB_TYPE_SUB_FORUM, leaves no content
     * tab highlighted, because refreshTabs compares against each of the four.
     */
    public void setSelectedTab(int tab) {
        if (selectedTab != tab) {
            selectedTab = tab;
            refreshTabs();
        }
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSubForumSelected(boolean selected) {
        if (subForumSelected != selected) {
            subForumSelected = selected;
            refreshTabs();
        }
    }

    public void setMoreSelected(boolean selected) {
        if (moreSelected != selected) {
            moreSelected = selected;
            refreshTabs();
        }
    }

    /**
     * Only the four content tabs can be hidden; other values fall through the switch and change
     * nothing. The sub-forum and more tabs keep their layout visibility.
     */
    public void setTabVisible(int tab, boolean visible) {
        switch (tab) {
            case TAB_TYPE_ALL:
                if (tabAllVisible != visible) {
                    tabAllVisible = visible;
                    refreshTabs();
                }
                break;
            case TAB_TYPE_24H:
                if (tab24hVisible != visible) {
                    tab24hVisible = visible;
                    refreshTabs();
                }
                break;
            case TAB_TYPE_VIDEO:
                if (tabVideoVisible != visible) {
                    tabVideoVisible = visible;
                    refreshTabs();
                }
                break;
            case TAB_TYPE_NEWS:
                if (tabNewsVisible != visible) {
                    tabNewsVisible = visible;
                    refreshTabs();
                }
                break;
        }
    }

    private void refreshTabs() {
        tabAll.setVisibility(tabAllVisible ? VISIBLE : GONE);
        tabAll.setSelected(selectedTab == TAB_TYPE_ALL);

        tab24h.setVisibility(tab24hVisible ? VISIBLE : GONE);
        tab24h.setSelected(selectedTab == TAB_TYPE_24H);

        // The video and news tabs are gone whenever AppContext reports a debuggable build,
        // whatever their flags say. The flags only matter otherwise.
        tabVideo.setVisibility(tabVideoVisible && !AppContext.getInstance().isDebuggable() ? VISIBLE : GONE);
        tabVideo.setSelected(selectedTab == TAB_TYPE_VIDEO);

        tabNews.setVisibility(tabNewsVisible && !AppContext.getInstance().isDebuggable() ? VISIBLE : GONE);
        tabNews.setSelected(selectedTab == TAB_TYPE_NEWS);

        // These two tabs get only their selected state here; their visibility is never touched.
        subForumTab.setSelected(subForumSelected);
        moreTab.setSelected(moreSelected);
    }

    /**
     * Values 1 to 4 are content tabs held in selectedTab. Values 5 and 6 are only ever sent to the
     * listener.
     */
    public static final int TAB_TYPE_ALL = 1;
    public static final int TAB_TYPE_24H = 2;
    public static final int TAB_TYPE_VIDEO = 3;
    public static final int TAB_TYPE_NEWS = 4;
    public static final int TAB_TYPE_SUB_FORUM = 5;
    public static final int TAB_TYPE_FILTER = 6;

    public interface TabSelectListener {
        void onTabSelected(int tab);

    }
}
