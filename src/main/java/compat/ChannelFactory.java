package compat;

import android.app.NotificationChannel;

/**
 * Makes a notification channel (API 26 and later).
 */
public class ChannelFactory {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
