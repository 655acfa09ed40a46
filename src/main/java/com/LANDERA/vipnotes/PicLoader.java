package com.LANDERA.vipnotes;

import android.content.Context;

/**
 * Background step of loadCurrentFile. It copies decodeBoundsPending into highlighted and loads
 * the record and bitmap for fileId, then shows them on the UI thread.
 */
class PicLoader implements Runnable {
    final Context context;
    final ActivityFilePic activity;

    PicLoader(ActivityFilePic activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void run() {
        activity.highlighted = FileStore.decodeBoundsPending;
        activity.fileInfo = FileStore.loadFileWithBitmap(activity.fileId);
        activity.runOnUiThread(new PicLoadedUpdater(this));
    }
}
