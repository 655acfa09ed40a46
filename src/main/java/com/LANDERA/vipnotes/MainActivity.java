/*
 * Drives the main notes screen. It lists the notes and folders of one folder from the MyNotes
 * table, and handles navigation, search, sorting, selection, moving, deleting to trash, export,
 * import and the backup hand-off. Its central state is parentId, which is 0 for the root, -1 for
 * the trash and a folder's _ID otherwise. It also shares AppCore statics such as appState,
 * featureFlags, pendingText, pendingNoteName, listController and inProgress. refreshNotes calls
 * loadNotes, which resolves the folder's sort settings, joins buildNotesQuery, buildSearchClause
 * and buildOrderClause into one SQL string, maps each row to a NoteItem and installs a fresh
 * adapter. Child screens report back through onRoutedResult by request code, and worker threads
 * reach the UI through uiHandler, handler or runOnUiThread.
 */
package com.LANDERA.vipnotes;

import colorpicker.ColorPickerDialog;
import colorpicker.ColorSelectListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import helpers.ErrorReporter;
import app.styleable.AppDialog;
import ui.ProgressHelper;
import app.styleable.SpanCodec;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.LANDERA.vipnotes.tasks.NotificationHelper;
import com.LANDERA.vipnotes.utils.MultiSwipeRefreshLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Comma-separated ids of encrypted notes whose decrypted body or title matched the search
     * text, for example "12,40". startSearch's worker thread fills it and buildSearchClause
     * splices it into an "N._ID in (...)" test. performSearch and resetSearch empty it first, so
     * an earlier query's matches never leak into a new one.
     */
    public static String searchNoteIds = "";
    private MultiSwipeRefreshLayout swipeRefresh;
    NavigationView navView;
    ProgressBar progressBar;
    NoteListAdapter2 noteAdapter;
    MyRecyclerView recyclerView;
    Menu optionsMenu;
    public BaseActivity self;
    DrawerLayout drawer = null;
    Intent launchIntent = null;
    MaterialButton buttonSearchOptions = null;
    MaterialButton buttonSort = null;
    MaterialButton buttonMode = null;
    EditText searchEdit = null;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread. Activities are
     * constructed on the main thread, so startSearch's worker can post progress updates and the
     * final refresh through it.
     */
    private Handler handler = new Handler();
    /**
     * Both counters are written by the search worker and read inside runnables posted to handler.
     * noteCount starts at 100 and is replaced by the total row count of MyNotes before the
     * progress bar's maximum is set.
     */
    int searchProgress = 0;
    int noteCount = 100;
    /**
     * Holds the note id passed to showMoveDialog, with 0 meaning the current selection. The dialog
     * reopens itself on every folder tap, so this field keeps the same notes as the move source
     * while the user browses targets.
     */
    int moveTargetParent = 0;
    /**
     * The folder whose contents are listed: 0 is the root, -1 is the trash and a positive value is
     * a folder note's _ID. Query builders, sort renumbering, delete mode and menu visibility all
     * read it.
     */
    int parentId = 0;
    /**
     * Restored when the password prompt for an encrypted folder (request 108) is cancelled, so the
     * list falls back to the folder shown before the attempt.
     */
    int previousParentId = 0;
    /**
     * The note id remembered by duplicateNote when it must first ask for the password. Request 106
     * repeats the duplication with it after a successful unlock.
     */
    int pendingFolderId = 0;
    /**
     * A list such as ",5,9," of folders opened in place while a search was active. openNote
     * appends to it and handleBack strips the folder being left.
     */
    String selectedIdsFilter = "";
    /**
     * True when a list click targets a folder, which lets openNote navigate in place instead of
     * opening the editor. Cancelled password prompts 101 and 102 close the screen when it is set.
     */
    boolean openInNewScreen = false;
    /**
     * The sort settings resolved for the listed folder; loadNotes replaces them on every reload
     * before building the order clause.
     */
    SortSettings sortSettings = new SortSettings();
    /**
     * The backing list handed to each new adapter in loadNotes. moveNote swaps entries in it
     * directly to mirror a move without reloading.
     */
    ArrayList noteList = new ArrayList<>();
    ArrayList folderList = new ArrayList<>();
    /**
     * Kept in a field because the folder chosen under request 132 must be handed back to the same
     * importer instance that started the pick.
     */
    FileImporter folderPicker = null;
    /**
     * Runs on the main Looper and dispatches on the "action" string set by sendMessage. Worker
     * threads use postAction to show or hide the refresh spinner or to trigger the restart flow.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            String action = bundle.getString("action");

            if (action.equals("ShowAnimation")) {
                showRefresh();
                return;
            }
            if (action.equals("HideAnimation")) {
                hideRefresh();
                return;
            }
            if (action.equals("AfterBackup")) {
                afterBackup();
                return;
            }
            if (action.equals("AfterRestore")) {
                afterRestore(bundle);
                return;
            }
            if (action.equals("DialogRestart")) {
                showRestartDialog();
            }
        }
    };
    /**
     * Registered in a field initializer because AndroidX requires activity-result registration
     * before the activity reaches the STARTED state, and initializers run during construction.
     */
    public final ActivityResultLauncher<Intent> activityLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    result.getData();
                    // On success the database is closed and the progress dialog is reused as a
                    // notice asking for a restart. stopProgress and enableClose let the user
                    // dismiss it.
                    if (result.getResultCode() == RESULT_OK) {
                        AppCore.appState.closeDatabase();
                        ProgressHelper.open(MainActivity.this);
                        ProgressHelper.setMessage(R.string.activity_settings_lbl_restart);
                        ProgressHelper.enableClose();
                        ProgressHelper.stopProgress();
                    }
                }
            });

    /**
     * Shown by handleBack when the SubmitToExit flag is set. Yes finishes the activity and the
     * empty No listener only lets the dialog close.
     */
    private void showExitConfirm() {
        AppDialog dialog = new AppDialog(this, ThemeManager.getThemeStyle());
        dialog.setTitle(R.string.main_exit_title);
        dialog.setIcon(R.drawable.ic_dialog_warning);

        dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int btnId) {
                finish();
            }
        });

        dialog.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int btnId) {
            }
        });

        dialog.show();
    }

    /**
     * The progress dialog opens before validation so that errors and copy progress share one
     * dialog. validateImport returns an empty string to accept the file; any other string is the
     * error text to show.
     */
    private void importFileFromIntent(Intent intent) {
        ProgressHelper.open(this);
        String ok;
        if (intent != null) {
            Uri uriImport = intent.getData();
            if (uriImport != null) {
                ok = AppCore.appState.validateImport(this, uriImport);
                if ("".equals(ok)) {
                    // The copy runs on a worker thread so large files do not block the UI.
                    // copyIntentStream sets the final message and closes the dialog state itself.
                    new Thread(new Runnable() {
                        public void run() {
                            copyIntentStream(intent);
                        }
                    }).start();
                }
            } else {
                ok = getString(R.string.error_file_uri);
            }
        } else {
            ok = getString(R.string.error_file_uri);
        }

        // Only failures end the dialog here; on success the worker finishes it.
        if (!"".equals(ok)) {
            ProgressHelper.setMessage(ok);
            ProgressHelper.stopProgress();
            ProgressHelper.enableClose();
        }
    }

    /**
     * Overwrites the app's default note file with the picked content. Shared state is reset and
     * appState closed before the copy starts, so the old file is not used through the open state
     * while it is replaced.
     */
    private void copyIntentStream(Intent intent) {
        Uri newUri = intent.getData();
        AppCore.resetSharedState();
        AppCore.appState.close();

        String ok;
        try {
            Uri outputFile = new NoteFileProvider(this).getDefaultFileUri();

            // The buffer and each read request are 65535 bytes, so the loop copies the stream in
            // chunks of at most that size.
            byte[] buf = new byte[65535];
            ContentResolver resolver = getContentResolver();
            try (InputStream is = resolver.openInputStream(newUri);
                 OutputStream os = resolver.openOutputStream(outputFile)) {

            try {
                // InputStream.available() is only an estimate of bytes readable without blocking,
                // so the maximum may be lower than the real size. Any failure just leaves the bar
                // without a maximum.
                ProgressHelper.setMax(is.available());
            } catch (Exception e) {
                // progress is optional
            }
            long progress = 0L;
            while (true) {
                int bytesRead = is.read(buf, 0, 65535);
                // A return of -1 marks end of stream and an empty ok marks success. The explicit
                // close is repeated by try-with-resources, and the Closeable contract makes a
                // second close a no-op.
                if (bytesRead == -1) {
                    is.close();
                    os.close();
                    ok = "";
                    break;
                }
                os.write(buf, 0, bytesRead);
                // progress holds the running byte total. It passes through a float and Math.round
                // before reaching the int progress API, so 131070 bytes after two full reads shows
                // as 131070.
                progress += bytesRead;
                float progressValue = progress;
                try {
                    ProgressHelper.setProgress(Math.round(progressValue));
                } catch (Exception e) {
                    // progress is optional
                }
            }
            }
        } catch (Exception e) {
            // Any failure while opening, reading or writing ends the copy and its message becomes
            // the dialog text.
            ok = e.getMessage();
        }

        if ("".equals(ok)) {
            ProgressHelper.setMessage(R.string.import_end);
        } else {
            ProgressHelper.setMessage(ok);
        }
        // Cleared whether or not the copy succeeded. onResume, onStart, onStop and onDestroy test
        // appState for null before touching it.
        AppCore.appState = null;

        ProgressHelper.stopProgress();
        ProgressHelper.enableClose();
    }

    /**
     * Opens the market entry for the companion tools package. A "No Activity found" message means
     * no store app can handle the market: scheme and gets a resource message; other failures show
     * the raw message.
     */
    public static void openToolsStore(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.LANDERA.vipnotes_tools"));
            context.startActivity(intent);
        } catch (Exception e) {
            if (e.getMessage().contains("No Activity found")) {
                AppCore.showResourceMessage(context, R.string.market_not_found);
            } else {
                AppCore.showToast(context, e.getMessage());
            }
        }
    }

    /**
     * Runs the mount command and returns the mount point of the last "fat" line, or an empty
     * string when none matches.
     */
    private static String findFatVolume() {
        Runtime runtime = Runtime.getRuntime();
        Process proc;
        try {
            proc = runtime.exec("mount");
        } catch (IOException e) {
            e.printStackTrace();
            proc = null;
        }
        InputStream inputstream = proc.getInputStream();
        InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
        BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
        String externalSd = "";
        try {
            String line;
            while ((line = bufferedreader.readLine()) != null) {
                // Lines mentioning secure or asec are skipped before the fat test.
                if (line.contains("secure") || line.contains("asec")) {
                    continue;
                }
                // Each fat line overwrites externalSd, so the last such line wins. For
                // "/dev/block/vold/179:1 /storage/sdcard1 vfat rw", splitting on spaces gives
                // "/storage/sdcard1" as the second column.
                if (line.contains("fat")) {
                    String[] columns = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        externalSd = columns[1];
                    }
                    continue;
                }
                if (line.contains("fuse")) {
                    line.split(" ");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedreader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The child process is destroyed in finally whether or not reading succeeded.
            proc.destroy();
        }
        return externalSd;
    }

    /**
     * Back handling in priority order: close the drawer, close the FAB menu, leave the trash or a
     * folder, clear the search text, clear the label filter, confirm exit, finish. fromButton is
     * true for the toolbar home arrow and false for the back key.
     */
    @Override
    public void handleBack(Boolean fromButton) {
        // Drops ",id," for the folder being left, so selectedIdsFilter lists only folders still
        // open. Leaving 9 turns ",5,9," into ",5,".
        selectedIdsFilter = selectedIdsFilter.replace("," + String.valueOf(parentId) + ",", ",");

        MyFab fab = (MyFab) findViewById(R.id.fab);
        // The FAB's visible flag is read before any branch; an open FAB menu consumes back only
        // after the drawer check.
        boolean fabVisible = fab != null ? fab.visible : false;

        if (drawer != null && drawer.isOpen()) {
            drawer.close();
            return;
        }
        if (fabVisible) {
            FabMenu.hideMenu();
            return;
        }
        // Navigation only happens when neither the top toolbar nor selection mode is showing.
        // Otherwise the last two calls close those and the folder stays the same.
        if (!toolbarVisible && !noteAdapter.selectionMode) {
            // From the trash, back always returns to the root.
            if (parentId == -1) {
                parentId = 0;
                refreshNotes();
                return;
            }
            // Inside a folder, back walks up to the parent, except when this screen was launched
            // for that same folder and the back key was used. Launched with id_parent 7 and
            // showing 7, the back key falls through towards finish, while the home arrow moves to
            // 7's parent.
            if (parentId > 0 && (getIntent().getIntExtra("id_parent", 0) != parentId || fromButton)) {
                Intent intent = getIntent();
                if (intent != null) {
                    if (intent.getIntExtra("id_parent", 0) != parentId || fromButton) {
                        parentId = getParentId(parentId);
                    }
                    refreshNotes();
                }
                return;
            }

            // An active search is cleared before the label filter, and both are cleared before the
            // screen can exit.
            if (AppCore.pendingText != null && !AppCore.pendingText.equals("")) {
                clearSearch();
                return;
            }
            if (AppCore.pendingNoteName != null && !AppCore.pendingNoteName.equals("")) {
                onSearchReset();
                return;
            }
            // With SubmitToExit set, leaving needs confirmation; otherwise the activity finishes
            // directly.
            if (AppCore.featureFlags.getBoolean("SubmitToExit")) {
                showExitConfirm();
                return;
            }
            finish();
            return;
        }
        // Reached when the toolbar or selection mode is active: the toolbar is hidden, which also
        // clears the selection, and selection mode ends.
        hideToolbar();
        exitSelectionMode();
    }

    /**
     * Moves every selected note one step up (direction -1) or down (direction 1), keeping blocks
     * of selected notes together at the list ends. Each step swaps SortOrder with a neighbour and
     * the folder is renumbered again at the end.
     */
    public void moveSelectedNotes(int direction) {
        int count = noteAdapter.getSelectedCount();
        // New notes take SortOrder above the whole table's maximum (the insert trigger), so the
        // folder is renumbered first to give swapSortOrder the dense order it expects.
        updateSortOrder(parentId);

        // Upwards, selected positions are visited in ascending order, the order in which
        // SparseBooleanArray keeps its keys. edge marks the first free slot below a block stuck at
        // the top. With positions 0, 1 and 3 selected, 0 and 1 cannot move and raise edge to 2,
        // then 3 moves to 2.
        if (direction < 0) {
            SparseBooleanArray iSel = noteAdapter.getSelectedKeys();
            int edge = 0;
            for (int i = 0; i < count; i++) {
                int idPos = iSel.keyAt(i);
                int id = noteAdapter.getItem(idPos).noteId;
                if (idPos + direction >= edge) {
                    moveNote(id, idPos, direction, false, false);
                } else {
                    edge = idPos + 1;
                }
            }
        } else {
            // Downwards, positions are visited from the last selected one and edge starts at the
            // item count. With 5 items and 2 and 4 selected, 4 cannot move and sets edge to 4,
            // then 2 moves to 3.
            int edge = noteAdapter.getItemCount();
            for (int i = count - 1; i >= 0; i--) {
                int idPos = noteAdapter.getSelectedKeys().keyAt(i);
                int id = noteAdapter.getItem(idPos).noteId;
                if (idPos + direction < edge) {
                    moveNote(id, idPos, direction, false, false);
                } else {
                    edge = idPos;
                }
            }
        }
        // The final renumber closes any gaps the swaps left, and one full notify redraws the list,
        // because moveNote was called without notification.
        updateSortOrder(parentId);
        noteAdapter.notifyDataSetChanged();
    }

    void hideNotesHint() {
        View argView = findViewById(R.id.layout_hint_notes);
        if (argView != null) {
            argView.setVisibility(View.GONE);
        }
    }

    /**
     * Moves each selected note to the end of the target folder, then renumbers both the current
     * folder and the target. count is read once, before any move.
     */
    public void moveSelectedToParent(int noteIdDest) {
        int count = noteAdapter.getSelectedCount();

        for (int i = 0; i < count; i++) {
            int idPos = noteAdapter.getSelectedKeys().keyAt(i);
            moveNoteToParent(noteAdapter.getItem(idPos).noteId, noteIdDest);
        }
        updateSortOrder(parentId);
        updateSortOrder(noteIdDest);
    }

    /**
     * Wires the search field, sort button and search-options button. initRecycler runs first so
     * the list exists before any listener can trigger a reload.
     */
    public void initViews() {
        initRecycler();

        // The clear button starts hidden.
        View addButton = (MaterialButton) findViewById(R.id.button_clear);
        if (addButton != null) {
            addButton.setVisibility(View.GONE);
        }

        searchEdit = (EditText) findViewById(R.id.edit_search);
        if (searchEdit != null) {
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's search action starts a search. Returning false leaves the
                    // event unconsumed, so the input method's default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        performSearch(true);
                    }
                    return false;
                }
            });
        }

        buttonSort = (MaterialButton) findViewById(R.id.button_sort);
        if (buttonSort != null) {
            buttonSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickButtonSort(v);
                }
            });
        }

        buttonMode = (MaterialButton) findViewById(R.id.button_mode);

        buttonSearchOptions = (MaterialButton) findViewById(R.id.button_search_options);
        if (buttonSearchOptions != null) {
            // Search options open only on a long press; the listener returns false, so the long
            // click is not reported as handled.
            buttonSearchOptions.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSearchOptions();
                    return false;
                }
            });
        }
    }

    /**
     * Switches the list to the folder configured for new notes when it differs from the current
     * one, remembering the current folder in previousParentId.
     */
    public void updateParentFolder() {
        int id = getNewNoteParent();

        if (id != parentId) {
            previousParentId = parentId;
            parentId = id;
            refreshView();
        }
    }

    /**
     * Builds the screen in the order the pieces depend on: the layout, then the top toolbar that
     * initDrawer's toggle uses, then the views, drawer and swipe refresh. Only after that are the
     * menu state refreshed and the intent handled.
     */
    public void initUi() {
        launchIntent = getIntent();

        setContentView(R.layout.main_layout);
        setupTopToolbar(R.layout.notes_toolbar_top);

        initViews();
        initDrawer();
        // self is assigned in onCreate before initUi runs; updateTextSizes, reached through
        // refreshMenuState, reads its scaled dimensions.
        initSwipeRefresh(self);

        refreshView();
        handleIntent(getIntent());

        updateFab();
        // ShortcutManager exists only from API 25 (N_MR1), so shortcuts are published only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }

        // The background task starts only when the ShowNotif flag is set.
        if (AppCore.featureFlags.getBoolean("ShowNotif")) {
            AppCore.runBackgroundTask(getApplicationContext());
        }
    }

    /**
     * Applies an incoming intent: its id_parent extra selects the folder (0 when absent) and
     * from_outside marks a launch from outside the app. The list loads unless the master password
     * must be entered first.
     */
    public void handleIntent(Intent intent) {
        parentId = intent.getIntExtra("id_parent", 0);
        fromOutside = intent.getBooleanExtra("from_outside", false);
        // Share data is taken from launchIntent, the intent stored by initUi or onNewIntent, not
        // from the parameter.
        handleShareIntent(this, launchIntent);

        // With CheckMasterPassword set and the data locked, the password screen opens under
        // request 101 and the list loads after a successful unlock.
        if (AppCore.featureFlags.getBoolean("CheckMasterPassword") && !AppCore.appState.unlocked) {
            AppCore.openPassword(101, this);
        } else {
            refreshView();
            refreshNotes();
        }

        // The policy and password checks run last, after the list has been requested.
        checkPolicy();
    }

    /**
     * Connects the navigation drawer to the top toolbar and routes drawer item taps to
     * onNavigationItemSelected.
     */
    public void initDrawer() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, topToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                // Invalidating the options menu on open and on close makes onPrepareOptionsMenu
                // recompute item visibility.
                invalidateOptionsMenu();

                MyPanel panel = (MyPanel) drawer.findViewById(R.id.drawer_panel_upgrade);
                if (panel != null) {
                    // The upgrade panel appears only when appState reports the free version. Its
                    // click listener is set again on every open, replacing the previous one.
                    if (AppCore.appState != null && AppCore.appState.isFreeVersion) {
                        panel.setVisibility(View.VISIBLE);
                        panel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickButtonBuyPro(panel);
                            }
                        });
                    } else {
                        panel.setVisibility(View.GONE);
                    }
                }

                View btnExit = (ImageButton) drawer.findViewById(R.id.btn_close_drawer);
                if (btnExit != null) {
                    btnExit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickButtonExit(v);
                        }
                    });
                }
                // Opening the drawer closes the FAB menu and hides the soft keyboard.
                FabMenu.hideMenu();
                AppCore.hideSoftKeyboard(getCurrentFocus());
            }

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
    }

    /**
     * Refreshes the sort icon, the header logo, the lock text, text sizes and menu items from the
     * current state.
     */
    public void refreshMenuState() {
        // The sort icon is set only once loadNotes has assigned AppCore.listController.
        if (buttonSort != null && AppCore.listController != null) {
            int sortType = sortSettings.sortType;
            boolean sortDesc = sortSettings.sortDesc;

            int sortImage;
            // Each sort type from 1 to 5 has an ascending and a descending icon, and type 0 has a
            // neutral one. sortType 3 with sortDesc true, for example, picks ic_sort_mdate_desc.
            if (sortType == 0) {
                sortImage = R.drawable.ic_sort_none;
            } else if (sortType == 1 && !sortDesc) {
                sortImage = R.drawable.ic_sort_list;
            } else if (sortType == 1 && sortDesc) {
                sortImage = R.drawable.ic_sort_list_desc;
            } else if (sortType == 2 && !sortDesc) {
                sortImage = R.drawable.ic_sort_title;
            } else if (sortType == 2 && sortDesc) {
                sortImage = R.drawable.ic_sort_title_desc;
            } else if (sortType == 3 && !sortDesc) {
                sortImage = R.drawable.ic_sort_mdate;
            } else if (sortType == 3 && sortDesc) {
                sortImage = R.drawable.ic_sort_mdate_desc;
            } else if (sortType == 4 && !sortDesc) {
                sortImage = R.drawable.ic_sort_cdate;
            } else if (sortType == 4 && sortDesc) {
                sortImage = R.drawable.ic_sort_cdate_desc;
            } else if (sortType == 5 && !sortDesc) {
                sortImage = R.drawable.ic_sort_num;
            } else if (sortType == 5 && sortDesc) {
                sortImage = R.drawable.ic_sort_num_desc;
            } else {
                // An unknown sort type selects resource 0.
                sortImage = 0;
            }

            buttonSort.setIconResource(sortImage);
            TooltipCompat.setTooltipText(buttonSort, getString(R.string.label_sort));
        }

        ImageView imgLogo = (ImageView) findViewById(R.id.imgHeaderLogo);
        if (imgLogo != null) {
            // The logo and info text follow the unlocked state; appState may be null here, so it
            // is tested first.
            if (AppCore.appState != null && AppCore.appState.unlocked) {
                imgLogo.setImageResource(R.drawable.logo);
            } else {
                imgLogo.setImageResource(R.drawable.logo_ok);
            }
        }

        TextView text = (TextView) findViewById(R.id.textUnlockInfo);
        if (text != null) {
            if (AppCore.appState != null && AppCore.appState.unlocked) {
                text.setText(R.string.activity_main_msg_notes_unlocked);
            } else {
                text.setText(R.string.activity_main_msg_lock_data);
            }
        }

        // Text sizes and menu items are refreshed after the header.
        updateTextSizes();
        updateMenuItems();
    }

    /**
     * Asks the floating action button to show its main state; called after searches, configuration
     * changes and widget updates.
     */
    public void updateFab() {
        MyFab fabLock = (MyFab) findViewById(R.id.fab);
        if (fabLock != null) {
            fabLock.showMain();
        }
    }

    @Override
    public void resetState() {
        // After the base reset, returnToRoot clears the shared state again and reloads the root
        // list.
        super.resetState();
        returnToRoot(false);
    }

    /**
     * Recomputes menu visibility from parentId: folder editing appears only inside a folder
     * (parentId above 0), emptying the trash only in the trash (-1), the theme submenu always.
     * Layout, noop, file manager and test stay hidden.
     */
    public void updateMenuItems() {
        Menu menu = optionsMenu;
        if (menu != null) {
            MenuItem itemEditFolder = menu.findItem(R.id.menu_move_folder);
            if (itemEditFolder != null) {
                itemEditFolder.setVisible(parentId > 0);
            }

            MenuItem itemEmptyTrash = optionsMenu.findItem(R.id.menu_empty_trash);
            if (itemEmptyTrash != null) {
                itemEmptyTrash.setVisible(parentId == -1);
            }

            MenuItem itemTheme = optionsMenu.findItem(R.id.menu_theme);
            if (itemTheme != null) {
                itemTheme.setVisible(true);
            }

            MenuItem itemLayout = optionsMenu.findItem(R.id.menu_layout);
            if (itemLayout != null) {
                itemLayout.setVisible(false);
            }

            MenuItem itemNoop = optionsMenu.findItem(R.id.menu_noop);
            if (itemNoop != null) {
                itemNoop.setVisible(false);
            }

            MenuItem itemFileManager = optionsMenu.findItem(R.id.menu_filemanager);
            if (itemFileManager != null) {
                itemFileManager.setVisible(false);
            }

            MenuItem itemTest = optionsMenu.findItem(R.id.menu_test);
            if (itemTest != null) {
                itemTest.setVisible(false);
            }
        }
    }

    /**
     * Called on every loadNotes, so a changed list type takes effect on the next reload.
     */
    public void initRecycler() {
        recyclerView = (MyRecyclerView) findViewById(R.id.recyclerView);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        // Fixed size lets the RecyclerView skip re-measuring itself when its content changes.
        recyclerView.setHasFixedSize(true);

        // Desktop mode keeps its own list type setting.
        String listType = AppCore.isDesktopMode(this) ? "ListTypeDex" : "ListType";

        int listFactor = AppCore.featureFlags.getInt(listType);
        // Values of 1 or less give a single-column linear list; larger values give a grid with
        // that many columns, for example 3 gives three columns.
        if (listFactor <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, listFactor));
        }

        recyclerView.setOnItemMovedListener(new MyRecyclerView.OnItemMovedListener() {
            @Override
            public void onItemMoved(int id, int position, int positionNew) {
                // Drag moves report zero-based adapter positions; they are passed to moveNote
                // shifted to one-based, so moving from 0 to 2 sends 1 and 3.
                AppCore.appState.moveNote(id, position + 1, positionNew + 1);
            }
        });
    }

    /**
     * Hiding the toolbar also clears any selection in the current adapter.
     */
    @Override
    public void hideToolbar() {
        super.hideToolbar();
        NoteListAdapter2 adapter = noteAdapter;
        if (adapter != null && adapter.getSelectedCount() > 0) {
            noteAdapter.clearSelection();
        }
    }

    /**
     * Rebuilds the path bar for parentId and shows a single line naming the active search text and
     * label filter.
     */
    public void updateBreadcrumbs() {
        buildPathBar(this, AppCore.appState.buildPathInfo(parentId));

        TextView label2 = (TextView) findViewById(R.id.textPendingFilter);
        String info;
        if (label2 != null) {
            // Both parts are joined with a comma: search text "tax" with label "work" gives
            // "<view_search>: tax, <activity_labels>: work", using the two resource strings.
            if (!AppCore.pendingText.equals("")) {
                info = getString(R.string.view_search) + ": " + AppCore.pendingText.toString();
            } else {
                info = "";
            }
            if (!AppCore.pendingNoteName.equals("")) {
                if (!info.equals("")) {
                    info += ", ";
                }
                info += getString(R.string.activity_labels) + ": " + AppCore.pendingNoteName.toString();
            }
            label2.setText(info);
        } else {
            info = "";
        }

        View view2 = (TextView) findViewById(R.id.textPendingFilter);
        if (view2 != null) {
            // The filter line is hidden when both parts are empty.
            view2.setVisibility(!"".equals(info) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Publishes five dynamic launcher shortcuts that open ActivityNote with a note type and
     * subtype, all targeting the default folder for new notes.
     */
    public void updateShortcuts() {
        // Nothing is published while the data opens with an empty password and AllowEmptyPassword
        // is off.
        if (AppCore.appState.unlockWithEmptyPassword() && !AppCore.featureFlags.getBoolean("AllowEmptyPassword")) {
            return;
        }
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        // Every shortcut carries the current default folder; setDefaultFolder calls this again
        // when that folder changes.
        int folderId = getNewNoteParent();
        Uri uri = Uri.EMPTY;

        // NoteType 8 with subtype 201 requests a text note; the other shortcuts use subtypes 202
        // to 204. FLAG_ACTIVITY_CLEAR_TASK starts a fresh task for the editor.
        Intent shortcutIntentEditor = new Intent(Intent.ACTION_MAIN, uri, this, ActivityNote.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntentEditor.putExtra("NoteType", 8);
        shortcutIntentEditor.putExtra("NoteSubType", 201);
        shortcutIntentEditor.putExtra("from_outside", true);
        shortcutIntentEditor.putExtra("id_parent", folderId);

        ShortcutInfo shortcut_edit = new ShortcutInfo.Builder(this, "shortcut_new_note")
                .setShortLabel(getString(R.string.short_add_note))
                .setLongLabel(getString(R.string.short_add_note))
                .setIcon(Icon.createWithResource(this, R.drawable.icon_shortcut_notes))
                .setIntents(new Intent[]{shortcutIntentEditor})
                .build();

        Intent shortcutIntentList = new Intent(Intent.ACTION_MAIN, uri, this, ActivityNote.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntentList.putExtra("NoteType", 8);
        shortcutIntentList.putExtra("NoteSubType", 202);
        shortcutIntentList.putExtra("from_outside", true);
        shortcutIntentList.putExtra("id_parent", folderId);

        ShortcutInfo shortcut_list = new ShortcutInfo.Builder(this, "shortcut_new_list")
                .setShortLabel(getString(R.string.short_add_check_list))
                .setLongLabel(getString(R.string.short_add_check_list))
                .setIcon(Icon.createWithResource(this, R.drawable.icon_shortcut_lists))
                .setIntents(new Intent[]{shortcutIntentList})
                .build();

        Intent shortcutIntentPhoto = new Intent(Intent.ACTION_MAIN, uri, this, ActivityNote.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntentPhoto.putExtra("NoteType", 8);
        shortcutIntentPhoto.putExtra("NoteSubType", 203);
        shortcutIntentPhoto.putExtra("from_outside", true);
        shortcutIntentPhoto.putExtra("id_parent", folderId);

        ShortcutInfo shortcut_photo = new ShortcutInfo.Builder(this, "shortcut_new_photo")
                .setShortLabel(getString(R.string.short_add_images))
                .setLongLabel(getString(R.string.short_add_images))
                .setIcon(Icon.createWithResource(this, R.drawable.icon_shortcut_photos))
                .setIntents(new Intent[]{shortcutIntentPhoto})
                .build();

        Intent shortcutIntentAudio = new Intent(Intent.ACTION_MAIN, uri, this, ActivityNote.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntentAudio.putExtra("NoteType", 8);
        shortcutIntentAudio.putExtra("NoteSubType", 204);
        shortcutIntentAudio.putExtra("from_outside", true);
        shortcutIntentAudio.putExtra("id_parent", folderId);

        ShortcutInfo shortcut_audio = new ShortcutInfo.Builder(this, "shortcut_new_audio")
                .setShortLabel(getString(R.string.short_add_audio))
                .setLongLabel(getString(R.string.short_add_audio))
                .setIcon(Icon.createWithResource(this, R.drawable.icon_shortcut_audios))
                .setIntents(new Intent[]{shortcutIntentAudio})
                .build();

        Intent shortcutIntentFolder = new Intent(Intent.ACTION_MAIN, uri, this, ActivityNote.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // NoteType -1 is the folder type, the same value the list treats as a folder.
        shortcutIntentFolder.putExtra("NoteType", -1);
        shortcutIntentFolder.putExtra("NoteSubType", 202);
        shortcutIntentFolder.putExtra("from_outside", true);
        shortcutIntentFolder.putExtra("id_parent", folderId);

        ShortcutInfo shortcut_folder = new ShortcutInfo.Builder(this, "shortcut_new_folder")
                .setShortLabel(getString(R.string.short_add_folder))
                .setLongLabel(getString(R.string.short_add_folder))
                .setIcon(Icon.createWithResource(this, R.drawable.icon_shortcut_folders))
                .setIntents(new Intent[]{shortcutIntentFolder})
                .build();

        // setDynamicShortcuts replaces the whole dynamic set, so the five entries here are the
        // complete list each time.
        ArrayList<ShortcutInfo> resultShortcuts = new ArrayList<>();
        resultShortcuts.add(shortcut_edit);
        resultShortcuts.add(shortcut_list);
        resultShortcuts.add(shortcut_audio);
        resultShortcuts.add(shortcut_photo);
        resultShortcuts.add(shortcut_folder);
        shortcutManager.setDynamicShortcuts(resultShortcuts);
    }

    @Override
    public void onRoutedResult(int requestCode, int resultCode, Intent intent) {
        // The base class handles the result first. Next come branches that ignore the request
        // code, then tables keyed by request code for RESULT_OK and RESULT_CANCELED; result 1103
        // finishes the screen.
        super.onRoutedResult(requestCode, resultCode, intent);

        // Request 128 (local backup screen) and 129 (tools-app online backup) both end in a
        // restart. A thread posts AfterRestore through uiHandler, whose handler hides the spinner,
        // closes the database and shows the restart dialog.
        if ((requestCode == 128 || requestCode == 129) && resultCode == RESULT_OK) {
            postAction("ShowAnimation");
            new Thread(new Runnable() {
                public void run() {
                    postAction("AfterRestore");
                }
            }).start();
            return;
        }

        // A pending restart takes precedence over any request-specific handling and leads into the
        // same restart flow.
        if (AppCore.restartPending) {
            AppCore.restartPending = false;
            new Thread(new Runnable() {
                public void run() {
                    postAction("AfterRestore");
                }
            }).start();
            return;
        }
        // flagL resets the shared state and closes this screen; it is cleared first so the branch
        // runs once.
        if (AppCore.flagL) {
            AppCore.flagL = false;
            AppCore.resetSharedState();
            finish();
            return;
        }
        // widgetLocked resets the shared state and returns to the root list.
        if (AppCore.widgetLocked) {
            AppCore.widgetLocked = false;
            AppCore.resetSharedState();
            parentId = 0;
            refreshNotes();
            return;
        }
        // Unlike the branches above, this one does not return, so the request-specific handling
        // below still runs after recreate is requested.
        if (AppCore.widgetReady) {
            updateFab();
            AppCore.widgetReady = false;
            recreate();
        }
        // Request 130 is pickFile's result; the chosen file is confirmed before import.
        if (requestCode == 130 && resultCode == RESULT_OK) {
            confirmImport(this, intent);
            return;
        }
        // A child screen can return id_parent_change to jump to another folder, which skips the
        // request tables.
        if (intent != null) {
            int newParentId = intent.getIntExtra("id_parent_change", 0);
            if (newParentId != 0) {
                parentId = newParentId;
                refreshNotes();
                return;
            }
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == 117) {
                // Request 117 cleans the export directory whether the result is OK or cancelled.
                FileStore.cleanExportDir();
            } else if (requestCode == 119) {
                // Request 119 reloads the list and refreshes all widgets; widget errors are
                // ignored.
                refreshView();
                refreshNotes();
                try {
                    WidgetNote.updateAll(getApplicationContext());
                } catch (Exception e) {
                    // widget refresh is optional
                }
            } else if (requestCode == 134) {
                // Request 134 is the folder picked in the low-space dialog; importDatabase retries
                // against it.
                if (intent != null) {
                    importDatabase(intent);
                }
            } else if (requestCode == 122) {
                // Request 122 returns the label filter from onMenuLabels: names into
                // pendingNoteName and ids into pendingFileName. buildSearchClause splits both
                // lists and pairs them by index.
                if (intent != null) {
                    AppCore.pendingNoteName = intent.getStringExtra("labels");
                    AppCore.pendingFileName = intent.getStringExtra("labelsIds");
                }
                refreshNotes();
            } else if (requestCode == 123) {
                // Request 123 applies the returned labels to every selected note.
                setLabels(intent.getStringExtra("labels"));
                refreshNotes();
            } else if (requestCode == 131) {
                // Request 131 is the tree chosen for export; exportFromIntent runs it on a worker
                // thread.
                if (intent != null) {
                    exportFromIntent(intent);
                }
            } else if (requestCode == 132) {
                // Request 132 returns the folder picked by importFolder's FileImporter.
                if (intent != null && folderPicker != null) {
                    folderPicker.showImportDialog(this, intent, parentId);
                }
            } else if (requestCode == 101) {
                // Request 101 is the password screen. When unlocked, the list reloads; when still
                // locked, the screen closes.
                if (AppCore.appState.unlocked) {
                    reloadAll();
                    onUnlockComplete();
                } else {
                    finish();
                }
            } else if (requestCode == 102 || requestCode == 103 || requestCode == 108) {
                // Requests 102, 103 and 108 only reload when the data is now unlocked; 108 comes
                // from opening an encrypted folder in loadNotes.
                if (AppCore.appState.unlocked) {
                    reloadAll();
                }
            } else if (requestCode == 104) {
                // Request 104 carries the new password; the list refreshes and
                // MyWorker.enqueueRecrypt is queued with that password.
                if (intent != null) {
                    String password = intent.getStringExtra("pass");
                    refreshNotes();
                    MyWorker.enqueueRecrypt(this, password);
                }
            } else if (requestCode == 106) {
                // Request 106 repeats the duplication that duplicateNote deferred until unlock.
                if (AppCore.appState.unlocked && pendingFolderId != 0) {
                    duplicateNote(pendingFolderId);
                }
            } else if (requestCode == 107) {
                // Request 107 opens settings after the password needed by requestSettings.
                refreshNotes();
                openSettings();
            } else if (requestCode == 109) {
                // Request 109 runs the import deferred by onMenuImport until unlock.
                importDatabase(null);
            } else if (requestCode == 112) {
                // Request 112 reloads only when AppCore.rowController reports a modification.
                if (AppCore.rowController.modified) {
                    refreshMenuState();
                    refreshView();
                    refreshNotes();
                }
            } else if (requestCode == 113) {
                // Request 113 refreshes just the edited row when it was modified, and reloads the
                // whole list when its title changed.
                NoteData noteData = AppCore.rowController;
                if (noteData.modified) {
                    refreshNote(noteData.noteId);
                    refreshMenuState();
                    refreshView();
                }
                if (AppCore.rowController.dirtyTitle) {
                    refreshMenuState();
                    refreshView();
                    refreshNotes();
                }
            } else if (requestCode == 114) {
                // Request 114 returns from settings; a pending theme change applies the chosen
                // theme and recreates the screen.
                if (AppCore.hasPendingAction) {
                    AppCore.hasPendingAction = false;
                    ThemeManager.setThemeAndRecreate(this, AppCore.featureFlags.getInt("id_theme"));
                    recreate();
                }
                refreshView();
                refreshNotes();
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Cancelling the folder password (request 108) closes the screen when the master
            // password is still required or the launch came from outside. In every case parentId
            // returns to the folder shown before.
            if (requestCode == 108) {
                if (AppCore.featureFlags.getBoolean("CheckMasterPassword") && !AppCore.appState.unlocked) {
                    finish();
                }
                if (fromOutside) {
                    finish();
                }
                parentId = previousParentId;
            } else if (requestCode == 117) {
                FileStore.cleanExportDir();
            } else if (requestCode == 120) {
                // Request 120, from the icons editor, reloads the list even when cancelled.
                refreshNotes();
            } else if (requestCode == 112) {
                // Cancelled request 112 is handled the same way as its OK result.
                if (AppCore.rowController.modified) {
                    refreshMenuState();
                    refreshView();
                    refreshNotes();
                }
            } else if (requestCode == 113) {
                // A cancelled request 113 still refreshes a modified row, then the menu and view.
                NoteData noteData = AppCore.rowController;
                if (noteData.modified) {
                    refreshNote(noteData.noteId);
                }
                refreshMenuState();
                refreshView();
            } else if (requestCode == 101) {
                // A cancelled 101 closes the screen when the master password is still required or
                // a folder was being opened in place.
                if (AppCore.featureFlags.getBoolean("CheckMasterPassword") && !AppCore.appState.unlocked) {
                    finish();
                }
                if (openInNewScreen) {
                    finish();
                }
            } else if (requestCode == 102) {
                // A cancelled 102 follows the same two closing conditions as 101.
                if (openInNewScreen || (AppCore.featureFlags.getBoolean("CheckMasterPassword") && !AppCore.appState.unlocked)) {
                    finish();
                }
            } else if (requestCode == 103) {
                // A cancelled 103 while unlocked finishes with SafeSettings set and otherwise
                // resets to the locked root. While locked, only an outside launch closes the
                // screen.
                if (AppCore.appState.unlocked) {
                    if (AppCore.featureFlags.getBoolean("SafeSettings")) {
                        finish();
                        return;
                    }
                    resetState();
                    return;
                }
                if (fromOutside) {
                    finish();
                }
            } else if (requestCode == 104) {
                refreshNotes();
            }
        } else if (resultCode == 1103) {
            // Result code 1103 closes the screen whatever the request.
            finish();
        }
    }

    /**
     * Only the recycler view's scroll position decides whether a pull starts a refresh, and a
     * refresh simply reloads the list.
     */
    public void initSwipeRefresh(Context context) {
        swipeRefresh = (MultiSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setSwipeableChildren(R.id.recyclerView);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNotes();
            }
        });
    }

    /**
     * Re-reads one note row and copies its values into the matching adapter item, avoiding a full
     * reload. If no list item has that id, the whole list is reloaded instead.
     */
    public void refreshNote(int noteId) {
        SQLiteDatabase database = AppCore.appState.openDatabase();
        String sql = "  SELECT  N._ID, N.id_parent, N.id_icon, N.SortOrder, N.NoteName, N.NoteType, N.NoteEnc,  N.ShowFontColorTitleInList, N.ShowBackColorTitleInList, N.Labels, N.id_theme, N.FullIcon, N.BackColor, N.DateCreated, N.DateModified   FROM MyNotes as N   inner join MySettings as S on S._ID=1     WHERE N._ID="
                + String.valueOf(noteId);

        int noteEnc = 0;
        int noteType = 0;
        String noteName = "";
        int iconId = 0;
        boolean fullIcon = false;
        String labels = "";
        int themeId = 0;
        String backColor = "";
        try {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                noteId = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
                noteEnc = cursor.getInt(cursor.getColumnIndexOrThrow("NoteEnc"));
                noteType = cursor.getInt(cursor.getColumnIndexOrThrow("NoteType"));
                noteName = cursor.getString(cursor.getColumnIndexOrThrow("NoteName"));
                cursor.getInt(cursor.getColumnIndexOrThrow("SortOrder"));
                iconId = cursor.getInt(cursor.getColumnIndexOrThrow("id_icon"));
                // FullIcon is stored as text; Boolean.valueOf yields true only for "true" in any
                // letter case.
                fullIcon = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("FullIcon")));
                labels = cursor.getString(cursor.getColumnIndexOrThrow("Labels"));
                if (labels == null) {
                    labels = "";
                }
                themeId = cursor.getInt(cursor.getColumnIndexOrThrow("id_theme"));
                backColor = cursor.getString(cursor.getColumnIndexOrThrow("BackColor"));
                cursor.getLong(cursor.getColumnIndexOrThrow("DateCreated"));
                cursor.getLong(cursor.getColumnIndexOrThrow("DateModified"));
            }
            cursor.close();
        } catch (SQLiteException e) {
            AppCore.showToast(this, e.getMessage());
        }

        NoteListAdapter2 adapter = (NoteListAdapter2) recyclerView.getAdapter();
        boolean found = false;
        // Every item with the id is updated, using the same field mapping as loadNotes.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            NoteListAdapter2.NoteItem item = adapter.getItem(i);
            if (item.noteId == noteId) {
                item.folderId = noteType;
                item.kind = noteEnc;
                item.imageIndex = iconId;
                item.content = noteName;
                item.subtitle = labels;
                item.reserved1 = themeId;
                item.hasImage = fullIcon;
                // Empty, null, "null" and "NULL" colours leave the item's colour as it was.
                // Parseable values such as "#FF336699" replace it, and unparseable ones keep the
                // old colour.
                if (backColor != null && !backColor.equals("") && !backColor.equals("null") && !backColor.equals("NULL")) {
                    try {
                        item.backgroundColor = Color.parseColor(backColor);
                    } catch (Exception e) {
                        // keep previous color
                    }
                }
                adapter.notifyDataSetChanged();
                adapter.notifyItemChanged(i);
                found = true;
            }
        }
        // A full notify follows the per-item updates; a missing item triggers a reload instead.
        if (found) {
            adapter.notifyDataSetChanged();
        } else {
            refreshNotes();
        }
    }

    public void onMenuAbout(MenuItem item) {
        AppCore.openAbout(this);
    }

    /**
     * Redraws every item of the current adapter without re-querying, for example after a zoom
     * change.
     */
    public void refreshList2() {
        ((NoteListAdapter2) recyclerView.getAdapter()).notifyDataSetChanged();
    }

    public void onMenuBackup(MenuItem item) {
        showBackupMenu();
    }

    /**
     * Renumbers SortOrder densely from 1 within one folder. Each note's rank is 1 plus the count
     * of siblings with a smaller SortOrder, or an equal one and a smaller rowid. Siblings with
     * orders 5, 5 and 9 (rowids 10, 11, 12) become 1, 2 and 3.
     */
    public void updateSortOrder(int folderId) {
        String sqlUpdate0 = "" + " update MyNotes "
                + "  set SortOrder=(select count(1)+1 from MyNotes M where MyNotes.id_parent=M.id_parent and (M.SortOrder<MyNotes.SortOrder or (MyNotes.SortOrder=M.SortOrder and M.rowid<MyNotes.rowid) ) ) ";
        // The rank subquery compares each note with others of the same id_parent, and the where
        // clause limits the update to the given folder.
        String sqlUpdate = sqlUpdate0 + " where id_parent= " + String.valueOf(folderId);

        try {
            AppCore.appState.openDatabase().execSQL(sqlUpdate);
        } catch (SQLiteException e) {
            // older SQLite versions may reject the statement
        }
    }

    /**
     * While locked, with a real password set, the import is deferred behind password request 109;
     * otherwise it starts at once.
     */
    public void onMenuImport(MenuItem item) {
        if (!AppCore.appState.unlocked && !AppCore.appState.unlockWithEmptyPassword()) {
            AppCore.openPassword(109, this);
            return;
        }
        importDatabase(null);
    }

    /**
     * Shared state is reset only when the data was unlocked with a real password; the screen
     * finishes either way.
     */
    public void onMenuExit(MenuItem item) {
        if (AppCore.appState != null && AppCore.appState.unlocked && !AppCore.appState.unlockWithEmptyPassword()) {
            AppCore.resetSharedState();
        }
        finish();
    }

    /**
     * The file manager starts in the directory holding the app's databases.
     * getDatabasePath("test") is only used to reach that parent directory.
     */
    public void onMenuFileManager(MenuItem item) {
        Intent intent = new Intent(this, ActivityFileManager.class);
        try {
            intent.putExtra("uri",
                    Uri.fromFile(getApplicationContext().getDatabasePath("test").getParentFile()).toString());
            startActivity(intent);
        } catch (Exception e) {
            AppCore.showToast(this, e.getMessage());
        }
    }

    /**
     * Makes the shown folder the target for new notes, in both the in-memory flags and the
     * settings table, and republishes the shortcuts that carry it. If it already is the target,
     * only a notice appears.
     */
    public void setDefaultFolder() {
        int id = getNewNoteParent();
        if (id != parentId) {
            AppCore.featureFlags.setInt("id_folder_for_new_notes", parentId);
            AppCore.appState.updateSetting("id_folder_for_new_notes", String.valueOf(parentId));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                updateShortcuts();
            }

            AppCore.showResourceMessage(this, R.string.main_message_folder_changed);
            return;
        }
        AppCore.showResourceMessage(this, R.string.folder_currently_default);
    }

    /**
     * Opens the icon editor under request 120, whose result always reloads the list.
     */
    public void onMenuIcons(MenuItem item) {
        Intent i = new Intent(this, ActivityIcons.class);
        i.putExtra("mode", "editor");
        startActivityForResultRouted(i, 120, this);
    }

    public void showRefresh() {
        swipeRefresh.setRefreshing(true);
    }

    /**
     * The current label filter is passed in and request 122 returns the new one.
     */
    public void onMenuLabels(MenuItem item) {
        Intent i = new Intent(this, ActivityLabels.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("labels", AppCore.pendingNoteName);
        i.putExtra("forFilter", "true");
        startActivityForResultRouted(i, 122, this);
    }

    /**
     * Lets the user pick a background colour for one note, starting from its current colour.
     */
    public void showColorPicker(NoteListAdapter2.NoteItem item) {
        ColorPickerDialog dialog = new ColorPickerDialog(this, item.backgroundColor);

        dialog.listener = new ColorSelectListener() {
            @Override
            public void onColorSelected(int color) {
                // The item is updated in memory and in the BackColor column. refreshNote then
                // re-reads the row so the list shows the stored value.
                item.backgroundColor = color;
                SQLiteDatabase database = AppCore.appState.openDatabase();
                try {
                    database.execSQL("UPDATE MyNotes set BackColor='" + AppCore.colorToHex(item.backgroundColor) + "' where _ID="
                            + String.valueOf(item.noteId));
                } catch (SQLiteException e) {
                    // older databases may lack the column
                }
                AppCore.appState.releaseDatabase(database);

                refreshNote(item.noteId);
            }
        };

        dialog.create().show();
    }

    /**
     * Clears the search text and label filter, goes to the root and reloads through clearSearch.
     */
    public void onMenuShowAll(MenuItem item) {
        AppCore.pendingText = "";
        AppCore.pendingNoteName = "";
        parentId = 0;
        clearSearch();
    }

    /**
     * Sets the Labels column of every selected note to the same string, replacing any labels they
     * had. The update binds the id as an argument.
     */
    public void setLabels(String labels) {
        int count = noteAdapter.getSelectedCount();
        SQLiteDatabase database = AppCore.appState.openDatabase();

        if (database != null) {
            ContentValues values = new ContentValues();
            values.put("Labels", labels);

            for (int i = 0; i < count; i++) {
                int idPos = noteAdapter.getSelectedKeys().keyAt(i);
                String[] selectionArgs = new String[]{String.valueOf(noteAdapter.getItem(idPos).noteId)};
                database.update("MyNotes", values, "_ID=?", selectionArgs);
            }
        }

        AppCore.appState.releaseDatabase(database);
    }

    /**
     * Confirms deletion of one note (its id in notesIds) or of the selection (empty or null
     * notesIds). Blocked entirely while locked when SafeDelete is set.
     */
    public void confirmDelete(Context context, String notesIds) {
        boolean fromList = "".equals(notesIds) || notesIds == null;
        boolean safeMode = AppCore.featureFlags.getBoolean("UseTrash");

        if (AppCore.featureFlags.getBoolean("SafeDelete") && !AppCore.appState.unlocked) {
            AppCore.showResourceMessage(context, R.string.delete_feature_blocked);
            return;
        }

        AppDialog dialog = new AppDialog(context, ThemeManager.getThemeStyle());
        dialog.setIcon(R.drawable.ic_delete_tag);

        int textId;
        // Trash mode applies when UseTrash is on and the list is not already the trash. Deleting
        // inside the trash removes notes for good.
        if (safeMode && parentId != -1) {
            if (fromList) {
                textId = R.string.delete_confirmation_selected_to_trash;
            } else {
                textId = R.string.delete_confirmation_note_to_trash;
            }
        } else {
            if (fromList) {
                textId = R.string.delete_confirmation_selected_items;
            } else {
                textId = R.string.delete_confirmation_info;
            }
        }

        dialog.setTitle(R.string.delete_dialog_title);
        dialog.setMessage(textId);

        dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A selection is handled by updateTrashState, a single note by moveNoteToRoot in
                // trash mode or deleteNote otherwise; the list reloads afterwards.
                if (fromList) {
                    updateTrashState(safeMode && parentId != -1);
                    AppCore.appState.initFreeEdition();
                } else if (safeMode && parentId != -1) {
                    AppCore.moveNoteToRoot(notesIds);
                } else {
                    AppCore.deleteNote(notesIds);
                }
                refreshNotes();
            }
        });

        // In trash mode a third button deletes immediately through ConfirmDialogListener.
        if (safeMode && parentId != -1) {
            dialog.setNeutralButton(R.string.delete_immediately, new ConfirmDialogListener(this, context, fromList, notesIds));
        }

        dialog.show();
    }

    public void onMenuTasks(MenuItem item) {
        Intent i = new Intent(this, ActivityTasks.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Applies the zoom-scaled text sizes to the search field, the filter line and the path bar
     * entries.
     */
    public void updateTextSizes() {
        TextView label = (TextView) findViewById(R.id.edit_search);
        if (label != null) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, self.scaledDimension(R.dimen.normal_text));
        }

        TextView label2 = (TextView) findViewById(R.id.textPendingFilter);
        if (label2 != null) {
            label2.setTextSize(TypedValue.COMPLEX_UNIT_PX, self.scaledDimension(R.dimen.max_small_text));
        }

        ViewGroup pathBar = (ViewGroup) findViewById(R.id.path_bar);
        if (pathBar != null) {
            for (int i = 0; i < pathBar.getChildCount(); i++) {
                // isAssignableFrom matches a child whose class is TextView itself or one of its
                // supertypes, so the plain TextViews that buildPathBar adds are resized and
                // TextView subclasses are not.
                if (pathBar.getChildAt(i).getClass().isAssignableFrom(TextView.class)) {
                    ((TextView) pathBar.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, self.scaledDimension(R.dimen.normal_text));
                }
            }
        }
    }

    /**
     * Offers three ways out when free space is too low: pick another folder, go ahead anyway or
     * cancel.
     */
    public void showLowSpaceDialog(BaseActivity activity, String message) {
        MaterialAlertDialogBuilder dialog = new AppDialog(activity, ThemeManager.getThemeStyle());
        dialog.setCancelable(true);
        dialog.setMessage(message);

        dialog.setPositiveButton(R.string.btn_select_folder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int id) {
                // The picked tree returns under request 134, which calls importDatabase with it.
                // SHOW_ADVANCED is only a hint to the picker, so a failure to add it is ignored.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                try {
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                } catch (Exception e) {
                    // extra is a hint only
                }
                activity.startActivityForResultRouted(intent, 134, activity);
            }
        });

        dialog.setNeutralButton(R.string.btn_continue_anyway, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int id) {
                AppState appData = AppCore.appState;
                // Continuing anyway clears the custom path and calls exportDatabase on the default
                // location despite the warning.
                appData.customPath = "";
                appData.exportDatabase(activity);
            }
        });

        dialog.setNegativeButton(R.string.editor_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int id) {
                dialog2.cancel();
            }
        });

        dialog.create().show();
    }

    public void onMenuPreferences(MenuItem item) {
        requestSettings();
    }

    /**
     * Rebuilds the breadcrumb bar from the backslash-separated names and ids in the path info.
     * Each non-empty name becomes a tappable label that jumps to that folder.
     */
    public ViewGroup buildPathBar(BaseActivity _context, AppState.PathInfo _pathInfo) {
        ViewGroup layout = (MyPanel) _context.findViewById(R.id.path_bar);
        if (layout != null) {
            layout.removeAllViews();

            // The regex "\\\\" matches one backslash. Names and ids are read by the same index, so
            // both strings must list their parts in the same order.
            String[] arrFolders = _pathInfo.path.split("\\\\");
            String[] arrIds = _pathInfo.idPath.split("\\\\");

            float size = _context.scaledDimension(R.dimen.smad_text);
            int textColor = ThemeManager.resolveAttrData(_context, R.attr.label_view_bg_color);
            int padding = AppCore.dpToPx(_context, 4.0f);

            for (int i = 0; i < arrFolders.length; i++) {
                // Empty parts, such as those from a leading separator, produce no label.
                if (!arrFolders[i].equals("")) {
                    TextView button2 = new TextView(_context);

                    button2.setText("  \u00bb  " + arrFolders[i]);
                    button2.setTextColor(textColor);
                    button2.setPadding(0, padding, 0, padding);
                    button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    button2.setTag(Integer.valueOf(arrIds[i]));
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            parentId = (Integer) view.getTag();
                            refreshNotes();
                        }
                    });
                    layout.addView(button2);
                }
            }

            HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.scroll_path);
            // Scrolling is posted so it runs after the new labels are laid out, leaving the
            // deepest folder visible at the right end.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
        return layout;
    }

    /**
     * Offered when the data opens with an empty password.
     */
    public void showEmptyPasswordDialog() {
        AppDialog dialog = new AppDialog(this, ThemeManager.getThemeStyle());
        dialog.setTitle(R.string.empty_pass_title);
        dialog.setMessage(R.string.empty_pass_message_tail);

        dialog.setPositiveButton(R.string.empty_pass_import, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btnId) {
                // The import choice calls importDatabase.
                importDatabase(null);
            }
        });

        dialog.setNeutralButton(R.string.empty_pass_ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btnId) {
                // Ignoring stores AllowEmptyPassword so the dialog stops appearing. The warning
                // message is added once, and checkPassword then shows the hint for it.
                AppCore.featureFlags.setBoolean("AllowEmptyPassword", true);
                AppCore.featureFlags.saveToDatabase();
                if (!hasMessage("password_is_empty")) {
                    AppCore.appState.addPasswordEmptyMessage();
                    checkPassword();
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling adds the same one-time warning but leaves AllowEmptyPassword off, so
                // the dialog returns on the next policy check.
                if (!hasMessage("password_is_empty")) {
                    AppCore.appState.addPasswordEmptyMessage();
                    checkPassword();
                }
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    public void onMenuLayout(MenuItem item) {
        showSettingsLayout();
    }

    /**
     * Shows the sort choices for the listed folder. The root edits the global SortType, SortDesc
     * and SortFolderFirst flags, and other folders edit their own settings.
     */
    public void ShowDialogSort(View view) {
        MaterialAlertDialogBuilder dialog = new AppDialog(this, ThemeManager.getThemeStyle());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_sort, null);
        dialog.setTitle(R.string.label_sort);
        dialog.setCancelable(true);
        dialog.setView(dialogView);

        RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.radio_group_sort);
        NoteData folder = AppCore.listController;
        int sortType;
        boolean sortDesc;
        boolean sortFolderFirst;
        int firstIndex;
        // the root folder has no "default" sort entry
        if (folder.noteId == 0) {
            sortType = AppCore.featureFlags.getInt("SortType");
            sortDesc = AppCore.featureFlags.getBoolean("SortDesc");
            sortFolderFirst = AppCore.featureFlags.getBoolean("SortFolderFirst");
            // firstIndex 1 hides entry 0, the inherit option, at the root, where there is nothing
            // to inherit from.
            firstIndex = 1;
        } else {
            sortType = folder.sortType;
            sortDesc = folder.sortDesc;
            sortFolderFirst = folder.sortFolderFirst;
            firstIndex = 0;
        }

        CheckBox checkDesc = (CheckBox) dialogView.findViewById(R.id.check_sort_desc);
        checkDesc.setChecked(sortDesc);
        CheckBox checkFolderFirst = (CheckBox) dialogView.findViewById(R.id.check_sort_folder_first);
        checkFolderFirst.setChecked(sortFolderFirst);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group1, int checkedId) {
                // Entry 0 inherits the parent's sort, so the two checkboxes are disabled while it
                // is chosen.
                if (checkedId == 0) {
                    checkFolderFirst.setEnabled(false);
                    checkDesc.setEnabled(false);
                    return;
                }
                checkFolderFirst.setEnabled(true);
                checkDesc.setEnabled(true);
            }
        });

        String[] sortTypes = getResources().getStringArray(R.array.sort_types);
        for (int i = firstIndex; i < sortTypes.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setText(String.valueOf(sortTypes[i]));
            // Each radio button's id is its index in the sort_types array, so
            // getCheckedRadioButtonId later returns the sort type directly.
            button.setId(i);
            if (sortType == i) {
                button.setChecked(true);
            }
            // At the root, a stored type of 0 shows entry 1 as checked, since entry 0 is not
            // offered there.
            if (sortType == 0 && parentId == 0 && i == 1) {
                button.setChecked(true);
            }
            group.addView(button, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        }

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int id) {
                RadioGroup group1 = (RadioGroup) dialogView.findViewById(R.id.radio_group_sort);
                NoteData folder1 = AppCore.listController;
                // Each value goes to the global flags when the listed folder is the root,
                // otherwise to listController; the matching save runs after all three are set.
                if (folder1.noteId == 0) {
                    AppCore.featureFlags.setInt("SortType", group1.getCheckedRadioButtonId());
                } else {
                    folder1.sortType = group1.getCheckedRadioButtonId();
                }
                CheckBox button1 = (CheckBox) dialogView.findViewById(R.id.check_sort_desc);
                NoteData folder2 = AppCore.listController;
                if (folder2.noteId == 0) {
                    AppCore.featureFlags.setBoolean("SortDesc", button1.isChecked());
                } else {
                    folder2.sortDesc = button1.isChecked();
                }
                CheckBox button2 = (CheckBox) dialogView.findViewById(R.id.check_sort_folder_first);
                NoteData folder3 = AppCore.listController;
                if (folder3.noteId == 0) {
                    AppCore.featureFlags.setBoolean("SortFolderFirst", button2.isChecked());
                } else {
                    folder3.sortFolderFirst = button2.isChecked();
                }
                NoteData folder4 = AppCore.listController;
                if (folder4.noteId == 0) {
                    AppCore.featureFlags.saveToDatabase();
                } else {
                    folder4.saveSortSettings();
                }
                refreshNotes();
            }
        });
        dialog.setNegativeButton(R.string.editor_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int id) {
                dialog2.cancel();
            }
        });

        AlertDialog alertDialog = dialog.create();
        AppCore.configureDialog(alertDialog);
        alertDialog.show();
    }

    /**
     * Builds the SELECT and FROM part of the list query. A light form reads MyNotes directly;
     * otherwise the recursive form adds path, level and size. Callers append the search and order
     * clauses.
     */
    public String buildNotesQuery(String sortClause) {
        String sql = "";

        boolean searchTitle = AppCore.featureFlags.getBoolean("search_in_title");
        boolean searchData = AppCore.featureFlags.getBoolean("search_in_body");
        boolean searchFiles = AppCore.featureFlags.getBoolean("search_in_files");
        boolean searchDeep = AppCore.featureFlags.getBoolean("search_in_subfolders");

        // the recursive query is only needed for searches and size information
        if (AppCore.pendingText.equals("") && "".equals(AppCore.pendingNoteName) && (!AppCore.featureFlags.getBoolean("ShowNoteSize") && sortSettings.sortType != 5)) {
            // This plain query fills path, pathname, level and note_size with constants, so both
            // query shapes expose the same columns to loadNotes and startSearch.
            // The search state is read from the pending text and label filter, the same test
            // that buildSearchClause uses for AppUtils.inProgress.
            sql += " SELECT  " + "  N._ID as _ID \n";
            // Columns are selected in the same order and with the same aliases in both forms, so
            // loadNotes reads either by name.
            sql += " ,N.id_parent as id_parent \n";
            sql += " ,N.id_icon as id_icon \n";
            sql += " ,N.SortOrder as SortOrder \n";
            sql += " ,N.NoteName as NoteName \n";
            sql += " ,N.NoteType as NoteType \n";
            sql += " ,N.NoteEnc as NoteEnc \n";
            sql += " ,N.TitleEnc as TitleEnc \n";
            sql += " ,N.Labels as Labels \n";
            sql += " ,N.id_theme as id_theme \n";
            sql += " ,N.ver_enc as ver_enc \n";
            sql += " ,N.ver_tag as ver_tag \n";
            sql += " ,N.FullIcon as FullIcon \n";
            sql += " ,'' as path \n";
            sql += " ,'' as pathname \n";
            sql += " ,0 as level \n";
            sql += " ,N.DateModified as DateModified \n";
            sql += " ,N.DateCreated as DateCreated \n";
            sql += " ,CNT.count_child as count_child \n";
            sql += " ,0 as note_size \n";
            sql += " ,N.NoteData as NoteData \n";
            sql += " ,N.BackColor as BackColor \n";

            // A non-empty sortClause is spliced into the column list before FROM, so it must
            // itself be valid select-list text.
            if (!sortClause.equals("")) {
                sql += sortClause;
            }

            sql += " FROM MyNotes as N \n";
            // count_child counts the rows whose id_parent equals this note's _ID; notes without
            // children get NULL from the left join.
            sql += "  LEFT JOIN (select id_parent as id, count(id_parent) as count_child from MyNotes group by id_parent) as CNT on CNT.id=N._ID \n";
            sql += "   WHERE 1=1  ";
            return sql;
        }

        sql += " SELECT  \n" + "  N._ID as _ID \n";
        sql += " ,N.id_parent as id_parent \n";
        sql += " ,N.id_icon as id_icon \n";
        sql += " ,N.SortOrder as SortOrder \n";
        sql += " ,N.NoteName as NoteName \n";
        sql += " ,N.NoteType as NoteType \n";
        sql += " ,N.NoteEnc as NoteEnc \n";
        sql += " ,N.TitleEnc as TitleEnc \n";
        sql += " ,N.Labels as Labels \n";
        sql += " ,N.id_theme as id_theme \n";
        sql += " ,N.ver_enc as ver_enc \n";
        sql += " ,N.ver_tag as ver_tag \n";
        sql += " ,N.FullIcon as FullIcon \n";
        sql += " ,N.path as path \n";
        sql += " ,N.pathname as pathname \n";
        sql += " ,N.level as level \n";
        sql += " ,N.DateModified as DateModified \n";
        sql += " ,N.DateCreated as DateCreated \n";
        sql += " ,N.count_child as count_child \n";
        sql += " ,N.note_size as note_size \n";
        sql += " ,N.NoteData as NoteData \n";
        sql += " ,N.BackColor as BackColor \n";

        if (!sortClause.equals("")) {
            sql += sortClause + " \n";
        }

        // The recursive form wraps buildQueryBase, whose path column lists the ancestor ids of
        // each note in the subtree of parentId.
        sql += " FROM (" + buildQueryBase() + ") as N \n";
        sql += "  WHERE 1=1 \n";
        // With subfolder search, any note whose path contains the current folder id between escape
        // characters matches; otherwise the path must end with it, which keeps only direct
        // children.
        if (searchDeep) {
            return sql + " and N.path like '%" + NoteData.escapeChar + String.valueOf(parentId) + NoteData.escapeChar + "%' ";
        }
        return sql + " and N.path like '%" + NoteData.escapeChar + String.valueOf(parentId) + NoteData.escapeChar + "' ";
    }

    /**
     * Cannot be dismissed by tapping outside. Accepting stores PolicyAccepted and re-runs
     * checkPolicy to reach the password checks; refusing or cancelling closes the screen.
     */
    void showPolicyDialog() {
        MaterialAlertDialogBuilder dialog = new AppDialog(this);
        dialog.setIcon(R.drawable.ic_lock_open);
        dialog.setTitle(R.string.privacy_dialog_title);
        dialog.setCancelable(false);
        dialog.setMessage(R.string.privacy_dialog_text);

        dialog.setPositiveButton(R.string.privacy_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface _dialog, int btnId) {
                AppCore.featureFlags.setBoolean("PolicyAccepted", true);
                AppCore.featureFlags.saveToDatabase();
                checkPolicy();
            }
        });
        dialog.setNegativeButton(R.string.privacy_dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int btnId) {
                dialog.cancel();
                finish();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        dialog.create().show();
    }

    public void onMenuNoop(MenuItem item) {
    }

    /**
     * Builds the ORDER BY text from sortSettings, or a name ordering while a search is active.
     */
    public String buildOrderClause(int idLevel) {
        String orderSort;
        if (sortSettings.sortFolderFirst) {
            // With folders first, NoteType -1 sorts as 0 and everything else as 1, so folders come
            // before notes.
            orderSort = AppCore.joinNonEmpty("", ",", "case when N.NoteType=-1 then 0 else 1 end asc ");
        } else {
            orderSort = "";
        }
        // During a search the order is case-insensitive by name, and the desc flag is not applied.
        if (AppCore.inProgress) {
            return AppCore.joinNonEmpty(orderSort, ",", "LOWER(N.NoteName)  COLLATE NOCASE ");
        }
        int sortType = sortSettings.sortType;
        // Types 0 and 1 sort by SortOrder, 2 by name, 3 by modification date, 4 by creation date
        // and 5 by note_size, which the recursive query form supplies.
        if (sortType == 0 || sortType == 1) {
            orderSort = AppCore.joinNonEmpty(orderSort, ",", "SortOrder");
        } else if (sortType == 2) {
            orderSort = AppCore.joinNonEmpty(orderSort, ",", "LOWER(NoteName)  COLLATE NOCASE ");
        } else if (sortType == 3) {
            orderSort = AppCore.joinNonEmpty(orderSort, ",", "DateModified");
        } else if (sortType == 4) {
            orderSort = AppCore.joinNonEmpty(orderSort, ",", "DateCreated");
        } else if (sortType == 5) {
            orderSort = AppCore.joinNonEmpty(orderSort, ",", "note_size");
        }

        // " desc" is appended once, after the last key, so it reverses only that key.
        // Folders-first with type 2 descending keeps folders on top and sorts each group by name
        // from Z to A.
        return !orderSort.equals("") && sortSettings.sortDesc ? orderSort + " desc" : orderSort;
    }

    /**
     * Asks what to create from shared content. The list first switches to the default folder for
     * new notes, so the new note opens there.
     */
    public void showNewItemDialog(Context context) {
        updateParentFolder();
        AppDialog dialog = new AppDialog(context, ThemeManager.getThemeStyle());

        dialog.setIcon(R.drawable.hint);
        dialog.setTitle(R.string.tasks_new_item_menu);
        dialog.setMessage(R.string.app_new_item_message);

        dialog.setPositiveButton(AppCore.appState.getString(R.string.tasks_note), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface _dialog, int _id) {
                int mode = AppCore.pendingMode;
                // Subtype 201 opens a text note and 202 a check list in the current folder.
                openNoteEditor(0, 8, 201, parentId);
            }
        });

        dialog.setNegativeButton(AppCore.appState.getString(R.string.tasks_check_list), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openNoteEditor(0, 8, 202, parentId);
            }
        });

        dialog.setNeutralButton(AppCore.appState.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The neutral button, labelled with btn_cancel, opens the file manager on the
                // database directory under request 126.
                AppCore.openFileManager(MainActivity.this, ActivityFileManager.MODE_DEFAULT,
                        Uri.fromFile(getApplicationContext().getDatabasePath("test").getParentFile()).toString(), 126);
            }
        });

        dialog.show();
    }

    public void onMenuTrash(MenuItem item) {
        parentId = -1;
        refreshNotes();
    }

    /**
     * Builds the WHERE additions for the list: the search text and label filter when either is
     * set, otherwise only the children of parentId. It also sets AppCore.inProgress.
     */
    public String buildSearchClause() {
        String result;

        boolean searchTitle = AppCore.featureFlags.getBoolean("search_in_title");
        boolean searchData = AppCore.featureFlags.getBoolean("search_in_body");
        boolean searchFiles = AppCore.featureFlags.getBoolean("search_in_files");
        AppCore.featureFlags.getBoolean("search_in_subfolders");

        String pNameLower = AppCore.pendingText.toLowerCase();
        // Single quotes are doubled for SQL, so a search for Bob's becomes like '%bob''s%'.
        String pNameSql = pNameLower.replace("'", "''");

        AppCore.inProgress = !pNameLower.equals("") || !"".equals(AppCore.pendingNoteName);
        if (AppCore.inProgress) {
            if (!pNameLower.equals("")) {
                // Starting from "1=0", each enabled option adds an OR branch; with none enabled
                // the clause matches nothing.
                String clause = "" + " and ( 1=0 ";
                if (searchTitle) {
                    clause += " or N.NoteName like '%" + pNameSql + "%'";
                }
                if (searchData) {
                    // Only unencrypted bodies can be matched in SQL; matches found among encrypted
                    // ones come from searchNoteIds.
                    clause += " or (N.NoteEnc=0 and N.NoteData like '%" + pNameSql + "%' )";
                    if (!searchNoteIds.equals("")) {
                        clause += " or N._ID in (" + searchNoteIds + ") ";
                    }
                }
                if (searchFiles) {
                    clause += " or exists (select id from MyFiles where id_note=N._ID and filename like '%" + pNameSql + "%' ) ";
                }
                result = clause + " ) ";
            } else {
                result = "";
            }

            if (!"".equals(AppCore.pendingNoteName)) {
                // Label names and ids are split on commas and paired by index.
                String[] labels = AppCore.pendingNoteName.split(",");
                String[] labelIds = AppCore.pendingFileName.split(",");

                String clause = "";
                for (int i = 0; i < labels.length; i++) {
                    String cName = labels[i].replace("'", "''");
                    if (clause != null && !clause.equals("")) {
                        clause += " or ";
                    }
                    // Id "0" stands for notes without labels.
                    if ("0".equals(labelIds[i])) {
                        clause += " ( N.Labels is null or N.Labels='' ) ";
                    } else {
                        // A label matches when it is the whole Labels value or appears first, in
                        // the middle or last in the comma list. Label "home" matches "home",
                        // "home,x", "x,home,y" and "x,home".
                        clause += "   ( N.Labels = '" + cName + "' or N.Labels like '%," + cName + ",%' or  N.Labels like '"
                                + cName + ",%' or N.Labels like '%," + cName + "') ";
                    }
                }
                if (!clause.equals("")) {
                    result += " and ( " + clause + " ) ";
                }
            }
        } else {
            result = " and N.id_parent=" + String.valueOf(parentId);
        }

        // While locked and without ShowEncrypted, encrypted notes are excluded.
        if (!AppCore.featureFlags.getBoolean("ShowEncrypted") && !AppCore.appState.unlocked) {
            if (result != null && !result.equals("")) {
                result += " and ";
            }
            result += " N.NoteEnc<>1 ";
        }

        return result;
    }

    /**
     * Restarts the app: restartPending is set, the task is removed, a fresh MainActivity starts
     * with a cleared task and the process exits.
     */
    public void showRestartDialog() {
        AppDialog dialog = new AppDialog(this, ThemeManager.getThemeStyle());
        dialog.setMessage(R.string.restart_dialog_message);
        MainActivity self0 = this;
        dialog.setPositiveButton(R.string.btn_finish, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppCore.restartPending = true;
                finish();
                finishAndRemoveTask();
                Intent mStartActivity = new Intent(self0, MainActivity.class);
                mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mStartActivity);
                System.exit(0);
            }
        });
        dialog.show();
    }

    public void onMenuEmptyTrash(MenuItem item) {
        confirmEmptyTrash();
    }

    /**
     * Produces one row per note with its clean name, child count, attachment size and total size
     * for the recursive query. The clean name is the part of NoteName before the '<vn.fldpart>'
     * marker, or the whole name when the marker is absent.
     */
    public String buildTreeQuery() {
        String query = "";

        query += "select \n";
        query += "     N._ID as id_note\n";
        query += "    ,N.id_parent\n";
        query += "    ,case when N.NoteName like '%<vn.fldpart>%' then substr(N.NoteName,0,instr(N.NoteName,'<vn.fldpart>')) else N.NoteName end  as NoteNameClear\n";
        query += "    ,IFNULL(CH.count_child,0) as count_child    \n";
        query += "    ,IFNULL(SZ.SizeAllFiles,0) as files_size\n";
        // note_size adds the lengths of NoteData and NoteName to the summed file and preview sizes
        // of the note's attachments.
        query += "    ,length(N.NoteData)+length(N.NoteName)+IFNULL(SZ.SizeAllFiles,0) as note_size\n";
        query += "       from \n";
        query += "           MyNotes as N\n";
        query += "           left join (select id_note, sum(IFNULL(filesize,0)+IFNULL(preview_size,0)) as SizeAllFiles from MyFiles group by id_note) as SZ on SZ.id_note=N._ID\n";
        query += "           left join (select id_parent as id_note, count(id_parent) as count_child from MyNotes group by id_parent) as CH on CH.id_note=N._ID";

        return query;
    }

    /**
     * Picks a file to restore; request 130 leads to confirmImport.
     */
    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("application/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResultRouted(intent, 130, this);
    }

    public void onMenuAboutDialog(MenuItem item) {
        showAboutDialog();
    }

    // recursive walk over the current folder, collecting path, level and total size
    public String buildQueryBase() {
        String query = "";

        // Anchor rows are the direct children of parentId at level 0, with path '\parent\' and an
        // empty name path. For parentId 0, folder 5 gets path '\0\'.
        query += "with recursive Q  (id_note,id_parent,NoteNameClear,level,path,pathname,note_size,count_child)\n";
        query += " as  --'<vn.path>'\n";
        query += "(   select N.id_note, N.id_parent,N.NoteNameClear,         0 as level, '\\' || N.id_parent || '\\' as path,                                  '\\' as pathname, N.note_size, N.count_child\n";
        query += "        from (" + buildTreeQuery() + ") as N    where N.id_parent=" + String.valueOf(parentId);
        query += "  /*where  N.id_parent=0 or N.id_parent=-1\n*/           union all\n";
        // Each step adds the children of a row found so far, one level deeper, appending the
        // parent's id to path and its clean name to pathname. A child 9 of folder 5 gets path
        // '\0\5\' and level 1.
        query += "    select N.id_note, N.id_parent,N.NoteNameClear, Q.level+1 as level, Q.path || Q.id_note || '\\' as path, Q.pathname || Q.NoteNameClear || '\\' as pathname, N.note_size, N.count_child\n";
        query += "        from Q, (" + buildTreeQuery() + ") N where N.id_parent=Q.id_note \n";
        query += ")\n";
        query += "    select \n";
        query += "         N._ID, N.id_parent, N.id_icon, N.SortOrder       \n";
        query += "        ,N.NoteName\n";
        query += "        ,N.NoteData\n";
        query += "        ,N.NoteType\n";
        query += "        ,N.NoteEnc\n";
        query += "        ,N.TitleEnc\n";
        query += "        ,N.Labels\n";
        query += "        ,N.id_theme\n";
        query += "        ,N.ver_enc\n";
        query += "        ,N.ver_tag\n";
        query += "        ,N.FullIcon\n";
        query += "        ,N.DateModified\n";
        query += "        ,N.DateCreated\n";
        query += "        ,N.BackColor as BackColor \n";
        // A note's size is its own size plus that of every note whose path contains its id, so
        // folder 5 totals its own size and that of note 9.
        query += "        ,(select sum(note_size) from Q where id_note=N._ID or Q.path like '%\\' || N._ID || '\\%') as note_size\n";
        query += "        ,Q.level\n";
        query += "        ,Q.path\n";
        query += "        ,Q.pathname\n";
        query += "        ,Q.count_child\n";
        query += "        ,Q.NoteNameClear\n";
        query += "    from MyNotes as N\n";
        // The left join keeps every note; notes outside the subtree have NULL path and are dropped
        // by the path filter in buildNotesQuery.
        query += "         LEFT JOIN Q  on Q.id_note = N._ID";

        return query;
    }

    /**
     * Shows the picked URI and imports it only after confirmation.
     */
    public void confirmImport(Context context, Intent intent) {
        AppDialog dialog = new AppDialog(this, ThemeManager.getThemeStyle());
        Uri uri = intent.getData();

        dialog.setMessage(getString(R.string.import_confirmation) + " " + uri.toString());

        dialog.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                importFileFromIntent(intent);
            }
        });

        dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    public void shareBackup() {
        int type = AppCore.pendingMode;
        String fileName = AppState.getDbPath(this, AppState.DB_NAME);
        new File(fileName);

        Uri fileUri = new NoteFileProvider(this).getDefaultFileUri();

        if (fileUri != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(Intent.createChooser(intent, AppCore.getString(R.string.files_external_share)));
            } catch (Exception e) {
                AppCore.showToast(this, e.getMessage());
            }
        }
    }

    // falls back to the parent folder (and finally to global settings) when a folder has no own sort
    public SortSettings loadSortSettings(int noteId) {
        SortSettings settings = new SortSettings();
        SQLiteDatabase database = AppCore.appState.openDatabase();
        String sql = " SELECT id_parent, SortType ,SortDesc ,SortFolderFirst FROM MyNotes Where _ID="
                + String.valueOf(noteId);
        int idParent = 0;
        try {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                idParent = cursor.getInt(cursor.getColumnIndexOrThrow("id_parent"));
                settings.sortType = cursor.getInt(cursor.getColumnIndexOrThrow("SortType"));
                // SortDesc and SortFolderFirst are stored as text and read as true only for "true"
                // in any letter case.
                settings.sortDesc = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("SortDesc")));
                settings.sortFolderFirst = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("SortFolderFirst")));
            }
            cursor.close();
        } catch (SQLiteException e) {
            // defaults are used
        }
        AppCore.appState.releaseDatabase(database);
        // SortType 0 means inherit: a folder asks its parent recursively, while id 0 or a missing
        // row uses the global flags. Folder 12 with type 0 inside folder 4 with type 3 descending
        // yields type 3 descending.
        if (settings.sortType == 0) {
            if (noteId > 0) {
                settings = loadSortSettings(idParent);
            } else {
                settings.sortType = AppCore.featureFlags.getInt("SortType");
                settings.sortDesc = AppCore.featureFlags.getBoolean("SortDesc");
                settings.sortFolderFirst = AppCore.featureFlags.getBoolean("SortFolderFirst");
            }
        }
        return settings;
    }

    /**
     * All editor launches go through AppCore.openNote with the final flag false.
     */
    public void openNoteEditor(int noteId, int noteType, int noteSubType, int folderId) {
        AppCore.openNote(this, noteId, noteType, noteSubType, folderId, false);
    }

    /**
     * Queues an action for uiHandler with empty userdata, so it can be called from any thread.
     */
    public void postAction(String action) {
        sendMessage(action, "");
    }

    public void onSearchReset() {
        clearLabelFilter();
        refreshNotes();
    }

    /**
     * Only the menu state is refreshed; the list is reloaded separately through refreshNotes.
     */
    public void refreshView() {
        refreshMenuState();
    }

    /**
     * Packs action and userdata into the message bundle that uiHandler reads.
     */
    public void sendMessage(String action, String userdata) {
        Message message = uiHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("userdata", userdata);
        message.setData(bundle);
        uiHandler.sendMessage(message);
    }

    /**
     * Hides the keyboard, clears the search text in AppCore and in the field, then reloads.
     */
    public void clearSearch() {
        TextView editText = (EditText) findViewById(R.id.edit_search);
        AppCore.hideSoftKeyboard(editText);
        AppCore.pendingText = "";
        editText.setText("");
        refreshNotes();
    }

    /**
     * With SafeSettings on while locked, settings open only after password request 107.
     */
    public void requestSettings() {
        if (AppCore.featureFlags.getBoolean("SafeSettings") && !AppCore.appState.unlocked) {
            AppCore.openPassword(107, this);
            return;
        }
        openSettings();
    }

    void showNotesHint() {
        View argView = findViewById(R.id.layout_hint_notes);
        if (argView != null) {
            argView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public void finishActivity() {
        finish();
    }

    public void showSettingsLayout() {
        setContentView(R.layout.settings_layout);
    }

    /**
     * Turns on selection mode: the bottom toolbar appears, the mode icon changes and drag
     * reordering is enabled. Pull-to-refresh is disabled because a reload builds a new adapter and
     * leaves selection mode.
     */
    public void enterSelectionMode() {
        Boolean mode = noteAdapter.selectionMode = Boolean.TRUE;

        ((MyPanel) findViewById(R.id.bottom_toolbar)).setVisibility(View.VISIBLE);
        ((MaterialButton) findViewById(R.id.button_mode)).setIconResource(R.drawable.button_select_some);

        showSelectionCount();
        recyclerView.setDragEnabled(mode);
        swipeRefresh.setEnabled(false);

        updateSelectionUi();
        noteAdapter.notifyDataSetChanged();
    }

    /**
     * Runs the startup checks in order: the privacy policy must be accepted first, then an
     * outdated encryption mode (below 4) adds a password-change message, and only then is an empty
     * password reported.
     */
    void checkPolicy() {
        if (!AppCore.featureFlags.getBoolean("PolicyAccepted")) {
            showPolicyDialog();
            return;
        }
        AppState appData = AppCore.appState;
        if (appData.encryptionMode < 4) {
            appData.addPasswordNeedChangeMessage();
            checkPassword();
            return;
        }
        if (appData.unlockWithEmptyPassword() && !AppCore.featureFlags.getBoolean("AllowEmptyPassword")) {
            showEmptyPasswordDialog();
        }
    }

    /**
     * Offers four backup actions and dispatches on the chosen item's key.
     */
    public void showBackupMenu() {
        ArrayList items = new ArrayList<>();
        ThemedListAdapter.ThemeItem t0 = new ThemedListAdapter.ThemeItem("menu_backup_local", R.string.menu_backup_local, R.drawable.ic_dialog_backup);
        t0.subtitle = AppCore.getString(R.string.menu_backup_local_info);
        items.add(t0);

        ThemedListAdapter.ThemeItem t1 = new ThemedListAdapter.ThemeItem("menu_backup_gdrive_online_vntools", R.string.menu_backup_gdrive_online, R.drawable.ic_service_gdrive);
        t1.subtitle = AppCore.getString(R.string.menu_backup_gdrive_online_hint);
        items.add(t1);

        ThemedListAdapter.ThemeItem t2 = new ThemedListAdapter.ThemeItem("menu_backup_other", R.string.menu_backup_other, R.drawable.ic_text_share);
        t2.subtitle = AppCore.getString(R.string.menu_backup_other_info);
        items.add(t2);

        ThemedListAdapter.ThemeItem t3 = new ThemedListAdapter.ThemeItem("menu_backup_other_restore", R.string.menu_backup_other_restore, R.drawable.ic_restore);
        t3.subtitle = AppCore.getString(R.string.menu_backup_other_restore_info);
        items.add(t3);

        ThemedListAdapter adapter = new ThemedListAdapter(getApplicationContext(), items);
        AppDialog dialog = new AppDialog(this, ThemeManager.getThemeStyle());

        MainActivity activity = this;

        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int which) {
                String key = ((ThemedListAdapter.ThemeItem) adapter.getItem(which)).id;
                switch (key) {
                    case "menu_backup_gdrive_online_vntools":
                        // Online backup and sharing are blocked when attachments are stored as
                        // external files.
                        if (AppCore.featureFlags.getBoolean("filesExternal")) {
                            AppCore.showResourceMessage(activity, R.string.files_external_feature_blocked);
                            return;
                        }
                        backupToGDrive();
                        return;
                    case "menu_backup_sync_file":
                        if (AppCore.appState.checkPasswordSet()) {
                            pickSyncFile();
                        }
                        break;
                    case "menu_backup_local": {
                        // The local backup screen returns under request 128, which leads into the
                        // restart flow.
                        Intent intent = new Intent(activity, ActivityBackup.class);
                        activity.startActivityForResultRouted(intent, 128, activity);
                        return;
                    }
                    case "menu_backup_other":
                        // Sharing and restoring require checkPasswordSet to pass first.
                        if (AppCore.appState.checkPasswordSet()) {
                            if (AppCore.featureFlags.getBoolean("filesExternal")) {
                                AppCore.showResourceMessage(activity, R.string.files_external_feature_blocked);
                                return;
                            }
                            shareBackup();
                            return;
                        }
                        break;
                    case "menu_backup_other_restore":
                        if (AppCore.appState.checkPasswordSet()) {
                            pickFile();
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Leaves selection mode, hides the bottom toolbar, disables dragging and re-enables
     * pull-to-refresh.
     */
    public void exitSelectionMode() {
        Boolean mode = noteAdapter.selectionMode = Boolean.FALSE;

        ((MyPanel) findViewById(R.id.bottom_toolbar)).setVisibility(View.GONE);
        ((MaterialButton) findViewById(R.id.button_mode)).setIconResource(R.drawable.button_select_all);

        hideToolbar();
        recyclerView.setDragEnabled(mode);
        swipeRefresh.setEnabled(true);

        updateSelectionUi();
        noteAdapter.notifyDataSetChanged();
    }

    /**
     * Takes in text and files shared from other apps, once per AppCore.dirtyFlag cycle, and then
     * asks what kind of note to create.
     */
    public void handleShareIntent(Context context, Intent intent) {
        if (!AppCore.dirtyFlag) {
            AppCore.flagL = false;

            String action = intent.getAction();
            // The action is blanked on the intent so the same share is not processed again when
            // the intent is read later.
            intent.setAction("");

            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                AppCore.tempText = "";
                AppCore.clipboardCache = "";
                AppCore.pendingFiles = null;
                AppCore.pendingUri = null;

                // Missing text and subject become empty strings, so later readers need not test
                // for null.
                AppCore.clipboardCache = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (AppCore.clipboardCache == null) {
                    AppCore.clipboardCache = "";
                }
                AppCore.tempText = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (AppCore.tempText == null) {
                    AppCore.tempText = "";
                }

                // A single share takes its URI from the data or from EXTRA_STREAM; a multiple
                // share keeps the whole EXTRA_STREAM list.
                if (Intent.ACTION_SEND.equals(action)) {
                    Uri uri = intent.getData();
                    if (uri == null) {
                        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    }
                    if (uri != null) {
                        AppCore.pendingUri = uri;
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    AppCore.pendingFiles = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                }

                // dirtyFlag blocks further share handling until it is cleared elsewhere.
                AppCore.dirtyFlag = true;
                showNewItemDialog(context);
            }
        }
    }

    /**
     * Builds the long menu for one list item. item.folderId holds the NoteType, so -1 marks a
     * folder, and folders get no clone, send or open-parent entries.
     */
    public void showNoteMenu(NoteListAdapter2.NoteItem note, View view) {
        ArrayList items = new ArrayList<>();

        items.add(new MenuAdapter.MenuItem2("CMENU_CODE_EDIT", R.string.editor_edit, R.drawable.popup_view));

        // Opening a note's parent folder is offered only during a search, when the list mixes
        // folders.
        if (note.folderId != -1 && AppCore.inProgress) {
            items.add(new MenuAdapter.MenuItem2("CMENU_CODE_OPENPARENTFOLDER", R.string.view_preview_parent_folder, R.drawable.popup_folder));
        }

        if (note.folderId != -1) {
            items.add(new MenuAdapter.MenuItem2("CMENU_CODE_CLONE", R.string.note_duplication, R.drawable.popup_duplicate));
        }

        items.add(new MenuAdapter.MenuItem2("CMENU_CODE_MOVETOOTHERFOLDER", R.string.editor_move_folder, R.drawable.popup_move));
        items.add(new MenuAdapter.MenuItem2("CMENU_CODE_EXPORTONE", R.string.editor_export_one, R.drawable.popup_share));

        if (note.folderId != -1) {
            items.add(new MenuAdapter.MenuItem2("CMENU_CODE_SEND", R.string.btn_send, R.drawable.ic_action_share));
        }
        items.add(new MenuAdapter.MenuItem2("CMENU_CODE_SHORTCUT", R.string.editor_add_shortcut, R.drawable.ic_action_add_shortcut));
        items.add(new MenuAdapter.MenuItem2("CMENU_CODE_BACKCOLOR", R.string.background_color, R.drawable.ic_paint));
        items.add(new MenuAdapter.MenuItem2("CMENU_CODE_DELETE", R.string.editor_delete, R.drawable.ic_delete_tag));

        MenuAdapter adapter = new MenuAdapter(this, items);
        MaterialAlertDialogBuilder dialog = new AppDialog(this);

        MainActivity activity = this;

        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int which) {
                MenuAdapter.MenuItem2 item = (MenuAdapter.MenuItem2) adapter.getItem(which);

                if (item.key.equals("CMENU_CODE_TEST")) {
                    AppCore.showNoteInfo(activity, note.noteId);
                    return;
                }
                if (item.key.equals("CMENU_CODE_EDIT")) {
                    // Editing opens the editor directly, even for folders, because openInNewScreen
                    // is cleared first.
                    openInNewScreen = false;
                    AppCore.startEditing = true;
                    openNote(note.noteId, note.folderId);
                    return;
                }
                if (item.key.equals("CMENU_CODE_CLONE")) {
                    duplicateNote(note.noteId);
                    return;
                }
                if (item.key.equals("CMENU_CODE_MOVETOOTHERFOLDER")) {
                    showMoveDialog(note.noteId, parentId);
                    return;
                }
                if (item.key.equals("CMENU_CODE_MOVEUP")) {
                    moveNote(note.noteId, note.position, -1, true, true);
                    return;
                }
                if (item.key.equals("CMENU_CODE_MOVEDOWN")) {
                    moveNote(note.noteId, note.position, 1, true, true);
                    return;
                }
                if (item.key.equals("CMENU_CODE_SHORTCUT")) {
                    AppCore.createNoteShortcut(activity, note.noteId);
                    return;
                }
                if (item.key.equals("CMENU_CODE_SEND")) {
                    AppCore.showShareDialog(MainActivity.this, note.noteId);
                    return;
                }
                if (item.key.equals("CMENU_CODE_DELETE")) {
                    confirmDelete(activity, String.valueOf(note.noteId));
                    return;
                }
                if (item.key.equals("CMENU_CODE_OPENPARENTFOLDER")) {
                    // Jumps to the note's own folder and drops the search text so the plain folder
                    // list loads.
                    parentId = AppCore.appState.getParentId(note.noteId);
                    AppCore.inProgress = false;
                    ((EditText) findViewById(R.id.edit_search)).setText("");
                    AppCore.pendingText = "";
                    refreshNotes();
                    return;
                }
                if (item.key.equals("CMENU_CODE_EXPORTONE")) {
                    exportNotes(note.noteId);
                    return;
                }
                if (item.key.equals("CMENU_CODE_BACKCOLOR")) {
                    showColorPicker(note);
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setTitle(R.string.label_note_menu);
        dialog.create().show();
    }

    /**
     * Switches between the two selection modes.
     */
    public void toggleSelectionMode() {
        if (!noteAdapter.selectionMode) {
            enterSelectionMode();
            return;
        }
        exitSelectionMode();
    }

    public void onUnlockComplete() {
    }

    /**
     * The four checkboxes edit a local copy of the search flags; they are saved and the search
     * re-run only when Apply is pressed.
     */
    public void showSearchOptions() {
        boolean[] checks = {AppCore.featureFlags.getBoolean("search_in_title"), AppCore.featureFlags.getBoolean("search_in_body"),
                AppCore.featureFlags.getBoolean("search_in_files"), AppCore.featureFlags.getBoolean("search_in_subfolders")};
        String[] titles = {getString(R.string.search_in_title), getString(R.string.search_in_body),
                getString(R.string.search_in_files), getString(R.string.search_in_subfolders)};

        AppDialog dialog = new AppDialog(this, ThemeManager.getThemeStyle());
        dialog.setTitle(R.string.search_options_title);
        dialog.setMultiChoiceItems(titles, checks, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int which, boolean isChecked) {
                checks[which] = isChecked;
            }
        });
        dialog.setPositiveButton(R.string.btn_apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int id) {
                AppCore.featureFlags.setBoolean("search_in_title", checks[0]);
                AppCore.featureFlags.setBoolean("search_in_body", checks[1]);
                AppCore.featureFlags.setBoolean("search_in_files", checks[2]);
                AppCore.featureFlags.setBoolean("search_in_subfolders", checks[3]);
                AppCore.featureFlags.saveToDatabase();
                performSearch(false);
            }
        });
        dialog.setNegativeButton(R.string.editor_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int id) {
                dialog2.cancel();
            }
        });
        dialog.show();
    }

    public void pickSyncFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("file/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResultRouted(intent, 133, this);
    }

    /**
     * Shows the selection count while anything is selected, otherwise hides the toolbar.
     */
    public void updateSelectionUi() {
        NoteListAdapter2 adapter = noteAdapter;
        if (adapter != null && adapter.getSelectedCount() > 0) {
            showSelectionCount();
            return;
        }
        hideToolbar();
    }

    /**
     * Shows the selection toolbar with the count, for example "3 <label_selected>".
     */
    public void showSelectionCount() {
        String info = String.valueOf(noteAdapter.getSelectedCount()) + " " + AppCore.getString(R.string.label_selected);
        setupBottomToolbar(R.layout.toolbar_selection);
        TextView label = (MyText) bottomToolbar.findViewById(R.id.text_selected_count);
        if (label != null) {
            label.setText(info);
        }
    }

    /**
     * Clears both halves of the label filter together so buildSearchClause never pairs names with
     * stale ids.
     */
    public void clearLabelFilter() {
        AppCore.pendingNoteName = "";
        AppCore.pendingFileName = "";
    }

    public void showAboutDialog() {
        setupBottomToolbar(R.layout.notes_toolbar_about);
    }

    /**
     * Clears the search text, the encrypted match list, the field and the encrypted-search notice.
     */
    public void resetSearch() {
        AppCore.pendingText = "";
        searchNoteIds = "";
        ((EditText) findViewById(R.id.edit_search)).setText("");
        ((TextView) findViewById(R.id.textSearchInfo)).setVisibility(View.GONE);
    }

    /**
     * Shows stored warning messages one at a time in id order, starting after prevId; when none
     * remain, the hint is hidden.
     */
    void showWarnings(int prevId) {
        Pair pair = getMessageRow(prevId);
        int id = (Integer) pair.first;
        String text = (String) pair.second;
        if (id > 0) {
            MaterialAlertDialogBuilder dialog = new AppDialog(this, ThemeManager.getThemeStyle());
            dialog.setIcon(R.drawable.ic_lock_open);
            dialog.setTitle(R.string.label_note_warning);
            dialog.setCancelable(true);
            dialog.setMessage(text);

            dialog.setPositiveButton(R.string.btn_remove, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface _dialog, int btnId) {
                    // Removing deletes the message and shows the next one with a larger id: after
                    // removing id 4, the next shown is the first id above 4.
                    deleteMessage(id);
                    _dialog.cancel();
                    showWarnings(id);
                }
            });
            dialog.setNegativeButton(R.string.editor_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int btnId) {
                    dialog.cancel();
                }
            });
            dialog.create().show();
            return;
        }
        hideNotesHint();
    }

    // copies the note together with its attached files and fixes the file links in the copy
    public void duplicateNote(int id0) {
        // Copies a note row, its attachments and their data, then points the copy's content at the
        // new attachment ids and marks its title as a duplicate.
        if (id0 > 0) {
            pendingFolderId = id0;
            // A note whose NoteData reports zoomLevel 1 needs the unlocked state; the id is kept
            // in pendingFolderId for request 106.
            if (new NoteData(this, id0).zoomLevel == 1 && !AppCore.appState.unlocked) {
                AppCore.openPassword(106, this);
                return;
            }

            try {
                // The copy takes the next SortOrder of the listed folder, while id_parent is
                // copied from the original row.
                int maxSort = AppCore.appState.getMaxSortOrder(parentId) + 1;
                SQLiteDatabase database = AppCore.appState.openDatabase();
                long newStamp = new Date().getTime();
                database.execSQL(" INSERT INTO MyNotes  (       ver_tag,ver_enc,id_parent,id_themewidget,id_icon,id_theme,                   SortOrder     ,NoteName,NoteType,NoteEnc,TitleEnc,psw,NoteData,AddToTop,SortFolderFirst,SortByTitle,ShowChecked,ShowUnchecked,ShowEmptyBlock,ShowClosedBlock,ShowClosedTitle,SendChecked,SendUnchecked,SendEmptyBlock,SendClosedBlock,SendClosedTitle,Labels,FullIcon,SortType,MoveCheckedToBottom,DateCreated,DateModified                                       ,SortType, SortDesc,HideSections,AutoLinkWeb,AutoLinkEmail,AutoLinkPhone,cursorNumEdit,cursorNumPos )  select  ver_tag,ver_enc,id_parent,id_themewidget,id_icon,id_theme,"
                        + String.valueOf(maxSort)
                        + ",NoteName,NoteType,NoteEnc,TitleEnc,psw,NoteData,AddToTop,SortFolderFirst,SortByTitle,ShowChecked,ShowUnchecked,ShowEmptyBlock,ShowClosedBlock,ShowClosedTitle,SendChecked,SendUnchecked,SendEmptyBlock,SendClosedBlock,SendClosedTitle,Labels,FullIcon,SortType,MoveCheckedToBottom,"
                        + String.valueOf(newStamp) + "," + String.valueOf(newStamp)
                        + ",SortType, SortDesc,HideSections,AutoLinkWeb,AutoLinkEmail,AutoLinkPhone,cursorNumEdit,cursorNumPos FROM MyNotes WHERE _ID="
                        + Integer.toString(id0));

                int newID = 0;
                try {
                    // The new row's id is taken as the highest _ID in MyNotes.
                    Cursor cursor = database.rawQuery(" select _ID from MyNotes order by _ID desc limit(1)", null);
                    if (cursor.moveToFirst()) {
                        newID = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
                    } else {
                        newID = 0;
                    }
                    cursor.close();
                } catch (SQLiteException e) {
                    AppCore.appState.showErrorToast(e.getMessage());
                }

                if (newID != 0) {
                    NoteData data = new NoteData(this, id0);
                    // Only NoteType 8 content is scanned for attachment ids, after decrypting it
                    // when needed.
                    if (data.noteType == 8) {
                        if (data.zoomLevel == 1) {
                            data.data = AppCore.appState.decryptStringWithSession(data.data, data.encVersion);
                        }
                        String[] lines = data.data.split(data.delimLine);
                        long newId = 0L;
                        String mimeType = "";
                        for (int i = 0; i < lines.length; i++) {
                            // Lines split on delimLine, the third item of each line on
                            // delimSubItem, and each block on delimSubItemField.
                            String[] blocks = lines[i].split(data.delimItem)[2].split(data.delimSubItem);
                            for (int j = 0; j < blocks.length; j++) {
                                String[] fields = blocks[j].split(data.delimSubItemField);
                                // block type 10 holds pairs of file ids and names
                                if (!fields[0].equals("10")) {
                                    // Blocks of any other type carry no file ids.
                                    continue;
                                }
                                // After the type field, fields come in id and name pairs. For
                                // ["10","41","a.jpg","42","b.png"], (5-1)/2 gives 2 pairs, read at
                                // indexes 1 and 3, giving ids 41 and 42.
                                int elementCount = (fields.length - 1) / 2;
                                for (int k = 0; k < elementCount; k++) {
                                    int idx = k * 2 + 1;
                                    // A "null" id has no file to copy.
                                    if (fields[idx].equals("null")) {
                                        continue;
                                    }
                                    long oldFileId = Long.valueOf(fields[idx]);
                                    database.execSQL(" INSERT INTO MyFiles        ( filetype, filename, filedata, filesize, pic_size, pic_width, pic_height, preview, preview_size, preview_width, preview_height, id_note                         , useparts, enc, ver_enc, SortOrder, external)  select  filetype, filename, filedata, filesize, pic_size, pic_width, pic_height, preview, preview_size, preview_width, preview_height, "
                                            + String.valueOf(newID)
                                            + ", useparts, enc, ver_enc, SortOrder, external  FROM MyFiles WHERE ID="
                                            + String.valueOf(oldFileId));
                                    try {
                                        // The new file id and its MIME type come from the highest
                                        // ID in MyFiles.
                                        Cursor cursor2 = database.rawQuery(" select ID, filetype from MyFiles order by ID desc limit(1)", null);
                                        if (cursor2.moveToFirst()) {
                                            newId = cursor2.getInt(0);
                                            mimeType = cursor2.getString(1);
                                        }
                                        if (!cursor2.isClosed()) {
                                            cursor2.close();
                                        }
                                    } catch (SQLiteException e) {
                                        AppCore.appState.showErrorToast(e.getMessage());
                                    }
                                    // Attachment data is copied either as MyFilesParts rows or as
                                    // files in the attachment directory, and image previews are
                                    // copied too.
                                    if (!AppCore.featureFlags.getBoolean("filesExternal")) {
                                        database.execSQL(" INSERT INTO MyFilesParts (id_file, partdata, part_size, enc)  SELECT "
                                                + String.valueOf(newId)
                                                + ", partdata, part_size, enc  FROM MyFilesParts where id_file="
                                                + String.valueOf(oldFileId));
                                    } else {
                                        File storageDir = AppState.getAttachmentDir(this);
                                        String separator = File.separator;
                                        String srcFileName = String.valueOf(storageDir) + separator + String.valueOf(oldFileId) + FileStore.fileSuffix;
                                        String dstFileName = storageDir + separator + String.valueOf(newId) + FileStore.fileSuffix;
                                        AppCore.appState.copyFile(this, srcFileName, dstFileName);
                                        if (mimeType.startsWith("image/")) {
                                            String srcPreviewFileName = storageDir + separator + String.valueOf(oldFileId) + FileStore.previewSuffix;
                                            String dstPreviewFileName = storageDir + separator + String.valueOf(newId) + FileStore.previewSuffix;
                                            AppCore.appState.copyFile(this, srcPreviewFileName, dstPreviewFileName);
                                        }
                                    }
                                    // Ids are replaced together with the delimiters around them,
                                    // so replacing 41 does not touch 141.
                                    data.data = data.data.replace(data.delimSubItemField + String.valueOf(oldFileId) + data.delimSubItemField,
                                            data.delimSubItemField + String.valueOf(newId) + data.delimSubItemField);
                                }
                            }
                        }
                    }

                    // The copy is re-encrypted under the current encryption mode, and ver_enc is
                    // updated to match.
                    if (data.zoomLevel == 1) {
                        AppState appData = AppCore.appState;
                        data.data = appData.encryptStringWithSession(data.data, appData.encryptionMode);
                        data.encVersion = AppCore.appState.encryptionMode;
                    }

                    // The duplication text is added to the title's first part. The title then
                    // always ends with the delimiter after that part, followed by the second part
                    // when one exists.
                    if (!data.title.equals("")) {
                        String delimTitle = data.delimiterFor("DelimSubItemFieldPart");
                        String[] arr = data.title.split(delimTitle);
                        arr[0] = arr[0] + " (" + AppCore.appState.getString(R.string.duplication) + ")";
                        data.title = arr[0] + delimTitle;
                        if (arr.length > 1) {
                            data.title = data.title + arr[1];
                        }
                    }

                    ContentValues values = new ContentValues();
                    values.put("NoteData", data.data);
                    values.put("ver_enc", Integer.valueOf(data.encVersion));
                    if (data.titleEnc) {
                        AppState appData = AppCore.appState;
                        values.put("NoteName", appData.encryptStringWithSession(data.title, appData.encryptionMode));
                    } else {
                        values.put("NoteName", data.title);
                    }
                    database.update("MyNotes", values, "_ID=?", new String[]{String.valueOf(newID)});
                }

                refreshNotes();
            } catch (SQLiteException e) {
                AppCore.appState.showErrorToast(e.getMessage());
            }
        }
    }

    // the database is imported only when the target has room for it plus a margin
    public void importDatabase(Intent intent) {
        // Checks free space for the database plus 20 percent before writing it out. For a 50 MB
        // database, 60 MB must be free; otherwise the low-space dialog offers another folder.
        AppState appData = AppCore.appState;
        appData.customPath = "";
        Uri uri = null;
        appData.treeUri = null;
        appData.createdUri = null;
        long requiredSize = Math.round(AppState.getDbSize(this) * 1.2);
        String path;
        long availableSize;
        // A picked tree is measured through its URI; without one, the free space at the database
        // path is measured.
        if (intent != null) {
            uri = intent.getData();
            path = uri.getPath();
            availableSize = AppCore.appState.getUriFreeSpace(this, uri);
        } else {
            path = AppState.getDbPath(this, AppState.DB_NAME);
            availableSize = AppCore.appState.getFreeBytes(this, path);
        }
        if (availableSize > requiredSize) {
            // The picked tree becomes the custom target for exportDatabase.
            if (intent != null) {
                AppState appData1 = AppCore.appState;
                appData1.customPath = path;
                appData1.treeUri = uri;
            }
            AppCore.appState.exportDatabase(this);
            return;
        }
        // $1 becomes the required size, $2 the available size and $0 is removed.
        showLowSpaceDialog(this, getString(R.string.import_low_space).replace("$0", "").replace("$1", AppCore.formatFileSize(requiredSize))
                .replace("$2", AppCore.formatFileSize(availableSize)));
    }

    /**
     * Moves each selected note to the trash through moveNoteToRoot, or deletes it through
     * deleteNote.
     */
    public void updateTrashState(Boolean toTrash) {
        int count = noteAdapter.getSelectedCount();
        for (int i = 0; i < count; i++) {
            int idPos = noteAdapter.getSelectedKeys().keyAt(i);
            int id = noteAdapter.getItem(idPos).noteId;
            boolean moveToTrash = toTrash;
            String noteId = String.valueOf(id);
            if (moveToTrash) {
                AppCore.moveNoteToRoot(noteId);
            } else {
                AppCore.deleteNote(noteId);
            }
        }
    }

    /**
     * Reads the search field, strips control characters and hides the keyboard. Unlocked with body
     * search on, a background search over encrypted notes runs first; otherwise the list reloads
     * at once.
     */
    public void performSearch(boolean executeSearch) {
        boolean searchAlways = AppCore.featureFlags.getBoolean("search_in_body");

        searchNoteIds = "";
        AppCore.pendingText = "";
        EditText view = (EditText) findViewById(R.id.edit_search);
        AppCore.pendingText = String.valueOf(view.getText());
        AppCore.pendingText = AppCore.removeControlChars(AppCore.pendingText);
        AppCore.hideSoftKeyboard(view);

        // encrypted note bodies can only be searched after decrypting them
        if (AppCore.appState.unlocked && !AppCore.pendingText.equals("") && searchAlways) {
            // startSearch reloads the list itself when it finishes.
            startSearch();
            return;
        }
        ((TextView) findViewById(R.id.textSearchInfo))
                .setVisibility(searchAlways && !AppCore.pendingText.equals("") && !AppCore.appState.unlocked ? View.VISIBLE
                        : View.GONE);
        // The notice shows only while locked with body search on and text entered, since encrypted
        // bodies cannot be searched then.
        refreshNotes();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Dispatches drawer items and closes the drawer afterwards; returning true marks the item
        // as selected.
        int id = item.getItemId();
        if (id == R.id.menu_show_all) {
            onMenuShowAll(item);
        } else if (id == R.id.menu_labels) {
            onMenuLabels(item);
        } else if (id == R.id.menu_tasks) {
            onMenuTasks(item);
        } else if (id == R.id.menu_trash) {
            onMenuTrash(item);
        } else if (id == R.id.menu_backup) {
            onMenuBackup(item);
        } else if (id == R.id.menu_import) {
            onMenuImport(item);
        } else if (id == R.id.menu_settings) {
            onMenuPreferences(item);
        } else if (id == R.id.menu_password) {
            // A new password (request 104) is set while unlocked; locked, the password is asked first.
            if (AppCore.appState.unlocked) AppCore.appState.showPasswordPrompt(this); else AppCore.openPassword(101, this);
        } else if (id == R.id.menu_icons) {
            onMenuIcons(item);
        } else if (id == R.id.menu_theme) {
            onClickMenuTheme(null);
        } else if (id == R.id.menu_about) {
            onMenuAbout(item);
        } else if (id == R.id.menu_filemanager) {
            onMenuFileManager(item);
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Writes one attachment into the target folder under its sanitized file name. Failures are
     * logged, not shown.
     */
    public void exportFile(long fileId, Uri target, ContentResolver resolver) {
        try {
            FileStore.FileRecord fileInfo = FileStore.loadFileRecord(fileId, 2, null);
            String newFileName = fileInfo.fileName = FileStore.sanitizeFileName(fileInfo.fileName, fileInfo.mimeType);
            try (OutputStream output = resolver.openOutputStream(DocumentsContract.createDocument(resolver, target, fileInfo.mimeType, newFileName))) {
                output.write(fileInfo.data);
                output.flush();
                output.close();
            }
        } catch (FileNotFoundException e) {
            AppCore.appState.logError("Export failed! " + e.getMessage());
        } catch (IOException e) {
            AppCore.appState.logError("Export failed! " + e.getMessage());
        }
    }

    /**
     * Empties the trash after confirmation; blocked while locked when SafeDelete is set.
     */
    public void confirmEmptyTrash() {
        if (AppCore.featureFlags.getBoolean("SafeDelete") && !AppCore.appState.unlocked) {
            AppCore.showResourceMessage(this, R.string.delete_feature_blocked);
            return;
        }

        AppDialog dialog = new AppDialog(this, ThemeManager.getThemeStyle());
        dialog.setTitle(R.string.trash_empty_title);
        dialog.setIcon(R.drawable.ic_dialog_warning);

        dialog.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id2) {
            }
        });

        dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int id2) {
                try {
                    SQLiteDatabase dbR = AppCore.appState.openDatabase();
                    // Removes the notes whose id_parent is -1, then compacts the database and
                    // reloads.
                    dbR.execSQL(" Delete FROM MyNotes WHERE  id_parent=-1 ");
                    try {
                        dbR.execSQL("PRAGMA journal_mode=OFF");
                    } catch (SQLiteException e) {
                        // not supported everywhere
                    }
                    AppCore.appState.compactDatabase();
                    refreshNotes();
                    AppCore.appState.initFreeEdition();
                } catch (SQLiteException e) {
                    AppCore.appState.showErrorToast(e.getMessage());
                }
            }
        });

        dialog.show();
    }

    // notes become a folder with a text file and their attachments; folders are exported recursively
    public void exportNote(Context context, int id0, Uri uri, ContentResolver contentResolver) {
        // Exports one note or folder into a document tree. Encrypted notes (NoteEnc 1) are
        // exported only while unlocked.
        if (AppCore.appState.queryInt("MyNotes", "NoteEnc", "_ID", String.valueOf(id0)) != 1 || AppCore.appState.unlocked) {
            if (!DocumentsContract.isDocumentUri(context, uri)) {
                // A tree URI is first turned into the document URI of its root, so createDocument
                // has a parent to create in.
                uri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
            }

            NoteData data = new NoteData(context, id0);
            int type0 = AppCore.appState.queryInt("MyNotes", "NoteType", "_ID", String.valueOf(id0));

            // A note becomes a folder named after its title, holding a plain-text file of its
            // content plus its attachments. While locked, encrypted attachments are skipped.
            if (id0 != 0 && type0 != -1) {
                String newFileName = data.sanitizeTitle(data.title);
                Uri noteUri;
                try {
                    noteUri = DocumentsContract.createDocument(contentResolver, uri, "vnd.android.document/directory", newFileName);
                } catch (IOException e) {
                    AppCore.appState.logError("Error create folder! " + e.getMessage());
                    noteUri = null;
                }
                try (OutputStream output = contentResolver.openOutputStream(DocumentsContract.createDocument(contentResolver, noteUri,
                            "text/plain", newFileName))) {
                    output.write(data.toPlainText(data.decodedData).getBytes("UTF-8"));
                    output.flush();
                    output.close();
                } catch (FileNotFoundException e) {
                    AppCore.appState.logError("Error create folder! " + e.getMessage());
                } catch (IOException e) {
                    AppCore.appState.logError("Error create folder! " + e.getMessage());
                }

                SQLiteDatabase dbR = AppCore.appState.openDatabase();
                String sql = "   select ID from MyFiles where id_note=" + String.valueOf(id0);
                Cursor cursor2 = dbR.rawQuery(!AppCore.appState.unlocked ? sql + " and enc<>1 " : sql, null);
                if (cursor2.getCount() > 0) {
                    while (cursor2.moveToNext()) {
                        exportFile(cursor2.getInt(cursor2.getColumnIndexOrThrow("ID")), noteUri, contentResolver);
                    }
                }
                cursor2.close();
            } else {
                // A folder creates a matching directory, except id 0, whose children are written
                // straight into the chosen tree. Each child is exported recursively; while locked,
                // only unencrypted children are included.
                if (id0 != 0) {
                    String folderName = data.sanitizeTitle(AppCore.appState.queryString("MyNotes", "NoteName", "_ID", String.valueOf(id0)));
                    try {
                        uri = DocumentsContract.createDocument(contentResolver, uri, "vnd.android.document/directory", folderName);
                    } catch (IOException e) {
                        AppCore.appState.logError("Error create folder! " + e.getMessage());
                        uri = null;
                    }
                }
                SQLiteDatabase dbR = AppCore.appState.openDatabase();
                String query = "   select _ID from MyNotes where id_parent=" + String.valueOf(id0);
                Cursor cursor = dbR.rawQuery(!AppCore.appState.unlocked
                        ? query + " and (NoteEnc=0 or NoteEnc is null) " : query, null);
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        exportNote(context, cursor.getInt(cursor.getColumnIndexOrThrow("_ID")), uri, contentResolver);
                    }
                }
                cursor.close();
            }
        }
    }

    // hands the database files to the companion tools app for an online backup
    public void backupToGDrive() {
        // Hands the database files to the companion tools app for an online backup. A version or
        // signature problem shows a dialog with a store link.
        String messageInfo = checkToolsApp(this);
        if (!"".equals(messageInfo)) {
            AppDialog dialog = new AppDialog(this, ThemeManager.getThemeStyle());
            dialog.setTitle(messageInfo);
            if (messageInfo.equals(getString(R.string.notes_tools_lite_detected))) {
                dialog.setMessage(R.string.tools_lite_detected_info);
            }

            MainActivity activity = this;
            dialog.setPositiveButton(R.string.get_tools, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog2, int id) {
                    openToolsStore(activity);
                }
            });

            dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog2, int which) {
                    dialog2.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
            return;
        }

        PackageManager pm = getPackageManager();
        if (AppCore.isPackageInstalled(getApplicationContext(), "com.LANDERA.vipnotes_tools")) {
            // Read and write access to the main and backup database files is granted to the tools
            // package by URI.
            Uri fileUri = new NoteFileProvider(this).getFileUri(AppState.DB_NAME);
            grantUriPermission("com.LANDERA.vipnotes_tools", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Uri fileUri2 = new NoteFileProvider(this).getFileUri(AppState.BACKUP_DB_NAME);
            grantUriPermission("com.LANDERA.vipnotes_tools", fileUri2, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent launcherIntent = new Intent();
            launcherIntent.setClassName("com.LANDERA.vipnotes_tools", "com.LANDERA.vipnotes_tools" + "." + "ActivityBackupGDriveOnline");
            if (launcherIntent.resolveActivity(pm) != null) {
                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launcherIntent.putExtra("db_uri", fileUri.toString());
                launcherIntent.putExtra("db_uri1", fileUri2.toString());
                launcherIntent.putExtra("db_path", AppState.getDbPath(this, ""));
                launcherIntent.putExtra("BackupGDriveCount", AppCore.featureFlags.getInt("BackupGDriveCount"));
                launcherIntent.putExtra("lang", AppCore.featureFlags.getString("lang"));

                launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Shared state is reset, the database is closed and appState cleared before
                // launch, so no open database handle remains while the other app uses the files.
                // The result returns under request 129.
                AppCore.resetSharedState();
                AppCore.appState.closeDatabase();
                AppCore.appState.close();
                AppCore.appState = null;

                startActivityForResultRouted(launcherIntent, 129, this);
                return;
            }
            AppCore.showToast(this, "Activity " + "ActivityBackupGDriveOnline" + "not resolved! ");
            return;
        }
        AppCore.showToast(this, "Application " + "com.LANDERA.vipnotes_tools" + " NOT Installed!");
    }

    /**
     * Asks for a target folder to export to. exportId is a note or folder id, or -1 for the
     * selection.
     */
    public void exportNotes(int exportId) {
        int messageId = AppCore.appState.unlocked ? R.string.editor_export_notes_message_unlocked : R.string.editor_export_notes_message_locked;
        AppDialog dialog = new AppDialog(this, ThemeManager.getThemeStyle());
        dialog.setTitle(R.string.dialog_export_notes_title);
        dialog.setMessage(messageId);

        MainActivity activity = this;

        dialog.setPositiveButton(R.string.btn_choose_folder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int id) {
                // The id rides on this activity's intent because the tree picker's result under
                // request 131 does not carry it; runExport reads and removes it.
                activity.getIntent().putExtra("export_id", exportId);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                activity.startActivityForResultRouted(intent, 131, activity);
            }
        });

        dialog.setNegativeButton(R.string.export_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int id) {
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Returns an empty string when the tools package is missing, or when it is at least version 8
     * and one of its signatures has one of the two accepted hash codes. Otherwise it returns a
     * message for the case found.
     */
    public String checkToolsApp(Context context) {
        String packName = new StringBuilder().append("com.").append("OGR.").toString() + "vipnotes_tools";

        if (AppCore.isPackageInstalled(context.getApplicationContext(), packName)) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(packName, PackageManager.GET_SIGNATURES);
                // From API 28 the long version code is read, older systems use versionCode; both
                // must be at least 8.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pInfo.getLongVersionCode() >= 8 : pInfo.versionCode >= 8) {
                    Signature[] sigs = pInfo.signatures;
                    if (sigs != null) {
                        for (Signature sig : sigs) {
                            int hash = sig.hashCode();
                            if (hash == -1031214634 || hash == -2115937096) {
                                return "";
                            }
                        }
                    }
                    // Version 8 or above without an accepted signature gives the lite-detected
                    // message, and a lower version gives the old-version message.
                    return context.getString(R.string.notes_tools_lite_detected);
                }
                return context.getString(R.string.tools_lite_detected_old_version);
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Runs the export on a worker thread and reports completion in the progress dialog.
     */
    public void exportFromIntent(Intent intent) {
        ProgressHelper.open(this);
        MainActivity activity = this;
        new Thread(new Runnable() {
            public void run() {
                runExport(activity, intent);
                ProgressHelper.setMessage(activity.getString(R.string.main_msg_export_complete));
                ProgressHelper.stopProgress();
                ProgressHelper.enableClose();
            }
        }).start();
    }

    /**
     * Reads and removes export_id from this activity's intent, so a later export does not reuse
     * it. -1 exports each selected note; any other id exports that note or folder.
     */
    public void runExport(Context context, Intent intent) {
        Uri targetUri = intent.getData();
        int exportId = getIntent().getIntExtra("export_id", 0);
        getIntent().removeExtra("export_id");
        ContentResolver contentResolver = context.getContentResolver();
        // -1 exports the current selection
        if (exportId == -1) {
            for (int i = 0; i < noteAdapter.getSelectedCount(); i++) {
                NoteListAdapter2 adapter = noteAdapter;
                exportNote(context, adapter.getItem(adapter.getSelectedKeys().keyAt(i)).noteId, targetUri, contentResolver);
            }
            return;
        }
        exportNote(context, exportId, targetUri, contentResolver);
    }

    public void afterBackup() {
        hideRefresh();
    }

    /**
     * Opens the upgrade listing in a market app, or on the web when no market app handles the
     * link.
     */
    public void onClickButtonBuyPro(View view) {
        try {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + "com.LANDERA.vipnotesfull")));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + "com.LANDERA.vipnotesfull")));
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickButtonCloseNav(View view) {
        drawer.close();
    }

    public void onClickButtonDelete(View view) {
        confirmDelete(this, "");
    }

    public void onClickButtonExit(View view) {
        finishActivity();
    }

    public void onClickButtonExportSelectedNotes(View view) {
        exportNotes(-1);
    }

    /**
     * Ignores taps that end a drag, and otherwise toggles the FAB menu and its visible flag.
     */
    public void onClickButtonFab(View view) {
        MyFab fab = (MyFab) view;
        if (!fab.dragging) {
            if (!fab.visible) {
                FabMenu.showMenu();
            } else {
                FabMenu.hideMenu();
            }
            fab.visible ^= true;
        }
    }

    /**
     * The first tap reveals and focuses the hidden search field; later taps run the search.
     */
    public void onClickButtonFind(View v) {
        updateFab();
        View zEdit = (EditText) findViewById(R.id.edit_search);
        if (zEdit.getVisibility() == View.GONE) {
            zEdit.setVisibility(View.VISIBLE);
            zEdit.requestFocus();
            AppCore.showKeyboard(zEdit);
            return;
        }
        performSearch(true);
    }

    /**
     * Returns to the root with search and label filter cleared.
     */
    public void onClickButtonHome(View v) {
        parentId = 0;
        resetSearch();
        clearLabelFilter();
        refreshNotes();
    }

    /**
     * Label editing opens only with at least one note selected; request 123 applies the result to
     * the selection.
     */
    public void onClickButtonLabels(View v) {
        if (noteAdapter.getSelectedCount() > 0) {
            Intent i = new Intent(this, ActivityLabels.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("labels", "");
            startActivityForResultRouted(i, 123, this);
        }
    }

    /**
     * Locks when unlocked and asks for the password under request 101 otherwise.
     */
    public void onClickButtonLock(View view) {
        if (AppCore.appState.unlocked) {
            resetState();
        } else {
            AppCore.openPassword(101, this);
        }
        refreshMenuState();
    }

    public void onClickButtonMode(View view) {
        toggleSelectionMode();
    }

    public void onClickButtonMoveDown(View view) {
        moveSelectedNotes(1);
    }

    public void onClickButtonMoveToFolder(View view) {
        showMoveDialog(0, parentId);
    }

    public void onClickButtonMoveUp(View view) {
        moveSelectedNotes(-1);
    }

    /**
     * Selects all items unless all are already selected, in which case it clears them: 3 of 5
     * selected becomes 5, and 5 of 5 becomes 0.
     */
    public void onClickButtonSelectAll(View view) {
        boolean initialTag = noteAdapter.getSelectedCount() != noteAdapter.getItemCount();
        for (int i = 0; i < noteAdapter.getItemCount(); i++) {
            noteAdapter.setItemSelected(i, initialTag);
        }
        updateSelectionUi();
    }

    public void onClickButtonSort(View view) {
        ShowDialogSort(view);
    }

    /**
     * Creates a note, list or folder in the current folder from the FAB sub-buttons.
     */
    public void onClickButtonSubFab(View view) {
        FabMenu.hideMenu();
        int id = view.getId();
        if (id == R.id.subfab3_action_note || id == R.id.absubfab3_action_note) {
            int mode = AppCore.pendingMode;
            openNoteEditor(0, 8, 201, parentId);
            return;
        }
        if (id == R.id.subfab2_action_list || id == R.id.absubfab2_action_list) {
            int mode = AppCore.pendingMode;
            openNoteEditor(0, 8, 202, parentId);
            return;
        }
        if (id == R.id.subfab1_action_folder || id == R.id.absubfab1_action_folder) {
            // The free version allows at most three folders; a fourth is refused.
            if (AppCore.appState.isFreeVersion && AppCore.countFolders() >= 3) {
                AppCore.showResourceMessage(this, R.string.free_version_folder_limit);
                return;
            }
            openNoteEditor(0, -1, 202, parentId);
        }
    }

    /**
     * Writes external storage state and the detected fat mount point into the info field.
     */
    public void onClickButtonTest1(View view) {
        TextView infoView = (EditText) findViewById(R.id.edit_info);
        String conveInfo = "Environment.getExternalStorageDirectory().getAbsolutePath()="
                + Environment.getExternalStorageDirectory().getAbsolutePath();
        conveInfo += "\n\n Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)="
                + Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        conveInfo += "\n\n Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)="
                + Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        infoView.setText(conveInfo + "\n\n external sd=" + findFatVolume());
    }

    /**
     * Creates a test database on external storage when it is mounted; otherwise the state is
     * logged.
     */
    public void onClickButtonTest2(View view) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AppCore.appState.logError("SD-\u043a\u0430\u0440\u0442\u0430 \u043d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430: " + Environment.getExternalStorageState());
            return;
        }
        File sdPath = Environment.getExternalStorageDirectory();
        sdPath = new File(sdPath.getAbsolutePath() + "/1111111");
        sdPath.mkdirs();
        SQLiteDatabase.openOrCreateDatabase(new File(sdPath, "11111.db"), null);
    }

    public void onClickButtonWarnings(View view) {
        showWarnings(0);
    }

    /**
     * Each step changes zoom by 0.05, so 1.0 becomes 1.05; the value is saved and the list
     * redrawn.
     */
    public void onClickButtonZoomIn(View view) {
        AppCore.permissionChecked = true;
        zoom += 0.05f;
        refreshAfterZoom();
    }

    public void onClickButtonZoomOut(View view) {
        zoom -= 0.05f;
        refreshAfterZoom();
    }

    public void onClickButtonZoomRestore(View view) {
        zoom = 1.0f;
        refreshAfterZoom();
    }

    /**
     * Hides the tapped label and toggles the lock state.
     */
    public void onClickLabelFind(View v) {
        v.setVisibility(View.GONE);
        onClickButtonLock(null);
    }

    public void onClickMenuTheme(View view) {
        ThemeManager.cycleTheme(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both orientations refresh the floating button.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateFab();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            updateFab();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // self is set before initUi because text sizing during setup reads scaled dimensions
        // through it.
        self = this;
        // The window is marked secure unless Screenshot is on and either ScreenshotMain or
        // ScreenshotDex is on. With Screenshot on and both others off, it stays secure.
        if (!AppCore.featureFlags.getBoolean("Screenshot")
                || !AppCore.featureFlags.getBoolean("ScreenshotMain") && !AppCore.featureFlags.getBoolean("ScreenshotDex")) {
            AppCore.setSecureWindow(this);
        }
        initUi();
        // A paused backup scheduler is resumed when one exists.
        NotificationHelper scheduler = AppCore.backupTask;
        if (scheduler != null) {
            scheduler.resume();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one theme item per entry after the first, each tagged "MenuThemeItem" with the
        // theme id in its intent for onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        optionsMenu = menu;
        updateMenuItems();
        SubMenu subMenu = menu.findItem(R.id.menu_theme).getSubMenu();
        subMenu.clearHeader();
        subMenu.setGroupEnabled(R.id.menu_theme_group, true);
        for (int i = 1; i < ThemeManager.themes.size(); i++) {
            ThemeManager.ThemeEntry theme = (ThemeManager.ThemeEntry) ThemeManager.themes.get(i);
            MenuItem item = subMenu.add(theme.name);
            item.setIcon(ThemeManager.createThemePreview(this, theme.id));
            item.setTitleCondensed("MenuThemeItem");
            Intent intent = new Intent();
            intent.putExtra("id", theme.id);
            item.setIntent(intent);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // A database transaction still open is ended; endTransaction without
        // setTransactionSuccessful rolls it back.
        AppState appData = AppCore.appState;
        if (appData != null) {
            SQLiteDatabase database = appData.openDatabase();
            if (database != null && database.inTransaction()) {
                try {
                    database.endTransaction();
                } catch (Exception e) {
                    // nothing left to roll back
                }
            }
        }
        ProgressHelper.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and Escape key releases go to handleBackPressed; other keys use the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            return super.onKeyUp(keyCode, event);
        }
        handleBackPressed();
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is only stored in launchIntent, which handleIntent passes to the share
        // handler.
        launchIntent = intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow runs the button form of back. The following chain is separate, so the
        // same item is also tested against the other ids.
        if (item.getItemId() == android.R.id.home) {
            handleBack(Boolean.TRUE);
        }
        if (item.getItemId() == R.id.menu_exit) {
            onMenuExit(item);
        } else if (item.getItemId() == R.id.menu_move_folder) {
            openInNewScreen = false;
            AppCore.startEditing = true;
            openNote(parentId, -1);
        } else if (item.getItemId() == R.id.menu_layout) {
            onMenuLayout(item);
        } else if (item.getItemId() == R.id.menu_noop) {
            onMenuNoop(item);
        } else if (item.getItemId() == R.id.menu_filemanager) {
            onMenuFileManager(item);
        } else if (item.getItemId() == R.id.menu_test) {
            // The test item resets the counter and logs it.
            AppCore.pendingMode = 0;
            AppCore.appState.logError("TestCounter=" + String.valueOf(AppCore.pendingMode));
        } else if (item.getItemId() == R.id.menu_empty_trash) {
            onMenuEmptyTrash(item);
        } else if ("menu_listtype_group".equals(item.getTitleCondensed())) {
            int listType = 0;
            if (item.getItemId() == R.id.menu_listtype_1) {
                listType = 1;
            }
            if (item.getItemId() == R.id.menu_listtype_2) {
                listType = 2;
            }
            if (item.getItemId() == R.id.menu_listtype_3) {
                listType = 3;
            }
            if (item.getItemId() == R.id.menu_listtype_4) {
                listType = 4;
            }
            if (item.getItemId() == R.id.menu_listtype_5) {
                listType = 5;
            }
            String listKey = AppCore.isDesktopMode(this) ? "ListTypeDex" : "ListType";
            AppCore.featureFlags.setInt(listKey, listType);
            AppCore.featureFlags.saveToDatabase();
            refreshNotes();
        } else if (item.getItemId() == R.id.menu_export_folder) {
            exportNotes(parentId);
        } else if (item.getItemId() == R.id.menu_import_folder) {
            importFolder();
        } else if (item.getItemId() == R.id.menu_sort_renumber) {
            // Renumbering the current folder removes gaps and duplicates in SortOrder.
            updateSortOrder(parentId);
            refreshNotes();
        } else if (item.getItemId() == R.id.menu_about) {
            onMenuAbout(item);
        } else if (item.getItemId() == R.id.menu_about_toolbar) {
            onMenuAboutDialog(null);
        } else if (item.getItemId() == R.id.menu_default_folder) {
            setDefaultFolder();
        } else if ("MenuThemeItem".equals(item.getTitleCondensed())) {
            ThemeManager.setThemeAndRecreate(this, item.getIntent().getIntExtra("id", 0));
            AppCore.featureFlags.saveToDatabase();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // From API 33, posting notifications needs a runtime permission, so it is requested when
        // not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 100011);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuItems();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Reauthentication is allowed again before the base resume runs.
        allowReauth = true;
        super.onResume();
        // Nothing is refreshed while appState is missing or a database upgrade is running. flagM
        // requests a reload and loadNotes clears it.
        if (AppCore.appState != null && !DatabaseUpgrader.upgrading) {
            refreshMenuState();
            if (AppCore.flagM) {
                refreshNotes();
            }
        }
    }

    @Override
    protected void onStart() {
        if (AppCore.appState != null) {
            // Runs the message check, which shows the hint when any stored message exists.
            checkPassword();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // With flagL set, the shared state is reset when the screen stops.
        if (AppCore.appState != null && AppCore.flagL) {
            AppCore.resetSharedState();
        }
        super.onStop();
    }

    /**
     * Returns the folder containing a note, or 0 when the note is not found.
     */
    public int getParentId(int noteId) {
        Cursor cursor = AppCore.appState.openDatabase()
                .rawQuery(" SELECT id_parent FROM MyNotes WHERE _ID=" + String.valueOf(noteId), null);
        int id = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndexOrThrow("id_parent")) : 0;
        cursor.close();
        return id;
    }

    /**
     * Hides the spinner, closes the database and offers the restart.
     */
    public void afterRestore(Bundle bundle) {
        hideRefresh();
        AppState appData = AppCore.appState;
        if (appData != null) {
            appData.closeDatabase();
        }
        showRestartDialog();
    }

    // decrypts encrypted notes in the background and collects the ids of matching ones
    public String startSearch() {
        // The search field and options button are disabled until the worker finishes, so no second
        // search can start meanwhile.
        searchEdit.setEnabled(false);
        buttonSearchOptions.setEnabled(false);
        buttonSearchOptions.setVisibility(View.GONE);
        searchNoteIds = "";
        String pNameLower = AppCore.pendingText.toLowerCase();

        progressBar = (ProgressBar) findViewById(R.id.pbarSearchProgress);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            public void run() {
                SQLiteDatabase database = AppCore.appState.openDatabase();
                // The progress maximum is the total number of notes.
                Cursor cursor = database.rawQuery("  select count(*) as count_notes FROM MyNotes ", null);
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    noteCount = cursor.getInt(cursor.getColumnIndexOrThrow("count_notes"));
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }

                if (noteCount > 0) {
                    searchProgress = 0;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setMax(noteCount);
                            progressBar.setProgress(searchProgress);
                        }
                    });

                    // Only encrypted notes within the search scope are read here; plain notes are
                    // matched by SQL in buildSearchClause.
                    Cursor cursor2 = database.rawQuery(buildNotesQuery("") + "  and NoteEnc=1 ", null);
                    if (cursor2.getCount() > 0) {
                        while (cursor2.moveToNext() && !cursor2.isAfterLast()) {
                            int id = cursor2.getInt(cursor2.getColumnIndexOrThrow("_ID"));
                            int noteEnc = cursor2.getInt(cursor2.getColumnIndexOrThrow("NoteEnc"));
                            boolean noteTitleEnc = Boolean.valueOf(cursor2.getString(cursor2.getColumnIndexOrThrow("TitleEnc")));
                            String noteTitle = cursor2.getString(cursor2.getColumnIndexOrThrow("NoteName"));
                            String noteData = cursor2.getString(cursor2.getColumnIndexOrThrow("NoteData"));
                            int verEnc = cursor2.getInt(cursor2.getColumnIndexOrThrow("ver_enc"));

                            // Bodies and titles are decrypted with the session key, then compared
                            // in lower case with the search text.
                            if (noteEnc != 1 || AppCore.appState.unlocked) {
                                if (noteEnc == 1 && AppCore.appState.unlocked) {
                                    noteData = AppCore.appState.decryptStringWithSession(noteData, verEnc);
                                }
                                String noteDataLower = noteData.toLowerCase();
                                if (noteTitleEnc && AppCore.appState.unlocked) {
                                    noteTitle = AppCore.appState.decryptStringWithSession(noteTitle, verEnc);
                                }
                                String noteTitleLower = noteTitle.toLowerCase();

                                if (noteDataLower.contains(pNameLower) || noteTitleLower.contains(pNameLower)) {
                                    // Matching ids are appended comma-separated, for example "12"
                                    // then "12,40".
                                    if (!searchNoteIds.equals("")) {
                                        searchNoteIds = searchNoteIds + ",";
                                    }
                                    searchNoteIds = searchNoteIds + String.valueOf(id);
                                }
                            }

                            searchProgress++;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(searchProgress);
                                }
                            });
                        }
                    }

                    if (!cursor2.isClosed()) {
                        cursor2.close();
                    }
                }

                    // The final refresh is posted whether or not any note exists.
                    AppCore.appState.releaseDatabase(database);

                    // The posted runnable reloads the list, which now uses searchNoteIds, and
                    // re-enables the search controls.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshNotes();
                            searchEdit.setEnabled(true);
                            buttonSearchOptions.setEnabled(true);
                            buttonSearchOptions.setVisibility(View.VISIBLE);
                        }
                    });
            }
        }).start();
        return "";
    }

    /**
     * Saves the new zoom, then redraws menu state and list items without querying.
     */
    public void refreshAfterZoom() {
        saveZoom();
        refreshMenuState();
        refreshList2();
    }

    /**
     * The folder for new notes comes from the id_folder_for_new_notes flag.
     */
    public int getNewNoteParent() {
        return AppCore.featureFlags.getInt("id_folder_for_new_notes");
    }

    /**
     * Counts all stored messages; any message shows the hint and returns true.
     */
    boolean checkPassword() {
        return hasMessage("");
    }

    public void hideRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * An empty name counts every message, any other name only those with that name.
     */
    boolean hasMessage(String name) {
        SQLiteDatabase database = AppCore.appState.openDatabase();
        boolean allNames = "".equals(name);
        String sql = " SELECT count(id) as cnt FROM MyMessages ";
        if (!allNames) {
            sql = " SELECT count(id) as cnt FROM MyMessages  where name= '" + name + "'";
        }
        boolean result = false;
        int count = 0;
        try {
            Cursor cursor = database.rawQuery(sql, null);
            count = cursor.getCount() > 0 && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("cnt")) : 0;
            cursor.close();
        } catch (SQLiteException e) {
            // no messages table yet
        }
        AppCore.appState.releaseDatabase(database);

        if (count > 0) {
            showNotesHint();
            result = true;
        }
        return result;
    }

    /**
     * Imports a picked folder; completion reloads the list on the UI thread because the callback
     * may arrive on another thread.
     */
    public void importFolder() {
        folderPicker = new FileImporter();
        folderPicker.setCallback(new FileImporter.ImportCallback() {
            @Override
            public void onImportFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshNotes();
                    }
                });
            }
        });
        folderPicker.pickFolder(this);
    }

    /**
     * Deletes one stored message by id; failures are ignored.
     */
    void deleteMessage(int id) {
        SQLiteDatabase database = AppCore.appState.openDatabase();
        String sql = " delete FROM MyMessages  where id=" + String.valueOf(id);
        try {
            database.execSQL(sql);
        } catch (Exception e) {
            // message may be gone already
        }
        AppCore.appState.releaseDatabase(database);
    }

    /**
     * Any exception from loadNotes is caught; the result is always FALSE.
     */
    public Boolean refreshNotes() {
        Boolean result = Boolean.FALSE;
        try {
            loadNotes();
            return result;
        } catch (Exception e) {
            // the recursive size query fails on some devices; offer to turn it off
            if (AppCore.featureFlags.getBoolean("ShowNoteSize")) {
                AppDialog dialogError = new AppDialog(this, ThemeManager.getThemeStyle());
                dialogError.setMessage(R.string.label_list_not_optimized);
                dialogError.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                dialogError.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppCore.featureFlags.setBoolean("ShowNoteSize", false);
                        AppCore.featureFlags.saveToDatabase();
                        refreshNotes();
                    }
                });
                dialogError.show();
            }
            return result;
        }
    }

    /**
     * Resets shared state and goes to the root; dirtyFlag true skips the reload.
     */
    public void returnToRoot(Boolean dirtyFlag) {
        AppCore.resetSharedState();
        parentId = 0;
        refreshView();
        if (!dirtyFlag) {
            refreshNotes();
        }
    }

    /**
     * Reloads the list for parentId: it resolves the folder and its sort settings, runs the
     * combined query, maps rows to items and installs a new adapter with its listeners.
     */
    public Boolean loadNotes() {
        initRecycler();
        View searchOptions = buttonSearchOptions;
        if (searchOptions != null) {
            searchOptions.setVisibility(View.GONE);
        }

        if (parentId > 0) {
            // An encrypted folder opened while locked asks for password 108 and stops loading.
            if ((AppCore.listController = new NoteData(this, parentId)).zoomLevel == 1 && !AppCore.appState.unlocked) {
                AppCore.openPassword(108, this);
                return Boolean.FALSE;
            }
        } else {
            AppCore.listController = new NoteData(this, 0);
        }
        sortSettings = loadSortSettings(AppCore.listController.noteId);

        Boolean result = Boolean.FALSE;
        // The query is the base, then the search clause, then " order by " and the order clause.
        String sql = buildNotesQuery("");

        // buildSearchClause sets AppUtils.inProgress. buildOrderClause below sees the new value;
        // buildNotesQuery above tests the same pending text and label filter directly.
        String searchClause = buildSearchClause();
        if (!searchClause.equals("")) {
            sql += searchClause;
        }

        String orderClause = buildOrderClause(0);
        if (!orderClause.equals("")) {
            sql += " order by " + orderClause;
        }

        noteList.clear();
        SQLiteDatabase database = AppCore.appState.openDatabase();

        try {
            Cursor cursor = database.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                int col_id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
                String col_NoteName = cursor.getString(cursor.getColumnIndexOrThrow("NoteName"));
                int col_NoteEnc = cursor.getInt(cursor.getColumnIndexOrThrow("NoteEnc"));
                int col_ver_enc = cursor.getInt(cursor.getColumnIndexOrThrow("ver_enc"));
                boolean col_TitleEnc = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("TitleEnc")));

                // Encrypted titles are decrypted only while unlocked; otherwise the stored text is
                // shown.
                if (col_NoteEnc == 1 && col_TitleEnc && AppCore.appState.unlocked) {
                    col_NoteName = AppCore.appState.decryptStringWithSession(cursor.getString(cursor.getColumnIndexOrThrow("NoteName")), col_ver_enc);
                }

                NoteListAdapter2.NoteItem zItem = new NoteListAdapter2.NoteItem(col_id, col_NoteName);

                zItem.position = noteList.size();
                // Fields are stored under the adapter's own names: id_parent in flags, NoteType in
                // folderId, SortOrder in ordinal, pathname in tag, NoteEnc in kind, ver_tag in
                // style and note_size in reminderTime.
                zItem.flags = cursor.getInt(cursor.getColumnIndexOrThrow("id_parent"));
                zItem.folderId = cursor.getInt(cursor.getColumnIndexOrThrow("NoteType"));
                zItem.imageIndex = cursor.getInt(cursor.getColumnIndexOrThrow("id_icon"));
                zItem.hasImage = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("FullIcon")));
                zItem.reserved1 = cursor.getInt(cursor.getColumnIndexOrThrow("id_theme"));
                zItem.ordinal = cursor.getInt(cursor.getColumnIndexOrThrow("SortOrder"));

                String col_labels = cursor.getString(cursor.getColumnIndexOrThrow("Labels"));
                if (col_labels == null) {
                    col_labels = "";
                }
                zItem.subtitle = col_labels;

                zItem.createdTime = cursor.getLong(cursor.getColumnIndexOrThrow("DateCreated"));
                zItem.modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("DateModified"));
                zItem.childCount = cursor.getInt(cursor.getColumnIndexOrThrow("count_child"));

                int colIndex = cursor.getColumnIndexOrThrow("pathname");
                if (colIndex >= 0) {
                    zItem.tag = cursor.getString(colIndex);
                }

                zItem.summary = cursor.getString(cursor.getColumnIndexOrThrow("NoteData"));
                zItem.kind = cursor.getInt(cursor.getColumnIndexOrThrow("NoteEnc"));
                zItem.reserved2 = cursor.getInt(cursor.getColumnIndexOrThrow("ver_enc"));
                zItem.style = cursor.getInt(cursor.getColumnIndexOrThrow("ver_tag"));
                zItem.reminderTime = cursor.getLong(cursor.getColumnIndexOrThrow("note_size"));

                String backColor = cursor.getString(cursor.getColumnIndexOrThrow("BackColor"));
                // Missing or "null" colours give 0; unparseable values keep the item's default.
                if (backColor == null || backColor.equals("") || backColor.equals("null") || backColor.equals("NULL")) {
                    zItem.backgroundColor = 0;
                } else {
                    try {
                        zItem.backgroundColor = Color.parseColor(backColor);
                    } catch (Exception e) {
                        // invalid color keeps the default
                    }
                }

                noteList.add(zItem);
            }
            cursor.close();
        } catch (SQLiteException e) {
            AppCore.appState.showErrorToast(e.getMessage());
        }

        AppCore.appState.releaseDatabase(database);

        noteAdapter = new NoteListAdapter2(this, noteList);

        String listType = AppCore.isDesktopMode(this) ? "ListTypeDex" : "ListType";

        noteAdapter.viewMode = AppCore.featureFlags.getInt(listType);
        noteAdapter.showCountBadge = AppCore.featureFlags.getBoolean("ShowCount");
        noteAdapter.showTagsType0 = AppCore.featureFlags.getBoolean("ShowNoteDataInList");
        noteAdapter.showTagsType1 = AppCore.featureFlags.getBoolean("ShowNoteDataEncInList");
        noteAdapter.showSubtitle = AppCore.featureFlags.getBoolean("ShowNoteLabelsInList");
        noteAdapter.showNumbering = AppCore.featureFlags.getBoolean("ShowNoteNumInList");

        // Times are shown when sizes are shown or the list sorts by size.
        boolean listWeights = AppCore.featureFlags.getBoolean("ShowNoteSize") || sortSettings.sortType == 5;
        noteAdapter.showTime = listWeights;

        noteAdapter.setClickListener(new NoteListAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                NoteListAdapter2.NoteItem zItem = noteAdapter.getItem(position);
                MyFab fabLock = (MyFab) findViewById(R.id.fab);
                // A tap while the FAB menu is open only closes the menu.
                if (fabLock != null ? fabLock.visible : false) {
                    FabMenu.hideMenu();
                    return;
                }
                int nType = zItem.folderId;
                int mode = AppCore.pendingMode;
                // Folders (type -1) open in place; other notes go to the editor.
                openInNewScreen = nType == -1;
                openNote(zItem.noteId, nType);
            }
        });

        noteAdapter.setMoreClickListener(new NoteListAdapter2.OnMoreClickListener() {
            @Override
            public void onMoreClick(View view, int position) {
                NoteListAdapter2.NoteItem zItem = (NoteListAdapter2.NoteItem) noteList.get(position);
                showNoteMenu(zItem, view);
            }
        });

        noteAdapter.setSelectionListener(new NoteListAdapter2.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(View view, int position) {
                updateSelectionUi();
            }
        });

        noteAdapter.setLongClickListener(new NoteListAdapter2.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                // A long press outside selection mode enters it and selects the pressed item.
                if (!noteAdapter.selectionMode) {
                    toggleSelectionMode();
                    noteAdapter.setItemSelected(position, true);
                    updateSelectionUi();
                }
            }
        });

        recyclerView.setAdapter(noteAdapter);
        // The new adapter starts outside selection mode, and the screen's controls are reset to
        // match.
        exitSelectionMode();

        updateMenuItems();
        refreshMenuState();
        updateBreadcrumbs();
        AppCore.flagM = false;
        updateSelectionUi();

        View progress = progressBar;
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }

        View searchOptions2 = buttonSearchOptions;
        if (searchOptions2 != null) {
            searchOptions2.setVisibility(View.VISIBLE);
        }
        // The spinner is hidden through the handler.
        postAction("HideAnimation");
        return result;
    }

    // folders open in place when requested from the list, everything else goes to the editor
    public void openNote(int noteId, int noteType) {
        // A folder opened from the list replaces the listed folder, and during a search its id is
        // added to selectedIdsFilter. Everything else opens in the editor with subtype 0.
        int mode = AppCore.pendingMode;
        if (noteType == -1 && openInNewScreen) {
            if (AppCore.inProgress) {
                if (selectedIdsFilter.equals("")) {
                    selectedIdsFilter = ",";
                }
                selectedIdsFilter = selectedIdsFilter + String.valueOf(noteId) + ",";
            }
            previousParentId = parentId;
            parentId = noteId;
            refreshNotes();
            return;
        }
        openNoteEditor(noteId, noteType, 0, parentId);
    }

    public void moveNote(int noteId, int position, int direction, boolean renumber, boolean notify) {
        // Only moves that stay inside the list are made: up needs position - 1 >= 0 and down needs
        // position + 1 < size.
        if (direction > 0 && position + direction < noteList.size() || direction < 0 && position + direction >= 0) {
            boolean selectedFrom = noteAdapter.isSelected(position);
            NoteListAdapter2 adapter = noteAdapter;
            int newPosition = position + direction;
            boolean selectedTo = adapter.isSelected(newPosition);
            // SortOrder is swapped in the database first; renumber is false when the caller
            // renumbers around a batch.
            swapSortOrder(noteId, direction);
            if (renumber) {
                updateSortOrder(parentId);
            }
            // After the list swap, the two items' position fields are swapped back, so each item's
            // position again equals its index. Moving A at 2 down over B at 3 leaves B at 2 with
            // position 2 and A at 3 with position 3.
            Collections.swap(noteList, position, newPosition);
            // Selection flags are swapped silently so the selection follows the moved items.
            if (noteAdapter.getSelectedCount() > 0) {
                noteAdapter.setItemSelectedSilently(newPosition, selectedFrom);
                noteAdapter.setItemSelectedSilently(position, selectedTo);
            }
            NoteListAdapter2.NoteItem item = noteAdapter.getItem(position);
            if (item != null) {
                NoteListAdapter2.NoteItem item2 = noteAdapter.getItem(newPosition);
                if (item2 != null) {
                    int pos = item.position;
                    item.position = item2.position;
                    item2.position = pos;
                }
            }
            if (notify) {
                noteAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Settings open under request 114, whose result can change the theme.
     */
    public void openSettings() {
        Intent intent = new Intent(this, ActivitySettings.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResultRouted(intent, 114, this);
    }

    // swaps the sort order of the note with the note found at the target position
    public void swapSortOrder(int noteId, int direction) {
        // Gives the note SortOrder plus direction and the sibling that held that value the note's
        // old order. Note 7 at order 3 moving up takes 2, and the note at 2 takes 3; with no note
        // at 2, only note 7 changes.
        if (noteId > 0) {
            try {
                int sortOrder = AppCore.appState.queryInt("MyNotes", "SortOrder", "_ID", Integer.toString(noteId));
                int newSortOrder = direction + sortOrder;
                if (newSortOrder >= 0) {
                    int otherId = AppCore.appState.findNoteIdBySort(newSortOrder, parentId);
                    SQLiteDatabase database = AppCore.appState.openDatabase();
                    database.execSQL(" UPDATE MyNotes SET SortOrder=" + Integer.toString(newSortOrder) + " WHERE _ID="
                            + Integer.toString(noteId));
                    if (otherId > 0) {
                        database.execSQL(" UPDATE MyNotes SET SortOrder=" + Integer.toString(sortOrder) + " WHERE _ID="
                                + Integer.toString(otherId));
                    }
                }
            } catch (SQLiteException e) {
                AppCore.appState.showErrorToast(e.getMessage());
            }
        }
    }

    /**
     * Refreshes menu state and then reloads the list.
     */
    public void reloadAll() {
        refreshView();
        refreshNotes();
    }

    public void moveNoteToParent(int noteId, int newParentId) {
        // The note goes to the end of the new folder (its largest SortOrder plus 1), then both
        // folders are renumbered.
        if (noteId > 0) {
            try {
                int maxSort = AppCore.appState.getMaxSortOrder(newParentId) + 1;
                AppCore.appState.openDatabase()
                        .execSQL(" UPDATE MyNotes set id_parent=" + String.valueOf(newParentId) + ", SortOrder="
                                + String.valueOf(maxSort) + " where _ID=" + String.valueOf(noteId));
                updateSortOrder(newParentId);
                updateSortOrder(parentId);
            } catch (SQLiteException e) {
                AppCore.appState.showErrorToast(e.getMessage());
            }
        }
    }

    // noteId 0 moves the current selection
    public void showMoveDialog(int noteId, int targetFolder) {
        // Lists the subfolders of targetFolder as move targets, with "..." leading to the parent.
        // Tapping a folder reopens the dialog at that folder, and Move moves into the one
        // currently shown.
        moveTargetParent = noteId;
        // The moved notes are left out of the folder list, so a note cannot be chosen as its own
        // target.
        String notesIds = noteId == 0 ? noteAdapter.joinSelectedIds() : String.valueOf(noteId);

        AppState.PathInfo pi = AppCore.appState.buildPathInfo(targetFolder);
        // The title names the target path, or a single backslash for the root.
        String message = "\\";
        if (!pi.idPath.equals("")) {
            String names = pi.path;
            if (!"".equals(names)) {
                message = names;
            }
        }

        AppDialog dialog = new AppDialog(this, ThemeManager.getThemeStyle());
        dialog.setTitle(ErrorReporter.formatMessage(this, 0, R.string.move_confirmation_ext, message));

        folderList.clear();
        if (targetFolder != 0) {
            int idParent = getParentId(targetFolder);
            folderList.add(new ImageListAdapter.ImageItem("...", idParent, R.drawable.ic_back_folder_thumb));
        }

        Cursor cursor = AppCore.appState.openDatabase()
                .rawQuery(" SELECT _ID, NoteName, ver_tag, id_icon FROM MyNotes WHERE NoteType=-1 and _ID not in (" + notesIds
                        + ") and id_parent=" + String.valueOf(targetFolder) + " order by NoteName", null);
        while (cursor.moveToNext()) {
            // SpanCodec.firstSubItem derives the displayed folder name from the stored name and
            // its ver_tag.
            String noteName = SpanCodec.firstSubItem(cursor.getString(cursor.getColumnIndexOrThrow("NoteName")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("ver_tag")));
            folderList.add(new ImageListAdapter.ImageItem(noteName, cursor.getInt(cursor.getColumnIndexOrThrow("_ID")), 0,
                    cursor.getInt(cursor.getColumnIndexOrThrow("id_icon"))));
        }
        cursor.close();

        dialog.setAdapter(new ImageListAdapter(this, folderList), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ImageListAdapter.ImageItem item = (ImageListAdapter.ImageItem) folderList.get(i);
                showMoveDialog(moveTargetParent, item.groupId);
            }
        });

        dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface _dialog, int id) {
            }
        });

        dialog.setPositiveButton(R.string.btn_move, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // A stored note id moves that note; 0 moves the whole selection.
                    if (moveTargetParent != 0) {
                        moveNoteToParent(moveTargetParent, targetFolder);
                    } else {
                        moveSelectedToParent(targetFolder);
                    }
                    refreshNotes();
                } catch (SQLiteException e) {
                    AppCore.appState.showErrorToast(e.getMessage());
                }
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Returns the id and text of the first message with an id above prevId, or id 0 with empty
     * text when none remains.
     */
    Pair getMessageRow(int prevId) {
        String message = "";
        SQLiteDatabase database = AppCore.appState.openDatabase();
        String sql = " SELECT  id, message FROM MyMessages  where id>" + String.valueOf(prevId) + " limit 1 ";
        int id = 0;
        try {
            Cursor cursor = database.rawQuery(sql, null);
            int rowId;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                rowId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
            } else {
                rowId = 0;
            }
            cursor.close();
            id = rowId;
        } catch (SQLiteException e) {
            // no messages table yet
        }
        AppCore.appState.releaseDatabase(database);
        return new Pair<>(id, message);
    }

    public void onClickButtonMenu(View view) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    /**
     * The sort state for one folder; a sortType of 0 means inherit from the parent.
     */
    class SortSettings {
        int sortType = 0;
        boolean sortDesc = false;
        boolean sortFolderFirst = false;
    }

    // deletes immediately instead of moving to the trash
    class ConfirmDialogListener implements DialogInterface.OnClickListener {
        /**
         * Deletes for good from the confirmation's neutral button: a selection through
         * updateTrashState(false), a single note through deleteNote, then the list reloads.
         */
        MainActivity parent;
        boolean fromList;
        String notesIds = "";
        Context context;

        public ConfirmDialogListener(MainActivity parent, Context context, boolean fromList, String notesIds) {
            this.parent = parent;
            this.fromList = fromList;
            this.notesIds = notesIds;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            if (fromList) {
                parent.updateTrashState(false);
                AppCore.appState.initFreeEdition();
            } else {
                AppCore.deleteNote(notesIds);
            }
            parent.refreshNotes();
        }
    }
}
