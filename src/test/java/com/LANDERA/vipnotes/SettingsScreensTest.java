/*
 * Drives the settings, about, labels and icons screens under Robolectric, opening them the way a
 * user reaches them from the note list. Each test then checks the result in the app's SQLite
 * tables, preferences, toasts and dialogs, and in the intents each screen starts. main() goes
 * through the splash screen to the list, and drawer() fires a navigation item and returns the
 * intent the list started. settings() chains the two, and most screens are opened this way. A
 * result reaches its caller only through returnTo(), so checks on the list come after that call.
 * The helpers find views by tag or text, read one value or a joined column from the database, and
 * run loopers until worker threads finish.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, about, labels and icons, each reached from the note list as the user reaches it. */
public class SettingsScreensTest extends AppTest {

    /**
     * The list screen of the current process. main() sets it and drawer() reads it, so drawer()
     * needs main() to have run first.
     */
    MainActivity main;

    MainActivity main() {
        // Starts from the package's launcher intent, as tapping the app icon does; the splash
        // screen then forwards to the list.
        start(ActivitySplash.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        // If the splash shows a dialog, its positive button is pressed so the launch goes on; with
        // no dialog this step is skipped.
        if (dialog() != null) press(DialogInterface.BUTTON_POSITIVE);
        // The list is built from the intent the splash started and is kept in main for later
        // drawer() calls.
        return main = start(MainActivity.class, nextStarted());
    }

    Intent drawer(int id) {
        // Calls the selection handler directly with the item from the navigation menu, skipping
        // any opening or closing of the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        idle();
        // Returns what the list started: the target screen, or the password screen while the notes
        // are locked, as withSafeSettingsTheSettingsAskThePasswordFirst shows.
        return nextStarted();
    }

    ActivitySettings settings() {
        // The list is started only while main is still null, so several settings() calls in one
        // test reuse the same list.
        if (main == null) main();
        return start(ActivitySettings.class, drawer(R.id.menu_settings));
    }

    /** The widget of a setting, found by the setting its tag carries. */
    static View row(Activity a, String key) {
        // Searches only under the settings container. A view matches only if its tag is a
        // SettingsManager.Setting with exactly this key; otherwise the result is null.
        return find(a.findViewById(R.id.containerSettings), v -> v.getTag() instanceof SettingsManager.Setting && key.equals(((SettingsManager.Setting) v.getTag()).key));
    }

    /**
     * A single-view test, declared as an interface so lambdas can be passed to find().
     */
    interface Match { boolean is(View v); }

    /**
     * Depth-first, with the parent checked before its children in child order. The root itself can
     * match, the first match wins, and null comes back when nothing below matches.
     */
    static View find(View v, Match m) {
        if (m.is(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), m);
            if (f != null) return f;
        }
        return null;
    }

    static void click(Activity a, String label) {
        // Any TextView subclass counts, so buttons and checkboxes are found by their text too. The
        // text must match exactly; with no match, performClick is called on null and throws a
        // NullPointerException.
        find(a.getWindow().getDecorView(), v -> v instanceof TextView && label.equals(((TextView) v).getText().toString())).performClick();
        idle();
    }

    static void pick(int item) {
        // Clicks a row of the list in the latest dialog; item is a zero-based position.
        shadowOf(dialog().getListView()).performItemClick(item);
        idle();
    }

    static String text(View root) {
        // Gives null for any view that is not a TextView, null itself included.
        return root instanceof TextView ? ((TextView) root).getText().toString() : null;
    }

