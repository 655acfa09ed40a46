/*
 * Holds one note's stored fields and converts its text body to Android row views and back. The
 * body is a nested string. Sections are split by delimLine. Each section's options, title, item
 * rows and expanded flag are split by delimItem, rows by delimSubItem, and a row's type number and
 * fields by delimSubItemField; versionTag picks which delimiter set applies. loadNote reads a
 * MyNotes row, decrypts it and converts legacy formats into decodedData; populateLayout and addRow
 * build sections from a body, parseRow and createItemRow build rows, and serializeLayout and
 * captureNoteState read the views back so saveToDatabase can store them. Much state is shared
 * through AppCore (rowController, pending shared content, feature flags) and FileStore (current
 * row and image slot), so these calls depend on what other code has put there.
 */
package com.LANDERA.vipnotes;

import app.styleable.SpanCodec;
import app.styleable.RowDragController;
import helpers.ErrorReporter;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.ArrayList;
import java.util.Date;

/**
 * An instance owns one note: its database fields, the delimiter set for its stored body, display
 * and send filters, and the listeners attached to the rows it builds. Row-building methods read
 * editMode to choose between MyEdit and MyText views, so editMode must be set before a layout is
 * built.
 */
public class NoteData implements Cloneable {
    public static String lineSeparator = System.getProperty("line.separator");
    public static char escapeChar = '\\';
    public static char quoteChar = '\\';
    public static String highlightColor = "#FFFF99";
    /**
     * Parsed once, when the class is loaded, from highlightColor; assigning highlightColor later
     * does not change this value.
     */
    public static int highlightColorValue = Color.parseColor(highlightColor);
    /**
     * Static, so every instance shares it; checkChangeListener reads it to decide whether a
     * checkbox toggle marks the note modified and then opens the editor or saves.
     */
    public static boolean checkboxEditMode = false;
    NoteLayoutEditor layoutEditor = null;
    RowDragController dragController = null;
    /**
     * Copied from host.zoom in initState when the context is a BaseActivity; otherwise it stays
     * 1.0.
     */
    float textScale = 1.00F;
    /**
     * Set only in initState and only when the context is a BaseActivity; the styling methods check
     * it for null, but applyTextSize does not.
     */
    BaseActivity host;

    /**
     * Flags the shared AppCore.rowController, not this instance, so a later saveToDatabase on that
     * controller runs FileStore.cleanupNoteFiles. Does nothing while no controller is set.
     */
    public static void markModified() {
        if (AppCore.rowController != null) {
            AppCore.rowController.attachmentsChanged = true;
        }
    }
    /**
     * Builds the leading fields of a new row string from a layout resource: the type number from
     * resourceToType, then the controller's field delimiter, plus a false checked state for
     * checkbox rows. With the tagged delimiters, item_input_checkbox gives
     * "11<vn.fld>false<vn.fld>" and item_input gives "1<vn.fld>". It reads AppCore.rowController's
     * delimiters, so that controller must exist.
     */
    public static String buildRowPrefix(int type) {
        String s = String.valueOf(resourceToType(type).intValue());
        if (type == R.layout.item_input) {
            s += AppCore.rowController.delimSubItemField;
        } else if (type == R.layout.item_input_checkbox) {
            s += AppCore.rowController.delimSubItemField + "false" + AppCore.rowController.delimSubItemField;
        } else if (type == R.layout.item_input_picture) {
            s += AppCore.rowController.delimSubItemField;
        } else {
            s += AppCore.rowController.delimSubItemField;
        }
        return s;
    }
    /**
     * A character range in the text built by buildPlainText: start is the offset where a section
     * title begins, and end is start plus the title length.
     */
    public class StyleRange {
        int start;
        int end;

