/*
 * Creates a Notification.Builder tied to the given context and notification channel id.
 */
package app.styleable;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationHelper {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
