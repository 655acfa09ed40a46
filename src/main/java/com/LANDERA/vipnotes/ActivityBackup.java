/*
 * Lets the user pick a backup folder, list the backup files in it, and start backup or restore
 * jobs, which run on a background worker. Two storage paths run side by side, chosen by
 * legacyStorage: plain java.io.File access with an in-app folder picker, or the Storage Access
 * Framework with DocumentFile and a persisted tree permission. The chosen folder and the storage
 * mode are saved in preferences under a key that depends on backupMode, which follows the selected
 * tab. loadDefaultFolder or a picker result sets folderUri, updateWritableState shows or hides the
 * backup button, and reloadBackupList fills backupFiles on the UI thread for the list adapter.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import ui.ProgressHelper;
import androidx.documentfile.provider.DocumentFile;
import prefs.PrefsProvider;
import helpers.ErrorReporter;
import helpers.UriUtils;

/**
 * Screen behind the backup list, the folder buttons and the two mode tabs; its item menu
 * dispatches restore, send, rename and delete for one backup file.
 */
public class ActivityBackup extends BaseActivity implements ErrorReporter.PermissionListener {

    /** flag for older file system */
    boolean legacyStorage =  Build.VERSION.SDK_INT < AppCore.sizeLimit;
    /** folder as Uri */
    Uri folderUri = null;
    /** backup files */
    ArrayList backupFiles = new ArrayList<>();
    /** adapter for files list */
    NoteListAdapter backupAdapter = new NoteListAdapter(this, backupFiles);
    /** backup file list */
    ListView backupListView;
    /** text view for folder name */
    TextView pathText;
    /** animation */
    Animation animation = null;
    /** current mode for backup */
    int backupMode = 0;
    /** flag for external files */
    boolean  externalFilesEnabled = AppCore.featureFlags.getBoolean("filesExternal");

    @Override
    public void handleBack(Boolean saveData) {
        finish();
    }

