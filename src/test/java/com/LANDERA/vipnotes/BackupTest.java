/*
 * Drives the app's backup, restore, import, export and storage-moving flows end to end under
 * Robolectric. Each test starts the app through main(), opens a screen or menu, and answers the
 * system picker with a tree URI that DocumentsStandIn serves from files under external storage.
 * Background jobs are finished with runWork, which waits on the WorkManager tag, or with
 * runService, which waits on the progress dialog's text. Results are checked on those files, on
 * the attachment folder and on the database through count. The helpers share the app's static
 * state in AppCore and FileStore, so a test must call main() before creating notes or attachments.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.LANDERA.vipnotes.tasks.Reminder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup, restore, import and export, run from the app's screens, menus and alarms. */
public class BackupTest extends AppTest {

    @Before
    public void installDocumentsProvider() {
        // The provider must be registered before any test runs so that the app's ContentResolver
        // and DocumentFile calls on "primary:" URIs reach the files on disk.
        DocumentsStandIn.install();
        // 1L << 36 is 68,719,476,736 bytes, or 16,777,216 blocks of 4096. This ample figure lets
        // space checks pass by default; tests that need a shortage register a small figure for one
        // folder later.
        freeSpace(new File("/"), 1L << 36);
    }

    // ----- helpers -----

    static File storage(String path) {
        return DocumentsStandIn.storage(path);
    }

