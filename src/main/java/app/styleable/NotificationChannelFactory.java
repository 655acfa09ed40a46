/*
 * Builds an Android NotificationChannel from the given id, display name and importance level.
 */
package app.styleable;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {

    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance){
        return new NotificationChannel(channelId, name, importance);
    }


}
