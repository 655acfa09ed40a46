package com.LANDERA.vipnotes;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import androidx.documentfile.provider.DocumentFile;

/**
 * Imports a picked folder tree as notes. It holds the extension and recursive settings chosen in
 * showImportDialog.
 */
class FileImporter {
    String extension = ".txt";
    boolean recursive = false;

    public interface ImportCallback {
        void onImportFinished();
    }
    private ImportCallback callback;

    /**
     * fileIds and fileNames are parallel comma-separated lists, paired by index in saveFileIds.
     * Nothing is added when the note is null or the import returns id 0. Always returns false.
     */
    public boolean appendFileMatch(BaseActivity paramEditActivity, DocumentFile paramListFilesEntry, NoteData paramNoteData) {
        if (paramNoteData != null) {
            Uri _uri = paramListFilesEntry.getUri();
            String _mimeType = FileStore.getMimeType(_uri);
            long _fileId = FileStore.importFile(0L, _mimeType, _uri, Boolean.FALSE, false);
            if (_fileId != 0L) {
                paramNoteData.fileIds = paramNoteData.fileIds +
                        (!paramNoteData.fileIds.equals("") ? "," : "") + String.valueOf(_fileId);
                paramNoteData.fileNames = paramNoteData.fileNames +
                        (!paramNoteData.fileNames.equals("") ? "," : "") +
                        paramListFilesEntry.getName();
            }
        }
        return false;
    }

    public String saveFileIds(BaseActivity paramEditActivity, NoteData paramNoteData) {
        String _res = "";
        if (paramNoteData != null && (!"".equals(paramNoteData.fileIds))) {
            String[] _fileIds = paramNoteData.fileIds.split(",");
            String[] _fileNames = paramNoteData.fileNames.split(",");
            // Builds the attachment field. For example, ids "5,7" with names "a.png,b.jpg" give
            // 10, 5, a.png, 7, b.jpg, each followed by delimSubItemField.
            String _new = String.valueOf(10) + paramNoteData.delimSubItemField;
            for(int i=0; i<_fileIds.length; i++) {
                _new = _new +_fileIds[i] + paramNoteData.delimSubItemField +_fileNames[i] + paramNoteData.delimSubItemField;
            }
            String _old = paramNoteData.delimSubItem + paramNoteData.delimItem;
            // Every occurrence of delimSubItem followed by delimItem receives the attachment
            // field.
            String _tmp = paramNoteData.data.replace(_old, paramNoteData.delimSubItem + _new + paramNoteData.delimItem);
            if (!_tmp.equals("")) {
                paramNoteData.data = _tmp;
                paramNoteData.saveToDatabase(paramEditActivity);
                SQLiteDatabase db = AppCore.appState.openDatabase();
                // Links the imported files to the saved note. SQL errors are ignored.
                String _sql = "update MyFiles set " + "id_note" +
                        "=" + String.valueOf(paramNoteData.noteId) +
                        " where id" + " in (" + paramNoteData.fileIds + ")";
                try {
                    db.execSQL(_sql);
                } catch (SQLiteException exception) {
                }
            }
            _res = _tmp;
        }
        // Empty when there is no note or no attachments; otherwise the rewritten data.
        return _res;
    }

    /**
     * Returns null for a null entry or an empty name. Otherwise saves an unencrypted note of type
     * 8 whose data embeds the file name and text.
     */
    public NoteData createNoteFromFile(BaseActivity paramEditActivity, DocumentFile paramListFilesEntry, int paramInt)
    {
        NoteData localNoteData = null;
        if (paramListFilesEntry != null) {
            String filename = paramListFilesEntry.getName();
            if (!filename.equals("")) {
                localNoteData = new NoteData(paramEditActivity, 0);
                localNoteData.title = filename;
                localNoteData.noteType = 8;
                localNoteData.zoomLevel = 0;
                localNoteData.parentId = paramInt;
                String text = readUriText(paramEditActivity, paramListFilesEntry.getUri());
                localNoteData.data = String.valueOf(0) +
                        localNoteData.delimItem +
                        filename +
                        localNoteData.delimSubItemFieldPart +
                        localNoteData.delimItem +
                        String.valueOf(1) + localNoteData.delimSubItemField +
                        text + localNoteData.delimSubItemFieldPart +
                        localNoteData.delimSubItemField +
                        localNoteData.delimSubItem +
                        localNoteData.delimItem + "true" +
                        localNoteData.delimItem;
                localNoteData.saveToDatabase(paramEditActivity);
            }
        }
        return localNoteData;
    }

