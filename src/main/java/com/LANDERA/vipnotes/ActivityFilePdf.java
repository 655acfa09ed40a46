/*
 * Shows a PDF as a vertically scrolling list of pages, with page navigation, zoom, single-page
 * rendering and export actions. loadIntent opens a read-only descriptor, either for a stored
 * record's file path or for a content or file URI passed in by another app. It wraps that
 * descriptor in a PdfRenderer and hands the PinchRecyclerView one PdfPageAdapter.PageRequest per
 * page. The renderer and descriptor are shared state: closeResources releases them before every
 * reload and again in onDestroy. Scroll-idle events and the navigation buttons refresh the cached
 * visible-page positions, which the page indicator, scrollByPages and the single-page rendering
 * actions then read.
 */
package com.LANDERA.vipnotes;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANDERA.vipnotes.utils.PinchRecyclerView;

import helpers.UriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ActivityFilePdf extends BaseActivity {

    /**
     * Path of the record's file when recordId is non-zero; onDestroy also tries to delete the file
     * at this path.
     */
    String filePath;
    /**
     * Zero means the PDF did not come from the app's file store; export, share and the matching
     * menu items are only available when it is non-zero.
     */
    long recordId = 0;
    PinchRecyclerView recyclerView;
    PdfRenderer renderer;
    PdfPageAdapter adapter;

    ImageButton firstPageButton;
    ImageButton lastPageButton;
    ImageButton prevPageButton;
    ImageButton nextPageButton;
    ImageButton zoomInButton;
    ImageButton zoomOutButton;

    /**
     * Adapter positions cached by updateVisiblePages from the LinearLayoutManager; they are
     * 0-based and read -1 (RecyclerView.NO_POSITION) when no item matches.
     */
    int firstVisiblePage = 0;
    int lastVisiblePage = 0;
    int firstFullyVisiblePage = 0;
    int lastFullyVisiblePage = 0;

    /**
     * Stays 0 when the renderer cannot be created, so goToPage then rejects every page number.
     */
    int pageCount = 0;
    /**
     * Source of the renderer's data; it has to stay open while the renderer is in use and is
     * closed after it in closeResources.
     */
    ParcelFileDescriptor descriptor;

    /**
     * Reread from the view before every button step, so zoom steps continue from any pinch-gesture
     * scale.
     */
    float currentScale = 1.0f;

    /**
     * Starting from 1.0 the buttons step through 1.2, 1.4 and so on; zoomIn refuses any step that
     * would pass maxScale.
     */
    float zoomStep = 0.2f;

    float minScale = 1f;

    float maxScale = 10f;

    @Override
    public void handleBack(Boolean fromButtons) {
        finishAndReturn(fromButtons);
    }

    public void loadIntent(Intent intent) {
        // Resets all loading state so the method can be called again for a new intent coming in
        // through onNewIntent.
        pageCount = 0;
        // filename: fullpath + name for open file
        filePath = intent.getStringExtra("filename");
        recordId = intent.getLongExtra("id_rec", 0);
        fromOutside = intent.getBooleanExtra("from_outside", false);
        Uri loadUri = null;
        // Detaches the adapter before the old renderer is closed, so no page view tries to render
        // from a closed renderer.
        recyclerView.setAdapter(null);
        try {
            closeResources();
        } catch (IOException ignored) {
        }
        descriptor = null;
        renderer = null;
        TextView tv = (TextView) findViewById(R.id.tvImageToolbar);
        // With no record id, the PDF comes either from a "uri" extra or from ACTION_VIEW data;
        // only content and file schemes are opened, and any other scheme leaves descriptor null.
        if (recordId == 0) {
            // file not in DB, opening from outside
            if (intent.hasExtra("uri")) {
                ContentResolver resolver = getContentResolver();
                loadUri = Uri.parse(intent.getStringExtra("uri"));
                try {
                    descriptor = resolver.openFileDescriptor(loadUri, "r");
                } catch (Exception e) {
                    AppCore.showToast(this, e.getLocalizedMessage());
                }
            } else {
                if (intent.getAction().compareTo(Intent.ACTION_VIEW) == 0) {
                    String scheme = intent.getScheme();
                    ContentResolver resolver = getContentResolver();
                    if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0 || scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
                        loadUri = intent.getData();
                        try {
                            descriptor = resolver.openFileDescriptor(loadUri, "r");
                        } catch (Exception e) {
                            AppCore.showToast(this, e.getLocalizedMessage());
                        }
                    }
                }
            }
            // The toolbar title is the source's display name with its extension swapped for pdf; a
            // failure here only shows a toast and loading goes on.
            try {
                String tempName = UriUtils.getDisplayName(this, loadUri);
                tempName = toPdfFileName(this, tempName);
                tv.setText(tempName);
            } catch (Exception e) {
                AppCore.showToast(this, e.getLocalizedMessage());
            }
        } else {
            File ft = new File(filePath);
            ft.deleteOnExit();
            if (tv != null) tv.setText(ft.getName());
            try {
                // Stored records are opened straight from the file path given in the "filename"
                // extra.
                descriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                AppCore.showToast(this, e.getLocalizedMessage());
            }
        }
        // If no descriptor was opened, creating the renderer fails; the exception is caught,
        // renderer stays null and the list stays empty.
        try {
            renderer = new PdfRenderer(descriptor);
        } catch (Exception e) {
            AppCore.showToast(this, e.getLocalizedMessage());
        }
        if (renderer != null) {
            pageCount = renderer.getPageCount();
            updatePageIndicator();
            if (pageCount > 0) {
                recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                ArrayList<PdfPageAdapter.PageRequest> pages = new ArrayList<>();
                // Each request carries its page index together with the shared renderer and
                // recycler, so the adapter can render each page on demand.
                for (int i = 0; i < pageCount; i++) {
                    PdfPageAdapter.PageRequest pr = new PdfPageAdapter.PageRequest(i);
                    pr.renderer = renderer;
                    pr.recycler = recyclerView;
                    pages.add(pr);
                }
                adapter = new PdfPageAdapter(this, pages);
                recyclerView.setAdapter(adapter);
                DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
                recyclerView.setItemAnimator(itemAnimator);
            }
        }
    }

    /**
     * Renders the top page into AppCore.previewBitmap at twice its point size, so a 612x792 page
     * gives a 1224x1584 bitmap. It prefers the first fully visible page, because that index is -1
     * when a page taller than the screen is only partly shown, and it then falls back to the first
     * visible page.
     */
    public void renderCurrentPage() {
        AppCore.copiedFileId = 0;
        if (renderer != null) {
            PdfRenderer.Page rendererPage = null;
            int pagePos = firstFullyVisiblePage;
            try {
                if (pagePos > renderer.getPageCount() || pagePos < 0) {
                    pagePos = firstVisiblePage;
                }
                rendererPage = renderer.openPage(pagePos);
                if (rendererPage != null) {
                    int scaleFactor = 2;
                    int w = rendererPage.getWidth() * scaleFactor;
                    int h = rendererPage.getHeight() * scaleFactor;
                    AppCore.previewBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(AppCore.previewBitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    // The page is drawn over a white fill, so areas the PDF does not paint do not
                    // stay transparent.
                    c.drawRect(0, 0, w, h, paint);
                    rendererPage.render(AppCore.previewBitmap, new Rect(0, 0, w, h), null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);  // FOR_DISPLAY, FOR_PRINT
                    String logString = getString(R.string.pdf_page_rendered);
                    // The string resource's $1 placeholder gets the 1-based page number: index 2
                    // is logged as 3.
                    logString = logString.replace("$1", String.valueOf(pagePos + 1));
                    AppCore.appState.logError(logString);
                }
            } catch (Exception e) {
                AppCore.appState.logError(e.getMessage());
                return;
            }
            // PdfRenderer allows only one open page at a time, so the page is closed here before
            // any later openPage call.
            if (rendererPage != null) {
                try {
                    rendererPage.close();
                } catch (Exception ignored) {
                }
            }
        } else {
            AppCore.appState.logError("Error: pdfRenderer is null!");
        }
    }

    /**
     * Writes the stored record's bytes to an export file and asks another app to view it through
     * ACTION_VIEW with request code 142. Externally opened PDFs have no record and only get a
     * toast.
     */
    public void exportAndOpenPdf() {
        if (recordId == 0) {
            AppCore.showToast(this, AppCore.getString(R.string.err_extract));
            return;
        }
        FileStore.FileRecord fi = FileStore.loadFileRecord(recordId, 2, null);
        fi.fileName = FileStore.sanitizeFileName(fi.fileName, fi.mimeType);
        File cacheFile;
        try {
            cacheFile = FileStore.getExportFile(fi.fileName);
        } catch (Exception e) {
            AppCore.showToast(this, e.getMessage());
            return;
        }
        if (cacheFile != null) {
            OutputStream output = null;
            try {
                output = new FileOutputStream(cacheFile);
                output.write(fi.data);
                output.flush();
                output.close();
            } catch (Exception e) {
                AppCore.showToast(this, e.getMessage());
                return;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            Intent actIntent = new Intent();
            actIntent.setAction(Intent.ACTION_VIEW);
            actIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The read grant lets the receiving app open the content URI that FileStore builds for
            // the export file.
            actIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri fileUri = FileStore.getContentUri(cacheFile);
            if (fi.mimeType != null) {
                actIntent.setDataAndType(fileUri, fi.mimeType);
            }
            actIntent.putExtra("id_file", fi.id);
            actIntent.putExtra("uri", fileUri);
            try {
                startActivityForResultRouted(actIntent, 142, this);
            } catch (Exception e) {
                AppCore.appState.logError(e.getMessage());
            }
            cacheFile.deleteOnExit();
        }
    }

    /**
     * Sharing works only for stored records; external PDFs get the same error toast as export.
     */
    public void openRecord() {
        if (recordId != 0) {
            AppCore.shareFile(this, recordId);
        } else {
            AppCore.showToast(this, AppCore.getString(R.string.err_extract));
        }
    }

    /**
     * Picks and renders the page the same way as renderCurrentPage, leaving the bitmap in
     * AppCore.previewBitmap before it starts ActivityFilePic.
     */
    public void openPageAsPicture() {
        if (renderer != null) {
            try {
                int currentPageNumber = firstFullyVisiblePage;
                if (currentPageNumber > renderer.getPageCount() || currentPageNumber < 0) {
                    currentPageNumber = firstVisiblePage;
                }
                Intent actIntent = new Intent(this, ActivityFilePic.class);
                PdfRenderer.Page rendererPage = renderer.openPage(currentPageNumber);
                if (rendererPage != null) {
                    int scaleFactor = 2;
                    int w = rendererPage.getWidth() * scaleFactor;
                    int h = rendererPage.getHeight() * scaleFactor;
                    AppCore.previewBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(AppCore.previewBitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    c.drawRect(0, 0, w, h, paint);
                    rendererPage.render(AppCore.previewBitmap, new Rect(0, 0, w, h), null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);  // FOR_DISPLAY, FOR_PRINT
                    try {
                        // The page is closed before the next activity starts, so this renderer can
                        // open other pages later.
                        rendererPage.close();
                    } catch (Exception ignored) {
                    }
                    byte[] bitmapdata = new byte[0];
                    actIntent.putExtra("BitmapAsByteArray", bitmapdata);
                    startActivity(actIntent);
                }
            } catch (Exception e) {
                AppCore.appState.logError(e.getMessage());
            }
        } else {
            AppCore.appState.logError("Error: pdfRenderer is null!");
        }
    }

    public void refreshView() {
        // Forces a redraw after the scale factor changes.
        recyclerView.invalidate();
    }

    public void updateVisiblePages() {
        // Relies on the layout manager that loadIntent sets only when the document has pages.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        firstVisiblePage = layoutManager.findFirstVisibleItemPosition();
        lastVisiblePage = layoutManager.findLastVisibleItemPosition();
        firstFullyVisiblePage = layoutManager.findFirstCompletelyVisibleItemPosition();
        lastFullyVisiblePage = layoutManager.findLastCompletelyVisibleItemPosition();
    }

    /**
     * Ends the screen with RESULT_CANCELED and the record id as FileID. When openNote is true and
     * the PDF came from outside, it first opens the note that owns the file, found from the
     * MyFiles id_note column by ID. Leaving from outside while notes are unlocked, without opening
     * the note, locks them.
     */
    public void finishAndReturn(Boolean openNote) {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        intent.putExtra("FileID", recordId);
        if (openNote) {
            if (fromOutside) {
                Intent iact = new Intent(getApplicationContext(), ActivityNote.class);
                iact.putExtra("from_outside", true);
                iact.putExtra("NoteID", AppCore.appState.queryInt("MyFiles", "id_note", "ID", String.valueOf(recordId)));
                startActivity(iact);
            }
        }
        if (fromOutside && AppCore.appState.unlocked && !openNote) {
            AppCore.lockNotes();
        }
        finish();
    }

    /**
     * Replaces the text after the last dot with pdf: "report.docx" gives "report.pdf", "notes"
     * gives "notes.pdf", and ".hidden", whose dot is at index 0, gives ".pdf". An empty name is
     * returned unchanged, and a null name throws, which loadIntent catches and shows as a toast.
     */
    public String toPdfFileName(Context context, String filename) {
        if ("".equals(filename) == false) {
            String pdfExt = "pdf";
            String[] parts = filename.split("\\.");
            if (parts.length > 0) {
                int dot = filename.lastIndexOf('.');
                return (dot > 0 ? filename.substring(0, dot) : parts[0]) + "." + pdfExt;
            }
        }
        return filename;
    }

    public void goToPage(int pageNum) {
        // Out-of-range numbers such as -1 or pageCount are ignored. The indicator update is
        // posted, so it reads positions after the scroll has been laid out.
        if ((pageNum >= 0) && (pageNum < pageCount)) {
            recyclerView.scrollToPosition(pageNum);
            updatePageIndicator();
        }
    }

    /**
     * Forward moves skip pages already fully on screen. With 10 pages, the first visible at index
     * 3 and the last fully visible at 5, n=1 gives 4, which is at most 5, so the jump goes to 6.
     * Backward moves clamp at page 0. n=0 does nothing, and a forward move past the last page is
     * ignored.
     */
    public void scrollByPages(int n) {
        updateVisiblePages();
        if ((n > 0) && ((firstVisiblePage + n) < pageCount)) {
            int newpage = firstVisiblePage + n;
            if (newpage <= lastFullyVisiblePage && newpage < pageCount) {
                newpage = lastFullyVisiblePage + 1;
            }
            goToPage(newpage);
        } else if (n < 0) {
            int newpage = firstVisiblePage + n;
            if (newpage <= 0) newpage = 0;
            goToPage(newpage);
        }
    }

    public void loadFromIntent(Intent intent) {
        // A null intent means the one that started the activity, which is how onCreate calls this
        // method.
        if (intent == null) intent = getIntent();
        AppCore.applySecureFlag(this, AppCore.rowController.zoomLevel);
        try {
            loadIntent(intent);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posting to the view's queue makes the positions be read after pending layout passes. If the
     * last visible page is fully shown, only its number appears; if a single page fills the view,
     * only that page appears; otherwise a range does, so indices 2 to 3 with the last one cut off
     * read "3-4/10".
     */
    public void updatePageIndicator() {
        if (renderer != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateVisiblePages();
                        TextView pageIndicator = (TextView) findViewById(R.id.pageIndicator);
                        if (pageIndicator != null) {
                            String strPageNum = "";
                            if (lastFullyVisiblePage == lastVisiblePage) {
                                strPageNum = String.valueOf(lastVisiblePage + 1);
                            } else if (firstVisiblePage == lastVisiblePage) {
                                strPageNum = String.valueOf(firstVisiblePage + 1);
                            } else {
                                strPageNum = String.valueOf(firstVisiblePage + 1) + "-" + String.valueOf(lastVisiblePage + 1);
                            }
                            strPageNum = strPageNum + "/" + String.valueOf(pageCount);
                            pageIndicator.setText(strPageNum);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    public void zoomIn() {
        currentScale = recyclerView.getScaleFactor();
        if ((currentScale + zoomStep) <= maxScale) {
            currentScale += zoomStep;
            recyclerView.setScaleFactor(currentScale);
            refreshView();
        }
    }

    public void zoomOut() {
        currentScale = recyclerView.getScaleFactor();
        // The bounds are copied into the view's own limits. At 1.2 a step reaches 1.0, and at 1.0
        // the button does nothing because 0.8 is below minScale.
        recyclerView.minScaleFactor = minScale;
        recyclerView.maxScaleFactor = maxScale;
        if ((currentScale - zoomStep) >= minScale) {
            currentScale -= zoomStep;
            recyclerView.setScaleFactor(currentScale);
            refreshView();
        }
    }

    /**
     * One listener serves all six toolbar buttons and dispatches by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.firstPageButton:
                    goToPage(0);
                    break;
                case R.id.lastPageButton:
                    // With no pages, pageCount - 1 would be -1, so the jump is skipped.
                    if (pageCount > 0) {
                        goToPage(pageCount - 1);
                    }
                    break;
                case R.id.prevPageButton:
                    scrollByPages(-1);
                    break;
                case R.id.nextPageButton:
                    scrollByPages(1);
                    break;
                case R.id.zoomInButton:
                    zoomIn();
                    break;
                case R.id.zoomOutButton:
                    zoomOut();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_pdf);
        setupTopToolbar(R.layout.top_toolbar_pdf);
        recyclerView = (PinchRecyclerView) findViewById(R.id.recyclerView);
        firstPageButton = (ImageButton) findViewById(R.id.firstPageButton);
        lastPageButton = (ImageButton) findViewById(R.id.lastPageButton);
        prevPageButton = (ImageButton) findViewById(R.id.prevPageButton);
        nextPageButton = (ImageButton) findViewById(R.id.nextPageButton);
        zoomInButton = (ImageButton) findViewById(R.id.zoomInButton);
        zoomOutButton = (ImageButton) findViewById(R.id.zoomOutButton);
        firstPageButton.setOnClickListener(clickListener);
        lastPageButton.setOnClickListener(clickListener);
        prevPageButton.setOnClickListener(clickListener);
        nextPageButton.setOnClickListener(clickListener);
        zoomInButton.setOnClickListener(clickListener);
        zoomOutButton.setOnClickListener(clickListener);
        // Updating the indicator only when scrolling settles avoids recomputing positions on every
        // scroll frame.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            updatePageIndicator();
                        }
                    });
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        // The buttons and the scroll listener are attached before the first load, so the indicator
        // update that loadIntent posts finds them ready.
        loadFromIntent(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_file_pdf, menu);
        // Share and external-open need a stored record, so both menu items are hidden for PDFs
        // opened from outside.
        MenuItem item1 = menu.findItem(R.id.open_file);
        if (item1 != null) item1.setVisible(recordId != 0);
        MenuItem item2 = menu.findItem(R.id.pdf_open_external);
        if (item2 != null) item2.setVisible(recordId != 0);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the renderer and descriptor, then deletes the file at filePath, and finally
        // locks notes when flagL asks for it.
        try {
            closeResources();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Delete file, no need for temp
        try {
            File fd = new File(filePath);
            if (fd.exists()) {
                fd.delete();
            }
        } catch (Exception ignored) {
        }
        if (AppCore.flagL) AppCore.lockNotes();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An outside intent has no id_rec and reads as 0, so while an outside PDF is shown, a
        // second outside intent does not reload the view.
        long intId = intent.getLongExtra("id_rec", 0);
        if (intId != recordId) {
            loadFromIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) handleBack(true);
        if (item.getItemId() == R.id.MenuBack) {
            // When the closeapp feature is on, leaving through the menu back item sets flagL for
            // screens opened from inside the app; the stop and destroy hooks then lock notes and
            // other screens finish on resume.
            if (AppCore.featureFlags.getBoolean("closeapp")) {
                if (!fromOutside) AppCore.flagL = true;
            }
            handleBack(false);
        }
        if (item.getItemId() == R.id.open_file) {
            openRecord();
        }
        if (item.getItemId() == R.id.pdf_as_picture) {
            openPageAsPicture();
        }
        if (item.getItemId() == R.id.pdf_render) {
            renderCurrentPage();
        }
        if (item.getItemId() == R.id.pdf_open_external) {
            exportAndOpenPdf();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The renderer is closed before the descriptor it reads from. Both close errors are swallowed,
     * so nothing reaches the caller even though the method declares IOException.
     */
    private void closeResources() throws IOException {
        if (renderer != null) {
            try {
                renderer.close();
            } catch (Exception ignored) {
            }
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The screen finishes at once when the widget is locked or a lock is pending; an outside
        // launch clears flagL as it finishes. Otherwise the screen registers itself as
        // FileStore.activity.
        allowReauth = AppCore.isSingleMode();
        super.onResume();
        if (AppCore.widgetLocked) finish();
        if (AppCore.flagL) {
            if (fromOutside) AppCore.flagL = false;
            finish();
        }
        FileStore.activity = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting or returning to this screen cancels any pending lock request.
        AppCore.flagL = false;
    }

    @Override
    public void onStop() {
        // A lock request still pending when the screen stops is carried out here.
        if (AppCore.flagL) AppCore.lockNotes();
        super.onStop();
    }
}
