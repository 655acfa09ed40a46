/*
 * Provides a rich-text note field that applies character spans to the current selection, edits URL
 * links through a dialog, and can replace itself in its parent with a text view. applySpan reads
 * the selection and calls prepareSpans to trim or remove overlapping spans of the same type, then
 * builds the new span with createSpan. setRichText turns stored data into spans through SpanCodec
 * and re-adds auto-links. setupEditor runs from the attribute-set constructor but not from the
 * context-only one. It wires the focus and touch listeners and the TextChangeGuard that the undo,
 * redo and drag methods delegate to.
 */
package com.LANDERA.vipnotes;

import app.styleable.SpanCodec;
import colorpicker.ColorPickerDialog;
import colorpicker.ColorSelectListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import editor.TextChangeGuard;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The view registers itself as its own touch and focus listener in setupEditor.
 */
public class MyEdit extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener{
	
	/**
	 * Set on the edit that removeFromPanel focuses; convertToText copies it into the new text
	 * view's editable flag.
	 */
	boolean focusRequested = false;
	/**
	 * Holds the undecoded string last passed to setRichText.
	 */
	String rawText = "";
	public boolean modified = false;
	public boolean dirty = false;
	/**
	 * Stays null until setupEditor runs, and the undo, redo and drag methods do nothing while it
	 * is null.
	 */
	TextChangeGuard helper = null;
	
    public interface CutCopyPasteListener
    {
    }
    
    /**
     * Kept by both constructors; showKeyboard uses it to reach the input method service.
     */
    public Context context;
    
    /**
     * Used when inflating from a layout, and the only constructor that calls setupEditor.
     */
    public MyEdit(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        context = _context;
        setupEditor();
    }
    
	/**
	 * Installs no listeners, auto-link mask or TextChangeGuard, because setupEditor is not called
	 * here.
	 */
	public MyEdit(Context _context) {
        super(_context);
        context = _context;
    }
	
	/**
	 * value is a style constant, an ARGB color or a size delta, depending on spanType. For
	 * RelativeSizeSpan the delta is added to the first size span already in range, or to 1.0 if
	 * there is none. For example, 0.2 on plain text gives 1.2, and on text already at 1.2 gives
	 * 1.4.
	 */
	public void applySpan(Class spanType, float value)
	{
		BaseActivity activity = (BaseActivity) getContext();
		Editable text = this.getText();
		int start = this.getSelectionStart();
		int end = this.getSelectionEnd();
		
		// Works only when the selection start is not negative and not after the end;
		// getSelectionStart returns -1 when there is no selection.
		if (end >= start && start >= 0)
		{
			if (spanType == RelativeSizeSpan.class)
			{
				//Relative font size
				Object[]spansToFont = null;
				try
				{
					spansToFont = text.getSpans(start, end, RelativeSizeSpan.class);
				} catch (NullPointerException e){}
				
				float fontSize = 0;
				if (spansToFont.length > 0) fontSize = ((RelativeSizeSpan)spansToFont[0]).getSizeChange();
				// A stored size of 0 is treated as the normal size 1.0.
				if (fontSize == 0) fontSize = 1.0f;
				value = value + fontSize;
			}
			
			//De-blend or correct spans before applying
			if (prepareSpans(text, start, end, spanType, value))
			{
				//Apply new span
				CharacterStyle span = (CharacterStyle) createSpan(spanType, value);
				// createSpan returns null for span classes it does not know, and then nothing is
				// added.
				if (span != null)
				{
					if (start == end) text.setSpan(span, start, end, SpanCodec.ZERO_LENGTH_FLAGS); //Insert cursor
					else text.setSpan(span, start, end, SpanCodec.DEFAULT_FLAGS); //Insert existing selection
				}
			}
			
			//Close span
			if (start == end && 
				!(text.toString().substring(Math.max(start - 1, 0), start)).equals(" "))
			{
				// At a bare cursor a space is inserted unless the character before it is already a
				// space. At position 0, substring(0,0) is empty, so a space is inserted.
				text.insert(start, " ");
			}
		}
		
		// Runs even when the selection check failed and nothing changed.
		NoteData.markModified();
	}
	
