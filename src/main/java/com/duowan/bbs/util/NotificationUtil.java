/*
 * Computes a notification defaults mask from the enabled flag and two stored switches, then hands
 * a fresh builder carrying that mask to the push manager.
 */
package com.duowan.bbs.util;

import android.app.Notification;
import android.content.Context;

import com.baidu.android.pushservice.BasicPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.duowan.bbs.AppSettings;

/**
 * 消息提醒: whether the app's notifications (the push service's) alert with sound and vibration.
 * The flag goes to the push service's default notification builder (which the service keeps), so
 * every notification shown afterwards follows it; with alerts on, sound and vibration follow their
 * own switches ("bbs_message_alert_voice", "bbs_message_alert_vibration", default on).
 */
public class NotificationUtil {

    public static void setAlertEnabled(Context context, boolean enabled) {
        // Lights are kept in every case; with enabled false the mask is lights only, whatever the
        // two switches hold.
        int defaults = Notification.DEFAULT_LIGHTS;
        // The switches are read now, so changing one later has no effect until this is called
        // again.
        if (enabled && AppSettings.getBoolean("bbs_message_alert_voice", true)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (enabled && AppSettings.getBoolean("bbs_message_alert_vibration", true)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder();
        builder.setNotificationDefaults(defaults);
        // Notifications built from it are removed once tapped.
        builder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        // The application context is handed over whatever context the caller passes.
        PushManager.setDefaultNotificationBuilder(context.getApplicationContext(), builder);
    }
}
