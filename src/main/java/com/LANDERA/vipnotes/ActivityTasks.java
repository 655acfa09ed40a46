/*
 * Lists stored reminders one type at a time, with the selected tab's index used as the type, and
 * lets the user open a reminder or add one. onCreate wires the toolbar, the swipe refresh, the add
 * button and the tabs, then calls loadReminders. A tab change, a pull-to-refresh and a matching
 * activity result all call it again. loadReminders reads the MyReminders rows for the current
 * reminderType, wraps each one as a TaskListAdapter entry and installs a fresh adapter. The tabs
 * and the add menu both write reminderType, and a returning result reads it to choose the tab.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.LANDERA.vipnotes.tasks.Reminder;
import com.LANDERA.vipnotes.utils.MultiSwipeRefreshLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ActivityTasks extends BaseActivity {
    ListView listView = null;
    /**
     * Shared across loads: it is cleared rather than replaced, and each new adapter is built over
     * this same list.
     */
    ArrayList reminders = new ArrayList();
    /**
     * Current reminder type, kept equal to the selected tab index; the add menu sets 0 for a
     * notification and 1 for a local backup.
     */
    int reminderType = 0;

    MultiSwipeRefreshLayout refreshLayout;

    @Override
    public void handleBack(Boolean save) {
        finishWithResult(save);
    }

    @Override
    public void onRoutedResult(int requestCode, int resultCode, Intent intent) {
        super.onRoutedResult(requestCode, resultCode, intent);
        // Handles only a successful result for request code 121. It reselects the tab for the
        // current reminderType and then reloads. Reselecting a tab that is already selected does
        // not fire onTabSelected, so the explicit reload is what refreshes the list in that case.
        if (resultCode == Activity.RESULT_OK && requestCode == 121) {
            TabLayout tabs = findViewById(R.id.tabLayout);
            tabs.selectTab( tabs.getTabAt( reminderType ) );
            loadReminders();
        }
    }

    public void hideRefresh() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Runs on the calling thread: it shows the spinner, rebuilds the list from the database and
     * hides the spinner before returning. A database error is only logged, leaving the rows read
     * before it in the list, and the database is released either way.
     */
    void loadReminders() {
        showRefresh();

        reminders.clear();;

        SQLiteDatabase database = AppCore.appState.openDatabase();
        // The left join keeps reminders whose note row is missing; only the reminder columns are
        // selected, filtered by the current type.
        String selectQuery = " select R.* from MyReminders as R " +
                " left join MyNotes as N on N._ID=R.id_note " +
                " where R.ReminderType="+reminderType;

        try {
            Cursor cursor = database.rawQuery(selectQuery, null );

            while ( cursor.moveToNext() ) {
                Reminder reminder = new Reminder();
                reminder.reminderId = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
                reminder.noteId = cursor.getInt(cursor.getColumnIndexOrThrow("id_note"));
                // Boolean.valueOf(String) is true only for "true", ignoring case, so null or any
                // other text reads as false.
                reminder.enabled = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("Enabled")));
                reminder.repeatType = cursor.getString(cursor.getColumnIndexOrThrow("RepeatType"));
                reminder.repeatStep = cursor.getInt(cursor.getColumnIndexOrThrow("RepeatStep"));
                reminder.repeatDetails = cursor.getString(cursor.getColumnIndexOrThrow("RepeatDetails"));
                // StartTime is stored as text holding a millisecond time value and is parsed to a
                // long before being set.
                reminder.startTime.setTimeInMillis(Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("StartTime"))));
                reminder.lastDayInMonth = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("LastDayInMonth")));
                reminder.reminderType = cursor.getInt(cursor.getColumnIndexOrThrow("ReminderType"));
                reminder.reminderName = cursor.getString(cursor.getColumnIndexOrThrow("ReminderName"));
                // A null name becomes empty so the indexOf and substring calls below can run on
                // it.
                if ( reminder.reminderName == null )
                    reminder.reminderName = "";

                // Weekly reminders need details of exactly seven characters; any other length is
                // reset, so "10100" becomes "0000000".
                if ( reminder.repeatType.equals("week") ) {
                    if ( reminder.repeatDetails.length() != 7 )
                        reminder.repeatDetails = "0000000";
                }

                // keep only the part of the name before the field separator
                int pp = reminder.reminderName.indexOf("<vn.fldpart>");
                // Only a separator after the first character trims the name, so
                // "Call<vn.fldpart>x" becomes "Call". A name with no separator (-1) or one that
                // starts with it (0) is kept whole.
                if ( pp > 0 )
                    reminder.reminderName = reminder.reminderName.substring( 0, pp );

                // Computed only once every field, including the normalised repeat details, has
                // been set.
                reminder.triggerTime = reminder.computeNextTrigger();

                TaskListAdapter.TaskEntry taskEntry = new TaskListAdapter.TaskEntry(reminder);
                reminders.add(taskEntry);
            }
            cursor.close();
        } catch ( SQLiteException exc ) {
            AppCore.appState.logError(exc.getMessage());
        }
        AppCore.appState.releaseDatabase(database);

        // A new adapter and a new click listener are installed on every load, replacing the
        // previous ones.
        TaskListAdapter adapter = new TaskListAdapter(this, reminders);
        listView.setAdapter(adapter);
        ActivityTasks activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TaskListAdapter.TaskEntry taskEntry = (TaskListAdapter.TaskEntry) listView.getItemAtPosition(position);

                // The tapped reminder opens only when checkPasswordSet returns true; otherwise the
                // tap has no effect here.
                if (AppCore.appState.checkPasswordSet()) {
                    Reminder.openReminder(( BaseActivity) activity, taskEntry.task.reminderType, taskEntry.task.reminderId, taskEntry.task.noteId);
                }
            }
        });
        adapter.notifyDataSetChanged();
        hideRefresh();
    }

    public void showRefresh() {
        refreshLayout.setRefreshing(true);
    }

    /**
     * Offers two add actions in a themed dialog. The chosen entry is matched by its key string,
     * not by its position.
     */
    public void showAddMenu() {
        ArrayList menuItemList = new ArrayList();
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());

        menuItemList.add(new MenuAdapter.MenuItem2("CMENU_CODE_ADD_NOTIFICATION", R.string.addnotification, R.drawable.outline_event_white_24));
        menuItemList.add(new MenuAdapter.MenuItem2("CMENU_CODE_ADD_BACKUP_LOCAL", R.string.addlocalbackup, R.drawable.outline_folder_open_white_24));

        MenuAdapter menuAdapter = new MenuAdapter(this.getApplicationContext(), menuItemList);
        ActivityTasks activity = this;
        alertBuilder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                MenuAdapter.MenuItem2 entry = (MenuAdapter.MenuItem2) menuAdapter.getItem(position);
                if ( entry.key.equals("CMENU_CODE_ADD_NOTIFICATION") ) {
                    // reminderType is set before opening so that the 121 result handler selects
                    // the tab for the new reminder's type.
                    reminderType = 0;
                    if (AppCore.appState.checkPasswordSet()) {
                        Reminder.openReminder((BaseActivity) activity, 0, 0, 0);
                    }
                }
                else
                if ( entry.key.equals("CMENU_CODE_ADD_BACKUP_LOCAL") ) {
                    reminderType = 1;
                    if (AppCore.appState.checkPasswordSet()) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        // Backups go through startReminderActivity with type 1 and a string
                        // resource as the last argument, not through openReminder.
                        Reminder.startReminderActivity(baseActivity, 1, 0, 0, baseActivity.getString(2131887285));
                    }
                }
            }
        });

        alertBuilder.show();
    }

    /**
     * The save argument is not read; every exit through here reports RESULT_CANCELED.
     */
    public void finishWithResult(Boolean save) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Looks up refreshLayout, which showRefresh and hideRefresh depend on, so it must run before
     * any load. The parent argument is not read.
     */
    public void setupViews(BaseActivity parent) {
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReminders();
            }
        });
        refreshLayout.setSwipeableChildren( R.id.listView );
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupViews must follow setContentView because its lookups search the inflated layout.
        setContentView(R.layout.layout_tasks);
        setupTopToolbar(2131493135);
        setupViews(this);

        FloatingActionButton buttonClose = findViewById(R.id.fab);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMenu();
            }
        });

        TabLayout tabs = findViewById(R.id.tabLayout);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabIndex = tab.getPosition();
                // Because the tab position is used directly as the reminder type, the tab order
                // must match the type numbers.
                reminderType = tabIndex;
                loadReminders();
            }
        });


        // Assigned before the first load, since loadReminders sets its adapter and click listener.
        listView = findViewById(R.id.listView);
        loadReminders();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tasks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Neither branch returns early, so the item is still passed to the superclass after
        // handleBack.
        if (item.getItemId() == android.R.id.home) {
            handleBack(true);
        }

        if (item.getItemId() == R.id.menu_close) {
            // flagL is set only when the closeapp feature flag is on and the screen was not opened
            // from outside. MyApplication sets it back to false whenever an activity is created.
            if (AppCore.featureFlags.getBoolean("closeapp") && fromOutside == false)
                AppCore.flagL = Boolean.TRUE;
            handleBack(false);
        }

        return super.onOptionsItemSelected(item);
    }
}
