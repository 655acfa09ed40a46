/*
 * Plays a stored video file. onStart passes the launching intent to loadIntent, which reads
 * id_file and posts loadFileAsync to the main thread. loadFileAsync loads the record on a worker
 * thread, then playVideo on the UI thread writes the bytes to the export file vidplay.mp4 and
 * plays it in a VideoView with a MediaController, replacing the spinner. Failures show a
 * broken-image icon. Because loadIntent runs in onStart, the file is loaded and written again each
 * time the screen starts. Closing returns RESULT_CANCELED and, when opened from outside, can open
 * the owning note or lock the notes.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// **********************************************
// Класс активити для просмотра видеофайлов
// **********************************************
public class ActivityFileVid extends BaseActivity {

	boolean started = false; //признак запущенности
	boolean ready = false; // признак загрузки файла (даже не нужен)
	Animation anim = null; //анимация для спинера начала загрузки
	ImageView imageSpin = null; //элемент для спинера
	VideoView vidView = null; // объект для вывода видео
	/**
	 * Holds playVideo's result: true once playback has started; reset to false when loading
	 * begins.
	 */
	public Boolean loading = false; // признак для отслеживания состояния
	Uri vidUri = null;
	long recordId = 0; // идентификатор записи, а с ней - и файл	

    final Context context = this;
    /**
     * Starts as an empty record and is replaced by the record loaded in loadFileAsync.
     */
    FileStore.FileRecord fileRecord = new FileStore.FileRecord();

    @Override
    public void handleBack(Boolean load_parent) {
        closeWithResult(load_parent);
    }

	// ==============================================
    // загрузка видео в отдельном потоке
	public void loadFileAsync(){
		loading = false;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The record is loaded off the UI thread; views are touched only inside
					// runOnUiThread.
					fileRecord = FileStore.loadFileWithBitmap(recordId);
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showBrokenImage();
						}
					});
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Runs on the UI thread because playVideo changes views; any exception
							// shows the broken-image icon.
							loading = playVideo(fileRecord);
						} catch (Exception e) {
							showBrokenImage();
						}
					}
				});		
			}
		});
		t.start(); 
	}

	// показать значок ошибки вместо видео
	private void showBrokenImage() {
		// Stops the spinner and shows the VideoView with the error icon as its background.
		imageSpin.clearAnimation();
		imageSpin.setVisibility(View.GONE);
		vidView.setVisibility(View.VISIBLE);
		vidView.setBackgroundResource(R.drawable.ic_broken_image_white_24dp);
	}

	// ==============================================
    // воспроизведение видео
	public boolean playVideo(FileStore.FileRecord fileRecord){
		boolean x = false;
		// A null record returns false and leaves the spinner running.
		if (fileRecord!=null) { 
			MediaController mediaController= new MediaController(ActivityFileVid.this);
			File f = null;
			mediaController.setAnchorView(vidView);  
			vidView.setMediaController(mediaController);  
			vidView.setKeepScreenOn(true);
			//перемещение в кэш текущего файла
			boolean moved = true;
			try {
				// Always the same file name, so each playback overwrites the previous copy.
				f = FileStore.getExportFile("vidplay.mp4");
				OutputStream out = new FileOutputStream(f);
				try {
					byte[] buf = fileRecord.data;
					out.write(buf);
					out.flush();
				} finally {
					// The stream is closed even if the write fails; an IOException leaves moved
					// false, and the spinner keeps turning.
					out.close();
				}
			} catch (IOException e) {
				moved = false;
			}
			if (moved) {
				imageSpin.clearAnimation();
				imageSpin.setVisibility(View.GONE);
				vidView.setVisibility(View.VISIBLE);
				// загружать только после записи файла
				vidView.setVideoPath(f.getPath());
				vidView.start(); 
			 	vidView.requestFocus();
			 	x=true;
			}
		} 
		return x;
	}

	// ==============================================
	// загрузка переданных параметров
    public void loadIntent(Intent thisIntent){
    	if (AppCore.appState==null) {
			AppCore.initialize(getApplicationContext());
		}
		
    	fromOutside = thisIntent.getBooleanExtra("from_outside", false);
		// The id comes from "id_file". An id of 0 or below loads nothing, and the spinner stays.
		recordId = thisIntent.getLongExtra("id_file", 0);
		AppCore.applySecureFlag(this, AppCore.rowController.zoomLevel);
		if (recordId>0) {
    		// loadFileAsync only starts a thread, so this catch covers failures in starting it,
    		// not in loading.
    		final Handler handler= new Handler(Looper.getMainLooper()); 
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
					try {
						loadFileAsync();
					} catch (Exception e) {
		    			imageSpin.setVisibility(View.GONE);
		    			vidView.setVisibility(View.VISIBLE);
		    			vidView.setBackgroundResource(R.drawable.ic_broken_image_white_24dp);						
					}
    			}
    			});  
		}  	
	}
	
    // ==============================================
	// поделиться файлом
	public void openRecord(){
		AppCore.shareFile(this, recordId);
	}
	
	// ==============================================
	// закрыть с необходимостью вернуть результат
	public void closeWithResult(Boolean load_parent){
    	Intent resultIntent = new Intent();
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The result is always RESULT_CANCELED; the intent also carries
		// FLAG_ACTIVITY_NO_ANIMATION.
		this.setResult(RESULT_CANCELED,resultIntent);
        // Going up from a screen opened from outside opens the owning note, found through the
        // MyFiles row for this record id.
        if ((load_parent) && (fromOutside)){
	        Intent intent = new Intent(getApplicationContext(), ActivityNote.class);
	        intent.putExtra("from_outside", true);
	        intent.putExtra("NoteID", AppCore.appState.queryInt("MyFiles", "id_note", "ID", String.valueOf(this.recordId)));
	        startActivity(intent);
        }
        if ((fromOutside) && (AppCore.appState.unlocked) && (!load_parent)) AppCore.lockNotes();
		finish();
	}
	
	// ==============================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title comes from the music_intent_title string resource.
		Resources res = this.getResources();
        this.setTitle(res.getString(R.string.music_intent_title));
		setContentView(R.layout.activity_file_vid);  
		setupTopToolbar(0);
        vidView = (VideoView) findViewById(R.id.videoView);
        anim = AnimationUtils.loadAnimation(this, R.anim.spinner);
        imageSpin = (ImageView) findViewById(R.id.imagespin);
        // The spinner turns until playVideo or showBrokenImage clears its animation.
        imageSpin.startAnimation(anim);
	}

	// ==============================================
    // создание меню
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fileplay, menu);
		return true;
	}

	// ==============================================
	// завершение окна
    @Override
    protected void onDestroy() {
    	// Playback is stopped only if it is still running when the screen is destroyed.
    	if ((vidView!=null) && (vidView.isPlaying())) vidView.stopPlayback();
    	super.onDestroy();
    }

	// ==============================================
	// обработчик нажатий кнопок
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if ( (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_BUTTON_B)) {
            // Back and gamepad B go to the base class's handleBackPressed; returning false reports
            // the key as not consumed.
            handleBackPressed();
            return false;
    	}
    	return super.onKeyUp(keyCode, event);
    }

	// ==============================================
	// обработка обновленного интента
    @Override
    public void onNewIntent(Intent newIntent){
    	// getIntent in onStart keeps returning the starting intent, since this override does not
    	// call setIntent.
    	super.onNewIntent(newIntent);
    }

	// ==============================================
	// обработчик выбора пунктов меню
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Обработка выбора пункта
    	if (item.getItemId() == android.R.id.home) {
            handleBack(true);
    	}
    	if (item.getItemId() == R.id.action_forceclose) {
            // Sets the lock flag only when the closeapp feature is on and the screen was not
            // opened from outside.
            if ((AppCore.featureFlags.getBoolean("closeapp")) && (!fromOutside))
                AppCore.flagL = true;
            handleBack(false);
    	}
		if (item.getItemId() == R.id.action_sharenote) {
			openRecord();
		}
    	if (item.getItemId() == R.id.action_fileinfo) {
            AppCore.showFileInfo(this, recordId);
    	}    	
		return super.onOptionsItemSelected(item);
	}
	
	// ==============================================
    @Override
    protected void onPause() {
        super.onPause();
    }


	// ==============================================
	// перезапуск активити
    @Override
    protected void onRestart() {
        super.onRestart();
		// Registers this screen with FileStore again when it restarts.
		FileStore.activity = this;
    }

	// ==============================================
    @Override
    protected void onResume() {
		allowReauth = AppCore.isSingleMode();
		super.onResume();
        if (AppCore.widgetLocked)
            finish();
		// завершить работу, если установлен флаг L
		if (AppCore.flagL) {
			// A screen opened from outside clears the lock flag while finishing; otherwise the
			// flag stays set.
			if (fromOutside)
				AppCore.flagL = false;
			finish();
		}
		FileStore.activity = this;
	}

	// ==============================================
    @Override
    protected void onStart() {
        super.onStart();
		// Runs on every start, so returning to the screen reloads the video from the beginning.
		loadIntent(getIntent());
    }
}
