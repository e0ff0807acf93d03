/*
 * Stand-in for the push SDK's PushManager (com.baidu.android.pushservice), which can't be had here: no
 * push service is reachable, so it only keeps what the app asked for in the public static fields below
 * (whether push work runs, with which API key, and the default notification builder) for a test to read.
 * No push message ever arrives.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    /** Whether push work was started and not stopped since. */
    public static boolean started;
    /** The key push work was last started with. */
    public static String apiKey;
    /** The builder push notifications would be made with; null until one is set. */
    public static BasicPushNotificationBuilder defaultNotificationBuilder;

    /** loginType 0 = log in with an API key. */
    public static void startWork(Context context, int loginType, String apiKey) {
        // The context and loginType are ignored here and no service is started; the push SDK uses
        // the context to start its push service.
        PushManager.apiKey = apiKey;
        started = true;
    }

    public static void stopWork(Context context) {
        started = false;
    }

    public static void setDefaultNotificationBuilder(Context context, BasicPushNotificationBuilder builder) {
        defaultNotificationBuilder = builder;
    }
}