    static String message() {
        // Reads the standard android.R.id.message view of the latest dialog, or returns null when
        // that dialog has no such TextView.
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    /** Toasts of AppState come through a thread of their own. */
    static void assertToast(String expected) throws InterruptedException {
        // Polls through await(), which runs the main looper between checks, so a toast posted from
        // a worker thread gets shown.
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void back(BaseActivity a) {
        // Goes through the dispatcher, so every back callback the activity registered runs as on a
        // real back press.
        a.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    static void apply(ActivitySettings s) {
        // The apply button sits in the top toolbar, not in the settings container, so it is looked
        // up there.
        s.topToolbar.findViewById(R.id.btnApplySettings).performClick();
        idle();
    }

    static void returnTo(Activity caller, Activity done, Intent started) {
        // Passes the finished activity's result code and data to the caller as the system would.
        // The caller's request is matched against the intents it started for a result.
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    static String db(String sql) {
        // Queries the app's own database through AppState; the try block closes the cursor.
        try (Cursor c = AppCore.appState.openDatabase().rawQuery(sql, null)) {
            // Returns the first column of the first row as text, or null when there is no row.
            // SQLite's || joins let one call check several columns at once.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** One column of a table in row order, joined by ';'. */
    static String list(String expr, String table) {
        // Ordering by rowid in the subquery gives insertion order, and an empty table yields null.
        // Example: notes a and b, both with HideSections false, give "false;false". expr and table
        // are pasted into the SQL as they are.
        return db("select group_concat(x, ';') from (select " + expr + " as x from " + table + " order by rowid)");
    }

    static void sql(String sql) {
        // Writes straight into the database the app has open, so test data is set up without going
        // through any screen.
        AppCore.appState.openDatabase().execSQL(sql);
    }

    /** Waits for the app's own worker threads, running what they post to the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 10 ms, about three seconds. The main looper runs after each sleep
        // so that results posted back by workers are delivered.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more, so a timeout fails here rather than in a later, less telling
        // assertion.
        assertTrue(done.getAsBoolean());
    }

    /** Runs the service the app started as the system does: create, start, then its worker. */
    static void runStartedService() {
        // Takes the next service start the app queued, so it must be called only after a screen
        // asked for the service.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // onStartCommand gets flags 0 and start id 1.
        Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
        // Idles every looper except the main one, which runs work posted to background handler
        // threads; the main looper then runs what they posted back.
        for (android.os.Looper l : ShadowLooper.getAllLoopers())
            if (l != android.os.Looper.getMainLooper()) shadowOf(l).idle();
        idle();
    }

    static GridView grid(Activity a) {
        GridView g = a.findViewById(R.id.grid);
        // Without a measure and layout pass the GridView has no child views. The fixed 1000 by
        // 3000 size makes room for the cells the tests tap.
        g.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, 1000, 3000);
        return g;
    }

    static void tap(GridView g, int pos) {
        // Needs grid() first, so that getChildAt(pos) exists. The grid starts at its first item,
        // so child index and adapter position agree.
        g.performItemClick(g.getChildAt(pos), pos, g.getAdapter().getItemId(pos));
        idle();
    }

    // ----- ActivitySettings

    @Test
    public void everySettingIsShownInItsSectionAndApplySavesWhatTheUserChanged() throws Exception {
        // Each setting without reloadOnChange must have a tagged widget inside its own section's
        // panel, and each setting with it must have none.
        ActivitySettings s = settings();
        for (SettingsManager.Setting st : AppCore.featureFlags.settings) {
            View w = row(s, st.key);
            assertEquals(st.key, !st.reloadOnChange, w != null);
            if (w == null) continue;
            View p = w;
            while (p != null && p != st.section.panel) p = (View) p.getParent();
            assertNotNull(st.key + " outside its section", p);
        }
        ((CheckBox) row(s, "ShowCount")).performClick();
        ((EditText) row(s, "NoteNameRows")).setText("4");
        SeekBar bar = (SeekBar) row(s, "pic_compress_value");
        // One left-key step lowers the bar by one step of 5, from 75 to 70.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        ((Spinner) row(s, "DateInList")).setSelection(2);
        ((Spinner) row(s, "id_theme")).setSelection(2);
        idle();
        // Child 2 of the bar's parent is its value label.
        assertEquals("70 %", text(((ViewGroup) bar.getParent()).getChildAt(2)));
        // Edits change only the widgets; until Apply the table still holds the old values.
        assertEquals("true|2|75|1|1", db("select ShowCount||'|'||NoteNameRows||'|'||pic_compress_value||'|'||DateInList||'|'||id_theme from MySettings"));

        apply(s);
        // After Apply, the checkbox has flipped ShowCount, the text gave 4 and the bar gave 70.
        // Spinner position 2 is saved as 2 for DateInList but as 3 for id_theme, so the position
        // and the saved value differ for the theme.
        assertEquals("false|4|70|2|3", db("select ShowCount||'|'||NoteNameRows||'|'||pic_compress_value||'|'||DateInList||'|'||id_theme from MySettings"));
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Apply leaves a pending action, which the list consumes once the settings result reaches
        // it.
        assertTrue(AppCore.hasPendingAction);
        returnTo(main, s, new Intent(main, ActivitySettings.class));
        assertFalse(AppCore.hasPendingAction);

        // A new process reads the saved values back, and the list screen takes the saved theme.
        endProcess();
        // After endProcess() the values below can only come from what was saved in the table.
        MainActivity again = main();
        assertFalse(AppCore.featureFlags.getBoolean("ShowCount"));
        assertEquals(4, AppCore.featureFlags.getInt("NoteNameRows"));
        assertEquals(0xFF00796B, ThemeManager.resolveAttrData(again, R.attr.colorPrimary));
    }

    /**
     * Traced bounds: 250 tries clamp to 100, a delay of 0 rises to 1 and an empty row count is
     * saved as 0. Twenty left steps stop the bar at progress 0, which is saved as 5.
     */
    @Test
    public void numbersTypedOrSlidInAreKeptWithinTheirBounds() throws Exception {
        ActivitySettings s = settings();
        ((EditText) row(s, "password_try_count")).setText("250");
        ((EditText) row(s, "password_try_delay")).setText("0");
        ((EditText) row(s, "NoteNameRows")).setText("");
        SeekBar bar = (SeekBar) row(s, "pic_compress_value");
        for (int i = 0; i < 20; i++) bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, bar.getProgress());
        apply(s);
        assertEquals("100|1|0|5", db("select password_try_count||'|'||password_try_delay||'|'||NoteNameRows||'|'||pic_compress_value from MySettings"));
    }

    /**
     * 99999999999 is above Integer.MAX_VALUE (2147483647), so it cannot be parsed as an int. It
     * still ends at the same maximum of 100 that 250 reached.
     */
    @Test
    public void aNumberTooLongForAnIntIsKeptAtItsMaximum() throws Exception {
        ActivitySettings s = settings();
        ((EditText) row(s, "password_try_count")).setText("99999999999");
        apply(s);
        assertEquals("100", db("select password_try_count from MySettings"));
    }

    /**
     * Back with no edits closes quietly with RESULT_CANCELED. After a toggle it asks first:
     * negative discards the change and positive saves it.
     */
    @Test
    public void backWithUnsavedChangesAsksToSaveOrDiscard() throws Exception {
        ActivitySettings s = settings();
        back(s);
        assertNull(dialog());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());

        // The starting value is read first, so the checks hold whatever default UseTrash has.
        String before = db("select UseTrash from MySettings");
        s = settings();
        ((CheckBox) row(s, "UseTrash")).performClick();
        back(s);
        assertEquals(app().getString(R.string.ask_save_changes), text(dialog().findViewById(androidx.appcompat.R.id.alertTitle)));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(s.isFinishing());
        assertEquals(before, db("select UseTrash from MySettings"));

        s = settings();
        ((CheckBox) row(s, "UseTrash")).performClick();
        back(s);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
        // Saving stores the flipped value, the opposite of the starting one.
        assertEquals(String.valueOf(!Boolean.parseBoolean(before)), db("select UseTrash from MySettings"));
    }

    /**
     * With SafeSettings on and the notes locked, a save is held back until the password screen
     * returns RESULT_OK. Opening the settings from the list is held back the same way.
     */
    @Test
    public void withSafeSettingsTheSettingsAskThePasswordFirst() throws Exception {
        ActivitySettings s = settings();
        ((CheckBox) row(s, "SafeSettings")).performClick();
        apply(s);
        assertEquals("true", db("select SafeSettings from MySettings"));

        // Locked (as the autolock timer does), saving waits for the password screen.
        s = settings();
        AppCore.lockNotes();
        ((CheckBox) row(s, "ShowCount")).performClick();
        apply(s);
        Intent password = nextStarted();
        assertEquals(ActivityPassword.class.getName(), password.getComponent().getClassName());
        // The password screen gets its request code as the requestCode extra, 107 for a held-back
        // save.
        assertEquals(107, password.getIntExtra("requestCode", 0));
        // Nothing is written while the password is pending.
        assertEquals("true", db("select ShowCount from MySettings"));
        assertFalse(s.isFinishing());
        // Setting unlocked by hand plays the part of a correct password before the result arrives.
        AppCore.appState.unlocked = true;
        shadowOf(s).receiveResult(password, Activity.RESULT_OK, new Intent());
        idle();
        // The held-back save runs only when the OK result arrives, and then the screen closes.
        assertEquals("false", db("select ShowCount from MySettings"));
        assertTrue(s.isFinishing());

        // Locked, the list asks the password before it opens the settings.
        AppCore.lockNotes();
        password = drawer(R.id.menu_settings);
        assertEquals(ActivityPassword.class.getName(), password.getComponent().getClassName());
        AppCore.appState.unlocked = true;
        shadowOf(main).receiveResult(password, Activity.RESULT_OK, new Intent());
        idle();
        // Only after the OK result does the list go on to start the settings screen.
        assertEquals(ActivitySettings.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Ticking password_for_clear opens the password screen right away with request code 111. A
     * cancelled result takes the tick back off.
     */
    @Test
    public void passwordForClearOpensThePasswordScreenAndCancellingUnticksIt() throws Exception {
        ActivitySettings s = settings();
        CheckBox box = (CheckBox) row(s, "password_for_clear");
        box.performClick();
        Intent password = nextStarted();
        assertEquals(111, password.getIntExtra("requestCode", 0));
        shadowOf(s).receiveResult(password, Activity.RESULT_CANCELED, new Intent());
        idle();
        assertFalse(box.isChecked());
    }

    /**
     * HideSections has a reset button beside it that ShowCount lacks. Confirming it writes the
     * widget's current value to every note and declining leaves the notes alone. Neither touches
     * MySettings, because Apply is never pressed.
     */
    @Test
    public void aNoteSettingIsAppliedToAllNotesOnConfirm() throws Exception {
        main();
        sql("insert into MyNotes(NoteName, HideSections) values ('a', 'false'), ('b', 'false')");
        ActivitySettings s = settings();
        CheckBox box = (CheckBox) row(s, "HideSections");
        box.performClick();
        View reset = ((View) box.getParent()).findViewById(R.id.buttonReset);
        assertEquals(View.GONE, ((View) row(s, "ShowCount").getParent()).findViewById(R.id.buttonReset).getVisibility());
        reset.performClick();
        idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declined: both notes keep false.
        assertEquals("false;false", list("HideSections", "MyNotes"));
        reset.performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirmed: both notes get the ticked value, true.
        assertEquals("true;true", list("HideSections", "MyNotes"));
        assertToast(app().getString(R.string.db_update_ok));
        assertEquals("false", db("select HideSections from MySettings"));
    }

    /**
     * Declining keeps the notes. Confirming empties MyNotes and closes the settings, and the list
     * closes too once the result reaches it.
     */
    @Test
    public void clearDatabaseStartsOverAndClosesTheApp() throws Exception {
        main();
        sql("insert into MyNotes(NoteName) values ('a')");
        ActivitySettings s = settings();
        // Found by its visible text, so the English label must match exactly.
        click(s, "Clear database");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", db("select count(*) from MyNotes"));
        click(s, "Clear database");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", db("select count(*) from MyNotes"));
        assertToast(app().getString(R.string.message_database_cleared));
        assertTrue(s.isFinishing());
        returnTo(main, s, new Intent(main, ActivitySettings.class));
        // Receiving the result after a clear makes the list finish as well.
        assertTrue(main.isFinishing());
    }

    @Test
    public void clearPasswordRemovesIt() throws Exception {
        main();
        // Stores a password, so there is one to clear.
        AppCore.appState.updateSetting("password", "secret");
        ActivitySettings s = settings();
        click(s, "Clear password");
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(db("select password from MySettings"));
        // Clearing also leaves the notes unlocked.
        assertTrue(AppCore.appState.unlocked);
        assertToast(app().getString(R.string.message_password_cleared));
        assertTrue(s.isFinishing());
    }

    @Test
    public void theDatabaseMovesToExternalStorageAndTheAppRestartsOnIt() throws Exception {
        // Registers 100000 blocks on the root path so the free-space check before the move passes.
        // theDatabaseStaysWhenThereIsNoRoom leaves this out and gets the refusal.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        main();
        sql("insert into MyNotes(NoteName) values ('kept')");
        ActivitySettings s = settings();
        File old = new File(AppState.getDbPath(s, AppState.DB_NAME));
        click(s, "Database path");
        pick(0); // the current place: nothing to do
        assertNull(dialog());
        click(s, "Database path");
        // Position 1 is the external place; the positive button confirms the move.
        pick(1);
        press(DialogInterface.BUTTON_POSITIVE);
        // The move itself runs in MyService, which Robolectric does not run unless asked.
        runStartedService();
        assertEquals(app().getString(R.string.move_database_complete), text(ShadowDialog.getLatestDialog().findViewById(R.id.progressMessage)));
        File moved = new File(AppState.getDbPath(s, AppState.DB_NAME));
        assertFalse(old.exists());
        assertTrue(moved.exists() && moved.getPath().contains("external-files"));
        // The dbpath preference now records place 1, which the next process reads to find the
        // file.
        assertEquals(1, AppState.getPrefInt(s, "dbpath", 0));

        // Back on the list, the app offers the restart that opens the moved file.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        // The restart offer comes only after the settings result reaches the list and its posted
        // work runs, hence the await below.
        back(s);
        returnTo(main, s, new Intent(main, ActivitySettings.class));
        await(() -> dialog() != null && app().getString(R.string.restart_dialog_message).equals(message()));
        dialog().dismiss(); // its button ends the process (System.exit), as endProcess does here
        endProcess();
        main();
        // The new process opens the moved file and still finds the note.
        assertEquals("kept", db("select NoteName from MyNotes"));
    }

    @Test
    public void theDatabaseStaysWhenThereIsNoRoom() throws Exception {
        ActivitySettings s = settings();
        String path = AppState.getDbPath(s, AppState.DB_NAME);
        click(s, "Database path");
        pick(1);
        press(DialogInterface.BUTTON_POSITIVE);
        runStartedService();
        // No free-space stats are registered here, so the move is refused. Only the start of the
        // message is compared.
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.progressMessage)).startsWith("Not enough free space"));
        assertEquals(path, AppState.getDbPath(s, AppState.DB_NAME));
        // The path is unchanged and the file is still in its old place.
        assertTrue(new File(path).exists());
    }

    @Test
    public void filesMoveOutOfTheDatabaseAndBack() throws Exception {
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        main();
        sql("insert into MyNotes(NoteName) values ('a')");
        // One 3-byte file stored inside the database row, with external 'false' and useparts and
        // enc both 0.
        sql("insert into MyFiles(id_note, filename, filetype, filedata, external, useparts, enc) values ((select max(_ID) from MyNotes), 'a.txt', 'text/plain', X'414243', 'false', 0, 0)");
        ActivitySettings s = settings();
        click(s, "Files path");
        pick(1);
        press(DialogInterface.BUTTON_POSITIVE);
        runStartedService();
        assertEquals(app().getString(R.string.movefilecomplete), text(ShadowDialog.getLatestDialog().findViewById(R.id.progressMessage)));
        // After the move out, the flag is on in both settings and the file row, and the blob is
        // emptied to length 0.
        assertEquals("true|true|0", db("select S.filesExternal||'|'||F.external||'|'||length(F.filedata) from MySettings S, MyFiles F"));
        assertTrue(AppCore.featureFlags.getBoolean("filesExternal"));
        // The bytes now sit in a file under the attachment directory, named by the row's ID and 3
        // bytes long.
        assertEquals(3, new File(AppState.getAttachmentDir(s), db("select ID from MyFiles")).length());

        click(s, "Files path");
        pick(0);
        press(DialogInterface.BUTTON_POSITIVE);
        runStartedService();
        // Moving back puts the 3 bytes into filedata again and clears both flags.
        assertEquals("false|false|414243", db("select S.filesExternal||'|'||F.external||'|'||hex(F.filedata) from MySettings S, MyFiles F"));

        // Locked, the files stay where they are.
        AppCore.lockNotes();
        // Kept so the check below can tell that no new dialog opened.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        click(s, "Files path");
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertToast(app().getString(R.string.FilesPasswordRequired));
    }

    @Test
    public void restoreButtonsPutsTheFloatingButtonsBack() throws Exception {
        main();
        AppState.putInt(main, "FABMAIN_portraitX", 300);
        ActivitySettings s = settings();
        click(s, "Restore buttons");
        assertEquals(app().getString(R.string.message_restore_buttons), message());
        // The stored position is reset to 0 as soon as the option is clicked, before the message
        // is acknowledged.
        assertEquals(0, AppState.getPrefInt(main, "FABMAIN_portraitX", -1));
        press(DialogInterface.BUTTON_POSITIVE);
        back(s);
        returnTo(main, s, new Intent(main, ActivitySettings.class));
        // Once the settings result reaches the list, AppCore.widgetReady is false.
        assertFalse(AppCore.widgetReady);
    }

    @Test
    public void sectionsExpandAndCollapse() throws Exception {
        ActivitySettings s = settings();
        // The section at index 3 starts with its panel collapsed.
        SettingsManager.Section note = AppCore.featureFlags.sections.get(3);
        // The header is the first child of the panel's parent, and each click toggles the panel.
        View header = ((ViewGroup) note.panel.getParent()).getChildAt(0);
        assertEquals(View.GONE, note.panel.getVisibility());
        header.performClick();
        assertEquals(View.VISIBLE, note.panel.getVisibility());
        header.performClick();
        assertEquals(View.GONE, note.panel.getVisibility());

        View advanced = s.findViewById(R.id.settings_advanced);
        // The advanced body is the second child beside the advanced header.
        View body = ((ViewGroup) advanced.getParent()).getChildAt(1);
        advanced.performClick();
        assertEquals(View.VISIBLE, body.getVisibility());
        click(s, "Paths");
        // isShown() also needs every parent to be visible, so this proves that Paths opened inside
        // the advanced body.
        assertTrue(find(body, v -> "Files path".equals(text(v))).isShown());
        advanced.performClick();
        assertEquals(View.GONE, body.getVisibility());
    }

    @Test
    public void aNewLanguageIsTakenByTheNextScreen() throws Exception {
        ActivitySettings s = settings();
        ((Spinner) row(s, "lang")).setSelection(2);
        idle();
        apply(s);
        assertEquals("russian", db("select lang from MySettings"));
        // Saving the language sets AppCore.flagM.
        assertTrue(AppCore.flagM);
        ActivityAbout about = start(ActivityAbout.class, drawer(R.id.menu_about));
        // The next screen started after the change runs in Russian, both as the JVM default locale
        // and in its own resource configuration.
        assertEquals("ru", java.util.Locale.getDefault().getLanguage());
        assertEquals("ru", about.getResources().getConfiguration().locale.getLanguage());
    }

    // ----- ActivityAbout

    @Test
    public void aboutShowsVersionEditionInstallerAndBattery() throws Exception {
        main();
        // Reports the store package as the installer, and the info text then names it.
        shadowOf(app().getPackageManager()).setInstallSourceInfo(app().getPackageName(), "com.android.vending", "com.android.vending");
        ActivityAbout a = start(ActivityAbout.class, drawer(R.id.menu_about));
        String info = text(a.findViewById(R.id.textview_info_app));
        // The lines read version name with code, edition and installer, then at the end the
        // battery line.
        assertTrue(info, info.startsWith("Version 1.0 (1)\n" + app().getString(R.string.status_free_version) + "\nInstaller: com.android.vending\n"));
        assertTrue(info.endsWith(app().getString(R.string.msg_battery_warning)));

        shadowOf(a.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        // showAppInfo() rebuilds the text, so the new battery state appears only through this
        // call.
        a.showAppInfo();
        assertTrue(text(a.findViewById(R.id.textview_info_app)).endsWith(app().getString(R.string.msg_battery_fine)));

        click(a, "More");
        assertEquals(View.VISIBLE, a.findViewById(R.id.textview_about_more).getVisibility());
        // A second click on More hides the extra text again.
        click(a, "More");
        assertEquals(View.GONE, a.findViewById(R.id.textview_about_more).getVisibility());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void compressingDropsOrphanFilesAndShrinksTheDatabase() throws Exception {
        main();
        // A 500000-byte file tied to note 999, which no row in MyNotes has.
        sql("insert into MyFiles(id_note, filename, filedata, useparts) values (999, 'lost', zeroblob(500000), 0)");
        ActivityAbout a = start(ActivityAbout.class, drawer(R.id.menu_about));
        assertTrue(text(a.findViewById(R.id.textview_info_files)).contains("Files: 1"));
        long before = AppState.getDbSize(a);
        click(a, "Compress");
        press(DialogInterface.BUTTON_POSITIVE);
        // Compressing runs off the main thread; the wait label going away marks its end.
        await(() -> a.findViewById(R.id.textview_wait).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_default).getVisibility());
        assertTrue(text(a.findViewById(R.id.textview_info_files)).contains("Files: 0"));
        // The database must shrink by more than 400000 of the 500000 blob bytes.
        assertTrue(AppState.getDbSize(a) < before - 400000);
        assertTrue(text(a.findViewById(R.id.textview_info_db)).contains("Database size: " + AppCore.formatFileSize(AppState.getDbSize(a))));
    }

    @Test
    public void aboutOpensAppDetailsAndTheStorePage() throws Exception {
        main();
        ActivityAbout a = start(ActivityAbout.class, drawer(R.id.menu_about));
        click(a, "App settings");
        Intent details = nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + app().getPackageName(), details.getDataString());
        click(a, "Store");
        assertEquals("market://details?id=" + app().getPackageName(), nextStarted().getDataString());

        // Without a store app the web page opens; with nothing to open it, an error shows.
        shadowOf(app()).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves fails instead of
        // being recorded. The market link is not resolvable, so only the web page can open.
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + app().getPackageName()));
        // Registers a browser for exactly this web intent.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        click(a, "Store");
        assertEquals(web.getDataString(), nextStarted().getDataString());
        shadowOf(app().getPackageManager()).removeResolveInfosForIntent(web, "browser");
        while (nextStarted() != null) ;
        // The queue of started intents was drained above, so the null below proves nothing new
        // started.
        click(a, "Store");
        assertNull(nextStarted());
        assertToast("Error!");
    }

