/*
 * Shows the icons stored in the MyIcons table in a grid. Outside "editor" mode, tapping an icon
 * returns its id to the caller. In "editor" mode the user can add, crop, edit, replace, delete and
 * clear icons. Adding and replacing start an image picker, whose routed result goes through
 * onRoutedResult to handlePickedImage; that either saves the raw bytes or sends the image to
 * ActivityFilePic, whose finished bytes come back under request 153. currentIconId carries the
 * target row across these round trips: 0 means insert a new row, and any other value updates that
 * row.
 */
package com.LANDERA.vipnotes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.util.ArrayList;

public class ActivityIcons extends BaseActivity {

    /**
     * Target row for the next save: 0 makes the save insert a new icon, and a grid tap in editor
     * mode sets it to the tapped item's id so replace and edit update that row.
     */
    long currentIconId = 0;
    /**
     * 1-based tab index handed to IconAdapter; it starts at 1, the same value the first tab yields
     * in onTabSelected.
     */
    int currentTab = 1;
    /**
     * Id sent back as the "id_icon" extra when the screen works as a chooser.
     */
    int selectedIconId = 0;
    /**
     * Read from the "mode" extra; only "editor" turns grid taps into the edit menu, and any other
     * value makes a tap pick the icon and close.
     */
    String mode = "";
    /**
     * Set by ShowMenuIcon before its menu opens and read by the delete item: true only for a user
     * icon that no note refers to.
     */
    Boolean canDelete = false;
    /**
     * Static, so the menu listener reads the same view the grid tap stored; its tag is the
     * FileStore.IconInfo holding the row id and bitmap.
     */
    public static ImageView selectedIcon = null;

    @Override
    public void handleBack(Boolean hasParams) {
        finish();
    }

    @Override
    public void onRoutedResult(int requestCode, int resultCode, Intent datai) {
        super.onRoutedResult(requestCode, resultCode, datai);
        // When AppCore.flagL is set the notes are locked and finish() is requested, yet the result
        // below is still handled in this same call.
        if (AppCore.flagL) {
            AppCore.lockNotes();
            finish();
        }
        if (resultCode == RESULT_OK) {

            // 152 comes from the replace menu item and keeps currentIconId, 151 comes from
            // pickImage and forces a new row, and 153 comes from ActivityFilePic after a crop or
            // edit and carries the finished bytes.
            switch (requestCode) {
                case 152:
                    handlePickedImage(datai, currentIconId);
                    break;
                case 151:
                    currentIconId = 0;
                    handlePickedImage(datai, currentIconId);
                    break;
                case 153:
                    handleIconBitmapResult(datai, currentIconId);
                    break;
            }
        }
    }