    /** A folder of shared storage as the system's folder picker returns it. */
    static Uri tree(String path) {
        // The folder is created first because the provider's query returns no row for a missing
        // file, and the app would then see no folder.
        storage(path).mkdirs();
        // Tree("Backups") gives the document id "primary:Backups". DocumentsStandIn.file strips
        // the text up to the colon to find the folder again.
        return DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, "primary:" + path);
    }

    static void write(String path, String text) throws IOException {
        Files.write(storage(path).toPath(), text.getBytes());
    }

    static String read(File file) throws IOException {
        // ISO-8859-1 maps every byte to exactly one char, so comparing two results compares the
        // files byte for byte, even for a database file.
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    static File db() {
        return new File(AppState.getDbPath(AppCore.appState.appContext, AppState.DB_NAME));
    }

    static void freeSpace(File dir, long bytes) {
        // The figure is rounded down to whole 4096-byte blocks. For example, 1000 bytes gives 0
        // free blocks out of 1, so any space check fails.
        int blocks = (int) (bytes / 4096);
        ShadowStatFs.registerStats(dir, blocks + 1, blocks, blocks);
    }

    String string(int id) {
        return app().getString(id);
    }

    MainActivity main() {
        // This confirms the splash screen's dialog and then starts MainActivity from the intent
        // the splash launched. Later helpers rely on that activity existing.
        start(ActivitySplash.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        press(BUTTON_POSITIVE);
        return start(MainActivity.class, nextStarted());
    }

    static void drawer(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    ActivityBackup openBackups(MainActivity main) {
        drawer(main, R.id.menu_backup);
        // The first entry of the backup menu is the one that starts ActivityBackup.
        choose(0);
        return start(ActivityBackup.class, nextStarted());
    }

    /** Taps an entry of the open list dialog, by position or by its menu key. */
    static void choose(Object entry) {
        ListAdapter items = dialog().getListView().getAdapter();
        // An Integer is used as the position directly. Any other value is looked up by comparing
        // it with each MenuItem2.key in order, so it must be a key present in the list.
        int position = entry instanceof Integer ? (Integer) entry : -1;
        for (int i = 0; position < 0; i++) {
            if (entry.equals(((MenuAdapter.MenuItem2) items.getItem(i)).key)) position = i;
        }
        // The click goes through the ListView with no view and id 0, which the dialog's listener
        // receives as a tap on that position.
        dialog().getListView().performItemClick(null, position, 0);
        idle();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the picker the activity started last with the user's choice. */
    void answer(Activity activity, Uri data) {
        // The result is delivered against the last started intent, so this must follow the action
        // that opened the picker and come before any other activity start.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(data));
        idle();
    }

    /** Lets WorkManager run the queued jobs as the system does, while the main thread runs. */
    void runWork() throws Exception {
        waitFor(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosByTag("mytag").get();
                // The emptiness check is needed because allMatch is true on an empty list. Without
                // it, the wait would end before any job with the tag had been queued.
                return !infos.isEmpty() && infos.stream().allMatch(info -> info.getState().isFinished());
            } catch (Exception e) {
                // The checked exceptions of Future.get are wrapped so that the condition lambda
                // can rethrow them unchecked.
                throw new IllegalStateException(e);
            }
        });
        // This runs the main-thread callbacks the finished jobs posted, such as progress dialog
        // updates, before callers make their assertions.
        idle();
    }

    /** Starts the service the app asked for and lets it work, as the system does. */
    void runService(String done) throws Exception {
        // The service is built from the intent the app passed to startService, then given create
        // and one start command with flags 0 and start id 1.
        Robolectric.buildService(MyService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        // Callers pass either the success text or an error prefix, so the wait ends on whichever
        // outcome they expect.
        waitFor(() -> progressText().startsWith(done));
    }

    static String progressText() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.progressMessage);
        // This yields "" when the latest dialog has no progress message view, so wait conditions
        // can call startsWith or equals without a null check.
        return message == null ? "" : message.getText().toString();
    }

    static void progressButton() {
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        idle();
    }

    /** Backs up into the folder shown and closes the progress dialog with its button. */
    void backupNow(ActivityBackup backup) throws Exception {
        click(backup, R.id.button_backup);
        runWork();
        // Passing the text as the assertion message shows the actual progress text if the backup
        // did not finish.
        assertTrue(progressText(), progressText().startsWith(string(R.string.backup_done)));
        progressButton();
    }

    static int newNote(String title, int type, int parent) {
        // The note is built against FileStore.activity, which is set once the app's screens have
        // been started by main().
        NoteData note = new NoteData(FileStore.activity, 0);
        note.title = title;
        // The tests pass -1 to make a folder note. The import test's query on NoteType=-1 treats
        // such a note as a folder.
        note.noteType = type;
        note.parentId = parent;
        note.data = "";
        note.saveToDatabase(FileStore.activity);
        // This is the id as it stands after the save. Callers use it as a parent id and to link
        // attachments.
        return note.noteId;
    }

    static long attach(int noteId, String name, String text) throws IOException {
        write(name, text);
        long id = FileStore.importFile(0L, "text/plain", Uri.fromFile(storage(name)), false, false);
        AppCore.appState.openDatabase().execSQL("update MyFiles set id_note=? where ID=?", new Object[]{noteId, id});
        return id;
    }

    static File attachment(long id) {
        // When attachments are kept outside the database, each one is a file named by its decimal
        // MyFiles ID, for example att/7 for ID 7.
        return new File(AppState.getAttachmentDir(AppCore.appState.appContext), String.valueOf(id));
    }

    static int count(String sql) {
        // Only the first column of the first row is read. Callers use this for count(*) and also
        // to fetch a single _ID, so the query must return at least one row.
        Cursor c = AppCore.appState.openDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Predicate<View> match) {
        // The search is depth-first and pre-order, returning the first view that matches, or null
        // if none does. The cast takes whatever type the caller assigns to.
        if (match.test(view)) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static View text(Activity activity, String text) {
        // Only an exact match on the full text of a TextView counts.
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    static EditText input() {
        return find(dialog().getWindow().getDecorView(), v -> v instanceof EditText);
    }

    /** The row of the note list showing the title, laid out as on the screen. */
    static View row(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // RecyclerView creates and binds row views only during layout, so the list is measured and
        // laid out at 1080×4000 pixels before the search. Rows that fall beyond that height would
        // not exist to be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Because the search is pre-order and findViewById also looks inside descendants, the
        // result is the outermost view whose first topText shows the title. Callers only look up
        // ids under it.
        return find(list, v -> v.findViewById(R.id.topText) != null && title.equals(label((TextView) v.findViewById(R.id.topText))));
    }

    static String label(TextView view) {
        return view.getText().toString();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // These are the labels of the adapter's NoteItem entries, in list order.
        for (int i = 0; i < list.getCount(); i++) names.add(((NoteListAdapter.NoteItem) list.getItemAtPosition(i)).label);
        return names;
    }

    static void itemMenu(ListView list, Object entry) {
        // The click always goes to position 0, so this opens the menu of the first backup in the
        // list.
        list.performItemClick(null, 0, 0);
        idle();
        choose(entry);
    }

    // ----- ActivityBackup and MyWorker -----

    @Test
    public void backupNowThenRestoreBringsBackTheNotesAndTheirFiles() throws Exception {
        MainActivity main = main();
        // Turning on external files keeps attachments as files in the attachment folder, which the
        // later reads of attachment(file) depend on.
        AppCore.featureFlags.setBoolean("filesExternal", true);
        AppCore.featureFlags.saveToDatabase();
        int note = newNote("Shopping", 0, 0);
        long file = attach(note, "list.txt", "milk, bread");

        drawer(main, R.id.menu_backup);
        choose(0);
        // The intent that opened ActivityBackup is kept so that its result can be delivered back
        // to main at the end.
        Intent opened = nextStarted();
        ActivityBackup backup = start(ActivityBackup.class, opened);
        click(backup, R.id.path_text);
        answer(backup, tree("Backups"));
        // The path label shows the document id of the chosen tree.
        assertEquals("primary:Backups", label(backup, R.id.path_text));
        backupNow(backup);
        ListView list = backup.findViewById(R.id.backup_list);
        String name = names(list).get(0);
        // Attachments go into a sibling folder named after the backup, with "_att" in place of
        // ".vnbak".
        assertTrue(storage("Backups/" + name.replace(".vnbak", "_att")).isDirectory());
        assertEquals(db().length(), storage("Backups/" + name).length());
        // Inside that folder, each attachment file is named by its MyFiles ID, as in the app's own
        // attachment folder.
        assertEquals("milk, bread", read(storage("Backups/" + name.replace(".vnbak", "_att/") + file)));

        // The notes change after the backup; the restore brings back what was saved, files too.
        long later = attach(newNote("Later", 0, 0), "later.txt", "new");
        AppCore.deleteNote(String.valueOf(note));
        attachment(file).delete();
        // The first entry of the backup's menu restores it, and the positive button confirms the
        // restore.
        itemMenu(list, 0);
        press(BUTTON_POSITIVE);
        runWork();
        assertEquals(string(R.string.restore_done), progressText());
        assertEquals(1, count("select count(*) from MyNotes where NoteName='Shopping'"));
        assertEquals(0, count("select count(*) from MyNotes where NoteName='Later'"));
        assertEquals("milk, bread", read(attachment(file)));
        assertFalse(attachment(later).exists());

        // Back on the main screen the app offers to restart on the restored notes.
        progressButton();
        backup.finish();
        // The result is handed back by hand against the kept intent; that is what makes main show
        // the restart dialog.
        shadowOf(main).receiveResult(opened, shadowOf(backup).getResultCode(), shadowOf(backup).getResultIntent());
        waitFor(() -> dialog() != null && string(R.string.restart_dialog_message).equals(message()));
    }

    @Test
    public void aBackupsMenuSendsRenamesAndDeletesIt() throws Exception {
        MainActivity main = main();
        AppCore.featureFlags.setBoolean("filesExternal", true);
        attach(newNote("Trip", 0, 0), "plan.txt", "go");
        ActivityBackup backup = openBackups(main);
        click(backup, R.id.path_text);
        answer(backup, tree("Backups"));
        backupNow(backup);
        ListView list = backup.findViewById(R.id.backup_list);
        NoteListAdapter.NoteItem item = (NoteListAdapter.NoteItem) list.getItemAtPosition(0);

        // Entry 1 starts a chooser. The ACTION_SEND it wraps carries the backup's URI as its
        // stream.
        itemMenu(list, 1);
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(item.uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        itemMenu(list, 2);
        // The rename dialog is prefilled with the current name.
        assertEquals(item.label, input().getText().toString());
        input().setText("before trip.vnbak");
        press(BUTTON_POSITIVE);
        assertEquals(Arrays.asList("before trip.vnbak"), names(list));

        // Deleting takes the attachment folder of the backup's name with it.
        storage("Backups/before trip_att").mkdirs();
        itemMenu(list, 3);
        assertEquals(0, list.getCount());
        // Only the folder under the original name is left. The rename did not move it, and the
        // delete removed just the "_att" folder matching the current name.
        assertEquals(Arrays.asList(item.label.replace(".vnbak", "_att")), Arrays.asList(storage("Backups").list()));
    }

    @Test
    public void tabsKeepAFolderEachAndTheSyncTabRefreshesOneBackup() throws Exception {
        MainActivity main = main();
        ActivityBackup backup = openBackups(main);
        // With attachments inside the database there is one tab and the path label reads
        // backup_path.
        assertEquals(1, ((TabLayout) backup.findViewById(R.id.tablayout)).getTabCount());
        assertEquals(string(R.string.backup_path), label(backup, R.id.backup_folder_label));
        click(backup, R.id.path_text);
        answer(backup, tree("Export"));
        backup.finish();

        AppCore.featureFlags.setBoolean("filesExternal", true);
        long file = attach(newNote("Trip", 0, 0), "plan.txt", "go");
        // A second attachment, linked to note 0, is added so that the sync below has a file that
        // has not changed.
        attach(0, "map.txt", "hills");
        backup = openBackups(main);
        TabLayout tabs = backup.findViewById(R.id.tablayout);
        // Once external files are on, the first tab is the export one, and it has kept the folder
        // chosen earlier.
        assertEquals(string(R.string.backup_export), label(backup, R.id.backup_folder_label));
        assertEquals("primary:Export", label(backup, R.id.path_text));
        tabs.getTabAt(1).select();
        idle();
        assertEquals(string(R.string.backup_synk), label(backup, R.id.backup_folder_label));
        assertEquals("", label(backup, R.id.path_text));
        // The sync tab starts with no folder and hides the backup button.
        assertEquals(View.GONE, backup.findViewById(R.id.button_backup).getVisibility());
        click(backup, R.id.path_text);
        answer(backup, tree("Sync"));
        backupNow(backup);

        // The next sync backup replaces the database and copies only the files changed since.
        write("Sync/vipnotes_att/" + (file + 1), "old copy");
        Files.write(attachment(file).toPath(), "go north".getBytes());
        // The modified time is set a minute ahead so the rewritten file counts as changed even if
        // both syncs fall within the same second.
        attachment(file).setLastModified(System.currentTimeMillis() + 60_000);
        backupNow(backup);
        ListView list = backup.findViewById(R.id.backup_list);
        // A sync backup keeps one fixed name, vipnotes.vnbak, rather than adding a new file each
        // time.
        assertEquals(Arrays.asList("vipnotes.vnbak"), names(list));
        assertEquals("go north", read(storage("Sync/vipnotes_att/" + file)));
        assertEquals("old copy", read(storage("Sync/vipnotes_att/" + (file + 1))));

        tabs.getTabAt(0).select();
        idle();
        assertEquals("primary:Export", label(backup, R.id.path_text));
        // The export tab keeps its own folder, and that folder holds no backups, so its list is
        // empty.
        assertEquals(0, list.getCount());
    }

    @Test
    public void sendAfterBackupIsKeptInTheSettings() throws Exception {
        MainActivity main = main();
        CheckBox ask = openBackups(main).findViewById(R.id.ask_after_checkBox);
        assertFalse(ask.isChecked());
        ask.performClick();
        // Tapping the checkbox stores the setting at once as the text "true". The reopened screen
        // reads it back.
        assertEquals("true", AppCore.appState.getSettingString("BackupSendAfter"));
        assertTrue(((CheckBox) openBackups(main).findViewById(R.id.ask_after_checkBox)).isChecked());
    }

    @Test
    public void noBackupWithoutSpaceAndNoRestoreFromAFileThatIsNoDatabase() throws Exception {
        MainActivity main = main();
        ActivityBackup backup = openBackups(main);
        click(backup, R.id.path_text);
        answer(backup, tree("Small"));
        // 1000 bytes rounds down to 0 free blocks for that folder.
        freeSpace(storage("Small"), 1000);
        click(backup, R.id.button_backup);
        // The space check runs before any work is queued, so the message appears without runWork
        // and nothing is written.
        assertTrue(progressText(), progressText().startsWith("Not enough space, "));
        assertEquals(0, storage("Small").list().length);
        progressButton();

        write("Small/notes.db", "not a database");
        // After the reload, a file ending in .db shows up in the list and can be chosen for
        // restore.
        backup.reloadBackupList();
        idle();
        itemMenu(backup.findViewById(R.id.backup_list), 0);
        press(BUTTON_POSITIVE);
        assertEquals(string(R.string.wrong_filetype), ShadowToast.getTextOfLatestToast());
        // The restore is refused with a toast and the database keeps its state, with no notes.
        assertEquals(0, count("select count(*) from MyNotes"));
    }

    @Test
    public void aScheduledBackupRunsTheSameBackupAndReportsIt() throws Exception {
        main();
        Reminder task = new Reminder();
        task.reminderType = 1;
        task.repeatType = "day";
        task.persistent = false;
        // A reminder with type 1 and a data URI acts as a scheduled backup into that folder.
        task.dataUri = tree("Nightly");
        task.saveToDatabase();
        task.scheduleAlarm(app());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm's PendingIntent stands for the alarm going off. The backup job it
        // queues is then finished by runWork.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        idle();
        runWork();
        String[] files = storage("Nightly").list();
        assertTrue(files[0].endsWith(".vnbak"));
        assertEquals(db().length(), storage("Nightly/" + files[0]).length());
        assertTrue(notifications().contains(string(R.string.reminder_backup_success)));

        // A folder removed since fails the next run, and the notification tells why.
        DocumentsStandIn.deleteTree(storage("Nightly"));
        // The reminder repeats daily, so a next alarm is scheduled and can be fired the same way.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        idle();
        runWork();
        assertTrue(notifications().toString(), notifications().stream().anyMatch(text -> text.startsWith(string(R.string.backup_unable_to_create_file))));
    }

    List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns a notification without text into "null" rather than failing.
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    // ----- the main screen -----

    @Test
    public void theBackupMenuSharesTheDatabaseAndRestoresItFromAPickedFile() throws Exception {
        MainActivity main = main();
        newNote("Kept", 0, 0);
        // The database is closed before the copy so that the file on disk is complete. The copy
        // therefore holds "Kept" but not the note added after it.
        AppCore.appState.closeDatabase();
        Uri download = tree("Download");
        Files.copy(db().toPath(), storage("Download/notes.vnbak").toPath());
        newNote("Added later", 0, 0);

        drawer(main, R.id.menu_backup);
        // Entry 2 of the backup menu shares the database file itself.
        choose(2);
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        AppCore.appState.closeDatabase();
        InputStream shared = app().getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The buffer is one byte longer than the file, so a read of exactly the file's length
        // shows the stream holds no more than the database.
        byte[] bytes = new byte[(int) db().length() + 1];
        assertEquals(db().length(), shared.read(bytes));
        shared.close();

        drawer(main, R.id.menu_backup);
        // Entry 3 restores from a file picked with ACTION_GET_CONTENT.
        choose(3);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app()).peekNextStartedActivity().getAction());
        // The picked file is given as a document URI inside the Download tree, the way the picker
        // returns it.
        Uri picked = DocumentsStandIn.uri(download, storage("Download/notes.vnbak"));
        answer(main, picked);
        assertTrue(message().endsWith(picked.toString()));
        press(BUTTON_POSITIVE);
        waitFor(() -> string(R.string.import_end).equals(progressText()));
        progressButton();
        // The activity is started again so that it opens the restored database before counting.
        start(MainActivity.class);
        assertEquals(1, count("select count(*) from MyNotes where NoteName='Kept'"));
        assertEquals(0, count("select count(*) from MyNotes where NoteName='Added later'"));
    }

    @Test
    public void theBackupMenuKeepsTheDatabaseWhileFilesAreOutsideOrPastTheFreeLimit() throws Exception {
        MainActivity main = main();
        AppCore.featureFlags.setBoolean("filesExternal", true);
        drawer(main, R.id.menu_backup);
        choose(2);
        // Sharing the database alone is refused while attachments live outside it.
        assertEquals(string(R.string.files_external_feature_blocked), ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 11; i++) newNote("Note " + i, 0, 0);
        // With eleven notes in the free edition, a restore is refused before any picker opens. The
        // loop drains every started intent to check that none is ACTION_GET_CONTENT.
        AppCore.appState.initFreeEdition();
        drawer(main, R.id.menu_backup);
        choose(3);
        assertEquals(string(R.string.no_save_without_password), ShadowToast.getTextOfLatestToast());
        for (Intent next; (next = nextStarted()) != null; ) assertFalse(Intent.ACTION_GET_CONTENT.equals(next.getAction()));
    }

    @Test
    public void importDatabaseChecksTheSpaceAndOffersAnotherFolder() throws Exception {
        MainActivity main = main();
        drawer(main, R.id.menu_import);
        // With ample space, the import menu copies the database to BACKUP_DB_NAME in the same
        // folder, at the same size.
        File copy = new File(db().getParent(), AppState.BACKUP_DB_NAME);
        assertEquals(db().length(), copy.length());
        copy.delete();

        freeSpace(db().getParentFile(), 1000);
        drawer(main, R.id.menu_import);
        // With 0 free blocks, a dialog offers a choice instead of copying. The negative button
        // copies nothing, the neutral one copies into the database folder anyway, and the positive
        // one asks for another folder.
        assertTrue(message(), message().startsWith("Not enough space, "));
        press(BUTTON_NEGATIVE);
        assertFalse(copy.exists());
        drawer(main, R.id.menu_import);
        press(BUTTON_NEUTRAL);
        assertEquals(db().length(), copy.length());
        drawer(main, R.id.menu_import);
        press(BUTTON_POSITIVE);
        answer(main, tree("Import"));
        // The database is closed so the file on disk is final before it is compared byte for byte
        // with the copy.
        AppCore.appState.closeDatabase();
        assertEquals(read(db()), read(storage("Import/" + AppState.BACKUP_DB_NAME)));
    }

    @Test
    public void importAFolderOfFilesAsNotes() throws Exception {
        MainActivity main = main();
        // The Drinks folder's URI is kept for the second import below.
        Uri folder = tree("Recipes/Drinks");
        write("Recipes/cake.txt", "Flour");
        write("Recipes/soup.txt", "Boil the water");
        write("Recipes/photo.jpg", "a picture of a cake");
        write("Recipes/menu, old.jpg", "the old menu");
        write("Recipes/Drinks/tea.txt", "Steep");

        shadowOf(main).clickMenuItem(R.id.menu_import_folder);
        idle();
        answer(main, tree("Recipes"));
        // Only files ending in ".txt" become notes. As the queries show, the other files are
        // attached to the cake.txt note, and its text names them, "menu, old.jpg" before
        // "photo.jpg".
        input().setText(".txt");
        press(BUTTON_POSITIVE);
        waitFor(() -> string(R.string.note_exported).equals(progressText()));
        int cake = count("select _ID from MyNotes where NoteName='cake.txt' and id_parent=0");
        // The subfolder becomes a folder note (type -1) at the top level. The notes for its files
        // hang under it.
        int drinks = count("select _ID from MyNotes where NoteName='Drinks' and NoteType=-1 and id_parent=0");
        assertEquals(1, count("select count(*) from MyNotes where NoteName='soup.txt' and NoteData like '%Boil the water%'"));
        assertEquals(1, count("select count(*) from MyNotes where NoteName='tea.txt' and id_parent=" + drinks));
        assertEquals(1, count("select count(*) from MyFiles where filename='photo.jpg' and id_note=" + cake));
        assertEquals(1, count("select count(*) from MyNotes where _ID=" + cake + " and NoteData like '%menu, old.jpg%photo.jpg%'"));
        assertTrue(row(main, "soup.txt") != null && row(main, "Drinks") != null);

        // With subfolders, a folder without folders is taken flat: its files join its main note.
        write("Recipes/Drinks/milk.txt", "Warm");
        shadowOf(main).clickMenuItem(R.id.menu_import_folder);
        idle();
        answer(main, folder);
        input().setText(".txt");
        ((android.widget.RadioButton) dialog().findViewById(R.id.rb_recursive_yes)).setChecked(true);
        press(BUTTON_POSITIVE);
        waitFor(() -> string(R.string.note_exported).equals(progressText()));
        assertEquals(1, count("select count(*) from MyFiles where filename='tea.txt'"));
        assertEquals(1, count("select count(*) from MyNotes where NoteName='milk.txt' and id_parent=0"));
    }

    @Test
    public void exportSelectedNotesOneNoteAndTheCurrentFolder() throws Exception {
        MainActivity main = main();
        int trip = newNote("Trip", -1, 0);
        attach(newNote("Plan", 0, trip), "route.txt", "north");
        newNote("Todo", 0, 0);
        write("milk.txt", "Warm the milk");
        // A note is made from a file, so its title is the file name "milk.txt".
        new FileImporter().createNoteFromFile(main, DocumentFile.fromFile(storage("milk.txt")), 0);
        main.refreshNotes();
        idle();

        row(main, "Todo").findViewById(R.id.container).performLongClick();
        idle();
        text(main, "Export").performClick();
        press(BUTTON_POSITIVE);
        answer(main, tree("Selected"));
        waitFor(() -> string(R.string.main_msg_export_complete).equals(progressText()));
        assertEquals(Arrays.asList("Todo"), Arrays.asList(storage("Selected").list()));
        assertTrue(storage("Selected/Todo/Todo").isFile());
        click(main, R.id.button_mode);

        row(main, "Trip").findViewById(R.id.clickPanel).performClick();
        idle();
        // The item menu's export entry is chosen by key and writes the folder's whole subtree,
        // attachments included, as in One/Trip/Plan/route.txt.
        choose("CMENU_CODE_EXPORTONE");
        press(BUTTON_POSITIVE);
        answer(main, tree("One"));
        waitFor(() -> string(R.string.main_msg_export_complete).equals(progressText()));
        assertEquals("north", read(storage("One/Trip/Plan/route.txt")));
        assertEquals(Arrays.asList("Trip"), Arrays.asList(storage("One").list()));

        shadowOf(main).clickMenuItem(R.id.menu_export_folder);
        press(BUTTON_POSITIVE);
        answer(main, tree("All"));
        waitFor(() -> string(R.string.main_msg_export_complete).equals(progressText()));
        assertTrue(storage("All/Trip/Plan/route.txt").exists() && storage("All/Todo/Todo").isFile());
        // An exported note is its title line then its text, each ended with CRLF.
        assertEquals("milk.txt\r\nWarm the milk\r\n", read(storage("All/milk.txt/milk.txt")));
    }

    // ----- MyService, from the settings -----

    @Test
    public void movingTheFilesOutAndBackIntoTheDatabaseKeepsThem() throws Exception {
        MainActivity main = main();
        long file = attach(newNote("Photo", 0, 0), "cat.txt", "meow");
        drawer(main, R.id.menu_settings);
        ActivitySettings settings = start(ActivitySettings.class, nextStarted());
        text(settings, "Files path").performClick();
        // Entry 1 moves attachments out to files, and the service turns on the feature flag. Entry
        // 0 moves them back into the database and turns the flag off.
        choose(1);
        press(BUTTON_POSITIVE);
        runService(string(R.string.movefilecomplete));
        assertTrue(AppCore.featureFlags.getBoolean("filesExternal"));
        assertEquals("meow", read(attachment(file)));
        progressButton();

        text(settings, "Files path").performClick();
        choose(0);
        press(BUTTON_POSITIVE);
        runService(string(R.string.movefilecomplete));
        assertFalse(AppCore.featureFlags.getBoolean("filesExternal"));
        assertFalse(attachment(file).exists());
        // Once moved back, the attachment no longer exists as a file and its bytes come from the
        // database record.
        assertEquals("meow", new String(FileStore.loadFileRecord(file, 2, null).data));
    }

    @Test
    public void movingTheDatabaseChecksTheSpaceAndTakesTheFilesAlong() throws Exception {
        MainActivity main = main();
        AppCore.featureFlags.setBoolean("filesExternal", true);
        AppCore.featureFlags.saveToDatabase();
        long file = attach(newNote("Photo", 0, 0), "cat.txt", "meow");
        // The first external files directory is the target of the database move.
        File external = app().getExternalFilesDirs(null)[0];
        drawer(main, R.id.menu_settings);
        ActivitySettings settings = start(ActivitySettings.class, nextStarted());
        freeSpace(external, 1000);
        text(settings, "Database path").performClick();
        choose(1);
        press(BUTTON_POSITIVE);
        // The service reports a lack of space with err_checksize. The wait matches its text up to
        // the colon, and the database stays where it was.
        runService(string(R.string.err_checksize).split(":")[0]);
        assertTrue(app().getDatabasePath(AppState.DB_NAME).exists());
        progressButton();

        // 1L << 30 is 1,073,741,824 bytes, enough for the move to pass the check.
        freeSpace(external, 1L << 30);
        text(settings, "Database path").performClick();
        choose(1);
        press(BUTTON_POSITIVE);
        runService(string(R.string.move_database_complete));
        assertEquals(new File(external, "databases/MyData.db").getPath(), AppState.getDbPath(app(), AppState.DB_NAME));
        assertFalse(app().getDatabasePath(AppState.DB_NAME).exists());
        // The attachment folder moves with the database, to databases/att beside it.
        assertEquals("meow", read(new File(external, "databases/att/" + file)));
        // The app opens the database at its new place when it starts again.
        SQLiteDatabase moved = SQLiteDatabase.openDatabase(AppState.getDbPath(app(), AppState.DB_NAME), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, android.database.DatabaseUtils.longForQuery(moved, "select count(*) from MyNotes where NoteName='Photo'", null));
        moved.close();
    }
}
