/*
 * Edits one reminder. setupViews builds a Reminder from the id_reminder and id_note extras, fills
 * the widgets, and attaches listeners that write edits back into that object. Each edit goes
 * through scheduleViewUpdate to updateViews, which redraws the start date and time and the next
 * trigger time computed by the Reminder. The folder picker and the ringtone picker return through
 * onRoutedResult, matched by request codes 10007 and RINGTONE_REQUEST. Apply copies the remaining
 * widget values into the reminder, saves it, and then schedules or cancels its alarm; Delete
 * cancels the alarm and deletes the reminder.
 */
package com.LANDERA.vipnotes.tasks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.LANDERA.vipnotes.ActivityNote;
import com.LANDERA.vipnotes.AppCore;
import com.LANDERA.vipnotes.MyPanel;
import com.LANDERA.vipnotes.BaseActivity;
import com.LANDERA.vipnotes.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityReminder extends BaseActivity {

    /**
     * This placeholder is replaced in setupViews during onCreate, before any listener can read it.
     */
    Reminder reminder = new Reminder();
    /**
     * Counts onItemSelected calls so that onPeriodChanged runs only from the second call on.
     */
    int spinnerEvents;
    String[] spinnerLabels = null;
    String[] spinnerValues = null;
    /**
     * Stays false until the first onResume. While it is false, the checkbox listeners,
     * onPeriodChanged and onClickToggleButton ignore events, so setChecked calls made during
     * onCreate are not taken as user edits.
     */
    boolean resumed2;
    /**
     * Request code that onRoutedResult compares against to recognise the ringtone picker result.
     */
    static int RINGTONE_REQUEST = 1000;

    public ActivityReminder() {
        spinnerEvents = 0;
        resumed2 = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editreminder);
        setupTopToolbar(R.layout.toolbar);
        setupViews();
        // If the package is not exempt from battery optimizations, this opens the system request
        // screen every time the activity is created; the editor stays underneath it.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before updateViews so that listener events fired from now on count as user edits.
        resumed2 = true;
        updateViews();
    }

    @Override
    public void handleBackPressed() {
        // Both back paths end in finishCancelled, which sets RESULT_CANCELED whatever the flag is,
        // so nothing unsaved is written.
        handleBack(false);
    }

    @Override
    public void handleBack(Boolean cancel) {
        finishCancelled(cancel);
    }

    public void setupViews() {
        // Missing extras default to 0. A reminderId of 0 after construction marks a new reminder.
        int id_reminder = getIntent().getIntExtra("id_reminder", 0);
        int id_note = getIntent().getIntExtra("id_note", 0);
        int reminderType = getIntent().getIntExtra("reminderType", 0);
        String reminderName = getIntent().getStringExtra("reminderName");
        reminder = new Reminder(id_reminder, id_note);
        // A new reminder takes its type and name from the intent and defaults to a daily repeat;
        // there is no note to open yet.
        if (reminder.reminderId == 0) {
            // Only an empty name is replaced. A null name stays null, because "".equals(null) is
            // false.
            if ("".equals(reminderName) && reminderType == 1)
                reminderName = getString(R.string.backupdatabase);
            reminder.reminderType = reminderType;
            reminder.reminderName = reminderName;
            reminder.repeatType = "day";
            View b = findViewById(R.id.buttonOpenNote);
            if (b != null) b.setVisibility(View.GONE);
        }
        // Delete is hidden when the reminder has no note id.
        if (reminder.noteId == 0) {
            View b = findViewById(R.id.buttonDelete);
            if (b != null) b.setVisibility(View.GONE);
        }
        EditText e = (EditText) findViewById(R.id.editTextV);
        if (e != null) {
            e.setText(String.valueOf(reminder.repeatStep));
            e.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clamps the repeat step to 1..100000. Empty text counts as 1. Text that
                    // cannot be parsed, such as "-" or too many digits, becomes MAX_VALUE and is
                    // clamped to 100000. For example, "0" becomes "1" and "250000" becomes
                    // "100000". clear and append re-enter this method with in-range text, which
                    // then leaves the field alone.
                    int temp = 1;
                    if (!s.toString().equals(
                            ""))
                        try {
                            temp = Integer.valueOf(s.toString());
                        } catch (NumberFormatException ex) {
                            temp = Integer.MAX_VALUE;
                        }
                    if (temp < 1) {
                        s.clear();
                        s.append("1");
                    } else if (temp > 100000) {
                        s.clear();
                        s.append("100000");
                    }
                    // Reads the text again after clamping. A blank field sets the step to 1 even
                    // though the field stays empty.
                    temp = 1;
                    if (!s.toString().equals(""))
                        temp = Integer.valueOf(s.toString());

                    reminder.repeatStep = temp;
                    scheduleViewUpdate(ActivityReminder.this);
                }
            });
        }
        // The two arrays are parallel: a spinner position indexes spinnerLabels for display and
        // spinnerValues for the stored repeat type.
        spinnerLabels = AppCore.appState.appContext.getResources().getStringArray(R.array.remindertype);
        spinnerValues = AppCore.appState.appContext.getResources().getStringArray(R.array.remindertypevalues);
        Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.myspinner, spinnerLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // This selection fires the first onItemSelected, which the counter skips so that the
        // stored repeat type and start time are not overwritten on load.
        spinner.setSelection(reminder.getRepeatTypeIndex(reminder.repeatType));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                MyPanel panel = findViewById(R.id.panel2);
                if (panel != null) {
                    // Position 0 hides panel2, and any other position shows it.
                    panel.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                }
                // The first selection event comes from the initial setSelection and is skipped
                spinnerEvents++;
                if (spinnerEvents > 1) {
                    onPeriodChanged(parent, position);
                }
                scheduleViewUpdate(ActivityReminder.this);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        CheckBox c = (CheckBox) findViewById(R.id.checkBoxEnabled);
        if (c != null) {
            // The checked state is set before the listener is attached, so loading does not fire
            // it.
            c.setChecked(reminder.enabled);
        }
        c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (resumed2) {
                    reminder.enabled = isChecked;
                    scheduleViewUpdate(ActivityReminder.this);
                }
            }
        });
        c = (CheckBox) findViewById(R.id.checkBoxlastdayinmonth);
        if (c != null) {
            c.setChecked(reminder.lastDayInMonth);
        }
        c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (resumed2) {
                    reminder.lastDayInMonth = isChecked;
                    scheduleViewUpdate(ActivityReminder.this);
                }
            }
        });
        c = (CheckBox) findViewById(R.id.checkBoxlastdayinmonth);
        // The listener is attached by now, but the resumed2 guard makes this call a no-op for the
        // reminder.
        c.setChecked(reminder.lastDayInMonth);
        String[] reminderTypes = getResources().getStringArray(R.array.reminderTypes);
        TextView textViewReminderType = (TextView) findViewById(R.id.textViewReminderType);
        // reminderType is used directly as an index into the reminderTypes array, so it must lie
        // within that array.
        textViewReminderType.setText(reminderTypes[reminder.reminderType]);
        EditText edittextreminder = (EditText) findViewById(R.id.editTextTitle);
        edittextreminder.setText(reminder.reminderName);
        CheckBox checkBoxSound = (CheckBox) findViewById(R.id.checkBoxSound);
        checkBoxSound.setChecked(reminder.soundEnabled);
        showRingtoneName();
        CheckBox checkBoxVibration = (CheckBox) findViewById(R.id.checkBoxVibration);
        checkBoxVibration.setChecked(reminder.vibrationEnabled);

        CheckBox checkBoxLight = (CheckBox) findViewById(R.id.checkBoxLight);
        checkBoxLight.setChecked(reminder.lightEnabled);
        MyPanel linearlayoutpath = (MyPanel) findViewById(R.id.linearLayoutPath);
        MyPanel panelbackup = (MyPanel) findViewById(R.id.panelBackup);
        MyPanel panelSound = (MyPanel) findViewById(R.id.panelSound);
        Button buttonNotificationChannel = (Button) findViewById(R.id.buttonNotificationChannel);
        Button buttonNotificationChannelError = (Button) findViewById(R.id.buttonNotificationChannelError);
        // Type 1 shows the folder path and backup panels and hides the sound panel. Every other
        // type hides both folder panels.
        if (reminder.reminderType == 1) {
            linearlayoutpath.setVisibility(View.VISIBLE);
            panelbackup.setVisibility(View.VISIBLE);
            panelSound.setVisibility(View.GONE);
            showFolderPath();
        } else {
            linearlayoutpath.setVisibility(View.GONE);
            panelbackup.setVisibility(View.GONE);
        }
        // From API 26 the sound panel is always hidden and channel-settings buttons are shown
        // instead. The error-channel button is shown only for type 1; otherwise it keeps its
        // layout visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            panelSound.setVisibility(View.GONE);
            buttonNotificationChannel.setVisibility(View.VISIBLE);
            if (reminder.reminderType == 1) {
                buttonNotificationChannelError.setVisibility(View.VISIBLE);
            }
        } else {
            panelSound.setVisibility(View.VISIBLE);
            buttonNotificationChannel.setVisibility(View.GONE);
            buttonNotificationChannelError.setVisibility(View.GONE);
        }
        EditText editTextVolume = (EditText) findViewById(R.id.editTextVolume);
        // Volume is displayed for every type, but onClickButtonApply reads it back only for type
        // 1.
        editTextVolume.setText(String.valueOf(reminder.volume));

        CheckBox checkBoxSticky = (CheckBox) findViewById(R.id.checkBoxSticky);
        checkBoxSticky.setChecked(reminder.sticky);
        // Auto-dismiss is visible only while sticky is checked. The listener is added after
        // setChecked, so the initial visibility comes from the layout until the user toggles
        // sticky.
        checkBoxSticky.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheckBox checkBoxAutoDismiss = (CheckBox) findViewById(R.id.checkBoxAutoDismiss);
                checkBoxAutoDismiss.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        CheckBox checkBoxAutoDismiss = (CheckBox) findViewById(R.id.checkBoxAutoDismiss);
        checkBoxAutoDismiss.setChecked(reminder.autoDismiss);

        CheckBox checkBoxPersistent = (CheckBox) findViewById(R.id.checkBoxPersistent);
        checkBoxPersistent.setChecked(reminder.persistent);
    }

    @Override
    public void onRoutedResult(int requestCode, int resultCode, Intent resultData) {
        super.onRoutedResult(requestCode, resultCode, resultData);
        // Only RESULT_OK is processed, so a cancelled picker leaves the reminder unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10007) {
                handlePickedFolder(resultData);
            }
            // The picker returns no picked URI when Silent is chosen, and soundUri is then cleared
            // to null.
            if (requestCode == RINGTONE_REQUEST && resultData != null) {
                Uri newSoundUri = null;
                Uri uri = resultData.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null)
                    newSoundUri = uri;
                if (newSoundUri != null)
                    reminder.soundUri = newSoundUri;
                else
                    reminder.soundUri = null;
                showRingtoneName();
            }
        }
    }

    /**
     * Shows only the path part of the tree URI. When dataUri is null, the text view keeps its
     * layout text.
     */
    public void showFolderPath() {
        if (reminder.dataUri != null) {
            TextView t = (TextView) findViewById(R.id.textViewFolder);
            t.setText(String.valueOf(reminder.dataUri.getPath()));
        }
    }

    /**
     * Returns true only when a tree DocumentFile can be built for the URI and reports canWrite; a
     * null URI gives false.
     */
    public boolean isReadableUri(Uri uri) {
        boolean ok = false;
        if (uri == null) return false;
        androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, uri);
        if (file != null) {
            ok = file.canWrite();
        }
        return ok;
    }

    public void handlePickedFolder(Intent data2) {
        if (data2 != null) {
            Uri dataUri1 = null;
            dataUri1 = data2.getData();
            Uri uri2 = dataUri1;
            if (uri2 != null) {
                // The persistable read/write grant keeps the folder accessible after the app
                // restarts.
                getContentResolver().takePersistableUriPermission(dataUri1,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // The URI is stored only if writable; otherwise the previous dataUri and the displayed
            // path stay as they were.
            if (isReadableUri(dataUri1)) {
                reminder.dataUri = dataUri1;
                showFolderPath();
            }
        } else {
            AppCore.showToast(this, "no data!");
        }
    }

    /**
     * Maps the spinner position to its repeat value and ignores changes made before onResume.
     */
    public void onPeriodChanged(AdapterView<?> parent, int position) {
        if (resumed2) {
            reminder.repeatType = spinnerValues[position];
            if (reminder.repeatType.equals("week")) {
                // Weekly mode needs a seven-character Monday-to-Sunday mask. Anything else
                // resets to all days off, which updateDayToggles relies on.
                if (reminder.repeatDetails.length() != 7) {
                    reminder.repeatDetails = "0000000";
                }
            }
            // For min, hour and day the start time resets to now. A new type-1 daily reminder
            // instead keeps its date and gets 03:00, for example 03:00 on the current day; seconds
            // and milliseconds are left untouched.
            if (reminder.repeatType.equals("min") || reminder.repeatType.equals("hour") ||
                    reminder.repeatType.equals("day")) {
                if (reminder.reminderType == 1 && reminder.reminderId == 0 && reminder.repeatType.equals("day")) {
                    reminder.startTime.set(Calendar.HOUR_OF_DAY, 3);
                    reminder.startTime.set(Calendar.MINUTE, 0);
                } else {
                    reminder.startTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                }
            }
            // updateViews runs refreshPanels, which for week calls updateDayToggles, so the
            // seven-character mask must already be in place.
            updateViews();
        }
    }

    /**
     * Reads the fields that no listener tracks. For type 1, empty or non-numeric volume text makes
     * Integer.valueOf throw; the catch shows the message and the activity stays open without
     * saving.
     */
    public void onClickButtonApply(View view) {
        try {
            EditText edittextreminder;
            if (reminder != null) {
                edittextreminder = (EditText) findViewById(R.id.editTextTitle);
                reminder.reminderName = edittextreminder.getText().toString();
                CheckBox checkBoxSound = (CheckBox) findViewById(R.id.checkBoxSound);
                reminder.soundEnabled = checkBoxSound.isChecked();
                CheckBox checkBoxVibration = (CheckBox) findViewById(R.id.checkBoxVibration);
                reminder.vibrationEnabled = checkBoxVibration.isChecked();
                CheckBox checkBoxLight= (CheckBox) findViewById(R.id.checkBoxLight);
                reminder.lightEnabled = checkBoxLight.isChecked();
                if (reminder.reminderType == 1) {
                    EditText editTextVolume = (EditText) findViewById(R.id.editTextVolume);
                    reminder.volume = Integer.valueOf(editTextVolume.getText().toString());
                    CheckBox checkBoxSticky = (CheckBox) findViewById(R.id.checkBoxSticky);
                    reminder.sticky = checkBoxSticky.isChecked();
                    CheckBox checkBoxAutoDismiss = (CheckBox) findViewById(R.id.checkBoxAutoDismiss);
                    reminder.autoDismiss = checkBoxAutoDismiss.isChecked();
                    CheckBox checkBoxPersistent = (CheckBox) findViewById(R.id.checkBoxPersistent);
                    reminder.persistent = checkBoxPersistent.isChecked();
                }
                reminder.saveToDatabase();
                // The id check runs after saveToDatabase, so it sees whatever id saving leaves.
                // The alarm is scheduled only for an enabled reminder and cancelled otherwise.
                if (reminder.reminderId > 0) {
                    if (reminder.enabled) {
                        reminder.scheduleAlarm(this);
                    } else {
                        reminder.cancelAlarm(this, reminder.reminderId);
                    }
                }
                setResult(Activity.RESULT_OK);
                finish();
            }
        } catch (Exception e) {
            AppCore.showToast(this, e.getLocalizedMessage());
        }
    }

    public void onClickToggleButton(View view) {
        // Rebuilds the weekday mask, one '0' or '1' per toggle button
        reminder.repeatDetails = "";
        ToggleButton monButton = findViewById(R.id.toggleMon);
        reminder.repeatDetails += monButton.isChecked() ? "1" : "0";
        ToggleButton tueButton = findViewById(R.id.toggleTue);
        reminder.repeatDetails += tueButton.isChecked() ? "1" : "0";
        ToggleButton wedButton = findViewById(R.id.toggleWed);
        reminder.repeatDetails += wedButton.isChecked() ? "1" : "0";
        ToggleButton thuButton = findViewById(R.id.toggleThu);
        reminder.repeatDetails += thuButton.isChecked() ? "1" : "0";
        ToggleButton friButton = findViewById(R.id.toggleFri);
        reminder.repeatDetails += friButton.isChecked() ? "1" : "0";
        ToggleButton satButton = findViewById(R.id.toggleSat);
        reminder.repeatDetails += satButton.isChecked() ? "1" : "0";
        ToggleButton sunButton = findViewById(R.id.toggleSun);
        reminder.repeatDetails += sunButton.isChecked() ? "1" : "0";
        // Before onResume only the mask is rebuilt, without redrawing.
        if (resumed2) {
            updateViews();
        }
    }

    public void onClickButtonEditDate(View view) {
        // DatePickerDialog takes a zero-based month like Calendar.MONTH, so no conversion is
        // needed; Calendar.DATE is the day of month.
        new DatePickerDialog(this, dateSetListener, reminder.startTime.get(Calendar.YEAR),
                reminder.startTime.get(Calendar.MONTH), reminder.startTime.get(Calendar.DATE)).show();
    }

    public void onClickButtonEditTime(View view) {
        // The final true argument selects 24-hour mode, matching the HH:mm display in updateViews.
        new TimePickerDialog(this, timeSetListener, reminder.startTime.get(Calendar.HOUR_OF_DAY),
                reminder.startTime.get(Calendar.MINUTE), true).show();
    }

    public void onClickButtonPath(View view) {
        // Opens the system folder picker. Its result comes back to onRoutedResult with code 10007.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResultRouted(intent, 10007, this);
    }

    public void onClickButtonDelete(View view) {

        try {
            if (reminder != null) {
                try {
                    // A cancel failure is ignored so that deletion still proceeds.
                    reminder.cancelAlarm(this, reminder.reminderId);
                } catch (Exception ignored) {
                }
                // A failed delete shows a message, but the activity still returns RESULT_OK and
                // finishes.
                if (!reminder.deleteReminder(this)) {
                    AppCore.appState.showMessage("do not deleted!");
                }
                setResult(Activity.RESULT_OK);
                finish();
            }
        } catch (Exception e) {
            AppCore.appState.showMessage(e.getLocalizedMessage());
        }
    }

    @Override
    public void onClickButtonBack(View view) {
        handleBack(true);
    }

    public void finishCancelled(Boolean cancelled) {
        // The cancelled flag is not read; the result is always RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Redraws from the reminder and recomputes triggerTime each time. A trigger of 0 or less is
     * shown as "-"; otherwise it is shown as day.month.year, 24-hour time and the short weekday
     * name.
     */
    private void updateViews() {
        refreshPanels();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        TextView t = (TextView) findViewById(R.id.textViewDate);
        t.setText(sdf.format(reminder.startTime.getTimeInMillis()));
        t = (TextView) findViewById(R.id.textViewTime);
        t.setText(sdf2.format(reminder.startTime.getTimeInMillis()));
        reminder.triggerTime = reminder.computeNextTrigger();
        String text = "";
        if (reminder.triggerTime > 0) {
            SimpleDateFormat sdft = new SimpleDateFormat("dd.MM.yyyy HH:mm E");
            text += sdft.format(reminder.triggerTime);
        } else {
            text += "-";
        }
        t = (TextView) findViewById(R.id.textViewTriggerTime);
        t.setText(text);
    }

    /**
     * Calls updateViews synchronously on the caller's thread. Every listener routes its redraw
     * through here.
     */
    static void scheduleViewUpdate(ActivityReminder activity) {
        activity.updateViews();
    }

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Changes only the date fields, so the chosen hour and minute are kept.
            reminder.startTime.set(Calendar.YEAR, year);
            reminder.startTime.set(Calendar.MONTH, monthOfYear);
            reminder.startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            scheduleViewUpdate(ActivityReminder.this);
        }
    };

    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Changes only the hour and minute, so the chosen date is kept.
            reminder.startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            reminder.startTime.set(Calendar.MINUTE, minute);
            scheduleViewUpdate(ActivityReminder.this);
        }
    };

    public void refreshPanels() {
        // Shows the week panel and syncs its toggles only for the week type, and shows the month
        // panel only for the month type.
        MyPanel p = findViewById(R.id.panelWeek);
        if (p != null) {
            if (reminder.repeatType.equals("week")) {
                p.setVisibility(View.VISIBLE);
                updateDayToggles();
            } else {
                p.setVisibility(View.GONE);
            }
        }
        p = findViewById(R.id.panelMonth);
        if (p != null) {
            if (reminder.repeatType.equals("month")) {
                p.setVisibility(View.VISIBLE);
            } else {
                p.setVisibility(View.GONE);
            }
        }
        p = findViewById(R.id.panel5);
        p = findViewById(R.id.panel6);
    }

    public void updateDayToggles() {
        // Index 0 is Monday through index 6 Sunday, the same order onClickToggleButton writes.
        String items = reminder.repeatDetails;
        ToggleButton monButton = findViewById(R.id.toggleMon);
        monButton.setChecked("1".equals(items.substring(0, 1)));
        ToggleButton tueButton = findViewById(R.id.toggleTue);
        tueButton.setChecked("1".equals(items.substring(1, 2)));
        ToggleButton wedButton = findViewById(R.id.toggleWed);
        wedButton.setChecked("1".equals(items.substring(2, 3)));
        ToggleButton thuButton = findViewById(R.id.toggleThu);
        thuButton.setChecked("1".equals(items.substring(3, 4)));
        ToggleButton friButton = findViewById(R.id.toggleFri);
        friButton.setChecked("1".equals(items.substring(4, 5)));
        ToggleButton satButton = findViewById(R.id.toggleSat);
        satButton.setChecked("1".equals(items.substring(5, 6)));
        ToggleButton sunButton = findViewById(R.id.toggleSun);
        sunButton.setChecked("1".equals(items.substring(6, 7)));
    }

    private void pickRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                Settings.System.DEFAULT_NOTIFICATION_URI);
        // With no stored URI, no existing-URI extra is sent. A stored URI with an empty path is
        // sent as null, so the picker opens with no current selection.
        Uri oldSoundUri = reminder.soundUri;
        if (oldSoundUri != null) {
            String uriPath = oldSoundUri.getPath();
            if (uriPath == null || uriPath.length() == 0)
                uriPath = "";
            if (uriPath.length() != 0) intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, oldSoundUri);
            else intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
        }
        // The result returns to onRoutedResult under RINGTONE_REQUEST.
        startActivityForResultRouted(intent, RINGTONE_REQUEST, this);
    }

    public void onClickEditSoundUri(View view) {
        pickRingtone();
    }

    public void showRingtoneName() {
        String soundUri = "";
        Uri uri = reminder.soundUri;
        String newtext = "";
        if (uri != null) soundUri = uri.getPath();
        // Shows the ringtone title when RingtoneManager resolves one; otherwise it falls back to
        // the URI path, or to empty text when soundUri is null.
        Ringtone ringtone = RingtoneManager.getRingtone(this, reminder.soundUri);
        if (ringtone != null) {
            newtext = ringtone.getTitle(this);
        } else {
            newtext = soundUri;
        }
        TextView view = findViewById(R.id.textViewSoundUri);
        view.setText(String.valueOf(newtext));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.remindertoolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar home acts like the back button in the toolbar.
        if (item.getItemId() == android.R.id.home) {
            handleBack(true);
        }
        if (item.getItemId() == R.id.action_closeapp) {
            // The close-app item sets AppCore.flagL only when the closeapp feature flag is on,
            // then leaves like a back press.
            if (AppCore.featureFlags.getBoolean("closeapp")) {
                AppCore.flagL = Boolean.TRUE;
            }
            handleBack(false);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickButtonNotificationChannel(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Type 1 opens the backupChannelId settings; every other type opens the reminder
            // channel.
            String channelId = NotificationHelper.reminderChannelId;
            if (reminder.reminderType == 1) {
                channelId = NotificationHelper.backupChannelId;
            }
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            startActivity(intent);
        }
    }

    public void onClickButtonNotificationChannelError(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Type 1 opens the backupErrorChannelId settings; every other type falls back to the
            // reminder channel.
            String channelId = NotificationHelper.reminderChannelId;
            if (reminder.reminderType == 1) {
                channelId = NotificationHelper.backupErrorChannelId;
            }
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            startActivity(intent);
        }
    }

    public void onClickButtonOpenNote(View v) {
        if (reminder.noteId != 0) {
            Intent myIntent = new Intent(this, ActivityNote.class);
            myIntent.putExtra("ParentActivity", "ActivityTasks");
            // CLEAR_TOP together with SINGLE_TOP reuses an ActivityNote already at the top of the
            // task instead of stacking a new copy.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            myIntent.putExtra("NoteID", reminder.noteId);
            startActivityForResultRouted(myIntent, 113, this);
        }
    }

}
