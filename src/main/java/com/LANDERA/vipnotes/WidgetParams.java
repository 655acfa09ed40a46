package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.SharedPreferences;

import prefs.PrefsProvider;

/**
 * The settings of one home-screen widget, stored in the app's shared preferences under keys
 * prefixed with the widget id. WidgetNote draws the widget from them; WidgetNoteActivityAdding
 * picks its note and WidgetNoteActivitySettings edits the rest.
 */
public class WidgetParams {

    public int widgetId = 0;
    public int noteId = 0;
    public int themeId = 0;
    /**
     * Opacity of the widget backgrounds, 0..255.
     */
    public int alpha = 255;
    /**
     * Seek bar progress of the title size; the title is zoom*12/100 dip.
     */
    public int zoom = 100;
    public boolean showChecked = true;
    public boolean showUnchecked = true;
    public boolean showEmptyBlock = true;
    public boolean showClosedTitle = true;
    public boolean showClosedBlock = true;
    public boolean zoomTitle = false;
    public boolean ignoreFontSize = false;
    public boolean titleSingleLine = false;
    public boolean activeLinks = false;
    public boolean showDataWhenUnlocked = false;
    /**
     * The note shown, loaded by WidgetNote when it draws the widget; not stored.
     */
    public NoteData note = null;

    public WidgetParams(int widgetId) {
        this.widgetId = widgetId;
    }

    static String key(int widgetId, String name) {
        return "widget_" + widgetId + "_" + name;
    }

    /**
     * The stored settings of the widget, or null when none are stored for its id.
     */
    public static WidgetParams load(Context context, int widgetId) {
        SharedPreferences sp = PrefsProvider.get(context);
        if (!sp.contains(key(widgetId, "noteId"))) return null;
        WidgetParams p = new WidgetParams(widgetId);
        p.noteId = sp.getInt(key(widgetId, "noteId"), p.noteId);
        p.themeId = sp.getInt(key(widgetId, "themeId"), p.themeId);
        p.alpha = sp.getInt(key(widgetId, "alpha"), p.alpha);
        p.zoom = sp.getInt(key(widgetId, "zoom"), p.zoom);
        p.showChecked = sp.getBoolean(key(widgetId, "showChecked"), p.showChecked);
        p.showUnchecked = sp.getBoolean(key(widgetId, "showUnchecked"), p.showUnchecked);
        p.showEmptyBlock = sp.getBoolean(key(widgetId, "showEmptyBlock"), p.showEmptyBlock);
        p.showClosedTitle = sp.getBoolean(key(widgetId, "showClosedTitle"), p.showClosedTitle);
        p.showClosedBlock = sp.getBoolean(key(widgetId, "showClosedBlock"), p.showClosedBlock);
        p.zoomTitle = sp.getBoolean(key(widgetId, "zoomTitle"), p.zoomTitle);
        p.ignoreFontSize = sp.getBoolean(key(widgetId, "ignoreFontSize"), p.ignoreFontSize);
        p.titleSingleLine = sp.getBoolean(key(widgetId, "titleSingleLine"), p.titleSingleLine);
        p.activeLinks = sp.getBoolean(key(widgetId, "activeLinks"), p.activeLinks);
        p.showDataWhenUnlocked = sp.getBoolean(key(widgetId, "showDataWhenUnlocked"), p.showDataWhenUnlocked);
        return p;
    }

    public static void save(Context context, WidgetParams p) {
        int id = p.widgetId;
        PrefsProvider.get(context).edit()
                .putInt(key(id, "noteId"), p.noteId)
                .putInt(key(id, "themeId"), p.themeId)
                .putInt(key(id, "alpha"), p.alpha)
                .putInt(key(id, "zoom"), p.zoom)
                .putBoolean(key(id, "showChecked"), p.showChecked)
                .putBoolean(key(id, "showUnchecked"), p.showUnchecked)
                .putBoolean(key(id, "showEmptyBlock"), p.showEmptyBlock)
                .putBoolean(key(id, "showClosedTitle"), p.showClosedTitle)
                .putBoolean(key(id, "showClosedBlock"), p.showClosedBlock)
                .putBoolean(key(id, "zoomTitle"), p.zoomTitle)
                .putBoolean(key(id, "ignoreFontSize"), p.ignoreFontSize)
                .putBoolean(key(id, "titleSingleLine"), p.titleSingleLine)
                .putBoolean(key(id, "activeLinks"), p.activeLinks)
                .putBoolean(key(id, "showDataWhenUnlocked"), p.showDataWhenUnlocked)
                .commit();
    }

    /**
     * Points the widget at the note, keeping its other settings (or the defaults for a new widget).
     */
    public static void saveNoteParams(Context context, int widgetId, NoteData note) {
        WidgetParams p = load(context, widgetId);
        if (p == null) p = new WidgetParams(widgetId);
        p.noteId = note.noteId;
        save(context, p);
    }
}
