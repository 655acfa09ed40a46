/*
 * Last step of loadCurrentFile, posted by PicLoader once the record is loaded.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

class PicLoadedUpdater implements Runnable {
    final PicLoader loader;

    PicLoadedUpdater(PicLoader loader) {
        this.loader = loader;
    }

    /**
     * Runs on the UI thread. It shows the record and bitmap PicLoader loaded, and tints
     * zone_main dark red when the load followed a Reduce request.
     */
    public void run() {
        loader.activity.updateMenuItems();
        // loaded is false when the record had no bitmap and the placeholder is shown.
        loader.activity.loaded = loader.activity.bindImage(loader.activity.imageView, loader.activity.fileInfo);
        loader.activity.updateInfo(false);
        if (!loader.activity.previouslyLoaded) {
            loader.activity.previouslyLoaded = true;
        }
        MyPanel panel = (MyPanel) loader.activity.findViewById(R.id.zone_main);
        if (panel != null) {
            if (loader.activity.highlighted) {
                panel.setBackgroundColor(Color.parseColor("#990000"));
            }
            else {
                panel.setBackgroundColor(Color.parseColor("#ff000000"));
            }
        }
        // Keeps the view panel in step with the toolbar after each page load.
        loader.activity.viewPanel.setVisibility(loader.activity.toolbar.getVisibility());
        loader.activity.hideLoading();
        // GIF records switch straight into movie mode; the movie button is hidden for every other
        // type.
        if ("image/gif".equals(loader.activity.fileInfo.mimeType)) {
            loader.activity.movieButton.setVisibility(View.VISIBLE);
            loader.activity.enterMovieMode((Activity) loader.context);
        }
        else {
            loader.activity.movieButton.setVisibility(View.GONE);
        }
    }
}
