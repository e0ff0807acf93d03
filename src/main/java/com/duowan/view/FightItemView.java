/*
 * Renders one match row with two player avatars and names, a VS mark, and a status area. The
 * status area shows a start time, a live tag or an in-progress tag. setData picks which of the
 * three status views is visible from the match's state string. For matches not yet started, it
 * builds the time label from getDayTag plus the shared HH:mm formatter.
 */
package com.duowan.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.api.comm.MatchModel;
import com.duowan.dwegame.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FightItemView extends LinearLayout {
    private SimpleDraweeView mPlayerCover1;
    private SimpleDraweeView mPlayerCover2;
    private TextView mPlayerName1;
    private TextView mPlayerName2;
    private TextView mFightTime;
    private TextView mFightLive;
    private TextView mFightGoing;
    private ImageView mFightVs;

    /**
     * Values compared against the match's state in setData to pick which status view is shown.
     */
    public final static String STATE_NO_START = "PENDING";
    public final static String STATE_GOING = "ONGOING";
    public final static String STATE_LIVE = "LIVING";
    /**
     * Shared formatters; "M-d" prints month and day without leading zeros, for example 3-7.
     */
    final static SimpleDateFormat date = new SimpleDateFormat("M-d");
    final static SimpleDateFormat time = new SimpleDateFormat("HH:mm");

    public FightItemView(Context context) {
        this(context, null);
    }

    public FightItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here. The item_fight layout is inflated into this view
     * and its children are looked up once.
     */
    public FightItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(getContext()).inflate(R.layout.item_fight, this, true);
        initView();
    }

    private void initView() {
        mPlayerCover1 = (SimpleDraweeView)findViewById(R.id.player_cover1);
        mPlayerCover2 = (SimpleDraweeView)findViewById(R.id.player_cover2);
        mPlayerName1 = (TextView)findViewById(R.id.player_name1);
        mPlayerName2 = (TextView)findViewById(R.id.player_name2);
        mFightTime = (TextView)findViewById(R.id.fight_time_state);
        mFightLive = (TextView)findViewById(R.id.fight_live_state);
        mFightGoing = (TextView)findViewById(R.id.fight_going_state);
        mFightVs = (ImageView)findViewById(R.id.iv_vs);
    }

    public void setData(MatchModel.Match data) {
        if(data == null) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            // If either player is missing, the row is shown but none of its child views are
            // updated, so they keep whatever they displayed before.
            if (data.player1 == null || data.player2 == null) {
                return;
            }
            mPlayerCover1.setImageURI(Uri.parse(data.player1.avatar));
            mPlayerCover2.setImageURI(Uri.parse(data.player2.avatar));
            mPlayerName1.setText(data.player1.name);
            mPlayerName2.setText(data.player2.name);
            if(FightItemView.STATE_NO_START.equals(data.state)) {
                // begin_time is in seconds. A match tomorrow at 20:30 yields "明天 20:30"; one
                // further out yields "3-7 20:30".
                String timeString = getDayTag(data.begin_time) + time.format(new Date(data.begin_time * 1000L));
                mFightTime.setText(timeString);
                mFightTime.setVisibility(View.VISIBLE);
                mFightLive.setVisibility(View.GONE);
                mFightGoing.setVisibility(View.GONE);
            } else if(FightItemView.STATE_LIVE.equals(data.state)) {
                mFightLive.setVisibility(View.VISIBLE);
                mFightTime.setVisibility(View.GONE);
                mFightGoing.setVisibility(View.GONE);
            } else if(FightItemView.STATE_GOING.equals(data.state)){
                mFightGoing.setVisibility(View.VISIBLE);
                mFightLive.setVisibility(View.GONE);
                mFightTime.setVisibility(View.GONE);
            }
            // For a state matching none of the three constants, the status views keep their
            // previous visibility; the VS mark is shown regardless.
            mFightVs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Classifies a timestamp in seconds against the start of today in the device's time zone. From
     * 0 up to 1 day after midnight gives 今天, from 1 up to 2 days gives 明天, and anything earlier or
     * later gives the formatted date plus a space.
     */
    public String getDayTag(int timestamp) {
        String dayTag = "";
        Calendar calendar = Calendar.getInstance();
        Date today = new Date();
        calendar.setTime(today);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Midnight today, converted to seconds to match the units of timestamp.
        int midnightTimestamp = (int)(calendar.getTimeInMillis() / 1000);
        float t = timestamp - midnightTimestamp;
        // Example: a timestamp 30 hours after midnight gives 108000 / 86400 = 1.25 days, so 明天.
        // One hour before midnight gives a negative value and falls through to the date branch.
        float diffDays = t / (24*60*60);
        if(diffDays >= 1 && diffDays < 2) {
            dayTag = "明天 ";
        } else if(diffDays < 1 && diffDays >= 0) {
            dayTag = "今天 ";
        } else {//年也要处理
            dayTag = date.format(new Date(timestamp * 1000L)) + " ";
        }
        return dayTag;
    }

}
