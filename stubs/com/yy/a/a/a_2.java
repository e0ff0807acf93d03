/*
 * Plain stand-in for the analytics SDK, called by its obfuscated names (a_2 = the SDK entry point,
 * b_2 = its page report option). Nothing is sent anywhere: every report is kept in memory, in
 * {@link #reports}, where a test can read it: "start", "resume LoginActivity", "pause LoginActivity",
 * "event show_update_dialog".
 */
package com.yy.a.a;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class a_2 {

    /** When a paused page is reported. */
    public enum b_2 {
        REPORT_ON_FUTURE_RESUME
    }

    private static final a_2 instance = new a_2();

    /** What was reported, oldest first. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    /** The singleton. */
    public static a_2 a() {
        return instance;
    }

    /** App start: (context, options, listener); options and listener may be null. */
    public void a(Context context, Object options, Object listener) {
        reports.add("start");
    }

    /** A page is resumed, for user uid (0 = not known). */
    public void a(long uid, Activity activity) {
        reports.add("resume " + activity.getClass().getSimpleName());
    }

    /** A page is paused. */
    public void a(Activity activity, b_2 option) {
        reports.add("pause " + activity.getClass().getSimpleName());
    }

    /** A named event, for user uid (0 = not known). */
    public void b(long uid, String event) {
        reports.add("event " + event);
    }
}