    /**
     * Copies the picked image's bytes unchanged into MyIcons, inserting when idicon is 0 and
     * updating that row otherwise.
     */
    public void saveIconFromUri(Uri imageReturnedIntent, long idicon) {
        try {
            ContentResolver cr = getContentResolver();
            InputStream is = cr.openInputStream(imageReturnedIntent);
            // The whole stream is read first. A file that is too big writes nothing.
            byte[] mybytearray = FileStore.readAll(is);
            is.close();
            // For example, with a partSize of 100000 a 120000-byte file shows the filetoobig
            // message and leaves the table untouched.
            if (mybytearray.length > AppCore.featureFlags.partSize) {
                AppCore.showResourceMessage(this,R.string.filetoobig);
                return;
            }
            SQLiteDatabase db = AppCore.appState.openDatabase();
            ContentValues values = new ContentValues();
            values.put("icondata", mybytearray);
            values.put("system", 0);
            if (idicon == 0) {
                db.insert("MyIcons", null, values);
                // The new row is found as the highest id in the table, so this must run right
                // after the insert; an id of 7 gives the name 'noteicon7'.
                db.execSQL(
                        "update MyIcons"
                        + " set iconname='noteicon'||id "
                        + " where id=(select max(id) from MyIcons )");
            } else {
                db.update("MyIcons", values, "id=?", new String[] { String.valueOf(idicon) });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores bytes returned by ActivityFilePic; unlike saveIconFromUri it sets neither system nor
     * iconname and applies no size limit, and null bytes do nothing.
     */
    public void saveIconBytes(byte[] mybytearray, long idicon) {
        if (mybytearray != null) {
            try {
                SQLiteDatabase db = AppCore.appState.openDatabase();
                ContentValues values = new ContentValues();
                values.put("icondata", mybytearray);
                if (idicon == 0) {
                    db.insert("MyIcons", null, values);
                } else {
                    db.update("MyIcons", values, "id=?", new String[] { String.valueOf(idicon) });
                }
            } catch (Exception e) {
                AppCore.appState.logError(e.getMessage());
            }
        }
    }

    /**
     * Only the Yes button reaches clearAllIcons; No just closes the dialog.
     */
    public void showClearAllDialog() {
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        alertDialog.setTitle(R.string.applicationname);
        alertDialog.setMessage(R.string.clearall);
        alertDialog.setIcon(R.drawable.alert);

        alertDialog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.Yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearAllIcons();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Builds a fresh IconAdapter for currentTab on each call, so calling it again after a database
     * change is what refreshes the grid; the click listener is reattached each time as well.
     */
    public void loadIconGrid() {
        final GridView gview = (GridView) findViewById(R.id.grid);
        IconAdapter iconAdapter = new IconAdapter(this, currentTab);
        gview.setAdapter(iconAdapter);
        gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // In editor mode the tapped cell must be a MyPanel whose first child is the icon
                // ImageView; without that child the tap does nothing.
                if (mode.equals("editor")) {
                    MyPanel p = (MyPanel) view;
                    ImageView im_ic = null;
                    if (p != null) {
                        if (p.getChildCount() > 0) {
                            if (p.getChildAt(0) != null) {
                                im_ic = (ImageView) p.getChildAt(0);
                            }
                        }
                    }
                    if (im_ic != null) {
                        selectedIcon = im_ic;
                        // The adapter item id becomes the row that a later replace or edit writes
                        // to.
                        currentIconId = id;
                        ShowMenuIcon(im_ic);
                    }
                } else {
                    // Chooser mode: the adapter id goes back to the caller as "id_icon" and the
                    // activity closes.
                    selectedIconId = (int) id;
                    Intent intent2 = new Intent();
                    intent2.putExtra("id_icon", selectedIconId);
                    setResult(RESULT_OK, intent2);
                    finish();
                }
            }
        });
    }

    public void onClickButtonAdd(View v) {
        pickImage();
    }

    public void pickImage() {
        // Resetting currentIconId to 0 makes the eventual save insert a new row. Nothing starts
        // unless checkPasswordSet() returns true, and the result comes back as request 151.
        currentIconId = 0;
        if (AppCore.appState.checkPasswordSet()) {
            Intent intent = new Intent(
                    Intent.ACTION_GET_CONTENT,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_TITLE, "Select attachement");
            startActivityForResultRouted(intent, 151, this);
        }
    }

    /**
     * Sends an existing icon's bitmap to ActivityFilePic through the static AppCore.previewBitmap
     * field rather than the intent. currentIconId goes along, so the edited bytes returned under
     * 153 update the same row.
     */
    public void editIcon(Bitmap imbt) {
        try {
            Intent intent = new Intent(this, ActivityFilePic.class);
            AppCore.previewBitmap = imbt;
            intent.putExtra("BitmapAsByteArray", new byte[0]);
            intent.putExtra("from_outside", false);
            intent.putExtra("id_icon", currentIconId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResultRouted(intent, 153, this);
        } catch (android.content.ActivityNotFoundException anfe) {
            // If ActivityFilePic cannot be started, the error text is shown and the grid is
            // reloaded.
            AppCore.showToast(this, anfe.getMessage());
            loadIconGrid();
        }

    }

    public void ShowMenuIcon(View view) {
        FileStore.IconInfo icInfo = (FileStore.IconInfo) selectedIcon.getTag();
        // An untagged view gives id 0, which is then treated like a standard icon.
        long imId = 0;
        if (icInfo != null) {
            imId = icInfo.id;
        }
        canDelete = imId > 0;
        // For a user icon, count the notes whose id_icon points at it; any count above zero clears
        // canDelete. For example, three notes using icon 12 give a cnt of 3, and the delete item
        // then shows icononused.
        if (canDelete) {
            Cursor mCursor = AppCore.appState.openDatabase().rawQuery(
                    "  select count(*) as cnt "
                            + " from MyNotes "
                            + " where id_icon ="
                            + String.valueOf(imId),
                    null);

            if (mCursor != null)
                if (mCursor.getCount() > 0)
                    if (mCursor.moveToNext()) {
                        int rc = mCursor.getInt(mCursor.getColumnIndexOrThrow("cnt"));
                        canDelete = rc == 0;
                    }
            if (!mCursor.isClosed()) {
                mCursor.close();
            }
        }

        // Standard icons (id 0 or less) get a message and no menu.
        if (imId <= 0) {
            AppCore.showResourceMessage(this, R.string.standard_icon);
            return;
        }
        ArrayList<MenuAdapter.MenuItem2> pageL = new ArrayList<>();
        final MaterialAlertDialogBuilder IconMenu = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        pageL.add(new MenuAdapter.MenuItem2(
                "edit_icon",
                R.string.edit_icon,
                R.drawable.edit_icon));
        pageL.add(new MenuAdapter.MenuItem2(
                "replace_icon",
                R.string.replace_icon,
                R.drawable.replace_icon));
        pageL.add(new MenuAdapter.MenuItem2(
                "delete_icon",
                R.string.delete_icon,
                R.drawable.delete_icon));
        final MenuAdapter adapterNM = new MenuAdapter(
                getApplicationContext(), pageL);

        final ActivityIcons activity = this;
        IconMenu.setAdapter(adapterNM, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                MenuAdapter.MenuItem2 mi1 = (MenuAdapter.MenuItem2) adapterNM.getItem(item);
                // The tag is read again when an item is chosen, so the action applies to whatever
                // selectedIcon holds at that moment.
                FileStore.IconInfo ii = (FileStore.IconInfo) selectedIcon.getTag();
                long idi_ic = 0;
                if (ii != null) {
                    idi_ic = ii.id;
                }

                if (mi1.key.equals("edit_icon")) {
                    if (AppCore.appState.checkPasswordSet()) {
                        // The edited result arrives as request 153, carrying the currentIconId set
                        // by the grid tap.
                        editIcon(ii.icon);
                    }
                }

                if (mi1.key.equals("replace_icon")) {
                    if (AppCore.appState.checkPasswordSet()) {
                        Intent intent = new Intent(
                                Intent.ACTION_GET_CONTENT,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_TITLE, "Select attachement");
                        BaseActivity b = (BaseActivity) activity;
                        // Request 152 keeps currentIconId, so the picked image replaces this row
                        // instead of adding one.
                        b.startActivityForResultRouted(intent, 152, b);
                    }
                }

                if (mi1.key.equals("delete_icon")) {
                    if (AppCore.appState.checkPasswordSet()) {
                        // canDelete was computed when the menu opened; after the delete the grid
                        // is reloaded so the icon disappears.
                        if (canDelete) {
                            AppCore.appState.openDatabase().execSQL(
                                    "  delete from MyIcons "
                                            + " where ID =" + String.valueOf(idi_ic) + " ");
                            loadIconGrid();
                        } else {
                            AppCore.showResourceMessage((BaseActivity) activity, R.string.icononused);
                        }
                    }
                }
            }
        });
        IconMenu.setTitle(R.string.update_icon);
        IconMenu.show();

    }

