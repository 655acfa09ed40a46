/*
 * UI-thread half of loadFromUri: it opens the "uri" extra, takes its display name and size and
 * decodes the bitmap from one stream. After a load it opens the crop panel on the first load when
 * asked and refreshes the captions.
 */
package com.LANDERA.vipnotes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

import helpers.UriUtils;

class UriLoadedUpdater implements Runnable {
    final UriLoader loader;

    UriLoadedUpdater(UriLoader loader) {
        this.loader = loader;
    }

    /**
     * Reads the picture from the "uri" extra. The size shown is the length the provider reports,
     * or available() when it reports none. Any failure, including a missing extra, shows the
     * placeholder.
     */
    public void run() {
        loader.activity.updateMenuItems();
        try {
            // Uri.parse throws on a missing extra, so the catch shows the placeholder.
            loader.activity.fileUri = Uri.parse(loader.intent.getStringExtra("uri"));
            if (loader.activity.fileUri != null) {
                InputStream stream = loader.context.getContentResolver().openInputStream(loader.activity.fileUri);
                try {
                    loader.activity.fileName = UriUtils.getDisplayName(loader.context, loader.activity.fileUri);
                    loader.activity.imageView.fileSize = FileStore.getContentSize(loader.context.getContentResolver(), loader.activity.fileUri, stream);
                    Bitmap originBitmap = BitmapFactory.decodeStream(stream);
                    loader.activity.imageView.setImageBitmap(originBitmap);
                } finally {
                    stream.close();
                }
                loader.activity.loaded = true;
                // The crop panel opens only on the first load, not on later reloads.
                if (loader.activity.cropRequested && !loader.activity.previouslyLoaded) {
                    loader.activity.showEditPanel();
                }
                loader.activity.updateInfo(false);
                loader.activity.previouslyLoaded = true;
            }
        }
        catch (Exception e) {
            loader.activity.imageView.setImageBitmap(BitmapFactory.decodeResource(loader.activity.getApplicationContext().getResources(), R.drawable.ico_no_file));
        }
        loader.activity.hideLoading();
    }
}
