/*
 * Turns content and file Uris into display names and file-system paths, and lists the roots of the
 * storage volumes. Every step falls back instead of throwing, so callers get a string.
 * getDisplayName asks the provider for OpenableColumns.DISPLAY_NAME. getPath first maps
 * external-storage and raw download document ids to paths, and only then queries the _data column.
 * getStoragePaths cuts each app-specific directory back to its volume root.
 */
package helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class UriUtils {

    // Display name of a content/file Uri; never null
    public static String getDisplayName(Context context, Uri uri) {
        if (uri == null) return "";
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
            } catch (Exception ignored) {
            }
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            name = new File(uri.getPath()).getName();
        }
        if (name == null) name = uri.getLastPathSegment();
        return name == null ? "" : name;
    }

    // File-system path of a file, document or tree Uri
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return "";
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        String docId = null;
        try {
            // A document Uri yields its own id and a tree Uri its root id; any other Uri throws
            // here, which leaves docId null.
            if (DocumentsContract.isDocumentUri(context, uri)) docId = DocumentsContract.getDocumentId(uri);
            else docId = DocumentsContract.getTreeDocumentId(uri);
        } catch (Exception ignored) {
        }
        String authority = uri.getAuthority();
        if (docId != null && "com.android.externalstorage.documents".equals(authority)) {
            int pos = docId.indexOf(':');
            // "primary:Download/a.txt" gives volume primary and rel Download/a.txt, which maps to
            // the external storage directory plus /Download/a.txt. "1A2B-3C4D:Music" gives
            // /storage/1A2B-3C4D/Music. An id without ':' is all volume, and its path ends in a
            // slash.
            String volume = pos < 0 ? docId : docId.substring(0, pos);
            String rel = pos < 0 ? "" : docId.substring(pos + 1);
            if ("primary".equalsIgnoreCase(volume)) return Environment.getExternalStorageDirectory() + "/" + rel;
            return "/storage/" + volume + "/" + rel;
        }
        if (docId != null && "com.android.providers.downloads.documents".equals(authority) && docId.startsWith("raw:")) {
            // Drops the four characters of "raw:", leaving the path carried in the id.
            return docId.substring(4);
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {
        }
        // Last resort: for a content Uri this is the provider's path, which need not exist on
        // disk.
        return uri.getPath();
    }

    // Roots of the storage volumes, the primary one first
    public static ArrayList<String> getStoragePaths(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        // Index 0 is the primary volume, which fixes the order; null entries are volumes that are
        // not available.
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            int pos = path.indexOf("/Android/data");
            // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0"; the test
            // pos > 0 leaves a path that starts with /Android/data unchanged.
            if (pos > 0) path = path.substring(0, pos);
            // Drops duplicates but keeps the order in which roots were first seen.
            if (!paths.contains(path)) paths.add(path);
        }
        return paths;
    }
}
