package com.LANDERA.vipnotes;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ActivityAbout extends BaseActivity {
    /**
     * These statics point at views of the most recent instance; the compression worker thread uses
     * them to restore the UI.
     */
    public static Button actionButton = null;
    public static MyPanel actionPanel = null;
    public static BaseActivity instance = null;
    public static ImageView progressImage = null;
    MyPanel panelInfo = null;
    MyPanel panelStats = null;
    MyPanel panelDb = null;

    TextView moreText = null;
    Animation spinAnimation = null;

    TextView waitText = null;

    TextView versionText = null;

    TextView titleText = null;

    TextView statusText = null;

    String installer = "";

    /**
     * Hides the action controls and shows the wait text and spinner. compress() runs on a worker
     * thread, and the UI is restored and the stats re-read on the UI thread. The catch sees only
     * exceptions thrown on this thread while starting the work.
     */
    public void compressDatabase() {
        try {
            // 8 is View.GONE and 0 is View.VISIBLE.
            actionPanel.setVisibility(8);
            actionButton.setVisibility(8);
            this.waitText.setVisibility(0);
            progressImage.setVisibility(0);
            Animation animationLoadAnimation = AnimationUtils.loadAnimation(this, R.anim.progress);
            this.spinAnimation = animationLoadAnimation;
            progressImage.startAnimation(animationLoadAnimation);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppCore.appState.compactDatabase();
                    ActivityAbout.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityAbout.actionButton.setVisibility(0);
                            ActivityAbout.actionPanel.setVisibility(0);
                            ActivityAbout.this.waitText.setVisibility(8);
                            ActivityAbout.progressImage.clearAnimation();
                            ActivityAbout.progressImage.setVisibility(8);
                            ActivityAbout.this.showDbStats();
                        }
                    });
                }
            }).start();
        } catch (SQLiteException e) {
            AppCore.appState.showErrorToast(e.getMessage());
        }
    }

    @Override
    public void handleBack(Boolean bool) {
        // Result 0 is RESULT_CANCELED. A visible wait text means compression is still running, so
        // the activity refuses to close until it ends.
        setResult(0, new Intent());
        if (this.waitText.getVisibility() == 0) {
            AppCore.appState.showMessage("wait please...");
        } else {
            finish();
        }
    }

    public void onClickButtonApp(View view) {
        startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName())));
    }

    public void onClickButtonCompress(View view) {
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        alertBuilder.setTitle(R.string.action_compress);
        alertBuilder.setMessage(R.string.msg_compress);
        alertBuilder.setIcon(R.drawable.ic_action_compress);
        alertBuilder.setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertBuilder.setPositiveButton(R.string.title_compress_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ActivityAbout.this.compressDatabase();
            }
        });
        alertBuilder.show();
    }

    public void onClickButtonGoAppGallery(View view) {
    }

    public void onClickButtonGoMarket(View view) {
        try {
            String packageName = getPackageName();
            // The test build links to the store page of the full package.
            if (packageName.equals("com.LANDERA.vipnotestest")) {
                packageName = "com.LANDERA.vipnotesfull";
            }
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException unused) {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        } catch (Exception unused2) {
            Toast.makeText(this, "Error!", 0).show();
        }
    }

    public void onClickButtonShowMore(View view) {
        View viewFindViewById = findViewById(R.id.textview_about_more);
        if (viewFindViewById.getVisibility() == 8) {
            viewFindViewById.setVisibility(0);
        } else {
            viewFindViewById.setVisibility(8);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set before the views below are looked up through it.
        instance = this;
        setContentView(R.layout.activity_about);
        ImageView imageView = (ImageView) findViewById(R.id.imageview_logo);
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppCore.getMyApplication(ActivityAbout.instance);
                }
            });
        }
        setupTopToolbar(R.layout.toolbar_top);
        this.waitText = (TextView) instance.findViewById(R.id.textview_wait);
        actionButton = (Button) instance.findViewById(R.id.button_default);
        actionPanel = (MyPanel) findViewById(R.id.panel_action);
        progressImage = (ImageView) findViewById(R.id.imageview_progress);
        this.versionText = (TextView) findViewById(R.id.textview_about_version);
        this.moreText = (TextView) findViewById(R.id.textview_about_more);
        ImageView logoView = (ImageView) findViewById(R.id.imageview_logo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        // Key 4 is KEYCODE_BACK and 111 is KEYCODE_ESCAPE. Both route to handleBack and are
        // reported as not consumed.
        if (i != 4 && i != 111) {
            return super.onKeyUp(i, keyEvent);
        }
        handleBack(Boolean.TRUE);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) handleBack(Boolean.TRUE);
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        String installerPackage = AppCore.getInstallerPackage(this);
        this.installer = installerPackage;
        // An unknown installer is shown as "?".
        if (installerPackage == null) {
            this.installer = "?";
        }
        setupHeader();
        refreshInfo();
        this.versionText.setText(R.string.view_about_version);
        this.moreText.setText(R.string.view_about_more);
    }

    public void refreshInfo() {
        showAppInfo();
        showDbStats();
    }

    public void setupHeader() {
        ImageView imageView = (ImageView) findViewById(R.id.imageview_logo);
        if (!AppCore.appState.isFreeVersion.booleanValue()) {
            imageView.setImageResource(R.mipmap.ic_applogo_pro);
        } else {
            imageView.setImageResource(R.mipmap.ic_applogo);
        }
        String string = getResources().getString(R.string.title_about);
        ((TextView) findViewById(R.id.text_toolbar_title)).setText(string);
        ((TextView) findViewById(R.id.text_toolbar_subtitle)).setVisibility(8);
    }

    /**
     * Fills the info_app template. The placeholders are ?01 version name, ?02 code, ?03 edition,
     * ?04 installer and ?14 battery status. If the package lookup fails, the name stays "" and the
     * code stays 0.
     */
    public void showAppInfo() {
        String string;
        String str = "";
        int i = 0;
        try {
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0L));
            } else {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            str = packageInfo.versionName;
            i = packageInfo.versionCode;
            // On API 33+ the version code is read from the long version code
            if (Build.VERSION.SDK_INT >= 33) {
                i = (int) packageInfo.getLongVersionCode();
            }
        } catch (Exception unused) {
        }
        if (!AppCore.appState.isFreeVersion.booleanValue()) {
            string = getResources().getString(R.string.status_pro_version);
        } else {
            string = getResources().getString(R.string.status_free_version);
        }
        String strReplace = getString(R.string.info_app).replace("?01", String.valueOf(str)).replace("?02", String.valueOf(i)).replace("?03", String.valueOf(string)).replace("?04", String.valueOf(this.installer));
        AppCore.getMyApplication(this);
        String strReplace2 = strReplace.replace("?04", String.valueOf(this.installer));
        // The battery warning is wrapped in a red font tag when the app is not exempt from battery
        // optimizations. The result is parsed as HTML below.
        String str2 = (((PowerManager) getSystemService("power")).isIgnoringBatteryOptimizations(getPackageName()) ? getString(R.string.msg_battery_fine) : "<font color='red'>" + getString(R.string.msg_battery_warning) + "</font>");
        TextView textView = (TextView) findViewById(R.id.textview_info_app);
        if (textView != null) {
            textView.setText(HtmlCompat.fromHtml(strReplace2.replace("?14", String.valueOf(str2)), 0));
        }
    }

    /**
     * Initializes the database before querying. When getDatabase() returns null, nothing is
     * updated.
     */
    public void showDbStats() {
        AppCore.appState.initFreeEdition();
        AppCore.appState.openDatabase();
        String strFormatFileSize = AppCore.formatFileSize(AppState.getDbSize(instance));
        String strFormatFileSize3 = AppCore.formatFileSize(AppState.folderSize(AppState.getAttachmentDir(this)));
        String strFormatFileSize2 = AppCore.formatFileSize(AppCore.appState.getTotalSize());
        // dbpath 1 means download and 2 means cache. 0 and every other value show the root
        // location.
        int dbPathMode = AppState.getPrefInt(this, "dbpath", 0);
        String string = AppCore.getString(R.string.optionValue_dbroot);
        if (dbPathMode == 1) {
            string = AppCore.getString(R.string.optionValue_dbdownload);
        } else if (dbPathMode == 2) {
            string = AppCore.getString(R.string.optionValue_dbcache);
        }
        // A single select of scalar subqueries, so it yields exactly one row. The column order is
        // fixed: 0 notes, 1 files, 2 file parts, 3 distinct files with parts, 4 icons, 5 db
        // version, 6 SQLite version, 7 lock pattern version.
        String sb = new StringBuilder().append("select ").append("  (select count(*) from MyNotes ) as count_notes ").toString() + " ,(select count(*) from MyFiles ) as count_files ";
        String str = (((sb + " ,(select count(*) from MyFilesParts ) as count_filesparts ") + " ,(select count(distinct id_file) from MyFilesParts) as count_filesbig ") + " ,(select count(*) from MyIcons) as count_icons") + " ,(select version from MySettings where _ID=1) as db_ver ";
        SQLiteDatabase database = AppCore.appState.openDatabase();
        if (database != null) {
            Cursor cursorRawQuery = database.rawQuery((str + " ,(select sqlite_version() ) as sqlite_version ") + " ,(select ver_lockpattern from MySettings where _ID=1 ) as ver_lockpattern ", null);
            if (cursorRawQuery.getCount() > 0 && cursorRawQuery.moveToFirst() && !cursorRawQuery.isAfterLast()) {
                int countNotes = cursorRawQuery.getInt(0);
                int i = cursorRawQuery.getInt(1);
                // Column 2, the file part count, is skipped; only the number of distinct split
                // files is shown.
                int i2 = cursorRawQuery.getInt(3);
                int i3 = cursorRawQuery.getInt(4);
                int dbVersion = cursorRawQuery.getInt(5);
                String string2 = cursorRawQuery.getString(6);
                // Column 7 is read and its value is not used.
                cursorRawQuery.getInt(7);
                // info_db takes ?01 to ?07: db version, SQLite version, location, files mode,
                // database size, files folder size and total size.
                String strReplace = getString(R.string.info_db).replace("?01", String.valueOf(dbVersion)).replace("?02", String.valueOf(string2)).replace("?03", String.valueOf(string));
                String string3 = getText(R.string.title_db_files_root).toString();
                if (AppCore.featureFlags.getBoolean("filesExternal")) {
                    string3 = getText(R.string.title_db_files_ext).toString();
                }
                String strReplace2 = strReplace.replace("?04", string3).replace("?05", strFormatFileSize).replace("?06", strFormatFileSize3).replace("?07", strFormatFileSize2);
                TextView textView = (TextView) findViewById(R.id.textview_info_db);
                if (textView != null) {
                    textView.setText(HtmlCompat.fromHtml(strReplace2, 0));
                }
                // info_files takes ?10 to ?13: notes, files, split files and icons.
                String strReplace3 = getString(R.string.info_files).replace("?10", String.valueOf(countNotes)).replace("?11", String.valueOf(i)).replace("?12", String.valueOf(i2)).replace("?13", String.valueOf(i3));
                TextView textView2 = (TextView) findViewById(R.id.textview_info_files);
                if (textView2 != null) {
                    textView2.setText(HtmlCompat.fromHtml(strReplace3, 0));
                }
            }
            try {
                cursorRawQuery.close();
            } catch (Exception unused) {
            }
        }
    }
}
