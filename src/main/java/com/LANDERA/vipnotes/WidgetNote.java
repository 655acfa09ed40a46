/*
 * Renders one note per app widget: updateWidget loads the widget's WidgetParams, colors the views
 * from the chosen theme, sets title, icon and click intents, then either hides the item list or
 * connects it to WidgetNote_List_Service. Clicks return to this receiver as broadcasts with custom
 * actions, which onReceive routes to opening a note or the widget's settings; update, boot,
 * options and screen-on broadcasts set needsRefresh and redraw the widget id found in the intent.
 * A screen on/off receiver, held in static fields so it outlives provider instances, starts the
 * app's auto-lock timeout when the screen turns off while unlocked, and redraws all widgets when
 * the screen comes on after a timeout.
 */
package com.LANDERA.vipnotes;

import app.styleable.SpanCodec;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetNote extends AppWidgetProvider {

    // Data
    public boolean needsRefresh = false;
    /**
     * Static so the registration survives short-lived provider instances; screenContext records
     * which application context holds it.
     */
    static ScreenStateReceiver screenReceiver;
    static Context screenContext;

    // Public static helpers
    public static void updateAll(Context context) {
        // An exception for one widget ends the loop silently, so widgets after it are not redrawn
        // in this call.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            ComponentName dynWidget = new ComponentName(context.getApplicationContext(), WidgetNote.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(dynWidget);
            for (int appWidgetId: appWidgetIds) {
                     updateWidget(context, appWidgetId);
            }
        }
        catch (Exception ignored) { }
    }

    //============================================================
    // registerScreenReceiver() and unregisterScreenReceiver()
    //============================================================
    private void registerScreenReceiver(Context context) {
        // Registers at most once per application context, which it uses so the receiver
        // outlives this call.
        if (screenReceiver == null || screenContext != context.getApplicationContext()) {
            screenReceiver = new ScreenStateReceiver();
            screenContext = context.getApplicationContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // From API 34 the export flag is passed explicitly; older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= 34)
                context.getApplicationContext().registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
            else context.getApplicationContext().registerReceiver(screenReceiver, filter);
        }
    }

    private void unregisterScreenReceiver(Context context) {
        // screenContext is left as it is; the null screenReceiver alone makes the next register
        // call create a fresh receiver.
        if (screenReceiver != null) {
            context.getApplicationContext().unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * Both branches do nothing when AppCore.appState is null or not unlocked.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            MyApplication app = AppCore.getMyApplication(context);
            // The filter admits only the two screen actions, so getAction is one of them.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (AppCore.appState != null && AppCore.appState.unlocked && app.timedOut)
                    WidgetNote.updateAll(context);
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) if ( AppCore.appState != null && AppCore.appState.unlocked ) {
                // Autolock is multiplied by 1000 before startTimeout, so 30 becomes 30000; zero or
                // negative starts no timeout.
                int interval = AppCore.featureFlags.getInt("Autolock");
                if (interval > 0)
                    app.startTimeout(interval * 1000);
            }
        }
    }

    public static void openNoteFromIntent(Context context, Intent intent, int appWidgetId) {
        // A missing id_note extra reads as 0, which is logged as an unknown note.
        int noteId = intent.getIntExtra("id_note", 0);
        if (noteId != 0) {
            // The note is loaded on the calling thread; only openNote runs on the new thread.
            NoteData note = new NoteData(context, noteId);
            new Thread(new Runnable() {
                @Override public void run() {
                    AppCore.openNote(context, note.noteId, note.noteType, note.layoutType,
                            note.parentId, true);
                }
            }).start();
        }
        else {
            if (AppCore.appState != null)
                AppCore.appState.logError("Unknown note!");
        }
    }

    /**
     * resID is a widget id: onReceive passes the id taken from the broadcast.
     */
    public static void openSettingsForWidget(Context context, int resID) {
        new Thread(new Runnable() {
            @Override public void run() {
                Intent openIntent = new Intent(context.getApplicationContext(), WidgetNoteActivitySettings.class);
                openIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, resID);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // setFlags replaces everything added above, so the final flags are exactly
                // NEW_TASK, SINGLE_TOP and CLEAR_TOP; NEW_TASK lets a receiver context start an
                // activity.
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(openIntent);
            }
        }).start();
    }

    public static void updateWidget(Context context, int widgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_note);
        WidgetParams params = WidgetParams.load(context, widgetId);
        // Without stored params nothing is customized and the bare layout is pushed at the end.
        if (params != null) {
            ThemeManager.ThemeEntry theme = ThemeManager.findTheme(params.themeId);
            // An unknown theme id falls back to theme 0; if neither exists the layout's own colors
            // stay.
            if (theme == null) theme = ThemeManager.findTheme(0);
            if (theme != null) {
                views.setInt(R.id.listHolder, "setBackgroundColor", ThemeManager.getStyleColor(context, theme.styleRes, R.attr.widgetColor));
                views.setTextColor(R.id.widgetTitleText, ThemeManager.getStyleColor(context, theme.styleRes, R.attr.textColorPrimary));
                int widgetItemColor = ThemeManager.getStyleColor(context, theme.styleRes, R.attr.widgetItemColor);
                // Only the RGB of the theme color is kept and params.alpha sets opacity, so alpha
                // 128 on an opaque color gives about half transparency.
                views.setInt(R.id.widgetItemsHolder, "setBackgroundColor",
                    Color.argb(params.alpha, Color.red(widgetItemColor), Color.green(widgetItemColor), Color.blue(widgetItemColor)));
                int widgetTitleColor = ThemeManager.getStyleColor(context, theme.styleRes, R.attr.widgetTitleColor);
                int titleColor = Color.argb(params.alpha, Color.red(widgetTitleColor), Color.green(widgetTitleColor), Color.blue(widgetTitleColor));
                // One semi-transparent color backs both the title bar and the list.
                views.setInt(R.id.widgetTitleHolder, "setBackgroundColor", titleColor);
                views.setInt(R.id.widgetList, "setBackgroundColor", titleColor);
            }
            // An unset widget loads id 0, which initEmptyNote turns into placeholder values.
            params.note = new NoteData(context, params.noteId);
            params.note = initEmptyNote(params.note, context);
            if (params.note != null) {
                int[] item_views = {R.id.listHolder};
                // Clicking the list holder sends the settings action, so even a placeholder widget
                // leads to its configuration.
                bindOpenAppClick(views, context, widgetId, item_views, params);
                bindListTemplate(views, context, widgetId, params);
                // Bind the Click Listeners
                if (params.noteId != 0) {
                    int[] innerNoteClicks = {R.id.widgetTitleIcon, R.id.widgetItemsHolder, R.id.widgetTitleHolder};
                    bindOpenNoteClick(views, context, widgetId, innerNoteClicks, params);
                }
                // Set Title Icon
                AppCore.setWidgetIcon(context, views, 2131296738, params.note.noteType, params.note.iconId, params.note.fullIcon);
                // Set WidgetID
                views.setTextViewText(R.id.widgetTitleId, String.valueOf(widgetId));
                // Set Title Size
                if (params.zoomTitle)
                    views.setTextViewTextSize(R.id.widgetTitleText, 1/*dip*/, Math.round(params.zoom * 12.0 / 100.0));
                // The title size set just above is a zoom percent of 12 dip, so 110 gives 13.2,
                // rounded to 13; the title is decoded with the note's own version tag, and
                // ignoreFontSize passes plain text so spans are dropped.
                Spannable bodyText = SpanCodec.decodeSpans(params.note.title, params.note.versionTag);
                if (params.ignoreFontSize)
                    views.setTextViewText(R.id.widgetTitleText, bodyText.toString());
                else views.setTextViewText(R.id.widgetTitleText, bodyText);
                if (params.titleSingleLine)
                    views.setInt(R.id.widgetTitleText, "setMaxLines", 1);
                else views.setInt(R.id.widgetTitleText, "setMaxLines", 10);

                //======= Items (List) =====================================================
                // Set List
                if (params.note.zoomLevel != 0 && (params.note.zoomLevel != 1 || !params.showDataWhenUnlocked || AppCore.appState == null || !AppCore.appState.unlocked)) {
                    // widgetList is hidden (by setting its visibility to GONE)
                    views.setViewVisibility(R.id.widgetList, View.GONE);
                    // This branch runs unless zoomLevel is 0, or it is 1 with showDataWhenUnlocked
                    // set and the app unlocked; zoomLevel 1 while locked lands here and shows the
                    // icon in place of the list.
                    views.setViewVisibility(R.id.widgetTitleIcon, View.VISIBLE);
                }
                else {
                    // zoomLevel 0, which the placeholder note also gets, shows the list and hides
                    // the icon.
                    views.setViewVisibility(R.id.widgetList, View.VISIBLE);
                    views.setViewVisibility(R.id.widgetTitleIcon, View.GONE);
                    // Pass the widget's display options to the note
                    params.note.showCheckedItems = params.showChecked;
                    params.note.showUncheckedItems = params.showUnchecked;
                    params.note.showEmptyItems = params.showEmptyBlock;
                    params.note.showClosedTitles = params.showClosedTitle;
                    params.note.showClosedBlocks = params.showClosedBlock;
                    try {
                        Intent listIntent = new Intent(context, WidgetNote_List_Service.class);
                        listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        // Putting the intent's own URI in its data makes each widget's intent
                        // distinct under filterEquals, so every widget gets its own remote
                        // adapter.
                        listIntent.setData(Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME)));
                        views.setRemoteAdapter(R.id.widgetList, listIntent);
                        // Tells the list service to reload its items on every redraw.
                        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widgetList);
                     }
                    catch (Exception ignored) {	}
                }
            }
        }
        // Runs even without params, so every call pushes a view set to the widget.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    // Fills in placeholder data when the widget has no note
    public static NoteData initEmptyNote(NoteData note, Context context) {
        // Only id 0 counts as empty; the same note object is changed and returned, and zoomLevel 0
        // makes updateWidget show the list.
        if (note.noteId == 0 ) {
            note.noteType = -1;
            note.title = context.getString(R.string.note_not_found);
            note.zoomLevel = 0;
            note.iconId = 0;
            note.fullIcon = true;
        }
        return note;
    }

    public static void bindOpenNoteClick(RemoteViews rv, Context context, int widgetId, int[] item_views, WidgetParams params) {
        try {
            Intent clickIntent = new Intent(context, WidgetNote.class);
            clickIntent.setAction(AppCore.widgetNoteAction);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            if (params != null)
                clickIntent.putExtra("id_note", params.noteId);
            // The widget id is the request code and the action differs from the settings and item
            // intents, so each widget keeps separate PendingIntents; UPDATE_CURRENT swaps in the
            // current id_note.
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, widgetId, clickIntent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            for (int id : item_views)
                rv.setOnClickPendingIntent(id, clickPendingIntent);
        }
        catch (Exception ignored) { }
    }


    public static void bindOpenAppClick(RemoteViews rv, Context context, int widgetId, int[] item_views, WidgetParams params) {
        String settingsAction = AppCore.widgetSettingsAction;
        Intent settingsIntent = new Intent(context, WidgetNote.class);
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        settingsIntent.setAction(settingsAction);
        if (params != null)
            settingsIntent.putExtra("id_note", params.noteId);
        // Immutable, with extras fixed until the next update replaces them through UPDATE_CURRENT.
        PendingIntent appPendingIntent = PendingIntent.getBroadcast(context, widgetId, settingsIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        for (int id : item_views) {
            rv.setOnClickPendingIntent(id, appPendingIntent);
        }
    }

    static void bindListTemplate(RemoteViews rv, Context context, int widgetId, WidgetParams params) {
        try {
            // Click template for the list items
            Intent clickIntent = new Intent(context, WidgetNote.class);
            clickIntent.setAction(AppCore.widgetNoteItemAction);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, widgetId, clickIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Mutable so each row's fill-in intent can add extras; openNoteFromIntent reads
            // id_note from the merged intent, which this template does not set itself.
            rv.setPendingIntentTemplate(R.id.widgetList, clickPendingIntent);
        }
        catch (Exception ignored) { }
    }


    // ************* AppWidgetProvider functions ******************************************************************
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Registered when the first widget is enabled; onUpdate registers too, and the static
        // check stops a second registration in the same application context.
        registerScreenReceiver(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // AppWidgetProvider calls this when the last widget is removed.
        unregisterScreenReceiver(context);
     }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    // Handle clicks locally
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // AppCore is initialized before routing, since the handlers read its actions and state.
        AppCore.initialize(context.getApplicationContext());
        // Broadcasts without a single widget id give INVALID_APPWIDGET_ID.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // A title click and a list item click both open the note named by id_note.
        if (action.equalsIgnoreCase(AppCore.widgetNoteAction))
            openNoteFromIntent(context, intent, widgetId);
        else if (action.equalsIgnoreCase(AppCore.widgetNoteItemAction))
            openNoteFromIntent(context, intent, widgetId);
        else if (action.equalsIgnoreCase(AppCore.widgetSettingsAction))
            openSettingsForWidget(context, widgetId);
        // Refresh on update, boot and screen-on events
        else if (action.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
            needsRefresh = true;
        else if (action.equalsIgnoreCase("android.appwidget.action.APPWIDGET_BOOT_COMPLETE"))
            needsRefresh = true;
        else if (action.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED))
            needsRefresh = true;
        else if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
            needsRefresh = true;
        else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON))
            needsRefresh = true;
        // Only the widget id from the intent is redrawn; a standard update broadcast carries an id
        // array instead, and super.onReceive then dispatches onUpdate, which redraws all widgets.
        if (needsRefresh)
            updateWidget(context, widgetId);
        // Called last so the framework still dispatches onUpdate, onDeleted, onEnabled and
        // onDisabled after the local handling.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // AppCore is initialized first, then every widget of this provider is redrawn, not only
        // appWidgetIds.
        AppCore.initialize(context.getApplicationContext());
        // Update All Widget
        WidgetNote.updateAll(context.getApplicationContext());
        // Registering here again re-creates the screen receiver after a process restart has
        // cleared the static fields, since onEnabled runs only for the first widget.
        registerScreenReceiver(context);
    }


}