    /**
     * Opens ActivityFilePic with the crop extra on the picked image URI; the cropped bytes return
     * as request 153 and are saved to currentIconId, which is 0 for a new icon.
     */
    public void cropIcon(Uri imageUri) {
        try {
            Intent intent2 = new Intent(this, ActivityFilePic.class);
            intent2.putExtra("uri", imageUri.toString());
            intent2.putExtra("from_outside", false);
            intent2.putExtra("crop", true);
            intent2.putExtra("id_icon", currentIconId);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent2.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResultRouted(intent2, 153, this);
        } catch (android.content.ActivityNotFoundException anfe) {
            AppCore.showToast(this, anfe.getMessage());
            loadIconGrid();
        }
    }

    /**
     * Notes are first pointed back to icon 0, and only then are all MyIcons rows deleted, so no
     * note keeps the id of a removed icon. Each statement has its own try, so a failing update
     * does not stop the delete. releaseDatabase is reached whether or not a database was returned.
     */
    public void clearAllIcons() {
        SQLiteDatabase db = AppCore.appState.openDatabase();
        if (db != null) {
            try {
                db.execSQL(
                        "  update MyNotes "
                                + " set id_icon=0 where id_icon in (select id from MyIcons )");
            } catch (SQLiteException e) {
            }
            try {
                db.execSQL("  delete from MyIcons ");
            } catch (SQLiteException e) {
            }
            loadIconGrid();
        }
        AppCore.appState.releaseDatabase(db);
    }


    
    /**
     * Expects the finished image as a byte array in the "data" extra; if the intent, the extra or
     * the bytes are missing, the table and the grid stay unchanged.
     */
    public void handleIconBitmapResult(Intent imageReturnedIntent, long idicon) {
        if (imageReturnedIntent != null) {
            if (imageReturnedIntent.hasExtra("data")) {
                Bundle extras = imageReturnedIntent.getExtras();
                if (extras != null) {
                    byte[] byteArray = extras.getByteArray("data");
                    if (byteArray != null) {
                        saveIconBytes(byteArray, idicon);
                        loadIconGrid();
                    }
                }
            }
        }
    }

