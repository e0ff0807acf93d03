/*
 * Builds the push service's default notification style from the notice preferences and registers
 * it with the application context. Lights are always on, shake adds vibrate and voice adds sound;
 * for example, shake off and voice on gives DEFAULT_LIGHTS | DEFAULT_SOUND.
 */
package com.duowan.util;

import android.app.Notification;
import android.content.Context;

import com.baidu.android.pushservice.BasicPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;

/**
 * 推送通知的提醒方式: the shake and voice preferences (default on, as the notice settings show
 * them) become the vibrate and sound defaults of the push service's notification builder.
 */
public class NotificationConfigurer {

    public static void configurePushNotification(Context context) {
        int defaults = Notification.DEFAULT_LIGHTS;
        if (PrefsHelper.getBoolean("notice_shake", true)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (PrefsHelper.getBoolean("notice_voice", true)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder();
        builder.setNotificationDefaults(defaults);
        // Auto-cancel removes a notification once it is tapped.
        builder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        PushManager.setDefaultNotificationBuilder(context.getApplicationContext(), builder);
    }
}
