/*
 * Holds process-wide static state and helpers for the note screens. It covers startup wiring,
 * locking and unlocking with a widget refresh, and the row and block menus that copy, paste,
 * clone, move and delete rows inside TableLayouts. It also builds clipboard text, shares notes and
 * files, creates pinned shortcuts, records permission results and runs SQLite cleanup of notes and
 * files. Most helpers read shared statics, above all appState, rowController and featureFlags, so
 * initialize must run first; many use these without a null check. Copy and paste take two steps: a
 * menu action stores a source table and row in static fields, and a later paste clones from them.
 * Database helpers build SQL by concatenating ids and use the database from appState.openDatabase.
 */
package com.LANDERA.vipnotes;

import app.styleable.AppDialog;
import app.styleable.SpanCodec;
import com.LANDERA.vipnotes.MenuAdapter.MenuItem2;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import helpers.ErrorReporter;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Static helpers shared by the activities: clipboard, note rows, icons,
 * shortcuts, sharing and permission checks.
 */
public abstract class AppCore {

    public static ActivityNote noteActivity;

    public static int sizeLimit = 23;

    /**
     * Created once by initialize and filled with loadFromDatabase; showNotifications and the
     * screenshot checks call getBoolean on it without a null check, so they need initialize to
     * have run.
     */
    public static SettingsManager featureFlags;

    /**
     * Resources of the context passed to {@link #initialize(Context)}.
     */
    public static Resources resources;

    /**
     * Empty until initialize copies the package name of the first non-null context it receives.
     */
    public static String packageName = "";

    /**
     * Created once through AppState.getInstance on the first initialize call; later initialize
     * calls only overwrite its appContext with the newest context, which lockNotes, unlockNotes
     * and handlePermissionResult then use.
     */
    public static AppState appState;

    public static Bitmap previewBitmap = null;

    public static int lastSelectedId = 0;

    public static int activeFileId = 0;

    /**
     * Shared NoteData that the menus use to style buttons and edits, serialize layouts, add cells
     * and parse new rows; initialize creates it when it is still null, even for a null context,
     * and its zoomLevel is what isSingleMode reports on.
     */
    public static NoteData rowController;

    /**
     * Created lazily by initTaskHelper; runPendingTask cancels the persistent notification only
     * once this exists, while runBackgroundTask creates it before showing the notification.
     */
    public static com.LANDERA.vipnotes.tasks.NotificationHelper backupTask;

    public static NoteData listController;

    public static MyEdit focusedEdit = null;

    public static int pendingMode = 0;

    public static Boolean flagL = false;

    public static Boolean flagM = false;

    /**
     * unlockNotes clears widgetLocked, and lockNotes sets widgetDirty before it asks WidgetNote to
     * redraw every widget.
     */
    public static Boolean widgetLocked = false;
    public static Boolean widgetDirty = false;
    public static Boolean hasPendingAction = false;

    public static Boolean flagQ = false;

    public static Boolean widgetReady = false;

    /**
     * Failed password tries, persisted as "pass_err_count" and "pass_err_count_delete".
     */
    public static int errorCount = 0;
    public static int deleteCount = 0;

    /**
     * Set by the restart dialog; MainActivity restarts the app when it comes back.
     */
    public static boolean restartPending = false;

    /**
     * Open the next note in edit mode instead of view mode; ActivityNote clears it once used.
     */
    public static Boolean startEditing = false;

    /**
     * Carriage-return character (U+000D).
     */
    public static char carriageReturn = (char) 0x0D;
    /**
     * Line-feed character (U+000A).
     */
    public static char lineFeed = (char) 0x0A;
    /**
     * Tab character (U+0009).
     */
    public static char tabChar = (char) 0x09;
    /**
     * Symbol written for checked items in copied text.
     */
    public static String checkMark = "\u2713";
    /**
     * Symbol written for unchecked items in copied text.
     */
    public static String uncheckedMark = "\u25A1";
    /**
     * CR+LF line break.
     */
    public static String lineBreak = String.valueOf(carriageReturn) + String.valueOf(lineFeed);

    public static boolean inProgress = false;

    /**
     * Pixels per dp.
     */
    public static double density = 1.0;

    public static boolean permissionChecked = false;

    /**
     * Set to true by handlePermissionResult: request code 10000 sets both storage and camera,
     * 10001 only storage, 10002 only camera; nothing here resets them to false.
     */
    public static Boolean hasStoragePermission = false;
    public static Boolean hasCameraPermission = false;
    /**
     * Result of the USE_FINGERPRINT permission check (always true below API 24).
     */
    public static Boolean hasFingerprintPermission = false;
    public static Boolean hasExtraPermission = false;

    /**
     * Set to true by handlePermissionResult when request code 10003 is granted.
     */
    public static Boolean hasContactsPermission = false;

    /**
     * Result of the RECORD_AUDIO permission check.
     */
    public static Boolean hasRecordAudioPermission = false;
    /**
     * Set to true by handlePermissionResult when request code 100010 is granted.
     */
    public static Boolean hasNotificationPermission = false;

    public static String widgetNoteAction = "OGR_VIPNOTES_ACTION_WIDGET_CLICK_NOTE";

    public static String widgetNoteItemAction = "OGR_VIPNOTES_ACTION_WIDGET_CLICK_NOTE_LISTITEM";

    public static String widgetSettingsAction = "OGR_VIPNOTES_ACTION_WIDGET_CLICK_SETTINGS";

    public static String pendingText = "";
    public static String pendingNoteName = "";

    public static String pendingFileName = "";

    public static int selectedMenuMode = 0;

    public static Intent pendingIntent = null;
    /**
     * Clipboard text read by the last paste.
     */
    public static String clipboardCache = "";
    /**
     * resetSharedState clears this together with clipboardCache, pendingFiles, pendingUri and
     * dirtyFlag.
     */
    public static String tempText = "";

    public static Uri pendingUri = null;

    public static ArrayList pendingFiles = null;

    public static boolean dirtyFlag = false;

    public static long copiedFileId = 0;

    /**
     * Table of the row copied with "menu_copy", used as paste source.
     */
    public static TableLayout copySourceLayout = null;

    /**
     * Row copied with "menu_copy", used as paste source.
     */
    public static MyRow copySourceRow = null;

    /**
     * lastSectionLayout and selectedSectionRow are the source of a whole block stored by
     * setSectionSource ("menu_copyblock") and read by pasteSection; they stay set after a paste,
     * so the same block can be pasted again.
     */
    public static TableLayout lastSectionLayout = null;
    public static MyRow selectedSectionRow = null;
    public static MyEdit lastFocusedEdit = null;
    public static MyRow lastRow = null;

    /**
     * Has an empty body, so calls to it produce no output.
     */
    public static void logDebug(String message) {
    }

    /**
     * Has an empty body, so the calls made just before showing the cell and add menus leave those
     * dialogs as built.
     */
    public static void configureDialog(AlertDialog d) {
    }