	/**
	 * The picked color is passed to applySpan as a float, and createSpan casts it back to int.
	 */
	public void pickSpanColor(final Class spanType, int defaultValue)
	{
		ColorPickerDialog picker = new ColorPickerDialog(getContext(), defaultValue, null);
		
		picker.listener = new ColorSelectListener()
        {
			@Override
            public void onColorSelected(int color) 
            {
                applySpan(spanType, color);
            }
        };
				
        picker.create().show();
	}

	
	public void pickBackgroundColor()
	{
		
		// Both pickers start from opaque black.
		int defaultValue = 0xFF000000;
		this.pickSpanColor(BackgroundColorSpan.class, defaultValue);
	}
	
	public void pickForegroundColor()
	{
		int defaultValue = 0xFF000000;
		this.pickSpanColor(ForegroundColorSpan.class, defaultValue);
	}
	
	/**
	 * Opens a dialog to create or edit a link. If a URLSpan overlaps the selection, that span's
	 * whole range is replaced and its URL and text fill the fields. Otherwise the selection is
	 * used, with a default label when the selection is empty.
	 */
	public void editLink()
	{
		final BaseActivity activity = (BaseActivity)this.getContext();
		final Editable text = this.getText();
		final int start = this.getSelectionStart();
		final int end = this.getSelectionEnd();
		
		// All overlapping links are removed on apply, but only the first one fills the dialog.
		final URLSpan[] spans = text.getSpans(start, end, URLSpan.class);
		String link = "";
		String decodeLink = "";
		int decode = 0;
		// The replace range starts as the selection and widens to the existing link's bounds
		// below.
		int decodeStart = start;
		int decodeEnd = end;
		
		//Get selected text
		String txt = "";
		
		//Edit if link selected
		if (spans.length > 0)
		{
			//Convert span's link into visible text
			link = spans[0].getURL();
			
			decodeStart = text.getSpanStart(spans[0]);
			decodeEnd = text.getSpanEnd(spans[0]);
			String link2 = getText().toString().substring(decodeStart, decodeEnd);
			decodeLink = link2;

			txt = decodeLink;
		}
		
		//Get selected text otherwise
		if (txt == null || "".equals(txt)) txt = this.getText().toString().substring(start, end);
		if (txt == null || "".equals(txt)) txt = activity.getString(R.string.vipnote_link);
		
		//Decode
		if (link.startsWith("http:")) 
		{
			link = link.replace("http://", "").replace("http:", ""); 
			// decode ends as the spinner index for the scheme found and is 0 when none matches.
			// For example, a URL starting "mailto:" loses that prefix and gives index 3.
			decode = 0; 
		}
		if (link.startsWith("https:")) 
		{
			link = link.replace("https://", "").replace("https:", ""); 
			decode = 1; 
		}
		if (link.startsWith("tel:")) 
		{
			link = link.replace("tel://", "").replace("tel:", ""); 
			decode = 2; 
		}
		if (link.startsWith("mailto:")) 
		{
			link = link.replace("mailto://", "").replace("mailto:", ""); 
			decode = 3; 
		}
		if (link.startsWith("vipnote:")) 
		{
			link = link.replace("vipnote://", "").replace("vipnote:", ""); 
			decode = 4; 
		}
		if (link.startsWith("content:")) 
		{
			link = link.replace("content://", "").replace("content:", ""); 
			decode = 5; 
		}
		
		
		try
		{
			// Any exception while building the dialog is shown as a toast.
			final MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(activity, ThemeManager.getThemeStyle());
			// The inflated layout's root must be a MyPanel for this cast to succeed.
			final MyPanel frm = (MyPanel) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.textfield_link_frm, null, false);
			final EditText e1 = (EditText) frm.findViewById(R.id.textfield_link_url);
			e1.setText(link);
			final EditText e2 = (EditText) frm.findViewById(R.id.textfield_link_text);
			e2.setText(txt);
			final Spinner spinner = (Spinner) frm.findViewById(R.id.textfield_link_type);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.link_type_array, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(decode);
			dlg.setView(frm);
			// Final copies let the click listener use the replace range.
			final int replaceStart = decodeStart;
			final int replaceEnd = decodeEnd;
			dlg.setPositiveButton(AppCore.resources.getText(R.string.action_apply), new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	String[] types = getResources().getStringArray(R.array.link_types);
                	// The scheme prefix comes from R.array.link_types at the same position as the
                	// selected spinner entry.
                	String type = types[spinner.getSelectedItemPosition()];
                	String url = e1.getText().toString();
                	if (url.startsWith("http://")) url = url.replace("http://", "");
                	if (url.startsWith("http:")) url = url.replace("http:", "");
                	if (url.startsWith("https://")) url = url.replace("https://", "");
                	if (url.startsWith("https:")) url = url.replace("https:", "");
                	if (url.startsWith("tel://")) url = url.replace("tel://", "");
                	if (url.startsWith("tel:")) url = url.replace("tel:", "");
                	if (url.startsWith("mailto://")) url = url.replace("mailto://", "");
                	if (url.startsWith("mailto:")) url = url.replace("mailto:", "");
                	if (url.startsWith("vipnote://")) url = url.replace("vipnote://", "");
                	if (url.startsWith("vipnote:")) url = url.replace("vipnote:", "");
                	if (url.startsWith("content://")) url = url.replace("content://", "");
                	if (url.startsWith("content:")) url = url.replace("content:", "");
                	String newLink = type + url;
                	
                	//Delete existing link
                	for (int i = 0; i < spans.length; i++)
                	{
                		URLSpan theSpan = spans[i];
                    	text.removeSpan(theSpan);
                	}
                	
                	//Insert new text
                	String txt = e2.getText().toString();
                	if ("".equals(txt)) txt = activity.getString(R.string.vipnote_link);
                	// The span is then set over the new text's length. For example, replacing 5..9
                	// with "Home" puts the link on 5..9.
                	text.replace(replaceStart, replaceEnd, txt);
                	
                	//Insert new link
                	URLSpan urlSpan = new URLSpan(newLink);
                	text.setSpan(urlSpan, replaceStart, replaceStart + txt.length(), SpanCodec.DEFAULT_FLAGS);
                }
			});
			dlg.setNegativeButton(AppCore.resources.getText(R.string.action_cancel), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Only cancel hides the keyboard here.
					AppCore.hideKeyboard();
				}
			});
			dlg.show();
			
			// Focus is requested after a post so the field is attached to the shown dialog first.
			e1.post(new Runnable()
            {
				@Override
				public void run() 
				{
					e1.requestFocus();
				}
			});
		} catch (Exception e)
			{
				AppCore.showToast(activity, e.getMessage());
			}
	}
	
	/**
	 * Returns true only if the parent is a MyPanel that itself has a parent and holds at least two
	 * views whose class is named MyEdit. Any other parent type makes the cast below throw.
	 */
	public boolean hasOtherEdits()
	{
		//Ensure there are more edits in the panel
		if (this.getParent() == null) return false;
		
		MyPanel panel = (MyPanel)this.getParent();
		
		if (panel == null || panel.getChildCount() <= 1)  return false;
		if ((View)panel.getParent() == null) return false;
		
		int numEdits = 0;
		for (int i = 0; i < panel.getChildCount(); i++)
		{
  			View el = panel.getChildAt(i);
  			// Matching by simple name counts only views whose class is named exactly MyEdit, not
  			// subclasses.
  			if (el.getClass().getSimpleName().equals("MyEdit")) 
  			{
  				numEdits++;
  			}
		}
		if (numEdits <= 1) return false;

		return true;
	}
	
	/**
	 * Maps a span class to a new instance. value is the style for StyleSpan, the color (cast to
	 * int) for the color spans and the multiplier for RelativeSizeSpan, and it is ignored for the
	 * rest.
	 */
	public Object createSpan(Class spanType, float value)
	{
		CharacterStyle span = null;
		if (spanType == StyleSpan.class) span = new StyleSpan((int)value);
		if (spanType == UnderlineSpan.class) span = new UnderlineSpan();
		if (spanType == StrikethroughSpan.class) span = new StrikethroughSpan();
		if (spanType == RelativeSizeSpan.class) span = new RelativeSizeSpan(value);
		if (spanType == SuperscriptSpan.class) span = new SuperscriptSpan();
		if (spanType == SubscriptSpan.class) span = new SubscriptSpan();
		if (spanType == ForegroundColorSpan.class) span = new ForegroundColorSpan((int)value);
		if (spanType == BackgroundColorSpan.class) span = new BackgroundColorSpan((int)value);
		
		return span;
	}
	
	public void setupEditor()
	{
		setEnabled(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setLongClickable(true);
        setTextIsSelectable(true);
        
        setNoteInputType();
        
        setOnFocusChangeListener(this);
        setOnTouchListener(this);
        
        // setRichText later clears this mask and does its own linkifying.
        setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        
        helper = new TextChangeGuard(this);
	}
	
	/**
	 * Detaches this edit only when another MyEdit stays in the panel. Focus then moves to the
	 * panel's last child if that child is a MyEdit; otherwise no view is given focus.
	 */
	public void removeFromPanel()
	{
		//Remove if there are more edits in the panel
		if (hasOtherEdits())
		{
			MyPanel panel = (MyPanel)this.getParent();
			panel.removeView(this);
			
			//Focus on last element of panel
			View last = panel.getChildAt(panel.getChildCount() - 1);
			MyEdit e = last instanceof MyEdit ? (MyEdit) last : null;
			if (e != null)
			{
				e.focusRequested = true;
				e.requestFocus();
			}
			
			NoteData.markModified();
		}
	}
	
	/**
	 * Drag, undo and redo all go to the TextChangeGuard.
	 */
	public void startDrag()
	{
		if (helper != null) helper.beginDrag();
	}
	
	public void endDrag()
	{
		if (helper != null) helper.endDrag();
	}
	
	public void undo()
	{
		if (helper != null) helper.undo();
	}
	
	public void redo()
	{
		if (helper != null) helper.redo();
	}
	
	/**
	 * Posted so it runs after the current touch handling. If the input method is active for the
	 * anchor, it shows the keyboard for this edit; otherwise it toggles the soft input.
	 */
	public void showKeyboard(final View anchor)
	{
		//Show keyboard
		final MyEdit self = this;
	    this.post(new Runnable()  
			{
            public void run() 
            {
            	InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            	if (imm != null)
            	{
	            	if (imm.isActive(anchor)) imm.showSoftInput(self, 0);
	            	else imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            	}
            }
		});
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// AppCore.focusedEdit is updated only in edit mode and only for an enabled, focusable
		// edit.
		if (hasFocus && AppCore.rowController.editMode && this.isEnabled() && this.isFocusable())
		{
			AppCore.focusedEdit = (MyEdit)this;
		}
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Returns the view's own onTouchEvent result, so the listener consumes the touch whenever the
	 * view does; lifting the finger also shows the keyboard.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event) 
	{
		//Set focused
		boolean focused = super.onTouchEvent(event);
				
		//Show keyboard
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			showKeyboard(v);
		}
		
		return focused;
	}
	
	@Override
	public boolean onTextContextMenuItem(int id)
	{
		// The menu action runs first, so the hooks below see the text after a cut or paste.
		boolean res = super.onTextContextMenuItem(id);

		switch (id)
		{
			case android.R.id.cut: 
				this.onCut();
			break;
							
			case android.R.id.copy:	
				this.onCopy();	
			break;
		
			case android.R.id.paste: 
				this.onPaste();	
			break;
		}
		
		return res;
	}

	
	/**
	 * These are empty hooks called after cut, copy and paste, and subclasses can override them.
	 */
	public void onCut(){}
	public void onCopy(){}
	public void onPaste(){}
	public void setOnCutCopyPasteListener(CutCopyPasteListener listener){}
	
	
	//Trims or removes spans of the given type overlapping the range; returns whether a new span should be applied
	public boolean prepareSpans(Editable text, int start, int end, Class spanType, float size)
    {
    	float colorSize = size;
		Object[] spansToDelete = text.getSpans(start, end, spanType);
    	boolean noSpans = true;
    	
    	//Delete all spans of same type, inside the given range
    	if (spansToDelete.length > 0)
    	{
    		noSpans = true;
	    	for (int i = 0; i < spansToDelete.length; i++)
	    	{
	    		int sStart = text.getSpanStart(spansToDelete[i]);
	    		int sEnd = text.getSpanEnd(spansToDelete[i]);
	    		
    			if (spanType == StyleSpan.class)
    			{
    				int spanStyle = ((StyleSpan)spansToDelete[i]).getStyle();
    				// For StyleSpan, only spans with the same style constant are changed, so
    				// making text bold leaves italic spans alone.
    				if (spanStyle != size)
    				{
    					//Ignore other style spans
        				continue;
    				}
    			}
	    		
	    		if (sStart >= start && sEnd <= end) 
	    		{
	    			//Delete completely inside span
	    			text.removeSpan(spansToDelete[i]);
	    			noSpans = false;
	    			continue;
	    		}
	    		// When a span reaches past both ends of the range, the old span object keeps the
	    		// left part and a new span covers the right.
	    		if (sStart < start && sEnd > end) 
	    		{
	    			//Split into two segments
	    			text.setSpan(spansToDelete[i], sStart, Math.max(start, 0), SpanCodec.DEFAULT_FLAGS);
	    			
					// The split keeps the old color or size on the right-hand part. For other types,
					// the right part gets the value passed in.
					if (spanType == RelativeSizeSpan.class) colorSize = ((RelativeSizeSpan)spansToDelete[i]).getSizeChange();
					if (spanType == ForegroundColorSpan.class) colorSize = ((ForegroundColorSpan)spansToDelete[i]).getForegroundColor();
					if (spanType == BackgroundColorSpan.class) colorSize = ((BackgroundColorSpan)spansToDelete[i]).getBackgroundColor();
	    			// For example, red on 0..10 with selection 3..6 and blue chosen: red stays on
	    			// 0..3, a new red span covers 6..10, and applySpan then adds blue on 3..6.
	    			CharacterStyle span = (CharacterStyle) createSpan(spanType, colorSize);
	    			if (span != null)
	    			{
	    				// Clamping to the text length keeps setSpan from getting an end past the
	    				// text.
	    				text.setSpan(span, Math.min(end, text.length()), sEnd, SpanCodec.DEFAULT_FLAGS);
	    			}
	    			
	    			noSpans = false;
	    			continue;
	    		}

	    		
	    		// Reached when the span starts inside the range and ends after it. For example,
	    		// span 4..9 with range 2..6 becomes 6..9.
	    		if (sStart >= start)
				{
	    			//Correct right part
	    			text.setSpan(spansToDelete[i], Math.min(end, text.length()), sEnd, SpanCodec.DEFAULT_FLAGS);
	    			noSpans = false;
	    			continue;
				}
	    		
	    		// Reached when the span starts before the range and ends inside it, so it is
	    		// trimmed to end at start.
	    		if (sEnd <= end)
	    		{
	    			//Left part
        			text.setSpan(spansToDelete[i], sStart, Math.max(start, 0), SpanCodec.DEFAULT_FLAGS);
        			noSpans = false;
        			continue;
	    		}
	    	}
    	}
    	
    	// A color of 0 only clears existing color spans. A size span is always re-added because
    	// its value already holds the old size plus the delta.
    	if (spanType == ForegroundColorSpan.class || spanType == BackgroundColorSpan.class) noSpans = (int)size != 0;
    	if (spanType == RelativeSizeSpan.class) noSpans = true;
    	
    	return noSpans;   	
    }
	
	/**
	 * Decodes data with the row controller's version tag, unless data is empty, then adds
	 * auto-links for the enabled kinds and shows the result.
	 */
	public Spannable setRichText(String data)
	{
		//Format with spans
		this.rawText = data;
		Spannable span;
		if (!"".equals(data))
		{
			span = (Spannable) SpanCodec.decodeSpans(data, AppCore.rowController.versionTag);
		}
		else
		{
			span = (Spannable) new SpannableString(data);
		}
		
		AppCore.pendingText.equals("");

		//Set linkify flags
		int flags = 0;
		// A non-zero mask would make setText linkify again, so links come only from the Linkify
		// call below.
		this.setAutoLinkMask(0);
		if (AppCore.rowController != null)
		{
			// 0x01, 0x02 and 0x04 equal Linkify.WEB_URLS, EMAIL_ADDRESSES and PHONE_NUMBERS.
			if (AppCore.rowController.autoLinkWeb) flags = flags | 0x01;
			if (AppCore.rowController.autoLinkEmail) flags = flags | 0x02;
			if (AppCore.rowController.autoLinkPhone) flags = flags | 0x04;
		}

		// Linkify drops existing URLSpans, so the source links are put back afterwards.
		Spannable source = new SpannableString(span);
		Linkify.addLinks(span, flags);
		for (URLSpan link : source.getSpans(0, source.length(), URLSpan.class))
			span.setSpan(link, source.getSpanStart(link), source.getSpanEnd(link), SpanCodec.DEFAULT_FLAGS);
		this.setText(span);
		// Links take the theme's textColorSecondary.
		this.setLinkTextColor(ThemeManager.resolveAttrData(this.getContext(), R.attr.textColorSecondary));
		
		return span;
	}
	
	/**
	 * Shows data unformatted with auto-linking and link clicks off; rawText is left as it was.
	 */
	public void setDataPlain(String data)
	{
		
		this.setLinksClickable(false);
		this.setAutoLinkMask(0);
		this.setText(data,TextView.BufferType.NORMAL);

	}

	/**
	 * 245761 is 0x3C001: TYPE_CLASS_TEXT with the sentence-caps, auto-correct, auto-complete and
	 * multi-line flags.
	 */
	public void setNoteInputType()
	{
		//Multi-line text with sentence caps, auto-correct and auto-complete
		this.setInputType(245761);
	}
	
	/**
	 * Builds a MyText through the row controller, with a layout chosen by this view's id, and
	 * copies the id, focusRequested, styling and current text. Caption views also get the row
	 * click listeners. The edit must have a ViewGroup parent.
	 */
	public MyText convertToText()
	{
		//Create new text
		int id = this.getId();
		int layout = R.layout.view_text;
		
		if (id == R.id.caption) layout = R.layout.view_caption;
		if (id == R.id.signature) layout = R.layout.view_title;
		
		MyText txt = AppCore.rowController.addTextField(this.getContext(), "", null, true, layout);
		txt.setId(id);
		txt.editable = this.focusRequested;
		AppCore.rowController.styleText(txt);
		txt.applyLinkedText(this.getText());
		
		if (id == R.id.caption && AppCore.rowController != null) 
		{
			txt.setOnClickListener(AppCore.rowController.rowClickListener);
			if (AppCore.featureFlags.getBoolean("LongClickCopyText")) txt.setOnLongClickListener(AppCore.rowController.rowLongClickListener);
		}
		
		//Replace
		ViewGroup parent = (ViewGroup) this.getParent();
		// The index is read before removal so the text view takes the edit's exact slot.
		int index = parent.indexOfChild(this);
		parent.removeView(this);
		parent.addView((View)txt, index);

		return txt;
	}

}
