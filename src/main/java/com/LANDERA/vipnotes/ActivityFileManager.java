/*
 * Shows the local file system as a tappable list in an Android activity, and lets the user open,
 * send or delete a file, make folders and, in pick mode, hand a file or folder back to the caller.
 * The shared state is currentDir: the buttons, menu items and up or back steps mostly set it and
 * then call browse. For a folder, browse lists it through listDirectory and populateList into
 * entries, the list that backs the adapter; for a file, it opens an action dialog. onCreate must
 * run first, because it sets currentDir and wires the click listener that reads entries by
 * position.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import helpers.ErrorReporter;
import helpers.UriUtils;

public class ActivityFileManager extends BaseActivity implements ErrorReporter.PermissionListener {
    /**
     * The mode values come from the "mode" intent extra in onCreate; panel mode dims plain files
     * so only folders can be entered, and pick-file mode returns a tapped file instead of opening
     * its action dialog.
     */
    public static int MODE_DEFAULT = 0;
    public static int MODE_PANEL = 1;
    public static int MODE_PICK_FILE = 2;

    int mode = MODE_DEFAULT;
    /**
     * When false, browse shows storage roots instead of listing, and list clicks use each item's
     * DocumentFile instead of its File.
     */
    boolean useLocalFiles = true;
    /**
     * Shared with the adapter by reference, so it is cleared and refilled in place and then
     * followed by notifyDataSetChanged rather than replaced.
     */
    ArrayList<FileListAdapter.FileItem> entries = new ArrayList<>();
    FileListAdapter adapter = new FileListAdapter(this, entries);

    /**
     * Stays null until onCreate assigns it, and most methods below dereference it.
     */
    private File currentDir = null;

    /**
     * The order matters: indexes 0, 1 and 2 are the "which" values that showFileActions maps to
     * open, send and delete.
     */
    final String[] fileActions = {"Open",  "Send", "Delete"};

    private void browse(File path) {
        if (useLocalFiles) {
            listDirectory(path);
        } else {
            showPathNotFound(path);
        }
    }

    /**
     * Keeps the requested path as currentDir even though the list then shows storage roots, so
     * back and up still work from that path.
     */
    private void showPathNotFound(File path) {
        currentDir = path;
        loadRootEntries();
        AppCore.appState.logError("path not found!");
        TextView currentPath = (TextView) findViewById(R.id.currentPath);
        currentPath.setText("");
    }

    private void listDirectory(File path) {
        // A file does not change currentDir, so after a delete, browse(currentDir) relists the
        // folder that held it.
        if (path.isFile()) {
            showFileActions(path);
            return;
        }
        currentDir = path;

        // listFiles returns null for an unreadable path or one that does not exist; populateList
        // then shows only the ".." entry.
        File[] files = path.listFiles();
        populateList(files);

        String currentPath = path.getPath();
        TextView currentPathView = (TextView) findViewById(R.id.currentPath);
        currentPathView.setText(currentPath);

    }

    /**
     * Each storage path becomes a directory item labelled with its full path string.
     */
    private void loadRootEntries() {
        entries.clear();
        ArrayList<String> paths = UriUtils.getStoragePaths(this);
        for (int i = 0; i < paths.size(); i++) {
            FileListAdapter.FileItem item = new FileListAdapter.FileItem(paths.get(i), true);
            entries.add(item);
        }
        adapter.sortItems();
        adapter.notifyDataSetChanged();
    }

    private void confirmDelete(final File f) {
        DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The delete result is ignored; relisting shows whatever state the folder is in
                // afterwards.
                f.delete();
                browse(currentDir);
            }
        };
        MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        d.setTitle(R.string.are_you_sure);
        d.setPositiveButton(R.string.Yes, pl);
        d.setNegativeButton(R.string.No,  null);
        d.setCancelable(true);
        d.show();
    }

    private void openFile(File f) {
        Uri uri = FileStore.getContentUri(f);
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.putExtra(Intent.EXTRA_STREAM, uri);
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The MIME type comes from the content resolver for the FileStore URI, and null or empty
        // falls back to "application/octet-stream".
        String fileExt = getContentResolver().getType(uri);
        if(fileExt != null && !fileExt.equals(""))
            openIntent.setDataAndType(uri, fileExt);
        else
            openIntent.setDataAndType(uri, "application/octet-stream");
        // Package archives get extra flags; the comparison is against the resolver's type, so the
        // fallback type never matches here.
        if("application/vnd.android.package-archive".equals(fileExt)){
            openIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivity(openIntent);
    }

    private void shareFile(File f) {
        Uri uri = FileStore.getContentUri(f);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/octet-stream");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(shareIntent);
    }

    /**
     * Rebuilds entries from the given array; it relies on currentDir already pointing at the
     * listed folder.
     */
    private void populateList(File[] files){
        entries.clear();
        String name = "";
        String path = "";
        name = currentDir.getName();
        path = currentDir.getPath();
        // Every directory except the root gets a ".." entry to go up
        if (!name.equals("")) {
            FileListAdapter.FileItem up = new FileListAdapter.FileItem("..", true);
            up.size = 0;
            // With no file attached, the click handler recognises this entry only by its ".."
            // label.
            up.file = null;
            entries.add(up);
        }
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    FileListAdapter.FileItem item = new FileListAdapter.FileItem(file.getName(), file.isDirectory());
                    item.size = file.length();
                    item.time = file.lastModified();
                    item.file  = file;
                    item.extra = FileStore.getMimeType(file.getName());
                    // Dimmed files stay visible, but onItemClick ignores taps on dimmed entries
                    // that are not directories.
                    if (mode == MODE_PANEL && !file.isDirectory()) {
                        item.dimmed = true;
                    }
                    entries.add(item);
                }
            }
        }
        adapter.sortItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The storage permission flag is read after AppCore handles the result; without it the
        // activity closes instead of listing.
        AppCore.handlePermissionResult(requestCode, permissions, grantResults, this);
        if(AppCore.hasStoragePermission){
            browse(currentDir);
        } else {
            finish();
        }
    }

    private void goToRoot() {
        currentDir = new File("/");
        browse(currentDir);
    }

    private void showFileActions(final File f) {
        DialogInterface.OnClickListener onFileAction = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openFile(f);
                }
                if (which == 1) {
                    shareFile(f);
                }
                if (which == 2) {
                    confirmDelete(f);
                }
            }
        };
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        b.setItems(fileActions, onFileAction);
        b.show();
    }

    /**
     * getParent is null only at the file system root, where goToRoot simply relists "/".
     */
    private void goUp() {
        if (currentDir.getParent() != null) {
            File parentDir = currentDir.getParentFile();
            browse(parentDir);
        } else {
            goToRoot();
        }
    }

    @Override
    public void handleBack(Boolean homeClose) {
        String name = "";
        name = currentDir.getName();
        if (!name.equals("")) {
            goUp();
        } else {
            finish();
        }
    }

    public boolean canWriteCurrentDir() {
        File path = new File(currentDir.getPath());
        boolean result = path.isDirectory();
        boolean writeable = path.canWrite();
        return result && writeable;
    }

    /**
     * The name is appended to the absolute path; an empty name gives a trailing separator that
     * File drops, so it resolves to the current folder itself.
     */
    public void createFolder(String name) {
        File path = new File(currentDir.getPath());
        boolean result1 = path.isDirectory();
        boolean canWrite = path.canWrite();
        if (result1 && canWrite) {
            String p = currentDir.getAbsolutePath() + "/" + name;
            File newDir = new File(p);
            // The mkdir result is not checked, so the view moves into the new path even if
            // creation failed, and it then lists with only "..".
            newDir.mkdir();
            currentDir = newDir;
            browse(currentDir);
        }
    }

    public void promptNewFolder() {
        // Writability is checked before the dialog is built, so a read-only folder only gets a
        // toast.
        if (canWriteCurrentDir()) {
            MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
            alertBuilder.setMessage(R.string.enter_name);

            final EditText input = new EditText(this);
            input.requestFocus();

            alertBuilder.setView(input);

            alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    createFolder(value);
                    dialog.dismiss();
                    AppCore.hideKeyboard();
                }
            });

            alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppCore.hideKeyboard();
                }
            });

            alertBuilder.show();
            AppCore.showKeyboard(input);
        } else {
            AppCore.showToast(this, AppCore.getString(R.string.unable_to_create_new_folder));
        }
    }

    @Override
    public void onDialogResult(int callerID, int buttonID) {
        // Caller 112 closes the activity when its dialog returns button 1 or RESULT_OK (-1); every
        // other caller and button is ignored.
        if (buttonID == 1) {
            if (callerID == 112) {
                finish();
            }
        } else if (buttonID == Activity.RESULT_OK) {
            if (callerID == 112) {
                finish();
            }
        }
    }

    public void goToFirstStorage(MenuItem item) {
        ArrayList<String> paths = UriUtils.getStoragePaths(this);

        // With no storage paths reported, the current view is left unchanged.
        if (paths.size() > 0) {
            currentDir = new File(paths.get(0));
            browse(currentDir);
        }
    }

    public void goToExternalStorage(MenuItem item) {
        // An empty type name yields the top-level external storage directory.
        currentDir = Environment.getExternalStoragePublicDirectory("");
        browse(currentDir);
    }

    public void returnSelection(Uri uri) {
        String mime = FileStore.getMimeType(uri);

        String filetype = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (mime == null || "".equals(mime)) {
            filetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filetype);
        } else {
            filetype = mime;
        }

        Intent data = new Intent();
        data.putExtra("filetype", filetype);
        setResult(Activity.RESULT_OK, data);

        // The URI is turned back into a path so that files and folders can be told apart for the
        // result extras.
        String path = UriUtils.getPath(this, uri);
        File file = new File(path);
        String lastPath = "";
        if (file.isFile()) {
            // Only a picked file records its parent folder; a folder stores an empty string under
            // "FileManagerLastPath".
            lastPath = file.getParent();
        } else {
            lastPath = "";
        }
        AppState.putString(this, "FileManagerLastPath", lastPath);
        if (file.isFile()) {
            // A file is returned as its URI string, a folder as its plain path.
            data.putExtra("uri", uri.toString());
        } else {
            data.putExtra("uri", path);
        }
        finish();
    }

    public void onClickButtonAddFolder(View view) {
        promptNewFolder();
    }

    @Override
    public void onClickButtonBack(View view) {
        // Zero is RESULT_CANCELED, so the caller gets no selection.
        setResult(0);
        finish();
    }

    public void onClickButtonMnt(View view) {
        currentDir = new File(File.separator + "mnt" + File.separator);
        browse(currentDir);
    }

    public void onClickButtonRoot(View view) {
        currentDir = new File(File.separator);
        browse(currentDir);
    }

    public void onClickButtonSdCard(View view) {
        currentDir = new File(File.separator +"sdcard" + File.separator);
        browse(currentDir);
    }

    public void onClickButtonStorage(View view) {
        currentDir = new File(File.separator +  "storage" + File.separator);
        browse(currentDir);
    }

    public void onClickButtonSubmit(View view) {
        // Submits the folder being viewed as the selection; returnSelection already calls finish
        // before control returns here.
        Uri fileUri = Uri.fromFile(currentDir);
        returnSelection(fileUri);
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afilemanager);
        setupTopToolbar(0);

        Intent intent = getIntent();
        // A missing extra falls back to the default mode.
        mode = intent.getIntExtra("mode", MODE_DEFAULT);
        if (mode == MODE_PANEL) {
            MyPanel panel = (MyPanel) findViewById(R.id.my_panel);
            if (panel != null) {
                panel.setVisibility(View.VISIBLE);
            }
        }
        String uriString = intent.getStringExtra("uri");
        // With no "uri" extra, browsing starts at the external storage root; a URI that points at
        // a file starts in its parent folder.
        if (uriString == null || "".equals(uriString) ) {
            File file = Environment.getExternalStoragePublicDirectory("");
            currentDir = file.getAbsoluteFile();
        } else {
            Uri uri = Uri.parse(uriString);
            currentDir = new File(uri.getPath());
            if (currentDir.isFile()) {
                currentDir = currentDir.getParentFile();
            }
        }


        ListView fileEntries = (ListView) findViewById(R.id.fileList);
        fileEntries.setAdapter(adapter);
        fileEntries.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView parent, View v, int position, long id) {
                FileListAdapter.FileItem item = entries.get(position);
                String name = item.label;
                if (name.equals("..")) {
                    goUp();
                } else {
                    if (useLocalFiles) {
                        File file = item.file;
                        // A tap on a null file, or on a dimmed entry that is not a directory, does
                        // nothing.
                        if (file != null && (!item.dimmed || file.isDirectory()) ) {
                            if (mode == MODE_PICK_FILE && !file.isDirectory()) {
                                returnSelection(Uri.fromFile(item.file));
                            } else {
                                browse(file);
                            }
                        }
                    } else {
                        DocumentFile entry = item.cloudEntry;
                        if (entry != null && (!item.dimmed || entry.isDirectory()) ) {
                            if (mode == MODE_PICK_FILE && !entry.isDirectory()) {
                                returnSelection(entry.getUri());
                            } else {
                                // Directory entries of this kind are not listed; the URI string is
                                // passed as a path and the storage roots are shown.
                                showPathNotFound(new File(entry.getUri().toString()));
                            }
                        }
                    }
                }
            }
        });

        // The first listing runs only after the adapter and listener are attached, so taps index
        // into the filled entries.
        browse(currentDir);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_manager, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBack(true);
        } else if (item.getItemId() == R.id.cancel) {
            finish();
        } else if (item.getItemId() == R.id.first_storage) {
            goToFirstStorage(item);
        } else if (item.getItemId() == R.id.external_storage) {
            goToExternalStorage(item);
        }
        // Every menu item, handled or not, is reported as consumed.
        return true;
    }
}
