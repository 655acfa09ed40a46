/*
 * Imports a folder chosen through the document tree as notes. pickFolder launches the picker, and
 * showImportDialog reads the extension and recursion choice and starts importInBackground, which
 * runs importFolder on a new thread and then finishes the progress dialog. importFolder turns a
 * folder's main text file into a parent note, other matching text files into notes and subfolders
 * into folder notes or merged imports. It makes the remaining files attachments that saveFileIds
 * writes into the parent's data and the MyFiles table. The extension and recursive fields are
 * shared by the dialog and every level of the recursion.
 */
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import androidx.documentfile.provider.DocumentFile;

class FileImporter {
    /**
     * Suffix marking text files to import as notes, compared ignoring case; the dialog replaces it
     * with the user's entry.
     */
    String extension = ".txt";
    /**
     * When true, text files other than the main one become attachments, and subfolders without
     * subfolders of their own are imported under the same parent instead of a new folder note.
     */
    boolean recursive = false;

    public interface ImportCallback {
        void onImportFinished();
    }
    /**
     * Runs on the worker thread after importFolder returns and before the progress dialog is
     * finished.
     */
    private ImportCallback callback;

    /**
     * fileIds is a comma-separated list and fileNames a parallel list separated by "/", which no
     * file name holds, paired by index in saveFileIds.
     * Nothing is added when the note is null or the import returns id 0. Always returns false.
     */
    public boolean appendFileMatch(BaseActivity activity, DocumentFile file, NoteData note) {
        if (note != null) {
            Uri _uri = file.getUri();
            String _mimeType = FileStore.getMimeType(_uri);
            // Copies the document's content into file storage; only a nonzero id is recorded.
            long _fileId = FileStore.importFile(0L, _mimeType, _uri, Boolean.FALSE, false);
            if (_fileId != 0L) {
                // Separators go only between entries, so ids 5 plus 7 give 5,7.
                note.fileIds = note.fileIds +
                        (!note.fileIds.equals("") ? "," : "") + String.valueOf(_fileId);
                note.fileNames = note.fileNames +
                        (!note.fileNames.equals("") ? "/" : "") +
                        file.getName();
            }
        }
        return false;
    }

    /**
     * Inserts the attachment field before each delimItem that follows a delimSubItem in the note
     * data, saves the note, then links the files to it in MyFiles; returns the new data, or an
     * empty string when the note is null or has no file ids.
     */
    public String saveFileIds(BaseActivity activity, NoteData note) {
        String _res = "";
        if (note != null && (!"".equals(note.fileIds))) {
            String[] _fileIds = note.fileIds.split(",");
            String[] _fileNames = note.fileNames.split("/");
            // Builds the attachment field. For example, ids "5,7" with names "a.png/b.jpg" give
            // 10, 5, a.png, 7, b.jpg, each followed by delimSubItemField.
            String _new = String.valueOf(10) + note.delimSubItemField;
            for(int i=0; i<_fileIds.length; i++) {
                _new = _new +_fileIds[i] + note.delimSubItemField +_fileNames[i] + note.delimSubItemField;
            }
            String _old = note.delimSubItem + note.delimItem;
            // In data built by createNoteFromFile this pair follows the text field, so the
            // attachments are placed there.
            String _tmp = note.data.replace(_old, note.delimSubItem + _new + note.delimItem);
            if (!_tmp.equals("")) {
                note.data = _tmp;
                note.saveToDatabase(activity);
                SQLiteDatabase db = AppCore.appState.openDatabase();
                // The ids come from importFile and are joined straight into the IN list; an SQL
                // error is ignored and leaves the files unlinked.
                String _sql = "update MyFiles set " + "id_note" +
                        "=" + String.valueOf(note.noteId) +
                        " where id" + " in (" + note.fileIds + ")";
                try {
                    db.execSQL(_sql);
                } catch (SQLiteException exception) {
                }
            }
            _res = _tmp;
        }
        return _res;
    }