    // ----- ActivityLabels

    @Test
    public void tickedLabelsFilterTheList() throws Exception {
        main();
        sql("insert into MyLabels(labelname) values ('home'), ('work')");
        // n2's label homework contains home as text but is not the label home, so home counts 1.
        sql("insert into MyNotes(NoteName, Labels, NoteType, id_parent) values ('n1', 'work,home', 0, 0), ('n2', 'homework', 0, 0), ('n3', '', 0, 0)");
        Intent i = drawer(R.id.menu_labels);
        ActivityLabels l = start(ActivityLabels.class, i);
        ViewGroup panel = l.findViewById(R.id.panelLabels);
        // Child 0 is an extra entry showing the R.string.falabel text, not a row of MyLabels.
        assertEquals(app().getString(R.string.falabel), text(panel.getChildAt(0)));
        assertEquals("home (1)", text(panel.getChildAt(1)));
        ((CheckBox) panel.getChildAt(1)).performClick();
        click(l, "Apply");
        // The result carries the ticked names; with only home ticked, the list keeps only n1.
        assertEquals("home", shadowOf(l).getResultIntent().getStringExtra("labels"));
        returnTo(main, l, i);
        assertEquals(1, main.noteAdapter.getItemCount());

        // The filter in use comes back ticked.
        l = start(ActivityLabels.class, drawer(R.id.menu_labels));
        panel = l.findViewById(R.id.panelLabels);
        assertTrue(((CheckBox) panel.getChildAt(1)).isChecked());
        // Clicking all three unticks home and ticks entries 0 and 2, hence labelsIds "0,2". The
        // list then holds two notes.
        for (int k = 0; k < 3; k++) ((CheckBox) panel.getChildAt(k)).performClick();
        click(l, "Apply");
        assertEquals("0,2", shadowOf(l).getResultIntent().getStringExtra("labelsIds"));
        returnTo(main, l, i);
        assertEquals(2, main.noteAdapter.getItemCount());
    }