        public StyleRange (int st, int en){
            start = st;
            end = en;
        }
    }
    /**
     * Zero means the note has no MyNotes row yet: initState skips loading, and saveToDatabase
     * inserts instead of updating.
     */
    public int noteId = 0;
    public String rowId = "";
    /**
     * Chooses the delimiter set through getDelimiter: 0 gives the legacy set, 1 or more the tagged
     * set. It is declared before the delimiter fields, so their initializers below already see 1.
     */
    public int versionTag = 1;
    /**
     * Encryption mode passed to the session encrypt and decrypt calls; initState takes it from
     * appState.encryptionMode and loadNote from the ver_enc column.
     */
    public int encVersion = 4;
    public String delimLine = delimiterFor ("DelimLine");
    public String delimItem = delimiterFor ("DelimItem");
    /**
     * delimBlockOpt is the same in every version, and loadDelimiters never reassigns it.
     */
    public String delimBlockOpt = delimiterFor ("DelimBlockOpt");
    public String delimSubItem = delimiterFor ("DelimSubItem");
    public String delimSubItemField = delimiterFor ("DelimSubItemField");
    public String delimSubItemFieldPart = delimiterFor ("DelimSubItemFieldPart");
    long dateCreated = 0;
    long dateModified = 0;
    String timeChange = "";
    String timeSync = "";
    public boolean editMode = false;
    int parentId = 0;
    /**
     * Stored in the NoteEnc column; the value 1 makes saveToDatabase encrypt data and loadNote
     * decrypt it.
     */
    int zoomLevel = 0;
    boolean titleEnc = false;
    /**
     * Body format: loadNote converts types 0, 1 and 2 to 8, and most body parsing here runs only
     * for type 8.
     */
    int noteType = 0;
    /**
     * Values 201 to 204 choose what addRow puts into a section that has no item field, and they
     * add a title hint in the editor.
     */
    int layoutType = 0;
    String title = "";
    /**
     * The stored body, which is ciphertext after a load or save when zoomLevel is 1; decodedData
     * holds the readable form after loadNote.
     */
    String data = "";
    String decodedData = "";
    String sortKey = "";
    String pendingText = "";
    int iconId = 0;
    boolean fullIcon = false;
    int themeId = 0;
    boolean addToTop = false;
    boolean moveCheckedToBottom = false;
    boolean sortByTitle = false;
    boolean autoLinkWeb = false;
    boolean autoLinkEmail = false;
    boolean autoLinkPhone = false;
    int sortOrder = 0;
    int sortType = 0;
    boolean sortDesc = false;
    boolean sortFolderFirst = false;
    boolean showCheckedItems = true;
    boolean showUncheckedItems = true;
    boolean showEmptyItems = true;
    boolean showClosedBlocks = true;
    boolean showClosedTitles = true;
    boolean sendChecked = false;
    boolean sendUnchecked = false;
    boolean sendEmptyBlock = false;
    boolean sendClosedBlock = false;
    boolean sendClosedTitle = false;
    boolean hideSections = false;
    boolean loaded = false;
    boolean modified = false;
    boolean attachmentsChanged = false;
    boolean dirtyTitle = false;
    boolean dirtyLabels = false;
    boolean dirtyIcons = false;
    String labels = "";
    int cursorEditIndex = 0;
    int cursorPosition = 0;
    Boolean defaultFlag = false;
    String defaultText = "";
    Uri imageUri = null;
    ArrayList tempList = null;
    /**
     * FileStore.FileRecord entries for this note, refilled by loadFiles.
     */
    ArrayList fileList = new ArrayList();
    /**
     * StyleRange entries appended by buildPlainText, one per section title it writes.
     */
    ArrayList styleRanges = new ArrayList();
    View selectedRow = null;
    int lastIndex = 0;
    /**
     * Comma-separated ids of the attachments the rows still reference, rebuilt by serializeLayout
     * and appended to by createItemRow; saveToDatabase passes it to FileStore.cleanupNoteFiles
     * when attachmentsChanged is set.
     */
    public String fileIds = "";
    public String extraText = "";
    /**
     * Comma-separated file names, parallel to fileIds.
     */
    public String fileNames = "";
    /**
     * The theme changed in edit mode, so the editor is recreated after the save.
     */
    public boolean recreatePending = false;
    /**
     * The editor finishes once the pending save is done.
     */
    public boolean closeAfterSave = false;
    public boolean deleted = false;
    /**
     * The checkboxes of the note settings panel.
     */
    public boolean showBorders = false;
    public boolean showCaptions = false;
    public boolean showNumbers = false;
    public boolean showDividers = false;
    public boolean showTime = false;
    public boolean showDate = false;
    public boolean showIcons = false;
    public boolean showFiles = false;
    /**
     * The row listeners are created per instance and forward to the matching instance methods, so
     * views built by this instance call back into it.
     */
    public View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onRowClick(view);
        }
    };
    /**
     * Returns false after copying, so Android does not treat the long click as consumed.
     */
    public View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            onRowLongClick(view);
            return false;
        }
    };
    public View.OnClickListener moreButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onClickButtonMore(view);
        }
    };
    public View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onToolbarClick(view);
        }
    };
    /**
     * Runs on every toggle of a checkbox this instance built. Order: in checkbox edit mode, mark
     * the note modified; when moveCheckedToBottom is set, reorder the row; then, only in checkbox
     * edit mode outside editMode and on an activity whose simple class name is exactly
     * ActivityNote, either open the editor or save at once, depending on the EditByCheckbox flag.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            if(checkboxEditMode) {
                markModified();
            }
            ActivityNote activityNote = AppCore.noteActivity;
            // The class is compared by its simple name, so a subclass of ActivityNote does not
            // match.
            String activeName = activityNote != null ? activityNote.getClass().getSimpleName() : "";
            if (moveCheckedToBottom) {
                // A failed move is shown as a toast with the exception message plus "!!!", and the
                // steps below still run.
                try {
                    moveCheckedRow (view);
                } catch (Exception e) {
                    AppCore.showToast (activityNote, String.valueOf(e.getMessage()) + "!!!");
                }
            }
            if(checkboxEditMode && !editMode && AppCore.noteActivity != null && "ActivityNote".equals(activeName)) {
                if (activityNote != null) {
                    if (AppCore.featureFlags.getBoolean ("EditByCheckbox")) {
                        activityNote.setupEditor (activityNote);
                    } else {
                        activityNote.saveNote (true);
                    }
                }
            }
        }
    };
    Context context;
    /**
     * All setup happens in initState; with id 0 nothing is loaded.
     */
    public NoteData(Context appContext) {

        context = appContext;
        initState (0);
    }
    /**
     * A non-zero id loads that MyNotes row and its files during construction.
     */
    public NoteData(Context activityContext, int id) {

        context = activityContext;
        initState (id);
    }
    /**
     * Maps a row layout resource to its stored type number. Any layout not listed, including
     * item_input, yields 1. Both checkbox layouts yield 11, so note_checkbox does not survive a
     * round trip through typeToResource, which returns item_input_checkbox for 11.
     */
    public static Integer resourceToType(Integer resource) {

        Integer type = 1;
        if (resource == R.layout.item_input_text) type = 2;
        if (resource == R.layout.item_input_html) type = 3;
        if (resource == R.layout.item_input_password) type = 4;
        if (resource == R.layout.item_input_card) type = 5;
        if (resource == R.layout.item_input_link) type = 6;
        if (resource == R.layout.item_input_email) type = 7;
        if (resource == R.layout.item_input_phone) type = 8;
        if (resource == R.layout.item_input_doc) type = 9;
        if (resource == R.layout.item_input_picture) type = 10;
        if (resource == R.layout.item_input_checkbox) type = 11;
        if (resource == R.layout.note_checkbox) type = 11;
        return type;
    }
    /**
     * Inverse of resourceToType: any number not listed, 1 included, gives item_input. A null
     * argument throws when it is unboxed in the first comparison.
     */
    public static Integer typeToResource(Integer type) {

        Integer resource = R.layout.item_input;
        if (type == 2) resource = R.layout.item_input_text;
        if (type == 3) resource = R.layout.item_input_html;
        if (type == 4) resource = R.layout.item_input_password;
        if (type == 5) resource = R.layout.item_input_card;
        if (type == 6) resource = R.layout.item_input_link;
        if (type == 7) resource = R.layout.item_input_email;
        if (type == 8) resource = R.layout.item_input_phone;
        if (type == 9) resource = R.layout.item_input_doc;
        if (type == 10) resource = R.layout.item_input_picture;
        if (type == 11) resource = R.layout.item_input_checkbox;
        return resource;
    }
    /**
     * Takes the more button from FileStore.mainRow if none is cached yet, inserts a picture row
     * (type 10) next to it, and caches that row's image strip panel in FileStore.panel. The cast
     * chain assumes the row_group and group_picture layouts: the row's child 0, that view's child
     * 0, a HorizontalScrollView, then its first child panel.
     */
    public static void initMoreButton(Context context) {

        if(FileStore.imageButton == null && FileStore.mainRow != null) {
            FileStore.imageButton =
                    (MyImageButton) FileStore.mainRow.findViewById(R.id.btnItemMore);
        }
        if(FileStore.imageButton != null) {
            FileStore.currentRow = createRow (context, typeToResource (10),
                    FileStore.imageButton, true);
            markModified();
            FileStore.panel =
                    (MyPanel) ((HorizontalScrollView) ((MyPanel)
                            ((MyPanel) FileStore.currentRow.getChildAt (0)).getChildAt (0))
                            .getChildAt (0)).getChildAt (0);
        }
    }
    /**
     * Finds the row that encloses button and inserts the new row into that row's item table.
     */
    public static MyRow createRow(Context context, int resource, View button,
            Boolean focus) {

        return insertRow (context, resource, button, focus, AppCore.findRow (button));
    }
    /**
     * row must be a section row whose first child panel holds the item TableLayout at index 1. The
     * new row is placed relative to the focused view, not the button. It goes after the focused
     * row, or at that row's index when addToTop is set, so a focused row at index 2 gives 3 or 2.
     * With nothing focused it goes to the end, or to the top. Returns null when the table is
     * missing; otherwise returns parseRow's result, which may itself be null.
     */
    public static MyRow insertRow(Context context, int resource, View button,
            Boolean focus, MyRow row) {

        MyPanel panel = (MyPanel) row.getChildAt (0);
        TableLayout layout = (TableLayout) panel.getChildAt (1);
        if(layout != null) {
            MyRow newRow = AppCore.rowController.parseRow (
                    context, buildRowPrefix (resource), focus, false);
            if(newRow != null) {
                // Tags the row with its layout resource; clearRow, serializeLayout and the
                // checked-row helpers cast this tag to Integer.
                newRow.setTag (resource);
                // row is reused to hold the focused view's row; clearing focus first ends editing
                // in that view.
                row = null;
                View current = FileStore.activity.getCurrentFocus();
                if(current != null) {
                    current.clearFocus();
                    row = AppCore.findRow (current);
                }
                if(row != null) {
                    int rowIndex = layout.indexOfChild (row);
                    if (!AppCore.rowController.addToTop) rowIndex++ ;
                    layout.addView (newRow, rowIndex);
                } else {
                    if (AppCore.rowController.addToTop) {
                        layout.addView (newRow, 0);
                    } else {
                        layout.addView (newRow);
                    }
                }
                if(focus) {
                    markModified();
                }
            }
            return newRow;
        }
        return null;
    }
    /**
     * Undoes escaping of a delimiter in legacy text. Wherever the delimiter is followed by its own
     * first character, that one extra character is removed; a doubled delimiter is stepped over
     * unchanged. With ";;;", "a;;;;b" becomes "a;;;b" while "a;;;;;;b" stays as it is. escIndex
     * moves past each match, so no match is examined twice, and the loop ends when indexOf returns
     * -1.
     */
    public static String unescapeDelimiter(String body, String delim) {

        String cmp = delim + String.valueOf (delim.charAt (0));
        String cmp2 = delim + delim;
        String cmp3 = "";
        int startIndex = 0;
        int escIndex = 0;
        while(startIndex >= 0) {
            startIndex = body.indexOf (cmp, escIndex);
            if(startIndex >= 0) {
                try {
                    // A window that runs past the end of body throws. The exception is swallowed
                    // and cmp3 is cleared, so the match counts as an escaped delimiter.
                    cmp3 = body.substring (startIndex, cmp2.length() + startIndex);
                } catch(Exception e) {
                    cmp3 = "";
                }
                int step;
                if(!cmp2.equals (cmp3)) {
                    // drop the doubled escape character that follows the delimiter
                    body = body.substring (0, delim.length() + startIndex)
                    + body.substring (delim.length() - 1 + startIndex + 2, body.length());
                    step = delim.length();
                } else {
                    step = cmp2.length();
                }
                escIndex = step + startIndex;
            }
        }
        return body;
    }
    /**
     * Unescapes the legacy line delimiter first, then the legacy item delimiter; loadNote calls
     * this only for versionTag 0.
     */
    public static String unescapeAll(String body) {

        return unescapeDelimiter (unescapeDelimiter (body, ";;;"), ":::");
    }
    /**
     * Versions below 1 get the short repeated-character set, and every other version gets the
     * tagged set. The field-part and block-option delimiters are the same in both sets, and an
     * unknown source name gives the empty string.
     */
    public static String getDelimiter(String source, int version) {

        String delimiter = "";
        if(version < 1) {
            if(source.equals ("DelimLine")) delimiter = ";;;";
            if(source.equals ("DelimItem")) delimiter = ":::";
            if(source.equals ("DelimSubItem")) delimiter = "~~~";
            if(source.equals ("DelimSubItemField")) delimiter = "```";
            if(source.equals ("DelimSubItemFieldPart")) delimiter = "<vn.fldpart>";
        } else {
            if(source.equals ("DelimLine")) delimiter = "<vn.ln>";
            if(source.equals ("DelimItem")) delimiter = "<vn.itm>";
            if(source.equals ("DelimSubItem")) delimiter = "<vn.sub>";
            if(source.equals ("DelimSubItemField")) delimiter = "<vn.fld>";
            if(source.equals ("DelimSubItemFieldPart")) delimiter = "<vn.fldpart>";
        }
        if(source.equals ("DelimBlockOpt")) delimiter = "<vn.bopt>";
        return delimiter;
    }
    /**
     * Clears one item row in place and may remove it. A checked box is always unchecked. Text
     * fields are emptied only when clearText is set, and picture rows keep their content. The row
     * is removed when clearRow is set and either text was cleared or the box had been checked, so
     * clearText false with clearRow true removes only checked rows. The row's tag must be an
     * Integer.
     */
    public static void clearRow(MyRow row, boolean clearText, boolean clearRow) {

        ViewGroup parent;
        int tagId = (Integer) row.getTag();
        boolean checked = false;
        MyPanel panel = (MyPanel)row.getChildAt (0);
        if(panel != null) {
            panel = (MyPanel) panel.getChildAt (0);
        } else {
            panel = null;
        }
        int index;
        if(panel != null) {
            if(tagId != R.layout.item_input_picture) {
                if(tagId == R.layout.item_input_checkbox) {
                    MyCheckBox checkBox = (MyCheckBox) panel.getChildAt (0);
                    if(checkBox != null) {
                        checked = checkBox.isChecked();
                        if(checked) {
                            checkBox.setChecked (false);
                        }
                    }
                    // Child 0 of a checkbox row's panel is the box itself, so the text fields
                    // start at index 1.
                    for(index = 1;index < panel.getChildCount();++index) {
                        MyEdit editText = (MyEdit) panel.getChildAt (index);
                        if(editText != null && clearText) {
                            editText.setText ("");
                        }
                    }
                } else {
                    for(index = 0;index < panel.getChildCount();++index) {
                        MyEdit editText = (MyEdit) panel.getChildAt (index);
                        if(editText != null && clearText) {
                            editText.setText ("");
                        }
                    }
                }
            }
            if(clearRow && (clearText || checked)) {
                parent = (TableLayout) row.getParent();
                if(parent != null) {
                    parent.removeView (row);
                }
            }
        }
    }
    /**
     * Walks the section's item table from the last child down, so rows removed by clearRow do not
     * shift the rows still to be visited; the pre-decrement ends the loop once idx reaches -1.
     */
    public static void clearSubRows(MyRow row, boolean clearText, boolean clearRow) {

        TableLayout layout = (TableLayout) ((MyPanel) row.getChildAt (0))
                .getChildAt (1);
        int idx = layout.getChildCount();
        while(idx >= 0) {
            if(--idx >= 0) {
                clearRow ((MyRow) layout.getChildAt (idx), clearText, clearRow);
            }
        }
    }
    /**
     * Needs host, which is set only when the context is a BaseActivity; unit 0 in setTextSize
     * means pixels.
     */
    public void applyTextSize(MyText newText) {

        newText.setTextSize (0, host.scaledDimension (R.dimen.default_text_size));
    }
    /**
     * Keeps the plain part before the field-part delimiter and removes every character outside the
     * class. Inside the class, " -~" is a range from space to tilde, so all printable ASCII stays,
     * along with the Cyrillic letters from U+0410 to U+044F; anything else, line breaks included,
     * is dropped.
     */
    public String sanitizeTitle(String rawTitle) {

        return getFirstPart (rawTitle).replaceAll ("[^\\.0-9A-Za-z\u0410-\u042f\u0430-\u044f_ -~`]", "");
    }
    /**
     * Stores the state as a Boolean tag, swaps the toggle icon and shows or hides the items table.
     * isPanelVisible reads the table's visibility rather than the tag, and this method keeps the
     * two in step. Views that are missing are skipped.
     */
    public void setPanelExpanded( MyPanel outerLayout, Boolean expanded) {

        outerLayout.setTag (expanded);
        ImageView imageView = (ImageView) outerLayout.findViewById (R.id.btnToggleCollapse);
        TableLayout layout = (TableLayout) outerLayout.findViewById (R.id.resultItems);
        if(expanded) {
            if(imageView != null) {
                imageView.setImageResource (R.drawable.ic_section_collapse);
            }
            if(layout != null) {
                layout.setVisibility (View.VISIBLE);
            }
        } else {
            if(imageView != null) {
                imageView.setImageResource (R.drawable.ic_section_expand);
            }
            if(layout != null) {
                layout.setVisibility (View.GONE);
            }
        }
    }
    /**
     * Builds one item row view from a type number and its fields. Text types put each field in its
     * own view, starting at parts[0]. Checkbox rows read parts[0] as the checked state and take
     * their text from parts[1] on. Picture rows read parts as (file id, name) pairs. Edit mode
     * yields MyEdit fields, otherwise MyText; with null parts, a text row gets one empty field and
     * a checkbox row is unchecked with one empty field.
     */
    public MyRow createItemRow(Context context, int noteType, String[] parts,
            boolean finalRow, boolean focus ) {

        MyText newText = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (
                Context.LAYOUT_INFLATER_SERVICE);
        // row_group provides the tdEdits panel that fields are added to and the tdEditsMain panel
        // passed to initPanel.
        MyRow newRow = (MyRow) inflater.inflate (R.layout.row_group, null, false);
        MyPanel panel1 = (MyPanel) newRow.findViewById (R.id.tdEdits);
        MyPanel panel2 = (MyPanel) newRow.findViewById (R.id.tdEditsMain);
        initPanel (panel2);
        MyEdit newEdit = null;
        Integer resourceId = typeToResource (noteType);
        int itemRes = resourceId.intValue();
        if(itemRes > 0) {
            newRow.setTag (resourceId);
            String part1 = "";
            String part2 = "";
            if(parts != null) {
                if(parts.length > 0) {
                    part1 = parts[0];
                }
                if(parts.length > 1) {
                    part2 = parts[1];
                }
            }
            if (itemRes == R.layout.item_input
                    || itemRes == R.layout.item_input_text
                    || itemRes == R.layout.item_input_html
                    || itemRes == R.layout.item_input_password
                    || itemRes == R.layout.item_input_card
                    || itemRes == R.layout.item_input_link
                    || itemRes == R.layout.item_input_email
                    || itemRes == R.layout.item_input_phone
                    || itemRes == R.layout.item_input_doc) {
                if(editMode){
                    newEdit = addEditField (context, part1, newRow, true,
                            R.layout.edit_text);
                    styleEdit (newEdit);
                } else {
                    newText = addTextField (context, part1, newRow, true,
                            R.layout.text_item);
                    styleText (newText);
                }
                if(parts != null) {
                    for(int idx = 1;idx < parts.length;++idx) {

                        if(editMode){
                            newEdit = addEditField (context, parts[idx], newRow, true,
                                    R.layout.edit_text);
                            styleEdit (newEdit);
                        } else {
                            newText = addTextField (context, parts[idx], newRow, true,
                                    R.layout.text_item);
                            styleText (newText);
                        }
                    }
                }
                // Only the last field created gets the focus request or the editable flag, and it
                // is styled again so that styleText sees editable.
                if(newEdit != null) {
                    newEdit.focusRequested = true;
                    styleEdit (newEdit);
                }
                if(newText != null) {
                    newText.editable = true;
                    styleText (newText);
                }
            } else if(itemRes == R.layout.item_input_checkbox) {
                MyCheckBox checkBox = createCheckBox (context, newRow, part1);
                styleCheckBox (checkBox);
                checkBox.setOnCheckedChangeListener (checkChangeListener);
                if(editMode){
                    newEdit = addEditField (context, part2, newRow, true, R.layout.edit_text);
                    styleEdit (newEdit);
                } else {
                    newText = addTextField (context, part2, newRow, true, R.layout.text_item);
                    styleText (newText);
                }
                if(parts != null) {
                    for(int idx = 2;idx < parts.length;++idx) {
                        if(editMode){
                            newEdit = addEditField (context, parts[idx], newRow, true,
                                    R.layout.edit_text);
                            styleEdit (newEdit);
                        } else {
                            newText = addTextField (context, parts[idx], newRow, true,
                                    R.layout.text_item);
                            styleText (newText);
                        }
                    }
                }
                if(newEdit != null) {
                    newEdit.focusRequested = true;
                    styleEdit (newEdit);
                }
                if(newText != null) {
                    newText.editable = true;
                    styleText (newText);
                }
            } else if(itemRes == R.layout.item_input_picture) {
                HorizontalScrollView scrollView =
                        (HorizontalScrollView) inflater.inflate (R.layout.group_picture, null);
                MyImage addPhoto =
                        (MyImage) scrollView.findViewById (R.id.imageAdd);
                if(addPhoto != null) {
                    setVisibilityByMode (addPhoto);
                }
                panel1.addView (scrollView);
                if(parts != null) {
                    // parts come in pairs: file id, file name
                    for(int idx = 0;idx < parts.length / 2;++idx) {
                        // The literal string "null" becomes file id 0, and a non-numeric id
                        // throws. An unpaired trailing element is ignored because of the integer
                        // division. Example: ["12", "pic.jpg", "15", "pic.jpg"] fills two slots
                        // and, when this is not the final row, turns an empty fileIds into
                        // "12,15".
                        long fileId;
                        if(!parts[idx * 2].equals ("null")) {
                            fileId = Long.parseLong (parts[idx * 2]);
                        } else {
                            fileId = 0;
                        }
                        MyImage imageView = (MyImage) FileStore.addImageSlot (scrollView, fileId).first;
                        try {
                            // If a preview fails to load, the error is logged and the slot stays
                            // in place.
                            FileStore.loadPreview (fileId, imageView);
                        } catch(Exception ex) {
                            AppCore.logDebug (ex.getMessage());
                        }
                        // A slot with id 0 holds no stored file yet, so it never enters fileIds.
                        if(!finalRow && fileId != 0) {
                           fileIds += (fileIds.equals ("") ? "" : ",") + String.valueOf (fileId);
                        }
                    }
                }
                styleImageStrip (scrollView);
            }
            // styleButton shows the more button only in edit mode; with a drag controller, its
            // long click goes to the controller's listener.
            MyImageButton moreButton = (MyImageButton) newRow.findViewById (R.id.btnMore);
            if(moreButton != null) {
                styleButton (moreButton, false);
                moreButton.setOnClickListener (moreButtonListener);
                if(dragController != null) {
                    moreButton.setOnLongClickListener (dragController.longClickListener);
                }
            }
        }
        // Called for every row, including one whose type matches none of the branches above.
        afterRowCreated (newRow, focus);
        return newRow;
    }
    /**
     * Only fetches the panel's context; createItemRow calls it on each new row's main panel.
     */
    public void initPanel(MyPanel panel) {

        panel.getContext();
    }
    /**
     * Empty here; createItemRow calls it last, with the new row and the focus flag.
     */
    public void afterRowCreated(MyRow row, boolean focus) {

    }
    /**
     * Splits one row string on the field delimiter: field 0 is the type number, and the rest go to
     * createItemRow. With the tagged delimiters, "11<vn.fld>true<vn.fld>Milk<vn.fld>" gives type
     * 11 and ["true", "Milk"], because String.split drops the trailing empty string. An empty type
     * gives null, and a non-numeric one throws NumberFormatException.
     */
    public MyRow parseRow(Context context, String rowData, boolean finalRow, boolean requestFocus) {

        String[] fields = rowData.split (delimSubItemField);
        if(fields.length > 0) {
            String typeId = fields[0];
            if(!typeId.equals ("")) {
                int noteType = Integer.valueOf (typeId).intValue();
                String[] subFields = new String[fields.length - 1];
                System.arraycopy (fields, 1, subFields, 0, fields.length - 1);
                return createItemRow (context, noteType, subFields, finalRow, requestFocus);
            }
        }
        return null;
    }
    /**
     * Inflates the checkbox layout into the row's tdEdits panel with a 4dp right margin, computed
     * as four times the pixel count for 1dp. A null row gives null.
     */
    public MyCheckBox addCheckBox(Context context, MyRow row) {

        if(row != null) {
            MyCheckBox checkBox = null;
            ViewGroup panel = (MyPanel) row.findViewById (R.id.tdEdits);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService (
                    Context.LAYOUT_INFLATER_SERVICE);
            checkBox = (MyCheckBox) inflater.inflate (R.layout.check_item_g, null, false);
            int px = AppCore.dpToPxResources (1.0F);
            LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams (
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                    , LinearLayoutCompat.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins (0, 0, px * 4, 0);
            checkBox.setLayoutParams (layoutParams);
            panel.addView (checkBox);
            return checkBox;
        }
        return null;
    }
    /**
     * The field is added to the row only when both exist, but it is returned either way.
     */
    public MyText addTextField(Context context, String text, MyRow row, Boolean focus, int resourceId) {

        MyText newText = createTextField (context, text, focus, resourceId);
        if(newText != null && row != null) {
            ViewGroup panel = (MyPanel) row.findViewById (R.id.tdEdits);
            panel.addView (newText);
        }
        return newText;
    }
    /**
     * Inflates a read-only field with theme colors, full width and weight 1. focus chooses
     * setNoteText over setDataPlain for the content. The view stays selectable and, when
     * LongClickCopyText is on, copies its text on a long click.
     */
    public MyText createTextField(Context context, String text, boolean focus, int resourceId) {

        MyText text1 = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (
                Context.LAYOUT_INFLATER_SERVICE);
        MyText newText = (MyText) inflater.inflate (resourceId, null);
        if(newText != null) {
            AppCore.dpToPxResources (1.0F);
            LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams (LinearLayoutCompat.LayoutParams.MATCH_PARENT
                    , LinearLayoutCompat.LayoutParams.WRAP_CONTENT, 1.0F);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            layoutParams.setMargins (0, 0, 0, 0);
            newText.setLayoutParams (layoutParams);
            newText.setTypeface (null, android.graphics.Typeface.NORMAL);
            newText.setTextColor (ThemeManager.resolveAttrData(context, R.attr.colorNoteText));
            newText.setBackgroundColor (ThemeManager.resolveAttrData(context, R.attr.colorPanelBackground));
            newText.setSingleLine (false);
            // '◙' is how serializeLayout writes an empty field; each form maps back to empty text
            // or to a bare field-part delimiter.
            if(text.equals ("◙<vn.fldpart>")) {
                text = "<vn.fldpart>";
            }
            if(text.equals ("◙")) {
                text = "";
            }
            if(focus) {
                newText.setNoteText (text);
            } else {
                newText.setDataPlain (text);
            }
            newText.setTextIsSelectable (true);
            if(AppCore.featureFlags.getBoolean ("LongClickCopyText")) {
                newText.setOnLongClickListener (rowLongClickListener);
            }
            text1 = newText;
        }
        return text1;
    }
    /**
     * Fills layout with the sections of a type-8 body, then appends a section for content handed
     * to the app through AppCore.pendingUri, pendingFiles, clipboardCache and tempText. All of
     * that pending state is cleared at the end for every note type, so it is used only once.
     * fileIds is reset first because createItemRow appends to it while the rows are built.
     */
    public void populateLayout(Context context, String text, TableLayout layout) {

        fileIds = "";
        // An untitled controller note takes tempText as its title.
        if("".equals (AppCore.rowController.title) && !"".equals (AppCore.tempText)) {
            AppCore.rowController.title = AppCore.tempText;
        }
        if(AppCore.rowController.noteType == 8) {
            // With nothing pending, an empty body still produces one section, because splitting ""
            // gives one empty element.
            if(!"".equals (text) || (AppCore.pendingUri == null && AppCore.pendingFiles == null
                    && "".equals (AppCore.clipboardCache))) {
                String[] items = text.split (delimLine);
                for(int itemIdx = 0;itemIdx < items.length;++itemIdx) {
                    String item = items[itemIdx];
                    addRow (context, layout, R.layout.item_group, item, false);
                }
            }
            if(AppCore.pendingUri != null || AppCore.pendingFiles != null
                    || !"".equals (AppCore.clipboardCache)) {
                AppCore.dirtyFlag = true;
                String tempText = AppCore.tempText;
                // For a new note, the shared text goes into the title view and is cleared locally,
                // so it is not repeated as the new section's title.
                if(!"".equals (tempText) && AppCore.rowController.noteId == 0) {
                    MyPanel panel = (MyPanel) layout.getParent();
                    if(panel != null) {
                        // noteNameEdit is a MyEdit or a MyText depending on the mode, so its class
                        // decides which setter and styler apply.
                        if(panel.findViewById (R.id.noteNameEdit).getClass() == MyEdit.class) {
                            MyEdit editText = (MyEdit) panel.findViewById (R.id.noteNameEdit);
                            if(editText != null) {
                                editText.setRichText (AppCore.tempText);
                                AppCore.rowController.styleEdit (editText);
                            }
                        } else {
                            MyText textView = (MyText) panel.findViewById (R.id.noteNameEdit);
                            if(textView != null) {
                                textView.setNoteText (AppCore.tempText);
                                AppCore.rowController.styleText (textView);
                            }
                        }
                    }
                    tempText = "";
                }
                // buildItemString puts the picture row first whenever a uri or file list is
                // pending, so row 0 of the new section's item table is that picture row.
                MyRow newRow = addRow (context, layout, R.layout.item_group, buildItemString (
                        tempText, AppCore.clipboardCache, AppCore.pendingUri,
                        AppCore.pendingFiles), false);
                MyPanel outerPanel = (MyPanel) newRow.getChildAt (0);
                if(outerPanel.getChildCount() > 1
                        && (AppCore.pendingUri != null || AppCore.pendingFiles != null)) {
                    TableLayout panelTable = (TableLayout) outerPanel.getChildAt (1);
                    MyRow panelRow = (MyRow) panelTable.getChildAt (0);
                    // Walks the picture row's layout down to the first image in its strip, which
                    // is the slot that buildItemString's file id 0 created.
                    MyImage currentImageButton = (MyImage) ((MyPanel) ((MyPanel) ((HorizontalScrollView)
                            ((MyPanel) ((MyPanel) panelRow.getChildAt (0)).getChildAt (0)).getChildAt (0))
                            .getChildAt (0)).getChildAt (0)).getChildAt (0);
                    Uri pendingUri = AppCore.pendingUri;
                    if(pendingUri != null) {
                        FileStore.importUri (pendingUri, currentImageButton,
                                FileStore.getMimeType (pendingUri), true, false);
                    }
                    if(AppCore.pendingFiles != null) {
                        for(int pendIdx = 0;pendIdx < AppCore.pendingFiles.size();
                                ++pendIdx) {
                            Uri fileUri = (Uri) AppCore.pendingFiles.get (pendIdx);
                            if(fileUri != null) {
                                // Each file after the first uses the slot that
                                // FileStore.findImageAndLabel returns for id 0 in the same picture
                                // row.
                                if(pendIdx > 0) {
                                    currentImageButton = (MyImage) FileStore.findImageAndLabel (
                                            panelRow, 0L).first;
                                }
                                FileStore.importUri (fileUri, currentImageButton,
                                        FileStore.getMimeType (fileUri), true, false);
                            }
                        }
                    }
                    markModified();
                }
            }
        }
        AppCore.clipboardCache = "";
        AppCore.tempText = "";
        AppCore.pendingUri = null;
        AppCore.pendingFiles = null;
        AppCore.pendingIntent = null;
    }
    /**
     * Returns the plain text before the field-part delimiter. "Milk<vn.fldpart>abc" gives "Milk";
     * a body consisting only of the delimiter splits to an empty array and gives "".
     */
    public String getFirstPart(String body) {

        String firstPart = body;
        if(body.equals ("◙")) firstPart = "";
        if(!delimSubItemFieldPart.equals ("")) {
            String[] parts = body.split (delimSubItemFieldPart);
            if(parts.length > 0) {
                firstPart = parts[0];
            } else {
                firstPart = "";
            }
        }
        return firstPart;
    }
    /**
     * Strips a leading checkbox marker and reports the state as the string "true" or "false";
     * unmarked text is returned as it is and counts as unchecked. Example: "[x] milk" gives
     * ["milk", "true"] and "□ eggs" gives ["eggs", "false"]. Only the listed markers are
     * recognised, so an uppercase "[X]" is left in the text.
     */
    public String[] parseCheckboxText(String rawText) {
        String body = rawText;
        String checked = "false";
        if (body.startsWith("[ ]")) {
            body = body.substring(3).trim();
        } else if (body.startsWith("[x]")) {
            body = body.substring(3).trim();
            checked = "true";
        } else if (body.startsWith("□")) {
            body = body.substring(1).trim();
        } else if (body.startsWith("◻")) {
            body = body.substring(1).trim();
        } else if (body.startsWith("✓")) {
            body = body.substring(1).trim();
            checked = "true";
        }
        return new String[] { body, checked };
    }
    public boolean isPanelVisible(MyPanel outerLayout) {

        TableLayout layout = (TableLayout) outerLayout.findViewById (R.id.resultItems);
        if(layout != null && layout.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }
    /**
     * Decides the new state from the current visibility of the items table.
     */
    public void togglePanel(MyPanel panel) {

        setPanelExpanded (panel, !isPanelVisible (panel));
    }
    /**
     * Resets every field to a new-note state, taking the defaults for encryption, sorting,
     * auto-linking and sending from AppCore.featureFlags, then loads the note when id is non-zero.
     * Each call creates a fresh NoteLayoutEditor and RowDragController. Delimiters come from the
     * current versionTag, and loadNote then replaces them with the stored version's set.
     */
    public void initState(int id) {

        if(BaseActivity.class.isAssignableFrom(context.getClass())) {
            host = (BaseActivity) context;
            textScale = host.zoom;
        }
        layoutEditor = new NoteLayoutEditor (context);
        dragController = new RowDragController();
        Date now = new Date();
        dateCreated = now.getTime();
        dateModified = now.getTime();
        timeChange = "";
        timeSync = "";
        noteId = id;
        parentId = 0;
        loaded = false;
        modified = false;
        attachmentsChanged = false;
        title = "";
        // With EncNewNote on, new notes start with zoomLevel 1, so their first save encrypts them.
        zoomLevel = AppCore.featureFlags.getBoolean ("EncNewNote") ? 1 : 0;
        encVersion = AppCore.appState.encryptionMode;
        data = "";
        decodedData = "";
        pendingText = "";
        sortKey = "";
        themeId = 0;
        iconId = 0;
        sortOrder = 0;
        sortType = AppCore.featureFlags.getInt ("SortType");
        sortDesc = AppCore.featureFlags.getBoolean ("SortDesc");
        sortFolderFirst = AppCore.featureFlags.getBoolean ("SortFolderFirst");
        addToTop = AppCore.featureFlags.getBoolean ("AddToTop");
        moveCheckedToBottom = AppCore.featureFlags.getBoolean ("MoveCheckedToBottom");
        autoLinkWeb = AppCore.featureFlags.getBoolean ("AutoLinkWeb");
        autoLinkEmail = AppCore.featureFlags.getBoolean ("AutoLinkEmail");
        autoLinkPhone = AppCore.featureFlags.getBoolean ("AutoLinkPhone");
        sortByTitle = AppCore.featureFlags.getBoolean ("SortByTitle");
        showCheckedItems = true;
        showUncheckedItems = true;
        showEmptyItems = true;
        showClosedBlocks = true;
        showClosedTitles = true;
        sendChecked = AppCore.featureFlags.getBoolean ("SendChecked");
        sendUnchecked = AppCore.featureFlags.getBoolean ("SendUnchecked");
        sendEmptyBlock = AppCore.featureFlags.getBoolean ("SendEmptyBlock");
        sendClosedBlock = AppCore.featureFlags.getBoolean ("SendClosedBlock");
        sendClosedTitle = AppCore.featureFlags.getBoolean ("SendClosedTitle");
        labels = "";
        editMode = false;
        loadDelimiters (versionTag);
        if(noteId != 0) {
            loadNote();
        }
    }
    /**
     * Replaces fileList with the note's MyFiles rows; with no database or an unsaved note, the
     * list is just emptied. The database is released only when it was opened and the note id is
     * set.
     */
    public void loadFiles() {

        fileList.clear();
        SQLiteDatabase db = AppCore.appState.openDatabase();
        if(db != null && noteId != 0) {
            String sql = " SELECT ID, id_note, filetype, filename, filesize, enc, useparts   FROM MyFiles WHERE id_note="
                    + String.valueOf (noteId);
            Cursor cursor = db.rawQuery (sql, null);
            while(cursor.moveToNext()) {
                FileStore.FileRecord newFile = new FileStore.FileRecord();
                newFile.id = (int) cursor.getInt (cursor.getColumnIndexOrThrow ("ID")) ;
                newFile.mimeType = (String) cursor.getString ( cursor.getColumnIndexOrThrow ("filetype") );
                newFile.fileName = (String) cursor.getString ( cursor.getColumnIndexOrThrow ("filename") );
                newFile.size = (int) cursor.getInt ( cursor.getColumnIndexOrThrow ("filesize") );
                newFile.noteId = (int) cursor.getInt ( cursor.getColumnIndexOrThrow ("id_note") );
                fileList.add (newFile);
            }
            if(!cursor.isClosed()) {
                cursor.close();
            }
            AppCore.appState.releaseDatabase (db);
        }
    }
    /**
     * Reads the MyNotes row for noteId into the fields, then refreshes fileList; returns true only
     * when the row was found. AppCore is initialised first if its state is missing. The database
     * is released on every path, including when opening it failed.
     */
    public boolean loadNote() {

        loaded = false;
        if(AppCore.appState == null) {
            AppCore.initialize (null);
        }
        SQLiteDatabase db = AppCore.appState.openDatabase();
        if(db != null && noteId != 0) {
            String sql = " SELECT * FROM MyNotes WHERE _ID=" + String.valueOf (noteId);
            Cursor cursor = db.rawQuery (sql, null);
            if(cursor.moveToNext()) {

                rowId = (String) cursor.getString (cursor.getColumnIndexOrThrow ("_rowID"));
                // versionTag is read before loadDelimiters so the delimiters match the stored
                // body.
                versionTag = (int) cursor.getInt (cursor.getColumnIndexOrThrow ("ver_tag"));
                encVersion = (int) cursor.getInt (cursor.getColumnIndexOrThrow ("ver_enc"));
                loadDelimiters (versionTag);
                dateCreated = (long) cursor.getLong (cursor.getColumnIndexOrThrow ("DateCreated"));
                dateModified = (long) cursor.getLong (cursor.getColumnIndexOrThrow ("DateModified"));
                timeChange = (String) cursor.getString (cursor.getColumnIndexOrThrow ("TimeChange"));
                timeSync = (String) cursor.getString (cursor.getColumnIndexOrThrow ("TimeSync"));
                noteType = (int) cursor.getInt (cursor.getColumnIndexOrThrow ("NoteType"));
                zoomLevel = (int) cursor.getInt (cursor.getColumnIndexOrThrow ("NoteEnc"));
                // Text flag columns are parsed with Boolean.valueOf, which gives false for null or
                // anything other than "true" in any case; updateFlags and saveToDatabase write
                // them as "true" or "false".
                titleEnc = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("TitleEnc")));
                // The title is decrypted only when both the note and its title were stored
                // encrypted.
                if(zoomLevel == 1 && titleEnc) {
                    title = AppCore.appState.decryptStringWithSession ((String) cursor.getString (cursor.getColumnIndexOrThrow ("NoteName")), encVersion);
                } else {
                    title = (String) cursor.getString (cursor.getColumnIndexOrThrow ("NoteName"));
                }
                AppCore.appState.decryptStringWithSession (data, encVersion);
                parentId = (int) cursor.getInt (cursor.getColumnIndexOrThrow ("id_parent"));
                iconId = (int) cursor.getInt (cursor.getColumnIndexOrThrow ("id_icon"));
                fullIcon = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("FullIcon")));
                themeId = (int) cursor.getInt (cursor.getColumnIndexOrThrow ("id_theme"));
                sortOrder = (int) cursor.getInt (cursor.getColumnIndexOrThrow ("SortOrder"));
                // SortType is stored as text and parsed here; a null or non-numeric value throws.
                sortType = Integer.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("SortType"))).intValue();
                sortDesc = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("SortDesc")));
                sortFolderFirst = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("SortFolderFirst")));
                addToTop = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("AddToTop")));
                moveCheckedToBottom = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("MoveCheckedToBottom")));
                sortByTitle = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("SortByTitle")));
                autoLinkWeb = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("AutoLinkWeb")));
                autoLinkEmail = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("AutoLinkEmail")));
                autoLinkPhone = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("AutoLinkPhone")));
                sendChecked = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("SendChecked")));
                sendUnchecked = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("SendUnchecked")));
                sendEmptyBlock = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("SendEmptyBlock")));
                sendClosedBlock = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("SendClosedBlock")));
                sendClosedTitle = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("SendClosedTitle")));
                hideSections = Boolean.valueOf (cursor.getString (cursor.getColumnIndexOrThrow ("HideSections")));
                data = (String) cursor.getString (cursor.getColumnIndexOrThrow ("NoteData"));
                // While the app is locked, decodedData keeps the ciphertext.
                if(zoomLevel == 1 && AppCore.appState.unlocked) {
                    decodedData = AppCore.appState.decryptStringWithSession (data, encVersion);
                } else {
                    decodedData = data;
                }
                // The legacy steps run in order: first unescape the version-0 delimiters, then
                // rewrite note types 0 to 2 into one type-8 section using the delimiters loaded
                // above.
                if(versionTag == 0) {
                    decodedData = unescapeAll (decodedData);
                }
                if(noteType == 0 || noteType == 1 || noteType == 2) {
                    decodedData = convertLegacyFormat (decodedData, noteType, title);
                    noteType = 8;
                }
                labels = (String) cursor.getString (cursor.getColumnIndexOrThrow ("Labels"));
                if(labels == null) {
                    labels = "";
                }
                cursorEditIndex = (int) cursor.getInt (cursor.getColumnIndexOrThrow ("cursorNumEdit"));
                cursorPosition = (int) cursor.getInt (cursor.getColumnIndexOrThrow ("cursorNumPos"));
                loaded = true;
            }
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }
        AppCore.appState.releaseDatabase (db);
        loadFiles();
        return loaded;
    }
    /**
     * Builds one section string for shared content: options "0", the title, the rows, then an
     * empty separator and "true", so the section opens expanded. A pending uri or file list adds,
     * first, a picture row with file id 0 and the name picImported. Content that
     * AppCore.isCheckList accepts becomes one checkbox row per line; any other content becomes one
     * text row. With the tagged delimiters, title "Trip" and content "hi" give
     * "0<vn.itm>Trip<vn.itm>1<vn.fld>hi<vn.fld><vn.sub><vn.itm>true<vn.itm>".
     */
    public String buildItemString(String title, String content, Uri imageUri, ArrayList fileUris) {

        String itemString = String.valueOf ("0" + delimiterFor ("DelimItem")) + title + delimiterFor ("DelimItem");
        if (imageUri != null || fileUris != null) {
            itemString += "10" + delimiterFor("DelimSubItemField");
            itemString += "0" + delimiterFor("DelimSubItemField");
            itemString += "picImported" + delimiterFor("DelimSubItemField");
            itemString += delimiterFor("DelimSubItem");
        }
        // Null content adds no rows: the equals test passes, but the null check that follows
        // fails.
        if (!"".equals(content) && content != null) {
            if (AppCore.isCheckList(content)) {
                String[] checkLines = content.split("\n");
                for (int lineIdx = 0; lineIdx < checkLines.length; ++lineIdx) {
                    String line = checkLines[lineIdx];
                    String[] parts = parseCheckboxText(line);

                    itemString += "11" + delimiterFor("DelimSubItemField");
                    // parseCheckboxText returns the text first and the state second, while the row
                    // format needs the state first.
                    itemString += parts[1] + delimiterFor("DelimSubItemField");
                    itemString += parts[0] + delimiterFor("DelimSubItemField");
                    itemString += delimiterFor("DelimSubItem");
                }
            } else {
                itemString += "1" + delimiterFor("DelimSubItemField");
                itemString += content + delimiterFor("DelimSubItemField");
                itemString += delimiterFor("DelimSubItem");
            }
        }
        itemString += delimiterFor("DelimItem");
        itemString += "true" + delimiterFor("DelimItem");
        return itemString;
    }
    public String getLayoutText(Context context) {

        // The context must be a BaseActivity whose layout has the R.id.tableNote table.
        return serializeLayout ((TableLayout) ((BaseActivity) context).findViewById (R.id.tableNote));
    }
    /**
     * Always renders as a type-8 body, whatever noteType holds.
     */
    public Spannable toSpannable(String raw) {

        return buildSpannable (raw, 8);
    }
    /**
     * Renders a body as styled text for display. Section titles pass through
     * SpanCodec.decodeSpans. Checkbox rows become AppCore.checkMark or uncheckedMark, a space and
     * the text; other rows become their fields joined by spaces, and picture rows are left out. A
     * line break goes before each section after the first and before each row. The show* flags
     * drop checked or unchecked items, the titles of empty or closed sections, and the rows of
     * closed sections; for any noteType other than 8 the result is empty.
     */
    public Spannable buildSpannable(String raw, int noteType) {

        String[] parts = null;
        String[] itemParts;
        String[] fieldParts;
        String part;
        SpannableStringBuilder result = new SpannableStringBuilder ("");
        Spannable part1 = null;
        String[] lineParts = raw.split (delimLine);
        boolean hiddenFlag = false;
        boolean emptyFlag = false;
        for(int idx1 = 0;idx1 < lineParts.length;++idx1) {
            itemParts = lineParts[idx1].split (delimItem);
            if (noteType == 8) {
                if(result.length() > 0) {
                    result.append (String.valueOf (AppCore.lineBreak));
                }
                if(itemParts.length > 3) {
                    parts = itemParts[2].split (delimSubItem);
                    emptyFlag = itemParts[2].equals ("");
                    // Field 3 is the expanded flag; any value other than "true" marks the section
                    // closed.
                    hiddenFlag = !Boolean.valueOf (itemParts[3]) ? true : false;
                }
                if(itemParts.length > 1 && (!hiddenFlag || showClosedTitles)
                        && (!emptyFlag || showEmptyItems)) {
                    String title = itemParts[1];
                    // A title whose first part is empty adds nothing, although the line break
                    // before it is already in place.
                    if(!SpanCodec.firstSubItem (title, versionTag).equals ("")) {
                        result.append (SpanCodec.decodeSpans ( title, versionTag));
                    }
                }
                if(itemParts.length > 3 && (!hiddenFlag || showClosedBlocks)) {
                    for(int idx2 = 0;idx2 < parts.length;++idx2) {
                        if(result.length() > 0) {
                            result.append (String.valueOf (AppCore.lineBreak));
                        }
                        fieldParts = parts[idx2].split (delimSubItemField);
                        // Type 10 is a picture row; it contributes only its line break.
                        if(fieldParts[0].equals ("10")) {
                        } else {
                            if(fieldParts[0].equals ("11")) {
                                if(fieldParts.length > 2) {
                                    String checkText = fieldParts[2];
                                    if(SpanCodec.firstSubItem (checkText, versionTag).equals ("◙")) checkText = "";
                                    part1 = SpanCodec.decodeSpans(checkText, versionTag);
                                    if(fieldParts[1].equals ("true")) {
                                        if (showCheckedItems) {
                                            result.append (AppCore.checkMark);
                                            result.append (" ");
                                            result.append (part1);
                                        }
                                    } else if (showUncheckedItems) {
                                        result.append (AppCore.uncheckedMark);
                                        result.append (" ");
                                        result.append (part1);
                                    }
                                    // Each field after the checkbox text is appended with a
                                    // leading space.
                                    for(int partIdx = 3;partIdx < fieldParts.length;++partIdx) {
                                        part = fieldParts[partIdx];
                                        if(SpanCodec.firstSubItem (part, versionTag).equals ("◙")) {
                                            part = "";
                                        }
                                        result.append (SpanCodec.decodeSpans(" " + part, versionTag));
                                    }
                                }
                            } else {
                                for(int partIdx = 1;partIdx < fieldParts.length;++partIdx) {

                                    part = fieldParts[partIdx];
                                    if(SpanCodec.firstSubItem ( part, versionTag ).equals ("◙")) {
                                        part = "";
                                    }
                                    if(partIdx > 1) part = " " + part;
                                    result.append (SpanCodec.decodeSpans ( part, versionTag ));
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    public String toPlainText(String raw) {

        return buildPlainText ( raw, false );
    }
    /**
     * Builds plain text from a body in the instance's delimiter format, using the noteType field
     * rather than a parameter. used selects the send* flags; otherwise the show* flags apply, and
     * the offsets of each title written are recorded through addStyleRange. Rows end with
     * AppCore.carriageReturn and lineFeed, and extra fields are joined by " | ". Example, used
     * false with all show flags on: a section "Shop" holding a checked "Milk" gives Shop, a line
     * break, the check mark, " Milk" and a line break, and it records the range 0 to 4.
     */
    public String buildPlainText(String raw, Boolean used) {

        String[] lineParts = raw.split (delimLine);
        boolean emptyFlag1 = false;
        String result = "";
        for(int i = 0;i < lineParts.length;++i) {
            String[] itemParts = lineParts[i].split (delimItem);
            boolean hiddenFlag = false;
            String blockText = "";
            String titleText = "";
            if(noteType == 8) {
                if(itemParts.length > 1) {
                    titleText = SpanCodec.firstSubItem (itemParts[1], versionTag);
                }
                if(itemParts.length > 3) {
                    String [] groups = itemParts[2].split (delimSubItem);
                    blockText = "";
                    hiddenFlag = !Boolean.valueOf (itemParts[3]);
                    for(int blockIdx = 0;blockIdx < groups.length;++blockIdx) {
                        String currentBlock = groups[blockIdx];
                        String[] rowParts = currentBlock.split (delimSubItemField);
                        if(!rowParts[0].equals ("10")) {
                            if(rowParts[0].equals ("11")) {
                                if(rowParts.length > 2) {
                                    String checkText = SpanCodec.firstSubItem (rowParts[2], versionTag);
                                    if(checkText.equals ("◙")) checkText = "";
                                    if(rowParts[1].equals ("true")) {
                                        if((used && sendChecked)
                                                || (!used && showCheckedItems)) {
                                            blockText = String.valueOf( blockText ) + AppCore.checkMark
                                                    + " " + checkText;
                                        }
                                    } else if((used && sendUnchecked)
                                            || (!used && showUncheckedItems)) {
                                        blockText = String.valueOf( blockText ) + AppCore.uncheckedMark
                                                + " " + checkText;
                                    }
                                    for(int partIdx = 3;partIdx < rowParts.length;++partIdx) {
                                        String part2 = SpanCodec.firstSubItem (rowParts[partIdx], versionTag);
                                        if(part2.equals ("◙")) part2 = "";
                                        blockText = String.valueOf( blockText ) + " | " + part2;
                                    }
                                    blockText = String.valueOf( blockText )
                                            + String.valueOf (AppCore.carriageReturn) + String.valueOf (AppCore.lineFeed);
                                }
                            } else {
                                for(int partIdx = 1;partIdx < rowParts.length;++partIdx) {
                                    String part2 = SpanCodec.firstSubItem (rowParts[partIdx], versionTag);
                                    if(part2.equals ("◙")) part2 = "";
                                    if(partIdx > 1) {
                                        blockText = String.valueOf( blockText ) + " | ";
                                    }
                                    blockText = String.valueOf( blockText ) + part2;
                                }
                                if(!blockText.equals ("")) {
                                    blockText = String.valueOf( blockText ) + String.valueOf (AppCore.carriageReturn)
                                            + String.valueOf (AppCore.lineFeed);
                                }
                            }
                        }
                    }
                }
                // emptyFlag2 decides whether the title is written under the show flags, and
                // emptyFlag1 under the send flags. A title is written when the section has text or
                // empty sections are allowed, and when it is open or closed titles are allowed.
                boolean emptyFlag2 = (!blockText.equals ("") || showEmptyItems)
                        && (!hiddenFlag || showClosedTitles);
                emptyFlag1 = (!blockText.equals ("") || sendEmptyBlock)
                        && (!hiddenFlag || sendClosedTitle);
                if((!used && emptyFlag2) || (used && emptyFlag1)) {
                    if(!used) {
                        addStyleRange(result.length(), result.length() + titleText.length());
                    }
                    result = String.valueOf( result ) + titleText + String.valueOf (AppCore.carriageReturn)
                            + String.valueOf (AppCore.lineFeed);
                }
                // The rows of a closed section appear only when the matching closed-block flag is
                // set.
                if(!blockText.equals ("") && (!hiddenFlag
                        || (!used && showClosedBlocks) || (used && sendClosedBlock))) {
                    result = String.valueOf( result ) + blockText;
                }
            }
        }
        return result;
    }
    /**
     * Appends to styleRanges; nothing in this class empties that list, so ranges from earlier
     * buildPlainText calls remain in it.
     */
    public void addStyleRange(int start, int end) {

        styleRanges.add (new StyleRange (start, end));
    }
    /**
     * Instance wrapper around getDelimiter; delimiterFor and loadDelimiters both go through it.
     */
    public String resolveDelimiter(String source, int version) {

        return getDelimiter (source, version);
    }
    /**
     * Reassigns the four version-dependent delimiters; delimBlockOpt keeps its value.
     */
    public void loadDelimiters(int version) {

        delimLine = resolveDelimiter ("DelimLine", version);
        delimItem = resolveDelimiter ("DelimItem", version);
        delimSubItem = resolveDelimiter ("DelimSubItem", version);
        delimSubItemField = resolveDelimiter ("DelimSubItemField", version);
        delimSubItemFieldPart = resolveDelimiter ("DelimSubItemFieldPart", version);
    }
    /**
     * Clears attachmentsChanged after the save, so the file cleanup in saveToDatabase runs once
     * per change, and marks the note modified.
     */
    public boolean saveFromActivity(ActivityNote activity) {

        boolean saved = saveToDatabase (activity);
        attachmentsChanged = false;
        modified = true;
        return saved;
    }
    /**
     * Copies the title view and the note table into title and data in the current format:
     * versionTag is forced to 1 and the tagged delimiters are loaded before serializing. The title
     * is stored as its plain text, then the field-part delimiter, then SpanCodec's encoding of its
     * spans. The title view must be a MyEdit in edit mode and a MyText otherwise, or the cast
     * throws.
     */
    public boolean captureNoteState(ActivityNote activity) {

        String value = "";
        versionTag = 1;
        loadDelimiters (1);
        if(editMode) {
            MyEdit editText = (MyEdit) activity.findViewById (R.id.noteNameEdit);
            if(editText != null) {
                String plain = editText.getText().toString();
                String encoded = SpanCodec.encodeSpans (editText.getEditableText());
                value = plain + delimSubItemFieldPart + encoded;
            }
        } else {
            MyText view = (MyText) activity.findViewById (R.id.noteNameEdit);
            if(view != null) {
                String plain = view.getText().toString();
                String encoded = SpanCodec.encodeSpans (new SpannableString (view.getText()));
                value = plain + delimSubItemFieldPart + encoded;
            }
        }
        title = value;
        data = getLayoutText (activity);
        return false;
    }
    /**
     * focusFlag is cleared while the box is styled and set again at the end, the same bracket
     * createCheckBox puts around setChecked. The last two setters leave the box 32dp square.
     */
    public void styleCheckBox(MyCheckBox checkBox) {

        checkBox.focusFlag = false;
        checkBox.getContext();
        checkBox.setBackgroundColor (Color.TRANSPARENT);
        checkBox.setWidth (R.dimen.item_checkbox_zoom);
        checkBox.setHeight (R.dimen.item_checkbox_zoom);
        checkBox.setWidth (AppCore.dpToPxResources (32.0F));
        checkBox.setHeight (AppCore.dpToPxResources (32.0F));
        checkBox.focusFlag = true;
    }
    /**
     * Applies size, colors, background and link handling to an edit field; modified is false while
     * styling and true afterwards. The padding is read before setEditBackground and restored after
     * it, because setting a background drawable can replace a view's padding. Title and
     * section-title fields then get their own size and color on top of the general ones.
     */
    public void styleEdit(MyEdit editText) {

        editText.modified = false;
        Context appearanceContext = editText.getContext();
        if (host != null) {
            editText.setTextSize (0, host.scaledDimension (R.dimen.edit_zoom));
        }
        editText.setTextColor (ThemeManager.resolveAttrData(appearanceContext, R.attr.colorNoteText));
        editText.setHintTextColor (ThemeManager.resolveAttrData(appearanceContext, R.attr.colorHint));
        int left = editText.getPaddingLeft();
        int top = editText.getPaddingTop();
        int right = editText.getPaddingRight();
        int bottom = editText.getPaddingBottom();
        setEditBackground (editText);
        if(editText.dirty) {
            editText.setLinksClickable (false);
            editText.setAutoLinkMask (0);
        }
        editText.setSingleLine (false);
        editText.setPadding (left, top, right, bottom);
        if(editText.getId() == R.id.noteNameEdit) {
            if(host != null) {
                editText.setTextSize (0, host.scaledDimension (R.dimen.base_zoom));
            }
            editText.setTextColor (ThemeManager.resolveAttrData(appearanceContext, R.attr.colorTitleText));
        }
        if(editText.getId() == R.id.titleItem) {
            if(host != null) {
                editText.setTextSize (0, host.scaledDimension (R.dimen.sub_base_zoom));
            }
            editText.setTextColor (ThemeManager.resolveAttrData(appearanceContext, R.attr.colorSectionTitle));
            if(editText.getText().toString().equals ("")) {
                editText.setHint (R.string.hint_group_title);
            } else {
                editText.setHint ("");
            }
        }
        // The bits match Linkify's web, email and phone masks, so with AutoLinkWeb and
        // AutoLinkPhone on, the mask is 0x5. It comes from the global feature flags rather than
        // the note's autoLink fields, and dirty fields get 0.
        int autoLinkMask = 0;
        if(AppCore.featureFlags.getBoolean ("AutoLinkWeb")) autoLinkMask |= 0x1;
        if(AppCore.featureFlags.getBoolean ("AutoLinkEmail")) autoLinkMask |= 0x2;
        if(AppCore.featureFlags.getBoolean ("AutoLinkPhone")) autoLinkMask |= 0x4;
        editText.setAutoLinkMask (editText.dirty ? 0 : autoLinkMask);
        editText.modified = true;
    }
    /**
     * Shows the button, with the item background, only in edit mode; visible chooses between a
     * colorControlNormal tint and no tint. Outside edit mode the button is set to GONE.
     */
    public void styleButton(View button, Boolean visible) {

        if(button != null) {
            if(editMode) {
                button.setVisibility (View.VISIBLE);
                setItemBackground (button);
                if(visible) {
                    button.setBackgroundTintList(
                        ColorStateList.valueOf (
                            ThemeManager.resolveAttrData(button.getContext(), R.attr.colorControlNormal)
                        )
                    );
                } else {
                    button.setBackgroundTintList(null);
                }
            } else {
                button.setVisibility (View.GONE);
            }
        }
    }
    /**
     * Sets the strip's background from the mode; the padding call reapplies the current values
     * unchanged.
     */
    public void styleImageStrip(HorizontalScrollView scrollView) {

        ViewGroup holder;
        Context stripContext = scrollView.getContext();
        scrollView.setPadding (scrollView.getPaddingLeft(), scrollView.getPaddingTop()
                , scrollView.getPaddingRight(), scrollView.getPaddingBottom());
        if(editMode) {
            setEditBackground (scrollView);
        } else {
            setTextBackground (scrollView);
        }
        if(scrollView.getChildCount() > 0) {
            holder = (MyPanel) scrollView.getChildAt (0);
            if(holder != null && holder.getChildCount() > 0) {

                // The holder's last child is left out of the loop, as it is in serializeLayout.
                int index = holder.getChildCount() - 1;
                for(int i = 0;i < index;i++) {
                    ViewGroup bubble = (MyPanel) holder.getChildAt (i);
                    if(bubble != null) {
                        if(bubble.getChildCount() > 1) {
                            TextView label = (TextView) bubble.getChildAt (1);
                            ImageView image = (AppCompatImageView) bubble.getChildAt (0);
                            if(image != null) {
                                if(image.getTag() != null) {
                                    FileStore.ImageTag imageTag = (FileStore.ImageTag) image.getTag();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Styles a display field. The padding is saved around setTextBackground as in styleEdit, then
     * size and color follow the view id. Ordinary item text that is not editable gets
     * item_input_text_shape, which replaces the background set earlier.
     */
    public void styleText(MyText textView) {

        Context styleContext = textView.getContext();
        int left = textView.getPaddingLeft();
        int top = textView.getPaddingTop();
        int right = textView.getPaddingRight();
        int bottom = textView.getPaddingBottom();
        setTextBackground (textView);
        textView.setSingleLine (false);
        textView.setPadding (left, top, right, bottom);
        textView.setHintTextColor (ThemeManager.resolveAttrData(styleContext, R.attr.colorHint));
        if(textView.getId() == R.id.noteNameEdit) {
            if(host != null) {
                textView.setTextSize (0, host.scaledDimension (R.dimen.base_zoom));
            }
            textView.setTextColor (ThemeManager.resolveAttrData(styleContext, R.attr.colorTitleText));
        } else if(textView.getId() == R.id.titleItem) {
            if(host != null) {
                textView.setTextSize (0, host.scaledDimension (R.dimen.sub_base_zoom));
            }
            textView.setTextColor (ThemeManager.resolveAttrData(styleContext, R.attr.colorSectionTitle));
        } else {
            if(host != null) {
                textView.setTextSize (0, host.scaledDimension (R.dimen.edit_zoom));
            }
            textView.setTextColor (ThemeManager.resolveAttrData(styleContext, R.attr.colorNoteText));
            if(!textView.editable) {
                textView.setBackgroundResource (R.drawable.item_input_text_shape);
            }
        }
    }
    /**
     * For each section row, moves the checked rows of its item table to the bottom.
     */
    public void styleAllRows(TableLayout layout) {

        for(int idx = 0;idx < layout.getChildCount();idx++) {
            MyRow row = (MyRow) layout.getChildAt (idx);
            if(row != null) {
                TableLayout layout2 = (TableLayout) row.findViewById (R.id.resultItems);
                moveCheckedToBottom (layout2);
            }
        }
    }
    public void setVisibilityByMode(View target) {
        if(editMode) {
            target.setVisibility (View.VISIBLE);
        } else {
            target.setVisibility (View.GONE);
        }
    }
    /**
     * Writes only DateCreated for this note; the field is updated only when the database opened,
     * and false is returned otherwise.
     */
    public boolean updateDateCreated(long created) {

        SQLiteDatabase db = AppCore.appState.openDatabase();
        if(db != null) {
            ContentValues values = new ContentValues();
            values.put ("DateCreated", created);
            db.update ("MyNotes", values, "_ID=?", new String[] {String.valueOf(noteId)} );
            AppCore.appState.releaseDatabase (db);
            dateCreated = created;
            return true;
        }
        return false;
    }
    /**
     * The modified date is updated even when the icon write could not open the database.
     */
    public boolean updateIcon() {

        boolean updated = false;
        SQLiteDatabase db = AppCore.appState.openDatabase();
        if(db != null) {
            ContentValues values = new ContentValues();
            values.put ( "id_icon", iconId );
            db.update ("MyNotes", values, "_ID=?", new String[] {String.valueOf(noteId)} );
            AppCore.appState.releaseDatabase ( db );
            updated = true;
        }
        updateDateModified();
        return updated;
    }
    /**
     * Writes the whole labels string; as in updateIcon, updateDateModified runs either way.
     */
    public boolean updateLabels() {

        boolean updated = false;
        SQLiteDatabase db = AppCore.appState.openDatabase();
        if(db != null) {
            ContentValues values = new ContentValues();
            values.put ("Labels", labels);
            db.update ("MyNotes", values, "_ID=?", new String[] {String.valueOf(noteId)} );
            AppCore.appState.releaseDatabase (db);
            updated = true;
        }
        updateDateModified();
        return updated;
    }
    /**
     * The in-memory date and the modified flag change even when no database is available.
     */
    public void updateDateModified() {

        dateModified = new Date().getTime();
        modified = true;
        SQLiteDatabase db = AppCore.appState.openDatabase();
        if(db != null) {
            ContentValues values = new ContentValues();
            values.put ("DateModified", dateModified);
            db.update ("MyNotes", values, "_ID=?", new String[] {String.valueOf(noteId)} );
            AppCore.appState.releaseDatabase (db);
        }
    }
    /**
     * Writes the display and send settings as "true" or "false" text, the form loadNote parses,
     * plus the theme id as text. Sort type and direction are not included here; saveSortSettings
     * writes those.
     */
    public boolean updateFlags() {

        boolean updated = false;
        SQLiteDatabase db = AppCore.appState.openDatabase();
        if(db != null) {
            ContentValues values = new ContentValues();
            values.put ("FullIcon", Boolean.toString (fullIcon));
            values.put ("id_theme", Integer.toString (themeId));
            values.put ("SendChecked", Boolean.toString (sendChecked));
            values.put ("SendUnchecked", Boolean.toString (sendUnchecked));
            values.put ("SendEmptyBlock", Boolean.toString (sendEmptyBlock));
            values.put ("SendClosedBlock", Boolean.toString (sendClosedBlock));
            values.put ("SendClosedTitle", Boolean.toString (sendClosedTitle));
            values.put ("AddToTop", Boolean.toString (addToTop));
            values.put ("MoveCheckedToBottom", Boolean.toString (moveCheckedToBottom));
            values.put ("AutoLinkWeb", Boolean.toString (autoLinkWeb));
            values.put ("AutoLinkEmail", Boolean.toString (autoLinkEmail));
            values.put ("AutoLinkPhone", Boolean.toString (autoLinkPhone));
            values.put ("SortByTitle", Boolean.toString (sortByTitle));
            values.put ("SortFolderFirst", Boolean.toString (sortFolderFirst));
            values.put ("HideSections", Boolean.toString (hideSections));
            db.update ("MyNotes", values, "_ID=?", new String[] {String.valueOf(noteId)} );
            AppCore.appState.releaseDatabase (db);
            updated = true;
        }
        updateDateModified();
        return updated;
    }
    /**
     * For a saved note, the sort settings go to its MyNotes row. With noteId 0 or less, they go to
     * row 1 of MySettings and to the matching feature flags, which initState reads as defaults for
     * new notes.
     */
    public boolean saveSortSettings() {

        SQLiteDatabase db = AppCore.appState.openDatabase();
        if(db != null) {
            ContentValues values = new ContentValues();
            values.put ("SortType", Integer.toString (sortType));
            values.put ("SortDesc", Boolean.toString (sortDesc));
            values.put ("SortFolderFirst", Boolean.toString (sortFolderFirst));
            values.put ("AddToTop", Boolean.toString (addToTop));
            values.put ("SortByTitle", Boolean.toString (sortByTitle));
            String[] args = new String[1];
            if(noteId > 0) {
                args[0] = String.valueOf (noteId);
                db.update ("MyNotes", values, "_ID=?", args);
            } else {
                // without a note the sort settings are the global defaults
                args[0] = String.valueOf (1);
                db.update ("MySettings", values, "_ID=?", args);
                AppCore.featureFlags.setInt ("SortType", sortType);
                AppCore.featureFlags.setBoolean ("SortDesc", sortDesc);
                AppCore.featureFlags.setBoolean ("AddToTop", addToTop);
                AppCore.featureFlags.setBoolean ("SortByTitle", sortByTitle);
                AppCore.featureFlags.setBoolean ("SortFolderFirst", sortFolderFirst);
            }
            AppCore.appState.releaseDatabase (db);
        }
        return false;
    }
    /**
     * Object.clone copies fields shallowly, so the copy shares fileList, styleRanges and the
     * cached views. The listener fields still hold objects bound to the original, so rows built by
     * the copy call back into the original instance.
     */
    @Override
    public NoteData clone() throws CloneNotSupportedException {
        NoteData clonedObj = (NoteData) super.clone();
        return clonedObj;
    }
    /**
     * Writes the note to MyNotes, inserting when noteId is 0 and updating otherwise, then tidies
     * its attachments. When zoomLevel is 1, data is first encrypted with the current mode and
     * stays encrypted in the field. An empty password cache is logged and reported but does not
     * stop the save. A new note takes its parent's highest sort order plus 1.
     */
    public boolean saveToDatabase(Context context) {

        ContentValues values = new ContentValues();
        dateModified = new Date().getTime();
        SQLiteDatabase db = null;
        boolean failed = false;
        if(zoomLevel == 1) {
            encVersion = AppCore.appState.encryptionMode;
            String encrypted = AppCore.appState.encryptStringWithSession (data, encVersion);
            if("".equals ( AppCore.appState.passwordCache )) {
                AppCore.appState.logError ( "error" + ": " + "2131886812" + AppCore.lineBreak + "Name: " + title);
                AppCore.showResourceMessage (context, R.string.error_no_password);
            }
            // If the encrypted output equals the input, encryption did not change the text;
            // nothing is written and data keeps its old value.
            if(data.equals (encrypted)) {
                AppCore.appState.showMessage (AppCore.appState.getString (R.string.error_save_note));
                return false;
            }
            data = encrypted;
        }
        if(noteId == 0) {
            sortOrder = (int) AppCore.appState.getMaxSortOrder (parentId) + 1;
        }
        values.put ("ver_tag", Integer.toString (versionTag));
        values.put ("ver_enc", Integer.toString (encVersion));
        values.put ("id_icon", Integer.toString (iconId));
        values.put ("FullIcon", Boolean.toString (fullIcon));
        values.put ("id_parent", Integer.toString (parentId));
        // The title is encrypted only when the note is encrypted and the TitleEnc flag is on;
        // titleEnc records the choice so loadNote can reverse it.
        if(zoomLevel == 1 && AppCore.featureFlags.getBoolean ("TitleEnc")) {
            values.put ("NoteName", AppCore.appState.encryptStringWithSession (title, encVersion));
            titleEnc = true;
        } else {
            values.put ("NoteName", title);
            titleEnc = false;
        }
        values.put ("NoteData", data);
        values.put ("NoteType", Integer.toString (noteType));
        values.put ("NoteEnc", Integer.toString (zoomLevel));
        values.put ("TitleEnc", Boolean.toString (titleEnc));
        values.put ("id_theme", Integer.toString (themeId));
        values.put ("AddToTop", Boolean.toString (addToTop));
        values.put ("MoveCheckedToBottom", Boolean.toString (moveCheckedToBottom));
        values.put ("AutoLinkWeb", Boolean.toString (autoLinkWeb));
        values.put ("AutoLinkEmail", Boolean.toString (autoLinkEmail));
        values.put ("AutoLinkPhone", Boolean.toString (autoLinkPhone));
        values.put ("SendChecked", Boolean.toString (sendChecked));
        values.put ("SendUnchecked", Boolean.toString (sendUnchecked));
        values.put ("SendEmptyBlock", Boolean.toString (sendEmptyBlock));
        values.put ("SendClosedBlock", Boolean.toString (sendClosedBlock));
        values.put ("SendClosedTitle", Boolean.toString (sendClosedTitle));
        values.put ("SortByTitle", Boolean.toString (sortByTitle));
        values.put ("SortFolderFirst", Boolean.toString (sortFolderFirst));
        values.put ("HideSections", Boolean.toString (hideSections));
        values.put ("DateCreated", dateCreated);
        values.put ("DateModified", dateModified);
        // TimeChange gets the same millisecond value as DateModified.
        values.put ("TimeChange", dateModified);
        values.put ("Labels", labels);
        values.put ("cursorNumEdit", cursorEditIndex);
        values.put ("cursorNumPos", cursorPosition);
        db = AppCore.appState.openDatabase();
        if(db != null) {
            if(noteId == 0) {
                // SQLiteDatabase.insert returns -1 on failure; noteId goes back to 0, so a later
                // save attempts an insert again.
                noteId = (int) db.insert ("MyNotes", null, values);
                if(noteId == -1) {
                    AppCore.showToast (context, "Error inserting new record!");
                    noteId = 0;
                    failed = true;
                }
            } else {
                db.update ("MyNotes", values, "_ID=?", new String[] {String.valueOf(noteId)} );
            }
            AppCore.appState.releaseDatabase (db);
        }
        if(failed) {
            return false;
        }
        // Attachments missing from fileIds are cleaned up only after a change flagged through
        // markModified; reencryptNoteFiles runs on every save of a note that has an id.
        if(noteId > 0) {
            if(attachmentsChanged) {
                FileStore.cleanupNoteFiles (String.valueOf( noteId ), fileIds);
            }
            FileStore.reencryptNoteFiles (noteId, zoomLevel);
        }
        return false;
    }
    public void onToolbarClick(View view) {

        AppCore.showRowMenu (view.getContext(), view);
    }
    /**
     * Clears the focused view, then toggles the tdGroup panel of the enclosing row through
     * AppCore.rowController. A context that is not a BaseActivity only skips the focus step.
     */
    public void onRowClick(View view) {
        Context context = view.getContext();
        try {
            View focusedView = ((BaseActivity) context).getCurrentFocus();
            if(focusedView != null) {
                focusedView.clearFocus();
            }
        } catch(Exception ex) {
        }
        MyRow row = AppCore.findRow (view);
        if(row != null) {
            MyPanel panel = (MyPanel) row.findViewById (R.id.tdGroup);
            if (panel != null) {
                AppCore.rowController.togglePanel (panel);
            }
        }
    }
    /**
     * Copies the view's text to the clipboard; the view must be a MyEdit in edit mode and a MyText
     * otherwise. Any exception, including a failed cast, is swallowed, and nothing is copied.
     */
    public void onRowLongClick(View view) {
        Context context = view.getContext();
        try {
            String bodyText = editMode ? String.valueOf (((MyEdit) view).getText().toString()) :
                    String.valueOf (((MyText) view).getText().toString());
            AppCore.copyToClipboard (context, bodyText);
            AppCore.appState.showErrorToast (AppCore.appState.getString (R.string.toast_text_copied));
        } catch(Exception e) {
        }
    }
    /**
     * The view's context must be a BaseActivity.
     */
    public void onClickButtonMore(View view) {

        AppCore.showCellMenu ((BaseActivity) view.getContext(), view, 1);
    }
    /**
     * True only for a checkbox row whose box is checked. A tag of 0 is read as item_input, and a
     * non-Integer tag, such as a section row's String, throws.
     */
    boolean isCheckedRow(MyRow row) {

        MyPanel outerPanel = (MyPanel) row.getChildAt (0);
        if(outerPanel != null) {
            MyPanel panel = (MyPanel) outerPanel.getChildAt (0);
            if(panel != null) {
                int tagId = (Integer) row.getTag();
                if(tagId == 0) tagId = R.layout.item_input;
                if(tagId == R.layout.item_input_checkbox) {
                    MyCheckBox checkBox = (MyCheckBox) panel.getChildAt (0);
                    if (checkBox != null) {
                        return checkBox.isChecked();
                    }
                }
            }
        }
        return false;
    }
    /**
     * Returns the index of the first checkbox row whose state equals checked, or -1;
     * findLastCheckedIndex does the same search from the end.
     */
    int findCheckedIndex(TableLayout layout, boolean checked) {

        if(layout != null) {
            for(int idx = 0;idx < layout.getChildCount();idx++) {
                MyRow row = (MyRow) layout.getChildAt (idx);
                int tagId = (Integer) row.getTag();
                if(tagId == 0) tagId = R.layout.item_input;
                if(tagId == R.layout.item_input_checkbox && isCheckedRow (row) == checked) {
                    return idx;
                }
            }
        }
        return -1;
    }
    int findLastCheckedIndex(TableLayout layout, boolean checked) {

        if(layout != null) {
            for(int idx = layout.getChildCount() - 1; idx >= 0; idx--) {
                MyRow row = (MyRow) layout.getChildAt (idx);
                int tagId = (Integer) row.getTag();
                if (tagId == 0) tagId = R.layout.item_input;
                if (tagId == R.layout.item_input_checkbox && isCheckedRow (row) == checked) {
                    return idx;
                }
            }
        }
        return -1;
    }
    /**
     * Acts only when some unchecked checkbox row lies below the first checked one: checked then
     * unchecked qualifies, while unchecked then checked is already in order. The scan runs from
     * the end and appends each checked row, so a moved row lands past the current index and is not
     * visited again.
     */
    void moveCheckedToBottom(TableLayout layout) {

        if(layout != null) {
            int checkedIndex = findCheckedIndex (layout, true);
            int uncheckedIndex = findLastCheckedIndex (layout, false);
            if (uncheckedIndex > checkedIndex && checkedIndex >= 0 && uncheckedIndex >= 0) {
                for (int idx = layout.getChildCount() - 1;idx >= 0; --idx) {
                    MyRow row = (MyRow) layout.getChildAt (idx);
                    int tagId = (Integer) row.getTag();
                    if(tagId == 0) tagId = R.layout.item_input;
                    if(tagId == R.layout.item_input_checkbox
                            && isCheckedRow (row)) {
                        layout.removeView (row);
                        layout.addView (row);
                    }
                }
            }
        }
    }
    /**
     * Moves a just-toggled row within its table: a checked row goes to the end, and an unchecked
     * one goes before the first checked row found, or to the end if there is none. The row is
     * taken as the third parent of the box, which assumes the box sits two panels deep inside the
     * row.
     */
    void moveCheckedRow(CompoundButton checkBox) {
        MyRow row = (MyRow) checkBox.getParent().getParent().getParent();
        if(row != null) {
            TableLayout table = (TableLayout) row.getParent();
            if(table != null) {
                if(checkBox.isChecked()) {
                    table.removeView (row);
                    table.addView (row);
                } else {
                    table.removeView (row);
                    boolean checkedFlag = false;
                    // put the unchecked row before the first checked one
                    for(int idx=0; idx < table.getChildCount(); idx++) {
                        MyRow otherRow = (MyRow) table.getChildAt (idx);
                        int tagId = (Integer) row.getTag();
                        if(tagId == 0) tagId = R.layout.item_input;
                        if(tagId == R.layout.item_input_checkbox && isCheckedRow (otherRow)) {
                            checkedFlag = true;
                            table.addView (row, idx);
                            break;
                        }
                    }
                    if(!checkedFlag) {
                        table.addView (row);
                    }
                }
            }
        }
    }
    /**
     * Inflates a section view from one section string and adds it to layout. The delimItem fields
     * are: 0 options, 1 title, 2 the item rows, 3 the expanded flag. hideSections hides the
     * header, removes the padding and skips the expanded state. Only type-8 notes get their header
     * and items set up, and a section with no item field and addToList false gets starter content
     * chosen by layoutType. The section goes to the top only when both addToTop and addToList are
     * set.
     */
    public MyRow addRow(Context context, TableLayout layout, int resourceId, String rowData, Boolean addToList) {

        String[] fields = rowData.split (delimItem);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (
                Context.LAYOUT_INFLATER_SERVICE);
        MyRow rowGroup = (MyRow) inflater.inflate (resourceId, null);
        // Section rows are tagged with a String, unlike item rows, whose tags are Integers, so the
        // item-row helpers must not be given section rows.
        rowGroup.setTag ( "trMain" );
        MyPanel table = (MyPanel) rowGroup.getChildAt (0);
        setRowBackground (table);
        boolean hiddenFlag = hideSections;
        if (noteType == 8) {
            // The header panel holds the toggle button, the title view and the toolbar button as
            // children 0, 1 and 2.
            MyPanel panel = (MyPanel) table.getChildAt (0);
            if(hiddenFlag) {
                table.setPadding (0, 0, 0, 0);
            }
            if(fields.length > 3) {
                if(!hiddenFlag) {
                    setPanelExpanded (table, Boolean.valueOf (fields[3]));
                }
            }
            if(panel != null) {
                if(hiddenFlag) {
                    panel.setVisibility (View.GONE);
                }
                panel.setOnClickListener (AppCore.rowController.rowClickListener);
                View button = (ImageView) panel.getChildAt (0);
                if(button != null) {
                    button.setOnClickListener (rowClickListener);
                }
                if(fields.length > 0) {
                    String options = fields[0];
                    String[] parts2 = options.split (delimBlockOpt);
                    if(parts2.length > 0) {
                        try {
                            Integer.valueOf (parts2[0]).getClass();
                        } catch (Exception ex) {
                        }
                    }
                }
                String titleText = "";
                if(fields.length > 1) {
                    titleText = fields[1];
                }
                View titleView = panel.getChildAt (1);
                // switchToEditor replaces the title view, so child 1 is fetched again.
                if(editMode && titleView.getClass() == MyText.class) {
                    ((MyText) titleView).switchToEditor();
                    titleView = panel.getChildAt (1);
                }
                if(addToList && titleView.getClass() == MyText.class) {
                    ((MyText) titleView).switchToEditor();
                }
                if(titleView.getClass() == MyEdit.class) {
                    MyEdit editText2 = (MyEdit) panel.getChildAt (1);
                    editText2.modified = false;
                    editText2.setRichText (titleText);
                    styleEdit (editText2);
                    // Layout types 201 to 204 show a section-title hint in the editor.
                    if(layoutType == 201 || layoutType == 202
                            || layoutType == 203 || layoutType == 204) {
                        editText2.setHint (R.string.hint_group_title);
                    }
                    editText2.modified = true;
                } else {
                    MyText textView2 = (MyText) panel.getChildAt (1);
                    textView2.setNoteText (titleText);
                    styleText (textView2);
                    textView2.setOnClickListener (rowClickListener);
                    if(AppCore.featureFlags.getBoolean ("LongClickCopyText")) {
                        textView2.setOnLongClickListener (rowLongClickListener);
                    }
                }
                View button2 = panel.getChildAt (2);
                if(button2 != null) {
                    styleButton (button2, false);
                    button2.setOnClickListener (toolbarClickListener);
                    if(dragController != null) {
                        button2.setOnLongClickListener (dragController.longClickListener);
                    }
                }
            }
            TableLayout layout2 = (TableLayout) table.findViewById (R.id.resultItems);
            if(layout2 != null) {
                // The item table stretches and shrinks its columns to fit the width and draws
                // item_input_shape between rows.
                layout2.setStretchAllColumns (true);
                layout2.setShrinkAllColumns (true);
                layout2.setColumnStretchable (0, true);
                layout2.setShowDividers (TableLayout.SHOW_DIVIDER_MIDDLE);
                layout2.setDividerDrawable (context.getDrawable (R.drawable.item_input_shape));
                setTableBackground (layout2);
            }
            if(fields.length > 2) {
                String [] groups = fields[2].split (delimSubItem);
                for(int idx2 = 0;idx2 < groups.length;++idx2) {
                    if(layout2 != null) {
                        // Empty groups, such as the one after a trailing delimiter, produce no
                        // row; finalRow marks the last group.
                        if(!groups[idx2].equals ("")) {
                            boolean finalRow = idx2 == groups.length - 1;
                            layout2.addView (parseRow (context, groups[idx2], addToList, finalRow));
                        }
                    }
                }
                // In a hidden-sections note, a section that has no rows gets one empty text row.
                if(hiddenFlag && layout2 != null) {
                    if(layout2.getChildCount() == 0) {
                        layout2.addView (
                                createItemRow (context, 1, null, true, true));
                    }
                }
            } else if(!addToList) {
                // Type 201 adds an empty text row with the new-section hint and 202 an empty
                // checkbox row. Types 203 and 204 clear FileStore's current row, button and image,
                // then start a picture capture or an audio recording into this section. Each case
                // switches editMode on.
                if(layoutType == 201) {
                    editMode = true;
                    MyRow newRow = createItemRow (context, 1, null, true, true);
                    if(newRow != null) {
                        MyPanel editPanel =
                                (MyPanel) newRow.findViewById (R.id.tdEdits);
                        TextView editText2 = (MyEdit) editPanel.getChildAt (0);
                        if(editText2 != null) {
                            AppCore.dpToPxResources (1.0F);
                            editText2.setHint (R.string.hint_new_section);
                            editText2.setHintTextColor (ThemeManager.resolveAttrData(context, R.attr.colorHint));
                        }
                        layout2.addView (newRow);
                        if(addToList) {
                            newRow.requestFocus();
                        }
                    }
                } else if(layoutType == 202) {
                    editMode = true;
                    MyRow newRow = (MyRow) createItemRow (context, 11, null, true, true);
                    layout2.addView (newRow);
                    View editText2 = (MyEdit) newRow.findViewById (R.id.fieldItem);
                    if(editText2 != null && addToList) {
                        editText2.requestFocus();
                    }
                } else if(layoutType == 203) {
                    editMode = true;
                    FileStore.mainRow = rowGroup;
                    FileStore.currentRow = null;
                    FileStore.imageButton = null;
                    FileStore.currentImage = null;
                    FileStore.capturePicture();
                } else if(layoutType == 204) {
                    editMode = true;
                    FileStore.mainRow = rowGroup;
                    FileStore.currentRow = null;
                    FileStore.imageButton = null;
                    FileStore.currentImage = null;
                    FileStore.recordAudio();
                }
            }
        }
        if(AppCore.rowController.addToTop && addToList) {
            layout.addView (rowGroup, 0);
        } else {
            layout.addView (rowGroup);
        }
        return rowGroup;
    }
    /**
     * Creates the field and adds it to the row's tdEdits panel when both exist; focus is passed on
     * as createEditField's copied flag.
     */
    public MyEdit addEditField(Context context, String text, MyRow row, boolean focus,
            int layoutId) {

        ViewGroup panel = null;
        MyEdit newEdit = createEditField (context, text, focus, layoutId);
        if(row != null) {
            panel = (MyPanel) row.findViewById (R.id.tdEdits);
        }
        if(newEdit != null && panel != null) {
            panel.addView (newEdit);
        }
        return newEdit;
    }
    /**
     * Inflates an edit field. copied false marks it dirty and loads the text as plain data; copied
     * true loads it as rich text, leaving empty text unset. The field's helper is disabled while
     * the text is set and enabled again afterwards. modified ends up true only in edit mode.
     */
    public MyEdit createEditField(Context context, String text, boolean copied, int layoutResId) {
        Context context2 = context;

        LayoutInflater inflater = (LayoutInflater) context2.getSystemService (
                Context.LAYOUT_INFLATER_SERVICE);
        MyEdit newEdit = (MyEdit) inflater.inflate (layoutResId, null, false);
        if(newEdit != null) {
            newEdit.modified = false;
            newEdit.dirty = !copied;
            AppCore.dpToPxResources (1.0F);
            LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams (
                    LinearLayoutCompat.LayoutParams.MATCH_PARENT
                    , LinearLayoutCompat.LayoutParams.WRAP_CONTENT, 1.0F);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            layoutParams.setMargins (-1, 0, 0, 0);
            newEdit.setLayoutParams (layoutParams);
            // Both forms of the empty-field marker, with or without the field-part delimiter,
            // become empty text.
            if(text.equals ("◙") || text.equals ("◙" + delimSubItemFieldPart)) {
                text = "";
            }
            if(newEdit.helper != null) newEdit.helper.enabled = false;
            if(newEdit.dirty) {
                newEdit.setDataPlain (text);
            } else {
                if(!"".equals (text)) {
                    newEdit.setRichText (text);
                }
            }
            if(newEdit.helper != null) newEdit.helper.enabled = true;
            if(editMode) {
                newEdit.modified = true;
            }
        }
        return newEdit;
    }
    /**
     * Uses the current versionTag, so results change after loadNote or captureNoteState reassigns
     * it.
     */
    public String delimiterFor(String type) {

        return resolveDelimiter (type, versionTag);
    }
    /**
     * Adds the lengths of the stored body and title to the summed file and preview sizes in
     * MyFiles for the note, counting missing sizes as 0. A SQL error leaves the size at 0.
     */
    public long getNoteSize(int id) {

        long size = 0;
        SQLiteDatabase db = AppCore.appState.openDatabase();
        String sql = " SELECT  length(N.NoteData)+length(N.NoteName)+"
                    + "IFNULL((select sum(IFNULL(filesize,0)+IFNULL(preview_size,0)) "
                            + "from MyFiles where id_note=N._ID),0) as notesize "
                + "    FROM MyNotes as N "
                + "    LEFT JOIN (select id_note, sum(IFNULL(filesize,0)+IFNULL(preview_size,0)) "
                    + "as SizeAllFiles from MyFiles group by id_note) as SZ on SZ.id_note=N._ID "
                + "   WHERE N._ID=" + String.valueOf ( id );
        try {
            Cursor cursor = db.rawQuery ( sql, null );
            if(cursor.moveToNext()) {
                size = (long) cursor.getLong ( cursor.getColumnIndexOrThrow ( "notesize" ));
            }
            cursor.close();
        } catch(SQLiteException ex) {}
        AppCore.appState.releaseDatabase ( db );
        return size;
    }
    /**
     * Formats the result of getNoteSize with AppCore.formatFileSize.
     */
    public String getNoteSizeText(int id) {

        long size = getNoteSize (id);
        String sizeText = AppCore.formatFileSize (size);
        return sizeText;
    }
    /**
     * Here and in the similar background helpers below, the roundrect feature flag chooses a
     * rounded or a flat drawable; setEditBackground has no such choice and no null check.
     */
    public void setRowBackground(View view) {

        if(view != null) {
            if(AppCore.featureFlags.getBoolean ("roundrect")) {
                view.setBackgroundResource (R.drawable.row_shape);
            } else {
                view.setBackgroundResource (R.drawable.row_flat_shape);
            }
        }
    }
    public void setBackgroundAlt(View view) {

        if(view != null) {
            if(AppCore.featureFlags.getBoolean ("roundrect")) {
                view.setBackgroundResource (R.drawable.item_shape_alt);
            } else {
                view.setBackgroundResource (R.drawable.item_flat_shape_alt);
            }
        }
    }
    public void setItemBackground(View view) {

        if(view != null) {
            if(AppCore.featureFlags.getBoolean ("roundrect")) {
                view.setBackgroundResource (R.drawable.item_shape);
            } else {
                view.setBackgroundResource (R.drawable.item_flat_shape);
            }
        }
    }
    public void setEditBackground(View view) {

        view.setBackgroundResource (R.drawable.edit_shape);
    }
    public void setTableBackground(View view) {

        if(view != null) {
            if(AppCore.featureFlags.getBoolean ("roundrect")) {
                view.setBackgroundResource (R.drawable.table_shape);
            } else {
                view.setBackgroundResource (R.drawable.table_flat_shape);
            }
        }
    }
    public void setTextBackground(View view) {

        if(view != null) {
            if(AppCore.featureFlags.getBoolean ("roundrect")) {
                view.setBackgroundResource (R.drawable.item_input_text_edit_shape);
            } else {
                view.setBackgroundResource (R.drawable.item_input_text_edit_flat_shape);
            }
        }
    }
    /**
     * Rewrites a legacy note body into one expanded type-8 section with an empty title, using the
     * currently loaded delimiters. Type 0: the second item becomes one text row; with no second
     * item, the backup string, built by a fixed replacement of "<vn.itm>", is returned. Type 1:
     * each line of exactly three items becomes a checkbox row, with item 2 as the state and item 1
     * as the text. Type 2: each line of exactly four items adds that checkbox row plus a text row
     * from item 3. Lines with other item counts are dropped, and other types return the input
     * unchanged.
     */
    public String convertLegacyFormat(String legacyData, int legacyType, String title) {

        if(legacyData == null) {
            legacyData = "";
        }
        String out = legacyData;
        String backup = legacyData;
        if(legacyType == 0) {
            backup = legacyData.replace ("<vn.itm>", "<vn.itm>###<vn.itm>1<vn.fld>")
                    + "<vn.fld><vn.sub><vn.itm>true<vn.itm>";
            String[] items1 = legacyData.split (delimItem);
            if(items1.length > 1) {
                out = "0" + delimItem
                    + delimItem
                    + resourceToType (R.layout.item_input)
                    + delimSubItemField
                    + items1[1]
                    + delimSubItem
                    + delimItem + "true" + delimItem;
                } else {
                    out = backup;
                }
        } else if(legacyType == 1) {
            String[] items1 = legacyData.split (delimLine);
            out = "0" + delimItem
                + delimItem;
            // With the version-0 delimiters, the line "0:::Milk:::true" becomes
            // "11```true```Milk~~~".
            for(int idx1 = 0;idx1 < items1.length;++idx1) {
                String[] items2 = items1[idx1].split ( delimItem );
                if(items2.length == 3) {
                    out += resourceToType(R.layout.item_input_checkbox)
                        + delimSubItemField
                        + items2[2]
                        + delimSubItemField
                        + items2[1]
                        + delimSubItem;
                }
            }
            out += delimItem + "true" + delimItem;
        } else if(legacyType == 2) {
            String[] items1 = legacyData.split (delimLine);
            out = "0" + delimItem + delimItem;
            for(int idx1 = 0;idx1 < items1.length;idx1++) {
                String[] items2 = items1[idx1].split (delimItem);
                if(items2.length == 4) {
                    out += resourceToType (R.layout.item_input_checkbox)
                        + delimSubItemField + items2[2]
                        + delimSubItemField + items2[1]
                        + delimSubItem;
                    out += resourceToType (R.layout.item_input)
                            + delimSubItemField
                            + items2[3]
                            + delimSubItem;
                }
            }
            out += delimItem + "true" + delimItem;
        }
        String out2 = out;
        return out2;
    }
    /**
     * Reads a note table back into the body string, the inverse of addRow, parseRow and
     * createItemRow. Delimiters are reloaded from versionTag, and fileIds is rebuilt from the
     * picture rows. Each section is written as options "0", the title's plain text, the field-part
     * delimiter and the span encoding, then the item rows, then whether its item table is visible.
     * Control characters are removed from the item list but not from the title.
     */
    public String serializeLayout(TableLayout layout) {

        loadDelimiters (versionTag);
        fileIds = "";
        int layoutCount = layout.getChildCount();
        String body = "";
        boolean visible = true;
        for(int layoutIdx = 0;layoutIdx < layoutCount;layoutIdx++) {
            ViewGroup groupPanel = (MyPanel) ((MyRow) layout.getChildAt (layoutIdx)).getChildAt (0);
            if(!body.equals ("")) {
                body += delimLine;
            }
            body += "0" + delimItem;
            // For types other than 8, body is replaced, not appended to, by the text of the
            // section's first child with control characters removed.
            if(AppCore.rowController.noteType != 8) {
                if (editMode) {
                    MyEdit editText = (MyEdit) groupPanel.getChildAt (0);
                    // clearComposingText removes the input method's composing spans before the
                    // text is read.
                    editText.clearComposingText();
                    body = AppCore.removeControlChars (editText.getText().toString());
                } else {
                    MyText textView = (MyText) groupPanel.getChildAt (0);
                    if(textView != null) {
                        body = AppCore.removeControlChars (textView.getText().toString());
                    }
                }
            } else {
                ViewGroup outerPanel = (MyPanel) groupPanel.getChildAt (0);
                String encoded;
                String plain;
                if(outerPanel != null) {
                    if(editMode && outerPanel.getChildAt (1).getClass().getSimpleName()
                            .equals ("MyEdit")) {
                        MyEdit editText = (MyEdit) outerPanel.getChildAt (1);
                        editText.clearComposingText();
                        plain = editText.getText().toString();
                        encoded = SpanCodec.encodeSpans ( editText.getText() );
                    } else {
                        MyText textView = (MyText) outerPanel.getChildAt (1);
                        plain = textView.getText().toString();
                        encoded = SpanCodec.encodeSpans (new SpannableString (textView.getText()));
                    }
                    body += plain + delimSubItemFieldPart + encoded + delimItem;
                    visible = groupPanel.getChildAt (1).getVisibility() == View.VISIBLE;
                } else {
                    encoded = "";
                    plain = "";
                }
                ViewGroup mainTable = (TableLayout) groupPanel.getChildAt (1);
                String itemList;
                if(mainTable != null) {
                    int mainCount = mainTable.getChildCount();
                    itemList = "";
                    for(int mainIdx = 0;mainIdx < mainCount;mainIdx++) {
                        View mainRow = (MyRow) mainTable.getChildAt (mainIdx);
                        if(mainRow != null) {
                            int tagId = (Integer) mainRow.getTag();
                            // A tag of 0 becomes 1, which resourceToType maps to type 1.
                            if(tagId == 0) tagId = 1;
                            itemList += resourceToType (tagId) + delimSubItemField;
                            ViewGroup panel2 = (MyPanel) mainRow.findViewById (R.id.tdEdits);
                            if(panel2 != null) {
                                if(tagId == R.layout.item_input_picture) {
                                    if(panel2.getChildCount() > 0) {
                                        ViewGroup holder = (MyPanel) ((HorizontalScrollView) panel2.getChildAt (0))
                                                .getChildAt (0);
                                        // the last child of the strip is the add button
                                        int holderCount = holder.getChildCount() - 1;
                                        for(int imageIdx = 0;imageIdx < holderCount;imageIdx++) {
                                            View imageView = (ImageView) ((MyPanel) holder.getChildAt (imageIdx))
                                                    .getChildAt (0);
                                            if(imageView != null) {
                                                // Each image is written as its file id and the fixed
                                                // name pic.jpg; ids that print as "null" are written
                                                // but kept out of fileIds.
                                                String fileId = String.valueOf (
                                                        ((FileStore.ImageTag) imageView.getTag()).fileId);
                                                itemList += fileId + delimSubItemField;
                                                itemList += "pic.jpg" + delimSubItemField;
                                                if(!fileId.equals ("null")) {
                                                    fileIds += (fileIds.equals ("")
                                                            ? "" : ",") + fileId;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    for(int panelIdx = 0;panelIdx < panel2.getChildCount();++panelIdx) {
                                        String viewClass =
                                                panel2.getChildAt( panelIdx ).getClass().getSimpleName();
                                        if (!viewClass.equals ("MyEdit") && !viewClass.equals ("MyText")) {
                                            // A checkbox writes its state as "true" or "false"
                                            // ahead of the text fields, the order in which
                                            // createItemRow reads them.
                                            if(viewClass.equals ("MyCheckBox")) {
                                                CompoundButton checkBox = (MyCheckBox) panel2.getChildAt (panelIdx);
                                                if(checkBox != null) {
                                                    plain = String.valueOf( checkBox.isChecked() );
                                                }
                                                itemList += plain + delimSubItemField;
                                            }
                                        } else {
                                            if(editMode) {
                                                MyEdit subEdit =
                                                        (MyEdit) panel2.getChildAt (panelIdx);
                                                if(subEdit != null) {
                                                    subEdit.clearComposingText();
                                                    plain = subEdit.getText().toString();
                                                    encoded = SpanCodec.encodeSpans (
                                                            subEdit.getText());
                                                }
                                            } else {
                                                MyText subText =
                                                        (MyText) panel2.getChildAt (panelIdx);
                                                if(subText != null) {
                                                    plain = subText.getText().toString();
                                                    encoded = SpanCodec.encodeSpans (
                                                            new SpannableString (subText.getText()));
                                                }
                                            }
                                            // An empty field is written as '◙', which
                                            // createTextField and createEditField turn back into
                                            // empty text. The non-empty token keeps String.split
                                            // from dropping trailing empty fields when the row is
                                            // parsed again.
                                            if(plain.equals ("")) {
                                                plain = "◙";
                                            }
                                            itemList += plain + delimSubItemFieldPart + encoded
                                                    + delimSubItemField;
                                        }
                                    }
                                }
                                itemList += delimSubItem;
                            }
                        }
                    }
                } else {
                    itemList = "";
                }
                // The item list and then the visibility flag, each followed by delimItem, close
                // the section; addRow reads that flag as field 3.
                body += AppCore.removeControlChars (itemList) + delimItem;
                body += Boolean.toString (visible) + delimItem;
            }
        }
        return body;
    }
    /**
     * Only the plain part before the field-part delimiter is used, and Boolean.valueOf treats
     * anything other than "true" in any case as unchecked. focusFlag is cleared around setChecked.
     */
    public MyCheckBox createCheckBox(Context context, MyRow row, String text) {

        String plainText = text;
        if (!delimSubItemFieldPart.equals ("")) {
            String[] parts = text.split (delimSubItemFieldPart);
            if (parts.length > 0) {
                plainText = parts[0];
            } else {
                plainText = "";
            }
        }
        MyCheckBox currentCheckBox = addCheckBox (context, row);
        if(currentCheckBox != null) {
            currentCheckBox.focusFlag = false;
            currentCheckBox.setChecked (Boolean.valueOf (plainText));
            currentCheckBox.focusFlag = true;
        }
        return currentCheckBox;
    }

}
