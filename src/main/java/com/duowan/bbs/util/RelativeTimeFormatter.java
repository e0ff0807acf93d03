/*
 * Turns a millisecond timestamp into a short label relative to the current time. Under a minute
 * gives the "recently" string, under an hour gives whole minutes ago, and anything older gives
 * today or yesterday plus HH:mm, then MM-dd HH:mm within the current year, and the full date
 * otherwise. All labels come from app string resources and three static SimpleDateFormat
 * instances.
 */
package com.duowan.bbs.util;

import com.duowan.bbs.AppContext;
import com.duowan.bbs.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 将日期格式化成上一段时间
 */
public class RelativeTimeFormatter {
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
    private static final SimpleDateFormat fullTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static String formatTime(long time){
        Calendar calendar = Calendar.getInstance();
        long current = calendar.getTimeInMillis();
        // A timestamp in the future gives a negative span, which is below one minute and so shows
        // as "recently".
        long timeSpan = current - time;

        String timeString;
        if(timeSpan < 1000 * 60){
            timeString = AppContext.getInstance().getString(R.string.time_recently);
        }else if(timeSpan < 1000 * 60 * 60) {
        	// Integer division truncates, for example 150000 ms gives 2 minutes.
        	long minutes = timeSpan / 60 / 1000;
            timeString = AppContext.getInstance().getString(R.string.time_minutes_ago, minutes);
        }else {
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

            // Calendar rolls across month and year ends, so on January 1 yesterday is December 31
            // of the previous year.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            int yesterdayYear = calendar.get(Calendar.YEAR);
            int yesterdayMonth = calendar.get(Calendar.MONTH);
            int yesterdayDay = calendar.get(Calendar.DAY_OF_MONTH);

            // The same calendar is reused for the timestamp, which is why the current and
            // yesterday fields were read first.
            calendar.setTimeInMillis(time);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            Date date = calendar.getTime();

            // For example, at 00:30 a timestamp from 23:00 is 90 minutes old, fails this check and
            // matches the yesterday branch.
            if(year == currentYear && month == currentMonth && day == currentDay){
                timeString = AppContext.getInstance().getString(R.string.time_today) + " " + timeFormat.format(date);
            }else if(year == yesterdayYear && month == yesterdayMonth && day == yesterdayDay){
                timeString = AppContext.getInstance().getString(R.string.time_yesterday) + " " + timeFormat.format(date);
            }else if(year == currentYear){
                timeString = monthDayTimeFormat.format(date);
            }else{
                timeString =  fullTimeFormat.format(date);
            }
        }
        return timeString;
    }
}