    /**
     * On any failure, the exception message is returned and becomes the note text.
     */
    public String readUriText(BaseActivity paramEditActivity, Uri paramUri) {
        String _res = "";
        try {
            InputStream inputStream = paramEditActivity.getContentResolver().openInputStream(paramUri);
            ByteArrayOutputStream _out = new ByteArrayOutputStream();
            byte[] inputBuffer = new byte[8192];
            int _len;
            while ((_len = inputStream.read(inputBuffer)) > 0) {
                _out.write(inputBuffer, 0, _len);
            }
            _res = _out.toString();
            inputStream.close();
        } catch (Exception e) {
            _res = e.getMessage();
        }
        return _res;
    }

    /**
     * Runs the import on a worker thread. The callback fires before the progress dialog is
     * dismissed.
     */
    public void importInBackground(final BaseActivity paramEditActivity, Intent paramIntent, int paramInt)
    {
        final int parentId = paramInt;
        final Intent intent = paramIntent;
        ui.ProgressHelper.open(paramEditActivity);
        Thread _thread = new Thread(new Runnable() {
            public void run() {
                Uri _uri = intent.getData();
                ContentResolver localContentResolver = paramEditActivity.getContentResolver();
                importFolder(paramEditActivity, parentId, _uri, localContentResolver);
                if (callback != null) {
                    callback.onImportFinished();
                }
                ui.ProgressHelper.setMessage(paramEditActivity.getString( R.string.note_exported));
                ui.ProgressHelper.enableClose();
                ui.ProgressHelper.stopProgress();
            }
        });
        _thread.start();
    }

    public void pickFolder(BaseActivity paramEditActivity)
    {
        final Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        // The result comes back through the activity's onRoutedResult with request code 132.
        paramEditActivity.startActivityForResultRouted(intent, 132, paramEditActivity);
    }

    public void importFolder(BaseActivity paramEditActivity, int paramInt, Uri paramUri, ContentResolver paramContentResolver)
    {
        if ((paramUri == null) || ("".equals(paramUri.getPath()))) {
        } else {
            DocumentFile _listFilesEntry = DocumentFile.fromTreeUri(paramEditActivity, paramUri);
            if (_listFilesEntry != null) {
                String _parentName = _listFilesEntry.getName();
                if (_listFilesEntry.listFiles() == null) {
                    AppCore.appState.logError("listfiles not found!");
                } else {
                    // Children are sorted by ascending size, so the fallback match below picks the
                    // smallest file with the extension.
                    ArrayList _fileList = sortBySize(toList(_listFilesEntry.listFiles()));
                    // The folder's main file is the first whose name ends with the folder name
                    // plus the extension, or failing that any file with the extension. It becomes
                    // the parent note for attachments.
                    DocumentFile _mainFile = findFileBySuffix(_fileList, _parentName + extension);
                    if (_mainFile == null) {
                        _mainFile = findFileBySuffix(_fileList, extension);
                    }
                    NoteData _parentNote = null;
                    if (_mainFile != null) {
                        _parentNote = createNoteFromFile(paramEditActivity, _mainFile, paramInt);
                    }
                    int _n = paramInt;
                    int i = 0;
                    Object[] arrayOfObject = _fileList.toArray();
                    for (int j = arrayOfObject.length; i < j; i++) {
                        Object cloudFileEntry = arrayOfObject[i];
                        DocumentFile localListFilesEntry2 = (DocumentFile) cloudFileEntry;
                        _parentName = localListFilesEntry2.getName();
                        if (localListFilesEntry2.isDirectory()) {
                            // A folder note is created when the subfolder contains folders or
                            // recursion is off. Otherwise its contents are imported flat under the
                            // current parent.
                            if ((hasDirectory(localListFilesEntry2.listFiles()) || !recursive)) {
                                NoteData localNoteData2 = new NoteData(paramEditActivity, 0);
                                localNoteData2.title = _parentName;
                                localNoteData2.noteType = -1;
                                localNoteData2.data = "";
                                localNoteData2.zoomLevel = 0;
                                localNoteData2.parentId = _n;
                                localNoteData2.saveToDatabase(paramEditActivity);
                                importFolder(paramEditActivity, localNoteData2.noteId, localListFilesEntry2.getUri(), paramContentResolver);
                            } else {
                                importFolder(paramEditActivity, paramInt, localListFilesEntry2.getUri(), paramContentResolver);
                            }
                        } else {
                            if (_parentName != null) {
                                if ((_mainFile == null) || (!_parentName.equals(_mainFile.getName()))) {
                                    // With recursion off, files with the extension become their
                                    // own notes. All other files are attached to the main note, or
                                    // dropped if there is none.
                                    if ((localListFilesEntry2.getName().toLowerCase().endsWith(extension.toLowerCase())) && (!recursive)) {
                                        createNoteFromFile(paramEditActivity, localListFilesEntry2, _n);
                                    } else {
                                        appendFileMatch(paramEditActivity, localListFilesEntry2, _parentNote);
                                    }
                                }
                            }
                        }
                    }
                    // Writes the collected attachments once per folder, after all children are
                    // processed.
                    saveFileIds(paramEditActivity, _parentNote);
                }
            } else {
                AppCore.appState.logError("path not found!");
            }
        }
    }

