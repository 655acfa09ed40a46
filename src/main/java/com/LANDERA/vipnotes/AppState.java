/*
 * Keeps the app's single SQLite database open and answers every other part of the app that needs
 * notes, settings, messages, sort orders or note paths from it, along with file copies, free-space
 * checks, preference access, toasts and AES wrappers keyed by the session key. getInstance builds
 * one instance from the application context. The constructor registers it in AppCore.appState,
 * brings the database file to the current version (copying it from assets when absent) and sets
 * the free-edition flags. Queries go through openDatabase, which hands out one static handle that
 * stays open between calls. Replacing the database file is bracketed by beginRestore, which closes
 * every handle, and endRestore, which reopens, upgrades and reloads settings.
 */
package com.LANDERA.vipnotes;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.util.Pair;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.LANDERA.vipnotes.tasks.Reminder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import prefs.PrefsProvider;
import helpers.UriUtils;
import app.styleable.AesCipher;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AppState extends SQLiteOpenHelper {
    public Context appContext;

    /**
     * Also passed to SQLiteOpenHelper, whose onCreate and onUpgrade are empty; the version that
     * drives upgrades is the one stored in MySettings row 1 and compared in checkDatabaseVersion.
     */
    public final static int DATABASE_VERSION=70;
    /**
     * Set by initFreeEdition from the package name; with underNoteLimit it decides
     * canUseFreeFeature.
     */
    public Boolean isFreeVersion=false;
    /**
     * True in the free edition while the note count read at initFreeEdition is at most 10.
     */
    Boolean underNoteLimit=false;
    /**
     * Either flag makes checkDatabaseVersion run DatabaseUpgrader even when the stored version
     * already equals DATABASE_VERSION.
     */
    Boolean forceUpgrade=false;
    Boolean forceAutoSave=false;

    /**
     * Name of the live database file and of the asset that restoreDatabaseFromAssets copies over
     * it.
     */
    public static String DB_NAME="MyData.db";
    /**
     * Backup copy written by exportDatabase and read back by restoreDatabase and
     * openBackupDatabase, either beside the live file or under treeUri.
     */
    public static String BACKUP_DB_NAME="MyData1.db";

    /**
     * A non-empty value sends exportDatabase to the document tree in treeUri instead of the local
     * backup file.
     */
    public String customPath="";
    public Uri treeUri=null;
    /**
     * Document created by the last successful copyFileToUri; restoreDatabase copies from it and
     * then deletes it.
     */
    public Uri createdUri=null;
    /**
     * Static so that every caller of openDatabase shares one connection; closeDatabase and
     * disableReminders close it, and the next openDatabase reopens it.
     */
    public static SQLiteDatabase sharedDatabase;

    /**
     * Passed as the mode argument to every AesCipher call made through this class.
     */
    public int encryptionMode=0;
    public int mode=0;
    public String passwordCache="";
    /**
     * md5 of the password in use, used as the key by the *WithSession methods.
     */
    public String sessionKey="";
    /**
     * Session key encrypted under itself; unlockWithEmptyPassword tests it by decrypting.
     */
    public String encryptedKey="";
    public String savedKey="";
    public Boolean unlocked= false;

    public int noteCount = 0;
    public int fileCount = 0;
    // Unread messages (MyMessages rows not checked), loaded with the settings.
    public int countMessages = 0;


    /**
     * Copies of the last toast's text, length and gravity, written by the thread that postToast
     * starts.
     */
    public String toastText="";
    public int toastLength=0;
    public int toastGravity=Gravity.TOP;
    /**
     * Message code that messageHandler accepts; messages with any other code are ignored.
     */
    public int toastWhat=100100;

    private static AppState INSTANCE;
    
    /**
     * Synchronized so two threads can't create two helpers on the same file; only the first
     * context matters, and its application context is kept so no activity is held for the life of
     * the process.
     */
    public static synchronized AppState getInstance(Context context) {
        if (INSTANCE == null) {
            Context appContext = context.getApplicationContext();
            if (appContext == null) appContext = context;
            INSTANCE = new AppState(appContext);

        }
        return INSTANCE;
    }
    /**
     * Order matters: appContext must be set before checkDatabaseVersion, because
     * getDatabaseVersion resolves the file path from it. initFreeEdition comes last, because it
     * counts notes in the database that the version check may just have created or upgraded.
     */
    private AppState(Context context) {
        // The helper is given the full path from getDbPath, so it opens the file on whichever
        // storage the "dbpath" preference selects, not only in the default databases folder.
        super(context, getDbPath(context,DB_NAME),null,DATABASE_VERSION);
        // WAL stays off; onConfigure also forces the DELETE journal on each connection, so the
        // database remains one file that can be copied or replaced as a whole.
        setWriteAheadLoggingEnabled(false);
        appContext=context;
        AppCore.appState = this;
        checkDatabaseVersion();
        initFreeEdition();
    }

    /**
     * Walks the tree breadth-first with a queue instead of recursion and adds the length of every
     * entry, files and sub-directories alike. A plain file returns its own length, and null or a
     * missing path returns 0. Example: a folder with files of 100 and 50 bytes and an empty
     * sub-folder gives 150 plus whatever length the platform reports for that sub-folder.
     */
    public static long folderSize(File directory) {
        if(directory==null || !directory.exists()) return 0;
        if(!directory.isDirectory()) return directory.length();
        long length = 0;
        List<File> files = new LinkedList<File>();
        files.add(directory);
        while(!files.isEmpty()){
            File f = files.remove(0);
            if(!f.exists()) continue;
            File[] fs = f.listFiles();
            // listFiles gives null on an unreadable directory; such folders are skipped instead of
            // failing the whole sum.
            if(fs==null || fs.length==0) continue;
            for(File cf : fs){
                length += cf.length();
                if(cf.isDirectory()) files.add(cf);
            }}
        return length;
    }



    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor ed = PrefsProvider.get(context).edit();
        ed.putInt(key, value);
        ed.apply();
    }


    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor ed = PrefsProvider.get(context).edit();
        ed.putLong(key, value);
        ed.apply();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor ed = PrefsProvider.get(context).edit();
        ed.putString(key, value);
        ed.apply();
    }

    public static int getPrefInt(Context context, String key, int defaultValue) {
        SharedPreferences sp = PrefsProvider.get(context);
        if (sp.contains(key)) {
            return sp.getInt(key, defaultValue);
        }
        return 0;
    }

    public static long getPrefLong(Context context, String key, long defaultValue) {
        SharedPreferences sp = PrefsProvider.get(context);
        if (sp.contains(key)) {
            return sp.getLong(key, defaultValue);
        }
        return 0;
    }

    public static String getPrefString(Context context, String key, String defaultValue) {
        SharedPreferences sp = PrefsProvider.get(context);
        if (sp.contains(key)) {
            return sp.getString(key, defaultValue);
        }
        return "";
    }

    /**
     * True when the directory already existed or mkdirs created it with all missing parents.
     */
    public static Boolean ensureDir(File dir) {
        Boolean created = dir.exists();
        if (!created) {
            return dir.mkdirs();
        }
        return created;
    }

    public static String attachmentDirName() {
        return "att";
    }

    /**
     * Same storage choice as the database, with "att" as the file name, so attachments sit beside
     * the database file.
     */
    public static String getAttachmentPath(Context context) {
        return getDbPath(context, attachmentDirName());
    }

    /**
     * The "dbpath" preference is a 1-based index into the app's external files directories; 0 and
     * 1 both select the first. Example: dbpath=2 reads entry 1. An out-of-range index or a
     * directory that doesn't exist yields "".
     */
    public static String getExternalDbPath(Context context) {
        int StorageIndex=getPrefInt(context,"dbpath",0);
        if (StorageIndex>0) {
            StorageIndex--;
        }

        if (ContextCompat.getExternalFilesDirs(context,null).length>StorageIndex) {
            File externalFiles = ContextCompat.getExternalFilesDirs(context,null)[StorageIndex];
            if (externalFiles.exists()) {
                return externalFiles.getAbsolutePath();
            }
        }
        return "";
    }

    public static File getAttachmentDir(Context context) {
        File dir = new File(getAttachmentPath(context));
        ensureDir(dir);
        return dir;
    }

    /**
     * Resolves a name inside the database folder. With "dbpath" at 0 this is the context's default
     * database path. With dbpath=n it is external files directory n-1 plus "/databases/" plus the
     * name, and just the folder when the name is empty. It falls back to the default path when
     * that directory is missing, unreadable or unwritable. A null context yields "".
     */
    public static String getDbPath(Context context, String filename) {
        File checkDir;
        int StorageIndex;

        if (context == null) {
            return  "";
        }

        File defaultDir = context.getDatabasePath(filename);

        if (defaultDir == null) return "";

        String defaultPath = defaultDir.toString();

        StorageIndex=AppState.getPrefInt(context,"dbpath",0);

        // Uses >= because the preference is 1-based: with two external directories, dbpath=2 is
        // valid and selects index 1.
        if (StorageIndex>0 && ContextCompat.getExternalFilesDirs(context,null).length>=StorageIndex) {

            checkDir = ContextCompat.getExternalFilesDirs(context, null)[StorageIndex-1];

            if (checkDir.exists())
                if (checkDir.canRead() && checkDir.canWrite()) {
                    String path = checkDir.getAbsolutePath()+"/"+"databases";

                    if (!filename.equals("")) {
                        return path + "/" + filename;
                    } else {
                        return path;
                    }
                } else {
                    return defaultPath;
                }
            else {
                return defaultPath;
            }
        }
        return defaultPath;
    }

    public void showErrorToast(String text) {
        showMessageWithDuration(text, Toast.LENGTH_LONG);
    }

    /**
     * Streams the content in 64 KiB chunks into a local file, replacing any file already there.
     * Any exception is shown as a toast and gives false. The streams are closed before result is
     * set, so a failing close also counts as failure; closeQuietly in finally covers the paths
     * that threw earlier.
     */
    public boolean copyUriToFile(Context context, Uri uriFrom, String FileTo) {
        boolean result=false;
        InputStream in = null;
        OutputStream out = null;
        try {
            ContentResolver resolver=context.getContentResolver();
            in = resolver.openInputStream(uriFrom);
            out = new FileOutputStream(FileTo);
            byte[] buf = new byte[0x10000];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();

            result=true;

        } catch (Exception ex) {
            AppCore.appState.showMessage(ex.getMessage());
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }

        return  result;
    }

    /**
     * Same chunked copy between two local paths. It first creates the destination's missing parent
     * folders, so a copy into a not-yet-existing databases folder works.
     */
    public boolean copyFile(Context context, String pathFROM, String pathTO) {

        boolean result=false;
        File dir = new File(pathTO);
        if (!dir.getParentFile().exists())
            dir.getParentFile().mkdirs();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream (pathFROM);
            out = new FileOutputStream(pathTO);
            byte[] buf = new byte[0x10000];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();

            result=true;

        } catch (Exception ex) {
            AppCore.appState.showMessage(ex.getMessage());
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }

        return  result;
    }

    /**
     * Writes a local file as a new document named filename inside a Storage Access Framework tree.
     * On success it stores the new document in createdUri for a later restoreDatabase.
     */
    public boolean copyFileToUri(Context context, String FileFrom,Uri uriTo,String filename) {
        boolean result=false;
        InputStream in = null;
        OutputStream out = null;
        try {

            ContentResolver resolver=context.getContentResolver();

            in = new FileInputStream(FileFrom);

            // createDocument needs a document URI; a bare tree URI from the folder picker is
            // turned into the document URI of the tree's root first.
            if (!DocumentsContract.isDocumentUri(context, uriTo)) {
                uriTo = DocumentsContract.buildDocumentUriUsingTree(uriTo, DocumentsContract.getTreeDocumentId(uriTo));
            }
            Uri newFileUri=DocumentsContract.createDocument(resolver, uriTo, "application/binary", filename);

            out = resolver.openOutputStream(newFileUri);

            byte[] buf = new byte[0x10000];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
            result=true;

            createdUri=newFileUri;

        } catch (Exception ex) {
            AppCore.appState.showMessage(ex.getMessage());
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }

        return  result;
    }

    /**
     * Used in finally blocks after the streams may already have been closed; close errors are
     * dropped so they can't hide the copy's own result.
     */
    static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {}
    }

    /**
     * Resolves the string resource through appContext, so it works from any thread and needs no
     * activity.
     */
    public void showMessageRes(int resource_id) {
        String message=getString(resource_id);
        showMessage(message);
    }

    public void showMessage(String text) {
        showMessageWithDuration(text, Toast.LENGTH_SHORT);
    }

    /**
     * Every message goes through postToast with CENTER gravity. The handler builds the Toast from
     * text and length only; the gravity travels in arg2 and is kept in toastGravity.
     */
    public void showMessageWithDuration(String text, int duration) {
        this.postToast(text,duration,Gravity.CENTER);
    }

    /**
     * String.valueOf lets a null message be logged as "null" instead of throwing.
     */
    public void logError(String message) {
        android.util.Log.e("vipnotes", String.valueOf(message));
    }

    /**
     * Bound to the main looper, so the Toast is created on the UI thread whichever thread called
     * showMessage; arg1 carries the Toast length.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == toastWhat) {
                Toast.makeText(appContext, (String) message.obj, message.arg1).show();
            }
        }
    };

    /**
     * Hands the toast to a new thread, which records it in the toast* fields and posts a message
     * to messageHandler. Callers therefore return at once and may call from a background thread. A
     * failure to start the thread is dropped, so that toast is simply lost.
     */
    public void postToast(String text, int length, int gravity) {
        final String _text = text;
        final int _length = length;
        final int _gravity = gravity;

        try {
            new Thread(new Runnable() {
                public void run() {
                    toastText = _text;
                    toastLength = _length;
                    toastGravity = _gravity;
                    Message message = messageHandler.obtainMessage(toastWhat, _length, _gravity, _text);
                    message.sendToTarget();
                }
            }).start();
        } catch (Exception ignored) {
        }
    }

    public void showPasswordPrompt(BaseActivity activity) {
        AppCore.openPassword(104, activity);
    }

    /**
     * Number of rows in MyNotes; 0 when the query fails, for example on a database without that
     * table.
     */
    public int countNotes() {
        SQLiteDatabase db = openDatabase();

        String selectQuery = " SELECT  count(_ID) as cnt FROM MyNotes";
        int count = 0;
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
            }
            cursor.close();
        } catch (SQLiteException ignored) {

        }
        releaseDatabase(db);
        return count;
    }

    /**
     * Builds "SELECT field FROM table where whereField=Value limit 1" by concatenation, so Value
     * is inserted as written and text values must arrive already quoted. Example:
     * ("MyNotes","id_parent","_ID","42") reads the parent of note 42. No matching row gives 0; an
     * SQL error is toasted and also gives 0.
     */
    public int queryInt(String table,String fieldName, String fieldWhere,String Value) {
        SQLiteDatabase db = openDatabase();

        String selectQuery = " SELECT  "+fieldName+" FROM "+table+" where "+fieldWhere+"="+Value+" limit 1";
        int count = 0;
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndexOrThrow(fieldName));
            }
            cursor.close();
        } catch (SQLiteException e) {
            showMessage(e.getMessage());
        }
        releaseDatabase(db);
        return count;
    }

    /**
     * Same query shape as queryInt, returning the column as text; "" when no row matches or the
     * query fails.
     */
    public String queryString(String table,String fieldName, String fieldWhere,String Value) {
        SQLiteDatabase db = openDatabase();

        String selectQuery = " SELECT  "+fieldName+" FROM "+table+" where "+fieldWhere+"="+Value+" limit 1";
        String res = "";

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                res = cursor.getString(cursor.getColumnIndexOrThrow(fieldName));
            }
            cursor.close();
        } catch (SQLiteException e) {
            showMessage(e.getMessage());
        }
        releaseDatabase(db);
        return res;
    }

    /**
     * Checks a chosen file before it replaces the database. An empty result means it may be
     * imported; any other value is the message to show. Notification channel names are refreshed
     * first. The file is read once in full only to count its bytes.
     */
    public String validateImport(BaseActivity activity, Uri uri) {

        com.LANDERA.vipnotes.tasks.NotificationHelper notificationChannels= new com.LANDERA.vipnotes.tasks.NotificationHelper(activity);
        notificationChannels.updateAllChannelNames();

        int Mode=AppCore.pendingMode;
        String msg="";

        String DestinationFile=AppState.getDbPath(activity,AppState.DB_NAME);

        ContentResolver cr = activity.getContentResolver();

        long importedFileSize=0;

        try {
            InputStream inputStream = cr.openInputStream(uri);
            byte[] buf = new byte[0x10000];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                importedFileSize += len;
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            msg=e.getMessage();
        } catch (IOException e2) {
            msg=e2.getMessage();
        }

        // The import replaces the current file, so only the growth beyond it is needed, plus 10%
        // headroom. Example: importing 10,000,000 bytes over a 4,000,000-byte database needs
        // 11,000,000 - 4,000,000 = 7,000,000 bytes free. A smaller import gives a negative need,
        // which any free space satisfies.
        long NeedSpace = Math.round(importedFileSize * 1.1) - getDbSize(activity);



        Pair<Boolean, Long> pair = AppCore.appState.checkFreeSpace(activity, DestinationFile, NeedSpace);

        // The space check runs before the header check, so a file too large is reported as a space
        // problem even if it isn't SQLite. A read error above leaves its message only when neither
        // check replaces it.
        if (pair.first==false) {

            msg=activity.getString(R.string.no_space_on_device)
                    .replace("$1", AppCore.formatFileSize(NeedSpace))
                    .replace("$2", AppCore.formatFileSize(pair.second));

        } else if (!isSqliteFile(activity, uri)) {
            msg=activity.getString(R.string.wrong_filetype);
        }
        return msg;
    }

    /**
     * Opens the content again and reads its first 6 bytes; any exception counts as not SQLite.
     */
    private boolean isSqliteFile(Context context, Uri uril) {
        File file = new File(uril.getPath());
        ContentResolver contentResolver = context.getContentResolver();
        boolean isSQLite = false;
        String header = "";

        try {
            InputStream inputStream = contentResolver.openInputStream(uril);
            byte[] bytes = new byte[6];
            // SQLite database files start with the text "SQLite"
            if (inputStream.read(bytes) == 6) {
                header = new String(bytes, "UTF-8");
            }

            // A short read leaves header empty, so a file under 6 bytes is rejected.
            isSQLite = "SQLite".equals(header);
            inputStream.close();
        } catch (Exception e) {
            isSQLite=false;
        }
        return isSQLite;
    }

    /**
     * File.length gives 0 when the database file doesn't exist yet.
     */
    public static long getDbSize(Context context) {
        File file = new File(getDbPath(context,AppState.DB_NAME));
        return file.length();
    }

    // The database file and the attachment folder together.
    public long getTotalSize() {
        return getDbSize(appContext) + folderSize(getAttachmentDir(appContext));
    }

    // Whether the attachment folder next to the database can hold the files.
    public boolean isStorageAvailable() {
        File dir = getAttachmentDir(appContext);
        return dir.exists() && dir.canWrite();
    }

    public long getDbLastModified(Context context) {
        File file = new File(getDbPath(context,AppState.DB_NAME));
        return file.lastModified();
    }

    /**
     * Newest TimeChange across notes, files, file parts, icons and labels, as epoch milliseconds.
     * strftime('%s000') appends three zeros to the seconds. Example: a maxtime of 1700000000
     * seconds becomes 1700000000000. Tables whose maximum is null are left out. When all of them
     * are null, max() returns null and getLong yields 0; 0 is also returned on an SQL error.
     */
    public long getLastChangeTime() {
        SQLiteDatabase db = openDatabase();
        
        String selectQuery = " select max(strftime('%s000',maxtime)) as maxtimechange from " +
                " ( " +
                "    select max(TimeChange) as maxtime from MyNotes " +
                " union select max(TimeChange) as maxtime from MyFiles " +
                " union select max(TimeChange) as maxtime from MyFilesParts " +
                " union select max(TimeChange) as maxtime from MyIcons " +
                " union select max(TimeChange) as maxtime from MyLabels " +
                " ) " +
                "  where maxtime is not null ";


        long count = 0;
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToNext()) {
                count = cursor.getLong(0);
            }
            cursor.close();
        } catch (SQLiteException ignored) {

        }
        releaseDatabase(db);
        return count;
    }

    /**
     * Deletes children first because File.delete can't remove a non-empty directory.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    public long getFreeSpace() {
        return getFreeSpaceFor(appContext);
    }

    /**
     * Free bytes on the volume holding the database file, wherever "dbpath" has placed it.
     */
    public long getFreeSpaceFor(Context context) {
        String selectQuery = getDbPath(context, DB_NAME);

        return getFreeBytes(context, selectQuery);
    }

    public void removeOldPasswordMessage() {
        SQLiteDatabase db = openDatabase();

        try {
            db.execSQL("delete from MyMessages where name='password_need_change' ");
        } catch (Exception ignored) {}

        releaseDatabase(db);
    }

    /**
     * When the path names an existing file, the statistics are taken for its parent folder. -1
     * means StatFs failed, and the check* methods treat -1 as enough space.
     */
    public long getFreeBytes(Context context,String pathname) {
        File file;
        file = new File(pathname);

        if (file.isFile()) {
            String path=file.getParent();
            if (path!= null && !"".equals(path)) {
                pathname = path;
            }
        }

        try {
            StatFs stat = new StatFs(pathname);
            return stat.getFreeBytes();

        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Turns off every reminder of type 1 and then closes the shared handle, so the next
     * openDatabase opens a new connection.
     */
    public void disableReminders() {
        SQLiteDatabase db = openDatabase();

        db.execSQL("update MyReminders set enabled=0 where ReminderType=1");

        if (db.isOpen()) db.close();
    }

    /**
     * Maps the root of a document tree to a file-system path through UriUtils, drops square
     * brackets from it and asks StatFs for its free bytes. Any failure gives -1.
     */
    public long getUriFreeSpace(Context context, Uri treeUri) {
        try {
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,  DocumentsContract.getTreeDocumentId(treeUri));
            String path=treeUri.getPath();
            path=UriUtils.getPath(context, docUri);

            path=path.replace("[","");
            path=path.replace("]","");

            return AppCore.appState.getFreeBytes(context,path);
        } catch (Exception ignored)  {
            return  -1;
        }
    }

    /**
     * first is true when free space is strictly above the need, or unknown (-1); second is the raw
     * free count. Example: 5,000 free for a need of 5,000 gives false; -1 gives true.
     */
    public Pair<Boolean, Long> checkUriSpace(Context context, Uri uri, long sizeneed) {
        long free=AppCore.appState.getUriFreeSpace(context, uri);
        return  Pair.create(free > sizeneed || free==-1,free);
    }

    /**
     * Same test as checkUriSpace for a local path, whose parent folder is measured when the path
     * is an existing file.
     */
    public Pair<Boolean, Long> checkFreeSpace(Context context, String path, long sizeneed) {
        long free=AppCore.appState.getFreeBytes(context, path);
        return  Pair.create(free > sizeneed || free==-1,free);
    }

    /**
     * Returns the shared handle and opens it only when it is null or closed. It may return null
     * after showing "Database Error!". When the handle is already open with a transaction still
     * pending, that transaction is ended without being marked successful, which SQLite rolls back,
     * so each caller starts outside a transaction.
     */
    public SQLiteDatabase openDatabase() {

        File file = new File(getDbPath(appContext,DB_NAME));

        if (sharedDatabase == null || !sharedDatabase.isOpen()) {
            try {
                sharedDatabase = this.getWritableDatabase();
            } catch (SQLiteException e) {
                showMessage("Database Error!");
            }

            if (sharedDatabase!=null) sharedDatabase.disableWriteAheadLogging();

            if (sharedDatabase==null) {
                showMessage("Database Error!");
            }

        } else {
            if (sharedDatabase!=null && sharedDatabase.inTransaction()) {
                try {
                    sharedDatabase.endTransaction();
                } catch (Exception ignored) {
                }

            }
        }
        return sharedDatabase;
    }

    /**
     * Does nothing: the shared handle stays open for the next caller, and only closeDatabase (or
     * disableReminders) closes it.
     */
    public void releaseDatabase(SQLiteDatabase db) {
    }

    /**
     * The caller owns the returned handle, which is separate from sharedDatabase. With a tree
     * selected, the backup sits at the tree's file-system path from UriUtils; otherwise it sits
     * next to the live database. With a tree, failure gives null and a toast.
     */
    public SQLiteDatabase openBackupDatabase() {

        SQLiteDatabase db=null;
        Context context=appContext;

        if (treeUri!=null) {

            String path="";
            try
            {
                path=UriUtils.getPath(context, treeUri);
                db = SQLiteDatabase.openOrCreateDatabase(path+"/"+BACKUP_DB_NAME, null);

            } catch (Exception e) {
                AppCore.appState.showMessage(e.getMessage());
            }
        } else {
            db = SQLiteDatabase.openOrCreateDatabase(getDbPath(context,BACKUP_DB_NAME), null);
        };
        return db;
    }

    /**
     * Runs on every new connection before it is used, so the DELETE journal is in force even on
     * files copied in from elsewhere.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        setJournalMode(db);

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Sets the rollback journal to DELETE, matching the disabled WAL; a failure is ignored and the
     * connection keeps its current mode.
     */
    public void setJournalMode(SQLiteDatabase db) {
        int sdk = Build.VERSION.SDK_INT;

        try {
            if (sdk == Build.VERSION_CODES.P) {
                db.execSQL("PRAGMA journal_mode=DELETE");
            } else {
                db.execSQL("PRAGMA journal_mode=DELETE");
            }
        } catch (SQLiteException ignored) {

        }
    }
    /**
     * The schema is never created here: a missing database is copied whole from the asset by
     * restoreDatabaseFromAssets.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    /**
     * _ID of the child of parentid at the given SortOrder; with duplicates the last row read wins,
     * and 0 means none or an error.
     */
    public int findNoteIdBySort(int sort, int parentid) {
        SQLiteDatabase db = openDatabase();

        String selectQuery = " SELECT  _ID FROM MyNotes Where id_parent="+String.valueOf(parentid)+" and SortOrder="+String.valueOf(sort);
        int id = 0;

        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"));
            }
            cursor.close();
        } catch (SQLiteException e) {
            showMessage(e.getMessage());
        }
        releaseDatabase(db);
        return id;
    }

    /**
     * MAX over no rows is NULL, which getInt reads as 0, so a parent without children gives 0.
     */
    public int getMaxSortOrder(int parentId) {
        SQLiteDatabase db = openDatabase();

        String selectQuery = " SELECT  Max(SortOrder) as MaxSortOrder FROM MyNotes Where id_parent="+String.valueOf(parentId);
        int maxSort = 0;

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                maxSort = cursor.getInt(cursor.getColumnIndexOrThrow("MaxSortOrder"));
            }
            cursor.close();
        } catch (SQLiteException e) {
            showMessage(e.getMessage());
        }
        releaseDatabase(db);
        return maxSort;
    }

    /**
     * One note's place in the tree: titles and ids from the root down, each preceded by a
     * backslash, and how many ancestors the note has.
     */
    public class PathInfo {
        int id=0;
        String path="";
        String idPath="";
        int depth=0;
    }

    /**
     * Recurses up through id_parent until it reaches a note that is missing or has no title; that
     * level returns an empty path. Each level then appends its own part. Example: note 7 "B" under
     * note 3 "A" under 0. Id 0 isn't found, so it returns empty. Note 3 keeps its own "\A", "\3",
     * depth 0. Note 7 appends to that, giving "\A\B", "\3\7", depth 1.
     */
    public PathInfo buildPathInfo(int noteId) {
        PathInfo result = new PathInfo();
        result.id=noteId;
        int parentId=0;
        String title="";


        SQLiteDatabase db=openDatabase();
        String selectQuery=" SELECT  _ID, id_parent, NoteName FROM MyNotes where _ID="+String.valueOf(result.id);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToNext()) {
            String NoteInfo= cursor.getString(cursor.getColumnIndexOrThrow("NoteName"));

            if (!NoteInfo.equals("")) {
                // Only the part that getFirstPart returns from NoteName becomes the title shown in
                // the path.
                title = AppCore.rowController.getFirstPart(NoteInfo);
            }
            parentId = cursor.getInt(cursor.getColumnIndexOrThrow("id_parent"));
        }
        cursor.close();
        releaseDatabase(db);

        if (!title.equals("")) {
            result.path = "\\"+title;
            result.idPath = "\\"+String.valueOf(noteId);

            PathInfo itemInfo = buildPathInfo(parentId);
            if (!itemInfo.path.equals("")) {
                itemInfo.path += result.path;
                itemInfo.idPath += result.idPath;
                itemInfo.depth++;
                return itemInfo;
            }
        }
        return result;
    }

    /**
     * Values are bound, not concatenated; String.valueOf stores a null argument as the text
     * "null", and insert errors are dropped.
     */
    public void addMessage(String name, String message) {
        SQLiteDatabase db = openDatabase();

        try {
            db.execSQL("insert into MyMessages (name,message) select ?,? ",
                    new Object[]{String.valueOf(name), String.valueOf(message)});
        } catch (Exception ignored) {}

        releaseDatabase(db);
    }

    /**
     * A version of 0 means the settings row couldn't be read, so the asset database is copied in
     * and read again. A stored version newer than the app shows a warning and gives false; nothing
     * is downgraded. An older, non-zero version, or either force flag, runs DatabaseUpgrader on
     * the shared handle. Any other case, including after an upgrade, gives true.
     */
    public Boolean checkDatabaseVersion() {
        Boolean changed=true;

        int version=getDatabaseVersion();

        if (version==0) {
            try {
                this.restoreDatabaseFromAssets();
            } catch ( IOException e) {
                throw new Error("Error creating database!");
            }
            version=getDatabaseVersion();
        }

        if (DATABASE_VERSION<version) {
            this.showMessageWithDuration(getString(R.string.wrong_version), Toast.LENGTH_LONG);
            changed=false;
        }

        if ((DATABASE_VERSION>version && version!=0) || (forceUpgrade) || (forceAutoSave)) {

            DatabaseUpgrader databaseUpgrader = new DatabaseUpgrader(openDatabase(), version, appContext);
            databaseUpgrader.forceUpgrade=forceUpgrade;
            databaseUpgrader.run();
        }

        return changed;
    }

    /**
     * NOT EXISTS keeps at most one 'password_need_change' row; removeOldPasswordMessage deletes it
     * again.
     */
    public void addPasswordNeedChangeMessage() {
        SQLiteDatabase db = openDatabase();

        try {
            db.execSQL("insert into MyMessages (name,message) select 'password_need_change',? " +
                    "WHERE NOT EXISTS (select 1 from MyMessages where name='password_need_change') ", new Object[]{appContext.getString(R.string.password_need_change)});
        } catch (Exception ignored) {}

        releaseDatabase(db);
    }

    /**
     * False only in the free edition once the note count read at initFreeEdition exceeded 10; the
     * count isn't refreshed here.
     */
    public Boolean canUseFreeFeature() {

        if ((isFreeVersion) && (!underNoteLimit)) {
            return false;
        }

        return true;
    }

    /**
     * Same at-most-one insert as addPasswordNeedChangeMessage, for the 'password_is_empty' row.
     */
    public void addPasswordEmptyMessage() {
        SQLiteDatabase db = openDatabase();

        try {
            db.execSQL("insert OR IGNORE into MyMessages (name,message) select 'password_is_empty',? " +
                    " WHERE NOT EXISTS (select 1 from MyMessages where name='password_is_empty') ", new Object[]{appContext.getString(R.string.password_is_empty)});
        } catch (Exception ignored) {}

        releaseDatabase(db);
    }

    /**
     * Its result is exactly canUseFreeFeature; when that is false the user is also told by a long
     * toast.
     */
    public Boolean checkPasswordSet() {
        Boolean result = canUseFreeFeature();

        if (!result) {
            showErrorToast(getString(R.string.no_save_without_password));
        }
        return result;
    }

    // Read access to shared storage; from API 33 on the pickers need none. A missing permission is
    // requested for FileStore's activity and the answer arrives in handlePermissionResult (10001).
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            AppCore.hasStoragePermission = true;
        } else {
            AppCore.hasStoragePermission = ContextCompat.checkSelfPermission(appContext, "android.permission.READ_EXTERNAL_STORAGE") == android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (!AppCore.hasStoragePermission && FileStore.activity != null) {
                androidx.core.app.ActivityCompat.requestPermissions(FileStore.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 10001);
            }
        }
        return AppCore.hasStoragePermission;
    }

    /**
     * Free edition is recognised by the package name, preferring AppCore.packageName when set.
     * Example: 10 notes keep underNoteLimit true, and 11 make it false. The return value is false
     * on every path; the outcome is in the two fields.
     */
    public Boolean initFreeEdition() {
        String pkg;

        if (AppCore.packageName!=null) {
            pkg=AppCore.packageName;
        } else {
            pkg=appContext.getPackageName();
        }


        if (pkg.equals("com.LANDERA.vipnotesfree")) {
            isFreeVersion=true;

            underNoteLimit = countNotes()<=10;
        } else {
            isFreeVersion=false;
        }

        return false;
    }

    /**
     * The stored key is the session key encrypted under itself, as resetPassword writes it. The
     * empty password unlocks when decrypting with md5("") gives md5("") back, or when no key is
     * stored at all. decryptString yields "" on failure, which never equals a 32-character digest.
     */
    public Boolean unlockWithEmptyPassword() {
        String testpass=md5("");
        String testencrypt=decryptString(encryptedKey,testpass,encryptionMode);

        Boolean result;

        if ((testpass.equals(testencrypt)) || (encryptedKey.equals(""))) {
            unlocked=true;
            sessionKey=testpass;
            result=true;
        } else {
            result=false;
        }

        return  result;
    }

    // After a re-encryption (MyWorker, MyService): the saved PIN must open the key now stored in
    // the database, the same test ActivityPassword makes on an entered password.
    public boolean verifyPassword(Context context) {
        String key = md5(PinStorage.getPin(context));
        // "password" in MySettings must hold the md5 key encrypted under itself, the same
        // self-check unlockWithEmptyPassword uses with encryptedKey.
        return key.equals(decryptString(getSettingString("password"), key, encryptionMode));
    }

    /**
     * id_parent of the note; 0 when it isn't found or the query fails.
     */
    public int getParentId(int Id) {
        SQLiteDatabase db = openDatabase();

        String selectQuery = " SELECT  id_parent FROM MyNotes Where _ID="+String.valueOf(Id);
        int sort=0;
        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                sort=cursor.getInt(cursor.getColumnIndexOrThrow("id_parent"));
            }
            cursor.close();
        } catch (SQLiteException ignored) {

        }
        releaseDatabase(db);
        return sort;
    }

    /**
     * Moves a note within its siblings and closes the gap. Moving up from 5 to 2 adds 1 to orders
     * 2..5, the note itself included, then sets the note to 2. Moving down from 2 to 5 subtracts 1
     * from orders 3..5, then sets the note to 5. Equal orders change nothing. The parent is looked
     * up first so only siblings shift.
     */
    public int moveNote(int noteId, int oldItemOrder, int newItemOrder) {
        SQLiteDatabase sqliteDB;

        int parent_id=queryInt("MyNotes","id_parent","_ID",String.valueOf(noteId));
        int result = 0;
        String SQLStr="";

        if (oldItemOrder>newItemOrder) {
            SQLStr=" update MyNotes set SortOrder=SortOrder+1 where id_parent="+String.valueOf(parent_id)+" and SortOrder>="+String.valueOf(newItemOrder)+" and SortOrder<="+String.valueOf(oldItemOrder);
        } else if (oldItemOrder<newItemOrder) {
            SQLStr=" update MyNotes set SortOrder=SortOrder-1 where id_parent="+String.valueOf(parent_id)+" and SortOrder>"+String.valueOf(oldItemOrder)+" and SortOrder<="+String.valueOf(newItemOrder);
        }

        if (!SQLStr.equals("")) {
            sqliteDB = AppCore.appState.openDatabase();
            sqliteDB.execSQL(SQLStr);
            sqliteDB.execSQL(" update MyNotes set SortOrder="+String.valueOf(newItemOrder)+" where _ID="+String.valueOf(noteId));
        }


        return  result;
    }

    /**
     * Clearing preferences also clears "dbpath", so the fresh database is written to the default
     * internal path. beginRestore closes all handles before the asset is copied over the file. The
     * export folder is emptied too. A copy failure surfaces as an Error, not a false result.
     */
    public Boolean resetDatabase() {
        PrefsProvider.get(appContext).edit().clear().apply();
        FileStore.cleanExportDir();
        beginRestore();

        try {
            this.restoreDatabaseFromAssets();
        } catch ( IOException e) {
            throw new Error("Error creating database!");
        }
        // the fresh database is brought to the current version and its settings are loaded
        endRestore();
        return true;
    }

    /**
     * Returns "" when the copy fails; on success it returns the local backup path in both
     * branches. In the tree branch the copy's location is in createdUri.
     */
    public String exportDatabase(Context context) {
        String OldFileName = getDbPath(context,DB_NAME);
        String NewFileName = getDbPath(context,BACKUP_DB_NAME);

        if (!"".equals(AppCore.appState.customPath)) {
            if (!this.copyFileToUri(context, OldFileName, treeUri, BACKUP_DB_NAME)) {
                NewFileName="";
            }
        } else {

            if (!this.copyFile(context, OldFileName,NewFileName)) {
                NewFileName="";
            }
        }

        return NewFileName;
    }

    /**
     * With a tree, the document from the last export is copied over the live file and then
     * deleted. Otherwise the live file is deleted and the local backup renamed onto it, so the
     * backup no longer exists afterwards. The shared handle must already be closed with
     * beginRestore, and endRestore must follow.
     */
    public Boolean restoreDatabase(Context context) {
        Boolean result = false;

        String OldFileName = getDbPath(context,BACKUP_DB_NAME);
        String NewFileName = getDbPath(context,DB_NAME);

        if (treeUri!=null) {

            ContentResolver resolver=context.getContentResolver();
            result=this.copyUriToFile(context, createdUri, NewFileName);
            try {
                DocumentsContract.deleteDocument(resolver, createdUri);
            }catch (Exception e) {}

        } else {

            File oldFile = new File(OldFileName);
            File newFile = new File(NewFileName);

            newFile.delete();
            result= oldFile.renameTo(newFile);
        }

        return result;
    }

    /**
     * Any exception from AesCipher becomes "", which callers compare against expected keys.
     */
    public String decryptString(String source, String key, int mode) {
        AesCipher AesCipher = new AesCipher();
        String result="";

        try {
            result=AesCipher.decryptToString(source,key,mode);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Any exception from AesCipher becomes null, so callers must check before using the bytes.
     */
    public byte[] decryptBytes(byte[] source, String key, int mode) {
        AesCipher AesCipher = new AesCipher();
        byte[] result = null;

        try {
            result=AesCipher.decryptBytes(source,key,mode);
        } catch (Exception e) {}
        return result;
    }

    public byte[] decryptWithSession(byte[] source, int mode) {
        return decryptBytes(source, sessionKey, mode);
    }

    public String decryptStringWithSession(String source, int mode) {
        return  decryptString(source, sessionKey, mode);
    }

    /**
     * Clears both stored passwords and switches to the empty-password key. sessionKey must be set
     * before encryptStringWithSession, because that call encrypts with sessionKey; this yields the
     * self-encrypted key that unlockWithEmptyPassword later accepts. Notes are then unlocked
     * through AppCore.
     */
    public Boolean resetPassword() {
        Boolean result;

        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.execSQL("update MySettings set password=null, password2=null ");

            passwordCache="";

            sessionKey= md5("");
            encryptedKey=encryptStringWithSession(sessionKey,encryptionMode);
            savedKey="";
            AppCore.unlockNotes();

            result=true;
        } catch (SQLiteException ignored ) {
            result=false;
        }
        releaseDatabase(db);
        return result;
    }

    /**
     * Closes both the static handle and the helper's own connection, so no handle remains on the
     * file; the null lets openDatabase open a new one later.
     */
    public void closeDatabase() {

        if (sharedDatabase!=null) {
            if (sharedDatabase.isOpen()) {
                sharedDatabase.close();
            }
            sharedDatabase=null;
        }

        try {
            this.close();
        } catch (Exception ignored) {}
    }

    // Before the database file is overwritten by a restore: no handle may stay open on it.
    public void beginRestore() {
        closeDatabase();
    }

    // After a restore: reopens the restored file, upgrades it if it is older, and reloads the
    // settings stored in it.
    public void endRestore() {
        checkDatabaseVersion();
        initFreeEdition();
        if (AppCore.featureFlags != null) AppCore.featureFlags.loadFromDatabase();
    }

    /**
     * Any exception from AesCipher becomes "".
     */
    public String encryptString(String source, String key, int mode) {
        AesCipher AesCipher = new AesCipher();
        String result="";

        try {
            result=AesCipher.encryptToHex(source,key,mode);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Any exception from AesCipher becomes null.
     */
    public byte[] encryptBytes(byte[] source, String key, int mode) {
        AesCipher AesCipher = new AesCipher();
        byte[] result = null;

        try {
            result=AesCipher.encryptBytes(source,key,mode);
        } catch (Exception e) {}
        return result;
    }

    public String encryptStringWithSession(String source, int mode) {
        return  encryptString(source, sessionKey, mode);
    }

    public byte[] encryptWithSession(byte[] source, int mode) {
        return  encryptBytes(source, sessionKey,mode);
    }

    /**
     * Cleans then vacuums: orphan notes go first, so their attachments become orphans in MyFiles,
     * then parts without a file, then parts of files stored in one piece. With external files on,
     * attachment files are deleted when the id parsed from their name has no MyFiles row (queryInt
     * gives 0). The journal is off during the work and restored after VACUUM. false means a
     * cleanup statement or VACUUM failed.
     */
    public boolean compactDatabase() {
        boolean result = false;
        SQLiteDatabase db;

        try {
            db = openDatabase();
            try {
                db.execSQL("PRAGMA journal_mode=OFF");
            } catch (SQLiteException ignored) {}

            AppCore.cleanOrphanNotes(db);
            Reminder.cancelOrphanedReminders(AppCore.appState.appContext);

            db.execSQL(" delete from MyFiles where id_note not in (select _ID from MyNotes) or id_note is null or id_note=0");
            db.execSQL(" delete from MyFilesParts where id_file not in (select ID from MyFiles) or id_file=0 or id_file is null ");
            db.execSQL(" delete from MyFilesParts where id_file in (select ID from MyFiles where useparts=0 ) ");

            if (AppCore.featureFlags.getBoolean("filesExternal")) {
                // remove attachment files that no longer have a row in MyFiles
                try {
                    File dir = new File(getAttachmentPath(appContext));
                    if (dir.isDirectory()) {
                        for (File file : dir.listFiles()) {
                            // queryInt toasts and returns 0 on an SQL error, and 0 marks the file
                            // for deletion.
                            if (queryInt("MyFiles", "ID", "ID", String.valueOf(FileStore.parseFileId(file.getName()))) == 0) {
                                file.delete();
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
        } catch (SQLiteException e) {
            return result;
        }

        try {
            db.execSQL(" VACUUM ");
            setJournalMode(db);
            releaseDatabase(db);
            result = true;
        } catch (SQLiteException ignored) {}

        return result;
    }

    /**
     * A missing file is first copied from the assets, so the read below normally finds a database.
     * The version is read from MySettings row 1; an absent row, a failed query or a null handle
     * give 0, which checkDatabaseVersion treats as missing.
     */
    public int getDatabaseVersion() {
        String FilePath = getDbPath(appContext,DB_NAME);
        String path = FilePath;
        File file = new File(path);
        if (!file.exists()) {
            try {
                restoreDatabaseFromAssets();
            } catch ( IOException e) {
                throw new Error("Error creating database!");
            }
        }

        int version = 0;
        SQLiteDatabase db=null;
        try {
            db = openDatabase();

            if (db!=null) {
                Cursor c = db.rawQuery(" SELECT  version FROM MySettings where _ID=1  ", null);
                if (c.moveToFirst()) {
                    version = c.getInt(0);
                }
                c.close();
            }
        } catch (SQLiteException e) {
        }

        releaseDatabase(db);

        return version;
    }

    /**
     * Overwrites the live file with the asset in 64 KiB chunks; mkdir creates only the last
     * missing folder level. On success, DatabaseUpgrader's static context and database are set to
     * the shared handle. An already-open shared handle would be returned unchanged by
     * openDatabase, so resetDatabase closes it first. Copy errors are toasted and give false.
     */
    public Boolean restoreDatabaseFromAssets() throws IOException {
        File dir = new File(getDbPath(appContext,DB_NAME)).getParentFile();

        if(!dir.exists())
        {
            dir.mkdir();
        }

        boolean result=false;

        InputStream in = null;
        OutputStream out = null;
        try {
            in = appContext.getAssets().open(DB_NAME);
            out = new FileOutputStream(AppState.getDbPath(appContext,DB_NAME));
            byte[] buf = new byte[0x10000];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
            result=true;

            DatabaseUpgrader.context=appContext;
            DatabaseUpgrader.database=openDatabase();

        } catch (Exception ex) {
            showMessage("Error in RestoreDatabaseFromAssets");
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }

        return result;
    }

    /**
     * A directory's files land directly in dst, while each sub-directory is copied into dst/name
     * through copyPath. Example: src with file x and folder d gives dst/x and dst/d with d's
     * contents. A plain src file is copied into the folder dst. Exceptions are dropped; copyFileTo
     * toasts each failed file.
     */
    public void copyRecursive(File src, File dst) {
        try {
            if (src.isDirectory()) {
                String[] files = src.list();
                for (String file : files) {
                    File srcFile = new File(src, file);
                    copyPath(srcFile.getPath(), srcFile.isDirectory() ? new File(dst, file).getPath() : dst.getPath());
                }
            } else {
                copyFileTo(src.getPath(), dst.getPath());
            }
        } catch (Exception ignored) {}
    }

    /**
     * pathTo is a folder, created when missing, and the copy keeps the source's file name,
     * replacing a file of that name.
     */
    public boolean copyFileTo(String pathFrom, String pathTo) {
        File dir = new File(pathTo);

        if (!dir.exists()) {dir.mkdirs();}

        File in = new File(pathFrom);

        String pathFinalTo=pathTo+File.separator+in.getName();

        InputStream in1 = null;
        OutputStream out = null;
        try {
            in1 = new FileInputStream (pathFrom);
            out = new FileOutputStream(pathFinalTo);
            byte[] buf = new byte[0x10000];
            int len;
            while ((len = in1.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in1.close();

            return true;
        } catch (Exception ex) {
            showErrorToast("Error copy file: "+ ex.getMessage());
        } finally {
            closeQuietly(out);
            closeQuietly(in1);
        }
        return false;
    }

    public void copyPath(String src, String dst) {
        File srcFile = new File(src);
        File dstFile = new File(dst);
        copyRecursive(srcFile, dstFile);
    }

    public void showDialogMessage(String message) {
        showDialog(message, appContext);
    }

    /**
     * Without a context the text falls back to a short toast.
     */
    public void showDialog(String message, Context context) {

        if (context!=null) {

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeManager.getThemeStyle());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
            builder.show();
        } else {
            showMessage(message);
        }
    }

    /**
     * Upgrades run through DatabaseUpgrader from checkDatabaseVersion, not here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Lowercase hex of the MD5 digest, two characters per byte with leading zeros kept, so always
     * 32 characters. Example: a byte 0x0A appends "0a". Input bytes use the platform default
     * charset. Returns null if MD5 is unavailable.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            int size = messageDigest.length;
            StringBuilder h = new StringBuilder(size << 1);
            for (int i = 0; i < size; i++) {
                h.append(Character.forDigit((messageDigest[i] & 0xF0) >> 4, 16));
                h.append(Character.forDigit(messageDigest[i] & 0xF, 16));
            }
            return h.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public String getString(int resource_id) {
        return appContext.getResources().getString(resource_id);
    }

    /**
     * fieldName is inserted as written, so it must be a column of MySettings. The value comes from
     * the single row _ID=1; "" when there is no row or the query fails. A NULL column gives null
     * from getString.
     */
    public String getSettingString(String fieldName) {
        SQLiteDatabase db = openDatabase();

        String selectQuery=" SELECT  "+fieldName+" FROM MySettings WHERE _ID=1 ";
        String result = "";
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                result=cursor.getString(cursor.getColumnIndexOrThrow(fieldName));
            }
            cursor.close();
        } catch (SQLiteException e) {
            showMessage(e.getMessage());
        }
        releaseDatabase(db);
        return result;
    }

    /**
     * Same read on a handle the caller supplies, such as one from openBackupDatabase;
     * releaseDatabase leaves that handle open for the caller.
     */
    public String getSettingStringFrom(SQLiteDatabase Database, String fieldName) {
        SQLiteDatabase db = Database;

        String selectQuery=" SELECT  "+fieldName+" FROM MySettings WHERE _ID=1 ";
        String result = "";
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                result=cursor.getString(cursor.getColumnIndexOrThrow(fieldName));
            }
            cursor.close();
        } catch (SQLiteException e) {
            showMessage(e.getMessage());
        }
        releaseDatabase(db);
        return result;
    }

    /**
     * Writes one column of MySettings row 1 on the given handle. The value is bound after
     * String.valueOf, so null is stored as the text "null". A failure is toasted and gives false.
     */
    public boolean updateSettingIn(SQLiteDatabase db, String fieldName, String value) {
        boolean result=false;

        String sql =  " UPDATE MySettings set "+fieldName+"=? where _ID=1  ";

        try {
            db.execSQL(sql, new Object[]{String.valueOf(value)});
            result=true;
        } catch (SQLiteException e) {
            showMessage(e.getMessage());
        }
        releaseDatabase(db);

        return result;
    }

    /**
     * Same write as updateSettingIn on the shared handle.
     */
    public boolean updateSetting(String fieldName, String value) {
        SQLiteDatabase db = openDatabase();
        boolean result=false;

        String sql =  " UPDATE MySettings set "+fieldName+"=? where _ID=1  ";

        try {
            db.execSQL(sql, new Object[]{String.valueOf(value)});
            result=true;
        } catch (SQLiteException e) {
            showMessage(e.getMessage());
        }
        releaseDatabase(db);

        return result;
    }

}
