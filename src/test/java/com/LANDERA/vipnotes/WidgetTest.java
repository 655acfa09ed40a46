/*
 * Drives the app's note widget through Robolectric's shadow AppWidgetManager, which stands in for
 * the launcher, and checks what the widget shows and starts. Each test gets a fresh shadow host
 * from setUp and two stored notes: "Shop", with one unchecked and one checked item, and "Work",
 * with plain text. The helpers place a widget, pick a note on its configure screen, read the
 * host's views and the list rows built by the app's RemoteViewsService, and tap views to capture
 * the started intent. The tests cover configuring, the settings screen, the show filters, the
 * placeholder entry, the master password, encrypted notes and the screen-on and screen-off
 * handling.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget, met through Robolectric's AppWidgetManager standing for the launcher:
 * the host creates the widget, starts its configure screen, shows its RemoteViews and list rows,
 * and sends its clicks.
 */
public class WidgetTest extends AppTest {

    /**
     * Set in setUp, so each test starts with a host that holds no placed widgets of its own.
     */
    ShadowAppWidgetManager host;
    /**
     * Note ids returned by note() for the two notes that setUp stores.
     */
    int shop;
    int work;

    @Before
    public void setUp() {
        host = shadowOf(AppWidgetManager.getInstance(app()));
        // A real host ignores updates for widget ids it does not hold; the app's provider sends one
        // for INVALID_APPWIDGET_ID on every APPWIDGET_UPDATE broadcast (which carries only
        // EXTRA_APPWIDGET_IDS). Robolectric's host fails on unknown ids, so it holds that id aside.
        host.bindAppWidgetId(AppWidgetManager.INVALID_APPWIDGET_ID, new ComponentName("host", "none"));
        // Shop's content gives one unchecked and one checked item, which the list and filter tests
        // expect as separate rows.
        shop = note("Shop", "[ ] Milk\n[x] Bread");
        work = note("Work", "plan");
    }

    /** Stores a note as the editor's save does. */
    int note(String title, String content) {
        // AppCore is initialized on every call, before a NoteData is built.
        AppCore.initialize(app());
        NoteData n = new NoteData(app());
        n.title = title;
        n.noteType = 8;
        n.data = n.buildItemString(title, content, null, null);
        n.saveToDatabase(app());
        // The id is read only after saveToDatabase, so it is the id of the saved row.
        return n.noteId;
    }

    /** The launcher places the widget and starts its configure screen. */
    WidgetNoteActivityAdding place() {
        // createWidget returns the new widget id and has the host build the widget_note layout for
        // it.
        int id = host.createWidget(WidgetNote.class, R.layout.widget_note);
        // The test sends the configure intent itself, as a launcher would, carrying the new id.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app(), WidgetNoteActivityAdding.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return start(WidgetNoteActivityAdding.class, configure);
    }

