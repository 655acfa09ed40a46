/*
 * Models one reminder: its repeat schedule, its notification settings and the note it belongs to.
 * It is stored as a row of the MyReminders table, with booleans and the start time kept as text.
 * The usual path is to construct it (defaults, then the stored row when the id is positive), edit
 * fields, call saveToDatabase, then call scheduleAlarm, which asks computeNextTrigger for the next
 * epoch time and hands a broadcast for AlarmReceiver to AlarmManager. Scheduling and cancelling
 * both build their PendingIntent with the reminder id as request code and the same receiver class,
 * so each finds the other's alarm. Static helpers rebuild enabled alarms, drop reminders of
 * deleted notes, disable reminders of trashed notes and open the editing screen, while
 * createPanelView builds the list row.
 */
package com.LANDERA.vipnotes.tasks;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.LANDERA.vipnotes.AppCore;
import com.LANDERA.vipnotes.MyPanel;
import com.LANDERA.vipnotes.R;
import com.LANDERA.vipnotes.ThemeManager;
import com.LANDERA.vipnotes.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Reminder {
    public int reminderId = 0; // reminder id
    public int noteId;         // note id
    public boolean enabled = true;
    public boolean lastDayInMonth = false;
    /**
     * resetDefaults sets "once"; computeNextTrigger treats "once" and empty text as no repeat, and
     * any unknown code falls through every branch, so it is handled like a one-time start.
     */
    public String repeatType = ""; // min,hour,day,week,month,year
    /**
     * A week reminder needs seven '0'/'1' digits here, Monday first, because computeNextTrigger
     * and getWeekDaysText parse each one with Integer.parseInt; both loaders replace a week value
     * of any other length with "0000000".
     */
    public String repeatDetails = ""; // for example - 0001101 (from mon to sun)
    /**
     * The catch-up loops in computeNextTrigger add this many units until they pass now, so it must
     * be positive for those loops to end.
     */
    public int repeatStep = 1;
    /**
     * Epoch milliseconds of the next alarm as last computed; 0 means nothing is due.
     */
    public long triggerTime = 0;
    /**
     * Type 1 makes loadFromDatabase read dataUri and the packed values from ReminderData;
     * cancelOrphanedReminders only removes rows of type 0.
     */
    public int reminderType = 0;
    public String reminderName = "";
    public String reminderData = "";
    /**
     * On save it takes the first part of ReminderData ahead of soundUri.
     */
    public Uri dataUri; // URI из ReminderData при ReminderType=1
    /**
     * This value and the three flags below have no columns of their own; they travel as parts two
     * to five of ReminderData.
     */
    public int volume = 3; // Volume of the reminder
    public boolean sticky = true;
    public boolean autoDismiss = true;
    public boolean persistent = true;


    // Дополнительные параметры для настройки уведомлений (доступны во всех типах)
    boolean bypassDnd = false;      // Звук игнорирует режим DnD
    /**
     * These flags are written as "true"/"false" text to their own columns and read back with
     * Boolean.valueOf, so any other stored text reads as false.
     */
    boolean soundEnabled = true;        // Звук включен
    /**
     * Saved as empty text when null and turned back to null on load; it also fills the first part
     * of ReminderData when dataUri is null.
     */
    Uri  soundUri;             // URI звука
    boolean vibrationEnabled = true;    // Вибрация включена
    long[] vibrationPattern = {100, 200, 300, 400, 500, 400, 300, 200, 400}; // Паттерн по умолчанию
    boolean lightEnabled = true;        // Мигание включено
    int ledColor = 0;             // Цвет
    int lightOnMs = 500;                // Длительность включения света
    int lightOffMs = 1000;              // Длительность выключения
    /**
     * Passed to String.split as a regular expression when ReminderData is parsed; ';' has no
     * special meaning there, but a character such as '|' or '.' would not split literally.
     */
    public String separator = ";";

    // ===== Время начала напоминания
    public Calendar startTime = Calendar.getInstance();

    // ===== Create empty reminder object

	public Reminder() {
		// Starts as a one-time reminder one minute from now with both ids 0, so saveToDatabase
		// will insert it as a new row.
		super();
        resetDefaults();
        reminderId = 0;
        noteId = 0;
	}

    // ===== Create reminder object by reminder ID

	public Reminder(int id_reminder) {
		super();
        resetDefaults();
        this.reminderId = id_reminder;
        // A non-positive id keeps the defaults, and so does a positive id with no matching row,
        // since the load loop then never runs.
        if(id_reminder>0) this.loadFromDatabase();
        // Computed from the loaded schedule; a one-time start that has already passed gives 0.
        this.triggerTime = computeNextTrigger();
    }

    // ===== Create reminder object by reminder ID and note ID

    public Reminder(int id_reminder, int noteId) {
        super();
        resetDefaults();
        this.reminderId = id_reminder;
        this.noteId = noteId;
        // noteId is set first so it survives a non-positive id; a found row overwrites it with the
        // stored id_note.
        if(id_reminder>0) this.loadFromDatabase();
        this.triggerTime = computeNextTrigger();
    }

    // ===== Save current data to database by created object

	public void saveToDatabase() {
        // Booleans go in as "true"/"false" text and the start time as decimal text, the forms
        // loadFromDatabase and rescheduleAll read back with Boolean.valueOf and Long.valueOf.
        ContentValues insertValues = new ContentValues();
        insertValues.put("id_note", Integer.toString(noteId));
        insertValues.put("Enabled", Boolean.toString(enabled));
        insertValues.put("RepeatType", repeatType);
        insertValues.put("RepeatStep", repeatStep);
        insertValues.put("RepeatDetails", repeatDetails);
        insertValues.put("StartTime", Long.toString(startTime.getTimeInMillis()));
        insertValues.put("LastDayInMonth", Boolean.toString(lastDayInMonth));
        insertValues.put("ReminderType", reminderType);
        insertValues.put("ReminderName", reminderName);
        insertValues.put("bypassDnd", Boolean.toString(bypassDnd));
        insertValues.put("soundEnabled", Boolean.toString(soundEnabled));
        insertValues.put("soundUri", soundUri!=null ? soundUri.toString() : "");
        insertValues.put("vibrationEnabled", Boolean.toString(vibrationEnabled));
        insertValues.put("lightEnabled", Boolean.toString(lightEnabled));
        // Packs five parts in the order the loader reads them: the URI (dataUri, else soundUri,
        // else empty), volume, sticky, persistent, autoDismiss. With defaults and no URIs this
        // gives ";3;true;true;true".
        reminderData = (dataUri!=null ? dataUri.toString() : (soundUri!=null ? soundUri.toString() : "")) + separator + volume + separator+sticky+separator+persistent+separator+autoDismiss;
        insertValues.put("ReminderData", reminderData);
        SQLiteDatabase appDb = AppCore.appState.openDatabase();

        // An id of 0 marks an unsaved reminder: insert returns the new row id, or -1 when the
        // insert fails, and that value becomes reminderId, so a second save of the same object
        // updates instead of inserting again.
        if (reminderId==0) {
            reminderId = (int) appDb.insert("MyReminders", null, insertValues);
        } else {
            appDb.update("MyReminders", insertValues, "_ID=?", new String[] { String.valueOf(reminderId) });
        }
	}

    // ===== Load current data from database by created object

    public void loadFromDatabase() {
        if (reminderId > 0) {
            SQLiteDatabase appDb = AppCore.appState.openDatabase();
            if (appDb != null) {
                // The id is an int, so concatenating it cannot add SQL text; when no row matches,
                // moveToFirst leaves the cursor past the end and every field keeps its current
                // value.
                String sqlQuery = " SELECT * FROM MyReminders WHERE _ID= "+String.valueOf(reminderId);
                Cursor resultCursor = appDb.rawQuery(sqlQuery, null);
                resultCursor.moveToFirst();
                while (resultCursor.isAfterLast() == false) {
                    noteId = resultCursor.getInt(resultCursor.getColumnIndexOrThrow("id_note"));
                    enabled = Boolean.valueOf(resultCursor.getString(resultCursor.getColumnIndexOrThrow("Enabled")));
                    repeatType = resultCursor.getString(resultCursor.getColumnIndexOrThrow("RepeatType"));
                    repeatStep = resultCursor.getInt(resultCursor.getColumnIndexOrThrow("RepeatStep"));
                    repeatDetails = resultCursor.getString(resultCursor.getColumnIndexOrThrow("RepeatDetails"));
                    // The week parser reads seven digits, so a stored value of another length
                    // becomes all days off, which computeNextTrigger turns into no trigger.
                    if (repeatType.equals("week") && repeatDetails.length()!=7) repeatDetails = "0000000";
                    startTime.setTimeInMillis(Long.valueOf(resultCursor.getString(resultCursor.getColumnIndexOrThrow("StartTime"))));
                    lastDayInMonth = Boolean.valueOf(resultCursor.getString(resultCursor.getColumnIndexOrThrow("LastDayInMonth")));
                    reminderType = resultCursor.getInt(resultCursor.getColumnIndexOrThrow("ReminderType"));
                    reminderName = resultCursor.getString(resultCursor.getColumnIndexOrThrow("ReminderName"));
                    bypassDnd = Boolean.valueOf(resultCursor.getString(resultCursor.getColumnIndexOrThrow("bypassDnd")));
                    soundEnabled = Boolean.valueOf(resultCursor.getString(resultCursor.getColumnIndexOrThrow("soundEnabled")));
                    soundUri = Uri.parse(resultCursor.getString(resultCursor.getColumnIndexOrThrow("soundUri")));
                    if ("".equals(soundUri.toString())) soundUri = null; // saved as "" when none was picked
                    vibrationEnabled = Boolean.valueOf(resultCursor.getString(resultCursor.getColumnIndexOrThrow("vibrationEnabled")));
                    lightEnabled = Boolean.valueOf(resultCursor.getString(resultCursor.getColumnIndexOrThrow("lightEnabled")));
                    reminderData = resultCursor.getString(resultCursor.getColumnIndexOrThrow("ReminderData"));
                    // The packed parts are read only for ReminderType 1; for other types volume
                    // and the three flags keep their current values. Empty text and the literal
                    // text null are skipped.
                    if (reminderData != null && !"".equals(reminderData) && !"null".equals(reminderData) && reminderType == 1) {
                        String[] split = reminderData.split(separator);
                        if (split.length > 0)
                            dataUri = Uri.parse(String.valueOf(split[0]));
                        if (split.length > 1)
                            volume = Integer.valueOf(split[1]);
                        if (split.length > 2)
                            sticky = Boolean.valueOf(split[2]);
                        if (split.length > 3)
                            persistent = Boolean.valueOf(split[3]);
                        if (split.length > 4)
                            autoDismiss = Boolean.valueOf(split[4]);
                    }
                    resultCursor.moveToNext();
                }
                // Close errors are ignored because the fields are already filled.
                try { resultCursor.close(); } catch(Exception e3) {}
            }
        }
    }

    // ===== Set default values for current reminder

    public void resetDefaults() {
        // Only the schedule is reset: ids, name, type, notification settings and packed values
        // keep what they held, so rescheduleAll, which reuses one object, sets each field it needs
        // for every row.
        startTime = Calendar.getInstance();
        startTime.add(Calendar.MINUTE, 1);
        // Mirrors startTime, so a fresh object has a trigger even before computeNextTrigger runs.
        this.triggerTime = startTime.getTimeInMillis();
        enabled = true;
        lastDayInMonth = false;
        repeatType = "once";
        repeatDetails = "";
    }

    // ===== Compute time of next run alarm for current reminder

    public long computeNextTrigger() {
        // Each branch starts from startTime and moves forward in whole steps until it passes now,
        // so the result keeps the start's time of day; a "day" reminder started Monday 08:00 with
        // step 2 and checked Thursday 12:00 goes to Wednesday 08:00, then Friday 08:00.
        long nextTrigger = 0;
        String details = this.repeatDetails;
        Calendar now = Calendar.getInstance();
        long timeNow = now.getTimeInMillis();
        Calendar later = Calendar.getInstance();
        later.setTimeInMillis(startTime.getTimeInMillis());

        // One-time and untyped reminders keep startTime unchanged; the check at the end turns it
        // into 0 once it has passed.
        if (repeatType.equals("once") || repeatType.equals("")) {
        } else
            if (repeatType.equals("min")) {
                later.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
                // Walks forward repeatStep minutes at a time from the start, so a start far in the
                // past costs one loop pass per step.
                while (later.getTimeInMillis()<=now.getTimeInMillis()) {
                    later.add(Calendar.MINUTE, repeatStep);
                }
            } else
                if (repeatType.equals("hour")) {
                    later.set(Calendar.DAY_OF_YEAR, startTime.get(Calendar.DAY_OF_YEAR));
                    while (later.getTimeInMillis()<=now.getTimeInMillis()) {
                        later.add(Calendar.HOUR_OF_DAY, repeatStep);
                    }
                } else
                    if (repeatType.equals("day")) {
                        while (later.getTimeInMillis()<=now.getTimeInMillis()) {
                            later.add(Calendar.DAY_OF_YEAR,repeatStep);
                        }
                    } else
                        if (repeatType.equals("month")) {
                            while (later.getTimeInMillis()<=now.getTimeInMillis()) {
                                // Calendar.add pins the day to the last day of a shorter month,
                                // and that pinned day carries on: from 31 January with step 1 the
                                // candidates go 28 February, 28 March. With lastDayInMonth the day
                                // is snapped to the month's real maximum after each step, giving
                                // 28 or 29 February, then 31 March.
                                later.add(Calendar.MONTH, repeatStep);
                                int lastDay = later.getActualMaximum(Calendar.DAY_OF_MONTH);
                                if (lastDayInMonth) later.set(Calendar.DAY_OF_MONTH,lastDay);
                            }
                        } else
                            if (repeatType.equals("year")) {
                                while (later.getTimeInMillis()<=now.getTimeInMillis()) {
                                    // A 29 February start is pinned to 28 February in common years
                                    // by Calendar.add and keeps day 28 from then on.
                                    later.add(Calendar.YEAR, repeatStep);
                                }
                            } else
                                if (repeatType.equals("week")) {
                                    int monday=0, tuesday=0, wednesday=0, thursday=0, friday=0, saturday=0, sunday=0;
                                    // Each digit is parsed on its own, so any non-digit character
                                    // throws NumberFormatException.
                                    monday = Integer.parseInt(details.substring(0, 1));;
                                    tuesday = Integer.parseInt(details.substring(1, 2));
                                    wednesday = Integer.parseInt(details.substring(2, 3));
                                    thursday = Integer.parseInt(details.substring(3, 4));
                                    friday = Integer.parseInt(details.substring(4, 5));
                                    saturday = Integer.parseInt(details.substring(5, 6));
                                    sunday = Integer.parseInt(details.substring(6, 7));
                                    // The week search starts from today at the start's hour and
                                    // minute; seconds and milliseconds stay those of now, and the
                                    // start date itself is not used.
                                    later.setTimeInMillis(now.getTimeInMillis());
                                    later.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
                                    later.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
                                    later.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));
                                    // No flagged day means no run: the candidate becomes epoch 0,
                                    // which the final check leaves as a trigger of 0.
                                    if (details.equals("0000000")) {
                                        later.setTimeInMillis(0);
                                    } else
                                        if (details.equals("")) {
                                            later.setTimeInMillis(0);
                                        } else {
                                            int dayC = now.get(Calendar.DAY_OF_WEEK);
                                            // Setting DAY_OF_WEEK stays inside the current
                                            // calendar week, which starts on Monday as the flags
                                            // do. Each later line moves to the next flagged
                                            // day only while the candidate is still not after now,
                                            // so the first flagged day ahead of now wins, checked
                                            // in Monday-to-Sunday order. An unflagged Monday still
                                            // ahead of now starts repeatStep weeks back instead, so
                                            // the jump below comes back to this week's first flagged day.
                                            later.setFirstDayOfWeek(Calendar.MONDAY);
                                            // Example with flags 0010100 (Wednesday and Friday),
                                            // start 09:00, step 1 and now Thursday 10:00: Monday
                                            // 09:00 has passed, Wednesday 09:00 has passed, Friday
                                            // 09:00 is ahead, so Friday wins and the Saturday and
                                            // Sunday lines are skipped.
                                            later.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                            if (later.getTimeInMillis()>timeNow && monday==0) later.add(Calendar.DAY_OF_YEAR, -7*repeatStep);
                                            if (later.getTimeInMillis()<=timeNow && monday==1) later.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                            if (later.getTimeInMillis()<=timeNow && tuesday==1) later.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                                            if (later.getTimeInMillis()<=timeNow && wednesday==1) later.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                                            if (later.getTimeInMillis()<=timeNow && thursday==1) later.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                                            if (later.getTimeInMillis()<=timeNow && friday==1) later.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                                            if (later.getTimeInMillis()<=timeNow && saturday==1) later.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                                            if (later.getTimeInMillis()<=timeNow && sunday==1) later.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                                            // Every flagged day of this week has passed, so the
                                            // search jumps repeatStep weeks ahead and takes the
                                            // first flagged day of that week. With the flags
                                            // above, step 1 and now Saturday 10:00, Friday 09:00
                                            // moves to the next Friday and then back to that
                                            // week's Wednesday.
                                            if (later.getTimeInMillis()<=timeNow) {
                                                later.add(Calendar.DAY_OF_YEAR, repeatStep*7);
                                                if (monday==1) { later.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                                } else if (tuesday==1) { later.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                                                } else if (wednesday==1) { later.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                                                } else if (thursday==1) { later.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                                                } else if (friday==1) { later.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                                                } else if (saturday==1) { later.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                                                } else if (sunday==1) { later.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                                                }
                                            }
                                        }
                                }
        // A result before now, such as a past "once" reminder or a week reminder with no flagged
        // days, becomes 0, and scheduleAlarm skips any trigger of 0 or
        // less.
        if (later.getTimeInMillis()<now.getTimeInMillis()) later.setTimeInMillis(0);
        nextTrigger = later.getTimeInMillis();
        return nextTrigger;
    }

    // ===== Delete current reminder from DB and cancel alarm

    public boolean deleteReminder(Context context) {
        // The alarm is cancelled for any non-zero id, even when no row was deleted; the result is
        // true only when at least one row went away, and an id of 0 returns false without touching
        // the database.
        SQLiteDatabase appDb = AppCore.appState.openDatabase();
        int deletedCount = 0;
        if (reminderId != 0) {
            deletedCount = appDb.delete("MyReminders", "_ID=?", new String[]{String.valueOf(reminderId)});
            cancelAlarm(context, reminderId);
        }
        if (deletedCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    // ===== Get week days section

	public String getWeekDaysText() {
		// For types other than week, the raw repeatDetails is returned, with a trailing space when
		// it is not empty. For a week reminder the flags become day names joined by '/', such as
		// the Monday and Wednesday names for 1010000, followed by a space before the time that
		// createPanelView appends.
		String repeatingExtra = repeatDetails;
		if (repeatType.equals("week")) {
			int monday=0, tuesday=0, wednesday=0, thursday=0, friday=0, saturday=0, sunday=0;
    		monday = Integer.parseInt(repeatingExtra.substring(0, 1));;
    		tuesday = Integer.parseInt(repeatingExtra.substring(1, 2));
    		wednesday = Integer.parseInt(repeatingExtra.substring(2, 3));
    		thursday = Integer.parseInt(repeatingExtra.substring(3, 4));
    		friday = Integer.parseInt(repeatingExtra.substring(4, 5));
    		saturday = Integer.parseInt(repeatingExtra.substring(5, 6));
    		sunday = Integer.parseInt(repeatingExtra.substring(6, 7));
			// The Monday flag decides whether the digit string is cleared: when Monday is off the
			// text starts empty, so the digits never reach the output.
			if (monday==1) repeatingExtra = appendPart("", AppCore.getString(R.string.week_first_day), "/");
			else repeatingExtra = "";
			if (tuesday==1) repeatingExtra = appendPart(repeatingExtra, AppCore.getString(R.string.week_2_day), "/");
			if (wednesday==1) repeatingExtra = appendPart(repeatingExtra, AppCore.getString(R.string.week_3_day), "/");
			if (thursday==1) repeatingExtra = appendPart(repeatingExtra, AppCore.getString(R.string.week_4_day), "/");
			if (friday==1) repeatingExtra = appendPart(repeatingExtra, AppCore.getString(R.string.week_5_day), "/");
			if (saturday==1) repeatingExtra = appendPart(repeatingExtra, AppCore.getString(R.string.week_6_day), "/");
			if (sunday==1) repeatingExtra = appendPart(repeatingExtra, AppCore.getString(R.string.week_7_day), "/");
		}
		// With all seven flags off the text stays empty and gets no trailing space.
		if (repeatingExtra != null && !repeatingExtra.equals("")) repeatingExtra = repeatingExtra + " ";
		return repeatingExtra;
	}

    // ===== Cancel alarm for current reminder

	public void cancelAlarm(Context context, int reminderId) {
		// Only the receiver class and the request code, the reminderId argument, decide which
		// alarm is cancelled; AlarmManager compares intents with filterEquals, which ignores
		// extras, so these extras need not match those set in scheduleAlarm.
		Intent receiverIntent = new Intent(context, AlarmReceiver.class);
		receiverIntent.putExtra("NoteID", noteId);
		receiverIntent.putExtra("id", this.reminderId);
		// FLAG_CANCEL_CURRENT drops any live PendingIntent for this request code first;
		// FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
		PendingIntent sender = PendingIntent.getBroadcast(context, reminderId, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
		am.cancel(sender);
	}

    // ===== Enable boot receiver

    public static void enableBootReceiver(Context context) {
        // Enables the AlarmReceiverBoot component at runtime so it can receive broadcasts;
        // DONT_KILL_APP keeps the running process from being stopped by the change.
        ComponentName receiver = new ComponentName(context, AlarmReceiverBoot.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    // ===== Delete reminders whose notes no longer exist

    public static void cancelOrphanedReminders(Context context) {
        SQLiteDatabase appDb = AppCore.appState.openDatabase();
        if (appDb != null) {
            // Only rows of ReminderType 0 are checked; rows of other types stay even when their
            // id_note has no matching note.
            String sqlQuery = " SELECT _ID, id_note FROM MyReminders WHERE ReminderType=0 and id_note not in (select _ID from MyNotes) ";
            Cursor resultCursor = appDb.rawQuery(sqlQuery, null);
            resultCursor.moveToFirst();
            while (resultCursor.isAfterLast() == false) {
                // Each row is fully loaded through the constructor and then given the cursor's
                // id_note; deleteReminder cancels the alarm again, so an alarm is cancelled even
                // when the row reads as disabled.
                Reminder rem = new Reminder(resultCursor.getInt(0));
                rem.noteId = resultCursor.getInt(1);
                if (rem.enabled) rem.cancelAlarm(context, rem.reminderId);
                rem.deleteReminder(context);
                resultCursor.moveToNext();
            }
            try { resultCursor.close();  } catch(Exception e3) {}
        }
    }

    // ===== Disable reminders of notes in trash

    public static void disableTrashedReminders(Context context) {
        SQLiteDatabase appDb = AppCore.appState.openDatabase();
        if (appDb != null) {
            // The recursive query gives each note a path of its ancestors from a root whose
            // id_parent is 0 or -1: a note 7 under note 5, which sits directly in -1, gets the
            // path \-1\5\, and note 5 gets \-1\. The LIKE pattern keeps every path that begins
            // with -1, so reminders anywhere in the trash subtree are selected. Backslash is an
            // ordinary character in SQLite strings and in LIKE without ESCAPE.
            String uquery =
                    "with recursive Q  (id_note,id_parent,path)\n" +
                    "as  \n" +
                    "(   select _ID, id_parent, '\\' || id_parent || '\\' as path from MyNotes where id_parent=0 or id_parent=-1\n" +
                    "    union all\n" +
                    "    select N._ID, N.id_parent, Q.path || Q.id_note || '\\' as path from Q, MyNotes as N where N.id_parent=Q.id_note \n" +
                    ")\n" +
                    "select _ID, id_note from MyReminders where id_note in (select id_note from Q where Q.path like '\\-1\\%') and enabled='true'";
            Cursor resultCursor = appDb.rawQuery(uquery, null);
            resultCursor.moveToFirst();
            while (resultCursor.isAfterLast() == false) {
                // These objects only cancel alarms; setting enabled here is not saved, and the
                // statements below write the flag.
                Reminder rem = new Reminder(resultCursor.getInt(0));
                rem.noteId = resultCursor.getInt(1);
                rem.enabled = false;
                rem.cancelAlarm(context, rem.reminderId);
                resultCursor.moveToNext();
            }
            try { resultCursor.close();  } catch(Exception e3) {}

            String sqlQuery = " Update MyReminders set enabled=0 WHERE id_note in (select _ID from MyNotes where id_parent=-1)  and enabled=1 ";
            appDb.execSQL(sqlQuery);
            // Writes 'false' as text, the form saveToDatabase uses, for every enabled reminder
            // found by the same recursive query.
            uquery =
                    "with recursive Q  (id_note,id_parent,path)\n" +
                            "as  \n" +
                            "(   select _ID, id_parent, '\\' || id_parent || '\\' as path from MyNotes where id_parent=0 or id_parent=-1\n" +
                            "    union all\n" +
                            "    select N._ID, N.id_parent, Q.path || Q.id_note || '\\' as path from Q, MyNotes as N where N.id_parent=Q.id_note \n" +
                            ")\n" +
                            "update MyReminders set enabled='false' where id_note in (select id_note from Q where Q.path like '\\-1\\%') and enabled='true'";
            appDb.execSQL(uquery);
        }
    }

    // ===== Open reminder dialog

    public static void openReminder(BaseActivity context, int fIlter, int reminderId, int noteId) {
        // Opens the editor with no preset reminder name.
        startReminderActivity(context, fIlter, reminderId, noteId, "");
    }

    // ===== Start reminder activity

    public static void startReminderActivity(BaseActivity context, int fFilter, int reminderId, int noteId, String reminderName) {
        // fFilter travels as the reminderType extra, and the result comes back under request code
        // 121 through the activity's routed call.
        Intent rIntent = new Intent(context, ActivityReminder.class);
        rIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        rIntent.putExtra("reminderType",fFilter);
        rIntent.putExtra("id_reminder",reminderId);
        rIntent.putExtra("id_note",noteId);
        rIntent.putExtra("reminderName",reminderName);
        context.startActivityForResultRouted(rIntent, 121, context);
    }

    // ===== Reset active alarms for all reminders

    public static void rescheduleAll(Context context) {
        // AppCore is initialized from the given context before AppCore.appState is used for the
        // database.
        AppCore.initialize(context);
        String sqlQuery = "";
        Cursor resultCursor  = null;
        try {
            SQLiteDatabase appDb = AppCore.appState.openDatabase();
            if (appDb != null) {
                // Only rows whose Enabled text is 'true' are read; ReminderData is not selected,
                // so the packed volume and flags are not loaded, and scheduleAlarm does not use
                // them.
                sqlQuery = " SELECT _ID, id_note, Enabled, RepeatType, RepeatStep, RepeatDetails, StartTime, LastDayInMonth, ReminderType, ReminderName FROM MyReminders WHERE enabled='true' ";
                resultCursor = appDb.rawQuery(sqlQuery, null);
                // One object is reused for every row: resetDefaults restores the schedule
                // defaults, and each field scheduleAlarm reads is then set from the row.
                Reminder reminder = new Reminder();
                resultCursor.moveToFirst();
                while (resultCursor.isAfterLast() == false) {
                    reminder.resetDefaults();
                    reminder.reminderId = resultCursor.getInt(0);
                    reminder.noteId = resultCursor.getInt(1);
                    reminder.enabled = Boolean.valueOf(resultCursor.getString(2));
                    reminder.repeatType = resultCursor.getString(3);
                    reminder.repeatStep = resultCursor.getInt(4);
                    reminder.repeatDetails = resultCursor.getString(5);
                    if (reminder.repeatType.equals("week") && reminder.repeatDetails.length()!=7) reminder.repeatDetails = "0000000";
                    reminder.startTime.setTimeInMillis(Long.valueOf(resultCursor.getString(6)));
                    reminder.lastDayInMonth = Boolean.valueOf(resultCursor.getString(7));
                    reminder.reminderType = resultCursor.getInt(8);
                    reminder.reminderName = resultCursor.getString(9);
                    reminder.scheduleAlarm(context);
                    resultCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Any failure, such as a StartTime that is not a number, ends the loop, so the rows
            // after it get no alarm on this run.
            AppCore.appState.logError("Error in module [initReminders]!");
            return;
        }
        try { resultCursor.close();  } catch(Exception e3) {}
    }

    // ===== Set up alarm for current reminder

    public void scheduleAlarm(Context context) {
        // Reminders with an id of 0 or less never get an alarm, since the id is the request code.
        if (reminderId > 0) {
            triggerTime = computeNextTrigger();
            if (triggerTime<=0) return; // Если не требует исполнения - пропускаем

            try {
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.putExtra("NoteID", noteId);
                intent.putExtra("id_reminder",reminderId);
                intent.putExtra("reminderName",reminderName);
                intent.putExtra("reminderType",reminderType);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Uses the same request code and receiver class as cancelAlarm, so both reach the
                // same alarm; the cancel below clears any earlier alarm for this reminder before
                // the new time is set.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminderId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.cancel(pendingIntent);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Fires at the exact time, even in Doze. Without the exact-alarm permission an
                    // inexact alarm is set instead.
                    if (am.canScheduleExactAlarms()) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                    } else {
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                    }
                } else {
                    // Before Android 12 exact alarms need no runtime permission check.
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                }
            } catch (Exception e) {
                // Errors such as a SecurityException from AlarmManager are logged, and the
                // reminder is left with no alarm.
                AppCore.appState.logError("Error in module [scheduleAlarm]!");
            }
        }
    }

    /**
     * Positions match the entries of R.array.types_of_repeating as getRepeatTypeName indexes them;
     * unknown codes, the empty string included, fall back to 0, the one-time position.
     */
    public int getRepeatTypeIndex(String repeatTypeCode) {
    	if ("once".equals(repeatTypeCode)) { return 0; }
    	else if ("min".equals(repeatTypeCode)) { return 1; }
    	else if ("hour".equals(repeatTypeCode)) { return 2; }
    	else if ("day".equals(repeatTypeCode)) { return 3; }
    	else if ("week".equals(repeatTypeCode)) { return 4; }
    	else if ("month".equals(repeatTypeCode)) { return 5; }
    	else if ("year".equals(repeatTypeCode)) { return 6; }
    	else return 0;
    }

    /**
     * Indexes the resource array in the same code order as getRepeatTypeIndex, so the array needs
     * at least seven entries; unknown codes give empty text instead of the first entry.
     */
    public String getRepeatTypeName(String repeatTypeCode) {
        String[] repeatingTypes = AppCore.appState.appContext.getResources().getStringArray(R.array.types_of_repeating);
        if ("once".equals(repeatTypeCode)) { return repeatingTypes[0]; }
        else if ("min".equals(repeatTypeCode)) { return repeatingTypes[1]; }
        else if ("hour".equals(repeatTypeCode)) { return repeatingTypes[2]; }
        else if ("day".equals(repeatTypeCode)) { return repeatingTypes[3]; }
        else if ("week".equals(repeatTypeCode)) { return repeatingTypes[4]; }
        else if ("month".equals(repeatTypeCode)) { return repeatingTypes[5]; }
        else if ("year".equals(repeatTypeCode)) { return repeatingTypes[6]; }
        else return "";
    }

    // ===== Append part string with separator

	public String appendPart(String targetString, String addedValue, String devider) {
		// appendPart("Mon", "Wed", "/") gives "Mon/Wed", and an empty target gives just the added
		// value; a null target gets no separator and is concatenated as the text null.
		if (targetString != null && !targetString.equals("")) targetString = targetString + devider;
		targetString = targetString + addedValue;
		return targetString;
	}

    // ===== Create view from current reminder

	@SuppressLint("InflateParams")
	public MyPanel createPanelView(final Context context, boolean switchVisible) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent view, which the SuppressLint annotation covers.
		MyPanel rowView = (MyPanel) inflater.inflate(R.layout.eliment_reminder, null);
		rowView.setTag(this.reminderId);

		// The switch works on a fresh copy loaded from the database, so a toggle saves and
		// schedules the stored reminder, while the text below is built from this object's own
		// fields.
		final Reminder reminder = new Reminder(this.reminderId);

		final ImageView enableSwitch = (ImageView) rowView.findViewById(R.id.reminderIsEnabled);
		if (switchVisible) {
			if (reminder.enabled) {
                // The casts need a BaseActivity; any other Context throws ClassCastException here
                // and in the click handler.
                enableSwitch.setColorFilter(ThemeManager.resolveAttrData((BaseActivity) context, R.attr.healthy_background));
			} else {
                enableSwitch.setColorFilter(ThemeManager.resolveAttrData((BaseActivity) context, R.attr.wasted_background));
			}
			enableSwitch.setVisibility(View.VISIBLE);
		} else {
			enableSwitch.setVisibility(View.GONE);
		}
		enableSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flips the copy, writes Enabled and schedules or cancels through updateEnabled,
				// then recolours the switch.
				reminder.enabled = !reminder.enabled;
				reminder.updateEnabled(context);
				if (reminder.enabled) {
                    enableSwitch.setColorFilter(ThemeManager.resolveAttrData((BaseActivity) context, R.attr.healthy_background));
				} else {
                    enableSwitch.setColorFilter(ThemeManager.resolveAttrData((BaseActivity) context, R.attr.wasted_background));
				}
			}
		});
		TextView textW = (TextView) rowView.findViewById(R.id.reminderName);
		textW.setTextColor(ThemeManager.resolveAttrData((BaseActivity) context, R.attr.default_text_color));
		// Full date and time is the text for one-time reminders and any unlisted type; each repeat
		// type below replaces it with only the parts that repeat.
		String dtText = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(this.startTime.getTimeInMillis());
		if (this.repeatType.equals("min")) {
			dtText = "";
		} else
			if (this.repeatType.equals("hour")) {
				dtText = AppCore.getString(R.string.at_date) + " " + new SimpleDateFormat("HH:mm").format(this.startTime.getTimeInMillis());
			} else
				if (this.repeatType.equals("day")) {
					dtText = new SimpleDateFormat("HH:mm").format(this.startTime.getTimeInMillis());
				} else
					if (this.repeatType.equals("week")) {
						dtText = getWeekDaysText() + new SimpleDateFormat("HH:mm").format(this.startTime.getTimeInMillis());
					} else
						if (this.repeatType.equals("month")) {
							dtText = AppCore.getString(R.string.at_date)  + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(this.startTime.getTimeInMillis());
							// With lastDayInMonth the date is dropped, since the day changes every
							// month, and only the time is shown between the two last-day texts.
							if (this.lastDayInMonth) dtText = AppCore.getString(R.string.lastDayInMonth) + " " + new SimpleDateFormat("HH:mm").format(this.startTime.getTimeInMillis()) + " " + AppCore.getString(R.string.last_day_in_month_short);
						} else
							if (this.repeatType.equals("year")) {
								dtText = AppCore.getString(R.string.at_date)  + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(this.startTime.getTimeInMillis());
							} 
		String typeDescription = getRepeatTypeName(this.repeatType);
		if (!"".equals(typeDescription)) { typeDescription = typeDescription + " "; }
        String strRepeatStep = String.valueOf(this.repeatStep);
		// Repeating types get the each text and the step as a prefix: a week reminder with step 2,
		// flags 1010000 and start 09:30 reads as each, 2, the week type name, the Monday/Wednesday
		// names, then 09:30. One-time reminders (index 0) get no prefix.
		String fullDependText = ((this.getRepeatTypeIndex(this.repeatType)>0 ? AppCore.getString(R.string.each) + " " + strRepeatStep + " " : "")) + typeDescription + dtText;
		textW.setText(fullDependText);
		
		return rowView;
	}

    // ===== Update enabled flag

    public void updateEnabled(Context context) {
        // Only the Enabled column is written; an id of 0 means the reminder was never saved, so
        // nothing happens. Enabling recomputes the trigger through scheduleAlarm, which sets no
        // alarm when the next time is 0.
        if (reminderId != 0) {
            ContentValues values = new ContentValues();
            values.put("Enabled", Boolean.toString(enabled));
            SQLiteDatabase appDb = AppCore.appState.openDatabase();
            appDb.update("MyReminders", values,"_ID=?", new String[] { String.valueOf(reminderId) });
            if (enabled) {
                scheduleAlarm(context);
            } else {
                cancelAlarm(context, reminderId);
            }
        }
    }
}
