/*
 * Brings an existing SQLite notes database up to the current schema by running a chain of numbered
 * steps, each guarded by the stored version number that the constructor records. The constructor
 * fills static fields with the database, that number and a Context. run then calls upgradeSchema,
 * which walks the steps in ascending order: it adds columns, creates tables and indexes, rewrites
 * data, and writes each step's number into MySettings once that step's work is done.
 * addSyncColumns is a reusable helper that gives a table change-tracking columns, indexes and
 * triggers, while storeIcon and updateIcon19 write bundled drawables as PNG blobs into MyIcons.
 * Nearly every statement has its own try block that discards the error, so a failing statement,
 * for example one adding a column that already exists, does not stop the statements after it.
 */
package com.LANDERA.vipnotes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Implements Runnable so the whole upgrade can be handed to a thread or executor. upgradeSchema is
 * private, so run is the only way into the step chain. An instance carries only the two force
 * flags; the database, version and context live in static fields shared by all instances.
 */
class DatabaseUpgrader implements Runnable {
    /**
     * Handle that the step chain writes through; upgradeSchema returns at once when it is null.
     * Because the field is static, constructing another instance replaces the handle for any
     * instance whose run is still in progress.
     */
    static SQLiteDatabase database;
    /**
     * Version the database had before the upgrade; a step runs only while this is below the step's
     * number. upgradeSchema reads it and never updates it, so one pass runs every step above the
     * starting value in order. For example, a database at 66 runs the steps for 67, 68, 69 and 70
     * and ends with version 70 stored.
     */
    static int currentVersion;
    /**
     * Used only for resources: decoding drawables in storeIcon and updateIcon19, and reading a
     * string resource in the step for 52. Both icon methods return without doing anything when it
     * is null.
     */
    static Context context;
    /**
     * Set true on entry to upgradeSchema and false on its normal exit, including the early return
     * for a null database. It is public and static, so it can be read from anywhere to see whether
     * a pass is in progress. Most steps catch only SQLiteException, so any other runtime exception
     * thrown by execSQL leaves the method early with this still true.
     */
    public static boolean upgrading;

    /**
     * When true, the steps for 68, 69 and 70 run whatever the stored version is. On a rerun the
     * ALTERs fail with duplicate-column errors and are skipped, but the updates run again. That
     * resets cursorNumEdit, cursorNumPos and TitleEnc on every note, and DateCreatedInList,
     * DateInList and AutoSave in settings, to their starting values. It must be set before run,
     * because upgradeSchema reads it during the pass.
     */
    boolean forceUpgrade = false;
    /**
     * Like forceUpgrade, but it forces only the step for 70. That step writes DateInList=1 and
     * AutoSave='false' to every settings row, overwriting whatever the user had stored.
     */
    boolean forceAutoSave = false;

    /**
     * Copies all three arguments into the static fields and does no database work; nothing happens
     * until run is called. Because the targets are static, the values are shared by every instance
     * and replaced by the next construction.
     */
    DatabaseUpgrader(SQLiteDatabase db, int curentVer, Context ctx) {
        database = db;
        currentVersion = curentVer;
        context = ctx;
    }

