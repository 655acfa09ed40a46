/*
 * Drives the note's attachment flows end to end on Robolectric. Each test builds a note with files
 * through the intents the app sends to the camera, gallery and pickers, and answers them with
 * receiveResult. It then checks the MyFiles rows, the stored bytes, toasts and the viewer intents
 * the app starts. Most helpers follow one pattern: act, run the main looper with idle or waitFor
 * while the app's threads save, then read back by file id. Ids are predictable because each test
 * starts on a fresh database: the camera photo is file 1 and a gallery pair becomes files 2 and 3.
 * The PdfRenderer shadows supply pages that the JVM cannot render.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static android.provider.DocumentsContract.buildTreeDocumentUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Attaching files to a note, the attachment menu, and the file viewers. */
public class AttachmentsTest extends AppTest {

    @Before
    public void device() {
        // Gives "/" 100000 total, free and available blocks, so StatFs on app paths reports room;
        // the package manager also claims a camera.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** The next activity the app started, past the system's permission requests. */
    Intent next() {
        Intent i = nextStarted();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) i = nextStarted();
        return i;
    }

    /** Picks the item with this key in the open menu. */
    static void menu(String key) {
        ListView list = dialog().getListView();
        ListAdapter a = list.getAdapter();
        // Matches MenuAdapter.MenuItem2.key rather than a position, so the test does not depend on
        // which entries the menu shows; a missing key fails with the key as the message.
        for (int i = 0; i < a.getCount(); i++)
            if (((MenuAdapter.MenuItem2) a.getItem(i)).key.equals(key)) {
                // performItemClick gets the adapter's real view for that row.
                list.performItemClick(a.getView(i, null, list), i, i);
                idle();
                return;
            }
        throw new AssertionError(key);
    }

    static void item(int which) {
        // Passes no view, so this only fits list dialogs whose click handling reads the position
        // alone.
        dialog().getListView().performItemClick(null, which, which);
        idle();
    }

