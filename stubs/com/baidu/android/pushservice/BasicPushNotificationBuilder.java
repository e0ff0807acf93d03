/*
 * Stand-in for the push SDK's BasicPushNotificationBuilder (com.baidu.android.pushservice), which can't be
 * had here: how a push notification is shown, kept as the Notification defaults (sound, vibration) and
 * flags it would be built with.
 */
package com.baidu.android.pushservice;

public class BasicPushNotificationBuilder {
    public int notificationDefaults;
    public int notificationFlags;

    /** Notification.DEFAULT_* bits. */
    public void setNotificationDefaults(int defaults) {
        notificationDefaults = defaults;
    }

    /** Notification.FLAG_* bits. */
    public void setNotificationFlags(int flags) {
        notificationFlags = flags;
    }
}
