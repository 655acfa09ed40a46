/*
 * Lets the user pick which note a home-screen widget shows, listing notes filtered by the text
 * typed in the toolbar. onCreate reads the widget id and starts a search, and every text change
 * reruns it. When a master password is required and notes are locked, startSearch first opens the
 * password screen (request 101), and onRoutedResult then resumes or closes. loadNotes rebuilds the
 * list from a recursive tree query and installs a fresh adapter. Its click handler stores the
 * chosen note for the widget, refreshes the widget and finishes with RESULT_OK.
 */
package com.LANDERA.vipnotes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

public class WidgetNoteActivityAdding extends BaseActivity 
{
	// Constants ===========================================================
    
    // Variables ===========================================================
	Context context=null;
	
    MyRecyclerView recyclerView;

    NoteListAdapter2 noteAdapter;
	/**
	 * Rows shown in the list. Each loadNotes clears and refills it, with a placeholder entry
	 * always at position 0.
	 */
	ArrayList<NoteListAdapter2.NoteItem> noteItems = new ArrayList<>();
    ArrayList<NoteListAdapter2.NoteItem> extraItems = new ArrayList<>();


	
	// Self variables
	int widgetId = 0; 

    // Events ===========================================================
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    AppCore.setSecureWindow(this);
	    
	    setContentView(R.layout.activity_widget_adding);
	    
	    topToolbar = MyToolbar.findToolbar(this, 2131493136);
	    context=this;
	    // Starts as cancelled, so leaving without a choice reports RESULT_CANCELED. When this is a
	    // widget configuration screen, the host then drops the new widget.
	    setResult(RESULT_CANCELED);
		
	    // Get extra parameters
	    Bundle extras = getIntent().getExtras();
	    if(extras!=null) 
	    {
	    	// 0 is the default when the extra is missing and is treated as no widget; the activity
	    	// still goes on to list notes.
	    	widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	    	
			if (widgetId==0) 
			{
				AppCore.showToast(this, "Params for WidgetId="+String.valueOf(widgetId)+" not found!");
			}
	    }
	    
		
		// Update components, start searching
		EditText edFilter = (EditText) topToolbar.findViewById(R.id.tbEditFilterViewText);
	    // Each edit fires afterTextChanged, which reloads the whole list.
	    edFilter.addTextChangedListener(new SearchTextWatcher(edFilter));
	    
	    
	    recyclerView = findViewById(R.id.notes_rv);
	    
	    // Load notes
	    startSearch();	    
	    
