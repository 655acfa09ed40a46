/*
 * Runs backup, restore and re-encryption jobs in the background through WorkManager, and reports
 * every stage to the UI as broadcasts. The static enqueue methods put an action string and its
 * arguments into the work input. doWork reads the action back and dispatches to performBackup,
 * performRestore or performRecrypt. Each stage goes through broadcastProgress, which tags the
 * broadcast with an action code: 101 when a job starts, 105 for progress, 102 and 103 with closing
 * messages, 108 for password checks and 110 for the backup document URI. Re-encryption reads its
 * new password from a static field that enqueueRecrypt fills, so that call must happen in the same
 * process before the job runs.
 */
package com.LANDERA.vipnotes;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;
import androidx.startup.AppInitializer;
import androidx.documentfile.provider.DocumentFile;

/**
 * NewApi lint is silenced for the whole class. Within this class the notification-channel builders
 * are called only from doWork, behind SDK_INT >= O checks.
 */
@SuppressLint("NewApi")
public class MyWorker extends Worker {
	/**
	 * The channel ids stay fixed, so the delete-then-create calls in the channel builders always
	 * address the same two channels. Both name fields are overwritten with localized resource
	 * strings when a channel is built.
	 */
	static String foregroundChannelId = "com.LANDERA.vipnotes.foreground.channel_id";
	static String foregroundChannelName = "com.LANDERA.vipnotes.foreground.channel_name";
	static String vibrationChannelId = "com.LANDERA.vipnotes.vibr.channel_id";
	static String vibrationChannelName = "com.LANDERA.vipnotes.vibr.channel_name";
	/**
	 * This is the Context handed in by WorkManager; it is used for the system service and the
	 * broadcasts, while the perform methods use getApplicationContext.
	 */
	Context context;
	/**
	 * This is the last percentage broadcast with action 105. It is shared by every phase of one
	 * job and is used only to throttle progress broadcasts.
	 */
	int lastProgress=0;
	/**
	 * These three fields are cached per worker instance and are filled at the start of doWork.
	 */
	NotificationManager notificationManager = null;
	NotificationChannel foregroundChannel = null;
	NotificationChannel vibrationChannel  = null;
	/**
	 * This is the simple class name of the Context that queued the job. It is echoed in every
	 * broadcast so that receivers can tell whose job it is, and it stays empty until doWork reads
	 * it.
	 */
	String callerContext="";

	/**
	 * p_action is stored as given, so the same method also queues RESTORE, where performRestore
	 * reads backupName as the document URI to restore from. An id_reminder above 0 makes
	 * performBackup post a reminder notification afterwards.
	 */
	public static void enqueueBackup(Context p_context, String p_action, String p_backupPath, String p_backupName, int id_reminder) {
		Data input = new Data.Builder()
				.putString("com.LANDERA.vipnotes.extra.PARAM_NAME_CONTEXT", p_context.getClass().getSimpleName())
				.putString("action", p_action)
				.putString("backupPath", p_backupPath)
				.putString("backupName", p_backupName)
				.putInt("id_reminder", id_reminder)
				.build();

		// Backup, restore and recrypt requests all share the tag "mytag", so observing or
		// cancelling by that tag covers all three.
		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MyWorker.class)
				.addTag("mytag")
				.setInputData(input)
				.build();