    @Test
    public void tickedLabelsAreAssignedToSelectedNotesAndToAnOpenNote() throws Exception {
        main();
        sql("insert into MyLabels(labelname) values ('home'), ('work')");
        sql("insert into MyNotes(NoteName, Labels, NoteType, id_parent) values ('n1', '', 0, 0), ('n2', 'home', 0, 0)");
        main.refreshNotes();
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // The RecyclerView needs a measure and layout pass before it has rows to long-press.
        list.layout(0, 0, 1000, 2000);
        // The long press selects the first row, and the Labels button is then found by its text.
        list.getChildAt(0).performLongClick();
        idle();
        find(main.getWindow().getDecorView(), v -> v instanceof android.widget.Button && "Labels".equals(text(v))).performClick();
        Intent i = nextStarted();
        ActivityLabels l = start(ActivityLabels.class, i);
        ViewGroup panel = l.findViewById(R.id.panelLabels);
        ((CheckBox) panel.getChildAt(0)).performClick();
        ((CheckBox) panel.getChildAt(1)).performClick();
        click(l, "Apply");
        returnTo(main, l, i);
        // Only the selected n1 gets both labels; n2 keeps home alone.
        assertEquals("n1=home,work;n2=home", list("NoteName||'='||Labels", "MyNotes"));

        // Note 2 is n2, which already carries home, so entry 0 comes back ticked.
        main.openNoteEditor(2, 0, 0, 0);
        idle();
        ActivityNote note = start(ActivityNote.class, nextStarted());
        note.onClickLabels(null);
        i = nextStarted();
        l = start(ActivityLabels.class, i);
        panel = l.findViewById(R.id.panelLabels);
        assertTrue(((CheckBox) panel.getChildAt(0)).isChecked());
        ((CheckBox) panel.getChildAt(1)).performClick();
        click(l, "Apply");
        returnTo(note, l, i);
        // The open note takes the labels in its row controller, in the order home,work.
        assertEquals("home,work", AppCore.rowController.labels);
    }

