/*
 * Shows one stored file record as plain text or rendered HTML, or shows HTML passed in the
 * intent's "dataHTML" extra, and lets the text be edited and saved back to FileStore. onCreate
 * swaps the layout's editText2 view for a field built by rowController and wires up the search
 * box. It then calls loadIntent, which reads the extras and calls displayContent. displayContent
 * either opens the password screen (request 101) for an encrypted record while the app is locked,
 * or calls loadNote, which decodes the bytes with the selected charset. The shared fields mode,
 * modified, charset and startIntent link startEditing, saveEdits, stopEditing, the charset dialog
 * and the back handling. The lock flag AppCore.flagL is checked across the lifecycle callbacks to
 * close the screen.
 */
package com.LANDERA.vipnotes;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

// **********************************************
// Класс активити для просмотра текстового = HTML файла
// **********************************************
public class ActivityFileText extends BaseActivity {

    /**
     * Values held in mode; loadNote, updateButtons, stopEditing and handleBack branch on them.
     */
    static int MODE_VIEW = 0;	// режим просмотра
	static int MODE_EDIT = 1;	// режим редактирования

    EditText searchField;   // поле для ввода строки поиска

	/**
	 * Set by ModifiedWatcher and by the charset dialog, and cleared by displayContent and
	 * saveEdits; it decides whether handleBack asks to save and whether closeActivity returns
	 * RESULT_OK.
	 */
	boolean modified = false;	// признак изменения
	
	String defaultCharset = "UTF-8";	//кодировка по умолчанию 
	/**
	 * Used to decode the stored bytes in loadNote, shareText and the charset dialog, and as the
	 * WebView's default text encoding.
	 */
	String charset = defaultCharset;	//кодировка для чтения 
	/**
	 * Passed to loadDataWithBaseURL as the encoding; the charset dialog and saveEdits always set
	 * it together with charset.
	 */
	String pendingCharset = defaultCharset;	//кодировка для действий
	
	/**
	 * 0 means there is no stored record: displayContent then renders the intent's dataHTML instead
	 * of loading from FileStore.
	 */
	long recordId = 0; // идентификатор записи, он же - идентификатор файла
    Menu optionsMenu = null;	//меню

    /**
     * Stays null when the screen shows intent HTML; shareText and onClickButtonFindNext test it
     * for that case.
     */
    FileStore.FileRecord fileRecord = null;	//запись с файлом

    int mode = MODE_VIEW; // текущий режим

    public NoteSearch findHelper = new NoteSearch(this);  // помощник для поиска

    /**
     * Kept so that later reloads (save dialog, stopEditing, charset dialog) reuse the same extras;
     * onNewIntent replaces it.
     */
    Intent startIntent = null;  // интент, с которым были вызваны

    // ==============================================
    public class ModifiedWatcher implements TextWatcher {
        protected EditText editText;
        public ModifiedWatcher(EditText editText){
            this.editText = editText;
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void afterTextChanged(Editable s) {
            // Any text change after the watcher is attached marks the document modified, including
            // text set by code.
            modified = true;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    }

    // ==============================================
    // подсказка для наблюдения за набором поисковой фразы
    public class SearchWatcher implements TextWatcher {
        protected EditText editText;
        public SearchWatcher(EditText editText) {
            this.editText = editText;
        }
        // ==============================================
        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) { }
        // ==============================================
        @Override
        public void afterTextChanged(Editable s) {
            // The query is stored in lowercase on the shared search helper, which
            // onClickButtonFindNext hands the find panel to.
            findHelper.query = s.toString().toLowerCase();
        }
        // ==============================================
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) { }
    }

    // ==============================================
    // запрос на закрытие окна
    @Override
    public void handleBack(Boolean load_parent) {
        // In edit mode Back only leaves editing, through the save dialog when there are unsaved
        // changes; the screen closes only from view mode.
        if (mode == MODE_EDIT) {
            // если есть были изменения в тексте - спросить, сохранить ли их
            if (modified) {
				showSaveDialog();
            } else {
            	stopEditing();
            }
        } else {
            closeActivity(load_parent);
        }
    }

    // ==============================================
    // завершить окно с кодом возврата 1103
    @Override
    public void resetState(){
        // Returns result code 1103 with an empty intent; onRoutedResult calls this when request
        // 103 comes back cancelled.
        setResult(1103, new Intent());
        finish();
    }

