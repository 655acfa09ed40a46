/*
 * Keeps note attachments in the SQLite table MyFiles and shows them as image slots in a note row.
 * Small payloads sit in the filedata blob, larger ones are split into MyFilesParts rows, and with
 * the filesExternal flag the bytes go to files in the attachment directory named by row id.
 * Imports run from menu items or activity results through importUri and loadFileAsync to
 * importFile and then saveFileRecord. For images, saveFileRecord decodes, downscales and stores a
 * preview that loadPreview later draws into the slot. All of this shares static state: activity
 * must be set before most calls, and currentImage, currentRow, cameraOutputUri and pendingTag
 * carry context between a menu click and the later activity result.
 */
package com.LANDERA.vipnotes;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import helpers.UriUtils;
import androidx.appcompat.app.AlertDialog;
import app.styleable.BitmapEncoder;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Every member is static and the class is abstract, so it is used only through the class name and
 * never as an instance.
 */
public abstract class FileStore {
    /**
     * Absolute path of the export file that a camera capture writes to, set by getExportFile and
     * again by capturePicture and captureVideo.
     */
    public static String cameraFilePath = "";
    /**
     * Content URI passed as the "output" extra to camera intents; the result handlers fall back on
     * it when the returned intent carries no data URI.
     */
    public static Uri cameraOutputUri;
    /**
     * Context for resources, content resolver, dialogs and activity starts; nearly every method
     * dereferences it, so it must be assigned before use.
     */
    public static BaseActivity activity;
    public static ArrayList pendingUris = new ArrayList<>();
    /**
     * When currentRow is null but mainRow is set, obtainImageSlot calls NoteData.initMoreButton
     * before it looks for a row.
     */
    public static MyRow mainRow;
    /**
     * Row that obtainImageSlot adds new slots to; with it null, obtainImageSlot returns null.
     */
    public static MyRow currentRow;
    /**
     * Slot the file menu acts on; set by onImageClick, showMenu and obtainImageSlot, and read
     * again when a menu item is clicked.
     */
    public static MyImage currentImage;
    public static String cropAction = "com.android.camera.action.CROP";
    public static MyPanel panel;
    public static boolean filenameLookup = false;
    public static MyImageButton imageButton;
    /**
     * Filled by onImageClick with the row's image-typed slots in child order.
     */
    public static MyImage[] images;
    /**
     * Comma-terminated list of image file ids built by onImageClick, e.g. ids 12 and 15 give
     * "12,15,".
     */
    public static String imageIds = "";
    /**
     * Built by reencryptNoteFiles as a leading comma, each id encrypted in that run, and a
     * trailing comma, e.g. ",3,7,"; with none encrypted it ends up ",".
     */
    public static String noteFileIds = "";
    /**
     * When true, decodeFileBitmap skips its bounds probe once and decodes at sample size 1; every
     * call to decodeFileBitmap on image data resets it to false.
     */
    public static boolean decodeBoundsPending = false;
    /**
     * Appended to the row id for the payload file name; with "" file 42 is stored as "42".
     */
    static String fileSuffix = "";
    /**
     * Appended to the row id for the preview file name, so the preview of file 42 is "42p".
     */
    static String previewSuffix = "p";
    /**
     * Set by the export menu items before the picker opens, so the result handler knows which file
     * to write out.
     */
    public static ImageTag pendingTag = null;
    /**
     * Holds the last animation started by startFadeAnimation; stopFadeAnimation clears it from the
     * view, not from this field.
     */
    public static Animation fadeAnimation = null;
    /**
     * Content URI of the exported file being shared (AppCore.shareFile).
     */
    public static Uri sharedUri;


    /**
     * Tag carried by every MyImage slot; fileId 0 marks an empty slot, and loadPreview replaces
     * the tag with one holding the id, MIME type and enc value.
     */
    public static class ImageTag {
        public long fileId = 0;
        public String mimeType = "";
        public String label = "";
        public int index = 0;
        public int encFlag = 0;
    }

    /**
     * In-memory copy of one MyFiles row plus decoded bitmaps; id 0 means the record is not yet
     * inserted, and saveFileRecord fills in the id.
     */
    public static class FileRecord {
        public long id = 0;
        public String rowId = "";
        public boolean external = false;
        public String fileName = "";
        public String mimeType = "";
        /**
         * Payload bytes; after loadFileRecord in a mode other than 2 they are still encrypted when
         * enc is 1.
         */
        public byte[] data;
        /**
         * Plain payload length; saveFileRecord recomputes it from data before any encryption.
         */
        public int size = 0;
        public int fileTime = 0;
        public int picSize = 0;
        public int picWidth = 0;
        public int picHeight = 0;
        /**
         * Preview JPEG bytes; for external rows the column holds "" and loadFileRecord reads the
         * bytes from the "<id>p" file instead.
         */
        public byte[] preview;
        public int previewSize = 0;
        public int previewWidth = 0;
        public int previewHeight = 0;
        public int enc = 0;
        /**
         * Defaults to the current encryption mode when the record is built, so AppCore.appState
         * must exist before any FileRecord is created; loadFileRecord overwrites it with the
         * stored ver_enc.
         */
        public int verEnc = AppCore.appState.encryptionMode;
        public long noteId = 0;
        /**
         * 1 when the bytes are split across MyFilesParts and the filedata column is empty, 0 when
         * filedata holds them.
         */
        public int useParts = 0;
        public Bitmap bitmap;
        public Bitmap previewBitmap;
        /**
         * Content URI text for a linked file; non-empty means no bytes are copied and openFile
         * views the URI directly.
         */
        public String linkUri = "";
        public boolean isLink = false;

        public FileRecord() {
        }
    }

    /**
     * Creates the cache directory if needed and returns a File under it; the file itself is not
     * created here, only scheduled for deletion when the VM exits.
     */
    public static File getCacheFile(String str) {
        File cacheDir = activity.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File fileNewFile = new File(cacheDir, str);
        fileNewFile.deleteOnExit();
        return fileNewFile;
    }

    /**
     * Result of loadIconInfo: row id, name and decoded icon bitmap, with icon left null when
     * nothing could be decoded.
     */
    public static class IconInfo {
        public long id = 0;
        public String name = "";
        public Bitmap icon;

        public IconInfo() {
        }
    }

    /**
     * Picks the icon source by sign: 0 gives the bundled default, a negative value indexes
     * IconAdapter.iconIds at (-i)-1 (so -1 gives index 0 and -3 gives index 2), and a positive
     * value reads the MyIcons row.
     */
    public static IconInfo loadIconInfo(int i) {
        IconInfo iconInfo = new IconInfo();
        Context context = activity;
        // Falls back to the application context when no activity is set, so bundled icons still
        // load.
        if (context == null && AppCore.appState != null) {
            context = AppCore.appState.appContext;
        }
        if (i == 0) {
            iconInfo.id = 0L;
            iconInfo.name = "default";
            iconInfo.icon = BitmapFactory.decodeResource(context.getResources(), 2131231327);
            return iconInfo;
        }
        if (i < 0) {
            iconInfo.id = i;
            iconInfo.name = "noteicon_" + String.valueOf(i);
            iconInfo.icon = BitmapFactory.decodeResource(context.getResources(), IconAdapter.iconIds[(-i) - 1].intValue());
            return iconInfo;
        }
        SQLiteDatabase database = AppCore.appState.openDatabase();
        // Reads only id and name first; the blob is fetched by a second query only when the row
        // exists.
        Cursor cursorRawQuery = database.rawQuery("  select ID, iconname from MyIcons where ID=" + String.valueOf(i) + " ", null);
        byte[] blob = null;
        if (cursorRawQuery != null && cursorRawQuery.getCount() > 0 && cursorRawQuery.moveToFirst()) {
            try {
                iconInfo.id = cursorRawQuery.getInt(0);
            } catch (Exception e) {
            }
            try {
                iconInfo.name = cursorRawQuery.getString(1);
            } catch (Exception e2) {
            }
            cursorRawQuery.close();
        }
        // An id still at 0 means the row was missing or unreadable, so the blob query is skipped
        // and icon stays null.
        if (iconInfo.id != 0) {
            Cursor cursorRawQuery2 = database.rawQuery("  select icondata from MyIcons where ID=" + String.valueOf(i) + " ", null);
            if (cursorRawQuery2 != null && cursorRawQuery2.getCount() > 0 && cursorRawQuery2.moveToFirst()) {
                try {
                    blob = cursorRawQuery2.getBlob(0);
                } catch (Exception e3) {
                }
                cursorRawQuery2.close();
            }
            // Closes the second cursor when moveToFirst failed and the close inside the branch did
            // not run.
            if (cursorRawQuery2 != null && !cursorRawQuery2.isClosed()) {
                cursorRawQuery2.close();
            }
            // A null or empty blob leaves icon null; a blob that fails to decode also leaves it
            // null because decodeByteArray returns null rather than throwing.
            if (blob != null && blob.length > 0) {
                try {
                    iconInfo.icon = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                } catch (Exception e4) {
                }
            }
        }
        AppCore.appState.releaseDatabase(database);
        return iconInfo;
    }