    public void handlePickedImage(Intent imageReturnedIntent, final long idicon) {
        Uri imageUri = null;
        // The picker may return the image either as a Uri parcelable under "data" or as the
        // intent's data; both paths end in imageUri.
        if (imageReturnedIntent != null) {
            if (imageReturnedIntent.hasExtra("data")) {
                Bundle extras = imageReturnedIntent.getExtras();
                imageUri = (Uri) extras.getParcelable("data");
            } else
                imageUri = imageReturnedIntent.getData();
        }

        if (imageUri != null) {
            final Uri uri = imageUri;
            // The user chooses between cropping first (cropIcon, with the result arriving under
            // 153) and storing the file's bytes as they are (saveIconFromUri followed by an
            // immediate reload). idicon is final, so the No listener uses the value passed in now.
            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
            alertDialog.setTitle(R.string.thniconresize);
            alertDialog.setMessage("");

            alertDialog.setPositiveButton(R.string.thniconresize_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cropIcon(uri);
                        }
                    });

            alertDialog.setNegativeButton(R.string.thniconresize_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveIconFromUri(uri, idicon);
                    loadIconGrid();
                }
            });

            // Showing Alert Message
            alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.initialize(this);
        setContentView(R.layout.activity_icons);
        setupTopToolbar(R.layout.icons_toolbar);
        // Without a "mode" extra, mode stays empty and the screen works as a chooser.
        if (getIntent().hasExtra("mode")) {
            mode = getIntent().getStringExtra("mode");
        }
        setTitle(mode.equals("editor") ? R.string.icons_editor_title : R.string.icons_chooser_title);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout_icons);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Tab positions start at 0, so the first tab gives currentTab 1 and the second
                // gives 2. With this mapping the add button is visible only while the second tab
                // is selected.
                currentTab = tab.getPosition() + 1;
                loadIconGrid();
                ImageButton imgb = (ImageButton)
                        findViewById(R.id.btnAdd);
                if (imgb != null) {
                    imgb.setVisibility(((currentTab == 0) || (currentTab == 2)) ? View.VISIBLE : View.GONE);
                }

            }
        });
        // The first load uses the initial currentTab of 1.
        loadIconGrid();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.icons_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.menu_close) {
            // AppCore.flagL is set only when the "closeapp" feature flag is on; onStop then locks
            // the notes.
            if (AppCore.featureFlags.getBoolean("closeapp")) {
                AppCore.flagL = true;
            }
            finish();
        }
        if (item.getItemId() == R.id.menu_clear) {
            showClearAllDialog();
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because locking also happens here, setting the flag and finishing is enough to lock the
        // notes once the activity stops.
        if (AppCore.flagL) {
            AppCore.lockNotes();
        }
    }
}
