/*
 * Robolectric tests that drive the password screen through its keys, pattern view, biometric
 * prompts and recovery panel, then check the stored settings, the notes table and the unlocked
 * state. A typical test launches through the splash, sets a password from the drawer, and waits in
 * awaitWork for the queued re-encryption work to finish. Many tests then end the process and
 * relaunch to check what outlives it. Activity results are handed back by hand: take the started
 * intent with next, start that activity, type, then call receiveResult and idle, in that order.
 * The WorkManager and startup singletons are cleared after each test.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The master password, the lock screen and its options. */
public class PasswordLockTest extends AppTest {

    /**
     * Runs before each test, so every launch finds the key store, the startup provider and both
     * biometric permissions in place.
     */
    @Before
    public void host() {
        // The device's key store and WorkManager's start-up provider, as on a device.
        AndroidKeyStoreStandIn.install();
        // Registering the startup provider runs its initializers, so WorkManager.getInstance finds
        // an instance without any manual initialisation.
        Robolectric.setupContentProvider(InitializationProvider.class, app().getPackageName() + ".androidx-startup");
        // Without these grants the biometric and fingerprint unlock paths exercised below could
        // not be reached.
        shadowOf(app()).grantPermissions(android.Manifest.permission.USE_BIOMETRIC, android.Manifest.permission.USE_FINGERPRINT);
    }

    /**
     * Clearing the static instances lets the next test's provider set-up build fresh ones;
     * otherwise a WorkManager bound to the previous test's database would be reused.
     */
    @After
    public void stopWorkManager() throws Exception {
        // the process ends: the start-up and WorkManager singletons go with it
        for (String name : new String[]{"WorkManagerImpl.sDefaultInstance", "WorkManagerImpl.sDelegatedInstance", "AppInitializer.sInstance"}) {
            // Each name reads "Class.field": the prefix picks the class and the text after the
            // first dot is the field, so "AppInitializer.sInstance" gives the field sInstance of
            // AppInitializer.
            Field field = (name.startsWith("App") ? androidx.startup.AppInitializer.class : WorkManagerImpl.class).getDeclaredField(name.substring(name.indexOf('.') + 1));
            field.setAccessible(true);
            // The target is null because all three fields are static.
            field.set(null, null);
        }
    }

    // ---- helpers ----

    MainActivity launch() {
        // The launcher's own intent, so the splash sees the same start it gets from the home
        // screen.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        start(ActivitySplash.class, intent);
        // If the splash opened a dialog, its positive button is pressed so the start can go on.
        if (dialog() != null) press(DialogInterface.BUTTON_POSITIVE);
        // The main screen is started from the intent the splash queued, so any extras the splash
        // put on it are kept.
        return start(MainActivity.class, next(MainActivity.class));
    }

