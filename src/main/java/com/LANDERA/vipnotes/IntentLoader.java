/*
 * Clears fileInfo on its worker thread, then hands all reading and decoding to IntentLoadedUpdater
 * on the UI thread.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.Intent;

class IntentLoader implements Runnable {
    final Context context;
    final ActivityFilePic activity;
    final Intent intent;

    IntentLoader(ActivityFilePic activity, Intent intent, Context context) {
        this.activity = activity;
        this.intent = intent;
        this.context = context;
    }

    public void run() {
        activity.fileInfo = null;
        activity.runOnUiThread(new IntentLoadedUpdater(this));
    }
}