    /** Taps the row of the note list titled title. */
    static void pick(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.notes_rv);
        // A RecyclerView creates no child rows until it is measured and laid out; without these
        // two calls getChildCount stays 0 and every pick fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        // Only rows that fit in the 1000 by 2000 pixel area exist as children, so a note further
        // down the list would not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.topText)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        // Fails the test when no visible row has that exact title.
        throw new AssertionError("no row " + title);
    }

    /**
     * Places a widget, picks the note titled title, and returns the id that the configure screen
     * was started with.
     */
    int configured(String title) {
        WidgetNoteActivityAdding adding = place();
        pick(adding, title);
        return adding.widgetId;
    }

    View widget(int id) {
        // The host rebuilds this view from each RemoteViews update, so reads after an update see
        // the new state.
        return host.getViewFor(id);
    }

    String title(int id) {
        return ((TextView) widget(id).findViewById(R.id.widgetTitleText)).getText().toString();
    }

    /** The list rows, as the launcher gets them from the app's RemoteViewsService. */
    NoteWidgetFactory factory(int id) {
        // The service is built and created, then asked for a factory through an intent that
        // carries the widget id, as the launcher does.
        NoteWidgetFactory factory = (NoteWidgetFactory) Robolectric.buildService(WidgetNote_List_Service.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onCreate runs before getCount and getViewAt, matching the order in which a launcher
        // calls a factory.
        factory.onCreate();
        return factory;
    }

    List<String> rows(int id) {
        NoteWidgetFactory factory = factory(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++)
            rows.add(((TextView) factory.getViewAt(i).apply(app(), null)).getText().toString());
        return rows;
    }

    /**
     * Clicks the view inside the host's widget view, lets the main looper run the click, and
     * returns the intent from awaitStarted.
     */
    Intent tap(int id, int viewId) throws InterruptedException {
        widget(id).findViewById(viewId).performClick();
        idle();
        return awaitStarted();
    }

    /**
     * The default of 0 for a missing extra makes the id check fail when the extra is absent.
     */
    static Intent checkedSettings(Intent started, int id) {
        assertEquals(WidgetNoteActivitySettings.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        return started;
    }

    static void clickText(Activity activity, String text) {
        // Buttons are TextViews, so matching the exact text among the window's touchable views
        // finds a button by its label.
        for (View v : activity.getWindow().getDecorView().getTouchables())
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                idle();
                return;
            }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void configuringShowsTheNoteAndItsItemsAndTapsOpenIt() throws Exception {
        WidgetNoteActivityAdding adding = place();
        int id = adding.widgetId;
        // Before a note is picked, the placed widget shows an empty title.
        assertEquals("", title(id));
        ((EditText) adding.findViewById(R.id.tbEditFilterViewText)).setText("sho");
        idle();
        RecyclerView list = adding.findViewById(R.id.notes_rv);
        assertEquals(2, list.getAdapter().getItemCount()); // the widget-data entry and Shop
        pick(adding, "Shop");
        // Picking ends the configure screen with RESULT_OK and the widget id in the result, which
        // is what a launcher needs before it keeps the widget.
        assertTrue(adding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
        assertEquals(id, shadowOf(adding).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        assertEquals("Shop", title(id));
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widgetList).getVisibility());
        // The first row is the note title, followed by one row per item with its check mark.
        assertEquals(List.of("Shop", AppCore.uncheckedMark + " Milk", AppCore.checkMark + " Bread"), rows(id));

        Intent open = tap(id, R.id.widgetTitleHolder);
        assertEquals(ActivityNote.class.getName(), open.getComponent().getClassName());
        assertEquals(shop, open.getIntExtra("NoteID", 0));
        ActivityNote note = start(ActivityNote.class, open);
        assertEquals("Shop", ((TextView) note.findViewById(R.id.noteNameEdit)).getText().toString());

        // A tap on a list row: the launcher fills the row's intent into the list's template.
        RemoteViews row = factory(id).getViewAt(1);
        // Applied with this flag, the row keeps its fill-in response as a view tag rather than a
        // click listener, so the test sends it itself.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        Object response = row.apply(app(), null).getTag(com.android.internal.R.id.fillInIntent);
        // The fill-in intent sits in a private field of the response object, so it is read through
        // reflection.
        Field fill = response.getClass().getDeclaredField("mFillIntent");
        fill.setAccessible(true);
        PendingIntent template = (PendingIntent) widget(id).findViewById(R.id.widgetList).getTag();
        // Sending the list's template with the row's intent merges the two, as a launcher does
        // when a row is tapped.
        template.send(app(), 0, (Intent) fill.get(response));
        idle();
        Intent item = awaitStarted();
        assertEquals(ActivityNote.class.getName(), item.getComponent().getClassName());
        // Row 1 is the Milk item, and it opens its note, Shop.
        assertEquals(shop, item.getIntExtra("NoteID", 0));
    }

    @Test
    public void backgroundTapOpensSettingsWhoseApplyRedrawsTheWidget() throws Exception {
        int id = configured("Shop");
        // A tap on the widget background opens the settings screen for this widget.
        WidgetNoteActivitySettings settings = start(WidgetNoteActivitySettings.class, checkedSettings(tap(id, R.id.listHolder), id));
        assertEquals("Shop", ((TextView) settings.findViewById(R.id.edMessage)).getText().toString());

        // Change the note: the picker saves it for this widget and the screen reloads.
        clickText(settings, "Change note");
        // The picker's intent carries the same widget id, so the choice is saved for this widget.
        Intent change = nextStarted();
        assertEquals(id, change.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        WidgetNoteActivityAdding adding = start(WidgetNoteActivityAdding.class, change);
        pick(adding, "Work");
        // The picker's result is handed to the settings screen by the test, which reloads it and
        // shows the new note.
        shadowOf(settings).receiveResult(change, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
        idle();
        assertEquals("Work", ((TextView) settings.findViewById(R.id.edMessage)).getText().toString());

        // Theme, transparency, title size and what the list shows.
        Spinner themes = settings.findViewById(R.id.cbIcon);
        // Selects the last theme, which is checked again after Apply.
        themes.setSelection(themes.getCount() - 1);
        ((SeekBar) settings.findViewById(R.id.skAlpha)).setProgress(128);
        SeekBar size = settings.findViewById(R.id.skSize);
        assertEquals(app().getString(R.string.zoom_view) + " 100%", ((TextView) settings.findViewById(R.id.lblZoom)).getText().toString());
        // The zoom label follows the seek bar, from 100% to 200%.
        size.setProgress(200);
        assertEquals(app().getString(R.string.zoom_view) + " 200%", ((TextView) settings.findViewById(R.id.lblZoom)).getText().toString());
        ((CheckBox) settings.findViewById(R.id.CHECHBOX_ZOOM_TITLE)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.CHECHBOX_SHOW_UNCHECKED)).setChecked(false);
        clickText(settings, "Apply");
        assertTrue(settings.isFinishing());

        assertEquals("Work", title(id));
        TextView title = widget(id).findViewById(R.id.widgetTitleText);
        // At 200% with title zoom on, the title text is 24 times the display density, within half
        // a pixel.
        assertEquals(24 * app().getResources().getDisplayMetrics().density, title.getTextSize(), 0.5f);
        int items = ((ColorDrawable) widget(id).findViewById(R.id.widgetItemsHolder).getBackground()).getColor();
        // The seek bar value of 128 becomes the alpha of the items background.
        assertEquals(128, Color.alpha(items));
        ThemeManager.ThemeEntry last = ThemeManager.themes.get(themes.getCount() - 1);
        // The chosen theme is stored in the widget's saved parameters.
        assertEquals(last.id, WidgetParams.load(app(), id).themeId);
        // Hiding unchecked items leaves Work's plain line "plan" in place.
        assertEquals(List.of("Work", "plan"), rows(id));
    }

    @Test
    public void afterADataResetTheSettingsScreenStillChangesTheNoteAndApplies() throws Exception {
        int id = configured("Shop");
        AppCore.appState.resetDatabase();   // the widget keeps its taps, its stored settings are gone
        WidgetNoteActivitySettings settings = start(WidgetNoteActivitySettings.class, checkedSettings(tap(id, R.id.listHolder), id));
        clickText(settings, "Change note");
        // Even after the reset, the picker is still started with this widget's id.
        assertEquals(id, nextStarted().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        clickText(settings, "Apply");
        assertTrue(settings.isFinishing());
    }

    @Test
    public void widgetListFollowsTheShowFilters() throws Exception {
        int id = configured("Shop");
        WidgetNoteActivitySettings settings = start(WidgetNoteActivitySettings.class, checkedSettings(tap(id, R.id.listHolder), id));
        ((CheckBox) settings.findViewById(R.id.CHECHBOX_SHOW_CHECKED)).setChecked(false);
        clickText(settings, "Apply");
        // Hiding checked items drops the Bread row and leaves Milk.
        assertEquals(List.of("Shop", AppCore.uncheckedMark + " Milk"), rows(id));

        settings = start(WidgetNoteActivitySettings.class, checkedSettings(tap(id, R.id.listHolder), id));
        // Reopening the settings shows the saved filter state.
        assertFalse(((CheckBox) settings.findViewById(R.id.CHECHBOX_SHOW_CHECKED)).isChecked());
        ((CheckBox) settings.findViewById(R.id.CHECHBOX_SHOW_CHECKED)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.CHECHBOX_SHOW_UNCHECKED)).setChecked(false);
        clickText(settings, "Apply");
        assertFalse(rows(id).contains(AppCore.uncheckedMark + " Milk"));
        assertTrue(rows(id).contains(AppCore.checkMark + " Bread"));
    }

    @Test
    public void theWidgetDataEntryMakesAPlaceholderThatOnlyOpensTheSettings() throws Exception {
        // Picks the widget-data entry, which is not a note.
        int id = configured(app().getString(R.string.caption_getwidgetstate_data));
        assertEquals(app().getString(R.string.note_not_found), title(id));
        assertTrue(rows(id).isEmpty());
        // No note to open: only the background carries a click, and it opens the settings.
        assertFalse(widget(id).findViewById(R.id.widgetTitleHolder).hasOnClickListeners());
        checkedSettings(tap(id, R.id.listHolder), id);
    }

    @Test
    public void pickerAsksForTheMasterPasswordAndClosesWhenItIsCancelled() {
        AppCore.initialize(app());
        // With the password check on and the app locked, the picker asks for the master password
        // before it lists notes.
        AppCore.featureFlags.setBoolean("CheckMasterPassword", true);
        AppCore.appState.unlocked = false;
        WidgetNoteActivityAdding adding = place();
        Intent password = nextStarted();
        assertEquals(ActivityPassword.class.getName(), password.getComponent().getClassName());
        // The list has no adapter until the password is given.
        assertEquals(101, password.getIntExtra("requestCode", 0));
        assertNull(((RecyclerView) adding.findViewById(R.id.notes_rv)).getAdapter());
        // Cancelling the password screen ends the picker with RESULT_CANCELED, so no widget is
        // configured.
        shadowOf(adding).receiveResult(password, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(adding.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(adding).getResultCode());
    }

    @Test
    public void anEncryptedNoteShowsNoItemsAndTheWidgetFollowsTheLock() throws Exception {
        // Marks Shop as encrypted directly in the database.
        AppCore.appState.openDatabase().execSQL("update MyNotes set NoteEnc=1 where _ID=?", new Object[]{shop});
        int id = configured("Shop");
        // For an encrypted note the list is hidden, the title icon is shown, and the factory gives
        // no rows.
        assertEquals(View.GONE, widget(id).findViewById(R.id.widgetList).getVisibility());
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widgetTitleIcon).getVisibility());
        assertEquals(0, factory(id).getCount());

        WidgetParams params = WidgetParams.load(app(), id);
        // With this set, the list follows the lock state.
        params.showDataWhenUnlocked = true;
        WidgetParams.save(app(), params);
        // Unlocking redraws the widget without any tap and shows the list; locking hides it again.
        AppCore.unlockNotes();
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widgetList).getVisibility());
        AppCore.lockNotes();
        assertEquals(View.GONE, widget(id).findViewById(R.id.widgetList).getVisibility());
        assertEquals(0, factory(id).getCount());
    }

    @Test
    public void screenOnRefreshesTheWidgetAfterATimeout() {
        int id = configured("Shop");
        NoteData note = new NoteData(app(), shop);
        note.title = "Market";
        // Renames Shop while the widget still shows the old title.
        note.saveToDatabase(app());
        AppCore.appState.unlocked = true;
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // A screen-on event without a timeout leaves the widget as it was.
        assertEquals("Shop", title(id));

        // Once timedOut is set, a screen-on event redraws the widget with the renamed title.
        AppCore.getMyApplication(app()).timedOut = true;
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals("Market", title(id));
    }

    @Test
    public void screenOffLocksAfterTheAutolockSeconds() throws Exception {
        configured("Shop");
        // Autolock is set to 1 second.
        AppCore.featureFlags.setInt("Autolock", 1);
        AppCore.appState.unlocked = true;
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The waits are in real time: 0.3 s is within the 1 s, and 1.5 s in total is past it, when
        // the notes are locked.
        Thread.sleep(300);
        assertTrue(AppCore.appState.unlocked);
        Thread.sleep(1200);
        assertFalse(AppCore.appState.unlocked);
    }
}
