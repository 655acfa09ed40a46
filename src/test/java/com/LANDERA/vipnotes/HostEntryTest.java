/*
 * Starts the app through its entry points outside the main list and checks the screen each one
 * reaches. Each test first saves notes or files with NoteData and FileStore. It then enters the
 * app as the platform would: by binding the tile service, by following a ShortcutManager entry, or
 * by starting a screen from its intent. Shared helpers launch through the splash screen, lay out a
 * RecyclerView so its rows can be read, pick context-menu lines by key, and start whichever
 * activity an intent's component names.
 */
package com.LANDERA.vipnotes;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.provider.MediaStore;
import android.service.quicksettings.IQSTileService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's other host entries: the quick-settings tile (the panel is met through the tile
 * service's binder), the launcher's dynamic and pinned shortcuts (Robolectric's ShortcutManager),
 * and the help and wait screens started by their intents.
 */
public class HostEntryTest extends AppTest {

    /**
     * Saves a note of the given type under the parent and returns the id set by saveToDatabase.
     * AppCore is initialised first, so this can run before any screen has started. Only type 8
     * gets an item string built from the title and content; any other type, such as the -1 folders
     * these tests use, is saved with empty data.
     */
    int note(String title, String content, int type, int parent) {
        AppCore.initialize(app());
        NoteData n = new NoteData(app());
        n.title = title;
        n.noteType = type;
        n.parentId = parent;
        n.data = type == 8 ? n.buildItemString(title, content, null, null) : "";
        n.saveToDatabase(app());
        return n.noteId;
    }

    /** Launches the app as the launcher does and accepts the privacy policy. */
    MainActivity launch() {
        // The same intent the launcher would send, so the splash screen takes its usual path.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        start(ActivitySplash.class, intent);
        // The policy dialog is pressed only if one is showing, so a second launch in the same test
        // goes straight on.
        if (dialog() != null) press(DialogInterface.BUTTON_POSITIVE);
        // MainActivity is started from the intent the splash screen queued, not from a new one.
        return start(MainActivity.class, nextStarted());
    }

    /**
     * Returns the list's child views after a forced layout. A RecyclerView attaches no children
     * until it has been measured and laid out. The exact 1000 by 2000 pixel size gives room for
     * the rows; only rows that fit in that area become children and are returned.
     */
    static List<View> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Finds the line of the open list dialog by the MenuItem2 key rather than its label, so the
     * match holds whatever the visible text is. Throws an AssertionError when no line has that
     * key.
     */
    static void pickMenuItem(String key) {
        ListView menu = dialog().getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (key.equals(((MenuAdapter.MenuItem2) menu.getAdapter().getItem(i)).key)) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no menu item " + key);
    }

    ShortcutManager shortcuts() {
        return app().getSystemService(ShortcutManager.class);
    }

    /**
     * The intent must name an explicit component, because the activity class is loaded from that
     * class name; a missing class surfaces as ClassNotFoundException.
     */
    @SuppressWarnings("unchecked")
    Activity open(Intent intent) throws Exception {
        return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    @Test
    public void quickSettingsTileOpensTheApp() throws Exception {
        // The panel binds the tile service with its own binder and the tile's token.
        PendingIntent[] launched = new PendingIntent[1];
        // IQSService is looked up by name, and the panel is a dynamic proxy. It answers asBinder
        // with panelBinder, stores the PendingIntent passed as the second argument of
        // startActivity, and returns false for boolean methods and null for every other method.
        Class<?> panelType = Class.forName("android.service.quicksettings.IQSService");
        Binder panelBinder = new Binder();
        Object panel = Proxy.newProxyInstance(panelType.getClassLoader(), new Class[]{panelType}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) return panelBinder;
            if (m.getName().equals("startActivity")) launched[0] = (PendingIntent) a[1];
            return m.getReturnType() == boolean.class ? false : null;
        });
        // Attaching the proxy lets the tile service turn the binder back into the same in-process
        // object instead of a remote stub.
        panelBinder.attachInterface((IInterface) panel, panelType.getName());
        Bundle extras = new Bundle();
        // The service reads the panel binder and the tile token from these two extras when it is
        // bound.
        extras.putBinder("service", panelBinder);
        extras.putBinder("token", new Binder());
        Intent bind = new Intent(TileService.ACTION_QS_TILE).putExtras(extras);
        ServiceController<MyTileService> service = Robolectric.buildService(MyTileService.class, bind).create();
        IQSTileService tile = IQSTileService.Stub.asInterface(service.get().onBind(bind));

        // An inactive tile opens nothing.
        service.get().getQsTile().setState(Tile.STATE_INACTIVE);
        tile.onClick(new Binder());
        idle();
        assertNull(launched[0]);

        // Adding the tile and starting to listen makes the service mark it active, as the next
        // assertion checks, and only then does a click launch anything.
        tile.onTileAdded();
        tile.onStartListening();
        idle();
        assertEquals(Tile.STATE_ACTIVE, service.get().getQsTile().getState());
        tile.onClick(new Binder());
        idle();
        // Robolectric's PendingIntent shadow gives back the intent that was wrapped, so the
        // activity it targets can be started directly.
        Intent app = shadowOf(launched[0]).getSavedIntent();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        assertTrue(open(app).findViewById(R.id.recyclerView) != null);
    }

    @Test
    public void dynamicShortcutsOpenTheEditorForEachKind() throws Exception {
        launch();
        // While the password is empty and not allowed, the app offers no shortcuts.
        assertTrue(shortcuts().getDynamicShortcuts().isEmpty());
        // The flag is written to the database because the next launch reads it there when it
        // builds the shortcut list.
        AppCore.featureFlags.setBoolean("AllowEmptyPassword", true);
        AppCore.featureFlags.saveToDatabase();
        launch();
        List<ShortcutInfo> dynamic = shortcuts().getDynamicShortcuts();
        assertEquals(5, dynamic.size());
        for (ShortcutInfo shortcut : dynamic) {
            Intent intent = shortcut.getIntent();
            assertEquals(Intent.ACTION_MAIN, intent.getAction());
            // Discards whatever was queued earlier, so the nextStarted call after the editor opens
            // sees only what the editor itself started.
            nextStarted();
            Activity editor = open(intent);
            assertTrue(editor instanceof ActivityNote);
            // Each shortcut opens a new, unsaved note: the id is 0, and the type and sub-type come
            // from the shortcut's extras.
            assertEquals(0, AppCore.rowController.noteId);
            assertEquals(intent.getIntExtra("NoteType", 0), AppCore.rowController.noteType);
            assertEquals(intent.getIntExtra("NoteSubType", 0), AppCore.rowController.layoutType);
            // What the editor starts on its own depends on the kind. The photo shortcut opens the
            // camera, the audio one asks for the microphone, and the folder shortcut carries type
            // -1. The remaining kinds start nothing and leave the title empty.
            Intent next = nextStarted();
            switch (shortcut.getId()) {
                case "shortcut_new_photo":
                    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.getAction());
                    break;
                case "shortcut_new_audio":
                    assertTrue(shadowOf(editor).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.RECORD_AUDIO));
                    break;
                case "shortcut_new_folder":
                    assertEquals(-1, intent.getIntExtra("NoteType", 0));
                    break;
                default:
                    assertNull(next);
                    assertTrue(((TextView) editor.findViewById(R.id.noteNameEdit)).getText().toString().isEmpty());
            }
        }
    }

    @Test
    public void pinnedShortcutsOpenTheirNoteAndFolder() throws Exception {
        // Two root rows are seeded: the folder Trips, which holds Rome, and the note Shop. Pinning
        // both should give exactly two shortcuts.
        int trips = note("Trips", "", -1, 0);
        note("Rome", "[ ] Pass", 8, trips);
        int shop = note("Shop", "[ ] Milk", 8, 0);
        MainActivity main = launch();
        for (View row : rows(main, R.id.recyclerView)) {
            // Tapping the row's click panel opens its context menu, from which the shortcut line
            // is picked.
            row.findViewById(R.id.clickPanel).performClick();
            idle();
            pickMenuItem("CMENU_CODE_SHORTCUT");
        }
        List<ShortcutInfo> pinned = shortcuts().getPinnedShortcuts();
        assertEquals(2, pinned.size());
        for (ShortcutInfo shortcut : pinned) {
            Activity target = open(shortcut.getIntent());
            if (shortcut.getShortLabel().toString().equals("Shop")) {
                assertTrue(target instanceof ActivityNote);
                assertEquals(shop, AppCore.rowController.noteId);
                assertEquals("Shop", ((TextView) target.findViewById(R.id.noteNameEdit)).getText().toString());
            } else {
                assertEquals("Trips", shortcut.getShortLabel().toString());
                assertTrue(target instanceof MainActivity);
                List<View> inside = rows(target, R.id.recyclerView);
                assertEquals(1, inside.size());
                assertEquals("Rome", ((TextView) inside.get(0).findViewById(R.id.topText)).getText().toString());
            }
        }
    }

    @Test
    public void pinnedFileShortcutOpensTheFile() throws Exception {
        AppCore.initialize(app());
        NoteData n = new NoteData(app());
        n.title = "Docs";
        n.noteType = 8;
        n.saveToDatabase(app());
        FileStore.FileRecord file = new FileStore.FileRecord();
        file.fileName = "todo.txt";
        file.mimeType = "text/plain";
        file.data = "buy milk".getBytes();
        // The file record is stored first so that its id can be written into the note's item
        // string.
        long fileId = FileStore.saveFileRecord(file, 2, null);
        String field = n.delimiterFor("DelimSubItemField");
        n.data = n.buildItemString("Docs", "", android.net.Uri.EMPTY, null)
                .replace("10" + field + "0" + field, "10" + field + fileId + field);
        // Setting fileIds and attachmentsChanged makes the second save record the link between the
        // note and the file.
        n.fileIds = String.valueOf(fileId);
        n.attachmentsChanged = true;
        n.saveToDatabase(app());

        ActivityNote note = start(ActivityNote.class, new Intent(app(), ActivityNote.class)
                .putExtra("NoteID", n.noteId).putExtra("NoteType", 8));
        // The strip's first child holds the rows; the first row's first child is the attachment
        // that is long-pressed to open the file menu.
        ViewGroup strip = (ViewGroup) ((ViewGroup) note.findViewById(R.id.scrollRowStrip)).getChildAt(0);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(0).performLongClick();
        idle();
        pickMenuItem("shortcut_file");
        // The shortcut dialog opens with the file's name as the label, and confirming it pins the
        // shortcut under that label.
        assertEquals("todo.txt", ((TextView) dialog().findViewById(R.id.editor1)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        ShortcutInfo shortcut = shortcuts().getPinnedShortcuts().get(0);
        assertEquals("todo.txt", shortcut.getShortLabel().toString());
        // Clears earlier starts, so awaitStarted returns the viewer that ActivityFile launches.
        nextStarted();
        open(shortcut.getIntent());
        Activity viewer = open(awaitStarted()); // ActivityFile opens the file on its own thread
        assertTrue(viewer instanceof ActivityFileText);
        assertEquals("buy milk", ((TextView) viewer.findViewById(R.id.editText2)).getText().toString());
    }

    @Test
    public void helpShowsTheEnglishAndRussianPages() {
        ActivityHelp help = start(ActivityHelp.class);
        ViewPager pager = help.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("English", pager.getAdapter().getPageTitle(0));
        assertEquals("Русский", pager.getAdapter().getPageTitle(1));
        String english = ((TextView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getText().toString();
        String russian = ((TextView) ((ViewGroup) pager.getChildAt(1)).getChildAt(0)).getText().toString();
        assertEquals(app().getString(R.string.help_text), english);
        assertFalse(russian.isEmpty());
        assertNotEquals(english, russian);
        // The toolbar's home item closes the help screen.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void waitScreenShowsItsMessageAndReportsTheSave() {
        ActivityWait wait = start(ActivityWait.class, new Intent(app(), ActivityWait.class)
                .putExtra("message", "Saving").putExtra("action", "SaveNote"));
        assertEquals("Saving", ActivityWait.messageView.getText().toString());
        assertTrue(ActivityWait.imageView.getAnimation() != null);
        // A save request sets result code 1104 at once, and the screen stays open while it shows
        // its message and animation.
        assertEquals(1104, shadowOf(wait).getResultCode());
        assertFalse(wait.isFinishing());

        // With the exit flag the screen finishes straight away and leaves the result as cancelled.
        ActivityWait closing = start(ActivityWait.class, new Intent(app(), ActivityWait.class)
                .putExtra("exit", true).putExtra("action", "Close"));
        assertTrue(closing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closing).getResultCode());
    }
}