    /**
     * Creates and saves a note of type 8 titled with the file name and holding its text; returns
     * null when the file is null or its name is empty.
     */
    public NoteData createNoteFromFile(BaseActivity activity, DocumentFile file, int parentId)
    {
        NoteData note = null;
        if (file != null) {
            String filename = file.getName();
            if (!filename.equals("")) {
                note = new NoteData(activity, 0);
                note.title = filename;
                note.noteType = 8;
                note.zoomLevel = 0;
                note.parentId = parentId;
                String text = readUriText(activity, file.getUri());
                // Layout: 0, the title, an item holding 1 and the text, then true, joined by the
                // note's delimiters.
                note.data = String.valueOf(0) +
                        note.delimItem +
                        filename +
                        note.delimSubItemFieldPart +
                        note.delimItem +
                        String.valueOf(1) + note.delimSubItemField +
                        text + note.delimSubItemFieldPart +
                        note.delimSubItemField +
                        note.delimSubItem +
                        note.delimItem + "true" +
                        note.delimItem;
                note.saveToDatabase(activity);
            }
        }
        return note;
    }

    /**
     * Reads the whole document as text in the platform default charset; on any error the exception
     * message becomes the result and so ends up as the note text.
     */
    public String readUriText(BaseActivity activity, Uri uri) {
        String _res = "";
        try {
            InputStream inputStream = activity.getContentResolver().openInputStream(uri);
            _res = new String(FileStore.readAll(inputStream));
            inputStream.close();
        } catch (Exception e) {
            _res = e.getMessage();
        }
        return _res;
    }

    public void importInBackground(final BaseActivity activity, final Intent intent, final int parentId)
    {
        ui.ProgressHelper.open(activity);
        Thread _thread = new Thread(new Runnable() {
            public void run() {
                Uri _uri = intent.getData();
                ContentResolver contentResolver = activity.getContentResolver();
                importFolder(activity, parentId, _uri, contentResolver);
                if (callback != null) {
                    callback.onImportFinished();
                }
                ui.ProgressHelper.setMessage(activity.getString( R.string.note_exported));
                ui.ProgressHelper.enableClose();
                ui.ProgressHelper.stopProgress();
            }
        });
        _thread.start();
    }

    public void pickFolder(BaseActivity activity)
    {
        final Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        // Request code 132 travels with the launch, and the result comes back to the activity's
        // onRoutedResult.
        activity.startActivityForResultRouted(intent, 132, activity);
    }