    static View find(View v, Predicate<View> p) {
        // Depth-first, checking a parent before its children; returns the first match or null.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    static EditText dialogEdit() {
        // The first EditText anywhere in the dialog's window, starting from its decor view.
        return (EditText) find(dialog().getWindow().getDecorView(), v -> v instanceof EditText);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    File file(String name, byte[] data) throws Exception {
        // Written under the app's files directory, so Uri.fromFile gives a file Uri the app can
        // open.
        File f = new File(app().getFilesDir(), name);
        try (OutputStream os = new FileOutputStream(f)) { os.write(data); }
        return f;
    }

    static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    static String bytes(byte[] b) {
        // Turns arrays into strings, so assertEquals compares content and prints both sides on
        // failure.
        return Arrays.toString(b);
    }

    static byte[] image(int w, int h, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size; compressing the same bitmap again gives the same
        // bytes, so jpeg().length can serve as the expected filesize.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    static byte[] jpeg() {
        return image(40, 30, Bitmap.CompressFormat.JPEG);
    }

    static MyImage slot(Activity a) {
        // Only slots with a tag hold a file, so empty slots are skipped.
        return (MyImage) find(a.findViewById(R.id.tableNote), v -> v instanceof MyImage && v.getTag() != null);
    }

    static long fileId(View slot) {
        // 0 means no slot or an empty one; waitFor loops on it until the background save tags the
        // slot.
        return slot == null || slot.getTag() == null ? 0 : ((FileStore.ImageTag) slot.getTag()).fileId;
    }

    static void longPress(View slot) {
        slot.performLongClick();
        idle();
    }

    static String row(long id) {
        // Reads the app's database directly; the fields are joined with '|', and an id with no row
        // gives null, which twoPictures waits on.
        Cursor c = AppCore.appState.openDatabase().rawQuery("select filename, filetype, filesize, linkUri from MyFiles where ID=" + id, null);
        String s = c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getString(3) : null;
        c.close();
        return s;
    }

    static byte[] data(long id) {
        // Argument 2 matches the one stored passes to saveFileRecord.
        return FileStore.loadFileRecord(id, 2, null).data;
    }

    /** The launcher's "new photo" shortcut: a new note, the camera, its photo in a files row. */
    ActivityNote photoNote() throws Exception {
        MainActivity main = start(MainActivity.class);
        AppCore.featureFlags.setBoolean("AllowEmptyPassword", true);
        // Called after the flag is set, so the dynamic shortcuts are rebuilt before the new-photo
        // one is looked up.
        main.updateShortcuts();
        Intent shortcut = null;
        for (ShortcutInfo s : main.getSystemService(ShortcutManager.class).getDynamicShortcuts())
            if (s.getId().equals("shortcut_new_photo")) shortcut = s.getIntent();
        ActivityNote note = start(ActivityNote.class, shortcut);
        // Starting the note from the shortcut makes the app ask for the camera; next() skips any
        // permission request in front of that intent.
        Intent camera = next();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // Plays the camera's part: writes a JPEG to the Uri the app passed in the "output" extra,
        // then returns RESULT_OK with no data.
        try (OutputStream os = app().getContentResolver().openOutputStream(camera.getParcelableExtra("output"))) { os.write(jpeg()); }
        shadowOf(note).receiveResult(camera, RESULT_OK, null);
        // The photo is saved off the main thread; the slot only gets its id when saving ends.
        waitFor(() -> fileId(slot(note)) != 0);
        return note;
    }

    /** Deletes the photo from its slot and taps the row's add button: the attach menu. */
    ActivityNote attachMenu() throws Exception {
        ActivityNote note = photoNote();
        // The free edition takes one file a row, so the photo is deleted first; otherwise imageAdd
        // shows the limit toast instead of the menu.
        longPress(slot(note));
        menu("delete_pic");
        note.findViewById(R.id.imageAdd).performClick();
        idle();
        return note;
    }

    Intent attach(ActivityNote note, String key, Intent result) throws Exception {
        menu(key);
        Intent started = next();
        // Answers the started intent as if the user had chosen result, then waits for the slot to
        // hold a file; the started intent is returned so tests can check its action.
        shadowOf(note).receiveResult(started, RESULT_OK, result);
        waitFor(() -> fileId(slot(note)) != 0);
        return started;
    }

    /** A files row with two pictures, picked together in the gallery. */
    ActivityNote twoPictures() throws Exception {
        // File 1 is the deleted camera photo, so a.jpg becomes file 2 and b.png, a 600x300 PNG,
        // file 3.
        return twoPictures(file("a.jpg", jpeg()), file("b.png", image(600, 300, Bitmap.CompressFormat.PNG)));
    }

    ActivityNote twoPictures(File a, File b) throws Exception {
        ActivityNote note = attachMenu();
        // Two ClipData items, the way a multi-select gallery returns its picks.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent result = new Intent();
        result.setClipData(clip);
        Intent started = attach(note, "import_picture_gallery", result);
        assertEquals(Intent.ACTION_PICK, started.getAction());
        // attach returns once the first slot has a file, and the second row is saved after it.
        waitFor(() -> row(3) != null);
        return note;
    }

    @Test
    public void cameraPhoto() throws Exception {
        ActivityNote note = photoNote();
        // The name follows the yyyy.MM.dd HH:mm pattern, the type is image/jpeg, the size equals
        // jpeg().length, and the link is empty.
        assertTrue(row(fileId(slot(note))).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d\\|image/jpeg\\|" + jpeg().length + "\\|"));
        // the free edition takes one file a row
        note.findViewById(R.id.imageAdd).performClick();
        idle();
        assertEquals(app().getString(R.string.limit_files), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraVideo() throws Exception {
        ActivityNote note = attachMenu();
        // The video camera returns the clip's Uri as data; its 8 bytes make filesize 8.
        Intent started = attach(note, "import_video_camera", new Intent().setData(Uri.fromFile(file("clip.mp4", new byte[8]))));
        assertEquals("android.media.action.VIDEO_CAPTURE", started.getAction());
        assertTrue(row(fileId(slot(note))).endsWith("|video/mp4|8|"));
    }

    @Test
    public void galleryPicksSeveral() throws Exception {
        twoPictures();
        assertEquals("a.jpg|image/jpeg|" + jpeg().length + "|", row(2));
        assertTrue(row(3).startsWith("b.png|image/png|"));
    }

    @Test
    public void fileCopy() throws Exception {
        ActivityNote note = attachMenu();
        Intent started = attach(note, "import_picture_other", new Intent().setData(Uri.fromFile(file("doc.txt", "hello".getBytes()))));
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        // Named after the picked file, with text/plain and the 5 bytes of "hello".
        assertEquals("doc.txt|text/plain|5|", row(fileId(slot(note))));
    }

    @Test
    public void aFileStoredInPartsKeepsItsLastBytes() throws Exception {
        ActivityNote note = attachMenu();
        // With 2-byte parts "hello" splits 2+2+1; the check proves the short last part is kept
        // when the parts are joined.
        AppCore.featureFlags.partSize = 2;
        attach(note, "import_picture_other", new Intent().setData(Uri.fromFile(file("doc.txt", "hello".getBytes()))));
        assertEquals("hello", new String(data(fileId(slot(note)))));
    }

    @Test
    public void unreadableFileShowsAsFailed() throws Exception {
        ActivityNote note = attachMenu();
        menu("import_picture_other");
        // A file Uri with nothing behind it: the slot shows ic_file_failed and holds no file id.
        shadowOf(note).receiveResult(next(), RESULT_OK, new Intent().setData(Uri.parse("file:///gone.txt")));
        waitFor(() -> slot(note) != null && shadowOf(slot(note).getDrawable()).getCreatedFromResId() == R.drawable.ic_file_failed);
        assertEquals(0, fileId(slot(note)));
    }

    @Test
    public void fileLink() throws Exception {
        ActivityNote note = attachMenu();
        Uri uri = Uri.fromFile(file("doc.pdf", "%PDF".getBytes()));
        Intent started = attach(note, "import_picture_other_link", new Intent().setData(uri));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        // A link stores filesize 0 and the picked Uri in linkUri.
        assertEquals("doc.pdf|application/pdf|0|" + uri, row(fileId(slot(note))));
    }

    @Test
    public void recordAudio() throws Exception {
        ActivityNote note = attachMenu();
        // Granted before the menu, so the recorder screen opens without a permission dialog.
        shadowOf(app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        menu("import_audio");
        ActivityFileAudio audio = start(ActivityFileAudio.class, next());
        waitFor(() -> audio.findViewById(R.id.btn_rec).getVisibility() == VISIBLE);
        // The file the audio screen treats as its recording.
        File rec = new File(FileStore.getExportDir(), "rec.mp3");
        // Two takes: the first is discarded through the menu and the second applied, so the stored
        // bytes end in 1, the second take's number.
        for (int take = 0; take < 2; take++) {
            click(audio, R.id.btn_rec);
            assertEquals(VISIBLE, audio.findViewById(R.id.btn_stop).getVisibility());
            // what the recorder wrote (Robolectric's recorder writes nothing)
            try (OutputStream os = new FileOutputStream(rec)) { os.write(new byte[]{9, 8, (byte) take}); }
            click(audio, R.id.btn_stop);
            assertEquals(VISIBLE, audio.findViewById(R.id.btn_apply).getVisibility());
            if (take == 0) shadowOf(audio).clickMenuItem(R.id.btn_file_discard);
        }
        assertTrue(rec.exists());
        click(audio, R.id.btn_apply);
        assertTrue(audio.isFinishing());
        long id = fileId(slot(note));
        // The second take's three bytes give filesize 3.
        assertTrue(row(id).endsWith(".mp3|audio/mpeg|3|"));
        assertEquals("[9, 8, 1]", bytes(data(id)));
    }

    @Test
    public void newTextFile() throws Exception {
        ActivityNote note = attachMenu();
        menu("import_create_textfile");
        // The slot has its id before the editor opens, and the edited text is saved into that same
        // file.
        long id = fileId(slot(note));
        ActivityFileText text = start(ActivityFileText.class, next());
        ((TextView) text.findViewById(R.id.editText2)).setText("first line");
        click(text, R.id.buttonEdit);
        assertEquals("first line", new String(data(id)));
        // "first line" is 10 characters, so filesize 10 under the default name newfile.txt.
        assertEquals("newfile.txt|text/plain|10|", row(id));
    }

    @Test
    public void copyAndPaste() throws Exception {
        ActivityNote note = photoNote();
        long id = fileId(slot(note));
        longPress(slot(note));
        // copy puts the file on the app's clipboard; paste into the emptied slot makes a new file
        // with the same bytes, so the ids differ.
        menu("copy");
        longPress(slot(note));
        menu("delete_pic");
        note.findViewById(R.id.imageAdd).performClick();
        idle();
        menu("paste");
        long copy = fileId(slot(note));
        assertTrue(copy != id && copy != 0);
        assertEquals(bytes(data(id)), bytes(data(copy)));
    }

    /** Answers the system's folder picker with its folder; returns where the documents land. */
    File pickFolder(Activity activity, String folder) {
        // The tree Uri built below points into this folder through DocumentsStandIn.AUTHORITY, and
        // the app writes there.
        DocumentsStandIn.install();
        File dir = DocumentsStandIn.storage(folder);
        dir.mkdirs();
        Intent started = next();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.getAction());
        // Answers the folder picker with the tree id "primary:" plus the folder name.
        shadowOf(activity).receiveResult(started, RESULT_OK, new Intent().setData(buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, "primary:" + folder)));
        idle();
        return dir;
    }

    @Test
    public void saveTheFileToTheDevice() throws Exception {
        ActivityNote note = photoNote();
        // The expected name is the stored file name passed through sanitizeFileName for
        // image/jpeg.
        String name = FileStore.sanitizeFileName(FileStore.loadFileRecord(fileId(slot(note)), 0, null).fileName, "image/jpeg");
        longPress(slot(note));
        menu("submenu_exportfile");
        menu("MenuPic_SaveToDevice");
        assertEquals(bytes(jpeg()), bytes(read(new File(pickFolder(note, "Download"), name))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.file_saved)));
    }

    @Test
    public void saveAllFilesOfTheRow() throws Exception {
        ActivityNote note = twoPictures();
        longPress(slot(note));
        menu("submenu_exportfile");
        menu("MenuPic_SaveRowToDevice");
        // the note is not saved yet, so its files are not bound to it: the tapped one is saved
        assertEquals(bytes(jpeg()), bytes(read(new File(pickFolder(note, "Download"), "a.jpg"))));
    }

    @Test
    public void sendTheFile() throws Exception {
        ActivityNote note = photoNote();
        longPress(slot(note));
        menu("submenu_exportfile");
        menu("send");
        Intent send = next();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream's last path segment names the copy in the export directory.
        assertEquals(bytes(jpeg()), bytes(read(new File(FileStore.getExportDir(), stream.getLastPathSegment()))));
    }

    @Test
    public void renameAndFileInfo() throws Exception {
        ActivityNote note = photoNote();
        longPress(slot(note));
        menu("rename_file");
        // The new name comes from the rename dialog's EditText; fileinfo then shows it on the
        // toast's first line.
        dialogEdit().setText("beach.jpg");
        press(BUTTON_POSITIVE);
        assertTrue(row(fileId(slot(note))).startsWith("beach.jpg|image/jpeg|"));
        longPress(slot(note));
        menu("fileinfo");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("filename: beach.jpg\n"));
    }

    @Test
    public void moveLeftAndRight() throws Exception {
        ActivityNote note = twoPictures();
        // Two levels above the first slot is the strip holding both files' cells; child 1's first
        // child is the second slot.
        ViewGroup strip = (ViewGroup) slot(note).getParent().getParent();
        longPress(slot(note));
        menu("move_right");
        // move_right puts file 3 first; moving the second slot's file left puts file 2 back.
        assertEquals(3, fileId(slot(note)));
        longPress(((ViewGroup) strip.getChildAt(1)).getChildAt(0));
        menu("move_left");
        assertEquals(2, fileId(slot(note)));
    }


    @Test
    public void pinAShortcutToTheFile() throws Exception {
        ActivityNote note = photoNote();
        longPress(slot(note));
        menu("shortcut_file");
        dialogEdit().setText("Beach");
        ((android.widget.RadioButton) dialog().findViewById(R.id.rbtn_shortcut_icon_preview)).setChecked(true);
        press(BUTTON_POSITIVE);
        List<ShortcutInfo> pinned = app().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("Beach", pinned.get(0).getShortLabel().toString());
        Intent open = pinned.get(0).getIntent();
        assertEquals(ActivityFile.class.getName(), open.getComponent().getClassName());
        // The shortcut opens ActivityFile on file 1, the camera photo.
        assertEquals(1, open.getLongExtra("id_file", 0));
    }

    Intent viewer() throws Exception {
        Intent[] viewer = new Intent[1];
        // The one-element array lets the lambda store the intent; waitFor asks once per round, so
        // each round takes one intent from the queue.
        waitFor(() -> (viewer[0] = next()) != null);
        return viewer[0];
    }

    /** Taps the slot: ActivityFile opens the file and starts the viewer for its type. */
    Intent open(MyImage slot) throws Exception {
        slot.performClick();
        idle();
        // A tap starts ActivityFile; once started, that screen starts the viewer for the file's
        // type, whose intent is returned without being started.
        Intent started = next();
        assertEquals(ActivityFile.class.getName(), started.getComponent().getClassName());
        start(ActivityFile.class, started);
        return viewer();
    }

    /** A file kept from an earlier session, with these settings on; the process then ends. */
    long stored(String name, String mime, byte[] data, String... settings) throws Exception {
        AppCore.initialize(app());
        for (String setting : settings) AppCore.featureFlags.setBoolean(setting, true);
        // Saves the flags so they survive; endProcess then drops everything in memory, and the
        // next start reads flags and file back from the database.
        AppCore.featureFlags.saveToDatabase();
        FileStore.FileRecord r = new FileStore.FileRecord();
        r.fileName = name;
        r.mimeType = mime;
        r.data = data;
        long id = FileStore.saveFileRecord(r, 2, null);
        endProcess();
        return id;
    }

    /** The pinned shortcut to a file: ActivityFile opens it. */
    ActivityFile shortcut(long id) {
        return start(ActivityFile.class, new Intent(app(), ActivityFile.class).setAction(Intent.ACTION_VIEW).putExtra("id_file", id).putExtra("from_outside", true));
    }

    @Test
    public void openByTypeOutsideAndBehindThePassword() throws Exception {
        long id = stored("a.zip", "application/zip", new byte[]{5, 6});
        shortcut(id);
        Intent outside = viewer();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("application/zip", outside.getType());
        // A zip gets no in-app viewer: ActivityFile exports it to the export directory and sends
        // ACTION_VIEW with its type.
        assertEquals(bytes(new byte[]{5, 6}), bytes(read(new File(FileStore.getExportDir(), "a.zip"))));
        // a picture, when the settings send pictures to an outside viewer
        long pic = stored("p.jpg", "image/jpeg", jpeg(), "Pic_UseExtViewer", "CheckMasterPassword");
        ActivityFile file = shortcut(pic);
        Intent password = viewer();
        assertEquals(ActivityPassword.class.getName(), password.getComponent().getClassName());
        // CheckMasterPassword brings up the password screen first; setting unlocked before
        // RESULT_OK lets ActivityFile go on to the outside viewer Pic_UseExtViewer asks for.
        AppCore.appState.unlocked = true;
        shadowOf(file).receiveResult(password, RESULT_OK, new Intent());
        Intent view = viewer();
        assertEquals("image/jpeg", view.getType());
        // a cancelled password closes without showing the file
        AppCore.appState.unlocked = false;
        file = shortcut(pic);
        shadowOf(file).receiveResult(viewer(), RESULT_CANCELED, null);
        assertTrue(file.isFinishing());
        assertNull(next());
    }

    @Test
    public void shortcutToAnEmptyFileWithoutAType() throws Exception {
        // A file without type or data ends in the err_notnote toast instead of a viewer.
        shortcut(stored("empty", null, null));
        waitFor(() -> ShadowToast.showedToast(app().getString(R.string.err_notnote)));
    }

    @Test
    public void pictureViewer() throws Exception {
        ActivityNote note = twoPictures();
        Intent intent = open(slot(note));
        assertEquals(ActivityFilePic.class.getName(), intent.getComponent().getClassName());
        ActivityFilePic pic = start(ActivityFilePic.class, intent);
        // loaded turns true when the background decode ends; every later step waits for it.
        waitFor(() -> pic.loaded);
        assertEquals("a.jpg", text(pic, R.id.first_row));
        // Position and count within the row's two files.
        assertEquals("1/2", text(pic, R.id.message_text));
        long t = SystemClock.uptimeMillis();
        swipeToTheSecond(pic);
        assertEquals("b.png", text(pic, R.id.first_row));
        click(pic, R.id.imageButtonRotateRight);
        // The 600x300 PNG rotated right is 300 wide.
        assertEquals(300, pic.imageView.getBitmap().getWidth());
        click(pic, R.id.imageButtonReduceSize);
        // Reduce takes a tenth off: 300 becomes 270.
        assertEquals(270, pic.imageView.getBitmap().getWidth());
        click(pic, R.id.imageButtonCrop);
        assertEquals(VISIBLE, pic.findViewById(R.id.crop_panel).getVisibility());
        RectF r = pic.imageView.getBitmapRect();
        // Action 0 is ACTION_DOWN and 2 is ACTION_MOVE; dragging from the left edge to the centre
        // narrows the frame, so the crop comes out under 270.
        pic.imageView.onTouchEvent(MotionEvent.obtain(t, t, 0, r.left + 1, r.centerY(), 0));
        pic.imageView.onTouchEvent(MotionEvent.obtain(t, t, 2, r.centerX(), r.centerY(), 0));
        pic.onClickButtonApplyCrop(null);
        int width = pic.imageView.getBitmap().getWidth();
        assertTrue(width < 270);
        // apply saves the edited picture to the note and closes
        click(pic, R.id.imageButtonApply);
        waitFor(pic::isFinishing);
        // File 3 is b.png; saving keeps PNG and stores the cropped width.
        FileStore.FileRecord saved = FileStore.loadFileWithBitmap(3L);
        assertEquals(width, saved.picWidth);
        assertEquals("image/png", saved.mimeType);
    }

    static void swipeToTheSecond(ActivityFilePic pic) {
        long t = SystemClock.uptimeMillis();
        // A fling from x 300 to 100 with negative x velocity goes to the next picture; one second
        // of looper time lets the change finish.
        pic.imageView.onFling(MotionEvent.obtain(t, t, 0, 300, 100, 0), MotionEvent.obtain(t, t, 2, 100, 100, 0), -2000, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> pic.loaded && "2/2".equals(text(pic, R.id.message_text)));
    }

    /** The toolbar's up button (its navigation button). */
    static View up(Activity a) {
        View bar = a.findViewById(R.id.parent_toolbar);
        // The navigation button is the toolbar's direct ImageButton child; a menu's overflow
        // button sits deeper, inside its menu view.
        return find(bar, v -> v instanceof ImageButton && v.getParent() == bar);
    }

    @Test
    public void upButtonLeavesTheEditThenTheViewer() throws Exception {
        ActivityNote note = photoNote();
        ActivityFilePic pic = start(ActivityFilePic.class, open(slot(note)));
        waitFor(() -> pic.loaded);
        click(pic, R.id.imageButtonRotateRight);
        // The 40x30 photo rotated is 30 wide; the first up undoes the edit back to 40 and keeps
        // the viewer, and the second up leaves it.
        assertEquals(30, pic.imageView.getBitmap().getWidth());
        tap(up(pic));
        waitFor(() -> pic.loaded);
        assertEquals(40, pic.imageView.getBitmap().getWidth());
        assertFalse(pic.isFinishing());
        tap(up(pic));
        assertTrue(pic.isFinishing());
    }

    @Test
    public void applyComesBackForANewEditAfterUp() throws Exception {
        ActivityNote note = photoNote();
        ActivityFilePic pic = start(ActivityFilePic.class, open(slot(note)));
        waitFor(() -> pic.loaded);
        click(pic, R.id.imageButtonRotateRight);
        tap(up(pic));
        waitFor(() -> pic.loaded);
        click(pic, R.id.imageButtonRotateRight);
        // After up has dropped an edit, a new edit must bring apply back.
        assertEquals(VISIBLE, pic.findViewById(R.id.imageButtonApply).getVisibility());
    }

    static boolean reduceOffered(ActivityFilePic pic) {
        // Reads the toolbar item's visibility, which is what the user sees as the reduce offer.
        return ((Toolbar) pic.findViewById(R.id.parent_toolbar)).getMenu().findItem(R.id.itemReduce).isVisible();
    }

    @Test
    public void reduceOnlyForPicturesAboveTheLimit() throws Exception {
        // above maxPicSide (4096) squared, then a small one
        ActivityNote note = twoPictures(file("big.png", image(4200, 4100, Bitmap.CompressFormat.PNG)), file("a.jpg", jpeg()));
        ActivityFilePic pic = start(ActivityFilePic.class, open(slot(note)));
        waitFor(() -> pic.loaded);
        assertTrue(reduceOffered(pic));
        swipeToTheSecond(pic);
        // The 40x30 JPEG is under the limit, so after the swipe the offer is gone.
        assertFalse(reduceOffered(pic));
    }

    @Test
    public void pictureMenu() throws Exception {
        ActivityNote note = photoNote();
        ActivityFilePic pic = start(ActivityFilePic.class, open(slot(note)));
        waitFor(() -> pic.loaded);
        shadowOf(pic).clickMenuItem(R.id.itemShare);
        Intent send = next();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        shadowOf(pic).clickMenuItem(R.id.itemFileProperties);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("filetype: image/jpeg"));
        shadowOf(pic).clickMenuItem(R.id.itemSaveAs);
        // Saved into the picked Pictures folder under the name in the first toolbar row; the file
        // keeps the 40-pixel width.
        File saved = new File(pickFolder(pic, "Pictures"), text(pic, R.id.first_row));
        assertEquals(40, android.graphics.BitmapFactory.decodeFile(saved.getPath()).getWidth());
        // copy, and paste into the note's slot
        shadowOf(pic).clickMenuItem(R.id.itemCopy);
        shadowOf(pic).clickMenuItem(R.id.itemClose);
        assertTrue(pic.isFinishing());
        longPress(slot(note));
        menu("paste");
        // The viewer's copy is pasted as a new file named pdfpage.jpg of type image/jpeg.
        assertTrue(row(fileId(slot(note))).startsWith("pdfpage.jpg|image/jpeg|"));
    }

