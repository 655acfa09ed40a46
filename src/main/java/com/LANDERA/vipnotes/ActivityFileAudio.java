/*
 * Records audio into a temporary export file, plays it back with a seek bar and a running time
 * readout, and saves the recording as a file record linked to a note. At start-up a background
 * thread loads the existing record when the id_file extra is nonzero and writes its bytes to the
 * export file. Back on the UI thread it hides the spinner and starts playback. The state lives in
 * isRecording, isPlaying and the nullable player and recorder fields, and the button handlers call
 * refreshButtonVisibility afterwards to derive the visible controls from that state, fileId and
 * whether the file exists. Applying reads the file back into fileData, stores it through FileStore
 * and finishes. onDestroy deletes the temporary file.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ActivityFileAudio extends BaseActivity {

	

	


	
	private MediaRecorder recorder;
	private MediaPlayer player;
	private File audioFile;
	boolean isFinished=false, isSaved=false;
	
	/**
	 * Delay in milliseconds between refreshes of the time text and seek bar while playing or
	 * recording.
	 */
	int progressIntervalMs=100;
	MaterialButton recordButton, playButton, pauseButton, stopButton, applyButton;
	SeekBar seekBar;
	TextView timeText;
	Uri audioUri = null;
	
	Animation loadingAnimation=null;
	ImageView loadingIcon=null;
	MyPanel contentPanel=null;
	
	/**
	 * Id from the id_file extra; 0 means a new recording, which is the only case that shows
	 * Record, Apply and the discard menu item.
	 */
	long fileId=0;
	final Context activityContext=this;
	/**
	 * Replaced by the loaded record in loadFileData; after saving, its id decides whether
	 * applyRecording closes the activity.
	 */
	FileStore.FileRecord fileData=new FileStore.FileRecord();
	
	
	
	private boolean isRecording = false;
	private boolean isPlaying = false;
	private String displayText = "";
	
	/**
	 * Wall-clock start of the current take; the recording time shown is now minus this value.
	 */
	private long startTimeMillis = 0;
	/**
	 * Used as the export file name when the record's name is empty, as for a new recording.
	 */
	private String defaultFileName = "rec.mp3";
	/**
	 * Stays null until onCreateOptionsMenu runs, so every menu access checks it first.
	 */
	Menu optionsMenu=null;
	
	/**
	 * Runs from the completion listener at the end of the track: it clears isPlaying, which stops
	 * progressUpdater from reposting, and returns the player to idle while keeping the instance.
	 */
	private void resetPlayer()
	{
		isPlaying=false;
		player.reset();
		refreshButtonVisibility();
	}
	
	@Override public void handleBack(Boolean slideAnimation)
	{
		setResultAndFinish(slideAnimation);
	}
	
	/**
	 * Creates AppCore state if it is missing before reading rowController. It then posts
	 * loadFileData to the main looper, so loading starts after the current UI work. If
	 * loadFileData throws synchronously, the spinner is hidden and the panel shown anyway.
	 */
	public void initializeFromIntent(Intent intent)
	{
		if(AppCore.appState==null)
		{
			AppCore.initialize(getApplicationContext());
		}
		AppCore.applySecureFlag(this,AppCore.rowController.zoomLevel);
		new Handler(Looper.getMainLooper()).post(new Runnable(){
		public void run()
		{
	        // Load the file and show the content
			try {
				loadFileData();
			} catch (Exception e) {
				loadingIcon.clearAnimation();
				loadingIcon.setVisibility(View.GONE);
				contentPanel.setVisibility(View.VISIBLE);
			}
		}});
	}
	
	/**
	 * Stop is called only while active, because stopping a recorder or player that is not running
	 * throws. The fields are nulled here, so the release helpers that follow find nothing left to
	 * release. If the save leaves fileData.id at 0, the activity stays open.
	 */
	private void applyRecording()
	{
		if(recorder!=null)
		{
			if(isRecording) recorder.stop();
			recorder.release();
			recorder=null;
		} 
		if(player!=null)
		{
		    if(isPlaying) player.stop();
		    player.release();
		    player=null;
		}
		releasePlayer();
		releaseRecorder();
		saveAudioToNote();
		if(fileData.id==0) return;
		finishActivity();
	}
	
	public void finishActivity()
	{
		setResultAndFinish(false);
	}
	
	/**
	 * The result is RESULT_CANCELED with the FileID extra. When opened from outside with a slide,
	 * it opens the note that owns this file. When opened from outside without a slide and the
	 * notes are unlocked, it locks them before finishing.
	 */
	public void setResultAndFinish(Boolean slideAnimation)
	{
		Intent intent;
		intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("FileID", fileData.id);
		setResult(RESULT_CANCELED, intent);
		if(slideAnimation && fromOutside)
		{
			Intent intentActivity;
			intentActivity = new Intent(this.getApplicationContext(), ActivityNote.class);
			intentActivity.putExtra( "from_outside", true );
			// Looks up id_note in the MyFiles row whose ID equals fileId.
			intentActivity.putExtra( "NoteID", AppCore.appState.queryInt("MyFiles", "id_note", "ID", String.valueOf(fileId)));
	        startActivity(intentActivity);
		} 
		if(fromOutside && AppCore.appState.unlocked && !slideAnimation)
		{
			AppCore.lockNotes(); 
		}

		finish();
	}
	
	/**
	 * Any exception is swallowed, so a failed read or save leaves fileData.id as it was before the
	 * call.
	 */
	public void saveAudioToNote()
	{
		try 
		{
			fileData.mimeType = FileStore.getMimeFromExtension("mp3");
			Uri uri = Uri.fromFile(audioFile);
			InputStream inputStream;
			inputStream = (InputStream) activityContext.getContentResolver().openInputStream(uri);
			// The stored name is the current time in yyyy.MM.dd HH:mm form plus .mp3, not the
			// export file's name.
			fileData.fileName = DateFormat.format("yyyy.MM.dd HH:mm", new Date()).toString() + ".mp3";
			// The buffer is sized from available() and filled by a single read call.
			fileData.size = inputStream.available();
			fileData.data = new byte[fileData.size];
			inputStream.read(fileData.data);
			try{inputStream.close();}catch (Exception e1) {};
			// Id is set to fileId first; the value returned by saveFileRecord then replaces it
			// with the stored record's id.
			fileData.id = fileId;
			fileData.external = AppCore.featureFlags.getBoolean("filesExternal");
			fileData.enc = AppCore.rowController.zoomLevel;
			fileData.id = FileStore.saveFileRecord(fileData, 2, null);
			// Refreshes the note's preview using the pending image slot or a newly obtained one,
			// then clears the pending slot.
			MyImage myImage=FileStore.currentImage;
			if(myImage==null)
			{ 
				myImage = FileStore.obtainImageSlot();
			}
			if(myImage!=null)
			{
				FileStore.loadPreview(fileData.id,myImage);
				NoteSearch.showSubItems(myImage);
				AppCore.scrollToView(myImage);
			}
			FileStore.currentImage=null;		    	
		} catch (Exception e) {
		}
	}
	
	// Releasing player
	private void releasePlayer() 
	{ 
		try 
		{
			if (player != null) 
			{
		        player.release();
		        player = null;
			}
	    }
		catch(Exception e){}
	}
		
	// Releasing recorder
	private void releaseRecorder() 
	{ 
		try 
		{
			if (recorder != null) 
			{
		        recorder.release();
		        recorder = null;
			}
	    }
		catch(Exception e){}
	}
	
	
	
	/**
	 * Database and file I/O run on a worker thread; every view change is posted back with
	 * runOnUiThread.
	 */
	public void loadFileData()
	{
	Thread thread = new Thread(new Runnable(){
		public void run()
		{
			// For a new recording (fileId 0), fileData keeps the empty record created with the
			// field.
			if(fileId!=0) fileData = FileStore.loadFileRecord(fileId, 2, null);
			if("".equals(fileData.fileName)) fileData.fileName = defaultFileName;
			try 
			{
				// The export file name is the record's name passed through FileStore.stripColons;
				// an IOException leaves audioFile unchanged.
				audioFile = FileStore.getExportFile(FileStore.stripColons(fileData.fileName));
			} catch (IOException e) {}
		
			runOnUiThread(new Runnable(){
		        public void run()
		        {
		        	// Stored bytes are written only for an existing record that has data. For a
		        	// new recording no file is written, so Play stays hidden until something is
		        	// recorded.
		        	if(fileData!=null && fileData.id!=0 && fileData.data != null)
		        	{
		        		try 
		            	{
		        			OutputStream fileOutputStream = new FileOutputStream(audioFile);
		            		try {
		            			fileOutputStream.write(fileData.data);
		        		    	fileOutputStream.flush();
		            		} finally {
		        		    	fileOutputStream.close();
		            		}
		            	} catch (IOException e) {}
		        	}
		        	
    				loadingIcon.clearAnimation();
    				loadingIcon.setVisibility(View.GONE);
    				contentPanel.setVisibility(View.VISIBLE);
    				refreshButtonVisibility();
    				
    				// New recordings stop here; only existing files start playing on their own.
    				if(fileId == 0 ) return;						

    				startPlayer();
    				// Refreshed again because startPlayer sets isPlaying after the first refresh.
    				refreshButtonVisibility();
		    		
		        }});
			
		}});
		
		thread.start();
	}
	
	// Get file details
	public void showFileInfo()
	{
		AppCore.showFileInfo(this,fileId);
	}
	
	private void pausePlayback() 
	{
	    if (player != null) 
	    {
	        player.pause();
	        isPlaying = false;
	        refreshButtonVisibility();
	    }
	}
	
	/**
	 * Each stop and release has its own try block, so a failed stop, such as on a recorder that
	 * never started, still lets release run. Deleting the file makes refreshButtonVisibility hide
	 * Play, Apply and the discard item.
	 */
	private void discardRecording()
	{
		if (recorder != null)
		{
	        try
	        {
	        	recorder.stop();
	        } catch (Exception e) {}
			try
			{
	        	recorder.release();
	        } catch (Exception e) {}
	        recorder = null;
		}

		if (player != null)
		{
			try
			{
	        	player.stop();
	        } catch (Exception e) {}
			try
			{
	        	player.release();
	        } catch (Exception e) {}
	        player = null;
		}

		if (audioFile != null )
		{
			try
			{
				if(audioFile.exists()) audioFile.delete();
	        } catch (Exception e) {}
		}

		startTimeMillis = 0;
	}

	 // Function for formatting the time
	 private String formatTime(long millis) 
	 {
		 // With the UTC zone the value is formatted as a duration rather than a local clock time.
		 // Single S prints milliseconds without padding, so 65300 ms gives "01:05.300". Durations
		 // of an hour or more wrap, because hours are not shown.
		 SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss.S");
		 timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		 return timeFormat.format(millis);
	 }
	 
	/**
	 * Hides everything, then applies rules in order, with later blocks overriding earlier ones:
	 * file exists, then playing, then recording, then a Stop for existing files with progress.
	 * Example: a finished new take (fileId 0, file exists, idle) shows Record, Play, Apply, the
	 * seek bar and the discard item.
	 */
	private void refreshButtonVisibility()
	{
		boolean isBtnShare = (audioFile!=null) ? audioFile.exists() : false;
		MenuItem me = null;
		if(optionsMenu!=null)
		{
			me = optionsMenu.findItem(R.id.btn_file_discard);
		}
		recordButton.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.GONE);
		applyButton.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the seek bar's space in the layout.
		seekBar.setVisibility(View.INVISIBLE);
		if(me!=null)
		{
			me.setVisible(false);
		}
		
		if(fileId == 0)
		{
			recordButton.setVisibility(View.VISIBLE);
		}
		if(isBtnShare)
		{
			playButton.setVisibility(View.VISIBLE);
			if(fileId == 0)  applyButton.setVisibility(View.VISIBLE);
			if(me!=null)
			{
				if(fileId==0) me.setVisible(true);
			}
			if(!isRecording)
			{
				seekBar.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			playButton.setVisibility(View.GONE);
			applyButton.setVisibility(View.GONE);
			if(me!=null)
			{
				me.setVisible(false);
			}
		}

		if(isPlaying)
		{
			recordButton.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			applyButton.setVisibility(View.GONE);
			if(me!=null)
			{
				me.setVisible(false);
			}
		}

		if(isRecording)
		{
			recordButton.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.VISIBLE);
			applyButton.setVisibility(View.GONE);
			if(me!=null)
			{
				me.setVisible(false);
			}
		}

		if(fileId>0)
		{
			if(player!=null)
			{
				// A paused existing file still shows Stop, so the user can reset playback to the
				// start.
				if(player.isPlaying() || player.getCurrentPosition()>0) stopButton.setVisibility(View.VISIBLE);
			}
		}

	}

	private void resumePlayback() 
	{
	    if (player != null) {
	        player.start();
	        isPlaying = true;
	        refreshButtonVisibility();
	        // The progress loop ended when isPlaying turned false, so it has to be posted again.
	        timeText.postDelayed(progressUpdater, progressIntervalMs);
	    }
	}
	
	// Stop playback
	private void stopPlayback() {
	    if (player != null) {
	        player.stop();
	        isPlaying = false;
	        seekBar.setProgress(0);
	        refreshButtonVisibility();
	        // The player is released after stopping, so the next Play builds a fresh one through
	        // startPlayer.
	        releasePlayer();
	    }
	}

	// Stop record audio
	private void stopRecording() 
	{
	    if (isRecording) 
	    {
	        // The recorded file stays on disk, so the following refresh offers Play and Apply.
	        recorder.stop();
	        isRecording = false;
	        releaseRecorder();
	    }
	}
	

	/**
	 * Reposts itself on timeText every progressIntervalMs until neither isPlaying nor isRecording
	 * is set.
	 */
	private Runnable progressUpdater = new Runnable() 
	{ 
		public void run() 
		{
			updateTimeDisplay();
			if (isPlaying || isRecording) 
			{
			  timeText.postDelayed(progressUpdater, progressIntervalMs);
			}
		}
	};

	// Update time display
	private void updateTimeDisplay() {
	    // When idle, the current text is kept, so the last time stays on screen after a pause or
	    // stop.
	    String currentTimeText = timeText.getText().toString();
	    if (isPlaying && player != null) 
	    {
	    	currentTimeText = formatTime(player.getCurrentPosition());
	    }
	    else if (isRecording && recorder != null)
	    {
		    currentTimeText = formatTime(System.currentTimeMillis() - startTimeMillis);
	    }
	    timeText.setText(currentTimeText);
	    // Update SeekBar
	    if (isPlaying && player != null) 
	    {
	        seekBar.setProgress(player.getCurrentPosition());
	    }
	}

	// Start audio player
	private void startPlayer() 
	{
		try
		{
			// Any previous player and recorder are freed before a new player is built.
			releasePlayer();
			releaseRecorder();	
			player = new MediaPlayer();
			player.setDataSource(audioFile.getAbsolutePath());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{
				@Override
			    public void onCompletion(MediaPlayer mp) 
			    {
			        resetPlayer();
			    }
			});
			player.prepare();
			seekBar.setProgress(0);
			// The seek bar's maximum is the duration in milliseconds, so its progress can be
			// passed straight to seekTo.
			seekBar.setMax(player.getDuration());
			player.start();
			startTimeMillis = System.currentTimeMillis();
			timeText.postDelayed(progressUpdater, progressIntervalMs);
			// Set last, so any failure above leaves isPlaying false and the buttons show the idle
			// layout.
			isPlaying = true;
		}
		catch(Exception e){}			
	}
	
	// Start record audio
	private void startRecording() 
	{
		
		releaseRecorder();
	    try
	    {
		    if (recorder == null) 
		    {
		    	// Clears any earlier take, including its player and file, before recording a new
		    	// one.
		    	discardRecording();
		        recorder = new MediaRecorder();
		        // Source, output format, encoder and output file are set before prepare and start,
		        // the order MediaRecorder requires.
		        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		        recorder.setOutputFile(audioFile.getAbsolutePath());
		        recorder.prepare();
		        recorder.start();
		        startTimeMillis = System.currentTimeMillis();
		    }
	        timeText.postDelayed(progressUpdater, progressIntervalMs);
		    // If prepare or start throws, the catch skips this line and isRecording stays false.
		    isRecording = true;
	    }
	    catch(IllegalStateException e) {}
		catch (IOException e) {}
	}
	
	/* Activity listeners/controllers */
	public void onClickButtonRec(View v)
	{
		startRecording();
		refreshButtonVisibility();
	}
	
	public void onClickButtonPlay(View v) 
	{
		if(player!=null)
		{
			// A position past zero means playback was paused mid-track, so it resumes; otherwise
			// playback starts from the beginning.
			if(player.getCurrentPosition()>0)
			{
				resumePlayback();
			} else {
				startPlayer();
			}
			refreshButtonVisibility();
		} else {
			startPlayer();
			refreshButtonVisibility();
		}
	}
	
    public void onClickButtonPause(View v) 
    {
        // Toggles between pause and resume, depending on whether playback is running.
        if (isPlaying) {
            pausePlayback();
        } else {
            resumePlayback();
        }
        refreshButtonVisibility();
    }
    
	public void onClickButtonStop(View v) 
	{
		// This only lasts until the refresh below, which hides Record again when fileId is
		// nonzero.
		recordButton.setVisibility(View.VISIBLE);
		// Stop record
		if (isRecording) {
		    stopRecording();
		} else if (isPlaying) {
		    // Stop audio
			stopPlayback();
		} else {
		    // Reset player data
			seekBar.setProgress(0);
			refreshButtonVisibility();
		}
		refreshButtonVisibility();
	}
	
    public void onClickButtonApply(View v) 
    {
    	applyRecording();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Basic controls configuration
		setContentView(R.layout.file_audio);
		setupTopToolbar(R.layout.rusty_toolbar);
	    timeText = (TextView) findViewById(R.id.timeText);
	    contentPanel = (MyPanel) findViewById(R.id.childContent);
		recordButton = (MaterialButton) findViewById(R.id.btn_rec);
		playButton = (MaterialButton) findViewById(R.id.btn_play);
		pauseButton = (MaterialButton) findViewById(R.id.btn_pause);
		stopButton = (MaterialButton) findViewById(R.id.btn_stop);
		applyButton = (MaterialButton) findViewById(R.id.btn_apply);
		seekBar = (SeekBar) findViewById(R.id.seekBar);	
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
			    // A seek is applied only when the touch is released, and only for existing files.
			    if (player != null && fileId!=0) 
			    {
			    	player.seekTo(seekBar.getProgress());
			    }
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
			
		// Read the launch parameters
		Intent currentIntent = getIntent();
		// Read before loading starts; loadFileData and the button rules depend on fileId.
		fromOutside = currentIntent.getBooleanExtra("from_outside",false);
    	fileId = currentIntent.getLongExtra("id_file",0);
		loadingAnimation = AnimationUtils.loadAnimation(this,R.anim.ic_loading);
        loadingIcon = (ImageView) findViewById(R.id.loadingIcon);
		// The spinner runs until loadFileData's UI step, or the error path in
		// initializeFromIntent, clears it.
		loadingIcon.startAnimation(loadingAnimation);
	}
	
	
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
       // Handle back/escape buttons clicks
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
        {
        	// Back and Escape are handled on key release, and the event is reported as not
        	// consumed.
        	handleBackPressed();
        	return false;
        }
        return super.onKeyUp(keyCode, event);
    }
	
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
	    this.optionsMenu = menu;
	    getMenuInflater().inflate(R.menu.menu_options_file_audio, menu);
	    return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home) handleBack(true);
		// The ids are checked with separate ifs, not else-if, so each one is tested on every call.
		if(item.getItemId() == R.id.btn_close)
		{
			// With the closeapp feature flag set and the activity not opened from outside, flagL
			// is raised before going back.
			if(AppCore.featureFlags.getBoolean("closeapp") && !fromOutside)  AppCore.flagL=true;
			handleBack(false);
		}
		if(item.getItemId() == R.id.btn_info) showFileInfo();
		if(item.getItemId() == R.id.btn_done) AppCore.shareFile(this,fileId);
		if(item.getItemId() == R.id.btn_file_discard)
		{
			discardRecording();
			refreshButtonVisibility();
		}
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	    releasePlayer();
	    releaseRecorder();
	    // Removes the temporary audio, whether it was copied from the stored record or recorded
	    // here.
	    if (audioFile != null )
		{
			try
			{
				if(audioFile.exists()) audioFile.delete();
	        } catch (Exception e) {}
		}
	}

	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) 
	{
    	super.onPostCreate(savedInstanceState);
        // Handle the initial intent
        initializeFromIntent(getIntent());
    }

    protected void onStart()
    {
        super.onStart();
    }
    
    protected void onRestart()
    {
        super.onRestart();
        // Points FileStore back at this activity when it returns to the foreground.
        FileStore.activity = this;
    }
	
	protected void onResume()
	{
		allowReauth = AppCore.isSingleMode();
		super.onResume();
        // A locked widget state or a raised flagL closes the activity on resume. flagL is cleared
        // only when the activity was opened from outside; otherwise it stays set.
        if(AppCore.widgetLocked) finish();
        if(AppCore.flagL)
        {
        	if(fromOutside)
        	{
        		AppCore.flagL=false;
        	}
            finish();
        }
        FileStore.activity = this;
	}
	

}