    @Override
    public void onRoutedResult(int requestCode, int resultCode, Intent data) {
        super.onRoutedResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10007) {
                onFolderPicked(data);
            }
            if (requestCode == 10006) {
                onFileManagerPicked(data);
            }
        }
    }

    /**
     * show restore confirmation
     * @param context application context
     * @param uri file to restore from
     */
    public void showRestoreConfirm(final Context context, final Uri uri) {
        // Restore overwrites the current data, so it only starts from the positive button; cancel
        // and the negative button do nothing.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        builder.setMessage(R.string.caution);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startRestore(uri);
            }
        });
        builder.setNegativeButton(R.string.label_cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    /**
     * show menu for restore, send, rename or delete backup
     * @param item - note item to menu for
     */
    public void showItemMenu(final NoteListAdapter.NoteItem item)
    {
        ArrayList<MenuAdapter.MenuItem2> menuList = new ArrayList<MenuAdapter.MenuItem2>();
        final Context activity = this;
        final Context context = this;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        final MenuAdapter adapter;
        // The string keys tie each row to its branch in the click handler below, so a key changed
        // here must be changed there too.
        menuList.add(new MenuAdapter.MenuItem2( "CMENU_CODE_RESTORE", R.string.label_restore,R.drawable.ic_undo));
        menuList.add(new MenuAdapter.MenuItem2( "CMENU_CODE_SEND", R.string.label_send,R.drawable.ic_share));
        menuList.add(new MenuAdapter.MenuItem2( "CMENU_CODE_RENAME", R.string.label_rename,R.drawable.ic_rename));
        menuList.add(new MenuAdapter.MenuItem2( "CMENU_CODE_DELETE", R.string.delete,R.drawable.ic_delete));
        adapter = new MenuAdapter(getApplicationContext(), menuList);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MenuAdapter.MenuItem2 item2 = (MenuAdapter.MenuItem2) adapter.getItem(which);
                if (item2.key.equals("CMENU_CODE_RESTORE")) {
                    showRestoreConfirm(activity, item.uri);
                } else
                    if (item2.key.equals("CMENU_CODE_SEND")) {
                        shareBackup(item.uri);
                    } else
                        if (item2.key.equals("CMENU_CODE_RENAME")) {
                            showRenameDialog(activity,item.uri);
                        } else
                            if (item2.key.equals("CMENU_CODE_DELETE")) {
                                deleteBackup(context, item.uri);
                                // Runs whether or not the delete succeeded, so the list always
                                // shows what is really left in the folder.
                                reloadBackupList();
                            }

            }
        });
        builder.show();
    }

    /**
     * apply selected folder: check it, load files and save settings
     */
    public void applyFolderSelection() {
        // Order matters: the writable check and the listing use the new folderUri before it is
        // saved for the current mode.
        updateWritableState();
        reloadBackupList();
        saveFolderPreferences();
    }

    /**
     * check permissions for selected folder
     */
    public void updateWritableState() {
        // Stays false for a null folder, so the backup button is hidden until a writable folder is
        // chosen.
        boolean isWritable = false;

        if (folderUri != null) {
            // Legacy folders are plain paths checked with File; SAF folders are tree URIs whose
            // write access comes from the provider through DocumentFile.
            if (legacyStorage) {
                File path = new File(folderUri.getPath());
                if (path.exists()) {
                    if (path.canWrite()) {
                        isWritable = true;
                    }
                }
            } else {
                DocumentFile e = DocumentFile.fromTreeUri(this, folderUri);
                if (e != null) {
                    isWritable = e.canWrite();
                }
            }
        }

        if (isWritable) {
            showView(R.id.button_backup);
        } else {
            hideView(R.id.button_backup);
        }
    }

    /**
     * run folder lookup
     */
    public void chooseBackupFolder() {
        if (legacyStorage) {
            openFileManager();
        } else {
            launchDocumentTreePicker();
        }
    }

    /**
     * run folder lookup via SAF
     */
    public void launchDocumentTreePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The initial location extra only exists from API 26; before that the picker opens at its
        // own default.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, folderUri);
            }
            catch (Exception ex){
            }
        }

        try {
            // Asks the system picker to show internal storage roots; the picker may ignore this
            // extra.
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        }
        catch (Exception ex){
        }

        // The result comes back through onRoutedResult as request 10007.
        startActivityForResultRouted(intent, 10007, this);
    }

    /**
     * run folder lookup by internal manager
     */
    public void openFileManager() {
        Intent pickIntent = new Intent(this, ActivityFileManager.class);
        pickIntent.putExtra("mode", ActivityFileManager.MODE_PANEL);
        // Passes the current folder as the starting point; this needs folderUri to be set, which
        // loadDefaultFolder does in legacy mode, and the picker returns its choice in the same
        // "uri" extra.
        pickIntent.putExtra("uri", folderUri.toString());
        try {
            startActivityForResultRouted(pickIntent, 10006, this);
        }
        catch (Exception ex) {
            AppCore.showToast(this, ex.getMessage());
        }
    }

    /**
     * delete backup file
     * @param context app context
     * @param backupFile file to delete
     */
    public void deleteBackup( Context context, Uri backupFile) {
        if (legacyStorage) {
            deleteLocalBackup(context, backupFile);
        } else {
            deleteDocumentBackup(context, backupFile);
        }
    }

    /**
     * delete backup file for SAF mode
     * @param context app context
     * @param backupFile file to delete
     */
    public void deleteDocumentBackup( Context context, Uri backupFile) {
        boolean result;
        // A missing file is skipped quietly, with no log entry and no list reload.
        DocumentFile file = DocumentFile.fromSingleUri(context,backupFile);
        if (file.exists())
        {
            result = file.delete();
            if (result) {
                // Backups made with external files enabled can have a companion entry named after
                // the backup with "_att" in place of the extension, and it is removed along with
                // the backup.
                if (AppCore.featureFlags.getBoolean("filesExternal")) {
                    File f = new File(backupFile.getPath());
                    String fApp = f.getName();
                    // Only a dot after the first character counts as an extension: "notes.vnbak"
                    // becomes "notes_att", while ".vnbak" keeps its full name and becomes
                    // ".vnbak_att".
                    int mark = fApp.lastIndexOf(".");
                    if (mark>0) {
                        fApp = fApp.substring(0,mark);
                    }
                    fApp = fApp+"_att";
                    // The companion is looked up by name in the selected tree folder, not next to
                    // the deleted document's own URI.
                    DocumentFile backupFile2 = DocumentFile.fromTreeUri(context,folderUri).findFile(fApp);
                    if (backupFile2 != null)
                    {
                        if (backupFile2.exists())
                        {
                            try {
                                backupFile2.delete();
                            }
                            catch (Exception ex){
                                AppCore.showToast(this, ex.getMessage());
                            }
                        }
                    }
                }
                reloadBackupList();
            } else {
                AppCore.appState.logError("file was not deleted!");
            }

        }
    }

    /**
     * delete backup file for old file mode
     * @param context app context
     * @param backupFile file to delete
     */
    public void deleteLocalBackup( Context context, Uri backupFile) {
        // The item URIs built by listLocalBackups are parsed from absolute paths, so getPath gives
        // the file path back.
        File path = new File(backupFile.getPath());
        if (path.exists()) {
            boolean result = path.delete();
            if (result) {
                reloadBackupList();
            } else {
                AppCore.appState.logError("file was not deleted!");
            }
        } else {
            AppCore.appState.logError("file not found! "+path.getAbsolutePath());
        }
    }

    /**
     * hide view in layout by id
     * @param id resource id
     */
    public void hideView(int id) {
        View vv = findViewById(id);
        vv.setVisibility(View.GONE);
    }

    /**
     * show view in layout by id
     * @param id resource id
     */
    public void showView(int id) {
        View vv = findViewById(id);
        vv.setVisibility(View.VISIBLE);

    }

    /**
     * start backup using worker
     */
    public void startBackupWorker() {
        // Replaces any earlier callback, so the list is refreshed when the worker reports back
        // about the latest backup.
        actionCallback = new ActionCallback() {
            @Override
            public void onAction(String action, String param) {
                reloadBackupList();
            }
        };

        // Legacy mode passes the folder URI as it is; SAF mode passes the document URI of the tree
        // root, which needs a tree URI that DocumentFile can resolve.
        Uri uri = legacyStorage ? folderUri : DocumentFile.fromTreeUri(current, folderUri).getUri();
        String path = uri.toString();
        String baseName = AppCore.getCurrentTimestamp();
        // A fixed name in sync mode means each backup takes the same file name, while export mode
        // gives every backup its own timestamp name.
        if (backupMode==1)
            baseName = "vipnotes";
        MyWorker.enqueueBackup(this,"com.LANDERA.vipnotes.action.BACKUP", path, baseName,0);
    }

    /**
     * start restore from selected file
     * @param uri Uri from selected backup file
     */
    public void startRestore(Uri uri) {
        // An empty string means the file passed validation; any other text is the error shown to
        // the user, and no restore job is queued.
        String result = AppCore.appState.validateImport(this,uri);
        if ("".equals(result)) {
            // The backup file travels as the base-name argument, with an empty folder path.
            MyWorker.enqueueBackup(this,"com.LANDERA.vipnotes.action.RESTORE", "", uri.toString(),0);
            // The main screen (request 128) offers a restart when this screen ends with OK.
            setResult(Activity.RESULT_OK);
        }
        else {
            AppCore.showToast(this, result);
        }
    }

    /**
     * load default folder for backups depending on save mode
     */
    public void loadDefaultFolder() {
        // The legacy default of external storage only survives when nothing is saved for this
        // mode; a saved URI replaces it inside loadSavedFolder.
        folderUri = null;
        if (legacyStorage) {
            //noinspection deprecation
            folderUri = Uri.fromFile(Environment.getExternalStorageDirectory());
        }
        folderUri = loadSavedFolder();
        // loadDefaultFolder may also switch legacyStorage through the saved mode flag, so the
        // writable check runs after loading.
        updateWritableState();
    }

    /**
     * process SAF provider response
     * @param data Intent with saved folder path
     */
    public void onFolderPicked(Intent data) {
        if (data != null) {
            folderUri = data.getData();
            if (folderUri != null) {
                // Taking the persistable grant keeps read and write access to the tree after a
                // restart, which the saved "LastBackupUri" or "LastBackupSyncUri" depends on.
                getContentResolver().takePersistableUriPermission(folderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);            }
            applyFolderSelection();
        } else {
            AppCore.showToast(this,"no data!");
        }

    }

    /**
     * process internal FM result
     * @param data Intent with saved folder uri
     */
    public void onFileManagerPicked(Intent data) {
        // The in-app manager sends its chosen folder back as a string in the "uri" extra, which is
        // parsed into a URI here.
        String fullPath = data.getStringExtra("uri");
        folderUri = Uri.parse(fullPath);
        applyFolderSelection();
    }

    /**
     * load saved path for backup
     * @return Url saved in preferences
     */
    public Uri loadSavedFolder() {
        SharedPreferences  preferences = PrefsProvider.get(this);
        if (preferences != null) {
            // Each mode keeps its own folder: mode 1 reads "LastBackupSyncUri" and every other
            // mode reads "LastBackupUri"; an empty value leaves folderUri as it was, which may be
            // null.
            String uriStored = preferences.getString(backupMode==1?"LastBackupSyncUri":"LastBackupUri", "");
            if (!uriStored.equals("")) {
                folderUri = Uri.parse(uriStored);
            }
            // The flag is stored as the text "true" or "false" by saveFolderPreferences and parsed
            // back with Boolean.valueOf.
            uriStored = preferences.getString("LastBackupOldMode", "");
            if (!uriStored.equals("")) {
                legacyStorage = Boolean.valueOf(uriStored);
            }
        }
        return  folderUri;
    }

    /**
     * reload backup list in GUI
     */
    public void reloadBackupList() {
        // Posting to the main looper lets worker callbacks and dialog handlers call this from any
        // thread, while the adapter is still changed on the UI thread.
        Handler mHandler = new Handler(getBaseContext().getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (legacyStorage) {
                        listLocalBackups();
                    } else {
                        listDocumentBackups();
                    }
                }
                catch (Exception e){
                    // Any failure while listing, such as a folder that cannot be read, is only
                    // logged, and the list keeps its old entries.
                    AppCore.appState.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * closes the screen when request 112 ends with code 1 or -1
     * @param position - request
     * @param code - event code
     */
    @Override
    public void onDialogResult(int position, int code) {
        // Request 112 closes the screen for code 1 or for the positive button code; every other
        // request and code is ignored.
        if (code == 1) {
            if (position==112)
                finish();

        }
        else {
            if (code == DialogInterface.BUTTON_POSITIVE) {
                if (position==112)
                    finish();
            }
        }

    }

    /**
     * list backup files for SAF
     * */
    public void listDocumentBackups() {
        pathText = findViewById(R.id.path_text);
        // The path label is cleared first, so it stays empty when the folder is missing.
        pathText.setText("");
        // These early returns leave backupFiles untouched, so earlier entries stay on screen when
        // no folder is set.
        if (folderUri == null) {
            return;
        }
        if ("".equals(folderUri.getPath()))
            return;
        backupFiles.clear();

        // Builds the document URI of the tree root so its document id, such as a volume and
        // relative path, can be shown as the folder text.
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(folderUri,
                    DocumentsContract.getTreeDocumentId(folderUri));
        if (docUri!=null) {
            String path = DocumentsContract.getTreeDocumentId(docUri);
            pathText.setText(path);
        }
        DocumentFile dir = DocumentFile.fromTreeUri(this, folderUri);
        if (dir != null) {
            if (dir.listFiles() != null) {
                for (DocumentFile f : dir.listFiles()) {
                    if (!f.isDirectory()) {
                        String ext = f.getName();
                        if (ext != null) {
                            // The SAF listing accepts ".vnbak" and ".db" files, while the legacy
                            // listing accepts only ".vnbak".
                            if (ext.endsWith(".vnbak") || ext.endsWith(".db")) {
                                NoteListAdapter.NoteItem item = new NoteListAdapter.NoteItem(f.getName().toString(), false);
                                item.size = f.length();
                                // Each item keeps the document URI, which delete, rename and share
                                // use directly.
                                item.uri = f.getUri();
                                item.path = f.getUri().getPath();
                                backupFiles.add(item);
                            }
                        }
                    }

                }



            } else {
                AppCore.appState.logError("listfiles not found!");
            }
        } else {
                AppCore.appState.logError("path not found!");
        }
        // Sorting runs before the notify so the view redraws once, already in order.
        backupAdapter.sortItems();
        backupAdapter.notifyDataSetChanged();
    }


    /**
     * list backup files for old file system
     * */
    public void listLocalBackups() {
        pathText = findViewById(R.id.path_text);
        pathText.setText(folderUri.getPath());

        if( "".equals(folderUri.getPath()))
            return;

        backupFiles.clear();
        File dir = new File(folderUri.getPath());
        // listFiles returns null for a path that is not a readable directory; the exception that
        // follows is caught and logged by reloadBackupList.
        for (File f : dir.listFiles()) {
            if( !f.isDirectory()) {
                String ext = f.getName();
                if (ext != null) {
                    if (ext.endsWith(".vnbak")) {
                        NoteListAdapter.NoteItem item = new NoteListAdapter.NoteItem(f.getName().toString(), false);
                        item.size = f.length();
                        // The URI is parsed from the bare absolute path, with no file scheme,
                        // which is what deleteLocalBackup and renameLocalFile expect.
                        item.uri = Uri.parse(f.getAbsolutePath());
                        backupFiles.add(item);
                    }
                }

            }
        }
        backupAdapter.sortItems();
        backupAdapter.notifyDataSetChanged();
    }

    /** show rename dialog
     * @param context application context
     * @param uri file Url */
    public void showRenameDialog(final Context context, final Uri uri)
    {
        try {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeManager.getThemeStyle());
            builder.setTitle(AppCore.appState.getString(R.string.label_rename));

            final EditText input = new EditText(context);
            input.requestFocus();
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                    | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            // Pre-filled with the current display name, extension included, so the user edits the
            // full file name.
            input.setText(UriUtils.getDisplayName(context, uri));
            builder.setView(input);

            builder.setPositiveButton(AppCore.appState.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();

                    // The mode is checked when OK is pressed, so the rename uses the mode that is
                    // current at that moment.
                    if (legacyStorage) {
                        renameLocalFile(context, uri, value);
                    } else {
                        renameDocument(context, uri, value);
                    }

                }
            });

            builder.setNegativeButton(AppCore.appState.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                    AppCore.hideKeyboard();
                }
            });

            builder.show();
            // The keyboard is requested after show so the dialog's input field is attached when
            // focus moves to it.
            AppCore.showKeyboard(input);
        }
        catch (Exception ex)
        {
            AppCore.showToast(context, ex.getMessage());
        }
    }

    /**
     * rename file in SAF
     * @param context program context
     * @param uri file Url
     */
    public void renameDocument(Context context, Uri uri, String value) {
        Uri r = null;
        try {
            // renameDocument returns the new document URI; a missing file leaves r null, and that
            // case is logged below like any other failed rename.
            r = DocumentsContract.renameDocument(context.getContentResolver(),uri, value);
        }
        catch (FileNotFoundException e)
        {
        }
        if (r != null) {
            reloadBackupList();
        } else {
            AppCore.appState.logError("file was not renamed!");
        }
    }

    /**
     * rename file in old fs
     * @param context program context
     * @param uri file Url
     */
    public void renameLocalFile(Context context, Uri uri, String value) {
        // For legacy items the URI text is the bare absolute path, so toString gives a usable file
        // path.
        File file = new File(uri.toString());
        if (file.exists()) {
            File dir = file.getParentFile();
            // The typed name is used as it is in the same folder, so a name without ".vnbak" drops
            // the file from the legacy list after reloading.
            boolean  result = file.renameTo(new File(dir,value));
            if (result) {
                reloadBackupList();
            } else {
                AppCore.appState.logError("file was not renamed!");
            }
        } else {
            AppCore.appState.logError("file not found! "+file.getAbsolutePath());
        }

    }

    /**
     * share selected backup file
     * @param uri ot file
     */
    public void shareBackup(Uri uri) {
        if (uri!=null) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The generic binary MIME type lets any receiving app accept the file; the chooser
                // title comes from a string resource.
                sendIntent.setType("application/octet-stream");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sendIntent, AppCore.getString(2131887356)));
            }
            catch (Exception ex) {
                AppCore.showToast(this, ex.getMessage());
            }
        }
    }

    /**
     * handle button Backup
     * @param view - button that calls handler
     */
    public void onClickButtonBackup(View view){
        double multiplier = 1.01;
        ProgressHelper.open(this);
        ProgressHelper.setCancelable(false);
        // Checks for the database size plus 1 percent, rounded: a 10,000,000 byte database needs
        // 10,100,000 bytes free.
        long sizeToPass = Math.round(AppState.getDbSize(this) * multiplier);
        long freeSize = 0;
        // The pair's first value says whether enough space is free, and its second value is the
        // free space in bytes, read only when the check fails.
        Pair result = AppCore.appState.checkUriSpace(this, folderUri, sizeToPass);
        if ((boolean)result.first) {
            // On success the progress dialog stays open while the worker runs.
            startBackupWorker();
        }
        else {
            freeSize = (long)result.second;
            // The message template has two markers: "$1" becomes the required size and "$2" the
            // free size.
            String errorMessage = String.valueOf(getString(R.string.free).replace("$1",AppCore.formatFileSize(sizeToPass)));
            errorMessage = String.valueOf(errorMessage.replace("$2",AppCore.formatFileSize(freeSize)));

            ProgressHelper.setMessage(errorMessage);

            // Stopping the progress indicator and adding a close button turns the dialog into an
            // error notice that the user dismisses.
            ProgressHelper.stopProgress();

            ProgressHelper.setButton(2131296491, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProgressHelper.close();
                }
            });
        }
    }

    /**
     * handle button Path
     * @param view - button that calls handler
     */
    public void onClickButtonPath(View view){
        chooseBackupFolder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        setupTopToolbar(2131493119);
        CheckBox askBackup = findViewById(R.id.ask_after_checkBox);
        if (askBackup!=null) {
            // The checkbox stores its own feature flag straight to the database on every click;
            // nothing else on this screen reads it.
            askBackup.setChecked(AppCore.featureFlags.getBoolean("BackupSendAfter"));
            askBackup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cb = (CheckBox) view;
                    AppCore.featureFlags.setBoolean("BackupSendAfter", cb.isChecked());
                    AppCore.featureFlags.saveToDatabase();
                }
            });
        }

        // The saved mode picks the starting tab before the listener is attached, so this first
        // selection does not reload anything.
        backupMode = PrefsProvider.get(current).getInt("LocalBackupMode", 0);

        final TabLayout tabLayout = findViewById(R.id.tablayout);

        if (backupMode == 0) {
            tabLayout.selectTab(tabLayout.getTabAt(0));
        } else{
            tabLayout.selectTab(tabLayout.getTabAt(1));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs saves the new mode, then loads that mode's saved folder, relists
                // it and updates the label.
                backupMode = tab.getPosition();
                SharedPreferences.Editor editor = PrefsProvider.get(current).edit();
                editor.putInt("LocalBackupMode", backupMode);
                editor.apply();
                loadDefaultFolder();
                try {
                    reloadBackupList();
                }
                catch (Exception ex) {
                }

                updateModeLabel();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        // With external files disabled only the first tab remains, and a saved mode 1 is reset to
        // 0 and stored, so later visits open in export mode.
        if (!externalFilesEnabled ) {
            tabLayout.removeTabAt(1);
            if (backupMode == 1) {
                backupMode = 0;
                tabLayout.selectTab(tabLayout.getTabAt(0));
                SharedPreferences.Editor editor = PrefsProvider.get(current).edit();
                editor.putInt("LocalBackupMode", backupMode);
                editor.apply();
            }
        }

        updateModeLabel();
        backupListView = findViewById(R.id.backup_list);

        backupListView.setAdapter(backupAdapter);

        backupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final NoteListAdapter.NoteItem item =  (NoteListAdapter.NoteItem)backupListView.getItemAtPosition(position);
                showItemMenu(item);
            }
        });
        // Runs after the adapter is attached, so the first listing fills a list that is already on
        // screen.
        loadDefaultFolder();
        try {
            reloadBackupList();
        }
        catch (Exception ex) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.base_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and Escape are handled on key release and reported as not consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE)) {
            handleBack(true);
            return false;
        }
        return super.onKeyUp(keyCode,event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBack(true);
        }
        if (item.getItemId() == R.id.base_menu_exit) {
            finish();
        }
        // Every menu selection is reported as handled, including items not matched above.
        return true;
    }

    /**
     * Shows the generic path label unless external files are enabled, in which case mode 0 shows
     * the export label and mode 1 the sync label.
     */
    void updateModeLabel() {
        TextView myLabel = findViewById(R.id.backup_folder_label);
        myLabel.setText(R.string.backup_path);
        if (externalFilesEnabled) {
            if (backupMode == 0) {
                myLabel.setText(R.string.backup_export);
            }
            if (backupMode == 1) {
                myLabel.setText(R.string.backup_synk);
            }
        }
    }
    /**
     * save folder for the current mode
     * */
    public void saveFolderPreferences() {
        // Expects folderUri to be set; the folder is stored under this mode's key so each tab
        // remembers its own location.
        SharedPreferences  preferences = PrefsProvider.get(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String folder;
                String key;
                if (backupMode == 1) {
                    folder = folderUri.toString();
                    key = "LastBackupSyncUri";
                }
                else
                {
                    folder = folderUri.toString();
                    key = "LastBackupUri";
                }
                editor.putString(key, folder);
                // The storage mode is saved with the folder so loadSavedFolder restores the same
                // access path that the saved URI was made for.
                editor.putString("LastBackupOldMode", String.valueOf(legacyStorage));
                editor.apply();
            }
        }
    }

}