	    edFilter.requestFocus();
		AppCore.showKeyboard(edFilter);
	}
	
	@Override
    protected void onResume() 
    {
		// Set before super.onResume so the base class resume logic already sees it.
		allowReauth=true;
		
        super.onResume();
    }
	
	@Override 
    protected void onStop() 
    {
		// Notes are locked on stop only when flagL is set; the close menu item sets it before
		// finishing.
		if (AppCore.appState!=null && AppCore.flagL) 
		{
			AppCore.lockNotes();
		}
		
        super.onStop();
    }	
	
	public void onClickButtonFind(View view) 
	{
		startSearch();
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
    	// The two checks run independently, and the method reports every item as handled.
    	if (item.getItemId() == android.R.id.home) 
    	{
    		finish();
        }
    	
    	if(item.getItemId() == R.id.menu_view_close)
		{
    		AppCore.flagL = true;
    		
			finish();
		}
    	
        return true;
    }
    
    @Override
	public void onRoutedResult(int requestCode, int resultCode, Intent returnIntent) 
	{
		super.onRoutedResult(requestCode, resultCode, returnIntent);
		
		if (resultCode == RESULT_OK) 
		{
			// Request 101 is the password screen opened by startSearch. An OK result still
			// finishes this screen if notes remain locked.
			if(requestCode == 101)
			{
				if (AppCore.appState.unlocked) 
			    {
			    	// Password is correct
			    	startSearch();
			    }else
			    {
			    	// Close activity
			    	finish();
			    }
			}
		}else
		if (resultCode == 0)
		{
			// A result code of 0 is RESULT_CANCELED, so backing out of the password screen closes
			// this picker too.
			if(requestCode == 101)
			{
				// Cancel password activity
				finish();
			}
		}
	}
    
    @Override
    public void onClickButtonBack(View view) 
    {
		finish();
    }
	

    public class SearchTextWatcher implements TextWatcher 
    {
		protected EditText editText;
		
	    public SearchTextWatcher(EditText editText) 
	    {
	        this.editText = editText;
	    }
	    
	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    public void afterTextChanged(Editable editable) 
		{        
			runSearch(WidgetNoteActivityAdding.this);        
		}
    }
    
	static void runSearch(WidgetNoteActivityAdding context) 
    {
        context.startSearch();
    }
	
	private void startSearch() 
    {
		// Notes load only when no master password is needed or notes are already unlocked.
		// Otherwise the list stays as it was until onRoutedResult receives the request 101 result.
		if ((AppCore.featureFlags.getBoolean("CheckMasterPassword"))
				&& (AppCore.appState.unlocked==false)) 
		{
			// Open password screen
			AppCore.openPassword(101, WidgetNoteActivityAdding.this);
			
			// Wait result...
		}else
		{
	        loadNotes();
		}
	}
	
	/**
	 * The recursive CTE Q walks the note tree from notes with id_parent 0, adding one level per
	 * step. It builds path from ancestor ids and pathname from ancestor names, each followed by
	 * NoteData.escapeChar. For root A (id 5) with child B, B gets level 1, path esc0esc5esc and
	 * pathname escAesc. The filter argument is spliced in after the select list and before FROM,
	 * so it must be more select-list text. The query ends in a WHERE clause, so callers append
	 * conditions with and.
	 */
	public String buildNoteQuery(String hearchFilter) 
	{
		String noteQuery;
			
		noteQuery = " ;with recursive Q(_ID, NoteName, id_parent, level, path, pathname, SortOrder, NoteEnc) as "+
				" ( "+
				"  select _ID, NoteName, id_parent, 0 as level, '"+NoteData.escapeChar+"' || 0 || '"+NoteData.escapeChar+"' as _ID , "+
				"'"+NoteData.escapeChar+"'  as pathname, SortOrder, NoteEnc "+
				"    from MyNotes where id_parent=0 "+
				"  union all "+
				"  select T._ID, T.NoteName, T.id_parent, Q.level+1,  Q.path || Q._ID || '"+NoteData.escapeChar+"', Q.pathname || Q.NoteName || '"+NoteData.escapeChar+"', T.SortOrder, T.NoteEnc "+
				"    from Q, MyNotes T "+
				"   where T.id_parent=Q._ID "+
				" ) "+
				"    SELECT  N._ID, N.id_parent, N.id_icon, N.SortOrder, N.NoteName, N.NoteType, N.NoteEnc, N.Labels, N.id_theme, N.ver_enc, N.FullIcon, "+
				" Q.path, Q.pathname,  Q.level, CNT.count_child ,N.DateModified ,N.DateCreated ";
		
		if(!hearchFilter.equals(""))
		{
			noteQuery+=hearchFilter;
			
		}
		
		// CNT counts rows per id_parent, so count_child is a note's number of direct children, or
		// null when it has none.
		noteQuery+=
	    "    FROM Q LEFT JOIN MyNotes as N on N._ID=Q._ID "+
	    "         LEFT JOIN (select id_parent as id, count(id_parent) as count_child from MyNotes group by id_parent) as CNT on CNT.id=N._ID "+
	    "  WHERE N.id_parent>=0 ";
	
		return noteQuery;
	}
    
	// Load list of notes-----------------------------------------------
	public Boolean loadNotes() 
	{
		// Read search text
		String password = AppCore.stripQuotes(((EditText)findViewById(R.id.tbEditFilterViewText)).getText().toString());
		
		Boolean flagPassword = false;
		Cursor cur;
		String tag = "";
		
		AppCore.appState.queryInt("MyNotes", "NoteEnc", "_ID", String.valueOf(0));
		
		SQLiteDatabase db = AppCore.appState.openDatabase();
		noteItems.clear();
		
		// Load notes and encrypted notes information
		String query = buildNoteQuery("");
			
		String uString;
		String lString;
		String cString;
		String[] selectionArgs = null;
			
		// Five LIKE patterns cover the text as typed, upper case, first letter upper, first letter
		// lower and lower case. For abc they are %abc%, %ABC%, %Abc%, %abc% and %abc%, and the
		// text is bound through selectionArgs rather than pasted into the SQL.
		if (!password.equals("")) 
		{
			// Prepare search patterns
			uString = password.toUpperCase();
			// substring(0,1) needs at least one character, which the non-empty check above
			// guarantees.
			cString=password.substring(0,1).toUpperCase() 
				+password.substring(1, password.length());
			lString=password.substring(0,1).toLowerCase() 
				+password.substring(1, password.length());
				
			// Build query                               
				query+=" and (  Q.NoteName like ?  "+
				"or Q.NoteName like ?  "+
				"or Q.NoteName like ?  "+
				"or Q.NoteName like ?  "+
				"or Q.NoteName like ?  "+
				") COLLATE NOCASE ";
				selectionArgs = new String[] {
					"%"+password+"%",
					"%"+uString+"%",
					"%"+cString+"%",
					"%"+lString+"%",
					"%"+password.toLowerCase()+"%"
				};
		}//end if password
		
		// Unless ShowEncrypted is on or notes are unlocked, rows with NoteEnc equal to 1 are
		// dropped. The query always ends in a WHERE clause at this point, so the and is always
		// added.
		if ((!(AppCore.featureFlags.getBoolean("ShowEncrypted"))) && (AppCore.appState.unlocked!=true)) 
		{
			if ((query!=null) && (!(query.equals("")))) 
			{
				query+=" and ";
			}//end if
			query+=" Q.NoteEnc<>1 ";
		}
		
		// Sorts by NoteType first, then by name ignoring case.
		query+=" order by N.NoteType, LOWER(Q.NoteName)   ";
		
		// Add extra first item
        NoteListAdapter2.NoteItem extraItem=new NoteListAdapter2.NoteItem(0, context.getString(R.string.caption_getwidgetstate_data));
		// The placeholder has id 0 and folderId -1 and is always first. Picking it builds NoteData
		// for id 0.
		extraItem.folderId = -1;
		extraItem.tag = "";
        noteItems.add(extraItem);
		
		try 
		{
			cur = db.rawQuery(query, selectionArgs);
			
			while (cur.moveToNext()) 
			{
			
				// Column indexes are looked up by name on every row, and getColumnIndexOrThrow
				// throws if the query stops returning one of these columns.
				int idx_id_note=cur.getColumnIndexOrThrow( "_ID" );
				int idx_NoteType=cur.getColumnIndexOrThrow( "NoteType" );
				int idx_NoteEnc=cur.getColumnIndexOrThrow( "NoteEnc" );
				int idx_NoteName=cur.getColumnIndexOrThrow( "NoteName" );
				int idx_id_icon=cur.getColumnIndexOrThrow( "id_icon" );
				int idx_path=cur.getColumnIndexOrThrow( "pathname" );
				int idx_so=cur.getColumnIndexOrThrow( "SortOrder" );

				
				int id_note = cur.getInt( idx_id_note );
				int NoteEnc = cur.getInt( idx_NoteEnc );
				int NoteType = cur.getInt( idx_NoteType );
				String NoteName = cur.getString( idx_NoteName );
				int so=cur.getInt(idx_so);
				int ImageVersionEnc=cur.getInt(idx_id_icon);

				// Add new item
				NoteListAdapter2.NoteItem newItem = new NoteListAdapter2.NoteItem(id_note, NoteName);
				// FullIcon is read as text. Boolean.valueOf yields true only for "true" in any
				// letter case and false for anything else, including null.
				newItem.hasImage=Boolean.valueOf(cur.getString(cur.getColumnIndexOrThrow("FullIcon")));
				newItem.modifiedTime = cur.getLong(cur.getColumnIndexOrThrow("DateModified"));
				newItem.createdTime = cur.getLong(cur.getColumnIndexOrThrow("DateCreated"));
				newItem.folderId = NoteType;
				newItem.kind = NoteEnc;
				// id_icon goes into imageIndex, and pathname, the chain of ancestor names, goes
				// into tag.
				newItem.imageIndex = ImageVersionEnc;
				newItem.ordinal = so;
				tag = cur.getString(idx_path);

				newItem.tag = tag;
					
				noteItems.add(newItem);
			}
			cur.close();
			
		
		}catch (SQLiteException e)
		{
			AppCore.appState.logError(e.getMessage());
		}
		
		
		
		
		
		// A new adapter is created and configured on every load, replacing the previous one in the
		// RecyclerView.
		noteAdapter =
				new NoteListAdapter2(this, noteItems);

				noteAdapter.clickEnabled=false;
				noteAdapter.iconEnabled=false;
				noteAdapter.viewMode=0;
				noteAdapter.showTagsType0=false;
				noteAdapter.showSubtitle=true;
				noteAdapter.showCountBadge=true;
				WidgetNoteActivityAdding activity=this;
				noteAdapter.setClickListener(new NoteListAdapter2.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) 
					{
						// Get note by position
						NoteListAdapter2.NoteItem note = noteAdapter.getItem(position);
						NoteData noteData = new NoteData(activity, note.noteId);	
						
						// Init note data by additional flags
						noteData = WidgetNote.initEmptyNote(noteData, context);
						
						// Save note parameters
						WidgetParams.saveNoteParams(context, widgetId, noteData);

						// Params are saved before updateWidget so the redraw reads the newly
						// chosen note.
						WidgetNote.updateWidget(context, widgetId);
						
						// Finishing activity
						Intent resultValue = new Intent();
						// The explicit APPWIDGET_UPDATE broadcast carries the widget id. The same
						// intent is returned as the result, so a caller such as the settings
						// screen receives RESULT_OK and reloads.
						resultValue.setAction("android.appwidget.action.APPWIDGET_UPDATE");
						resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						sendBroadcast(resultValue);
				        setResult(RESULT_OK, resultValue);
				        finish();
					}
				});
				
		recyclerView.setAdapter(noteAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		
		
		return flagPassword;
		
	}//--------------
	
}
