/*
 * Robolectric tests that drive the tasks list, the reminder editor, alarms, notifications, the
 * boot receiver and the persistent notification, and check results on screen, in AlarmManager, in
 * the notification manager and in the database. tasks() walks the launch path and stores the tasks
 * screen in a field. add() and addForNote() reach the editor through open(), which can tag its
 * window with the launching intent. finish() then taps a button and, when that tag is set, feeds
 * the editor's result back to the tasks screen, so the list reloads as it would on a device.
 * Database state is read back through column(), which returns raw text such as "true" or "once".
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.LANDERA.vipnotes.tasks.ActivityReminder;
import com.LANDERA.vipnotes.tasks.AlarmReceiverBoot;
import com.LANDERA.vipnotes.tasks.NotificationHelper;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The tasks list, the reminder screen, the alarms, the boot receiver, the persistent notification. */
public class RemindersTest extends AppTest {

    /**
     * The tasks screen set by tasks(). open() and finish() route editor results to it only while
     * it is non-null; rows() and tab() read its views.
     */
    private ActivityTasks tasks;

    /**
     * Each step starts the next screen from the intent the previous one started: splash, then
     * main, then the tasks menu item, then the tasks screen. The order cannot be changed, because
     * every nextStarted() call takes the next started intent in turn.
     */
    private ActivityTasks tasks() {
        start(ActivitySplash.class);
        // A dialog may or may not be up when the splash starts; accepting it when present lets the
        // launch go on.
        if (dialog() != null) press(DialogInterface.BUTTON_POSITIVE);
        MainActivity main = start(MainActivity.class, nextStarted());
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_tasks));
        return tasks = start(ActivityTasks.class, nextStarted());
    }

    /** FAB -> add menu entry -> the reminder screen it starts (its intent is kept as the tag). */
    private ActivityReminder add(int entry) {
        // The entry is a position in the add dialog's list. Position 0 gives a plain reminder and
        // position 1 a backup task, as the backup test's title and panel checks show.
        tap(tasks, R.id.fab);
        dialog().getListView().performItemClick(null, entry, 0);
        // Idling lets the click start its activity before nextStarted() reads it.
        idle();
        return open(nextStarted());
    }

    /** Opens the reminder screen; when the tasks screen started it, its result goes back there. */
    private ActivityReminder open(Intent intent) {
        ActivityReminder rem = start(ActivityReminder.class, intent);
        // The tag keeps the launching intent so finish() can pass it back as the request. Only
        // intents with a reminderType of 0 or more are tagged. addForNote() sets no reminderType,
        // so getIntExtra returns -1 and its result never reaches the list; those tests call
        // pullToRefresh() instead.
        if (tasks != null && intent.getIntExtra("reminderType", -1) >= 0) rem.getWindow().getDecorView().setTag(intent);
        // Every open consumes this prompt intent, so a later nextStarted() sees whatever the
        // editor starts after it.
        Intent prompt = nextStarted(); // the battery-optimisation exemption prompt, every time
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        return rem;
    }

    /** Presses a button of the reminder screen and hands its result to the tasks screen. */
    private void finish(ActivityReminder rem, int button) {
        // Tapping asserts that the button is shown, and the editor must be finishing afterwards.
        tap(rem, button);
        assertTrue(rem.isFinishing());
        // Only a tagged editor delivers its result code, with no data, to the tasks screen. Idling
        // then lets the list reload before the rows are read.
        if (rem.getWindow().getDecorView().getTag() != null) {
            shadowOf(tasks).receiveResult((Intent) rem.getWindow().getDecorView().getTag(), shadowOf(rem).getResultCode(), null);
            idle();
        }
    }

    /** A user's tap: only on a view that is shown. */
    private static void tap(Activity a, int id) {
        // The failure message names the view, for example "fab is not shown". Where a view may be
        // hidden on purpose, the tests call click() directly to skip this check.
        assertTrue(a.getResources().getResourceEntryName(id) + " is not shown", a.findViewById(id).isShown());
        click(a, id);
    }

    /**
     * Setting the text runs the field's listeners, which is how the step limit test sees its
     * clamped value.
     */
    private static void type(Activity a, int id, String text) {
        assertTrue(a.findViewById(id).isShown());
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Works for an EditText as well, since it is a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void period(ActivityReminder rem, String value) {
        // A value such as "week" is looked up in the values array, and its index selects the
        // spinner entry. A value that is not in the array gives index -1.
        String[] values = rem.getResources().getStringArray(R.array.remindertypevalues);
        ((Spinner) rem.findViewById(R.id.spinner1)).setSelection(java.util.Arrays.asList(values).indexOf(value));
        // The selection listener runs on idle and shows or hides the period panels.
        idle();
    }

    private static void pickTime(Activity a, int hour, int minute) {
        // Tapping the time text opens the picker, which is then the latest dialog. Its positive
        // button applies the time as a user would.
        tap(a, R.id.textViewTime);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickDate(Activity a, Calendar c) {
        tap(a, R.id.textViewDate);
        // Calendar.MONTH is 0-based, which is the same convention DatePickerDialog uses, so no
        // conversion is needed.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The rows of the tasks list as the user sees them. */
    private List<View> rows() {
        ListView list = tasks.findViewById(R.id.listView);
        // A ListView only creates child views during layout. Measuring and laying it out at
        // 1080x2000 gives the visible rows, which is enough for the few rows these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * The tests show that tab 0 lists plain reminders and tab 1 lists backup tasks.
     */
    private void tab(int index) {
        TabLayout tabs = tasks.findViewById(R.id.tabLayout);
        tabs.selectTab(tabs.getTabAt(index));
        idle();
    }

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout layout = tasks.findViewById(R.id.refreshLayout);
        // The refresh listener is read from the private field by reflection and called directly,
        // standing in for a swipe gesture. getDeclaredField throws if the field is not there.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(notificationManager());
    }

    /**
     * Fails unless exactly one alarm is scheduled, so each caller also checks that count.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        List<ShadowAlarmManager.ScheduledAlarm> all = alarms().getScheduledAlarms();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The system fires the alarm: it is taken off and its PendingIntent is sent to the receiver. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The fired alarm leaves the scheduled list, so a re-armed reminder appears as a new
        // entry.
        alarms().fireAlarm(alarm);
        idle();
    }

    private static String column(String sql) {
        // Returns the first column of the first row as text, or null when the query returns no
        // rows. The cursor is closed in both cases.
        Cursor c = AppCore.appState.openDatabase().rawQuery(sql, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private static int addNote(String name) {
        android.database.sqlite.SQLiteDatabase db = AppCore.appState.openDatabase();
        // Inserts a note of type 0 with parent 0. The new id is read back as the highest _ID,
        // which holds as long as no row has a larger id.
        db.execSQL("insert into MyNotes (NoteName, NoteType, id_parent) values (?, 0, 0)", new Object[]{name});
        return Integer.parseInt(column("select max(_ID) from MyNotes"));
    }

    /** The reminder screen as the note editor opens it for a new reminder of its note. */
    private ActivityReminder addForNote(int noteId, String name) {
        // An id_reminder of 0 asks for a new reminder. No reminderType is set, so open() leaves
        // the window untagged.
        Intent intent = new Intent(app(), ActivityReminder.class);
        intent.putExtra("id_reminder", 0);
        intent.putExtra("id_note", noteId);
        intent.putExtra("reminderName", name);
        return open(intent);
    }

    private static long next(int hour, int minute) {
        // Today at hour:minute, keeping the current seconds. If that is not strictly in the future
        // it moves a day on. For example, at 08:00, next(7, 30) gives tomorrow's 07:30. The result
        // is in whole minutes, which drops the seconds for comparison.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis() / 60000;
    }

    /**
     * Add, edit and switch off a plain reminder, then leave an edit with Back.
     */
    @Test
    public void addAReminderFromTheTasksListThenOpenItToEditAndTurnItOff() throws Exception {
        tasks();
        // The list starts empty.
        assertEquals(0, rows().size());
        ActivityReminder rem = add(0);
        // A new plain reminder shows the first type label and keeps the backup panel hidden.
        assertEquals(rem.getResources().getStringArray(R.array.reminderTypes)[0], text(rem, R.id.textViewReminderType));
        assertEquals(View.GONE, rem.findViewById(R.id.panelBackup).getVisibility());
        type(rem, R.id.editTextTitle, "Water the plants");
        pickTime(rem, 7, 30);
        // The time is shown zero-padded as HH:mm.
        assertEquals("07:30", text(rem, R.id.textViewTime));
        finish(rem, R.id.buttonApply);

        List<View> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("Water the plants", ((TextView) rows.get(0).findViewById(R.id.taskName)).getText().toString());
        // The one alarm is due at the next 07:30, compared in minutes.
        assertEquals(next(7, 30), alarm().triggerAtTime / 60000);
        // The plain reminder is not listed on tab 1.
        tab(1);
        assertEquals(0, rows().size());
        tab(0);

        ListView list = tasks.findViewById(R.id.listView);
        rows = rows();
        // Clicking the row starts the editor for that reminder.
        list.performItemClick(rows.get(0), 0, 0);
        Intent edit = nextStarted();
        assertEquals(ActivityReminder.class.getName(), edit.getComponent().getClassName());
        rem = open(edit);
        assertEquals("Water the plants", text(rem, R.id.editTextTitle));
        // The check box starts ticked for this reminder, so one tap switches it off.
        tap(rem, R.id.checkBoxEnabled);
        finish(rem, R.id.buttonApply);
        // Switched off, the reminder is stored as "false", its alarm is gone, and the row's time
        // reads "-".
        assertEquals("false", column("select Enabled from MyReminders"));
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals("-", ((TextView) rows().get(0).findViewById(R.id.taskTime)).getText().toString());

        // Back leaves without saving.
        list.performItemClick(rows().get(0), 0, 0);
        rem = open(nextStarted());
        type(rem, R.id.editTextTitle, "Changed");
        // Back finishes the editor with RESULT_CANCELED, and the stored name keeps its saved
        // value.
        rem.onBackPressed();
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rem).getResultCode());
        assertEquals("Water the plants", column("select ReminderName from MyReminders"));
    }

    /**
     * Parses text such as "05.03.2024 00:00 Tue". The day name is parsed in the default locale,
     * and text like "-" throws ParseException.
     */
    private static Calendar shownNext(ActivityReminder rem) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("dd.MM.yyyy HH:mm E").parse(text(rem, R.id.textViewTriggerTime)));
        return c;
    }

    /**
     * Next trigger times computed for each repeat period.
     */
    @Test
    public void repeatPeriodsWithStepsAndTheLastDayOfMonthGiveTheNextTime() throws Exception {
        tasks();
        ActivityReminder rem = add(0);
        // Four days in the past, so the first few occurrences have already gone.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -4);
        // The current time in whole minutes, the unit used by every comparison below.
        long now = System.currentTimeMillis() / 60000;
        // minutes, hours, days: start + k * step, the first one ahead of now
        String[][] periods = {{"min", "45", "1"}, {"hour", "5", "60"}, {"day", "3", "1440"}};
        for (String[] p : periods) {
            period(rem, p[0]);
            assertEquals(View.VISIBLE, rem.findViewById(R.id.panel2).getVisibility());
            type(rem, R.id.editTextV, p[1]);
            pickDate(rem, start);
            pickTime(rem, 0, 0);
            long unit = Long.parseLong(p[2]), step = Long.parseLong(p[1]);
            long next = shownNext(rem).getTimeInMillis() / 60000;
            // The next time must be a whole number of steps after the start's midnight. For "day"
            // with step 3: 4 days ago plus 3 days is 1 day ago, which is past, so the next is plus
            // 6 days. That gives 6 units, and 6 % 3 = 0.
            assertEquals(p[0], 0, Math.round((next - midnight(start) / 60000) / (double) unit) % step);
            // The next time must not be before now, and at most one step plus 60 minutes after it.
            assertTrue(p[0], next >= now && next <= now + step * unit + 60);
        }
        // years: one year on from the start date
        period(rem, "year");
        type(rem, R.id.editTextV, "1");
        pickDate(rem, start);
        pickTime(rem, 0, 0);
        // The start is cloned so that adding the year leaves it unchanged for the later date
        // picks.
        Calendar year = (Calendar) start.clone();
        year.add(Calendar.YEAR, 1);
        // A yearly step of 1 from a date 4 days ago gives the same date next year at midnight.
        assertEquals(midnight(year) / 60000, shownNext(rem).getTimeInMillis() / 60000);
        // months on the last day
        period(rem, "month");
        assertEquals(View.VISIBLE, rem.findViewById(R.id.panelMonth).getVisibility());
        // The first day of last month, so only the last-day box moves the date to a month end.
        Calendar first = Calendar.getInstance();
        first.add(Calendar.MONTH, -1);
        first.set(Calendar.DAY_OF_MONTH, 1);
        pickDate(rem, first);
        pickTime(rem, 0, 0);
        tap(rem, R.id.checkBoxlastdayinmonth);
        Calendar month = shownNext(rem);
        // With the box ticked, the shown day is the last day of its month.
        assertEquals(month.getActualMaximum(Calendar.DAY_OF_MONTH), month.get(Calendar.DAY_OF_MONTH));
        // That day must be ahead of now and within 62 days.
        assertTrue(month.getTimeInMillis() / 60000 > now && month.getTimeInMillis() / 60000 < now + 62 * 1440);
        // once, in the past: nothing to arm
        period(rem, "once");
        // "once" has no step panel.
        assertEquals(View.GONE, rem.findViewById(R.id.panel2).getVisibility());
        pickDate(rem, start);
        // A single time that is already past shows "-", and saving it arms nothing.
        assertEquals("-", text(rem, R.id.textViewTriggerTime));
        finish(rem, R.id.buttonApply);
        assertEquals("once", column("select RepeatType from MyReminders"));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    private static long midnight(Calendar c) {
        // The same day at 00:00:00.000, in milliseconds.
        Calendar m = (Calendar) c.clone();
        m.set(Calendar.HOUR_OF_DAY, 0);
        m.set(Calendar.MINUTE, 0);
        m.set(Calendar.SECOND, 0);
        m.set(Calendar.MILLISECOND, 0);
        return m.getTimeInMillis();
    }

    /**
     * Weekday toggles on screen, in storage, in the list and in the alarm.
     */
    @Test
    public void weekdayTogglesAreTheDaysTheListShowsAndTheAlarmFiresOn() {
        tasks();
        ActivityReminder rem = add(0);
        period(rem, "week");
        assertEquals(View.VISIBLE, rem.findViewById(R.id.panelWeek).getVisibility());
        tap(rem, R.id.toggleMon);
        pickTime(rem, 0, 0);
        finish(rem, R.id.buttonApply);
        // The days are stored as seven 0/1 characters. Only Monday is ticked, and it is the first
        // character.
        assertEquals("1000000", column("select RepeatDetails from MyReminders"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm().triggerAtTime);
        // The alarm falls on a Monday.
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        String shown = ((TextView) rows().get(0).findViewById(R.id.reminderName)).getText().toString();
        // The list row names the ticked day with the week_first_day string.
        assertTrue(shown, shown.contains(app().getString(R.string.week_first_day)));
        // Reopened, the same toggle is on.
        ((ListView) tasks.findViewById(R.id.listView)).performItemClick(rows().get(0), 0, 0);
        rem = open(nextStarted());
        // Reopening restores the toggle states from storage.
        assertTrue(((android.widget.ToggleButton) rem.findViewById(R.id.toggleMon)).isChecked());
        assertFalse(((android.widget.ToggleButton) rem.findViewById(R.id.toggleSun)).isChecked());
    }

    @Test
    public void aWeeklyReminderWithNoDayTickedArmsNoAlarm() {
        // The time is two minutes ahead, so only the lack of a ticked day keeps the alarm from
        // being armed.
        tasks();
        ActivityReminder rem = add(0);
        period(rem, "week");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        pickTime(rem, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        finish(rem, R.id.buttonApply);
        // No day ticked is stored as seven zeros, and no alarm is scheduled.
        assertEquals("0000000", column("select RepeatDetails from MyReminders"));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aTooLongRepeatStepIsCutTo100000() {
        tasks();
        ActivityReminder rem = add(0);
        period(rem, "day");
        type(rem, R.id.editTextV, "99999999999");
        // Typing a longer step leaves "100000" in the field.
        assertEquals("100000", text(rem, R.id.editTextV));
    }

    @Test
    public void aWeeklyReminderFiresOnTheFirstTickedDayAfterNow() {
        // Today's time is still ahead, but today is not ticked, so the alarm must skip to the
        // ticked day.
        tasks();
        ActivityReminder rem = add(0);
        period(rem, "week");
        // Only the day after tomorrow is ticked, at a time just ahead of now.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 2);
        // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 indexes this
        // array. For a Wednesday, 4 - 1 = 3 picks toggleWed.
        int[] toggles = {R.id.toggleSun, R.id.toggleMon, R.id.toggleTue, R.id.toggleWed, R.id.toggleThu, R.id.toggleFri, R.id.toggleSat};
        tap(rem, toggles[day.get(Calendar.DAY_OF_WEEK) - 1]);
        pickTime(rem, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        finish(rem, R.id.buttonApply);
        Calendar fires = Calendar.getInstance();
        fires.setTimeInMillis(alarm().triggerAtTime);
        // The alarm falls on the ticked day, at the picked minute.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), fires.get(Calendar.DAY_OF_YEAR));
        assertEquals(at.get(Calendar.MINUTE), fires.get(Calendar.MINUTE));
    }

    @Test
    public void scheduledBackupTakesAFolderAndOptionsAndItsAlarmEnqueuesTheBackup() throws Exception {
        // The system creates the manifest's startup provider with the process; it starts WorkManager.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, app().getPackageName() + ".androidx-startup");
        // Registers the documents provider the folder picker's tree URI points to, with a backups
        // folder in its storage.
        DocumentsStandIn.install();
        DocumentsStandIn.storage("backups").mkdirs();
        // A tree URI for the backups folder under that provider's authority.
        Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, "primary:backups");
        tasks();
        // Add-menu entry 1 opens a backup task with its default title and the backup panel.
        ActivityReminder rem = add(1);
        assertEquals(app().getString(R.string.backup_task_name), text(rem, R.id.editTextTitle));
        assertEquals(View.VISIBLE, rem.findViewById(R.id.panelBackup).getVisibility());
        pickTime(rem, 3, 0);
        tap(rem, R.id.buttonPath);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Answers the folder picker with the tree URI, as the system picker would.
        shadowOf(rem).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // The folder label shows the path part of the tree URI.
        assertEquals(tree.getPath(), text(rem, R.id.textViewFolder));
        type(rem, R.id.editTextVolume, "5");
        tap(rem, R.id.checkBoxPersistent);
        finish(rem, R.id.buttonApply);
        // The task's settings are stored as one semicolon-joined string: the tree URI, the volume
        // 5, then three flags.
        assertEquals(tree + ";5;true;false;true", column("select ReminderData from MyReminders where ReminderType=1"));
        // After a backup task is saved, the list shows tab 1, which holds it.
        assertEquals(1, ((TabLayout) tasks.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertEquals(1, rows().size());
        tab(0);
        assertEquals(0, rows().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(next(3, 0), alarm.triggerAtTime / 60000);

        fire(alarm);
        // Firing the alarm enqueues one piece of work tagged "mytag".
        List<WorkInfo> work = WorkManager.getInstance(app()).getWorkInfosByTag("mytag").get();
        assertEquals(1, work.size());
        String id = work.get(0).getId().toString();
        // The WorkSpec is read on its own executor thread, and get() waits for it.
        WorkSpec spec = java.util.concurrent.Executors.newSingleThreadExecutor().submit(
                () -> WorkManagerImpl.getInstance(app()).getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
        assertEquals("com.LANDERA.vipnotes.action.BACKUP", spec.input.getString("action"));
        // The backup path is the document URI of the tree's own folder, built from the tree and
        // its document id.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:backups").toString(), spec.input.getString("backupPath"));
        // The task is the first reminder row, so its id is 1.
        assertEquals(1, spec.input.getInt("id_reminder", 0));
        // A daily task stays armed for its next time.
        assertEquals(next(3, 0), alarm().triggerAtTime / 60000);
        assertEquals("true", column("select Enabled from MyReminders"));
    }

    @Test
    public void aNoteReminderNotifiesOpensTheNoteAndTurnsOffOnceFired() throws Exception {
        tasks();
        int note = addNote("Dentist");
        ActivityReminder rem = addForNote(note, "Dentist");
        // For a new reminder the open-note button is hidden.
        assertEquals(View.GONE, rem.findViewById(R.id.buttonOpenNote).getVisibility());
        period(rem, "once");
        finish(rem, R.id.buttonApply);
        // The editor was opened from outside the list, so the list is refreshed by hand.
        pullToRefresh();
        assertEquals(1, rows().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        // The alarm's intent carries the note's id.
        assertEquals(note, shadowOf(alarm.operation).getSavedIntent().getIntExtra("NoteID", 0));

        fire(alarm);
        // The reminder is posted as notification 1 on the reminder channel.
        Notification n = notifications().getNotification(1);
        assertEquals("Dentist", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(NotificationHelper.reminderChannelId, n.getChannelId());
        // Tapping the notification opens the note editor on that note.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityNote.class.getName(), tap.getComponent().getClassName());
        assertEquals(note, tap.getIntExtra("NoteID", 0));
        ActivityNote editor = start(ActivityNote.class, tap);
        assertEquals("Dentist", text(editor, R.id.noteNameEdit));
        // A "once" reminder is switched off after it fires and leaves no alarm.
        assertEquals("false", column("select Enabled from MyReminders"));
        assertEquals(0, alarms().getScheduledAlarms().size());
        // A refresh shows the row's time as "-".
        pullToRefresh();
        assertEquals("-", ((TextView) rows().get(0).findViewById(R.id.taskTime)).getText().toString());
    }

    @Test
    public void aPlainReminderNotifiesOpensTheReminderAndStaysArmedForItsNextTime() {
        tasks();
        // Only the title is set, and the period is left as the editor starts it.
        ActivityReminder rem = add(0);
        type(rem, R.id.editTextTitle, "Stretch");
        finish(rem, R.id.buttonApply);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        fire(alarm);
        Notification n = notifications().getNotification(1);
        assertEquals("Stretch", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // sound on with no ringtone chosen: the default notification sound
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notificationManager().getNotificationChannel(NotificationHelper.reminderChannelId).getSound());
        // Tapping this notification opens the reminder itself, not a note.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityReminder.class.getName(), tap.getComponent().getClassName());
        rem = open(tap);
        assertEquals("Stretch", text(rem, R.id.editTextTitle));
        // The alarm scheduled after firing has the same trigger time as the fired one, and the
        // reminder stays enabled.
        assertEquals(alarm.triggerAtTime, alarm().triggerAtTime);
        assertEquals("true", column("select Enabled from MyReminders"));
    }

    @Test
    public void twoFiredRemindersEachKeepATapThatOpensTheirOwnReminder() {
        tasks();
        ActivityReminder rem = add(0);
        type(rem, R.id.editTextTitle, "Stretch");
        finish(rem, R.id.buttonApply);
        rem = add(0);
        type(rem, R.id.editTextTitle, "Water");
        finish(rem, R.id.buttonApply);
        // Firing removes each alarm from the scheduled list, so the loop walks a copy of it.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms().getScheduledAlarms())) fire(a);
        Notification first = notifications().getNotification(1);
        assertEquals("Stretch", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Firing the second reminder does not cancel the first one's tap intent, which still opens
        // its own reminder.
        assertFalse(shadowOf(first.contentIntent).isCanceled());
        assertEquals("Stretch", text(open(shadowOf(first.contentIntent).getSavedIntent()), R.id.editTextTitle));
    }

    @Test
    public void afterABootEveryEnabledReminderIsArmedAgain() throws Exception {
        tasks();
        // The first reminder is saved enabled and the second is saved switched off, which leaves
        // one alarm.
        ActivityReminder rem = add(0);
        finish(rem, R.id.buttonApply);
        long at = alarm().triggerAtTime;
        rem = add(0);
        tap(rem, R.id.checkBoxEnabled);
        finish(rem, R.id.buttonApply);
        assertEquals(1, alarms().getScheduledAlarms().size());

        // The device restarts: the alarms and the process are gone.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        // Alarms are cancelled first, so after the process ends nothing is scheduled.
        endProcess();
        assertEquals(0, alarms().getScheduledAlarms().size());
        // The start enabled the boot receiver (the manifest declares it off); the system delivers to it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), AlarmReceiverBoot.class)));
        // The boot broadcast is delivered straight to the receiver.
        new AlarmReceiverBoot().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The enabled reminder gets back its old trigger time and its id 1.
        assertEquals(at, alarm().triggerAtTime);
        assertEquals(1, shadowOf(alarm().operation).getSavedIntent().getIntExtra("id_reminder", 0));
    }

    @Test
    public void openTheNoteOfAReminderAndDeleteIt() throws Exception {
        tasks();
        int note = addNote("Dentist");
        // The editor is opened from outside the list, so the list is refreshed before the row is
        // clicked.
        finish(addForNote(note, "Dentist"), R.id.buttonApply);
        pullToRefresh();
        ((ListView) tasks.findViewById(R.id.listView)).performItemClick(rows().get(0), 0, 0);
        ActivityReminder rem = open(nextStarted());
        // The open-note button is shown for a saved note reminder and starts the note editor on
        // its note.
        tap(rem, R.id.buttonOpenNote);
        Intent noteIntent = nextStarted();
        assertEquals(ActivityNote.class.getName(), noteIntent.getComponent().getClassName());
        assertEquals(note, noteIntent.getIntExtra("NoteID", 0));
        // Opening the note leaves the alarm in place.
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Delete removes the row, the stored reminder and the alarm.
        finish(rem, R.id.buttonDelete);
        assertEquals(0, rows().size());
        assertEquals("0", column("select count(*) from MyReminders"));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void trashingTheNoteTurnsItsReminderOffAndCancelsItsAlarm() {
        tasks();
        // Another note is added before the reminder's note.
        addNote("Other");
        int note = addNote("Dentist");
        finish(addForNote(note, "Dentist"), R.id.buttonApply);
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Moving the note to the root switches its reminder off and cancels the alarm.
        AppCore.moveNoteToRoot(String.valueOf(note));
        assertEquals("false", column("select Enabled from MyReminders"));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void channelSettingsRingtoneAndSoundOptionsReachTheNotification() {
        tasks();
        ActivityReminder rem = add(0);
        // A plain reminder hides the error-channel button.
        assertEquals(View.GONE, rem.findViewById(R.id.buttonNotificationChannelError).getVisibility());
        tap(rem, R.id.buttonNotificationChannel);
        Intent channel = nextStarted();
        // The channel button opens the system settings for the reminder channel.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(NotificationHelper.reminderChannelId, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // The sound panel is shown below API 26 only (channels hold these settings since).
        click(rem, R.id.textViewSoundUri);
        Intent picker = nextStarted();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picked ringtone URI returned by the picker.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(rem).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        idle();
        // Both boxes are clicked once, turning them off, as the channel checks below show.
        click(rem, R.id.checkBoxVibration);
        click(rem, R.id.checkBoxLight);
        finish(rem, R.id.buttonApply);
        // The chosen ringtone is stored as soundUri.
        assertEquals(tone.toString(), column("select soundUri from MyReminders"));
        fire(alarm());
        // After firing, the reminder channel has the chosen sound, no vibration and no lights.
        android.app.NotificationChannel c = notificationManager().getNotificationChannel(NotificationHelper.reminderChannelId);
        assertEquals(tone, c.getSound());
        assertFalse(c.shouldVibrate());
        assertFalse(c.shouldShowLights());

        // A backup task has its own channels.
        rem = add(1);
        tap(rem, R.id.buttonNotificationChannel);
        assertEquals(NotificationHelper.backupChannelId, nextStarted().getStringExtra(Settings.EXTRA_CHANNEL_ID));
        tap(rem, R.id.buttonNotificationChannelError);
        assertEquals(NotificationHelper.backupErrorChannelId, nextStarted().getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void overTheFreeNoteLimitTasksCanBeNeitherAddedNorOpened() throws Exception {
        tasks();
        // One reminder is saved, then 11 notes are added and the process is restarted.
        finish(add(0), R.id.buttonApply);
        for (int i = 0; i < 11; i++) addNote("Note " + i);
        endProcess();
        tasks();
        while (nextStarted() != null) ;
        // The saved reminder is still listed after the restart.
        assertEquals(1, rows().size());
        // Choosing the add entry starts nothing.
        tap(tasks, R.id.fab);
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertNull(nextStarted());
        // AppState posts its toasts from a thread of their own.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A toast gives the reason, and clicking the existing row opens nothing either.
        assertEquals(app().getString(R.string.no_save_without_password), ShadowToast.getTextOfLatestToast());
        ((ListView) tasks.findViewById(R.id.listView)).performItemClick(rows().get(0), 0, 0);
        assertNull(nextStarted());
    }

    /** Opens the setting's section and taps its check box, then leaves saving. */
    private static void toggleSetting(Activity settings, String key, int label) {
        ((View) AppCore.featureFlags.findSetting(key).section.label.getParent()).performClick();
        // Clicks the label's parent to open the section, then looks up the check box by its label
        // text.
        CheckBox box = checkBox(settings.getWindow().getDecorView(), settings.getString(label));
        assertTrue(box.isShown());
        box.performClick();
        // Leaving raises a dialog, and its positive button saves the change.
        settings.onBackPressed();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static CheckBox checkBox(View root, String label) {
        // A depth-first search that returns the first check box whose text equals the label, or
        // null if none matches.
        if (root instanceof CheckBox && label.equals(((CheckBox) root).getText().toString())) return (CheckBox) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                CheckBox c = checkBox(((android.view.ViewGroup) root).getChildAt(i), label);
                if (c != null) return c;
            }
        return null;
    }

    @Test
    public void withShowNotifOnAPersistentNotificationOpensTheApp() throws Exception {
        tasks();
        // Turning the setting on posts notification 0 at once.
        toggleSetting(start(ActivitySettings.class), "ShowNotif", R.string.params_shownotif);
        Notification n = notifications().getNotification(0);
        assertEquals(app().getString(R.string.notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification is ongoing.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping it starts the main screen.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertNotNull(start(MainActivity.class, tap).findViewById(R.id.recyclerView));

        // The next start of the app posts it again; turned off, it goes.
        notificationManager().cancelAll();
        endProcess();
        tasks();
        assertNotNull(notifications().getNotification(0));
        // Toggling the setting again switches it off, and the notification is removed.
        toggleSetting(start(ActivitySettings.class), "ShowNotif", R.string.params_shownotif);
        assertNull(notifications().getNotification(0));
    }
}
