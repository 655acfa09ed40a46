/*
 * Shows note text read-only: decodes stored span markup, adds auto-detected links and swaps itself
 * for an editor after a double tap. setNoteText decodes the stored string with SpanCodec, may
 * highlight search matches, and hands it to applyLinkedText, which rebuilds plainText as visible
 * text plus an encoded span suffix. onTouch times finger-up events and, on two within 600 ms,
 * stores the tapped character offset and asks the host activity to start editing; switchToEditor
 * then builds a MyEdit from plainText and puts it in this view's slot and id. The constructor
 * casts its context to BaseActivity, so the view must be inflated inside one.
 */
package com.LANDERA.vipnotes;

import app.styleable.LinkTouchHandler;
import app.styleable.SpanCodec;

import android.content.Context;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

public class MyText extends AppCompatTextView implements View.OnTouchListener {
	
	// ======================================================================
	// MEMBERS
	// ======================================================================
	boolean editable = false;
	/**
	 * Set by a double tap and read by switchToEditor to decide whether the editor becomes the row
	 * controller's selected row.
	 */
	public boolean editing = false;
	/**
	 * Character offset under the double tap, handed on as rowController.lastIndex.
	 */
	int tapOffset = 0;
	/**
	 * elapsedRealtime of the last single tap; reset to 0 after a double tap, so a third quick tap
	 * starts a new pair.
	 */
	private long lastTapTime = 0;
	/**
	 * Visible text plus encoded span suffix, the form switchToEditor passes to the editor.
	 */
	String plainText = "";
	AppCompatActivity activity;
	
	// ======================================================================
	// METHODS
	// ======================================================================
	public MyText(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (BaseActivity) context;
		registerTouchListener();
	}

	private void registerTouchListener() { setOnTouchListener(this); }
	
	public Spannable setNoteText(String text_) {
		plainText = text_;
		// An empty string becomes a plain SpannableString; anything else is decoded with the row
		// controller's version tag.
		Spannable sText = "".equals(plainText) ? new SpannableString(text_) : SpanCodec.decodeSpans(text_, AppCore.rowController.versionTag);
		// Highlighting applies only when AppCore.pendingText is non-empty and the activity's
		// finder exists; the cast expects an ActivityNote host.
		if (!AppCore.pendingText.equals(""))
			if (((ActivityNote) activity).finder != null) {
				((ActivityNote) activity).finder.highlightMatch(sText);
			}
		return applyLinkedText(sText);
	}

	// Clears an active selection when a new touch starts
	@Override public boolean dispatchTouchEvent(MotionEvent e) {
		// Only a touch-down on a view with a non-empty selection triggers this; setting the same
		// text again drops the selection.
		if (getSelectionStart() != getSelectionEnd() && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			CharSequence t = getText();
			setText(null);
			setText(t); // resets the selection
		}
        return super.dispatchTouchEvent(e);
	}


	public Spannable applyLinkedText(Spannable sText) {
		// Overwrites plainText with the visible text, the row controller's delimiter and the
		// encoded spans, so a later edit starts from text that keeps its formatting.
		plainText = sText.toString() + AppCore.rowController.delimSubItemFieldPart + SpanCodec.encodeSpans(sText);
		Spannable finalSpan = new SpannableString(sText);
		// The Linkify constants are distinct bits, so adding them equals OR-ing them: web plus
		// email gives WEB_URLS|EMAIL_ADDRESSES, and with no enabled type the mask stays 0.
		int mask_types = 0;
		if (AppCore.rowController != null) {
			if (AppCore.rowController.autoLinkWeb) mask_types += Linkify.WEB_URLS;
			if (AppCore.rowController.autoLinkEmail) mask_types += Linkify.EMAIL_ADDRESSES;
			if (AppCore.rowController.autoLinkPhone) mask_types += Linkify.PHONE_NUMBERS;
		}
		// Detect links, then re-add the URL spans of the source text
		Linkify.addLinks(finalSpan, mask_types);
		// Linkify.addLinks removes URLSpans already in the text when it adds links, so the
		// source's own links are copied back from sText at the same ranges.
		for (URLSpan span : sText.getSpans(0, sText.length(), URLSpan.class))
			finalSpan.setSpan(span, sText.getSpanStart(span), sText.getSpanEnd(span), SpanCodec.DEFAULT_FLAGS);
		// Links are already spans in finalSpan, so the view's own auto-link scan is turned off.
		setAutoLinkMask(0);
		setText(finalSpan);
		setLinksClickable(true);
		setMovementMethod(LinkTouchHandler.getInstance());
		setLinkTextColor(ThemeManager.resolveAttrData(getContext(), R.attr.textColorSecondary));
		// Returns the input spans, not the linkified copy shown in the view.
		return sText;
	}