    /**
     * Uses getPackageInfo only as a probe: any returned info means the package exists, and
     * NameNotFoundException means it does not. API 33 and later need the overload that takes
     * PackageInfoFlags, which is why the call is split by SDK level.
     */
    public static boolean isPackageInstalled(Context c, String pkg) {
        PackageManager pm = c.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0));
            } else {
                //noinspection deprecation
                pm.getPackageInfo(pkg, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * On API 30 and later the installer comes from InstallSourceInfo, and below that from the
     * older getInstallerPackageName. Either call can yield null when no installer is recorded, and
     * that null is returned as is. Only a thrown exception turns into an empty string.
     */
    public static String getInstallerPackage(Context c) {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo info = c.getPackageManager().getInstallSourceInfo(c.getPackageName());
                return info.getInstallingPackageName();
            } else {
                //noinspection deprecation
                return c.getPackageManager().getInstallerPackageName(c.getPackageName());
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The cast fails when the application object is not a MyApplication; that failure and a null
     * context both give null, so callers must check the result.
     */
    public static MyApplication getMyApplication(Context context) {
        if (context != null) {
            try {
                return (MyApplication) context.getApplicationContext();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Converts dp to pixels using the display metrics of the given context.
     *
     * @param x Value in dp
     * @return Value in pixels
     */
    public static int dpToPx(Context c, float x) {
        // applyDimension returns a float and the cast drops the fraction toward zero, e.g. 10 dp
        // at a density of 2.625 gives 26.25 and returns 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, c.getResources().getDisplayMetrics());
    }

    /**
     * Converts dp to pixels using the display metrics of the stored resources.
     *
     * @param x Value in dp
     * @return Value in pixels
     */
    public static int dpToPxResources(float x) {
        // Reads the static resources field, so it needs initialize to have set it first; the
        // result is truncated like dpToPx.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, resources.getDisplayMetrics());
    }

    /**
     * Returns a string resource, or a placeholder if resources are not set yet.
     *
     * @param resId String resource ID
     * @return Localized string or placeholder
     */
    public static String getString(int resId) {
        if (resources != null) {
            return resources.getString(resId);
        } else {
            return "<<unknown string>>";
        }
    }

    /**
     * Returns the built-in icon resource ID for a note type.
     *
     * @param typeId Note type identifier
     * @return Drawable resource ID, or 0 if no icon
     */
    public static int getIconResource(int typeId) {
        // Each type is tested by its own if and the last match wins, but the values do not
        // overlap, so exactly one of the ten types -1 through 8 sets a drawable. Any other type
        // leaves 0, which callers treat as having no built-in icon and replace with a fallback
        // drawable.
        int iconRes = 0;

        if (typeId == -1) {
            iconRes = 2131231112;
        }
        if (typeId == 0) {
            iconRes = 2131231434;
        }

        if (typeId == 1) {
            iconRes = 2131231432;
        }
        if (typeId == 2) {
            iconRes = 2131231431;
        }
        if (typeId == 3) {
            iconRes = 2131230845;
        }
        if (typeId == 4) {
            iconRes = 2131231489;
        }
        if (typeId == 5) {
            iconRes = 2131231490;
        }
        if (typeId == 6) {
            iconRes = 2131231491;
        }
        if (typeId == 7) {
            iconRes = 2131231492;
        }
        if (typeId == 8) {
            iconRes = 2131231433;
        }

        return iconRes;
    }

    /**
     * Shows a string resource as a message.
     *
     * @param resID String resource ID
     */
    public static void showResourceMessage(Context c, int resID) {
        // Goes through appState.getString rather than the static getString, so appState must be
        // set before this is called.
        showToast(c, appState.getString(resID));
    }

    /**
     * Loads the icon bitmap of a note: the built-in type icon or a stored icon.
     *
     * @param c         Context for resource access
     * @param item_type Note type identifier
     * @param idImage   Stored icon ID, 0 for the built-in icon
     * @return Decoded Bitmap, or null if unavailable
     */
    public static Bitmap loadIconBitmap(Context c, int item_type, int idImage) {
        // An idImage of 0 decodes the built-in drawable afresh on each call and gives null for
        // types without one. A non-zero idImage uses the bitmap already held by the IconInfo that
        // FileStore.loadIconInfo returns, and gives null when that lookup fails.
        Bitmap bitmap = null;

        if (idImage == 0) {
            final int iconRes = getIconResource(item_type);
            if (iconRes != 0) bitmap = BitmapFactory.decodeResource(c.getResources(), iconRes);
        } else {
            FileStore.IconInfo ii = FileStore.loadIconInfo(idImage);
            if (ii != null) {
                bitmap = ii.icon;
            }
        }
        return bitmap;
    }

    /**
     * Every toast in this class goes through here, so the guard in showToastSafely covers all of
     * them.
     */
    public static void showToast(final Context c, final String text) {
        showToastSafely(c, text);
    }

    /**
     * The context is cast to BaseActivity, so any other context throws and the exception is
     * swallowed, which shows nothing. A finishing activity also shows nothing, because showing a
     * message on a closing window can fail.
     */
    public static void showToastSafely(final Context c, final String text) {
        try {
            if (((BaseActivity) c).isFinishing()) return;
            ErrorReporter.show(c, text);
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks whether the device has any camera.
     *
     * @param c Context for platform access
     * @return True if a camera is present
     */
    public static boolean hasCamera(Context c) {
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * The mode and the uri string go to ActivityFileManager as extras, and the request code id
     * comes back through the activity's routed result handling.
     */
    public static void openFileManager(BaseActivity act, int mode, String uri, int id) {
        Intent intent = new Intent(act, ActivityFileManager.class);
        intent.putExtra("mode", mode);
        intent.putExtra("uri", uri);
        act.startActivityForResultRouted(intent, id, act);
    }

    /**
     * Hides the software keyboard without a target view.
     */
    public static void hideKeyboard() {
        hideSoftKeyboard(null);
    }

    /**
     * The context comes from the view when there is one, and otherwise from appState.appContext.
     * Any exception from the input method call is ignored, so hiding the keyboard never interrupts
     * the caller.
     */
    public static void hideSoftKeyboard(View view) {
        Context context;
        if (view != null) {
            context = view.getContext();
        } else {
            context = null;
        }
        if (context == null) {
            AppState state = appState;
            if (state != null) {
                context = state.appContext;
            }
        }
        if (context != null) {
            try {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Removes quote characters and trims the text.
     */
    public static String stripQuotes(String text) {
        // Both single and double quotes are removed everywhere, not only at the ends, and
        // surrounding whitespace is trimmed afterwards; e.g. "  'Tom\"s'  " becomes "Toms".
        return text.replace(String.valueOf('\''), "").replace(String.valueOf('"'), "").trim();
    }

    /**
     * Removes characters below the line feed (U+000A); line feeds and everything above are kept.
     */
    public static String removeControlChars(String text) {
        // Filters in place: kept never exceeds k, so writing buffer[kept] never overwrites a
        // character not yet read. Strings shorter than 1024 reuse the fixed buffer, and longer
        // ones get one of exact length. Example: "a\tb\nc" drops the tab (9) and returns "ab\nc",
        // while '\r' (13) is kept because it is above 10. When nothing is removed, the original
        // instance is returned.
        int length = text.length();
        char[] defaultBuffer = new char[1024];
        char[] buffer;
        if (length >= 1024) {
            buffer = new char[length];
        } else {
            buffer = defaultBuffer;
        }
        text.getChars(0, length, buffer, 0);
        int kept = 0;
        for (int k = 0; k < length; k++) {
            char c = buffer[k];
            if (c >= '\n') {
                buffer[kept] = c;
                kept++;
            }
        }
        if (kept != length) {
            return new String(buffer, 0, kept);
        }
        return text;
    }

    // ===== Startup initialization =====

    public static void initialize(Context context) {
        // A null context skips all setup except creating rowController, which is then built with a
        // null context. The block guarded by appState == null runs only on the first call that has
        // a context.
        if (context != null) {
            resources = context.getResources();
            // dpToPx truncates to an int before the value is stored as a double, so a display
            // density of 2.625 is kept as 2.0 and a density below 1 becomes 0.
            density = dpToPx(context, 1.0f);
            packageName = context.getPackageName();
            // First-time setup runs in this order: AppState, the boot receiver, the notification
            // helper, rescheduling of reminders, then themes. It does not run again while appState
            // stays set.
            if (appState == null) {
                appState = AppState.getInstance(context);
                com.LANDERA.vipnotes.tasks.Reminder.enableBootReceiver(context);
                initTaskHelper(context);
                com.LANDERA.vipnotes.tasks.Reminder.rescheduleAll(context);
                ThemeManager.initThemes();
            }
            // Updated on every call so that the lock, widget and permission helpers use the most
            // recent context.
            appState.appContext = context;
            // Settings are loaded from the database only once; a later initialize does not reload
            // them.
            if (featureFlags == null) {
                featureFlags = new SettingsManager(context);
                featureFlags.loadFromDatabase();
            }
            // FileStore.activity is replaced only when the context is a BaseActivity or a
            // subclass, so a plain application context leaves the previous activity in place.
            if (BaseActivity.class.isAssignableFrom(context.getClass())) {
                FileStore.activity = (BaseActivity) context;
            }
        }
        if (rowController == null) {
            rowController = new NoteData(context);
        }
    }

    // ===== Lock state =====

    public static void lockNotes() {
        // Clearing unlocked and passwordCache before redrawing the widgets means the widgets are
        // drawn in the locked state. widgetDirty is set even when appState is null, but the redraw
        // then does not happen.
        AppState state = appState;
        if (state != null) {
            state.unlocked = false;
            state.passwordCache = "";
        }
        widgetDirty = true;
        if (state != null) {
            Context context = state.appContext;
            if (context != null) {
                WidgetNote.updateAll(context);
            }
        }
    }

    /**
     * The notes are locked first and awaitingResult is set before ActivityPassword starts with
     * request code 103. The activity can therefore recognise the result as a password return.
     */
    public static void lockAndRequestPassword(BaseActivity activity) {
        lockNotes();
        activity.awaitingResult = true;
        openPassword(103, activity);
    }

    /**
     * Marks the notes unlocked, clears widgetLocked and redraws every widget through
     * WidgetNote.updateAll when appState holds a context.
     */
    public static void unlockNotes() {
        AppState state = appState;
        state.unlocked = true;
        widgetLocked = false;
        if (state != null) {
            Context context = state.appContext;
            if (context != null) {
                WidgetNote.updateAll(context);
            }
        }
    }

    // ===== Main UI utilities =====

    public static int getViewOffset(View viewGroup, View view) {
        // Starts the search with an offset of 0, so the result is measured from the top of
        // viewGroup itself.
        return findViewOffset(viewGroup, view, 0);
    }

    /**
     * Returns the vertical offset of view inside viewGroup, or -1 if it is not a descendant.
     */
    public static int findViewOffset(View viewGroup, View view, int oldOffset) {
        // Depth-first search that adds each child's getY to its parent's offset on the way down
        // and returns the first match. Example: a target at y=30 inside a child at y=100 gives
        // 130. getY includes translationY, so animated views report their shifted position.
        int newOffset;
        if (viewGroup == view) {
            return oldOffset;
        }
        if (viewGroup instanceof ViewGroup) {
            for (int f = 0; f < ((ViewGroup) viewGroup).getChildCount(); f++) {
                View c = ((ViewGroup) viewGroup).getChildAt(f);
                newOffset = findViewOffset(c, view, (oldOffset + (int) c.getY()));
                if (newOffset != -1) return newOffset;
            }
        }
        return -1;
    }

    /**
     * Looks up R.id.scrollForm in the view's activity and scrolls so the view's top edge reaches
     * the top of that scroll view. The cast to BaseActivity sits outside the try, so a view whose
     * context is not a BaseActivity throws here.
     */
    public static void scrollToView(View view) {
        if (view != null) {
            ScrollView sv = (ScrollView) ((BaseActivity) view.getContext()).findViewById(R.id.scrollForm);
            if (sv != null) {
                try {
                    sv.scrollTo(0, getViewOffset(sv, view));
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Creates the notification helper only once; later calls keep the first instance and its
     * context.
     */
    public static void initTaskHelper(Context c) {
        if (backupTask == null) {
            backupTask = new com.LANDERA.vipnotes.tasks.NotificationHelper(c);
        }
    }

    /**
     * The "ShowNotif" setting chooses between showing and cancelling the persistent notification,
     * so calling this after a settings change brings the notification in line with it.
     */
    public static void showNotifications(Context c) {
        if (featureFlags.getBoolean("ShowNotif")) {
            runBackgroundTask(c);
        } else {
            runPendingTask(c);
        }
    }

    /**
     * Loads the note into a fresh NoteData, not the shared rowController, so an open note editor
     * is left untouched. The plain text is built once before the dialog opens, and all three
     * buttons share it. The positive button sends text plus attachments, the negative button sends
     * text only, and the neutral button only closes.
     */
    public static void showShareDialog(BaseActivity activity, int noteId) {
        if (noteId != 0) {
            NoteData editor = new NoteData(activity);
            editor.noteId = noteId;
            editor.loadNote();
            editor.pendingText = editor.buildPlainText(editor.decodedData, true);

            // A note whose zoomLevel is 1 is shared only while appState.unlocked is true;
            // otherwise a message is shown and no dialog opens.
            if ((editor.zoomLevel == 1) && !appState.unlocked) {
                showResourceMessage(activity, 2131886177);
            } else {

                AppDialog builder = new AppDialog(activity, ThemeManager.getThemeStyle());
                builder.setTitle(2131886176);
                builder.setIcon(2131231522);
                builder.setPositiveButton(2131886178,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // send text together with all attached files
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                    sendIntent.setType("*/*");
                                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, editor.pendingText);
                                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, SpanCodec.firstSubItem(editor.title, editor.versionTag));

                                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                                    // Each attachment is reloaded with FileStore.loadFileRecord in
                                    // mode 2 and written to an export file, whose content uri is
                                    // collected. If writing fails, a toast is shown but the uri is
                                    // still added. If getExportFile throws, onClick returns and
                                    // nothing is shared.
                                    for (int i = 0; i < editor.fileList.size(); i++) {
                                        try {
                                            FileStore.FileRecord fr = FileStore.loadFileRecord(((FileStore.FileRecord) editor.fileList.get(i)).id, 2, null);
                                            // Records without data bytes are skipped and add no
                                            // uri.
                                            if (fr.data != null) {
                                                File fl;
                                                try {
                                                    fl = FileStore.getExportFile(fr.fileName);
                                                    if (fl != null) {
                                                        try (OutputStream os = new FileOutputStream(fl)) {
                                                            os.write(fr.data);
                                                            os.flush();
                                                        } catch (Exception ex) {
                                                            showToast(activity, ex.getMessage());
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    showToast(activity, ex.getMessage());
                                                    return;
                                                }
                                                uriList.add(FileStore.getContentUri(fl));
                                            }
                                        } catch (Exception ex) {
                                            showToast(activity, ex.getMessage());
                                        }
                                    }

                                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                                    // The chooser gets an empty title. resolveActivity is checked
                                    // on the inner intent, so when no app can take it nothing
                                    // opens and no message is shown. Request code 117 is the same
                                    // for both share buttons.
                                    Intent openInChooser = Intent.createChooser(sendIntent, "");
                                    if (sendIntent.resolveActivity(activity.getPackageManager()) != null) {
                                        activity.startActivityForResultRouted(openInChooser, 117, activity);
                                    }
                                } catch (Exception ex) {
                                    showToast(activity, ex.getMessage());
                                }

                            }
                        });

                builder.setNegativeButton(2131886179,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // send text
                                try {
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, editor.pendingText);
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, SpanCodec.firstSubItem(editor.title, editor.versionTag));
                                    sendIntent.setType("text/plain");
                                    Intent openInChooser = Intent.createChooser(sendIntent, "");
                                    if (sendIntent.resolveActivity(activity.getPackageManager()) != null) {
                                        activity.startActivityForResultRouted(openInChooser, 117, activity);
                                    }
                                } catch (Exception ex) {
                                    showToast(activity, ex.getMessage());
                                }
                            }
                        });

                // The listener is empty; AlertDialog buttons dismiss the dialog on click, so this
                // button only closes it.
                builder.setNeutralButton(2131886082,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                builder.show();
            }

        }
    }

    /**
     * An empty name is replaced with "file.jpg". The bitmap is written as JPEG at quality 100 into
     * the export file, and its content uri is sent. The intent is started directly with
     * startActivity rather than through the routed result call, so no result comes back.
     */
    public static void shareBitmap(BaseActivity activity, Bitmap bitmap, String fileName) {
        if ("".equals(fileName)) {
            fileName = "file.jpg";
        }
        try {
            File file = FileStore.getExportFile(fileName);
            Uri uri = FileStore.getContentUri(file);
            try (OutputStream os = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
            activity.startActivity(sendIntent);
        } catch (Exception ex) {
            showToast(activity, ex.getMessage());
        }
    }

    /**
     * The file name is sanitized against the mime type and stored back into fr.fileName, so the
     * subject carries the sanitized name. The bytes are written to an export file and shared
     * through FileStore.sharedUri. An empty mime type is sent as application/octet-stream.
     */
    public static void shareFile(BaseActivity activity, long fileId) {
        if (fileId != 0L) {
            Long id = fileId;
            File file = null;
            FileStore.FileRecord fr = FileStore.loadFileRecord(id, 2, null);
            String fileName = fr.fileName = FileStore.sanitizeFileName(fr.fileName, fr.mimeType);
            try {
                file = FileStore.getExportFile(fileName);
                FileStore.sharedUri = FileStore.getContentUri(file);
            } catch (Exception ignored) {
            }
            if (FileStore.sharedUri != null) {
                try {
                    try (OutputStream os = new FileOutputStream(file)) {
                        os.write(fr.data);
                        os.flush();
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    String mimeType = fr.mimeType;
                    sendIntent.setType(mimeType.equals("") ? "application/octet-stream" : mimeType);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileStore.sharedUri);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, fr.fileName);
                    activity.startActivity(sendIntent);
                } catch (Exception ex) {
                    showToast(activity, ex.getMessage());
                }
            }
        }
    }

    // ===== Clipboard / Copy / Paste =====

    public static String getClipboardText(Context c) {
        // Reads only the first item of the primary clip. A missing clip, a clip without items, an
        // item without text (for example a uri-only clip) or any exception all give an empty
        // string.
        String text = "";
        try {
            ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip() && (clipboard.getPrimaryClip().getItemCount() > 0) && (clipboard.getPrimaryClip().getItemAt(0).getText() != null)) {
                text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            }
        } catch (Exception e) {
            // ignore
        }
        return text;
    }

    /**
     * The clipboard text is stored in clipboardCache, and populateLayout is then called with an
     * empty string for the given table. An empty clipboard shows a message instead and leaves the
     * table untouched.
     */
    public static void pasteFromClipboard(final Context c, TableLayout table) {
        String text = getClipboardText(c);
        clipboardCache = text;
        if (!"".equals(clipboardCache)) {
            rowController.populateLayout(c, "", table);
        } else {
            appState.showMessageRes(2131886810);
        }
    }

    /**
     * Only records the source; nothing is copied until a later paste clones from copySourceRow.
     * The context parameter is not used.
     */
    public static MyRow setCopyRowSource(Context c, TableLayout copySourceLayout, MyRow row) {
        AppCore.copySourceLayout = copySourceLayout;
        copySourceRow = row;
        return row;
    }

    /**
     * The target is the cells table, child 1 of the block's main panel, and the copy is appended
     * at its end. The call passes the static AppCore.copySourceLayout rather than the parameter of
     * the same name, so the table given by the caller is ignored.
     */
    public static void pasteCell(Context c, TableLayout copySourceLayout, MyRow row) {
        MyPanel mainPanel = (MyPanel) row.getChildAt(0);
        if (mainPanel != null) {
            TableLayout cellsTable = (TableLayout) mainPanel.getChildAt(1);
            if (cellsTable != null) cloneRowTo(c, AppCore.copySourceLayout, copySourceRow, cellsTable);
        }
    }

    // ===== Row menus =====

    public static void showRowMenu(final Context c, final View imageButton) {
        // Menu for a block's title button. The FileStore row fields are cleared and the button
        // recorded before the dialog opens. styleButton(true) marks the button while the menu is
        // open, and it is reset after a choice or a cancel. The paste item is offered only when
        // copySourceRow is set.
        hideSoftKeyboard(imageButton);

        FileStore.mainRow = null;
        FileStore.currentRow = null;
        FileStore.imageButton = (MyImageButton) imageButton;

        final int id = imageButton.getId();
        rowController.styleButton(((MyImageButton) imageButton), true);

        ArrayList<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem2("0", 2131886775, 2131230880));
        menuItems.add(new MenuItem2("menu_cloneblock", 2131886355, 2131231020));
        menuItems.add(new MenuItem2("menu_copyblock", 2131886359, 2131231034));
        menuItems.add(new MenuItem2("menu_copytoclipboard", 2131886148, 2131231035));
        if (copySourceRow != null)
            menuItems.add(new MenuItem2("menu_paste", 2131886149, 2131231458));
        menuItems.add(new MenuItem2("menu_movetop", 2131886374, 2131231281));
        menuItems.add(new MenuItem2("menu_moveup", 2131886375, 2131230899));
        menuItems.add(new MenuItem2("menu_movedown", 2131886373, 2131230888));
        menuItems.add(new MenuItem2("menu_movebottom", 2131886372, 2131231278));
        menuItems.add(new MenuItem2("menu_clearallcells", 2131886353, 2131231013));
        menuItems.add(new MenuItem2("menu_deleteblock", 2131886362, 2131231602));
        MenuAdapter adapter = new MenuAdapter(c, menuItems);

        MaterialAlertDialogBuilder builder = new AppDialog(c, ThemeManager.getStyleResource(rowController.themeId));

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (imageButton != null) {
                            rowController.styleButton(((MyImageButton) imageButton), false);
                        }
                        MenuItem2 item = (MenuItem2) adapter.getItem(which);

                        // The block row is taken as the button's great-grandparent (button, title
                        // panel, block panel, MyRow), so this cast depends on that exact nesting
                        // in the inflated layout.
                        MyRow row = (MyRow) imageButton.getParent().getParent().getParent();
                        TableLayout table = null;
                        if (row != null) {
                            table = (TableLayout) row.getParent();
                        }
                        // Set before the switch so that the handlers it reaches, such as the add
                        // menu and the import submenu, can read the chosen block from FileStore.
                        FileStore.mainRow = row;

                        switch (item.key) {
                            case "0":
                                showAddMenu(c, imageButton);
                                break;
                            case "menu_cloneblock":
                                cloneRow(c, table, row);
                                break;
                            case "menu_copytoclipboard":
                                copyRowToClipboard(c, row);
                                break;
                            case "menu_copyblock":
                                setSectionSource(c, table, row);
                                break;
                            case "menu_paste":
                                pasteCell(c, table, row);
                                break;
                            case "menu_movetop":
                                moveRowToTop(table, row);
                                break;
                            case "menu_moveup":
                                moveRowUp(table, row);
                                break;
                            case "menu_movedown":
                                moveRowDown(table, row);
                                break;
                            case "menu_movebottom":
                                moveRowToBottom(table, row);
                                break;
                            // This key opens showExportMenu, whose four choices call
                            // NoteData.clearSubRows on this block with different flag pairs.
                            case "menu_clearallcells":
                                showExportMenu(c, row);
                                break;
                            case "menu_deleteblock":
                                deleteRow(table, row);
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // A cancel restores the theme's colorButtonTint on the button as well as
                        // its normal style.
                        if (imageButton != null) {
                            ((MyImageButton) imageButton).setBackgroundTintList(ColorStateList.valueOf(ThemeManager.resolveAttrData(c, R.attr.colorButtonTint)));
                            rowController.styleButton(((MyImageButton) imageButton), false);
                        }
                    }
                });
        builder.setCancelable(true);
        builder.setTitle(2131886777);

        final AlertDialog a = builder.create();
        a.show();

    }

    /**
     * Menu for the button of a single row inside a block. The offered items depend on the row
     * type, taken from the enclosing MyRow's Integer tag (a layout resource) through
     * NoteData.resourceToType. Type 10 gets add-picture, and types 1 and 11 get add-cell and
     * copy-text.
     */
    public static void showCellMenu(final BaseActivity activity, final View imageButton, int position) {
        hideSoftKeyboard(imageButton);

        FileStore.mainRow = null;
        FileStore.currentRow = null;
        FileStore.imageButton = (MyImageButton) imageButton;

        final int id = imageButton.getId();
        MyImageButton button = (MyImageButton) imageButton;
        rowController.styleButton(button, true);

        View rowView;
        int rowResource;
        // For a button with the id compared here, no row lookup happens and rowResource stays 0,
        // so only the type-independent items are offered.
        if (id != 2131296480 && (rowView = findRow(button)) != null) {
            rowResource = (Integer) rowView.getTag();
        } else {
            rowResource = 0;
        }

        ArrayList<MenuItem2> menuItems = new ArrayList<>();
        int rowType = NoteData.resourceToType(rowResource);
        if (rowType == 10) {
            menuItems.add(new MenuItem2("menu_addpic", 2131886114, 2131230902));
        }
        if (rowType == 1 || rowType == 11) {
            menuItems.add(new MenuItem2("menu_addcell", 2131886343, 2131230856));
        }
        menuItems.add(new MenuItem2("menu_clonerow", 2131886357, 2131231021));
        menuItems.add(new MenuItem2("menu_copy", 2131886147, 2131231034));
        if (copySourceRow != null) {
            menuItems.add(new MenuItem2("menu_paste", 2131886149, 2131231458));
        }
        if (rowType == 1 || rowType == 11) {
            menuItems.add(new MenuItem2("menu_copytoclipboard", 2131886148, 2131231035));
        }
        menuItems.add(new MenuItem2("menu_movetop", 2131886374, 2131231281));
        menuItems.add(new MenuItem2("menu_moveup", 2131886375, 2131230899));
        menuItems.add(new MenuItem2("menu_movedown", 2131886373, 2131230888));
        menuItems.add(new MenuItem2("menu_movebottom", 2131886372, 2131231278));
        // Delete-cell is offered only inside ActivityNote, for row types 1 and 11, when the
        // focused view is a MyEdit that reports hasOtherEdits.
        if ((rowType == 1 || rowType == 11) && activity != null && activity.getClass().getSimpleName().equals("ActivityNote")) {
            View currentFocus = ((ActivityNote) activity).getCurrentFocus();
            if (currentFocus != null && currentFocus.getClass().getSimpleName().equals("MyEdit")
                    && ((MyEdit) currentFocus).hasOtherEdits()) {
                menuItems.add(new MenuItem2("menu_delete_cell", 2131886781, 2131231049));
            }
        }
        menuItems.add(new MenuItem2("menu_deleterow", 2131886363, 2131231602));
        MenuAdapter adapter = new MenuAdapter(activity, menuItems);
        // Limits the width of the menu icons through the adapter's iconMaxWidth field.
        adapter.iconMaxWidth = 100;

        MaterialAlertDialogBuilder builder = new AppDialog(activity, ThemeManager.getStyleResource(rowController.themeId));

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MenuItem2 item = (MenuItem2) adapter.getItem(which);
                        MyRow row = findRow(imageButton);
                        TableLayout table = null;
                        if (row != null) {
                            table = (TableLayout) row.getParent();
                        }

                        switch (item.key) {
                            case "menu_movetop":
                                moveRowToTop(table, row);
                                break;
                            case "menu_copy":
                                setCopyRowSource(activity, table, row);
                                break;
                            case "menu_paste":
                                // Uses cloneRowWithOptions with the chosen row as prevRow, so the
                                // pasted copy lands directly after that row, even in a different
                                // table from the source.
                                cloneRowWithOptions(activity, copySourceLayout, copySourceRow, table, row);
                                break;
                            // addEditField appends a new cell to the row. markLastCell moves the
                            // focusRequested flag onto it, and the view returned by
                            // SpanCodec.copySelectedSpans takes focus and gets the keyboard before
                            // the note is marked modified.
                            case "menu_addcell": {
                                MyEdit edit = rowController.addEditField(activity, "", row, false, 2131492919);
                                markLastCell(edit);
                                rowController.styleEdit(edit);
                                View focusView = SpanCodec.copySelectedSpans(edit);
                                focusView.requestFocus();
                                showKeyboard(focusView);
                                NoteData.markModified();
                                break;
                            }
                            case "menu_delete_cell": {
                                if (activity != null && activity.getClass().getSimpleName().equals("ActivityNote")) {
                                    Activity current = (ActivityNote) activity;
                                    if (current != null) {
                                        View focused = current.getCurrentFocus();
                                        if (focused != null && "MyEdit".equals(focused.getClass().getSimpleName())) {
                                            ((MyEdit) focused).removeFromPanel();
                                        }
                                    }
                                }
                            }
                            // falls through to the attachment handling
                            case "menu_addpic":
                                // The whole note table is serialized first so that
                                // rowController.fileIds reflects the attachments currently on
                                // screen. In the free version, any attached file stops a new
                                // import and shows a message.
                                rowController.serializeLayout((TableLayout) activity.findViewById(R.id.tableNote));
                                if (!rowController.fileIds.equals("") && appState.isFreeVersion) {
                                    showResourceMessage(activity, 2131886594);
                                } else {
                                    // The add button is looked up by id inside the row. Its parent
                                    // panel holds the existing previews plus the button itself, so
                                    // childCount - 1 is the number of pictures. FileStore.panel is
                                    // assigned inside the condition and stays set even when the
                                    // free-version check blocks the import.
                                    View addButton = (ImageView) row.findViewById(2131296428);
                                    if (addButton != null) {
                                        FileStore.currentRow = row;
                                        if ((FileStore.panel = (MyPanel) addButton.getParent()).getChildCount() - 1 > 0 && appState.isFreeVersion) {
                                            showToast(activity, getString(2131886594));
                                        } else {
                                            FileStore.showMenu(null, "submenu_importfile");
                                        }
                                    }
                                }
                                break;
                            case "menu_deleterow":
                                deleteRow(table, row);
                                break;
                            case "menu_movedown":
                                moveRowDown(table, row);
                                break;
                            case "menu_moveup":
                                moveRowUp(table, row);
                                break;
                            case "menu_movebottom":
                                moveRowToBottom(table, row);
                                break;
                            case "menu_copytoclipboard":
                                copyRowText(activity, row);
                                break;
                            // addRowCopy uses the row's own table as source and target, so the
                            // copy is inserted right after the row, and it then takes focus.
                            case "menu_clonerow": {
                                View newRow = addRowCopy(activity, table, row);
                                if (newRow != null) {
                                    newRow.requestFocus();
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        // Runs after every choice, including ones that removed the row, so the
                        // button never stays in its marked style.
                        if (imageButton != null) {
                            rowController.styleButton(((MyImageButton) imageButton), false);
                        }
                    }
                });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (imageButton != null) {
                            ((MyImageButton) imageButton).setBackgroundTintList(ColorStateList.valueOf(ThemeManager.resolveAttrData(activity, R.attr.colorButtonTint)));
                            rowController.styleButton(((MyImageButton) imageButton), false);
                        }
                    }
                });
        builder.setCancelable(true);
        builder.setTitle(2131886807);

        AlertDialog a = builder.create();
        configureDialog(a);
        a.show();
    }

    /**
     * The keys "1" and "11" are row types turned into layout resources by NoteData.typeToResource.
     * NoteData.createRow places the new row relative to the pressed button, and the row then takes
     * focus. Key "10" opens the file import submenu instead of creating a row. The negative button
     * resets the button's image.
     */
    public static void showAddMenu(final Context c, final View imageButton) {
        ArrayList<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem2("1", 2131887330, 2131230876));
        menuItems.add(new MenuItem2("11", 2131887339, 2131230873));
        menuItems.add(new MenuItem2("10", 2131887340, 2131230874));
        MenuAdapter adapter = new MenuAdapter(c, menuItems);

        MaterialAlertDialogBuilder builder = new AppDialog(c, ThemeManager.getThemeStyle());

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MenuItem2 item = (MenuItem2) adapter.getItem(which);
                        switch (item.key) {
                            case "1": {
                                int selected = lastSelectedId;
                                View row = NoteData.createRow(c, NoteData.typeToResource(1), imageButton, true);
                                NoteData.markModified();
                                if (row != null) row.requestFocus();
                                break;
                            }
                            case "11": {
                                int selected = lastSelectedId;
                                View row = NoteData.createRow(c, NoteData.typeToResource(11), imageButton, true);
                                NoteData.markModified();
                                if (row != null) row.requestFocus();
                                break;
                            }
                            case "10":
                                FileStore.showMenu(null, "submenu_importfile");
                                break;
                        }

                    }

                });
        builder.setNegativeButton(2131886082,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (imageButton != null) {
                            ((MyImageButton) imageButton).setImageResource(2131231263);
                        }
                    }
                });
        builder.setTitle(2131886775);
        builder.setCancelable(true);

        AlertDialog a = builder.create();
        configureDialog(a);
        a.show();
    }

    /**
     * Records the block for pasteSection; like setCopyRowSource it copies nothing yet and ignores
     * the context.
     */
    public static MyRow setSectionSource(Context c, TableLayout selectedLayout, MyRow row) {
        lastSectionLayout = selectedLayout;
        selectedSectionRow = row;
        return row;
    }

    // ===== Paste =====

    public static void pasteSection(Context c, TableLayout selectedLayout) {
        // When the stored row is not a child of selectedLayout, indexOfChild gives -1 in cloneRow,
        // so the copy is inserted at index 0, at the top of the table.
        if (selectedSectionRow != null) {
            cloneRow(c, selectedLayout, selectedSectionRow);
        } else {
            showToast(c, "no selected section!");
        }
    }

    /**
     * Serializes the table with rowController and turns that serialized form into plain text using
     * the same flag as the share dialog.
     */
    public static String getTableText(TableLayout t) {
        String result = "";
        result = rowController.serializeLayout(t);
        result = rowController.buildPlainText(result, true);
        NoteData noteDisplay = new NoteData((BaseActivity) t.getContext());
        return result;
    }

    /**
     * The clip label is fixed to "clip". The result reports only whether setting the primary clip
     * threw; most callers ignore it.
     */
    public static boolean copyToClipboard(final Context c, String content) {
        try {
            ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("clip", content);
            clipboard.setPrimaryClip(clip);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the plain text of the whole table, built by getTableText.
     */
    public static void copyTableToClipboard(final Context c, TableLayout table) {
        copyToClipboard(c, getTableText(table));
    }

    /**
     * Copies the block's title followed by its cells, one per line, as built by getRowContent.
     */
    public static void copyRowToClipboard(Context c, MyRow row) {
        copyToClipboard(c, getRowContent(row));
    }

    /**
     * Copies only this row's cells, joined by spaces, as built by getRowText.
     */
    public static void copyRowText(Context c, MyRow row) {
        copyToClipboard(c, getRowText(row));
    }

    //======================

    public static void moveRowToTop(TableLayout table, MyRow row) {
        // Only positions above 0 move, so a row already at the top, or not in the table (index
        // -1), leaves the layout and the modified flag unchanged.
        if (row != null && table != null) {
            int position = table.indexOfChild(row);
            if (position > 0) {
                table.removeView(row);
                table.addView(row, 0);
                NoteData.markModified();
            }
        }
    }

    /**
     * Removing the row and adding it back at position - 1 swaps it with its upper neighbour; e.g.
     * the row at index 3 ends up at index 2.
     */
    public static void moveRowUp(TableLayout table, MyRow row) {
        if (row != null && table != null) {
            int position = table.indexOfChild(row);
            if (position > 0) {
                table.removeView(row);
                table.addView(row, position - 1);
                NoteData.markModified();
            }
        }
    }

    /**
     * After removal the list is one shorter, so reinserting at position + 1 places the row after
     * its old lower neighbour. Example: A,B,C moving A (index 0) gives B,C, then A inserted at 1
     * gives B,A,C. The last row fails the check and stays.
     */
    public static void moveRowDown(TableLayout table, MyRow row) {
        if (row != null && table != null) {
            int position = table.indexOfChild(row);
            if (position < table.getChildCount() - 1) {
                table.removeView(row);
                table.addView(row, position + 1);
                NoteData.markModified();
            }
        }
    }

    //=========================

    public static void moveRowToBottom(TableLayout table, MyRow row) {
        // addView without an index appends, so the row becomes the last child of the table.
        if (row != null && table != null) {
            int position = table.indexOfChild(row);
            if (position < table.getChildCount()) {
                table.removeView(row);
                table.addView(row);
                NoteData.markModified();
            }
        }
    }

    /**
     * Removes a row; the last row of a block removes the whole block, if it is not the last block.
     */
    public static void deleteRow(TableLayout table, MyRow row) {
        // With more than one row, only this row goes. For the only row, the search for a
        // TableLayout tagged "tableItems" starts at the table's parent. When that table holds more
        // than one block, the whole block containing the row (the panel's parent MyRow) is
        // removed. Otherwise a message explains that the last block stays.
        if (row != null && table != null) {
            if (table.getChildCount() > 1) {
                table.removeView(row);
                NoteData.markModified();
            } else {
                TableLayout parentTable = findTableWithTag(table, "tableItems");
                if (parentTable != null && parentTable.getChildCount() > 1) {
                    MyPanel panel = (MyPanel) table.getParent();
                    if (panel != null) {
                        MyRow lastRow = (MyRow) panel.getParent();
                        parentTable.removeView(lastRow);
                    }
                } else {
                    showResourceMessage(table.getContext(), 2131886402);
                }
            }
        }
    }

    /**
     * The new cell is expected to be the panel's last child, so the cell before it is the second
     * to last. That cell loses focusRequested and is restyled, leaving the flag only on the newest
     * cell.
     */
    public static void markLastCell(MyEdit edit) {
        edit.focusRequested = true;
        ViewGroup panel = (MyPanel) edit.getParent();
        if (panel.getChildCount() > 1
                && panel.getChildAt(panel.getChildCount() - 2).getClass().isAssignableFrom(MyEdit.class)) {
            MyEdit previous = (MyEdit) panel.getChildAt(panel.getChildCount() - 2);
            if (previous != null) {
                previous.focusRequested = false;
                rowController.styleEdit(previous);
            }
        }
    }

    /**
     * The items are listed in the order 3, 1, 2, 4, and each key maps to a fixed pair of
     * clearSubRows flags: "1" false,false; "2" true,false; "3" false,true; "4" true,true.
     * Cancelling does nothing.
     */
    public static void showExportMenu(final Context c, final MyRow mainRow) {
        ArrayList<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem2("3", 2131886423, 2131231017));
        menuItems.add(new MenuItem2("1", 2131886421, 2131231015));
        menuItems.add(new MenuItem2("2", 2131886420, 2131231014));
        menuItems.add(new MenuItem2("4", 2131886422, 2131231016));
        MenuAdapter adapter = new MenuAdapter(c, menuItems);

        MaterialAlertDialogBuilder builder = new AppDialog(c, ThemeManager.getThemeStyle());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MenuItem2 item = (MenuItem2) adapter.getItem(which);
                switch (item.key) {
                    case "1":
                        NoteData.clearSubRows(mainRow, false, false);
                        break;
                    case "2":
                        NoteData.clearSubRows(mainRow, true, false);
                        break;
                    case "3":
                        NoteData.clearSubRows(mainRow, false, true);
                        break;
                    case "4":
                        NoteData.clearSubRows(mainRow, true, true);
                        break;
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.setCancelable(true);

        final AlertDialog a = builder.create();
        a.show();

    }

    /**
     * Uses dots inside the date and the time and an underscore between them, with a 24-hour clock,
     * so the result contains no slashes, spaces or colons.
     */
    public static String getCurrentTimestamp() {
        String date = DateFormat.format("yyyy.MM.dd_HH.mm.ss", new Date()).toString();
        return "" + date;
    }

    /**
     * The title comes from child 1 of the block's header panel. Each cell row of the cells table
     * then adds its getRowText with a CR LF before it, and cells with empty text are skipped.
     * Example: title "Shop" with cells "milk" and "" gives "Shop\r\nmilk". An empty title makes
     * the first cell start the text with no break.
     */
    public static String getRowContent(MyRow row) {
        String lineText = "";
        MyPanel block = (MyPanel) row.getChildAt(0);
        ViewGroup headerRow = (MyPanel) block.getChildAt(0);
        MyEdit mainEdit = (MyEdit) headerRow.getChildAt(1);
        lineText += mainEdit.getText().toString();

        ViewGroup cellsTable = (TableLayout) block.getChildAt(1);
        for (int i = 0; i < cellsTable.getChildCount(); i++) {
            MyRow cellRow = (MyRow) cellsTable.getChildAt(i);
            String cellText = getRowText(cellRow);
            if (!cellText.equals("")) {
                if (!lineText.equals("")) lineText += ("" + carriageReturn + "" + lineFeed);
                lineText += cellText;
            }
        }

        return lineText;
    }

    /**
     * Walks the row's first panel. MyEdit children add their text and MyCheckBox children add a
     * check or box symbol, while any other child adds nothing. Non-empty parts are joined by
     * single spaces, e.g. a checked box followed by "milk" gives "✓ milk".
     */
    public static String getRowText(final MyRow row) {
        String lineText = "";
        MyPanel block = (MyPanel) row.getChildAt(0);
        ViewGroup childPanel = (MyPanel) block.getChildAt(0);

        for (int i = 0; i < childPanel.getChildCount(); i++) {
            String cellText = "";
            final String className = childPanel.getChildAt(i).getClass().getSimpleName();
            if (className.equals("MyEdit")) {
                cellText = ((MyEdit) childPanel.getChildAt(i)).getText().toString();
            } else if (className.equals("MyCheckBox")) {
                if (((MyCheckBox) childPanel.getChildAt(i)).isChecked()) {
                    cellText = checkMark;
                } else {
                    cellText = uncheckedMark;
                }
            }

            if (!cellText.equals("")) {
                if (!lineText.equals("")) lineText = lineText + " ";
                lineText += cellText;
            }
        }

        return lineText;
    }

    /**
     * Builds a plain report of every column of the note plus its attachment totals and shows it in
     * ActivityMessage. On an SQLiteException the error is logged and whatever text was built so
     * far is still shown.
     */
    public static void showNoteInfo(Context c, int noteId) {

        String message = "";
        SQLiteDatabase db = appState.openDatabase();
        String query = " SELECT *, length(NoteData) as NoteDataLength FROM MyNotes WHERE _ID=" + Integer.toString(noteId);
        try {
            Cursor cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                message += appState.getString(2131886414);
                message += "\n";
                message += "-----------------------";

                // SimpleDateFormat formats the stored long millisecond values directly, using the
                // device's default locale and time zone.
                Format formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                message += "\n";
                message += "Created: " + formatter.format(cursor.getLong(cursor.getColumnIndexOrThrow("DateCreated")));
                message += "\n";
                message += "Modified: " + formatter.format(cursor.getLong(cursor.getColumnIndexOrThrow("DateModified")));
                message += "\n";
                message += "id: " + cursor.getString(cursor.getColumnIndexOrThrow("_ID"));
                message += "\n";
                message += "ver_tag: " + cursor.getString(cursor.getColumnIndexOrThrow("ver_tag"));
                message += "\n";
                message += "ver_enc: " + cursor.getString(cursor.getColumnIndexOrThrow("ver_enc"));
                message += "\n";
                message += "enc: " + cursor.getString(cursor.getColumnIndexOrThrow("NoteEnc"));
                message += "\n";
                message += "type: " + cursor.getString(cursor.getColumnIndexOrThrow("NoteType"));
                message += "\n";
                message += "sort: " + cursor.getString(cursor.getColumnIndexOrThrow("SortOrder"));
                message += "\n";
                message += "id_parent: " + cursor.getString(cursor.getColumnIndexOrThrow("id_parent"));
                message += "\n";
                message += "id_icon: " + cursor.getString(cursor.getColumnIndexOrThrow("id_icon"));
                message += "\n";
                message += "id_theme: " + cursor.getString(cursor.getColumnIndexOrThrow("id_theme"));
                message += "\n";
                message += "BackColor: " + cursor.getString(cursor.getColumnIndexOrThrow("BackColor"));
                message += "\n";
                message += "name: " + cursor.getString(cursor.getColumnIndexOrThrow("NoteName"));
                message += "\n";
                message += "size of notedata : " + cursor.getInt(cursor.getColumnIndexOrThrow("NoteDataLength"));
                message += "\n";
                message += "-----------------------\n";
            }
            cursor.close();

            // The file count and total size come from one SELECT of scalar subqueries. ifnull
            // turns a missing sum into 0, so a note without files reports 0 bytes instead of null.
            query = " select   ( SELECT count(*) FROM MyFiles WHERE id_note=" + Integer.toString(noteId) + ") as files_count";
            query += " ,(ifnull((SELECT sum(length(filedata)) FROM MyFiles WHERE id_note=" + Integer.toString(noteId) + "),0)"
                    + "+ifnull((SELECT sum(length(partdata)) FROM MyFilesParts WHERE id_file "
                    + "in (SELECT id FROM MyFiles WHERE id_note=" + Integer.toString(noteId) + ")),0)) as files_size";

            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                message += "files: " + cursor.getString(cursor.getColumnIndexOrThrow("files_count"));
                message += "\n";
                // The byte count is divided by 1000 twice, giving decimal megabytes; e.g. 2500000
                // bytes prints as 2.500 mb. String.format follows the default locale, so the
                // decimal separator may be a comma.
                message += "files size: " + String.format("%.3f", cursor.getInt(cursor.getColumnIndexOrThrow("files_size")) / 1000D / 1000D) + " mb.";
                message += "\n";
                message += "-----------------------\n";
            }
            cursor.close();

        } catch (SQLiteException e) {
            appState.logError(e.getMessage());
        }

        Intent intent = new Intent(c.getApplicationContext(), ActivityMessage.class);
        intent.putExtra("message", message);
        c.startActivity(intent);

    }

    /**
     * Only positive ids are looked up. The record is loaded in mode 0 on the same database, the
     * part rows are counted and summed separately, and the whole report is shown as a toast rather
     * than in ActivityMessage.
     */
    public static void showFileInfo(Context c, long fileId) {
        long partsBytes = 0L;
        if (fileId > 0L) {
            SQLiteDatabase db = appState.openDatabase();
            Long id = fileId;
            int partsCount = 0;
            FileStore.FileRecord fr = FileStore.loadFileRecord(id, 0, db);
            String query = " select count(*), sum(length(partdata))  from MyFilesParts where id_file="
                    + String.valueOf(fr.id);
            try {
                Cursor cursor = db.rawQuery(query, null);
                // count(*) always returns one row. sum() is null when the file has no parts, and
                // getInt then gives 0.
                if (cursor.moveToFirst()) {
                    partsCount = cursor.getInt(0);
                    partsBytes = cursor.getInt(1);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (SQLiteException e) {
                appState.logError(e.getMessage());
            }
            String message = "filename: " + fr.fileName + "\n";
            message += "filesize: " + formatFileSize(fr.size) + "\n";
            message += "filetype: " + fr.mimeType + "\n";
            message += "id_file: " + String.valueOf(fr.id) + "\n";
            message += "id_note: " + String.valueOf(fr.noteId) + "\n";
            message += "enc: " + String.valueOf(fr.enc) + "\n";
            message += "ver_enc: " + String.valueOf(fr.verEnc) + "\n";
            message += "useparts: " + String.valueOf(fr.useParts) + "\n";
            message += "parts count: " + String.valueOf(partsCount) + "\n";
            message += "parts bytes: " + String.valueOf(partsBytes) + "\n";
            message += "pic_width: " + String.valueOf(fr.picWidth) + "\n";
            message += "pic_height: " + String.valueOf(fr.picHeight) + "\n";
            message += "pic_size: " + String.valueOf(fr.picSize) + "\n";
            message += "preview_width: " + String.valueOf(fr.previewWidth) + "\n";
            message += "preview_height: " + String.valueOf(fr.previewHeight) + "\n";
            message += "preview_size: " + formatFileSize(fr.previewSize) + "\n";
            showToast(c, message + "external: " + String.valueOf(fr.external) + "\n");
        }
    }

    /**
     * The view's tag must be a FileStore.ImageTag; a view without a tag does nothing.
     */
    public static void showFileInfoForView(Context c, View view) {
        FileStore.ImageTag tag = (FileStore.ImageTag) view.getTag();
        if (tag != null) {
            showFileInfo(c, tag.fileId);
        }
    }

    /**
     * Formats a byte count with one decimal and a localized unit.
     */
    public static String formatFileSize(long size) {
        // The bands use binary steps of 1024: below 1024 bytes the raw count is shown, then KiB up
        // to 1048576, MiB up to 1073741824, and GiB above. Example: 1536 gives "1.5" with the unit
        // string for the second band. Negative sizes fall into the byte band.
        float bytes = size;
        float value;
        int unitRes;
        if (size >= 1024L && size < 1048576L) {
            value = bytes / 1024.0F;
            unitRes = 2131887369;
        } else {
            unitRes = 2131887367;
            value = bytes;
        }
        if (size >= 1048576L && size < 1073741824L) {
            value = bytes / 1048576.0F;
            unitRes = 2131887370;
        }
        if (size >= 1073741824L) {
            value = bytes / 1073741824.0F;
            unitRes = 2131887368;
        }
        return String.format("%.1f", Float.valueOf(value)) + " " + getString(unitRes);
    }

    /**
     * A null query result becomes the string "null" through String.valueOf, so only a stored value
     * of exactly "1" counts as encrypted.
     */
    public static Boolean isFileEncrypted(long fileId) {
        String enc = String.valueOf(appState.queryString("MyFiles", "enc", "ID", String.valueOf(fileId)));
        return !enc.equals("") ? enc.equals("1") : false;
    }

    /**
     * Makes sure the helper exists before the static show call; a failure is shown as a toast
     * rather than thrown.
     */
    public static void runBackgroundTask(Context c) {
        initTaskHelper(c);
        try {
            com.LANDERA.vipnotes.tasks.NotificationHelper.showPersistentNotification();
        } catch (Exception ex) {
            showToast(c, ex.getLocalizedMessage());
        }
    }

    /**
     * Does nothing until initTaskHelper has created backupTask, even if a notification is showing
     * from another path.
     */
    public static void runPendingTask(Context c) {
        if (backupTask != null) {
            try {
                com.LANDERA.vipnotes.tasks.NotificationHelper.cancelPersistentNotification();
            } catch (Exception ex) {
                showToast(c, ex.getLocalizedMessage());
            }
        }
    }


    // ============================================================
    // PERMISSION CHECKS
    // ============================================================

    public static boolean checkFingerprintPermission(BaseActivity act) {
        // Below API 24 the permission is treated as granted without asking. Otherwise a denied
        // permission starts a request with code 10004, which handlePermissionResult handles, and
        // returns the current false at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hasFingerprintPermission = ContextCompat.checkSelfPermission(act, "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED;
            if (!hasFingerprintPermission) {
                ActivityCompat.requestPermissions(act, new String[]{"android.permission.USE_FINGERPRINT"}, 10004);
            }
        } else {
            hasFingerprintPermission = true;
        }
        return hasFingerprintPermission;
    }

    /**
     * Returns the current state at once; a denied permission starts a request with code 10009,
     * whose answer handlePermissionResult stores later.
     */
    public static boolean checkRecordAudioPermission(BaseActivity act) {
        hasRecordAudioPermission = ContextCompat.checkSelfPermission(act, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
        if (!hasRecordAudioPermission) {
            ActivityCompat.requestPermissions(act, new String[]{"android.permission.RECORD_AUDIO"}, 10009);
        }
        return hasRecordAudioPermission;
    }

    /**
     * Stores the outcome of a permission request and shows the matching message.
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, Context context) {
        // Falls back to appState.appContext and then to FileStore.activity, so a result that
        // arrives without a context can still show a message.
        if (context == null) {
            context = appState.appContext;
        }
        if (context == null) {
            context = FileStore.activity;
        }
        int messageRes = 0;
        // A grant result of 0 is PERMISSION_GRANTED. Code 10000 needs both of its results granted,
        // and every other handled code checks only the first entry. Each denial picks a message
        // that fits the permission.
        switch (requestCode) {
            case 10000:
                if (grantResults.length > 1 && grantResults[0] == 0 && grantResults[1] == 0) {
                    hasStoragePermission = hasCameraPermission = true;
                } else {
                    messageRes = 2131886477;
                }
                break;
            case 10001:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    hasStoragePermission = true;
                } else {
                    messageRes = 2131886477;
                }
                break;
            case 10002:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    hasCameraPermission = true;
                } else {
                    messageRes = 2131886477;
                }
                break;
            case 10003:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    hasContactsPermission = true;
                } else {
                    messageRes = 2131886477;
                }
                break;
            case 10004:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    hasFingerprintPermission = true;
                } else {
                    messageRes = 2131886475;
                }
                break;
            case 10009:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    hasRecordAudioPermission = true;
                } else {
                    messageRes = 2131886474;
                }
                break;
            case 100010:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    hasNotificationPermission = true;
                } else {
                    messageRes = 2131886476;
                }
                break;
            default:
                break;
        }
        // A denial shows its message and returns early. Any other outcome shows a common message,
        // except for request code 100011; unknown codes that reached default also get it.
        if (messageRes != 0) {
            showResourceMessage(context, messageRes);
            return;
        }
        if (requestCode != 100011) {
            showResourceMessage(context, 2131886164);
        }
    }

    // ============================================================
    // ICON HELPERS
    // ============================================================

    public static void setIconImage(Context ctx, ImageView ind, int item_type, int idImage, boolean suppressPreview) {
        // idImage 0 shows the built-in icon, or the fallback drawable when the type has none. A
        // folder (-1) with a stored icon and suppressPreview false shows the composite from
        // buildPreviewBitmap. Other stored icons come from FileStore, and a failed lookup leaves
        // the view's image as it was.
        if (idImage == 0) {
            final int iconRes = getIconResource(item_type);
            if (iconRes != 0) ind.setImageResource(iconRes);
            else ind.setImageResource(2131689472);
        } else {
            if (item_type == -1 && !suppressPreview) {
                final Bitmap icon = buildPreviewBitmap(ctx, item_type, idImage);
                ind.setImageBitmap(icon);
            } else {
                FileStore.IconInfo ii = FileStore.loadIconInfo(idImage);
                if (ii != null) {
                    ind.setImageBitmap(ii.icon);
                }
            }
        }
    }

    /**
     * Makes the same choice as setIconImage but fills a RemoteViews image; any exception is logged
     * so a widget update does not fail.
     */
    public static void setWidgetIcon(Context ctx, RemoteViews remoteViews, int tid, int item_type, int idImage, boolean suppressPreview) {
        try {
            if (idImage == 0) {
                final int iconRes = getIconResource(item_type);
                if (iconRes != 0) remoteViews.setImageViewResource(tid, iconRes);
                else remoteViews.setImageViewResource(tid, 2131689472);
            } else {
                if (item_type == -1 && !suppressPreview) {
                    final Bitmap bitmap = buildPreviewBitmap(ctx, item_type, idImage);
                    remoteViews.setImageViewBitmap(tid, bitmap);
                } else {
                    FileStore.IconInfo ii = FileStore.loadIconInfo(idImage);
                    if (ii != null) {
                        remoteViews.setImageViewBitmap(tid, ii.icon);
                    }
                }
            }
        } catch (Exception ex) {
            appState.logError(ex.getMessage());
        }
    }

    /**
     * Draws the note icon over the lower right part of the folder icon.
     */
    public static Bitmap buildPreviewBitmap(Context c, int item_type, int idImage) {
        // The base bitmap is decoded as mutable because a Canvas can only draw onto a mutable
        // bitmap. It is decoded afresh on each call, so drawing never changes a cached resource
        // bitmap.
        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        myOptions.inMutable = true;
        Bitmap bmpSource = BitmapFactory.decodeResource(c.getResources(), 2131231112, myOptions);

        if (idImage != 0) {

            Bitmap bmpTemp = loadIconBitmap(c, item_type, idImage);
            // When the stored icon cannot be loaded, the plain base image is returned without an
            // overlay.
            if (bmpTemp == null) return bmpSource;

            Canvas canvasOld = new Canvas(bmpSource);
            RectF dstRectF = null;
            RectF srcRectF = null;

            srcRectF = new RectF();
            srcRectF.left = 0;
            srcRectF.top = (float) (0);
            srcRectF.right = bmpTemp.getWidth();
            srcRectF.bottom = bmpTemp.getHeight();

            int widthNew = bmpSource.getWidth();
            int heightNew = bmpSource.getHeight();
            // The icon fills the lower right part, from 2/5 of the size to the edges. Example: a
            // 100x100 base gives the box (40,40)-(100,100). CENTER scaling keeps the aspect ratio.
            int offsetX = widthNew * 2 / 5;
            int offsetY = heightNew * 2 / 5;
            dstRectF = new RectF();
            dstRectF.left = offsetX;
            dstRectF.top = offsetY;
            dstRectF.right = widthNew;
            dstRectF.bottom = heightNew;

            Matrix m;

            m = new Matrix();
            m.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);
            Bitmap b2 = bmpTemp;
            canvasOld.drawBitmap(b2, m, null);
        }

        return bmpSource;
    }

    /**
     * Follows the same choice as setIconImage but returns the bitmap, decoding the fallback
     * drawable for types without a built-in icon. It gives null only when a stored icon cannot be
     * loaded.
     */
    public static Bitmap getNoteBitmap(Context c, int item_type, int idImage, boolean suppressPreview) {
        Bitmap bitmap = null;
        if (idImage == 0) {
            int iconId = getIconResource(item_type);
            if (iconId == 0) iconId = 2131689472;
            bitmap = BitmapFactory.decodeResource(c.getResources(), iconId);
        } else if (item_type == -1 && !suppressPreview) {
            bitmap = buildPreviewBitmap(c, item_type, idImage);
        } else {
            FileStore.IconInfo ii = FileStore.loadIconInfo(idImage);
            if (ii != null) {
                bitmap = ii.icon;
            }
        }
        return bitmap;
    }

    // ============================================================
    // SHORTCUTS
    // ============================================================

    private static void createShortcut(Context context, Intent shortCutWork, Bitmap shortCutImage, String shortCutLabel) {
        // Does nothing when the launcher cannot pin shortcuts. A random UUID is the shortcut id,
        // so each call requests a new shortcut instead of updating an earlier one. Below API 26 an
        // extra message is shown after the request.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            IconCompat icon = IconCompat.createWithBitmap(shortCutImage);
            ShortcutInfoCompat shortCutInfo = new ShortcutInfoCompat.Builder(context, UUID.randomUUID().toString())
                    .setShortLabel(shortCutLabel)
                    .setLongLabel(shortCutLabel)
                    .setIcon(icon)
                    .setIntent(shortCutWork)
                    .build();
            ShortcutManagerCompat.requestPinShortcut(context, shortCutInfo, null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                appState.showMessageRes(2131887358);
            }
        }
    }

    /**
     * Package-level entry point to the private createShortcut.
     */
    static void addShortcut(Context context, Intent shortCutWork, Bitmap shortCutImage, String shortCutLabel) {
        createShortcut(context, shortCutWork, shortCutImage, shortCutLabel);
    }

    /**
     * Each column is read with its own query. Integer.valueOf throws when the type, icon or
     * encryption value is missing, so the note must exist. Folders (type -1) open MainActivity and
     * other notes ActivityNote. FullIcon is passed on as suppressPreview and counts as true only
     * for the text "true". An empty name becomes "note" plus the id.
     */
    public static void createNoteShortcut(Context context, int noteId) {
        NoteData editor = new NoteData(context, noteId);
        String name = SpanCodec.firstSubItem(appState.queryString("MyNotes", "NoteName", "_ID", String.valueOf(noteId)), editor.versionTag);
        String noteType = appState.queryString("MyNotes", "NoteType", "_ID", String.valueOf(noteId));
        String idIcon = appState.queryString("MyNotes", "id_icon", "_ID", String.valueOf(noteId));
        String noteEnc = appState.queryString("MyNotes", "NoteEnc", "_ID", String.valueOf(noteId));
        boolean fullIcon = Boolean.valueOf(appState.queryString("MyNotes", "FullIcon", "_ID", String.valueOf(noteId)));
        Intent intent;
        if (Integer.valueOf(noteType).intValue() == -1) {
            intent = new Intent(context.getApplicationContext(), MainActivity.class);
        } else {
            intent = new Intent(context.getApplicationContext(), ActivityNote.class);
        }
        intent.putExtra("id_parent", noteId);
        intent.putExtra("NoteID", noteId);
        intent.putExtra("NoteType", Integer.valueOf(noteType));
        intent.putExtra("NoteEnc", Integer.valueOf(noteEnc));
        intent.putExtra("duplicate", true);
        intent.putExtra("from_outside", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        createShortcut(context, intent,
                drawBadgeBitmap(context, getNoteBitmap(context, Integer.valueOf(noteType), Integer.valueOf(idIcon), fullIcon), 0),
                name == null || "".equals(name) ? "note" + String.valueOf(noteId) : name);
    }

    /**
     * Scales the image onto a 200x120 canvas and adds a badge for the shortcut type.
     */
    public static Bitmap drawBadgeBitmap(Context context, Bitmap shortCutImage, int shortCutType) {
        // The image is scaled with CENTER fit into the whole 200x120 canvas; e.g. a 100x100 image
        // is scaled by 1.2 to 120x120 and drawn at x 40 to 160. The badge drawable is chosen by
        // shortCutType 1 to 4, with a default for other values.
        int widthOld = 200;
        int heightOld = 120;
        Bitmap bmpSource = Bitmap.createBitmap(widthOld, heightOld, Bitmap.Config.ARGB_8888);

        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        myOptions.inMutable = true;
        Bitmap bmpTemp = null;
        if (shortCutType == 1) {
            bmpTemp = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), 2131231542, myOptions);
        } else if (shortCutType == 2) {
            bmpTemp = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), 2131231541, myOptions);
        } else if (shortCutType == 3) {
            bmpTemp = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), 2131231227, myOptions);
        } else if (shortCutType == 4) {
            bmpTemp = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), 2131231218, myOptions);
        } else {
            bmpTemp = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), 2131231540, myOptions);
        }

        Canvas canvasOld = new Canvas(bmpSource);
        int flags = Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG;
        // The draw filter turns on anti-aliasing and bitmap filtering for every draw on this
        // canvas, so the scaled images are smoothed.
        canvasOld.setDrawFilter(new PaintFlagsDrawFilter(0, flags));

        Paint ppaint = new Paint();
        ppaint.setAntiAlias(true);
        ppaint.setDither(true);

        RectF dstRectF = null;
        RectF srcRectF = null;

        srcRectF = new RectF();
        srcRectF.left = 0;
        srcRectF.top = (float) (0);
        srcRectF.right = shortCutImage.getWidth();
        srcRectF.bottom = shortCutImage.getHeight();

        dstRectF = new RectF();
        dstRectF.left = 0;
        dstRectF.top = 0;
        dstRectF.right = bmpSource.getWidth();
        dstRectF.bottom = bmpSource.getHeight();

        Matrix m;

        m = new Matrix();
        m.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);

        Bitmap b1 = shortCutImage;
        canvasOld.drawBitmap(b1, m, ppaint);

        srcRectF = new RectF();
        srcRectF.left = 0;
        srcRectF.top = (float) (0);
        srcRectF.right = bmpTemp.getWidth();
        srcRectF.bottom = bmpTemp.getHeight();

        // Badge type 3 is drawn centred at its natural size. Every other badge is scaled into a
        // 56x56 box in the bottom-left corner, which on the 120-pixel-high canvas is (0,64) to
        // (56,120).
        if (shortCutType == 3) {
            int centerX = Math.round(bmpSource.getWidth() / 2.0F);
            int centerY = Math.round(bmpSource.getHeight() / 2.0F);
            int halfWidth = Math.round(bmpTemp.getWidth() / 2.0F);
            int halfHeight = Math.round(bmpTemp.getHeight() / 2.0F);

            dstRectF = new RectF();

            dstRectF.left = centerX - halfWidth;
            dstRectF.top = centerY - halfHeight;
            dstRectF.right = centerX + halfWidth;
            dstRectF.bottom = centerY + halfHeight;
        } else {

            dstRectF = new RectF();

            dstRectF.left = 0;
            dstRectF.top = (bmpSource.getHeight() - 56);
            dstRectF.right = 56;
            dstRectF.bottom = (float) (bmpSource.getHeight());
        }

        m = new Matrix();
        m.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);

        Bitmap b2 = bmpTemp;
        canvasOld.drawBitmap(b2, m, ppaint);
        return bmpSource;
    }

    /**
     * A new note (id 0) of type 4 is opened as type 8. A folder opened from outside goes to
     * MainActivity with its own id as id_parent, and anything else goes to ActivityNote with
     * parentID. Outside launches add NEW_TASK, inner ones CLEAR_TASK, and CLEAR_TOP is always
     * added. Request code 112 is for a new note and 113 for an existing one, but the routed call
     * is used only when the context is a MainActivity.
     */
    public static void openNote(final Context context, int noteID, int noteType, int noteViewMode, int parentID, final boolean fromOutside) {

        if (noteID == 0 && noteType == 4) {
            noteType = 8;
        }
        Intent intent = null;
        if (fromOutside && noteType == -1 && noteID != 0) {
            intent = new Intent(context.getApplicationContext(), MainActivity.class);
            intent.putExtra("id_parent", noteID);    // note id
        } else {
            intent = new Intent(context.getApplicationContext(), ActivityNote.class);
            intent.putExtra("id_parent", parentID);  // parent id
        }
        intent.putExtra("NoteID", noteID);          // note id
        intent.putExtra("NoteType", noteType);
        intent.putExtra("NoteSubType", noteViewMode);   // subtype

        intent.putExtra("from_outside", fromOutside);   // from outside

        if (rowController != null) {
            int currentNoteId = rowController.noteId;
        }

        if (fromOutside) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int resultType = 112;
        if (noteID != 0) resultType = 113;
        if (MainActivity.class.isAssignableFrom(context.getClass())) {
            ((BaseActivity) context).startActivityForResultRouted(intent, resultType, (BaseActivity) context);
        } else {
            context.startActivity(intent);
        }

    }

    /**
     * Does not start the intent it builds; it hands it to showSaveDialog, which pins it as a
     * shortcut. A file with a linkUri gets an ACTION_VIEW intent on that uri with read permission
     * and the stored mime type. Any other file gets an intent for ActivityFile with its id.
     */
    public static void openFile(Context context, long fileID) {
        String filename = appState.queryString("MyFiles", "filename", "ID", String.valueOf(fileID));
        String idNote = appState.queryString("MyFiles", "id_note", "ID", String.valueOf(fileID));
        String NoteType = appState.queryString("MyNotes", "NoteType", "_ID", idNote);
        String idImage = appState.queryString("MyNotes", "id_icon", "_ID", idNote);
        String mimetype = appState.queryString("MyFiles", "filetype", "ID", String.valueOf(fileID));

        FileStore.FileRecord fr = FileStore.loadFileRecord((long) fileID, 0, null);
        Intent sendIntent = null;
        if (fr.linkUri != null && !fr.linkUri.equals("")) {
            Uri uri = Uri.parse(fr.linkUri);
            sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setDataAndType(uri, mimetype);
        } else {
            sendIntent = new Intent(context.getApplicationContext(), ActivityFile.class);
            sendIntent.putExtra("duplicate", true);
            sendIntent.putExtra("id_file", fileID);
            sendIntent.putExtra("from_outside", true);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            sendIntent.setAction(Intent.ACTION_VIEW);
        }

        showSaveDialog(context, sendIntent, filename == null || "".equals(filename) ? "file" + String.valueOf(fileID) : filename, mimetype, NoteType, idImage, fileID);

    }

    /**
     * The view's tag must be a FileStore.ImageTag; a file id of 0 does nothing.
     */
    public static void openFileFromImage(Context context, ImageView view) {
        if (view != null) {
            long fileId = ((FileStore.ImageTag) view.getTag()).fileId;
            if (fileId != 0L) {
                openFile(context, (int) fileId);
            }
        }
    }

    /**
     * Asks for the label and icon of a shortcut to an attached file and creates it.
     */
    public static void showSaveDialog(final Context context, final Intent intent, final String filename, final String mimetype, final String NoteType, final String idImage, final long fileID) {
        // The context must be a BaseActivity to inflate the dialog layout. The dialog starts with
        // the default icon selected, the badge box checked and the file name as label. On OK the
        // chosen image, badged with type 1 when the box is checked, and the label are passed to
        // addShortcut. An empty label falls back to the file name, then to "file".
        MaterialAlertDialogBuilder mBuilder = new AppDialog(context, ThemeManager.getThemeStyle());

        final View dialogView = ((BaseActivity) context).getLayoutInflater().inflate(2131493055, null);

        mBuilder.setCancelable(true);
        mBuilder.setIcon(2131231540);
        mBuilder.setView(dialogView);

        final RadioButton rbtn_shortcut_icon_default = (RadioButton) dialogView.findViewById(R.id.rbtn_shortcut_icon_default);
        final RadioButton rbtn_shortcut_icon_filetype = (RadioButton) dialogView.findViewById(R.id.rbtn_shortcut_icon_filetype);
        final RadioButton rbtn_shortcut_icon_preview = (RadioButton) dialogView.findViewById(R.id.rbtn_shortcut_icon_preview);
        final CheckBox checkBoxAddBage = (CheckBox) dialogView.findViewById(R.id.checkBoxAddBage);
        final EditText editor1 = (EditText) dialogView.findViewById(R.id.editor1);

        rbtn_shortcut_icon_default.setChecked(true);
        rbtn_shortcut_icon_filetype.setChecked(false);
        rbtn_shortcut_icon_preview.setChecked(false);
        checkBoxAddBage.setChecked(true);
        editor1.setText(filename);

        mBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int iconType = 0;
                if (rbtn_shortcut_icon_default.isChecked()) iconType = 0;
                if (rbtn_shortcut_icon_filetype.isChecked()) iconType = 1;
                if (rbtn_shortcut_icon_preview.isChecked()) iconType = 2;
                boolean badgeAdd = checkBoxAddBage.isChecked();
                String name = editor1.getText().toString();

                Bitmap shortCutImage = null;

                // Choice 0 uses the owning note's icon, with NoteType and idImage parsed from the
                // strings queried in openFile. Choice 1 uses the drawable FileStore maps to the
                // mime type, and choice 2 uses the stored preview of the file.
                if (iconType == 0) {
                    shortCutImage = loadIconBitmap(context, Integer.valueOf(NoteType), Integer.valueOf(idImage));
                } else if (iconType == 1) {
                    int iconId = FileStore.getIconResId(mimetype);
                    shortCutImage = BitmapFactory.decodeResource(context.getResources(), iconId);
                } else if (iconType == 2) {
                    ImageView imgPreview = new ImageView(context);
                    shortCutImage = FileStore.loadPreview(fileID, null);
                }

                if (shortCutImage != null && badgeAdd) {
                    Bitmap bmp = drawBadgeBitmap(context, shortCutImage, 1);
                    shortCutImage = bmp;
                }

                if (name == null || "".equals(name)) {
                    if (filename == null || "".equals(filename)) {
                        name = "file";
                    } else {
                        name = filename;
                    }
                }

                addShortcut(context, intent, shortCutImage, name);
            }
        });
        final AlertDialog mAlert = mBuilder.create();
        mAlert.show();
    }

    /**
     * resolveRefs is true, so an attribute that points to a color resource is followed and data
     * holds the final color value; an unresolved attribute leaves data at 0.
     */
    public static int resolveThemeColor(Context context, int attrResId) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(attrResId, tv, true);
        return tv.data;
    }

    /**
     * Checks the Samsung DeX desktop mode flag of the configuration.
     */
    public static boolean isDesktopMode(Context context) {
        // Reads the static constant and the instance field by reflection and reports desktop mode
        // when they are equal. On configurations without these fields the exception is caught and
        // false is returned.
        android.content.res.Configuration configuration = context.getResources().getConfiguration();

        try {
            Class samsungClass = configuration.getClass();
            if (samsungClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(samsungClass)
                    == samsungClass.getField("semDesktopModeEnabled").getInt(configuration)) {
                return true;
            } else {
                return false;
            }
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ex) {
            // the fields are not available on this device
        }

        return false;
    }

    /**
     * Returns text + separator + suffix, or only the suffix when text is empty.
     */
    public static String joinNonEmpty(String text, String separator, String suffix) {
        // Example: ("a", ", ", "b") gives "a, b", while ("", ", ", "b") gives "b".
        String result = text;
        if (!"".equals(text)) result += separator;
        result += suffix;
        return result;
    }

    /**
     * colorToHex calls it with len 2, so a one-digit hex value such as "f" becomes "0f" and a
     * two-digit value is returned unchanged.
     */
    public static String padLeft(String zeros, int len) {
        String s = String.valueOf(zeros);
        if (len - s.length() > 0) {
            for (int i = 0; i < len - s.length(); i++) {
                s = "0" + s;
            }
        }
        return s;
    }

    /**
     * Formats a color as #AARRGGBB.
     */
    public static String colorToHex(int color) {
        // Each channel is padded to two lowercase hex digits and written in alpha, red, green,
        // blue order; e.g. 0xFF102030 gives "#ff102030".
        String strR = padLeft(Integer.toHexString(Color.alpha(color)), 2);
        String strG = padLeft(Integer.toHexString(Color.red(color)), 2);
        String strB = padLeft(Integer.toHexString(Color.green(color)), 2);
        String strA = padLeft(Integer.toHexString(Color.blue(color)), 2);
        return "#" + strR + strG + strB + strA;
    }

    /**
     * False while rowController is null, so it is safe to call before initialize.
     */
    public static Boolean isSingleMode() {
        return (rowController != null && rowController.zoomLevel == 1);
    }

    /**
     * The work is posted so it runs after the current message, letting a focus request made just
     * before take effect. When the view is not the active input target, the keyboard is toggled
     * with SHOW_FORCED instead of shown for the view.
     */
    public static void showKeyboard(final View view) {
        if (view != null) {
            final Context c = view.getContext();
            view.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        if (imm.isActive(view)) {
                            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    }

                }
            });
        }
    }

    // ===============================================================

    public static MyRow findRow(View view) {
        // Returns the nearest MyRow ancestor; passing a null tag skips any tag test.
        return findRowWithTag(view, null);
    }

    /**
     * Inflates a layout with no parent (ActivityHelp's button panel).
     */
    public static View inflatePanel(Context context, int layoutRes) {
        // With a null parent the root's layout parameters from XML are not applied, so the caller
        // must set them when adding the view.
        return LayoutInflater.from(context).inflate(layoutRes, null);
    }

    /**
     * Returns true when every line, or at least two lines, start with a checkbox marker.
     */
    public static Boolean isCheckList(String text) {
        // Lines are split on "\n" alone, and a line counts when it starts with "[ ]", "[x]" or one
        // of the three marker symbols. Example: 5 lines with 2 marked give true, and 3 lines with
        // 1 marked give false. A single marked line gives true, while empty text splits into one
        // empty line and gives false.
        String[] strings = text.split("\n");
        int itemCount = 0;
        for (int i = 0; i < strings.length; i++) {
            String string = strings[i];
            if ((string.startsWith("[ ]")) || (string.startsWith("[x]")) || (string.startsWith("\u25A1")) || (string.startsWith("\u25FB")) || (string.startsWith("\u2713"))) {
                itemCount = itemCount + 1;
            }
        }
        Boolean result = strings.length == itemCount || itemCount >= 2;
        return result;
    }

    // ===================================================================

    /**
     * Returns the nearest MyRow ancestor of the view.
     */
    public static MyRow findRowWithTag(View view, String tag) {
        // Matches the exact simple class name "MyRow", so subclasses with other names are passed
        // over. Once a MyRow is found, found is set and the loop ends whether or not the tag
        // matched, so the nearest MyRow is returned in both cases. The p != p.getParent() test
        // stops a walk that would otherwise loop forever on a self-parented node.
        MyRow found = null;
        ViewParent p = view.getParent();
        while (found == null && p != null && p != p.getParent()) {
            if (p.getClass().getSimpleName().equals("MyRow")) {
                found = (MyRow) p;
                if (tag == null || tag.equals("") || found.getTag() != null
                        && found.getTag().getClass().getSimpleName().equals("String") && tag.equals((String) found.getTag())) {
                    return found;
                }
            }
            p = p.getParent();
        }
        return found;
    }

    // ===================================================================

    public static void tintMenuIcon(Context context, MenuItem item) {
        // mutate() is called before tinting so the drawable does not share its state with other
        // users of the same resource, and the color from menuIconColor is applied with SRC_IN.
        Drawable normalDrawable = item.getIcon();
        Drawable wrapDrawable = normalDrawable;
        TypedValue typedValue = new TypedValue();
        if (normalDrawable != null) {
            wrapDrawable.mutate();
            context.getTheme().resolveAttribute(R.attr.menuIconColor, typedValue, true);
            wrapDrawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns the nearest TableLayout ancestor with no tag test.
     */
    public static TableLayout findTable(View view) {
        return findTableWithTag(view, null);
    }

    /**
     * Cuts the path before "/Android/data/", e.g. "/storage/emulated/0/Android/data/x/files" gives
     * "/storage/emulated/0". A path that starts with that segment (index 0) is returned unchanged.
     */
    public static String trimAndroidPath(final String s) {
        final int androidPos = s.indexOf("/Android/data/");
        if (androidPos > 0) {
            return s.substring(0, androidPos);
        }
        return s;
    }

    /**
     * Returns the nearest TableLayout ancestor if it matches the tag, otherwise null.
     */
    public static TableLayout findTableWithTag(View view, String tag) {
        // Only the nearest ancestor whose simple class name is exactly "TableLayout" is checked.
        // If its tag does not match, found is already set, so the loop stops and null is returned
        // rather than searching further up. deleteRow relies on this to find the "tableItems"
        // table above a block.
        TableLayout found = null;
        ViewParent p = view.getParent();
        while (found == null && p != null && p != p.getParent()) {
            if (p.getClass().getSimpleName().equals("TableLayout")) {
                found = (TableLayout) p;
                if (tag == null || tag.equals("") || found.getTag() != null && tag.equals((String) found.getTag())) {
                    return found;
                }
            }
            p = p.getParent();
        }
        return null;
    }

    // ===================================================================

    public static void openDocumentTree(BaseActivity act) {
        // Asks the user for a document tree with read, write, persistable and prefix grants; the
        // chosen tree comes back with request code 154.
        Intent intent1 = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent1.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        act.startActivityForResultRouted(intent1, 154, act);
    }

    /**
     * Requires both desktop mode and the "ScreenshotDex" setting.
     */
    public static boolean isDexScreenshotAllowed(Context context) {
        return AppCore.isDesktopMode(context) && AppCore.featureFlags.getBoolean("ScreenshotDex");
    }

    /**
     * Blocks screenshots unless the settings allow them for this kind of note.
     */
    public static void applySecureFlag(final BaseActivity act, int type) {
        // Because && binds tighter than ||, the window becomes secure when "Screenshot" is off, or
        // when the per-type setting is off and the desktop-mode exception does not apply. Type 1
        // uses "ScreenshotNoteEnc" and every other type uses "ScreenshotNote". Example:
        // "Screenshot" on, "ScreenshotNote" off and DeX allowed leaves the window unsecured.
        // Nothing here clears FLAG_SECURE again.
        if (type == 1) {
            if (!AppCore.featureFlags.getBoolean("Screenshot")
                    || !AppCore.featureFlags.getBoolean("ScreenshotNoteEnc") && !isDexScreenshotAllowed(act)) {
                setSecureWindow(act);
            }
        } else {
            if (!AppCore.featureFlags.getBoolean("Screenshot")
                    || !AppCore.featureFlags.getBoolean("ScreenshotNote") && !isDexScreenshotAllowed(act)) {
                setSecureWindow(act);
            }
        }
    }

    public static void setSecureWindow(final BaseActivity act) {
        // FLAG_SECURE keeps the window out of screenshots and off displays that are not secure.
        act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * CLEAR_TOP brings back an existing ActivityAbout rather than stacking a new one, and
     * NO_ANIMATION suppresses the transition.
     */
    public static void openAbout(final BaseActivity activity) {
        Intent aboutIntent = new Intent(activity, ActivityAbout.class);
        aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(aboutIntent);

    }

    /**
     * The request code is also sent as the "requestCode" extra, together with the caller's simple
     * class name, so ActivityPassword knows which flow started it; the result comes back routed
     * with the same code.
     */
    public static void openPassword(int typePassword, BaseActivity act) {
        Intent passwordIntent = new Intent(act, ActivityPassword.class);
        passwordIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final Bundle bundle = new Bundle();
        bundle.putInt("requestCode", typePassword);
        bundle.putString("activity", act.getClass().getSimpleName());
        passwordIntent.putExtras(bundle);
        act.startActivityForResultRouted(passwordIntent, typePassword, act);
    }

    /**
     * Passes the same table as source and target, so cloneRowWithOptions inserts the copy right
     * after the original row.
     */
    public static MyRow addRowCopy(Context c, TableLayout tableView, MyRow row) {
        return cloneRowTo(c, tableView, row, tableView);
    }

    // ============================================================
    // CLONE ROW
    // ============================================================

    /**
     * Inserts a copy of a block (title and all its cells) after the given block.
     */
    public static void cloneRow(Context c, TableLayout tableView, MyRow row) {
        // Inflates a new block with a null parent, tags it "trMain" and inserts it right after the
        // source block. It is added before being filled, and an index of -1 from indexOfChild
        // becomes 0. The title text is copied from a MyEdit or MyText, and the menu button is
        // wired to showRowMenu again. Each cell row is then cloned into the new cells table.
        LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MyRow rowNew = (MyRow) layoutInflater.inflate(2131493094, null);
        rowNew.setTag("trMain");
        MyPanel mainPanel = (MyPanel) rowNew.getChildAt(0);
        rowController.setRowBackground(mainPanel);
        int rowIdx = 0;
        try {
            rowIdx = tableView.indexOfChild(row);
            rowIdx = rowIdx + 1;
        } catch (Exception e) {
            // ignore
        }
        tableView.addView(rowNew, rowIdx);
        MyPanel vbSource = (MyPanel) row.getChildAt(0);
        MyPanel vbTarget = (MyPanel) rowNew.getChildAt(0);
        ViewGroup titlePanelSource = (MyPanel) vbSource.getChildAt(0);
        ViewGroup titlePanelTarget = (MyPanel) vbTarget.getChildAt(0);
        CharSequence itemText = null;
        String className = titlePanelSource.getChildAt(1).getClass().getSimpleName();
        if (className.equals("MyEdit")) itemText = ((MyEdit) titlePanelSource.getChildAt(1)).getText();
        else if (className.equals("MyText")) itemText = ((MyText) titlePanelSource.getChildAt(1)).getText();
        // The target's title view is a MyText, and switchToEditor returns the MyEdit that then
        // receives the copied text and style.
        MyEdit edit1 = ((MyText) titlePanelTarget.getChildAt(1)).switchToEditor();
        if (itemText != null) {
            edit1.setText(itemText);
            rowController.styleEdit(edit1);
        }
        if (titlePanelTarget.getChildCount() > 2) {
            MyImageButton iButton = (MyImageButton) titlePanelTarget.getChildAt(2);
            if (iButton != null) {
                final Context c1 = c;
                iButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View itemView) {
                        showRowMenu(c1, itemView);
                    }
                });
            }
        }
        TableLayout cellsSource = (TableLayout) vbSource.getChildAt(1);
        TableLayout cellsTarget = (TableLayout) vbTarget.getChildAt(1);
        rowController.setTableBackground(cellsTarget);
        // The count is taken once. The cells are cloned into a different table, so the source
        // count does not change while the loop runs and they are appended in their original order.
        int ccount = cellsSource.getChildCount();
        for (int i = 0; i < ccount; i++) {
            MyRow cellRow = (MyRow) cellsSource.getChildAt(i);
            cloneRowTo(c, cellsSource, cellRow, cellsTarget);
        }
        if (cellsTarget != null) {
            cellsTarget.requestFocus();
            NoteData.markModified();
        }
    }

    public static MyRow cloneRowTo(Context c, TableLayout tableFrom, MyRow fromRow, TableLayout tableTo) {
        return cloneRowWithOptions(c, tableFrom, fromRow, tableTo, null);
    }

    /**
     * Copies a row into tableTo: after prevRow if given, after fromRow within the same table, else at the end.
     */
    public static MyRow cloneRowWithOptions(Context c, TableLayout tableFrom, MyRow fromRow, TableLayout tableTo, MyRow prevRow) {
        // The row's Integer tag is its layout resource. buildRowPrefix and parseRow build an empty
        // row of the same kind, and the tag is copied so the new row can be cloned and typed
        // again. One layout copies attached pictures. Another copies the checkbox at child 0 and
        // then the cells from index 1, and all others copy the cells from index 0.
        Integer fromRowType = (Integer) fromRow.getTag();
        MyRow toRow = rowController.parseRow(c, NoteData.buildRowPrefix(fromRowType), true, false);
        toRow.setTag(fromRowType);
        MyPanel vfFrom = (MyPanel) fromRow.getChildAt(0);
        MyPanel vfTo = (MyPanel) toRow.getChildAt(0);
        MyPanel horizontalFrom = null;
        MyPanel horizontalTo = null;
        horizontalFrom = vfFrom != null ? (MyPanel) vfFrom.getChildAt(0) : null;
        horizontalTo = vfTo != null ? (MyPanel) vfTo.getChildAt(0) : null;
        if (horizontalFrom != null) {
            if (fromRowType == 2131493105) {
                copyPreviewsToRow(tableFrom, horizontalFrom, toRow);
            } else if (fromRowType == 2131493104) {
                MyCheckBox checkFrom = (MyCheckBox) horizontalFrom.getChildAt(0);
                MyCheckBox checkTo = (MyCheckBox) horizontalTo.getChildAt(0);
                if (checkFrom != null) {
                    checkTo.setChecked(checkFrom.isChecked());
                }
                copyCells(c, horizontalFrom, horizontalTo, toRow, 1);
            } else {
                copyCells(c, horizontalFrom, horizontalTo, toRow, 0);
            }
        }
        // When indexOfChild gives -1 (the anchor row is not in the table), the index becomes 0 and
        // the copy goes to the top.
        if (prevRow != null) {
            int rowIdx = 0;
            try {
                rowIdx = tableTo.indexOfChild(prevRow);
                rowIdx = rowIdx + 1;
            } catch (Exception e) {
                // ignore
            }
            tableTo.addView(toRow, rowIdx);
        } else {
            if (tableFrom == tableTo) {
                int rowIdx = 0;
                try {
                    rowIdx = tableFrom.indexOfChild(fromRow);
                    rowIdx = rowIdx + 1;
                } catch (Exception e) {
                    // ignore
                }
                tableTo.addView(toRow, rowIdx);
            } else {
                tableTo.addView(toRow);
            }
        }
        NoteData.markModified();
        return toRow;
    }

    /**
     * Duplicates the attached files of a picture row, with their previews, into the new row.
     */
    public static void copyPreviewsToRow(TableLayout tableFrom, MyPanel vf, MyRow toRow) {
        // Every child of the picture strip except the last one is read as a picture panel. Each
        // attached file is reloaded with its bitmap and saved as a new record. Its preview columns
        // are copied over by SQL, and the matching image view in the new row gets the old
        // drawable, a fresh ImageTag with the new id and the old label text.
        MyPanel b;
        ImageView img;
        ImageView imgNew;
        TextView labelFrom, labelTo;
        FileStore.ImageTag imgTag, imgTagNew;
        SQLiteDatabase db = appState.openDatabase();
        ViewGroup horizontalFrom = (MyPanel) ((HorizontalScrollView) vf.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < horizontalFrom.getChildCount() - 1; i++) {
            b = (MyPanel) horizontalFrom.getChildAt(i);
            img = (ImageView) b.getChildAt(0);
            labelFrom = (TextView) b.getChildAt(1);
            if (img != null) {
                imgTag = (FileStore.ImageTag) img.getTag();
                if (imgTag.fileId != 0) {
                    FileStore.FileRecord fileToSave = FileStore.loadFileWithBitmap((long) imgTag.fileId);
                    // Resetting the id to 0 before saveFileRecord makes it store a new record and
                    // return that record's id, so the original file row is not overwritten.
                    fileToSave.id = 0;
                    fileToSave.id = FileStore.saveFileRecord(fileToSave, 2, null);
                    // Four separate updates each copy one preview column from the source record to
                    // the new one, so the copy keeps the source's preview image and its size
                    // values.
                    db.execSQL(" update MyFiles set preview        =(select preview        from MyFiles where ID=" + String.valueOf(imgTag.fileId) + ") where ID=" + String.valueOf(fileToSave.id));
                    db.execSQL(" update MyFiles set preview_width  =(select preview_width  from MyFiles where ID=" + String.valueOf(imgTag.fileId) + ") where ID=" + String.valueOf(fileToSave.id));
                    db.execSQL(" update MyFiles set preview_height =(select preview_height from MyFiles where ID=" + String.valueOf(imgTag.fileId) + ") where ID=" + String.valueOf(fileToSave.id));
                    db.execSQL(" update MyFiles set preview_size   =(select preview_size   from MyFiles where ID=" + String.valueOf(imgTag.fileId) + ") where ID=" + String.valueOf(fileToSave.id));

                    // set image to cell in new row
                    final Pair result = FileStore.findImageAndLabel(toRow, fileToSave.id);
                    imgNew = (ImageView) result.first;
                    if (imgNew != null) {
                        imgNew.setImageDrawable(img.getDrawable());
                        imgTagNew = new FileStore.ImageTag();
                        imgTagNew.fileId = fileToSave.id;
                        imgTagNew.mimeType = imgTag.mimeType;
                        imgTagNew.label = imgTag.label;
                        imgTagNew.index = imgTag.index;
                        imgNew.setTag(imgTagNew);
                        labelTo = (TextView) result.second;
                        if (labelFrom != null && labelTo != null) labelTo.setText(labelFrom.getText());
                    }
                }

            }
        }

    }

    /**
     * Copies the cell texts starting at cellIndexStart; the first cell exists, further cells are added.
     */
    public static void copyCells(Context c, MyPanel horizontalFrom, MyPanel horizontalTo, MyRow toRow, int cellIndexStart) {
        // The first target cell at cellIndexStart already exists in the row built by parseRow, and
        // every later one is added with addEditField. focusRequested is copied only from MyEdit
        // sources. A source child that is neither MyEdit nor MyText leaves itemText null, and
        // setText(null) then empties the cell.
        for (int i = cellIndexStart; i < horizontalFrom.getChildCount(); i++) {
            MyEdit diFrom = null;
            MyEdit diTo = null;
            Object itemText = null;
            String className = "";
            if (i == cellIndexStart) {
                diTo = (MyEdit) horizontalTo.getChildAt(i);
            } else {
                diTo = rowController.addEditField(c, "", toRow, true, 2131492919);
            }
            rowController.styleEdit((MyEdit) diTo);

            if (diTo != null) {
                className = horizontalFrom.getChildAt(i).getClass().getSimpleName();
                if (className.equals("MyEdit")) {
                    diFrom = (MyEdit) horizontalFrom.getChildAt(i);
                    if (diFrom != null) {
                        itemText = diFrom.getText();
                        diTo.focusRequested = diFrom.focusRequested;
                    }
                } else if (className.equals("MyText")) {
                    diFrom = null;
                    MyText diFrom2 = (MyText) horizontalFrom.getChildAt(i);
                    if (diFrom2 != null) {
                        itemText = diFrom2.getText();
                    }
                }
                // modified is held false while the text is set and set to true afterwards, so the
                // new cell ends up marked as changed.
                diTo.modified = false;
                diTo.setText((java.lang.CharSequence) itemText);
                diTo.modified = true;
            }
        }
    }

    // ============================================================
    // DATABASE CLEANUP
    // ============================================================

    public static void cleanOrphanNotes(SQLiteDatabase db) {
        // Only id_parent values above 0 are checked, so notes under 0 or -1 are never treated as
        // orphans. The delete repeats until it finds none, so a whole branch below a removed
        // folder goes. File cleanup runs afterwards, so files of the notes removed here are
        // cleared as well.
        SQLiteStatement orphans = db.compileStatement(" Delete FROM MyNotes WHERE id_parent>0 and id_parent not in (select _ID from MyNotes) ");
        while (orphans.executeUpdateDelete() > 0);
        orphans.close();
        cleanOrphanFiles(db);
    }

    /**
     * The order matters: files without a valid note go first, including null or 0 ids, then parts
     * whose file no longer exists. Last go the parts of files stored without parts (useparts=0),
     * so parts of files removed by the first delete are caught by the second.
     */
    public static void cleanOrphanFiles(SQLiteDatabase db) {
        db.execSQL(" Delete FROM MyFiles WHERE id_note not in (select _ID from MyNotes)     or id_note is null or id_note=0 ");
        db.execSQL(" Delete FROM MyFilesParts WHERE id_file not in (select ID from MyFiles) or id_file is null or id_file=0 ");
        db.execSQL(" delete from MyFilesParts where id_file in (select ID from MyFiles where useparts=0 ) ");
    }

    // ============================================================
    // NOTE OPERATIONS
    // ============================================================

    public static void resetSharedState() {
        // Clears the pending text, clipboard cache, file list, uri and dirty flag, so a later
        // paste or import starts from empty state.
        tempText = "";
        clipboardCache = "";
        pendingFiles = null;
        pendingUri = null;
        dirtyFlag = false;
    }

    /**
     * Deletes a note with its files; a folder also loses all notes below it.
     */
    public static void deleteNote(String noteIdStr) {
        // The parent, sort order and type are read before anything is deleted, because the row is
        // gone afterwards. The note's own files and their parts are removed first. A folder also
        // removes all notes below it, and only then is the note row deleted, followed by an orphan
        // sweep. Sibling sort orders close the gap, stored files are cleaned up and reminders of
        // removed notes are cancelled; any SQLiteException is logged.
        try {
            int parentId = appState.queryInt("MyNotes", "id_parent", "_ID", noteIdStr);
            int sortOrder = appState.queryInt("MyNotes", "SortOrder", "_ID", noteIdStr);
            int nodeType = appState.queryInt("MyNotes", "NoteType", "_ID", noteIdStr);

            SQLiteDatabase db = appState.openDatabase();

            db.execSQL(" Delete FROM MyFilesParts WHERE id_file in ( select ID from MyFiles where id_note=" + noteIdStr + " ) ");
            db.execSQL(" Delete FROM MyFiles WHERE id_note=" + noteIdStr);

            if (nodeType == -1) {
                // The recursive query builds, for every note under a root (parent 0 or -1), a path
                // of its ancestor ids between backslashes. Example: folder 5 under -1 has path
                // "\-1\", its child 9 "\-1\5\", and 9's child 12 "\-1\5\9\". LIKE '%\5\%' then
                // matches 9 and 12 but not 5 itself, which the later delete by _ID removes.
                db.execSQL("with recursive Q  (id_note,id_parent,level,path) as  (   select N._ID, N.id_parent,         0 as level, '\\' || N.id_parent || '\\' as path from MyNotes N where  N.id_parent=0 or N.id_parent=-1     union all\n    select N._ID, N.id_parent, Q.level+1 as level,Q.path || Q.id_note || '\\' as path from Q, MyNotes N where N.id_parent=Q.id_note )   Delete FROM MyNotes where _ID in (select id_note from Q where Q.path like '%\\"
                        + noteIdStr + "\\%') ");

                db.execSQL(" Delete FROM MyNotes WHERE id_parent>0 and id_parent not in (select _ID from MyNotes) ");

                db.execSQL(" Delete FROM MyFiles WHERE id_note not in (select _ID from MyNotes) ");
                db.execSQL(" Delete FROM MyFilesParts WHERE id_file not in (select ID from MyFiles) ");
            }
            db.execSQL(" Delete FROM MyNotes WHERE _ID=" + noteIdStr);

            cleanOrphanNotes(db);

            // Example: deleting the note with SortOrder 3 under parent 7 turns siblings 4 and 5
            // into 3 and 4. A sort order of 0 or less is not shifted.
            if (sortOrder > 0) {
                db.execSQL(" Update MyNotes Set SortOrder=SortOrder-1 WHERE SortOrder>" + sortOrder + " and id_parent=" + String.valueOf(parentId));
            }

            FileStore.cleanupNoteFiles(String.valueOf(noteIdStr), "");
            com.LANDERA.vipnotes.tasks.Reminder.cancelOrphanedReminders(appState.appContext);
        } catch (SQLiteException e) {
            appState.logError(e.getMessage());
        }
    }

    /**
     * The old parent is read before id_parent is set to -1, so the gap left in the old folder's
     * sort order can be closed. Reminder.disableTrashedReminders then runs, and an SQLiteException
     * is logged rather than thrown.
     */
    public static void moveNoteToRoot(String noteIdStr) {
        int oldParentId = appState.queryInt("MyNotes", "id_parent", "_ID", noteIdStr);
        try {
            int sortOrder = appState.queryInt("MyNotes", "SortOrder", "_ID", noteIdStr);

            SQLiteDatabase db = appState.openDatabase();
            db.execSQL(" Update MyNotes set id_parent=-1 WHERE _ID=" + noteIdStr);

            if (sortOrder > 0) {
                db.execSQL(" Update MyNotes Set SortOrder=SortOrder-1 WHERE SortOrder>" + sortOrder + " and id_parent=" + String.valueOf(oldParentId));
            }
            com.LANDERA.vipnotes.tasks.Reminder.disableTrashedReminders(appState.appContext);
        } catch (SQLiteException e) {
            appState.logError(e.getMessage());
        }
    }

    /**
     * Counts the folders (NoteType == -1) in the notes table.
     */
    public static int countFolders() {
        // Counts every folder in the table, whatever its parent, and returns 0 when the query
        // yields no row.
        SQLiteDatabase db = appState.openDatabase();
        int count = 0;
        Cursor c = db.rawQuery(" SELECT count(*) as CountFolders FROM MyNotes where NoteType=-1", null);
        if (c.moveToNext()) {
            count = c.getInt(c.getColumnIndexOrThrow("CountFolders"));
        }
        try { c.close(); } catch (Exception e) { }
        return count;
    }

}
