/*
 * Shows the app's notifications and manages its notification channels. The constructor must run
 * first: it stores the application context, the NotificationManager and the id-to-notification map
 * in static fields that every static method reads. Each show method builds a NotificationCompat
 * notification whose tap opens an activity through a PendingIntent, posts it under an id, and
 * records it in notificationsById. The channel factories register channels at minimum, high or
 * default importance through NotificationChannelFactory. updateChannelName renames an existing
 * channel with a localized name, or picks the factory that fits a missing channel's id.
 * showNoteNotification rebuilds the reminder channel from the reminder's own settings before
 * posting on it.
 */
package com.LANDERA.vipnotes.tasks;

import app.styleable.NotificationChannelFactory;
import app.styleable.SpanCodec;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.LANDERA.vipnotes.R;
import com.LANDERA.vipnotes.ThemeManager;
import com.LANDERA.vipnotes.ActivityNote;
import com.LANDERA.vipnotes.MainActivity;
import com.LANDERA.vipnotes.NoteData;

import java.util.HashMap;

/**
 * Unified notification helper.
 * Handles persistent notifications about application operation, reminders on notes.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class NotificationHelper {

    // Set by the constructor and again by cancelPersistentNotification, so static calls made
    // before any instance exists find it null.
    public static NotificationManager notificationManager;

    // Ids paired with default English names; updateChannelName matches the ids to pick a factory
    // for a missing channel, and localizeChannelName matches the names to pick a localized string.
    public static String appChannelId = "vipnotes_channel_01";
    public static String appChannelName = "Application icon channel";
    public static String reminderChannelId = "vipnotes_channel_02";
    public static String reminderChannelName = "Reminders channel";
    public static String backupChannelId = "vipnotes_channel_03";
    public static String backupChannelName = "Backup channel";
    public static String backupErrorChannelId = "vipnotes_channel_04";
    public static String backupErrorChannelName = "Backup errors channel";
    public static String longOperationChannelName = "Long operation/'s channel";

    // Has no initializer, so it starts at 0; showPersistentNotification posts under it and
    // cancelPersistentNotification cancels it.
    static int persistentNotificationId;
    // Fixed id used by showReminder, so each call replaces the previous backup-channel reminder
    // instead of adding another one.
    static int reminderNotificationId = -1;

    /**
     * Dictionary of notifications by IDs
     */
    static HashMap notificationsById;
    /**
     * ID of the last reminder notification
     */
    static int lastNotificationId;
    /**
     * Color of notification LED
     */
    static int ledColor = Color.YELLOW;
    /**
     * Link to application context
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Constructor
     */
    @TargetApi(Build.VERSION_CODES.O)
    public NotificationHelper(Context applicationContext) {
        // Static, so the newest instance's context replaces any earlier one for all static
        // methods.
        appContext = applicationContext;
        // Application context is used for getting system services
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Recreated on each construction, so entries recorded before are dropped from the map;
        // already posted notifications stay shown.
        notificationsById = new HashMap<>();
    }

    /**
     * Persistent notification about application work
     */
    public static int showPersistentNotification() {
        // Builds an ongoing notification that the user cannot swipe away and that opens
        // MainActivity, posts it, records it, and returns the id used.
        Notification persistentNotification;
        // Notification builder context - application context
        Context context = appContext;

        // Main activity
        Resources res = context.getResources();
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the launcher's own intent, so a tap resolves
        // like starting the app from the home screen.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // On API 26+ the notification is shown only if appChannelId is already registered, for
        // example by updateChannelName.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, appChannelId);
        builder.setSmallIcon(R.drawable.ic_stat_status)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(contentIntent);

        // On API 26+ the title and summary take the two text lines; older versions use the app
        // name as title and move the summary into the sub-text.
        if (Build.VERSION.SDK_INT >= 26) {
            // Title
            builder.setContentTitle(context.getString(R.string.notification_title));
            // Text
            builder.setContentText(context.getString(R.string.notification_summary));
        } else {
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(context.getString(R.string.notification_title));
            builder.setSubText(context.getString(R.string.notification_summary));
        }

        // setWhen(0) together with setShowWhen(false) keeps a timestamp off this long-lived
        // notification.
        builder
                .setColorized(true)
                .setColor(ThemeManager.resolveAttrData(context, R.attr.colorAccent)) // Theme color
                .setWhen(0)
                .setShowWhen(false);
        persistentNotification = builder.build();

        if (persistentNotification != null) {
            notificationManager.notify(persistentNotificationId, persistentNotification);
            notificationsById.put(persistentNotificationId, persistentNotification);
        }

        return persistentNotificationId;
    }

    /**
     * Channel creation process
     *
     * @param id          system ID of the channel
     * @param displayName name of channel
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createMinimalChannel(String id, String displayName) {
        // IMPORTANCE_MIN makes the channel silent and keeps it out of the status bar; lights,
        // vibration and badge are also turned off below.
        int importance = NotificationManager.IMPORTANCE_MIN;
        // Channel validation and creation
        NotificationChannel newChannel = NotificationChannelFactory.createChannel(id, displayName, importance);

        //- Channel visibility
        newChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        newChannel.enableLights(false);
        newChannel.enableVibration(false);
        newChannel.setShowBadge(false);

        // Register the channel with the system
        try {
            // Any exception from the delete is swallowed, so the create call still runs.
            notificationManager.deleteNotificationChannel(id);
        } catch (Exception ignored) {
        }
        notificationManager.createNotificationChannel(newChannel);

        return newChannel;
    }

    /**
     * Silent notification for a reminder on the backup channel
     */
    public static Pair showReminder(Reminder myReminder) {
        // Posts a silent, dismissable reminder on the backup channel under the fixed
        // reminderNotificationId, and returns that id paired with the builder itself.
        Context context = appContext;
        // Main activity
        Resources res = context.getResources();
        // FLAG_CANCEL_CURRENT on request code 0 cancels any earlier PendingIntent that matches
        // this intent. That includes an ActivityReminder intent from showNoteNotification posted for
        // reminder ID 0, which differs only in extras and flags. The new extras apply, and older
        // taps stop working.
        Intent notificationIntent = new Intent(context, ActivityReminder.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("id_reminder", myReminder.reminderId);
        notificationIntent.putExtra("reminderName", myReminder.reminderName);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_CANCEL_CURRENT);

        // On API 26+ the backup channel's own settings, silent when updateChannelName creates it,
        // decide sound and vibration; the null values set below apply only on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, backupChannelId);
        builder.setSmallIcon(2131231175)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                .setOngoing(false)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setColorized(true)
                .setColor(ThemeManager.resolveAttrData(context, R.attr.colorAccent))
                .setLights(ledColor, 500, 1000) // Light blinking
                //- Vibration
                .setVibrate(null)
                //- Sound
                .setSound(null);

        // Both branches set the same title and text, so the content does not depend on the API
        // level.
        if (Build.VERSION.SDK_INT >= 26) {
            // Title
            builder.setContentTitle(myReminder.reminderName);
            // Text
            builder.setContentText(context.getString(R.string.application_backup_secured));
        } else {
            builder.setContentTitle(myReminder.reminderName);
            builder.setContentText(context.getString(R.string.application_backup_secured));
        }

        Notification notification;
        notification = builder.build();

        if (notification != null) {
            notificationManager.notify(reminderNotificationId, notification);
            notificationsById.put(reminderNotificationId, notification);
        }

        return Pair.create(reminderNotificationId, builder);
    }

    /**
     * Silent channel without lights, vibration or sound
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createSilentChannel(String id, String displayName) {
        // Same setup as createMinimalChannel, except that the channel sound is cleared and the
        // badge keeps its default.
        int importance = NotificationManager.IMPORTANCE_MIN;
        // Channel validation and creation
        NotificationChannel newChannel = NotificationChannelFactory.createChannel(id, displayName, importance);

        //- Channel visibility
        newChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        //- Lights
        newChannel.enableLights(false);
        //- Vibration
        newChannel.enableVibration(false);
        //- Sound
        newChannel.setSound(null, null);

        // Register the channel with the system
        try {
            notificationManager.deleteNotificationChannel(id);
        } catch (Exception ignored) {
        }
        notificationManager.createNotificationChannel(newChannel);

        return newChannel;
    }

    // IMPORTANCE_HIGH allows heads-up display, with lights and vibration on and no sound. Unlike
    // the two factories above, it does not delete an existing channel first.
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createHighPriorityChannel(String id, String displayName) {
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Channel validation and creation
        NotificationChannel newChannel = NotificationChannelFactory.createChannel(id, displayName, importance);

        //- Channel visibility
        newChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        //- Lights
        newChannel.enableLights(true);

        //- Vibration
        newChannel.enableVibration(true);

        //- Sound
        newChannel.setSound(null, null);

        notificationManager.createNotificationChannel(newChannel);

        return newChannel;
    }

    /**
     * Notification about note reminder - using common channel
     */
    public static int showNoteNotification(Reminder myReminder) {
        // Uses the reminder's id as both notification id and request code, so each reminder holds
        // its own notification slot and its own PendingIntent.
        Notification notification;
        String reminderText;
        String toShow;

        reminderText = myReminder.reminderName;

        // A null name becomes empty, so firstSubItem always receives a string.
        if (reminderText == null) reminderText = "";

        lastNotificationId++;

        // Notification builder context - application context
        Context context = appContext;

        // Display text of the reminder
        toShow = SpanCodec.firstSubItem(reminderText, new NoteData(context, myReminder.noteId).versionTag);

        // Main activity
        Resources res = context.getResources();
        Intent notificationIntent;
        PendingIntent contentIntent;

        // A positive noteId opens that note in ActivityNote, and zero or less opens
        // ActivityReminder. The two branches also pass the reminder id under different extra keys,
        // "id" and "id_reminder".
        if (myReminder.noteId > 0) {
            // Regular notification - open note
            notificationIntent = new Intent(context, ActivityNote.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // CLEAR_TOP with SINGLE_TOP reuses an instance already at the top and delivers the
            // intent to its onNewIntent, so no second copy is stacked.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("id", myReminder.reminderId);
            notificationIntent.putExtra("NoteID", myReminder.noteId);
            notificationIntent.putExtra("reminderName", toShow);
            //noinspection WrongConstant
            contentIntent = PendingIntent.getActivity(context, myReminder.reminderId, notificationIntent, PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            // Reminder without note - open reminder
            notificationIntent = new Intent(context, ActivityReminder.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("id_reminder", myReminder.reminderId);
            notificationIntent.putExtra("NoteID", myReminder.noteId);
            notificationIntent.putExtra("reminderName", toShow);
            //noinspection WrongConstant
            contentIntent = PendingIntent.getActivity(context, myReminder.reminderId, notificationIntent, PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // On API 26+ the channel, not the builder, controls sound, lights and vibration, so it is
        // registered again with this reminder's settings before each post.
        if (Build.VERSION.SDK_INT >= 26) {
            createReminderChannel(reminderChannelId, reminderChannelName, myReminder);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, reminderChannelId);
        builder.setBadgeIconType(1);

        builder.setSmallIcon(2131231172)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setContentTitle(toShow)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setColorized(true)
                .setColor(ThemeManager.resolveAttrData(context, R.attr.colorAccent))
                .setCategory("reminder");

        //- Sound
        Uri sound = myReminder.soundUri;
        // A reminder without its own sound falls back to the system default notification sound.
        if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Builder sound, vibration and lights take effect only below API 26; on newer versions the
        // channel set up above governs them.
        if (myReminder.soundEnabled)
            builder.setSound(sound);
        else
            builder.setSound(null);

        //- Vibration
        if (myReminder.vibrationEnabled)
            builder.setVibrate(myReminder.vibrationPattern);
        else
            builder.setVibrate(null);

        //- Light
        if (myReminder.lightEnabled)
            builder.setLights(myReminder.ledColor, myReminder.lightOnMs, myReminder.lightOffMs);
        else
            builder.setLights(0, 0, 0);

        notification = builder.build();

        // When a feature is on but the reminder gives no value, the matching DEFAULT_ flag is
        // added to the built Notification. For example, soundEnabled with a null soundUri adds
        // DEFAULT_SOUND, and lightEnabled with ledColor 0 adds DEFAULT_LIGHTS.
        if (myReminder.soundEnabled && myReminder.soundUri == null)
            notification.defaults |= Notification.DEFAULT_SOUND;
        if (myReminder.vibrationEnabled && myReminder.vibrationPattern == null)
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        if (myReminder.lightEnabled && myReminder.ledColor == 0)
            notification.defaults |= Notification.DEFAULT_LIGHTS;

        // The posted id becomes the reminder's own id, so firing the same reminder again replaces
        // its earlier notification, while different reminders stack.
        lastNotificationId = myReminder.reminderId;

        if (notification != null) {
            notificationManager.notify(lastNotificationId, notification);
            notificationsById.put(lastNotificationId, notification);
        }

        return lastNotificationId;
    }

    /**
     * Notification about note reminder - using single channel for all reminders
     */
    public static NotificationChannel createReminderChannel(String id, String displayName, Reminder myReminder) {

        // Registers the single reminder channel at IMPORTANCE_DEFAULT. With a null reminder, as
        // updateChannelName passes, lights and vibration keep the channel defaults and the sound
        // is cleared.
        Uri sound;
        if (myReminder != null) {
            sound = myReminder.soundUri;
        } else {
            sound = null;
        }
        if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Channel validation and creation
        NotificationChannel newChannel = NotificationChannelFactory.createChannel(id, displayName, importance);

        //- Channel visibility
        newChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        //- Lights
        if (myReminder != null) {
            // The channel takes the reminder's LED color as given, including 0.
            newChannel.enableLights(myReminder.lightEnabled);
            newChannel.setLightColor(myReminder.ledColor);

            //- Vibration
            newChannel.enableVibration(myReminder.vibrationEnabled);
        }

        //- Sound
        if (myReminder != null && myReminder.soundEnabled)
            newChannel.setSound(sound, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
        else
            newChannel.setSound(null, null);

        // Enables the badge only when the channel already allows one, so this never turns a
        // disabled badge back on.
        if (newChannel.canShowBadge()) {
            newChannel.setShowBadge(true);
        }

        // No delete happens before this call, so for an id that is already registered the system
        // keeps the user's existing settings.
        notificationManager.createNotificationChannel(newChannel);

        return newChannel;
    }

    /**
     * Permanent notification cancelling by its ID
     */
    public static void cancelPersistentNotification() {
        // Fetches the manager again from appContext, so this still needs the constructor to have
        // set the context.
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(persistentNotificationId);
    }

    /**
     * Returns the localized name of a known channel, or the given name otherwise
     *
     * @param channelName - current channel name
     * @return - localized channel name
     */
    public String localizeChannelName(String channelName) {
        // Exact, case-sensitive matches against the five default names. For example, "Backup
        // channel" becomes the text of R.string.channel_backup, and any other name is returned
        // unchanged. The names differ, so at most one branch applies.
        String localizedName = channelName;

        // Language-specific channel names
        if (channelName.equals(NotificationHelper.appChannelName)) {
            localizedName = appContext.getString(R.string.channel_app_icon);
        }
        if (channelName.equals(NotificationHelper.reminderChannelName)) {
            localizedName = appContext.getString(R.string.channel_reminders);
        }
        if (channelName.equals(NotificationHelper.backupChannelName)) {
            localizedName = appContext.getString(R.string.channel_backup);
        }
        if (channelName.equals(NotificationHelper.backupErrorChannelName)) {
            localizedName = appContext.getString(R.string.channel_backup_errors);
        }
        if (channelName.equals(NotificationHelper.longOperationChannelName)) {
            localizedName = appContext.getString(R.string.channel_long_operation);
        }

        return localizedName;
    }

    /**
     * Change of channel name and settings
     */
    public void updateChannelName(String channelId, String channelName) {
        // On API 26+ only. The name is localized first, so both the rename and any new channel
        // carry the localized text.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel;
            String newChannelName = localizeChannelName(channelName);

            // Renaming existing channel connected to the ID
            if (notificationManager != null) {
                notificationChannel = notificationManager.getNotificationChannel(channelId);
                // No channel is registered under this id yet, so one is created with the factory
                // for that id. The reminders id and any unknown id both get a reminder channel
                // without a reminder.
                if (notificationChannel == null) {
                    // Create a brand new channel here by ID
                    if (channelId.equals(NotificationHelper.appChannelId)
                    ) {
                        createMinimalChannel(channelId, newChannelName);
                    } else {
                        if (channelId.equals(NotificationHelper.backupChannelId)
                        ) {
                            createSilentChannel(channelId, newChannelName);
                        } else {
                            if (channelId.equals(NotificationHelper.backupErrorChannelId)) {
                                createHighPriorityChannel(channelId, newChannelName);
                            } else {
                                if (channelId.equals(NotificationHelper.reminderChannelId)) {
                                    createReminderChannel(channelId, newChannelName, null);
                                } else {
                                    // Unknown channel ID
                                    createReminderChannel(channelId, newChannelName, null);
                                }
                            }
                        }
                    }
                    // Returns early because the new channel already has the localized name and
                    // needs no rename.
                    return;
                }
                // An existing channel gets only its name changed here, with bubbles allowed on
                // Android 10 and later.
                notificationChannel.setName(newChannelName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    notificationChannel.setAllowBubbles(true);
                }
                // Registering an existing id again is how the new name is stored.
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Update channel names
     */
    public void updateAllChannelNames() {
        // Only the four channels that have ids are refreshed; the long-operation name is localized
        // only when passed to updateChannelName directly.
        if (Build.VERSION.SDK_INT >= 26 && notificationManager != null) {
            updateChannelName(appChannelId, appChannelName);
            updateChannelName(reminderChannelId, reminderChannelName);
            updateChannelName(backupChannelId, backupChannelName);
            updateChannelName(backupErrorChannelId, backupErrorChannelName);
        }
    }

    /**
     * Resume the scheduled tasks: re-arm the alarms of all enabled reminders
     */
    public void resume() {
        // Hands the stored application context to Reminder.rescheduleAll, so the constructor must
        // have run first.
        Reminder.rescheduleAll(appContext);
    }
}
