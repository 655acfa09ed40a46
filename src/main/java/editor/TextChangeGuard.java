package editor;

import android.text.Editable;
import android.text.TextWatcher;

import com.LANDERA.vipnotes.MyEdit;
import com.LANDERA.vipnotes.NoteData;

import java.util.ArrayDeque;

/**
 * Undo/redo history of one MyEdit. Every text change the user makes while the edit has focus is
 * recorded (position, old text, new text) and marks the note modified; a new change clears the
 * redo history. Recording pauses while a drag-and-drop moves text and while undo/redo applies an
 * entry.
 */
public class TextChangeGuard implements TextWatcher {

    private static class Change {
        final int start;
        final CharSequence before;
        final CharSequence after;

        Change(int start, CharSequence before, CharSequence after) {
            this.start = start;
            this.before = before;
            this.after = after;
        }
    }

    private final MyEdit edit;
    private final ArrayDeque<Change> undoStack = new ArrayDeque<>();
    private final ArrayDeque<Change> redoStack = new ArrayDeque<>();
    /** Cleared while the editor loads text into the edit, so the load is not recorded. */
    public boolean enabled = true;
    private boolean dragging = false;
    private boolean applying = false;
    private CharSequence pendingBefore;

    public TextChangeGuard(MyEdit edit) {
        this.edit = edit;
        edit.addTextChangedListener(this);
    }

    private boolean recording() {
        return enabled && !dragging && !applying && edit.hasFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        pendingBefore = recording() ? s.subSequence(start, start + count) : null;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (pendingBefore == null || !recording()) return;
        undoStack.push(new Change(start, pendingBefore, s.subSequence(start, start + count)));
        redoStack.clear();
        pendingBefore = null;
        NoteData.markModified();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /** Pauses recording while a text drag-and-drop moves text. */
    public void beginDrag() {
        dragging = true;
    }

    public void endDrag() {
        dragging = false;
    }

    public void undo() {
        if (undoStack.isEmpty()) return;
        Change c = undoStack.pop();
        replace(c.start, c.after, c.before);
        redoStack.push(c);
    }

    public void redo() {
        if (redoStack.isEmpty()) return;
        Change c = redoStack.pop();
        replace(c.start, c.before, c.after);
        undoStack.push(c);
    }

    private void replace(int start, CharSequence current, CharSequence replacement) {
        Editable text = edit.getText();
        if (text == null) return;
        int end = Math.min(start + current.length(), text.length());
        applying = true;
        try {
            text.replace(start, end, replacement);
        } finally {
            applying = false;
        }
        edit.setSelection(Math.min(start + replacement.length(), text.length()));
        NoteData.markModified();
    }
}
