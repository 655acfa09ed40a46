/*
 * Clears highlighted and fileInfo on its worker thread, then leaves all stream reading to
 * UriLoadedUpdater on the UI thread.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.Intent;

class UriLoader implements Runnable {
    final ActivityFilePic activity;
    final Intent intent;
    final Context context;

    UriLoader(ActivityFilePic activity, Intent intent, Context context) {
        this.activity = activity;
        this.intent = intent;
        this.context = context;
    }

    public void run() {
        activity.highlighted = false;
        activity.fileInfo = null;
        activity.runOnUiThread(new UriLoadedUpdater(this));
    }
}