	public MyEdit switchToEditor() {
		int this_id = getId();
		// Pick the editor layout that matches this view
		int layout_id = this_id == 2131296646 ? 2131492920 : this_id == 2131296653 ? 2131492922 : 2131492919;
		MyEdit edit_view = AppCore.rowController.addEditField(getContext(), plainText, null, true, layout_id);
		edit_view.focusRequested = editable;
		AppCore.rowController.styleEdit(edit_view);
		// The editor takes this view's id, so lookups by that id find it after the swap.
		edit_view.setId(this_id);
		Spannable sText = new SpannableString(getText());
		// Highlights are cleared on a copy of the shown text before it is linkified for the
		// editor; any exception here is swallowed and the copy is used as it is.
		try {
			if (activity.getClass().isAssignableFrom(ActivityNote.class)) {
				if (((ActivityNote) activity).finder != null)
					((ActivityNote) activity).finder.clearHighlight(sText);
			} else {
				if (activity.getClass().isAssignableFrom(ActivityFileText.class)) {
					if (((ActivityFileText) activity).findHelper != null)
						((ActivityFileText) activity).findHelper.clearHighlight(sText);
				}
			}
		} catch (Exception err) { }
		int mask_types = 0;
		if (AppCore.rowController != null) {
			if (AppCore.rowController.autoLinkWeb) mask_types = Linkify.WEB_URLS;
			if (AppCore.rowController.autoLinkEmail) mask_types += Linkify.EMAIL_ADDRESSES;
			if (AppCore.rowController.autoLinkPhone) mask_types += Linkify.PHONE_NUMBERS;
		}
		edit_view.setAutoLinkMask(0); // remove all
		Spannable linked = new SpannableString(sText);
		Linkify.addLinks(linked, mask_types);
		for (URLSpan span : sText.getSpans(0, sText.length(), URLSpan.class))
			linked.setSpan(span, sText.getSpanStart(span), sText.getSpanEnd(span), SpanCodec.DEFAULT_FLAGS);
		edit_view.setText(linked);
		edit_view.setLinkTextColor(ThemeManager.resolveAttrData(getContext(), R.attr.textColorSecondary));
		// Inserting at this view's index keeps sibling order; this view is then detached from the
		// parent.
		ViewGroup parent = ((ViewGroup) getParent());
		int i = parent.indexOfChild(this);
        parent.removeView(this);
		parent.addView(edit_view, i);
        // Only an edit started by a double tap hands over the selected row and the tap offset.
        if (editing && AppCore.rowController != null) {
        	AppCore.rowController.selectedRow = edit_view;
			AppCore.rowController.lastIndex = tapOffset;
		}
		return edit_view;
	}

	// 		- Element tap handler (double tap starts editing)
	@Override public boolean onTouch(View v, MotionEvent event) {
		// The view's own touch handling runs first, so link taps through the movement method still
		// work, and its result is returned unchanged.
		final boolean res = super.onTouchEvent(event);
		// Only finger-up events in a note or file-text activity count as taps.
		if (event.getAction() == MotionEvent.ACTION_UP && (
			activity.getClass().isAssignableFrom(ActivityNote.class) || activity.getClass().isAssignableFrom(ActivityFileText.class))) {
			// Two ups less than 600 ms apart form a double tap: ups at 1000 and 1400 ms qualify,
			// while 1000 and 1700 just restart the timing.
			if (SystemClock.elapsedRealtime() - lastTapTime < 600) {
				lastTapTime = 0;
				// With EditByDblClick off, the double tap is still consumed and clears the timer
				// but starts no editing.
				if (AppCore.featureFlags.getBoolean("EditByDblClick")) {
					editing = true;
					int x = (int)event.getX(), y = (int)event.getY();
					TextView widget = (TextView) v;
					Layout layout = widget.getLayout();
					if (layout != null) {
						// Maps the touch to a character: the line at y, then the offset nearest x
						// on it; with no layout the offset keeps its value from the last single
						// tap, 0.
						int line = layout.getLineForVertical(y);
						tapOffset = layout.getOffsetForHorizontal(line, x);
					}
					if (activity.getClass().isAssignableFrom(ActivityNote.class))
						((ActivityNote) activity).setupEditor((ActivityNote) activity);
					else {
						if (activity.getClass().isAssignableFrom(ActivityFileText.class))
							((ActivityFileText) activity).startEditing();
					}
				}
			} else {
				editing = false;
				tapOffset = 0;
				lastTapTime = SystemClock.elapsedRealtime();
			}
		}
		return res;
	}


	/**
	 * Shows the given text without spans or links; the parameter shadows the field, so the
	 * plainText field keeps its value.
	 */
	public void setDataPlain(String plainText) {
		setLinksClickable(false);
		setAutoLinkMask(0);
		setText(plainText, BufferType.NORMAL);
	}

	
}
