/*
 * Edits the display options of one existing note widget. onCreate reads the widget id and loads
 * its stored WidgetParams into the icon spinner, two seek bars, the checkboxes and a preview of
 * the note title. It then hooks the seek bars to their percentage labels. Change note opens the
 * note picker under requestChangeNote, and everything reloads when the picker returns OK. Apply
 * writes the controls back into widgetSettings, saves them, redraws the widget and finishes.
 */
package com.LANDERA.vipnotes;

import app.styleable.SpanCodec;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class WidgetNoteActivitySettings extends BaseActivity 
{
	// Constants ===========================================================

	// Variables ===========================================================
	Context context=null;
	
	// Self variables
	int widgetId = 0; 
	/**
	 * Null until loadSettings finds stored params, and saveSettings does nothing while it is null.
	 */
	WidgetParams widgetSettings = null;
	
	/**
	 * Request code that tells onRoutedResult the result came from the note picker.
	 */
	int requestChangeNote = 1000;
	
	// UI
	Spinner iconSpinner;
	SeekBar alphaSeekBar;
	SeekBar sizeSeekBar;
	TextView alphaLabel;
	TextView sizeLabel;
	TextView previewText;
	TextView idLabel;
	
	// Events ===========================================================
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    AppCore.setSecureWindow(this);
	    
	    setContentView(R.layout.activity_widget_settings);
	    
	    topToolbar = MyToolbar.findToolbar(this, 2131493137);
	    context=this;
	    setResult(RESULT_CANCELED);

		// Find controls
		iconSpinner = findViewById(R.id.cbIcon);
		
		alphaSeekBar = findViewById(R.id.skAlpha);
		sizeSeekBar = findViewById(R.id.skSize);
		previewText = findViewById(R.id.edMessage);

	    // Get extra parameters
	    Bundle extras = getIntent().getExtras();
	    if(extras!=null) 
	    {
	    	widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	    	
	    	// Settings load only for a non-zero id. With 0, a toast is shown and the controls keep
	    	// their layout defaults.
	    	if (widgetId!=0) 
	    	{
	    		loadSettings();
	    	} else
			{
				AppCore.showToast(this, "Params for WidgetId="+String.valueOf(widgetId)+" not found!");
			}
	    }
	    
	    idLabel = findViewById(R.id.lblId);
	    idLabel.setText("widget id: " + String.valueOf(widgetId));
	    	
		// The labels are filled explicitly here because the progress set in loadSettings happens
		// before the change listeners below are attached.
		alphaLabel = findViewById(R.id.lblAlpha);
		updateAlphaLabel();
		sizeLabel = findViewById(R.id.lblZoom);
		updateSizeLabel();
		
	    // Bind alpha update event
		alphaSeekBar.setOnSeekBarChangeListener(
	    		new SeekBar.OnSeekBarChangeListener() {
	    	        @Override
	    	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						updateAlphaLabel();
	    	        }

	    	        @Override
	    	        public void onStartTrackingTouch(SeekBar seekBar) {
	    	        }

	    	        @Override
	    	        public void onStopTrackingTouch(SeekBar seekBar) {
	    	        }
	    	    });
		
	    // Bind size update event
		sizeSeekBar.setOnSeekBarChangeListener(
	    		new SeekBar.OnSeekBarChangeListener() {
	    	        @Override
	    	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						updateSizeLabel();
	    	        }

	    	        @Override
	    	        public void onStartTrackingTouch(SeekBar seekBar) {
	    	        }

	    	        @Override
	    	        public void onStopTrackingTouch(SeekBar seekBar) {
	    	        }
	    	    });

	}
	

	
	@Override
	public void onRoutedResult(int requestCode, int resultCode, Intent returnIntent) 
	{
		super.onRoutedResult(requestCode, resultCode, returnIntent);
		
		if (resultCode == RESULT_OK) 
		{
			// The picker has already saved the new note into the widget params. Reloading resets
			// every control to the stored values, so edits not yet applied are replaced.
			if(requestCode == requestChangeNote)
			{
				// Note changed! Reload note settings!
				loadSettings();
			}
		}
	}
	
	public void loadSettings() 
	{
		// Load preferences for widget instance
		if ((widgetSettings = WidgetParams.load(context, widgetId))!=null)
		{
			// Assign theme icon to spiner
			// Make spinner items list
			ArrayList<IconSpinnerAdapter.SpinnerItem> spinnerItems = new ArrayList<>();
			// Fills spinnerItems with the available icons and returns the position of the one
			// matching themeId, which becomes the selection.
			int spinnerSelectedId = SettingsManager.loadIconsAndFindById(this, spinnerItems, widgetSettings.themeId);
			
			// Set spinner adapter
			IconSpinnerAdapter adapter = new IconSpinnerAdapter(this, spinnerItems);
			iconSpinner.setAdapter(adapter);
			iconSpinner.setSelection(spinnerSelectedId);	
			
			// Assign transparency skalebar
			alphaSeekBar.setProgress(widgetSettings.alpha);
			sizeSeekBar.setProgress(widgetSettings.zoom);
			
			// Assign all checkboxes
			setCheckBox(R.id.CHECHBOX_SHOW_CHECKED, widgetSettings.showChecked);
			setCheckBox(R.id.CHECHBOX_SHOW_UNCHECKED, widgetSettings.showUnchecked);
			setCheckBox(R.id.CHECHBOX_SHOW_EMPTY_BLOCK, widgetSettings.showEmptyBlock);
			setCheckBox(R.id.CHECHBOX_SHOW_CLOSED_TITLE, widgetSettings.showClosedTitle);
			setCheckBox(R.id.CHECHBOX_SHOW_CLOSED_BLOCK, widgetSettings.showClosedBlock);
			setCheckBox(R.id.CHECHBOX_ZOOM_TITLE, widgetSettings.zoomTitle);
			setCheckBox(R.id.CHECHBOX_IGNORE_TITLE_FONT_SIZE, widgetSettings.ignoreFontSize);
			setCheckBox(R.id.CHECHBOX_TITLE_SINGLE_LINE, widgetSettings.titleSingleLine);
			setCheckBox(R.id.CHECHBOX_ACTIVE_LINKS_ENABLED, widgetSettings.activeLinks);
			setCheckBox(R.id.CHECHBOX_ALWAYS_SHOW_DATA, widgetSettings.showDataWhenUnlocked);
			
			// Convert value from widget settings
			NoteData noteData = new NoteData(this, widgetSettings.noteId);
			
			// Init note data by additional flags
			noteData = WidgetNote.initEmptyNote(noteData, context);
			
			Spannable layoutText;
			
			// The preview shows the note title decoded into styled spans using the note's
			// versionTag.
			layoutText = SpanCodec.decodeSpans(noteData.title, noteData.versionTag);

			if (previewText!=null) 
			{
				previewText.setText(layoutText);
			}
		}
	}
	
	public void saveSettings() 
	{
		// Get values for controls and save it to settings
		
		// Save theme icon from spiner		
		if (widgetSettings == null)
		{
			return;
		}
		IconSpinnerAdapter.SpinnerItem  spinnerItem = null;
		if (iconSpinner!=null) 
		{
			// The selected item's id is a string and must parse as an int, or parseInt throws.
			spinnerItem = (IconSpinnerAdapter.SpinnerItem) iconSpinner.getSelectedItem();
			widgetSettings.themeId=Integer.parseInt(spinnerItem.id);
		}
		
		widgetSettings.alpha = alphaSeekBar.getProgress();
		
		// Save all checkboxes states
		widgetSettings.showChecked = readCheckBox(R.id.CHECHBOX_SHOW_CHECKED);
		widgetSettings.showUnchecked = readCheckBox(R.id.CHECHBOX_SHOW_UNCHECKED);
		widgetSettings.showEmptyBlock = readCheckBox(R.id.CHECHBOX_SHOW_EMPTY_BLOCK);
		widgetSettings.showClosedTitle = readCheckBox(R.id.CHECHBOX_SHOW_CLOSED_TITLE);
		widgetSettings.showClosedBlock = readCheckBox(R.id.CHECHBOX_SHOW_CLOSED_BLOCK);
		widgetSettings.zoomTitle = readCheckBox(R.id.CHECHBOX_ZOOM_TITLE);
		widgetSettings.ignoreFontSize = readCheckBox(R.id.CHECHBOX_IGNORE_TITLE_FONT_SIZE);
		widgetSettings.titleSingleLine = readCheckBox(R.id.CHECHBOX_TITLE_SINGLE_LINE);
		widgetSettings.activeLinks = readCheckBox(R.id.CHECHBOX_ACTIVE_LINKS_ENABLED);
		
		widgetSettings.zoom = sizeSeekBar.getProgress();
		
		widgetSettings.showDataWhenUnlocked = readCheckBox(R.id.CHECHBOX_ALWAYS_SHOW_DATA);
		
		// Save preferences for widget instance
		WidgetParams.save(context, widgetSettings);
	}
	
	/**
	 * A checkbox missing from the layout reads as false.
	 */
	public boolean readCheckBox(int id) 
	{
		boolean result = false;
		CheckBox chkBox = findViewById(id);
		if (chkBox!=null) 
		{
			result = chkBox.isChecked();
		}
		
		return result;
	}
	
	public void refreshWidget() 
	{
		WidgetNote.updateWidget(this, widgetId);
	}

	/**
	 * A checkbox missing from the layout is skipped.
	 */
	public void setCheckBox(int id, Boolean value) 
	{
		CheckBox chkBox = findViewById(id);
		if (chkBox!=null) 
		{
			chkBox.setChecked(value);
		}
		
	}
	
	public void updateSizeLabel() 
	{
		// Progress is scaled to 0 to 500 percent with integer division; with a maximum of 200,
		// progress 40 reads 100%.
		int val=sizeSeekBar.getProgress()*500/sizeSeekBar.getMax();
		sizeLabel.setText(this.getString(R.string.zoom_view)+" "+val+"%");
	}
	
	public void updateAlphaLabel() 
	{
		// Progress is scaled to 0 to 100 percent, truncating; with a maximum of 255, progress 128
		// reads 50%.
		int val=alphaSeekBar.getProgress()*100/alphaSeekBar.getMax();
		alphaLabel.setText(this.getString(R.string.transparency)+" "+val+"%");
	}
	
	public void onClickButtonChangeNote(View view) 
	{
		// Open note selection screen
		Intent intent = new Intent(this, WidgetNoteActivityAdding.class);
		
		// The extras tell the picker which widget to save for and which screen opened it. The
		// result comes back through onRoutedResult under requestChangeNote.
		intent.putExtra("ParentActivity", "WidgetNoteActivitySettings");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
        startActivityForResultRouted(intent, requestChangeNote, this);
	}
	
	public void onClickButtonApply(View view) 
	{
		// Saving comes before refreshWidget so the redraw uses the new values.
		saveSettings();
		refreshWidget();
		finish();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_notes, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Home and the close item both just finish, leaving control changes unsaved.
    	if (item.getItemId() == android.R.id.home) 
    	{
    		finish();
        }
    	
    	if(item.getItemId() == R.id.menu_view_close)
		{
			finish();
		}
    	
        return true;
    }
    
    @Override
    public void onClickButtonBack(View view) 
    {
		finish();
    }
}