    @Test
    public void animatedPictureAndIconCrop() throws Exception {
        long id = stored("a.gif", "image/gif", new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, -128, 0, 0, -1, -1, -1, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59});
        shortcut(id);
        ActivityFilePic pic = start(ActivityFilePic.class, viewer());
        waitFor(() -> pic.loaded);
        // A GIF opens in movie mode with crop hidden; itemMovie leaves movie mode and brings crop
        // back.
        assertTrue(pic.imageView.movieMode);
        assertEquals(INVISIBLE, pic.findViewById(R.id.imageButtonCrop).getVisibility());
        click(pic, R.id.itemMovie);
        assertTrue(!pic.imageView.movieMode);
        assertEquals(VISIBLE, pic.findViewById(R.id.imageButtonCrop).getVisibility());
        // ActivityIcons hands a picked picture over to be cropped, and takes back the JPEG
        Uri png = Uri.fromFile(file("icon.png", image(600, 300, Bitmap.CompressFormat.PNG)));
        // Opened by uri with crop and id_icon: the crop panel shows at once, and apply hands back
        // JPEG bytes in the result instead of saving a file.
        ActivityFilePic icon = start(ActivityFilePic.class, new Intent(app(), ActivityFilePic.class).putExtra("uri", png.toString()).putExtra("crop", true).putExtra("id_icon", 5L));
        waitFor(() -> icon.loaded);
        assertEquals(VISIBLE, icon.findViewById(R.id.crop_panel).getVisibility());
        click(icon, R.id.imageButtonApply);
        assertEquals(RESULT_OK, shadowOf(icon).getResultCode());
        byte[] back = shadowOf(icon).getResultIntent().getByteArrayExtra("data");
        // The frame is never dragged, so the full 600-pixel width comes back.
        assertEquals(600, android.graphics.BitmapFactory.decodeByteArray(back, 0, back.length).getWidth());
    }

    @Test
    public void textViewer() throws Exception {
        // Stored as windows-1251 bytes; choosing the first entry of the charset list shows the
        // text as written.
        long id = stored("note.txt", "text/plain", "Привет, мир".getBytes("windows-1251"));
        shortcut(id);
        ActivityFileText text = start(ActivityFileText.class, viewer());
        assertEquals("note.txt", text(text, R.id.text_header_two));
        shadowOf(text).clickMenuItem(R.id.action_changecharset);
        item(0);
        assertEquals("Привет, мир", text(text, R.id.editText2));
        ((TextView) text.findViewById(R.id.editTextQuery)).setText("МИР");
        text.onClickButtonFindNext(null);
        TextView field = text.findViewById(R.id.editText2);
        // The search ignores case: "МИР" finds "мир" at index 8, after the six letters, the comma
        // and the space.
        assertEquals(8, field.getSelectionStart());
        field.append("!");
        click(text, R.id.buttonEdit);
        // Saving writes UTF-8, not the charset the file was read in.
        assertEquals("Привет, мир!", new String(data(id), "UTF-8"));
        assertEquals(VISIBLE, text.findViewById(R.id.buttonClose).getVisibility());
        shadowOf(text).clickMenuItem(R.id.action_convertnote);
        // action_convertnote puts the text on the system clipboard.
        assertEquals("Привет, мир!", app().getSystemService(android.content.ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        shadowOf(text).clickMenuItem(R.id.action_sharenote);
        assertEquals("text/plain", next().getType());
    }

    @Test
    public void htmlViewer() throws Exception {
        shortcut(stored("page.html", "text/html", "<b>bold</b>".getBytes()));
        ActivityFileText text = start(ActivityFileText.class, viewer());
        android.webkit.WebView web = text.findViewById(R.id.webView1);
        assertEquals(VISIBLE, web.getVisibility());
        // The WebView gets the raw HTML as data; buttonClose switches to the editor, which holds
        // the source.
        assertEquals("<b>bold</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        click(text, R.id.buttonClose);
        assertEquals("<b>bold</b>", text(text, R.id.editText2));
    }

    @Test
    public void videoViewer() throws Exception {
        shortcut(stored("clip.mp4", "video/mp4", new byte[]{0, 0, 0, 24}));
        ActivityFileVid vid = start(ActivityFileVid.class, viewer());
        waitFor(() -> vid.loading);
        assertNotNull(vid.getSupportActionBar());
        String path = shadowOf(vid.vidView).getVideoPath();
        // The video is exported to a file whose path goes to the VideoView, and that file holds
        // the four stored bytes.
        assertEquals("[0, 0, 0, 24]", bytes(read(new File(path))));
        shadowOf(vid).clickMenuItem(R.id.action_fileinfo);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("filename: clip.mp4"));
        shadowOf(vid).clickMenuItem(R.id.action_sharenote);
        assertEquals("video/mp4", next().getType());
    }

    @Test
    public void audioPlayer() throws Exception {
        long id = stored("2024.01.31 17:05.mp3", "audio/mpeg", new byte[]{1, 2, 3});
        File file = new File(app().getCacheDir(), ".export/2024.01.31 17_05.mp3");
        // The export replaces ':' with '_' in the name, so the media info is registered for that
        // path; its 5000 ms duration becomes the seek bar's maximum.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        shortcut(id);
        ActivityFileAudio audio = start(ActivityFileAudio.class, viewer());
        waitFor(() -> audio.findViewById(R.id.btn_pause).getVisibility() == VISIBLE);
        assertEquals("[1, 2, 3]", bytes(read(file)));
        click(audio, R.id.btn_pause);
        assertEquals(VISIBLE, audio.findViewById(R.id.btn_play).getVisibility());
        SeekBar seek = audio.findViewById(R.id.seekBar);
        assertEquals(5000, seek.getMax());
        seek.setProgress(3000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        click(audio, R.id.btn_play);
        assertEquals(VISIBLE, audio.findViewById(R.id.btn_pause).getVisibility());
        click(audio, R.id.btn_stop);
        // Stop rewinds to 0 from the 3000 seeked to, and shows play.
        assertEquals(0, seek.getProgress());
        assertEquals(VISIBLE, audio.findViewById(R.id.btn_play).getVisibility());
        shadowOf(audio).clickMenuItem(R.id.btn_info);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("filetype: audio/mpeg"));
    }

    /** The host's PDF renderer (Robolectric has none): pages of 200x100. */
    @Implements(PdfRenderer.class)
    public static class Pdf {
        /**
         * Set by a test before the viewer opens; every renderer reports this many pages.
         */
        static int pages;
        @RealObject PdfRenderer real;
        /**
         * Reads nothing from the descriptor, so a few header bytes open as a PDF.
         */
        @Implementation protected void __constructor__(ParcelFileDescriptor fd) {}
        @Implementation protected int getPageCount() { return pages; }
        @Implementation protected void close() {}
        @Implementation protected PdfRenderer.Page openPage(int i) {
            // Builds a Page through its constructor, so the PdfPage shadow records the index.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, i));
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PdfPage {
        int index;
        @Implementation protected void __constructor__(PdfRenderer r, int i) { index = i; }
        @Implementation protected int getWidth() { return 200; }
        @Implementation protected int getHeight() { return 100; }
        /** Marks the bitmap with the page's index. */
        @Implementation protected void render(Bitmap b, Rect r, Matrix m, int mode) { b.setPixel(0, 0, Color.rgb(index, 0, 0)); }
        @Implementation protected void close() {}
    }

    @Test
    @Config(shadows = {Pdf.class, PdfPage.class})
    public void pdfViewer() throws Exception {
        Pdf.pages = 3;
        shortcut(stored("doc.pdf", "application/pdf", "%PDF-1.4".getBytes()));
        ActivityFilePdf pdf = start(ActivityFilePdf.class, viewer());
        assertEquals("doc.pdf", text(pdf, R.id.tvImageToolbar));
        assertEquals(3, pdf.recyclerView.getAdapter().getItemCount());
        assertTrue(text(pdf, R.id.pageIndicator).endsWith("/3"));
        click(pdf, R.id.zoomInButton);
        // One zoom step scales by 1.2.
        assertEquals(1.2f, pdf.recyclerView.getScaleFactor(), 0.01);
        click(pdf, R.id.lastPageButton);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Zero-based: the last of 3 pages is 2.
        assertEquals(2, pdf.lastVisiblePage);
        shadowOf(pdf).clickMenuItem(R.id.pdf_render);
        // The 200-wide page renders to 400, twice its width.
        assertEquals(400, AppCore.previewBitmap.getWidth());
        // Cleared, so the next check sees only the bitmap pdf_as_picture makes.
        AppCore.previewBitmap = null;
        shadowOf(pdf).clickMenuItem(R.id.pdf_as_picture);
        assertEquals(ActivityFilePic.class.getName(), next().getComponent().getClassName());
        // Twice the page height of 100.
        assertEquals(200, AppCore.previewBitmap.getHeight());
        shadowOf(pdf).clickMenuItem(R.id.open_file);
        assertEquals(Intent.ACTION_SEND, next().getAction());
        shadowOf(pdf).clickMenuItem(R.id.pdf_open_external);
        Intent outside = next();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("application/pdf", outside.getType());
        shadowOf(pdf).clickMenuItem(android.R.id.home);
        assertTrue(pdf.isFinishing());
        // Home finishes the viewer and starts ActivityNote.
        assertEquals(ActivityNote.class.getName(), next().getComponent().getClassName());
    }

    /** The page of the PDF that was rendered last for the app's clipboard. */
    static int renderedPage() {
        return Color.red(AppCore.previewBitmap.getPixel(0, 0));
    }

    @Test
    @Config(qualifiers = "land", shadows = {Pdf.class, PdfPage.class})
    public void pdfPageInUse() throws Exception {
        // the phone on its side: a page is wider than the view is high, so one page shows at a time
        Pdf.pages = 3;
        ActivityNote note = attachMenu();
        attach(note, "import_picture_other", new Intent().setData(Uri.fromFile(file("doc.pdf", "%PDF-1.4".getBytes()))));
        ActivityFilePdf pdf = start(ActivityFilePdf.class, open(slot(note)));
        assertEquals("1/3", text(pdf, R.id.pageIndicator));
        click(pdf, R.id.lastPageButton);
        assertEquals("3/3", text(pdf, R.id.pageIndicator));
        shadowOf(pdf).clickMenuItem(R.id.pdf_render);
        // The red value is the zero-based page: 2 is the third page, the one showing.
        assertEquals(2, renderedPage());
        click(pdf, R.id.prevPageButton);
        assertEquals("2/3", text(pdf, R.id.pageIndicator));
        click(pdf, R.id.firstPageButton);
        assertEquals("1/3", text(pdf, R.id.pageIndicator));
        shadowOf(pdf).clickMenuItem(R.id.pdf_as_picture);
        assertEquals(ActivityFilePic.class.getName(), next().getComponent().getClassName());
        // 0 after firstPageButton: rendering follows the visible page.
        assertEquals(0, renderedPage());
        click(pdf, R.id.nextPageButton);
        assertEquals("2/3", text(pdf, R.id.pageIndicator));
    }

    static void tap(ActivityFileManager fm, String label) {
        ListView list = fm.findViewById(R.id.fileList);
        for (int i = 0; i < fm.entries.size(); i++)
            if (fm.entries.get(i).label.equals(label)) list.performItemClick(null, i, i);
        idle();
    }

    ActivityFileManager fileManager(int mode, File dir) {
        // mode picks the folder panel, plain browsing or file picking; uri is the starting folder.
        return start(ActivityFileManager.class, new Intent(app(), ActivityFileManager.class).putExtra("mode", mode).putExtra("uri", dir.getPath()));
    }

    @Test
    public void fileManager() throws Exception {
        File dir = new File(app().getFilesDir(), "docs");
        dir.mkdirs();
        file("docs/a.txt", "abc".getBytes());
        // as the in-app folder picker: new folder, up, pick the folder
        ActivityFileManager fm = fileManager(ActivityFileManager.MODE_PANEL, dir);
        assertNotNull(fm.getSupportActionBar());
        assertEquals(dir.getPath(), text(fm, R.id.currentPath));
        fm.onClickButtonAddFolder(null);
        dialogEdit().setText("sub");
        press(BUTTON_POSITIVE);
        assertTrue(new File(dir, "sub").isDirectory());
        // Creating a folder also enters it.
        assertEquals(dir.getPath() + "/sub", text(fm, R.id.currentPath));
        tap(fm, "..");
        assertEquals(dir.getPath(), text(fm, R.id.currentPath));
        tap(fm, "a.txt");
        // In panel mode a file tap opens no dialog; submit returns the current folder.
        assertNull(dialog());
        fm.onClickButtonSubmit(null);
        assertEquals(dir.getPath(), shadowOf(fm).getResultIntent().getStringExtra("uri"));
        // the storage roots, and a file's actions
        ActivityFileManager browse = fileManager(ActivityFileManager.MODE_DEFAULT, dir);
        browse.onClickButtonRoot(null);
        assertEquals("/", text(browse, R.id.currentPath));
        browse.onClickButtonStorage(null);
        assertEquals("/storage", text(browse, R.id.currentPath));
        browse = fileManager(ActivityFileManager.MODE_DEFAULT, dir);
        tap(browse, "a.txt");
        // The file dialog's items by position: 0 views, 1 sends, 2 deletes after a confirmation.
        item(0);
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        tap(browse, "a.txt");
        item(1);
        assertEquals(Intent.ACTION_SEND, next().getAction());
        tap(browse, "a.txt");
        item(2);
        press(BUTTON_POSITIVE);
        assertTrue(!new File(dir, "a.txt").exists());
        // picking a file
        file("docs/b.txt", "b".getBytes());
        ActivityFileManager pick = fileManager(ActivityFileManager.MODE_PICK_FILE, dir);
        tap(pick, "b.txt");
        assertEquals(Uri.fromFile(new File(dir, "b.txt")).toString(), shadowOf(pick).getResultIntent().getStringExtra("uri"));
        // Pick mode returns the file Uri and its type.
        assertEquals("text/plain", shadowOf(pick).getResultIntent().getStringExtra("filetype"));
    }

    @Test
    public void noteInfoMessage() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Inserted straight into the table, so showNoteInfo finds note 7 with no files.
        AppCore.appState.openDatabase().execSQL("insert into MyNotes (_ID, NoteName, NoteData, NoteType) values (7, 'Trip', '', 8)");
        AppCore.showNoteInfo(main, 7);
        ActivityMessage message = start(ActivityMessage.class, next());
        assertTrue(text(message, R.id.txtMessageText).contains("id: 7\nver_tag:"));
        assertTrue(text(message, R.id.txtMessageText).contains("files: 0\n"));
        click(message, R.id.buttonOk);
        assertTrue(message.isFinishing());
    }
}
