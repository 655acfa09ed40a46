/*
 * Shows an About screen with the app version, edition, installer and battery-optimisation status,
 * plus database statistics, and lets the user compact the database or open the system app settings
 * or the store page. onCreate binds views into instance and static fields. onPostCreate resolves
 * the installer and fills the texts through refreshInfo, and showDbStats reads every count from a
 * single SQL row. compressDatabase swaps the action panel for a spinner, compacts on a worker
 * thread, then restores the panel and re-reads the stats on the UI thread. While the wait text is
 * visible, back navigation is refused.
 */
package com.LANDERA.vipnotes;

import android.content.ActivityNotFoundException;
import android.content.Context;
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
     * These static view and activity references are reassigned in each onCreate, so they point at
     * the most recently created About screen; the worker callback in compressDatabase reaches them
     * through the class.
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

    /**
     * Installer package reported by AppCore, or "?" when it returns null; it is set in
     * onPostCreate before showAppInfo substitutes it into the info text.
     */
    String installer = "";

    /**
     * Hides the action panel and button (GONE) and shows the wait text and spinning progress image
     * (VISIBLE) before starting the worker, so the button cannot be pressed twice and handleBack
     * sees the wait text as visible for the whole compaction.
     */
    public void compressDatabase() {
        try {
            actionPanel.setVisibility(8);
            actionButton.setVisibility(8);
            this.waitText.setVisibility(0);
            progressImage.setVisibility(0);
            Animation animationLoadAnimation = AnimationUtils.loadAnimation(this, R.anim.progress);
            this.spinAnimation = animationLoadAnimation;
            progressImage.startAnimation(animationLoadAnimation);
            // Compaction runs off the main thread so the spinner keeps animating and the UI stays
            // responsive.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppCore.appState.compactDatabase();
                    // View changes and the stats refresh must run on the UI thread, so the worker
                    // posts them back once compactDatabase returns.
                    ActivityAbout.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityAbout.actionButton.setVisibility(0);
                            ActivityAbout.actionPanel.setVisibility(0);
                            ActivityAbout.this.waitText.setVisibility(8);
                            ActivityAbout.progressImage.clearAnimation();
                            ActivityAbout.progressImage.setVisibility(8);
                            // Re-queries counts and sizes so the screen shows the database size
                            // after compaction.
                            ActivityAbout.this.showDbStats();
                        }
                    });
                }
            }).start();
        } catch (SQLiteException e) {
            AppCore.appState.showErrorToast(e.getMessage());
        }
    }

    /**
     * Always reports RESULT_CANCELED (0) to the caller; while the wait text is VISIBLE a
     * compaction is still running, so the screen only shows a message and stays open.
     */
    @Override
    public void handleBack(Boolean bool) {
        setResult(0, new Intent());
        if (this.waitText.getVisibility() == 0) {
            AppCore.appState.showMessage("wait please...");
        } else {
            finish();
        }
    }

    /**
     * Opens the system application-details settings page for this package through a package: URI.
     */
    public void onClickButtonApp(View view) {
        startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName())));
    }

    /**
     * Asks for confirmation first; the negative button's listener is empty, so it only dismisses
     * the dialog, and only the positive button starts compressDatabase.
     */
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

    /**
     * Tries the market: scheme first and falls back to the Play Store web URL when no app handles
     * it; any other failure ends in an "Error!" toast. The test package is sent to the full
     * package's page, so "com.LANDERA.vipnotestest" opens details?id=com.LANDERA.vipnotesfull.
     */
    public void onClickButtonGoMarket(View view) {
        try {
            String packageName = getPackageName();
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

    /**
     * Toggles the extra about text: GONE becomes VISIBLE, and any other state, including
     * INVISIBLE, becomes GONE.
     */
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
        // instance must be set before the lookups below, because some of them go through it.
        instance = this;
        setContentView(R.layout.activity_about);
        ImageView imageView = (ImageView) findViewById(R.id.imageview_logo);
        // The logo view is optional in the layout, so the click listener is attached only when it
        // exists.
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
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and Escape both route to handleBack and are reported as not consumed.
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            return super.onKeyUp(keyCode, event);
        }
        handleBack(Boolean.TRUE);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar home button goes through handleBack, so it obeys the same wait check as the
        // Back key; super still runs for every item.
        if (menuItem.getItemId() == android.R.id.home) handleBack(Boolean.TRUE);
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Runs after onCreate, so all views are bound; the installer must be resolved before
     * refreshInfo because showAppInfo substitutes it into the info text.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        String installerPackage = AppCore.getInstallerPackage(this);
        this.installer = installerPackage;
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

    /**
     * Builds where isFreeVersion is false get the pro logo; the toolbar subtitle is always hidden
     * here.
     */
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
     * Fills the ?01 to ?04 placeholders of the info_app template with version name, version code,
     * edition and installer, and ?14 with the battery status, then renders the result as HTML. If
     * the package lookup throws, the version name stays empty and the code stays 0.
     */
    public void showAppInfo() {
        String edition;
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo packageInfo;
            // API 33 added the PackageInfoFlags overload; older releases use the int flags form.
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0L));
            } else {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            // On API 33+ the version code is read from the long version code
            if (Build.VERSION.SDK_INT >= 33) {
                // The cast keeps only the low 32 bits of the long code.
                versionCode = (int) packageInfo.getLongVersionCode();
            }
        } catch (Exception unused) {
        }
        if (!AppCore.appState.isFreeVersion.booleanValue()) {
            edition = getResources().getString(R.string.status_pro_version);
        } else {
            edition = getResources().getString(R.string.status_free_version);
        }
        String info = getString(R.string.info_app).replace("?01", String.valueOf(versionName)).replace("?02", String.valueOf(versionCode)).replace("?03", String.valueOf(edition)).replace("?04", String.valueOf(this.installer));
        AppCore.getMyApplication(this);
        String infoText = info.replace("?04", String.valueOf(this.installer));
        // When the app is exempt from battery optimisation, the plain msg_battery_fine text is
        // used; otherwise the warning is wrapped in a red font tag, which fromHtml renders.
        String batteryText = (((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()) ? getString(R.string.msg_battery_fine) : "<font color='red'>" + getString(R.string.msg_battery_warning) + "</font>");
        TextView textView = (TextView) findViewById(R.id.textview_info_app);
        if (textView != null) {
            // Flag 0 is HtmlCompat.FROM_HTML_MODE_LEGACY.
            textView.setText(HtmlCompat.fromHtml(infoText.replace("?14", String.valueOf(batteryText)), 0));
        }
    }

    /**
     * Builds two HTML blocks from one query row. info_db gets ?01 to ?07 (schema version, SQLite
     * version, database location, files mode and the three sizes), and info_files gets ?10 to ?13
     * (notes, files, split files, icons). When openDatabase returns null, no text is updated.
     */
    public void showDbStats() {
        AppCore.appState.initFreeEdition();
        AppCore.appState.openDatabase();
        String dbSize = AppCore.formatFileSize(AppState.getDbSize(instance));
        String filesSize = AppCore.formatFileSize(AppState.folderSize(AppState.getAttachmentDir(this)));
        String totalSize = AppCore.formatFileSize(AppCore.appState.getTotalSize());
        // A dbpath of 1 maps to the download label, 2 to the cache label, and 0 or any other value
        // to the root label.
        int dbPathMode = AppState.getPrefInt(this, "dbpath", 0);
        String dbLocation = AppCore.getString(R.string.optionValue_dbroot);
        if (dbPathMode == 1) {
            dbLocation = AppCore.getString(R.string.optionValue_dbdownload);
        } else if (dbPathMode == 2) {
            dbLocation = AppCore.getString(R.string.optionValue_dbcache);
        }
        String countsQuery = new StringBuilder().append("select ").append("  (select count(*) from MyNotes ) as count_notes ").toString() + " ,(select count(*) from MyFiles ) as count_files ";
        // Each scalar subquery becomes one column of a single result row: 0 notes, 1 files, 2 file
        // parts, 3 distinct files with parts, 4 icons, 5 schema version, then 6 sqlite_version and
        // 7 ver_lockpattern, which are appended below.
        String query = (((countsQuery + " ,(select count(*) from MyFilesParts ) as count_filesparts ") + " ,(select count(distinct id_file) from MyFilesParts) as count_filesbig ") + " ,(select count(*) from MyIcons) as count_icons") + " ,(select version from MySettings where _ID=1) as db_ver ";
        SQLiteDatabase database = AppCore.appState.openDatabase();
        if (database != null) {
            Cursor cursor = database.rawQuery((query + " ,(select sqlite_version() ) as sqlite_version ") + " ,(select ver_lockpattern from MySettings where _ID=1 ) as ver_lockpattern ", null);
            if (cursor.getCount() > 0 && cursor.moveToFirst() && !cursor.isAfterLast()) {
                int countNotes = cursor.getInt(0);
                int countFiles = cursor.getInt(1);
                // Column 3 counts distinct id_file values in MyFilesParts, so a file stored in
                // five parts counts once; column 2, the raw part count, is not read.
                int countSplitFiles = cursor.getInt(3);
                int countIcons = cursor.getInt(4);
                int dbVersion = cursor.getInt(5);
                String sqliteVersion = cursor.getString(6);
                cursor.getInt(7);
                String dbInfo = getString(R.string.info_db).replace("?01", String.valueOf(dbVersion)).replace("?02", String.valueOf(sqliteVersion)).replace("?03", String.valueOf(dbLocation));
                String filesMode = getText(R.string.title_db_files_root).toString();
                // The filesExternal flag selects the external-storage label for ?04; otherwise the
                // root label stays.
                if (AppCore.featureFlags.getBoolean("filesExternal")) {
                    filesMode = getText(R.string.title_db_files_ext).toString();
                }
                String dbInfoText = dbInfo.replace("?04", filesMode).replace("?05", dbSize).replace("?06", filesSize).replace("?07", totalSize);
                TextView textView = (TextView) findViewById(R.id.textview_info_db);
                if (textView != null) {
                    textView.setText(HtmlCompat.fromHtml(dbInfoText, 0));
                }
                String filesInfo = getString(R.string.info_files).replace("?10", String.valueOf(countNotes)).replace("?11", String.valueOf(countFiles)).replace("?12", String.valueOf(countSplitFiles)).replace("?13", String.valueOf(countIcons));
                TextView textView2 = (TextView) findViewById(R.id.textview_info_files);
                if (textView2 != null) {
                    textView2.setText(HtmlCompat.fromHtml(filesInfo, 0));
                }
            }
            // Closing is wrapped so that an exception there does not escape the refresh.
            try {
                cursor.close();
            } catch (Exception unused) {
            }
        }
    }
}
