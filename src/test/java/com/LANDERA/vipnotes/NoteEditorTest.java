/*
 * Drives the note editor screen under Robolectric: each test stores or creates a note, opens the
 * editor, acts on its buttons, menus and dialogs as a user would, then checks both the views and
 * the note's row in the MyNotes table. Helpers build note bodies in the stored text form, insert
 * them straight into the database, open the editor with the intent extras it reads, and find views
 * by walking the view tree. Saving finishes on a thread of the editor's own, so every check of
 * stored data after a save first calls waitSave. The field ctl keeps the controller of the last
 * activity opened with open, so a later pause reaches that same activity.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The note editor (ActivityNote), its body, block and row menus. */
public class NoteEditorTest extends AppTest {
    /**
     * Markers of the stored note body. Tests build bodies with them and search or split the
     * NoteData column by them, so they must equal what the editor writes.
     */
    static final String F = "<vn.fld>", P = "<vn.fldpart>", S = "<vn.sub>", I = "<vn.itm>";

    /**
     * A text row is the code "1", a field marker, the text, a part marker, an empty field and the
     * row end S; text("Milk") gives "1<vn.fld>Milk<vn.fldpart><vn.fld><vn.sub>".
     */
    static String text(String t) { return "1" + F + t + P + F + S; }
    /**
     * A check box row uses the code "11" and puts the checked state as "true" or "false" before
     * the text, so box(false, "Jam") holds the piece "11<vn.fld>false<vn.fld>Jam<vn.fldpart>" that
     * a later test looks for.
     */
    static String box(boolean on, String t) { return "11" + F + on + F + t + P + F + S; }
    /**
     * A block is "0", its title and its rows between item markers, with the rows joined directly
     * and a closing "true" field; several blocks are joined with "<vn.ln>" where a test needs more
     * than one.
     */
    static String group(String title, String... items) { return "0" + I + title + P + I + String.join("", items) + I + "true" + I; }

    /** Stores a note as the app does and returns its id; the app is started first. */
    int store(String name, String body) {
        // The database comes from AppCore.appState, which exists only after the main screen has
        // run; starting it only while it is null lets a test store several notes without
        // restarting that screen.
        if (AppCore.appState == null) start(MainActivity.class);
        ContentValues v = new ContentValues();
        // The name is stored with P after it, and tests read it back with split(P)[0], so anything
        // the editor writes after the marker is ignored.
        v.put("NoteName", name + P);
        v.put("NoteData", body);
        // Type 8 matches the NoteType extra that open passes. Parent "0" is the value the trash
        // test later sees change to "-1".
        v.put("NoteType", "8");
        v.put("NoteEnc", "0");
        v.put("id_parent", "0");
        v.put("ver_tag", "1");
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails; the cast to int
        // is enough for the small ids of a test database.
        return (int) AppCore.appState.openDatabase().insert("MyNotes", null, v);
    }

    /**
     * Opens an existing note with the same type 8 that store writes, subtype 0 and parent 0.
     * setup() takes the activity through create, start and resume, and the controller is kept in
     * ctl so a test can pause the activity later.
     */
    ActivityNote open(int id) {
        Intent i = new Intent(app(), ActivityNote.class);
        i.putExtra("NoteID", id);
        i.putExtra("NoteType", 8);
        i.putExtra("NoteSubType", 0);
        i.putExtra("id_parent", 0);
        ctl = org.robolectric.Robolectric.buildActivity(ActivityNote.class, i).setup();
        idle();
        return ctl.get();
    }

    org.robolectric.android.controller.ActivityController<ActivityNote> ctl;

    /**
     * Reads one column of one note as a string. It returns null when no row has that id, which the
     * delete test uses to show a row is gone.
     */
    static String col(int id, String column) {
        Cursor c = AppCore.appState.openDatabase().rawQuery("select " + column + " from MyNotes where _ID=" + id, null);
        // moveToNext is false on an empty result, which gives the null.
        String s = c.moveToNext() ? c.getString(0) : null;
        c.close();
        return s;
    }

    /** Robolectric keeps the activity's focus apart from the window's; align them as a device does. */
    static View focus(Activity a) {
        // findFocus on the decor view returns the focused view of the window, or null. Returning
        // it lets a test type into the row the editor has just focused, as after buttonAddRowText
        // in a new note.
        View v = a.getWindow().getDecorView().findFocus();
        shadowOf(a).setCurrentFocus(v);
        return v;
    }

    static EditText type(Activity a, View edit, String s) {
        // The field is focused and the focus synced before the text changes, so the editor treats
        // it as the field being edited; then the cursor goes to the end, so an insert appends
        // after the typed text, as in "Due " followed by a date.
        edit.requestFocus();
        focus(a);
        ((EditText) edit).setText(s);
        ((EditText) edit).setSelection(s.length());
        return (EditText) edit;
    }

    /** Waits for the editor's save thread and runs what it posts back. */
    static void waitSave(ActivityNote a) throws InterruptedException {
        // At most 200 rounds of 20 ms, about 4 seconds. The first 10 rounds (200 ms) always run,
        // so the save thread has time to set busy before the loop tests it; after that the loop
        // ends as soon as busy is false.
        for (int k = 0; k < 200 && (k < 10 || a.busy); k++) {
            Thread.sleep(20);
            idle();
        }
        // One more idle runs what the save thread posted after the last check.
        idle();
    }

