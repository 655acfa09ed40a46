/*
 * Looks up a stored file record and opens it in the matching viewer. onPostCreate starts a thread
 * that calls openFromIntent with the launch intent, which reads "id_file" and "from_outside" and
 * hands the id to openFile. openFile loads only the record's metadata and asks for the master
 * password first when required. It then picks an in-app viewer by MIME type, or exports the bytes
 * to a file and sends ACTION_VIEW to an outside app. Each viewer reports back through
 * onRoutedResult, which mostly finishes this activity. savedIntent lets the open be repeated once
 * the password check (request 105) succeeds.
 */
package com.LANDERA.vipnotes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ActivityFile extends BaseActivity {

	/**
	 * Holds the intent last passed to openFromIntent, so the same record can be opened again when
	 * request 105 comes back with RESULT_OK and the app unlocked.
	 */
	Intent savedIntent;
	/**
	 * Stays null until onCreate runs, and both showLargeFileAnimation and stopLoadingAnimation use
	 * it.
	 */
	Animation loadingAnimation = null;
	
	@Override
	public void onRoutedResult(int requestCode, int resultCode, Intent data) {
		
		super.onRoutedResult(requestCode, resultCode, data);

		// Check whether closing the application was requested
		if (AppCore.flagL && AppCore.featureFlags.getBoolean("closeapp")) {
			AppCore.lockNotes();
			if (!ActivityFile.this.isFinishing()) {finish();}
		}

		// The custom result code 1103 is passed back unchanged to this activity's caller before
		// finishing.
		switch (resultCode) {

		case RESULT_OK:
			
			switch (requestCode) {

			// A RESULT_OK for request 103 leaves this activity open.
			case 103:
				break;

			case 105:
				// If the password result is OK but the app is still locked, control falls to break
				// and the activity stays open.
				if (AppCore.appState.unlocked) {openFromIntent(savedIntent); return;}
				break;

			// The picture viewer's OK is passed upward as RESULT_OK with no transition animation.
			case 142:
				Intent intentR = new Intent();
				intentR.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				setResult(RESULT_OK, intentR);
				if (!ActivityFile.this.isFinishing()) {finish(); return;}
				break;

			// OK results from the other viewers (143, 145, 146, 148) just close this activity.
			default:
				if (!ActivityFile.this.isFinishing()) {finish(); return;}
				break;
			}
			break;

		case RESULT_CANCELED:
			if (!ActivityFile.this.isFinishing()) {finish(); return;}
			break;

		case 1103:
			setResult(1103, new Intent());
			if (!ActivityFile.this.isFinishing()) {finish(); return;}
			break;
		}
	}

	public void showLargeFileAnimation(long idrec) {
		
		// large files loading may take some time, show some 
		// animation to warn user about it
		if (AppCore.appState.queryInt("MyFiles", "filesize", "ID", String.valueOf(idrec)) > 2000000) {
			// The thread does nothing but post the animation start to the UI thread. The threshold
			// is strict: a 2500000-byte file animates, an exactly 2000000-byte one does not.
			Thread loadingThread = new Thread(new Runnable() {public void run() {
				ActivityFile.this.runOnUiThread(new Runnable() {public void run() {
					ImageView iv = (ImageView) findViewById(R.id.imageLoading);
					iv.startAnimation(loadingAnimation);
				}});
			}});
			loadingThread.start();
		}
	}
	public void openAudio(long idrec) {
	
		Intent intent = new Intent(this, ActivityFileAudio.class);
		intent.putExtra("id_file", idrec);
		intent.putExtra("from_outside", fromOutside);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Request 148 has no case of its own, so an OK result lands in the default branch.
		startActivityForResultRouted(intent, 148, this);
	}
	public void openFromIntent(Intent oIntent) {
		
		// A null argument falls back to the intent that launched the activity.
		if (oIntent == null) oIntent = getIntent();

		// Kept so the file can be opened again after the master password check
		savedIntent = oIntent;
		
		// open
		if (oIntent != null) {
			fromOutside = oIntent.getBooleanExtra("from_outside", false);
			// An id of 0 is the default for a missing extra, so it is treated as "no file".
			long idrec = oIntent.getLongExtra("id_file", 0);

			if (idrec != 0) {
				FileStore.activity = this;
				openFile(idrec);
			} else {
				// Without an id the spinner is stopped and the activity closes, since nothing will
				// be opened.
				AppCore.showToast(this, "Error! unknown id_file!");
				stopLoadingAnimation();
				if (!ActivityFile.this.isFinishing()) {finish(); return;}
			}
		}
	}
	public void openFile(long idrec) {
	
		int idnote = 0;

		getApplicationContext();

		// Loading may slow, show user animation for large files...
		showLargeFileAnimation(idrec);
		
		// For opens from outside, the state is initialised with the id_note of the note that owns
		// the file.
		if (fromOutside) {
			idnote = AppCore.appState.queryInt("MyFiles", "id_note", "id", String.valueOf(idrec));
			AppCore.rowController.initState(idnote);
		}
		
		// Load the file information only
		FileStore.FileRecord fileInfo = null;
		try {
			fileInfo = FileStore.loadFileRecord(idrec, 0, null);
		} catch (Exception e) {
			// If the metadata fails to load, the error is logged and shown, and the activity
			// closes.
			AppCore.appState.logError(e.getMessage());
			AppCore.showToast(ActivityFile.this, e.getMessage());
			if (!ActivityFile.this.isFinishing()) {finish();}
			return;
		}
		
		// Both encrypted records and the global CheckMasterPassword flag trigger a password
		// prompt. Its 105 result calls openFromIntent(savedIntent) again.
		if (!AppCore.appState.unlocked && (
				fileInfo.enc == 1 || AppCore.featureFlags.getBoolean("CheckMasterPassword"))) {
			AppCore.openPassword(105, this);
			return;
		}
		
		// Empty files are rejected unless they are text. For example, a 0-byte text/plain record
		// still reaches openText.
		if (fileInfo.size <= 0 && (fileInfo.mimeType == null || !fileInfo.mimeType.startsWith("text/"))) {
			AppCore.showResourceMessage(this, R.string.err_notnote);
			return;
		}

		// Each type opens in-app unless its own ext-viewer flag is set. Because text/html is
		// tested first, html with Html_UseExtViewer true still matches the text/ test below and
		// goes to openText when Txt_UseExtViewer is false.
		if ((fileInfo.mimeType != null) && fileInfo.mimeType.equals("application/pdf")
				&& !AppCore.featureFlags.getBoolean("Pdf_UseExtViewer")) {
			openPdf(idrec);
			return;
		}
		if ((fileInfo.mimeType != null) && fileInfo.mimeType.startsWith("image/")
				&& !AppCore.featureFlags.getBoolean("Pic_UseExtViewer")) {
			openPicture(idrec);
			return;
		}
		if ((fileInfo.mimeType != null) && fileInfo.mimeType.startsWith("video/")
				&& !AppCore.featureFlags.getBoolean("Vid_UseExtViewer")) {
			openVideo(idrec);
			return;
		}
		if ((fileInfo.mimeType != null) && fileInfo.mimeType.startsWith("audio/")
				&& !AppCore.featureFlags.getBoolean("Audio_UseExtViewer")) {
			openAudio(idrec);
			return;
		}
		if ((fileInfo.mimeType != null) && fileInfo.mimeType.startsWith("text/html") 
				&& !AppCore.featureFlags.getBoolean("Html_UseExtViewer")) {
			openText(idrec);
			return;
		}
		if ((fileInfo.mimeType != null) && fileInfo.mimeType.startsWith("text/")
				&& !AppCore.featureFlags.getBoolean("Txt_UseExtViewer")) {
			openText(idrec);
			return;
		}

		// load all binary available and export it to file
		fileInfo = FileStore.loadFileRecord(idrec, 2, null);
		// The name is sanitised using the MIME type before it becomes a file name on disk.
		fileInfo.fileName = FileStore.sanitizeFileName(fileInfo.fileName,
				fileInfo.mimeType);

		File f;
		try {
			f = FileStore.getExportFile(fileInfo.fileName);
			// The exported copy is removed only when the VM exits normally.
			f.deleteOnExit();
		} catch (Exception e) {
			AppCore.showToast(ActivityFile.this, e.getMessage());
			return;
		}

		// create file and write buffer
		try {
			// The whole data buffer is written in one call, and finally closes the stream even
			// when the write throws.
			OutputStream fs = new FileOutputStream(f);
			try {
				fs.write(fileInfo.data);
				fs.flush();
			} finally {
				fs.close();
			}
		} catch (Exception e) {
			AppCore.showToast(ActivityFile.this, e.getMessage());
			return;
		}

		Intent headIntent = new Intent();
		headIntent.setAction(Intent.ACTION_VIEW);
		headIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Read permission on the content URI lets the outside viewer read the exported file.
		headIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		Uri uri = FileStore.getContentUri(f);

		// With no MIME type, the intent carries no data at all; the URI is sent only in the "uri"
		// extra.
		if (fileInfo.mimeType != null) {
			headIntent.setDataAndType(uri, fileInfo.mimeType);
		}
		headIntent.putExtra("id_file", fileInfo.id);
		headIntent.putExtra("uri", uri);

		try {
			// An exception here, such as no app handling ACTION_VIEW, is shown as a "no viewer"
			// message. Request 145 is shared with openVideo.
			startActivityForResultRouted(headIntent, 145, this);
		} catch (Exception e) {
			AppCore.appState.showMessageRes(R.string.msg_file_noviewer);
		}

	}
	public void openPdf(long idrec) {
		
		// Unlike the export path, the PDF goes to a cache file, and its absolute path is passed to
		// the viewer under "filename".
		FileStore.FileRecord fileInfo = FileStore.loadFileRecord(idrec, 2, null);
		fileInfo.fileName = FileStore.sanitizeFileName(fileInfo.fileName, fileInfo.mimeType);

		File f = null;
		try {
			f = FileStore.getCacheFile(fileInfo.fileName);
		} catch (Exception e) {AppCore.showToast(ActivityFile.this, e.getMessage()); return;}

		if (f != null) {

			// create file and write buffer
			try {
				OutputStream os = new FileOutputStream(f);
				try {
					os.write(fileInfo.data);
					os.flush();
				} finally {
					os.close();
				}
			} catch (Exception e) {AppCore.showToast(ActivityFile.this, e.getMessage()); return;}
		} else {return;}

		// Open pdf
		Intent intent = new Intent(this, ActivityFilePdf.class);
		intent.putExtra("id_rec", idrec);
		intent.putExtra("from_outside", fromOutside);
		intent.putExtra("filename", f.getAbsolutePath());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		try {
			startActivityForResultRouted(intent, 146, this);
		} catch (Exception e) {
			AppCore.appState.logError(e.getMessage());
		}
	}
	public void openPicture(long idrec) {
		Intent intent = new Intent(this, ActivityFilePic.class);
		intent.putExtra("id_file", idrec);
		intent.putExtra("from_outside", fromOutside);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Unlike the other viewers this one lacks CLEAR_TOP. Its request code 142 is the one that
		// sends RESULT_OK back upward.
		startActivityForResultRouted(intent, 142, this);
	}
	public void openText(long idrec) {
		Intent intent = new Intent(this, ActivityFileText.class);
		// The text viewer takes the id under "id_rec", not "id_file".
		intent.putExtra("id_rec", idrec);
		intent.putExtra("from_outside", fromOutside);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResultRouted(intent, 143, this);
	}
	public void openVideo(long idrec) {
		Intent intent = new Intent(this, ActivityFileVid.class);
		intent.putExtra("id_file", idrec);
		intent.putExtra("from_outside", fromOutside);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResultRouted(intent, 145, this);
	}
	public void stopLoadingAnimation() {
		
		ImageView iv = (ImageView) findViewById(R.id.imageLoading);
		// This works only after onCreate has loaded the animation, because cancel is called on the
		// field.
		loadingAnimation.cancel();
		iv.clearAnimation();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_file);
		
		// load animation for large file data loading background processes
		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		// flagL is cleared before the file opens, so a stale value does not make onResume or
		// onStop close or lock right away.
		AppCore.flagL = false;
		
		super.onPostCreate(savedInstanceState);

		// Open the file on a separate thread
		if (savedInstanceState == null) {
			final ActivityFile self = this;
			Thread t = new Thread((new Runnable() {
				public void run() {openFromIntent(self.getIntent());}
			}));
			t.start();
		} else {
			// A restored instance closes instead of reopening; onSaveInstanceState empties the
			// bundle anyway.
			finish(); return;
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}
	@Override
	protected void onResume() {

		super.onResume();
		
		// widgetLocked is checked both before and after the FileStore activity is updated.
		if (AppCore.widgetLocked && !isFinishing()) {finish();}

		if (AppCore.flagL) {
			// When flagL is set the activity always closes, but the flag is reset only for opens
			// from outside.
			if (fromOutside) AppCore.flagL = false;
			if (!isFinishing()) {finish();}
		}
		
		FileStore.activity = this;
		
		if (AppCore.widgetLocked && !isFinishing()) {finish();}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The bundle is emptied after super saves into it, so none of the saved state is kept.
		outState.clear();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen while flagL is set locks the notes.
		if (AppCore.flagL) AppCore.lockNotes();
	}

}
