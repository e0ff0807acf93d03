/*
 * Checks how formatTime turns a millisecond timestamp into a relative label: just now, whole
 * minutes, today or yesterday with the clock time, then a date with or without the year. Expected
 * strings that depend on the current date are computed from the same clock with Calendar and
 * SimpleDateFormat, so the test holds whenever it runs.
 */
package com.duowan.bbs.util;

import static com.duowan.bbs.util.RelativeTimeFormatter.formatTime;
import static org.junit.Assert.assertEquals;

import com.duowan.TestServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RelativeTimeFormatterTest {

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /**
     * Moves back whole days, then sets hour and minute, leaving seconds and milliseconds of now;
     * daysAgo(1, 12, 0) is about noon yesterday.
     */
    private static long daysAgo(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    /**
     * Same year plus the same value of field: with DAY_OF_YEAR that is the same date, with YEAR it
     * is just the same year.
     */
    private static boolean sameDay(long a, long b, int field) {
        Calendar x = Calendar.getInstance();
        x.setTimeInMillis(a);
        Calendar y = Calendar.getInstance();
        y.setTimeInMillis(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(field) == y.get(field);
    }

    @Test
    public void aMinuteOrLessIsRecentThenMinutesThenTheDay() {
        long now = System.currentTimeMillis();
        // 59 s ago is still under a minute, so it reads as just now.
        assertEquals("刚刚", formatTime(now - 59_000));
        // a clock ahead of the server's also reads as just now
        assertEquals("刚刚", formatTime(now + 3_600_000));
        // whole minutes, cut down
        assertEquals("1分钟前", formatTime(now - 119_000));
        // 3,599,000 ms is 59 min 59 s, which cuts down to 59 minutes.
        assertEquals("59分钟前", formatTime(now - 3_599_000));

        // 3,660,000 ms is 61 minutes, past the minutes range; shortly after midnight that falls on
        // yesterday, hence the choice of prefix.
        long hourAgo = now - 3_660_000;
        String clock = new SimpleDateFormat("HH:mm").format(hourAgo);
        assertEquals((sameDay(hourAgo, now, Calendar.DAY_OF_YEAR) ? "今天 " : "昨天 ") + clock, formatTime(hourAgo));
        assertEquals("昨天 12:00", formatTime(daysAgo(1, 12, 0)));
        long twoDays = daysAgo(2, 9, 30);
        // Two days ago shows month and day in the current year, but in early January it falls in
        // the previous year and shows the year too.
        assertEquals(new SimpleDateFormat(sameDay(twoDays, now, Calendar.YEAR) ? "MM-dd 09:30" : "yyyy-MM-dd 09:30").format(twoDays),
                formatTime(twoDays));
        // 400 days back is always an earlier year, so the full date is expected.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd 08:05").format(daysAgo(400, 8, 5)), formatTime(daysAgo(400, 8, 5)));
    }
}
