package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Issue13Test extends AppTest {

    @Before
    public void device() {
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** The next activity the app started, past the system's permission requests. */
    Intent next() {
        Intent i = nextStarted();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) i = nextStarted();
        return i;
    }

    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 200 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        assertTrue(ok);
    }

    /** Picks the item with this key in the open menu dialog. */
    static void menu(String key) {
        ListView list = dialog().getListView();
        ListAdapter a = list.getAdapter();
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            String k = ((MenuAdapter.MenuItem2) a.getItem(i)).key;
            keys.append(k).append(' ');
            if (k.equals(key)) {
                list.performItemClick(a.getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(key + " not in " + keys);
    }

    File file(String name, byte[] data) throws Exception {
        File f = new File(app().getFilesDir(), name);
        try (OutputStream os = new FileOutputStream(f)) { os.write(data); }
        return f;
    }

    static byte[] jpeg() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The launcher's "new photo" shortcut: a new note, the camera, its photo in a files row. */
    ActivityNote photoNote() throws Exception {
        MainActivity main = start(MainActivity.class);
        AppCore.featureFlags.setBoolean("AllowEmptyPassword", true);
        main.updateShortcuts();
        Intent shortcut = null;
        for (ShortcutInfo s : main.getSystemService(ShortcutManager.class).getDynamicShortcuts())
            if (s.getId().equals("shortcut_new_photo")) shortcut = s.getIntent();
        ActivityNote note = start(ActivityNote.class, shortcut);
        Intent camera = next();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        Uri out = camera.getParcelableExtra("output");
        try (OutputStream os = app().getContentResolver().openOutputStream(out)) { os.write(jpeg()); }
        shadowOf(note).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> fileId(slot(note)) != 0);
        return note;
    }

    static MyImage slot(Activity a) {
        return find(a.findViewById(R.id.tableNote));
    }

    static MyImage find(View v) {
        if (v instanceof MyImage && v.getId() != R.id.imageAdd) return (MyImage) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MyImage m = find(((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        return null;
    }

    static long fileId(MyImage slot) {
        return slot == null || slot.getTag() == null ? 0 : ((FileStore.ImageTag) slot.getTag()).fileId;
    }

    static String row(long id) {
        Cursor c = AppCore.appState.openDatabase().rawQuery("select filename, filetype, filesize, linkUri from MyFiles where ID=" + id, null);
        String s = c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getString(3) : null;
        c.close();
        return s;
    }

    /** Deletes the photo from its slot and taps the row's add button: the attach menu. */
    ActivityNote attachMenu() throws Exception {
        ActivityNote note = photoNote();
        slot(note).performLongClick();
        idle();
        menu("delete_pic");
        note.findViewById(R.id.imageAdd).performClick();
        idle();
        return note;
    }

    Intent attach(ActivityNote note, String key, Intent result) throws Exception {
        menu(key);
        Intent started = next();
        shadowOf(note).receiveResult(started, Activity.RESULT_OK, result);
        waitFor(() -> fileId(slot(note)) != 0);
        return started;
    }

    @Test
    public void cameraPhotoGoesIntoTheNote() throws Exception {
        ActivityNote note = photoNote();
        assertTrue(row(fileId(slot(note))).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d\\|image/jpeg\\|" + jpeg().length + "\\|"));
    }

    @Test
    public void cameraVideo() throws Exception {
        ActivityNote note = attachMenu();
        File f = file("clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Intent started = attach(note, "import_video_camera", new Intent().setData(Uri.fromFile(f)));
        assertEquals("android.media.action.VIDEO_CAPTURE", started.getAction());
        assertTrue(row(fileId(slot(note))).endsWith("|video/mp4|8|"));
    }

    @Test
    public void galleryPicksSeveral() throws Exception {
        ActivityNote note = attachMenu();
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(file("a.jpg", jpeg())));
        clip.addItem(new ClipData.Item(Uri.fromFile(file("b.png", new byte[]{1, 2}))));
        result.setClipData(clip);
        Intent started = attach(note, "import_picture_gallery", result);
        assertEquals(Intent.ACTION_PICK, started.getAction());
        waitFor(() -> row(2) != null && row(3) != null);
        System.out.println("GAL " + row(2) + " " + row(3));
    }

    @Test
    public void fileCopy() throws Exception {
        ActivityNote note = attachMenu();
        Intent started = attach(note, "import_picture_other", new Intent().setData(Uri.fromFile(file("doc.txt", "hello".getBytes()))));
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertEquals("doc.txt|text/plain|5|", row(fileId(slot(note))));
    }

    @Test
    public void fileLink() throws Exception {
        ActivityNote note = attachMenu();
        Uri uri = Uri.fromFile(file("doc.pdf", "%PDF".getBytes()));
        Intent started = attach(note, "import_picture_other_link", new Intent().setData(uri));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        assertEquals("doc.pdf|application/pdf|0|" + uri, row(fileId(slot(note))));
    }

    static byte[] data(long id) {
        return FileStore.loadFileRecord(id, 2, null).data;
    }

    @Test
    public void recordAudio() throws Exception {
        ActivityNote note = attachMenu();
        shadowOf(app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        menu("import_audio");
        ActivityFileAudio audio = start(ActivityFileAudio.class, next());
        waitFor(() -> audio.findViewById(R.id.btn_rec).getVisibility() == View.VISIBLE);
        click(audio, R.id.btn_rec);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.btn_stop).getVisibility());
        // What the recorder wrote (Robolectric's recorder writes nothing)
        try (OutputStream os = new FileOutputStream(new File(FileStore.getExportDir(), "rec.mp3"))) { os.write(new byte[]{9, 8, 7}); }
        click(audio, R.id.btn_stop);
        click(audio, R.id.btn_apply);
        assertTrue(audio.isFinishing());
        long id = fileId(slot(note));
        assertTrue(row(id).endsWith(".mp3|audio/mpeg|3|"));
        assertEquals("[9, 8, 7]", java.util.Arrays.toString(data(id)));
    }

    @Test
    public void newTextFile() throws Exception {
        ActivityNote note = attachMenu();
        menu("import_create_textfile");
        long id = fileId(slot(note));
        Intent started = next();
        assertEquals(ActivityFileText.class.getName(), started.getComponent().getClassName());
        ActivityFileText text = start(ActivityFileText.class, started);
        ((TextView) text.findViewById(R.id.editText2)).setText("first line");
        click(text, R.id.buttonClose);
        assertEquals("first line", new String(data(id)));
        assertEquals("newfile.txt|text/plain|10|", row(id));
    }

    @Test
    public void copyAndPaste() throws Exception {
        ActivityNote note = photoNote();
        long id = fileId(slot(note));
        slot(note).performLongClick();
        idle();
        menu("copy");
        slot(note).performLongClick();
        idle();
        menu("delete_pic");
        note.findViewById(R.id.imageAdd).performClick();
        idle();
        menu("paste");
        long copy = fileId(slot(note));
        assertTrue(copy != id && copy != 0);
        assertEquals(java.util.Arrays.toString(data(id)), java.util.Arrays.toString(data(copy)));
    }

    /** The system's document provider behind the folder picker: documents are files under root. */
    public static class Docs extends android.content.ContentProvider {
        static File root;
        public boolean onCreate() { return true; }
        public android.os.Bundle call(String method, String arg, android.os.Bundle in) {
            Uri parent = in.getParcelable("uri");
            String doc = android.provider.DocumentsContract.getDocumentId(parent) + "/" + in.getString("_display_name");
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable("uri", android.provider.DocumentsContract.buildDocumentUriUsingTree(parent, doc));
            return out;
        }
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File f = new File(root, android.provider.DocumentsContract.getDocumentId(uri));
            f.getParentFile().mkdirs();
            return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.parseMode(mode));
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** Picks the Download folder in the system's folder picker. */
    Intent pickFolder(ActivityNote note, String key) throws Exception {
        Docs.root = new File(app().getCacheDir(), "device");
        org.robolectric.Robolectric.setupContentProvider(Docs.class, "com.android.externalstorage.documents");
        slot(note).performLongClick();
        idle();
        menu("submenu_exportfile");
        menu(key);
        Intent started = next();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.getAction());
        Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download");
        shadowOf(note).receiveResult(started, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        return started;
    }

    static byte[] read(File f) throws Exception {
        return java.nio.file.Files.readAllBytes(f.toPath());
    }

    @Test
    public void saveTheFileToTheDevice() throws Exception {
        ActivityNote note = photoNote();
        String name = FileStore.sanitizeFileName(FileStore.loadFileRecord(fileId(slot(note)), 0, null).fileName, "image/jpeg");
        pickFolder(note, "MenuPic_SaveToDevice");
        assertEquals(java.util.Arrays.toString(jpeg()), java.util.Arrays.toString(read(new File(Docs.root, "primary:Download/" + name))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.file_saved)));
    }

    /** A files row with two pictures, picked together in the gallery. */
    ActivityNote twoPictures() throws Exception {
        ActivityNote note = attachMenu();
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(file("a.jpg", jpeg())));
        clip.addItem(new ClipData.Item(Uri.fromFile(file("b.png", png()))));
        result.setClipData(clip);
        attach(note, "import_picture_gallery", result);
        waitFor(() -> row(2) != null && row(3) != null);
        return note;
    }

    @Test
    public void saveAllFilesOfTheRow() throws Exception {
        ActivityNote note = twoPictures();
        pickFolder(note, "MenuPic_SaveRowToDevice");
        assertEquals(java.util.Arrays.toString(jpeg()), java.util.Arrays.toString(read(new File(Docs.root, "primary:Download/a.jpg"))));
    }

    @Test
    public void sendTheFile() throws Exception {
        ActivityNote note = photoNote();
        slot(note).performLongClick();
        idle();
        menu("submenu_exportfile");
        menu("send");
        Intent send = next();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(java.util.Arrays.toString(jpeg()), java.util.Arrays.toString(read(new File(FileStore.getExportDir(), stream.getLastPathSegment()))));
    }

    @Test
    public void renameTheFile() throws Exception {
        ActivityNote note = photoNote();
        slot(note).performLongClick();
        idle();
        menu("rename_file");
        android.widget.EditText edit = find(dialog().getWindow().getDecorView(), android.widget.EditText.class);
        edit.setText("beach.jpg");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(row(fileId(slot(note))).startsWith("beach.jpg|image/jpeg|"));
    }

    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void moveLeftAndRight() throws Exception {
        ActivityNote note = twoPictures();
        ViewGroup strip = (ViewGroup) slot(note).getParent().getParent();
        assertEquals(2, fileId((MyImage) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)));
        slot(note).performLongClick();
        idle();
        menu("move_right");
        assertEquals(3, fileId((MyImage) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)));
        MyImage second = (MyImage) ((ViewGroup) strip.getChildAt(1)).getChildAt(0);
        second.performLongClick();
        idle();
        menu("move_left");
        assertEquals(2, fileId((MyImage) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)));
    }

    @Test
    public void fileInfo() throws Exception {
        ActivityNote note = photoNote();
        slot(note).performLongClick();
        idle();
        menu("fileinfo");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("filetype: image/jpeg\nid_file: 1\n"));
    }

    @Test
    public void pinAShortcutToTheFile() throws Exception {
        ActivityNote note = photoNote();
        slot(note).performLongClick();
        idle();
        menu("shortcut_file");
        find(dialog().getWindow().getDecorView(), android.widget.EditText.class).setText("Beach");
        ((android.widget.RadioButton) dialog().findViewById(R.id.rbtn_shortcut_icon_preview)).setChecked(true);
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        java.util.List<ShortcutInfo> pinned = app().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Beach", pinned.get(0).getShortLabel().toString());
        Intent open = pinned.get(0).getIntent();
        assertEquals(ActivityFile.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getLongExtra("id_file", 0));
    }

    /** Taps the slot: ActivityFile opens the file and starts the viewer for its type. */
    Intent open(MyImage slot) throws Exception {
        slot.performClick();
        idle();
        Intent started = next();
        assertEquals(ActivityFile.class.getName(), started.getComponent().getClassName());
        start(ActivityFile.class, started);
        Intent[] viewer = new Intent[1];
        waitFor(() -> (viewer[0] = next()) != null);
        return viewer[0];
    }

    static byte[] png() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void pictureViewer() throws Exception {
        ActivityNote note = twoPictures();
        Intent intent = open(slot(note));
        assertEquals(ActivityFilePic.class.getName(), intent.getComponent().getClassName());
        ActivityFilePic pic = start(ActivityFilePic.class, intent);
        waitFor(() -> pic.loaded);
        assertEquals("a.jpg", ((TextView) pic.findViewById(R.id.first_row)).getText().toString());
        assertEquals("1/2", ((TextView) pic.findViewById(R.id.message_text)).getText().toString());
        // swipe to the next picture
        long now = android.os.SystemClock.uptimeMillis();
        pic.imageView.onFling(android.view.MotionEvent.obtain(now, now, 0, 300, 100, 0), android.view.MotionEvent.obtain(now, now, 2, 100, 100, 0), -2000, 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        waitFor(() -> pic.loaded && "2/2".equals(((TextView) pic.findViewById(R.id.message_text)).getText().toString()));
        assertEquals("b.png", ((TextView) pic.findViewById(R.id.first_row)).getText().toString());
        // rotate, reduce, crop
        click(pic, R.id.imageButtonRotateRight);
        assertEquals(300, pic.imageView.getBitmap().getWidth());
        click(pic, R.id.imageButtonReduceSize);
        assertEquals(270, pic.imageView.getBitmap().getWidth());
        click(pic, R.id.imageButtonCrop);
        assertEquals(View.VISIBLE, pic.findViewById(R.id.crop_panel).getVisibility());
        android.graphics.RectF r = pic.imageView.getBitmapRect();
        pic.imageView.onTouchEvent(android.view.MotionEvent.obtain(now, now, 0, r.left + 1, r.centerY(), 0));
        pic.imageView.onTouchEvent(android.view.MotionEvent.obtain(now, now, 2, r.left + r.width() / 2, r.centerY(), 0));
        pic.onClickButtonApplyCrop(null);
        assertTrue(pic.imageView.getBitmap().getWidth() < 270);
        int width = pic.imageView.getBitmap().getWidth();
        // apply saves the edited picture to the note and closes
        click(pic, R.id.imageButtonApply);
        waitFor(pic::isFinishing);
        FileStore.FileRecord saved = FileStore.loadFileWithBitmap(3L);
        assertEquals(width, saved.picWidth);
        assertEquals("image/png", saved.mimeType);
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
        Docs.root = new File(app().getCacheDir(), "device");
        org.robolectric.Robolectric.setupContentProvider(Docs.class, "com.android.externalstorage.documents");
        shadowOf(pic).clickMenuItem(R.id.itemSaveAs);
        Intent tree = next();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        shadowOf(pic).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Pictures")));
        String name = ((TextView) pic.findViewById(R.id.first_row)).getText().toString();
        assertEquals(40, android.graphics.BitmapFactory.decodeFile(new File(Docs.root, "primary:Pictures/" + name).getPath()).getWidth());
        // copy, and paste into the note's slot
        shadowOf(pic).clickMenuItem(R.id.itemCopy);
        shadowOf(pic).clickMenuItem(R.id.itemClose);
        assertTrue(pic.isFinishing());
        slot(note).performLongClick();
        idle();
        menu("paste");
        assertTrue(row(fileId(slot(note))).startsWith("pdfpage.jpg|image/jpeg|"));
    }

    @Test
    public void animatedPictureAndIconCrop() throws Exception {
        start(MainActivity.class);
        // a GIF plays as a movie; the movie button stops it
        FileStore.FileRecord gif = new FileStore.FileRecord();
        gif.fileName = "a.gif";
        gif.mimeType = "image/gif";
        gif.data = new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, -128, 0, 0, -1, -1, -1, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};
        long id = FileStore.saveFileRecord(gif, 2, null);
        ActivityFilePic pic = start(ActivityFilePic.class, new Intent(app(), ActivityFilePic.class).putExtra("id_file", id));
        waitFor(() -> pic.loaded);
        assertTrue(pic.imageView.movieMode);
        assertEquals(View.INVISIBLE, pic.findViewById(R.id.imageButtonCrop).getVisibility());
        click(pic, R.id.itemMovie);
        assertTrue(!pic.imageView.movieMode);
        assertEquals(View.VISIBLE, pic.findViewById(R.id.imageButtonCrop).getVisibility());
        // ActivityIcons hands a picked picture over to be cropped, and takes back the JPEG
        Intent crop = new Intent(app(), ActivityFilePic.class).putExtra("uri", Uri.fromFile(file("icon.png", png())).toString()).putExtra("crop", true).putExtra("id_icon", 5L);
        ActivityFilePic icon = start(ActivityFilePic.class, crop);
        waitFor(() -> icon.loaded);
        assertEquals(View.VISIBLE, icon.findViewById(R.id.crop_panel).getVisibility());
        click(icon, R.id.imageButtonApply);
        Intent result = shadowOf(icon).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(icon).getResultCode());
        assertEquals(600, android.graphics.BitmapFactory.decodeByteArray(result.getByteArrayExtra("data"), 0, result.getByteArrayExtra("data").length).getWidth());
    }

    /** A file kept from an earlier session; the process then ends. */
    long stored(String name, String mime, byte[] data) throws Exception {
        AppCore.initialize(app());
        FileStore.FileRecord r = new FileStore.FileRecord();
        r.fileName = name;
        r.mimeType = mime;
        r.data = data;
        long id = FileStore.saveFileRecord(r, 2, null);
        endProcess();
        return id;
    }

    /** The pinned shortcut to a file: ActivityFile opens it and starts a viewer. */
    Intent shortcut(long id) throws Exception {
        start(ActivityFile.class, new Intent(app(), ActivityFile.class).setAction(Intent.ACTION_VIEW).putExtra("id_file", id).putExtra("from_outside", true));
        Intent[] viewer = new Intent[1];
        waitFor(() -> (viewer[0] = next()) != null);
        return viewer[0];
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void textViewer() throws Exception {
        long id = stored("note.txt", "text/plain", "Привет, мир".getBytes("windows-1251"));
        ActivityFileText text = start(ActivityFileText.class, shortcut(id));
        assertEquals("note.txt", text(text, R.id.text_header_two));
        shadowOf(text).clickMenuItem(R.id.action_changecharset);
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Привет, мир", text(text, R.id.editText2));
        ((TextView) text.findViewById(R.id.editTextQuery)).setText("МИР");
        text.onClickButtonFindNext(null);
        assertEquals(8, ((TextView) text.findViewById(R.id.editText2)).getSelectionStart());
        ((TextView) text.findViewById(R.id.editText2)).append("!");
        click(text, R.id.buttonEdit);
        assertEquals("Привет, мир!", new String(data(id), "UTF-8"));
        assertEquals(View.VISIBLE, text.findViewById(R.id.buttonClose).getVisibility());
        shadowOf(text).clickMenuItem(R.id.action_convertnote);
        assertEquals("Привет, мир!", app().getSystemService(android.content.ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(text).clickMenuItem(R.id.action_sharenote);
        assertEquals("text/plain", next().getType());
    }

    @Test
    public void htmlViewer() throws Exception {
        long id = stored("page.html", "text/html", "<b>bold</b>".getBytes());
        ActivityFileText text = start(ActivityFileText.class, shortcut(id));
        android.webkit.WebView web = text.findViewById(R.id.webView1);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("<b>bold</b>", shadowOf(web).getLastLoadData().data);
        click(text, R.id.buttonClose);
        assertEquals("<b>bold</b>", text(text, R.id.editText2));
    }

    @Test
    public void videoViewer() throws Exception {
        long id = stored("clip.mp4", "video/mp4", new byte[]{0, 0, 0, 24});
        ActivityFileVid vid = start(ActivityFileVid.class, shortcut(id));
        waitFor(() -> vid.loading);
        assertNotNull(vid.getSupportActionBar());
        String path = shadowOf((android.widget.VideoView) vid.findViewById(R.id.videoView)).getVideoPath();
        assertEquals("[0, 0, 0, 24]", java.util.Arrays.toString(read(new File(path))));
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
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(file.getAbsolutePath()), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityFileAudio audio = start(ActivityFileAudio.class, shortcut(id));
        waitFor(() -> audio.findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE);
        assertEquals("[1, 2, 3]", java.util.Arrays.toString(read(file)));
        click(audio, R.id.btn_pause);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.btn_play).getVisibility());
        android.widget.SeekBar seek = audio.findViewById(R.id.seekBar);
        assertEquals(5000, seek.getMax());
        seek.setProgress(3000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        click(audio, R.id.btn_play);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.btn_pause).getVisibility());
        click(audio, R.id.btn_stop);
        assertEquals(0, seek.getProgress());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.btn_play).getVisibility());
        shadowOf(audio).clickMenuItem(R.id.btn_info);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("filetype: audio/mpeg"));
    }

    static void tap(ActivityFileManager fm, String label) {
        ListView list = fm.findViewById(R.id.fileList);
        for (int i = 0; i < fm.entries.size(); i++)
            if (fm.entries.get(i).label.equals(label)) list.performItemClick(null, i, i);
        idle();
    }

    @Test
    public void fileManager() throws Exception {
        File dir = new File(app().getFilesDir(), "docs");
        dir.mkdirs();
        file("docs/a.txt", "abc".getBytes());
        // as the in-app folder picker: new folder, up, pick the folder
        ActivityFileManager fm = start(ActivityFileManager.class, new Intent(app(), ActivityFileManager.class).putExtra("mode", ActivityFileManager.MODE_PANEL).putExtra("uri", dir.getPath()));
        assertNotNull(fm.getSupportActionBar());
        assertEquals(dir.getPath(), text(fm, R.id.currentPath));
        fm.onClickButtonAddFolder(null);
        find(dialog().getWindow().getDecorView(), android.widget.EditText.class).setText("sub");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "sub").isDirectory());
        assertEquals(dir.getPath() + "/sub", text(fm, R.id.currentPath));
        tap(fm, "..");
        assertEquals(dir.getPath(), text(fm, R.id.currentPath));
        tap(fm, "a.txt");
        assertNull(dialog());
        fm.onClickButtonSubmit(null);
        assertEquals(dir.getPath(), shadowOf(fm).getResultIntent().getStringExtra("uri"));
        // browsing: the storage roots, and a file's actions
        ActivityFileManager browse = start(ActivityFileManager.class, new Intent(app(), ActivityFileManager.class).putExtra("uri", dir.getPath()));
        browse.onClickButtonRoot(null);
        assertEquals("/", text(browse, R.id.currentPath));
        shadowOf(browse).clickMenuItem(R.id.external_storage);
        assertEquals(helpers.UriUtils.getStoragePaths(app()).get(0), text(browse, R.id.currentPath));
        browse.onClickButtonBack(null);
        assertTrue(browse.isFinishing());
        browse = start(ActivityFileManager.class, new Intent(app(), ActivityFileManager.class).putExtra("uri", dir.getPath()));
        tap(browse, "a.txt");
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("android.intent.action.RUN", next().getAction());
        tap(browse, "a.txt");
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(Intent.ACTION_SEND, next().getAction());
        tap(browse, "a.txt");
        dialog().getListView().performItemClick(null, 2, 2);
        idle();
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(!new File(dir, "a.txt").exists());
        // picking a file
        file("docs/b.txt", "b".getBytes());
        ActivityFileManager pick = start(ActivityFileManager.class, new Intent(app(), ActivityFileManager.class).putExtra("mode", ActivityFileManager.MODE_PICK_FILE).putExtra("uri", dir.getPath()));
        tap(pick, "b.txt");
        assertEquals(Uri.fromFile(new File(dir, "b.txt")).toString(), shadowOf(pick).getResultIntent().getStringExtra("uri"));
        assertEquals("text/plain", shadowOf(pick).getResultIntent().getStringExtra("filetype"));
    }

    @Test
    public void infoMessage() throws Exception {
        MainActivity main = start(MainActivity.class);
        AppCore.appState.openDatabase().execSQL("insert into MyNotes (_ID, NoteName, NoteData, NoteType) values (7, 'Trip', '', 8)");
        AppCore.showNoteInfo(main, 7);
        ActivityMessage message = start(ActivityMessage.class, next());
        assertTrue(text(message, R.id.txtMessageText).contains("id: 7\n"));
        assertTrue(text(message, R.id.txtMessageText).contains("files: 0\n"));
        click(message, R.id.buttonOk);
        assertTrue(message.isFinishing());
    }
}
