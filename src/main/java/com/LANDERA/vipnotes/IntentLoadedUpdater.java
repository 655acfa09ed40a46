/*
 * UI-thread half of loadFromIntent: it reads the picture named by the intent's data URI and shows
 * it. The display name gets a .jpg extension, and the content size is read from the same stream
 * the bitmap is decoded from. It marks the load done, opens the crop panel on the first load when
 * asked, and refreshes the captions. Any failure shows the placeholder and a toast, and the
 * loading image is hidden in every case.
 */
package com.LANDERA.vipnotes;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import helpers.UriUtils;

class IntentLoadedUpdater implements Runnable {
    final IntentLoader loader;

    IntentLoadedUpdater(IntentLoader loader) {
        this.loader = loader;
    }

    public void run() {
        loader.activity.updateMenuItems();
        try {
            String scheme = loader.intent.getScheme();
            ContentResolver cr = loader.activity.getContentResolver();
            // Only content and file schemes are read; any other scheme leaves the view as it was.
            if (scheme.compareTo("content") == 0 || scheme.compareTo("file") == 0) {
                loader.activity.fileUri = loader.intent.getData();
                loader.activity.fileName = loader.activity.changeExtension(loader.context, UriUtils.getDisplayName(loader.context, loader.activity.fileUri));
                InputStream stream = cr.openInputStream(loader.activity.fileUri);
                try {
                    loader.activity.imageView.fileSize = FileStore.getContentSize(cr, loader.activity.fileUri, stream);
                    Bitmap originBitmap = BitmapFactory.decodeStream(stream);
                    loader.activity.imageView.setImageBitmap(originBitmap);
                } finally {
                    stream.close();
                }
                loader.activity.loaded = true;
                if (loader.activity.cropRequested && !loader.activity.previouslyLoaded) {
                    loader.activity.showEditPanel();
                }
                loader.activity.updateInfo(false);
                loader.activity.previouslyLoaded = true;
            }
        }
        catch (Exception e) {
            loader.activity.imageView.setImageBitmap(BitmapFactory.decodeResource(loader.activity.getApplicationContext().getResources(), R.drawable.ico_no_file));
            AppCore.showToast(loader.context, e.getMessage());
        }
        loader.activity.hideLoading();
    }
}