	// ==============================================
	// диалог сохранения изменений при выходе из редактирования
	private void showSaveDialog() {
		// The positive button discards the edits: stopEditing and then displayContent re-read the
		// record. The negative button saves first and then leaves edit mode.
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
		builder.setTitle(R.string.dialog_save_text_title);
		builder.setIcon(R.drawable.ic_help_outline_white_24dp);
		builder.setPositiveButton(R.string.continue_without_saving, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopEditing();
				displayContent(startIntent);
			}
		});
		builder.setNegativeButton(R.string.save_and_leave, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// saveEdits reads the text from the visible editor, so it must run before
				// stopEditing changes that view.
				saveEdits();
				stopEditing();
			}
		});
		builder.show();
	}

    // ==============================================
	// реакция на результат дочернего активити
	@Override
	public void onRoutedResult(int requestCode, int resultCode, Intent data) {
		super.onRoutedResult(requestCode, resultCode, data);
		// With the lock flag set, the notes are locked and the screen finishes, but the result is
		// still processed below.
		if (AppCore.flagL) {
			AppCore.lockNotes();
			finish();
		}
		// Request 101 is the password screen opened by displayContent. OK while the app is
		// unlocked shows the content; OK while it is still locked only shows a message. Cancelling
		// 101 closes the screen because the content cannot be shown.
		if (resultCode == RESULT_OK) {
			if ((requestCode == 101) && (!AppCore.appState.unlocked)) {
				AppCore.appState.showMessageRes(R.string.pro_version_cue);
			} else if (requestCode == 101) {
				displayContent(startIntent);
			}
			return;
		}
		if (resultCode == RESULT_CANCELED) {
			if (requestCode == 101) {
				finish();
			} else if (requestCode == 103) {
				resetState();
				finish();
			}
		}
	}

	// ==============================================
	// загрузка записи из базы данных
	public void loadNote(long noteId){

		// загрузка настроек безопасности
		AppCore.applySecureFlag(this, AppCore.rowController.zoomLevel);
		// загрузка файла - со всеми параметрами
		fileRecord = FileStore.loadFileWithBitmap(noteId);

        // The header shows the file name only when the record loaded.
        TextView ti = (TextView) findViewById(R.id.text_header_two);
        if (fileRecord != null) ti.setText(fileRecord.fileName);

		if (fileRecord != null) {
        	
			// Plain text always goes to the text field. Other types are rendered in the WebView in
			// view mode, or shown as raw markup in the editor in edit mode.
			if (fileRecord.mimeType.equals("text/plain")) {
				// если это - текстовый файл, то вывести его содержимое
				String s = "";
				if (fileRecord.data!=null) {
					// If the charset name is not supported, the field shows an error text instead
					// of the file content.
					try { s = new String(fileRecord.data, charset); }
					catch (UnsupportedEncodingException e1) { 
						s = "Error! " + e1.getLocalizedMessage();
					}
				}
			   	// The branch depends on the runtime class of the view that currently has the id
			   	// editText2.
			   	if (findViewById(R.id.editText2).getClass().isAssignableFrom(MyEdit.class)){
					// если это поле для редактирования
                    MyEdit fi = (MyEdit)findViewById(R.id.editText2);
			    	fi.setVisibility(View.VISIBLE);
			    	AppCore.rowController.styleEdit(fi);
			    	fi.setText(s);
			    } else {
					// если это поле для текста
			    	MyText ti2 = (MyText)findViewById(R.id.editText2);
					ti2.setVisibility(View.VISIBLE);
					AppCore.rowController.styleText(ti2);
			    	ti2.setText(s);
					// A record opened with the "editmode" extra goes straight into editing once
					// its text is shown.
					if (mode == MODE_EDIT)
						startEditing();
				}
			} else {
				if ((mode == MODE_VIEW)) {
					// если это просмотр - то вывести содержимое в веб-браузере
					String htmldata;
					try { htmldata = (fileRecord.data != null) ? new String(fileRecord.data, charset) : ""; }
					catch (UnsupportedEncodingException e1) { 
						htmldata = "Error! " + e1.getLocalizedMessage();
					}
					MyText ti2 = (MyText)findViewById(R.id.editText2);
					ti2.setVisibility(View.GONE);
					WebView wv = (WebView)findViewById(R.id.webView1);
					wv.setVisibility(View.VISIBLE);
			       	WebSettings wsettings = wv.getSettings();
			       	// JavaScript is off, and the document is loaded with a null base URL.
			       	wsettings.setJavaScriptEnabled(false);
			       	wsettings.setDefaultTextEncodingName(charset);
			       	// The bytes are decoded with charset and then handed over declaring
			       	// pendingCharset; the two are equal whenever they are set through this class.
			       	wv.loadDataWithBaseURL(null, htmldata, fileRecord.mimeType, pendingCharset, null);
		        }
				else if (mode == MODE_EDIT) {
					// если это режим редактирования - то вывести не в веб, а в текстовое поле
					String s = "";
					if (fileRecord.data!=null) {
						try { s = new String(fileRecord.data, charset); }
						catch (UnsupportedEncodingException e1) { 
							s = "Error! " + e1.getLocalizedMessage();
						}
					}
					WebView wv = (WebView)findViewById(R.id.webView1);
					wv.setVisibility(View.GONE);
					MyText ti2 = (MyText)findViewById(R.id.editText2);
					ti2.setVisibility(View.VISIBLE);
					// switchToEditor returns the MyEdit that receives the text for editing.
					final MyEdit fi = ti2.switchToEditor();
					fi.setText(s);
					fi.requestFocus();
					// отложенное включение клавиатуры
					fi.post(new Runnable() {
						@Override
						public void run() {
							// Posted so that the keyboard is requested after the current UI work,
							// once the focus request has been handled.
							AppCore.showKeyboard(fi);
						}
					});
				}
			}
		}
	}
	
    // ==============================================
	public void displayContent(Intent thisIntent){
		// Each reload starts unmodified; the charset dialog sets modified again after calling
		// this.
		modified = false;
		
		// An encrypted record needs the app unlocked. Otherwise the password screen opens with
		// request 101, and onRoutedResult calls displayContent again on success.
		if (recordId!=0) {
			// если уже есть запись - то загрузить ее из базы
			if (AppCore.isFileEncrypted(recordId)) {
				if (!AppCore.appState.unlocked)
					AppCore.openPassword(101, this);
				else {
					loadNote(recordId);
				}
			} else {
				loadNote(recordId);
			}
		} else {
			// вывод HTML, переданного в параметрах интента
			String sourceHTML = thisIntent.getStringExtra("dataHTML");
			
			// An empty dataHTML leaves the WebView untouched, but the buttons are still updated
			// below.
			if (!sourceHTML.equals("")){
				
	        //заголовок окна
		    this.setTitle(thisIntent.getStringExtra("title"));
		
			WebView wv = (WebView)findViewById(R.id.webView1);
			wv.setVisibility(View.VISIBLE);
	       	WebSettings wsettings = wv.getSettings();
	       	wsettings.setJavaScriptEnabled(false);
	       	wsettings.setDefaultTextEncodingName(charset);
	       	// A default WebViewClient makes clicked links load inside this WebView rather than
	       	// being handed to another app.
	       	wv.setWebViewClient(new WebViewClient(){
			});
	       	wv.setWebChromeClient(new WebChromeClient(){
	       		});
	       	wv.loadDataWithBaseURL(null, sourceHTML, "text/html", pendingCharset, null);
			}
	    }
		updateMenu();
		updateButtons();
	}

	// ==============================================
	public void openRecord(){
		// Only stored records can be shared; intent HTML has no record to share.
		if (recordId!=0) {
			AppCore.shareFile(this, recordId);
		} else {
            AppCore.showToast(this, AppCore.getString(R.string.error_open_file));
		}
	}
	
	// ==============================================
	public void shareText(){
        String s = "";
        // Without a record, the raw intent HTML is copied to the clipboard; otherwise the stored
        // bytes are decoded with the current charset and copied.
        if (fileRecord == null) {
            AppCore.copyToClipboard(this, startIntent.getStringExtra("dataHTML"));
            return;
        }
        try { s = new String(fileRecord.data, charset); }
        catch (UnsupportedEncodingException e1) { 
                s = "Error! " + e1.getLocalizedMessage();
        }
        AppCore.copyToClipboard(this, s);
	}
	
	// ==============================================
    public void startEditing(){
    	// mode is set first, so displayContent (for non-plain types) loads into the editor and the
    	// buttons reflect edit mode.
    	mode = MODE_EDIT;
    	if (fileRecord.mimeType.equals("text/plain")){
    		MyText fi = (MyText)findViewById(R.id.editText2);
			if (fi!=null) {
				final MyEdit fi2 = fi.switchToEditor();
				// The cursor goes to the end of the text unless rowController.cursorPosition is
				// positive. Example: with 50 characters and a position of 0, the cursor goes to
				// 50; with a position of 200, setSelection throws, the exception is ignored and
				// the selection stays where it was.
				int pos = fi2.getText().length();
				if (AppCore.rowController.cursorPosition>0)
					pos = AppCore.rowController.cursorPosition;
				try { fi2.setSelection(pos);} catch (Exception e) {};
				// Attached after the text is already in place, so loading the text does not count
				// as a change.
				fi2.addTextChangedListener(new ModifiedWatcher(fi2));
            	// отложенное включение клавиатуры
            	fi2.post(new Runnable() {
            		@Override
            		public void run() {
            			fi2.requestFocus();
            			AppCore.showKeyboard(fi2);
            		}
            	});
			}
    	}else{
    		displayContent(startIntent);
    	}
    	updateButtons();
    	updateMenu();
    }

	// ==============================================
    public void closeActivity(Boolean load_parent){
    	Intent resultIntent = new Intent();
        // The result is RESULT_CANCELED unless the text was modified, and FileID carries the
        // record id.
        this.setResult(RESULT_CANCELED,resultIntent);
        if (modified) {
            this.setResult(RESULT_OK,resultIntent);
        }
        resultIntent.putExtra("FileID",this.recordId);
        // Going up from a screen opened from outside opens the owning note, found through the
        // MyFiles row whose ID is the record id.
        if ((load_parent) && (fromOutside)){
	        Intent intent = new Intent(getApplicationContext(), ActivityNote.class);
	        intent.putExtra("from_outside", true);
	        intent.putExtra("NoteID", AppCore.appState.queryInt("MyFiles", "id_note", "ID", String.valueOf(this.recordId)));
	        startActivity(intent);
        }
		// When opened from outside and not returning to the note, the notes are locked again on
		// exit.
		if ((fromOutside) && (AppCore.appState.unlocked) && (!load_parent)) AppCore.lockNotes();
		finish();        
    }

	// ==============================================
    // сохранить изменения текста
    public void saveEdits(){
    	// Focus is cleared and the keyboard hidden before the edited text is read.
    	View focusView = getCurrentFocus();
        if (focusView != null) {
            // Clear focus here from edittext  
            focusView.clearFocus();
            AppCore.hideSoftKeyboard(focusView);
        }
		MyEdit fi2 = (MyEdit)findViewById(R.id.editText2);
		// Saves only when the view under editText2 exists and is visible; that view is used as a
		// MyEdit.
		if ((fi2!=null) && (fi2.getVisibility()==View.VISIBLE)){
			try {
				String dataText = fi2.getText().toString();
				// getBytes uses the platform default charset, which on Android is UTF-8. charset
				// is reset to UTF-8 below so the next decode matches the saved bytes.
				fileRecord.data = dataText.getBytes();
				if (fileRecord.data!=null) fileRecord.size = fileRecord.data.length; else fileRecord.size = 0;
		    	FileStore.saveNewRecord(fileRecord);
		    	modified = false;
		        charset = defaultCharset;
		        pendingCharset = charset; 
		    } catch (Exception e) { }
		}
    }

	// ==============================================
    // остановить редактирование текста
    public void stopEditing(){
    	// Only edit mode is switched back; the button and menu updates at the end run in either
    	// mode.
    	if (mode == MODE_EDIT) {
	        mode = MODE_VIEW;
	        MyEdit fi = (MyEdit)findViewById(R.id.editText2);
			AppCore.hideSoftKeyboard(fi);
			if (fi!=null) fi.convertToText();
			// Plain text stays in the same view. HTML hides the editor and is rendered again in
			// the WebView, because mode is now view.
			if (fileRecord.mimeType.equals("text/plain")) {
	        	updateButtons();
	        	updateMenu();
	        }else{
				if (fi!=null) fi.setVisibility(View.GONE);
				displayContent(startIntent);
	        }
    	}
    	updateButtons();
    	updateMenu();
    }

	// ==============================================
    // получить список имеющихся кодировок
	public String[] listCharsets(){
		// windows-1251 and UTF-8 are added first so that they head the dialog list; they occur
		// again in the full list that follows.
		ArrayList<String> charNames = new ArrayList<>();
		String nameList[];
		charNames.add("windows-1251");
		charNames.add("UTF-8");
		// availableCharsets returns every charset the runtime supports, sorted by canonical name.
		Map<String, Charset> charList = Charset.availableCharsets();
		Iterator<String> i = charList.keySet().iterator(); 
		while (i.hasNext()){
			charNames.add((String)i.next());
		}
		nameList = new String[charNames.size()];
        nameList = (String[]) charNames.toArray(nameList);
		return nameList;
	}

	// ==============================================
    // обновить состояние кнопок
	public void updateButtons(){
		MaterialButton buttonSave = (MaterialButton) findViewById(R.id.buttonClose);
		MaterialButton buttonEdit = (MaterialButton) findViewById(R.id.buttonEdit);
		// The buttonClose view shows in view mode or when there is no record; buttonEdit shows
		// only while a stored record is being edited.
		if ((mode == MODE_EDIT) && (recordId!=0)){
			buttonSave.setVisibility(View.GONE);
			buttonEdit.setVisibility(View.VISIBLE);
		} else {
			buttonSave.setVisibility(View.VISIBLE);
			buttonEdit.setVisibility(View.GONE);
		}
	}

	// ==============================================
    // обновление меню (действий не выполняет)
	public void updateMenu(){
	}
	
	// ==============================================
    // вызов диалога выбора кодировки
	public void showCharsetDialog(){
		final String[] items = listCharsets();
        DialogInterface.OnClickListener ll =
            new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// The choice replaces both charsets. From view mode it switches to edit mode
					// and reloads, so the editor opens with the text decoded in the new charset.
					pendingCharset = items[item];
					charset = pendingCharset;
		            if (mode == MODE_VIEW) {
		            	mode = MODE_EDIT;
		            	displayContent(startIntent);
		            } else {
				        // преобразование данных уже открытого файла в новую кодировку
						String s = "";
						// The text already in the field is kept only if the record has no stored
						// bytes; otherwise the stored bytes replace it, and unsaved edits are
						// lost.
						if (mode == MODE_EDIT){
							MyEdit fi = (MyEdit)findViewById(R.id.editText2);
							s = fi.getText().toString();
						} else {
							MyText fi = (MyText)findViewById(R.id.editText2);
							s = fi.getText().toString();
						}
						try { 
							// The stored bytes of the file are decoded again with the chosen
							// charset.
							if (fileRecord.data != null) s = new String(fileRecord.data, charset); 
						} catch (UnsupportedEncodingException e1) { 
							s = "Error! " + e1.getLocalizedMessage();
						}
						if (mode == MODE_EDIT) {
							MyEdit fi = (MyEdit)findViewById(R.id.editText2);
							fi.setText(s);
						} else {
							MyText fi = (MyText)findViewById(R.id.editText2);
							fi.setText(s);
						}
		            }
		            // Set after either path, so leaving the screen asks whether to save the
		            // re-decoded text.
		            modified = true;
	           }
        };
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
		builder.setTitle(R.string.choose_charset);
		builder.setItems(items, ll);
		builder.show();	
	}

	// ==============================================
    // обработчик нажатия на кнопку - завершить редактирование
	public void onClickButtonApply(View v) {
		// Saves first, while the editor is still visible, then returns to view mode.
		saveEdits();
		stopEditing();
	}

	// ==============================================
    // обработчик нажатия на кнопку - начать редактирование
	public void onClickButtonEdit(View v) {
		startEditing();
	}

	// ==============================================
    // обработчик нажатия на кнопку - найти следующее
	public void onClickButtonFindNext(View v) {
        AppCore.hideSoftKeyboard(findViewById(R.id.editTextQuery));
		// Plain text, or any file in edit mode, is searched by the helper inside the find panel.
		// Otherwise the WebView highlights matches of the raw query text.
		if ((fileRecord != null) && ((fileRecord.mimeType.equals("text/plain")) || (mode==MODE_EDIT))) {
        	// если это текст -> подключить обработчик поиска
        	findHelper.search((ViewGroup)findViewById(R.id.find_panel));
		} else {        
            String fs = ((EditText)findViewById(R.id.editTextQuery)).getText().toString();
        	WebView webView = (WebView) findViewById(R.id.webView1);
            webView.findAllAsync(fs);
		}
	}

	// ==============================================
	// создание окна
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_text);
		// The field from the layout is replaced by one built by rowController at the same index
		// and with the same id, so later lookups of editText2 find the new field.
		final MyText fi = (MyText)findViewById(R.id.editText2);
		if (fi!=null) {
	        int viewId = fi.getId();
	        ViewGroup viewParent = (ViewGroup)fi.getParent();
	        int index = viewParent.indexOfChild(fi);
	        viewParent.removeView(fi);
	        final MyText fi2 = AppCore.rowController.addTextField(this, "", null, true, R.layout.feature_text);
			fi2.setId(viewId);
			fi2.setGravity(Gravity.TOP | Gravity.LEFT);
	        viewParent.addView(fi2, index);
		}
        setupTopToolbar(R.layout.toolbar);
        searchField = (EditText) findViewById(R.id.editTextQuery);
        if (searchField != null) {
            // установить значение по умолчанию
            searchField.setText(findHelper.query);
            // запуск вотчера
            // вотчер - это компонент, сканирующий изменения текста и запускающий событие
            // attach the watcher
            searchField.addTextChangedListener(new SearchWatcher(searchField));
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's search action runs the same search as the find button;
                    // returning false lets default handling continue.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        onClickButtonFindNext(findViewById(R.id.find_panel));
                    }
                    return false;
                }
            });
        }
        // Stored before loadIntent so that any reload triggered during loading can use it.
        startIntent = getIntent();
        //загрузить контрол из переданных параметров
        loadIntent(startIntent);
    }

	// ==============================================
	// Загрузить объект из Интента
    public void loadIntent(Intent thisIntent){
		
		// AppCore is initialized here when its state is missing, for example when this screen is
		// the first one started in the process.
		if (AppCore.appState==null) {
			AppCore.initialize(getApplicationContext());
		}
		
        // признак вызова активити извне
        fromOutside = thisIntent.getBooleanExtra("from_outside", false);
		recordId = thisIntent.getLongExtra("id_rec", 0);
		
		// The "editmode" extra opens the file directly in edit mode.
		if (thisIntent.getBooleanExtra("editmode", false)) {
			// если это режим редактирования
			mode = MODE_EDIT;
		} 
		
        displayContent(thisIntent);
    }

	
	// ==============================================
    // создание меню
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept before inflation; updateMenu currently does nothing.
        optionsMenu = menu;
        updateMenu();
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fileplay2, menu);
		return true;
	}

	// ==============================================
	// завершение окна
    @Override
    protected void onDestroy() {
		super.onDestroy();
    	// With the lock flag set, destroying the screen also locks the notes.
    	if (AppCore.flagL)
			AppCore.lockNotes();
	}

	// ==============================================
	// обработчик нажатий кнопок
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Back and the gamepad B key both leave through handleBack without opening the parent
    	// note.
    	if ( (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_BUTTON_B)) {
            handleBack(false);
            return false;
    	}
    	return super.onKeyUp(keyCode, event);
    }

	// ==============================================
    @Override
    public void onNewIntent(Intent newIntent){
    	super.onNewIntent(newIntent);
        // The new intent always replaces startIntent, but the content reloads only when id_rec
        // differs from the current record.
        startIntent = newIntent;
        long curId = newIntent.getLongExtra("id_rec", 0);
        if (curId!=recordId){
        	loadIntent(startIntent);
        }
    }

	// ==============================================
	// обработчик выбора пунктов меню
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Обработка выбора пункта
    	if (item.getItemId() == android.R.id.home) {
            // Each branch falls through to the superclass handler after acting.
            handleBack(true);
    	}
    	if (item.getItemId() == R.id.action_forceclose) {
            // тяжелый выход
            if ((AppCore.featureFlags.getBoolean("closeapp")) && (!fromOutside))
                AppCore.flagL = true;
            handleBack(false);
    	}
    	if (item.getItemId() == R.id.action_changecharset) {
    		showCharsetDialog();
    	}
    	if (item.getItemId() == R.id.action_sharenote) {
    		openRecord();
    	}
    	if (item.getItemId() == R.id.action_convertnote) {
    		shareText();
    	}
		return super.onOptionsItemSelected(item);
	}
	
	// ==============================================
    @Override
    protected void onPause() {
        super.onPause();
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
			// A screen opened from outside clears the flag while finishing; otherwise the flag
			// stays set for other screens that resume after this one.
			if (fromOutside)
				AppCore.flagL = false;
			finish();
		}
		// Registers this screen with FileStore on each resume.
		FileStore.activity = this;
    }

	// ==============================================
    @Override
    protected void onStart() {
    	// Cleared before super.onStart, so a flag set earlier does not close this screen when it
    	// starts.
    	AppCore.flagL = false;
    	super.onStart();
    }

	// ==============================================
    @Override
    protected void onStop() {
    	// With the lock flag set, stopping the screen locks the notes.
    	if (AppCore.flagL)
			AppCore.lockNotes();
    	super.onStop();
    }

}
