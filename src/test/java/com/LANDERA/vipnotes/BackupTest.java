package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: backup, restore, import and export, run from the app's screens. */
public class BackupTest extends AppTest {

    /** The system's external-storage documents provider (the host of the folder pickers), over Robolectric's external storage. */
    public static class Docs extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";

        static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
        }

        static Uri uri(Uri tree, File f) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            return DocumentsContract.buildDocumentUriUsingTree(tree, "primary:" + f.getAbsolutePath().substring(root.length() + 1));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            String[] cols = projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME};
            MatrixCursor cursor = new MatrixCursor(cols);
            File f = file(uri);
            File[] list = uri.getPath().endsWith("/children") ? f.listFiles() : f.exists() ? new File[]{f} : new File[0];
            for (File e : list) {
                boolean dir = e.isDirectory();
                Map<String, Object> row = new HashMap<>();
                row.put(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri(uri, e)));
                row.put(Document.COLUMN_DISPLAY_NAME, e.getName());
                row.put(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream");
                row.put(Document.COLUMN_SIZE, e.length());
                row.put(Document.COLUMN_LAST_MODIFIED, e.lastModified());
                row.put(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
                Object[] values = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) values[i] = row.get(cols[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle in) {
            Uri uri = in.getParcelable(DocumentsContract.EXTRA_URI);
            File f = file(uri);
            Bundle out = new Bundle();
            String name = in.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                if (method.equals("android:createDocument")) {
                    File n = new File(f, name);
                    if (Document.MIME_TYPE_DIR.equals(in.getString(Document.COLUMN_MIME_TYPE)) ? !n.mkdir() : !n.createNewFile()) throw new IOException("exists: " + n);
                    out.putParcelable(DocumentsContract.EXTRA_URI, uri(uri, n));
                } else if (method.equals("android:renameDocument")) {
                    File n = new File(f.getParentFile(), name);
                    if (!f.renameTo(n)) throw new IOException("not renamed: " + f);
                    out.putParcelable(DocumentsContract.EXTRA_URI, uri(uri, n));
                } else if (method.equals("android:deleteDocument")) {
                    deleteTree(f);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }

        static void deleteTree(File f) {
            File[] list = f.listFiles();
            if (list != null) for (File c : list) deleteTree(c);
            f.delete();
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Before
    public void installDocumentsProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = Docs.AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = Docs.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(Docs.class).create(info);
        shadowOf(app().getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app().getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        freeSpace(new File("/"), 1L << 36);
    }

    // ----- helpers -----

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** A folder of shared storage as the system's folder picker returns it. */
    static Uri tree(String path) {
        storage(path).mkdirs();
        return DocumentsContract.buildTreeDocumentUri(Docs.AUTHORITY, "primary:" + path);
    }

    static void freeSpace(File dir, long bytes) {
        int blocks = (int) (bytes / 4096);
        ShadowStatFs.registerStats(dir, blocks + 1, blocks, blocks);
    }

    MainActivity main() {
        start(ActivitySplash.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        press(DialogInterface.BUTTON_POSITIVE);
        return start(MainActivity.class, nextStarted());
    }

    static void drawer(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Taps an entry of the open list dialog. */
    static void choose(int position) {
        dialog().getListView().performItemClick(null, position, 0);
        idle();
    }

    /** Taps the entry of the open menu dialog with the key. */
    static void chooseKey(String key) {
        android.widget.ListAdapter items = dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (key.equals(((MenuAdapter.MenuItem2) items.getItem(i)).key)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    /** Answers the picker the activity started last with the user's choice. */
    void answer(Activity activity, Uri data) {
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(data));
        idle();
    }

    /** Lets WorkManager run the queued jobs, as the system does, while the main thread runs. */
    void runWork() throws Exception {
        for (int i = 0; i < 2400; i++) {
            List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosByTag("mytag").get();
            boolean done = !infos.isEmpty();
            for (WorkInfo info : infos) done &= info.getState().isFinished();
            idle();
            if (done) return;
            Thread.sleep(25);
        }
        throw new AssertionError("work did not finish");
    }

    static String progressText() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.progressMessage);
        return message == null ? "" : message.getText().toString();
    }

    static void progressButton() {
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        idle();
    }

    static int newNote(String title, int type, int parent) {
        NoteData note = new NoteData(FileStore.activity, 0);
        note.title = title;
        note.noteType = type;
        note.parentId = parent;
        note.data = "";
        note.saveToDatabase(FileStore.activity);
        return note.noteId;
    }

    /** The note list as the user sees it, laid out. */
    static List<View> rows(MainActivity main) {
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static View row(MainActivity main, String title) {
        for (View row : rows(main)) {
            if (title.equals(((TextView) row.findViewById(R.id.topText)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** The view showing the text (a label or a button). */
    static View text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static long attach(int noteId, String name, String text) throws IOException {
        File source = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(source.toPath(), text.getBytes());
        long id = FileStore.importFile(0L, "text/plain", Uri.fromFile(source), false, false);
        AppCore.appState.openDatabase().execSQL("update MyFiles set id_note=? where ID=?", new Object[]{noteId, id});
        return id;
    }

    static int count(String sql) {
        Cursor c = AppCore.appState.openDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((NoteListAdapter.NoteItem) list.getItemAtPosition(i)).label);
        return names;
    }

    /** Backs up into the folder shown and closes the progress dialog with its button. */
    void backupNow(ActivityBackup backup) throws Exception {
        click(backup, R.id.button_backup);
        runWork();
        assertTrue(progressText(), progressText().startsWith(app().getString(R.string.backup_done)));
        progressButton();
    }

    /** Runs the main thread until the condition holds (work on the app's own threads). */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String read(Uri uri) throws IOException {
        java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return new String(bytes, "ISO-8859-1");
    }

    static String dbBytes() throws IOException {
        return new String(Files.readAllBytes(new File(AppState.getDbPath(RuntimeEnvironment.getApplication(), AppState.DB_NAME)).toPath()), "ISO-8859-1");
    }

    ActivityBackup openBackups(MainActivity main) {
        drawer(main, R.id.menu_backup);
        choose(0);
        return start(ActivityBackup.class, nextStarted());
    }

    // ----- jobs -----

    @Test
    public void backupNowThenRestoreBringsBackTheNotesAndTheirFiles() throws Exception {
        MainActivity main = main();
        AppCore.featureFlags.setBoolean("filesExternal", true);
        AppCore.featureFlags.saveToDatabase();
        int note = newNote("Shopping", 0, 0);
        long file = attach(note, "list.txt", "milk, bread");
        File attachment = new File(AppState.getAttachmentDir(app()), String.valueOf(file));
        assertTrue(attachment.exists());

        drawer(main, R.id.menu_backup);
        choose(0);
        Intent opened = nextStarted();
        ActivityBackup backup = start(ActivityBackup.class, opened);
        click(backup, R.id.path_text);
        answer(backup, tree("Backups"));
        assertEquals("primary:Backups", ((TextView) backup.findViewById(R.id.path_text)).getText().toString());
        backupNow(backup);
        ListView list = backup.findViewById(R.id.backup_list);
        assertEquals(1, list.getCount());
        String name = ((NoteListAdapter.NoteItem) list.getItemAtPosition(0)).label;
        assertTrue(name, name.endsWith(".vnbak"));
        File saved = new File(storage("Backups"), name.replace(".vnbak", "_att/" + file));
        assertEquals("milk, bread", new String(Files.readAllBytes(saved.toPath())));

        // The notes change after the backup; the restore brings back what was saved.
        AppCore.deleteNote(String.valueOf(note));
        attachment.delete();
        newNote("Later", 0, 0);
        list.performItemClick(null, 0, 0);
        idle();
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        runWork();
        assertEquals(app().getString(R.string.restore_done), progressText());
        assertEquals(1, count("select count(*) from MyNotes where NoteName='Shopping'"));
        assertEquals(0, count("select count(*) from MyNotes where NoteName='Later'"));
        assertEquals("milk, bread", new String(Files.readAllBytes(attachment.toPath())));

        // Back on the main screen the app offers to restart on the restored notes.
        progressButton();
        backup.finish();
        shadowOf(main).receiveResult(opened, shadowOf(backup).getResultCode(), shadowOf(backup).getResultIntent());
        waitFor(() -> dialog() != null && app().getString(R.string.restart_dialog_message).equals(
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString()));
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
        String base = item.label.replace(".vnbak", "");

        list.performItemClick(null, 0, 0);
        idle();
        choose(1);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(item.uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        list.performItemClick(null, 0, 0);
        idle();
        choose(2);
        EditText input = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals(item.label, input.getText().toString());
        input.setText("before trip.vnbak");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("before trip.vnbak"), names(list));
        assertTrue(storage("Backups/before trip.vnbak").exists());

        // Deleting takes the attachment folder of the backup's name with it.
        storage("Backups/before trip_att").mkdirs();
        list.performItemClick(null, 0, 0);
        idle();
        choose(3);
        assertEquals(0, list.getCount());
        assertEquals(Arrays.asList(base + "_att"), Arrays.asList(storage("Backups").list()));
    }

    @Test
    public void tabsKeepAFolderEachAndTheSyncTabReusesOneBackup() throws Exception {
        MainActivity main = main();
        ActivityBackup backup = openBackups(main);
        TabLayout tabs = backup.findViewById(R.id.tablayout);
        assertEquals(1, tabs.getTabCount());
        assertEquals(app().getString(R.string.backup_path), ((TextView) backup.findViewById(R.id.backup_folder_label)).getText().toString());
        click(backup, R.id.path_text);
        answer(backup, tree("Export"));
        backup.finish();

        AppCore.featureFlags.setBoolean("filesExternal", true);
        attach(newNote("Trip", 0, 0), "plan.txt", "go");
        backup = openBackups(main);
        tabs = backup.findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(app().getString(R.string.backup_export), ((TextView) backup.findViewById(R.id.backup_folder_label)).getText().toString());
        assertEquals("primary:Export", ((TextView) backup.findViewById(R.id.path_text)).getText().toString());
        tabs.getTabAt(1).select();
        idle();
        assertEquals(app().getString(R.string.backup_synk), ((TextView) backup.findViewById(R.id.backup_folder_label)).getText().toString());
        assertEquals("", ((TextView) backup.findViewById(R.id.path_text)).getText().toString());
        assertEquals(View.GONE, backup.findViewById(R.id.button_backup).getVisibility());
        click(backup, R.id.path_text);
        answer(backup, tree("Sync"));
        backupNow(backup);
        backupNow(backup);
        ListView list = backup.findViewById(R.id.backup_list);
        assertEquals(Arrays.asList("vipnotes.vnbak"), names(list));
        assertEquals(1, storage("Sync/vipnotes_att").list().length);

        tabs.getTabAt(0).select();
        idle();
        assertEquals("primary:Export", ((TextView) backup.findViewById(R.id.path_text)).getText().toString());
        assertEquals(0, list.getCount());
    }

    @Test
    public void sendAfterBackupIsKeptInTheSettings() throws Exception {
        MainActivity main = main();
        ActivityBackup backup = openBackups(main);
        CheckBox ask = backup.findViewById(R.id.ask_after_checkBox);
        assertFalse(ask.isChecked());
        ask.performClick();
        assertEquals("true", AppCore.appState.getSettingString("BackupSendAfter"));
        backup.finish();
        assertTrue(((CheckBox) openBackups(main).findViewById(R.id.ask_after_checkBox)).isChecked());
    }

    @Test
    public void noBackupWithoutSpaceAndNoRestoreFromAFileThatIsNoDatabase() throws Exception {
        MainActivity main = main();
        ActivityBackup backup = openBackups(main);
        click(backup, R.id.path_text);
        answer(backup, tree("Small"));
        freeSpace(storage("Small"), 1000);
        click(backup, R.id.button_backup);
        assertTrue(progressText(), progressText().startsWith("Not enough space, "));
        assertEquals(0, storage("Small").list().length);
        progressButton();

        Files.write(storage("Small/notes.db").toPath(), "not a database".getBytes());
        backup.reloadBackupList();
        idle();
        ListView list = backup.findViewById(R.id.backup_list);
        list.performItemClick(null, 0, 0);
        idle();
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.wrong_filetype), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("notes.db"), names(list));
        assertTrue(AppState.getDbSize(app()) > 0);
    }

    @Test
    public void theMainBackupMenuSharesTheDatabaseAndRestoresItFromAPickedFile() throws Exception {
        MainActivity main = main();
        newNote("Kept", 0, 0);
        AppCore.appState.closeDatabase();
        Uri download = tree("Download");
        Files.copy(new File(AppState.getDbPath(app(), AppState.DB_NAME)).toPath(), storage("Download/notes.vnbak").toPath());
        newNote("Added later", 0, 0);

        drawer(main, R.id.menu_backup);
        choose(2);
        Intent chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        AppCore.appState.closeDatabase();
        assertEquals(dbBytes(), read(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        drawer(main, R.id.menu_backup);
        choose(3);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app()).peekNextStartedActivity().getAction());
        Uri picked = Docs.uri(download, storage("Download/notes.vnbak"));
        answer(main, picked);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().endsWith(picked.toString()));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> app().getString(R.string.import_end).equals(progressText()));
        AppCore.initialize(main);
        assertEquals(1, count("select count(*) from MyNotes where NoteName='Kept'"));
        assertEquals(0, count("select count(*) from MyNotes where NoteName='Added later'"));
    }

    @Test
    public void importDatabaseChecksTheSpaceAndOffersAnotherFolder() throws Exception {
        MainActivity main = main();
        freeSpace(new File(AppState.getDbPath(app(), AppState.DB_NAME)).getParentFile(), 1000);
        drawer(main, R.id.menu_import);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("Not enough space, "));
        press(DialogInterface.BUTTON_POSITIVE);
        answer(main, tree("Import"));
        AppCore.appState.closeDatabase();
        assertEquals(dbBytes(), new String(Files.readAllBytes(storage("Import/MyData1.db").toPath()), "ISO-8859-1"));
    }

    @Test
    public void importAFolderOfFilesAsNotes() throws Exception {
        MainActivity main = main();
        Uri folder = tree("Recipes");
        storage("Recipes/Drinks").mkdirs();
        Files.write(storage("Recipes/cake.txt").toPath(), "Flour".getBytes());
        Files.write(storage("Recipes/soup.txt").toPath(), "Boil the water".getBytes());
        Files.write(storage("Recipes/photo.jpg").toPath(), "a picture of a cake".getBytes());
        Files.write(storage("Recipes/Drinks/tea.txt").toPath(), "Steep".getBytes());

        shadowOf(main).clickMenuItem(R.id.menu_import_folder);
        idle();
        answer(main, folder);
        find(dialog().getWindow().getDecorView(), EditText.class).setText(".txt");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> app().getString(R.string.note_exported).equals(progressText()));
        int cake = count("select _ID from MyNotes where NoteName='cake.txt' and id_parent=0");
        int drinks = count("select _ID from MyNotes where NoteName='Drinks' and NoteType=-1 and id_parent=0");
        assertEquals(1, count("select count(*) from MyNotes where NoteName='soup.txt' and NoteData like '%Boil the water%'"));
        assertEquals(1, count("select count(*) from MyNotes where NoteName='tea.txt' and id_parent=" + drinks));
        assertEquals(1, count("select count(*) from MyFiles where filename='photo.jpg' and id_note=" + cake));
        assertTrue(rows(main).size() >= 3);
        row(main, "soup.txt");
    }

    @Test
    public void exportSelectedNotesOneNoteAndTheCurrentFolder() throws Exception {
        MainActivity main = main();
        int trip = newNote("Trip", -1, 0);
        attach(newNote("Plan", 0, trip), "route.txt", "north");
        newNote("Todo", 0, 0);
        main.refreshNotes();
        idle();

        row(main, "Todo").findViewById(R.id.container).performLongClick();
        idle();
        text(main.findViewById(R.id.toolbar_bottom), "Export").performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        answer(main, tree("Selected"));
        waitFor(() -> app().getString(R.string.main_msg_export_complete).equals(progressText()));
        assertEquals(Arrays.asList("Todo"), Arrays.asList(storage("Selected").list()));
        assertTrue(storage("Selected/Todo/Todo").isFile());
        click(main, R.id.button_mode);

        row(main, "Trip").findViewById(R.id.clickPanel).performClick();
        idle();
        chooseKey("CMENU_CODE_EXPORTONE");
        press(DialogInterface.BUTTON_POSITIVE);
        answer(main, tree("One"));
        waitFor(() -> app().getString(R.string.main_msg_export_complete).equals(progressText()));
        assertEquals("north", new String(Files.readAllBytes(storage("One/Trip/Plan/route.txt").toPath())));
        assertEquals(Arrays.asList("Trip"), Arrays.asList(storage("One").list()));

        shadowOf(main).clickMenuItem(R.id.menu_export_folder);
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        answer(main, tree("All"));
        waitFor(() -> app().getString(R.string.main_msg_export_complete).equals(progressText()));
        assertTrue(storage("All/Trip/Plan/route.txt").exists() && storage("All/Todo/Todo").isFile());
    }

    @Test
    public void aScheduledBackupRunsTheSameBackupAndReportsIt() throws Exception {
        main();
        com.LANDERA.vipnotes.tasks.Reminder task = new com.LANDERA.vipnotes.tasks.Reminder();
        task.reminderType = 1;
        task.reminderName = "Nightly";
        task.repeatType = "day";
        task.persistent = false;
        task.dataUri = tree("Nightly");
        task.saveToDatabase();
        task.scheduleAlarm(app());
        android.app.AlarmManager alarms = (android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        idle();
        runWork();
        String[] files = storage("Nightly").list();
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(".vnbak"));
        assertEquals(AppState.getDbSize(app()), storage("Nightly/" + files[0]).length());
        android.app.NotificationManager notifications = (android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification note = shadowOf(notifications).getAllNotifications().get(shadowOf(notifications).size() - 1);
        assertEquals(app().getString(R.string.reminder_backup_success), note.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    }

    /** Starts the service the app asked for and lets it work, as the system does. */
    void runService() throws Exception {
        Robolectric.buildService(MyService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void movingTheFilesAndTheDatabaseReportsItsProgressAndKeepsTheNotes() throws Exception {
        MainActivity main = main();
        long file = attach(newNote("Photo", 0, 0), "cat.txt", "meow");
        drawer(main, R.id.menu_settings);
        ActivitySettings settings = start(ActivitySettings.class, nextStarted());
        text(settings.getWindow().getDecorView(), "Files path").performClick();
        idle();
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        runService();
        waitFor(() -> app().getString(R.string.movefilecomplete).equals(progressText()));
        assertTrue(AppCore.featureFlags.getBoolean("filesExternal"));
        assertEquals("meow", new String(Files.readAllBytes(new File(AppState.getAttachmentDir(app()), String.valueOf(file)).toPath())));
        progressButton();

        text(settings.getWindow().getDecorView(), "Database path").performClick();
        idle();
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        runService();
        waitFor(() -> app().getString(R.string.move_database_complete).equals(progressText()));
        File external = app().getExternalFilesDirs(null)[0];
        assertEquals(new File(external, "databases/MyData.db").getPath(), AppState.getDbPath(app(), AppState.DB_NAME));
        assertFalse(app().getDatabasePath(AppState.DB_NAME).exists());
        assertEquals("meow", new String(Files.readAllBytes(new File(external, "databases/att/" + file).toPath())));
        // The app opens the database at its new place when it starts again.
        android.database.sqlite.SQLiteDatabase moved = android.database.sqlite.SQLiteDatabase.openDatabase(
                AppState.getDbPath(app(), AppState.DB_NAME), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, android.database.DatabaseUtils.longForQuery(moved, "select count(*) from MyNotes where NoteName='Photo'", null));
        moved.close();
    }
}