    /** Picks an item of the open menu dialog (MenuAdapter) by its key. */
    static void pick(String key) {
        // The open dialog must show a list whose items are MenuAdapter.MenuItem2; the first item
        // whose key equals the given key is clicked, and the test fails naming the key if none
        // matches.
        ListView list = dialog().getListView();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (((MenuAdapter.MenuItem2) list.getAdapter().getItem(p)).key.equals(key)) {
                // The click passes the adapter's own view for that position with position and id
                // both p, as the dialog's item listener gets them on a device.
                list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
                idle();
                return;
            }
        }
        fail("no menu item " + key);
    }

    /**
     * Rows of a block: the child of tableNote at index group holds them in its resultItems table,
     * one child per row.
     */
    static TableLayout items(Activity a, int group) {
        TableLayout note = a.findViewById(R.id.tableNote);
        return note.getChildAt(group).findViewById(R.id.resultItems);
    }

    /**
     * Returns the last cell of a row. A check row holds its box first and its text last, so this
     * is the text in both row kinds; after menu_addcell it is the added cell, which is why typing
     * "1 l" there puts "1 l" beside "Milk" in the clipboard test.
     */
    static View cell(Activity a, int group, int row) {
        ViewGroup cells = items(a, group).getChildAt(row).findViewById(R.id.tdEdits);
        return cells.getChildAt(cells.getChildCount() - 1);
    }

    static EditText dialogEdit() {
        // The first EditText in the dialog's view tree, found depth first.
        return find(dialog().getWindow().getDecorView(), EditText.class);
    }

    /**
     * Depth-first search in view order: the view itself if it is of the class (subclasses count,
     * since isInstance is used), else the first match among its children, or null when none
     * matches.
     */
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                T t = find(((ViewGroup) v).getChildAt(k), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the button with this label, as the user taps it. */
    static void tap(Activity a, String label) {
        tap(a.getWindow().getDecorView(), label);
    }

    static void tap(View root, String label) {
        // getTouchables lists the clickable views; Buttons are TextViews, and contentEquals
        // compares the label with styled text as plain characters. Only the first exact match is
        // clicked, and the test fails if there is none.
        for (View v : root.getTouchables()) {
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
                v.performClick();
                idle();
                return;
            }
        }
        fail("no button " + label);
    }

    /** Picks an item of the open popup menu by its id. */
    static void popup(int itemId) {
        // The latest popup window the application shadow saw is searched for its ListView, and the
        // item whose menu id equals itemId is clicked the same way pick clicks a dialog item.
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(p)).getItemId() == itemId) {
                list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
                idle();
                return;
            }
        }
        fail("no popup item " + itemId);
    }

    /**
     * Text of a row's last cell, which for a check row is its text and not its box.
     */
    static String rowText(ViewGroup row) {
        ViewGroup cells = row.findViewById(R.id.tdEdits);
        return ((TextView) cells.getChildAt(cells.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void newNoteOpensInEditModeAndTheFabSavesIt() throws Exception {
        // The main screen runs first so AppCore state and the database exist before the editor
        // starts.
        start(MainActivity.class);
        Intent i = new Intent(app(), ActivityNote.class);
        // Id 0 asks for a new note; the new note's id is read from AppCore.rowController after
        // saving.
        i.putExtra("NoteID", 0);
        i.putExtra("NoteType", 8);
        ActivityNote a = start(ActivityNote.class, i);
        assertTrue(AppCore.rowController.editMode);
        click(a, R.id.buttonAddRowText);
        // Adding a text row focuses its field, so focus(a) returns the field to type into.
        type(a, focus(a), "Milk");
        a.onClickButtonAddRowCheckBox(null);
        type(a, focus(a), "Eggs");
        type(a, a.findViewById(R.id.noteNameEdit), "Shop");
        // In edit mode this button saves the note and leaves edit mode.
        click(a, R.id.buttonAddnote);
        waitSave(a);
        int id = AppCore.rowController.noteId;
        assertEquals("Shop", col(id, "NoteName").split(P)[0]);
        // The regex replaces each part marker and any characters after it up to the next '<' with
        // the bare marker, and adjacent marker pairs then collapse into one; only the shape of the
        // body is compared, with an empty block title and the new check row unchecked.
        assertEquals(group("", text("Milk"), box(false, "Eggs")), col(id, "NoteData").replaceAll(P + "[^<]*", P).replace(P + P, P));
        assertFalse(AppCore.rowController.editMode);
        // After saving, the row is shown with MyText in place of an edit field.
        assertEquals(MyText.class, ((ViewGroup) items(a, 0).getChildAt(0).findViewById(R.id.tdEdits)).getChildAt(0).getClass());
    }

    ActivityNote openFirstFromList() {
        MainActivity m = start(MainActivity.class);
        RecyclerView list = m.findViewById(R.id.recyclerView);
        // A RecyclerView creates its item views only when it is laid out, so it is measured and
        // laid out by hand; without this getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        // The tap on the first note starts the editor, and the intent it started is used to build
        // that editor.
        return start(ActivityNote.class, nextStarted());
    }

    @Test
    public void aNoteTappedInTheListOpensInViewMode() {
        store("Shop", group("Food", text("Milk")));
        ActivityNote a = openFirstFromList();
        // A note opened from the list starts in view mode, with name, block title and row text
        // filled in.
        assertFalse(AppCore.rowController.editMode);
        assertEquals("Shop", ((TextView) a.findViewById(R.id.noteNameEdit)).getText().toString());
        assertEquals("Food", ((TextView) a.findViewById(R.id.titleItem)).getText().toString());
        assertEquals("Milk", ((TextView) a.findViewById(R.id.textText)).getText().toString());
    }

    @Test
    public void theSaveButtonAndAPauseWithAutoSaveStoreTheEdits() throws Exception {
        int id = store("Shop", group("Food", text("Milk")));
        // This flag shows the extra save button at the top, buttonsaveTop.
        AppCore.featureFlags.setBoolean("buttonsave_top", true);
        ActivityNote a = open(id);
        // In view mode this button enters edit mode; the next click saves.
        click(a, R.id.buttonAddnote);
        assertTrue(AppCore.rowController.editMode);
        type(a, cell(a, 0, 0), "Cream");
        click(a, R.id.buttonsaveTop);
        waitSave(a);
        assertTrue(col(id, "NoteData").contains("Cream"));

        // With AutoSave on, pausing the activity saves the edits without any button.
        AppCore.featureFlags.setBoolean("AutoSave", true);
        click(a, R.id.buttonAddnote);
        type(a, cell(a, 0, 0), "Butter");
        ctl.pause();
        waitSave(a);
        assertTrue(col(id, "NoteData").contains("Butter"));
    }

    @Test
    public void backAsksWhetherToSaveTheChanges() throws Exception {
        int id = store("Shop", group("Food", text("Milk")));
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        type(a, cell(a, 0, 0), "Cream");
        // Back with an unsaved change asks first; the negative answer drops the change, leaves
        // edit mode and keeps "Milk" both on screen and in the database.
        a.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AppCore.rowController.editMode);
        assertEquals("Milk", rowText((ViewGroup) items(a, 0).getChildAt(0)));
        assertFalse(col(id, "NoteData").contains("Cream"));

        click(a, R.id.buttonAddnote);
        type(a, cell(a, 0, 0), "Cream");
        // The home item asks the same question; the positive answer saves, then finishes with
        // RESULT_OK.
        shadowOf(a).clickMenuItem(android.R.id.home);
        press(DialogInterface.BUTTON_POSITIVE);
        waitSave(a);
        assertTrue(col(id, "NoteData").contains("Cream"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void anUnnamedNoteIsNamedAfterItsFirstText() throws Exception {
        // With autonotename on, saving a note with an empty name names it after its first text.
        AppCore.featureFlags.setBoolean("autonotename", true);
        int id = store("", group("", text("Buy bread and some milk for the weekend, and fresh eggs")));
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        // The first click enters edit mode and the second saves without any change typed.
        click(a, R.id.buttonAddnote);
        waitSave(a);
        // The expected name is the first 50 characters of the text, ending at "fresh", followed by
        // three dots; both the stored name and the name field show it.
        assertEquals("Buy bread and some milk for the weekend, and fresh...", col(id, "NoteName").split(P)[0]);
        assertEquals("Buy bread and some milk for the weekend, and fresh...", ((TextView) a.findViewById(R.id.noteNameEdit)).getText().toString());
    }

    @Test
    public void theCreationDateCanBeChanged() throws Exception {
        int id = store("Shop", group("Food", text("Milk")));
        ActivityNote a = open(id);
        TextView created = a.findViewById(R.id.valueCreated);
        assertTrue(created.isShown());
        // A tap on the creation date opens a dialog with an edit field for the new date.
        created.performClick();
        dialogEdit().setText("01.02.2020");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("01.02.2020 00:00", created.getText().toString());
        // GregorianCalendar months count from zero, so (2020, 1, 1) is 1 February 2020 at local
        // midnight, the value "01.02.2020" is expected to store in milliseconds.
        assertEquals(new java.util.GregorianCalendar(2020, 1, 1).getTimeInMillis(), Long.parseLong(col(id, "DateCreated")));

        created.performClick();
        // Text that is not a date leaves the shown date unchanged and shows a toast.
        dialogEdit().setText("tomorrow");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("01.02.2020 00:00", created.getText().toString());
        assertNotNull(toast());
    }

    @Test
    public void aNewBlockGetsANamedTextRowAndTheRowButtonsAddRows() throws Exception {
        int id = store("Shop", group("Food", text("Milk")));
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        // "Block" adds a second block whose one text row shows the block name hint.
        tap(a, "Block");
        TableLayout note = a.findViewById(R.id.tableNote);
        assertEquals(2, note.getChildCount());
        EditText first = (EditText) cell(a, 1, 0);
        assertEquals(a.getString(R.string.hint_block_name), first.getHint().toString());
        type(a, first, "Bread");
        // "Check" adds a check box row below the focused row.
        tap(a, "Check");
        assertEquals(2, items(a, 1).getChildCount());
        assertTrue(((ViewGroup) items(a, 1).getChildAt(1).findViewById(R.id.tdEdits)).getChildAt(0) instanceof CheckBox);
        type(a, cell(a, 1, 1), "Jam");
        click(a, R.id.buttonAddRowText);
        assertEquals(3, items(a, 1).getChildCount());
        // The files row button opens a menu dialog whose title is checked against a string
        // resource by id.
        click(a, R.id.buttonAddRowFiles);
        assertEquals(a.getString(2131887421), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // This item starts a picker, and the picked file comes back through receiveResult.
        pick("import_picture_other");
        java.io.File file = new java.io.File(app().getCacheDir(), "list.txt");
        java.nio.file.Files.write(file.toPath(), "Sugar".getBytes());
        // ShadowStatFs is given block counts for the root path before the file is handed back.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        shadowOf(a).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // The row is added once the import has given the attachment slot a nonzero file id.
        waitFor(() -> AttachmentsTest.fileId(AttachmentsTest.slot(a)) != 0);
        assertEquals(4, items(a, 1).getChildCount());
        click(a, R.id.buttonAddnote);
        waitSave(a);
        // The saved body holds the named text row "1", the unchecked check row "11" and a files
        // row starting "10" then "1".
        assertTrue(col(id, "NoteData").contains("1" + F + "Bread" + P));
        assertTrue(col(id, "NoteData").contains("11" + F + "false" + F + "Jam" + P));
        assertTrue(col(id, "NoteData").contains("10" + F + "1" + F));
    }

    @Test
    public void newBlocksStartWithAnEmptyNameAndTheNoteReopensFromTheList() throws Exception {
        start(MainActivity.class);
        // This new note comes with subtype 201, and the name field and the "Block" button are used
        // straight away.
        Intent i = new Intent(app(), ActivityNote.class).putExtra("NoteID", 0).putExtra("NoteType", 8).putExtra("NoteSubType", 201);
        ActivityNote a = start(ActivityNote.class, i);
        type(a, a.findViewById(R.id.noteNameEdit), "Shop");
        tap(a, "Block");
        EditText name = (EditText) cell(a, 1, 0);
        assertEquals("", name.getText().toString());
        type(a, name, "Bread");
        // A second new block also starts with an empty name, so the name typed into the first does
        // not carry over.
        tap(a, "Block");
        assertEquals("", ((EditText) cell(a, 2, 0)).getText().toString());
        click(a, R.id.buttonAddnote);
        waitSave(a);
        a.finish();
        // Reopened from the list, the note still has the first block and both added blocks, one of
        // them still unnamed.
        ActivityNote b = openFirstFromList();
        assertEquals(3, ((TableLayout) b.findViewById(R.id.tableNote)).getChildCount());
        assertEquals("Bread", ((TextView) cell(b, 1, 0)).getText().toString());
        assertEquals("", ((TextView) cell(b, 2, 0)).getText().toString());
    }

    @Test
    public void anImageSharedIntoANewNoteIsSavedInItsFilesRow() throws Exception {
        openList(new Intent(app(), MainActivity.class)).finish();
        java.io.File png = new java.io.File(app().getFilesDir(), "shot.png");
        java.nio.file.Files.write(png.toPath(), AttachmentsTest.image(40, 30, android.graphics.Bitmap.CompressFormat.PNG));
        // The authority must match a FileProvider declared by the app; getUriForFile throws
        // IllegalArgumentException for an unknown authority or a file outside its paths.
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(app(), "com.LANDERA.vipnotesfree.provider", png);
        // The main screen is sent an image through ACTION_SEND; after the dialog is confirmed, the
        // next started intent opens the editor with the image.
        openList(new Intent(app(), MainActivity.class).setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri));
        press(DialogInterface.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        ActivityNote a = start(ActivityNote.class, nextStarted());
        waitFor(() -> AttachmentsTest.fileId(AttachmentsTest.slot(a)) != 0);
        click(a, R.id.buttonAddnote);
        waitSave(a);
        // The saved body of the new note holds a files row, code "10" then "1".
        assertTrue(col(AppCore.rowController.noteId, "NoteData").contains("10" + F + "1" + F));
    }

    @Test
    public void freeFormBlocksGoIntoTheNoteLayout() {
        int id = store("Shop", group("Food", text("Milk")));
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        ViewGroup layout = a.findViewById(R.id.linNoteLayout);
        // "Text" then "Field" adds two free-form views to linNoteLayout, not to tableNote.
        tap(a, "Text");
        tap(a, "Field");
        assertEquals(2, layout.getChildCount());
        tap(a, "Box");
        // "Box" asks for its text in a dialog, and the check box shows it as its label.
        dialogEdit().setText("Call mum");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Call mum", ((CheckBox) layout.getChildAt(2)).getText().toString());
        tap(a, "Item");
        // Each "Item" opens a popup; the spoiler and the grid bring the layout to five children.
        popup(R.id.menSpoiler);
        tap(a, "Item");
        popup(R.id.menGrid);
        assertEquals(5, layout.getChildCount());
        a.findViewById(R.id.buttonAddPanel).performClick();
        popup(R.id.menHorizontalPanel);
        // The new panel goes into the selected block, the grid added last.
        ViewGroup strip = (ViewGroup) ((ViewGroup) layout.getChildAt(4)).getChildAt(0);
        MyPanel panel = (MyPanel) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
        assertEquals(MyPanel.HORIZONTAL, panel.getOrientation());
    }

    @Test
    public void aFreeFormBlockDroppedBelowItselfInItsPanelStaysThere() {
        int id = store("Shop", group("Food", text("Milk")));
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        ViewGroup layout = a.findViewById(R.id.linNoteLayout);
        tap(a, "Item");
        popup(R.id.menVerticalPanel);
        // The vertical panel, added first, is child 0 and becomes the selected block for the next
        // additions.
        ViewGroup panel = (ViewGroup) layout.getChildAt(0);
        tap(a, "Text");
        tap(a, "Field");
        View decor = a.getWindow().getDecorView();
        // The decor is laid out so the field gets a real position; the drop's y is taken from it.
        decor.measure(0, 0);
        decor.layout(0, 0, 800, 2000);
        View field = panel.getChildAt(1);
        // A long click starts the drag of the field.
        field.performLongClick();
        // The system delivers the drop onto the panel, just below the field's top.
        android.view.DragEvent ev = org.robolectric.util.ReflectionHelpers.callStaticMethod(android.view.DragEvent.class, "obtain");
        org.robolectric.util.ReflectionHelpers.setField(ev, "mAction", android.view.DragEvent.ACTION_DROP);
        org.robolectric.util.ReflectionHelpers.setField(ev, "mY", field.getY() + 1);
        org.robolectric.util.ReflectionHelpers.setField(ev, "mLocalState", field);
        org.robolectric.util.ReflectionHelpers.setField(ev, "mClipData", android.content.ClipData.newPlainText("vipnotes", "MovingElements"));
        // The event goes straight to the editor's drag listener with the panel as target.
        AppCore.rowController.layoutEditor.dragListener.onDrag(panel, ev);
        idle();
        // Dropped just below its own top, the field keeps its place at index 1 and the panel keeps
        // two children.
        assertEquals(2, panel.getChildCount());
        assertSame(field, panel.getChildAt(1));
    }

    @Test
    public void aNewNoteKeepsTheMoveCheckedToBottomDefault() throws Exception {
        start(MainActivity.class);
        // With this flag on, a new note stores "true" in its own MoveCheckedToBottom column when
        // saved.
        AppCore.featureFlags.setBoolean("MoveCheckedToBottom", true);
        Intent i = new Intent(app(), ActivityNote.class);
        i.putExtra("NoteID", 0);
        i.putExtra("NoteType", 8);
        ActivityNote a = start(ActivityNote.class, i);
        click(a, R.id.buttonAddRowText);
        type(a, focus(a), "Milk");
        click(a, R.id.buttonAddnote);
        waitSave(a);
        assertEquals("true", col(AppCore.rowController.noteId, "MoveCheckedToBottom"));
    }

    @Test
    public void checkingAnItemInViewModeMovesItDownAndSavesTheNote() throws Exception {
        int id = store("Shop", group("Food", box(false, "Milk"), box(false, "Eggs"), box(false, "Jam")));
        // The SQL sets the option for every stored note, here just the one.
        AppCore.appState.openDatabase().execSQL("update MyNotes set MoveCheckedToBottom='true'");
        ActivityNote a = open(id);
        ((CheckBox) ((ViewGroup) items(a, 0).getChildAt(0).findViewById(R.id.tdEdits)).getChildAt(0)).performClick();
        waitSave(a);
        assertEquals("Milk", rowText((ViewGroup) items(a, 0).getChildAt(2)));
        assertEquals(group("Food", box(false, "Eggs"), box(false, "Jam"), box(true, "Milk")), col(id, "NoteData").replaceAll(P + "[^<]*", P));
        ((CheckBox) ((ViewGroup) items(a, 0).getChildAt(2).findViewById(R.id.tdEdits)).getChildAt(0)).performClick();
        waitSave(a);
        assertEquals(group("Food", box(false, "Eggs"), box(false, "Jam"), box(false, "Milk")), col(id, "NoteData").replaceAll(P + "[^<]*", P));
    }


    /**
     * Opens a block's more menu and picks the item with this key.
     */
    static void blockMenu(Activity a, int group, String key) {
        ((TableLayout) a.findViewById(R.id.tableNote)).getChildAt(group).findViewById(R.id.btnItemMore).performClick();
        idle();
        pick(key);
    }

    /**
     * Opens a row's more menu and picks the item with this key.
     */
    static void rowMenu(Activity a, int group, int row, String key) {
        items(a, group).getChildAt(row).findViewById(R.id.btnMore).performClick();
        idle();
        pick(key);
    }

    /**
     * Block titles in screen order, each followed by ";", so blocks A, A, B give "A;A;B;".
     */
    static String titles(Activity a) {
        TableLayout note = a.findViewById(R.id.tableNote);
        String s = "";
        for (int k = 0; k < note.getChildCount(); k++) s += ((TextView) note.getChildAt(k).findViewById(R.id.titleItem)).getText() + ";";
        return s;
    }

    @Test
    public void theBlockMenuClonesMovesCopiesAndDeletesBlocks() throws Exception {
        // Two blocks joined with "<vn.ln>": A with one row and B with a checked row and a text
        // row.
        int id = store("Shop", group("A", text("Milk")) + "<vn.ln>" + group("B", box(true, "Eggs"), text("Jam")));
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        // Cloning block 0 puts its copy right after it: "A;A;B;".
        blockMenu(a, 0, "menu_cloneblock");
        assertEquals("A;A;B;", titles(a));
        // Block 2 (B) goes to the top: "B;A;A;"; each following step is checked in the same way.
        blockMenu(a, 2, "menu_movetop");
        assertEquals("B;A;A;", titles(a));
        blockMenu(a, 0, "menu_movedown");
        assertEquals("A;B;A;", titles(a));
        blockMenu(a, 1, "menu_movebottom");
        assertEquals("A;A;B;", titles(a));
        blockMenu(a, 2, "menu_moveup");
        assertEquals("A;B;A;", titles(a));
        blockMenu(a, 0, "menu_deleteblock");
        assertEquals("B;A;", titles(a));
        // menu_copytoclipboard puts the block's rows on the system clipboard as text.
        blockMenu(a, 0, "menu_copytoclipboard");
        String clip = clip();
        assertTrue(clip, clip.contains("Eggs") && clip.contains("Jam"));
        // menu_copyblock keeps the block for the paste section action, which adds a second B at
        // the top.
        blockMenu(a, 0, "menu_copyblock");
        shadowOf(a).clickMenuItem(R.id.action_paste_section);
        assertEquals("B;B;A;", titles(a));
        // Item "0" opens a second list; its key "11", the code box() writes for check rows, adds a
        // row, taking the two rows of B to three.
        blockMenu(a, 0, "0");
        pick("11");
        assertEquals(3, items(a, 0).getChildCount());
        // With key "3" the clear item leaves one row; with key "2" it empties that row's text.
        blockMenu(a, 1, "menu_clearallcells");
        pick("3");
        assertEquals(1, items(a, 1).getChildCount());
        blockMenu(a, 1, "menu_clearallcells");
        pick("2");
        assertEquals("", rowText((ViewGroup) items(a, 1).getChildAt(0)));
        click(a, R.id.buttonAddnote);
        waitSave(a);
        // Three blocks joined with "<vn.ln>" split into three pieces.
        assertEquals(3, col(id, "NoteData").split("<vn.ln>").length);
    }

    @Test
    public void theRowMenuAddsCellsClonesCopiesMovesAndDeletesRows() throws Exception {
        int id = store("Shop", group("A", text("Milk"), box(false, "Eggs"), text("Jam")));
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        // Adding a cell gives row 0 a second cell, which cell() returns from now on.
        rowMenu(a, 0, 0, "menu_addcell");
        assertEquals(2, ((ViewGroup) items(a, 0).getChildAt(0).findViewById(R.id.tdEdits)).getChildCount());
        type(a, cell(a, 0, 0), "1 l");
        // Cloning row 1 brings the block from three rows to four.
        rowMenu(a, 0, 1, "menu_clonerow");
        assertEquals(4, items(a, 0).getChildCount());
        // Row 3, which holds Jam, goes to the top.
        rowMenu(a, 0, 3, "menu_movetop");
        assertEquals("Jam", rowText((ViewGroup) items(a, 0).getChildAt(0)));
        rowMenu(a, 0, 0, "menu_copy");
        // A copied row can be pasted from the row menu and from the block menu, each adding one
        // row: five, then six.
        rowMenu(a, 0, 2, "menu_paste");
        assertEquals(5, items(a, 0).getChildCount());
        blockMenu(a, 0, "menu_paste");
        assertEquals(6, items(a, 0).getChildCount());
        rowMenu(a, 0, 0, "menu_deleterow");
        rowMenu(a, 0, 0, "menu_deleterow");
        // After two deletions the first row is the Milk row with the added cell, as the clipboard
        // text shows.
        rowMenu(a, 0, 0, "menu_copytoclipboard");
        String clip = clip();
        assertTrue(clip, clip.contains("Milk") && clip.contains("1 l"));
        // Deleting a cell acts on the focused cell, so that cell is focused and the focus synced
        // first.
        cell(a, 0, 0).requestFocus();
        focus(a);
        rowMenu(a, 0, 0, "menu_delete_cell");
        assertEquals(1, ((ViewGroup) items(a, 0).getChildAt(0).findViewById(R.id.tdEdits)).getChildCount());
        click(a, R.id.buttonAddnote);
        waitSave(a);
        // Each row ends with S, so the number of rows is the split length less one: six rows less
        // two deleted is four.
        assertEquals(4, col(id, "NoteData").split(S).length - 1);
    }

    /**
     * Number of spans of this class over the whole text.
     */
    static int spans(EditText e, Class<?> cls) {
        return e.getText().getSpans(0, e.length(), cls).length;
    }

    @Test
    public void theFormatBarStylesTheSelectionAndTheStylesAreSaved() throws Exception {
        int id = store("Shop", group("A", text("Milk and honey")));
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        EditText e = type(a, cell(a, 0, 0), "Milk and honey");
        e.setSelection(0, 4);
        int[] buttons = {R.id.buttonBold, R.id.buttonItalic, R.id.buttonUnderline, R.id.buttonStrike, R.id.buttonHighText, R.id.buttonSuper};
        // Six buttons act on "Milk": bold and italic each add a StyleSpan, and the high text
        // button adds a RelativeSizeSpan.
        for (int b : buttons) click(a, b);
        assertEquals(2, spans(e, android.text.style.StyleSpan.class));
        assertEquals(1, spans(e, android.text.style.UnderlineSpan.class));
        assertEquals(1, spans(e, android.text.style.StrikethroughSpan.class));
        assertEquals(1, spans(e, android.text.style.RelativeSizeSpan.class));
        assertEquals(1, spans(e, android.text.style.SuperscriptSpan.class));
        // "honey" (9 to 14) gets a second size span and a subscript span.
        e.setSelection(9, 14);
        click(a, R.id.buttonLowText);
        click(a, R.id.buttonSub);
        assertEquals(2, spans(e, android.text.style.RelativeSizeSpan.class));
        assertEquals(1, spans(e, android.text.style.SubscriptSpan.class));
        // Each of Color and Fill opens a dialog with a grid of swatches; a child of the grid is
        // tapped to choose one.
        tap(a, "Color");
        ((ViewGroup) find(dialog().getWindow().getDecorView(), android.widget.GridLayout.class)).getChildAt(1).performClick();
        tap(a, "Fill");
        ((ViewGroup) find(dialog().getWindow().getDecorView(), android.widget.GridLayout.class)).getChildAt(2).performClick();
        assertEquals(1, spans(e, android.text.style.ForegroundColorSpan.class));
        assertEquals(1, spans(e, android.text.style.BackgroundColorSpan.class));
        // Offsets 5 to 8 select "and"; the link dialog puts a URLSpan on exactly those characters.
        e.setSelection(5, 8);
        tap(a, "Link");
        ((EditText) dialog().findViewById(R.id.textfield_link_url)).setText("example.org");
        press(DialogInterface.BUTTON_POSITIVE);
        android.text.style.URLSpan[] links = e.getText().getSpans(0, e.length(), android.text.style.URLSpan.class);
        assertEquals("and", e.getText().subSequence(e.getText().getSpanStart(links[0]), e.getText().getSpanEnd(links[0])).toString());
        assertTrue(links[0].getURL().endsWith("example.org"));
        click(a, R.id.buttonAddnote);
        waitSave(a);
        String saved = col(id, "NoteData");
        // Leaving edit mode saves and entering it again rebuilds the field from the stored data,
        // so the spans there show that styles and the link were stored.
        click(a, R.id.buttonAddnote);
        e = (EditText) cell(a, 0, 0);
        assertTrue(saved, spans(e, android.text.style.StyleSpan.class) == 2 && spans(e, android.text.style.URLSpan.class) == 1);
        e.requestFocus();
        focus(a);
        e.setSelection(0, e.length());
        tap(a, "Clear");
        // The style spans used here all implement ParcelableSpan, so none may remain after Clear.
        assertEquals(0, spans(e, android.text.ParcelableSpan.class));
    }

    @Test
    public void aLargerSizeInsideASizedRangeLeavesTheRestOfItsSize() throws Exception {
        int id = store("Shop", group("A", text("Milk and honey")));
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        EditText e = type(a, cell(a, 0, 0), "Milk and honey");
        // The high text button applies first to all 14 characters and then again to "and" inside
        // them.
        e.setSelection(0, 14);
        click(a, R.id.buttonHighText);
        e.setSelection(5, 8);
        click(a, R.id.buttonHighText);
        // Offsets 12 to 13 are in "honey", outside the second range, and keep the factor 1.1 of
        // the first.
        android.text.style.RelativeSizeSpan[] right = e.getText().getSpans(12, 13, android.text.style.RelativeSizeSpan.class);
        assertEquals(1.1f, right[0].getSizeChange(), 0.001f);
    }

    @Test
    public void aPastedBlockShowsItsWebAddressAsALink() throws Exception {
        int id = store("Shop", group("A", text("Milk")));
        ContentValues v = new ContentValues();
        v.put("AutoLinkWeb", "true");
        // AutoLinkWeb is set on the note's row before it opens, so its editor picks it up.
        AppCore.appState.openDatabase().update("MyNotes", v, "_ID=" + id, null);
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        AppCore.copyToClipboard(a, "see example.com");
        // Pasting clipboard text in edit mode adds a new block, index 1, whose web address becomes
        // a URLSpan.
        shadowOf(a).clickMenuItem(R.id.action_paste);
        assertEquals(1, spans((EditText) cell(a, 1, 0), android.text.style.URLSpan.class));
    }

    @Test
    public void undoAndRedoStepThroughTheTyping() {
        int id = store("Shop", group("A", text("Milk")));
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        EditText e = type(a, cell(a, 0, 0), "Milk");
        // The appended text is one step for undo: Undo returns "Milk" and Redo brings " and honey"
        // back.
        e.getText().append(" and honey");
        tap(a, "Undo");
        assertEquals("Milk", e.getText().toString());
        tap(a, "Redo");
        assertEquals("Milk and honey", e.getText().toString());
    }

    @Test
    public void theInsertMenuPutsADateATimeOrAPasswordAtTheCursor() {
        int id = store("Shop", group("A", text("Milk")));
        ActivityNote a = open(id);
        click(a, R.id.buttonAddnote);
        EditText e = type(a, cell(a, 0, 0), "Due ");
        tap(a, "Insert");
        popup(R.id.action_insert_date);
        // The expected date uses the pattern dd.MM.yyyy of today, placed after "Due ".
        String today = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
        assertEquals("Due " + today, e.getText().toString());
        e.setText("");
        tap(a, "Insert");
        popup(R.id.action_insert_datetime);
        // Date and time follow two digits, a dot, two digits, a dot, four digits, a space and
        // HH:mm.
        assertTrue(e.getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        e.setText("");
        tap(a, "Insert");
        popup(R.id.action_insert_password);
        View form = dialog().getWindow().getDecorView();
        // The password dialog shows an 8 character result, and OK inserts it into the emptied
        // field.
        assertEquals(8, ((TextView) form.findViewById(R.id.butresult)).length());
        form.findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals(8, e.length());
    }

    @Test
    public void findNextHighlightsEachMatchInTurn() {
        int id = store("Shop", group("A", text("Milk"), text("Honey milk")));
        ActivityNote a = open(id);
        a.findViewById(R.id.editFind).performClick();
        ((EditText) a.findViewById(R.id.editFind)).setText("MILK");
        shadowOf(a).clickMenuItem(R.id.action_find_next);
        TextView first = (TextView) cell(a, 0, 0), second = (TextView) cell(a, 0, 1);
        assertEquals(1, ((android.text.Spanned) first.getText()).getSpans(0, 4, android.text.style.BackgroundColorSpan.class).length);
        shadowOf(a).clickMenuItem(R.id.action_find_next);
        // The second find next removes the highlight from the first cell and moves it to the next
        // match.
        assertEquals(0, ((android.text.Spanned) first.getText()).getSpans(0, 4, android.text.style.BackgroundColorSpan.class).length);
        android.text.Spanned hit = (android.text.Spanned) second.getText();
        // In "Honey milk" the match starts at offset 6, after "Honey" and a space.
        assertEquals(6, hit.getSpanStart(hit.getSpans(0, hit.length(), android.text.style.BackgroundColorSpan.class)[0]));
    }

    @Test
    public void theFormatBarTheStyleToolbarAndZoomToggle() {
        int id = store("Shop", group("A", text("Milk")));
        ActivityNote a = open(id);
        // buttonMode hides the format bar, and a second click shows it again.
        click(a, R.id.buttonMode);
        assertEquals(View.GONE, a.findViewById(R.id.panelFormatBar).getVisibility());
        click(a, R.id.buttonMode);
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelFormatBar).getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_style);
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_bottom).getVisibility());
        TextView milk = (TextView) cell(a, 0, 0);
        float size = milk.getTextSize();
        // A+ enlarges the text, A restores the starting size within 0.01 and A- shrinks it.
        tap(a.findViewById(R.id.toolbar_bottom), "A+");
        assertTrue(milk.getTextSize() > size);
        tap(a.findViewById(R.id.toolbar_bottom), "A");
        assertEquals(size, milk.getTextSize(), 0.01);
        tap(a.findViewById(R.id.toolbar_bottom), "A-");
        assertTrue(milk.getTextSize() < size);
        // With the style toolbar open, back closes only the toolbar and the editor stays open.
        a.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(View.GONE, a.findViewById(R.id.toolbar_bottom).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void labelsAndTheIconComeBackFromTheirScreensAndAreStored() {
        int id = store("Shop", group("A", text("Milk")));
        ActivityNote a = open(id);
        shadowOf(a).clickMenuItem(R.id.action_labels);
        Intent labels = nextStarted();
        assertEquals(ActivityLabels.class.getName(), labels.getComponent().getClassName());
        // The labels screen returns them comma separated; the column keeps that form and the
        // screen shows one label per line.
        shadowOf(a).receiveResult(labels, Activity.RESULT_OK, new Intent().putExtra("labels", "Home,Work"));
        idle();
        assertEquals("Home,Work", col(id, "Labels"));
        assertEquals("Home\nWork", ((TextView) a.findViewById(R.id.valueLabels)).getText().toString());
        a.findViewById(R.id.noteImage).performClick();
        Intent icons = nextStarted();
        assertEquals(ActivityIcons.class.getName(), icons.getComponent().getClassName());
        shadowOf(a).receiveResult(icons, Activity.RESULT_OK, new Intent().putExtra("id_icon", 5));
        idle();
        // The icon id comes back as an int extra and is stored as the text "5".
        assertEquals("5", col(id, "id_icon"));
    }

    @Test
    public void aReminderIsAddedOnItsScreenAndOpensFromTheNote() {
        int id = store("Shop", group("A", text("Milk")));
        ActivityNote a = open(id);
        shadowOf(a).clickMenuItem(R.id.action_reminder);
        Intent add = nextStarted();
        assertEquals(com.LANDERA.vipnotes.tasks.ActivityReminder.class.getName(), add.getComponent().getClassName());
        // The reminder screen gets the note id and the note's name.
        assertEquals(id, add.getIntExtra("id_note", 0));
        assertEquals("Shop", add.getStringExtra("reminderName"));
        // The row stands for what the reminder screen saves; it starts an hour ahead, 3600000 ms,
        // and repeats daily.
        ContentValues r = new ContentValues();
        r.put("id_note", id);
        r.put("Enabled", "true");
        r.put("RepeatType", "day");
        r.put("RepeatDetails", "");
        r.put("RepeatStep", 1);
        r.put("StartTime", String.valueOf(System.currentTimeMillis() + 3600000));
        r.put("ReminderType", 0);
        r.put("ReminderName", "Shop");
        long rid = AppCore.appState.openDatabase().insert("MyReminders", null, r);
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, new Intent());
        idle();
        ViewGroup list = a.findViewById(R.id.slideView);
        // After the result returns, the note lists its one reminder, and a tap opens it by its id.
        assertTrue(list.isShown());
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        Intent opened = nextStarted();
        assertEquals(rid, opened.getIntExtra("id_reminder", 0));
    }

    @Test
    public void sectionsAreHiddenAndShownAndTheChoiceIsStored() throws Exception {
        int id = store("Shop", group("A", text("Milk")));
        ActivityNote a = open(id);
        shadowOf(a).clickMenuItem(R.id.action_togglepanel);
        View header = ((ViewGroup) ((TableLayout) a.findViewById(R.id.tableNote)).getChildAt(0).findViewById(R.id.tdGroup)).getChildAt(0);
        // The switch is marked pressed only around the click, as during a real tap.
        a.findViewById(R.id.switch_exturl).setPressed(true);
        a.findViewById(R.id.switch_exturl).performClick();
        a.findViewById(R.id.switch_exturl).setPressed(false);
        idle();
        // Hiding sections is stored at once and hides the block header.
        assertEquals("true", col(id, "HideSections"));
        assertEquals(View.GONE, header.getVisibility());
        click(a, R.id.buttonAddnote);
        click(a, R.id.buttonHideSection);
        // In edit mode buttonHideSection shows the header again, but the column stays "true" until
        // the note is saved with "false".
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("true", col(id, "HideSections"));
        click(a, R.id.buttonAddnote);
        waitSave(a);
        assertEquals("false", col(id, "HideSections"));
    }

    @Test
    public void theNoteSettingsPanelStoresTheNotesOptions() {
        int id = store("Shop", group("A", box(true, "Milk"), box(false, "Eggs")));
        ActivityNote a = open(id);
        shadowOf(a).clickMenuItem(R.id.action_togglepanel);
        idle();
        assertTrue(a.findViewById(R.id.panelNote).isShown());
        a.findViewById(R.id.checkAddToTop).performClick();
        assertEquals("true", col(id, "AddToTop"));
        a.findViewById(R.id.checkSort).performClick();
        // Turning on the sort option stores it and moves the checked Milk below Eggs.
        assertEquals("true", col(id, "MoveCheckedToBottom"));
        assertEquals("Milk", rowText((ViewGroup) items(a, 0).getChildAt(1)));
        a.findViewById(R.id.checkBorders).performClick();
        assertTrue(AppCore.rowController.showBorders);
        android.widget.Spinner themes = a.findViewById(R.id.spinnerIcons);
        // Robolectric's spinner reports a selection without its view; a device passes the shown one.
        android.widget.AdapterView.OnItemSelectedListener listener = themes.getOnItemSelectedListener();
        // The listener is removed during setSelection and called by hand after layout, so it gets
        // the view that is shown.
        themes.setOnItemSelectedListener(null);
        themes.setSelection(1);
        View decor = a.getWindow().getDecorView();
        decor.measure(0, 0);
        decor.layout(0, 0, 800, 2000);
        listener.onItemSelected(themes, themes.getSelectedView(), 1, 1);
        idle();
        // The stored theme is the id of the item picked at position 1.
        assertEquals(((IconSpinnerAdapter.SpinnerItem) themes.getItemAtPosition(1)).id, col(id, "id_theme"));
        tap(a, "Close");
        assertFalse(a.findViewById(R.id.panelNote).isShown());
    }

    /** The latest toast; AppState posts its messages from a thread of their own. */
    static String toast() throws InterruptedException {
        // Polls up to 100 times every 20 ms, about 2 seconds, and returns null if no toast came.
        for (int k = 0; k < 100 && ShadowToast.getTextOfLatestToast() == null; k++) {
            Thread.sleep(20);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    static String clip() {
        // Text of the first item of the primary clip; it fails if the clipboard holds nothing.
        return ((android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Registers a made-up app in the package manager for this action and type, so a share with
     * them has a handler to go to.
     */
    static void anAppHandles(String action, String type) {
        Intent i = new Intent(action).setType(type);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "org.example.mail";
        info.activityInfo.name = "Send";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(i, info);
    }

    @Test
    public void theNoteIsSharedAsTextOrAsTextWithFiles() {
        int id = store("Shop", group("A", text("Milk")));
        anAppHandles(Intent.ACTION_SEND, "text/plain");
        anAppHandles(Intent.ACTION_SEND_MULTIPLE, "*/*");
        ActivityNote a = open(id);
        shadowOf(a).clickMenuItem(R.id.action_sendto);
        // The negative answer shares text only with ACTION_SEND; the chooser carries it in
        // EXTRA_INTENT with the name as subject.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Shop", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Milk"));
        shadowOf(a).clickMenuItem(R.id.action_sendto);
        // The positive answer shares with ACTION_SEND_MULTIPLE, still with the note's text.
        press(DialogInterface.BUTTON_POSITIVE);
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Milk"));
        // An unsaved change keeps the note from being shared.
        click(a, R.id.buttonAddnote);
        type(a, cell(a, 0, 0), "Cream");
        shadowOf(a).clickMenuItem(R.id.action_sendto);
        assertNull(nextStarted());
    }

    @Test
    public void theNoteIsPinnedAsAShortcut() {
        int id = store("Shop", group("A", text("Milk")));
        ActivityNote a = open(id);
        shadowOf(a).clickMenuItem(R.id.action_shortcut);
        java.util.List<android.content.pm.ShortcutInfo> pinned =
                app().getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Shop", pinned.get(0).getShortLabel().toString());
        assertEquals(id, pinned.get(0).getIntent().getIntExtra("NoteID", 0));
    }

    @Test
    public void theNoteIsCopiedAndTheClipboardIsPastedAsANewBlock() throws Exception {
        int id = store("Shop", group("A", text("Milk"), box(true, "Eggs")));
        ActivityNote a = open(id);
        // Copying the note puts its rows on the clipboard; pasting in edit mode adds the clipboard
        // text as a new block.
        shadowOf(a).clickMenuItem(R.id.action_copy_section);
        assertTrue(clip(), clip().contains("Milk") && clip().contains("Eggs"));
        click(a, R.id.buttonAddnote);
        AppCore.copyToClipboard(a, "Bread");
        shadowOf(a).clickMenuItem(R.id.action_paste);
        assertEquals(2, ((TableLayout) a.findViewById(R.id.tableNote)).getChildCount());
        assertEquals("Bread", rowText((ViewGroup) items(a, 1).getChildAt(0)));
        click(a, R.id.buttonAddnote);
        waitSave(a);
        assertTrue(col(id, "NoteData").contains("Bread"));
    }

    @Test
    public void aPickedTextFileBecomesANewRow() throws Exception {
        int id = store("Shop", group("A", text("Milk")));
        java.io.File file = new java.io.File(app().getCacheDir(), "list.txt");
        java.nio.file.Files.write(file.toPath(), "Sugar".getBytes());
        ActivityNote a = open(id);
        // The pick item starts ACTION_GET_CONTENT; a returned text file becomes a new row with its
        // text and switches to edit mode.
        shadowOf(a).clickMenuItem(R.id.action_pick);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        idle();
        assertTrue(AppCore.rowController.editMode);
        assertEquals("Sugar", rowText((ViewGroup) items(a, 0).getChildAt(1)));
        click(a, R.id.buttonAddnote);
        waitSave(a);
        assertTrue(col(id, "NoteData").contains("Sugar"));
    }

    @Test
    public void theRawNoteDataIsShown() throws Exception {
        int id = store("Shop", group("A", text("Milk")));
        ActivityNote a = open(id);
        shadowOf(a).clickMenuItem(R.id.action_exporttext);
        // The toast shows the stored name with its marker, the values 8 and 0 on lines of their
        // own and the raw body.
        assertEquals("Shop" + P + "\n8\n0\n" + group("A", text("Milk")) + "\n", toast());
    }

    @Test
    public void deleteMovesTheNoteToTheTrashOrDeletesItAtOnce() {
        int id = store("Shop", group("A", text("Milk")));
        // With UseTrash on, deleting moves the note to the trash by setting id_parent to "-1",
        // then finishes with RESULT_OK.
        AppCore.featureFlags.setBoolean("UseTrash", true);
        ActivityNote a = open(id);
        shadowOf(a).clickMenuItem(R.id.action_deletenote);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("-1", col(id, "id_parent"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        int other = store("Jam", group("A", text("Plum")));
        a = open(other);
        shadowOf(a).clickMenuItem(R.id.action_deletenote);
        // The neutral answer leads to a second question whose positive answer deletes the row at
        // once.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(col(other, "_ID"));

        // Deleting the note that is already in the trash removes its row.
        a = open(id);
        shadowOf(a).clickMenuItem(R.id.action_deletenote);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(col(id, "_ID"));
    }

    @Test
    public void closeLeavesTheNote() {
        int id = store("Shop", group("A", text("Milk")));
        ActivityNote a = open(id);
        shadowOf(a).clickMenuItem(R.id.action_close);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theFreeEditionStoresNoFourthSection() throws Exception {
        start(MainActivity.class);
        // Three sections, type -1, are stored first; a fourth is refused on save with the limit
        // toast and the count stays 3.
        for (int k = 0; k < 3; k++) {
            AppCore.appState.openDatabase().execSQL("insert into MyNotes (NoteName, NoteData, NoteType, id_parent) values ('S" + k + "', '', -1, 0)");
        }
        Intent i = new Intent(app(), ActivityNote.class);
        i.putExtra("NoteID", 0);
        i.putExtra("NoteType", -1);
        ActivityNote a = start(ActivityNote.class, i);
        type(a, a.findViewById(R.id.noteNameEdit), "Work");
        click(a, R.id.buttonAddnote);
        waitSave(a);
        assertEquals(a.getString(R.string.limit_sections), toast());
        assertEquals("3", AppCore.appState.queryString("MyNotes", "count(*)", "NoteType", "-1"));
    }
}