    public void importFolder(BaseActivity activity, int parentId, Uri treeUri, ContentResolver contentResolver)
    {
        // Does nothing for a null tree or an empty path; an error is logged when the tree or its
        // listing is missing.
        if ((treeUri == null) || ("".equals(treeUri.getPath()))) {
        } else {
            DocumentFile _listFilesEntry = DocumentFile.fromTreeUri(activity, treeUri);
            if (_listFilesEntry != null) {
                String _parentName = _listFilesEntry.getName();
                if (_listFilesEntry.listFiles() == null) {
                    AppCore.appState.logError("listfiles not found!");
                } else {
                    // Sorted smallest first, so among several matches the smallest becomes the
                    // main file: first one ending with the folder name plus the extension,
                    // otherwise any with the extension.
                    ArrayList _fileList = sortBySize(toList(_listFilesEntry.listFiles()));
                    DocumentFile _mainFile = findFileBySuffix(_fileList, _parentName + extension);
                    if (_mainFile == null) {
                        _mainFile = findFileBySuffix(_fileList, extension);
                    }
                    NoteData _parentNote = null;
                    if (_mainFile != null) {
                        _parentNote = createNoteFromFile(activity, _mainFile, parentId);
                    }
                    // New folder notes and text notes go under parentId beside the main note, not
                    // inside it.
                    int _n = parentId;
                    int i = 0;
                    Object[] children = _fileList.toArray();
                    for (int j = children.length; i < j; i++) {
                        Object cloudFileEntry = children[i];
                        DocumentFile child = (DocumentFile) cloudFileEntry;
                        _parentName = child.getName();
                        if (child.isDirectory()) {
                            // A subfolder becomes a folder note unless recursive is on and it has
                            // no subfolders, in which case its content is imported under the same
                            // parent.
                            if ((hasDirectory(child.listFiles()) || !recursive)) {
                                NoteData folderNote = new NoteData(activity, 0);
                                folderNote.title = _parentName;
                                folderNote.noteType = -1;
                                folderNote.data = "";
                                folderNote.zoomLevel = 0;
                                folderNote.parentId = _n;
                                folderNote.saveToDatabase(activity);
                                importFolder(activity, folderNote.noteId, child.getUri(), contentResolver);
                            } else {
                                importFolder(activity, parentId, child.getUri(), contentResolver);
                            }
                        } else {
                            if (_parentName != null) {
                                // The main file is skipped because it already became the parent
                                // note.
                                if ((_mainFile == null) || (!_parentName.equals(_mainFile.getName()))) {
                                    // Other files, and in recursive mode matching text files too,
                                    // become attachments; with no main note appendFileMatch adds
                                    // nothing.
                                    if ((child.getName().toLowerCase().endsWith(extension.toLowerCase())) && (!recursive)) {
                                        createNoteFromFile(activity, child, _n);
                                    } else {
                                        appendFileMatch(activity, child, _parentNote);
                                    }
                                }
                            }
                        }
                    }
                    // Runs once per folder, after every child has been handled.
                    saveFileIds(activity, _parentNote);
                }
            } else {
                AppCore.appState.logError("path not found!");
            }
        }
    }

    /**
     * OK copies the typed extension and the recursive choice into the fields before the import
     * starts; Cancel does nothing.
     */
    public void showImportDialog(final BaseActivity activity, final Intent intent, final int parentId)
    {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity, ThemeManager.getThemeStyle());
        final View view = activity.getLayoutInflater().inflate(R.layout.import_info, null);
        builder.setTitle(R.string.action_import_dir).setView(view)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText _edit = view.findViewById(R.id.edit_text);
                if (_edit != null) {
                    extension = _edit.getText().toString();
                }
                RadioButton rb_recursive_yes = view.findViewById(R.id.rb_recursive_yes);
                RadioButton rb_recursive_no = view.findViewById(R.id.rb_recursive_no);
                recursive = rb_recursive_yes.isChecked();
                importInBackground(activity, intent, parentId);
            }
        })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
                .setCancelable(true).show();
    }

    /**
     * Returns the first file in list order whose name ends with suffix ignoring case, or null.
     */
    public DocumentFile findFileBySuffix(ArrayList files, String suffix) {
        Object[] _items = files.toArray();
        int i = 0;
        int _count =_items.length;
        DocumentFile file = null;
        while(i < _count) {
            Object item = _items[i];
            file = (DocumentFile) item;
            if (file.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
                return file;
            }
            i++;
        }
        return null;
    }

    /**
     * True when any entry is a directory; an empty array gives false.
     */
    public boolean hasDirectory(DocumentFile[] files) {
        for(int i=0; i<files.length; i++) {
            if (files[i].isDirectory()) {
                return true;
            }
        }
        return false;
    }

    public ArrayList toList(DocumentFile[] entryArray) {
        ArrayList list = new ArrayList();
        list.addAll(Arrays.asList(entryArray));
        return list;
    }
    public void setCallback(FileImporter.ImportCallback importCallback) {
        callback = importCallback;
    }
    /**
     * Sorts the list in place by length, smallest first, and returns the same list.
     */
    public ArrayList sortBySize(ArrayList fileList) {
        java.util.Collections.sort(fileList, new java.util.Comparator() {
            public int compare(Object left, Object right) {
                return compareSize((DocumentFile) left, (DocumentFile) right);
            }

            public int compareSize(DocumentFile leftFile, DocumentFile rightFile) {
                return Long.compare(leftFile.length(), rightFile.length());
            }
        });
        return fileList;
    }
}
