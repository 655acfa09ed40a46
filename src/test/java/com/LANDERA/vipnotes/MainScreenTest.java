/*
 * Works MainActivity as a user would: tapping rows and buttons, picking menu and drawer items, and
 * answering dialogs. It then checks both the list on screen and the rows saved in the MyNotes,
 * MyFiles and MySettings tables. Every test saves its notes with the note helper before or after
 * calling open. open stores the new activity in main, which all the view helpers read, so open
 * must run first. Results that other screens would return, such as the editor, the label picker
 * and the folder picker, are fed in with receiveResult. Work done off the main thread is awaited
 * with waitFor.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs (MainActivity), run as a user runs them. */
public class MainScreenTest extends AppTest {

    /**
     * Set by each open call and read by every helper below, so it always refers to the most
     * recently opened screen.
     */
    private MainActivity main;

    private MainActivity open(Intent intent) {
        return main = openList(intent);
    }

    private MainActivity open() {
        return open(new Intent(app(), MainActivity.class));
    }

    /** A note or folder as the editor saves it. */
    private int note(String title, int type, int parent) {
        // The body is always "body of " plus the title. The search, send and export tests look for
        // that text.
        NoteData data = new NoteData(app(), 0);
        data.title = title;
        data.noteType = type;
        data.parentId = parent;
        data.data = data.buildItemString(title, "body of " + title, null, null);
        data.saveToDatabase(app());
        return data.noteId;
    }

