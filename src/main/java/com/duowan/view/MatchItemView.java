/*
 * Binds one MatchModel into a card: a cover image and game name, plus a horizontal strip of up to
 * three FightItemView entries separated by thin dividers. Tapping the cover or an entry opens
 * WebViewActivity on an event or match detail URL built from the model's ids. A null model hides
 * the card, and a missing or empty match list hides the strip.
 */
package com.duowan.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.WebViewActivity;
import com.duowan.api.ApiUrls;
import com.duowan.api.comm.MatchModel;
import com.duowan.dwegame.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class MatchItemView extends LinearLayout {

    private SimpleDraweeView      mCover;
    private TextView              mGameName;
    private HorizontalScrollView  mFightScrollView;
    private LinearLayout          mFightList;

    private Context mContext;
    /**
     * Screen density, used to turn dp sizes into pixels for the dividers.
     */
    private float mDensity;

    public MatchItemView(Context context) {
        this(context, null);
    }

    public MatchItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MatchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(getContext()).inflate(R.layout.item_match, this, true);
        mDensity = mContext.getResources().getDisplayMetrics().density;
        initView();
    }

    private void initView() {
        mCover = (SimpleDraweeView) findViewById(R.id.match_cover);
        mGameName = (TextView) findViewById(R.id.match_game_name);
        mFightScrollView = (HorizontalScrollView) findViewById(R.id.fight_scroll_view);
        mFightList = (LinearLayout) findViewById(R.id.ll_fight_view);
    }

    public void setData(final MatchModel model) {
        if (model == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            mCover.setImageURI(Uri.parse(model.banner));
            mGameName.setText(model.game_name);
            mCover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is appended with '&', so the base URL must already carry a query
                    // string. Each bind replaces the listener, which captures the current model.
                    String url = ApiUrls.eventDetailUrl + "&event_id=" + model.event_id;
                    WebViewActivity.start(mContext, url, model.name);
                }
            });
            // Old entries are removed only on this path; when the list is empty, the previous
            // entries stay in place but are hidden along with the scroll view.
            if (model.match_list != null && model.match_list.size() >= 1) {
                mFightList.removeAllViews();
                int index = 0;
                for (final MatchModel.Match match : model.match_list) {
                    // At most three matches are shown; later ones are ignored.
                    if (index >= 3) {
                        break;
                    }

                    FightItemView fightItemView = new FightItemView(mContext);
                    fightItemView.setData(match);
                    fightItemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = ApiUrls.matchDetailUrl + "&match_id=" + match.match_id;
                            WebViewActivity.start(mContext, url, match.name);
                        }
                    });
                    mFightList.addView(fightItemView);

                    // 添加分隔线
                    View divider = new View(mContext);
                    // A 1 dp wide divider follows every entry, including the last, with a 15 dp
                    // top margin; at density 3 that is 3 px wide and 45 px down.
                    LayoutParams params = new LayoutParams((int) (1 * mDensity), ViewGroup.LayoutParams.MATCH_PARENT);
                    params.topMargin = (int) (15 * mDensity);
                    divider.setBackground(mContext.getResources().getDrawable(R.drawable.match_divider));
                    mFightList.addView(divider, params);
                    index++;
                }

                // With exactly one match, an entry bound to an empty Match is added after it, so
                // the strip holds two entries; the added entry gets no click listener.
                if(model.match_list.size() == 1){
                    FightItemView fightItemView = new FightItemView(mContext);
                    MatchModel.Match match = new MatchModel.Match();
                    fightItemView.setData(match);
                    mFightList.addView(fightItemView);
                }

                mFightScrollView.setVisibility(VISIBLE);
            } else {
                mFightScrollView.setVisibility(GONE);
            }
        }
    }
}
