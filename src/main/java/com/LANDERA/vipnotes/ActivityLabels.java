/*
 * Lists the labels from MyLabels as checkboxes, each showing how many notes carry it, and returns
 * the checked names and ids to the caller. A note's labels are stored as one comma-separated
 * string in MyNotes.Labels, so the counts, the pre-checking and the rename all look for a name in
 * four positions: the whole string, the start, the middle or the end. reloadLabels reads the
 * "labels" and "forFilter" extras and rebuilds the panel. The add panel, the long-press menu and
 * Apply then work on the checkboxes it created.
 */
package com.LANDERA.vipnotes;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class ActivityLabels extends BaseActivity {

    /**
     * Tag of each checkbox; noteCount appears in brackets after the name, and the extra filter
     * entry keeps labelId 0 and noteCount 0.
     */
    public static class LabelItem {
        public int labelId = 0;
        public String labelName = "";
        public int noteCount = 0;
    }

    /**
     * Comma-separated names from the "labels" extra, used to decide which checkboxes start
     * checked.
     */
    String labels = "";
    /**
     * True when the intent has a "forFilter" extra at all, whatever its value; it adds one extra
     * checkbox at the top.
     */
    boolean forFilter = false;

    @Override
    public void handleBack(Boolean hasParams) {
        closeActivity(hasParams);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button cancels through handleBack, so checked labels are not returned.
        if (item.getItemId() == android.R.id.home) handleBack(true);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks the panel's direct children and joins the names of checked checkboxes with commas, in
     * panel order; other views are skipped by their class name. For example, checked labels home
     * and work give "home,work"; nothing checked, or no panel, gives "".
     */
    String getCheckedLabelNames() {
        MyPanel pm = (MyPanel) findViewById(R.id.panelLabels);
        if (pm != null) {
            String rl = "";
            for (int i = 0; i < pm.getChildCount(); i++) {
                String cls = pm.getChildAt(i).getClass().getSimpleName();
                if (cls.equals("AppCompatCheckBox")
                        || cls.equals("CheckBox")) {
                    CheckBox cb1 = (CheckBox) pm.getChildAt(i);
                    if (cb1.isChecked()) {
                        if (!rl.equals("")) {
                            rl += ",";
                        }
                        rl += ((LabelItem) cb1.getTag()).labelName;
                    }
                }
            }
            return rl;
        }
        return "";
    }

    /**
     * Uses the same walk as getCheckedLabelNames, so the ids line up with the names one for one;
     * the filter checkbox contributes id 0.
     */
    String getCheckedLabelIds() {
        MyPanel pm = (MyPanel) findViewById(R.id.panelLabels);
        if (pm != null) {
            String rl = "";
            for (int i = 0; i < pm.getChildCount(); i++) {
                String cls = pm.getChildAt(i).getClass().getSimpleName();
                if (cls.equals("AppCompatCheckBox")
                        || cls.equals("CheckBox")) {
                    CheckBox cb1 = (CheckBox) pm.getChildAt(i);
                    if (cb1.isChecked()) {
                        if (!rl.equals("")) {
                            rl += ",";
                        }
                        rl += String.valueOf(((LabelItem) cb1.getTag()).labelId);
                    }
                }
            }
            return rl;
        }
        return "";
    }

    /**
     * Removes only the MyLabels row; note Labels strings that contain the name are left as they
     * are.
     */
    void deleteLabel(int lid) {
        SQLiteDatabase db = com.LANDERA.vipnotes.AppCore.appState.openDatabase();
        if (db != null) {
            db.execSQL(
                    " delete from MyLabels  "
                            + " where _ID=" + String.valueOf(lid));
        }
    }

    /**
     * Appends to pm without clearing it, so callers remove the old views first, as reloadLabels
     * does.
     */
    void populateLabels(MyPanel pm) {
        if (this.forFilter) {
            {
                // The filter entry is added before the database rows, gets no long-press menu and
                // is never pre-checked.
                CheckBox cb1 = new CheckBox(this);
                cb1.setMinHeight(com.LANDERA.vipnotes.AppCore.dpToPxResources(40));
                LabelItem li = new LabelItem();
                li.labelName = getString(R.string.falabel);
                cb1.setText(li.labelName);
                cb1.setTag(li);
                int clr = ThemeManager.resolveAttrData(
                        this, R.attr.p_dialog_txt1);
                cb1.setTextColor(clr);
                pm.addView(cb1);
            }
        }
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SQLiteDatabase db = com.LANDERA.vipnotes.AppCore.appState.openDatabase();
        if (db != null) {
            // cnt counts notes whose Labels string holds the name as the whole value, between
            // commas, first or last. So "work" matches "work", "a,work,b", "work,b" and "a,work",
            // but not "homework". Rows are ordered by name, ignoring case.
            final String scl = "  SELECT  L._ID  "
                    + "         ,L.labelname "
                    + "         ,(select count(_ID) from MyNotes "
                    + " where "
                    + "         Labels = L.LabelName "
                    + " or Labels like '%,' || L.LabelName || ',%' "
                    + " or Labels like L.LabelName || ',%' "
                    + " or Labels like '%,' || L.LabelName "
                    + " ) as cnt "
                    + " FROM "
                    + " MyLabels as L "
                    + " order by "
                    + " LOWER(L.labelname) "
                    + "";
            Cursor c = db.rawQuery(scl, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                LabelItem item_label = new LabelItem();
                item_label.labelId = c.getInt(0);
                item_label.labelName = c.getString(1);
                item_label.noteCount = c.getInt(2);
                CheckBox cb1 = new CheckBox(this);
                cb1.setMinHeight(com.LANDERA.vipnotes.AppCore.dpToPxResources(40));
                cb1.setText(item_label.labelName+" ("+String.valueOf(item_label.noteCount)+")");
                cb1.setTag(item_label);
                int clr = ThemeManager.resolveAttrData(
                        this, R.attr.p_dialog_txt1);
                cb1.setTextColor(clr);
                // The same four positions are checked in Java: with labels "home,work", home is
                // checked through startsWith and work through endsWith.
                if (labels.equals(item_label.labelName)
                        || labels.contains("," + item_label.labelName + ",")
                        || labels.startsWith(item_label.labelName + ",")
                        || labels.endsWith("," + item_label.labelName)) {
                    cb1.setChecked(true);
                }
                pm.addView(cb1);
                // Only database labels get the long-press menu for rename and delete.
                cb1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showMenuLabel(v);
                        return true;
                    }
                });
                c.moveToNext();
            }
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * When OK is pressed this updates the LabelItem and the MyLabels row, refreshes the checkbox
     * text, then offers to rewrite the old name inside notes. lb keeps the old name for that last
     * step because item_label.labelName is overwritten first.
     */
    void renameLabel(final CheckBox cb1) {
        final LabelItem item_label = (LabelItem) cb1.getTag();
        final String lb = item_label.labelName;
        try {
            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
            alert.setMessage(com.LANDERA.vipnotes.AppCore.appState.getString(R.string.rename_label));
            final EditText input = new EditText(this);
            input.requestFocus();
            input.setInputType(
                    InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                            InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            input.setText(lb);
            alert.setView(input);
            alert.setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            com.LANDERA.vipnotes.AppCore.hideSoftKeyboard(input);
                            item_label.labelName = input.getText().toString();
                            SQLiteDatabase db = com.LANDERA.vipnotes.AppCore.appState.openDatabase();
                            if (db != null) {
                                // The new name is bound as a parameter, while the int id is
                                // appended to the SQL text.
                                db.execSQL(
                                        " update MyLabels "
                                                + " set LabelName=? "
                                                + " where _ID=" + String.valueOf(item_label.labelId),
                                        new Object[] { item_label.labelName });
                            }
                            cb1.setTag(item_label);
                            cb1.setText(item_label.labelName+" ("+String.valueOf(item_label.noteCount)+")");
                            renameLabelInNotes(lb,item_label.labelName);
                        }
                    });

            alert.setNegativeButton(R.string.Cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            com.LANDERA.vipnotes.AppCore.hideKeyboard();
                        }
                    }
            );
            alert.show();
            // The keyboard is requested after the dialog is shown so the input field can receive
            // it.
            com.LANDERA.vipnotes.AppCore.showKeyboard(input);
        } catch (Exception e) {
            com.LANDERA.vipnotes.AppCore.showToast(this, e.getMessage());
        }
    }        

    /**
     * On Yes, four updates cover the four positions a name can take in a comma-separated Labels
     * string. With old "work" and new "job": "a,work,b" becomes "a,job,b" through replace,
     * "work,b" becomes "job,b" by swapping its first length("work,") characters, "a,work" becomes
     * "a,job" by cutting the last length(",work") characters, and "work" alone becomes "job".
     */
    void renameLabelInNotes(final String oldName, final String newName) {
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        alertDialog.setTitle(R.string.applicationname);
        alertDialog.setMessage(R.string.rename_label_in_notes);
        alertDialog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.Yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase db = com.LANDERA.vipnotes.AppCore.appState.openDatabase();
                        if (db != null) {
                            db.execSQL(
                                    " update MyNotes "
                                            + " set Labels=replace(Labels,?,?) "
                                            + " where  Labels like ? COLLATE NOCASE ",
                                    new Object[] { "," + oldName + ",", "," + newName + ",", "%," + oldName + ",%" });

                            db.execSQL(
                                    " update MyNotes "
                                            + " set Labels=? || substr(Labels, length(?) + 1) "
                                            + " where  Labels like ?   COLLATE NOCASE ",
                                    new Object[] { newName + ",", oldName + ",", oldName + ",%" });

                            db.execSQL(
                                    " update MyNotes "
                                            + " set Labels=substr(Labels, 1, length(Labels) - length(?)) || ? "
                                            + " where  Labels like ?   COLLATE NOCASE ",
                                    new Object[] { "," + oldName, "," + newName, "%," + oldName });

                            db.execSQL(
                                    " update MyNotes "
                                            + " set Labels=? "
                                            + " where Labels like ? COLLATE NOCASE ",
                                    new Object[] { newName, oldName });

                        }
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }


    public void closeActivity(Boolean flag) {
        // Always reports RESULT_CANCELED, whatever flag holds.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Re-reads the extras on each call, so the pre-checked set always comes from the original
     * "labels" extra, and checks the user changed are reset by a reload.
     */
    public void reloadLabels() {
        Intent intent = getIntent();
        forFilter = intent.hasExtra("forFilter");
        labels = intent.getStringExtra("labels");
        MyPanel pm = (MyPanel) findViewById(R.id.panelLabels);
        if (pm!= null) {
            pm.removeAllViews();
            populateLabels(pm);
        }
    }       

    /**
     * Shows the add panel, then requests focus and the keyboard from a new thread that posts back
     * to the UI thread, so the request runs as a later UI task rather than inside this click.
     */
    public void onClickButtonAdd(View view) {
        MyPanel pm1 = (MyPanel) findViewById(R.id.panelAddL);
        if (pm1 != null) {
            pm1.setVisibility(View.VISIBLE);
            final BaseActivity activity = this;
            final EditText input =
                    (EditText) pm1.findViewById(R.id.editLabel);
            if (input != null) { 
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                input.requestFocus();
                                com.LANDERA.vipnotes.AppCore.showKeyboard(input);
                            }
                        });
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Hides the keyboard before hiding the panel; the text typed so far stays in the field.
     */
    public void onClickButtonAddCancel(View view) {
        com.LANDERA.vipnotes.AppCore.hideSoftKeyboard(
                (EditText) findViewById(R.id.editLabel));
        MyPanel pm1 = (MyPanel) findViewById(R.id.panelAddL);
        if (pm1 != null) {
            pm1.setVisibility(View.GONE);
        }
    }

    public void onClickButtonAddOk(View view) {
        EditText input = (EditText) findViewById(R.id.editLabel);
        String txt = input.getText().toString();
        // An empty name shows invalidlabel and keeps the panel open; otherwise the row is
        // inserted, the list rebuilt, the field cleared and the panel hidden.
        if (!txt.equals("")) {
            SQLiteDatabase db = com.LANDERA.vipnotes.AppCore.appState.openDatabase();
            ContentValues values = new ContentValues();
            values.put("labelname", txt);
            db.insert("MyLabels", null, values);
            reloadLabels();
            input.setText("");
            MyPanel pm1 = (MyPanel) findViewById(R.id.panelAddL);
            if (pm1 != null) {
                pm1.setVisibility(View.GONE);
            }
        } else {
            com.LANDERA.vipnotes.AppCore.appState.showMessageRes(R.string.invalidlabel);
        }
    }

    /**
     * Returns the checked names and their matching ids as two comma-separated extras, "labels" and
     * "labelsIds".
     */
    public void onClickButtonApply(View view) {
        String lb = getCheckedLabelNames();
        String ids = getCheckedLabelIds();
        try {
            Intent intent = new Intent();
            intent.putExtra("labels", lb);
            intent.putExtra("labelsIds", ids);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            com.LANDERA.vipnotes.AppCore.appState.logError(e.getLocalizedMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labels);
        setupTopToolbar(R.layout.labels_toolbar);
        // Builds the initial checkbox list from the intent extras.
        reloadLabels();
    }

    /**
     * Both menu items act on the long-pressed checkbox's LabelItem. Delete removes the database
     * row and takes only that checkbox out of the panel without a full reload, so the other
     * checkboxes keep their checked state.
     */
    public void showMenuLabel(View view) {
        final CheckBox cb1 = (CheckBox) view;
        final MaterialAlertDialogBuilder contextMenu = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        ArrayList<MenuAdapter.MenuItem2> pageL = new ArrayList<>();
        pageL.add(new MenuAdapter.MenuItem2(
                "rename",
                R.string.rename_label,
                R.drawable.rename_label));
        pageL.add(new MenuAdapter.MenuItem2(
                "delete",
                R.string.delete_label,
                R.drawable.delete_label));
        final MenuAdapter adapterNM = new MenuAdapter(
                this,
                pageL);
        contextMenu.setAdapter(
                adapterNM,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        MenuAdapter.MenuItem2 mi1 = (MenuAdapter.MenuItem2) adapterNM.getItem(item);
                        final LabelItem item_label = (LabelItem) cb1.getTag();
                        if (mi1.key.equals("rename")) {
                            renameLabel(cb1);
                        }
                        if (mi1.key.equals("delete")) {
                            deleteLabel(item_label.labelId);
                            MyPanel pm = (MyPanel) findViewById(R.id.panelLabels);
                            if (pm != null) {
                                pm.removeView(cb1);
                            }
                        }
                    }
                }); // setAdapter
        contextMenu.setCancelable(true);
        contextMenu.show();

    }

}