				// No unique-work policy is used, so each call adds a separate job.
				workManager(p_context).enqueue(workRequest);
	}

	/**
	 * The new password waits in memory for performRecrypt, where it becomes the key source; the
	 * work input data is stored on disk, so it does not carry the password.
	 */
	static String newPassword;

	public static void enqueueRecrypt(Context p_context, String new_psw) {
		// The field is set before enqueueing so that it is in place when the worker runs. A second
		// call made before the first job runs replaces it, and both jobs then read the later
		// value.
		newPassword = new_psw;
		Data input = new Data.Builder()
				.putString("com.LANDERA.vipnotes.extra.PARAM_NAME_CONTEXT", p_context.getClass().getSimpleName())
				.putString("action", "com.LANDERA.vipnotes.action.RECRYPT")
				.build();

		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MyWorker.class)
				.addTag("mytag")
				.setInputData(input)
				.build();

		workManager(p_context).enqueue(workRequest);
	}

	/**
	 * The manifest's androidx.startup provider initialises WorkManager when the process starts; a
	 * host that starts no providers leaves that to the first job queued here.
	 */
	static WorkManager workManager(Context context) {
		// AppInitializer runs WorkManagerInitializer at most once per process and returns the
		// cached result afterwards, so calling it on every enqueue costs little after the first
		// time.
		AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
		return WorkManager.getInstance(context);
	}

	public MyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
		this.context = context;
	}
	
	private void sendProgress(int p_action, long p_values, long max, String msg) { //Отправка прогресса
		sendProgressWithParams( p_action,  p_values,  max,  msg, null);
	}
	
	private void sendProgressWithParams(int p_action, long p_values, long max, String msg, String aParam1) { //Отправка прогресса
		broadcastProgress(p_action, p_values, max, msg, aParam1, null);
	}
	
	/**
	 * Example of the throttle with lastProgress at 40: 41 is dropped (a gain of 1), 42 is sent, a
	 * repeated 40 is sent (no growth), and a drop to 0 when a new phase starts is sent. Actions
	 * other than 105 are always sent and leave lastProgress untouched.
	 */
	private void broadcastProgress(int p_action, long p_values, long max, String msg, String aParam1, String aParam2) { //Отправка прогресса
		int p_progress = computePercent(p_values, max);
		// progress updates (105) are sent only when the percentage moved forward by 2 or more, or did not grow
		if (( p_action == 105 
		   && ( p_progress - lastProgress >= 2
			  ||p_progress - lastProgress <= 0
			  ))
		   || p_action != 105)
			{
			Intent mIntent = new Intent();
			mIntent.setAction("com.LANDERA.vipnotes.action.MESSAGE_TO_ACTIVITY");
			mIntent.addCategory(Intent.CATEGORY_DEFAULT);
			mIntent.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_ACTION", p_action);
			mIntent.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PROGRESS_VALUE", p_progress);
			// The maximum is fixed at 100 because p_progress has already been scaled to a
			// percentage by computePercent.
			mIntent.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PROGRESS_MAX", 100);
			mIntent.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_TEXT", msg);
			mIntent.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PARAM1", aParam1);
			mIntent.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PARAM2", aParam2);
			mIntent.putExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_CONTEXT", callerContext);
			context.sendBroadcast(mIntent);
			// Only sent progress updates move the baseline, so dropped ones add up until the
			// 2-point gap is reached.
			if ( p_action == 105) lastProgress = p_progress;
		}
	}	

	@Override
	public void onStopped()
	{
		super.onStopped();
	}

	@NonNull
	@Override
	public Result doWork(){

		// The manager is needed before the channels are built, because both builders register
		// their channel through it.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		if ( foregroundChannel == null
		&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			foregroundChannel = createForegroundChannel();
		if ( vibrationChannel == null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			vibrationChannel = createVibrationChannel();

	    Data parameters = this.getInputData();
	    // callerContext must be read before dispatching so that every broadcast from the chosen
	    // job carries it.
	    callerContext=parameters.getString("com.LANDERA.vipnotes.extra.PARAM_NAME_CONTEXT");
		String action = parameters.getString("action");
		
		// An action string that matches none of the three branches does no work and still returns
		// success.
		if ( action.equals("com.LANDERA.vipnotes.action.BACKUP")) {
		 	performBackup(parameters);
		} else if ( action.equals("com.LANDERA.vipnotes.action.RESTORE")) {
		 	performRestore(parameters);
		} else if ( action.equals("com.LANDERA.vipnotes.action.RECRYPT")) {
			performRecrypt(parameters);
		}
		// The job always reports success to WorkManager. Success or failure reaches the UI only
		// through the 102 and 103 broadcasts.
		return Result.success();
	}

	/**
	 * The multiply and divide are done in long arithmetic, so the fraction is truncated before
	 * Math.round. For example, 3 of 7 gives 300 / 7 = 42. A max of 0 or less, such as an empty
	 * file, yields 0 instead of dividing by zero.
	 */
	int computePercent(long p_values, long max){
		int p_progress;
		if (max>0) {
			p_progress = Math.round(100 * p_values / max);
		} else {
			p_progress=0;
		}
		return p_progress;
	}


	/**
	 * Builds a silent, minimum-importance channel that bypasses Do Not Disturb and hides its
	 * content on the lock screen. The title comes from resources, and the channel is registered
	 * only if notificationManager is already set.
	 */
	public NotificationChannel createForegroundChannel(){
		String name = this.getApplicationContext().getString(R.string.backup_restore);
		foregroundChannelName = name;
		NotificationChannel channel = new NotificationChannel(foregroundChannelId, name, NotificationManager.IMPORTANCE_MIN);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		channel.enableLights(false);
		channel.enableVibration(false);
		channel.setSound(null, null);
		channel.setBypassDnd(true); 

		// Register the channel with the system
		if (notificationManager!=null) {
			try {
				notificationManager.deleteNotificationChannel(foregroundChannelId);
			} catch (Exception ex) {/**/}
			// Each registration call swallows its exceptions, so the built channel is returned
			// even when the system refuses it.
			try {
				notificationManager.createNotificationChannel(channel);
			} catch (Exception ex) {/**/}
		}

		return channel;
	}

	/**
	 * Builds the channel used for messages that should be felt: default importance, vibration on,
	 * and no sound or lights. It is registered the same way as the foreground channel.
	 */
	public NotificationChannel createVibrationChannel(){
		String name = this.getApplicationContext().getString(R.string.backup_restore_msg);
		vibrationChannelName = name;
		NotificationChannel channel = new NotificationChannel(vibrationChannelId, name, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		channel.enableLights(false);
		channel.enableVibration(true);
		// The Android pattern alternates off and on times: wait 100 ms, vibrate 200 ms, then pause
		// 400 ms.
		channel.setVibrationPattern(new long[]{100, 200, 400});
		channel.setSound(null, null);
		channel.setBypassDnd(true);

		// Register the channel with the system
		if (notificationManager!=null) {
			try {
				notificationManager.deleteNotificationChannel(vibrationChannelId);
			} catch (Exception ex) {/**/}
			try {
				notificationManager.createNotificationChannel(channel);
			} catch (Exception ex) {/**/}
		}

		return channel;
	}

	/**
	 * Copies the local database into the chosen folder tree as <name>.vnbak. When attachments are
	 * kept in a folder, it also mirrors them into <name>_att. It then reports the result with 102
	 * and 110, and may post a reminder notification. For example, backupName "notes" gives
	 * "notes.vnbak" and "notes_att".
	 */
	public void performBackup(Data parameters)    {
		Context context = this.getApplicationContext();
		String backupPath = parameters.getString("backupPath");
		String backupName = parameters.getString("backupName");
		int id_reminder = parameters.getInt("id_reminder",0); //0 if not exists
		String errmes="";
		boolean success = false;
		Uri uriNewDBFile = null;
		long size = 0;
		long pos = 0;
		String backupFile=backupName+".vnbak";
		String filesBackupFolder=backupName+"_att";
		// backupPath must be a tree URI granted through the Storage Access Framework, because both
		// DocumentFile.fromTreeUri and DocumentsContract.createDocument work on it.
		Uri uriTree = Uri.parse(backupPath);

		// When this flag is set, attachments live as plain files in a local folder and must be
		// copied next to the database copy.
		boolean filesInExternalFolder = AppCore.featureFlags.getBoolean("filesExternal"); //If true - external attach folder
		sendProgress(101, 0, 100, context.getString(R.string.backup_started));

		ContentResolver contentResolver = context.getContentResolver();
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			DocumentFile rootFolder = DocumentFile.fromTreeUri(context, uriTree);
			String sourceDB =  AppState.getDbPath(context, AppState.DB_NAME);
			inputStream = new FileInputStream(sourceDB);
			// Any earlier backup with the same name is deleted first so that the new document can
			// take the same display name.
			DocumentFile file1 = rootFolder.findFile(backupFile);
			if (file1 != null
					&& file1.exists()) file1.delete();//if already exists
			uriNewDBFile = DocumentsContract.createDocument(contentResolver, uriTree, "vnbak", backupFile);//create main DB backup file
			
			outputStream = contentResolver.openOutputStream(uriNewDBFile);
			// For a local FileInputStream, available() returns the bytes left in the file, so here
			// it serves as the total size for the percentages.
			size = inputStream.available();
			// Copy the bits from instream to outstream
			byte[] buf = new byte[65536];
			int len;
			while ((len = inputStream.read(buf)) > 0) {
				outputStream.write(buf, 0, len);
				pos = pos + len;
				// Each chunk reports its own progress. For a 10 MiB database that is 160 chunks,
				// and the throttle in broadcastProgress lets through about one in three.
				sendProgress(105, pos, size, context.getString(R.string.backup_started));
			}
			// The streams are closed here so that the database copy is complete before attachments
			// start. The finally block then closes them again quietly.
			outputStream.flush();
			outputStream.close();
			inputStream.close();

			if (filesInExternalFolder) {//If true - external attach folder
				DocumentFile rootfforbackupfiles = DocumentFile.fromTreeUri(context, uriTree);
				DocumentFile dirbackupfiles = rootfforbackupfiles.findFile(filesBackupFolder);

				// When findFile returns null, the attachment folder is created.
				if (dirbackupfiles == null) //create attach folder
					dirbackupfiles = rootfforbackupfiles.createDirectory(filesBackupFolder);

				if (!dirbackupfiles.exists()) {
					errmes = context.getString(R.string.backup_unable_to_create_file);
				} else {
					int curmode = AppCore.pendingMode;
					File fFiles = AppState.getAttachmentDir(context);
					if (!fFiles.exists()) errmes = context.getString(R.string.backup_no_files_folder);
					else {
						// size and pos restart for the attachment phase. The drop back to 0 is
						// always broadcast, because broadcastProgress sends any percentage that
						// does not grow.
						size = AppState.folderSize(fFiles); //size of the attachments folder
						pos = 0;
						sendProgress(105, pos, size, context.getString(R.string.backup_files_progress));
						String[] files = fFiles.list();
						for (int i = 0; i < files.length; i++) {
							File tempFile = new File(fFiles, files[i]);
							String fpath = tempFile.getPath();
							// Incremental copy: a file is written only if the backup lacks it or
							// the local copy is newer. In the newer case the stale backup file is
							// deleted first and genword forces the rewrite.
							DocumentFile file = dirbackupfiles.findFile(files[i]);
							boolean genword = false;
							if (file != null
									&& file.exists()){
								long lm1 = tempFile.lastModified();
								long lm2 = file.lastModified();
								if (lm1 > lm2) {
									file.delete();
									genword = true;
								}
							}
							if (file == null
									|| !file.exists()
									|| genword
							){
								uriNewDBFile = DocumentsContract.createDocument(contentResolver, dirbackupfiles.getUri(), "", files[i]);
								inputStream = new FileInputStream(fpath);
								outputStream = contentResolver.openOutputStream(uriNewDBFile);
								while ((len = inputStream.read(buf)) > 0) {
									outputStream.write(buf, 0, len);
									pos = pos + len;
									sendProgress(105, pos, size, context.getString(R.string.backup_files_progress));
								}
								outputStream.flush();
								outputStream.close();
								inputStream.close();
							} else {
								// Files that are already up to date still add their backup length,
								// so the percentage can reach the folder total.
								pos = pos + file.length();
							}
							sendProgress(105,  pos, size, context.getString(R.string.backup_files_progress));
						}
						errmes = "";
					}
				}
			}
			// success is set only when no earlier step left an error message. Every catch below
			// leaves it false.
			if (errmes.equals("")) {
				errmes = context.getString(R.string.backup_done) + " " + backupFile;
				success = true;
			}
	    } catch (FileNotFoundException e) {
	    	// All three failure kinds produce the same message, followed by the exception text.
	    	errmes = context.getString(R.string.backup_unable_to_create_file)+" "+e.getMessage();
	    } catch (IOException e) {
	    	errmes = context.getString(R.string.backup_unable_to_create_file)+" "+e.getMessage();
	    } catch (Exception e) {
	    	errmes = context.getString(R.string.backup_unable_to_create_file)+" "+e.getMessage();
		} finally {
			AppState.closeQuietly(inputStream);
			AppState.closeQuietly(outputStream);
		}
		if (errmes.equals(""))
			errmes = context.getString(R.string.backup_done);

		// Action 102 is sent for both outcomes here; the message text tells success from failure.
		sendProgress(102, pos, size, errmes);
		// uriNewDBFile is reassigned for each attachment written, so the URI sent here is the last
		// document created. It is null only when nothing was created.
		sendProgressWithParams(110, pos, size, context.getString(R.string.choose_view_mode), uriNewDBFile == null ? null : uriNewDBFile.toString());

		// Reminder handling: a failure is always shown in red on the backup-error channel. A
		// success is shown in green only for a non-persistent reminder. For example, a persistent
		// reminder that succeeds posts nothing.
		if (id_reminder > 0)
		{
			com.LANDERA.vipnotes.tasks.Reminder reminder = new com.LANDERA.vipnotes.tasks.Reminder(id_reminder);
			Pair<Integer, NotificationCompat.Builder> props;
			if (!success || success && !reminder.persistent) //on success notify only if the reminder is not persistent
			{
				props = com.LANDERA.vipnotes.tasks.NotificationHelper.showReminder(reminder);
				int p_id_notification = props.first; //id_notification
				NotificationCompat.Builder mBuilder = props.second; //Builder mBuilder
				if (success)
				{
					mBuilder.setColor(context.getColor(android.R.color.holo_green_light));
					mBuilder.setContentText(context.getString(R.string.reminder_backup_success));
				}
				else
				{
					mBuilder.setColor(context.getColor(android.R.color.holo_red_light));
					mBuilder.setContentText(errmes);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						mBuilder.setChannelId(com.LANDERA.vipnotes.tasks.NotificationHelper.backupErrorChannelId);
				}
				com.LANDERA.vipnotes.tasks.NotificationHelper.notificationManager.notify(p_id_notification, mBuilder.build());
			}
		}
	}

	/**
	 * Switches the database to a key derived from the new password. It counts the encrypted notes
	 * and files, writes the new key setting, and then re-encrypts each row from savedKey to
	 * sessionKey. Finally it closes the database, checks the password and reports 103 or 102. The
	 * order matters: savedKey must capture the old key before sessionKey is replaced.
	 */
	public void performRecrypt(Data parameters) 
    {
		String new_psw;
		
		// This comes from the static field set by enqueueRecrypt; the work input data carries no
		// password.
		new_psw = newPassword;

    	Context context = this.getApplicationContext();
    	
    	AppState appState = AppCore.appState;
    	
    	sendProgress(101, 0, 100, context.getString(R.string.recrypt_started));
    	boolean bWriteInSDCard = true; //false if the first password is set and there is not enough free space

    	// An empty passwordCache marks the first password being set. The database size plus 20%
    	// must be free, for example 60 MB for a 50 MB database.
    	if ( "".equals(AppCore.appState.passwordCache)) {//If this is the first password setting (but not changing password)
    		//check write space to files
    		long spaceNeed = Math.round(AppState.getDbSize( context ) * 1.2); //add 20%
    		long spaceAvail = AppCore.appState.getFreeBytes(context, AppState.getDbPath(context, AppState.DB_NAME));
    		if ( spaceAvail < spaceNeed ) {
    			bWriteInSDCard = false;//Недостаточно места на диске для перешифрации базы данных
    		}
    	}

    	// New data is written in mode 4. Old rows are decrypted with the ver_enc stored in each
    	// row.
    	appState.encryptionMode = 4;
    	
    	appState.savedKey = appState.sessionKey;
    	
		appState.passwordCache = new_psw;
		appState.sessionKey = appState.md5(new_psw);
		// The stored "password" setting is the session key encrypted with itself. It is compared
		// after writing to confirm that the write worked.
		appState.encryptedKey = appState.encryptString(appState.sessionKey, appState.sessionKey, appState.encryptionMode);
		//Get count of notes that should be encoded
		appState.noteCount = 0;
		appState.fileCount = 0;

		Cursor cur;
		SQLiteDatabase db1 = appState.getReadableDatabase();
		String sql1 = "";
		// The query returns a single row of counts. Only count_notes and count_files are read from
		// it.
		sql1 = "  select (select count(*) FROM MyNotes where NoteEnc=1) as count_notes  \n"
		     +"  ,(select count(*) FROM MyFiles where enc=1) as count_files  \n"
			 +"  ,(select count(*) FROM MyFilesParts where id in (select count(*) FROM MyFiles where enc=1)) as count_parts ";

		cur = db1.rawQuery(sql1,null);
		if (cur.getCount() > 0) {
			if (cur.moveToFirst()) {
				appState.noteCount = cur.getInt(cur.getColumnIndexOrThrow("count_notes"));
				appState.fileCount = cur.getInt(cur.getColumnIndexOrThrow("count_files"));
			}
		}

    	if (!cur.isClosed()) cur.close();

		appState.releaseDatabase(db1);

	    // When nothing is encrypted there is nothing to convert, so only the two settings are
	    // written and success is reported at once.
	    if (    (appState.noteCount == 0)
    		  &&(appState.fileCount == 0)
		    )
	    { //No encoded notes or files found - quick save of the password
 	    	appState.updateSetting("password", appState.encryptedKey);
			appState.updateSetting("ver_enc", String.valueOf(appState.encryptionMode));
			sendProgress(103, 100, 100, context.getString(R.string.recrypt_success));
			return;
	    } 

		// passwordCache already holds new_psw at this point, so this check stops the job with 102
		// only when the new password is null or empty.
		if (bWriteInSDCard) {
			sendProgress(108, 0, 100, context.getString(R.string.input_old_password));
			String currentPswd = appState.passwordCache;
			if (currentPswd == null
					|| currentPswd.equals("")) {
				sendProgress(102, 0, 100, context.getString(R.string.password_not_entered));
				return;
			}
		}
		SQLiteDatabase db;
		// When free space was short, the settings and rows are written through the readable handle
		// instead of a writable one.
		db = bWriteInSDCard ? appState.getWritableDatabase() : appState.getReadableDatabase();
		// Write new password
		appState.updateSettingIn(db, "password", appState.encryptedKey);
		appState.updateSettingIn(db, "ver_enc", String.valueOf(appState.encryptionMode));

		// A failure to store the PIN does not stop the conversion. It is reported only at the end,
		// after the data has been converted and checked.
		boolean pinSaved = true;
		try {
			PinStorage.savePin(appState.passwordCache, context);
		} catch (Exception ex) {
			pinSaved = false;
		}

		// The setting is read back from the same handle. A mismatch ends the job with 102 before
		// any note is touched.
		if (!appState.encryptedKey.equals(appState.getSettingStringFrom(db,"password"))) {
			// Error saving setting
			sendProgress(102, 0, 100, context.getString(R.string.recrypt_unable_save_password));
	    	return;
		}

		// Recrypt notes 
		if ( appState.noteCount > 0) {
			sendProgress(105, 0, appState.noteCount, context.getString(R.string.recrypt_notes_process));
			Boolean stop = false;
			int progress = 0;
			int rowid = 0;
			// Each pass reads the single row with the lowest _ID above the last one handled.
			// Converted rows keep NoteEnc=1, so this rowid bound is what prevents them from being
			// converted twice. For example, after _ID 3 the next query asks for _ID > 3.
			while (  !stop
				   ) { // Loop through records NoteEnc=1. Use skip to avoid memory problems
				String sqlUpdateCursor = " SELECT  _ID, NoteName, NoteData, ver_enc,TitleEnc FROM MyNotes where NoteEnc=1 "
						                + " and _ID>" + String.valueOf(rowid);
				sqlUpdateCursor = sqlUpdateCursor + " order by _ID asc limit(1) ";
    			cur = db.rawQuery(sqlUpdateCursor, null);
    		    if (cur.getCount() > 0) {
    		    	if (cur.moveToFirst()) { // record exists
    		    		if (cur.isAfterLast()) {
		                    stop = true;
						} else {
							rowid = cur.getInt(cur.getColumnIndexOrThrow("_ID"));
	    	        		int cur_ver_enc = cur.getInt(     cur.getColumnIndexOrThrow("ver_enc") );
	    	        		// The note body is decrypted with the old key and the row's own
	    	        		// ver_enc, then encrypted with the new key in the current mode.
	    	        		String notedata = appState.decryptString(cur.getString(cur.getColumnIndexOrThrow("NoteData")),appState.savedKey, cur_ver_enc); // try to decrypt
	    	        		notedata = appState.encryptString(notedata, appState.sessionKey, appState.encryptionMode);
		    	        	String notename = cur.getString(cur.getColumnIndexOrThrow("NoteName"));
		    	        	// TitleEnc is stored as text. Boolean.valueOf treats anything other
		    	        	// than "true" (ignoring case), including null, as false.
		    	        	Boolean bTitleEkc = Boolean.valueOf(cur.getString(cur.getColumnIndexOrThrow("TitleEnc")));
							// An encrypted title stays encrypted only while the TitleEnc flag is
							// on. When the flag is off, it is stored as decrypted text and
							// TitleEnc is set to "false".
							if (bTitleEkc) {
								notename = appState.decryptString(notename, appState.savedKey, cur_ver_enc);
		    	        		if ( AppCore.featureFlags.getBoolean("TitleEnc"))
		    	        			notename = appState.encryptString(notename, appState.sessionKey, appState.encryptionMode);
		    	        		else
		    	        			bTitleEkc = false;
		    	        	} else {
		    	        		if ( AppCore.featureFlags.getBoolean("TitleEnc")) {
		    	        			notename = appState.encryptString(notename, appState.sessionKey, appState.encryptionMode);
		    	        			bTitleEkc=true;
		    	        		}
		    	        	}
    		               	if (!cur.isClosed()) //Close cursor (for decyphering process cursor should be closed)
    	                	{
    	                	    cur.close();
    	                	}
	                	
			    	        // The note text and title are bound as parameters. Only the integer
			    	        // mode and row id are concatenated into the SQL.
			    	        String sqlUpdate = " UPDATE MyNotes set NoteData=?"
			    	                         + ", ver_enc=" + String.valueOf(appState.encryptionMode)
			    	                         + ", NoteName=?"
			    	                         + ", TitleEnc=?"
			    	                         + "  where _ID=" + Integer.toString(rowid);
			    	        db.execSQL(sqlUpdate, new Object[]{notedata, notename, String.valueOf(bTitleEkc)});
						}
					} else {
						stop=true;
					}
    		    } else {
    		    	stop=true;
    			}

				if (!cur.isClosed()) cur.close();
				// progress counts passes through the loop, including the final pass that finds no
				// row.
				progress = progress + 1;

				sendProgress(105, progress, appState.noteCount, context.getString(R.string.recrypt_notes_process));
			}
		}

		//Recrypt files
		if ( appState.fileCount > 0) {
			sendProgress(105, 0, appState.fileCount, context.getString(R.string.recrypt_files_process));
			Boolean stop = false;
			int progress = 0;
			long fileID = 0;
			while (  !stop
					) { // Loop through encoded files. Use skip to avoid memory problems
				// Each pass queries again for the lowest ID above the last one handled.
				String sqlUpdateCursor = " SELECT ID, ver_enc FROM MyFiles where enc=1 "
						+ " and id>" + String.valueOf(fileID) + " order by ID asc limit(1) ";
				cur = db.rawQuery(sqlUpdateCursor, null);
				if (cur.getCount() > 0) {
					if (cur.moveToFirst()) { // record exists
						if (cur.isAfterLast()) {
							stop = true;
						} else {
							fileID = cur.getInt(cur.getColumnIndexOrThrow("ID"));
							int cur_ver_enc = cur.getInt(cur.getColumnIndexOrThrow("ver_enc") );

							if (!cur.isClosed()) //Close cursor (for decyphering process cursor should be closed)
								cur.close();

							// The record is loaded only after the cursor has been closed. It is
							// decrypted with the old key and that row's ver_enc, re-encrypted, and
							// saved through the same handle.
							FileStore.FileRecord fileRecord =  FileStore.loadFileRecord(fileID, 1, db);

							fileRecord.data = appState.decryptBytes(fileRecord.data, appState.savedKey, cur_ver_enc);
							fileRecord.data = appState.encryptBytes(fileRecord.data, appState.sessionKey, appState.encryptionMode);

							FileStore.saveFileRecord(fileRecord, 1, db);
						}
					} else {
						stop=true;
					}
				} else {
					stop=true;
				}
				progress = progress + 1;

				sendProgress(105, progress, appState.fileCount, context.getString(R.string.recrypt_files_process));
			}
		}

		// cur may still hold the last cursor from the count query or from either loop, so it is
		// closed here if it is still open.
		if ( cur != null) {
    		if( cur.isClosed()) {
    		} else {
    			cur.close();
    		}
    	}
		// The handle is closed before appState's own close calls, so verifyPassword below runs
		// after every database handle in this method has been released.
		if (db != null&&db.isOpen()) {
	       db.close();
		}

		appState.closeDatabase();
		try {
			appState.close();
		} catch (Exception ex) {/**/}

		// The check runs only on the writable path, and a failure ends the job before the
		// old-password message is removed.
		if (bWriteInSDCard) {
    		//check new password
			sendProgress(108, 0, 0, context.getString(R.string.check_intered_password));
			if ( !appState.verifyPassword(context)) {
				sendProgress(102, 0, 0, context.getString(R.string.wrong_password_error));
				return;
			}
		} 

		appState.removeOldPasswordMessage();

		if (!pinSaved) {
			sendProgress(102, 0, 0, context.getString(R.string.recrypt_unable_save_password));
			return;
		}
		// With max 0, computePercent sends 0 as the progress value.
		sendProgress(103, 0, 0, context.getString(R.string.recrypt_success));
    }

	/**
	 * Replaces the local database with the document at backupName. The copy is written to <db>.tmp
	 * and then renamed over the database. When attachments are external, the <name>_att folder
	 * next to the backup is also copied back into the local attachment folder. The job ends with
	 * 103 on success, or with 102 carrying the last error message.
	 */
	public void performRestore(Data parameters) 
    {
		String backupName = parameters.getString("backupName");
		
		String errmes = "";
    	long pos = 0;
        long size = 0;
        String msg = "";

    	Context context = this.getApplicationContext();

		Uri restoreData = Uri.parse(backupName);
		
		sendProgress(101, 0, 100, context.getString(R.string.restore_started));

		if (restoreData == null) {
			errmes = context.getString(R.string.restore_file_not_found);
		} else {
			// The database is closed before its file is overwritten.
			AppCore.appState.beginRestore();
			AppCore.appState.closeDatabase();
			// Start restore
	    	ContentResolver contentResolver = context.getContentResolver();
		    
	        InputStream inputStream = null;
	        OutputStream outputStream = null;
	        try {
	        	inputStream = contentResolver.openInputStream(restoreData);
	        	
				String targetDB =  AppState.getDbPath(context, AppState.DB_NAME);

				// The restored copy is written through a file URI, which ContentResolver accepts,
				// to a temporary file that replaces the local database once complete.
				File tempDB = new File(targetDB + ".tmp");
				outputStream = contentResolver.openOutputStream(Uri.fromFile(tempDB));
	    		
				// For a provider stream, available() is only an estimate. When it returns 0,
				// computePercent reports 0 for every chunk.
				size = inputStream.available();
	    		// Copy the bits from the instream to the outputstream
	    		byte[] buf = new byte[65536];
	    		int len;
	    		while ((len = inputStream.read(buf)) > 0) {
	    				outputStream.write(buf, 0, len);
	    				pos = pos+len;
	    				sendProgress(105, pos, size, context.getString(R.string.restore_started));
	    		}
	    		 
	    		outputStream.flush();
	    		outputStream.close();
	    		inputStream.close();
	    		// A failed rename throws an IOException carrying the target path, so it is
	    		// reported through the same catch as a copy error.
	    		if (!tempDB.renameTo(new File(targetDB))) throw new IOException(targetDB);
	    		errmes = "";
	    		
			} catch (FileNotFoundException e) {
				errmes = context.getString(R.string.restore_cant_set_backup)+"\n"+e.getMessage(); 
			} catch (IOException e) {
				errmes = context.getString(R.string.restore_cant_set_backup)+"\n"+e.getMessage(); 
			} finally {
				AppState.closeQuietly(inputStream);
				AppState.closeQuietly(outputStream);
			}
			
			// End restore
			if ( errmes.equals("")) {
				AppCore.appState.beginRestore();
				AppCore.appState.endRestore();
				//restore files
				if ( AppCore.featureFlags.getBoolean("filesExternal"))  { //If true - external attach folder
					Uri r = DocumentsContract.buildDocumentUriUsingTree(restoreData, DocumentsContract.getTreeDocumentId(restoreData));										
					
					// The folder name is derived from the backup's display name, for example
					// "notes.vnbak" gives "notes_att". replace removes every occurrence of the
					// suffix, not only the one at the end.
					String mainFileName = DocumentFile.fromTreeUri(context, restoreData).getName();
					if (mainFileName.endsWith(".vnbak"))
						mainFileName = mainFileName.replace(".vnbak", "");
					if (mainFileName.endsWith(".db"))
						mainFileName = mainFileName.replace(".db", "");
					String filesBackupFolder = mainFileName+"_att";

					DocumentFile entry = DocumentFile.fromTreeUri(context, r);
					DocumentFile dirbackupfiles = entry.findFile(filesBackupFolder);
					if (dirbackupfiles != null
							&& dirbackupfiles.exists()) {
						DocumentFile[] filesbackupfiles = dirbackupfiles.listFiles();
						String myNewDir = AppState.getAttachmentPath(context);
						File fFiles = new File(myNewDir);//folder with files
						// The local folder is emptied first, so every file in the backup folder is
						// copied. The date check below only matters for files that survived the
						// deletion.
						if (fFiles.exists())
							FileStore.deleteRecursive(fFiles); //remove old files too
						if (!fFiles.exists()) {
							fFiles.mkdirs();
						}
						// Copy files
						sendProgress(105, 0, size, context.getString(R.string.restore_started));
						size = filesbackupfiles.length;
						pos = 0;
						for (int i = 0; i < filesbackupfiles.length; i++) {
							if (filesbackupfiles[i].isFile()) {
								DocumentFile file = filesbackupfiles[i];
								String newFileName = myNewDir + File.separator + file.getName();
								File pastFile = new File(newFileName);
								// Replace existing only if modification date is later
								boolean genword = false;
								if ( pastFile.exists()
										&& filesbackupfiles[i].lastModified() > pastFile.lastModified()) {
									pastFile.delete();
									genword = true;
								}

								if (   !pastFile.exists()
										|| genword) {
									// A failure on one file records its message and the loop
									// continues. errmes ends up holding the last failure.
									try {
										inputStream = contentResolver.openInputStream(file.getUri());
										DocumentFile newFile = DocumentFile.fromSingleUri(context, Uri.fromFile(pastFile));
										outputStream = contentResolver.openOutputStream(newFile.getUri());

										byte[] buf = new byte[65536];
										int len;
										while ((len = inputStream.read(buf)) > 0) {
											outputStream.write(buf, 0, len);
										}

										outputStream.flush();
										outputStream.close();
										inputStream.close();
									} catch (FileNotFoundException e) {
										errmes = context.getString(R.string.restore_cant_set_backup) + "\n" + e.getMessage();
									} catch (IOException e) {
										errmes = context.getString(R.string.restore_cant_set_backup) + "\n" + e.getMessage();
									} finally {
										AppState.closeQuietly(inputStream);
										AppState.closeQuietly(outputStream);
									}
								}
							}
							pos++;
							sendProgress(105, pos, size, context.getString(R.string.restore_started));
						}
					}	
				}
			}
		}
		
		// Any non-empty errmes, from the database copy or from any attachment, turns the final
		// report into 102.
		if ( !"".equals(errmes)) {
			msg = errmes;
			sendProgress(102, pos, size, msg);
		} else {
			msg = context.getString(R.string.restore_done);
			sendProgress(103, pos, size, msg);
    	}
    }
}
