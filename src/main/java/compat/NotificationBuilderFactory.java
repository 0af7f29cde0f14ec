package compat;

import android.app.Notification;
import android.content.Context;

/**
 * Makes a notification builder that posts to a channel (API 26 and later).
 */
public class NotificationBuilderFactory {

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