    /**
     * Steps run in ascending number and are written so they can also be applied to a database that
     * already has some of their changes. Almost every ALTER, CREATE and UPDATE sits in its own
     * try, so a duplicate-column or existing-table error is dropped and the next statement still
     * runs. No steps exist for 8, 9 and 35: a database at 8 goes straight to the step for 10, and
     * one at 35 goes to the step for 36.
     */
    private void upgradeSchema()
    {
        // Raised before the null check, so the early return below has to clear it again to leave
        // the flag consistent.
        upgrading = true;
        if (database == null) {
            upgrading = false;
            return;
        }

        // Each step reuses this variable for its own number and concatenates it into the SQL that
        // stores the version in MySettings. The version written last in a pass is therefore the
        // number of the last step that ran.
        int version_needed = 2;
        if (currentVersion < version_needed)
        {
            // Both statements share one try. If ColorScheme already exists, the ALTER throws and
            // the version write is skipped too. The step for 3 sets ColorScheme='AppTheme1' on row
            // 1 again, so a database starting below 3 still ends with that value.
            try {
                String sql = " alter table MySettings add column ColorScheme text ";
                database.execSQL(sql);
                sql = " update MySettings set version="+String.valueOf(version_needed)+", ColorScheme='AppTheme1' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 3;
        if (currentVersion < version_needed)
        {
            try {
                // Repeats the ColorScheme value written by the step for 2 and moves the stored
                // version to 3; it changes no schema.
                String sql = " update MySettings set version="+String.valueOf(version_needed)+", ColorScheme='AppTheme1' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 4;
        if (currentVersion < version_needed)
        {
            try {
                String sql = " update MySettings set version="+String.valueOf(version_needed)+", BackupPlace=0 where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            // From here on, each ALTER in this step has its own try that catches any Exception,
            // not just SQLiteException. An existing column therefore does not stop the remaining
            // columns from being added.
            try {
                String sql = " alter table MySettings add column BackupPlace NUMERIC ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MySettings add column DefaultFontSizeTitle text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MySettings add column DefaultFontColorTitle text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MySettings add column DefaultBackColorTitle text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                String sql = " alter table MySettings add column DefaultFontSizeSubTitle text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MySettings add column DefaultFontColorSubTitle text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MySettings add column DefaultBackColorSubTitle text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            // Settings get default font size, font color and background color for three text
            // levels (title, subtitle, body), plus default backgrounds for window and panel. All
            // are stored as text.
            try {
                String sql = " alter table MySettings add column DefaultFontSize text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MySettings add column DefaultFontColor text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MySettings add column DefaultBackColor text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                String sql = " alter table MySettings add column DefaultBackColorWindow text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MySettings add column DefaultBackColorPanel text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            // Two settings flags for showing title colors in the list. The step for 10 adds
            // per-note copies of both names to MyNotes.
            try {
                String sql = " alter table MySettings add column ShowFontColorTitleInList text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                String sql = " alter table MySettings add column ShowBackColorTitleInList text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            // MyNotes gets per-note columns that mirror the setting defaults above. Title,
            // subtitle and body each get a UseCustomStyle flag plus size, font color and
            // background color; window and panel each get a flag plus a background color. Sizes
            // are integer columns and colors are text.
            try {
                String sql = " alter table MyNotes add column UseCustomStyleTitle int ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column FontSizeTitle integer ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column FontColorTitle text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column BackColorTitle text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                String sql = " alter table MyNotes add column UseCustomStyleSubTitle int ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column FontSizeSubTitle integer ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column FontColorSubTitle text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column BackColorSubTitle text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                String sql = " alter table MyNotes add column UseCustomStyle int ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column FontSize integer ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column FontColor text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column BackColor text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                String sql = " alter table MyNotes add column UseCustomStyleWindow int ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column BackColorWindow text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                String sql = " alter table MyNotes add column UseCustomStylePanel int ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column BackColorPanel text ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
        }

        version_needed = 5;
        if (currentVersion < version_needed)
        {
            // The version is written first in this step, before MyThemes exists. Because every
            // statement is tried on its own, a failure creating the table or inserting the presets
            // does not undo the version write.
            try {
                String sql = " update MySettings set version="+String.valueOf(version_needed)+" where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // MyThemes starts with thirteen columns, ID included. The step for 10 adds
                // BackColorDivider, the step for 20 adds the List_ and Widget_ groups, and the
                // step for 45 drops the whole table.
                String sql = " CREATE TABLE MyThemes (ID INTEGER PRIMARY KEY, ThemeName TEXT , FontSizeTitle TEXT, FontColorTitle TEXT, BackColorTitle TEXT, FontSizeSubTitle TEXT, FontColorSubTitle TEXT, BackColorSubTitle TEXT, FontSizeText TEXT, FontColorText TEXT, BackColorText TEXT, BackColorMain TEXT, BackColorPanel TEXT); ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                // The preset is inserted without an ID, so INTEGER PRIMARY KEY assigns the next
                // rowid; on a new empty table the three presets become 1, 2 and 3 in insertion
                // order. Values line up by position with the column list. If CREATE failed because
                // the table already existed, these inserts still run and add rows after the
                // existing ones.
                String sql = " Insert Into MyThemes ( ThemeName, FontSizeTitle, FontColorTitle, BackColorTitle, FontSizeSubTitle, FontColorSubTitle, BackColorSubTitle, FontSizeText, FontColorText, BackColorText, BackColorMain, BackColorPanel)  values ( 'Theme 1', '20',         '#ff71715d',    '#252525',      '18',             '#313131',         '#787369',         '16',         '#666259',     '#212121',     '#252525',     '#666259') ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                String sql = " Insert Into MyThemes ( ThemeName, FontSizeTitle, FontColorTitle, BackColorTitle, FontSizeSubTitle, FontColorSubTitle, BackColorSubTitle, FontSizeText, FontColorText, BackColorText, BackColorMain, BackColorPanel)  values ( 'Theme 2', '20',         '#7a0403',      '#F2E9CF',      '18',             '#333337',         '#f2e9cf',         '16',         '#3E3D3A',     '#F9F1E1',     '#DBCCA8',     '#EFE3C3') ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                String sql = " Insert Into MyThemes ( ThemeName, FontSizeTitle, FontColorTitle, BackColorTitle, FontSizeSubTitle, FontColorSubTitle, BackColorSubTitle, FontSizeText, FontColorText, BackColorText, BackColorMain, BackColorPanel)  values ( 'Theme 3', '20',         '#464646',      '#d4d4d4',      '18',             '#959595',         '#d4d4d4',         '16',         '#464646',     '#d4d4d4',     '#c0c0c0',     '#AEAEAE') ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

        }

        version_needed = 6;
        if (currentVersion < version_needed) {
            try {
                // Autolock is a text column; the update below starts it at the string '0' on row
                // 1.
                String sql = " alter table MySettings add column Autolock text ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", Autolock='0' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 7;
        if (currentVersion < version_needed) {
            try {
                String sql = " update MySettings set version="+String.valueOf(version_needed)+" where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // Both indexes use NOCASE collation, which SQLite can use for lookups and sorts on
                // NoteName and NoteData that compare with the same collation. Without IF NOT
                // EXISTS, a rerun fails on the existing index and the catch skips it.
                String sql = " CREATE INDEX ix_NoteName ON MyNotes(NoteName COLLATE NOCASE); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " CREATE INDEX ix_NoteData ON MyNotes(NoteData COLLATE NOCASE); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // journal_mode OFF stops SQLite keeping a rollback journal on this connection.
                // VACUUM then rebuilds the file to reclaim free pages. VACUUM cannot run inside an
                // open transaction; if the caller has one open, the catch moves on without it.
                String sql = " PRAGMA journal_mode = OFF ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " VACUUM ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 10;
        if (currentVersion < version_needed) {
            try {
                // Settings gain a theme selection and three Safe flags, all initialised on row 1
                // by the update below: theme 1, flags 0.
                String sql = " alter table MySettings add column id_theme int ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column SafeSettings int ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column SafeThemes int ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column SafeDelete int ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", id_theme=1, SafeSettings=0, SafeThemes=0, SafeDelete=0 where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // Notes gain their own theme id and list flags. Every note starts at theme 0,
                // while the settings row above starts at theme 1.
                String sql = " alter table MyNotes add column id_theme int ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column AddToTop TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column ShowFontColorTitleInList TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column ShowBackColorTitleInList TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // This update has no WHERE, so every note gets the same values. The flags are
                // stored as the strings 'false', the same text form the other boolean flags in
                // this schema use.
                String sql = " update MyNotes set  id_theme=0,AddToTop='false',ShowFontColorTitleInList='false',ShowBackColorTitleInList='false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyThemes add column BackColorDivider TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // Copies each theme's own FontColorTitle into the new column row by row, so every
                // existing theme starts with a divider color equal to its title text color.
                String sql = " update MyThemes set  BackColorDivider=FontColorTitle ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }


        }

        version_needed = 11;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MyNotes add column SortByTitle TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column SortFolderFirst TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // Notes and settings get the same pair of sort flags, both starting as 'false'.
                // This update covers every note; the settings update further down covers only row
                // 1.
                String sql = " update MyNotes set  SortByTitle='false', SortFolderFirst='false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column SortByTitle TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column SortFolderFirst TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", SortByTitle='false', SortFolderFirst='false'  where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }


        }

        version_needed = 12;
        if (currentVersion < version_needed) {
            try {
                // MyFiles rows point to a note through id_note and MyFilesParts rows point to a
                // file through id_file. Each table has its own enc column, and MyFiles stores the
                // data, the preview and their sizes and dimensions.
                String sql = " CREATE TABLE MyFiles (ID INTEGER PRIMARY KEY, filetype TEXT, filename TEXT, filedata BLOB, filesize int, pic_size INTEGER, pic_width INTEGER, pic_height INTEGER, preview BLOB, preview_size INTEGER, preview_width INTEGER, preview_height INTEGER, id_note NUMERIC, useparts INTEGER, enc INTEGER); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " CREATE TABLE MyFilesParts (ID INTEGER PRIMARY KEY, id_file INTEGER, partdata BLOB, part_size INTEGER, enc INTEGER); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // Index on MyFiles.id_note for looking up a note's files. The step for 36 drops it
                // and recreates it as ix_MyFiles_id_note.
                String sql = " CREATE INDEX MyFiles_id_note ON MyFiles(id_note asc); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " CREATE INDEX MyFilesParts_id_note ON MyFilesParts(id_file asc); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column pic_crop TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column Pic_ShowFileName TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column Pic_ShowSizePic TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column Pic_ShowSizePreview TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column Pic_ResizeBig TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column Pic_UseExtViewer TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column BackupSavePath TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column BackupSendAfter TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // All eight settings columns added above get their first values in this single
                // update on row 1. If the statement fails, none of them is set and the version
                // stays where the previous step left it.
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", pic_crop='false', Pic_ShowFileName='true', Pic_ShowSizePic='true', Pic_ShowSizePreview='false', Pic_ResizeBig='true', Pic_UseExtViewer='false' ,BackupSavePath='true' ,BackupSendAfter='false' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }


        }

        version_needed = 13;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MyNotes add column id_themewidget int ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // Copies each note's id_theme into the new widget theme column, so every note's
                // widget starts with the same theme as the note.
                String sql = " update MyNotes set  id_themewidget=id_theme ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column id_themewidget NUMERIC ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", id_themewidget=1 where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 14;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MyNotes add column ShowChecked TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // Per-note ShowChecked starts 'false' for every existing note, which is a
                // different start from the 'true' the settings row gets in the step for 17.
                String sql = " update MyNotes set  ShowChecked='false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column use_fingerprint TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column use_clipboard TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column use_fullkeyboard TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column Txt_UseExtViewer TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column Html_UseExtViewer TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // The five new settings start with different values: fingerprint, clipboard and
                // full keyboard are 'true', and the text and HTML external-viewer flags are
                // 'false'.
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", use_fingerprint='true',use_clipboard='true', use_fullkeyboard='true', Txt_UseExtViewer='false', Html_UseExtViewer='false' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 15;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column closeapp TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set  " +
                        " version="+String.valueOf(version_needed)+"," +
                        " closeapp='true' " +
                        " where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 16;
        if (currentVersion < version_needed) {
            try {
                // The three columns carry DEFAULT 'true', which SQLite also reports for rows that
                // already exist when the column is added. The update below writes the same value
                // explicitly.
                String sql = " alter table MyNotes add column ShowUnchecked TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column SendChecked TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column SendUnchecked TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MyNotes set " +
                        "ShowUnchecked='true', SendChecked='true', SendUnchecked='true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+" " +
                        " where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            // Runs only when the stored version was below 16, after this step's version write. The
            // icon goes through a handle obtained from AppCore, not through the static database
            // field, and any failure appears as a toast instead of stopping the chain.
            updateIcon19();
        }

        version_needed = 17;
        if (currentVersion < version_needed) {
            try {
                // ver_tag defaults to 1 for rows inserted later, but the update below sets every
                // existing note to 0. The column therefore separates notes that existed before
                // this step (0) from notes inserted afterwards without an explicit value (1).
                String sql = " alter table MyNotes add column ver_tag NUMERIC default 1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column ShowEmptyBlock  TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column ShowClosedBlock  TEXT default 'false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column ShowClosedTitle  TEXT default 'false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyNotes add column SendEmptyBlock  TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column SendClosedBlock  TEXT default 'false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column SendClosedTitle  TEXT default 'false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }


            try {
                // Existing notes get ShowClosedTitle and SendClosedTitle 'true' here, although the
                // column defaults used for later inserts are 'false'. The settings row below is
                // treated the same way.
                String sql = " update MyNotes set " +
                        "ver_tag=0, " +
                        "ShowEmptyBlock='true',ShowClosedBlock='false',ShowClosedTitle='true' " +
                        ",SendEmptyBlock='true', SendClosedBlock='false', SendClosedTitle='true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }


            try {
                String sql = " alter table MySettings add column ShowChecked    TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column ShowUnchecked  TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column ShowEmptyBlock  TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column ShowClosedBlock  TEXT default 'false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column ShowClosedTitle  TEXT default 'false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column SendChecked    TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column SendUnchecked  TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column SendEmptyBlock  TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column SendClosedBlock  TEXT default 'false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column SendClosedTitle  TEXT default 'false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column ShowSubmitBeforeSend  TEXT default 'true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column lang  TEXT default 'default' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // Writes 17 as a literal instead of from version_needed; the value is the same.
                // lang becomes 'system' although its column default is 'default', and
                // ShowSubmitBeforeSend becomes 'false' although its default is 'true'. SQLite
                // identifiers are case-insensitive, so _ID in the WHERE matches the _id used
                // elsewhere.
                String sql = " update MySettings set " +
                        "version=17 " +
                        ",lang='system' " +
                        ",ShowChecked='true'  " +
                        ",ShowUnchecked='true'  " +
                        ",ShowEmptyBlock='true'  " +
                        ",ShowClosedBlock='false'  " +
                        ",ShowClosedTitle='true'  " +
                        ",SendChecked='true'  " +
                        ",SendUnchecked='true' " +
                        ",SendEmptyBlock='true'  " +
                        ",SendClosedBlock='false' " +
                        ", SendClosedTitle='true' " +
                        ",ShowSubmitBeforeSend='false'  " +
                        "where _ID=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 18;
        if (currentVersion < version_needed) {
            try {
                // Screenshot starts 'false' both as the column default and on row 1. The step for
                // 63 later sets it to 'true' on every settings row.
                String sql = " alter table MySettings add column Screenshot  TEXT default 'false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set " +
                        "version="+String.valueOf(version_needed)+" " +
                        ",Screenshot='false' " +
                        "where _ID=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 19;
        if (currentVersion < version_needed) {
            try {
                // UseTrash starts 'false'. The icons stored below are written whether or not this
                // version update succeeds.
                String sql = " alter table MySettings add column UseTrash  TEXT default 'false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set " +
                        "version="+String.valueOf(version_needed)+" " +
                        ",UseTrash='false' " +
                        "where _ID=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            // Writes four bundled drawables into MyIcons rows 1, 2, 90 and 91. storeIcon only
            // updates, so an id with no existing row stays without an icon and no error is raised.
            storeIcon(R.drawable.notetrash, 1);
            storeIcon(R.drawable.notedefault, 2);
            storeIcon(R.drawable.notelock, 90);
            storeIcon(R.drawable.notecalendar, 91);

        }

        version_needed = 20;
        if (currentVersion < version_needed) {
            try {
                // In this step every statement catches any Exception rather than only
                // SQLiteException, so a failing ALTER or UPDATE never stops the rest.
                String sql = " alter table MyThemes add column List_LineHeight TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column List_BackColorMain TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column List_BackColorTitle TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column List_FontColorTitle TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column List_FontSizeTitle TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column List_BackColorDivider TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                // The list columns copy each theme's main, title and divider colors row by row,
                // with a fixed line height of 40 and title size of 16. The numbers go into TEXT
                // columns, so SQLite's TEXT affinity stores them as the strings '40' and '16'.
                String sql = " update MyThemes set " +
                        "List_LineHeight=40, " +
                        "List_BackColorMain=BackColorMain, " +
                        "List_BackColorTitle=BackColorTitle, " +
                        "List_FontColorTitle=FontColorTitle,  " +
                        "List_FontSizeTitle=16, " +
                        "List_BackColorDivider=BackColorDivider ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                String sql = " alter table MyThemes add column Widget_BackColorMain TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column Widget_BackColorPanel TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column Widget_BackColorDivider TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column Widget_BackColorTitle TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column Widget_FontColorTitle TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column Widget_FontSizeTitle TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column Widget_BackColorSubTitle TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column Widget_FontColorSubTitle TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column Widget_FontSizeSubTitle TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column Widget_BackColorText TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column Widget_FontColorText TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyThemes add column Widget_FontSizeText TEXT ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                // Widget columns copy the matching base columns from the same theme row. Font
                // sizes are fixed at 13, 11 and 9 for title, subtitle and text, stored as text
                // through column affinity.
                String sql = " update MyThemes set " +
                        " Widget_BackColorMain=BackColorMain  " +
                        ",Widget_BackColorPanel=BackColorPanel  " +
                        ",Widget_BackColorDivider=BackColorDivider  " +
                        ",Widget_BackColorTitle=BackColorTitle  " +
                        ",Widget_FontColorTitle=FontColorTitle  " +
                        ",Widget_FontSizeTitle=13 " +
                        ",Widget_BackColorSubTitle=BackColorSubTitle  " +
                        ",Widget_FontColorSubTitle=FontColorSubTitle  " +
                        ",Widget_FontSizeSubTitle=11 " +
                        ",Widget_BackColorText=BackColorText  " +
                        ",Widget_FontColorText=FontColorText  " +
                        ",Widget_FontSizeText=9 ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }

            try {
                // id is AUTOINCREMENT, so SQLite never reuses an id, even after deletes. checked
                // defaults to 0. The step for 52 inserts into this table.
                String sql = "CREATE TABLE MyMessages (\n" +
                        "    id      INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                        "    name    TEXT,\n" +
                        "    message TEXT,\n" +
                        "    checked NUMERIC DEFAULT (0) \n" +
                        ");\n";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
            try {
                String sql = " alter table MyNotes add column DateCreated TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyNotes add column DateModified TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // Every note gets the same creation and modification stamp: the current time in
                // milliseconds since the epoch, concatenated into the SQL as a quoted string.
                // Notes that existed before this step therefore cannot be told apart by these
                // dates.
                long currentTime = new Date().getTime();
                String sql = " update MyNotes set  DateCreated='"+String.valueOf(currentTime)+"', DateModified='"+String.valueOf(currentTime)+"'";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // Besides the version, this puts the settings widget theme back to 1, overwriting
                // what the step for 13 or the user set.
                String sql = " update MySettings set  " +
                        "version="+String.valueOf(version_needed)+", " +
                        "id_themewidget=1 " +
                        "where _ID=1 ";
                database.execSQL(sql);
            } catch (Exception ignored) {
            }
        }

        version_needed = 21;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column ShowNotif text ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // This flag is stored as uppercase 'FALSE', unlike the lowercase 'false' most
                // flags use, so a case-sensitive comparison with 'false' does not match it. The
                // same spelling is used by the steps for 22 and 23.
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", ShowNotif='FALSE' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 22;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column FingerprintReset text ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // FingerprintReset also starts as uppercase 'FALSE' on row 1.
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", FingerprintReset='FALSE' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 23;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column Vid_UseExtViewer text ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // Vid_UseExtViewer joins the other viewer flags but starts as uppercase 'FALSE'.
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", Vid_UseExtViewer='FALSE' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 24;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column pic_compress_value text ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column EncNewNote text ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // Pic_ResizeBig was first set by the step for 12; this puts it back to 'true' on
                // row 1, whatever the user had chosen. Compression starts at the string '75' and
                // new-note encryption at 'false'.
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", pic_compress_value='75' ,EncNewNote='false', Pic_ResizeBig='true' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 25;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column password_type text ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column password_pattern_size text ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // The lock type starts as the string 'pin' and the pattern size as '3'; both are
                // text columns.
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", password_type='pin', password_pattern_size='3' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 26;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column password_pattern_hidden text ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column password_try_count text ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column password_try_delay text ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // The try count and delay are stored as the strings '5' and '180', and the
                // hidden-pattern flag starts 'false'.
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", password_pattern_hidden='false', password_try_count='5', password_try_delay='180' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 27;
        if (currentVersion < version_needed) {
            try {
                // Reminders point to notes through id_note, which defaults to 0. Enabled defaults
                // to 'true' and StartTime to 0. Later columns come from the steps for 36, 38, 40
                // and 46.
                String sql = " CREATE TABLE MyReminders (\n" +
                        "                    _ID           INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                        "                    id_note       INTEGER DEFAULT (0),\n" +
                        "                    Enabled       TEXT    DEFAULT 'true',\n" +
                        "                    RepeatType    TEXT,\n" +
                        "                    RepeatDetails TEXT,\n" +
                        "                    LastDayInMonth TEXT,\n" +
                        "                    StartTime     NUMERIC DEFAULT (0)); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+" where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 28;
        if (currentVersion < version_needed) {
            try {
                // Labels on a note are plain text in one column, and label names get their own
                // MyLabels table. The step for 36 indexes MyNotes.Labels with NOCASE collation.
                String sql = " alter table MyNotes add column Labels TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " CREATE TABLE MyLabels (\n" +
                        "                    _ID           INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                        "                    LabelName    TEXT ); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+" where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 29;
        if (currentVersion < version_needed) {
            try {
                // zoom, zoomnote and zoomheight are TEXT with a numeric default of 1, so affinity
                // stores them as '1'. The update below rewrites zoom and zoomnote on row 1 but
                // leaves zoomheight at its default.
                String sql = " alter table MySettings add column zoom TEXT DEFAULT (1) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column zoomnote TEXT DEFAULT (1) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column ver_enc NUMERIC DEFAULT (1) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column zoomheight TEXT DEFAULT (1) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // ver_enc is declared with DEFAULT 1, but existing rows are set to 0 here and in
                // MyNotes and MyFiles below. 0 thus marks rows present before this step and 1
                // marks rows inserted later without a value. The same update also resets both
                // settings theme ids to 1.
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", ver_enc=0, zoom='1', zoomnote='1', id_theme=1, id_themewidget=1 where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyNotes add column ver_enc NUMERIC DEFAULT (1) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // Also resets every note's note and widget theme ids to 0, replacing the values
                // copied in the steps for 10 and 13.
                String sql = " update MyNotes set ver_enc=0, id_theme=0, id_themewidget=0  ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyFiles add column ver_enc NUMERIC DEFAULT (1) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MyFiles set ver_enc=0 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

        }

        version_needed = 30;
        if (currentVersion < version_needed) {
            try {
                // The TEXT column gets a numeric 5 as default and in the update, which affinity
                // stores as the string '5'.
                String sql = " alter table MySettings add column BackupGDriveCount TEXT DEFAULT (5) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+",BackupGDriveCount=5 where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 31;
        if (currentVersion < version_needed) {
            try {
                // The four search scopes (title, body, files, subfolders) all start 'true' on row
                // 1 and as column defaults.
                String sql = " alter table MySettings add column search_in_title TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column search_in_body TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column search_in_files TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column search_in_subfolders TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", search_in_title='true', search_in_body='true', search_in_files='true', search_in_subfolders='true' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

        }

        version_needed = 32;
        if (currentVersion < version_needed) {
            try {
                // Two more 'false' flags, written both as column defaults and explicitly on row 1.
                String sql = " alter table MySettings add column roundrect TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column Pdf_UseExtViewer TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", roundrect='false', Pdf_UseExtViewer='false' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

        }

        version_needed = 33;
        if (currentVersion < version_needed) {
            try {
                // Of the three save-button placements, only the floating one starts 'true'.
                String sql = " alter table MySettings add column buttonsave_float TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column buttonsave_top TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MySettings add column buttonsave_bottom TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", buttonsave_float='true', buttonsave_top='false', buttonsave_bottom='false' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

        }

        version_needed = 34;
        if (currentVersion < version_needed) {
            try {
                // Settings now gain the AddToTop flag that notes received in the step for 10; it
                // starts 'false'.
                String sql = " alter table MySettings add column AddToTop TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", AddToTop='false' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

        }

        version_needed = 36;
        if (currentVersion < version_needed) {
            try {
                // The column default already gives existing rows 'false'; the update writes the
                // same value explicitly.
                String sql = " alter table MyNotes add column FullIcon TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MyNotes set FullIcon='false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            // Adds the same change-tracking columns, indexes and triggers to eight tables. The
            // second argument is each table's key column, which the triggers use to find the row
            // they just touched. If a table does not exist, every statement for it fails and is
            // skipped.
            addSyncColumns(database,"MyNotes","_ID");
            addSyncColumns(database,"MyFiles","ID");
            addSyncColumns(database,"MyFilesParts","id");
            addSyncColumns(database,"MyIcons","ID");
            addSyncColumns(database,"MyLabels","_ID");
            addSyncColumns(database,"MyReminders","_ID");
            addSyncColumns(database,"MySettings","_ID");
            addSyncColumns(database,"MyMessages","id");

            try {
                // Drops older index names and recreates the same kinds of index under
                // ix_<table>_<column> names. IF EXISTS and IF NOT EXISTS let this run whether or
                // not the old or new indexes are present.
                String sql = " DROP INDEX IF EXISTS ixNoteName";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " DROP INDEX IF EXISTS ixLabels";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " DROP INDEX IF EXISTS ixid_parent";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " DROP INDEX IF EXISTS MyFiles_id_note";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " DROP INDEX IF EXISTS MyFilesParts_id_file";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " CREATE INDEX IF NOT EXISTS ix_MyNotes_NoteName ON MyNotes (NoteName COLLATE NOCASE ASC); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " CREATE INDEX IF NOT EXISTS ix_MyNotes_Labels ON MyNotes ( Labels COLLATE NOCASE ASC ); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " CREATE INDEX IF NOT EXISTS ix_MyNotes_id_parent ON MyNotes (id_parent); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " CREATE INDEX IF NOT EXISTS ix_MyFiles_id_note ON MyFiles (id_note ASC); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " CREATE INDEX IF NOT EXISTS ix_MyFilesParts_id_file ON MyFilesParts (id_file ASC); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // Reminders get a type, which starts at 0 for every existing row, and a name that
                // the step for 37 fills from the linked note.
                String sql = " alter table MyReminders add column ReminderType INTEGER DEFAULT (0) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " alter table MyReminders add column ReminderName TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MyReminders set  ReminderType=0  ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // EditByCheckbox starts 'false'; the version update after it also marks the end of
                // this step.
                String sql = " alter table MySettings add column EditByCheckbox TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+", EditByCheckbox='false' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

        }

        version_needed = 37;
        if (currentVersion < version_needed) {
            try {
                // The first index speeds NOCASE lookups on MyFiles.filename. The next one, despite
                // its name, indexes MyNotes.Labels like ix_MyNotes_Labels from the step for 36.
                String sql = " CREATE INDEX IF NOT EXISTS ix_MyFiles_filename ON MyFiles ( filename COLLATE NOCASE ASC);";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " CREATE INDEX IF NOT EXISTS ix_MyFiles_FileName ON MyNotes ( Labels COLLATE NOCASE ASC ); ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " CREATE INDEX IF NOT EXISTS ix_MyReminders_ReminderType ON MyReminders ( ReminderType COLLATE NOCASE ASC);";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " CREATE INDEX IF NOT EXISTS ix_MyReminders_ReminderName ON MyReminders ( ReminderName COLLATE NOCASE ASC);";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // Removes a table named sync if present; IF EXISTS keeps this from failing on
                // databases that never had it.
                String sql = " DROP TABLE IF EXISTS sync ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // Fills ReminderName from the linked note's NoteName, cut before the first
                // '<vn.fldpart>' marker. For 'Shopping<vn.fldpart>rest', INSTR gives 9 and
                // SUBSTR(...,1,8) yields 'Shopping'; a name without the marker is copied whole.
                // The outer WHERE leaves reminders whose id_note matches no note unchanged.
                String sql = " Update MyReminders set ReminderName = (select case when INSTR(MyNotes.NoteName, '<vn.fldpart>')>0 then SUBSTR(MyNotes.NoteName,1,INSTR(MyNotes.NoteName, '<vn.fldpart>')-1) else MyNotes.NoteName end  from MyNotes where MyNotes._ID=MyReminders.id_note ) where id_note in (select _ID from MyNotes) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+" where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 38;
        if (currentVersion < version_needed) {
            try {
                // ReminderData is added with no default, so existing reminders read NULL there.
                String sql = " alter table MyReminders add column ReminderData TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+" where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 39;
        if (currentVersion < version_needed) {
            try {
                // Note icon ids are remapped in two ordered passes. First, ids 1 to 100 become
                // negative (19 becomes -19); then ids above 100 drop by 100 (105 becomes 5). Doing
                // the negation first keeps the shifted ids, which land in 1 to 100, from being
                // negated as well. NULL ids match neither pass.
                String sql = " update MyNotes set id_icon=-id_icon where id_icon is not null and id_icon>0 and id_icon<=100 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MyNotes set id_icon=id_icon-100 where id_icon>100 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // MyIcons rows 1 to 100 are deleted before the rest are shifted down by 100, so a
                // shifted row (105 to 5) is not deleted and does not collide with a row still
                // holding its new id.
                String sql = " delete from MyIcons where id>0 and id<=100";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MyIcons set id=id-100 where id>100";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+" where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 40;
        if (currentVersion < version_needed) {

            try {
                // Reminders gain notification options: bypassing do-not-disturb, sound, vibration
                // and light. Empty-string defaults mean no specific sound, pattern or color is
                // stored; the light on and off times default to '500' and '1000'.
                String sql = " alter table MyReminders add column bypassDnd TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyReminders add column soundEnabled TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyReminders add column soundUri TEXT DEFAULT ('') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyReminders add column vibrationEnabled TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyReminders add column vibrationPattern TEXT DEFAULT ('') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyReminders add column lightEnabled TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyReminders add column lightColor TEXT DEFAULT ('') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyReminders add column lightOnMs TEXT DEFAULT ('500') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MyReminders add column lightOffMs TEXT DEFAULT ('1000') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // Writes the same values as the column defaults onto every existing reminder,
                // because the update has no WHERE.
                String sql = " update MyReminders set" +
                        " bypassDnd='false', " +
                        "soundEnabled='true', " +
                        " soundUri='', " +
                        " vibrationEnabled='true', " +
                        " vibrationPattern='', " +
                        "lightEnabled='true', " +
                        "lightColor='', " +
                        "lightOnMs='500', " +
                        "lightOffMs='1000' " +
                        " ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version="+String.valueOf(version_needed)+" where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 41;
        if (currentVersion < version_needed) {
            try {
                // ReturnFromEditor starts as the string '0' on row 1.
                String sql = " alter table MySettings add column ReturnFromEditor TEXT DEFAULT ('0') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version=" + String.valueOf(version_needed) + ", ReturnFromEditor='0' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 42;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column biometric TEXT DEFAULT ('0') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version=" + String.valueOf(version_needed) + " where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // Runs after the biometric column exists. It sets biometric to '2' on row 1 only
                // when the older use_fingerprint flag is 'true'; otherwise the column default '0'
                // stays. The version write above is in its own try, so it takes effect even if
                // this update fails.
                String sql = " update MySettings set  biometric='2' where _id=1 and use_fingerprint='true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 43;
        if (currentVersion < version_needed) {
            try {
                // autonotename starts 'true' both as the column default and on row 1.
                String sql = " alter table MySettings add column autonotename TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version=" + String.valueOf(version_needed) + ", autonotename='true' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 44;
        if (currentVersion < version_needed) {
            try {
                // Notes and settings each get SortType, a text column defaulting to '0'. The step
                // for 51 remaps its values.
                String sql = " alter table MyNotes add column SortType TEXT DEFAULT ('0') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column SortType TEXT DEFAULT ('0') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version=" + String.valueOf(version_needed) + ", SortType='0' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 45;
        if (currentVersion < version_needed) {
            try {
                // Four password-related settings start as '0', '0', '0' and 'false' on row 1.
                // password_for_clear is read again by the step for 52.
                String sql = " alter table MySettings add column ShortPassword TEXT DEFAULT ('0') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column ver_lockpattern TEXT DEFAULT ('0') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column password_try_count_delete TEXT DEFAULT ('0') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column password_for_clear TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version=" + String.valueOf(version_needed) + ", " +
                        "ShortPassword='0', " +
                        "ver_lockpattern='0', " +
                        "password_try_count_delete='0', " +
                        "password_for_clear='false' " +
                        "where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // Drops MyThemes with all its rows, including the three presets from the step for
                // 5. IF EXISTS keeps this from failing when the table is absent.
                String sql = " DROP TABLE IF EXISTS MyThemes ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 46;
        if (currentVersion < version_needed) {
            try {
                // MoveCheckedToBottom is added to both notes and settings with default 'false'.
                // CursorPlace is INTEGER with a quoted '0' default, which affinity stores as the
                // integer 0.
                String sql = " alter table MyNotes add column MoveCheckedToBottom TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column ShowCount TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column CursorPlace INTEGER DEFAULT ('0') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column MoveCheckedToBottom TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column DayNight TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version=" + String.valueOf(version_needed) + ", ShowCount='true', CursorPlace=0, MoveCheckedToBottom='false', DayNight='false' where _id=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // RepeatStep is TEXT, so the numeric 1 written below is stored as '1' on every
                // reminder.
                String sql = " alter table MyReminders add column RepeatStep TEXT DEFAULT ('1') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MyReminders set RepeatStep=1 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 47;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column message_clear TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column EditByDblClick TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
            try {
                // From this step on, most settings updates carry no WHERE, so every MySettings row
                // is written, not only _id=1.
                String sql = " update MySettings set  version=" + String.valueOf(version_needed) + ", " +
                        "message_clear='true', " +
                        "EditByDblClick='false' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 48;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column ListType INTEGER DEFAULT (0) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column ShowNoteDataInList TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column ShowNoteDataEncInList TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column ShowNoteLabelsInList TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column ShowNoteNumInList TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // ListType is an integer starting at 0. Of the four list-display flags, only
                // ShowNoteLabelsInList starts 'true'.
                String sql = " update MySettings set  version=" + String.valueOf(version_needed) + ", " +
                        "ListType=0, " +
                        "ShowNoteDataInList='false', " +
                        "ShowNoteDataEncInList='false', " +
                        "ShowNoteLabelsInList='true', " +
                        "ShowNoteNumInList='false' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 49;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column AutoLinkWeb TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column AutoLinkEmail TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " alter table MySettings add column AutoLinkPhone TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                // Web, e-mail and phone auto-linking all start 'true'. The step for 60 copies
                // these three values into every note.
                String sql = " update MySettings set  version=" + String.valueOf(version_needed) + ", " +
                        "AutoLinkWeb='true', " +
                        "AutoLinkEmail='true', " +
                        "AutoLinkPhone='true' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }
        }

        version_needed = 50;
        if (currentVersion < version_needed) {
            try {
                // AutoFormat starts 'true' on every settings row.
                String sql = " alter table MySettings add column AutoFormat TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

            try {
                String sql = " update MySettings set  version=" + String.valueOf(version_needed) + ", " +
                        "AutoFormat='true' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) {
            }

        }

        version_needed = 51;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MyNotes add column SortDesc TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                // SQLite evaluates every SET expression against the old row, so both expressions
                // see the SortType from before this update. Old 4 becomes SortType 2 with SortDesc
                // 1, and old 3 stays 3 with SortDesc 0. The even codes 2, 4 and 6 thus fold into
                // 1, 2 and 3 plus a descending flag, stored as 1 or 0 even though the column
                // default is 'false'.
                String sql = " update MyNotes set  " +
                        " SortType = case when SortType=2 then 1 when SortType=4 then 2 when SortType=6 then 3 else SortType end, " +
                        " SortDesc = case  when SortType in (2,4,6) then 1 else 0 end ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column SortDesc TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column ShowNoteSize TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                // Applies the same SortType and SortDesc remapping to the settings rows and starts
                // ShowNoteSize as 'false', in one statement together with the version.
                String sql = " update MySettings set  " +
                        " version=" + String.valueOf(version_needed) + ", " +
                        " ShowNoteSize='false', " +
                        " SortType = case when SortType=2 then 1 when SortType=4 then 2 when SortType=6 then 3 else SortType end, " +
                        " SortDesc = case  when SortType in (2,4,6) then 1 else 0 end";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        version_needed = 52;
        if (currentVersion < version_needed) {
            try {
                // Adds one MyMessages row named 'password_for_clear', whose text is the localized
                // string bound through the ? placeholder, but only when some settings row has that
                // flag 'true'. It has to run before the update below, which clears the flag on
                // every row and would make the EXISTS test fail.
                String sql = "insert into MyMessages (name,message) select 'password_for_clear',? where exists (select _ID from MySettings where password_for_clear='true' limit 1)    ";
                database.execSQL(sql, new Object[]{context.getString(R.string.password_for_clear)});
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set  " +
                        " version=" + String.valueOf(version_needed) + ", " +
                        " password_for_clear='false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        version_needed = 53;
        if (currentVersion < version_needed) {
            try {
                // Both new flags start 'false' on every settings row.
                String sql = " alter table MySettings add column AllowEmptyPassword TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column LongClickCopyText TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set  " +
                        " version=" + String.valueOf(version_needed) + ", " +
                        " AllowEmptyPassword='false', " +
                        " LongClickCopyText='false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }


        version_needed = 54;
        if (currentVersion < version_needed) {
            try {
                // Audio joins the other viewer flags and starts 'false'.
                String sql = " alter table MySettings add column Audio_UseExtViewer TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set  " +
                        " version=" + String.valueOf(version_needed) + ", " +
                        " Audio_UseExtViewer='false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }


        version_needed = 55;
        if (currentVersion < version_needed) {
            try {
                // UseEnterAfterPassword starts 'false' on every settings row.
                String sql = " alter table MySettings add column UseEnterAfterPassword TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set  " +
                        " version=" + String.valueOf(version_needed) + ", " +
                        " UseEnterAfterPassword='false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                // Sets BackColor to NULL on every note that had one, so after this step no note
                // keeps a stored background color.
                String sql = " update MyNotes set  " +
                        " BackColor=null where BackColor is not null ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        version_needed = 56;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column MyColors TEXT DEFAULT ('') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column HideSections TEXT DEFAULT ('') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                // MyColors is filled with a comma-separated list of hex color codes that begins
                // with a comma. HideSections is set to 'false' although its column default is an
                // empty string.
                String sql = " update MySettings set " +
                        "version=" + String.valueOf(version_needed) + ", " +
                        "HideSections='false', " +
                        "MyColors=',#ffffff,#C0C0C0,#808080,#000000,#800000,#FF0000,#800080,#FF00FF,#FFFF00,#808000,#00FF00,#008000,#00FFFF,#008080,#0000FF,#000080,#F08080,#FFA07A,#FF6347,#FF8C00,#FFA500,#FFD700,#F0E68C,#BDB76B,#BA55D3,#9370DB,#8A2BE2,#4B0082,#6A5ACD,#4682B4,#2E8B57,#006400,#8FBC8F,#708090' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            // Runs the tracking setup again on the same eight tables. Each call drops and
            // recreates the triggers, and its last statement gives every row a fresh _rowID,
            // TimeSync 0 and a new TimeChange. A database starting below 36 therefore gets these
            // resets three times in one pass, from the steps for 36, 56 and 57.
            addSyncColumns(database,"MyNotes","_ID");
            addSyncColumns(database,"MyFiles","ID");
            addSyncColumns(database,"MyFilesParts","id");
            addSyncColumns(database,"MyIcons","ID");
            addSyncColumns(database,"MyLabels","_ID");
            addSyncColumns(database,"MyReminders","_ID");
            addSyncColumns(database,"MySettings","_ID");
            addSyncColumns(database,"MyMessages","id");
        }

        version_needed = 57;
        if (currentVersion < version_needed) {
            try {
                // This step writes only the version before the tracking setup runs once more.
                String sql = " update MySettings set "+
                        "version=" + String.valueOf(version_needed);
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            addSyncColumns(database,"MyNotes","_ID");
            addSyncColumns(database,"MyFiles","ID");
            addSyncColumns(database,"MyFilesParts","id");
            addSyncColumns(database,"MyIcons","ID");
            addSyncColumns(database,"MyLabels","_ID");
            addSyncColumns(database,"MyReminders","_ID");
            addSyncColumns(database,"MySettings","_ID");
            addSyncColumns(database,"MyMessages","id");
        }

        version_needed = 58;
        if (currentVersion < version_needed) {
            try {
                String sql = " update MyFiles set  "+
                        " filetime=0 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                // Per-note HideSections gets 'false' through the column default, and the settings
                // flag is set to 'false' on every row.
                String sql = " alter table MyNotes add column HideSections TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set "+
                        "version=" + String.valueOf(version_needed) + ", " +
                        "HideSections='false' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        version_needed = 59;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MyFiles add column filetime INTEGER DEFAULT (0) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                // PolicyAccepted starts 'false' both as the default and on every settings row.
                String sql = " alter table MySettings add column PolicyAccepted TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set "+
                        "version=" + String.valueOf(version_needed) + ", " +
                        "PolicyAccepted='false', " +
                        "PasswordRecovery=0 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        version_needed = 60;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column PasswordRecovery TEXT DEFAULT (0) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column PasswordRecoveryQuestion TEXT DEFAULT ('') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column PasswordRecoveryPass TEXT DEFAULT ('') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            {
                // From here on, each statement is built outside its try inside a bare block, which
                // only limits the scope of sql; the behaviour is the same as in the other steps.
                String sql = " alter table MyNotes add column AutoLinkWeb TEXT DEFAULT ('false') ";
                try {
                    database.execSQL(sql);
                } catch (SQLiteException ignored) { }
            }

            {
                String sql = " alter table MyNotes add column AutoLinkEmail TEXT DEFAULT ('false') ";
                try {
                    database.execSQL(sql);
                } catch (SQLiteException ignored) { }
            }

            {
                String sql = " alter table MyNotes add column AutoLinkPhone TEXT DEFAULT ('false') ";
                try {
                    database.execSQL(sql);
                } catch (SQLiteException ignored) { }
            }

            {
                // Copies the global auto-link flags from settings row 1 into every note. If row 1
                // is missing, the subquery yields NULL and every note's flag becomes NULL. These
                // copies depend on the columns added just above; if an ALTER fails, the matching
                // copy fails with it and is skipped.
                String sql = " update MyNotes set AutoLinkWeb = (select AutoLinkWeb from MySettings where _id=1) ";
                try {
                    database.execSQL(sql);
                } catch (SQLiteException ignored) { }
            }

            {
                String sql = " update MyNotes set AutoLinkEmail = (select AutoLinkEmail from MySettings where _id=1) ";
                try {
                    database.execSQL(sql);
                } catch (SQLiteException ignored) { }
            }

            {
                String sql = " update MyNotes set AutoLinkPhone = (select AutoLinkPhone from MySettings where _id=1) ";
                try {
                    database.execSQL(sql);
                } catch (SQLiteException ignored) { }
            }

            try {
                String sql = " update MySettings set "+
                        "version=" + String.valueOf(version_needed) + " ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        version_needed = 61;
        if (currentVersion < version_needed) {
            try {
                // NoteNameRows is INTEGER with a quoted default '2', stored as the integer 2 by
                // affinity. The folder for new notes starts at 0.
                String sql = " alter table MySettings add column NoteNameRows INTEGER DEFAULT ('2') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column id_folder_for_new_notes INTEGER DEFAULT (0) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set "+
                        "version=" + String.valueOf(version_needed) + ", " +
                        "NoteNameRows='2',"+
                        "id_folder_for_new_notes=0 ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        version_needed = 62;
        if (currentVersion < version_needed) {
            try {
                // Pattern vibration starts 'true'.
                String sql = " alter table MySettings add column password_pattern_vibration TEXT DEFAULT ('true') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set "+
                        "version=" + String.valueOf(version_needed) + ", " +
                        "password_pattern_vibration='true' ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        version_needed = 63;
        if (currentVersion < version_needed) {
            try {
                String sql = " alter table MySettings add column ScreenshotMain TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column ScreenshotPassword TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column ScreenshotNote TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column ScreenshotNoteEnc TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                // Screenshot, added as 'false' by the step for 18, is now set to 'true' on every
                // settings row, together with ScreenshotMain and ScreenshotNote. The password and
                // encrypted-note variants start 'false'.
                String sql = " update MySettings set "+
                        "version=" + String.valueOf(version_needed) + ", " +
                        "Screenshot='true', " +
                        "ScreenshotMain='true', " +
                        "ScreenshotPassword='false', " +
                        "ScreenshotNote='true', " +
                        "ScreenshotNoteEnc='false' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

        }

        version_needed = 64;
        if (currentVersion < version_needed) {
            try {
                // The settings flag and the per-file external column both start 'false'. The
                // MyFiles update has no WHERE, so every file row is marked.
                String sql = " alter table MySettings add column filesExternal TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set "+
                        "version=" + String.valueOf(version_needed) + ", " +
                        "filesExternal='false' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MyFiles add column external TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MyFiles set " +
                        "external='false' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        version_needed = 65;
        if (currentVersion < version_needed) {
            try {
                // BackupFolderSync starts empty on every settings row.
                String sql = " alter table MySettings add column BackupFolderSync TEXT DEFAULT ('') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set "+
                        "version=" + String.valueOf(version_needed) + ", " +
                        "BackupFolderSync='' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

        }

        version_needed = 66;
        if (currentVersion < version_needed) {
            try {
                // Repeats column additions from the steps for 59 and 60. Where those columns
                // already exist, the ALTERs fail and are skipped, and only the version write has
                // an effect.
                String sql = " alter table MyFiles add column filetime INTEGER DEFAULT (0) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column PasswordRecoveryQuestion TEXT DEFAULT ('') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set "+
                        "version=" + String.valueOf(version_needed) + " " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }


        }

        version_needed = 67;
        if (currentVersion < version_needed) {
            try {
                // ListTypeDex and ScreenshotDex start at 0 and 'false'. linkUri on MyFiles has no
                // default and reads NULL for existing files.
                String sql = " alter table MySettings add column ListTypeDex INTEGER DEFAULT (0) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column ScreenshotDex TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MyFiles add column linkUri TEXT ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set "+
                        "version=" + String.valueOf(version_needed) + ", " +
                        "ListTypeDex=0, " +
                        "ScreenshotDex='false' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }


        }

        version_needed = 68;
        // The first step that forceUpgrade also triggers. The update below resets cursor positions
        // and TitleEnc on every note each time it runs.
        if ((currentVersion < version_needed) || forceUpgrade) {
            try {
                String sql = " alter table MyNotes add column cursorNumEdit TEXT DEFAULT (0) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MyNotes add column cursorNumPos TEXT DEFAULT (0) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MyNotes add column TitleEnc TEXT DEFAULT('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column TitleEnc TEXT DEFAULT('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MyNotes set " +
                        "cursorNumEdit=0, " +
                        "cursorNumPos=0, " +
                        "TitleEnc='false' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set " +
                        "version=" + String.valueOf(version_needed) + " " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

        }

        version_needed = 69;
        // Forced like the step above; DateCreatedInList goes back to 'false' on every settings row
        // on each run.
        if ((currentVersion < version_needed) || forceUpgrade) {
            try {
                String sql = " alter table MySettings add column DateCreatedInList TEXT DEFAULT ('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set " +
                        "version=" + String.valueOf(version_needed) + ", " +
                        "DateCreatedInList='false' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

        }


        version_needed = 70;
        // The only step that forceAutoSave triggers. Each run writes DateInList=1 and
        // AutoSave='false' to every settings row.
        if ((currentVersion < version_needed) || forceUpgrade||forceAutoSave) {
            try {
                String sql = " alter table MySettings add column DateInList INTEGER DEFAULT (0) ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " alter table MySettings add column AutoSave TEXT DEFAULT('false') ";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

            try {
                String sql = " update MySettings set " +
                        "version=" + String.valueOf(version_needed) + ", " +
                        "DateInList=1, " +
                        "AutoSave='false' " +
                        "";
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }

        }

        // Cleared only when the chain finishes without an uncaught exception.
        upgrading = false;
    }

    /**
     * Gives a table the columns TimeChange, TimeSync, _rowID and SortOrder, an index on each, and
     * insert and update triggers that keep TimeChange, _rowID and SortOrder filled. It then stamps
     * all existing rows. table and key_field are concatenated straight into SQL, so they must be
     * plain identifiers. It takes its own database argument instead of the static field. Each
     * statement is tried on its own, so calling it again on a prepared table adds nothing but
     * rebuilds the triggers and restamps every row.
     */
    public static void addSyncColumns(SQLiteDatabase database, String table, String key_field) {
        {
            // TimeChange is declared INTEGER, but the triggers write CURRENT_TIMESTAMP, a text
            // value of the form YYYY-MM-DD HH:MM:SS. SQLite keeps it as text because it cannot be
            // converted to a number.
            String sql = " alter table "+ table +" add column TimeChange INTEGER DEFAULT (0) ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            String sql = " alter table "+ table +" add column TimeSync INTEGER DEFAULT (0) ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            // Holds the random identifier that the insert trigger and the final update generate;
            // it has no default, so it stays NULL until one of them runs.
            String sql = " alter table "+ table +" add column _rowID TEXT ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            String sql = " alter table "+ table +" add column SortOrder INTEGER DEFAULT (0) ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            // For MyNotes this creates ix_MyNotes_TimeChange. IF NOT EXISTS makes repeated calls a
            // no-op for the index.
            String sql = " CREATE INDEX IF NOT EXISTS ix_"+ table +"_TimeChange ON "+ table +" (TimeChange); ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            String sql = " CREATE INDEX IF NOT EXISTS ix_"+ table +"_TimeSync ON "+ table +" (TimeSync); ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            // The name gets a double underscore because the column name itself starts with one,
            // e.g. ix_MyNotes__rowID.
            String sql = " CREATE INDEX IF NOT EXISTS ix_"+ table +"__rowID ON "+ table +" (_rowID); ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            String sql = " CREATE INDEX IF NOT EXISTS ix_"+ table +"_SortOrder ON "+ table +" (SortOrder); ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            // Dropping the trigger first lets the CREATE below install the current body; CREATE
            // with IF NOT EXISTS alone would leave an older trigger in place.
            String sql = " DROP TRIGGER IF EXISTS tg"+ table +"_Update; ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            // After any update of a row where the writer did not raise TimeChange (the new value
            // is not greater than the old one, or is NULL), the trigger stamps that row, found
            // through key_field, with the current time. A writer that supplies a larger TimeChange
            // keeps its value. The trigger's own UPDATE does not fire it again while SQLite's
            // recursive_triggers setting is off, which is the default.
            String sql = " CREATE TRIGGER IF NOT EXISTS tg"+table+"_Update \n" +
                    " AFTER UPDATE \n " +
                    "ON "+table+"\n " +
                    "FOR EACH ROW \n " +
                    "     WHEN NEW.TimeChange <= OLD.TimeChange or NEW.TimeChange is null \n " +
                    "BEGIN \n " +
                    "     UPDATE "+table+" SET TimeChange = CURRENT_TIMESTAMP \n " +
                    "     WHERE "+key_field+" = NEW."+key_field+";\n " +
                    "END;";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            // Dropped and recreated for the same reason as the update trigger, so the body always
            // matches the key_field of the latest call.
            String sql = " DROP TRIGGER  IF EXISTS tg"+table+"_Insert; ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            // After each insert, the new row gets a random _rowID, the current time, and a
            // SortOrder one above the table's maximum. The maximum includes the new row, which
            // holds its default 0: with existing orders 1, 2 and 5 the new row gets 6, and on an
            // otherwise empty table it gets 1. An inserted row with an explicit larger SortOrder,
            // say 10, ends up with 11.
            String sql = " CREATE TRIGGER IF NOT EXISTS tg"+table+"_Insert \n " +
                    "AFTER INSERT \n " +
                    "ON "+table+"\n " +
                    "FOR EACH ROW \n " +
                    "BEGIN \n " +
                    "UPDATE "+table+"\n " +
                    "SET \n" +
                    "   _rowID = lower(hex(randomblob(4) ) ) || '-' || lower(hex(randomblob(2) ) ) || '-4' || substr(lower(hex(randomblob(2) ) ), 2) || '-' || substr('89ab', abs(random() ) % 4 + 1, 1) || substr(lower(hex(randomblob(2) ) ), 2) || '-' || lower(hex(randomblob(6) ) ) \n " +
                    " ,TimeChange=CURRENT_TIMESTAMP \n " +
                    " ,SortOrder = (SELECT case when max(SortOrder) is null then 0 else max(SortOrder) end FROM "+table+") + 1 \n " +
                    "WHERE "+key_field+" = NEW."+key_field+";\n " +
                    "END;";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }

        {
            // Gives every row a new random _rowID in the same layout as the insert trigger, a
            // fresh TimeChange and TimeSync 0, so each call resets tracking for all rows. The
            // layout is 8 hex characters, a dash, 4 hex, a dash, '4' plus 3 hex, a dash, one of 8,
            // 9, a or b plus 3 hex, a dash, and 12 hex: 36 characters in all, the shape of a
            // random version-4 UUID.
            String sql = " update "+table+" set TimeChange=CURRENT_TIMESTAMP, TimeSync=0, _rowID=lower(hex(randomblob(4) ) ) || '-' || lower(hex(randomblob(2) ) ) || '-4' || substr(lower(hex(randomblob(2) ) ), 2) || '-' || substr('89ab', abs(random() ) % 4 + 1, 1) || substr(lower(hex(randomblob(2) ) ), 2) || '-' || lower(hex(randomblob(6) ) )  ";
            try {
                database.execSQL(sql);
            } catch (SQLiteException ignored) { }
        }
    }

    /**
     * Replaces the icon blob in MyIcons row 19 with the bundled noteicon19 drawable encoded as
     * PNG, marking it as a system icon named noteicon19. It only updates, so nothing changes if
     * row 19 does not exist. Failures appear as an error toast instead of being thrown, so the
     * step chain continues.
     */
    public void updateIcon19()
    {
        if (context == null) return;
        try {
            // Opens its own handle through AppCore instead of using the static field, and gives it
            // back with releaseDatabase after the write.
            SQLiteDatabase db = AppCore.appState.openDatabase();
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.noteicon19);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless and Bitmap.compress ignores the quality argument for it, so 0 does
            // not degrade the image.
            bm.compress(Bitmap.CompressFormat.PNG, 0, baos);
            byte[] blob_icon = baos.toByteArray();
            ContentValues values = new ContentValues();
            values.put("icondata", blob_icon);
            values.put("system", 1);
            values.put("iconname", "noteicon19");
            // Matches the row with a literal id in the WHERE text; ContentValues passes the blob,
            // flag and name as bound values.
            db.update("MyIcons", values, "id=19", null);
            AppCore.appState.releaseDatabase(db);
        } catch (Exception e) {
            // Shows the exception message as a toast; a decode failure, which would make bm null,
            // ends up here too.
            AppCore.appState.showErrorToast(e.getMessage());
        }
    }

    /**
     * General form of updateIcon19: decodes the drawable given by icon_id and writes it into
     * MyIcons row num, named noteicon followed by num. For example, num 90 gives iconname
     * 'noteicon90' and the WHERE clause id=90. Like updateIcon19, it only updates and reports
     * failures as a toast.
     */
    public void storeIcon(int icon_id, int num)
    {
        if (context == null) return;
        try {
            SQLiteDatabase db = AppCore.appState.openDatabase();
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), icon_id);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 0, baos);
            byte[] blob_icon = baos.toByteArray();
            ContentValues values = new ContentValues();
            values.put("icondata", blob_icon);
            values.put("system", 1);
            values.put("iconname", "noteicon" + String.valueOf(num));
            // The row number goes into the WHERE as text; a num with no matching row updates
            // nothing and raises no error.
            db.update("MyIcons", values, "id=" + String.valueOf(num), null);
            AppCore.appState.releaseDatabase(db);
        } catch (Exception e) {
            AppCore.appState.showErrorToast(e.getMessage());
        }
    }

    /**
     * Runs the whole chain on the calling thread. Nothing here starts a thread or a transaction,
     * so each statement commits on its own unless the caller holds a transaction open on the same
     * handle.
     */
    @Override
    public void run() {
        upgradeSchema();
    }
}