    /** The titles the list shows, top to bottom. */
    private List<String> titles() {
        // Pending main-thread work is run first so that the rows reflect the last action.
        idle();
        ViewGroup list = main.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.topText)).getText().toString());
        }
        return titles;
    }

    /**
     * Compares the exact order from top to bottom. Called with no arguments, it asserts that the
     * list is empty.
     */
    private void shows(String... titles) {
        assertEquals(Arrays.asList(titles), titles());
    }

    private void tapRow(int i) {
        tap(row(i).findViewById(R.id.topText));
    }

    private void back() {
        // Goes through the back dispatcher, so any callbacks the activity has registered get the
        // press.
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    private View row(int i) {
        idle();
        return ((ViewGroup) main.findViewById(R.id.recyclerView)).getChildAt(i);
    }

    private void longPress(int i) {
        // A long press on the row's container enters selection mode with that row selected.
        row(i).findViewById(R.id.container).performLongClick();
        idle();
    }

    private void menu(int id) {
        // Asserts that the item is visible before selecting it, so a test fails if it reaches a
        // menu item the user could not see.
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(id);
        assertTrue(item.isVisible());
        main.onOptionsItemSelected(item);
        idle();
    }

    private void drawer(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The button with this label inside the bar. */
    private static View button(View bar, String label) {
        // findViewsWithText matches parts of the text and ignores case, so searching for "A" also
        // finds "A+" and "A-". Only views whose text equals the label are kept, and the first one
        // is returned. get(0) throws when nothing matches.
        ArrayList<View> found = new ArrayList<>();
        bar.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((TextView) view).getText().toString().equals(label));
        return found.get(0);
    }

    /** Presses the button of the bottom toolbar (selection or display) with this label. */
    private void bar(String label) {
        button(main.findViewById(R.id.toolbar_bottom), label).performClick();
        idle();
    }

    /** Scrolls the view's bar to it as a finger does, and checks that it lies whole on the screen. */
    private static void onScreen(View view) {
        // Scrolls the view into place at once (immediate is true). The check then requires the
        // visible rect to be as wide as the view itself, so a button clipped at either side fails.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect shown = new Rect();
        assertTrue(view.getWidth() > 0 && view.getGlobalVisibleRect(shown));
        assertEquals(view.getWidth(), shown.width());
    }

    /** Taps the view on the screen; the tap clicks it. */
    private static void reach(View view) {
        // A global click listener records which views the tap actually clicked. It is removed
        // straight afterwards so later taps are not recorded, and the assertion proves that the
        // tap reached this view rather than one covering it.
        onScreen(view);
        List<View> clicked = new ArrayList<>();
        View.OnClickListener record = clicked::add;
        ShadowView.addGlobalPerformClickListener(record);
        tap(view);
        ShadowView.removeGlobalPerformClickListener(record);
        assertTrue(clicked.contains(view));
    }

    /** Picks the line of the open list dialog that shows this text. */
    private void choose(String text) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each line is built through the adapter's getView, so it can be matched even when the
            // dialog's ListView has laid out no children. Matching is by contained text, the same
            // as in button before filtering.
            View line = list.getAdapter().getView(i, null, list);
            ArrayList<View> found = new ArrayList<>();
            line.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                list.performItemClick(line, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Opens the note menu of a row and picks one of its lines. */
    private void noteMenu(int i, int label) {
        // Tapping the row's check icon opens the note menu, which is a list dialog.
        tap(row(i).findViewById(R.id.checkIcon));
        choose(app().getString(label));
    }

    private void search(String text) {
        ((TextView) main.findViewById(R.id.edit_search)).setText(text);
        // The options button runs the search and disables the search field until the search ends.
        click(main, R.id.button_search_options);
        // With bodies searched while unlocked, encrypted notes are scanned on a worker thread.
        waitFor(() -> main.searchEdit.isEnabled());
    }

    private void assertOpens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private String setting(String column) {
        // Reads the single settings row with _ID 1. The tests compare the returned string with the
        // value they expect.
        return AppCore.appState.queryString("MySettings", column, "_ID", "1");
    }

    private String column(String column, int id) {
        // The tests expect an empty string for a row that no longer exists, and use that to prove
        // deletions.
        return AppCore.appState.queryString("MyNotes", column, "_ID", String.valueOf(id));
    }

    // ---- create, open, navigate ----

    @Test
    public void theFabCreatesTextNotesChecklistsAndFolders() {
        open();
        // Each entry gives the FAB button, the NoteType and the NoteSubType the editor should
        // receive. The folder button gives type -1.
        int[][] items = {{R.id.subfab3_action_note, 8, 201}, {R.id.subfab2_action_list, 8, 202}, {R.id.subfab1_action_folder, -1, 202}};
        Intent editor = null;
        for (int[] item : items) {
            tap(main.findViewById(R.id.fab));
            // Runs a second of main-looper time so that the FAB panel's show and hide animations
            // finish before its visibility is read.
            shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View panel = (View) main.findViewById(item[0]).getParent();
            assertEquals(View.VISIBLE, panel.getVisibility());
            tap(main.findViewById(item[0]));
            shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.INVISIBLE, panel.getVisibility());
            editor = nextStarted();
            assertOpens(ActivityNote.class, editor);
            assertEquals(0, editor.getIntExtra("NoteID", -1));
            assertEquals(item[1], editor.getIntExtra("NoteType", 0));
            assertEquals(item[2], editor.getIntExtra("NoteSubType", 0));
        }
        // The editor saves the new note and hands back; the list shows it.
        AppCore.rowController = new NoteData(main, note("Fresh", 8, 0));
        AppCore.rowController.modified = true;
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, null);
        shows("Fresh");
    }

    @Test
    public void theFreeEditionRefusesAFourthFolder() {
        // With three folders already at the root, the fourth is refused with the free-version
        // toast and no editor starts.
        for (String name : new String[]{"F1", "F2", "F3"}) note(name, -1, 0);
        open();
        tap(main.findViewById(R.id.fab));
        tap(main.findViewById(R.id.subfab1_action_folder));
        assertNull(nextStarted());
        assertEquals(app().getString(R.string.free_version_folder_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingANoteOpensItAndAFolderOpensInPlaceWithItsPath() {
        int a = note("Alpha", 8, 0);
        int folder = note("Folder", -1, 0);
        int sub = note("Sub", -1, folder);
        note("Beta", 8, sub);
        open();
        tapRow(0);
        Intent editor = nextStarted();
        assertOpens(ActivityNote.class, editor);
        assertEquals(a, editor.getIntExtra("NoteID", 0));

        // Row 1 is Folder, which shows Sub; tapping Sub then shows Beta. The path bar's second
        // child names the folder that is open.
        tapRow(1);
        tapRow(0);
        shows("Beta");
        ViewGroup path = main.findViewById(R.id.path_bar);
        assertEquals("  \u00bb  Sub", ((TextView) path.getChildAt(1)).getText().toString());
        // The path bar's first child goes up one level, to Folder, whose only row is Sub.
        path.getChildAt(0).performClick();
        shows("Sub");
        tapRow(0);
        // Back from inside Sub returns to Folder. Home returns to the root, and back at the root
        // finishes the activity.
        back();
        shows("Sub");
        click(main, R.id.button_home);
        shows("Alpha", "Folder");
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pullingTheListDownReloadsIt() throws Exception {
        open();
        // Saved after the screen opened, so only a reload can show it.
        note("Later", 8, 0);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
        long time = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // Ten moves of 60 pixels drag the finger from y 20 to y 620, far enough past the trigger
        // to start a refresh.
        for (int i = 1; i <= 10; i++) swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 100, 20 + i * 60, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, 100, 620, 0));
        assertTrue(swipe.isRefreshing());
        // The spinner's animation ends by calling the app's listener (host graphics do not animate here).
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shows("Later");
        assertFalse(swipe.isRefreshing());
    }

    // ---- find and filter ----

    @Test
    public void searchMatchesTitlesBodiesFilesAndSubfoldersByItsOptions() {
        int a = note("Alpha", 8, 0);
        int folder = note("Folder", -1, 0);
        note("Deep one", 8, folder);
        ContentValues file = new ContentValues();
        file.put("id_note", a);
        file.put("filename", "map.png");
        open();
        // The file row is inserted after open and carries only the note id and the file name, so
        // the third search can match Alpha by its attachment name alone.
        AppCore.appState.openDatabase().insert("MyFiles", null, file);
        search("one");
        shows("Deep one");
        search("body of alpha");
        shows("Alpha");
        search("map.png");
        shows("Alpha");

        // Options: no bodies, no subfolders.
        main.findViewById(R.id.button_search_options).performLongClick();
        idle();
        ListView options = dialog().getListView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        options.performItemClick(options.getChildAt(3), 3, 3);
        press(BUTTON_POSITIVE);
        assertFalse(AppCore.featureFlags.getBoolean("search_in_body"));
        search("one");
        shows();
        search("Alpha");
        shows("Alpha");
        // Back ends the search and returns to the full root list.
        back();
        shows("Alpha", "Folder");
    }

    @Test
    public void encryptedBodiesAreSearchedOnlyWhileUnlocked() {
        NoteData secret = new NoteData(app(), 0);
        secret.title = "Secret";
        secret.noteType = 8;
        // With zoomLevel 1 the saved NoteData column does not contain the body in plain text, as
        // the first assertion checks, yet an unlocked search still finds the note by its body.
        secret.zoomLevel = 1;
        secret.data = secret.buildItemString("Secret", "hidden treasure", null, null);
        secret.saveToDatabase(app());
        open();
        assertFalse(column("NoteData", secret.noteId).contains("treasure"));
        search("treasure");
        shows("Secret");

        // Once locked, the encrypted body can no longer be searched. The hint that appears leads
        // to the password screen.
        main.onClickButtonLock(null);
        search("treasure");
        shows();
        View hint = main.findViewById(R.id.textSearchInfo);
        assertEquals(View.VISIBLE, hint.getVisibility());
        tap(hint);
        assertOpens(ActivityPassword.class, nextStarted());
    }

    @Test
    public void theLabelFilterMatchesWholeLabelsAndShowAllClearsIt() {
        int home = note("Home", 8, 0);
        int work = note("Work", 8, 0);
        note("Plain", 8, 0);
        open();
        ContentValues values = new ContentValues();
        // Work carries the label "homework" and Home carries "home". Filtering by "home" shows
        // only Home, which shows that labels must match whole rather than as substrings.
        values.put("Labels", "homework,x");
        AppCore.appState.openDatabase().update("MyNotes", values, "_ID=" + work, null);
        values.put("Labels", "x,home");
        AppCore.appState.openDatabase().update("MyNotes", values, "_ID=" + home, null);

        drawer(R.id.menu_labels);
        Intent labels = nextStarted();
        assertOpens(ActivityLabels.class, labels);
        Intent chosen = new Intent().putExtra("labels", "home").putExtra("labelsIds", "4");
        shadowOf(main).receiveResult(labels, Activity.RESULT_OK, chosen);
        shows("Home");
        assertEquals(app().getString(R.string.activity_labels) + ": home", ((TextView) main.findViewById(R.id.textPendingFilter)).getText().toString());

        drawer(R.id.menu_labels);
        // The label "none" with id 0 shows only the note that has no labels.
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK, chosen.putExtra("labels", "none").putExtra("labelsIds", "0"));
        shows("Plain");
        drawer(R.id.menu_show_all);
        assertEquals(3, titles().size());
    }

    // ---- order ----

    private void sort(int type, boolean descending, boolean foldersFirst) {
        // Opens the sort dialog, sets the sort type, the descending and folders-first boxes, then
        // confirms.
        click(main, R.id.button_sort);
        ((RadioGroup) dialog().findViewById(R.id.radio_group_sort)).check(type);
        ((CheckBox) dialog().findViewById(R.id.check_sort_desc)).setChecked(descending);
        ((CheckBox) dialog().findViewById(R.id.check_sort_folder_first)).setChecked(foldersFirst);
        press(BUTTON_POSITIVE);
    }

    @Test
    public void sortingIsKeptPerFolderOrInheritedFromItsParent() {
        note("b", 8, 0);
        int folder = note("f", -1, 0);
        note("a", 8, 0);
        int sub = note("sub", -1, folder);
        int y = note("y", 8, sub);
        int x = note("x", 8, sub);
        ContentValues created = new ContentValues();
        created.put("DateCreated", 2000L);
        AppCore.appState.openDatabase().update("MyNotes", created, "_ID=" + x, null);
        open();
        // Titles sorted descending put f before b and a. With folders-first the folder leads,
        // followed by a and b in ascending order.
        sort(2, true, false);
        shows("f", "b", "a");
        // The root's sort type is stored in featureFlags, while a folder's sort type is stored in
        // its own SortType column, as checked below.
        assertEquals(2, AppCore.featureFlags.getInt("SortType"));
        sort(2, false, true);
        shows("f", "a", "b");

        // Both folders inherit the root's title order ...
        tapRow(0);
        tapRow(0);
        shows("x", "y");
        // ... until the parent folder sorts by creation; the subfolder's own order overrides it.
        back();
        sort(4, false, false);
        assertEquals("4", column("SortType", folder));
        // After f is given type 4, the subfolder follows it and shows y before x. Giving sub its
        // own type 2, and then 0, changes only sub's order.
        tapRow(0);
        shows("y", "x");
        sort(2, false, false);
        shows("x", "y");
        sort(0, false, false);
        shows("y", "x");
    }

    @Test
    public void renumberingClosesTheGapsOfTheManualOrder() {
        int a = note("a", 8, 0);
        int folder = note("f", -1, 0);
        note("in f", 8, folder);
        int b = note("b", 8, 0);
        open();
        // Saving gives each note the next SortOrder, counting the note inside f. That leaves b at
        // 4 while only three rows show at the root.
        assertEquals("4", column("SortOrder", b));
        // Renumbering numbers the root rows 1, 2 and 3 in their shown order, so a gets 1 and b
        // gets 3.
        menu(R.id.menu_sort_renumber);
        assertEquals("1", column("SortOrder", a));
        assertEquals("3", column("SortOrder", b));
        shows("a", "f", "b");
    }

    // ---- display ----

    @Test
    public void zoomInOutAndBackIsKeptForTheNextStart() {
        note("a", 8, 0);
        open();
        float size = ((TextView) row(0).findViewById(R.id.topText)).getTextSize();
        menu(R.id.menu_about_toolbar);
        // Two steps up and one down leave a zoom of 1.05, one step above the start. The text
        // grows, and the value survives the next open.
        bar("A+");
        bar("A+");
        bar("A-");
        assertEquals(1.05f, main.zoom, 0.001f);
        assertTrue(((TextView) row(0).findViewById(R.id.topText)).getTextSize() > size);
        open();
        assertEquals(1.05f, main.zoom, 0.001f);
        menu(R.id.menu_about_toolbar);
        // "A" resets the zoom to 1.0, and the title returns to its first text size.
        bar("A");
        assertEquals(1.0f, main.zoom, 0.001f);
        assertEquals(size, ((TextView) row(0).findViewById(R.id.topText)).getTextSize(), 0.01f);
    }

    @Test
    public void theListShowsAsAListOrAGridOfUpToFiveColumns() {
        note("a", 8, 0);
        open();
        MenuItem listType = shadowOf(main).getOptionsMenu().findItem(R.id.menu_listtype_3);
        boolean reachable = false;
        // menu_listtype_3 lives in a submenu, so the check uses the visibility of the parent item
        // that holds it.
        for (int i = 0; i < shadowOf(main).getOptionsMenu().size(); i++) {
            MenuItem item = shadowOf(main).getOptionsMenu().getItem(i);
            if (item.hasSubMenu() && item.getSubMenu().findItem(listType.getItemId()) != null) reachable = item.isVisible();
        }
        assertTrue(reachable);
        // Five columns switch the layout manager to a five-span grid. One column switches back to
        // a non-grid layout and is saved in MySettings.
        menu(R.id.menu_listtype_5);
        assertEquals(5, ((GridLayoutManager) ((MyRecyclerView) main.findViewById(R.id.recyclerView)).getLayoutManager()).getSpanCount());
        assertEquals(5, AppCore.featureFlags.getInt("ListType"));
        menu(R.id.menu_listtype_1);
        assertFalse(((MyRecyclerView) main.findViewById(R.id.recyclerView)).getLayoutManager() instanceof GridLayoutManager);
        assertEquals("1", setting("ListType"));
    }

    @Test
    public void theThemeChangesFromTheOptionsAndTheDrawer() {
        open();
        MenuItem themes = shadowOf(main).getOptionsMenu().findItem(R.id.menu_theme);
        MenuItem third = themes.getSubMenu().getItem(2);
        // The theme's id travels as an intent extra on the submenu item. Picking it stores that
        // id, and the drawer's theme item moves on to the next id.
        int id = third.getIntent().getIntExtra("id", -1);
        main.onOptionsItemSelected(third);
        idle();
        assertEquals(String.valueOf(id), setting("id_theme"));
        drawer(R.id.menu_theme);
        assertEquals(String.valueOf(id + 1), setting("id_theme"));
    }

    private int warnings() {
        // The where clause "1" = "1" matches every row, so this counts all stored messages.
        return AppCore.appState.queryInt("MyMessages", "count(*)", "1", "1");
    }

    @Test
    public void warningsAreShownOneByOneAndRemoved() {
        open();
        AppCore.appState.addPasswordEmptyMessage();
        AppCore.appState.addPasswordNeedChangeMessage();
        // onResume is called directly so that the screen picks up the two messages added after it
        // opened.
        main.onResume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_hint_notes).getVisibility());
        assertEquals(2, warnings());
        menu(R.id.menu_about_toolbar);
        bar("Warnings");
        // Confirming removes the current warning and shows the next one. The negative button
        // closes the dialog without removing it. Once the last warning is removed, the hint bar is
        // hidden.
        press(BUTTON_POSITIVE);
        assertEquals(1, warnings());
        press(BUTTON_NEGATIVE);
        assertNull(dialog());
        assertEquals(1, warnings());
        bar("Warnings");
        press(BUTTON_POSITIVE);
        assertNull(dialog());
        assertEquals(0, warnings());
        assertEquals(View.GONE, main.findViewById(R.id.layout_hint_notes).getVisibility());
    }

    // ---- app ----

    @Test
    public void exitAsksFirstOnlyWhenSubmitToExitIsSet() {
        open();
        // Without SubmitToExit the exit item finishes the activity at once. With the flag set,
        // back first asks, and only the positive answer finishes.
        menu(R.id.menu_exit);
        assertTrue(main.isFinishing());

        open();
        AppCore.featureFlags.setBoolean("SubmitToExit", true);
        back();
        press(BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        back();
        press(BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        open();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        // The drawer's close button finishes the activity as well.
        main.findViewById(R.id.btn_close_drawer).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theDrawerOpensTheOtherScreens() {
        open();
        Object[][] items = {{R.id.menu_tasks, ActivityTasks.class}, {R.id.menu_settings, ActivitySettings.class},
                {R.id.menu_icons, ActivityIcons.class}, {R.id.menu_about, ActivityAbout.class}};
        for (Object[] item : items) {
            drawer((Integer) item[0]);
            assertOpens((Class<?>) item[1], nextStarted());
        }
    }

    // ---- shares ----

    @Test
    public void sharedTextBecomesANewNoteOrChecklistInTheDefaultFolder() {
        open();
        // The folder is created after open, so refreshNotes is called before the row can be
        // tapped. The first default-folder pick sets Inbox; the second reports that it is already
        // the default.
        int folder = note("Inbox", -1, 0);
        main.refreshNotes();
        tapRow(0);
        menu(R.id.menu_default_folder);
        assertEquals(app().getString(R.string.main_message_folder_changed), ShadowToast.getTextOfLatestToast());
        menu(R.id.menu_default_folder);
        assertEquals(app().getString(R.string.folder_currently_default), ShadowToast.getTextOfLatestToast());

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "milk").putExtra(Intent.EXTRA_SUBJECT, "shop");
        open(share.setClass(app(), MainActivity.class));
        // The negative button starts a new note in the default folder. The shared text waits in
        // clipboardCache and the subject in tempText, and the editor takes them as body and title.
        press(BUTTON_NEGATIVE);
        Intent editor = nextStarted();
        assertOpens(ActivityNote.class, editor);
        assertEquals(202, editor.getIntExtra("NoteSubType", 0));
        assertEquals(folder, editor.getIntExtra("id_parent", 0));
        assertEquals("milk", AppCore.clipboardCache);
        assertEquals("shop", AppCore.tempText);
        ActivityNote note = start(ActivityNote.class, editor);
        assertEquals("shop", ((TextView) note.findViewById(R.id.noteNameEdit)).getText().toString());
        assertTrue(AppCore.rowController.getLayoutText(note).contains("milk"));
    }

    @Test
    public void sharedFilesBecomeANewNote() throws Exception {
        open();
        // The first screen is finished before the share opens a second one.
        main.finish();
        ArrayList<Uri> files = new ArrayList<>();
        for (String name : new String[]{"a.txt", "b.txt"}) {
            File file = new File(app().getFilesDir(), name);
            Files.write(file.toPath(), name.getBytes());
            files.add(Uri.fromFile(file));
        }
        open(new Intent(app(), MainActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        press(BUTTON_POSITIVE);
        Intent editor = nextStarted();
        assertEquals(201, editor.getIntExtra("NoteSubType", 0));
        assertEquals(files, AppCore.pendingFiles);
        // The editor takes the files into the new note's first row.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        start(ActivityNote.class, editor);
        // The two shared files are stored away from the main thread, so the test polls until both
        // MyFiles rows exist.
        waitFor(() -> "2".equals(AppCore.appState.queryString("MyFiles", "count(*)", "1", "1")));
    }

    @Test
    public void cancellingAShareBrowsesTheFileManager() {
        open();
        main.finish();
        open(new Intent(app(), MainActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "milk"));
        // The neutral button opens the file manager in its default mode instead of creating a
        // note.
        press(BUTTON_NEUTRAL);
        Intent browse = nextStarted();
        assertOpens(ActivityFileManager.class, browse);
        assertEquals(ActivityFileManager.MODE_DEFAULT, browse.getIntExtra("mode", -1));
    }

    // ---- selection ----

    @Test
    public void selectedNotesMoveUpAndDownAndAllAreSelected() {
        note("a", 8, 0);
        note("b", 8, 0);
        int folder = note("f", -1, 0);
        note("in f", 8, folder);
        note("c", 8, 0);
        open();
        // At the root the rows are a, b, f and c. Selecting c and moving it up puts it above f.
        longPress(3);
        assertEquals("1 " + app().getString(R.string.label_selected), ((TextView) main.findViewById(R.id.text_selected_count)).getText().toString());
        bar("Up");
        click(main, R.id.button_home);
        shows("a", "b", "c", "f");

        click(main, R.id.button_mode);
        // Selecting a and b and moving them down puts c first, so the list reads c, a, b, f.
        tapRow(0);
        tapRow(1);
        bar("Down");
        click(main, R.id.button_home);
        shows("c", "a", "b", "f");

        click(main, R.id.button_mode);
        tapRow(0);
        // All selects all four rows; pressing it again clears the selection.
        bar("All");
        assertEquals(4, main.noteAdapter.getSelectedCount());
        bar("All");
        assertEquals(0, main.noteAdapter.getSelectedCount());
    }

    @Test
    public void selectedNotesAtTheEdgeKeepTheirOrder() {
        note("a", 8, 0);
        note("b", 8, 0);
        note("c", 8, 0);
        open();
        click(main, R.id.button_mode);
        // Rows already at the top do not move up, and rows already at the bottom do not move down,
        // so the order stays a, b, c.
        tapRow(0);
        tapRow(1);
        bar("Up");
        click(main, R.id.button_home);
        shows("a", "b", "c");

        click(main, R.id.button_mode);
        tapRow(1);
        tapRow(2);
        bar("Down");
        click(main, R.id.button_home);
        shows("a", "b", "c");
    }

    @Test
    public void aSearchHitOutsideFoldersShowsNoFolderPathAfterAMove() {
        note("one a", 8, 0);
        note("one b", 8, note("f", -1, 0));
        open();
        search("one");
        // After the move, "one a" sits at the root, so its folder-path tag is hidden. The row is
        // found by title because the move may have changed its position.
        longPress(0);
        bar("Down");
        List<String> shown = titles();
        View top = row(shown.indexOf("one a"));
        assertEquals(View.GONE, top.findViewById(R.id.tagText).getVisibility());
    }

    @Test
    public void selectedNotesOrOneNoteMoveToAFolderPickedInTheTree() {
        int folder = note("f", -1, 0);
        int sub = note("g", -1, folder);
        int a = note("a", 8, 0);
        int b = note("b", 8, 0);
        open();
        longPress(0);
        // With f and a selected, f is the only root folder and is itself being moved, so the tree
        // is empty.
        tapRow(1);
        bar("Move");
        // The folder being moved is no target for itself.
        assertEquals(0, dialog().getListView().getAdapter().getCount());
        press(BUTTON_NEGATIVE);
        // Tapping f again deselects it. In the tree, "..." goes back up from g to f, which becomes
        // the target.
        tapRow(0);
        bar("Move");
        choose("f");
        choose("g");
        choose("...");
        press(BUTTON_POSITIVE);
        shows("f", "b");
        assertEquals(String.valueOf(folder), column("id_parent", a));

        // A single note moved from its menu into the empty folder g becomes first there, with
        // SortOrder 1.
        noteMenu(1, R.string.editor_move_folder);
        choose("f");
        choose("g");
        press(BUTTON_POSITIVE);
        assertEquals(String.valueOf(sub), column("id_parent", b));
        assertEquals("1", column("SortOrder", b));
    }

    @Test
    public void selectedNotesGetTheChosenLabels() {
        int a = note("a", 8, 0);
        int b = note("b", 8, 0);
        note("c", 8, 0);
        open();
        longPress(0);
        tapRow(1);
        bar("Labels");
        Intent labels = nextStarted();
        assertOpens(ActivityLabels.class, labels);
        shadowOf(main).receiveResult(labels, Activity.RESULT_OK, new Intent().putExtra("labels", "home,work"));
        assertEquals("home,work", column("Labels", a));
        assertEquals("home,work", column("Labels", b));
        idle();
        // After the labels change the in-memory list is updated as well, so the second item's
        // subtitle shows the new labels.
        assertEquals("home,work", ((NoteListAdapter2.NoteItem) main.noteList.get(1)).subtitle);
    }

    @Test
    public void aFolderWhoseIconRecordIsGoneStillShows() {
        int folder = note("f", -1, 0);
        // The folder points to an icon id that has no record, yet it is still listed.
        AppCore.appState.openDatabase().execSQL("update MyNotes set id_icon=999 where _ID=" + folder);
        open();
        shows("f");
    }

    @Test
    public void deleteGoesToTheTrashOrAtOnceAndTheTrashEmpties() {
        int a = note("a", 8, 0);
        int b = note("b", 8, 0);
        int folder = note("f", -1, 0);
        int inside = note("in f", 8, folder);
        int deepest = note("deepest", 8, note("third", -1, note("second", -1, folder)));
        open();
        AppCore.featureFlags.setBoolean("UseTrash", true);
        longPress(0);
        bar("Delete");
        press(BUTTON_POSITIVE);
        // With UseTrash, a deleted note is moved under parent -1, the trash, rather than being
        // removed.
        assertEquals("-1", column("id_parent", a));
        noteMenu(0, R.string.editor_delete);
        // The neutral button deletes b at once, even though the trash is on.
        press(BUTTON_NEUTRAL);
        assertEquals("", column("_ID", b));
        shows("f");

        drawer(R.id.menu_trash);
        shows("a");
        // A note two folders deep under a folder already in the trash. Emptying the trash must
        // remove it along with a.
        int lost = note("lost", 8, note("inner", -1, note("old", -1, -1)));
        menu(R.id.menu_empty_trash);
        press(BUTTON_POSITIVE);
        shows();
        assertEquals("", column("_ID", a));
        assertEquals("", column("_ID", lost));
        back();
        // Outside the trash view, the empty-trash item is hidden.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.menu_empty_trash).isVisible());

        // Without the trash a folder goes at once, with what it holds.
        AppCore.featureFlags.setBoolean("UseTrash", false);
        noteMenu(0, R.string.editor_delete);
        assertEquals(app().getString(R.string.delete_confirmation_info), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Deleting the folder removes the note inside it and the note three folders down.
        press(BUTTON_POSITIVE);
        assertEquals("", column("_ID", inside));
        assertEquals("", column("_ID", deepest));
    }

    @Test
    public void safeDeleteBlocksDeletingWhileLocked() {
        int a = note("a", 8, 0);
        open();
        AppCore.featureFlags.setBoolean("SafeDelete", true);
        // While locked with SafeDelete on, both deleting and emptying the trash only show a toast,
        // and the note stays.
        main.onClickButtonLock(null);
        longPress(0);
        bar("Delete");
        assertNull(dialog());
        assertEquals(app().getString(R.string.delete_feature_blocked), ShadowToast.getTextOfLatestToast());
        drawer(R.id.menu_trash);
        menu(R.id.menu_empty_trash);
        assertNull(dialog());
        assertEquals(String.valueOf(a), column("_ID", a));
    }

    // ---- the note's menu ----

    @Test
    public void theNoteMenuEditsOpensTheParentWhileSearchingAndPinsAShortcut() {
        int folder = note("f", -1, 0);
        int deep = note("deep", 8, folder);
        open();
        noteMenu(0, R.string.editor_edit);
        Intent editor = nextStarted();
        assertOpens(ActivityNote.class, editor);
        // Editing a folder opens the editor with type -1 and the folder's id.
        assertEquals(-1, editor.getIntExtra("NoteType", 0));
        assertEquals(folder, editor.getIntExtra("NoteID", 0));

        search("deep");
        // Opening the parent of a search hit ends the search, clears the field and shows the
        // folder that holds the hit.
        noteMenu(0, R.string.view_preview_parent_folder);
        assertEquals(folder, main.parentId);
        shows("deep");
        assertEquals("", ((TextView) main.findViewById(R.id.edit_search)).getText().toString());

        noteMenu(0, R.string.editor_add_shortcut);
        Intent shortcut = app().getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        assertOpens(ActivityNote.class, shortcut);
        assertEquals(deep, shortcut.getIntExtra("NoteID", 0));
    }

    @Test
    public void duplicateCopiesTheNoteWithItsFiles() {
        open();
        ContentValues file = new ContentValues();
        file.put("filename", "p.png");
        file.put("filetype", "image/png");
        long fileId = AppCore.appState.openDatabase().insert("MyFiles", null, file);
        ContentValues part = new ContentValues();
        part.put("id_file", fileId);
        part.put("partdata", new byte[]{1, 2, 3});
        AppCore.appState.openDatabase().insert("MyFilesParts", null, part);
        NoteData data = new NoteData(app(), 0);
        data.title = "P";
        data.noteType = 8;
        String field = data.delimSubItemField;
        // Puts the saved file's id in the item string in place of the 0 file reference. The
        // MyFiles row is linked to the note only after the note has been saved and has an id.
        data.data = data.buildItemString("P", "x", Uri.parse("content://a/b"), null).replace(field + "0" + field, field + fileId + field);
        data.saveToDatabase(app());
        file.clear();
        file.put("id_note", data.noteId);
        AppCore.appState.openDatabase().update("MyFiles", file, "ID=" + fileId, null);
        main.refreshNotes();

        noteMenu(0, R.string.note_duplication);
        // The copy is expected to take the next note id. Its file is a new MyFiles row with a
        // higher id, and the copy's item string and part bytes refer to that new row.
        int copy = AppCore.appState.queryInt("MyFiles", "ID", "id_note", String.valueOf(data.noteId + 1));
        assertTrue(copy > fileId);
        assertTrue(column("NoteData", data.noteId + 1).contains(field + copy + field));
        assertEquals(3, AppCore.appState.queryInt("MyFilesParts", "length(partdata)", "id_file", String.valueOf(copy)));
        assertTrue(column("NoteName", data.noteId + 1).startsWith("P (" + app().getString(R.string.duplication) + ")"));
        assertEquals(2, titles().size());
    }

    @Test
    public void sendSharesTheNoteText() {
        note("Shop", 8, 0);
        open();
        noteMenu(0, R.string.btn_send);
        // The negative button shares the note as text, wrapped in a chooser.
        press(BUTTON_NEGATIVE);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("body of Shop"));
    }

    @Test
    public void theBackgroundColourIsStoredAndShown() {
        int a = note("a", 8, 0);
        open();
        noteMenu(0, R.string.background_color);
        ViewGroup swatches = (ViewGroup) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // The eighth swatch is stored as the string #fff44336, and the list item holds the same
        // colour as an int.
        swatches.getChildAt(7).performClick();
        idle();
        assertEquals("#fff44336", column("BackColor", a));
        assertEquals(0xFFF44336, ((NoteListAdapter2.NoteItem) main.noteList.get(0)).backgroundColor);
    }

    @Test
    public void exportWritesTheNoteIntoThePickedFolder() throws Exception {
        note("Trip", 8, 0);
        DocumentsStandIn.install();
        DocumentsStandIn.storage("picked").mkdirs();
        open();
        noteMenu(0, R.string.editor_export_one);
        press(BUTTON_POSITIVE);
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Returns a tree URI for the picked folder. Export then runs with a progress dialog, and
        // the test waits until its message reads complete.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, "primary:picked")));
        TextView progress = dialog().findViewById(R.id.progressMessage);
        String done = app().getString(R.string.main_msg_export_complete);
        waitFor(() -> done.equals(progress.getText().toString()));
        // The note's text file is written at picked/Trip/Trip.
        File text = DocumentsStandIn.storage("picked/Trip/Trip");
        assertTrue(new String(Files.readAllBytes(text.toPath()), "UTF-8").contains("body of Trip"));
    }

    @Test
    public void theCurrentFolderOpensForEditingOnlyInsideAFolder() {
        int folder = note("f", -1, 0);
        open();
        // At the root there is no current folder, so the item is hidden. Inside f it opens f in
        // the editor as a folder.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.menu_move_folder).isVisible());
        tapRow(0);
        menu(R.id.menu_move_folder);
        Intent editor = nextStarted();
        assertEquals(folder, editor.getIntExtra("NoteID", 0));
        assertEquals(-1, editor.getIntExtra("NoteType", 0));
    }

    // ---- a phone held upright ----

    /** The top bars, the selection bar and the Display bar lie on the screen and take taps. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void onAPhoneHeldUprightTheBarsFitAndTakeTaps() {
        note("a", 8, 0);
        note("b", 8, 0);
        open();
        EditText search = main.findViewById(R.id.edit_search);
        onScreen(search);
        tap(search);
        assertTrue(search.hasFocus());
        // The menu button must take a real tap on a phone-sized screen, not just a direct click.
        reach(main.findViewById(R.id.button_menu));

        menu(R.id.menu_about_toolbar);
        View bottom = main.findViewById(R.id.toolbar_bottom);
        for (String label : new String[]{"A-", "A", "A+", "Warnings"}) reach(button(bottom, label));
        // Back on the Display bar hides the bottom toolbar.
        reach(main.findViewById(R.id.button_back));
        assertEquals(View.GONE, bottom.getVisibility());

        tapRow(0);
        ActivityNote editor = start(ActivityNote.class, nextStarted());
        // Adding a row in the editor shows its find field and the toolbar with the four row
        // buttons, all of which must be reachable.
        tap(editor.findViewById(R.id.buttonAddnote));
        reach(editor.findViewById(R.id.editFind));
        View top = editor.findViewById(R.id.parent_toolbar);
        for (String label : new String[]{"Item", "Text", "Field", "Box"}) reach(button(top, label));

        // Back on the main screen, selection mode shows the four selection buttons in the same
        // bottom toolbar.
        reach(main.findViewById(R.id.button_mode));
        tapRow(0);
        for (String label : new String[]{"Move", "Labels", "Export", "Delete"}) reach(button(bottom, label));
    }
}
