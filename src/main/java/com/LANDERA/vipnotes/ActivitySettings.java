/*
 * Builds a settings screen at runtime from the section and setting lists in AppCore.featureFlags.
 * It inflates one collapsible panel per section and one row per setting, shown as a checkbox,
 * radio group, spinner, seek bar or edit text. Widget listeners write edits into each setting's
 * pendingValue and call markDirty, which raises the changed flag and shows the apply button.
 * Stored values change only when saveSettings copies the pending values over, persists them and
 * finishes. The screen also hosts dialogs that move the database or attachment files, clear the
 * database or password, and write a setting into the notes table.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import ui.ProgressHelper;

/**
 * The activity is its own checkbox and seek bar listener. Each such widget carries its Setting
 * object in the view tag, so onCheckedChanged, onProgressChanged and onStopTrackingTouch recover
 * the setting from the tag instead of searching the settings list.
 */
public class ActivitySettings extends BaseActivity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Top margin placed above each section panel. setPanelTopMargin passes it straight to
     * setMargins, so it is in pixels. It is static, so every instance of this screen shares it.
     */
    public static int groupSpacing = 20;
    /**
     * Top margin in pixels placed above every setting row inside a section panel; applied the same
     * way as groupSpacing.
     */
    public static int itemSpacing = 20;
    /**
     * Remembers the checkbox that opened the password prompt with request code 111, so
     * onRoutedResult can uncheck that same box if the prompt is cancelled.
     */
    View lastClickedView;
    /**
     * Assigned in onCreate. saveSettings passes it to PinStorage.savePin, so saving must not
     * happen before onCreate has run.
     */
    Context context = null;

    /**
     * Becomes true once any widget edit reaches markDirty or a save runs. finishWithResult turns
     * it into RESULT_OK for the caller.
     */
    Boolean changed;
    /**
     * The chained assignment starts both flags at false. loaded stays false while loadSettings
     * builds rows, and every change listener checks it before recording a pending value.
     */
    Boolean loaded = changed = false;
    /**
     * Taken from getLayoutInflater in onCreate before loadSettings. addExpandablePanel and each
     * add*Row method inflate through it, so none of them may run earlier.
     */
    LayoutInflater layoutInflater = null;

    /**
     * The negative button finishes through cancelAndFinish without copying any pending value. The
     * positive button runs saveSettings, which may first open the password prompt and return
     * before anything is applied.
     */
    private void showUnsavedChangesDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        builder.setTitle(R.string.ask_save_changes);
        builder.setIcon(R.drawable.ic_warning);
        builder.setNegativeButton(R.string.buttonNegativeText, (dialog, which) -> cancelAndFinish());
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> saveSettings());
        builder.show();
    }

    /**
     * Used for both the back key and the close menu item. With no recorded edits it finishes at
     * once; otherwise the user must choose between saving and leaving.
     */
    @Override
    public void handleBack(Boolean a) {
        if (changed) {
            showUnsavedChangesDialog();
        } else {
            finishWithResult(a);
        }
    }

    /**
     * Toggles the child at index 1 of the clicked label's parent between VISIBLE and GONE, without
     * changing the arrow icon the section headers swap. Both casts throw ClassCastException if the
     * parent or that child is not a MyPanel.
     */
    public void ExpandCollapse(View v) {

        TextView label = (TextView) v;
        if (label != null) {
            ViewGroup panelHeader = (MyPanel) (ViewGroup) label.getParent();
            if (panelHeader != null) {
                MyPanel panelBody = (MyPanel) (ViewGroup) panelHeader.getChildAt(1);
                if (panelBody != null) {
                    if (panelBody.getVisibility() == View.VISIBLE)
                        panelBody.setVisibility(View.GONE);
                    else
                        panelBody.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Only results that carry an Intent are handled. Request 107 is the prompt opened by
     * saveSettings when SafeSettings is on; request 111 is the prompt opened by the
     * password_for_clear checkbox.
     */
    @Override
    public void onRoutedResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            super.onRoutedResult(requestCode, resultCode, data);
            // A locked widget forces the notes to lock and the screen to close before any result
            // code is looked at. The flag is then cleared so it fires only once.
            if (AppCore.widgetLocked) {
                AppCore.lockNotes();
                AppCore.widgetLocked = false;
                finish();
                return;
            }
            // Unlike the widget case, flagL does not return, so the result code below is still
            // processed after finish has been called.
            if (AppCore.flagL) {
                AppCore.lockNotes();
                finish();
            }
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 111: {
                        AppCore.featureFlags.findSetting("password_for_clear");
                        break;
                    }
                    // Password confirmed for a save: saveSettings runs again. This time unlocked
                    // is true, so it gets past the SafeSettings check and applies the pending
                    // values.
                    case 107: {
                        if (AppCore.appState.unlocked) {
                            saveSettings();
                        }
                    }
                }
            } else {
                // Only a cancelled 111 is undone. A cancelled 107 leaves the pending edits and the
                // changed flag as they were, so the screen stays dirty.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (requestCode == 111) {
                        // Password prompt was cancelled: uncheck the box that opened it
                        if (lastClickedView != null && lastClickedView instanceof CheckBox) {
                            ((CheckBox) lastClickedView).setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks every setting and copies pendingValue into value wherever the two differ, then reports
     * each changed setting through flagSettingChanged. For example, value "false" with
     * pendingValue "true" becomes "true" and is flagged; equal pairs are left alone. equals is
     * called on value, so each setting needs a non-null value here.
     */
    public void applyPendingChanges() {
        for (int i = 0; i < AppCore.featureFlags.settings.size(); i++) {
            SettingsManager.Setting setting = AppCore.featureFlags.settings.get(i);
            if (!setting.value.equals(setting.pendingValue)) {
                AppCore.featureFlags.settings.get(i).value = AppCore.featureFlags.settings.get(i).pendingValue;
                flagSettingChanged(setting);
            }
        }
    }

    /**
     * Runs once per applied change. AppCore.flagM is set for any enabled setting, and
     * AppCore.hasPendingAction is set only for the id_theme and DayNight keys.
     */
    public void flagSettingChanged(SettingsManager.Setting setting) {
        if (setting.enabled)
            AppCore.flagM = true;
        if (("id_theme".equals(setting.key) || ("DayNight".equals(setting.key)))) {
            AppCore.hasPendingAction = true;
        }
    }

    /**
     * On OK, the setting's pendingValue is written into the notes table through
     * saveSettingToDatabase. That is the checkbox's current, possibly unsaved, state rather than
     * its stored value. Cancel closes the dialog without writing anything.
     */
    public void confirmReset(SettingsManager.Setting setting) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        builder.setTitle(R.string.SettingsGroupOtherTitle);
        builder.setMessage(R.string.SettingsWarningReset);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            saveSettingToDatabase(setting);
        });

        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Two lists are kept index-aligned: myListItems holds display labels and myPathsList holds
     * directory paths. Index 0 in both is the automatic option. The dialog index, not the
     * directory's position, is what gets passed on when a move starts.
     */
    public void showDatabasePathDialog(final BaseActivity activity) {

        // The preselected entry is the index saved under the "dbpath" preference, defaulting to 0,
        // the automatic entry.
        int currentIndex = AppState.getPrefInt(activity, "dbpath", 0);

        final List<String> myPathsList = new ArrayList<String>();
        final List<String> myListItems = new ArrayList<String>();

        myListItems.add(AppCore.getString(R.string.dbpath_auto));
        myPathsList.add(AppCore.getString(R.string.dbpath_auto));
        File[] dirs = ContextCompat.getExternalFilesDirs(activity, null);
        for (int i = 0; i < dirs.length; i++) {
            File d = dirs[i];
            // Only directories that exist and are both readable and writable are offered. For dirs
            // [A, null, C], A becomes item 1 and C becomes item 2, even though C sat at position 2
            // in the array.
            if (d != null && d.exists() && d.canRead() && d.canWrite()) {
                String s = AppCore.trimAndroidPath(d.getAbsolutePath());

                // Labels follow the position in getExternalFilesDirs, not the list position.
                // Position 0 gets the internal SD label, position 1 the external SD label, and
                // later directories keep their trimmed absolute path.
                if (i == 0)
                    s = activity.getString(R.string.dbpath_internal_sd);
                else if (i == 1)
                    s = activity.getString(R.string.dbpath_external_sd);

                myListItems.add(s);
                myPathsList.add(d.getAbsolutePath());

            }
        }

        // Both arrays are built from the same number of additions, so items[which] and
        // itemsPaths[which] always describe the same choice.
        final CharSequence[] items = myListItems.toArray(new CharSequence[myListItems.size()]);
        final CharSequence[] itemsPaths = myPathsList.toArray(new CharSequence[myPathsList.size()]);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, ThemeManager.getThemeStyle());
        builder.setTitle(R.string.text_database_path);
        builder.setSingleChoiceItems(items, currentIndex, (dialog, which) -> {

            String databasePath = "";
            dialog.dismiss();
            // Picking the entry that is already current only closes the dialog. Any other pick
            // asks for confirmation first.
            if (currentIndex != which) {
                // The target file is the chosen directory plus "/databases/" plus
                // AppState.DB_NAME. The automatic entry is replaced by the app's default database
                // path for that name.
                databasePath = itemsPaths[which] + "/databases/" + AppState.DB_NAME;
                if (which == 0)
                    databasePath = activity.getDatabasePath(AppState.DB_NAME).toString();

                MaterialAlertDialogBuilder mbuilder = new MaterialAlertDialogBuilder(activity, ThemeManager.getThemeStyle());
                mbuilder.setMessage(activity.getString(R.string.dpPathConfirm) + AppCore.lineBreak + "[" + items[which] + "]");
                final String finalPath = databasePath;
                mbuilder.setPositiveButton(R.string.button_yes, (dialog2, which2) -> {
                    // The move runs in MyService, which is given both the full target path and the
                    // chosen dialog index.
                    MyService.startMoveDatabase(activity, finalPath, which);
                });

                mbuilder.setNegativeButton(R.string.button_no, (dialog2, which2) -> {

                });
                mbuilder.setCancelable(true);
                mbuilder.show();

            }
        });
        builder.show();

    }

    /**
     * Offers exactly two fixed choices: index 0 is internal and index 1 is external. The current
     * choice comes from the filesExternal flag.
     */
    public void showFilesPathDialog(final BaseActivity activity) {

        boolean currentExternal = AppCore.featureFlags.getBoolean("filesExternal");

        final List<String> myListItems = new ArrayList<>();
        myListItems.add(AppCore.getString(R.string.files_path_internal));
        myListItems.add(AppCore.getString(R.string.files_path_external));

        final CharSequence[] items = myListItems.toArray(new CharSequence[myListItems.size()]);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, ThemeManager.getThemeStyle());
        builder.setTitle(R.string.text_files_path);
        builder.setSingleChoiceItems(items, (currentExternal ? 1 : 0), (dialog, which) -> {

            dialog.dismiss();
            boolean newExternal = (which == 1);
            // Nothing happens unless the picked location differs from the current one. A differing
            // pick asks for confirmation before MyService moves the files.
            if (newExternal != currentExternal) {

                MaterialAlertDialogBuilder mbuilder = new MaterialAlertDialogBuilder(activity, ThemeManager.getThemeStyle());
                mbuilder.setMessage(activity.getString(R.string.text_setting_files_path) + AppCore.lineBreak + "[" + items[which] + "]");
                mbuilder.setPositiveButton(R.string.button_yes, (dialog2, which2) -> {
                    MyService.startMoveFiles(activity, newExternal);
                });

                mbuilder.setNegativeButton(R.string.button_no, (dialog2, which2) -> {

                });
                mbuilder.setCancelable(true);
                mbuilder.show();

            }
        });
        builder.show();

    }


    /**
     * initSettings runs first so the section and setting lists are fresh. Each section is then
     * replaced by the object addExpandablePanel returns, which now holds its panel and label.
     * Every call appends new views to the container and never removes earlier ones.
     */
    protected void loadSettings() {
        loaded = false;
        AppCore.featureFlags.initSettings();
        for (int i = 0; i < AppCore.featureFlags.sections.size(); i++) {
            SettingsManager.Section section = AppCore.featureFlags.sections.get(i);
            SettingsManager.Section newSection = addExpandablePanel(section);
            AppCore.featureFlags.sections.set(i, newSection);
        }

        // Rows are appended to their section's panel in settings-list order, so the list order is
        // the on-screen order. A setting whose section got no panel is skipped inside the add*Row
        // methods.
        for (int i = 0; i < AppCore.featureFlags.settings.size(); i++) {
            SettingsManager.Setting myButton = AppCore.featureFlags.settings.get(i);
            // Settings marked reloadOnChange get no row on this screen.
            if (myButton.reloadOnChange)
                continue;
            if (myButton.widgetType == SettingsManager.WidgetType.CheckBox) {
                addCheckBoxRow(myButton);
            } else if (myButton.widgetType == SettingsManager.WidgetType.RadioGroup) {
                addRadioGroupRow(myButton);
            } else if (myButton.widgetType == SettingsManager.WidgetType.Spinner) {
                addSpinnerRow(myButton);
            } else if (myButton.widgetType == SettingsManager.WidgetType.SeekBar) {
                addSeekBarRow(myButton);
            } else if (myButton.widgetType == SettingsManager.WidgetType.EditText) {
                addEditTextRow(myButton);
            }
        }
        // From here on, listener callbacks are treated as user edits.
        loaded = true;
    }

    public void cancelAndFinish() {
        finishWithResult(false);
    }

    /**
     * The result always carries an empty Intent. RESULT_OK is reported whenever changed is true,
     * whether the change came from a save or from an unsaved edit.
     */
    public void finishWithResult(Boolean a) {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        if (changed) {
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    public void saveSettings() {
        // With SafeSettings on and the notes locked, the password prompt opens with request 107
        // and nothing is applied yet. onRoutedResult calls this method again after a successful
        // unlock.
        if (AppCore.featureFlags.getBoolean("SafeSettings")) {
            if (!AppCore.appState.unlocked) {
                AppCore.openPassword(107, this);
                return;
            }
        }
        // Pending values become real values before saveToDatabase runs. changed is then forced
        // true so the caller receives RESULT_OK even if no setting actually differed.
        applyPendingChanges();
        changed = true;
        // The PIN is only stored or cleared when the settings save succeeds while unlocked. It is
        // kept when ShortPassword or biometric is above zero, and cleared otherwise.
        if (AppCore.featureFlags.saveToDatabase() && AppCore.appState.unlocked) {
            if (AppCore.featureFlags.getInt("ShortPassword") > 0 || AppCore.featureFlags.getInt("biometric") > 0) {
                PinStorage.savePin(AppCore.appState.passwordCache, context);
            } else
                PinStorage.clearPin();
        }

        AppCore.showNotifications(getApplicationContext());

        // If the widget refresh throws, the error is shown as a toast and the activity stays open,
        // even though the settings have already been applied and saved.
        try {
            WidgetNote.updateAll(getApplicationContext());
            cancelAndFinish();
        } catch (Exception e) {
            AppCore.appState.showErrorToast(e.getMessage());
        }

    }

    /**
     * Fills the adapter and returns the index of the entry matching the stored value, or 0 if none
     * matches. A null setting leaves the adapter empty. Example: labels [Small, Large], no
     * entryValues, value "1" gives items ("Small","0") and ("Large","1") and returns 1.
     */
    public int fillSpinnerAdapter(ArrayAdapter<SettingsManager.ListEntry> adapter, SettingsManager.Setting setting) {
        int selectedIndex = 0;
        if (setting != null && setting.entryLabels != null) {
            String entryLabels[] = setting.entryLabels;
            String entryValues[] = setting.entryValues;
            for (int j = 0; j < entryLabels.length; j++) {
                String label = entryLabels[j];
                String value = String.valueOf(j);
                // Without entryValues, each entry's value is its position as a string. The
                // comparison with setting.value is case-sensitive, and the last matching entry
                // wins.
                if (setting.entryValues != null)
                    value = entryValues[j];
                SettingsManager.ListEntry item = new SettingsManager.ListEntry(label, value);
                adapter.add(item);
                if (setting.value.equals(value))
                    selectedIndex = j;
            }
        } else {
            // The query is used only when there are no static labels and it is non-empty. Column 0
            // supplies the value and column 1 the label, and matching ignores case.
            if (setting != null && setting.entriesQuery != null && setting.entriesQuery.equals("") == false) {
                SQLiteDatabase mDatabase = null;
                Cursor mCursor = null;
                try {
                    mDatabase = AppCore.appState.openDatabase();
                    mCursor = mDatabase.rawQuery(setting.entriesQuery, null);
                    int j = 0;
                    selectedIndex = 0;
                    while (mCursor.moveToNext()) {
                        SettingsManager.ListEntry item = new SettingsManager.ListEntry((mCursor.getString(1)), (mCursor.getString(0)));
                        adapter.add(item);
                        if (item.value.equalsIgnoreCase(setting.value)) {
                            selectedIndex = j;
                        }
                        j++;
                    }
                } catch (SQLiteException e) {
                    AppCore.appState.showErrorToast(e.getMessage());
                } finally {
                    if (mCursor != null)
                        mCursor.close();
                    if (mDatabase != null)
                        AppCore.appState.releaseDatabase(mDatabase);
                }
            }
        }

        return selectedIndex;
    }

    /**
     * Must be called only after the view has been added to its parent. Views inflated with a null
     * root have no layout params until addView creates them, and the cast needs the parent to have
     * produced LinearLayoutCompat.LayoutParams.
     */
    public void setPanelTopMargin(MyPanel myPanel, int padding) {
        ViewGroup.MarginLayoutParams panelParams = (LinearLayoutCompat.LayoutParams) myPanel.getLayoutParams();
        panelParams.setMargins(0, padding, 0, 0);
        myPanel.setLayoutParams(panelParams);

    }

    /**
     * Expects settings_section to contain a header at child 0 and a body at child 1, with the
     * title text at the header's child 1. The section keeps references to the body and the title
     * label. If the container is missing, the section is returned with no panel, and its settings
     * later get no rows.
     */
    public SettingsManager.Section addExpandablePanel(SettingsManager.Section section) {

        MyPanel myContainer = findViewById(R.id.containerSettings);
        if (myContainer != null) {
            MyPanel myPanel = (MyPanel) layoutInflater.inflate(R.layout.settings_section, null);
            if (myPanel != null) {

                MyPanel header = (MyPanel) myPanel.getChildAt(0);

                if (header != null) {
                    TextView text = (TextView) header.getChildAt(1);
                    if (text != null) {
                        text.setText(section.titleResId);
                        section.label = text;
                    }
                }

                final MyPanel finalHeader = header;
                final SettingsManager.Section finalSection = section;
                // The listener reads finalSection.panel when the header is clicked, not when the
                // listener is created, so assigning the body further down is in time. Each click
                // swaps the arrow between the closed and open icons.
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView image = (ImageView) finalHeader.findViewById(R.id.expandCollapse);
                        if (finalSection.panel.getVisibility() == View.VISIBLE) {
                            finalSection.panel.setVisibility(View.GONE);
                            if (image != null)
                                image.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_collapseclosed));
                        } else {
                            finalSection.panel.setVisibility(View.VISIBLE);
                            if (image != null) {
                                image.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_collapsewhite));
                            }
                        }
                    }
                });

                MyPanel body = (MyPanel) myPanel.getChildAt(1);

                if (body != null) {
                    section.panel = body;
                }

                // Sections flagged selected start expanded with the open arrow. Other sections
                // keep whatever visibility and icon the layout declares.
                if (section != null && section.selected) {
                    section.panel.setVisibility(View.VISIBLE);
                    ImageView image = (ImageView) myPanel.findViewById(R.id.expandCollapse);
                    if (image != null)
                        image.setImageDrawable(ContextCompat.getDrawable(myPanel.getContext(), R.drawable.ic_collapsewhite));

                }

            }
            // The panel is added first and its margin is set afterwards, as setPanelTopMargin
            // requires.
            myContainer.addView(myPanel);
            setPanelTopMargin(myPanel, groupSpacing);
        }

        return section;
    }

    /**
     * maxChars is reused here as a start indent. Zero leaves the view as it is; any other value
     * goes through AppCore.dpToPxResources and becomes the start margin. The cast requires the
     * view's parent to be a LinearLayout.
     */
    public void setItemStartMargin(View check, SettingsManager.Setting setting) {

        if (setting.maxChars == 0)
            return;
        LinearLayout.LayoutParams checkParams = (LinearLayout.LayoutParams) check.getLayoutParams();
        int x = AppCore.dpToPxResources(setting.maxChars);
        checkParams.setMarginStart(x);
        check.setLayoutParams(checkParams);
    }

    /**
     * The checked state is set before the listener is attached, so filling the row never records
     * an edit. The Setting in the tag is what onCheckedChanged reads.
     */
    public void addCheckBoxRow(SettingsManager.Setting setting) {

        if (setting == null)
            return;
        if (setting.section == null || setting.section.panel == null)
            return;
        MyPanel horizontalPanel = (MyPanel) layoutInflater.inflate(R.layout.settings_checkbox, null, false);
        if (horizontalPanel != null) {

            ViewGroup parent = setting.section.panel;
            if (parent != null) {
                parent.addView(horizontalPanel);
                setPanelTopMargin(horizontalPanel, itemSpacing);

            }
            CheckBox check = (CheckBox) horizontalPanel.findViewById(R.id.checkBox1);
            final CheckBox finalCheck = check;

            check.setText(setting.labelResId);
            check.setChecked(setting.getBoolean());

            check.setTag(setting);
            check.setOnCheckedChangeListener(ActivitySettings.this);

            setItemStartMargin(check, setting);

            // A reset button appears only for settings with a non-empty altKey. It leads to
            // confirmReset, which writes into the notes column of that name. altKey must be
            // non-null for this check.
            if (!setting.altKey.equals("")) {
                ImageButton btn = (ImageButton) horizontalPanel.findViewById(R.id.buttonReset);
                if (btn != null) {
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            confirmReset(setting);

                        }
                    });
                }
            }
            if (setting.descResId != 0) {

                TextView value = (TextView) horizontalPanel.findViewById(R.id.labelDesc);
                if (value != null) {
                    if ("".equals(getText(setting.descResId))) {
                        value.setVisibility(View.GONE);
                    } else {
                        value.setText(setting.descResId);
                        value.setVisibility(View.VISIBLE);
                    }
                    setItemStartMargin(value, setting);
                }
            }

            // Tapping anywhere on the row calls performClick on the checkbox, which toggles it and
            // triggers onCheckedChanged the same way a direct tap does.
            horizontalPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalCheck.performClick();
                }
            });
        }

    }

    /**
     * Expects settings_edittext to hold the label at child 0, a panel with the EditText at its
     * child 0 at child 1, and the description at child 2. The text is set before the watcher is
     * attached, so the initial value is not recorded as an edit.
     */
    public void addEditTextRow(SettingsManager.Setting setting) {
        if (setting == null)
            return;
        if (setting.section == null || setting.section.panel == null)
            return;
        MyPanel horizontalPanel = (MyPanel) layoutInflater.inflate(R.layout.settings_edittext, null);
        if (horizontalPanel != null) {
            ViewGroup parent = setting.section.panel;
            if (parent != null) {
                parent.addView(horizontalPanel);
                setPanelTopMargin(horizontalPanel, itemSpacing);

            }
            if (setting.labelResId != 0) {
                View label = horizontalPanel.getChildAt(0);
                if (label != null) {
                    ((TextView) label).setText(setting.labelResId);
                    label.setVisibility(View.VISIBLE);
                }
            }

            MyPanel panel = (MyPanel) horizontalPanel.getChildAt(1);
            EditText edit = (EditText) panel.getChildAt(0);
            if (setting.readOnly) {
                edit.setEnabled(false);
            }
            edit.setTag(setting);
            edit.setText(setting.value);
            // Int settings get a number keyboard, which accepts only unsigned digits.
            if (setting.valueType == SettingsManager.ValueType.Int) {
                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            // maxLimit is reused as a fixed field width, converted through AppCore.dpToPx.
            if (setting.maxLimit > 0) {
                ViewGroup.LayoutParams layoutParam2 = edit.getLayoutParams();
                layoutParam2.width = AppCore.dpToPx(this, setting.maxLimit);
                edit.setLayoutParams(layoutParam2);
            }
            final EditText finalEdit = edit;
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Every text change marks the screen dirty and replaces pendingValue. Only
                    // pendingValue is clamped; the text shown in the field is left as typed.
                    markDirty(setting);
                    setting.pendingValue = s.toString();
                    if (setting.valueType == SettingsManager.ValueType.Int) {
                        // An emptied Int field is stored as "0", so the range checks below always
                        // get something to parse.
                        if (setting.pendingValue.equals("")) {
                            setting.pendingValue = "0";
                        }

                        // Text that cannot be parsed as an int counts as Integer.MAX_VALUE and so
                        // drops to the maximum. With stepMax 60, typing "99999999999" stores "60".
                        if (setting.stepMax > 0) {
                            int j;
                            try {
                                j = Integer.valueOf(setting.pendingValue);
                            } catch (NumberFormatException e) {
                                j = Integer.MAX_VALUE;
                            }
                            if (j > setting.stepMax) {
                                setting.pendingValue = String.valueOf(setting.stepMax);
                            }
                        }
                        // Raises values below the minimum. With stepMin 5, clearing the field
                        // gives "0", which then becomes "5".
                        if (setting.stepMin > 0) {
                            int j = Integer.valueOf(setting.pendingValue);
                            if (j < setting.stepMin) {
                                setting.pendingValue = String.valueOf(setting.stepMin);
                            }
                        }
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            setItemStartMargin(edit, setting);

            // A tap on the row is forwarded to the edit field as a click.
            horizontalPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalEdit.performClick();
                }
            });

            if (setting.descResId != 0) {
                View label = horizontalPanel.getChildAt(2);
                if (label != null) {
                    if ("".equals(getText(setting.descResId))) {
                        label.setVisibility(View.GONE);
                    } else {
                        ((TextView) label).setText(setting.descResId);
                        label.setVisibility(View.VISIBLE);
                    }
                    setItemStartMargin(label, setting);
                }
            }
        }
    }

    /**
     * Expects settings_radiogroup to hold the title at child 0, the RadioGroup at child 1 and the
     * description at child 2. The selected index comes from the setting's int value.
     */
    public void addRadioGroupRow(SettingsManager.Setting setting) {
        if (setting == null)
            return;
        if (setting.section == null || setting.section.panel == null)
            return;
        MyPanel horizontalPanel = (MyPanel) layoutInflater.inflate(R.layout.settings_radiogroup, null, false);


        if (horizontalPanel != null) {
            ViewGroup parent = setting.section.panel;
            if (parent != null) {

                parent.addView(horizontalPanel);
                setPanelTopMargin(horizontalPanel, itemSpacing);
            }

            RadioGroup.LayoutParams rprms;
            rprms = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);

            int selectedIndex = setting.getInt();
            ((TextView) horizontalPanel.getChildAt(0)).setText(setting.labelResId);
            RadioGroup radioGroup = (RadioGroup) horizontalPanel.getChildAt(1);
            radioGroup.setTag(setting);
            setItemStartMargin(radioGroup, setting);

            // Entries may come from a ';'-separated string resource
            if (setting.maxValue != 0)
                setting.entries = AppCore.getString(setting.maxValue).split(";");
            // Each button's id is its position. With entries "Off;On;Auto", the buttons get ids 0,
            // 1 and 2, and the one whose id equals the stored index starts checked.
            for (int k = 0; k < setting.entries.length; k++) {
                RadioButton radioButton = new RadioButton(ActivitySettings.this);
                radioButton.setId((k));
                radioButton.setText(setting.entries[k]);
                radioButton.setChecked((selectedIndex == k));
                radioButton.setTextColor(ThemeManager.resolveAttrData(ActivitySettings.this, R.attr.colorTextOnSurface));
                radioButton.setLayoutParams(rprms);
                radioGroup.addView(radioButton);
            }

            final RadioGroup finalradioGroup = radioGroup;
            if (setting.descResId != 0) {
                View label = horizontalPanel.getChildAt(2);
                if (label != null) {
                    if ("".equals(getText(setting.descResId)))
                        label.setVisibility(View.GONE);
                    else {
                        ((TextView) label).setText(setting.descResId);
                        label.setVisibility(View.VISIBLE);
                    }
                    setItemStartMargin(label, setting);
                }
            }

            // Because ids are positions, picking Auto stores pendingValue "2". The listener is
            // attached after the buttons are checked, and it does not consult loaded.
            finalradioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    ((SettingsManager.Setting) (finalradioGroup.getTag())).pendingValue = String.valueOf(checkedId);
                    markDirty(setting);
                }
            });
        }
    }

    /**
     * Expects settings_seekbar children in this order: label, description, value text, SeekBar.
     * onProgressChanged relies on the value text being child 2 of the bar's parent.
     */
    public void addSeekBarRow(SettingsManager.Setting setting) {
        if (setting == null)
            return;
        if (setting.section == null || setting.section.panel == null)
            return;
        MyPanel horizontalPanel = (MyPanel) layoutInflater.inflate(R.layout.settings_seekbar, null);
        if (horizontalPanel != null) {
            ViewGroup parent = setting.section.panel;
            if (parent != null) {

                parent.addView(horizontalPanel);
                setPanelTopMargin(horizontalPanel, itemSpacing);
            }

            if (setting.labelResId != 0) {
                View label = horizontalPanel.getChildAt(0);
                if (label != null) {
                    ((TextView) label).setText(setting.labelResId);
                    label.setVisibility(View.VISIBLE);
                }
            }

            if (setting.descResId != 0) {
                View label = horizontalPanel.getChildAt(1);
                if (label != null) {

                    if ("".equals(getText(setting.descResId)))
                        label.setVisibility(View.GONE);
                    else {
                        ((TextView) label).setText(setting.descResId);
                        label.setVisibility(View.VISIBLE);
                    }
                    setItemStartMargin(label, setting);
                }

            }

            // The value text starts as the stored value followed by the unit from hintResId, when
            // one is set.
            TextView label = (TextView) horizontalPanel.getChildAt(2);
            if (label != null) {
                String myValue = setting.value;
                if (setting.hintResId > 0) {
                    myValue += " " + getString(setting.hintResId);
                }
                label.setText(myValue);
            }

            SeekBar seekBar = (SeekBar) horizontalPanel.getChildAt(3);
            seekBar.setTag(setting);

            // Progress counts steps, not raw values. With stepMax 60 and stepSize 5, the bar has
            // 12 steps, and a stored value of "15" becomes progress 3.
            seekBar.setMax(Math.round(setting.stepMax / setting.stepSize));
            // An empty stored value is rewritten to "0" in the setting itself, so the parse below
            // and later comparisons see a number.
            if (setting.value.equals("")) {
                setting.value = "0";
            }
            seekBar.setProgress(Math.round(Integer.valueOf(setting.value) / setting.stepSize));
            seekBar.setOnSeekBarChangeListener(this);
            setItemStartMargin(seekBar, setting);

        }
    }

    /**
     * Expects settings_spinner to hold the label at child 0, a panel with the Spinner at its child
     * 0 at child 1, and the description at child 2. Theme keys get an icon adapter; every other
     * key gets a text adapter filled by fillSpinnerAdapter.
     */
    public void addSpinnerRow(SettingsManager.Setting setting) {
        int selectedIndex;
        if (setting == null)
            return;
        if (setting.section == null || setting.section.panel == null)
            return;
        MyPanel horizontalPanel = (MyPanel) layoutInflater.inflate(R.layout.settings_spinner, null);
        if (horizontalPanel != null) {
            ViewGroup parent = setting.section.panel;
            if (parent != null) {
                parent.addView(horizontalPanel);
                setPanelTopMargin(horizontalPanel, itemSpacing);
            }
            if (setting.labelResId != 0) {
                View label = horizontalPanel.getChildAt(0);
                if (label != null) {
                    ((TextView) label).setText(setting.labelResId);
                    label.setVisibility(View.VISIBLE);
                }
            }

            Spinner spinner = (Spinner) ((MyPanel) horizontalPanel.getChildAt(1)).getChildAt(0);
            spinner.setTag(setting);
            setItemStartMargin(spinner, setting);

            if (setting.key.equals("id_theme") || setting.key.equals("id_themewidget")) {
                ArrayList<IconSpinnerAdapter.SpinnerItem> itemList = new ArrayList<IconSpinnerAdapter.SpinnerItem>();
                selectedIndex = SettingsManager.loadIconsAndFindSelected(this, itemList, setting);
                IconSpinnerAdapter adapter = new IconSpinnerAdapter(this, itemList);

                spinner.setAdapter(adapter);
            } else {
                ArrayAdapter<SettingsManager.ListEntry> adapter = new ArrayAdapter<>(
                        this, R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                selectedIndex = fillSpinnerAdapter(adapter, setting);
                spinner.setAdapter(adapter);
            }

            // The initial selection is set before the listener is attached. The false argument
            // turns off the selection animation.
            spinner.setSelection(selectedIndex, false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SettingsManager.Setting mysetting = ((SettingsManager.Setting) parent.getTag());
                    if (mysetting.key.equals("id_theme") || mysetting.key.equals("id_themewidget")) {
                        onThemeItemSelected(parent, view, position, id);
                    } else {
                        SettingsManager.ListEntry item = (SettingsManager.ListEntry) parent.getItemAtPosition(position);
                        // Only changes made after loading are recorded, and only when the chosen
                        // value differs from the stored one.
                        if (loaded) {
                            if (item != null) {
                                if (!item.value.equals(mysetting.value)) {
                                    // While the saved lock-settings version is below 1, turning
                                    // ShortPassword on is refused if the password is a 4-dot
                                    // pattern. The spinner goes back to entry 0, a message is
                                    // shown, and nothing is marked dirty.
                                    if (mysetting.key.equals("ShortPassword") && com.LANDERA.vipnotes.lock.LockSettings.savedVersion < 1) {
                                        if (position > 0) {
                                            String type = AppCore.featureFlags.getString("password_type");
                                            int pSize = AppCore.featureFlags.getInt("password_pattern_size");
                                            if (type.equals("pattern") && pSize == 4) {
                                                parent.setSelection(0);
                                                AppCore.showResourceMessage(view.getContext(), R.string.VolumeWarning);
                                                return;
                                            }
                                        }
                                    }
                                    mysetting.pendingValue = item.value;
                                    // For the lang key, the stored value is the entry at the same
                                    // position in the languages string array, not the adapter
                                    // item's value. The array order must therefore match the
                                    // spinner entries.
                                    if (mysetting.key.equals("lang")) {
                                        String[] langIso = getResources().getStringArray(R.array.languages);
                                        mysetting.pendingValue = (langIso[position]);
                                    }
                                    markDirty(mysetting);
                                }
                            }
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            final Spinner finalspinner = spinner;
            // Tapping the row opens the spinner's dropdown.
            horizontalPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalspinner.performClick();
                }
            });
            if (setting.descResId != 0) {
                View label = horizontalPanel.getChildAt(2);
                if (label != null) {
                    if ("".equals(getText(setting.descResId)))
                        label.setVisibility(View.GONE);
                    else {
                        ((TextView) label).setText(setting.descResId);
                        label.setVisibility(View.VISIBLE);
                    }
                    setItemStartMargin(label, setting);
                }
            }

            // The short-password and biometric spinners are disabled while the notes are locked,
            // so they can be changed only after unlocking.
            if (setting.key.equals("ShortPassword")) {
                boolean el = AppCore.appState.unlocked;
                horizontalPanel.setEnabled(el);
                spinner.setEnabled(el);
            }
            if (setting.key.equals("biometric")) {
                boolean el = AppCore.appState.unlocked;
                horizontalPanel.setEnabled(el);
                spinner.setEnabled(el);
            }
        }
    }

    /**
     * Theme entries are compared and stored by their id. The tag must hold the Setting, otherwise
     * nothing is recorded.
     */
    public void onThemeItemSelected(AdapterView<?> parent, View view, int position, long id) {
        IconSpinnerAdapter.SpinnerItem item = (IconSpinnerAdapter.SpinnerItem) parent.getItemAtPosition(position);

        if (parent.getTag() != null) {
            SettingsManager.Setting mysetting = ((SettingsManager.Setting) parent.getTag());
            if (loaded) {
                if (item != null) {
                    if (!item.id.equals(mysetting.value)) {
                        mysetting.pendingValue = item.id;
                        markDirty(mysetting);

                        if (mysetting.key.equals("id_theme")) {
                            mysetting.pendingValue = item.id;
                            markDirty(mysetting);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets changed and shows the toolbar's apply button. onCreate calls setupTopToolbar before
     * loadSettings, ahead of any listener that can reach this method.
     */
    public void markDirty(SettingsManager.Setting setting) {
        changed = true;
        ImageView image = topToolbar.findViewById(R.id.btnApplySettings);
        if (image != null)
            image.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the column named by altKey on every row of MyNotes, with the pending value bound as the
     * single parameter. A success or error message is shown, and the database is released on both
     * paths.
     */
    void saveSettingToDatabase(final SettingsManager.Setting setting) {
        SQLiteDatabase mDatabase = AppCore.appState.openDatabase();


        String sql = " UPDATE MyNotes set " + setting.altKey + "=?  ";

        try {
            mDatabase.execSQL(sql, new Object[]{setting.pendingValue});
            AppCore.showResourceMessage(ActivitySettings.this, R.string.db_update_ok);
        } catch (SQLiteException e) {
            AppCore.appState.showMessage(e.getMessage());
        }

        AppCore.appState.releaseDatabase(mDatabase);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores "true" or "false" as the pending value. Checking password_for_clear also
        // remembers the box and opens the password prompt with request 111; unchecking it opens no
        // prompt.
        if (loaded) {
            SettingsManager.Setting setting = (SettingsManager.Setting) buttonView.getTag();
            setting.pendingValue = String.valueOf(isChecked);
            markDirty(setting);
            if (isChecked) {
                if (setting.key.equals("password_for_clear")) {
                    lastClickedView = buttonView;
                    Intent intent = new Intent(this, ActivityPassword.class);
                    AppCore.openPassword(111, this);
                }
            }
        }
    }

    /**
     * The apply bar is hidden even when saveSettings has only opened the password prompt and
     * returned without applying anything.
     */
    public void onClickButtonApply(View view) {
        saveSettings();
        MyPanel applyBar = topToolbar.findViewById(R.id.applybar);
        if (applyBar != null)
            applyBar.setVisibility(View.GONE);

    }

    /**
     * On OK, if the reset succeeds, a message is shown, RESULT_OK is set, flagL is raised for
     * later handling, and the screen finishes. If the reset fails, the screen stays open.
     */
    public void onClickParams_ClearDatabase(View v) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        builder.setTitle(R.string.text_clear_database);
        builder.setIcon(R.drawable.ic_warning);
        builder.setMessage(AppCore.appState.getString(R.string.message_clear_database));
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            if (AppCore.appState.resetDatabase()) {
                AppCore.appState.showMessage(AppCore.appState.getString(R.string.message_database_cleared));
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                AppCore.flagL = true;
                finish();

            }
        });
        builder.setNegativeButton(R.string.buttonNegativeText, (dialog, which) -> {

        });
        builder.show();
    }

    /**
     * Same flow as clearing the database, reusing its title. A successful password reset also
     * unlocks with the empty password before finishing.
     */
    public void onClickParams_ClearPassword(View v) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        builder.setTitle(R.string.text_clear_database);
        builder.setIcon(R.drawable.ic_warning);
        builder.setMessage(AppCore.appState.getString(R.string.message_clear_password));
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            if (AppCore.appState.resetPassword()) {
                AppCore.appState.showMessage(AppCore.appState.getString(R.string.message_password_cleared));
                AppCore.appState.unlockWithEmptyPassword();
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                AppCore.flagL = true;
                finish();
            }
        });
        builder.setNegativeButton(R.string.buttonNegativeText, (dialog, which) -> {

        });
        builder.show();
    }

    public void onClickParams_DatabasePath(View v) {
        showDatabasePathDialog(this);
    }

    /**
     * The files dialog needs available storage and unlocked notes. Each missing condition shows
     * its own message instead of the dialog.
     */
    public void onClickParams_FilesPath(View v) {
        if (AppCore.appState.isStorageAvailable()) {
            if (AppCore.appState.unlocked) {
                showFilesPathDialog(this);
            } else {
                AppCore.showResourceMessage(this, R.string.FilesPasswordRequired);
            }
        } else {
            AppCore.showResourceMessage(this, R.string.ErrorStorageNotAvailable);
        }
    }

    /**
     * Resets the floating button positions and raises AppCore.widgetReady, then only shows an
     * informational dialog.
     */
    public void onClickParams_RestoreButtons(View v) {
        MyFab.resetPositions(this);
        AppCore.widgetReady = true;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        builder.setMessage(R.string.message_restore_buttons);
        builder.setPositiveButton(R.string.button_close, (dialog, which) -> {

        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // allowReauth mirrors SafeSettings and is set before the layout or toolbar is created.
        allowReauth = AppCore.featureFlags.getBoolean("SafeSettings");

        context = this;
        // The content view has to exist before loadSettings, because addExpandablePanel looks up
        // the settings container in it.
        setContentView(R.layout.activity_params);

        setupTopToolbar(R.layout.toolbar_collapsible_settings);

        layoutInflater = getLayoutInflater();
        loadSettings();

        // The advanced group's header toggles the child at index 1 of its parent and swaps the
        // arrow, the same way section headers do.
        MyPanel advancedPanel = findViewById(R.id.settings_advanced);
        advancedPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView image = (ImageView) v.findViewById(R.id.expandCollapse);
                MyPanel groupParent = (MyPanel) v.getParent();
                MyPanel groupPanel = (MyPanel) groupParent.getChildAt(1);
                if (groupPanel.getVisibility() == View.VISIBLE) {
                    groupPanel.setVisibility(View.GONE);
                    if (image != null)
                        image.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_collapseclosed));
                } else {
                    groupPanel.setVisibility(View.VISIBLE);
                    if (image != null) {
                        image.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_collapsewhite));
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_item_close, menu);
        AppCore.tintMenuIcon(this, menu.findItem(R.id.menuClose));
        return true;

    }

    @Override
    protected void onDestroy() {
        // The progress helper is released before the base class tears the activity down.
        ProgressHelper.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and Escape both go through handleBack on key release, so unsaved edits trigger the
        // save prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {

            handleBack(true);
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button finishes directly, skipping handleBack and its unsaved-changes prompt.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // When closeapp is on, flagL is raised before the usual back handling runs.
        if (item.getItemId() == R.id.menuClose) {
            if (AppCore.featureFlags.getBoolean("closeapp"))
                AppCore.flagL = true;

            handleBack(false);
        }


        return true;
    }

    /**
     * Acts only on user touches after loading. Progress is converted back to a value by
     * multiplying by stepSize and raising it to stepMin. With stepSize 5, stepMin 1 and progress
     * 0, the value becomes 1 and the label reads "1" plus the unit.
     */
    @Override
    public void onProgressChanged(SeekBar p, int progress, boolean isTouch) {
        SettingsManager.Setting setting = (SettingsManager.Setting) p.getTag();
        if (loaded) {
            if (isTouch) {

                if (setting.widgetType == SettingsManager.WidgetType.SeekBar) {
                    ViewGroup parent2 = (MyPanel) p.getParent();
                    if (parent2 != null) {
                        TextView label = (TextView) parent2.getChildAt(2);
                        if (label != null) {
                            int myProgress = Math.round(progress * setting.stepSize);
                            if (myProgress < setting.stepMin)
                                myProgress = setting.stepMin;
                            setting.pendingValue = String.valueOf(myProgress);
                            markDirty(setting);
                            // For Autolock, a value below 1 shows the lock-disabled text instead
                            // of a number; the pending value is still stored.
                            if (setting.key.equals("Autolock")) {
                                if (myProgress < 1) {
                                    label.setText(R.string.Lock_Disabled);
                                    return;
                                }
                            }
                            label.setText(String.valueOf(myProgress) + " " + getString(setting.hintResId));
                        }
                    }
                }
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Marks the screen dirty again when a drag ends, whether or not the value actually moved.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (loaded) {
            markDirty(((SettingsManager.Setting) seekBar.getTag()));
        }
    }
}