    @Test
    public void labelsAreAddedRenamedInNotesAndDeleted() throws Exception {
        main();
        sql("insert into MyLabels(labelname) values ('home')");
        sql("insert into MyNotes(NoteName, Labels) values ('n1', 'work,home,x'), ('n2', 'home'), ('n3', 'homework')");
        ActivityLabels l = start(ActivityLabels.class, drawer(R.id.menu_labels));
        // elements_panel has a single child on opening.
        assertEquals(1, ((ViewGroup) l.findViewById(R.id.elements_panel)).getChildCount());
        ViewGroup panel = l.findViewById(R.id.panelLabels);
        click(l, "Add");
        assertEquals(View.VISIBLE, l.findViewById(R.id.panelAddL).getVisibility());
        // An empty name is refused with a toast, and the add panel stays open.
        click(l, "OK");
        assertToast(app().getString(R.string.invalidlabel));
        ((EditText) l.findViewById(R.id.editLabel)).setText("work");
        click(l, "OK");
        assertEquals(View.GONE, l.findViewById(R.id.panelAddL).getVisibility());
        // work gets a count of 1 from n1; n3's homework does not count.
        assertEquals("work (1)", text(panel.getChildAt(2)));

        panel.getChildAt(1).performLongClick();
        idle();
        // Action 0 of the long-press menu is rename.
        pick(0);
        ((EditText) find(dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText("house");
        press(DialogInterface.BUTTON_POSITIVE);
        // A second dialog asks whether to rename inside notes too; confirming it rewrites them.
        assertEquals(app().getString(R.string.rename_label_in_notes), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("house (2)", text(panel.getChildAt(1)));
        assertEquals("house;work", list("labelname", "MyLabels"));
        // Each entry equal to home becomes house in its own position; homework stays.
        assertEquals("work,house,x;house;homework", list("Labels", "MyNotes"));

        panel.getChildAt(2).performLongClick();
        idle();
        // Action 1 deletes the label, removing its row from the panel and from MyLabels.
        pick(1);
        assertEquals(2, panel.getChildCount());
        assertEquals("house", list("labelname", "MyLabels"));
    }

    @Test
    public void renamingALabelLeavesTheOtherLabelsThatContainItAlone() throws Exception {
        main();
        sql("insert into MyLabels(labelname) values ('home')");
        sql("insert into MyNotes(NoteName, Labels) values ('n1', 'home,myhome,x'), ('n2', 'x,homes,home')");
        ActivityLabels l = start(ActivityLabels.class, drawer(R.id.menu_labels));
        ((ViewGroup) l.findViewById(R.id.panelLabels)).getChildAt(1).performLongClick();
        idle();
        pick(0);
        ((EditText) find(dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText("house");
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // Only whole entries equal to home change; myhome and homes keep their text.
        assertEquals("house,myhome,x;x,homes,house", list("Labels", "MyNotes"));
    }

    // ----- ActivityIcons

    @Test
    public void aNoteGetsTheIconPickedFromTheChosenSet() throws Exception {
        main();
        sql("insert into MyNotes(NoteName, NoteType, id_parent, NoteData) values ('n1', 0, 0, '')");
        main.openNoteEditor(1, 0, 0, 0);
        idle();
        ActivityNote note = start(ActivityNote.class, nextStarted());
        note.onClickIcon(null);
        Intent i = nextStarted();
        ActivityIcons a = start(ActivityIcons.class, i);
        // The first tab holds 101 built-in icons, and adding is hidden there.
        assertEquals(101, grid(a).getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.btnAdd).getVisibility());
        sql("insert into MyIcons(icondata) values (X'01')");
        ((TabLayout) a.findViewById(R.id.tablayout_icons)).getTabAt(1).select();
        idle();
        // With one row in MyIcons, the second tab shows two cells.
        assertEquals(2, grid(a).getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAdd).getVisibility());
        ((TabLayout) a.findViewById(R.id.tablayout_icons)).getTabAt(0).select();
        idle();
        tap(grid(a), 3);
        // The built-in icon at position 3 comes back as id -3, the negative of its position.
        assertEquals(-3, shadowOf(a).getResultIntent().getIntExtra("id_icon", 0));
        returnTo(note, a, i);
        assertEquals(-3, AppCore.rowController.iconId);
        // Picking an icon marks the open note as modified.
        assertTrue(AppCore.rowController.modified);
    }

    /**
     * Opens the icons screen from the drawer on its second tab, where adding is allowed.
     */
    ActivityIcons editor() {
        main();
        ActivityIcons a = start(ActivityIcons.class, drawer(R.id.menu_icons));
        ((TabLayout) a.findViewById(R.id.tablayout_icons)).getTabAt(1).select();
        idle();
        return a;
    }

    /** The gallery answers with an image the content resolver serves. */
    static Intent fromGallery(Activity a, byte[] image) {
        // The shadow resolver serves the given bytes for this URI as if the gallery held them.
        android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/7");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        return new Intent().setData(uri);
    }

    @Test
    public void iconsAreAddedFromTheGalleryAsTheyAreOrCropped() throws Exception {
        ActivityIcons a = editor();
        a.findViewById(R.id.btnAdd).performClick();
        Intent gallery = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, fromGallery(a, new byte[]{1, 2, 3}));
        idle();
        // Negative keeps the picture as it is; it is stored under the name noteicon1.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1:noteicon1:010203", list("id||':'||iconname||':'||hex(icondata)", "MyIcons"));
        assertEquals(2, grid(a).getAdapter().getCount());

        a.findViewById(R.id.btnAdd).performClick();
        gallery = nextStarted();
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, fromGallery(a, new byte[]{4}));
        idle();
        // Positive sends the picture to ActivityFilePic for cropping, with the gallery URI as a
        // string extra.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent crop = nextStarted();
        assertEquals(ActivityFilePic.class.getName(), crop.getComponent().getClassName());
        assertTrue(crop.getBooleanExtra("crop", false));
        assertEquals("content://media/external/images/media/7", crop.getStringExtra("uri"));
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", new byte[]{9, 9}));
        idle();
        // The cropped bytes returned in the data extra become icon 2.
        assertEquals("0909", db("select hex(icondata) from MyIcons where id=2"));
        assertEquals(3, grid(a).getAdapter().getCount());

        // A file above the part size is refused.
        AppCore.featureFlags.partSize = 2;
        // With partSize 2 the 3-byte file is too big, so nothing is added and the count stays 2.
        a.findViewById(R.id.btnAdd).performClick();
        shadowOf(a).receiveResult(nextStarted(), Activity.RESULT_OK, fromGallery(a, new byte[]{1, 2, 3}));
        idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertToast(app().getString(R.string.filetoobig));
        assertEquals("2", db("select count(*) from MyIcons"));
    }

    @Test
    public void anIconIsEditedReplacedOrDeletedWhenUnused() throws Exception {
        main();
        sql("insert into MyIcons(icondata) values (X'01'), (X'02')");
        sql("insert into MyNotes(NoteName, id_icon) values ('n', 1)");
        ActivityIcons a = start(ActivityIcons.class, drawer(R.id.menu_icons));
        ((TabLayout) a.findViewById(R.id.tablayout_icons)).getTabAt(1).select();
        idle();
        // On this tab, position 0 is not a stored icon: tapping it only shows a toast, without the
        // action dialog.
        tap(grid(a), 0);
        assertToast(app().getString(R.string.standard_icon));
        assertNull(dialog());

        tap(grid(a), 1);
        // Action 0 edits the icon: ActivityFilePic receives its id, and the preview bitmap is
        // already set.
        pick(0);
        Intent edit = nextStarted();
        assertEquals(ActivityFilePic.class.getName(), edit.getComponent().getClassName());
        assertEquals(1L, edit.getLongExtra("id_icon", 0));
        assertNotNull(AppCore.previewBitmap);
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("data", new byte[]{7}));
        idle();
        assertEquals("07", db("select hex(icondata) from MyIcons where id=1"));

        tap(grid(a), 1);
        // Action 1 replaces icon 1's data from the gallery, kept uncropped.
        pick(1);
        shadowOf(a).receiveResult(nextStarted(), Activity.RESULT_OK, fromGallery(a, new byte[]{6, 6}));
        idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1:0606;2:02", list("id||':'||hex(icondata)", "MyIcons"));

        tap(grid(a), 1);
        // Action 2 deletes the icon, but icon 1 is used by note n, so it stays.
        pick(2);
        assertToast(app().getString(R.string.icononused));
        tap(grid(a), 2);
        // Icon 2 is unused, so it is deleted, leaving only icon 1 in the grid.
        pick(2);
        assertEquals("1", list("id", "MyIcons"));
        assertEquals(2, grid(a).getAdapter().getCount());
    }

    @Test
    public void clearAllIconsDetachesThemFromNotes() throws Exception {
        main();
        sql("insert into MyIcons(icondata) values (X'01')");
        sql("insert into MyNotes(NoteName, id_icon) values ('a', 1), ('b', -5)");
        ActivityIcons a = start(ActivityIcons.class, drawer(R.id.menu_icons));
        shadowOf(a).clickMenuItem(R.id.menu_clear);
        idle();
        // Declining keeps every icon.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", db("select count(*) from MyIcons"));
        shadowOf(a).clickMenuItem(R.id.menu_clear);
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", db("select count(*) from MyIcons"));
        // Notes that pointed at a stored icon are reset to 0; the negative id of a built-in icon
        // stays.
        assertEquals("0;-5", list("id_icon", "MyNotes"));
    }
}
