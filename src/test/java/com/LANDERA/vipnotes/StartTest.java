/*
 * Tests start-up through the AppTest helpers: launch starts the launcher's activity, then each
 * test answers the privacy-policy dialog or upgrades the database, and checks which activity
 * starts next and what was stored. The PolicyAccepted flag links the policy tests, because
 * accepting sets it so a later launch skips the dialog, and exiting leaves it unset.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    private Activity launch() throws Exception {
        // The launch intent must name its component, because getComponent() is used here without a
        // null check.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    @Test
    public void firstStartShowsThePolicyAndAcceptOpensTheNoteList() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof ActivitySplash);
        TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(app().getString(R.string.privacy_policy_title), title.getText().toString());

        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = start(MainActivity.class, next);
        assertNotNull(main.findViewById(R.id.recyclerView));
        assertTrue(AppCore.featureFlags.getBoolean("PolicyAccepted"));

        // A second start skips the policy and goes straight to the list.
        Activity again = launch();
        // With the policy accepted, the splash finishes at once instead of showing the dialog.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anOlderDatabaseIsUpgradedAtStartAndKeepsWhatTheUserChose() throws Exception {
        openList(new Intent(app(), MainActivity.class));
        NoteData note = new NoteData(app(), 0);
        note.title = "a";
        note.noteType = 8;
        note.data = "";
        note.saveToDatabase(app());
        // Sets up an older database: notes with AutoLinkWeb off, settings at version 65 with a
        // user-chosen backup folder, which the upgrade must keep.
        AppCore.appState.openDatabase().execSQL("update MyNotes set AutoLinkWeb='false'");
        AppCore.appState.openDatabase().execSQL("update MySettings set version=65, BackupFolderSync='content://backups', AutoLinkWeb='true'");
        endProcess();
        openList(new Intent(app(), MainActivity.class));
        assertEquals("70", AppCore.appState.getSettingString("version"));
        assertEquals("content://backups", AppCore.appState.getSettingString("BackupFolderSync"));

        // From below 60 the notes take the auto-link settings.
        AppCore.appState.openDatabase().execSQL("update MySettings set version=59");
        endProcess();
        openList(new Intent(app(), MainActivity.class));
        assertEquals("true", AppCore.appState.queryString("MyNotes", "AutoLinkWeb", "_ID", String.valueOf(note.noteId)));
    }

    @Test
    public void exitOnThePolicyFinishesTheApp() throws Exception {
        Activity splash = launch();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        // No next activity means the app ends rather than moving on to the list.
        assertNull(nextStarted());
        assertTrue(!AppCore.featureFlags.getBoolean("PolicyAccepted"));
    }
}
