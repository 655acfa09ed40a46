/*
 * Runs long storage and encryption jobs one at a time on the IntentService worker thread:
 * re-encrypting notes and files under a new password, moving the database file or the attachments,
 * and writing or reading backups through document URIs. onHandleIntent makes the service
 * foreground with a progress notification, dispatches on the intent action to one job method, then
 * posts a short vibrating final notification and stops itself with the start id that
 * onStartCommand stored in the intent. Every job reports to the UI through broadcastMessage, which
 * sends a numeric code, text and the class name of the activity kept in the static callback. The
 * jobs change the shared AppCore.appState and its database in place.
 */
package com.LANDERA.vipnotes;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.LANDERA.vipnotes.tasks.Reminder;
import com.LANDERA.vipnotes.tasks.NotificationHelper;

import ui.ProgressHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyService extends IntentService {
    /**
     * Intent actions matched in onHandleIntent; only the move-database and move-files actions have
     * static starter methods in this class, so the others must be built by callers with the same
     * extras layout.
     */
    public static final String ACTION_RECRYPTDATA = "com.LANDERA.vipnotes.action.RECRYPTDATA";
    public static final String ACTION_MOVEFILES = "com.LANDERA.vipnotes.action.MOVEFILES";
    public static final String ACTION_MOVEDATABASE = "com.LANDERA.vipnotes.action.MOVEDATABASE";
    public static final String ACTION_BACKUP = "com.LANDERA.vipnotes.action.BACKUP";
    public static final String ACTION_RESTORE= "com.LANDERA.vipnotes.action.RESTORE";

    /**
     * The meaning of each PARAM extra depends on the action: for move-database PARAM1 is the
     * target file path and PARAM2 the database number; for move-files PARAM1 is the target flag;
     * for recrypt PARAM1 is the new password; for backup PARAM1 is the tree URI, PARAM2 the base
     * name and PARAM3 a reminder id; for restore PARAM1 is the backup document URI.
     */
    private static final String EXTRA_PARAM1 = "com.LANDERA.vipnotes.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.LANDERA.vipnotes.extra.PARAM2";
    private static final String EXTRA_PARAM3 = "com.LANDERA.vipnotes.extra.PARAM3";
    /**
     * onStartCommand copies the start id into the intent so onHandleIntent can later call
     * stopSelf(int) with it; stopSelf(int) stops the service only if no later start request has
     * arrived, so queued jobs still run.
     */
    private static final String EXTRA_START_ID = "com.LANDERA.vipnotes.extra.START_ID";

    /**
     * The name given to the superclass becomes the name of the single worker thread that runs
     * onHandleIntent.
     */
    public MyService() {
        super("MyServiceOperations");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent, so the start id is only stored when there is an
        // intent to carry it.
        if (intent != null) intent.putExtra(EXTRA_START_ID, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress notifications use the foreground channel and the final notification uses the
     * vibration channel; the name fields are overwritten with localized strings when the channels
     * are created.
     */
    static String foregroundChannelId = "com.LANDERA.vipnotes.foreground.channel_id";
    static String foregroundChannelName = "com.LANDERA.vipnotes.foreground.channel_name";
    /**
     * Kept per service instance so onHandleIntent creates each channel only while the field is
     * still null.
     */
    NotificationChannel foregroundChannel;
    static String vibrChannelId = "com.LANDERA.vipnotes.vibr.channel_id";
    static String vibrChannelName = "com.LANDERA.vipnotes.vibr.channel_name";
    NotificationChannel vibrChannel;


	/**
	 * One id is used for startForeground, every progress update and the cancel after the final
	 * note, so each notify replaces the previous notification instead of adding a new one.
	 */
	public static int notificationId = 2349;
    /**
     * Set by the static starters before the service runs and read by broadcastMessage; the cast
     * throws ClassCastException if the context passed in is not a BaseActivity. It stays set after
     * the job ends.
     */
    public static BaseActivity callback = null;
	/**
	 * Last notification built; showProgressNotification returns it unchanged when the manager is
	 * missing or building fails, so startForeground still gets the previous one.
	 */
	Notification notification;
	NotificationManager notificationManager;
	// Last total (106) and status text sent, repeated with every progress count (105).
	int progressMax = 0;
	String statusText = "";
	
	/**
	 * Builds the notification shown for progress and for the final note; tapping it targets
	 * MainActivity as a launcher intent. On Android O and later the message becomes the title; on
	 * older versions a fixed string resource is the title and the message is the body text. With
	 * final_note true the builder is made audible and vibrating and, on O and later, moved to the
	 * vibration channel.
	 */
	private NotificationCompat.Builder createNotificationBuilder(String message, boolean final_note) {
		Context context = getApplicationContext();
		Resources resources = context.getResources();
		
		Intent notificationIntent = new Intent(context, MainActivity.class);

        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

       // With FLAG_NO_CREATE, getActivity only returns a matching PendingIntent that already
       // exists and otherwise returns null, in which case the content intent is null.
       PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);


		NotificationCompat.Builder builder	 = new NotificationCompat.Builder(context, MyService.foregroundChannelId);

		builder.setSmallIcon(R.drawable.ic_status_icon);
		builder.setContentIntent(pendingIntent);
		builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// нужно проверить - если сообщение пустое, то не устанавливать
			if (message != null)
				builder.setContentTitle (message);
		} else {			
			// The title here is taken from a string resource referenced by its raw numeric id.
			builder.setContentTitle(context.getString(2131886280));
			if (message != null)
				builder.setContentText(message);
		}
		
		builder.setColorized(true);
		builder.setColor(ThemeManager.resolveAttrData(context, R.attr.colorPrimary));
		builder.setWhen(System.currentTimeMillis());
		builder.setShowWhen(false);
		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(false);

        // Standard vibrate pattern in milliseconds: wait 100, vibrate 200, pause 400; the same
        // values are set on the vibration channel in createVibrationChannel.
        long[] vibr = {100, 200, 400};

        if (final_note) {
            builder.setSilent(false);
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
            builder.setVibrate(vibr);
        }

	    // From Android O on, sound and vibration come from the channel rather than the builder, so
	    // the final note must go to the vibration channel (default importance, vibration on) while
	    // progress updates stay on the silent minimum-importance channel.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (final_note) {
                builder.setChannelId(MyService.vibrChannelId);
            } else {
                builder.setChannelId(MyService.foregroundChannelId);
            }
        }

		return builder;
	}


    /**
     * The check selects Android O (API 26) and later, where a service started from the background
     * must be started with startForegroundService and then call startForeground quickly;
     * onHandleIntent does that before running each matched action.
     */
    static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.N_MR1 ) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Rebuilds the whole notification for every update and posts it under notificationId,
     * replacing the previous one. Passing max 0 and value 0, as onHandleIntent does at the start,
     * shows no progress bar. For the final note it posts, sleeps one second on the worker thread
     * so the alert can play, then cancels it. Any exception is logged and the previous
     * notification is returned.
     */
    private Notification showProgressNotification(int max, int value, String message, boolean final_note) {
        Notification result = notification;

        if (notificationManager != null ) {

            try {
                NotificationCompat.Builder nbuilder = createNotificationBuilder(message, final_note);
                nbuilder.setProgress(max, value, false);

                result = nbuilder.build();
                notification = result;

                if (notificationManager != null) notificationManager.notify(notificationId, result);

                if (final_note) {

                    // This sleep blocks the worker thread, so the next queued intent starts about
                    // one second later.
                    try {Thread.sleep(1000);} catch (Exception unused) {}

                    if (notificationManager != null) notificationManager.cancel(notificationId);
                }
            } catch (Exception ex) {

                AppCore.appState.logError(ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Moves the database file to the path in PARAM1 and stores PARAM2 as the "dbpath" setting.
     * Required space is 1.1 times the database size plus, when attachments are kept as external
     * files, the attachment folder size. On success it copies the file, deletes the original,
     * stores the new number and marks a restart pending; with external attachments it then copies
     * the attachment folder to the attachment path read after the setting changed and deletes the
     * old folder.
     */
    private void moveDatabase(Intent intent) {
        Context context = getApplicationContext();
        boolean movetoext = AppCore.featureFlags.getBoolean("filesExternal");
        Pair<Boolean, Long> fres;
        boolean result;
        String dbpath = intent.getStringExtra(EXTRA_PARAM1);
        int dbnum = intent.getIntExtra(EXTRA_PARAM2, 0);


        sendStatus(101, 2131886462);
        // Code 107 with null text; the null leaves the saved status text unchanged in
        // broadcastMessage.
        sendMessage(107,null);

        File currfile = AppState.getAttachmentDir(context);
        // The attachment folder only counts toward the space check when files are stored
        // externally, because only then is it moved along with the database.
        long oldSize = movetoext ? AppState.folderSize(currfile) : 0;
        long oldDataSize = AppState.getDbSize(context);
        // Example: a 50,000,000-byte database with a 30,000,000-byte attachment folder gives
        // round(80,000,000 * 1.1) = 88,000,000 bytes required at the target.
        long reqsize = Math.round((oldDataSize + oldSize) * 1.1);
        fres = AppCore.appState.checkFreeSpace(context, dbpath, reqsize);
        // fres.first says whether there is enough room; fres.second is the free byte count shown
        // in the error text below.
        result = fres.first;

        if (result) {

            try {
                // The database is closed before its file is copied so the copy is not taken from a
                // file still held open; close failures are ignored.
                AppCore.appState.getReadableDatabase().close();
            } catch (Exception ex) {}

            int movemode = AppCore.pendingMode;
            String oldpath = AppState.getDbPath(context, AppState.DB_NAME);
            String message = context.getString(R.string.err_moveerror);

            // Reset so that an exception thrown inside the copy leaves result false and the
            // err_moveerror text in place.
            result = false;

            try {

                // copyFile sends its own byte totals and counts (106/105), and on failure its own
                // 102 message, before this method sends its final one.
                result = copyFile(oldpath, dbpath);

                if (result) {
                    File oldfile = new File(oldpath);

                    try {
                        if (oldfile.exists()) {
                            // The original is deleted only after copyFile reported success, so a
                            // failed copy leaves the original file in place.
                            oldfile.delete();
                        }
                    } catch (Exception ex) {}

                    // The database number is written only after the copy succeeded.
                    AppState.putInt(context, "dbpath", dbnum);
                    // The running app still holds the old path; the list offers a restart on return.
                    AppCore.restartPending = true;
                }

                if (result)
                    message = context.getString(R.string.move_database_complete);
            } catch (Exception ex) {

            }

            if (movetoext && result) {

                // Code 107 with text also becomes the saved status text shown under later progress
                // counts.
                sendStatus(107, R.string.operationinprogext);
                int mode = AppCore.pendingMode;
                String newpath;
                File attdir;

                newpath = AppState.getAttachmentPath(context);

                attdir = new File(newpath);


                String attdirpath = attdir.getPath();

                // currfile was resolved before the "dbpath" setting changed, while attdirpath was
                // read after it; the old folder is deleted only after copyPath returns.
                if (currfile.exists()) {
                    AppCore.appState.copyPath(currfile.getPath(), attdirpath);
                    AppCore.appState.deleteRecursive(currfile);
                }

            }

            // 103 reports success and 102 failure, each carrying the message chosen above.
            sendMessage(result ? 103 : 102, message);

        } else {

            // The template's $1 is replaced with the required size and $2 with the free size
            // found, e.g. 88,000,000 required against the smaller free count in fres.second.
            String str = context.getString(R.string.err_checksize);
            str = str.replace("$1", AppCore.formatFileSize(reqsize));
            str = str.replace("$2", AppCore.formatFileSize(fres.second));

            sendMessage(102, str);

        }
    }

    /**
     * Moves attachment contents to external files (PARAM1 true) or back into the database (false).
     * It measures the data still at the source; if there is none it only flips the "filesExternal"
     * flag and sends 104. Otherwise it checks for 1.2 times that size, then loads and re-saves
     * every file record whose external column differs from the target with the flag flipped,
     * reporting each step, and finally stores the flag and cleans up the source.
     */
    private void moveFiles(Intent intent) {
        boolean movetoext = intent.getBooleanExtra(EXTRA_PARAM1, false);
        Context context = getApplicationContext();
        Pair<Boolean, Long> fres;
        boolean result;
        FileStore.FileRecord fileinfo;


        sendStatus(101, R.string.operationinprogext);
        int promode = AppCore.pendingMode;
        File currfile = AppState.getAttachmentDir(context);

        // When moving to external files the -1 is replaced by the database query below; when
        // moving back in, the size is that of the attachment folder.
        long cursize = movetoext ? -1 : AppState.folderSize(currfile);
        String dbpath;
        long reqsize;
        Cursor cursor;

        if (movetoext) {
            // Sums blob lengths from both the file table and the file parts table, with IFNULL
            // turning an empty table's NULL sum into 0.
            cursor = AppCore.appState.getReadableDatabase().rawQuery(
                    " select  IFNULL((select sum(length(filedata)) from MyFiles),0)" +
                            " + IFNULL((select sum(length(partdata)) from MyFilesParts),0) as filessize ", null);
            if (cursor.moveToNext()) {
                cursize = cursor.getInt(cursor.getColumnIndexOrThrow("filessize"));
            } else {
                // No row gives size 0, which leads to the flag-only branch below.
                cursize = 0;
            }
            cursor.close();
        }

        int i = 0;


        // A size of 0 means nothing is stored at the source, so no records need rewriting.
        if (cursize > 0) {
            dbpath = AppState.getDbPath(context, AppState.DB_NAME);
            // Example: 10,000,000 bytes at the source require round(10,000,000 * 1.2) = 12,000,000
            // bytes free at the database location, in either direction.
            reqsize = Math.round(cursize * 1.2);
            result = false;
            fres = AppCore.appState.checkFreeSpace(context, dbpath, reqsize);
            result = fres.first;

            if (result) {

                try {
                    // The external column is compared to the text "true" or "false" from
                    // String.valueOf, so only records not yet at the target are selected and a
                    // repeated run handles just the rest.
                    cursor = AppCore.appState.getReadableDatabase().rawQuery(
                            " select ID from MyFiles where external<>'" + String.valueOf(movetoext) + "' ",
                            null);

                    int count = cursor.getCount();

                    // Code 106 sets the receiver's total to the number of records to move.
                    sendMessage(106, String.valueOf(count));

                    while (cursor.moveToNext()) {
                        long id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));

                        i++;


                        try {
                            // Each record has its own try, so one failing record is logged and the
                            // loop continues with the next; the counter still advances for it.
                            fileinfo = FileStore.loadFileRecord(id, 1, null);

                            fileinfo.external = movetoext;
                            FileStore.saveFileRecord(fileinfo, 1, null);

                            // Loaded records hold bitmaps and data in memory; recycling and
                            // clearing them each iteration keeps memory from growing with the
                            // number of records.
                            if (fileinfo.bitmap != null) {
                                fileinfo.bitmap.recycle();
                                fileinfo.bitmap = null;
                            }

                            if (fileinfo.previewBitmap != null) {
                                fileinfo.previewBitmap.recycle();
                                fileinfo.previewBitmap = null;
                            }

                            fileinfo.data = null;
                            fileinfo.preview = null;

                        } catch (Exception ex) {
                            AppCore.appState.logError(ex.getMessage());

                        }

                        // The broadcast count and the notification bar both use i out of count.
                        sendMessage(105, String.valueOf(i));
                        showProgressNotification(count, i,getString(R.string.operationinprogext), false);

                    }

                    cursor.close();

                    // The flag is stored only after the loop has run over every selected record.
                    AppCore.featureFlags.setBoolean("filesExternal", movetoext);

                    AppCore.featureFlags.saveToDatabase();

                    // Moving back into the database leaves the attachment folder unused, so it is
                    // removed.
                    if (! movetoext)
                        AppCore.appState.deleteRecursive(currfile);

                    // Moving blobs out of the database leaves free pages, which compactDatabase is
                    // called to reclaim.
                    if (movetoext) AppCore.appState.compactDatabase();

                    sendStatus(102, R.string.movefilecomplete);
                } catch (Exception ex) {

                    // An exception in the query, loop or cleanup is reported as a move error; if
                    // it happens before the flag is set, the flag keeps its old value.
                    sendStatus(102, R.string.err_moveerror);
                }

            } else {

                String str = context.getString(R.string.err_checksize);
                str = str.replace("$1", AppCore.formatFileSize(reqsize));
                str = str.replace("$2", AppCore.formatFileSize(fres.second));

                sendMessage(102, str);

            }

        } else {

            // With nothing to move, only the setting changes; code 104 with empty text also sets
            // the saved status text to empty.
            AppCore.featureFlags.setBoolean("filesExternal", movetoext);

            AppCore.featureFlags.saveToDatabase();

            sendMessage(104, "");
        }
    }


    /**
     * Re-encrypts every encrypted note and file with a key derived from the new password in
     * PARAM1. It switches appState to the new key and mode while keeping the old session key in
     * savedKey, counts encrypted rows, and stores only settings if there are none. Otherwise it
     * may require a saved PIN, writes and re-reads the new password setting, re-encrypts notes and
     * then files one row at a time, closes the database, verifies the password and reports the
     * result.
     */
    private void recryptData(Intent intent) {
        String newkey = intent.getStringExtra(EXTRA_PARAM1);
        Context context = getApplicationContext();
        AppState ddata = AppCore.appState;
        Cursor dcursor = null;
        SQLiteDatabase db;
        String wheresql;
        boolean freespaceok = true;

        sendStatus(101, R.string.recryptprepare);

        // The free-space check runs only when passwordCache is the empty string; in every other
        // case freespaceok stays true.
        if ("".equals(ddata.passwordCache)) {
            // Example: a 40,000,000-byte database needs round(40,000,000 * 1.2) = 48,000,000 free
            // bytes.
            long reqsize = Math.round(AppState.getDbSize(context) * 1.2);
            long freesize = AppCore.appState.getFreeBytes(context, AppState.getDbPath(context, AppState.DB_NAME));
            freespaceok = freesize >= reqsize;
        }

        // Saved so the branch without a stored PIN can put appState back exactly as it was.
        int oldMode = ddata.encryptionMode;
        String oldPassword = ddata.passwordCache;
        String oldEncryptedKey = ddata.encryptedKey;

        // Every row rewritten below is encrypted with this mode and gets it in its ver_enc column.
        ddata.encryptionMode = 4;
        // From here decryption uses savedKey (the old session key) and the row's own ver_enc,
        // while encryption uses the new sessionKey.
        ddata.savedKey = ddata.sessionKey;
        ddata.passwordCache = newkey;
        ddata.sessionKey = ddata.md5(newkey);
        // The new session key encrypted with itself; it is stored as the "password" setting and
        // read back further down to confirm the write.
        ddata.encryptedKey = ddata.encryptString(ddata.sessionKey, ddata.sessionKey, ddata.encryptionMode);

        // считаем итоговое количество для перешифровки
        ddata.noteCount = 0;
        ddata.fileCount = 0;
        db = ddata.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "  select (select count(*) FROM MyNotes where NoteEnc=1) as count_notes  \n" +
                        "  ,(select count(*) FROM MyFiles where enc=1) as count_files  \n" +
                        "  ,(select count(*) FROM MyFilesParts where id in (select count(*) FROM MyFiles where enc=1)) as count_parts "
                ,null);

        // Without a row both counts stay 0 and the settings-only path below is taken.
        if (cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {

                ddata.noteCount = cursor.getInt(cursor.getColumnIndexOrThrow("count_notes"));
                ddata.fileCount = cursor.getInt(cursor.getColumnIndexOrThrow("count_files"));
            }
        }
        if (!cursor.isClosed()) cursor.close();

        // обновляем информацию о шифровании
        ddata.updateSettingIn(db, "ver_enc", String.valueOf(ddata.encryptionMode));

        // Both counts 0 means there is no encrypted row to rewrite.
        if ((ddata.noteCount + ddata.fileCount) == 0) { // данные не зашифрованы, просто проставим новый пароль чтобы он использовался при следующем шифровании

            // Only the two settings are written; no PIN is saved and the method ends here.
            ddata.updateSetting("password", ddata.encryptedKey);
            ddata.updateSetting("ver_enc", String.valueOf(ddata.encryptionMode));

            sendStatus(102, R.string.passwordchanged);

            return;
        }


        // When the space check failed this PIN check is skipped and the method continues with the
        // readable database.
        if (freespaceok) {
            sendStatus(108, R.string.migrateprepare);

            // A stored PIN is required here; without one the new key is rolled back.
            String key = PinStorage.getPin(context);

            // без сохраненного пароля перешифровка невозможна
            if ((key == null) || key.equals(""))  {

                // ver_enc was already written with the new mode, so it is written back with the
                // old mode as well as restoring the fields.
                ddata.sessionKey = ddata.savedKey;
                ddata.passwordCache = oldPassword;
                ddata.encryptedKey = oldEncryptedKey;
                ddata.encryptionMode = oldMode;
                ddata.updateSettingIn(db, "ver_enc", String.valueOf(oldMode));

                sendStatus(102, R.string.passwordnotset);

                return;
            }
        }

        // обновляем пароль
        db = freespaceok ? ddata.getWritableDatabase() : ddata.getReadableDatabase();

        // The password setting and mode are written before any row is re-encrypted.
        ddata.updateSettingIn(db, "password", ddata.encryptedKey);
        ddata.updateSettingIn(db, "ver_enc", String.valueOf(ddata.encryptionMode));

        // A failed PIN save does not stop re-encryption; it is only reported at the very end,
        // after the data has been rewritten.
        boolean pinSaved = true;
        try {
            PinStorage.savePin(ddata.passwordCache, context);
        } catch (Exception ex) {
            pinSaved = false;
        }

        // Reads the password setting back; if it differs from the new encrypted key the method
        // stops before any note or file is re-encrypted.
        if (! ddata.encryptedKey.equals(ddata.getSettingStringFrom(db, "password"))) {

            sendStatus(102, R.string.passwordsetproblem);

            return;
        }

        // Notes
        if (ddata.noteCount > 0) {
            // Progress for notes is reset: total noteCount, count 0, and a notification bar at 0.
            sendStatus(108, R.string.recryptnotes);
            sendMessage(106, String.valueOf(ddata.noteCount));
            sendMessage(105, String.valueOf(0));
            showProgressNotification(ddata.noteCount, 0, getString(R.string.recryptnotes), false);

            // Keyset paging: each pass fetches the single next encrypted note with _ID greater
            // than lastid in ascending order, so rows already rewritten are not fetched again even
            // though they keep NoteEnc=1. Example: encrypted ids 3, 7 and 9 give lastid 0 → 3 → 7
            // → 9, then a pass with no row sets eof.
            Boolean eof = false;
            int count = 0;
            int lastid = 0;
            int ver_enc = 0;

            String notedata;
            String notename;
            boolean TitleEnc;
            dcursor = null;
            String sql;

            while (! eof) {

                // lastid is an int read from the _ID column, so the concatenated condition is
                // numeric.
                wheresql = " SELECT  _ID, NoteName, NoteData, ver_enc,TitleEnc FROM MyNotes where NoteEnc=1  and _ID>" + String.valueOf(lastid);

                dcursor = db.rawQuery(wheresql + " order by _ID asc limit(1) " ,null);

                if (dcursor.getCount() > 0) {

                    if (dcursor.moveToFirst()) {

                        if (! dcursor.isAfterLast()) {
                            lastid = dcursor.getInt(dcursor.getColumnIndexOrThrow("_ID"));


                            ver_enc = dcursor.getInt(dcursor.getColumnIndexOrThrow("ver_enc"));
                            sql = dcursor.getString(dcursor.getColumnIndexOrThrow("NoteData"));

                            // Each note is decrypted with its own stored ver_enc, so rows written
                            // with different earlier modes are all handled, then encrypted with
                            // the new key and mode.
                            notedata = ddata.decryptString(sql, ddata.savedKey, ver_enc);
                            notedata = ddata.encryptString(notedata, ddata.sessionKey, ddata.encryptionMode);

                            // Name
                            notename = dcursor.getString(dcursor.getColumnIndexOrThrow("NoteName"));
                            // TitleEnc is stored as text; Boolean.valueOf yields true only for
                            // "true" in any letter case, and false for null or anything else.
                            TitleEnc = Boolean.valueOf(dcursor.getString(dcursor.getColumnIndexOrThrow("TitleEnc")));

                            // Перешифровываем заголовок, если надо
                            if (TitleEnc) {
                                // Four cases: encrypted title with the "TitleEnc" feature on is
                                // re-encrypted; encrypted title with it off is stored decrypted;
                                // plain title with it on is encrypted; plain title with it off is
                                // left as is.
                                notename = ddata.decryptString(notename, ddata.savedKey, ver_enc);
                                // Надо шифровать заголовок?
                                if (AppCore.featureFlags.getBoolean("TitleEnc"))
                                  notename = ddata.encryptString(notename, ddata.sessionKey, ddata.encryptionMode);
                                else TitleEnc = false;
                            } else {
                                // Надо ли зашифровать заголовок?
                                if (AppCore.featureFlags.getBoolean("TitleEnc")) {
                                    notename =  ddata.encryptString(notename, ddata.sessionKey, ddata.encryptionMode);
                                    TitleEnc = true;
                                }
                            }

                            // The cursor is closed before the UPDATE runs on the same database.
                            if (!dcursor.isClosed()) dcursor.close();

                            sql = " UPDATE MyNotes set NoteData=?, ver_enc=?, " +
                                    "NoteName=?," +
                                    " TitleEnc=?" +
                                    "  where _ID=?";
                            // TitleEnc is written back as the text "true" or "false", matching how
                            // it is read above.
                            db.execSQL(sql, new Object[]{notedata, ddata.encryptionMode, notename, String.valueOf(TitleEnc), lastid});
                        } else eof = true;


                    } else eof = true;

                } else eof = true;

                count++;

                sendMessage(105, String.valueOf(count));
                showProgressNotification(ddata.noteCount, count, getString(R.string.recryptnotes), false);

            }

            if ((dcursor != null) && (!dcursor.isClosed()))
                dcursor.close();

        }

        // Files
        if (ddata.fileCount > 0) {
            // Progress for files restarts with total fileCount and count 0.
            sendStatus(108, R.string.recryptfiles);
            sendMessage(106, String.valueOf(ddata.fileCount));
            sendMessage(105, String.valueOf(0));
            showProgressNotification(ddata.fileCount, 0, getString(R.string.recryptfiles), false);

            Boolean eof = false;
            int count = 0;
            long lastid = 0;
            int ver_enc = 0;

            byte[] filedata;
            FileStore.FileRecord fileinfo;

            while (! eof) {
                // Same one-row-at-a-time paging as for notes, using the files table's ID column.
                wheresql = " SELECT ID, ver_enc FROM MyFiles where enc=1  and id>" + String.valueOf(lastid);

                dcursor = db.rawQuery(wheresql + " order by ID asc limit(1) ", null);

                if (dcursor.getCount() > 0) {

                    if (dcursor.moveToFirst()) {

                        if (!dcursor.isAfterLast()) {
                            lastid = dcursor.getInt(dcursor.getColumnIndexOrThrow("ID"));
                            ver_enc = dcursor.getInt(dcursor.getColumnIndexOrThrow("ver_enc"));

                            if (!dcursor.isClosed()) dcursor.close();

                            // Passing db makes FileStore load and save through the same database
                            // connection; the whole file content is held in fileinfo.data.
                            fileinfo = FileStore.loadFileRecord(lastid, 1, db);

                            filedata = fileinfo.data;
                            // decrypt with ver_enc
                            filedata = ddata.decryptBytes(filedata, ddata.savedKey, ver_enc);
                            fileinfo.data = filedata;
                            // encrypt with last version of algoritm
                            filedata = ddata.encryptBytes(filedata, ddata.sessionKey, ddata.encryptionMode);
                            fileinfo.data = filedata;

                            // The record is saved back with the data now encrypted under the new
                            // key.
                            FileStore.saveFileRecord(fileinfo, 1, db);
                        } else eof = true;

                    } else eof = true;

                } else eof = true;

                count++;

                sendMessage(105, String.valueOf(count));
                showProgressNotification(ddata.fileCount, count, getString(R.string.recryptfiles), false);
            }
        }

        // Closes the cursor from the last pass of either loop.
        if ((dcursor != null) && (!dcursor.isClosed()))
            dcursor.close();

        if ((db != null) && (db.isOpen()))
            db.close();

        if ((ddata.noteCount > 0) || (ddata.fileCount > 0)) {
            // This status is sent only when at least one note or file count was above zero.
            sendStatus(108, R.string.optimizedb);
        }



        // Both closes happen before verifyPassword so the check does not run on the connection
        // used for rewriting; errors from close are ignored.
        ddata.closeDatabase();


        try {ddata.close();} catch (Exception ex) {}

        // проверка шифрования данных
        if (freespaceok && (! ddata.verifyPassword(context))) {
            // Verification is skipped when the free-space check failed; a failed check ends the
            // job with recrypterror.
            sendStatus(102, R.string.recrypterror);

            return;
        }

        // Called once the password check has passed or was skipped.
        ddata.removeOldPasswordMessage();

        // Re-encryption is done at this point, so a failed PIN save is reported without undoing
        // anything.
        if (!pinSaved) {
            sendStatus(102, R.string.passwordsetproblem);
            return;
        }
        // Code 103 with the password-changed text marks full success.
        sendStatus(103, R.string.passwordchanged);

    }


    /**
     * callback must be set before the service starts so the broadcasts it sends carry this
     * activity's class name.
     */
    public static void startMoveDatabase(Context context, String newpath, int newdb) {

        callback = (BaseActivity) context;

        Intent intent = new Intent(context, MyService.class);
        intent.setAction(ACTION_MOVEDATABASE);
        intent.putExtra(EXTRA_PARAM1, newpath);
        intent.putExtra(EXTRA_PARAM2, newdb);

        startServiceCompat(context, intent);
    }

    /**
     * Same pattern as startMoveDatabase; the target flag is read back with getBooleanExtra
     * defaulting to false.
     */
    public static void startMoveFiles(Context context, Boolean movetoext) {

        callback = (BaseActivity) context;

        Intent intent = new Intent(context, MyService.class);
        intent.setAction(ACTION_MOVEFILES);
        intent.putExtra(EXTRA_PARAM1, movetoext);


        startServiceCompat(context, intent);
    }


    /**
     * Copies a file in 64 KiB chunks, creating missing parent folders first. It sends the byte
     * total from available() as 106 and the running byte count as 105 after each chunk; for
     * example a 150,000-byte file reports 65,536, 131,072 and 150,000. On any exception it closes
     * both streams, sends 102 with the exception message and returns false.
     */
    public boolean copyFile(String oldLocation, String newLocation) {
        File filetest = new File(newLocation);

        if (!filetest.getParentFile().exists())
            filetest.getParentFile().mkdirs();

        InputStream in = null;
        OutputStream out = null;

        try {

            in = new FileInputStream(oldLocation);
            out = new FileOutputStream(newLocation);

            long total = in.available();
            long count = 0;

            sendMessage(106, String.valueOf(total));

            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {

                out.write(buffer, 0, read);
                count += read;

                // Flushing after every chunk pushes each written block out before the next
                // progress message.
                out.flush();

                sendMessage(105, String.valueOf(count));

            }

            out.close();
            in.close();
            return true;

        } catch (Exception e) {

            AppState.closeQuietly(out);
            AppState.closeQuietly(in);

            sendMessage(102, e.getMessage());

            return false;
        }

    }

    /**
     * Creates the silent progress channel: minimum importance, no lights, vibration or sound,
     * private on the lock screen. Android keeps the settings of a channel once it exists, so the
     * channel is deleted and recreated to apply these values. onHandleIntent calls this only on
     * Android O and later, where NotificationChannel exists.
     */
    public NotificationChannel createForegroundChannel() {
        String channelName;
        Context context = getApplicationContext();
        int priority = NotificationManager.IMPORTANCE_MIN;
        int lockScreenVisibility;
        NotificationChannel result;


        // The static name field is replaced by the localized name before the channel is built.
        foregroundChannelName = context.getString(R.string.channel_name_foreground);
        channelName = foregroundChannelName ;

        priority = NotificationManager.IMPORTANCE_MIN;
        lockScreenVisibility = Notification.VISIBILITY_PRIVATE;


        result = new NotificationChannel(foregroundChannelId, channelName, priority);
        result.setLockscreenVisibility(lockScreenVisibility);
        result.enableLights(false);
        result.enableVibration(false);
        result.setSound(null, null);
        result.setBypassDnd(true);

		if (notificationManager != null) {
			try {
				notificationManager.deleteNotificationChannel(foregroundChannelId);
			} catch (Exception ex) {}

			try {
				notificationManager.createNotificationChannel(result);
			} catch (Exception ex) {}
		}

        return result;
    }

    /**
     * Creates the channel for the final note: default importance with vibration on, using the same
     * pattern as the builder, no sound or lights. It is deleted and recreated for the same reason
     * as the progress channel.
     */
    public NotificationChannel createVibrationChannel() {
        String channelName;
        Context context = this.getApplicationContext();
        int priority = NotificationManager.IMPORTANCE_MIN;
        int lockScreenVisibility;
        NotificationChannel result;

        vibrChannelName = context.getString(R.string.channel_name_vibr);
        channelName = vibrChannelName ;

        priority = NotificationManager.IMPORTANCE_DEFAULT;
        lockScreenVisibility = Notification.VISIBILITY_PRIVATE;


        result = new NotificationChannel(vibrChannelId, channelName, priority);
        result.setLockscreenVisibility(lockScreenVisibility);
        result.enableLights(false);
        result.enableVibration(true);
        result.setVibrationPattern(new long[]{100, 200, 400});
        result.setSound(null, null);
        result.setBypassDnd(true);

        if (notificationManager != null) {
            try {
                notificationManager.deleteNotificationChannel(vibrChannelId);
            } catch (Exception ex) {}

            try {
                notificationManager.createNotificationChannel(result);
            } catch (Exception ex) {}
        }

        return result;
    }


    /**
     * Writes the database to "<PARAM2>.vnbak" in the tree folder given by PARAM1, replacing an
     * existing file of that name, with progress in thousands of bytes. With external attachments
     * it mirrors the attachment folder into "<PARAM2>_att", copying only files that are missing or
     * older there. An empty message after these steps means success; finally the result, a
     * document URI and, for a reminder id above 0, a reminder notification are sent.
     */
    public void backupData(Intent intent) {
        Context context = getApplicationContext();
        String uri = intent.getStringExtra(EXTRA_PARAM1);
        String dbname = intent.getStringExtra(EXTRA_PARAM2);
        int reminderID = intent.getIntExtra(EXTRA_PARAM3,0);

        // Example: PARAM2 "notes" gives the backup file "notes.vnbak" and the attachment subfolder
        // "notes_att".
        dbname = dbname + ".vnbak";
        String attdirname = intent.getStringExtra(EXTRA_PARAM2);
        attdirname = attdirname + "_att";

        Uri ufolder = Uri.parse(uri);

        boolean result = false;
        String message = "";
        ContentResolver cnt;
        InputStream in = null;
        OutputStream out = null;
        Uri ufile = null;
        long total;
        int count;
        long indx;

        boolean movetoext = AppCore.featureFlags.getBoolean("filesExternal");

        sendStatus(101, R.string.backupdata);


        sendMessage(107,null); // show progress bar


        cnt = context.getContentResolver();



        total = 0;
        count = 0;

        DocumentFile test;

        try {

            String dbpath;

            test = DocumentFile.fromTreeUri(context, ufolder);
            dbpath = AppState.getDbPath(context, AppState.DB_NAME);

            in = new FileInputStream(dbpath);

            // remove previous backup with the same name
            DocumentFile delfile = test.findFile(dbname);

            // A found entry that reports it does not exist is treated as absent.
            if ((delfile != null) && (! delfile.exists())) delfile = null;

            if (delfile != null)
                delfile.delete();

            // The old backup was deleted first so the new document can take the same name in the
            // folder.
            ufile = DocumentsContract.createDocument(cnt, test.getUri(), "vnbak", dbname);

            out = cnt.openOutputStream(ufile);

            // Totals and counts are sent in whole thousands of bytes; for example 2,500,000 bytes
            // give a total of 2500, and the first 65,536-byte chunk gives a count of 65.
            total = in.available() / 1000;

            sendMessage(106, String.valueOf(total));

            byte[] buffer = new byte[65536];
            int read;
            count = 0;
            indx = 0;
            while ((read = in.read(buffer)) > 0) {

                out.write(buffer, 0, read);
                indx += read;


                // indx / 1000 is integer division, so the count is already truncated before
                // Math.round.
                count = Math.round(indx / 1000);

                sendMessage(105, String.valueOf(count));

                showProgressNotification((int) total, (int) count, getString(R.string.backupdata), false);


            }

            out.flush();

            out.close();
            in.close();




            //-------------------------

            if (movetoext) {

                DocumentFile uroot = DocumentFile.fromTreeUri(context, ufolder);
                DocumentFile uadir = uroot.findFile(attdirname);

                // The attachment subfolder is created if it is not in the backup folder yet.
                if (uadir == null) {
                    uadir = uroot.createDirectory(attdirname);
                }

                // If the subfolder still does not exist the backup error text is used; if the
                // local attachment folder is missing err_export_nodir is used instead.
                if (uadir.exists()) {

                    int promode = AppCore.pendingMode;

                    int i;
                    File currfile;



                    currfile = AppState.getAttachmentDir(context);


                    long cursize;
                    String dbfilename;
                    cursize = 0;




                    if (currfile.exists()) {

                        cursize = AppState.folderSize(currfile);

                        // The total for the attachment phase is the local folder size in thousands
                        // of bytes, and indx restarts at 0 for it.
                        total = Math.round(cursize / 1000);


                        sendStatus(108, R.string.backupfiles);

                        sendMessage(106, String.valueOf(total));

                        sendMessage(105, "0");


                        File afile;
                        // Only the top level of the local attachment folder is listed.
                        String files[] = currfile.list();
                        count = 0;
                        indx = 0;


                        for(i  = 0; i < files.length; i++) {

                            afile = new File(currfile, files[i]);

                            dbfilename = afile.getPath();

                            message = "";

                            boolean del;
                            del = false;


                            DocumentFile uentry = uadir.findFile(files[i]);


                            if (uentry != null) { // it exists
                                // перезаписываем файл, если локальный файл новее
                                if ((uentry != null) && uentry.exists()) {

                                    // A backup copy is replaced only when the local file was
                                    // modified later; otherwise it is kept and skipped.
                                    if (afile.lastModified() > uentry.lastModified()) {
                                        // rewrite
                                        uentry.delete();

                                        del = true;



                                    }
                                }

                            }

                            // Copies when there is no backup copy, when it reports it does not
                            // exist, or when it was just deleted as outdated.
                            if ((uentry == null) || (! uentry.exists()) || del) {


                                ufile = DocumentsContract.createDocument(cnt, uadir.getUri(),"",  files[i]);

                                in = new FileInputStream(dbfilename);
                                out = cnt.openOutputStream(ufile);

                                while ((read = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, read);
                                    indx += read;

                                    count = Math.round(indx / 1000);

                                    sendMessage(105, String.valueOf(count));


                                }

                                out.flush();

                                out.close();
                                in.close();

                            } else { // file exists
                                // Skipped files still add their backup length to the byte count so
                                // the progress count keeps pace with the folder total.
                                indx += uentry.length();
                                count = Math.round(indx / 1000);
                                sendMessage(105, String.valueOf(count));


                            }


                            // The notification bar counts files by index while the broadcast
                            // counts thousands of bytes.
                            showProgressNotification((int) files.length, (int) i, getString(R.string.backupfiles), false);
                        }

                        // Reaching here after the loop leaves the message empty, which marks
                        // success below.
                        message = "";


                        } else { // Not exists

                            // The local attachment folder does not exist.
                            message = context.getString(R.string.err_export_nodir);



                        }

                } else {

                    // The attachment subfolder could not be found or created in the backup folder.
                    message = context.getString(R.string.err_backupdata);

                }

            }

            //-------------------------

            if ("".equals(message)) {

                // result becomes true only when no step set an error message; the success text
                // includes the backup file name.
                result = true;
                message = context.getString(R.string.backupdatacompleted) + " " + dbname;
            }




        } catch (FileNotFoundException ex) {
            // Each catch sets the backup error text followed by the exception message, and result
            // stays false.
            message = context.getString(R.string.err_backupdata) + "  " + ex.getMessage();

        } catch (IOException ex) {
            message = context.getString(R.string.err_backupdata) + "  " + ex.getMessage();

        }  catch (Exception ex) {
            message = context.getString(R.string.err_backupdata) + " " + ex.getMessage();

        } finally {
            // Both streams are closed here whether the copy ended normally or by an exception.
            AppState.closeQuietly(out);
            AppState.closeQuietly(in);
        }

        // After a success message holds the completed text with the file name, so that text is
        // what is sent with code 102.
        if (! "".equals(message)) {
            sendMessage(102, message);
        } else
            sendStatus(102, R.string.backupdatacompleted);
        // Code 110 carries the URI held in ufile whenever a document was created, even if a later
        // step failed.
        if (ufile != null)
            sendStatusWithParam(110, R.string.backupdatapath, ufile.toString());

        // check reminder
        if (reminderID > 0) {
            // A reminder notification is shown when the backup failed, or when it succeeded and
            // the reminder is not persistent.
            Reminder reminder = new Reminder(reminderID);
            if ((! result) || (result && (! reminder.persistent))) {

                Pair<Integer, NotificationCompat.Builder> res = NotificationHelper.showReminder(reminder);
                int id = res.first;
                NotificationCompat.Builder referil = res.second;

                // Success shows green with the short OK text; failure shows red with the error
                // text.
                if (result) {
                    referil.setColor(context.getColor(android.R.color.holo_green_light));
                    referil.setContentText(context.getString(R.string.shortbackupok));
                } else {
                    referil.setColor(context.getColor(android.R.color.holo_red_light));
                    referil.setContentText(message);
                    // меняем идентификатор канала, т.к. нельзя менять свойство "звук" ранее созданного канала
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        referil.setChannelId(NotificationHelper.backupErrorChannelId);
                }

                // Posted with the id returned by showReminder through NotificationHelper's
                // manager.
                NotificationHelper.notificationManager.notify(id, referil.build());

            }
        }

    }

    /**
     * Replaces the database with the backup document named by PARAM1: it closes the database,
     * copies the document into "<dbpath>.tmp" and renames that over the database file. On success
     * it calls beginRestore and endRestore, and with external attachments it copies files from the
     * "_att" folder next to the backup into the local attachment folder. The result is sent as 102
     * with an error text or 103 on success.
     */
    public void restoreData(Intent intent) {
        Context context = getApplicationContext();
        String uri = intent.getStringExtra(EXTRA_PARAM1);

        Uri ufile = Uri.parse(uri);
        InputStream in = null;
        OutputStream out = null;
        ContentResolver cnt;
        String dbpath;
        File dbfile;
        String message = "";
        long total;
        long count;

        sendStatus(101, R.string.restoredata);

        // A null URI gives the backup-name error and nothing is touched.
        if (ufile == null) {
            message = context.getString(R.string.backupdbnameerror);
        } else {


            // The database is closed before its file is replaced.
            AppCore.appState.beginRestore();
            AppCore.appState.closeDatabase();

            cnt = context.getContentResolver();

            try {
                total = 0;
                count = 0;
                in = cnt.openInputStream(ufile);
                dbpath = AppState.getDbPath(context, AppState.DB_NAME);
                dbfile = new File(dbpath); // current database name
                // The backup stream is written to a temporary file that replaces the current
                // database file once complete.
                File tempfile = new File(dbpath + ".tmp");
                out = cnt.openOutputStream(Uri.fromFile(tempfile));

                // Progress is in thousands of bytes, e.g. 3,000,000 bytes give a total of 3000.
                total = in.available() / 1000;


                sendStatus(108, R.string.copydata);
                sendMessage(106, String.valueOf(total));
                sendMessage(105, "0");

                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    count += read;

                    sendMessage(105, String.valueOf(Math.round(count / 1000)));
                    showProgressNotification((int) total, (int) Math.round(count / 1000), getString(R.string.backupdata), false);

                }

                out.flush();

                out.close();
                in.close();
                // The rename is the only step that touches the live database file; if it fails an
                // IOException with the path as its message reaches the catch below.
                if (!tempfile.renameTo(dbfile)) throw new IOException(dbpath);

            } catch (FileNotFoundException ex) {
                // Either failure leaves message non-empty, which skips the restore calls and the
                // attachment copy.
                message = context.getString(R.string.err_restoredata) + "\n" + ex.getMessage();
            } catch (IOException ex) {
                message = context.getString(R.string.err_restoredata) + "\n" + ex.getMessage();
            } finally {
                AppState.closeQuietly(out);
                AppState.closeQuietly(in);
            }

            if (message.equals("")) {

                AppCore.appState.beginRestore();

                AppCore.appState.endRestore();
            }

            if ((message.equals("")) && AppCore.featureFlags.getBoolean("filesExternal")) {
                // перенос аттачей
                // выделяем имя базы данных
                Uri ufolder = DocumentsContract.buildDocumentUriUsingTree(ufile, DocumentsContract.getTreeDocumentId(ufile));

                DocumentFile uentrybase;

                uentrybase = DocumentFile.fromTreeUri(context, ufile);

                String filename = uentrybase.getName();
                String attsrcpath = filename;

                // Example: "notes.db.vnbak" becomes "notes.db", then "notes", then "notes_att".
                if (filename.endsWith(".vnbak")) // убираем расширение
                    attsrcpath = filename.replace(".vnbak", "");

                if (attsrcpath.endsWith(".db")) attsrcpath = attsrcpath.replace(".db", "");

                attsrcpath = attsrcpath + "_att"; // путь к аттачам


                // проверяем существование каталога с аттачами
                DocumentFile srcdirectory;
                DocumentFile attach_dirs = DocumentFile.fromTreeUri(context, ufolder);
                srcdirectory = attach_dirs.findFile(attsrcpath);

                if ((srcdirectory == null) || (!(srcdirectory.exists()))) {
                    // ошибку тут можно не выдавать
                } else {
                    // переносим файлы
                    DocumentFile[] copyfiles = srcdirectory.listFiles();

                    String attdirpath = AppState.getAttachmentPath(context);


                    // проверяем существование каталога назначения, удаляем его, если он был
                    File attdir = new File(attdirpath);
                    // The local attachment folder is removed completely before the backup's files
                    // are copied in.
                    if (attdir.exists()) {
                        FileStore.deleteRecursive(attdir);
                    }


                    // копируем
                    if (!attdir.exists()) {
                        attdir.mkdirs();
                    }

                    try {
                        // ProgressHelper counts files; exceptions from it are ignored so progress
                        // display cannot stop the copy.
                        ProgressHelper.setMax(copyfiles.length);
                    } catch (Exception ex) {
                    }

                    for (int i = 0; i < copyfiles.length; i++) {
                        if (copyfiles[i].isFile()) { // пропускаем возможные каталоги

                            Boolean newfile = Boolean.valueOf(false);
                            // если файл уже существует, то его надо удалить только в том случае,
                            // если он был создан раньше, чем тот файл, который переносим

                                DocumentFile uentry = copyfiles[i];
                                // The target keeps the backup entry's display name.
                                File targetfile = new File(attdirpath + File.separator + uentry.getName());
                                if (targetfile.exists()) {

                                    // An existing target is replaced only if the backup entry was
                                    // modified later.
                                    if (copyfiles[i].lastModified() > targetfile.lastModified()) {
                                        // rewrite
                                        targetfile.delete();
                                        newfile = true;
                                    }
                                }

                            if ((!targetfile.exists()) || newfile) {

                                InputStream att_in = null;
                                OutputStream att_out = null;
                                try {
                                    att_in = cnt.openInputStream(copyfiles[i].getUri());

                                    Uri targeturi;
                                    DocumentFile targetentry;

                                    // Wraps the local file as a DocumentFile only to get a URI for
                                    // the content resolver.
                                    targetentry = DocumentFile.fromSingleUri(context, Uri.fromFile(targetfile));



                                    targeturi = targetentry.getUri();

                                    att_out = cnt.openOutputStream(targeturi);

                                    byte[] buffer = new byte[65536];
                                    int read;
                                    while ((read = att_in.read(buffer)) > 0) {
                                        att_out.write(buffer, 0, read);
                                        try {
                                            // Progress is the file index, set on every chunk of
                                            // that file.
                                            ProgressHelper.setProgress(i);
                                        } catch (Exception ex) {
                                        }


                                    }


                                    att_out.flush();

                                    att_out.close();
                                    att_in.close();
                                } catch (FileNotFoundException ex) {
                                    // A failed file sets the error text and the loop continues;
                                    // only the last error text is reported.
                                    message = context.getString(R.string.err_restoredata) + "\n" + ex.getMessage();
                                } catch (IOException ex) {
                                    message = context.getString(R.string.err_restoredata) + "\n" + ex.getMessage();
                                } finally {
                                    AppState.closeQuietly(att_out);
                                    AppState.closeQuietly(att_in);
                                }
                            } else {
                                // файл существует и не перезаписываем его
                            }
                        }
                    }
                }
            }

        }


        // Any error text is sent as 102; an empty message gives 103 with the restore-complete
        // text.
        if (! "".equals(message)) {
            sendMessage(102, message);
        } else
            sendStatus(103, R.string.restoredatacompleted);
    }


    /**
     * Runs on the worker thread, one queued intent at a time. It lazily gets the notification
     * manager and, on Android O and later, creates both channels before any notification is built.
     * Each known action posts a notification without a bar, calls startForeground with it and runs
     * its job; any exception is logged and sent as 102. Afterwards the final vibrating note is
     * shown and cancelled, the service leaves the foreground and stops for this start id.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
	    if (notificationManager == null)
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if ((foregroundChannel == null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            foregroundChannel = createForegroundChannel();
        }

        if ((vibrChannel == null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrChannel = createVibrationChannel();
        }

        try {
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_RECRYPTDATA.equals(action)) {


                    // Values 0 and 0 make the first notification show no progress bar.
                    notification = showProgressNotification(0, 0, getString(R.string.recryptdata), false);
                    startForeground(notificationId, notification);
                    recryptData(intent);

                } else if (ACTION_MOVEFILES.equals(action)) {

                    notification = showProgressNotification(0, 0, getString(R.string.operationinprogext), false);
                    startForeground(notificationId, notification);
                    moveFiles(intent);

                } else if (ACTION_MOVEDATABASE.equals(action)) {

                    notification = showProgressNotification(0, 0, getString(R.string.operationinprogext), false);
                    startForeground(notificationId, notification);
                    moveDatabase(intent);

                } else if (ACTION_BACKUP.equals(action)) {

                    // The title comes from a string resource referenced by its raw numeric id;
                    // restore uses the same one.
                    notification = showProgressNotification(0, 0, getString(2131886228), false);
                    startForeground(notificationId, notification);
                    backupData(intent);

                } else if (ACTION_RESTORE.equals(action)) {

                    notification = showProgressNotification(0, 0, getString(2131886228), false);
                    startForeground(notificationId, notification);
                    restoreData(intent);

                }
            }
        } catch (Exception ex) {
            // Exceptions from any job end up here, so the final note and stop below still run.
            AppCore.appState.logError(ex.getMessage());
            sendMessage(102, ex.toString());
        }

        // final_note true routes this to the vibration channel and blocks for one second before
        // cancelling it.
        showProgressNotification(100, 100, "", true);

        // true removes the foreground notification together with leaving the foreground state.
        stopForeground(true);
        // With -1 (no intent or no stored id) stopSelf(int) does not match a real start id, so the
        // service is only stopped by the id of the last start request.
        stopSelf(intent != null ? intent.getIntExtra(EXTRA_START_ID, -1) : -1);


    }

	/**
	 * Resolves the string resource and sends it like any text message.
	 */
	private void sendStatus(int intent, int resourceid) {
		String message = getString(resourceid);
		sendMessage(intent, message);
	}

	/**
	 * Sends the resolved text with param1 as the first extra parameter, as used for code 110.
	 */
	private void sendStatusWithParam(int intent, int resourceid, String param1) {
		String message = getString(resourceid);
		sendMessageWithParam(intent, message, param1);
	}

	private void sendMessage(int intent, String text) {

		broadcastMessage(intent, text, null, null);

	}

    private void sendMessageWithParam(int intent, String text, String param1) {

        broadcastMessage(intent, text, param1, null);

    }


    // intent - код сообщения, по которому активность решает, как обработать текст (статус, прогресс и т.д.)
    private void broadcastMessage(int intent, String message, String param1, String param2) {

        // For codes 105 and 106 the text must be a decimal number: Long.parseLong throws on null
        // or other text, and the value is cast to int. Example: code 106 with "250" stores
        // progressMax 250 and sends value 0; then code 105 with "40" sends value 40, max 250 and
        // the last status text.
        Intent intentBroadcast;

        intentBroadcast = new Intent();
        // An implicit broadcast with this action and the default category; any receiver registered
        // for it gets every message.
        intentBroadcast.setAction("com.LANDERA.vipnotes.action.MESSAGE_TO_ACTIVITY");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_ACTION", intent);
        intentBroadcast.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_TEXT", message);
        if (param1 != null) intentBroadcast.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PARAM1", param1);
        if (param2 != null) intentBroadcast.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PARAM2", param2);
        // The receiver reacts only to the screen that started the service (callback), and reads
        // counts from the progress extras: 106 sends the total and 105 the count as text, so the
        // count goes to the extras and the last status text stays the message.
        intentBroadcast.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_CONTEXT", callback == null ? "" : callback.getClass().getSimpleName());
        if (intent == 106 || intent == 105) {
            int value = (int) Long.parseLong(message);
            if (intent == 106) progressMax = value;
            intentBroadcast.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PROGRESS_VALUE", intent == 105 ? value : 0);
            intentBroadcast.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PROGRESS_MAX", progressMax);
            intentBroadcast.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_TEXT", statusText);
        } else if (message != null) {
            // Other codes with non-null text become the status text repeated with later progress
            // counts; a null text keeps the previous one.
            statusText = message;
        }

        sendBroadcast(intentBroadcast);
    }


}
