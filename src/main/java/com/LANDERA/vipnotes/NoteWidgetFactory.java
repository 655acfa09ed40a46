/*
 * Supplies the rows of a collection widget. loadLines rebuilds the row list from the stored
 * WidgetParams and the note, both on onCreate and on every onDataSetChanged. getViewAt turns one
 * stored line into a RemoteViews row. The lines list and params are the state shared between the
 * two. An empty list, for a widget with no stored settings or a note that may not be shown, gives
 * a widget with no rows.
 */
package com.LANDERA.vipnotes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

/**
 * The rows of a widget's note list: the lines of the note's body, filtered by the widget's show*
 * settings. A tap on a row fills the note id into WidgetNote's list click template.
 */
public class NoteWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    Context context;
    int widgetId;
    WidgetParams params = null;
    ArrayList<CharSequence> lines = new ArrayList<>();

    public NoteWidgetFactory(Context context, Intent intent) {
        this.context = context;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        loadLines();
    }

    @Override
    public void onDataSetChanged() {
        loadLines();
    }

    void loadLines() {
        // Cleared first so that a reload replaces the rows instead of appending to them; every
        // early return below leaves the list empty.
        lines.clear();
        AppCore.initialize(context);
        params = WidgetParams.load(context, widgetId);
        if (params == null) return;
        NoteData note = new NoteData(context, params.noteId);
        // The same rule as WidgetNote.updateWidget: an encrypted note shows no data unless it may
        // be shown while the app is unlocked.
        if (note.zoomLevel != 0 && (note.zoomLevel != 1 || !params.showDataWhenUnlocked || AppCore.appState == null || !AppCore.appState.unlocked)) return;
        // These are set before buildSpannable is called, so the text is built with the widget's
        // show* settings.
        note.showCheckedItems = params.showChecked;
        note.showUncheckedItems = params.showUnchecked;
        note.showEmptyItems = params.showEmptyBlock;
        note.showClosedTitles = params.showClosedTitle;
        note.showClosedBlocks = params.showClosedBlock;
        Spannable text = note.buildSpannable(note.decodedData, note.noteType);
        String plain = text.toString();
        int start = 0;
        int end;
        // Splits on AppCore.lineBreak with subSequence, which keeps each line's spans. For the
        // text A, break, break, B, the rows are A, an empty row and B. A trailing break adds no
        // empty last row, because the final add needs start < length.
        while ((end = plain.indexOf(AppCore.lineBreak, start)) >= 0) {
            lines.add(text.subSequence(start, end));
            start = end + AppCore.lineBreak.length();
        }
        if (start < plain.length()) lines.add(text.subSequence(start, plain.length()));
    }

    @Override
    public void onDestroy() {
        lines.clear();
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_note_item);
        if (position < 0 || position >= lines.size()) return row;
        CharSequence line = lines.get(position);
        // toString drops the spans, so all in-text styling, font sizes included, is lost.
        if (params.ignoreFontSize)
            row.setTextViewText(R.id.widgetItemText, line.toString());
        else row.setTextViewText(R.id.widgetItemText, line);
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP. A zoom of 150 gives round(150 * 12 / 100) = 18
        // dip, and 100 gives 12.
        row.setTextViewTextSize(R.id.widgetItemText, 1/*dip*/, Math.round(params.zoom * 12.0 / 100.0));
        ThemeManager.ThemeEntry theme = ThemeManager.findTheme(params.themeId);
        // Theme 0 is the fallback for an unknown theme id; if neither is found, the row keeps the
        // layout's text colour.
        if (theme == null) theme = ThemeManager.findTheme(0);
        if (theme != null)
            row.setTextColor(R.id.widgetItemText, ThemeManager.getStyleColor(context, theme.styleRes, R.attr.textColorPrimary));
        Intent fillIn = new Intent();
        // Merged into the list's click template, so every row opens the same note.
        fillIn.putExtra("id_note", params.noteId);
        row.setOnClickFillInIntent(R.id.widgetItemText, fillIn);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
