/*
 * Serves DocumentsContract requests for the authority "com.android.externalstorage.documents" from
 * plain files under Robolectric's external storage directory. A document id "primary:<path>" names
 * the file at that relative path, and URIs for files are built back from their paths under a given
 * tree. query answers both single-document and children requests. call performs delete, rename and
 * create, which DocumentsContract sends as provider calls, and openFile hands out file
 * descriptors. install must run before the app touches any such URI, as BackupTest does in its
 * @Before.
 */
package com.LANDERA.vipnotes;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in, for the tests, of the device's external-storage documents provider
 * (com.android.externalstorage.documents), the host behind the system's folder and file pickers:
 * documents "primary:<path>" are the files under Robolectric's external storage directory.
 */
public class DocumentsStandIn extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";

    static File file(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        // Everything after the first colon is the relative path. For example,
        // "primary:Backups/x.vnbak" maps to <external>/Backups/x.vnbak.
        return storage(id.substring(id.indexOf(':') + 1));
    }

    static Uri uri(Uri tree, File f) {
        // The external storage path plus its slash is cut off, so f must lie under that directory.
        // For example, <external>/Download/notes.vnbak becomes "primary:Download/notes.vnbak".
        int root = Environment.getExternalStorageDirectory().getPath().length() + 1;
        return DocumentsContract.buildDocumentUriUsingTree(tree, "primary:" + f.getPath().substring(root));
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }

    @Override
    public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File f = file(uri);
        // A URI ending in "/children" lists the folder's entries, and a non-folder lists none. Any
        // other URI yields one row if the file exists and none if not, which is how a missing
        // document looks to the caller.
        File[] list = uri.getPath().endsWith("/children") ? f.listFiles() : f.exists() ? new File[]{f} : new File[0];
        for (File e : list != null ? list : new File[0]) {
            List<Object> row = new ArrayList<>();
            for (String column : projection) {
                boolean dir = e.isDirectory();
                // Each requested column gets a value and unknown columns get null. Folders report
                // MIME_TYPE_DIR and files a generic binary type. Every entry may be written,
                // deleted and renamed, and folders may also have children created in them.
                row.add(column.equals(Document.COLUMN_DOCUMENT_ID) ? DocumentsContract.getDocumentId(uri(uri, e))
                        : column.equals(Document.COLUMN_DISPLAY_NAME) ? e.getName()
                        : column.equals(Document.COLUMN_MIME_TYPE) ? (dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        : column.equals(Document.COLUMN_SIZE) ? e.length()
                        : column.equals(Document.COLUMN_LAST_MODIFIED) ? e.lastModified()
                        : column.equals(Document.COLUMN_FLAGS) ? Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : 0) : null);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle in) {
        Uri uri = in.getParcelable(DocumentsContract.EXTRA_URI);
        // The call's method names end with the DocumentsContract operation. The new file is
        // created inside f, while a rename target is a sibling of f in its parent folder.
        File f = file(uri), n = new File(method.endsWith("createDocument") ? f : f.getParentFile(), "" + in.getString(Document.COLUMN_DISPLAY_NAME));
        try {
            if (method.endsWith("deleteDocument")) deleteTree(f);
            if (method.endsWith("renameDocument") && !f.renameTo(n)
                    || method.endsWith("createDocument") && (Document.MIME_TYPE_DIR.equals(in.getString(Document.COLUMN_MIME_TYPE)) ? !n.mkdir() : !n.createNewFile())) {
                throw new IOException("failed: " + n);
            }
        } catch (IOException e) {
            // The checked exception is wrapped because call cannot throw it.
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        // The reply carries the URI of the new or renamed document under the same tree.
        out.putParcelable(DocumentsContract.EXTRA_URI, uri(uri, n));
        return out;
    }

    static void deleteTree(File f) {
        File[] list = f.listFiles();
        // Children are removed first because File.delete fails on a non-empty directory.
        if (list != null) for (File c : list) deleteTree(c);
        f.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns modes such as "r", "w" or "rw" into flags. Opening a missing file for
        // reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** Registers the provider with the package manager, as the system has it. */
    static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = DocumentsStandIn.class.getName();
        info.exported = info.grantUriPermissions = true;
        // create(info) binds a live instance to the authority for ContentResolver calls.
        Robolectric.buildContentProvider(DocumentsStandIn.class).create(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        // These package manager entries let lookups by authority and by the documents-provider
        // intent find this provider.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }
}