    public void showImportDialog(final BaseActivity paramEditActivity, final Intent paramIntent, int paramInt)
    {
        final int parentId = paramInt;
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(paramEditActivity, ThemeManager.getThemeStyle());
        final View view = paramEditActivity.getLayoutInflater().inflate(R.layout.import_info, null);
        builder.setTitle(R.string.action_import_dir).setView(view)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                EditText _edit = view.findViewById(R.id.edit_text);
                if (_edit != null) {
                    // The extension is taken verbatim from the field, and the recursion choice
                    // from the radio button.
                    extension = _edit.getText().toString();
                }
                RadioButton rb_recursive_yes = view.findViewById(R.id.rb_recursive_yes);
                RadioButton rb_recursive_no = view.findViewById(R.id.rb_recursive_no);
                recursive = rb_recursive_yes.isChecked();
                importInBackground(paramEditActivity, paramIntent, parentId);
            }
        })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            }
        })
                .setCancelable(true).show();
    }

    /**
     * Case-insensitive suffix match. Returns the first hit in list order, or null.
     */
    public DocumentFile findFileBySuffix(ArrayList paramArrayList, String paramString) {
        Object[] _items = paramArrayList.toArray();
        int i = 0;
        int _count =_items.length;
        DocumentFile localListFilesEntry = null;
        while(i < _count) {
            Object localObject = _items[i];
            localListFilesEntry = (DocumentFile) localObject;
            if (localListFilesEntry.getName().toLowerCase().endsWith(paramString.toLowerCase())) {
                return localListFilesEntry;
            }
            i++;
        }
        return null;
    }

    public boolean hasDirectory(DocumentFile[] paramArrayOfListFilesEntry) {
        for(int i=0; i<paramArrayOfListFilesEntry.length; i++) {
            if (paramArrayOfListFilesEntry[i].isDirectory()) {
                return true;
            }
        }
        return false;
    }

    public ArrayList toList(DocumentFile[] entryArray) {
        ArrayList localArrayList = new ArrayList();
        localArrayList.addAll(Arrays.asList(entryArray));
        return localArrayList;
    }
    public void setCallback(FileImporter.ImportCallback paramCallback) {
        callback = paramCallback;
    }
    /**
     * Sorts the given list in place by size and returns the same list.
     */
    public ArrayList sortBySize(ArrayList fileList) {
        java.util.Collections.sort(fileList, new java.util.Comparator() {
            public int compare(Object paramAnonymousObject1, Object paramAnonymousObject2) {
                return compareSize((DocumentFile) paramAnonymousObject1, (DocumentFile) paramAnonymousObject2);
            }

            public int compareSize(DocumentFile leftFile, DocumentFile rightFile) {
                return Long.compare(leftFile.length(), rightFile.length());
            }
        });
        return fileList;
    }
}