    /**
     * Mode i decides how much is loaded: 0 reads metadata and the preview blob only, any other
     * value also reads the payload from file, blob or parts, and 2 also decrypts it. A null
     * database is opened here, and the one used is released at the end either way.
     */
    public static FileRecord loadFileRecord(Long l, final int i, SQLiteDatabase sQLiteDatabase) {
        if (sQLiteDatabase == null) {
            sQLiteDatabase = AppCore.appState.openDatabase();
        }
        FileRecord fileRecord = new FileRecord();
        fileRecord.id = l.longValue();
        Cursor cursorRawQuery = sQLiteDatabase.rawQuery(" select filename, filetype, filedata, filesize, filetime, pic_size, pic_width, pic_height, preview, preview_size, preview_width, preview_height, id_note, useparts, enc, ver_enc, _rowID, external,  linkUri  from MyFiles where ID=" + l + " ", null);
        // A missing row shows a message and returns a record that has only its id set.
        if (cursorRawQuery == null || cursorRawQuery.getCount() <= 0) {
            AppCore.appState.showMessageRes(2131886090);
        } else if (cursorRawQuery.moveToFirst()) {
            fileRecord.fileName = cursorRawQuery.getString(cursorRawQuery.getColumnIndexOrThrow("filename"));
            fileRecord.mimeType = cursorRawQuery.getString(cursorRawQuery.getColumnIndexOrThrow("filetype"));
            fileRecord.size = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("filesize"));
            fileRecord.fileTime = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("filetime"));
            fileRecord.picSize = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("pic_size"));
            fileRecord.picWidth = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("pic_width"));
            cursorRawQuery.getInt(6);
            fileRecord.picHeight = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("pic_height"));
            cursorRawQuery.getInt(7);
            fileRecord.preview = cursorRawQuery.getBlob(cursorRawQuery.getColumnIndexOrThrow("preview"));
            fileRecord.previewSize = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("preview_size"));
            fileRecord.previewWidth = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("preview_width"));
            fileRecord.previewHeight = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("preview_height"));
            fileRecord.noteId = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("id_note"));
            fileRecord.useParts = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("useparts"));
            fileRecord.enc = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("enc"));
            fileRecord.verEnc = cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("ver_enc"));
            fileRecord.rowId = cursorRawQuery.getString(cursorRawQuery.getColumnIndexOrThrow("_rowID"));
            // external is stored as the text "true" or "false"; Boolean.valueOf turns anything
            // else, including null, into false.
            fileRecord.external = Boolean.valueOf(cursorRawQuery.getString(cursorRawQuery.getColumnIndexOrThrow("external")));
            fileRecord.linkUri = cursorRawQuery.getString(cursorRawQuery.getColumnIndexOrThrow("linkUri"));
            // A null linkUri becomes "" so callers can test it with equals without a null check.
            if (fileRecord.linkUri == null) fileRecord.linkUri = "";
            if (fileRecord.linkUri != null && !fileRecord.linkUri.equals("")) {
                fileRecord.isLink = true;
            }
            if (i != 0) {
                // External payloads live in the attachment directory as "<id>"; a missing file
                // leaves data null, and an IOException is swallowed.
                if (fileRecord.external) {
                    int mode = AppCore.pendingMode;
                    File storageDir = AppState.getAttachmentDir(activity);
                    try {
                        File file = new File(storageDir, getFileName(fileRecord.id));
                        if (file.exists()) {
                            FileInputStream fileInputStream = new FileInputStream(file);
                            fileRecord.data = new byte[fileInputStream.available()];
                            fileInputStream.read(fileRecord.data);
                            fileInputStream.close();
                        }
                    } catch (IOException e) {
                    }
                    // The preview file is read only when preview_size is positive, replacing the
                    // empty column value that external rows store.
                    if (fileRecord.previewSize > 0) {
                        try {
                            File file2 = new File(storageDir, getPreviewFileName(fileRecord.id));
                            if (file2.exists()) {
                                FileInputStream fileInputStream2 = new FileInputStream(file2);
                                fileRecord.preview = new byte[fileInputStream2.available()];
                                fileInputStream2.read(fileRecord.preview);
                                fileInputStream2.close();
                            }
                        } catch (IOException e2) {
                        }
                    }
                } else if (fileRecord.useParts == 0) {
                    // Inline case: the whole payload sits in the filedata blob of this row.
                    fileRecord.data = cursorRawQuery.getBlob(cursorRawQuery.getColumnIndexOrThrow("filedata"));
                } else {
                    // The metadata cursor is closed before the variable is reused for the parts
                    // queries.
                    if (!cursorRawQuery.isClosed()) {
                        cursorRawQuery.close();
                    }
                    // large files are stored in chunks in MyFilesParts
                    cursorRawQuery = sQLiteDatabase.rawQuery(" select sum(part_size) as s from MyFilesParts where id_file=" + l + " ", null);
                    long totalSize = 0;
                    if (cursorRawQuery != null && cursorRawQuery.getCount() > 0) {
                        cursorRawQuery.moveToFirst();
                        while (!cursorRawQuery.isAfterLast()) {
                            try {
                                totalSize = cursorRawQuery.getLong(0);
                            } catch (Exception e3) {
                                AppCore.showToast(activity, e3.getMessage());
                            }
                            cursorRawQuery.moveToNext();
                        }
                    }
                    if (cursorRawQuery != null && !cursorRawQuery.isClosed()) {
                        cursorRawQuery.close();
                    }
                    // totalSize is cast to int for the array. This assumes the total of the parts fits in
                    // an int.
                    if (totalSize > 0) {
                        // Parts are concatenated in the order the query returns them; sizes 1000,
                        // 1000 and 500 give a 2500-byte array filled at offsets 0, 1000 and 2000.
                        cursorRawQuery = sQLiteDatabase.rawQuery(" select partdata, part_size from MyFilesParts where id_file=" + l + " ", null);
                        if (cursorRawQuery != null && cursorRawQuery.getCount() > 0) {
                            try {
                                fileRecord.data = new byte[(int) totalSize];
                                cursorRawQuery.moveToFirst();
                                int offset = 0;
                                while (!cursorRawQuery.isAfterLast()) {
                                    byte[] blob = cursorRawQuery.getBlob(cursorRawQuery.getColumnIndexOrThrow("partdata"));
                                    System.arraycopy(blob, 0, fileRecord.data, offset, blob.length);
                                    offset += blob.length;
                                    cursorRawQuery.moveToNext();
                                }
                            } catch (Exception e4) {
                                AppCore.showToast(activity, e4.getMessage());
                            }
                            if (!cursorRawQuery.isClosed()) {
                                cursorRawQuery.close();
                            }
                        }
                    }
                }
                // Decryption runs only in mode 2 and only for enc 1 with data present, using the
                // ver_enc stored with the row rather than the current mode.
                if (fileRecord.enc == 1 && fileRecord.data != null && i == 2) {
                    fileRecord.data = AppCore.appState.decryptWithSession(fileRecord.data, fileRecord.verEnc);
                }
            }
            if (cursorRawQuery != null && !cursorRawQuery.isClosed()) {
                cursorRawQuery.close();
            }
        }
        if (cursorRawQuery != null && !cursorRawQuery.isClosed()) {
            cursorRawQuery.close();
        }
        // The database is released even when the caller supplied it.
        AppCore.appState.releaseDatabase(sQLiteDatabase);
        return fileRecord;
    }

    /**
     * Takes the last path segment and strips both suffixes, so "files/42p" gives 42; a segment
     * that is not numeric after stripping throws NumberFormatException.
     */
    public static long parseFileId(String str) {
        String[] strArrSplit = str.split("/");
        if (strArrSplit.length > 0) {
            return Long.valueOf(strArrSplit[strArrSplit.length - 1].replace(fileSuffix, "").replace(previewSuffix, "")).longValue();
        }
        return 0L;
    }

    /**
     * Removes only the slot's panel (the image's parent) from its container (the grandparent); the
     * MyFiles row stays until cleanupNoteFiles runs without its id, and the note is marked
     * modified only when both parents exist.
     */
    public static void removeImage(MyImage myImage) {
        MyPanel myPanel = (MyPanel) myImage.getParent();
        if (myPanel != null) {
            MyPanel myPanel2 = (MyPanel) myPanel.getParent();
            if (myPanel2 != null) {
                myPanel2.removeView(myPanel);
                try {
                    NoteData.markModified();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Payload file name for a row id, e.g. 42 gives "42".
     */
    public static String getFileName(long j) {
        return String.valueOf(j) + fileSuffix;
    }

    /**
     * Preview file name for a row id, e.g. 42 gives "42p".
     */
    public static String getPreviewFileName(long j) {
        return String.valueOf(j) + previewSuffix;
    }

    /**
     * fileIds is a comma-separated list of the ids the note keeps, and both arguments are pasted
     * into SQL as text, so they must be numeric lists. The steps run in this order: delete disk
     * files of dropped external rows while those rows can still be queried, delete the dropped
     * rows, attach the kept ids to the note, then purge rows with no note and parts with no file.
     */
    public static void cleanupNoteFiles(String noteId, String fileIds) {
        SQLiteDatabase database = AppCore.appState.openDatabase();
        // Disk files are removed first because once the rows are deleted their ids can no longer
        // be found.
        if (AppCore.featureFlags.getBoolean("filesExternal") && !noteId.equals("")) {
            Cursor cursor = database.rawQuery(" SELECT ID from MyFiles where id_note=" + noteId + " and ID not in (" + fileIds + ") ", null);
            while (cursor.moveToNext() && !cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
                int mode = AppCore.pendingMode;
                String storagePath = AppState.getAttachmentPath(activity);
                long fileId = id;
                File file = new File(storagePath, getFileName(fileId));
                if (file.exists()) {
                    file.delete();
                }
                File previewFile = new File(storagePath, getPreviewFileName(fileId));
                if (previewFile.exists()) {
                    previewFile.delete();
                }
            }
            cursor.close();
        }
        // An empty noteId skips the row deletion, since the condition would have no note to match.
        if (!noteId.equals("")) {
            String sql = " delete from MyFiles where id_note=" + noteId + " and ID not in (" + fileIds + ") ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException e) {
                AppCore.appState.showErrorToast(e.getMessage());
            }
        }
        // Kept files are reassigned to this note, which claims rows that an import saved before
        // the note row was linked.
        if (!fileIds.equals("")) {
            String sql = " update MyFiles set id_note=" + noteId + " where ID in (" + fileIds + ") ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException e) {
                AppCore.appState.showErrorToast(e.getMessage());
            }
        }
        try {
            // Runs across all notes: any MyFiles row whose note no longer exists, or whose id_note
            // is null, is dropped.
            database.execSQL("  delete from MyFiles where id_note not in (select _ID from MyNotes) or id_note is null");
        } catch (SQLiteException e) {
            AppCore.appState.showErrorToast(e.getMessage());
        }
        try {
            // Last step, so parts belonging to the rows deleted above are removed too.
            database.execSQL(" delete from MyFilesParts where id_file not in (select ID from MyFiles) ");
        } catch (SQLiteException e) {
            AppCore.appState.showErrorToast(e.getMessage());
        }
    }

    /**
     * Compresses the bitmap to JPEG at the pic_compress_value quality, records its size and
     * dimensions, then saves with encryption allowed; with no bitmap nothing is saved and the
     * current id comes back.
     */
    public static Long saveBitmapRecord(FileRecord fileRecord) {
        if (fileRecord.bitmap != null) {
            try {
                fileRecord.data = compressToJpeg(fileRecord.bitmap);
                fileRecord.picWidth = fileRecord.bitmap.getWidth();
                fileRecord.picHeight = fileRecord.bitmap.getHeight();
                if (fileRecord.data != null) {
                    fileRecord.picSize = fileRecord.data.length;
                } else {
                    fileRecord.picSize = 0;
                }
                fileRecord.id = saveFileRecord(fileRecord, 2, null).longValue();
            } catch (Exception e) {
                AppCore.appState.showErrorToast(e.getMessage());
            }
        }
        return Long.valueOf(fileRecord.id);
    }

    /**
     * Saves data exactly as given, setting picSize from its length; any exception is shown as a
     * toast and the id so far is returned.
     */
    public static Long saveNewRecord(FileRecord fileRecord) {
        try {
            if (fileRecord.data != null) {
                fileRecord.picSize = fileRecord.data.length;
            } else {
                fileRecord.picSize = 0;
            }
            fileRecord.id = saveFileRecord(fileRecord, 2, null).longValue();
        } catch (Exception e) {
            AppCore.appState.showErrorToast(e.getMessage());
        }
        return Long.valueOf(fileRecord.id);
    }

    /**
     * Same as saveBitmapRecord except that the note is marked modified afterwards, even when the
     * bitmap was null and nothing was written.
     */
    public static Long saveBitmapFile(FileRecord fileRecord) {
        Bitmap bitmap = fileRecord.bitmap;
        if (bitmap != null) {
            try {
                fileRecord.picWidth = bitmap.getWidth();
                fileRecord.picHeight = fileRecord.bitmap.getHeight();
                byte[] bytes = compressToJpeg(fileRecord.bitmap);
                fileRecord.data = bytes;
                if (bytes != null) {
                    fileRecord.picSize = bytes.length;
                } else {
                    fileRecord.picSize = 0;
                }
                fileRecord.id = saveFileRecord(fileRecord, 2, null).longValue();
            } catch (Exception e) {
                AppCore.appState.showErrorToast(e.getMessage());
            }
        }
        try {
            NoteData.markModified();
        } catch (Exception e) {
        }
        return Long.valueOf(fileRecord.id);
    }

    /**
     * Mode i works as in loadFileRecord: 2 encrypts when enc is 1, and any non-zero value builds a
     * preview for image types. Metadata is written first and the payload second, because new rows
     * need the id that the insert returns.
     */
    public static Long saveFileRecord(FileRecord fileRecord, int i, SQLiteDatabase sQLiteDatabase) {
        if (sQLiteDatabase == null) {
            sQLiteDatabase = AppCore.appState.openDatabase();
        }
        try {
            // filenameLookup is a one-shot switch: when set, a stored non-empty name wins over the
            // one in the record; it is cleared before return whatever happens.
            if (fileRecord.id != 0 && filenameLookup) {
                String storedName = AppCore.appState.queryString("MyFiles", "filename", "ID", String.valueOf(fileRecord.id));
                if (!storedName.equals("")) {
                    fileRecord.fileName = storedName;
                }
            }
            if (fileRecord.data != null) {
                // size is taken before encryption, so filesize holds the plain length.
                fileRecord.size = fileRecord.data.length;
                if (fileRecord.enc == 1 && i == 2 && fileRecord.data.length > 0) {
                    fileRecord.data = AppCore.appState.encryptWithSession(fileRecord.data, AppCore.appState.encryptionMode);
                }
            } else {
                fileRecord.size = 0;
            }
            // Old parts of this id are deleted before rewriting, and parts of any row now flagged
            // inline are swept as well.
            sQLiteDatabase.execSQL("delete from MyFilesParts where id_file=" + String.valueOf(fileRecord.id));
            sQLiteDatabase.execSQL(" delete from MyFilesParts where id_file in (select ID from MyFiles where useparts=0 ) ");
            // Data at least partSize long goes to parts; with partSize 1000, 999 bytes stay inline
            // and 1000 bytes are split. Null data is also flagged as parts, which writes no part
            // rows.
            if (fileRecord.data == null || fileRecord.data.length >= AppCore.featureFlags.partSize) {
                fileRecord.useParts = 1;
            } else {
                fileRecord.useParts = 0;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("filename", fileRecord.fileName);
            contentValues.put("filetype", fileRecord.mimeType);
            contentValues.put("pic_size", Integer.valueOf(fileRecord.picSize));
            contentValues.put("pic_width", Integer.valueOf(fileRecord.picWidth));
            contentValues.put("pic_height", Integer.valueOf(fileRecord.picHeight));
            contentValues.put("filesize", Integer.valueOf(fileRecord.size));
            contentValues.put("filetime", Integer.valueOf(fileRecord.fileTime));
            contentValues.put("enc", Integer.valueOf(fileRecord.enc));
            contentValues.put("ver_enc", Integer.valueOf(AppCore.appState.encryptionMode));
            contentValues.put("useparts", Integer.valueOf(fileRecord.useParts));
            contentValues.put("external", String.valueOf(fileRecord.external));
            // filedata is blanked when the bytes live in a file or in parts, so an earlier inline
            // copy does not stay behind.
            if (fileRecord.external || fileRecord.useParts == 1) {
                contentValues.put("filedata", "");
            }
            // External rows keep their preview in a file, so the column is blanked.
            if (fileRecord.external) {
                contentValues.put("preview", "");
            }
            contentValues.put("linkUri", fileRecord.linkUri);
            if (fileRecord.id != 0) {
                sQLiteDatabase.update("MyFiles", contentValues, "ID=?", new String[]{String.valueOf(fileRecord.id)});
            } else {
                fileRecord.external = AppCore.featureFlags.getBoolean("filesExternal");
                contentValues.put("external", String.valueOf(fileRecord.external));
                fileRecord.id = sQLiteDatabase.insert("MyFiles", null, contentValues);
                if (fileRecord.data != null) {
                    fileRecord.mimeType.startsWith("image/");
                }
            }
            if (fileRecord.id != 0) {
                if (fileRecord.external) {
                    File storageDir = AppState.getAttachmentDir(activity);
                    File file = new File(storageDir, getFileName(fileRecord.id));
                    // The external payload file is overwritten whole on every save.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        fileOutputStream.write(fileRecord.data);
                    }
                } else {
                    // The inline blob is written in a second update that carries only filedata.
                    contentValues.clear();
                    if (fileRecord.useParts == 0) {
                        contentValues.put("filedata", fileRecord.data);
                        if (fileRecord.id != 0) {
                            sQLiteDatabase.update("MyFiles", contentValues, "ID=?", new String[]{String.valueOf(fileRecord.id)});
                        }
                    } else {
                        // split the data into chunks of partSize bytes
                        int i3 = AppCore.featureFlags.partSize;
                        int offset = 0;
                        // Slices the payload into partSize pieces with a shorter last one, e.g.
                        // 2500 bytes at partSize 1000 give parts of 1000, 1000 and 500.
                        while (fileRecord.data != null && offset < fileRecord.data.length) {
                            int partLength = AppCore.featureFlags.partSize;
                            if (offset + partLength > fileRecord.data.length) {
                                partLength = fileRecord.data.length - offset;
                            }
                            byte[] bArrCopyOfRange = Arrays.copyOfRange(fileRecord.data, offset, offset + partLength);
                            contentValues.put("id_file", Long.valueOf(fileRecord.id));
                            contentValues.put("partdata", bArrCopyOfRange);
                            contentValues.put("part_size", Integer.valueOf(partLength));
                            sQLiteDatabase.insert("MyFilesParts", null, contentValues);
                            contentValues.clear();
                            offset += partLength;
                        }
                    }
                }
                // Preview handling for images: supplied preview bytes longer than one byte are
                // stored as they are, otherwise the full bitmap is decoded; whenever a bitmap is
                // present it is downscaled and stored as the preview too.
                if (fileRecord.data != null && fileRecord.mimeType != null && fileRecord.mimeType.startsWith("image/")) {
                    if (i != 0) {
                        if (fileRecord.preview != null && fileRecord.preview.length > 1) {
                            savePreview(fileRecord.id, fileRecord.preview, fileRecord.previewWidth, fileRecord.previewHeight);
                        } else {
                            fileRecord.bitmap = decodeFileBitmap(fileRecord);
                        }
                        if (fileRecord.bitmap != null) {
                            downscaleAndStore(fileRecord.id, fileRecord.bitmap);
                        }
                    }
                }
                // Rows left without a name get "file" joined with their own ID, so row 42 becomes
                // file42.
                sQLiteDatabase.execSQL("update MyFiles set filename='file'||id  where id=" + String.valueOf(fileRecord.id) + " and filename is null or filename='' ");
            }
        } catch (Exception e2) {
            AppCore.appState.showErrorToast(e2.getMessage());
        }
        filenameLookup = false;
        return Long.valueOf(fileRecord.id);
    }

    /**
     * Checks the audio permission and does nothing without it; the record is built but not saved,
     * so the recorder activity receives id 0 in id_rec and returns under request 148.
     */
    public static void recordAudio() {
        BaseActivity baseActivity = activity;
        if (AppCore.checkRecordAudioPermission(baseActivity)) {
            FileRecord fileRecord = new FileRecord();
            fileRecord.mimeType = "audio/mp3";
            fileRecord.fileName = "audio.mp3";
            fileRecord.data = "".getBytes();
            fileRecord.size = fileRecord.data.length;
            Intent intent = new Intent(activity, (Class<?>) ActivityFileAudio.class);
            intent.putExtra("id_rec", fileRecord.id);
            intent.putExtra("editmode", true);
            intent.addFlags(67108864);
            intent.addFlags(65536);
            baseActivity.startActivityForResultRouted(intent, 148, baseActivity);
        }
    }

    /**
     * Prepares "pic.jpg" in the export directory and passes its content URI as the camera output;
     * the result comes back under request 140.
     */
    public static void capturePicture() {
        BaseActivity baseActivity = activity;
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        try {
            File exportFile = getExportFile("pic.jpg");
            cameraFilePath = exportFile.getAbsolutePath();
            cameraOutputUri = getFileUri(exportFile);
        } catch (Exception e) {
            AppCore.showToast(activity, e.getMessage());
        }
        intent.putExtra("output", cameraOutputUri);
        baseActivity.startActivityForResultRouted(intent, 140, baseActivity);
    }

    /**
     * Same as capturePicture with "vid.mp4" and request 144.
     */
    public static void captureVideo() {
        BaseActivity baseActivity = activity;
        Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
        try {
            File exportFile = getExportFile("vid.mp4");
            cameraFilePath = exportFile.getAbsolutePath();
            cameraOutputUri = getFileUri(exportFile);
        } catch (Exception e) {
            AppCore.showToast(activity, e.getMessage());
        }
        intent.putExtra("output", cameraOutputUri);
        baseActivity.startActivityForResultRouted(intent, 144, baseActivity);
    }

    /**
     * Creates the export directory if needed and returns a File in it without creating the file;
     * both are marked for deletion at VM exit, and cameraFilePath is updated as a side effect.
     */
    public static File getExportFile(String str) throws IOException {
        File file = new File(getExportDir());
        if (!file.exists()) {
            file.mkdirs();
        }
        file.deleteOnExit();
        File file2 = new File(getExportDir() + "/" + str);
        cameraFilePath = file2.getAbsolutePath();
        file2.deleteOnExit();
        return file2;
    }

    /**
     * Asks MimeTypeMap first and, when it yields nothing, takes the text after the last dot; the
     * result is lower-cased, and a name with neither gives "".
     */
    public static String getExtension(String str) {
        String extensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(str);
        if (extensionFromUrl == null || extensionFromUrl.equals("")) {
            int iLastIndexOf = str.lastIndexOf(46);
            if (iLastIndexOf != -1) {
                extensionFromUrl = str.substring(iLastIndexOf + 1);
            }
        }
        return extensionFromUrl != null ? extensionFromUrl.toLowerCase() : extensionFromUrl;
    }

    /**
     * Returns null when MimeTypeMap does not know the type, except for "application/vipnotes",
     * which maps to "vnbak".
     */
    public static String getExtensionFromMime(String str) {
        MimeTypeMap singleton = MimeTypeMap.getSingleton();
        String extensionFromMimeType = singleton.getExtensionFromMimeType(str);
        if ((extensionFromMimeType == null || extensionFromMimeType.equals("")) && str.equals("application/vipnotes")) {
            extensionFromMimeType = "vnbak";
        }
        return extensionFromMimeType != null ? extensionFromMimeType.toLowerCase() : extensionFromMimeType;
    }

    /**
     * Colons become underscores, an empty name becomes "file", and an extension from the MIME type
     * is added when the name has none; "report:v2" with "application/pdf" gives "report_v2.pdf",
     * and "" with "text/plain" gives "file.txt".
     */
    public static String sanitizeFileName(String str, String str2) {
        String strReplace = str.replace(":", "_");
        if (strReplace.equals("")) {
            strReplace = "file";
        }
        if (getExtension(strReplace).toLowerCase().equals("")) {
            String extensionFromMime = getExtensionFromMime(str2);
            if (extensionFromMime == null) {
                extensionFromMime = "";
            }
            if (!extensionFromMime.equals("")) {
                strReplace = strReplace + "." + extensionFromMime;
            }
        }
        return strReplace;
    }

    /**
     * Reads the stream to its end, since available() may report less than the full length.
     */
    public static byte[] readAll(InputStream stream) throws IOException {
        // Grows the output 8 KB at a time until read returns -1; the caller keeps ownership of the
        // stream and must close it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    /**
     * The length the provider reports for uri, or stream.available() when it reports none.
     */
    public static int getContentSize(ContentResolver resolver, Uri uri, InputStream stream) throws IOException {
        // The descriptor is opened only to read the declared length and is closed at once, leaving
        // the caller's stream unread.
        AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r");
        long length = afd.getLength();
        afd.close();
        return length >= 0 ? (int) length : stream.available();
    }

    /**
     * Trusts the resolver unless it returns null or octet-stream, then guesses from the path
     * extension, then from the last segment after a dot, then maps "mht" to "application/mhtml".
     * Any exception falls through, and the result is "" rather than null.
     */
    public static String getMimeType(Uri uri) {
        String type = null;
        try {
            type = activity.getContentResolver().getType(uri);
            if (type == null || type.equals("application/octet-stream")) {
                String lowerCase = MimeTypeMap.getFileExtensionFromUrl(uri.getPath().toLowerCase());
                if (lowerCase.equals("")) {
                    String[] strArrSplit = uri.getLastPathSegment().split("\\.");
                    if (strArrSplit != null && strArrSplit.length > 0) {
                        lowerCase = strArrSplit[strArrSplit.length - 1].toLowerCase();
                    }
                }
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerCase);
                if ((type == null || "".equals(type)) && lowerCase.equals("mht")) {
                    type = "application/mhtml";
                }
            }
        } catch (Exception e) {
        }
        return type != null ? type : "";
    }

    public static String stripColons(String str) {
        return str.replace(":", "_");
    }

    public static String getMimeType(String str) {
        return getMimeFromExtension(getExtension(str));
    }

    /**
     * Adds app-specific types the platform map lacks: "vnbak" and "db" give
     * "application/vipnotes", and "mht" gives "application/mhtml".
     */
    public static String getMimeFromExtension(String str) {
        if (str != null) {
            str = str.toLowerCase();
        }
        MimeTypeMap singleton = MimeTypeMap.getSingleton();
        String mimeTypeFromExtension = singleton.getMimeTypeFromExtension(str);
        if ((mimeTypeFromExtension == null || mimeTypeFromExtension.equals("")) && str != null) {
            if (str.equals("vnbak") || str.equals("db")) {
                mimeTypeFromExtension = "application/vipnotes";
            }
            if (str.equals("mht")) {
                return "application/mhtml";
            }
        }
        return mimeTypeFromExtension;
    }

    /**
     * Chains the name-based MIME guess into the icon lookup.
     */
    public static int getIconForPath(String str) {
        return getIconResId(getMimeType(str));
    }

    /**
     * Maps a MIME type to a drawable id; several Word and Excel aliases share one icon, and null
     * or an unlisted type gets the generic one.
     */
    public static int getIconResId(String str) {
        if (str != null) {
            switch (str) {
                case "application/vnd.ms-word":
                    return 2131231088;
                case "video/mpeg":
                    return 2131231096;
                case "image/jpeg":
                    return 2131231092;
                case "application/excel":
                    return 2131231105;
                case "application/mhtml":
                    return 2131231093;
                case "application/pdf":
                    return 2131231097;
                case "application/psd":
                    return 2131231099;
                case "application/zip":
                    return 2131231107;
                case "text/html":
                    return 2131231091;
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                    return 2131231088;
                case "text/csv":
                    return 2131231087;
                case "text/xml":
                    return 2131231106;
                case "image/bmp":
                    return 2131231086;
                case "image/png":
                    return 2131231098;
                case "audio/x-wav":
                    return 2131231104;
                case "application/vnd.ms-excel":
                    return 2131231105;
                case "application/vipnotes":
                    return 2131231101;
                case "application/word":
                    return 2131231088;
                case "application/vnd.android.package-archive":
                    return 2131231084;
                case "audio/amr":
                    return 2131231083;
                case "audio/mp3":
                    return 2131231094;
                case "text/plain":
                    return 2131231100;
                case "application/msword":
                    return 2131231088;
                case "image/pjpeg":
                    return 2131231092;
                case "application/octet-stream":
                    return 2131231089;
                case "video/mp4":
                    return 2131231095;
                case "audio/mpeg":
                    return 2131231094;
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    return 2131231105;
                default:
                    return 2131231089;
            }
        }
        return 2131231089;
    }

    /**
     * nameByDate names the file from its date instead of its display name. asLink stores a link to the URI
     * instead of copying its bytes. FALSE makes the async import clean the export dir when it is
     * done.
     */
    public static void importUri(Uri uri, MyImage myImage, String mimeType, boolean nameByDate, boolean asLink) {
        // Passing FALSE means the export directory is deleted after each import finishes, which
        // also removes a camera capture once it has been copied.
        loadFileAsync(uri, myImage, mimeType, Boolean.FALSE, nameByDate, asLink);
    }

    /**
     * Uses ".export" under the app cache directory; when no app context is available it falls back
     * to ".vipnotes" in external storage.
     */
    public static String getExportDir() {
        String string = "";
        try {
            if (AppCore.appState != null && AppCore.appState.appContext != null) {
                string = AppCore.appState.appContext.getCacheDir().toString() + "/.export";
            }
        } catch (Exception e) {
        }
        if ("".equals(string)) {
            return Environment.getExternalStorageDirectory() + "/.vipnotes";
        }
        return string;
    }

    /**
     * Loads the full payload decrypted (mode 2) and decodes it; for non-image types the bitmap
     * ends up as the fallback resource.
     */
    public static FileRecord loadFileWithBitmap(Long l) {
        FileRecord fileRecordLoadFileRecord = loadFileRecord(l, 2, null);
        fileRecordLoadFileRecord.bitmap = decodeFileBitmap(fileRecordLoadFileRecord);
        return fileRecordLoadFileRecord;
    }

    /**
     * Derives a MIME type from the file name and stores it when the stored type is empty, or when
     * the derived one is non-empty and differs; renaming "a.txt" to "a.png" switches the type to
     * image/png, while a name with no known type keeps an existing type.
     */
    public static FileRecord updateFileType(FileRecord fileRecord) {
        String mimeType = getMimeType(fileRecord.fileName);
        if (mimeType == null) {
            mimeType = "";
        }
        String fileType = fileRecord.mimeType;
        if (fileType == null || "".equals(fileType) || !mimeType.equals("") && !mimeType.equals(fileRecord.mimeType)) {
            fileRecord.mimeType = mimeType;
            AppCore.appState.openDatabase().execSQL("update MyFiles set filetype='" + fileRecord.mimeType + "' where ID=" + String.valueOf(fileRecord.id));
            // Builds a preview for files that just became images and have none yet.
            if (fileRecord.mimeType.startsWith("image/") && fileRecord.previewSize == 0) {
                if (fileRecord.bitmap == null) {
                    // loadFileWithBitmap returns a new record, so the caller must use the return
                    // value rather than the object it passed in.
                    fileRecord = loadFileWithBitmap(fileRecord.id);
                }
                Bitmap bitmap = fileRecord.bitmap;
                if (bitmap != null) {
                    fileRecord.previewBitmap = downscaleAndStore(fileRecord.id, bitmap);
                }
            }
        }
        return fileRecord;
    }

    public static long duplicateFile(long fileId) {
        SQLiteDatabase database = AppCore.appState.openDatabase();
        // Copies every column except ID, so SQLite assigns the new row a fresh id.
        database.execSQL(" INSERT INTO MyFiles        ( filetype, filename, filedata, filesize, pic_size, pic_width, pic_height, preview, preview_size, preview_width, preview_height, id_note, useparts, enc, ver_enc, SortOrder, external, linkUri)  select  filetype, filename, filedata, filesize, pic_size, pic_width, pic_height, preview, preview_size, preview_width, preview_height, id_note, useparts, enc, ver_enc, SortOrder, external, linkUri  FROM MyFiles WHERE ID=" + String.valueOf(fileId));
        String mimeType = "";
        int newId = 0;
        try {
            // The new row is taken to be the one with the highest ID, which holds only when
            // nothing else inserts into MyFiles in between.
            Cursor cursorRawQuery = database.rawQuery(" select ID, filetype from MyFiles order by ID desc limit(1)", null);
            if (cursorRawQuery.moveToFirst()) {
                newId = cursorRawQuery.getInt(0);
                mimeType = cursorRawQuery.getString(1);
            }
            if (!cursorRawQuery.isClosed()) {
                cursorRawQuery.close();
            }
        } catch (SQLiteException e) {
            AppCore.appState.showErrorToast(e.getMessage());
        }
        // Copies the parts when the source row is not external, otherwise the disk files. A
        // preview file is copied only for images.
        if (!Boolean.valueOf(AppCore.appState.queryString("MyFiles", "external", "ID", String.valueOf(fileId))).booleanValue()) {
            database.execSQL(" INSERT INTO MyFilesParts (id_file, partdata, part_size, enc)  SELECT " + String.valueOf(newId) + ", partdata, part_size, enc  FROM MyFilesParts where id_file=" + String.valueOf(fileId));
        } else {
            File storageDir = AppState.getAttachmentDir(activity);
            String fileName = String.valueOf(fileId) + fileSuffix;
            String newFileName = String.valueOf(newId) + fileSuffix;
            AppCore.appState.copyFile(activity, storageDir + File.separator + fileName, storageDir + File.separator + newFileName);
            if (mimeType.startsWith("image/")) {
                String previewName = String.valueOf(fileId) + previewSuffix;
                String newPreviewName = String.valueOf(newId) + previewSuffix;
                AppCore.appState.copyFile(activity, storageDir + File.separator + previewName, storageDir + File.separator + newPreviewName);
            }
        }
        return newId;
    }

    // re-saves the note's files one by one with the given encryption flag
    public static int reencryptNoteFiles(int noteId, int enc) {
        // Walks the note's rows one id at a time, loading each decrypted (mode 2) and saving it in
        // mode 2 with the new enc, which encrypts when enc is 1. It returns the number of rows
        // saved.
        noteFileIds = "";
        int count = 0;
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = AppCore.appState.openDatabase();
            boolean done = false;
            int lastId = 0;
            while (!done) {
                String query = " SELECT ID from MyFiles where id_note=" + String.valueOf(noteId);
                StringBuilder builder;
                // Turning encryption on selects rows with enc null or 0; any other value selects
                // rows with enc 1.
                if (enc == 1) {
                    builder = new StringBuilder();
                    builder.append(query);
                    builder.append(" and (enc is null or enc=0) ");
                } else {
                    builder = new StringBuilder();
                    builder.append(query);
                    builder.append(" and enc=1 ");
                }
                // Advancing lastId keeps the walk moving forward even though each saved row stops
                // matching; with ids 3, 7 and 9 the queries are id>0, id>3, id>7 and id>9, and the
                // last finds nothing.
                String condition = builder.toString() + " and id>" + String.valueOf(lastId);
                cursor = database.rawQuery(condition + " order by id asc limit(1) ", null);
                if (cursor.getCount() > 0 && cursor.moveToFirst() && !cursor.isAfterLast()) {
                    lastId = cursor.getInt(0);
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    FileRecord fileRecord = new FileRecord();
                    fileRecord.noteId = noteId;
                    fileRecord.id = lastId;
                    FileRecord loaded = loadFileRecord(fileRecord.id, 2, null);
                    // Rows with no payload are saved as unencrypted whatever enc asks for.
                    if (loaded.data == null) {
                        loaded.enc = 0;
                    } else {
                        loaded.enc = enc;
                    }
                    loaded.id = saveFileRecord(loaded, 2, null);
                    count++;
                    if (loaded.enc == 1) {
                        noteFileIds = noteFileIds + "," + String.valueOf(loaded.id);
                    }
                } else {
                    done = true;
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            AppCore.showToast(activity, e.getMessage());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        AppCore.appState.releaseDatabase(database);
        // Appends the closing comma, so callers can search for ",<id>,".
        noteFileIds = noteFileIds + ",";
        return count;
    }

    /**
     * Deletes children before their directory because File.delete removes only empty directories.
     */
    public static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File file2 : file.listFiles()) {
                deleteRecursive(file2);
            }
        }
        file.delete();
    }

    /**
     * Removes the whole export directory; failures are swallowed.
     */
    public static void cleanExportDir() {
        String exportDir = getExportDir();
        if (!exportDir.equals("")) {
            try {
                File file = new File(exportDir);
                if (file.exists()) {
                    deleteRecursive(file);
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Opens the main file menu, since "" selects neither submenu.
     */
    public static void showFileMenu(View view) {
        showMenu(view, "");
    }

    /**
     * Collects every image slot in the row before opening the clicked one, so a viewer can page
     * through them. It counts in one pass and fills the array in a second, and slot panels with
     * fewer than two children are skipped.
     */
    public static void onImageClick(View view) {
        AppCore.hideSoftKeyboard(view);
        imageIds = "";
        if (view.getParent() != null) {
            MyPanel myPanel = (MyPanel) view.getParent();
            if (myPanel.getParent() != null) {
                MyPanel myPanel2 = (MyPanel) myPanel.getParent();
                // The last child is left out because addImageSlot inserts each slot before it, so
                // it is never a slot.
                int childCount = myPanel2.getChildCount() - 1;
                int imageCount = 0;
                for (int i3 = 0; i3 < childCount; i3++) {
                    MyPanel myPanel3 = (MyPanel) myPanel2.getChildAt(i3);
                    if (myPanel3.getChildCount() > 1) {
                        MyImage myImage = (MyImage) myPanel3.getChildAt(0);
                        if (myImage != null) {
                            String mimeType = ((ImageTag) myImage.getTag()).mimeType;
                            if (mimeType != null && mimeType.startsWith("image/")) {
                                imageCount++;
                            }
                        }
                    }
                }
                images = new MyImage[imageCount];
                int i = 0;
                for (int i4 = 0; i4 < childCount; i4++) {
                    MyPanel myPanel4 = (MyPanel) myPanel2.getChildAt(i4);
                    if (myPanel4.getChildCount() > 1) {
                        MyImage myImage2 = (MyImage) myPanel4.getChildAt(0);
                        if (myImage2 != null) {
                            ImageTag imageTag = (ImageTag) myImage2.getTag();
                            String mimeType = imageTag.mimeType;
                            if (mimeType != null && mimeType.startsWith("image/")) {
                                imageIds += String.valueOf(imageTag.fileId) + ",";
                                images[i] = myImage2;
                                i++;
                            }
                        }
                    }
                }
            }
        }
        currentImage = (MyImage) view;
        Long lValueOf = Long.valueOf("0");
        if (currentImage.getTag() != null) {
            lValueOf = Long.valueOf(((ImageTag) currentImage.getTag()).fileId);
        }
        // A slot with a stored file opens the file, and an empty slot opens the menu instead.
        if (lValueOf.longValue() != 0) {
            try {
                openFileFromView(currentImage);
                return;
            } catch (Exception e) {
                AppCore.showToast(activity, e.getMessage());
                return;
            }
        }
        showFileMenu(view);
    }

    /**
     * The authority must match the FileProvider declared in the manifest, and the file must lie
     * under one of its configured paths, or getUriForFile throws IllegalArgumentException.
     */
    public static Uri getContentUri(File file) {
        return FileProvider.getUriForFile(activity, "com.LANDERA.vipnotesfree.provider", file);
    }

    /**
     * Delegates to getContentUri, so camera outputs are also shared through the FileProvider.
     */
    public static Uri getFileUri(File file) {
        return getContentUri(file);
    }

    public static Intent setMultipleMimeTypes(Intent intent, String[] strArr) {
        intent.setType(strArr.length == 1 ? strArr[0] : "*/*");
        intent.putExtra("android.intent.extra.MIME_TYPES", strArr);
        return intent;
    }

    /**
     * Reads a content URI into a record and saves it. fileId is the id to overwrite, or 0 for a new
     * record. nameByDate names the file from its modified time. asLink stores only the URI as a link. Returns
     * 0 when nothing was saved. Either way the note is marked as modified.
     */
    public static Long importFile(Long fileId, String mimeType, Uri uri, Boolean nameByDate, boolean asLink) {
        FileRecord fileRecord = new FileRecord();
        fileRecord.id = fileId.longValue();
        fileRecord.fileName = "";
        fileRecord.mimeType = mimeType;
        if (mimeType == null) {
            fileRecord.mimeType = "";
        }
        // Only new records take the filesExternal setting here; existing ids keep the record
        // default.
        if (fileId.longValue() == 0) {
            fileRecord.external = AppCore.featureFlags.getBoolean("filesExternal");
        }
        try {
            ContentResolver contentResolver = activity.getContentResolver();
            // Grants this package read access on the URI before opening it.
            activity.grantUriPermission(activity.getPackageName(), uri, 1);
            InputStream inputStreamOpenInputStream = contentResolver.openInputStream(uri);
            // available() gives only a size estimate for the free-space check; saveFileRecord
            // later sets size from the bytes actually read.
            fileRecord.size = inputStreamOpenInputStream.available();
            // Without enough space a copy is refused with a message and nothing is saved, but
            // links go ahead because they store no bytes.
            if (AppCore.appState.getFreeSpaceFor(activity) < fileRecord.size && !asLink) {
                AppCore.showResourceMessage(activity, 2131886597);
            } else {
                // Date naming reads the path as a local file; when that yields 0, as for content
                // URIs with no real file, the current time is used. The pattern gives
                // year.month.day hour:minute with no extension.
                if (nameByDate.booleanValue()) {
                    long j;
                    try {
                        j = new File(uri.getPath()).lastModified();
                    } catch (Exception e) {
                        j = 0;
                    }
                    try {
                        if (j == 0) {
                            j = new Date().getTime();
                        }
                        fileRecord.fileName = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(Long.valueOf(j));
                    } catch (Exception e2) {
                    }
                } else {
                    fileRecord.fileName = UriUtils.getDisplayName(activity, uri);
                }
                // A bounds-only decode records the dimensions without allocating pixels; it
                // consumes the stream, which is why the bytes are read from a new stream below.
                if (fileRecord.mimeType.startsWith("image/")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    try {
                        BitmapFactory.decodeStream(inputStreamOpenInputStream, null, options);
                        fileRecord.picWidth = options.outWidth;
                        fileRecord.picHeight = options.outHeight;
                    } catch (Exception e3) {
                        // A failing bounds decode returns at once, before anything is saved.
                        return Long.valueOf(fileRecord.id);
                    }
                }
                inputStreamOpenInputStream.close();
                if (asLink) {
                    fileRecord.linkUri = uri.toString();
                }
                // Only copies read the bytes; a link keeps data null, so saveFileRecord stores no
                // payload and size 0.
                if (!asLink) {
                    inputStreamOpenInputStream = contentResolver.openInputStream(uri);
                    fileRecord.data = readAll(inputStreamOpenInputStream);
                    if (fileRecord.data != null) {
                        fileRecord.picSize = fileRecord.data.length;
                    } else {
                        fileRecord.picSize = 0;
                    }
                }
                try {
                    fileRecord.id = saveFileRecord(fileRecord, 2, null).longValue();
                } catch (Exception e4) {
                    return Long.valueOf(fileRecord.id);
                }
            }
            // Closes the reopened stream, or the first one when the space check refused the
            // import.
            inputStreamOpenInputStream.close();
        } catch (Exception e5) {
        }
        try {
            NoteData.markModified();
        } catch (Exception e6) {
        }
        return Long.valueOf(fileRecord.id);
    }

    /**
     * Imports a URI in the background into the given slot, or into a new slot when none is given.
     * bool == FALSE cleans the export dir afterwards. nameByDate names the file by date. asLink stores a link
     * and takes a persistable permission so the link still works after a restart.
     */
    public static void loadFileAsync(Uri uri, MyImage myImage, String str, Boolean bool, final boolean nameByDate, final boolean asLink) {
        // A null URI does nothing, not even allocating a slot.
        if (uri == null) {
            return;
        }
        if (asLink) {
            try {
                activity.getContentResolver().takePersistableUriPermission(uri, 1);
            } catch (Exception e) {
            }
        }
        // Without a given slot a new one is added to the current row.
        final MyImage myImage2 = myImage == null ? obtainImageSlot() : myImage;
        // Placeholder image and fade show that an import is running until the preview replaces
        // them.
        myImage2.setImageResource(2131231619);
        startFadeAnimation(myImage2);
        final Boolean bool2 = bool;
        final Uri uri2 = uri;
        final String str2 = str;
        // The copy and database writes run off the UI thread; every view change is posted back to
        // it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                myImage2.post(new Runnable() {
                    @Override
                    public void run() {
                        NoteSearch.showSubItems(myImage2);
                        AppCore.scrollToView(myImage2);
                    }
                });
                Long lValueOf = 0L;
                ImageTag imageTag = null;
                // A slot that already holds a file id is overwritten in place, while an untagged
                // slot gets a new record and tag.
                if (myImage2.getTag() != null) {
                    imageTag = (ImageTag) myImage2.getTag();
                    lValueOf = Long.valueOf(imageTag.fileId);
                } else {
                    ImageTag imageTag2 = new ImageTag();
                    imageTag2.mimeType = str2;
                    imageTag = imageTag2;
                }
                // Fills an empty MIME type on an existing tag with the one given to this import.
                if (imageTag.mimeType.equals("")) {
                    imageTag.mimeType = str2;
                }
                final Long lImportFile = FileStore.importFile(lValueOf, str2, uri2, nameByDate, asLink);
                // A zero id means nothing was saved; the slot then shows the error image instead
                // of a preview.
                if (lImportFile.longValue() != 0) {
                    imageTag.fileId = lImportFile.longValue();
                    myImage2.setTag(imageTag);
                } else if (myImage2 != null) {
                    ((BaseActivity) myImage2.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileStore.stopFadeAnimation(myImage2);
                            myImage2.setImageResource(2131230956);
                        }
                    });
                }
                if (lImportFile.longValue() != 0) {
                    FileStore.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileStore.loadPreview(lImportFile.longValue(), myImage2);
                            FileStore.stopFadeAnimation(myImage2);
                        }
                    });
                }
                // With FALSE the export directory is removed once this import is done.
                if (!bool2) {
                    FileStore.cleanExportDir();
                }
            }
        }).start();
    }

    /**
     * Imports the result as copied bytes named by display name.
     */
    public static void handleIntent(Intent intent, MyImage myImage) {
        handleIntentResult(intent, myImage, false);
    }

    /**
     * Despite the name, this imports every URI as a link.
     */
    public static void handleIntentAsPreview(Intent intent, MyImage myImage, boolean nameByDate) {
        handleIntentData(intent, myImage, nameByDate, true);
    }

    /**
     * nameByDate names the file by date, and asLink imports as a link. A multi-select ClipData takes priority:
     * the first item goes into the given slot and each further item gets a new slot. A "data"
     * extra is a bitmap returned inline. With neither, the data URI is used, or the camera output
     * URI when there is none.
     */
    public static void handleIntentData(Intent intent, MyImage myImage, boolean nameByDate, boolean asLink) {
        if (intent != null) {
            ClipData clipData = intent.getClipData();
            if (clipData == null) {
                if (!intent.hasExtra("data")) {
                    Uri data = intent.getData();
                    if (data == null) {
                        // Camera results often carry no data URI, so the prepared output URI is
                        // used.
                        data = cameraOutputUri;
                    }
                    importUri(data, myImage, getMimeType(data), nameByDate, asLink);
                    return;
                }
                // A "data" extra with no ClipData is taken as an inline bitmap; if the extras
                // bundle is null nothing is imported.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    saveBitmapAsImage((Bitmap) extras.getParcelable("data"), myImage, asLink);
                    return;
                }
                return;
            }
            // Each selected item becomes its own slot: the first fills the given slot and later
            // ones get new slots.
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                String mimeType = getMimeType(uri);
                if (i > 0) {
                    myImage = obtainImageSlot();
                }
                importUri(uri, myImage, mimeType, nameByDate, asLink);
            }
        }
    }

    /**
     * Imports by copying the bytes, never as a link.
     */
    public static void handleIntentResult(Intent intent, MyImage myImage, boolean nameByDate) {
        handleIntentData(intent, myImage, nameByDate, false);
    }

    /**
     * Same as handleIntent: copied bytes named by display name.
     */
    public static void handleIntentFallback(Intent intent, MyImage myImage) {
        handleIntentResult(intent, myImage, false);
    }

    /**
     * Always adds a new empty slot (fileId 0) to the current row rather than reusing one, and
     * makes it currentImage; it returns null when there is still no row after initMoreButton.
     */
    public static MyImage obtainImageSlot() {
        if (currentRow == null && mainRow != null) {
            int mode = AppCore.pendingMode;
            NoteData.initMoreButton(activity);
        }
        if (currentRow != null) {
            MyImage myImage = (MyImage) findImageAndLabel(currentRow, 0L).first;
            currentImage = myImage;
            myImage.invalidate();
            return currentImage;
        }
        return null;
    }

    /**
     * Uses the intent's URI or the camera output, defaults an unknown type to image/jpeg, and
     * imports a copy named by date.
     */
    public static void handleImageIntent(Intent intent, MyImage myImage) {
        Uri data = null;
        if (intent != null) {
            data = intent.getData();
        }
        if (data == null) {
            data = cameraOutputUri;
        }
        if (data != null) {
            String mimeType = getMimeType(data);
            if (mimeType.equals("")) {
                mimeType = "image/jpeg";
            }
            importUri(data, myImage, mimeType, true, false);
        }
    }

    /**
     * Same as handleImageIntent with video/mp4 as the default type.
     */
    public static void handleVideoIntent(Intent intent, MyImage myImage) {
        Uri data = null;
        if (intent != null) {
            data = intent.getData();
        }
        if (data == null) {
            data = cameraOutputUri;
        }
        if (data != null) {
            String mimeType = getMimeType(data);
            if (mimeType.equals("")) {
                mimeType = "video/mp4";
            }
            importUri(data, myImage, mimeType, true, false);
        }
    }

    /**
     * Expects the URI as a "uri" string extra with an optional "filetype"; the type is guessed
     * from the URI when absent, and the copy is named by display name.
     */
    public static void handleFileTypeIntent(Intent intent, MyImage myImage) {
        String strStringExtra = "";
        Uri uri = null;
        if (intent != null) {
            strStringExtra = intent.getStringExtra("filetype");
            uri = Uri.parse(intent.getStringExtra("uri"));
        }
        if (uri == null) {
            uri = cameraOutputUri;
        }
        if (uri != null) {
            if (strStringExtra == null || strStringExtra.equals("")) {
                strStringExtra = getMimeType(uri);
            }
            importUri(uri, myImage, strStringExtra, false, false);
        }
    }

    /**
     * Gets a slot first when none is given; an inline bitmap takes priority over a URI, and a URI
     * is imported as image/jpeg named by date.
     */
    public static void handlePickedImage(Intent intent, MyImage myImage) {
        myImage = myImage == null ? obtainImageSlot() : myImage;
        Uri data = null;
        if (intent != null) {
            if (intent.hasExtra("data")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    saveBitmapAsImage((Bitmap) extras.getParcelable("data"), myImage, false);
                    return;
                }
                return;
            }
            data = intent.getData();
        }
        if (data == null) {
            data = cameraOutputUri;
        }
        if (data != null) {
            importImageUri(data, myImage, true, false);
        }
    }

    /**
     * Loads metadata only (mode 0). A link is opened with a VIEW intent for the URI and its
     * resolver type, while stored files open in ActivityFile under request 142; id 0 does nothing.
     */
    public static void openFile(long fileId, boolean fromOutside) {
        BaseActivity baseActivity = activity;
        if (fileId != 0L) {
            FileRecord fileRecordLoadFileRecord = loadFileRecord(Long.valueOf(fileId), 0, null);
            if (fileRecordLoadFileRecord.linkUri != null && !fileRecordLoadFileRecord.linkUri.equals("")) {
                Uri uri = Uri.parse(fileRecordLoadFileRecord.linkUri);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.addFlags(268435456);
                intent.addFlags(65536);
                intent.addFlags(1);
                intent.setDataAndType(uri, baseActivity.getContentResolver().getType(uri));
                baseActivity.startActivity(intent);
                return;
            }
            Intent intent2 = new Intent(activity.getApplicationContext(), (Class<?>) ActivityFile.class);
            intent2.putExtra("id_file", fileId);
            intent2.putExtra("from_outside", fromOutside);
            intent2.addFlags(67108864);
            intent2.addFlags(65536);
            intent2.addFlags(1);
            baseActivity.startActivityForResultRouted(intent2, 142, baseActivity);
        }
    }

    public static void openFileFromView(View view) {
        if (view != null && view.getTag() != null) {
            openFile(((ImageTag) view.getTag()).fileId, false);
        }
    }

    /**
     * menuName chooses the menu: "submenu_importfile", "submenu_exportfile", or "" for the main menu.
     * Export is offered only for a stored, non-link file. Items that change the row need edit
     * mode. The click handler reads currentImage when an item is picked, and submenus open again
     * on that same slot.
     */
    public static void showMenu(View view, final String menuName) {
        final BaseActivity baseActivity = activity;
        AppCore.hideSoftKeyboard(view);
        // currentImage is recorded here because the click handler runs later and reads the slot
        // from it.
        MyImage myImage = (MyImage) view;
        currentImage = myImage;
        ImageTag imageTag = null;
        FileRecord fileRecordLoadFileRecord;
        if (myImage != null) {
            imageTag = (ImageTag) myImage.getTag();
            // The record is loaded only as metadata (mode 0), to learn whether the file is a link.
            fileRecordLoadFileRecord = imageTag.fileId != 0 ? loadFileRecord(Long.valueOf(imageTag.fileId), 0, null) : null;
        } else {
            fileRecordLoadFileRecord = null;
        }
        ArrayList arrayList = new ArrayList();
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(activity, ThemeManager.getThemeStyle());
        // Camera items need a camera, and paste needs either a copied file id or a preview bitmap.
        if (menuName.equals("submenu_importfile")) {
            alertBuilder.setTitle(2131887421);
            if (AppCore.hasCamera(activity)) {
                arrayList.add(new MenuAdapter.MenuItem2("import_picture_camera", 2131886130, 2131231185));
                arrayList.add(new MenuAdapter.MenuItem2("import_video_camera", 2131886131, 2131231191));
            }
            arrayList.add(new MenuAdapter.MenuItem2("import_audio", 2131886125, 2131231255));
            arrayList.add(new MenuAdapter.MenuItem2("import_picture_gallery", 2131886126, 2131231187));
            arrayList.add(new MenuAdapter.MenuItem2("import_picture_other", 2131886127, 2131231607));
            arrayList.add(new MenuAdapter.MenuItem2("import_picture_other_link", 2131886128, 2131231218));
            arrayList.add(new MenuAdapter.MenuItem2("import_create_textfile", 2131886117, 2131230881));
            if (AppCore.copiedFileId != 0 || AppCore.previewBitmap != null) {
                arrayList.add(new MenuAdapter.MenuItem2("paste", 2131886136, 2131231455));
            }
        } else if (menuName.equals("submenu_exportfile") && imageTag != null && imageTag.fileId != 0 && !fileRecordLoadFileRecord.isLink) {
            alertBuilder.setTitle(2131887420);
            arrayList.add(new MenuAdapter.MenuItem2("MenuPic_SaveToDevice", 2131886143, 2131231512));
            arrayList.add(new MenuAdapter.MenuItem2("MenuPic_SaveRowToDevice", 2131886142, 2131231512));
            arrayList.add(new MenuAdapter.MenuItem2("send", 2131886145, 2131231532));
        } else {
            if (AppCore.rowController.editMode) {
                arrayList.add(new MenuAdapter.MenuItem2("submenu_importfile", 2131886132, 2131231448, true));
            }
            if (imageTag != null && imageTag.fileId != 0 && !fileRecordLoadFileRecord.isLink) {
                arrayList.add(new MenuAdapter.MenuItem2("submenu_exportfile", 2131886123, 2131231532, true));
            }
            if (imageTag != null && imageTag.fileId != 0) {
                arrayList.add(new MenuAdapter.MenuItem2("copy", 2131886115, 2131231034));
            }
            if (AppCore.rowController.editMode && (AppCore.copiedFileId != 0 || AppCore.previewBitmap != null)) {
                arrayList.add(new MenuAdapter.MenuItem2("paste", 2131886136, 2131231458));
            }
            if (imageTag != null && imageTag.fileId != 0) {
                arrayList.add(new MenuAdapter.MenuItem2("rename_file", 2131886138, 2131231479));
            }
            if (AppCore.rowController.editMode && imageTag != null && imageTag.fileId != 0) {
                arrayList.add(new MenuAdapter.MenuItem2("move_left", 2131886133, 2131230893));
            }
            if (AppCore.rowController.editMode && imageTag != null && imageTag.fileId != 0) {
                arrayList.add(new MenuAdapter.MenuItem2("move_right", 2131886134, 2131230896));
            }
            if (imageTag != null && imageTag.fileId != 0) {
                arrayList.add(new MenuAdapter.MenuItem2("shortcut_file", 2131886388, 2131231543, false));
            }
            if (imageTag != null && imageTag.fileId != 0) {
                arrayList.add(new MenuAdapter.MenuItem2("fileinfo", 2131886124, 2131231194));
            }
            if (AppCore.rowController.editMode) {
                arrayList.add(new MenuAdapter.MenuItem2("delete_pic", 2131886120, 2131231602));
            }
        }
        final MenuAdapter menuItemAdapter = new MenuAdapter(activity.getApplicationContext(), arrayList);
        alertBuilder.setAdapter(menuItemAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The item is found through the adapter, and the slot is read again from
                // currentImage at click time.
                final MenuAdapter.MenuItem2 menuItem2 = (MenuAdapter.MenuItem2) menuItemAdapter.getItem(i);
                MyImage myImage2 = FileStore.currentImage;
                ImageTag imageTag2 = null;
                if (myImage2 != null) {
                    imageTag2 = (ImageTag) myImage2.getTag();
                }
                if (imageTag2 != null && menuItem2.key.equals("submenu_EncodeTextToPic")) {
                    FileRecord fileRecordLoadFileWithBitmap = FileStore.loadFileWithBitmap(Long.valueOf(imageTag2.fileId));
                    fileRecordLoadFileWithBitmap.bitmap = BitmapEncoder.hideText(fileRecordLoadFileWithBitmap.bitmap, "Тестовое сообщение для проверки алгоритма шифрования текста в изображении!", FileStore.activity);
                    return;
                }
                // Reopens the chosen submenu on the same slot.
                if (menuItem2.key.equals("submenu_importfile")) {
                    FileStore.showMenu(FileStore.currentImage, menuItem2.key);
                    return;
                }
                if (menuItem2.key.equals("submenu_exportfile")) {
                    FileStore.showMenu(FileStore.currentImage, menuItem2.key);
                    return;
                }
                if (menuItem2.key.equals("shortcut_file")) {
                    AppCore.openFileFromImage(FileStore.activity, FileStore.currentImage);
                    return;
                }
                if (menuItem2.key.equals("import_picture_camera")) {
                    FileStore.capturePicture();
                    return;
                }
                if (menuItem2.key.equals("import_video_camera")) {
                    FileStore.captureVideo();
                    return;
                }
                if (menuItem2.key.equals("import_audio")) {
                    FileStore.recordAudio();
                    return;
                }
                // Multi-select picker for images and videos; results arrive under request 135.
                if (menuItem2.key.equals("import_picture_gallery")) {
                    Intent intentSetMultipleMimeTypes = FileStore.setMultipleMimeTypes(new Intent("android.intent.action.PICK"), new String[]{"image/*", "video/*"});
                    intentSetMultipleMimeTypes.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                    intentSetMultipleMimeTypes.putExtra("android.intent.extra.TITLE", AppCore.getString(2131887353));
                    intentSetMultipleMimeTypes.putExtra("return-data", true);
                    baseActivity.startActivityForResultRouted(intentSetMultipleMimeTypes, 135, baseActivity);
                    return;
                }
                // Needs storage permission; otherwise the click does nothing. It copies any
                // openable type, with multi-select, under request 136.
                if (menuItem2.key.equals("import_picture_other")) {
                    if (AppCore.appState.checkStoragePermission()) {
                        Intent intent = new Intent("android.intent.action.GET_CONTENT", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("*/*");
                        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.addFlags(1);
                        baseActivity.startActivityForResultRouted(intent, 136, baseActivity);
                        return;
                    }
                    return;
                }
                // OPEN_DOCUMENT with request 157 is the link variant; its results are meant to be
                // stored as links.
                if (menuItem2.key.equals("import_picture_other_link")) {
                    if (AppCore.appState.checkStoragePermission()) {
                        Intent intent2 = new Intent("android.intent.action.OPEN_DOCUMENT", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent2.setType("*/*");
                        intent2.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                        intent2.addCategory("android.intent.category.OPENABLE");
                        intent2.addFlags(193);
                        baseActivity.startActivityForResultRouted(intent2, 157, baseActivity);
                        return;
                    }
                    return;
                }
                // Saves an empty "newfile.txt" record first so the editor gets a real id, shows it
                // in a new slot, then opens the text editor under request 147; enc is taken from
                // rowController.zoomLevel as written.
                if (menuItem2.key.equals("import_create_textfile")) {
                    FileRecord fileRecord = new FileRecord();
                    fileRecord.mimeType = "text/plain";
                    fileRecord.fileName = "newfile.txt";
                    fileRecord.data = "".getBytes();
                    fileRecord.size = fileRecord.data.length;
                    fileRecord.external = AppCore.featureFlags.getBoolean("filesExternal");
                    fileRecord.enc = AppCore.rowController.zoomLevel;
                    fileRecord.noteId = AppCore.rowController.noteId;
                    long jLongValue = saveFileRecord(fileRecord, 2, null).longValue();
                    if (jLongValue > 0) {
                        MyImage myImageObtainImageSlot = FileStore.obtainImageSlot();
                        FileStore.loadPreview(jLongValue, myImageObtainImageSlot);
                        Intent intent3 = new Intent(FileStore.activity, (Class<?>) ActivityFileText.class);
                        intent3.putExtra("id_rec", fileRecord.id);
                        intent3.putExtra("editmode", true);
                        intent3.addFlags(67108864);
                        intent3.addFlags(65536);
                        baseActivity.startActivityForResultRouted(intent3, 147, baseActivity);
                        FileStore.stopFadeAnimation(myImageObtainImageSlot);
                        return;
                    }
                    return;
                }
                // Only the slot is removed; the MyFiles row goes when cleanupNoteFiles later runs
                // with a list that lacks its id.
                if (menuItem2.key.equals("delete_pic")) {
                    FileStore.removeImage(FileStore.currentImage);
                    return;
                }
                // The new name is bound as a query argument, then updateFileType may change the
                // type and preview, and the slot's preview and caption are reloaded.
                if (menuItem2.key.equals("rename_file")) {
                    if (imageTag2 != null && imageTag2.fileId != 0) {
                        final FileRecord fileRecordLoadFileRecord2 = FileStore.loadFileRecord(Long.valueOf(imageTag2.fileId), 0, null);
                        try {
                            MaterialAlertDialogBuilder alertBuilder2 = new MaterialAlertDialogBuilder(FileStore.activity, ThemeManager.getThemeStyle());
                            alertBuilder2.setTitle(AppCore.appState.getString(2131886138));
                            final EditText editText = new EditText(FileStore.activity);
                            editText.requestFocus();
                            editText.setInputType(98305);
                            editText.setText(fileRecordLoadFileRecord2.fileName);
                            alertBuilder2.setView(editText);
                            alertBuilder2.setPositiveButton(AppCore.appState.getString(2131886161), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface2, int i2) {
                                    fileRecordLoadFileRecord2.fileName = editText.getText().toString();
                                    SQLiteDatabase database = AppCore.appState.openDatabase();
                                    if (database != null) {
                                        database.execSQL("update MyFiles set filename=? where ID=" + String.valueOf(fileRecordLoadFileRecord2.id), new Object[]{fileRecordLoadFileRecord2.fileName});
                                        FileStore.updateFileType(fileRecordLoadFileRecord2);
                                        FileStore.loadPreview(fileRecordLoadFileRecord2.id, FileStore.currentImage);
                                    }
                                }
                            });
                            alertBuilder2.setNegativeButton(AppCore.appState.getString(2131886082), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface2, int i2) {
                                    AppCore.hideKeyboard();
                                }
                            });
                            alertBuilder2.show();
                            AppCore.showKeyboard(editText);
                            return;
                        } catch (Exception e) {
                            AppCore.showToast(FileStore.activity, e.getMessage());
                            return;
                        }
                    }
                    return;
                }
                // pendingTag tells the result handler which file to write. Below AppCore.sizeLimit
                // the in-app file manager opens at the last used path, otherwise the system folder
                // picker, both under request 126.
                if (menuItem2.key.equals("MenuPic_SaveToDevice")) {
                    if (imageTag2 != null && imageTag2.fileId != 0) {
                        FileStore.pendingTag = imageTag2;
                        if (Build.VERSION.SDK_INT < AppCore.sizeLimit) {
                            String lastPath = AppState.getPrefString(FileStore.activity, "FileManagerLastPath", Environment.getExternalStoragePublicDirectory("").getPath());
                            AppCore.openFileManager(FileStore.activity, ActivityFileManager.MODE_PANEL, lastPath, 126);
                            return;
                        }
                        Intent intent4 = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        intent4.putExtra("android.content.extra.SHOW_ADVANCED", true);
                        baseActivity.startActivityForResultRouted(intent4, 126, baseActivity);
                        return;
                    }
                    return;
                }
                // Same as the single-file export, except that the system folder picker returns
                // under request 127.
                if (menuItem2.key.equals("MenuPic_SaveRowToDevice")) {
                    if (imageTag2 != null && imageTag2.fileId != 0) {
                        FileStore.pendingTag = imageTag2;
                        if (Build.VERSION.SDK_INT < AppCore.sizeLimit) {
                            String lastPath2 = AppState.getPrefString(FileStore.activity, "FileManagerLastPath", Environment.getExternalStoragePublicDirectory("").getPath());
                            AppCore.openFileManager(FileStore.activity, ActivityFileManager.MODE_PANEL, lastPath2, 126);
                            return;
                        }
                        Intent intent5 = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        intent5.putExtra("android.content.extra.SHOW_ADVANCED", true);
                        baseActivity.startActivityForResultRouted(intent5, 127, baseActivity);
                        return;
                    }
                    return;
                }
                if (menuItem2.key.equals("send")) {
                    if (imageTag2 != null && imageTag2.fileId != 0) {
                        AppCore.shareFile(FileStore.activity, imageTag2.fileId);
                        return;
                    }
                    return;
                }
                // Only the id is kept; paste duplicates that row later, so the source must still
                // exist when pasting.
                if (menuItem2.key.equals("copy")) {
                    if (imageTag2 != null && imageTag2.fileId != 0) {
                        AppCore.copiedFileId = imageTag2.fileId;
                        return;
                    }
                    return;
                }
                // A copied file id wins over a preview bitmap. The row is duplicated along with
                // its parts or disk files, and a slot is obtained when none is current.
                if (menuItem2.key.equals("paste")) {
                    if (AppCore.copiedFileId != 0) {
                        FileRecord fileRecordLoadFileRecord3 = FileStore.loadFileRecord(Long.valueOf(AppCore.copiedFileId), 2, null);
                        fileRecordLoadFileRecord3.id = FileStore.duplicateFile(AppCore.copiedFileId);
                        if (FileStore.currentImage == null) {
                            FileStore.obtainImageSlot();
                        }
                        if (FileStore.currentImage != null) {
                            FileStore.loadPreview(fileRecordLoadFileRecord3.id, FileStore.currentImage);
                        }
                        NoteData.markModified();
                        return;
                    }
                    // A bitmap paste is saved as "pdfpage.jpg", then recycled and cleared so it
                    // can be pasted only once.
                    if (AppCore.previewBitmap != null && !AppCore.previewBitmap.isRecycled()) {
                        FileRecord fileRecord2 = new FileRecord();
                        fileRecord2.bitmap = AppCore.previewBitmap;
                        fileRecord2.fileName = "pdfpage.jpg";
                        fileRecord2.mimeType = "image/jpeg";
                        fileRecord2.external = AppCore.featureFlags.getBoolean("filesExternal");
                        fileRecord2.enc = AppCore.rowController.zoomLevel;
                        fileRecord2.id = FileStore.saveBitmapFile(fileRecord2).longValue();
                        if (FileStore.currentImage == null) {
                            FileStore.obtainImageSlot();
                        }
                        if (FileStore.currentImage != null) {
                            FileStore.loadPreview(fileRecord2.id, FileStore.currentImage);
                        }
                        NoteData.markModified();
                        AppCore.previewBitmap.recycle();
                        AppCore.previewBitmap = null;
                        return;
                    }
                    return;
                }
                // Moves the slot one place left by taking out the previous sibling and reinserting
                // it after this one; with A, B, C and C clicked, B is removed and added back at
                // index 2, giving A, C, B.
                if (menuItem2.key.equals("move_left")) {
                    if (FileStore.currentImage != null) {
                        MyPanel myPanel = (MyPanel) FileStore.currentImage.getParent();
                        if (myPanel != null) {
                            MyPanel myPanel2 = (MyPanel) myPanel.getParent();
                            int iIndexOfChild = myPanel2.indexOfChild(myPanel);
                            if (iIndexOfChild > 0) {
                                MyPanel myPanel3 = (MyPanel) myPanel2.getChildAt(iIndexOfChild - 1);
                                myPanel2.removeViewAt(iIndexOfChild - 1);
                                myPanel2.addView(myPanel3, iIndexOfChild);
                                NoteData.markModified();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Moves the slot one place right by removing it and adding it at index+1; with A,
                // B, C and a trailing view, B goes to index 2, giving A, C, B.
                if (menuItem2.key.equals("move_right")) {
                    if (FileStore.currentImage != null) {
                        MyPanel myPanel4 = (MyPanel) FileStore.currentImage.getParent();
                        if (myPanel4 != null) {
                            MyPanel myPanel5 = (MyPanel) myPanel4.getParent();
                            int iIndexOfChild2 = myPanel5.indexOfChild(myPanel4);
                            if (iIndexOfChild2 < myPanel5.getChildCount() - 1) {
                                myPanel5.removeViewAt(iIndexOfChild2);
                                myPanel5.addView(myPanel4, iIndexOfChild2 + 1);
                                NoteData.markModified();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (menuItem2.key.equals("fileinfo") && imageTag2 != null && imageTag2.fileId != 0) {
                    AppCore.showFileInfoForView(FileStore.activity, FileStore.currentImage);
                }
            }
        });
        alertBuilder.setCancelable(true);
        AlertDialog dialog = alertBuilder.create();
        // The dialog is styled by configureDialog before it is shown.
        AppCore.configureDialog(dialog);
        dialog.show();
    }

    /**
     * Finds the row's file panel by a fixed view id, takes its first child as the scroll container
     * and adds a slot tagged with j; it returns null when the panel or container is missing.
     */
    public static Pair findImageAndLabel(MyRow myRow, long j) {
        MyPanel myPanel = (MyPanel) myRow.findViewById(2131297150);
        if (myPanel != null) {
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView) myPanel.getChildAt(0);
            if (horizontalScrollView != null) {
                return addImageSlot(horizontalScrollView, j);
            }
            return null;
        }
        return null;
    }

    /**
     * One query supplies everything the slot shows: the preview or a type icon, a badge, and a
     * caption built from feature flags. The slot's tag is replaced with the id, MIME type and enc
     * value, and the bitmap is returned.
     */
    public static Bitmap loadPreview(long j, MyImage myImage) {
        int i;
        String str;
        String str2;
        String string;
        int i3;
        boolean zBooleanValue;
        SQLiteDatabase database = AppCore.appState.openDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append(" select preview, pic_width, pic_height, pic_size, preview_width, preview_height, preview_size, filename,filetype,filesize, enc, external, linkUri from MyFiles where ID=");
        sb.append(String.valueOf(j));
        sb.append(" ");
        Cursor cursorRawQuery = database.rawQuery(sb.toString(), null);
        byte[] blob = null;
        // A missing row leaves zero and empty values, so the slot gets the generic type icon and
        // no caption.
        if (cursorRawQuery == null || cursorRawQuery.getCount() <= 0 || !cursorRawQuery.moveToFirst()) {
            i = 0;
            str = "";
            str2 = "";
            string = "";
            i3 = 0;
            zBooleanValue = false;
        } else {
            blob = cursorRawQuery.getBlob(0);
            cursorRawQuery.getInt(1);
            cursorRawQuery.getInt(2);
            cursorRawQuery.getInt(3);
            // Column 6 is preview_size; a positive value is what counts as having a preview.
            i = cursorRawQuery.getInt(6);
            string = cursorRawQuery.getString(8);
            int i2 = cursorRawQuery.getInt(9);
            int i4 = cursorRawQuery.getInt(6);
            i3 = cursorRawQuery.getInt(10);
            // Same "true"/"false" text parsing as in loadFileRecord.
            zBooleanValue = Boolean.valueOf(cursorRawQuery.getString(11)).booleanValue();
            String string2 = cursorRawQuery.getString(12);
            if (string2 == null) {
                string2 = "";
            }
            // The caption joins the enabled parts with newlines: name, then file size, then
            // preview size for images only. With name and file size enabled it reads as the name,
            // a newline and the formatted size.
            String str3 = AppCore.featureFlags.getBoolean("Pic_ShowFileName") ? "" + cursorRawQuery.getString(7) : "";
            if (AppCore.featureFlags.getBoolean("Pic_ShowSizePic")) {
                if (!str3.equals("")) {
                    str3 = str3 + "\n";
                }
                str3 = str3 + AppCore.formatFileSize(i2);
            }
            if (AppCore.featureFlags.getBoolean("Pic_ShowSizePreview") && string.startsWith("image/")) {
                if (!str3.equals("")) {
                    str3 = str3 + "\n";
                }
                str3 = str3 + AppCore.formatFileSize(i4);
            }
            str2 = string2;
            str = str3;
            cursorRawQuery.close();
        }
        if (cursorRawQuery != null && !cursorRawQuery.isClosed()) {
            cursorRawQuery.close();
        }
        AppCore.appState.releaseDatabase(database);
        // External rows keep the preview in the "<id>p" file instead of the blob.
        if (zBooleanValue && i > 0) {
            try {
                File file = new File(AppState.getAttachmentDir(activity), getPreviewFileName(j));
                if (file.exists()) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    blob = new byte[fileInputStream.available()];
                    fileInputStream.read(blob);
                    fileInputStream.close();
                }
            } catch (IOException e) {
            }
        }
        Bitmap bitmapDecodeResource = null;
        // Without preview bytes the MIME type's icon is drawn instead.
        if (blob == null || i <= 0) {
            bitmapDecodeResource = BitmapFactory.decodeResource(activity.getResources(), getIconResId(string));
        } else {
            try {
                bitmapDecodeResource = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            } catch (OutOfMemoryError e2) {
                AppCore.appState.showMessageRes(2131887451);
            } catch (Exception e3) {
            }
        }
        if (bitmapDecodeResource != null) {
            // An encrypted row gets badge 3, otherwise a link gets badge 4; an encrypted link
            // shows only the encryption badge.
            if (i3 == 1) {
                bitmapDecodeResource = AppCore.drawBadgeBitmap(activity, bitmapDecodeResource, 3);
            } else if (!str2.equals("")) {
                bitmapDecodeResource = AppCore.drawBadgeBitmap(activity, bitmapDecodeResource, 4);
            }
            if (myImage != null) {
                myImage.setImageBitmap(bitmapDecodeResource);
            }
        }
        MyPanel myPanel = myImage != null ? (MyPanel) myImage.getParent() : null;
        if (myPanel != null && myPanel.getChildCount() > 1) {
            MyText myText = (MyText) myPanel.getChildAt(1);
            if (myText != null) {
                // 100 dp converted to pixels for this screen caps the caption width.
                int i5 = (int) TypedValue.applyDimension(1, 100.0f, activity.getResources().getDisplayMetrics());
                myText.setMaxWidth(i5);
                if (!"".equals(str)) {
                    myText.setText(str);
                    myText.setVisibility(0);
                    AppCore.rowController.styleText(myText);
                } else {
                    myText.setVisibility(8);
                }
                myText.setMaxWidth(i5);
            }
        }
        if (myImage != null) {
            // A fresh tag replaces the old one, so label and index return to their defaults.
            ImageTag imageTag = new ImageTag();
            imageTag.fileId = j;
            imageTag.mimeType = string;
            imageTag.encFlag = i3;
            myImage.setTag(imageTag);
        }
        AppCore.appState.releaseDatabase(database);
        return bitmapDecodeResource;
    }

    /**
     * Reuses the slot's file id so the bitmap overwrites that row, or creates a row when the slot
     * is empty; it saves as "pic.jpg" with image/jpeg and then loads the preview.
     */
    public static void saveBitmapAsImage(Bitmap bitmap, MyImage myImage, boolean z) {
        if (bitmap == null) {
            return;
        }
        FileRecord fileRecord = new FileRecord();
        ImageTag imageTag = null;
        Long lValueOf = 0L;
        if (myImage != null && myImage.getTag() != null) {
            imageTag = (ImageTag) myImage.getTag();
            lValueOf = Long.valueOf(imageTag.fileId);
        }
        if (myImage == null) {
            myImage = obtainImageSlot();
        }
        myImage.setImageResource(2131231619);
        if (imageTag == null) {
            imageTag = new ImageTag();
        }
        fileRecord.id = lValueOf.longValue();
        fileRecord.bitmap = bitmap;
        fileRecord.mimeType = "image/jpeg";
        fileRecord.fileName = "pic.jpg";
        long jLongValue = saveBitmapFile(fileRecord).longValue();
        if (jLongValue != 0) {
            imageTag.fileId = jLongValue;
            myImage.setTag(imageTag);
            loadPreview(jLongValue, myImage);
        }
    }

    /**
     * Quality comes from the pic_compress_value flag, on the 0 to 100 scale Bitmap.compress uses.
     */
    public static byte[] compressToJpeg(Bitmap bitmap) {
        return encodeJpeg(bitmap, AppCore.featureFlags.getInt("pic_compress_value"));
    }

    /**
     * Encodes the bitmap at quality i into a new byte array.
     */
    public static byte[] encodeJpeg(Bitmap bitmap, int i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, i, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Loads a new animation each time and keeps the last one in fadeAnimation.
     */
    public static void startFadeAnimation(MyImage myImage) {
        fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in_quick);
        myImage.startAnimation(fadeAnimation);
    }

    public static void stopFadeAnimation(MyImage myImage) {
        myImage.clearAnimation();
    }

    /**
     * Encodes the preview at fixed quality 75 and stores it with the bitmap's own dimensions; a
     * null bitmap returns false.
     */
    public static boolean savePreviewBitmap(Long l, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        try {
            byte[] bArrEncodeJpeg = encodeJpeg(bitmap, 75);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (bArrEncodeJpeg != null) {
                return savePreview(l, bArrEncodeJpeg, width, height);
            }
            AppCore.appState.showErrorToast("arr is empty!");
            return false;
        } catch (Exception e) {
            AppCore.appState.showErrorToast(e.getMessage());
            return false;
        }
    }

    /**
     * Previews longer than partSize are refused with a message, since previews are never split
     * into parts. Internal rows store the bytes in the column, while external rows store "" there
     * and write the "<id>p" file. It returns true when the row update matched.
     */
    public static boolean savePreview(Long l, byte[] bArr, int i, int i2) {
        boolean z = false;
        if (bArr == null) {
            return false;
        }
        try {
            boolean zBooleanValue = Boolean.valueOf(AppCore.appState.queryString("MyFiles", "external", "ID", String.valueOf(l))).booleanValue();
            if (bArr.length > AppCore.featureFlags.partSize) {
                AppCore.showResourceMessage(activity, 2131886823);
                return false;
            }
            ContentValues contentValues = new ContentValues();
            if (!zBooleanValue) {
                contentValues.put("preview", bArr);
            } else {
                contentValues.put("preview", "");
            }
            contentValues.put("preview_width", Integer.valueOf(i));
            contentValues.put("preview_height", Integer.valueOf(i2));
            // preview_size is set even for external rows, because loadFileRecord and loadPreview
            // read it to decide whether a preview exists.
            contentValues.put("preview_size", Integer.valueOf(bArr.length));
            SQLiteDatabase database = AppCore.appState.openDatabase();
            if (database.update("MyFiles", contentValues, "ID=?", new String[]{String.valueOf(l)}) > 0) {
                z = true;
            }
            if (zBooleanValue) {
                File storageDir = AppState.getAttachmentDir(activity);
                // An empty array updates the columns with size 0 but writes no file.
                if (bArr.length > 0) {
                    try {
                        File file = new File(storageDir, getPreviewFileName(l.longValue()));
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            fileOutputStream.write(bArr);
                        }
                    } catch (IOException e) {
                        AppCore.appState.showErrorToast(e.getMessage());
                    }
                }
            }
            AppCore.appState.releaseDatabase(database);
        } catch (Exception e2) {
            AppCore.appState.showErrorToast(e2.getMessage());
        }
        return z;
    }

    /**
     * inSampleSize applies only when decoding, so the bitmap is re-encoded at quality 100 and
     * decoded subsampled. For 4000x3000 with previewMaxSide 500 the sample is 8, giving 500x375.
     * An id of 0 or less returns the scaled bitmap without storing it.
     */
    public static Bitmap downscaleAndStore(long j, Bitmap bitmap) {
        if (bitmap != null) {
            int iCalcSampleSize = calcSampleSize(0, bitmap.getWidth(), bitmap.getHeight());
            byte[] bArrEncodeJpeg = encodeJpeg(bitmap, 100);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = iCalcSampleSize;
            options.inPreferQualityOverSpeed = true;
            options.inDither = true;
            options.inScaled = false;
            bitmap = BitmapFactory.decodeByteArray(bArrEncodeJpeg, 0, bArrEncodeJpeg.length, options);
            if (j > 0) {
                savePreviewBitmap(Long.valueOf(j), bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Picks the smallest sample size that fits the image within maxPicSide squared pixels, then
     * decodes and retries with larger samples up to 32 on errors. Non-image data or repeated
     * failure gives the fallback resource.
     */
    public static Bitmap decodeFileBitmap(FileRecord fileRecord) {
        String message = "";
        if (fileRecord != null && fileRecord.data != null && fileRecord.mimeType.startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            if (!decodeBoundsPending) {
                // find a sample size that keeps the picture within maxPicSide squared pixels
                options.inJustDecodeBounds = true;
                while (options.inSampleSize <= 32 && (options.inSampleSize == 1 || (options.outWidth > 0 && options.outHeight > 0))) {
                    BitmapFactory.decodeByteArray(fileRecord.data, 0, fileRecord.data.length, options);
                    // For 4000x3000 and maxPicSide 2000 the limit is 4,000,000: sample 1 gives
                    // 12,000,000, too many, and sample 2 gives 2000x1500, which fits.
                    if (options.outWidth * options.outHeight <= AppCore.featureFlags.maxPicSide * AppCore.featureFlags.maxPicSide) {
                        break;
                    }
                    options.inSampleSize++;
                }
            }
            decodeBoundsPending = false;
            options.inJustDecodeBounds = false;
            // A successful decode returns at once; a failure raises the sample size and tries
            // again until it passes 32.
            do {
                try {
                    fileRecord.bitmap = BitmapFactory.decodeByteArray(fileRecord.data, 0, fileRecord.data.length, options);
                    return fileRecord.bitmap;
                } catch (OutOfMemoryError e) {
                    message = e.getMessage();
                } catch (Exception e2) {
                    message = e2.getMessage();
                }
            } while (++options.inSampleSize <= 32);
            AppCore.appState.showErrorToast(message);
        }
        if (fileRecord != null) {
            fileRecord.bitmap = BitmapFactory.decodeResource(activity.getApplicationContext().getResources(), 2131230956);
        }
        return fileRecord.bitmap;
    }

    /**
     * For each side it finds the smallest divisor whose integer quotient is at most the limit,
     * then takes the larger of the two. With limit 500, 4000x3000 gives 8 and 6, so the result is
     * 8; i as 0 means previewMaxSide.
     */
    public static int calcSampleSize(int i, int i2, int i3) {
        if (i == 0) {
            i = AppCore.featureFlags.previewMaxSide;
        }
        int i4 = 1;
        int i5 = 1;
        while (i2 / i5 > i) {
            i5++;
        }
        while (i3 / i4 > i) {
            i4++;
        }
        return Math.max(i5, i4);
    }

    /**
     * Inflates one slot panel and inserts it before the last child of the container's first child.
     * Click on the image or its label opens the file, and long-click opens the menu. It returns
     * the image and label, or nulls when the container is empty.
     */
    public static Pair addImageSlot(ViewGroup viewGroup, long j) {
        TextView textView;
        MyImage myImage = null;
        MyPanel myPanel = (MyPanel) viewGroup.getChildAt(0);
        if (myPanel != null) {
            MyPanel viewInflate = (MyPanel) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2131493106, (ViewGroup) null);
            // Inserting at childCount-1 keeps the trailing child last, which onImageClick relies
            // on when it leaves that child out.
            myPanel.addView(viewInflate, myPanel.getChildCount() - 1);
            final MyImage myImage2 = (MyImage) viewInflate.getChildAt(0);
            if (myImage2 != null) {
                ImageTag imageTag = new ImageTag();
                imageTag.fileId = j;
                myImage2.setTag(imageTag);
                myImage2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FileStore.onImageClick(view);
                    }
                });
                myImage2.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        FileStore.showFileMenu(view);
                        return true;
                    }
                });
            }
            TextView textView2 = (TextView) viewInflate.getChildAt(1);
            if (textView2 != null) {
                textView2.setHint(2131886093);
                textView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FileStore.onImageClick(myImage2);
                    }
                });
                textView2.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (view.getParent() != null) {
                            MyPanel myPanel2 = (MyPanel) view.getParent();
                            if (myPanel2.getChildCount() > 0) {
                                MyImage myImage3 = (MyImage) myPanel2.getChildAt(0);
                                if (myImage3 != null) {
                                    FileStore.showFileMenu(myImage3);
                                }
                            }
                        }
                        return true;
                    }
                });
            }
            textView = textView2;
            myImage = myImage2;
        } else {
            textView = null;
        }
        return new Pair(myImage, textView);
    }

    /**
     * Forces image/jpeg as the MIME type whatever the URI holds.
     */
    public static void importImageUri(Uri uri, MyImage myImage, boolean z, boolean z2) {
        importUri(uri, myImage, "image/jpeg", z, z2);
    }
}