    /**
     * Drains started intents until one targets cls; those skipped are consumed, so a later call
     * cannot find them. Returns null once the queue is empty.
     */
    Intent next(Class<?> cls) {
        for (Intent i = nextStarted(); i != null; i = nextStarted())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    /**
     * Depth-first search for the first shown Button with the label. Labels of two or more
     * characters match ignoring case ("done" finds "Done"); a single character matches exactly, so
     * "a" and "A" stay different keys.
     */
    static Button button(View view, String label) {
        if (view instanceof Button && view.isShown() && (label.length() > 1 ? label.equalsIgnoreCase(((Button) view).getText().toString())
                : label.equals(((Button) view).getText().toString()))) return (Button) view;
        // Hidden buttons and other view groups fall through to a search of their children; the
        // first match wins.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the keys, and the labelled buttons given as "[Label]". */
    static void keys(Activity a, String keys) {
        // Each character is one key press unless it opens a bracket.
        for (int i = 0; i < keys.length(); i++) {
            String label = String.valueOf(keys.charAt(i));
            // For "[Enter]" the label becomes "Enter" and i jumps to the closing bracket, so the
            // loop carries on after it.
            if (keys.charAt(i) == '[') {
                int end = keys.indexOf(']', i);
                label = keys.substring(i + 1, end);
                i = end;
            }
            // The search runs over the activity's window; a label with no shown button gives null
            // here and the test fails with a NullPointerException.
            button(a.getWindow().getDecorView(), label).performClick();
            // Idling after each press runs what the click posted before the next key arrives.
            idle();
        }
    }

    /**
     * The text now in the password field, used to check what the keys typed.
     */
    static String field(Activity a) {
        return ((TextView) a.findViewById(R.id.editPassword)).getText().toString();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), until all work tagged "mytag" is finished;
     * an empty list counts as done at once. On timeout the loop simply ends and the later
     * assertions fail.
     */
    static void awaitWork() throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            boolean done = true;
            // done &= keeps the result over every work item, so one unfinished item keeps the loop
            // going; get() blocks on the future.
            for (WorkInfo w : WorkManager.getInstance(app0()).getWorkInfosByTag("mytag").get()) done &= w.getState().isFinished();
            if (done) break;
            Thread.sleep(20);
        }
        // A last idle runs the main-thread callbacks posted by the finished work, such as the
        // progress message read by progressText.
        idle();
    }

    /**
     * Static access to the application for the static helpers.
     */
    static android.app.Application app0() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** The password screen the activity asked for, answered with the keys; its result goes back. */
    ActivityPassword answer(BaseActivity caller, String keys) {
        // The password screen starts from the intent the caller queued, so extras such as
        // requestCode are the caller's own.
        Intent intent = next(ActivityPassword.class);
        ActivityPassword p = start(ActivityPassword.class, intent);
        // Null keys leave the screen as it opened, for tests that draw, use biometrics or inspect
        // it first.
        if (keys != null) keys(p, keys);
        // Only a finishing screen reports back; one still open, after a wrong entry or on the wait
        // panel, leaves the caller without a result.
        if (p.isFinishing()) shadowOf(caller).receiveResult(intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
        return p;
    }

    /** Drawer, "Change password": the new password twice, then the options, Done; the re-encryption runs. */
    ActivityPassword setPassword(MainActivity main, String entry, int shortMode, int biometric, boolean master) throws Exception {
        // The spinner positions and the master checkbox are set before Done is pressed.
        return setPassword(main, entry, p -> {
            ((Spinner) p.findViewById(R.id.spinnerShortPassword)).setSelection(shortMode);
            ((Spinner) p.findViewById(R.id.spinnerBiometric)).setSelection(biometric);
            ((CheckBox) p.findViewById(R.id.checkMasterPassword)).setChecked(master);
        });
    }

    /**
     * Opens the change-password screen from the drawer's menu item, as a tap would.
     */
    ActivityPassword setPassword(MainActivity main, String entry, java.util.function.Consumer<ActivityPassword> options) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_password, 0);
        Intent intent = next(ActivityPassword.class);
        ActivityPassword p = start(ActivityPassword.class, intent);
        // The entry is typed twice, each time ending with Enter: the new password and its
        // confirmation. "[Keys]" is dropped from the second pass, so "[Keys]1234" types
        // "[Keys]1234[Enter]1234[Enter]" and the switch to the full keyboard happens once.
        keys(p, entry + "[Enter]" + entry.replace("[Keys]", "") + "[Enter]");
        options.accept(p);
        idle();
        // Done is pressed only while the options panel is still shown after the options were
        // applied.
        if (p.findViewById(R.id.scrollPasswordOptions).isShown()) keys(p, "[Done]");
        // The result goes back to the main screen in every case; awaitWork then waits for the
        // re-encryption work.
        shadowOf(main).receiveResult(intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        awaitWork();
        return p;
    }

    /**
     * The key is the md5 of pass; the check holds only when decrypting the stored "password"
     * setting with that key and the current encryption mode gives back the key itself.
     */
    static boolean isPassword(String pass) {
        AppState s = AppCore.appState;
        String key = s.md5(pass);
        return key.equals(s.decryptString(s.getSettingString("password"), key, s.encryptionMode));
    }

