/*
 * Shows one note from the MyNotes table and lets the user edit and save it. All note state lives
 * in the shared AppCore.rowController (NoteData), while this activity owns the views. onCreate
 * builds the screen and wires the switches and the search field; onPostCreate then calls
 * loadIntent, which may first route through the password screen before loadNote rebuilds the rows
 * in view mode, and setupEditor or restoreFocus flip the whole view tree between edit and view
 * mode through refreshEditMode. saveNote captures the note on the main thread, writes it on a
 * worker thread and reports back through handler messages that open and close the wait form.
 * Results of the password, icon, label, reminder, picker and export screens come back to
 * onRoutedResult keyed by request code, and the ready flag, set to true only in onResume, keeps
 * switch and checkbox listeners from acting on programmatic changes.
 */
package com.LANDERA.vipnotes;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.ParcelableSpan;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.TooltipCompat;

import com.LANDERA.vipnotes.tasks.ActivityReminder;
import com.LANDERA.vipnotes.tasks.Reminder;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import ui.AutoFormat;
import ui.ProgressHelper;
import helpers.UriUtils;

public class ActivityNote extends BaseActivity {
    /**
     * Intent that loadIntent last processed. loadNote reads NoteType, NoteSubType and id_parent
     * from it, onWaitFormHide checks its NoteID to recognise a freshly created section, and a
     * successful password result (request 102) passes it back to loadIntent.
     */
    Intent openIntent = null;
    Animation animation = null;

    public MyPanel rootPanel = null;
    /**
     * Bound in onCreate to the editFind view, so it is the search field: its text becomes
     * finder.query through SearchTextWatcher, and the keyboard search action runs find next.
     */
    EditText titleEdit;

    /**
     * False until onResume. Switch, checkbox and spinner handlers return early while it is false,
     * so the setChecked calls made while the note loads only recolour the switches instead of
     * locking, hiding sections or rewriting settings.
     */
    public boolean ready = false;
    // True while the save worker runs.
    volatile boolean busy = false;

    /**
     * Lock switch, checked when the note's zoomLevel is 1. refreshView sets it from that value,
     * and touching it goes through onClickButtonLock, which writes the switch state back into
     * zoomLevel.
     */
    SwitchCompat lockSwitch;
    /**
     * Section switch, bound to the switch_exturl view; checked means sections are shown, the
     * inverse of rowController.hideSections.
     */
    SwitchCompat sectionSwitch;

    /**
     * Search state for this screen: the query comes from AppCore.pendingText or the search field,
     * find next calls search(null), and saveNote resets it before saving in edit mode.
     */
    public NoteSearch finder = new NoteSearch(this);
    /**
     * Set by onCreateOptionsMenu; until then updateMenu changes nothing.
     */
    Menu optionsMenu = null;

    private int scrollOffset = 0;

    /**
     * One listener shared by every settings checkbox that setupSettingsPanel wires. Any change
     * re-reads all boxes and the theme spinner through applySettings, not just the box that
     * changed.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (ready) {
                applySettings();
                // Turning on the move-checked-to-bottom box restyles every row of the main table
                // through styleAllRows; turning it off skips this step.
                if (buttonView.getId() == R.id.checkSort && buttonView.isChecked()) {
                    AppCore.rowController.styleAllRows((TableLayout) findViewById(R.id.tableNote));
                }
            }
        }
    };

    // Runs the wait form actions posted by the save thread on the main thread
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // The action string picks the step: "WaitFormShow" opens the wait form, "WaitFormHide"
            // ends a successful save, and "WaitFormError|" followed by the exception text reports
            // a failure. The messages built in saveNote all carry this key; a message without it
            // would leave action null and fail on equals.
            String action = message.getData().getString("action");
            if (action.equals("WaitFormShow")) {
                onWaitFormShow();
                return;
            }
            if (action.equals("WaitFormHide")) {
                onWaitFormHide();
                return;
            }
            if (action.startsWith("WaitFormError|")) {
                // The whole action string, prefix included, becomes the dialog text; the indicator
                // stops and OK only closes the dialog, so the screen stays in the mode it was in.
                ProgressHelper.setMessage(action);
                ProgressHelper.stopProgress();
                ProgressHelper.setButton(R.id.buttonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProgressHelper.close();
                    }
                });
                return;
            }
            action.equals("WaitFormMessage");
        }
    };

    /**
     * Shows the stored size text of the current note; layouts without the noteSize view are left
     * alone.
     */
    public void updateSizeCounter() {
        TextView noteSize = (TextView) findViewById(R.id.noteSize);
        if (noteSize != null) {
            noteSize.setText(AppCore.rowController.getNoteSizeText(AppCore.rowController.noteId));
        }
    }

    /**
     * Shows the side panel of formatting buttons and gives its four add and hide buttons their
     * tooltips. For a section (noteType -1) the panel, text row, file row and hide-section buttons
     * are hidden, because sections carry no body rows: loadNote skips populateLayout for them.
     */
    public void applyTooltips() {
        View panel = (MyPanel) findViewById(R.id.panelTooltips);
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);

