package com.LANDERA.vipnotes;

import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Find in a note or a text file. query is kept in lower case by the callers; search finds the
 * next text field containing it after the last hit, wrapping around at the end. A hit in an
 * editor is selected, a hit in a read-only text is marked with the highlight colour.
 */
public class NoteSearch {

    public String query = "";
    private final BaseActivity host;
    private View lastView = null;
    private int lastEnd = 0;

    public NoteSearch(BaseActivity host) {
        this.host = host;
    }

    /** Forgets the last hit, so the next search starts from the top. */
    public void reset() {
        lastView = null;
        lastEnd = 0;
    }

    /**
     * Searches the note table when findPanel is null. Otherwise findPanel is the find bar that
     * started the search, and the whole window is searched. Only the note's own text fields
     * (MyText, MyEdit, MyCheckBox) are searched, so the query field never matches itself.
     */
    public void search(ViewGroup findPanel) {
        if (query == null || "".equals(query)) return;
        ViewGroup root = findPanel == null ? (ViewGroup) host.findViewById(R.id.tableNote) : null;
        if (root == null) root = (ViewGroup) host.findViewById(android.R.id.content);
        if (root == null) return;

        String q = query.toLowerCase();
        ArrayList<TextView> fields = new ArrayList<>();
        collectFields(root, fields);
        if (fields.isEmpty()) return;

        int first = lastView == null ? -1 : fields.indexOf(lastView);
        int from = first < 0 ? 0 : lastEnd;
        if (first < 0) first = 0;
        // One pass over all fields from the last hit, then the last field again from its start
        for (int n = 0; n <= fields.size(); n++) {
            TextView field = fields.get((first + n) % fields.size());
            int pos = field.getText().toString().toLowerCase().indexOf(q, n == 0 ? from : 0);
            if (pos >= 0) {
                showMatch(field, pos, pos + q.length());
                return;
            }
        }
        reset();
    }

    private void collectFields(ViewGroup group, ArrayList<TextView> fields) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof MyText || child instanceof MyEdit || child instanceof MyCheckBox) {
                fields.add((TextView) child);
            } else if (child instanceof ViewGroup) {
                collectFields((ViewGroup) child, fields);
            }
        }
    }

    private void showMatch(TextView field, int start, int end) {
        if (lastView instanceof TextView && !(lastView instanceof EditText) && lastView != field
                && ((TextView) lastView).getText() instanceof Spannable) {
            clearHighlight((Spannable) ((TextView) lastView).getText());
        }
        lastView = field;
        lastEnd = end;
        showSubItems(field);
        if (field instanceof EditText) {
            field.requestFocus();
            ((EditText) field).setSelection(start, end);
        } else if (field.getText() instanceof Spannable) {
            Spannable text = (Spannable) field.getText();
            clearHighlight(text);
            text.setSpan(new BackgroundColorSpan(NoteData.highlightColorValue), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        AppCore.scrollToView(field);
    }

    /** Marks every occurrence of query in text with the highlight colour. */
    public void highlightMatch(Spannable text) {
        if (text == null || query == null || "".equals(query)) return;
        String lower = text.toString().toLowerCase();
        String q = query.toLowerCase();
        int pos = lower.indexOf(q);
        while (pos >= 0) {
            text.setSpan(new BackgroundColorSpan(NoteData.highlightColorValue), pos, pos + q.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos = lower.indexOf(q, pos + q.length());
        }
    }

    /** Removes the highlight-coloured spans, leaving background colours of other values. */
    public void clearHighlight(Spannable text) {
        if (text == null) return;
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            if (span.getBackgroundColor() == NoteData.highlightColorValue) text.removeSpan(span);
        }
    }

    /** Makes the hidden ancestors of v visible, expanding collapsed sections. */
    public static void showSubItems(View v) {
        if (v == null) return;
        ViewParent p = v.getParent();
        while (p instanceof View) {
            View parent = (View) p;
            if (parent.getVisibility() != View.VISIBLE) {
                MyPanel section = parent.getId() == R.id.resultItems ? findPanel(parent) : null;
                if (section != null && AppCore.rowController != null) {
                    AppCore.rowController.setPanelExpanded(section, true);
                } else {
                    parent.setVisibility(View.VISIBLE);
                }
            }
            p = parent.getParent();
        }
    }

    private static MyPanel findPanel(View v) {
        ViewParent p = v.getParent();
        while (p instanceof View && !(p instanceof MyPanel)) p = p.getParent();
        return (MyPanel) (p instanceof MyPanel ? p : null);
    }
}