    static String progressText() {
        // The latest dialog's progress message, which holds the status text after re-encryption.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.progressMessage);
        return message.getText().toString();
    }

    /** The app's process ends; the launcher starts it again. */
    MainActivity restart() throws Exception {
        // The process is ended before relaunching, so the new start reads state from storage, as
        // after a real restart.
        endProcess();
        return launch();
    }

    /** Draws the pattern through the dots (row, column pairs) on the pattern view. */
    static void draw(Activity a, int... dots) {
        // The view's width and height are split into getDotCount cells each way; dot (row, column)
        // is touched at its cell's centre.
        com.LANDERA.vipnotes.lock.PatternLockView v = a.findViewById(R.id.patternLockView);
        float cw = v.getWidth() / (float) v.getDotCount(), ch = v.getHeight() / (float) v.getDotCount();
        // Dots come as (row, column) pairs: with a 400-pixel-wide view and 4 dots, cw is 100, so
        // dot (0, 3) is touched at x = 350, y = 50.
        for (int i = 0; i < dots.length; i += 2) {
            // The first pair starts the gesture with ACTION_DOWN; every later pair is a MOVE
            // through that dot.
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, (dots[i + 1] + 0.5f) * cw, (dots[i] + 0.5f) * ch, 0));
        }
        // The UP event closes the gesture so the view reports the drawn pattern.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** Saves the open note as its save button does, and waits for the save thread. */
    static void save(ActivityNote n) throws Exception {
        // The save handler is called directly with a null view, as its button's click would call
        // it.
        n.onClickButtonSaveNote(null);
        // At least two rounds (40 ms) give the save thread time to set busy; then waits while
        // busy, up to 250 rounds (about 5 s).
        for (int i = 0; i < 250 && (i < 2 || n.busy); i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
    }

    /** The lock switch of the note's settings panel. */
    static void lockSwitch(ActivityNote n) {
        // The switch is reachable only in the settings panel, so the panel is toggled open first,
        // and only when the switch is hidden.
        if (!n.findViewById(R.id.switch_lock).isShown()) shadowOf(n).clickMenuItem(R.id.action_togglepanel);
        n.findViewById(R.id.switch_lock).performClick();
        idle();
    }

    /** A new note (or folder) from the main screen's add menu, with the text, locked by its switch. */
    int newLockedNote(MainActivity main, int addButton, String text) throws Exception {
        // The add button passed as the view picks what is created: note or folder.
        main.onClickButtonSubFab(main.findViewById(addButton));
        Intent intent = next(ActivityNote.class);
        ActivityNote n = start(ActivityNote.class, intent);
        // The first child of tdEdits takes the text; a folder passes null and skips it.
        if (text != null) ((TextView) ((ViewGroup) n.findViewById(R.id.tdEdits)).getChildAt(0)).setText(text);
        lockSwitch(n);
        save(n);
        // The note's result goes back as OK, as after a real save from the note screen.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent());
        idle();
        // The id is read from AppCore.rowController after the save.
        return AppCore.rowController.noteId;
    }

    /**
     * NoteEnc and NoteData of the row with that id, or null when no row has it; the cursor is
     * closed either way.
     */
    static String[] row(int id) {
        android.database.Cursor c = AppCore.appState.openDatabase().rawQuery(
                "select NoteEnc, NoteData from MyNotes where _ID=?", new String[]{String.valueOf(id)});
        String[] row = c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        c.close();
        return row;
    }

    /**
     * Decrypts with the md5 of the password and the fixed mode 4, independent of the app's current
     * encryption mode.
     */
    static String decrypt(String data, String pass) {
        return AppCore.appState.decryptString(data, AppCore.appState.md5(pass), 4);
    }

    /** The list item of the note, laid out as on the screen; tapping R.id.container opens it, R.id.clickPanel its menu. */
    static View item(MainActivity main, int id, int part) {
        // The list gets no size in the test, so it is measured and laid out at 1080x4000 to create
        // view holders; without this findViewHolderForAdapterPosition finds none.
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Finds the adapter position of the note id; no match returns null.
        for (int i = 0; i < main.noteAdapter.getItemCount(); i++)
            if (main.noteAdapter.getItem(i).noteId == id) return list.findViewHolderForAdapterPosition(i).itemView.findViewById(part);
        return null;
    }

    // ---- jobs ----

    @Test
    public void setPinWithOptionsThenUnlockAtStartWithTheShortPassword() throws Exception {
        MainActivity main = launch();
        // PIN 123456, short password option 1, biometric option 0, master password checked.
        setPassword(main, "123456", 1, 0, true);
        assertEquals(app().getString(R.string.recrypt_success), progressText());
        assertTrue(isPassword("123456"));
        // WorkManager keeps the queued work on disk; its input holds no password.
        android.database.Cursor work = android.database.sqlite.SQLiteDatabase.openDatabase(new java.io.File(app().getNoBackupFilesDir(), "androidx.work.workdb").getPath(), null, 0)
                .rawQuery("select count(*) from WorkSpec where instr(input, cast(? as blob)) > 0", new String[]{"123456"});
        assertTrue(work.moveToFirst() && work.getInt(0) == 0);
        assertTrue(AppCore.featureFlags.getBoolean("CheckMasterPassword"));
        assertEquals(1, AppCore.featureFlags.getInt("ShortPassword"));

        // After the restart, with the master password set, the app starts locked.
        main = restart();
        assertFalse(AppCore.appState.unlocked);
        ActivityPassword p = answer(main, "1234");   // the first four digits; no Enter needed
        assertTrue(p.isFinishing());
        assertTrue(AppCore.appState.unlocked);
        // The cache holds the full six-digit PIN although only four digits were typed.
        assertEquals("123456", AppCore.appState.passwordCache);
        assertFalse(main.isFinishing());
    }

    @Test
    public void fullPasswordWithCapsBackspaceShowAndPaste() throws Exception {
        MainActivity main = launch();
        // The clipboard flag is turned on first, for the paste step later in the test.
        AppCore.featureFlags.setBoolean("use_clipboard", true);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_password, 0);
        Intent intent = next(ActivityPassword.class);
        ActivityPassword p = start(ActivityPassword.class, intent);
        keys(p, "[Keys]");                           // PIN -> full keyboard
        assertTrue(p.findViewById(R.id.panelPassword).isShown());
        assertEquals("password", AppCore.featureFlags.getString("password_type"));
        // Shift stays on until pressed again: "A" and "!" are typed while it is on, then "b" and
        // "x" in lowercase.
        keys(p, "[Shift]A![Shift]bx");
        assertEquals("A!bx", field(p));
        // Backspace drops the last character, "A!bx" becomes "A!b", and the key 1 makes "A!b1".
        p.findViewById(R.id.buttonBackspace).performClick();
        keys(p, "1");
        assertEquals("A!b1", field(p));
        p.findViewById(R.id.buttonShowPassword).performClick();
        // Show password sets the visible-password variation bit of the field's input type.
        assertTrue((((TextView) p.findViewById(R.id.editPassword)).getInputType() & android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) != 0);
        // Enter accepts "A!b1", the confirmation retypes it with the same Shift presses, and Done
        // closes the options.
        keys(p, "[Enter][Shift]A![Shift]b1[Enter][Done]");
        shadowOf(main).receiveResult(intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        awaitWork();
        assertTrue(isPassword("A!b1"));

        main.onClickButtonLock(null);                // lock, then unlock from the lock button
        assertFalse(AppCore.appState.unlocked);
        main.findViewById(R.id.imgHeaderLogo).performClick();
        // "zz" is wrong, so the screen stays open on the full keyboard and no result goes back.
        p = answer(main, "zz");
        assertTrue(p.findViewById(R.id.panelPassword).isShown());
        // A long press on backspace clears the whole field.
        p.findViewById(R.id.buttonBackspace).performLongClick();
        assertEquals("", field(p));
        android.content.ClipboardManager clip = (android.content.ClipboardManager) app().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(android.content.ClipData.newPlainText("", "A!b1"));
        p.findViewById(R.id.buttonPaste).performClick();
        assertEquals("A!b1", field(p));
        // After pasting, the app has emptied the clipboard's text.
        assertEquals("", clip.getPrimaryClip().getItemAt(0).getText().toString());
        keys(p, "[Enter]");
        assertTrue(p.isFinishing());
        assertTrue(AppCore.appState.unlocked);
    }

    @Test
    public void patternsOfThreeFourAndFiveDotsAndBackToPin() throws Exception {
        MainActivity main = launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_password, 0);
        Intent intent = next(ActivityPassword.class);
        ActivityPassword p = start(ActivityPassword.class, intent);
        keys(p, "[Shift]");                          // the PIN pad's shift gives the symbols
        assertTrue(button(p.getWindow().getDecorView(), "!") != null);
        com.LANDERA.vipnotes.lock.PatternLockView view = p.findViewById(R.id.patternLockView);
        // Five presses fill slots 0 to 4; slot 5 is never written and stays 0, so the expected
        // string ends in two zeros.
        int[] sizes = new int[6];
        for (int i = 0; i < 5; i++) {
            keys(p, "[Keys]");
            // Records the dot count while the pattern panel is shown, otherwise 0.
            sizes[i] = p.findViewById(R.id.panelPattern).isShown() ? view.getDotCount() : 0;
        }
        assertEquals("[0, 3, 4, 5, 0, 0]", java.util.Arrays.toString(sizes));   // password, 3, 4, 5, PIN
        // From the PIN, three presses step through password, 3 and 4 dots.
        keys(p, "[Keys][Keys][Keys]");                                       // pattern 4x4
        // Corner to corner, (0,0), (0,3), (3,3), (3,0): drawn twice, the second time as the
        // confirmation.
        draw(p, 0, 0, 0, 3, 3, 3, 3, 0);
        draw(p, 0, 0, 0, 3, 3, 3, 3, 0);
        keys(p, "[Done]");
        shadowOf(main).receiveResult(intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        awaitWork();
        assertEquals("pattern", AppCore.featureFlags.getString("password_type"));

        main = restart();
        main.onClickButtonLock(null);
        p = answer(main, null);
        assertEquals(4, ((com.LANDERA.vipnotes.lock.PatternLockView) p.findViewById(R.id.patternLockView)).getDotCount());
        // Only three of the four corners: a wrong pattern leaves the app locked.
        draw(p, 0, 0, 0, 3, 3, 3);
        assertFalse(AppCore.appState.unlocked);
        draw(p, 0, 0, 0, 3, 3, 3, 3, 0);
        assertTrue(AppCore.appState.unlocked);
    }

    @Test
    public void wrongEntriesAreCountedAcrossStartsWithTheDelayThenTheWipe() throws Exception {
        MainActivity main = launch();
        setPassword(main, "1234", 0, 0, true);
        // Three wrong entries start a 60-second wait; the fifth wipes the data.
        AppCore.featureFlags.setInt("password_try_count", 3);
        AppCore.featureFlags.setInt("password_try_delay", 60);
        AppCore.featureFlags.setInt("password_try_count_delete", 5);
        // Saved to the database so the limits survive the restarts below.
        AppCore.featureFlags.saveToDatabase();

        // Three wrong PINs on the relaunched app reach the limit.
        ActivityPassword p = answer(restart(), "99[Enter]99[Enter]99[Enter]");
        assertTrue(p.findViewById(R.id.panelWait).isShown());
        assertEquals("Too many attempts. Wait 60 seconds", ((TextView) p.findViewById(R.id.textWaitMessage)).getText().toString());

        main = restart();                            // the count and the delay outlive the process
        p = answer(main, null);
        assertTrue(p.findViewById(R.id.panelWait).isShown());
        // The stored timeout time is moved back 61 s, past the 60-second delay, so the next screen
        // opens without the wait.
        AppState.putLong(app(), "pass_err_timeout_time", System.currentTimeMillis() - 61000L);   // a minute later
        p = answer(main, "99[Enter]");
        // This fourth wrong entry is below the wipe limit of five, so the password is still
        // stored.
        assertTrue(p.findViewById(R.id.panelMain).isShown());
        assertTrue(isPassword("1234"));
        keys(p, "99[Enter]");                        // the fifth wrong entry wipes the data
        assertFalse(isPassword("1234"));
        assertEquals(null, AppCore.appState.getSettingString("password"));
        // The wipe is reported in a dialog; its positive button closes the password screen.
        assertEquals(app().getString(R.string.data_cleared), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
    }

    @Test
    public void theClearDataPinWipesTheDataAndBecomesThePassword() throws Exception {
        MainActivity main = launch();
        setPassword(main, "[Keys]1234", 0, 0, false);   // on the full keyboard
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        ActivitySettings settings = start(ActivitySettings.class, next(ActivitySettings.class));
        ((CheckBox) settings.getWindow().getDecorView().findViewWithTag(AppCore.featureFlags.findSetting("password_for_clear"))).setChecked(true);
        // The clear-data PIN 9999 is entered and confirmed; the screen carries its own title.
        ActivityPassword p = answer(settings, "9999[Enter]9999[Enter]");
        assertEquals(app().getString(R.string.password_title_clear), ((TextView) p.findViewById(R.id.textPasswordTitle)).getText().toString());
        assertTrue(p.isFinishing());
        // Apply stores the changed settings.
        settings.onClickButtonApply(null);
        idle();
        assertTrue(AppCore.featureFlags.getBoolean("password_for_clear"));

        main = restart();
        main.onClickButtonLock(null);
        p = answer(main, null);
        keys(p, "9999");                             // the task is removed: no result goes back
        // The app starts the main screen afresh instead of returning a result.
        Intent restarted = next(MainActivity.class);
        assertTrue(restarted != null && p.isFinishing());
        main = start(MainActivity.class, restarted);
        assertTrue(isPassword("9999"));
        assertFalse(AppCore.featureFlags.getBoolean("password_for_clear"));   // the settings are the new ones
        assertEquals("password", AppCore.featureFlags.getString("password_type"));   // but the keyboard is kept
    }

    @Test
    public void biometricAndFingerprintUnlockWithTheSavedPin() throws Exception {
        MainActivity main = launch();
        setPassword(main, "1234", 0, 1, false);      // biometric
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                app().getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);
        // The first tap on the header logo locks; the second asks for the password.
        main.findViewById(R.id.imgHeaderLogo).performClick();
        assertFalse(AppCore.appState.unlocked);
        main.findViewById(R.id.imgHeaderLogo).performClick();
        ActivityPassword p = answer(main, null);
        // A successful biometric prompt unlocks with the saved PIN and closes the screen.
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(p.isFinishing());
        assertTrue(AppCore.appState.unlocked);

        setPassword(main, "1234", 0, 3, false);      // fingerprint
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        org.robolectric.shadows.ShadowFingerprintManager fingers = org.robolectric.shadow.api.Shadow.extract(
                app().getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        fingers.setIsHardwareDetected(true);
        fingers.setDefaultFingerprints(1);
        // The first call locks; the second opens the password screen.
        main.onClickButtonLock(null);
        main.onClickButtonLock(null);
        p = answer(main, null);
        // A failed fingerprint shows a toast and keeps the app locked.
        fingers.authenticationFails();
        idle();
        assertEquals(app().getString(R.string.fingerprint_not_recognized), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(AppCore.appState.unlocked);
        fingers.authenticationSucceeds();
        idle();
        assertTrue(p.isFinishing());
        assertTrue(AppCore.appState.unlocked);
    }

    @Test
    public void forgotPasswordOpensWithTheRecoveryAnswer() throws Exception {
        MainActivity main = launch();
        // Recovery option 1 and the master password; idle runs the selection's handlers before the
        // question is typed.
        setPassword(main, "1234", p -> {
            ((Spinner) p.findViewById(R.id.spinnerRecovery)).setSelection(1);
            ((CheckBox) p.findViewById(R.id.checkMasterPassword)).setChecked(true);
            idle();
            ((TextView) p.findViewById(R.id.editRecoveryQuestion)).setText("Pet?");
            keys(p, "[Done]");                        // no answer yet: refused
            assertFalse(p.isFinishing());
            ((TextView) p.findViewById(R.id.editRecoveryAnswer)).setText("rex");
        });
        main = restart();
        ActivityPassword p = answer(main, null);
        shadowOf(p).clickMenuItem(R.id.menu_forgot_password);
        assertTrue(p.findViewById(R.id.panelForgot).isShown());
        assertEquals("Pet?", ((TextView) p.findViewById(R.id.textForgotQuestion)).getText().toString());
        ((TextView) p.findViewById(R.id.editForgotAnswer)).setText("cat");
        // A wrong answer keeps the app locked; the right one then unlocks and closes the screen.
        keys(p, "[Restore]");
        assertFalse(AppCore.appState.unlocked);
        ((TextView) p.findViewById(R.id.editForgotAnswer)).setText("rex");
        keys(p, "[Restore]");
        assertTrue(p.isFinishing());
        assertTrue(AppCore.appState.unlocked);
    }

    @Test
    public void autolockAsksThePasswordOnReturnAndBackThereKeepsItLocked() throws Exception {
        // Besides the normal launch, a controller-built main screen lets the test pause and resume
        // it.
        launch();
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        MainActivity main = c.get();
        setPassword(main, "1234", 0, 0, true);
        AppCore.featureFlags.setInt("Autolock", 1);
        c.pause();                                   // leaving the app starts the timer
        c.resume();                                  // back in time: no password
        // Resuming before the autolock time is up starts no password screen.
        assertEquals(null, next(ActivityPassword.class));
        c.pause();
        // 1500 ms is enough for the autolock setting of 1 to run out.
        Thread.sleep(1500);
        c.resume();                                  // too late: locked, the password is asked
        assertFalse(AppCore.appState.unlocked);
        Intent intent = next(ActivityPassword.class);
        assertEquals(103, intent.getIntExtra("requestCode", 0));
        ActivityPassword p = start(ActivityPassword.class, intent);
        // Back, then the dialog's positive button, leaves the app locked: the screen cancels,
        // AppCore.flagL is set and the main screen finishes once it gets the result.
        p.getOnBackPressedDispatcher().onBackPressed();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);      // leave it locked
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        assertTrue(AppCore.flagL);
        shadowOf(main).receiveResult(intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
        assertTrue(main.isFinishing());
        assertFalse(AppCore.appState.unlocked);
    }

    @Test
    public void encryptANoteOpenItLockedThenDecryptIt() throws Exception {
        MainActivity main = launch();
        setPassword(main, "1234", 0, 0, false);
        int id = newLockedNote(main, R.id.subfab3_action_note, "hidden text");
        String[] row = row(id);
        // NoteEnc "1" marks the row encrypted; the plain text is absent and comes back only with
        // the password.
        assertEquals("1", row[0]);
        assertFalse(row[1].contains("hidden text"));
        assertTrue(decrypt(row[1], "1234").contains("hidden text"));

        main.findViewById(R.id.imgHeaderLogo).performClick();      // lock
        // Opening the locked note starts the note screen, which asks for the password itself.
        item(main, id, R.id.container).performClick();
        org.robolectric.android.controller.ActivityController<ActivityNote> c =
                Robolectric.buildActivity(ActivityNote.class, next(ActivityNote.class)).setup();
        ActivityNote n = c.get();
        ActivityPassword p = answer(n, "1234");
        assertEquals(102, p.getIntent().getIntExtra("requestCode", 0));
        assertTrue(AppCore.appState.unlocked);
        assertTrue(AppCore.rowController.decodedData.contains("hidden text"));
        lockSwitch(n);                                              // unlock the note: stored plain
        save(n);
        assertEquals("0", row(id)[0]);
        assertTrue(row(id)[1].contains("hidden text"));

        lockSwitch(n);                                              // locked again, not saved, and autolock
        AppCore.featureFlags.setInt("Autolock", 1);
        c.pause();
        Thread.sleep(1500);
        c.resume();
        Intent intent = next(ActivityPassword.class);
        p = start(ActivityPassword.class, intent);
        p.getOnBackPressedDispatcher().onBackPressed();             // back: the change would be lost
        idle();
        // Backing out with an unsaved change shows the clear-data message; accepting it closes the
        // note still locked.
        assertEquals(app().getString(R.string.clear_data_message), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(n).receiveResult(intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
        assertTrue(n.isFinishing());
        assertFalse(AppCore.appState.unlocked);
        // The switch change after the last save was dropped, so the row stays plain.
        assertEquals("0", row(id)[0]);
    }

    @Test
    public void anEncryptedFolderAndTheCopyOfAnEncryptedNoteAskThePassword() throws Exception {
        MainActivity main = launch();
        setPassword(main, "1234", 0, 0, false);
        int note = newLockedNote(main, R.id.subfab3_action_note, "copy me");
        int folder = newLockedNote(main, R.id.subfab1_action_folder, null);
        assertEquals("1", row(folder)[0]);

        main.findViewById(R.id.imgHeaderLogo).performClick();      // lock
        item(main, note, R.id.clickPanel).performClick();
        // Item 1 of the note's menu is Duplicate; it needs the password while locked.
        dialog().getListView().performItemClick(null, 1, 0);          // Duplicate
        idle();
        answer(main, "1234");
        // The copy is the newest row, so its id is the largest and above the folder's.
        android.database.Cursor c = AppCore.appState.openDatabase().rawQuery("select max(_ID) from MyNotes", null);
        c.moveToFirst();
        int copy = c.getInt(0);
        c.close();
        assertTrue(copy > folder);
        assertEquals("1", row(copy)[0]);
        // The copy stays encrypted under the same password.
        assertTrue(decrypt(row(copy)[1], "1234").contains("copy me"));

        main.findViewById(R.id.imgHeaderLogo).performClick();      // lock
        // Opening the locked folder asks for the password, then enters it as the current parent.
        item(main, folder, R.id.container).performClick();
        ActivityPassword p = answer(main, "1234");
        assertEquals(108, p.getIntent().getIntExtra("requestCode", 0));
        assertTrue(AppCore.appState.unlocked);
        assertEquals(folder, main.parentId);
    }

    @Test
    public void aNewPasswordReencryptsTheEncryptedNotes() throws Exception {
        MainActivity main = launch();
        setPassword(main, "1234", 0, 0, false);
        int id = newLockedNote(main, R.id.subfab3_action_note, "keep me");
        setPassword(main, "5678", 0, 0, false);      // no PIN kept: neither short password nor biometric
        assertEquals(app().getString(R.string.recrypt_success), progressText());
        assertTrue(isPassword("5678"));
        // The note saved under 1234 now decrypts with 5678.
        assertTrue(decrypt(row(id)[1], "5678").contains("keep me"));
        // The session key follows the new password's md5.
        assertEquals(AppCore.appState.md5("5678"), AppCore.appState.sessionKey);
    }
}