            if (AppCore.rowController.noteType == -1) {
                View v1 = panel.findViewById(R.id.buttonAddPanel);
                if (v1 != null)
                    v1.setVisibility(View.GONE);
                View v2 = panel.findViewById(R.id.buttonAddRowText);
                if (v2 != null)
                    v2.setVisibility(View.GONE);
                View v3 = panel.findViewById(R.id.buttonAddRowFiles);
                if (v3 != null)
                    v3.setVisibility(View.GONE);
                View v4 = panel.findViewById(R.id.buttonHideSection);
                if (v4 != null)
                    v4.setVisibility(View.GONE);
            }
        }
        ImageView buttonAddPanel = (ImageView) findViewById(R.id.buttonAddPanel);
        TooltipCompat.setTooltipText(buttonAddPanel, getString(R.string.bt_addpanel));

        ImageView buttonAddRowText = (ImageView) findViewById(R.id.buttonAddRowText);
        TooltipCompat.setTooltipText(buttonAddRowText, getString(R.string.bt_addrowtext));

        ImageView buttonAddRowFiles = (ImageView) findViewById(R.id.buttonAddRowFiles);
        TooltipCompat.setTooltipText(buttonAddRowFiles, getString(R.string.bt_addrowfiles));

        ImageView buttonHideSection = (ImageView) findViewById(R.id.buttonHideSection);
        TooltipCompat.setTooltipText(buttonHideSection, getString(R.string.ac_hidesection));
    }

    /**
     * Reached through openHelp from the style menu item; installs the note style layout as the
     * bottom toolbar, the same layout onCreate installs.
     */
    public void showMainLayout() {
        setupBottomToolbar(R.layout.panel_note_style);
    }

    /**
     * Asked when back is pressed in edit mode with attachmentsChanged set and ReturnFromEditor 0.
     * No reloads a saved note from the database in view mode, dropping the edits on screen, or
     * closes a new note unsaved; Yes saves and stays, since closeAfterSave is not set here.
     */
    private void confirmExit() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        builder.setTitle(R.string.noteedit_cancel);
        builder.setIcon(R.drawable.ic_help_outline);
        builder.setNegativeButton(R.string.bt_nothanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                if (AppCore.rowController.noteId > 0)
                    loadNote(false);
                else
                    finishEditing(false);
            }
        });

        builder.setPositiveButton(R.string.bt_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                save();
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Copies the lower-cased text of the search field into finder.query after each change; the
     * before-change and on-change callbacks do nothing.
     */
    public class SearchTextWatcher implements TextWatcher {
        protected EditText editor;

        public SearchTextWatcher(EditText editCtrl) {
            editor = editCtrl;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            finder.query = editable.toString().toLowerCase();
        }
    }


    /**
     * Handles request 150, started by pickImage. The picked content is read as text by
     * FileImporter and put into a new text row added the same way as the add-text button; in view
     * mode the screen then switches to the editor. With no result intent or no URI the user gets a
     * closable message dialog instead.
     */
    private void handleFilePickResult(Intent data) {
        String text = "";
        String message = "";
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                FileImporter importer = new FileImporter();
                text = importer.readUriText(this, uri);
                // Create a row and put the file text in it
                View newRow = addRowFromPanel(null, R.layout.note_text);
                // addRowFromPanel returns null when no table can be found, for example when the
                // main table has no rows yet; the read text is then dropped without a message.
                if (newRow == null)
                    return;
                // In edit mode the new row's edit field takes the text and the focus; in view mode
                // the text goes into the row's text view first, and setupEditor then converts the
                // screen, this text included, to edit mode.
                if (AppCore.rowController.editMode) {
                    MyEdit edit = (MyEdit) newRow.findViewById(R.id.editText);
                    if (edit != null) {
                        edit.setText(text);
                        edit.requestFocus();
                    }
                } else {
                    TextView tv = (MyText) newRow.findViewById(R.id.textText);
                    if (tv != null)
                        tv.setText(text);
                    setupEditor(this);
                }
            } else {
                message = getString(R.string.nt_noselectfile);
            }
        } else {
            message = getString(R.string.nt_noselectfile);
        }

        // message is only set on the two failure paths, so a successful import opens no dialog.
        if (!"".equals(message)) {
            ProgressHelper.open(this);
            ProgressHelper.setMessage(message);
            ProgressHelper.stopProgress();
            ProgressHelper.enableClose();
        }
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResultRouted(intent, 150, this);
    }

    /**
     * Builds the password generator dialog. A password is made as soon as the dialog appears and
     * on each Generate press; OK inserts the shown result at the cursor of the focused note field
     * through insertText and closes the dialog.
     */
    public void showPasswordGenerator() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final MyPanel panel = (MyPanel) inflater.inflate(R.layout.dialog_generator, null);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        builder.setView(panel);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                GenPass(panel);
            }
        });

        Button button1 = (Button) panel.findViewById(R.id.buttonGenerate);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GenPass(panel);
            }
        });

        Button button2 = (Button) panel.findViewById(R.id.buttonOk);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView t = (TextView) panel.findViewById(R.id.butresult);
                String buf = t.getText().toString();
                insertText(buf);
                dialog.cancel();
            }
        });

        SeekBar seekVal = (SeekBar) panel.findViewById(R.id.seekVal);
        seekVal.setMax(40);

        seekVal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar runs from 0 to 40, but values under 4 are pushed back to 4; that
                // setProgress call re-enters this listener with 4, which updates the label, so the
                // length stays within 4 to 40.
                if (progress < 4) {
                    seekBar.setProgress(4);
                } else {
                    TextView t = (TextView) panel.findViewById(R.id.Butlen);
                    t.setText(String.valueOf(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Default length 8. The listener is already attached, so this also updates the label; the
        // two lines below set it again for the case where the bar already stood at 8 and no change
        // event fired.
        seekVal.setProgress(8);

        TextView t = (TextView) panel.findViewById(R.id.Butlen);
        t.setText(String.valueOf(seekVal.getProgress()));

        dialog.show();
    }

    /**
     * Prepares the shared controller for the note named by the intent and shows it. Called from
     * onPostCreate, from onNewIntent when another note is asked for, and again after the password
     * screen (request 102) succeeds. Order matters: the controller is reset, ids and the lock
     * value are read from the database, the password gate may stop here, then the note is loaded
     * in view mode and the editor is started when needed.
     */
    public void loadIntent(Intent intent) {
        // A null argument falls back to the launching intent; URI grant flags are cleared before
        // the intent is kept as openIntent or handed to setResult.
        intent = clearGrantFlags(intent == null ? getIntent() : intent);

        // Update the return to parent value
        setResult(RESULT_CANCELED, intent);

        NoteData.checkboxEditMode = false;
        openIntent = intent;
        // The controller is reset before any id is read, so nothing of a previously shown note
        // carries into this one.
        AppCore.rowController.initState(0);

        // NoteID 0 stands for a new, unsaved note; every database lookup below is skipped for it.
        AppCore.rowController.noteId = intent.getIntExtra("NoteID", 0);
        AppCore.rowController.layoutType = intent.getIntExtra("NoteSubType", 0);
        fromOutside = intent.getBooleanExtra("from_outside", false);

        // Check if the note is present
        if (AppCore.rowController.noteId != 0 && "".equals(
                AppCore.appState.queryString("MyNotes", "_ID", "_ID", String.valueOf(AppCore.rowController.noteId)))) {
            // An empty string from queryString is taken to mean the row is gone; the user sees a
            // message and the activity closes before anything is loaded.
            AppCore.appState.showMessageRes(R.string.noteedit_notfound);
            finish();
            return;
        }

        if (AppCore.rowController.noteId != 0) {
            // Get encryption mode
            String test = AppCore.appState.queryString("MyNotes", "NoteEnc", "_ID", String.valueOf(AppCore.rowController.noteId));
            // NoteEnc becomes zoomLevel, and throughout this class 1 means locked: the lock
            // switch, the password gate, allowReauth and the secure window flag all read it. An
            // empty value leaves zoomLevel as initState set it.
            if (!"".equals(test))
                AppCore.rowController.zoomLevel = Integer.valueOf(test);

            // Get id_parent
            String parent = AppCore.appState.queryString("MyNotes", "id_parent", "_ID", String.valueOf(AppCore.rowController.noteId));
            // parentId comes from id_parent; -1 is read as the trash by updateBreadcrumb and
            // deleteNote.
            AppCore.rowController.parentId = Integer.valueOf(parent);
        }

        // Password gate: when the app is not unlocked and either the note is locked or the
        // CheckMasterPassword setting is on, request 102 opens the password screen and loading
        // stops here. A successful result calls loadIntent again with openIntent; a cancelled one
        // closes this activity.
        if (!AppCore.appState.unlocked &&
                (AppCore.rowController.zoomLevel == 1 ||
                        AppCore.featureFlags.getBoolean("CheckMasterPassword")
                )
        ) {
            AppCore.openPassword(102, this);
            return;
        }

        // The note is first loaded in view mode, then the breadcrumb shows the folder path of
        // parentId.
        reloadNote();
        if (AppCore.rowController != null) {
            updateBreadcrumb(this, AppCore.appState.buildPathInfo(AppCore.rowController.parentId));
        }

        // Existing notes open in view mode unless editing was requested
        if (AppCore.rowController.noteId != 0 && !AppCore.startEditing) {
            return;
        }

        // Reached for new notes and when AppCore.startEditing asks for editing; setupEditor clears
        // startEditing, so the next note opened starts in view mode again.
        setupEditor(this);
    }

    /**
     * On API level O (26) and later removes the read and write URI grant flags and returns the
     * same intent object; on older levels, or for null, the argument comes back unchanged.
     */
    public Intent clearGrantFlags(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && intent != null) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        return intent;
    }

    /**
     * Decides how leaving works. finish is true from the home button and false from the back or
     * escape key and from closeApp. An open bottom toolbar is closed first; in view mode the
     * activity finishes; in edit mode the path depends on attachmentsChanged and, when it is set,
     * on the ReturnFromEditor setting.
     */
    @Override
    public void handleBack(final Boolean finish) {
        if (toolbarVisible) {
            hideToolbar();
        } else {
            if (AppCore.rowController.editMode) {
                // Ask what to do with unsaved changes
                if (AppCore.rowController.attachmentsChanged) {
                    int action = AppCore.featureFlags.getInt("ReturnFromEditor");
                    // ReturnFromEditor 0 asks the user, 1 saves without asking and closes once the
                    // save ends, 2 leaves without saving; any other value leaves the user on the
                    // screen with nothing done.
                    switch (action) {
                        // With finish the dialog offers save-then-close; without it confirmExit
                        // offers save-and-stay or revert.
                        case 0: {
                            if (finish) {
                                // confirm save
                                confirmSaveAndFinish(Boolean.valueOf(finish));
                            } else {
                                // confirm cancel
                                confirmExit();
                            }
                            break;
                        }
                        case 1: {
                            // save without questions
                            AppCore.rowController.closeAfterSave = true;
                            save();
                            break;
                        }
                        case 2: {
                            // just exit without edits
                            finishEditing(Boolean.valueOf(finish));
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // Without changed attachments, a saved note either closes (finish) or drops
                    // back to view mode through restoreFocus with the screen content kept; a new
                    // note closes, so nothing is stored for it.
                    if (AppCore.rowController.noteId > 0) {
                        // Existing note without changes
                        if (finish) {
                            finishEditing(true);
                        } else {
                            restoreFocus();
                        }
                    } else {
                        // New note without changes, so simply exit
                        finishEditing(false);
                    }
                }
            } else {
                finishEditing(finish);
            }
        }
    }

    /**
     * Yes sets closeAfterSave, which onWaitFormHide reads after the save has finished to call
     * finishEditing(false); No finishes without saving and passes finish on.
     */
    private void confirmSaveAndFinish(final Boolean finish) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        builder.setTitle(R.string.noteedit_cancel);
        builder.setIcon(R.drawable.ic_help_outline);
        builder.setNegativeButton(R.string.bt_nothanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finishEditing(finish);
            }
        });

        builder.setPositiveButton(R.string.bt_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                //save then finish
                AppCore.rowController.closeAfterSave = true;
                save();
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Places the floating button at the position stored under the key "NOTE".
     */
    public void setupFab() {
        MyFab fab = (MyFab) findViewById(R.id.buttonAddnote);
        if (fab != null) {
            fab.loadPosition("NOTE");
        }
    }

    /**
     * Inserts text at the end of the selection of the focused note field and puts the cursor after
     * it. For "abcdef" with the cursor at 3, inserting "12" gives "abc12def" with the cursor at 5.
     * A focused view of another type, or a selection end of -1, leaves everything unchanged, and
     * any exception is swallowed.
     */
    void insertText(String text) {
        try {
            View focused = this.getCurrentFocus();
            if (focused != null && MyEdit.class.isAssignableFrom(focused.getClass())) {
                MyEdit view = (MyEdit) focused;
                Editable s = view.getText();
                int i = view.getSelectionEnd();
                if (i >= 0) {
                    s.insert(i, text);
                    view.setText(s);
                    view.setSelection(i + text.length());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the result view of the generator panel with a password as long as the bar's value. The
     * characters come from the resource sets whose boxes are checked, joined in box order; each
     * position is an independent SecureRandom draw from the joined set, so characters can repeat.
     * With a joined set of N characters and length 8, that is 8 draws from N; with no box checked
     * the result is empty.
     */
    public void GenPass(View view) {
        SeekBar seekVal = (SeekBar) view.findViewById(R.id.seekVal);
        int ln = seekVal.getProgress();

        String abc = "abcdefghijklmnopqrstuvwxyz";
        abc = abc.toUpperCase();

        CheckBox check1 = (CheckBox) view.findViewById(R.id.check1);
        boolean A2Z = (check1.isChecked());

        CheckBox check2 = (CheckBox) view.findViewById(R.id.check2);
        boolean a2z = (check2.isChecked());

        CheckBox check3 = (CheckBox) view.findViewById(R.id.check3);
        boolean azl = (check3.isChecked());

        CheckBox check4 = (CheckBox) view.findViewById(R.id.check4);
        boolean nums = (check4.isChecked());

        CheckBox check5 = (CheckBox) view.findViewById(R.id.check5);
        boolean sym = (check5.isChecked());

        String S = "";

        if (A2Z) S = S + getString(R.string.gen_uppercase);
        if (a2z) S = S + getString(R.string.gen_lowercase);
        if (azl) S = S + getString(R.string.gen_lowercase2);
        if (nums) S = S + getString(R.string.gen_numbers);
        if (sym) S = S + getString(R.string.gen_symbols);

        String result = "";
        Random rnd = new SecureRandom();

        // No character set selected gives an empty password
        for (int i = 0; i < ln && S.length() > 0; i++) {
            // nextInt(S.length()) yields 0 to length minus 1, so substring(a, a + 1) is always one
            // character inside the string.
            int a = rnd.nextInt(S.length());
            result = result + S.substring(a, a + 1);
        }

        TextView t1 = (TextView) view.findViewById(R.id.butresult);
        t1.setText(result);
    }

    /**
     * Builds the screen but does not load the note; that happens in onPostCreate once the views
     * exist. Zoom, bottom toolbar and theme are set before setContentView, because a theme set
     * after the layout is inflated does not restyle views already created. The activity also
     * registers itself as AppCore.noteActivity here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NoteData.checkboxEditMode = false;

        loadZoom();

        setupBottomToolbar(R.layout.panel_note_style);

        AppCore.noteActivity = this;
        applyTheme2();

        setContentView(R.layout.activity_note);

        setupTopToolbar(R.layout.toolbar_note);
        topToolbar.setBottom(10); // shrink the menu a bit

        titleEdit = (EditText) findViewById(R.id.editFind);
        rootPanel = (MyPanel) findViewById(R.id.panelRoot);

        // The section switch is the switch_exturl view; its listener recolours it on every change
        // and toggles section visibility only for a touch while ready.
        sectionSwitch = (SwitchCompat) findViewById(R.id.switch_exturl);
        sectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // update text color
                if (isChecked) {
                    sectionSwitch.setTextColor(AppCore.resolveThemeColor(ActivityNote.this, R.attr.colorSectionOn));
                } else {
                    sectionSwitch.setTextColor(AppCore.resolveThemeColor(ActivityNote.this, R.attr.colorSectionOff));
                }

                // Ignore calls before the activity is resumed
                if (!ready) return;
                // Only react when the switch is shown
                if (buttonView.isShown() && buttonView.isPressed()) {
                    // isPressed is only true while the user is touching the switch, so setChecked
                    // calls from refreshView do not reach onClickButtonHideSection.
                    onClickButtonHideSection(buttonView);
                }
            }
        });

        lockSwitch = (SwitchCompat) findViewById(R.id.switch_lock);

        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // update text color
                if (isChecked) {
                    lockSwitch.setText(R.string.ntn_lock2);
                    lockSwitch.setTextColor(AppCore.resolveThemeColor(ActivityNote.this, R.attr.colorLockOn));
                } else {
                    lockSwitch.setText(R.string.ntn_lock1);
                    lockSwitch.setTextColor(AppCore.resolveThemeColor(ActivityNote.this, R.attr.colorLockOff));
                }

                if (!ready) return;

                // Only when self clicked ( locking )
                // Otherwise we would lock whenever a new note was loaded
                if (isChecked) {
                    if (buttonView.isShown() && buttonView.isPressed()) {
                        onClickButtonLock(buttonView);
                    }
                }
            }
        });

        // Clicking the lock switch toggles the note lock. Turning it on by touch is already
        // handled by the checked-change listener above.
        lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The complement of the checked-change case: this runs for a touch that turned the
                // switch off, and for clicks that do not come from a visible, pressed switch.
                // Turning the switch on by touch is left to the change listener above.
                if (ready && !(lockSwitch.isChecked() && view.isShown() && view.isPressed())) {
                    onClickButtonLock(view);
                }
            }
        });

        setupFab();

        // Get search string
        if (!AppCore.pendingText.equals("")) {
            finder.query = AppCore.pendingText;
        }

        // The search field starts with the current query, copies every later change into
        // finder.query, and runs find next on the keyboard search action.
        if (titleEdit != null) {
            titleEdit.setText(finder.query);
            titleEdit.addTextChangedListener(new SearchTextWatcher(titleEdit));
            titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        onClickButtonFindNext(null);
                    }

                    // Returning false leaves the action unconsumed, so the keyboard's own handling
                    // still runs.
                    return false;
                }
            });
        }
    }

    /**
     * Keeps the menu for updateMenu and tints the close and delete icons to the theme.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        AppCore.tintMenuIcon(this, menu.findItem(R.id.action_close));
        AppCore.tintMenuIcon(this, menu.findItem(R.id.action_deletenote));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * With the closeapp setting on and the note not opened from outside, sets AppCore.flagL, which
     * onStop and onRoutedResult act on by locking notes; then leaves the way the back key would.
     */
    public void closeApp(MenuItem item) {
        if (AppCore.featureFlags.getBoolean("closeapp")) {
            if (!fromOutside)
                AppCore.flagL = true;
        }

        handleBack(Boolean.FALSE);
    }

    public void openSettings(@SuppressWarnings("unused") MenuItem item) {
        AppCore.openAbout(this);
    }

    public void deleteCurrentNote() {
        deleteNote(Integer.toString(AppCore.rowController.noteId));
    }

    /**
     * Adds a row of the given layout to the main table. When focus is requested and the row
     * exists, the note is marked changed, and a block row (note_row) also gets a first text cell
     * through its add-cell button, whose edit field shows the block-name hint.
     */
    public MyRow addRow(int type, @SuppressWarnings("SameParameterValue") String value,
                        @SuppressWarnings("SameParameterValue") Boolean focus
    ) {
        TableLayout tl = (TableLayout) findViewById(R.id.tableNote);
        MyRow newRow = AppCore.rowController.addRow(this, tl, type, value, focus);
        if (focus && newRow != null) {
            NoteData.markModified();

            if (type == R.layout.note_row) {
                View row2 = NoteData.createRow(this, R.layout.note_text, (MyImageButton) newRow.findViewById(R.id.buttonAddCell), Boolean.FALSE);
                if (row2 != null) {
                    // Ensure we have something editable
                    MyPanel panel = (MyPanel) row2.findViewById(R.id.tdEdits);
                    MyEdit edit = (MyEdit) panel.getChildAt(0);
                    if (edit != null) {
                        edit.setHint(R.string.hint_block_name);
                    }
                }
            }
        }

        return newRow;
    }

    /**
     * Adds an item row of layoutId to the table the user is working in and focuses it. The table
     * is the one findFocusedTable reports or, failing that, the item table of the first main row
     * (when adding to top) or the last one. Its panel is expanded, the row inserted and the
     * keyboard opened on its edit field. Returns null when no table is found.
     */
    public MyRow addRowFromPanel(View view, int layoutId) {
        TableLayout table = findFocusedTable();
        if (table == null) {
            ViewGroup noteTable = (TableLayout) findViewById(R.id.tableNote);
            View row;
            if (noteTable != null) {
                int count = noteTable.getChildCount();
                if (count > 0) {
                    if (AppCore.rowController.addToTop) {
                        row = (MyRow) noteTable.getChildAt(0);
                    } else {
                        row = (MyRow) noteTable.getChildAt(count - 1);
                    }
                } else {
                    row = null;
                }
            } else {
                row = null;
            }
            if (row != null) {
                table = (TableLayout) row.findViewById(R.id.resultItems);
            }
        }

        if (table != null) {
            try {
                MyPanel parent = (MyPanel) table.getParent();
                if (parent != null) {
                    AppCore.rowController.setPanelExpanded(parent, Boolean.TRUE);
                }
            } catch (Exception ex) {
            }

            NoteData controller = AppCore.rowController;
            boolean atEnd = !controller.addToTop;
            // The insert index follows the same flags that createItemRow gets: with addToTop and
            // moveCheckedToBottom both off, a table of 3 rows gets the new row at index 3; with
            // moveCheckedToBottom on, the index comes from findCheckedIndex; with addToTop on it
            // is 0.
            MyRow newRow = controller.createItemRow(this, NoteData.resourceToType(layoutId), null, true, atEnd);

            // New rows go to the top, to their sorted place or to the end
            NoteData current = AppCore.rowController;
            table.addView(newRow, !current.addToTop ? current.moveCheckedToBottom ? current.findCheckedIndex(table, true) : table.getChildCount() : 0);

            MyEdit edit = (MyEdit) newRow.findViewById(R.id.editText);
            if (edit == null) {
                // Rows without an editText field fall back to the table's editBlock field, so a
                // field still takes the focus.
                edit = (MyEdit) table.findViewById(R.id.editBlock);
            }
            if (edit != null) {
                if (AppCore.featureFlags.getBoolean("AutoFormat")) {
                    // AutoFormat.apply may hand back a different edit; the returned one is the one
                    // focused.
                    edit = AutoFormat.apply(edit);
                }
                edit.requestFocus();
                AppCore.showKeyboard(edit);
            } else {
                newRow.requestFocus();
            }
            return newRow;
        }
        return null;
    }

    /**
     * Shows or hides the note settings panel; a layout without it does nothing.
     */
    public void togglePanel() {
        final MyPanel panel = (MyPanel) findViewById(R.id.panelNote);
        if (panel == null) {
        } else {
            if (panel.getVisibility() == View.VISIBLE) {
                hideNotePanel();
            } else {
                showNotePanel();
            }
        }
    }

    /**
     * The spinner listener is removed while the panel is hidden; showNotePanel attaches a new one
     * each time it shows the panel.
     */
    private void hideNotePanel() {
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerIcons);
        spinner.setOnItemSelectedListener(null);
        final MyPanel panel = (MyPanel) findViewById(R.id.panelNote);
        panel.setVisibility(View.GONE);
    }

    private void showNotePanel() {
        final MyPanel panel = (MyPanel) findViewById(R.id.panelNote);

        panel.setVisibility(View.VISIBLE);

        // Scroll panel into view
        final ScrollView scroll = (ScrollView) findViewById(R.id.scrollForm);
        if (scroll != null) {
            // requestChildFocus scrolls the panel into view; the posted step then moves 4dp back
            // up once that scroll has been applied.
            scroll.requestChildFocus(panel, panel);
            scroll.post(new Runnable() {
                public void run() {
                    scroll.scrollTo(0, scroll.getScrollY() - AppCore.dpToPxResources(4.0F));
                }
            });
        }

        final Spinner spinner = (Spinner) findViewById(R.id.spinnerIcons);

        // Attach the selection listener after layout, so the initial selection is not reported
        spinner.post(new Runnable() {
            public void run() {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                        // Only selections whose item view is shown change the settings.
                        if (view.isShown()) {
                            applySettings();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> spinner) {
                    }
                });
            }
        });
    }

    /**
     * Scrolls the form to the top and clears scrollOffset. With the roundrect setting on, the
     * scroll view is switched to a software layer.
     */
    public void resetScroll() {
        scrollOffset = 0;
        final View scroll = (MyScrollView) findViewById(R.id.scrollForm);
        if (scroll != null) {
            scroll.scrollTo(0, 0);
            if (AppCore.featureFlags.getBoolean("roundrect")) {
                scroll.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    /**
     * Picks the theme before the content view exists, so it reads NoteID from the launching intent
     * instead of the controller, which is not loaded yet. A positive id_theme with a matching
     * entry uses that theme, a positive id with no match leaves the theme as it is, and anything
     * else applies the app theme.
     */
    public void applyTheme2() {
        // Check if the note was saved with its own theme
        // If so, apply it
        int idNote = getIntent().getIntExtra("NoteID", 0);
        int themeId = AppCore.appState.queryInt("MyNotes", "id_theme", "_ID", String.valueOf(idNote));
        if (themeId > 0) {
            ThemeManager.ThemeEntry t = ThemeManager.findTheme(themeId);
            if (t != null) {
                setTheme(t.styleRes);
            }
        } else {
            super.applyTheme();
        }
    }

    /**
     * Ends editing and closes the activity. The result is RESULT_CANCELED unless the note was
     * modified, in which case it is RESULT_OK and cleanupNoteFiles runs with the note id and
     * fileIds. The export folder is emptied on every call. With external set and a note opened
     * from outside, the main list opens at the note's folder; leaving such a note any other way
     * while unlocked locks the notes again.
     */
    public void finishEditing(Boolean external) {
        // Do not allow more edits
        if (AppCore.rowController != null) {
            AppCore.rowController.editMode = false;
        }

        Intent returnIntent = new Intent();
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        setResult(RESULT_CANCELED, returnIntent);

        FileStore.cleanExportDir();

        if (AppCore.rowController.modified) {
            setResult(RESULT_OK, returnIntent);
            FileStore.cleanupNoteFiles(String.valueOf(AppCore.rowController.noteId), AppCore.rowController.fileIds);
        }

        if (external && fromOutside) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.putExtra("id_parent", AppCore.rowController.parentId);
            i.putExtra("NoteID", AppCore.rowController.noteId);
            startActivity(i);
        }

        AppCore.hideSoftKeyboard(findViewById(R.id.noteNameEdit));

        // Update widget after leaving a note opened from outside
        if (fromOutside && AppCore.appState.unlocked && !external) {
            AppCore.lockNotes();
        }

        // finish is skipped when the activity is already finishing, so repeated calls do not
        // finish twice.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Shows the raw MyNotes row of the current note as a message: NoteName, NoteType, NoteEnc and
     * NoteData, one per line. The id is an int concatenated into the SQL. With no matching row the
     * message is empty; an SQLite error is logged and the message shows whatever was read before
     * it.
     */
    public void exportNoteText(MenuItem item) {
        SQLiteDatabase db = AppCore.appState.openDatabase();
        String sql = " SELECT * FROM MyNotes WHERE _ID=" + Integer.toString(AppCore.rowController.noteId);

        String result = "";
        Cursor c;
        try {
            c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                result = c.getString(c.getColumnIndexOrThrow("NoteName"));
                result = result + "\n";
                result = result + c.getString(c.getColumnIndexOrThrow("NoteType"));
                result = result + "\n";
                result = result + c.getString(c.getColumnIndexOrThrow("NoteEnc"));
                result = result + "\n";
                result = result + c.getString(c.getColumnIndexOrThrow("NoteData"));
                result = result + "\n";
            }

            c.close();
        } catch (SQLiteException ex) {
            AppCore.appState.logError(ex.getMessage());
        }

        AppCore.appState.releaseDatabase(db);
        AppCore.appState.showMessage(result);
    }

    /**
     * Stores the new zoom, runs refreshEditMode over the whole holder so every field goes through
     * its style call again, and resizes the header texts.
     */
    public void onZoomChanged() {
        super.saveZoom();

        MyPanel holderView = (MyPanel) findViewById(R.id.holderView);
        if (holderView != null) {
            holderView.invalidate();
            refreshEditMode(holderView);
        }

        updateTextSizes();
    }

    public void openHelp(@SuppressWarnings("unused") MenuItem item) {
        showMainLayout();
    }

    /**
     * Sets the header texts to dimensions scaled by current.scaledDimension. The unit is pixels,
     * so the scaled value is used as is and not converted again by density. Each view is optional
     * in the layout.
     */
    public void updateTextSizes() {
        TextView tv;
        // Set the textSize for the path
        tv = (TextView) findViewById(R.id.noteName);
        if (tv != null)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, current.scaledDimension(R.dimen.title_note));

        tv = (TextView) findViewById(R.id.noteNameEdit);
        if (tv != null)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, current.scaledDimension(R.dimen.note_name));

        // Set text size
        tv = (TextView) findViewById(R.id.textCreated);
        if (tv != null)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, current.scaledDimension(R.dimen.note_caption));

        tv = (TextView) findViewById(R.id.valueCreated);
        if (tv != null)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, current.scaledDimension(R.dimen.note_caption));

        tv = (TextView) findViewById(R.id.textModified);
        if (tv != null)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, current.scaledDimension(R.dimen.note_caption));

        tv = (TextView) findViewById(R.id.valueModified);
        if (tv != null)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, current.scaledDimension(R.dimen.note_caption));

        // Note size
        tv = (TextView) findViewById(R.id.noteSizeTitle);
        if (tv != null)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, current.scaledDimension(R.dimen.note_size));

        tv = (TextView) findViewById(R.id.noteSize);
        if (tv != null)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, current.scaledDimension(R.dimen.note_size));

        tv = (TextView) findViewById(R.id.valueLabels);
        if (tv != null)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, current.scaledDimension(R.dimen.note_labels));

        TextView sw = (SwitchCompat) findViewById(R.id.switch_lock);
        if (sw != null)
            sw.setTextSize(TypedValue.COMPLEX_UNIT_PX, current.scaledDimension(R.dimen.title_note));

        sw = (SwitchCompat) findViewById(R.id.switch_exturl);
        if (sw != null)
            sw.setTextSize(TypedValue.COMPLEX_UNIT_PX, current.scaledDimension(R.dimen.title_note));

    }

    /**
     * Opens the wait dialog with the loading text and a running progress indicator.
     */
    public void showWaitForm() {
        ProgressHelper.open(this);
        ProgressHelper.setMessage(R.string.loading);
        ProgressHelper.init();
    }

    public void onWaitFormShow() {
        showWaitForm();
    }

    /**
     * Runs on the main thread after a non-silent save succeeded. It shows the saved text and
     * closes the wait dialog, recreates the activity if a theme change was waiting, closes it if
     * closeAfterSave was set, then drops back to view mode when still editing. A section created
     * in this session returns straight to the list with its new id; other notes get their size
     * counter updated.
     */
    public void onWaitFormHide() {
        showBriefMessage();

        try {
            // applySettings only recreates at once in view mode; a theme picked while editing
            // waits here, after the save.
            if (AppCore.rowController.recreatePending) {
                AppCore.rowController.recreatePending = false;
                this.recreate();
            }
            if (AppCore.rowController.closeAfterSave) {
                AppCore.rowController.closeAfterSave = false;
                finishEditing(false);
            }
        } catch (Exception ex) {
        }

        try {
            if (AppCore.rowController != null) {
                if (AppCore.rowController.editMode) {
                    restoreFocus();
                }
                // openIntent still holds NoteID 0 while the controller now has the saved id, which
                // marks a section created in this session.
                if (AppCore.rowController.noteType == -1 && !fromOutside) {
                    if (openIntent != null && openIntent.getIntExtra("NoteID", 0) == 0) {
                        // New section added, return to the list
                        returnWithParent(AppCore.rowController.noteId);
                    }
                } else {
                    updateSizeCounter();
                }

                AppCore.appState.initFreeEdition();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Switches the dialog text to saved, holds the calling thread for 100 ms, then stops the
     * indicator and closes the dialog. It is called from the handler, so that pause happens on the
     * main thread.
     */
    public void showBriefMessage() {
        ProgressHelper.setMessage(R.string.saved);
        ProgressHelper.setCancelable(Boolean.FALSE);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        ProgressHelper.stopProgress();
        ProgressHelper.close();
    }

    /**
     * Shows the folder path above the note. parentId -1 shows the trash name followed by the path;
     * an empty path keeps the notes root label. Otherwise each backslash becomes " » " and the
     * first two characters are dropped: "\Work\Ideas" becomes " » Work » Ideas" and then " Work »
     * Ideas".
     */
    public void updateBreadcrumb(final BaseActivity activity, AppState.PathInfo dirInfo) {
        String text = "\\" + AppCore.getString(R.string.forms_mainmenu_notes);
        if (AppCore.rowController.parentId == -1) {
            text = AppCore.getString(R.string.forms_mainmenu_trash) + dirInfo.path;
        } else if (!dirInfo.path.equals("")) {
            // Build location path
            String cc = (" " + "\u00BB" + " ");
            text = dirInfo.path.replace(String.valueOf('\\'), cc);
            text = text.substring(2, text.length());
        }

        // Update note path
        final TextView tv = (TextView) findViewById(R.id.noteName);

        if (!"".equals(text)) {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);

            // After layout the path scrolls to its right end, so the deepest folder name is
            // visible.
            final HorizontalScrollView scroll = (HorizontalScrollView) findViewById(R.id.scrollPath);
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(View.FOCUS_RIGHT);
                }
            });
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Flips every main-table row between showing and hiding its first inner panel. Each row is
     * expected to be a MyRow whose first child is a MyPanel holding the row panel. Hidden rows get
     * zero padding, shown rows 4dp on every side.
     */
    public void toggleSectionVisibility() {

        boolean editMode = AppCore.rowController.editMode;
        ViewGroup table = (TableLayout) findViewById(R.id.tableNote);
        if (table != null) {
            int p2 = AppCore.dpToPxResources(2.0F);
            for (int row = 0; row < table.getChildCount(); row++) {
                MyPanel holder = (MyPanel) (((MyRow) table.getChildAt(row)).getChildAt(0));
                MyPanel rowPanel = (MyPanel) holder.getChildAt(0);

                int p;
                if (rowPanel.getVisibility() == View.VISIBLE) {
                    rowPanel.setVisibility(View.GONE);
                    p = AppCore.dpToPxResources(0.0F);
                } else {
                    rowPanel.setVisibility(View.VISIBLE);
                    p = AppCore.dpToPxResources(4.0F);
                }
                holder.setPadding(p, p, p, p);
            }
        }
    }

    /**
     * Switches every field under panel to the current mode, recursing through panels, scroll
     * views, tables and rows. Views are matched by exact simple class name, so a subclass with
     * another name is not treated as its parent type. Edit fields become text in view mode, texts
     * become editors in edit mode, image previews follow the mode, checkboxes are enabled only in
     * edit mode, and the add-cell, row-mode and add-picture buttons are restyled.
     */
    public void refreshEditMode(ViewGroup panel) {
        String typeName;
        boolean editMode = AppCore.rowController.editMode;

        for (int i = 0; i < panel.getChildCount(); i++) {
            typeName = panel.getChildAt(i).getClass().getSimpleName();
            if (typeName.equals("MyEdit")) {
                MyEdit editText = (MyEdit) panel.getChildAt(i);
                if (!editMode) {
                    editText.convertToText();
                } else {
                    AppCore.rowController.styleEdit(editText);
                }
            } else if (typeName.equals("MyText")) {
                MyText txt = (MyText) panel.getChildAt(i);
                String tag = (String) txt.getTag();
                // Texts tagged mytext_filename stay text in edit mode and only get their size
                // updated.
                if (editMode && (tag == null || !tag.equals("mytext_filename"))) {
                    // Switch to edit mode
                    View cell = txt.switchToEditor();
                    // The new editor cell is shifted 2 pixels left through a negative margin.
                    ViewGroup.MarginLayoutParams row1lp = (LinearLayoutCompat.LayoutParams) cell.getLayoutParams();
                    row1lp.setMargins(-2, 0, 0, 0);
                    cell.setLayoutParams(row1lp);
                } else {
                    if (tag != null && tag.equals("mytext_filename"))
                        AppCore.rowController.applyTextSize(txt);
                    else
                        AppCore.rowController.styleText(txt);
                }
            } else if (typeName.equals("MyImage")) {
                MyImage img = (MyImage) panel.getChildAt(i);
                if (img != null) {
                    if (img.getId() == R.id.myPreview) {
                        AppCore.rowController.setVisibilityByMode(img);
                    } else {
                        // Load preview bitmap
                        if (!editMode) {
                            // In view mode a picture reloads its preview bitmap from the file id
                            // in its tag; pictures without a tag are skipped.
                            FileStore.ImageTag tag = (FileStore.ImageTag) img.getTag();
                            if (tag != null) {
                                FileStore.loadPreview(tag.fileId, img);
                            }
                        }
                    }
                }
            } else if (typeName.equals("MyCheckBox")) {
                MyCheckBox ck = (MyCheckBox) panel.getChildAt(i);
                ck.enabledFlag = editMode;
                AppCore.rowController.styleCheckBox(ck);
            } else if (typeName.equals("MyImageButton")) {
                MyImageButton imgbutton = (MyImageButton) panel.getChildAt(i);
                if (imgbutton != null) {
                    if (imgbutton.getId() == R.id.buttonAddCell) {
                        AppCore.rowController.styleButton(imgbutton, false);
                    }
                    if (imgbutton.getId() == R.id.buttonRowMode) {
                        AppCore.rowController.styleButton(imgbutton, false);
                    }
                    if (imgbutton.getId() == R.id.buttonAddPic) {
                        AppCore.rowController.styleButton(imgbutton, false);
                    }
                }
            } else {
                if (typeName.equals("HorizontalScrollView")) {
                    HorizontalScrollView scroll = (HorizontalScrollView) panel.getChildAt(i);
                    if (scroll != null)
                        if (scroll.getId() == R.id.scrollRowStrip) {
                            AppCore.rowController.styleImageStrip(scroll);
                        }
                }

                // Reaching the note settings panel ends this level of the walk, so it and any
                // views after it in the same group are not refreshed.
                if (panel.getChildAt(i).getId() == R.id.panelNote)
                    return;

                if (
                        typeName.equals("MyPanel") || typeName.equals("ScrollView") || typeName
                                .equals("HorizontalScrollView") || typeName.equals("TableLayout") || typeName.equals("MyRow")) {
                    ViewGroup panel2 = (ViewGroup) panel.getChildAt(i);
                    if (panel2.getChildCount() > 0) {
                        refreshEditMode(panel2);
                    }
                }
            }
        }
    }

    /**
     * Finds the item table to add to: first a table tagged tableSubItems around the focused view,
     * then, when a block name field is focused, its row's item table, and finally the item table
     * of the first or last main row by addToTop. Returns null when the main table has no rows or
     * the chosen row has no item table.
     */
    public TableLayout findFocusedTable() {
        TableLayout tl = null;
        View focused = this.getCurrentFocus();
        if (focused != null) {
            // Check if the current is a table
            tl = (TableLayout) AppCore.findTableWithTag(focused, "tableSubItems");

            // If not, check whether it is a block name
            if (tl == null) {
                Object tag = focused.getTag();
                if (tag != null && ((String) tag).equals("editBlockName")) {
                    MyRow row = (MyRow) AppCore.findRow(focused);
                    if (row != null) {
                        tl = (TableLayout) row.findViewById(R.id.resultItems);
                    }
                }
            }
        }

        // if user is out of any text like when selecting a toolbar icon
        if (tl == null) {
            TableLayout noteTable = (TableLayout) findViewById(R.id.tableNote);
            int count = noteTable.getChildCount();
            if (count > 0) {
                MyRow row = null;
                if (AppCore.rowController.addToTop) {
                    row = (MyRow) noteTable.getChildAt(0);
                } else {
                    row = (MyRow) noteTable.getChildAt(count - 1);
                }
                if (row != null)
                    tl = (TableLayout) row.findViewById(R.id.resultItems);
            }
        }

        return tl;
    }

    /**
     * Shows or hides the format bar and flips the toggle button's arrow to match.
     */
    public void toggleToolbar() {
        MaterialButton toggle = (MaterialButton) findViewById(R.id.buttonMode);
        MyPanel toolbar = (MyPanel) findViewById(R.id.panelFormatBar);
        if (toolbar.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.GONE);
            toggle.setIconResource(R.drawable.ic_expand_less);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            toggle.setIconResource(R.drawable.ic_expand_more);
        }
    }

    /**
     * Walks Note Layout.
     * Counts the edit fields and returns the edit at the wanted position, or the last edit.
     *
     * @param panel - start from here
     * @return edit that matches position
     */
    public View findEditAt(ViewGroup panel, CellCounter cc) {
        String typeName;
        View matchingView = null;

        // A null panel starts from panelBody. The CellCounter is shared across the recursion, so
        // count keeps rising over nested groups. With limit 2 and edits A, B, C in layout order, A
        // sets count 1 and is remembered, B sets count 2 and is returned; with limit 1000000 the
        // walk ends and C, the last edit, is returned; with limit 0 the first edit is returned.
        if (panel == null) panel = (ViewGroup) findViewById(R.id.panelBody);

        for (int i = 0; i < panel.getChildCount(); i++) {
            typeName = panel.getChildAt(i).getClass().getSimpleName();
            if (typeName.equals("MyEdit")) {
                cc.count++;
                matchingView = panel.getChildAt(i);
            } else {
                // Reaching panelNote returns the last edit seen so far, so fields in the settings
                // panel are not counted.
                if (panel.getChildAt(i).getId() == R.id.panelNote) {
                    return matchingView;
                }

                if (typeName.equals("MyPanel") || typeName.equals("ScrollView") ||
                        typeName.equals("HorizontalScrollView") || typeName.equals("TableLayout") || typeName.equals("MyRow")) {
                    ViewGroup panel2 = (ViewGroup) panel.getChildAt(i);
                    if (panel2.getChildCount() > 0) {
                        View v2 = findEditAt(panel2, cc);
                        if (v2 != null) {
                            matchingView = v2;
                        }
                    }
                }
            }

            // Found it
            if (matchingView != null && cc.count >= cc.limit) {
                return matchingView;
            }
        }

        return matchingView;
    }

    /**
     * Walks Note Layout. Counts the edit fields and returns the position of the passed edit.
     *
     * @param panel      - start from here
     * @param targetEdit - when we reach this edit return position
     * @return position of the found edit
     */
    public int findEditIndex(ViewGroup panel, View targetEdit, CellCounter cc) {
        String typeName;
        int matchedPosition = 0;

        // Returns the 1-based position of targetEdit among the edits in layout order, or 0 when it
        // is not met before panelNote; a third edit returns 3. saveNote stores this number and
        // setupEditor later passes it as the limit to findEditAt, which lands on the same field
        // while the layout is unchanged. The counter has to start at 0.
        if (panel == null) panel = (ViewGroup) findViewById(R.id.panelBody);

        for (int i = 0; i < panel.getChildCount(); i++) {
            typeName = panel.getChildAt(i).getClass().getSimpleName();

            if (typeName.equals("MyEdit")) {
                cc.count++;
                if (panel.getChildAt(i) == targetEdit)
                    return cc.count;
            } else {
                if (panel.getChildAt(i).getId() == R.id.panelNote) {
                    return matchedPosition;
                }

                if (typeName.equals("MyPanel") || typeName.equals("ScrollView") ||
                        typeName.equals("HorizontalScrollView") || typeName.equals("TableLayout") || typeName.equals("MyRow")) {
                    ViewGroup panel2 = (ViewGroup) panel.getChildAt(i);
                    if (panel2.getChildCount() > 0) {
                        int v2 = findEditIndex(panel2, targetEdit, cc);
                        if (v2 != 0) {
                            matchedPosition = v2;
                        }
                    }
                }
            }

            // Found it
            if (matchedPosition != 0) {
                return matchedPosition;
            }
        }

        return matchedPosition;
    }

    /**
     * Walks Note Layout and returns the text of the first edit field that is not empty.
     *
     * @param panel - start from here
     * @return text of the found edit, shortened to 50 characters
     */
    public String findFirstNoteText(ViewGroup panel) {
        String typeName;
        String text = "";

        // Only MyEdit fields are read, and saveNote calls this only in edit mode. Empty fields are
        // passed over because the loop goes on while text is empty. A 60-character text gives its
        // first 50 characters followed by "...".
        if (panel == null)
            panel = (ViewGroup) findViewById(R.id.panelBody);

        for (int i = 0; i < panel.getChildCount(); i++) {
            typeName = panel.getChildAt(i).getClass().getSimpleName();

            if (typeName.equals("MyEdit")) {
                MyEdit view = (MyEdit) panel.getChildAt(i);
                text = view.getText().toString();
                if (text.length() > 50)
                    text = text.substring(0, 50) + "...";
            } else {
                if (panel.getChildAt(i).getId() == R.id.panelNote) {
                    return text;
                }

                if (typeName.equals("MyPanel") || typeName.equals("ScrollView") ||
                        typeName.equals("HorizontalScrollView") || typeName.equals("TableLayout") || typeName.equals("MyRow")) {
                    ViewGroup panel2 = (ViewGroup) panel.getChildAt(i);
                    if (panel2.getChildCount() > 0) {
                        String t2 = findFirstNoteText(panel2);
                        if (t2 != null)
                            text = t2;
                    }
                }
            }

            // Found it
            if (!text.equals("")) {
                return text;
            }
        }

        return text;
    }

    /**
     * Turns the screen into edit mode after pending layout, since the work is posted to
     * holderView. It sets edit mode, converts every field, chooses the field and cursor position
     * to start in, hides scroll bars in desktop mode, clears startEditing and refreshes the
     * buttons. Arrow-key checkbox handling is off while the fields are rebuilt and back on at the
     * end.
     */
    public void setupEditor(final BaseActivity activity) {
        MyPanel panel = (MyPanel) findViewById(R.id.holderView);
        panel.post(new Runnable() {
            public void run() {
                NoteData.checkboxEditMode = false; // No arrow keys in edit
                AppCore.rowController.editMode = true;
                AppCore.rowController.selectedRow = null;

                MyPanel noteDisplay = (MyPanel) activity.findViewById(R.id.notePreview);
                if (noteDisplay != null)
                    refreshEditMode(noteDisplay);

                FileStore.noteFileIds = "";

                // After edit starts, focus on edittext
                MyEdit editText = (MyEdit) noteDisplay.findViewById(R.id.noteNameEdit);

                View focusView = editText;

                // The name field hint follows noteType: -1 section, 1 list, anything else note.
                if (AppCore.rowController.noteType == -1) {
                    editText.setHint(R.string.hint_section_name);
                } else if (AppCore.rowController.noteType == 1) {
                    editText.setHint(R.string.hint_list_name);
                } else {
                    editText.setHint(R.string.hint_note_name);
                }

                // For layoutType 203 and 204 no field is focused and the keyboard stays closed.
                if (AppCore.rowController.layoutType != 203 && AppCore.rowController.layoutType != 204) {

                    View cellPos = AppCore.rowController.selectedRow;
                    int pos;
                    if (cellPos != null && EditText.class.isAssignableFrom(cellPos.getClass())) {
                        // User has selected cell for edit.
                        // Ignore edit settings, edit what user has chosen
                        pos = 0;
                        focusView = cellPos;
                    } else {
                        // CursorPlace chooses the start field: 0 the name field, 1 the first edit,
                        // 2 the last edit, 3 the position saved by saveNote; other values fall
                        // back to cellPos.
                        pos = AppCore.featureFlags.getInt("CursorPlace");

                        ViewGroup tc = (ViewGroup) noteDisplay.findViewById(R.id.tableNote);
                        ActivityNote.CellCounter cc = new ActivityNote.CellCounter();

                        if (pos == 1 && AppCore.rowController.hideSections) {
                            // Sections hidden: keep the name field focused
                            pos = 0;
                        }

                        // Sections keep the focus on their name, since they have no body fields.
                        if (pos != 0 && AppCore.rowController.noteType != -1) {
                            if (pos == 1) {
                                // first edit
                                cc.limit = 1;
                                focusView = findEditAt(tc, cc);
                            } else if (pos == 2) {
                                // last edit
                                cc.limit = !AppCore.rowController.addToTop ? 1000000 : 2;
                                // With addToTop off the huge limit walks to the last edit; with
                                // addToTop on the walk stops at the second edit.
                                focusView = findEditAt(tc, cc);
                            } else if (pos == 3) {
                                // saved position
                                cc.limit = AppCore.rowController.cursorEditIndex;
                                // cursorEditIndex, stored by saveNote from findEditIndex, picks
                                // the field.
                                focusView = findEditAt(tc, cc);
                            } else {
                                focusView = cellPos;
                            }
                        }
                    }

                    if (focusView != null) {
                        focusView.requestFocus();
                        AppCore.showKeyboard(focusView);

                        // Place cursor in the edit field
                        if (EditText.class.isAssignableFrom(focusView.getClass())) {
                            int length = ((MyEdit) focusView).getText().length();

                            // The cursor goes to the end of the text by default, to lastIndex when
                            // that is positive, and to cursorPosition for the saved position. With
                            // a 12-character field and lastIndex 0 it lands at 12. A position past
                            // the end throws, and the throw is swallowed, leaving the cursor where
                            // focusing put it.
                            int selleft = AppCore.rowController.lastIndex;
                            if (selleft > 0) length = selleft;

                            // Saved position
                            if (pos == 3) {
                                length = AppCore.rowController.cursorPosition;
                            }

                            try {
                                ((MyEdit) focusView).setSelection(length);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }

                // Hide scrollbars on desktop mode
                if (AppCore.isDesktopMode(activity)) {
                    View scrollHorizontal = findViewById(R.id.scrollFormatBar);
                    if (scrollHorizontal != null) {
                        scrollHorizontal.setHorizontalScrollBarEnabled(false);
                    }
                    scrollHorizontal = findViewById(R.id.scrollFiles);
                    if (scrollHorizontal != null) {
                        scrollHorizontal.setHorizontalScrollBarEnabled(false);
                    }

                    View scrollVertical = findViewById(R.id.scrollForm);
                    if (scrollVertical != null) {
                        scrollVertical.setVerticalScrollBarEnabled(false);
                    }
                }

                NoteData.checkboxEditMode = true; // Arrow keys work
                // Clearing startEditing makes the next loadIntent for an existing note open in
                // view mode unless it is set again.
                AppCore.startEditing = Boolean.FALSE;

                refreshView();
            }
        });
    }

    /**
     * Leaves edit mode without reloading: the keyboard is hidden, editMode cleared, fields
     * converted back to text with their current content, reminders reloaded and buttons refreshed.
     * It is posted to holderView like setupEditor, so the two run in the order they were posted.
     */
    public void restoreFocus() {
        MyPanel panel = (MyPanel) findViewById(R.id.holderView);
        panel.post(new Runnable() {
            public void run() {
                // Hide keyboard
                View current = getCurrentFocus();
                if (current == null)
                    current = findViewById(R.id.noteNameEdit);
                if (current != null) {
                    AppCore.hideSoftKeyboard(current);
                }

                AppCore.rowController.editMode = false;

                MyPanel noteDisplay = (MyPanel) findViewById(R.id.notePreview);
                if (noteDisplay != null)
                    refreshEditMode(noteDisplay);

                loadReminders(AppCore.rowController.noteId);

                FileStore.noteFileIds = "";
                refreshView();
            }
        });
    }

    /**
     * Closes with RESULT_OK and id_parent_change set to parentId; onWaitFormHide passes the new
     * section's own id here.
     */
    public void returnWithParent(int parentId) {
        Intent returnIntent = new Intent();
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        returnIntent.putExtra("id_parent_change", parentId);
        setResult(RESULT_OK, returnIntent);
        if (!isFinishing()) {
            finish();
        }
    }

    public void hideSidePanel() {
        MyPanel panelTooltips = (MyPanel) findViewById(R.id.panelTooltips);
        if (panelTooltips != null)
            panelTooltips.setVisibility(View.GONE);
    }

    /**
     * Fills the theme spinner with the icon list and selects the entry loadIconsAndFindById
     * reports for the note's themeId.
     */
    public void setupOptionSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.spinnerIcons);
        ArrayList list = new ArrayList<>();
        int selected = SettingsManager.loadIconsAndFindById(this, list, AppCore.rowController.themeId);
        spinner.setAdapter(new IconSpinnerAdapter(this, list));
        spinner.setSelection(selected);
    }

    public Boolean reloadNote() {
        return loadNote(false);
    }

    /**
     * Rebuilds the whole note from the controller: clears the rows, resets scrolling, re-reads the
     * note through initState, then fills the name, rows, backgrounds, reminders, labels, settings
     * and dates. editMode only sets the controller flag; the name is shown as text either way, and
     * setupEditor converts the fields when editing starts.
     */
    public Boolean loadNote(boolean editMode) {
        Boolean result = Boolean.FALSE;
        NoteData.checkboxEditMode = false;
        ((TableLayout) findViewById(R.id.tableNote)).removeAllViews();
        resetScroll();

        // Type and subtype are taken from the opening intent when it carries NoteType, before
        // initState runs.
        if (openIntent != null && openIntent.hasExtra("NoteType")) {
            AppCore.rowController.noteType = openIntent.getIntExtra("NoteType", 0);
            AppCore.rowController.layoutType = openIntent.getIntExtra("NoteSubType", 0);
        }

        // Keep the changed flag over the reload
        NoteData controller = AppCore.rowController;
        boolean dataChanged = controller.modified;
        controller.initState(controller.noteId);
        NoteData loaded = AppCore.rowController;
        // The reloaded controller gets this activity as host, and the saved changed flag and
        // requested mode are put back after initState.
        loaded.host = this;
        loaded.modified = dataChanged;
        loaded.editMode = editMode;

        // A new note takes its parent from id_parent of the opening intent and copies the parent's
        // NoteEnc into zoomLevel, so a note created in a locked folder starts locked. Hidden
        // sections come from the HideSections setting.
        if (loaded.noteId == 0) {
            if (openIntent != null && openIntent.hasExtra("id_parent")) {
                AppCore.rowController.parentId = openIntent.getIntExtra("id_parent", 0);
            }
            if (AppCore.rowController.parentId != 0) {
                String enc = AppCore.appState.queryString("MyNotes", "NoteEnc", "_ID",
                        String.valueOf(AppCore.rowController.parentId));
                if (!"".equals(enc)) {
                    AppCore.rowController.zoomLevel = Integer.valueOf(enc);
                }
            }
            AppCore.rowController.hideSections = AppCore.featureFlags.getBoolean("HideSections");
        }

        refreshView();

        ImageView iv = (ImageView) findViewById(R.id.noteImage);
        NoteData iconData = AppCore.rowController;
        AppCore.setIconImage(this, iv, iconData.noteType, iconData.iconId, iconData.fullIcon);

        View nameView = findViewById(R.id.noteNameEdit);
        // If the name view is still an editor from edit mode it is turned back into text first;
        // the cast to MyText below depends on convertToText leaving a MyText under the same id.
        if (nameView.getClass() == MyEdit.class) {
            ((MyEdit) nameView).convertToText();
        }
        MyText nameText = (MyText) findViewById(R.id.noteNameEdit);
        AppCore.rowController.styleText(nameText);
        nameText.setNoteText(AppCore.rowController.title);
        if (AppCore.featureFlags.getBoolean("LongClickCopyText")) {
            nameText.setOnLongClickListener(AppCore.rowController.rowLongClickListener);
        }

        NoteData rowData = AppCore.rowController;
        // Sections (noteType -1) have no body rows to lay out.
        if (rowData.noteType != -1) {
            rowData.populateLayout(this, rowData.decodedData, (TableLayout) findViewById(R.id.tableNote));
        }

        MyPanel notePanel = (MyPanel) findViewById(R.id.panelNote);
        if (notePanel != null) {
            AppCore.rowController.setTableBackground(notePanel);
        }
        MyPanel extraPanel = (MyPanel) findViewById(R.id.panelNoteExtra);
        if (extraPanel != null) {
            AppCore.rowController.setBackgroundAlt(extraPanel);
        }

        loadReminders(AppCore.rowController.noteId);
        updateNoteInfo();
        setupSettingsPanel();

        // Created and modified times are millisecond values shown as day.month.year hours:minutes;
        // the accessed field is cleared.
        Format format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        ((TextView) findViewById(R.id.valueCreated)).setText(format.format(Long.valueOf(AppCore.rowController.dateCreated)));
        String modified = format.format(Long.valueOf(AppCore.rowController.dateModified));
        ((TextView) findViewById(R.id.valueModified)).setText(modified);
        updateSizeCounter();
        ((TextView) findViewById(R.id.valueAccessed)).setText("");

        // Clicking the creation date lets the user change it
        final TextView createdView = (TextView) findViewById(R.id.valueCreated);
        createdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(current, ThemeManager.getThemeStyle());
                builder.setMessage(AppCore.appState.getString(R.string.date_created));
                final EditText dateEdit = new EditText(current);
                dateEdit.requestFocus();
                dateEdit.setInputType(98305);
                dateEdit.setText(createdView.getText().toString());
                builder.setView(dateEdit);
                builder.setPositiveButton(AppCore.appState.getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            String text = dateEdit.getText().toString();
                            // A 10-character entry is taken as a date without time and gets "
                            // 00:00", so it means midnight. The label changes only when
                            // updateDateCreated reports success; text that does not parse shows
                            // the parser's message as a toast.
                            String value = text.length() == 10 ? text + " 00:00" : text;
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                            Date date = dateFormat.parse(value);
                            if (AppCore.rowController.updateDateCreated(date.getTime())) {
                                createdView.setText(dateFormat.format(Long.valueOf(AppCore.rowController.dateCreated)));
                            }
                        } catch (ParseException ex) {
                            AppCore.showToast(current, ex.getLocalizedMessage());
                        }
                    }
                });
                builder.setNegativeButton(AppCore.appState.getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();
            }
        });

        // resetSharedState runs after loading, checkbox arrow handling is turned back on, and the
        // secure window flag follows the note's lock value.
        AppCore.resetSharedState();
        NoteData.checkboxEditMode = true;
        AppCore.applySecureFlag(this, AppCore.rowController.zoomLevel);
        return result;
    }

    /**
     * Copies the settings panel back into the controller. A theme different from the current
     * themeId is stored and flagged with recreatePending; the recreate happens later in
     * applySettings or onWaitFormHide. Every checkbox is read, including those on panels hidden
     * for the note type.
     */
    public void readSettings() {
        int themeId = Integer.valueOf(((IconSpinnerAdapter.SpinnerItem) ((Spinner) findViewById(R.id.spinnerIcons))
                .getSelectedItem()).id);
        NoteData controller = AppCore.rowController;
        if (controller.themeId != themeId) {
            controller.recreatePending = true;
            controller.themeId = themeId;
        }
        CompoundButton button = (CheckBox) findViewById(R.id.checkAddToTop);
        AppCore.rowController.addToTop = button.isChecked();
        CompoundButton button1 = (CheckBox) findViewById(R.id.checkSort);
        AppCore.rowController.moveCheckedToBottom = button1.isChecked();
        CompoundButton button2 = (CheckBox) findViewById(R.id.checkBorders);
        AppCore.rowController.showBorders = button2.isChecked();
        CompoundButton button3 = (CheckBox) findViewById(R.id.checkCaptions);
        AppCore.rowController.showCaptions = button3.isChecked();
        CompoundButton button4 = (CheckBox) findViewById(R.id.checkNumbers);
        AppCore.rowController.showNumbers = button4.isChecked();
        CompoundButton button5 = (CheckBox) findViewById(R.id.checkDividers);
        AppCore.rowController.showDividers = button5.isChecked();
        CompoundButton button6 = (CheckBox) findViewById(R.id.checkTime);
        AppCore.rowController.showTime = button6.isChecked();
        CompoundButton button7 = (CheckBox) findViewById(R.id.checkDate);
        AppCore.rowController.showDate = button7.isChecked();
        CompoundButton button8 = (CheckBox) findViewById(R.id.checkIcons);
        AppCore.rowController.showIcons = button8.isChecked();
        CompoundButton button9 = (CheckBox) findViewById(R.id.checkFiles);
        AppCore.rowController.showFiles = button9.isChecked();
        CompoundButton button10 = (CheckBox) findViewById(R.id.checkIconOption);
        AppCore.rowController.fullIcon = button10.isChecked();
    }

    /**
     * Applies the settings panel: reads it, lets the controller update its flags and redraws the
     * icon. In view mode a theme change recreates the activity at once and skips the icon; in edit
     * mode recreatePending is left for onWaitFormHide after the next save.
     */
    public void applySettings() {
        readSettings();
        AppCore.rowController.updateFlags();
        NoteData controller = AppCore.rowController;
        if (!controller.editMode && controller.recreatePending) {
            controller.recreatePending = false;
            recreate();
            return;
        }
        if (controller != null) {
            ImageView iv = (ImageView) findViewById(R.id.noteImage);
            NoteData iconData = AppCore.rowController;
            AppCore.setIconImage(this, iv, iconData.noteType, iconData.iconId, iconData.fullIcon);
        }
    }

    /**
     * Shows the settings that fit the note type and loads their values. Sections (-1) see only the
     * full-icon option; other notes see the display options. On first load the shared listener is
     * attached after setChecked, but on a reload it is already attached, so ready is what keeps
     * loading from applying settings.
     */
    public void setupSettingsPanel() {
        View blocksPanel = (MyPanel) findViewById(R.id.panelSettingsBlocks);
        if (AppCore.rowController.noteType != 8) {
            blocksPanel.setVisibility(View.GONE);
        }
        View sectionPanel = (MyPanel) findViewById(R.id.panelSettingsSection);
        View notePanel = (MyPanel) findViewById(R.id.panelSettingsNote);
        View optionsPanel = (MyPanel) findViewById(R.id.panelSettingsBlocks);
        if (AppCore.rowController.noteType == -1) {
            sectionPanel.setVisibility(View.VISIBLE);
            notePanel.setVisibility(View.GONE);
            optionsPanel.setVisibility(View.GONE);
            CompoundButton button = (CheckBox) findViewById(R.id.checkIconOption);
            button.setChecked(AppCore.rowController.fullIcon);
            button.setOnCheckedChangeListener(checkChangeListener);
        } else {
            sectionPanel.setVisibility(View.GONE);
            notePanel.setVisibility(View.VISIBLE);
            optionsPanel.setVisibility(View.VISIBLE);
            CompoundButton button = (CheckBox) findViewById(R.id.checkAddToTop);
            button.setChecked(AppCore.rowController.addToTop);
            button.setOnCheckedChangeListener(checkChangeListener);
            CompoundButton button1 = (CheckBox) findViewById(R.id.checkSort);
            button1.setChecked(AppCore.rowController.moveCheckedToBottom);
            button1.setOnCheckedChangeListener(checkChangeListener);
            CompoundButton button2 = (CheckBox) findViewById(R.id.checkBorders);
            button2.setChecked(AppCore.rowController.showBorders);
            button2.setOnCheckedChangeListener(checkChangeListener);
            CompoundButton button3 = (CheckBox) findViewById(R.id.checkCaptions);
            button3.setChecked(AppCore.rowController.showCaptions);
            button3.setOnCheckedChangeListener(checkChangeListener);
            CompoundButton button4 = (CheckBox) findViewById(R.id.checkNumbers);
            button4.setChecked(AppCore.rowController.showNumbers);
            button4.setOnCheckedChangeListener(checkChangeListener);
            CompoundButton button5 = (CheckBox) findViewById(R.id.checkDividers);
            button5.setChecked(AppCore.rowController.showDividers);
            button5.setOnCheckedChangeListener(checkChangeListener);
            CompoundButton button6 = (CheckBox) findViewById(R.id.checkTime);
            button6.setChecked(AppCore.rowController.showTime);
            button6.setOnCheckedChangeListener(checkChangeListener);
            CompoundButton button7 = (CheckBox) findViewById(R.id.checkDate);
            button7.setChecked(AppCore.rowController.showDate);
            button7.setOnCheckedChangeListener(checkChangeListener);
            CompoundButton button8 = (CheckBox) findViewById(R.id.checkIcons);
            button8.setChecked(AppCore.rowController.showIcons);
            button8.setOnCheckedChangeListener(checkChangeListener);
            CompoundButton button9 = (CheckBox) findViewById(R.id.checkFiles);
            button9.setChecked(AppCore.rowController.showFiles);
            button9.setOnCheckedChangeListener(checkChangeListener);
        }
        setupOptionSpinner();
    }

    /**
     * Handles results of screens this activity started. Grant flags are stripped first and busy is
     * cleared. A locked widget or a pending close (flagL) wins over any result: notes are locked
     * and the activity closes. Otherwise the request code picks the handler.
     */
    @Override
    public void onRoutedResult(int requestCode, int resultCode, Intent data) {
        data = clearGrantFlags(data);

        super.onRoutedResult(requestCode, resultCode, data);

        FileStore.activity = this;

        busy = false;

        if (AppCore.widgetLocked) {
            AppCore.lockNotes();

            if (!isFinishing()) {
                finish();
            }
        } else if (AppCore.flagL) {
            AppCore.lockNotes();
            if (fromOutside) {
                AppCore.flagL = Boolean.FALSE;
            }
            if (!isFinishing()) {
                finish();
            }
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 110:
                    // Request 110 comes from onClickButtonLock's password prompt. After unlocking,
                    // that method runs again and now writes the switch into zoomLevel.
                    if (AppCore.appState.unlocked) {
                        AppCore.widgetDirty = Boolean.TRUE;
                        // Reload to reflect current note lock status
                        onClickButtonLock(null);
                    } else {
                        AppCore.appState.showMessageRes(R.string.ob_closebecamelocked);
                    }
                    break;
                case 116:
                    // Request 116 comes from onClickIcon; the chosen id_icon is shown at once,
                    // marked as a change and stored through updateIcon.
                    if (data != null) {
                        if (AppCore.rowController != null) {
                            AppCore.rowController.iconId = data.getIntExtra("id_icon", 0);

                            ImageView iv = (ImageView) findViewById(R.id.noteImage);
                            AppCore.setIconImage(this, iv, AppCore.rowController.noteType, AppCore.rowController.iconId, AppCore.rowController.fullIcon);

                            AppCore.rowController.modified = true;
                            AppCore.rowController.updateIcon();
                        }
                    }
                    break;
                case 139:
                    FileStore.handleFileTypeIntent(data, FileStore.currentImage);
                    NoteData.markModified();
                    break;
                case 157:
                    FileStore.handleIntentAsPreview(data, FileStore.currentImage, false);
                    NoteData.markModified();
                    break;
                case 121:
                    if (AppCore.rowController != null) {
                        loadReminders(AppCore.rowController.noteId);
                    }
                    break;
                case 122:
                    // Request 122 comes from onClickLabels. In edit mode the new labels only mark
                    // the note changed; in view mode updateLabels is called at once.
                    if (AppCore.rowController != null) {
                        AppCore.rowController.labels = data.getStringExtra("labels");
                    }
                    updateNoteInfo();

                    // Enable save note button
                    if (AppCore.rowController != null && AppCore.rowController.editMode) {
                        NoteData.markModified();
                    } else {
                        AppCore.rowController.updateLabels();
                    }
                    break;
                case 126:
                    // Below the SDK level in AppCore.sizeLimit the file is written to the path in
                    // the "uri" extra; from that level on it goes through the chosen document
                    // tree. Request 127 exports every file of the note instead of one.
                    if (FileStore.pendingTag != null) {
                        if (Build.VERSION.SDK_INT < AppCore.sizeLimit) {
                            saveFileToPath(FileStore.pendingTag, data);
                        } else {
                            backupFile(FileStore.pendingTag, data);
                        }
                    }
                    break;
                case 127:
                    if (FileStore.pendingTag != null) {
                        if (Build.VERSION.SDK_INT < AppCore.sizeLimit) {
                            saveFileToPath(FileStore.pendingTag, data);
                        } else {
                            backupAllFiles(FileStore.pendingTag, data);
                        }
                    }
                    break;
                case 140:
                    FileStore.handleImageIntent(data, FileStore.currentImage);
                    NoteData.markModified();
                    break;
                case 141:
                    FileStore.handlePickedImage(data, FileStore.currentImage);
                    NoteData.markModified();
                    break;
                case 149:
                    // Request 149: the first recognition result replaces the selection of the last
                    // focused field. max with 0 turns a missing selection (-1) into 0, and min and
                    // max order a reversed selection: start 5, end 2 replaces characters 2 to 5.
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    if (AppCore.lastFocusedEdit != null) {
                        String r = result.get(0);
                        int a1 = Math.max(AppCore.lastFocusedEdit.getSelectionStart(), 0);
                        int a2 = Math.max(AppCore.lastFocusedEdit.getSelectionEnd(), 0);
                        AppCore.lastFocusedEdit.getText().replace(Math.min(a1, a2), Math.max(a1, a2), r, 0, r.length());
                    }
                    break;
                case 150:
                    // Request 150 comes from pickImage.
                    if (AppCore.rowController != null) {
                        handleFilePickResult(data);
                    }
                    break;
                case 101:
                    // Request 101 toggles the lock value between 0 and 1 once the app is unlocked
                    // and marks the note changed.
                    if (AppCore.appState.unlocked) {
                        NoteData controller = AppCore.rowController;
                        if (controller.zoomLevel == 1) {
                            controller.zoomLevel = 0;
                        } else {
                            controller.zoomLevel = 1;
                        }
                        refreshView();
                        AppCore.widgetDirty = Boolean.TRUE;
                        NoteData.markModified();
                    } else {
                        AppCore.appState.showMessageRes(R.string.ob_closebecamelocked);
                    }
                    break;
                case 102:
                    // Request 102 is the password gate of loadIntent: on success the same intent
                    // is loaded again, now past the gate.
                    if (AppCore.appState.unlocked) {
                        AppCore.widgetDirty = Boolean.TRUE;

                        loadIntent(openIntent);
                    } else {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                    break;
                case 103:
                    if (AppCore.appState.unlocked) {
                        AppCore.widgetDirty = Boolean.TRUE;
                    }
                    break;
                case 144:
                    FileStore.handleVideoIntent(data, FileStore.currentImage);
                    NoteData.markModified();
                    break;
                case 135:
                    FileStore.handleIntentFallback(data, FileStore.currentImage);
                    NoteData.markModified();
                    break;
                case 136:
                    FileStore.handleIntent(data, FileStore.currentImage);
                    NoteData.markModified();
                    break;
                case 142:
                    FileStore.cleanExportDir();
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            // On cancel: a cancelled gate (102) closes the activity; 103 locks the notes, flips
            // the lock switch back and closes; 110 flips the lock switch back so it again matches
            // the unchanged lock value.
            switch (requestCode) {
                case 102:
                    if (!isFinishing()) {
                        finish();
                    }
                    break;
                case 103:
                    AppCore.lockNotes();

                    if (lockSwitch != null)
                        lockSwitch.setChecked(!lockSwitch.isChecked());

                    if (!isFinishing()) {
                        finish();
                    }
                    break;
                case 110:
                    if (lockSwitch != null)
                        lockSwitch.setChecked(!lockSwitch.isChecked());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Refreshes item visibility each time the menu opens and hides the keyboard.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenu();

        AppCore.hideSoftKeyboard(getCurrentFocus());
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Paste shows only while editing, send only while viewing, reminders only for a saved note,
     * and paste-section only while editing with a selected section row.
     */
    public void updateMenu() {
        boolean editMode = (AppCore.rowController != null) ? AppCore.rowController.editMode : false;
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_paste);
            if (item != null) item.setVisible(editMode);

            item = optionsMenu.findItem(R.id.action_sendto);
            if (item != null) item.setVisible(!editMode);

            item = optionsMenu.findItem(R.id.action_labels);
            if (item != null) item.setVisible(true);

            item = optionsMenu.findItem(R.id.action_reminder);
            if (item != null) item.setVisible(AppCore.rowController.noteId != 0);

            if (AppCore.rowController != null) {
                View selectedRow = AppCore.selectedSectionRow;
                boolean show = (selectedRow != null) && AppCore.rowController.editMode;
                item = optionsMenu.findItem(R.id.action_paste_section);
                if (item != null) item.setVisible(show);
            }
        }
    }

    /**
     * Loads the note once the views exist, then allows reauthentication only for a locked note.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            AppCore.hideSoftKeyboard(titleEdit);
        } catch (Exception ex) {
        }

        loadIntent(getIntent());
        allowReauth = (AppCore.rowController.zoomLevel == 1);
    }

    /**
     * An intent for the note already shown is ignored, keeping any edits on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Load only if another note is requested
        if (intent.getIntExtra("NoteID", 0) != AppCore.rowController.noteId) {
            loadIntent(intent);
        }
    }

    /**
     * Each item id is checked in turn, and super is called for every item, handled ones included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBack(true);
        }

        if (item.getItemId() == R.id.action_close) {
            closeApp(item);
        }
        if (item.getItemId() == R.id.action_settings) {
            openSettings(item);
        }

        if (item.getItemId() == R.id.action_deletenote) {
            deleteCurrentNote();
        }

        if (item.getItemId() == R.id.action_find_next) {
            onClickButtonFindNext(null);
        }

        if (item.getItemId() == R.id.action_reminder) {
            onClickReminderAdd(null);
        }

        if (item.getItemId() == R.id.action_labels) {
            onClickLabels(null);
        }

        if (item.getItemId() == R.id.action_sendto) {
            // Sharing and shortcuts need a saved note; sharing is also refused while
            // attachmentsChanged is set.
            if (AppCore.rowController != null &&
                    AppCore.rowController.noteId != 0 && !AppCore.rowController.attachmentsChanged) {
                AppCore.showShareDialog(this, AppCore.rowController.noteId);
            } else {
                AppCore.showResourceMessage(this, R.string.toast_savenoteforshare);
            }
        }

        if (item.getItemId() == R.id.action_shortcut) {
            if (AppCore.rowController != null && AppCore.rowController.noteId != 0) {
                AppCore.createNoteShortcut(this, AppCore.rowController.noteId);
            } else {
                AppCore.showResourceMessage(this, R.string.toast_savenoteforshortcut);
            }
        }

        if (item.getItemId() == R.id.action_copy_section) {
            AppCore.copyTableToClipboard(this, (TableLayout) findViewById(R.id.tableNote));
        }
        if (item.getItemId() == R.id.action_paste) {
            AppCore.pasteFromClipboard(this, (TableLayout) findViewById(R.id.tableNote));
        }
        if (item.getItemId() == R.id.action_paste_section) {
            AppCore.pasteSection(this, (TableLayout) findViewById(R.id.tableNote));
        }
        if (item.getItemId() == R.id.action_pick) {
            pickImage();
        }

        if (item.getItemId() == R.id.action_exporttext) {
            exportNoteText(item);
        }

        if (item.getItemId() == R.id.action_togglepanel) {
            togglePanel();
        }

        if (item.getItemId() == R.id.action_style) {
            openHelp(null);
        }

        if (item.getItemId() == R.id.action_opentree) {
            AppCore.openDocumentTree(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the note's mode, ids, type, lock value, name and the focused view id alongside the
     * standard state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean("editmode", AppCore.rowController.editMode);
            outState.putInt("id_parent", AppCore.rowController.parentId);
            outState.putInt("NoteID", AppCore.rowController.noteId);
            outState.putInt("NoteType", AppCore.rowController.noteType);
            outState.putInt("NoteEnc", AppCore.rowController.zoomLevel);
            outState.putString("NoteName", AppCore.rowController.title);

            View focused = this.getCurrentFocus();
            if (focused != null) {
                outState.putInt("id_focus", focused.getId());
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int x = newConfig.orientation;

        return;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * allowReauth is set before super.onResume and ready after it, so the listeners stay inactive
     * through the resume work.
     */
    @Override
    protected void onResume() {
        allowReauth = (AppCore.rowController.zoomLevel == 1);

        super.onResume();

        ready = true;
    }

    /**
     * With AutoSave on, leaving the screen saves silently: no wait form, and no retry if a save is
     * already running.
     */
    @Override
    protected void onPause() {
        allowReauth = (AppCore.rowController.zoomLevel == 1);
        super.onPause();

        AppCore.hideKeyboard();

        if (AppCore.featureFlags.getBoolean("AutoSave")) {
            saveNote(true);
        }
    }

    /**
     * A close requested through closeApp (flagL) locks the notes when the activity stops.
     */
    @Override
    protected void onStop() {
        if (AppCore.flagL) {
            AppCore.lockNotes();
        }

        super.onStop();
    }

    /**
     * Recycles the shared preview bitmap and clears the reference; an exception during recycle
     * leaves the reference set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (AppCore.previewBitmap != null) {
            try {
                AppCore.previewBitmap.recycle();
                AppCore.previewBitmap = null;
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * FileStore reports back to this activity from here on.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FileStore.activity = this;
    }

    /**
     * Back and escape go to handleBack(false) on key release; false is returned so the key is not
     * reported as consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            handleBack(false);
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Brings buttons, switches and menu in line with the current mode. In edit mode the top and
     * bottom save buttons follow their settings, and the floating button becomes a done button or
     * is hidden; in view mode it shows an edit icon with the colours swapped. Then the side panel,
     * lock and section switches, menu, fab dragging and text sizes are updated.
     */
    public void refreshView() {
        boolean editMode = (AppCore.rowController != null) ? AppCore.rowController.editMode : false;

        View view = findViewById(R.id.buttonsaveBottom);
        if (view != null) {
            if (editMode && AppCore.featureFlags.getBoolean("buttonsave_bottom")) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        View topPanel = findViewById(R.id.buttonsaveTop);
        if (topPanel != null) {
            if (editMode && AppCore.featureFlags.getBoolean("buttonsave_top")) {
                topPanel.setVisibility(View.VISIBLE);
            } else {
                topPanel.setVisibility(View.GONE);
            }
        }

        MyFab fab = (MyFab) findViewById(R.id.buttonAddnote);
        if (fab != null) {
            if (editMode) {
                if (AppCore.featureFlags.getBoolean("buttonsave_float")) {
                    try {
                        fab.setImageResource(R.drawable.ic_done);
                    } catch (Exception ex) {
                    }

                    try {
                        fab.setSupportBackgroundTintList(
                                android.content.res.ColorStateList.valueOf(ThemeManager.resolveAttrData(this, R.attr.colorPrimary))
                        );
                    } catch (Exception ex) {
                    }

                    try {
                        fab.setSupportImageTintList(null);
                    } catch (Exception ex) {
                    }

                    try {
                        fab.setSupportImageTintList(
                                android.content.res.ColorStateList.valueOf(ThemeManager.resolveAttrData(this, R.attr.colorOnPrimary))
                        );
                    } catch (Exception ex) {
                    }

                    fab.show();
                } else {
                    fab.hide();
                }
            } else {
                fab.setImageResource(R.drawable.ic_edit);
                fab.setSupportBackgroundTintList(
                        android.content.res.ColorStateList.valueOf(ThemeManager.resolveAttrData(this, R.attr.colorOnPrimary))
                );
                fab.setSupportImageTintList(null);
                fab.setSupportImageTintList(
                        android.content.res.ColorStateList.valueOf(ThemeManager.resolveAttrData(this, R.attr.colorPrimary))
                );
                fab.show();

            }
        }

        // Set formatting bar
        if (editMode) {
            applyTooltips();
        } else {
            hideSidePanel();
        }

        // Set lock
        if (AppCore.rowController.zoomLevel == 1) {
            // These setChecked calls may fire the switch listeners, which only recolour because no
            // touch is pressed.
            lockSwitch.setChecked(true);
        } else {
            lockSwitch.setChecked(false);
        }

        // The switch is on when sections are shown
        if (AppCore.rowController.hideSections) {
            sectionSwitch.setChecked(false);
        } else {
            sectionSwitch.setChecked(true);
        }

        updateMenu();

        // Setup fab
        MyFab floatingButton = (MyFab) findViewById(R.id.buttonfab);
        floatingButton.draggable = false;

        if (!editMode) {
            if (AppCore.rowController != null && AppCore.rowController.layoutEditor != null) {
                AppCore.rowController.layoutEditor.hideFab(floatingButton);
            }
        }

        updateTextSizes();
    }

    /**
     * Runs on the save thread right after the note is written, not on the main thread, so an
     * override must not touch views directly.
     */
    public void onNoteSaved() {
    }

    public void save() {
        saveNote(false);
    }

    public void saveNote(final boolean silent) {
        // A save that is still running is not started again. A save the user asks for meanwhile
        // runs once it has ended.
        if (busy) {
            // A silent save, as from onPause, is dropped while busy; a user save retries every 100
            // ms on the main thread until busy is false. Two presses during a long save each queue
            // their own retry.
            if (!silent) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveNote(false);
                    }
                }, 100);
            }
            return;
        }
        // Remember the cursor place
        if (AppCore.featureFlags.getInt("CursorPlace") == 3) {
            // With CursorPlace 3 the focused field's position among the note's edits and its
            // cursor offset are stored for setupEditor.
            View focused = getCurrentFocus();
            if (focused != null && EditText.class.isAssignableFrom(focused.getClass())) {
                TextView edit = (MyEdit) focused;
                ViewGroup table = (ViewGroup) ((MyPanel) findViewById(R.id.notePreview)).findViewById(R.id.tableNote);
                CellCounter counter = new CellCounter();
                AppCore.rowController.cursorEditIndex = findEditIndex(table, edit, counter);
                AppCore.rowController.cursorPosition = edit.getSelectionStart();
            }
        }

        NoteData controller = AppCore.rowController;
        // Free version: a new section is refused once three already exist, so with 3 existing a
        // fourth is not saved.
        if (controller.noteType == -1 && controller.noteId == 0 && AppCore.appState.isFreeVersion && AppCore.countFolders() >= 3) {
            AppCore.showResourceMessage(this, R.string.limit_sections);
            return;
        }

        // In edit mode the keyboard is closed, the search reset and the composing state of the
        // focused field cleared. An empty name with autonotename on is filled with the first
        // non-empty field text, cut to 50 characters plus "...", or with the new-section or
        // new-note name.
        if (AppCore.rowController.editMode) {
            TextView focused = (TextView) getCurrentFocus();
            AppCore.hideSoftKeyboard(focused);
            NoteSearch search = finder;
            if (search != null) {
                search.reset();
            }
            if (focused != null) {
                focused.clearComposingText();
            }

            // Name an unnamed note after its first text
            MyEdit nameEdit = (MyEdit) findViewById(R.id.noteNameEdit);
            if (nameEdit != null && AppCore.featureFlags.getBoolean("autonotename") && nameEdit.getText().length() == 0) {
                String text = findFirstNoteText((ViewGroup) findViewById(R.id.panelBody));
                String name = text.equals("") ? getString(AppCore.rowController.noteType == -1 ? R.string.new_section : R.string.new_note) : text;
                try {
                    nameEdit.setText(name);
                } catch (Exception ex) {
                }
            }
        }

        // The show message is queued, not run now; saveNote runs on the main thread, so it is
        // handled after this method returns.
        if (!silent) {
            Message message = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("action", "WaitFormShow");
            message.setData(bundle);
            handler.sendMessage(message);
        }

        // captureNoteState runs on the main thread before the worker starts; the worker then calls
        // saveFromActivity and refreshes all note widgets, ignoring widget failures.
        AppCore.rowController.captureNoteState(this);
        final ActivityNote activity = this;
        // Set before the thread starts, so a call arriving before the worker runs already sees a
        // save in progress.
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                busy = true;
                try {
                    AppCore.rowController.saveFromActivity(activity);
                    try {
                        WidgetNote.updateAll(activity);
                    } catch (Exception ex) {
                    }
                    onNoteSaved();
                    if (!silent) {
                        Message message = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "WaitFormHide");
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                } catch (Exception ex) {
                    // Any failure is posted as WaitFormError, silent save or not; busy is cleared
                    // after either outcome.
                    Message message = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "WaitFormError|" + ex.getMessage());
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
                busy = false;
            }
        }).start();
    }

    /**
     * Writes one stored file into the folder path from the "uri" extra under its sanitized name:
     * path "dir" and name "photo.jpg" give "dir/photo.jpg", and "dir/" gets no second slash. A
     * toast shows the full path or the error message.
     */
    public void saveFileToPath(FileStore.ImageTag tag, Intent intent) {
        String path = intent.getStringExtra("uri");
        if (tag != null) {
            Long fileId = tag.fileId;
            File file = null;
            FileStore.FileRecord entry = FileStore.loadFileRecord(fileId, 2, null);
            entry.fileName = FileStore.sanitizeFileName(entry.fileName, entry.mimeType);
            String fullPath = (!path.endsWith("/") ? path + "/" : path) + entry.fileName;
            try {
                file = new File(fullPath);
            } catch (Exception ex) {
            }
            if (file != null) {
                try {
                    OutputStream stream = new FileOutputStream(file);
                    try {
                        stream.write(entry.data);
                        stream.flush();
                    } finally {
                        stream.close();
                    }
                    AppCore.showToast(this, AppCore.getString(R.string.file_saved) + "  " + file.getAbsolutePath());
                } catch (Exception ex) {
                    AppCore.showToast(this, ex.getMessage());
                }
            }
        }
    }

    public Uri backupFile(FileStore.ImageTag tag, Intent intent) {
        return exportFile(tag, intent, false);
    }

    /**
     * Creates a document for the stored file in the root of the picked document tree, using its
     * sanitized name and MIME type, and writes its bytes. Unless quiet, a toast shows the resolved
     * path. Returns the URI from createDocument, or null when no document was created; failures
     * show a message.
     */
    public Uri exportFile(FileStore.ImageTag tag, Intent intent, boolean quiet) {
        Uri treeUri = intent.getData();
        Uri dirUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        ContentResolver resolver = getContentResolver();
        Uri fileUri = null;
        try {
            FileStore.FileRecord entry = FileStore.loadFileRecord(tag.fileId, 2, null);
            String name = entry.fileName = FileStore.sanitizeFileName(entry.fileName, entry.mimeType);
            fileUri = DocumentsContract.createDocument(resolver, dirUri, entry.mimeType, name);
            OutputStream stream = resolver.openOutputStream(fileUri);
            try {
                stream.write(entry.data);
                stream.flush();
            } finally {
                stream.close();
            }
            String path = UriUtils.getPath(this, fileUri);
            if (!quiet) {
                AppCore.showToast(this, AppCore.getString(R.string.file_saved) + AppCore.lineBreak + path);
            }
            return fileUri;
        } catch (FileNotFoundException ex) {
            AppCore.appState.showMessage("Backup failed! " + ex.getMessage());
        } catch (IOException ex) {
            AppCore.appState.showMessage("Backup failed! " + ex.getMessage());
        }
        return fileUri;
    }

    /**
     * Exports every file of the note that owns tag's file. In SQLite ID+',' evaluates to ID and
     * group_concat joins with commas by default, so ids reads like "3,5,9". With no row the
     * aggregate is null and only the tag's own id is used. Each id is written quietly through
     * exportFile with tag.fileId reassigned, so tag ends holding the last id; one toast names the
     * folder of the last export.
     */
    public void backupAllFiles(FileStore.ImageTag tag, Intent intent) {
        SQLiteDatabase database = AppCore.appState.openDatabase();
        // All files of the note the given file belongs to
        String sql = " select  group_concat(ID+',') as ids from MyFiles where id_note in (select id_note from MyFiles where ID="
                + String.valueOf(tag.fileId) + ") ";
        Uri uri = null;
        Cursor cursor = database.rawQuery(sql, null);
        String ids = cursor.moveToNext() && !cursor.isNull(0) ? cursor.getString(cursor.getColumnIndexOrThrow("ids")) : String.valueOf(tag.fileId);
        cursor.close();
        AppCore.appState.releaseDatabase(database);
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            tag.fileId = Long.valueOf(parts[i]);
            uri = exportFile(tag, intent, true);
        }
        String message = AppCore.getString(R.string.files_saved);
        if (uri != null) {
            File parentFile = new File(uri.getLastPathSegment()).getParentFile();
            if (parentFile != null)
                message = message + AppCore.lineBreak + AppCore.lineBreak + parentFile.getPath();
        }
        AppCore.showToast(this, message);
    }

    /**
     * Opens the label editor with the note's current labels; the result comes back as request 122.
     */
    public void onClickLabels(View view) {
        if (AppCore.rowController != null) {
            final Intent intent = new Intent(this, ActivityLabels.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("labels", AppCore.rowController.labels);
            startActivityForResultRouted(intent, 122, this);
        }
    }

    public void onClickIcon(@SuppressWarnings("unused") View view) {
        Intent intent = new Intent(this, ActivityIcons.class);
        startActivityForResultRouted(intent, 116, this);
    }

    /**
     * Closes the keyboard and moves to the next match of the current query.
     */
    public void onClickButtonFindNext(@SuppressWarnings("unused") View view) {
        View v = findViewById(R.id.noteNameEdit);
        AppCore.hideSoftKeyboard(v);

        finder.search(null);
    }

    /**
     * If the search field is not focusable yet, a tap makes it focusable, focuses it and opens the
     * keyboard.
     */
    public void onClickEditFind(View view) {
        if (!view.isFocusable()) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            AppCore.showKeyboard(view);
        }
    }

    /**
     * Lists the note's reminders of ReminderType 0 in the slide view, one panel each, and shows
     * the header only when there is at least one. A note id of 0 hides the header and leaves the
     * list as it was.
     */
    public void loadReminders(int idNote) {
        View panelHeader = (MyPanel) findViewById(R.id.panelReminders);

        // No reminders for unsaved notes
        if (idNote == 0) {
            panelHeader.setVisibility(View.GONE);
            return;
        }

        ViewGroup slideView = (MyPanel) findViewById(R.id.slideView);
        slideView.removeAllViews();

        SQLiteDatabase database = AppCore.appState.openDatabase();
        if (database != null) {
            Cursor cursor;
            String sql;
            String[] whereArgs = null;

            sql = " SELECT _ID, id_note, Enabled, RepeatType, RepeatDetails, " + "RepeatStep, StartTime, LastDayInMonth, ReminderType, ReminderName" + " FROM MyReminders" + " WHERE id_note= " + String
                    .valueOf(idNote) + " and ReminderType=0 ";

            cursor = database.rawQuery(sql, whereArgs);
            if (cursor.getCount() > 0) {
                panelHeader.setVisibility(View.VISIBLE);
            } else {
                panelHeader.setVisibility(View.GONE);
            }

            // One Reminder object is reused for all rows and reset each time; each panel is
            // created from it before the next row overwrites its fields.
            Reminder reminder = new Reminder();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                reminder.resetDefaults();

                reminder.reminderId = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
                reminder.noteId = cursor.getInt(cursor.getColumnIndexOrThrow("id_note"));
                // Enabled and LastDayInMonth are stored as text: Boolean.valueOf gives true only
                // for "true" in any letter case, anything else is false. StartTime is text holding
                // milliseconds.
                reminder.enabled = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("Enabled")));
                reminder.repeatType = cursor.getString(cursor.getColumnIndexOrThrow("RepeatType"));
                reminder.repeatDetails = cursor.getString(cursor.getColumnIndexOrThrow("RepeatDetails"));
                reminder.repeatStep = cursor.getInt(cursor.getColumnIndexOrThrow("RepeatStep"));
                reminder.startTime.setTimeInMillis(Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("StartTime"))));
                reminder.lastDayInMonth = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("LastDayInMonth")));
                reminder.reminderType = cursor.getInt(cursor.getColumnIndexOrThrow("ReminderType"));
                reminder.reminderName = cursor.getString(cursor.getColumnIndexOrThrow("ReminderName"));

                // Weekly details must be exactly seven characters; any other length is replaced by
                // seven zeros before the panel is built.
                if (reminder.repeatType.equals("week") && reminder.repeatDetails.length() != 7) {
                    reminder.repeatDetails = "0000000";
                }

                View panel = reminder.createPanelView(this, true);

                // Add click handler
                panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickReminder(v);
                    }
                });

                MyPanel content = (MyPanel) panel.findViewById(R.id.panelContent);
                content.setMinimumHeight(AppCore.dpToPxResources(40.0F));

                slideView.addView(panel);

                cursor.moveToNext();
            }
            try {
                cursor.close();
            } catch (Exception ex) {
            }
            AppCore.appState.releaseDatabase(database);
        }
    }

    /**
     * Opens a new reminder (id_reminder 0) for the note, named after the note's name up to the
     * first delimSubItemFieldPart. split takes a regular expression, so the delimiter is matched
     * as a pattern. The result comes back as request 121.
     */
    public void onClickReminderAdd(View view) {
        if (AppCore.rowController != null) {
            final Intent intent = new Intent(this, ActivityReminder.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("id_reminder", 0);
            intent.putExtra("id_note", AppCore.rowController.noteId);

            String name;
            if (AppCore.rowController.editMode)
                name = ((MyEdit) findViewById(R.id.noteNameEdit)).getText().toString();
            else
                name = ((MyText) findViewById(R.id.noteNameEdit)).getText().toString();

            name = name.split(AppCore.rowController.delimSubItemFieldPart)[0];
            intent.putExtra("reminderName", name);
            startActivityForResultRouted(intent, 121, this);
        }
    }

    /**
     * The tapped panel's tag holds the reminder id passed to openReminder.
     */
    public void onClickReminder(View view) {
        if (AppCore.rowController != null) {
            Reminder.openReminder(this, 0, (Integer) ((MyPanel) view).getTag(), AppCore.rowController.noteId);
        }
    }

    /**
     * Shows the note's labels one per line, commas replaced by line breaks, and hides the info
     * block when there are none.
     */
    public void updateNoteInfo() {
        if (AppCore.rowController != null) {
            TextView valueLabel = (TextView) findViewById(R.id.valueLabels);
            MyPanel holder = (MyPanel) findViewById(R.id.panelInfo);

            if (valueLabel != null) {
                if (!AppCore.rowController.labels.equals("")) {
                    valueLabel.setText(AppCore.rowController.labels.replace(",", "\n"));
                    holder.setVisibility(View.VISIBLE);
                    updateTextSizes();
                } else {
                    holder.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Undo and redo act on AppCore.focusedEdit and only when canUseFreeFeature allows it.
     */
    public void onClickButtonUndo(View view) {
        if (AppCore.focusedEdit != null && AppCore.appState.canUseFreeFeature())
            AppCore.focusedEdit.undo();
    }

    public void onClickButtonRedo(View view) {
        if (AppCore.focusedEdit != null && AppCore.appState.canUseFreeFeature())
            AppCore.focusedEdit.redo();
    }

    public void onClickMyFile(View view) {
        FileStore.onImageClick(view);
    }

    /**
     * Passes the first child of the tapped view's parent to FileStore.onImageClick, as if that
     * image had been tapped.
     */
    public void onClickText(View view) {
        MyPanel panel;

        if (view.getParent() != null) {
            panel = (MyPanel) view.getParent();
            if (panel.getChildCount() > 0) {
                ImageView image = (ImageView) panel.getChildAt(0);
                if (image != null) {
                    FileStore.onImageClick(image);
                }
            }
        }
    }

    public void onClickPanelNoteExt(View view) {
        hideNotePanel();
    }

    /**
     * Resets zoom to 1 and applies it.
     */
    public void onClickButtonZoomRestore(View view) {
        zoom = 1;
        onZoomChanged();
    }

    /**
     * Maps the pressed button to a span class and a value for MyEdit.applySpan. For StyleSpan, 1
     * and 2 are the Typeface bold and italic style values; for RelativeSizeSpan the value is a
     * step of plus or minus 0.1. Other formats carry no value, and an unknown button passes a null
     * class.
     */
    public void onClickButtonFormat(View view) {
        float ratio = 0;
        Class<?> cl = null;
        int id = view.getId();
        if (id == R.id.buttonBold) {
            cl = StyleSpan.class;
            ratio = 1; // bold style
        }
        if (id == R.id.buttonItalic) {
            cl = StyleSpan.class;
            ratio = 2; // italic style
        }
        if (id == R.id.buttonStrike) {
            cl = StrikethroughSpan.class;
        }
        if (id == R.id.buttonUnderline) {
            cl = UnderlineSpan.class;
        }
        if (id == R.id.buttonHighText) {
            cl = RelativeSizeSpan.class;
            ratio = (float) 0.1;
        }
        if (id == R.id.buttonLowText) {
            cl = RelativeSizeSpan.class;
            ratio = (float) -0.1;
        }
        if (id == R.id.buttonSuper) {
            cl = SuperscriptSpan.class;
        }
        if (id == R.id.buttonSub) {
            cl = SubscriptSpan.class;
        }

        View focused = this.getCurrentFocus();
        if (focused != null && MyEdit.class.isAssignableFrom(focused.getClass())) {
            final MyEdit edit = (MyEdit) focused;
            edit.applySpan(cl, ratio);
        }
    }

    public void onClickButtonFormatLink(View view) {
        View focused = this.getCurrentFocus();
        if (focused != null && MyEdit.class.isAssignableFrom(focused.getClass())) {
            final MyEdit edit = (MyEdit) focused;
            edit.editLink();
        }
    }

    public void onClickButtonTest(View view) {
    }

    /**
     * Removes every ParcelableSpan that overlaps the selection, whole and not just the selected
     * part: bold over 0 to 20 with 5 to 8 selected loses its bold everywhere. A reversed or
     * missing selection removes nothing, but the note is still marked changed.
     */
    public void onClickButtonFormatClear(View view) {
        View focused = this.getCurrentFocus();
        if (focused != null && MyEdit.class.isAssignableFrom(focused.getClass())) {
            final MyEdit edit = (MyEdit) focused;

            int i1 = edit.getSelectionStart();
            int i2 = edit.getSelectionEnd();
            if (i2 >= i1 && i1 >= 0) {
                Editable str = edit.getText();
                ParcelableSpan[] spans = str.getSpans(i1, i2, ParcelableSpan.class);

                for (int i = 0; i < spans.length; i++) {
                    int start, end;
                    start = str.getSpanStart(spans[i]);
                    end = str.getSpanEnd(spans[i]);
                    str.removeSpan(spans[i]);
                }
            }

            int mode = AppCore.pendingMode;
            NoteData.markModified();
        }
    }

    /**
     * Each press changes zoom by 0.05, so twenty presses add 1.0.
     */
    public void onClickButtonZoomIn(View view) {
        zoom += 0.05;
        onZoomChanged();
    }

    public void onClickButtonZoomOut(View view) {
        zoom -= 0.05;
        onZoomChanged();
    }

    /**
     * Flips hideSections and the row panels together; only in view mode is updateFlags called
     * here.
     */
    public void onClickButtonHideSection(View view) {
        if (ready) {
            AppCore.rowController.hideSections = !AppCore.rowController.hideSections;

            if (!AppCore.rowController.editMode) {
                AppCore.rowController.updateFlags();
            }

            toggleSectionVisibility();
        }
    }

    /**
     * With the app unlocked, the lock switch's state becomes zoomLevel (1 on, 0 off) and the note
     * is marked changed; in view mode the editor is opened, in edit mode only the buttons are
     * refreshed. While locked, the password screen opens as request 110, whose success runs this
     * method again and whose cancel flips the switch back.
     */
    public void onClickButtonLock(View view) {
        if (ready) {
            if (AppCore.appState.unlocked) {
                CompoundButton button = lockSwitch;
                if (button != null) {
                    AppCore.rowController.zoomLevel = button.isChecked() ? 1 : 0;
                }
                NoteData.markModified();
                if (!AppCore.rowController.editMode) {
                    setupEditor(this);
                    return;
                }
                refreshView();
                return;
            }
            AppCore.openPassword(110, this);
        }
    }

    public void onClickButtonFormatColorBg(View view) {
        View focused = this.getCurrentFocus();
        if (focused != null && MyEdit.class.isAssignableFrom(focused.getClass())) {
            final MyEdit edit = (MyEdit) focused;
            edit.pickBackgroundColor();
        }
    }

    public void onClickButtonFormatColorText(View view) {
        View focused = this.getCurrentFocus();
        if (focused != null && MyEdit.class.isAssignableFrom(focused.getClass())) {
            final MyEdit edit = (MyEdit) focused;
            edit.pickForegroundColor();
        }
    }

    public void onClickButtonSaveNote(@SuppressWarnings("unused") View view) {
        save();
    }

    /**
     * Only block notes (noteType 8) get a new block row; its value is "0" followed by five
     * delimItem separators. The note is marked changed even when no row is added.
     */
    public void onClickButtonAddBlock(View view) {
        View row;
        if (AppCore.rowController.noteType != 8) {
            row = null;
        } else {
            row = addRow(R.layout.note_row,
                    "0" + AppCore.rowController.delimItem + AppCore.rowController.delimItem
                            + AppCore.rowController.delimItem + AppCore.rowController.delimItem
                            + AppCore.rowController.delimItem, Boolean.TRUE);
        }
        if (row != null) {
            row.requestFocus();
        }
        NoteData.markModified();
    }

    /**
     * Adds an edit field to the group chosen for the selected layout view and focuses it; without
     * a group nothing happens.
     */
    public void onClickButtonAddCell(View view) {
        ViewGroup group = AppCore.rowController.layoutEditor.findTargetGroup(this, NoteLayoutEditor.selectedView);
        if (group != null) {
            AppCore.rowController.layoutEditor.addEdit(this, group).requestFocus();
        }
    }

    /**
     * Asks for checkbox text and adds a checkbox with it to the selected layout group; the
     * keyboard Done key presses OK. The text is also written into the checkbox's NoteBlock tag.
     * Any exception while building the dialog is shown as a toast.
     */
    public void onClickButtonAddCheckBox(View view) {
        try {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
            builder.setMessage(R.string.enter_text);
            final EditText input = new EditText(this);
            input.setInputType(98305);
            input.setText("");
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            builder.setView(input);
            builder.setNegativeButton(AppCore.appState.getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppCore.hideKeyboard();
                }
            });
            final ActivityNote activity = this;
            builder.setPositiveButton(AppCore.appState.getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The checkbox goes into the group for NoteLayoutEditor.selectedView. With no target
                    // group the text is dropped.
                    ViewGroup group = AppCore.rowController.layoutEditor.findTargetGroup((BaseActivity) activity, NoteLayoutEditor.selectedView);
                    CheckBox box;
                    if (group != null) {
                        box = (CheckBox) AppCore.rowController.layoutEditor.addCheckbox((BaseActivity) activity, group);
                    } else {
                        box = null;
                    }
                    if (box != null) {
                        String text = input.getText().toString();
                        box.setText(text);
                        NoteLayoutEditor.NoteBlock tag = (NoteLayoutEditor.NoteBlock) box.getTag();
                        if (tag != null) {
                            tag.text = text;
                        }
                        box.setTag(tag);
                    }
                }
            });
            final AlertDialog dialog = builder.show();
            // Done on the keyboard presses the positive button
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    }
                    return false;
                }
            });
            input.requestFocus();
            AppCore.showKeyboard(input);
        } catch (Exception ex) {
            AppCore.showToast(this, ex.getMessage());
        }
    }

    /**
     * Popup offering the current date, the date and time, or a generated password, each inserted
     * at the cursor of the focused field.
     */
    public void onClickButtonAddFunc(View view) {
        MenuBuilder menuBuilder = new MenuBuilder(this);
        new MenuInflater(this).inflate(R.menu.menu_addfunc, menuBuilder);
        MenuPopupHelper popup = new MenuPopupHelper(this, menuBuilder, view);
        popup.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_insert_date) {
                    String text = new SimpleDateFormat("dd.MM.yyyy").format(Long.valueOf(new Date().getTime()));
                    insertText(text);
                } else if (id == R.id.action_insert_datetime) {
                    String text = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(Long.valueOf(new Date().getTime()));
                    insertText(text);
                } else if (id == R.id.action_insert_password) {
                    showPasswordGenerator();
                }
                return true;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        popup.show();
    }

    public void onClickButtonAddNoteItem(View view) {
        AppCore.rowController.layoutEditor.showContextMenu(this, view);
    }

    public void onClickButtonAddPanel(View view) {
        AppCore.rowController.layoutEditor.showOrientationMenu(this, view);
    }

    /**
     * Prepares FileStore for adding a file to the row of the tapped add-picture button and opens
     * the import menu. The button is expected inside a panel held by a HorizontalScrollView within
     * another panel. In the free version a panel that already holds the button plus one file
     * refuses more: 2 children minus 1 is above 0.
     */
    public void onClickButtonAddPic(View view) {
        FileStore.currentImage = null;
        MyPanel parent = (MyPanel) view.getParent();
        if (parent != null) {
            FileStore.panel = parent;
            View scroll = (HorizontalScrollView) parent.getParent();
            if (scroll != null && (MyPanel) scroll.getParent() != null) {
                FileStore.currentRow = AppCore.findRow(view);
                if (FileStore.panel.getChildCount() - 1 > 0 && AppCore.appState.isFreeVersion) {
                    AppCore.showResourceMessage(this, R.string.limit_files);
                    return;
                }
                FileStore.showMenu(null, "submenu_importfile");
            }
        }
    }

    public void onClickButtonAddRowCheckBox(View view) {
        addRowFromPanel(view, R.layout.note_checkbox);
    }

    /**
     * Opens the import menu for the row whose item table is focused, or else the main row around
     * the tapped view. FileStore gets that row and its add-cell button; without a table or button
     * nothing opens.
     */
    public void onClickButtonAddRowFiles(View view) {
        getCurrentFocus();
        FileStore.currentRow = null;
        FileStore.currentImage = null;
        FileStore.currentRow = null;
        TableLayout table = findFocusedTable();
        if (table == null) {
            View mainRow = AppCore.findRowWithTag(view, "trMain");
            if (mainRow != null) {
                table = (TableLayout) mainRow.findViewById(R.id.resultItems);
            }
        }
        if (table != null) {
            MyRow row = AppCore.findRow(table);
            if (row != null) {
                FileStore.mainRow = row;
                if ((FileStore.imageButton = (MyImageButton) row.findViewById(R.id.buttonAddCell)) != null) {
                    FileStore.showMenu(null, "submenu_importfile");
                }
            }
        }
    }

    public void onClickButtonAddRowText(View view) {
        addRowFromPanel(view, R.layout.note_text);
    }

    public void onClickButtonAddText(View view) {
        ViewGroup group = AppCore.rowController.layoutEditor.findTargetGroup(this, NoteLayoutEditor.selectedView);
        if (group != null) {
            AppCore.rowController.layoutEditor.addText(this, group);
        }
    }

    /**
     * Deletes or trashes a note after confirmation. With SafeDelete on, a locked app refuses. With
     * UseTrash on and the note not in the trash, Yes moves it through moveNoteToRoot and a neutral
     * button offers permanent deletion after a second confirmation; otherwise Yes deletes
     * permanently. Every delete path marks the controller deleted, returns RESULT_OK and closes.
     */
    public void deleteNote(final String idNote) {
        if (AppCore.featureFlags.getBoolean("SafeDelete")
                && !AppCore.appState.unlocked) {
            AppCore.showResourceMessage(this, R.string.toast_cannot_delete_note);
            return;
        }

        final boolean useTrash = AppCore.featureFlags.getBoolean("UseTrash");
        // parentId -1 marks a note already in the trash; such notes only get the permanent-delete
        // message.
        int id = (useTrash && AppCore.rowController.parentId != -1) ? R.string.mp_delete_r2 : R.string.mp_delete_r1;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        builder.setIcon(R.drawable.ic_help_outline);
        builder.setTitle(R.string.mp_delete_1);
        builder.setMessage(id);

        final BaseActivity activity = this;

        // Yes
        builder.setPositiveButton(R.string.bt_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (useTrash && AppCore.rowController.parentId > -1) {
                    // Move to trash
                    AppCore.moveNoteToRoot(idNote);
                } else {
                    // Permanent delete
                    AppCore.deleteNote(idNote);
                }
                AppCore.rowController.deleted = true;

                Intent returnIntent = new Intent();
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                setResult(RESULT_OK, returnIntent);
                FileStore.cleanExportDir();

                if (!((BaseActivity) activity).isFinishing()) {
                    ((BaseActivity) activity).finish();
                }
            }
        });

        if (useTrash && AppCore.rowController.parentId > -1) {
            builder.setNeutralButton(R.string.forms_deleteNoConfirmation, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Are you sure?
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((BaseActivity) activity, ThemeManager.getThemeStyle());
                    builder.setMessage(R.string.mp_delete_r1);
                    builder.setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.setPositiveButton(R.string.bt_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AppCore.deleteNote(idNote);
                            AppCore.rowController.deleted = true;

                            Intent returnIntent = new Intent();
                            returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            setResult(RESULT_OK, returnIntent);
                            FileStore.cleanExportDir();

                            if (!((BaseActivity) activity).isFinishing()) {
                                ((BaseActivity) activity).finish();
                            }
                        }
                    });

                    builder.show();
                }
            });
        } else {
            builder.setMessage(R.string.mp_delete_r1);
        }

        builder.show();
    }

    public void onClickButtonMode(@SuppressWarnings("unused") View view) {
        toggleToolbar();
    }

    /**
     * A click that ends a drag is ignored. Otherwise the button saves in edit mode and starts the
     * editor in view mode.
     */
    public void onClickButtonFab(View view) {
        if (!((MyFab) view).dragging) {
            // Toggle open / save button
            if (AppCore.rowController.editMode) {
                onClickButtonSaveNote(view);
            } else {
                setupEditor(this);
            }
        }
    }

    /**
     * Counter passed through the recursive edit searches: count is the number of edit fields seen
     * so far, limit the position at which findEditAt stops. Each search needs a new instance,
     * since count is not reset.
     */
    public class CellCounter {
        int limit = 0;
        int count = 0;
    }

}
