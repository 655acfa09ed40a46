/*
 * Shows one picture full screen and lets the user rotate, crop, shrink, page through, share, save
 * or return it. The picture comes from a stored file record, AppCore.previewBitmap, a "uri" extra
 * or a VIEW intent. onCreate wires the views and waits for the image view's first layout with a
 * nonzero width before readIntent picks a source. The matching loader starts on a new thread and
 * shows its result on the UI thread. Edits set the cropping flag, which blocks swipe paging,
 * changes what back does and makes the result RESULT_OK. Paging walks FileStore.images by
 * pageIndex, and saving a record runs commitCrop off the UI thread before SaveFinisher closes the
 * screen.
 */
package com.LANDERA.vipnotes;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.LANDERA.vipnotes.pic.ImageViewTouch;
import com.LANDERA.vipnotes.pic.ZoomDrawable;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import helpers.UriUtils;

public class ActivityFilePic extends BaseActivity {

    /**
     * Asks the system for a document folder; the answer comes back through onRoutedResult under
     * request code 126, where saveToDocumentTree writes the picture into it.
     */
    private void launchTreePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResultRouted(intent, 126, this);
    }

    Uri fileUri;
    /**
     * A fileId of 0 means the picture has no stored record, which disables paging and the page
     * counter and changes what the apply button does; a nonzero iconId keeps the apply zone
     * visible.
     */
    long fileId = 0,
         iconId = 0;
    /**
     * cropping turns true once showCropBar runs after an edit and false after hideCropBar or a
     * save; returnToNote makes onStop open the note that owns the file.
     */
    @SuppressWarnings("FieldCanBeLocal")
    boolean
            cropping = false,
            cropApplied = false,
            returnToNote = false;
    MaterialButton
            cropButton, rotateRightButton, rotateLeftButton, movieButton, reduceButton;
    ImageViewTouch imageView = null;
    ImageView loadingView = null;
    /**
     * True only for pictures without a record opened with no crop request and no icon id; the
     * apply button then offers share and save-to-device instead of returning bytes.
     */
    Boolean saveMode = false;

    MyPanel cropPanel = null;
    MyPanel viewPanel = null;
    MyToolbar toolbar = null;

    /**
     * previouslyLoaded lets a requested crop panel open after the first load only, not after later
     * reloads.
     */
    public Boolean
            loaded = false,
            previouslyLoaded = false;

    /**
     * Static and shared: saveAsync swaps in a quicker fade, and hideLoading cancels whichever one
     * is current.
     */
    public static Animation fadeAnimation;
    /**
     * Null when the picture came from bytes, a URI or an intent, which hides the file-properties
     * menu item.
     */
    FileStore.FileRecord fileInfo = new FileStore.FileRecord();

    String fileName = "";
    /**
     * pageCount is the length of FileStore.images at creation, or 1 when opened from outside;
     * pageIndex is the zero-based slot shown.
     */
    int pageCount = 1, pageIndex = 0;
    /**
     * cropRequested opens the crop panel on first load, layoutReady makes readIntent run once, and
     * highlighted records that the load followed a Reduce request.
     */
    boolean cropRequested = false,
            layoutReady = false,
            highlighted = false;
    final Context selfContext = this;
    /**
     * Null until onCreateOptionsMenu runs, so updateMenuItems does nothing before then.
     */
    Menu optionsMenu;

    /**
     * Applies the selection, swaps the crop panel back for the view panel and marks the picture as
     * edited through showCropBar.
     */
    public void applyCrop() {
        imageView.applyCrop();
        cropPanel.setVisibility(View.GONE);
        viewPanel.setVisibility(View.VISIBLE);
        showCropBar();
    }

    /**
     * Leaves the cropping flag as it is; cancelCropAndReload adds hideCropBar and a reload.
     */
    public void cancelCrop() {
        imageView.cancelCrop();
        cropPanel.setVisibility(View.GONE);
        viewPanel.setVisibility(View.VISIBLE);
    }

    /**
     * fileId is looked up again from pageIndex so that a load after switchPage shows the new page.
     * PicLoader decodes on its own thread and shows the result on the UI thread in
     * PicLoadedUpdater.
     */
    public void loadCurrentFile() {
        showLoading();
        AppCore.applySecureFlag(this, AppCore.rowController.zoomLevel);
        // loaded stays false until PicLoadedUpdater stores the result of bindImage.
        loaded = false;
        fileId = fileIdAt(pageIndex);
        new Thread(new PicLoader(this, this)).start();
    }

    public void loadFromIntent(Intent intent) {
        showLoading();
        loaded = false;
        new Thread(new IntentLoader(this, intent, this)).start();
    }

    /**
     * Shows AppCore.previewBitmap under the name "file.jpg"; clearing fileInfo hides the menu
     * items that need a record.
     */
    public void loadFromBytes(Intent intent, String extra) {
        showLoading();
        loaded = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                highlighted = false;
                fileInfo = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateMenuItems();
                        try {
                            Bitmap bitmap = AppCore.previewBitmap;
                            // With no preview bitmap the view keeps its current picture, yet the
                            // load still counts as done.
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                            fileName = "file.jpg";
                            loaded = true;
                            if (cropRequested && !previouslyLoaded) {
                                showEditPanel();
                            }
                            updateInfo(false);
                            previouslyLoaded = true;
                        }
                        catch (Exception e) {
                            imageView.setImageBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ico_no_file));
                        }
                        hideLoading();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns true only when the record holds a bitmap, and PicLoadedUpdater keeps that as loaded;
     * otherwise the placeholder icon is centered without the zoom matrix.
     */
    public boolean bindImage(ImageViewTouch imageView, FileStore.FileRecord fileRec) {
        boolean flag = false;
        imageView.reset();
        imageView.fileSize = fileRec.size;
        if (fileRec.bitmap != null) {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageBitmap(fileRec.bitmap);
            imageView.mimeType = fileRec.mimeType;
            flag = true;
        }
        if (!flag) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ico_no_file));
        }
        return flag;
    }

    public void loadFromUri(Intent intent) {
        showLoading();
        this.loaded = false;
        new Thread(new UriLoader(this, intent, this)).start();
    }

    /**
     * Moves one page with wrap-around: direction 1 goes forward, -1 back, and any other value
     * stays put. With 3 images, 1 from index 2 goes to 0 and -1 from index 0 goes to 2; with a
     * single image the index does not change, so nothing slides. Returns the new fileId, or the
     * old one when nothing moved.
     */
    public long switchPage(int direction) {
        int switchTo = pageIndex;
        boolean doTransition = false;
        if (FileStore.images != null && FileStore.images.length > 0) {
            int len = FileStore.images.length;
            switch (direction) {
                case 1:
                    if (switchTo < len - 1) {
                        switchTo++;
                    }
                    else {
                        switchTo = 0;
                    }
                    doTransition = true;
                    break;
                case -1:
                    if (switchTo > 0) {
                        switchTo--;
                    }
                    else {
                        switchTo = len - 1;
                    }
                    doTransition = true;
                    break;
                default:
                    break;
            }
            if (doTransition && switchTo != pageIndex) {
                // Going back slides the current picture off to the right.
                boolean toRight = (direction == -1);
                pageIndex = switchTo;
                // slideTo reloads when its animation ends, and loadCurrentFile reads the id again
                // from pageIndex.
                fileId = fileIdAt(switchTo);
                slideTo(toRight);
            }
        }
        return fileId;
    }

    /**
     * Picks the source in this order: a positive id_file loads the stored record, then the
     * BitmapAsByteArray extra, then a "uri" extra, then a VIEW action.
     */
    public void readIntent(Intent intent) {
        if (AppCore.appState == null) {
            AppCore.initialize(getApplicationContext());
        }
        fromOutside = intent.getBooleanExtra("from_outside", false);
        cropRequested = intent.getBooleanExtra("crop", false);
        fileId = (long) intent.getLongExtra("id_file", 0);
        if (fileId > 0) {
            // indexOfFile gives 0 when the id is not among FileStore.images.
            pageIndex = indexOfFile(fileId);
        }
        iconId = (long) intent.getLongExtra("id_icon", 0);
        try {
            if (fileId > 0) {
                loadCurrentFile();
            }
            else {
                if (intent.hasExtra("BitmapAsByteArray")) {
                    loadFromBytes(intent, "BitmapAsByteArray");
                }
                else {
                    if (intent.hasExtra("uri")) {
                        loadFromUri(intent);
                    }
                    else {
                        if (intent.getAction().compareTo("android.intent.action.VIEW") == 0) {
                            loadFromIntent(intent);
                        }
                    }
                }
                // Only pictures without a record reach this line, so saveMode stays false for
                // records.
                saveMode = !cropRequested && iconId == 0;
            }
            if (!cropRequested) {
                // Unless a crop is requested, the view panel follows the toolbar's visibility.
                viewPanel.setVisibility(toolbar.getVisibility());
            }
            View buttonZoneL = findViewById(R.id.zoneL);
            MaterialButton buttonApply = (MaterialButton) findViewById(R.id.imageButtonApply);
            // In saveMode the apply button gets a save icon and later opens the share/save dialog;
            // with an icon id the zone stays visible so the bytes can be returned.
            if (saveMode) {
                buttonZoneL.setVisibility(View.VISIBLE);
                buttonApply.setIconResource(R.drawable.ico_save);
            }
            else {
                if (iconId != 0) {
                    buttonZoneL.setVisibility(View.VISIBLE);
                }
                else {
                    buttonZoneL.setVisibility(View.INVISIBLE);
                }
            }
        }
        catch (Exception e) {
            // Any failure while choosing or starting a source shows the placeholder and logs the
            // message.
            imageView.setImageBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ico_no_file));
            AppCore.appState.logError(e.getMessage());
        }
    }

    /**
     * Reduce shows only when the picture has more pixels than maxPicSide squared: if maxPicSide
     * were 2000, the limit is 4,000,000 and a 3000x2000 picture (6,000,000) shows it. Without a
     * record the Reduce item keeps its earlier visibility.
     */
    public void updateMenuItems() {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.itemReduce);
            if (fileInfo != null) {
                int size = fileInfo.picWidth * fileInfo.picHeight;
                int limit = AppCore.featureFlags.maxPicSide * AppCore.featureFlags.maxPicSide;
                item.setVisible(size > limit);
            }

            item = optionsMenu.findItem(R.id.itemFileProperties);
            if (item != null) {
                item.setVisible(fileInfo != null);
            }
        }
    }

    /**
     * Scales the picture by 0.9; a failure is swallowed, but the edit bar still shows.
     */
    public void shrinkImage() {
        try {
            imageView.shrink(0.9f);
        } catch (Exception e) {}
        showCropBar();
    }

    /**
     * Rebuilds the stored preview for the current page; skipped when there is no record or
     * pageIndex is past the end of FileStore.images.
     */
    public void refreshPreview() {
        if (fileId != 0 && FileStore.images != null && FileStore.images.length > pageIndex) {
            FileStore.loadPreview(fileId, FileStore.images[pageIndex]);
        }
    }

    /**
     * Returns the shown bitmap as JPEG bytes in the "data" extra; if the drawable is not a
     * ZoomDrawable or compression throws, RESULT_OK is still set without data.
     */
    public void returnResult() {
        Intent intent = new Intent();
        try {
            byte[] bytes = FileStore.compressToJpeg(((ZoomDrawable) imageView.getDrawable()).getBitmap());
            intent.putExtra("data", bytes);
        } catch (Exception e) {}
        setResult(RESULT_OK, intent);
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Only a successful folder pick under code 126 is handled; a cancelled pick does nothing.
     */
    @Override
    public void onRoutedResult(int requestCode, int resultCode, Intent intent) {
        super.onRoutedResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == 126) {
                saveToDocumentTree(intent);
            }
        }
    }

    /**
     * Rotates inside the view and marks the picture as edited, as rotateRight does.
     */
    public void rotateLeft() {
        imageView.rotateLeft();
        showCropBar();
    }

    public void rotateRight() {
        imageView.rotateRight();
        showCropBar();
    }

    /**
     * Shares the shown bitmap with the first_row caption, or shows an error when the view holds no
     * bitmap.
     */
    public void shareImage() {
        Bitmap bitmap = imageView.getBitmap();
        if (bitmap != null) {
            AppCore.shareBitmap(this, bitmap, ((TextView) findViewById(R.id.first_row)).getText().toString());
        }
        else {
            AppCore.appState.showMessageRes(R.string.error_no_file);
        }
    }

    /**
     * Slides the current picture off screen over 500 ms with acceleration, then resets the view
     * and loads the page pageIndex now points to. A true toRight gives a positive end value, which
     * the update listener negates for scrollBy, so the content moves right.
     */
    public void slideTo(boolean toRight) {
        hideLoading();
        int width = imageView.getWidth();
        ValueAnimator animator = ValueAnimator.ofInt(0, toRight ? width : -width);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateInterpolator(1));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame scrolls by the full animated value so far; hideLoading's scrollTo(0,
                // 0) returns the view to its origin once the next page shows.
                float xOffset = (Integer) animation.getAnimatedValue();
                imageView.scrollBy(-(int)xOffset, 0);
                imageView.postInvalidateOnAnimation();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                imageView.resetPosition();
                loadCurrentFile();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    public void commitCrop() {
        try {
            // Runs on SaveRunnable's worker thread and writes the shown bitmap into the record
            // before saving it. Errors, such as a null record, are ignored, and cropApplied is set
            // either way.
            fileInfo.bitmap = ((ZoomDrawable) imageView.getDrawable()).getBitmap();
            FileStore.saveBitmapRecord(fileInfo);
        }
        catch (Exception e) {
            //none
        }
        cropApplied = true;
    }

    /**
     * Creates a new document at the root of the picked tree, named after the caption, and takes
     * persistable read/write permission on the tree. The bytes are always JPEG at quality 75,
     * stored as image/jpeg under the caption. Returns null if creating the document failed or
     * there is no picture.
     */
    @SuppressWarnings("UnusedReturnValue")
    public Uri saveToDocumentTree(Intent intent) {
        TextView textView = (TextView) findViewById(R.id.first_row);
        String displayName = textView.getText().toString();
        String mime = FileStore.getMimeType(displayName);
        Uri treeUri = intent.getData();
        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Permission is taken before the bitmap check, so it is kept even when nothing gets saved.
        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        ContentResolver resolver = getContentResolver();
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        Uri newFile = null;
        Bitmap bitmap = imageView.getBitmap();
        if (bitmap == null) {
            AppCore.appState.showMessageRes(R.string.error_no_file);
            return null;
        }
        // The stream is closed in finally even when compression throws; if creation worked but
        // writing failed, newFile is still returned, so a non-null result alone does not prove the
        // bytes were written.
        try {
            newFile = DocumentsContract.createDocument(resolver, rootUri, "image/jpeg", displayName);
            OutputStream stream = resolver.openOutputStream(newFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                stream.flush();
            }
            finally {
                stream.close();
            }
            String path = UriUtils.getPath(this, newFile);
            AppCore.showToast(this, AppCore.getString(R.string.savedPrompt) + "  " + path);
        }
        catch (FileNotFoundException e) {
            AppCore.appState.logError("operation failed! " + e.getMessage());
        }
        catch (IOException e) {
            AppCore.appState.logError("operation failed! " + e.getMessage());
        }
        return newFile;
    }

    /**
     * Marks the picture as edited and shows the apply button and its zone; updateInfo(true) makes
     * the view recompute its file size before the captions are rewritten.
     */
    public void showCropBar() {
        this.cropping = true;
        View apply = findViewById(R.id.imageButtonApply);
        if (apply != null) {
            apply.setVisibility(View.VISIBLE);
        }
        View view = findViewById(R.id.zoneL);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        updateInfo(true);
    }

    /**
     * This also hides the apply button, and showCropBar brings it back.
     */
    public void hideCropBar() {
        this.cropping = false;
        View apply = findViewById(R.id.imageButtonApply);
        if (apply != null) {
            apply.setVisibility(View.GONE);
        }
        View view = findViewById(R.id.zoneL);
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The keys "send" and "SaveToDevice" route the choice: share goes through shareImage, and save
     * goes through the folder picker.
     */
    public void showActionDialog() {
        ArrayList<MenuAdapter.MenuItem2> items = new ArrayList<>();
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        items.add(new MenuAdapter.MenuItem2("send", R.string.share, R.drawable.ico_send));
        items.add(new MenuAdapter.MenuItem2("SaveToDevice", R.string.save_to_device, R.drawable.ico_download));
        final MenuAdapter adapter = new MenuAdapter(getApplicationContext(), items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                MenuAdapter.MenuItem2 selected = (MenuAdapter.MenuItem2) adapter.getItem(item);
                if (selected.key.equals("SaveToDevice")) {
                    launchTreePicker();
                }
                else {
                    if (selected.key.equals("send")) {
                        shareImage();
                    }
                }
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * The page counter is written only for records: pageIndex 1 with pageCount 4 shows "2/4". The
     * second row holds the formatted size plus width x height, such as "1920x1080", when a bitmap
     * is shown.
     */
    public void updateInfo(boolean refreshSize) {
        if (refreshSize) {
            imageView.getPicFileSize();
        }
        if (fileId != 0) {
            TextView pages = (TextView) findViewById(R.id.message_text);
            pages.setText(String.valueOf(pageIndex + 1) + "/" + String.valueOf(pageCount));
        }
        TextView textView = (TextView) findViewById(R.id.first_row);
        // Requires fileInfo to be non-null whenever fileId is nonzero.
        String caption = fileId != 0 ? fileInfo.fileName : fileName;
        textView.setText(caption);

        textView = (TextView) findViewById(R.id.second_row);
        caption = "";
        caption += AppCore.formatFileSize(imageView.fileSize);
        Bitmap bitmap = imageView.getBitmap();
        if (bitmap != null) {
            int h = bitmap.getWidth();
            int v = bitmap.getHeight();
            caption += " " + String.valueOf(h) + "x" + String.valueOf(v);
        }
        textView.setText(caption);
    }

    /**
     * Puts the loading image above the picture and fades it in with the shared fadeAnimation.
     */
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimation(fadeAnimation);
        loadingView.bringToFront();
    }

    /**
     * Swaps the view panel for the crop panel and starts the selection in the image view.
     */
    public void showEditPanel() {
        viewPanel.setVisibility(View.GONE);
        cropPanel.setVisibility(View.VISIBLE);
        imageView.startEdit();
    }

    /**
     * Shows the stop icon, hides the edit buttons and plays the record's raw data; failures such
     * as a null record are ignored.
     */
    @SuppressWarnings("UnusedParameters")
    public void enterMovieMode(Activity activity) {
        movieButton.setIcon(ContextCompat.getDrawable(this, R.drawable.ico_stop));
        rotateLeftButton.setVisibility(View.INVISIBLE);
        rotateRightButton.setVisibility(View.INVISIBLE);
        cropButton.setVisibility(View.INVISIBLE);
        reduceButton.setVisibility(View.INVISIBLE);
        try {
            imageView.setMovieData(fileInfo.data);
        } catch (Exception e) {}
    }

    /**
     * Records are saved and the screen closes after the save; otherwise saveMode opens the
     * share/save dialog, and every other case returns JPEG bytes to the caller.
     */
    public void onClickButtonApply(View view) {
        if (fileId != 0) {
            saveAsync(true);
        }
        else {
            if (saveMode) {
                showActionDialog();
            }
            else {
                returnResult();
            }
        }
    }

    public void onClickButtonApplyCrop(View view) {
        applyCrop();
    }

    public void onClickButtonCancelCrop(View view) {
        cancelCrop();
    }

    public void onClickButtonCrop(View view) {
        showEditPanel();
    }

    public void onClickButtonMovie(View view) {
        // The view's movieMode flag decides whether this starts or stops playback.
        if (!imageView.movieMode) {
            enterMovieMode((Activity) view.getContext());
        }
        else {
            exitMovieMode((Activity) view.getContext());
        }
    }

    public void onClickButtonReduceSize(View view) {
            shrinkImage();
    }

    public void onClickButtonRotateLeft(View view) {
        rotateLeft();
    }

    public void onClickButtonRotateRight(View view) {
        rotateRight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_pic);
        setupTopToolbar(2131493125);
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_quick);
        // pageCount is fixed here, and fileIdAt forces it to 1 for screens opened from outside.
        if (FileStore.images != null) {
            pageCount = FileStore.images.length;
        }

        movieButton = (MaterialButton) findViewById(R.id.itemMovie);
        rotateLeftButton = (MaterialButton) findViewById(R.id.imageButtonRotateLeft);
        rotateRightButton = (MaterialButton) findViewById(R.id.imageButtonRotateRight);
        cropButton = (MaterialButton) findViewById(R.id.imageButtonCrop);
        reduceButton = (MaterialButton) findViewById(R.id.imageButtonReduceSize);

        viewPanel = (MyPanel) findViewById(R.id.view_panel);
        toolbar = (MyToolbar) findViewById(R.id.my_toolbar);
        cropPanel = (MyPanel) findViewById(R.id.crop_panel);
        loadingView = (ImageView) findViewById(R.id.loadingImage);
        imageView = (ImageViewTouch) findViewById(R.id.imageView);
        imageView.compressValue = AppCore.featureFlags.getInt("pic_compress_value");
        // The listener is static on ImageViewTouch, so this replaces any earlier one. The first
        // layout with a nonzero width starts readIntent, and layoutReady keeps later layouts from
        // running it again.
        ImageViewTouch.layoutListener = new ImageViewTouch.OnLayoutListener() {
            @Override
            public void onLayout() {
                if (!layoutReady && imageView.getWidth() > 0) {
                    layoutReady = true;
                    readIntent(getIntent());
                }
            }
        };

        ImageViewTouch.flingListener = new ImageViewTouch.OnFlingListener () {
            @Override
            public void onFling(MotionEvent event1, MotionEvent event2, float xVelocity, float yVelocity) {
                // Swipes do not page while editing, for pictures without a record, or at zero
                // horizontal speed; a rightward fling (positive velocity) goes to the previous
                // page.
                if (cropping || fileId == 0 || xVelocity == 0) {
                    return;
                }
                if (xVelocity > 0) {
                    switchPage(-1);
                }
                else {
                    if (xVelocity < 0) {
                        switchPage(1);
                    }
                }
            }
        };

        // Returning false leaves the long press unconsumed.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                toggleToolbar();
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.work_mode_pic, menu);
        // The menu is kept so later loads can update item visibility, and it is updated at once in
        // case a load already finished.
        optionsMenu = menu;
        updateMenuItems();
        AppCore.tintMenuIcon(this, menu.findItem(R.id.itemClose));
        AppCore.tintMenuIcon(this, menu.findItem(R.id.itemShare));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each id is tested in turn, and every item then reaches the superclass.
        if (item.getItemId() == android.R.id.home) {
            handleBack(true);
        }
        if (item.getItemId() == R.id.itemClose) {
            // With the closeapp flag on and an in-app opening, flagL is set before going back;
            // onResume finishes any screen of this class that sees it.
            if (AppCore.featureFlags.getBoolean("closeapp") && !fromOutside) {
                AppCore.flagL = true;
            }
            handleBack(false);
        }
        if (item.getItemId() == R.id.itemShare) {
            shareImage();
        }
        if (item.getItemId() == R.id.itemSaveAs) {
            launchTreePicker();
        }
        if (item.getItemId() == R.id.itemFileProperties) {
            try {
                AppCore.showFileInfo(this, fileId);
            } catch (Exception e) {}
        }
        if (item.getItemId() == R.id.itemReduce) {
            // PicLoader copies this flag into highlighted, so the reloaded page is shown on the
            // tinted background.
            FileStore.decodeBoundsPending = true;
            loadCurrentFile();
        }
        if (item.getItemId() == R.id.itemCopy) {
            // AppCore.previewBitmap is the same field loadFromBytes shows; copiedFileId is zeroed.
            AppCore.previewBitmap = imageView.getBitmap();
            AppCore.copiedFileId = 0;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Registers this activity in FileStore.activity again, as onResume does.
        FileStore.activity = this;
    }

    @Override
    protected void onResume() {
        // allowReauth is in place before super.onResume runs.
        allowReauth = AppCore.isSingleMode();
        super.onResume();
        // A locked widget finishes the screen; flagL finishes it too, and is cleared here only
        // when the screen was opened from outside.
        if (AppCore.widgetLocked && !isFinishing()) {
            finish();
        }
        if (AppCore.flagL) {
            if (fromOutside) {
                AppCore.flagL = Boolean.FALSE;
            }
            if (!isFinishing()) {
                finish();
            }
        }
        FileStore.activity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Looks up the note that owns the file in MyFiles, then that note's type and folder in
        // MyNotes, and opens ActivityNote for it without animation.
        if (returnToNote) {
            int parentId = AppCore.appState.queryInt("MyFiles", "id_note", "ID", String.valueOf(fileId));
            int noteType = AppCore.appState.queryInt("MyNotes", "NoteType", "_ID", String.valueOf(parentId));
            int folderId = AppCore.appState.queryInt("MyNotes", "id_parent", "_ID", String.valueOf(parentId));
            Intent intent = new Intent(getApplicationContext(), ActivityNote.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("from_outside", true);
            intent.putExtra("NoteID", parentId);
            intent.putExtra("NoteType", noteType);
            intent.putExtra("NoteSubType", 0);
            intent.putExtra("id_parent", folderId);
            startActivity(intent);
        }
    }

    /**
     * Hides the apply button, shows savingImage with a quicker fade that replaces the shared
     * fadeAnimation, then runs commitCrop on a new thread. SaveFinisher hides the indicator on the
     * UI thread and finishes when closeAfter is true.
     */
    public void saveAsync(boolean closeAfter) {
        MaterialButton buttonApply = (MaterialButton) findViewById(R.id.imageButtonApply);
        ImageView loadingView = (ImageView) findViewById(R.id.savingImage);
        buttonApply.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_more_quick);
        loadingView.startAnimation(fadeAnimation);
        new Thread(new SaveRunnable(this, closeAfter, this)).start();
    }

    public void hideLoading() {
        loadingView.clearAnimation();
        try {
            fadeAnimation.cancel();
        } catch (Exception e) {}
        loadingView.setVisibility(View.GONE);
        // Resets the offset left by slideTo's scrolling.
        imageView.scrollTo(0, 0);
    }

    /**
     * Restores the movie icon and the edit buttons and stops playback, ignoring failures.
     */
    public void exitMovieMode(Activity activity) {
        movieButton.setIcon(ContextCompat.getDrawable(this, R.drawable.ico_movie));
        rotateLeftButton.setVisibility(View.VISIBLE);
        rotateRightButton.setVisibility(View.VISIBLE);
        cropButton.setVisibility(View.VISIBLE);
        reduceButton.setVisibility(View.VISIBLE);
        try {
            imageView.stopMovie();
        } catch (Exception e) {}
    }

    public void toggleToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        if (viewPanel != null) {
            // The view panel always ends with the toolbar's new visibility.
            viewPanel.setVisibility(toolbar.getVisibility());
        }
    }

    // While an attached file is being edited, going back discards the edit and reloads it.
    @Override
    public void handleBack(Boolean postLoaded) {
        if (cropping) {
            if (fileId != 0) {
                cancelCropAndReload();
                return;
            }
            finishWithResult(postLoaded);
            return;
        }
        finishWithResult(postLoaded);
    }

    /**
     * Drops the edits: cancels the crop, clears cropping through hideCropBar and reloads the
     * record, so the stored picture is shown again.
     */
    public void cancelCropAndReload() {
        cancelCrop();
        hideCropBar();
        loadCurrentFile();
    }

    /**
     * Sets RESULT_OK while edits are pending, else RESULT_CANCELED. postLoaded is true from the
     * home button and false from Close. Closing from outside with notes unlocked and postLoaded
     * false locks the notes; home from outside sets returnToNote, so onStop reopens the owning
     * note.
     */
    public void finishWithResult(Boolean postLoaded) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (cropping) {
            setResult(RESULT_OK, intent);
        }
        else {
            setResult(RESULT_CANCELED, intent);
        }
        if (fromOutside && AppCore.appState.unlocked && !postLoaded) {
            AppCore.lockNotes();
        }
        if (postLoaded && fromOutside) {
            returnToNote = true;
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Keeps the text before the last dot and appends .jpg. Examples: "photo.final.png" becomes
     * "photo.final.jpg", "notes" becomes "notes.jpg", and ".png" becomes ".jpg". "" and "..." are
     * returned unchanged.
     */
    public String changeExtension(Context context, String input) {
        if (!"".equals(input)) {
            String array[] = input.split("\\.");
            if (array.length > 0) {
                int dot = input.lastIndexOf('.');
                return (dot > 0 ? input.substring(0, dot) : array[0]) + ".jpg";
            }
        }
        return input;
    }

    /**
     * From outside there is a single page: pageCount becomes 1 and the current fileId is kept.
     * Otherwise the id comes from the image's tag, or 0 when the index is out of range or the tag
     * is null.
     */
    public long fileIdAt(int index) {
        if (fromOutside) {
            pageCount = 1;
            return fileId;
        }
        if (FileStore.images != null && FileStore.images.length > index) {
            FileStore.ImageTag tag = (FileStore.ImageTag) FileStore.images[index].getTag();
            if (tag != null) {
                return tag.fileId;
            }
        }
        return 0;
    }

    /**
     * Scans every image and returns the last index whose tag matches, or 0 when none does, so an
     * unknown id shows as the first page.
     */
    public int indexOfFile(long id) {
        int index = 0;
        if (FileStore.images != null && FileStore.images.length > 0) {
            for (int i = 0; i < FileStore.images.length; i++) {
                FileStore.ImageTag tag = (FileStore.ImageTag) FileStore.images[i].getTag();
                if (tag != null && tag.fileId == id) {
                    index = i;
                }
            }
        }
        return index;
    }
}
