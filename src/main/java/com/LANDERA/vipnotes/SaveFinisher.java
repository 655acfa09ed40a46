/*
 * UI-thread end of saveAsync: it clears cropping, refreshes the page preview, sets RESULT_OK,
 * hides the saving indicator and finishes when closeAfter is true and the host is not already
 * finishing.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

class SaveFinisher implements Runnable {
    final SaveRunnable runnable;

    SaveFinisher(SaveRunnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        runnable.pic.cropping = false;
        runnable.pic.refreshPreview();
        Intent resultIntent = new Intent();
        runnable.pic.setResult(Activity.RESULT_OK, resultIntent);
        ImageView loadingView = (ImageView) runnable.pic.findViewById(R.id.savingImage);
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        if (runnable.closeAfter && !runnable.host.isFinishing()) {
            runnable.pic.finish();
        }
    }
}
