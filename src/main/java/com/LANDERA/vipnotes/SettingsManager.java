/*
 * Builds the app's settings catalogue and keeps it in sync with the single MySettings row whose
 * _ID is 1. initSettings fills an ordered list of sections and settings with their defaults and
 * widget metadata, then calls loadFromDatabase to overwrite each value from that row and copy it
 * into pendingValue. Callers read and change values by key through the typed getters and setters,
 * which touch only the in-memory list; saveToDatabase writes every value back in one UPDATE.
 * Loading also fills shared state on AppCore.appState and LockSettings (encrypted key, encryption
 * mode, unread message count) and can mark the session unlocked. Two static helpers fill spinner
 * item lists from ThemeManager.themes and return the position to preselect.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.TextView;

import com.LANDERA.vipnotes.lock.LockSettings;

import java.util.ArrayList;

/**
 * Creating an instance already reads the database, because the constructor runs initSettings,
 * which ends with loadFromDatabase.
 */
public class SettingsManager {

    /**
     * Used by initSettings to load the string arrays that label the spinner entries; it must be
     * set before initSettings runs.
     */
    Context context;
    /**
     * Sections in display order; initSettings clears and refills this list on every call.
     */
    public ArrayList <Section> sections =new ArrayList<>();
    /**
     * Every setting key must match a column name in MySettings. loadFromDatabase reads the column
     * named by the key, and saveToDatabase writes key=value in list order. Lookups by key stop at
     * the first match, so a duplicate key would shadow any later entry.
     */
    public ArrayList <Setting> settings =new ArrayList<>();
    /**
     * 1800000 bytes is the largest file part stored in one row, just under the 2 MB cursor window.
     */
    int partSize = 1800000;
    int maxPicSide = 4096;
    int previewMaxSide = 150;

    /**
     * The context is stored before initSettings, which needs it for resources, and the database
     * must be usable because loading follows at once.
     */
    public SettingsManager(Context context) {
        this.context=context;
        initSettings();
    }

    /**
     * Values are always held as strings; the value type only says how the string should be read.
     */
    enum ValueType{String,Int,Long,Boolean};
    /**
     * Chooses which control edits a setting. Only Spinner, CheckBox, EditText and SeekBar are
     * assigned in initSettings.
     */
    enum WidgetType{EditText,CheckBox,Spinner,SeekBar,RadioGroup,TextView};

    /**
     * A named group of settings. label and panel start as null and nothing in this class assigns
     * them.
     */
    public class Section {
        String name="";
        int titleResId;
        boolean selected=false;
        TextView label=null;
        MyPanel panel=null;
        Section(String name, int titleResId) {
            this.name=name;
            this.titleResId=titleResId;
        }
    }

    /**
     * One column of MySettings, with its current value and the metadata for the control that edits
     * it.
     */
    public class Setting {
        Section section;
        String key="";
        String value="";
        /**
         * Made equal to value by loadFromDatabase. setValue and saveToDatabase both leave it
         * untouched, so it keeps the loaded value until the next load.
         */
        String pendingValue="";
        ValueType valueType=ValueType.String;
        WidgetType widgetType=WidgetType.EditText;
        int labelResId;
        int descResId;
        int defaultInt=0;
        /**
         * SQL that returns rows with itemValue, itemName and num columns, giving the spinner
         * choices in num order.
         */
        String entriesQuery="";
        /**
         * Spinner labels from a resource array. Where entryValues is also set, as for lang, the
         * two arrays pair up by index.
         */
        String[] entryLabels = null;
        String[] entryValues = null;
        String[] entries;
        /**
         * A boxed Boolean that defaults to false; initSettings sets it to true for lang and the
         * Screenshot settings.
         */
        Boolean enabled=false;
        boolean reloadOnChange=false;
        boolean readOnly=false;
        /**
         * stepSize, stepMin and stepMax bound the numeric controls. For example,
         * pic_compress_value runs from 5 to 100 in steps of 5, which gives 20 positions.
         */
        int stepSize;
        int stepMin=0;
        int stepMax=0;
        int minValue=0;
        int maxValue=0;
        int hintResId;
        int maxLimit=0;
        int maxChars=0;
        /**
         * In this file altKey is only ever set to the same text as key, for the note and send
         * settings.
         */
        String altKey="";

        Setting(Section section, String key, String value, ValueType valueType, WidgetType widgetType, int labelResId, int descResId) {
            this.section=section;
            this.key=key;
            this.value=value;
            this.valueType=valueType;
            this.widgetType=widgetType;
            this.labelResId=labelResId;
            this.descResId=descResId;
        }

        /**
         * Boolean.valueOf returns true only for "true" in any letter case, so an empty or unknown
         * value reads as false.
         */
        public boolean getBoolean() {
            return Boolean.valueOf(value);
        }

        /**
         * An empty or non-numeric value makes Integer.valueOf throw NumberFormatException. This
         * differs from the manager-level getInt(key), which turns an empty value into 0.
         */
        public int getInt() {
            return Integer.valueOf(value);
        }
    }

    /**
     * Pairs a stored value with the text shown for it. toString returns the label, so list
     * adapters that call toString display the label while the value stays with the entry.
     */
    public static class ListEntry {
        String value;
        String label;
        public ListEntry(String label, String value) {
            this.label=label;
            this.value=value;
        }
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Starts the loop at theme index 1, so the first theme never reaches items and each list
     * position is i - 1. If setting.value matches the id of the theme at index 3, the result is 2.
     * With no match the result stays 0. Each item takes its color from the theme style's
     * colorPrimary, and colorAccent goes into unusedFlag. An exception is logged, and items keeps
     * whatever was added before it.
     */
    public static int loadIconsAndFindSelected(Context context, ArrayList <IconSpinnerAdapter.SpinnerItem> items, SettingsManager.Setting setting) {
        //context нужен для получения цветов из темы
        int selected = 0;
        try {

            for (int i = 1; i < ThemeManager.themes.size(); i++) {
                ThemeManager.ThemeEntry theme = ThemeManager.themes.get(i);
                IconSpinnerAdapter.SpinnerItem item = new IconSpinnerAdapter.SpinnerItem(String.valueOf(theme.id), theme.name, ThemeManager.getStyleColor(context, theme.styleRes, R.attr.colorPrimary));
                item.unusedFlag = ThemeManager.getStyleColor(context, theme.styleRes, R.attr.colorAccent);
                items.add(item);
                if (item.getId().equals(setting.value)) {
                    selected = i - 1;
                }
            }

        } catch (Exception e) {
            AppCore.appState.logError(e.getMessage());
        }
        return selected;

    }

    /**
     * Unlike loadIconsAndFindSelected, this includes every theme, so the list position equals the
     * theme index. It matches by comparing the item id with the decimal text of id, and returns 0
     * when nothing matches.
     */
    public static int loadIconsAndFindById(Context context,ArrayList <IconSpinnerAdapter.SpinnerItem> items,  int id) {
        int selected = 0;
        try {

            for (int i = 0; i < ThemeManager.themes.size(); i++) {
                ThemeManager.ThemeEntry theme = ThemeManager.themes.get(i);
                IconSpinnerAdapter.SpinnerItem item = new IconSpinnerAdapter.SpinnerItem(String.valueOf(theme.id), theme.name, ThemeManager.getStyleColor(context, theme.styleRes, R.attr.colorPrimary));
                item.unusedFlag = ThemeManager.getStyleColor(context, theme.styleRes, R.attr.colorAccent);
                items.add(item);
                if (item.id.equals(String.valueOf(id))) {
                    selected = i;
                }
            }

        } catch (Exception e) {
            AppCore.appState.logError(e.getMessage());
        }
        return selected;

    }

    /**
     * Reads row 1 of MySettings together with two counts taken by subqueries, in one query. When
     * that row is missing, the defaults from initSettings stay and only the device-key check below
     * runs.
     */
    public void loadFromDatabase() {
        SQLiteDatabase db = null;
        try {
            db = AppCore.appState.openDatabase();
            Cursor myCursor = db.rawQuery(" SELECT T.* " +
                    " ,(select count(*) from MyIcons) as CountIcons " +
                    " ,(select count(*) from MyMessages where checked<>1) as CountMessages " +
                    " FROM MySettings as T WHERE _ID=1 "
                    , null);
            if (myCursor.moveToFirst()) {
                // A NULL password column becomes "" so that the equals comparison after the
                // database block cannot hit a null.
                AppCore.appState.encryptedKey = myCursor.getString(myCursor.getColumnIndexOrThrow("password"));
                if (AppCore.appState.encryptedKey==null) AppCore.appState.encryptedKey="";
                AppCore.appState.encryptionMode = myCursor.getInt(myCursor.getColumnIndexOrThrow("ver_enc"));
                LockSettings.savedVersion = myCursor.getInt(myCursor.getColumnIndexOrThrow("ver_lockpattern"));
                myCursor.getInt(myCursor.getColumnIndexOrThrow("CountIcons"));
                // Counts only messages whose checked column is not 1.
                AppCore.appState.countMessages = myCursor.getInt(myCursor.getColumnIndexOrThrow("CountMessages"));

                // Each setting is read inside its own try. A column missing from the row is
                // logged, that setting keeps its default, and the loop goes on with the rest.
                for (int i = 0; i < settings.size(); i++) {
                    try {
                        // String.valueOf turns a null from getString into the text "null", and the
                        // next line maps that to "". A stored text of exactly "null" therefore
                        // also loads as "".
                        settings.get(i).value = String.valueOf(myCursor.getString(myCursor.getColumnIndexOrThrow(settings.get(i).key)));
                        if (settings.get(i).value.equals("null")) settings.get(i).value="";
                        settings.get(i).pendingValue = settings.get(i).value;
                    } catch (Exception e) {
                        AppCore.appState.logError(e.getMessage());
                    }
                }
            }
            myCursor.close();
        } finally {
            AppCore.appState.releaseDatabase(db);
        }

        //если не задан пароль, то правильным паролем считается ключ устройства
        String devicekey = AppCore.appState.md5("");
        // Encrypts the device key with itself in the loaded encryption mode. If the stored key
        // equals that result, the session is treated as unlocked with an empty password cache and
        // the device key as session key.
        String devicepass = AppCore.appState.encryptString(devicekey, devicekey, AppCore.appState.encryptionMode);
        if (AppCore.appState.encryptedKey.equals(devicepass)) {
            AppCore.appState.passwordCache = "";
            AppCore.appState.sessionKey = devicekey;
            AppCore.appState.unlocked = true;
        }
    }

    /**
     * Builds the SET clause from every setting's current value, not pendingValue. With lang=system
     * and closeapp=true the loop gives " lang='system' ,closeapp='true' ": a space before the
     * first pair and a comma before each later one. sqlEscapeString wraps each value in single
     * quotes and doubles any quote inside it, so every column gets a text literal.
     */
    public boolean saveToDatabase() {
        String set="";
        SQLiteDatabase db=AppCore.appState.openDatabase();
        for (int i = 0; i < settings.size(); i++) {
            set=set+ ("".equals(set)?" ":",")+settings.get(i).key+"="+DatabaseUtils.sqlEscapeString(String.valueOf(settings.get(i).value))+" ";
        }
        String sql = " UPDATE MySettings set "+set+" where _ID=1 ";
        try {
            db.execSQL(sql);
            return true;
        } catch (SQLiteException ex) {
            AppCore.appState.showErrorToast(ex.getMessage());
            return false;
        } finally {
            AppCore.appState.releaseDatabase(db);
        }
    }

    //Найти setting по key
    public Setting findSetting(String key) {
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).key.equals(key))  return settings.get(i);
        }
        return null;
    }

    //Получить setting.value по key
    public boolean getBoolean(String key) {
        String value=getString(key);
        return (value==null || "".equals(value))?false:Boolean.valueOf(value);
    }
    /**
     * A missing key or empty value gives 0; any other text that is not an integer throws
     * NumberFormatException.
     */
    public int getInt(String key) {
        String value=getString(key);
        return (value==null || "".equals(value))?0:Integer.valueOf(value);
    }
    /**
     * Returns "" rather than null for an unknown key, so callers cannot tell a missing key from an
     * empty value.
     */
    public String getString(String key) {
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).key.equals(key)) {
              return settings.get(i).value;
            }
        }
        return "";
    }

    public void setInt(String key,int value) {
        setValue(key,String.valueOf(value));
    }
    /**
     * Changes only the in-memory value of the first match, and does nothing when the key is
     * unknown. saveToDatabase must run before the change reaches the database, and pendingValue is
     * not updated.
     */
    public void setValue(String key,String value) {
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).key.equals(key)) {
                settings.get(i).value=value;
                return;
            }
        }
    }
    public void setBoolean(String key,boolean value) {
        setValue(key,String.valueOf(value));
    }

    /**
     * Clears both lists first, so calling this again resets everything to defaults and then
     * reloads from the database. Extra fields are set through settings.get(settings.size()-1)
     * right after each add, so they must stay directly below the add they belong to.
     */
    public void initSettings() {
        sections.clear();
        settings.clear();

        // The order of these adds is the order of the sections list.
        Section app=new Section("app",2131887171);
        sections.add(app);
        // Sets the same false that the field already has by default; search gets the same
        // treatment below.
        app.selected=false;
        Section security=new Section("security",2131887182);
        sections.add(security);
        Section list=new Section("list",2131887177);
        sections.add(list);
        Section note=new Section("note",2131887178);
        sections.add(note);
        Section editor=new Section("editor",2131887175);
        sections.add(editor);
        Section files=new Section("files",2131887176);
        sections.add(files);
        Section search=new Section("search",2131887224);
        sections.add(search);
        search.selected=false;
        Section send=new Section("send",2131887183);
        sections.add(send);
        Section backup=new Section("backup",2131887172);
        sections.add(backup);

        // s names the section for the following adds. It is switched back to app further down, so
        // settings of one section are not contiguous in the list.
        Section s=app;
        settings.add(new Setting(s,"filesExternal","false",ValueType.Boolean, WidgetType.CheckBox,0,0));
        settings.get(settings.size()-1).reloadOnChange=true;
        settings.add(new Setting(s,"PolicyAccepted","false",ValueType.Boolean, WidgetType.CheckBox,0,0));
        settings.get(settings.size()-1).reloadOnChange=true;
        // lang is the only spinner here with both labels and values from resource arrays, so it
        // can store values that differ from the shown text.
        settings.add(new Setting(s,"lang","system",ValueType.String, WidgetType.Spinner,2131887186,2131887187));
            // Unlike the later spinners, these reads do not check context for null.
            settings.get(settings.size()-1).entryLabels=context.getResources().getStringArray(2130903055);
            settings.get(settings.size()-1).entryValues=context.getResources().getStringArray(2130903056);
            settings.get(settings.size()-1).enabled=true;
        // No entries are set for this spinner in this method.
        settings.add(new Setting(s,"id_theme","0",ValueType.Int, WidgetType.Spinner,2131887143,0));
        settings.add(new Setting(s,"ShowNotif","false",ValueType.Boolean, WidgetType.CheckBox,2131887127, 2131887128));
        settings.add(new Setting(s,"closeapp","true",ValueType.Boolean, WidgetType.CheckBox,2131887011,2131887012));
        settings.add(new Setting(s,"SubmitToExit","false",ValueType.Boolean, WidgetType.CheckBox,2131887139,2131887140));
        settings.add(new Setting(s,"UseTrash","true",ValueType.Boolean, WidgetType.CheckBox,2131887152,2131887153));
        settings.add(new Setting(s,"DayNight","false",ValueType.Boolean, WidgetType.CheckBox,2131887019,2131887020));
        settings.get(settings.size()-1).reloadOnChange=true;
        // Marked read-only, so its value is not typed in by the user here; a change still triggers
        // a reload.
        settings.add(new Setting(s,"id_folder_for_new_notes","0",ValueType.Int, WidgetType.EditText,2131887022,2131887023));
        settings.get(settings.size()-1).readOnly=true;
        settings.get(settings.size()-1).reloadOnChange=true;

        s=security;
        // Only labels are loaded, with no entryValues, and only when context is non-null.
        settings.add(new Setting(s,"ShortPassword","0",ValueType.Int, WidgetType.Spinner,2131887102,2131887103));
        if (context!=null) settings.get(settings.size()-1).entryLabels=context.getResources().getStringArray(2130903049);

        settings.add(new Setting(s,"biometric","0",ValueType.Int, WidgetType.Spinner,2131887158,2131887159));
        if (context!=null) settings.get(settings.size()-1).entryLabels=context.getResources().getStringArray(2130903041);

        settings.add(new Setting(s,"UseEnterAfterPassword","false",ValueType.Boolean, WidgetType.CheckBox,2131887150,2131887151));

        // Bounds run from 0 to 60 * 60 = 3600.
        settings.add(new Setting(s,"Autolock","60",ValueType.Int, WidgetType.EditText,2131886992,2131886993));
        settings.get(settings.size()-1).stepMin = 0;
        settings.get(settings.size()-1).stepMax = 60 * 60;
        settings.get(settings.size()-1).hintResId=2131887149;
        settings.get(settings.size()-1).maxLimit=70;

        settings.add(new Setting(s,"CheckMasterPassword","false",ValueType.Boolean, WidgetType.CheckBox,2131887009,2131887010));

        settings.add(new Setting(s,"FingerprintReset","false",ValueType.Boolean, WidgetType.CheckBox,2131887033,2131887034));

        settings.add(new Setting(s,"ShowEncrypted","true",ValueType.Boolean, WidgetType.CheckBox,2131887112,2131887113));

        settings.add(new Setting(s,"EncNewNote","false",ValueType.Boolean, WidgetType.CheckBox,2131887031,2131887032));

        settings.add(new Setting(s,"TitleEnc","false",ValueType.Boolean, WidgetType.CheckBox,2131887145,2131887146));

        settings.add(new Setting(s,"SafeSettings","false",ValueType.Boolean, WidgetType.CheckBox,2131887081,2131887082));

        settings.add(new Setting(s,"SafeDelete","false",ValueType.Boolean, WidgetType.CheckBox,2131887079,2131887080));

        settings.add(new Setting(s,"Screenshot","false",ValueType.Boolean, WidgetType.CheckBox,2131887085,2131887096));
        settings.get(settings.size()-1).enabled=true;

        settings.add(new Setting(s,"ScreenshotDex","false",ValueType.Boolean, WidgetType.CheckBox,2131887086,2131887087));
        settings.get(settings.size()-1).maxChars=40;
        settings.get(settings.size()-1).enabled=true;

        settings.add(new Setting(s,"ScreenshotMain","false",ValueType.Boolean, WidgetType.CheckBox,2131887088,2131887089));
        settings.get(settings.size()-1).maxChars=40;
        settings.get(settings.size()-1).enabled=true;

        settings.add(new Setting(s,"ScreenshotNote","false",ValueType.Boolean, WidgetType.CheckBox,2131887090,2131887093));
        settings.get(settings.size()-1).maxChars=40;
        settings.get(settings.size()-1).enabled=true;

        settings.add(new Setting(s,"ScreenshotNoteEnc","false",ValueType.Boolean, WidgetType.CheckBox,2131887091,2131887092));
        settings.get(settings.size()-1).maxChars=40;
        settings.get(settings.size()-1).enabled=true;


        settings.add(new Setting(s,"ScreenshotPassword","false",ValueType.Boolean, WidgetType.CheckBox,2131887094,2131887095));
        settings.get(settings.size()-1).maxChars=40;
        settings.get(settings.size()-1).enabled=true;

        settings.add(new Setting(s,"use_clipboard","true",ValueType.Boolean, WidgetType.CheckBox,2131887225,2131887226));

        settings.add(new Setting(s,"password_type","pin",ValueType.String, WidgetType.Spinner,2131887209,2131887210));
        // The union yields three rows, ordered by num as pin (1), password (2) and pattern (3);
        // itemValue is what gets stored.
        settings.get(settings.size()-1).entriesQuery=" select 'pin' as itemValue,'PIN' as itemName, 1 as num "+
                        "union select 'password','Password',2 "+
                        "union select 'pattern','Pattern',3 order by num    " ;
            settings.get(settings.size()-1).reloadOnChange=true;

        settings.add(new Setting(s,"password_pattern_size","3",ValueType.Int, WidgetType.Spinner,2131887199,2131887200));
        // Two choices, '3' shown as 3x3 and '4' shown as 4x4, matching the default of "3".
        settings.get(settings.size()-1).entriesQuery=" select '3' as itemValue,'3x3' as itemName, 1 as num "+
                        "union select '4','4x4',2  " ;
        settings.get(settings.size()-1).reloadOnChange=true;

        settings.add(new Setting(s,"password_pattern_hidden","true",ValueType.Boolean, WidgetType.CheckBox,2131887197,2131887198));
        settings.get(settings.size()-1).reloadOnChange=false;

        settings.add(new Setting(s,"password_pattern_vibration","true",ValueType.Boolean, WidgetType.CheckBox,2131887201,2131887202));
        settings.get(settings.size()-1).reloadOnChange=false;

        // Bounds run from 1 to 3600, so unlike Autolock this range starts at 1.
        settings.add(new Setting(s,"password_try_delay","180",ValueType.Int, WidgetType.EditText,2131887207,2131887208));
        settings.get(settings.size()-1).reloadOnChange=false;
        settings.get(settings.size()-1).stepMin=1;
        settings.get(settings.size()-1).stepMax=60*60;
        settings.get(settings.size()-1).maxLimit=70;
        settings.get(settings.size()-1).hintResId=2131887149;

        settings.add(new Setting(s,"password_try_count","5",ValueType.Int, WidgetType.EditText,2131887203,2131887204));
        settings.get(settings.size()-1).reloadOnChange=false;
        settings.get(settings.size()-1).stepMin=0;
        settings.get(settings.size()-1).stepMax=100;
        settings.get(settings.size()-1).maxLimit=70;

        // Bounds run from 0 to 100, with a default of 0.
        settings.add(new Setting(s,"password_try_count_delete","0",ValueType.Int, WidgetType.EditText,2131887205,2131887206));
        settings.get(settings.size()-1).reloadOnChange=false;
        settings.get(settings.size()-1).stepMin=0;
        settings.get(settings.size()-1).stepMax=100;
        settings.get(settings.size()-1).maxLimit=70;

        settings.add(new Setting(s,"message_clear","true",ValueType.Boolean, WidgetType.CheckBox,2131887190,2131887191));
        settings.get(settings.size()-1).reloadOnChange=false;

        settings.add(new Setting(s,"password_for_clear","false",ValueType.Boolean, WidgetType.CheckBox,2131887195,2131887196));
        settings.get(settings.size()-1).reloadOnChange=false;

        settings.add(new Setting(s,"AllowEmptyPassword","false",ValueType.Boolean, WidgetType.CheckBox,2131887193,2131887194));
        settings.get(settings.size()-1).reloadOnChange=false;

        settings.add(new Setting(s,"PasswordRecovery","0",ValueType.Int, WidgetType.Spinner,2131887054,2131887057));
        settings.get(settings.size()-1).reloadOnChange=true;
        // The labels are loaded from resources without a context null check.
        settings.get(settings.size()-1).entryLabels=context.getResources().getStringArray(2130903044);

        settings.add(new Setting(s,"PasswordRecoveryQuestion","",ValueType.String, WidgetType.EditText,2131887055,2131887056));
        settings.get(settings.size()-1).reloadOnChange=true;

        // Both resource ids are 0, as with filesExternal and PolicyAccepted.
        settings.add(new Setting(s,"PasswordRecoveryPass","",ValueType.String, WidgetType.EditText,0,0));
        settings.get(settings.size()-1).reloadOnChange=true;

        s=list;
        settings.add(new Setting(s,"ListType","3",ValueType.Int, WidgetType.Spinner,2131887046,2131887049));
        // The null check is on this manager's context, but the array is read through
        // AppCore.appState.appContext.
        if (context!=null) settings.get(settings.size()-1).entryLabels=AppCore.appState.appContext.getResources().getStringArray(2130903047);

        settings.add(new Setting(s,"ListTypeDex","3",ValueType.Int, WidgetType.Spinner,2131887047,2131887048));
        if (context!=null) settings.get(settings.size()-1).entryLabels=AppCore.appState.appContext.getResources().getStringArray(2130903047);

        settings.add(new Setting(s,"ShowCount","false",ValueType.Boolean, WidgetType.CheckBox,2131887109,2131887110));

        settings.add(new Setting(s,"ShowNoteDataInList","false",ValueType.Boolean, WidgetType.CheckBox,2131887119,2131887120));

        settings.add(new Setting(s,"ShowNoteDataEncInList","false",ValueType.Boolean, WidgetType.CheckBox,2131887117,2131887118));

        settings.add(new Setting(s,"ShowNoteLabelsInList","true",ValueType.Boolean, WidgetType.CheckBox,2131887121,2131887122));

        settings.add(new Setting(s,"ShowNoteNumInList","true",ValueType.Boolean, WidgetType.CheckBox,2131887123,2131887124));

        settings.add(new Setting(s,"ShowNoteSize","false",ValueType.Boolean, WidgetType.CheckBox,2131887125,2131887126));

        // Bounds run from 0 to 100, with a default of 2.
        settings.add(new Setting(s,"NoteNameRows","2",ValueType.Int, WidgetType.EditText,2131887052,2131887053));
        settings.get(settings.size()-1).stepMin=0;
        settings.get(settings.size()-1).stepMax=100;
        settings.get(settings.size()-1).maxLimit=70;

        settings.add(new Setting(s,"DateInList","0",ValueType.Int, WidgetType.Spinner,2131887017,2131887018));
        if (context!=null) settings.get(settings.size()-1).entryLabels=context.getResources().getStringArray(2130903054);

        s=editor;
        settings.add(new Setting(s,"buttonsave_float","false",ValueType.Boolean, WidgetType.CheckBox,2131887164,2131887165));

        settings.add(new Setting(s,"buttonsave_top","false",ValueType.Boolean, WidgetType.CheckBox,2131887166,2131887167));

        settings.add(new Setting(s,"buttonsave_bottom","true",ValueType.Boolean, WidgetType.CheckBox,2131887162,2131887163));

        settings.add(new Setting(s,"EditByCheckbox","false",ValueType.Boolean, WidgetType.CheckBox,2131887027,2131887028));

        settings.add(new Setting(s,"EditByDblClick","false",ValueType.Boolean, WidgetType.CheckBox,2131887029,2131887030));

        settings.add(new Setting(s,"LongClickCopyText","false",ValueType.Boolean, WidgetType.CheckBox,2131887188,2131887189));
        settings.get(settings.size()-1).reloadOnChange=false;

        settings.add(new Setting(s,"CursorPlace","0",ValueType.Int, WidgetType.Spinner,2131887013,2131887014));
        if (context!=null) settings.get(settings.size()-1).entryLabels=context.getResources().getStringArray(2130903042);

        settings.add(new Setting(s,"autonotename","true",ValueType.Boolean, WidgetType.CheckBox,2131887156,2131887157));

        settings.add(new Setting(s,"ReturnFromEditor","0",ValueType.Int, WidgetType.Spinner,2131887075,2131887076));
        if (context!=null) settings.get(settings.size()-1).entryLabels=context.getResources().getStringArray(2130903048);

        settings.add(new Setting(s,"roundrect","false",ValueType.Boolean, WidgetType.CheckBox,2131887077,2131887078));
        settings.add(new Setting(s,"AutoFormat","true",ValueType.Boolean, WidgetType.CheckBox,2131886982,2131886983));
        settings.add(new Setting(s,"AutoSave","false",ValueType.Boolean, WidgetType.CheckBox,2131886990, 2131886991));

        s=note;
        // Each note-section setting sets altKey to its own key.
        settings.add(new Setting(s,"HideSections","false",ValueType.Boolean, WidgetType.CheckBox,2131887037,2131887038));
        settings.get(settings.size()-1).altKey="HideSections";

        settings.add(new Setting(s,"AddToTop","false",ValueType.Boolean, WidgetType.CheckBox,2131886978,2131886979));
        settings.get(settings.size()-1).altKey="AddToTop";

        settings.add(new Setting(s,"MoveCheckedToBottom","false",ValueType.Boolean, WidgetType.CheckBox,2131887050,2131887051));
        settings.get(settings.size()-1).altKey="MoveCheckedToBottom";

        settings.add(new Setting(s,"AutoLinkWeb","false",ValueType.Boolean, WidgetType.CheckBox,2131886988,2131886989));
        settings.get(settings.size()-1).altKey="AutoLinkWeb";

        settings.add(new Setting(s,"AutoLinkEmail","false",ValueType.Boolean, WidgetType.CheckBox,2131886984,2131886985));
        settings.get(settings.size()-1).altKey="AutoLinkEmail";

        settings.add(new Setting(s,"AutoLinkPhone","false",ValueType.Boolean, WidgetType.CheckBox,2131886986,2131886987));
        settings.get(settings.size()-1).altKey="AutoLinkPhone";


        // Switches back to the app section, so the four sort settings join it after the note
        // settings in list order.
        s=app;
        settings.add(new Setting(s,"SortType","0",ValueType.Int, WidgetType.Spinner,2131887135,2131887138));
        settings.get(settings.size()-1).reloadOnChange=true;
        settings.add(new Setting(s,"SortDesc","false",ValueType.Boolean, WidgetType.CheckBox,2131887136,2131887137));
        settings.get(settings.size()-1).reloadOnChange=true;
        settings.add(new Setting(s,"SortFolderFirst","false",ValueType.Boolean, WidgetType.CheckBox,2131887132,2131887133));
        settings.get(settings.size()-1).reloadOnChange=true;
        settings.add(new Setting(s,"SortByTitle","true",ValueType.Boolean, WidgetType.CheckBox,2131887130,2131887131));
        settings.get(settings.size()-1).reloadOnChange=true;

        s=search;
        // The search settings pass 0 as their description resource.
        settings.add(new Setting(s,"search_in_title","true",ValueType.Boolean, WidgetType.CheckBox,2131887218,0));
        settings.add(new Setting(s,"search_in_body","true",ValueType.Boolean, WidgetType.CheckBox,2131887213,0));
        settings.add(new Setting(s,"search_in_files","true",ValueType.Boolean, WidgetType.CheckBox,2131887214,0));
        settings.add(new Setting(s,"search_in_subfolders","true",ValueType.Boolean, WidgetType.CheckBox,2131887217,0));

        s=files;
        settings.add(new Setting(s,"pic_crop","false",ValueType.Boolean, WidgetType.CheckBox,2131887063,2131887064));
        settings.get(settings.size()-1).reloadOnChange=true;

        settings.add(new Setting(s,"Pic_ResizeBig","true",ValueType.Boolean, WidgetType.CheckBox,2131887065,2131887066));
        settings.get(settings.size()-1).reloadOnChange=true;

        settings.add(new Setting(s,"Pic_ShowFileName","true",ValueType.Boolean, WidgetType.CheckBox,2131887067,2131887068));

        settings.add(new Setting(s,"Pic_ShowSizePic","true",ValueType.Boolean, WidgetType.CheckBox,2131887069,2131887070));

        settings.add(new Setting(s,"Pic_ShowSizePreview","false",ValueType.Boolean, WidgetType.CheckBox,2131887071,2131887072));
        settings.get(settings.size()-1).reloadOnChange=false;
        // Sets value again to "false", the same default the constructor already gave it.
        settings.get(settings.size()-1).value="false";

        settings.add(new Setting(s,"Pic_UseExtViewer","false",ValueType.Boolean, WidgetType.CheckBox,2131887073,2131887074));

        settings.add(new Setting(s,"Vid_UseExtViewer","false",ValueType.Boolean, WidgetType.CheckBox,2131887154,2131887155));

        settings.add(new Setting(s,"Audio_UseExtViewer","false",ValueType.Boolean, WidgetType.CheckBox,2131886980,2131886981));

        settings.add(new Setting(s,"Txt_UseExtViewer","false",ValueType.Boolean, WidgetType.CheckBox,2131887147,2131887148));

        settings.add(new Setting(s,"Html_UseExtViewer","false",ValueType.Boolean, WidgetType.CheckBox,2131887039,2131887040));

        settings.add(new Setting(s,"Pdf_UseExtViewer","false",ValueType.Boolean, WidgetType.CheckBox,2131887058,2131887059));

        // The SeekBar reads stepSize, stepMin and stepMax; a default of 100 sits at the top of the
        // 5 to 100 range.
        settings.add(new Setting(s,"pic_compress_value","100",ValueType.Int, WidgetType.SeekBar,2131887060,2131887062));
        settings.get(settings.size()-1).stepSize=5;
        settings.get(settings.size()-1).stepMin=5;
        settings.get(settings.size()-1).stepMax=100;
        settings.get(settings.size()-1).hintResId=2131887061;

        s=send;
        settings.add(new Setting(s,"SendChecked","true",ValueType.Boolean, WidgetType.CheckBox,2131887097,0));
        settings.get(settings.size()-1).altKey="SendChecked";

        settings.add(new Setting(s,"SendUnchecked","true",ValueType.Boolean, WidgetType.CheckBox,2131887101,0));
        settings.get(settings.size()-1).altKey="SendUnchecked";

        settings.add(new Setting(s,"SendEmptyBlock","true",ValueType.Boolean, WidgetType.CheckBox,2131887100,0));
        settings.get(settings.size()-1).altKey="SendEmptyBlock";

        settings.add(new Setting(s,"SendClosedBlock","true",ValueType.Boolean, WidgetType.CheckBox,2131887098,0));
        settings.get(settings.size()-1).altKey="SendClosedBlock";

        settings.add(new Setting(s,"SendClosedTitle","true",ValueType.Boolean, WidgetType.CheckBox,2131887099,0));
        settings.get(settings.size()-1).altKey="SendClosedTitle";

        s=backup;
        settings.add(new Setting(s,"BackupSavePath","true",ValueType.Boolean, WidgetType.CheckBox,2131887003,2131887004));
        settings.add(new Setting(s,"BackupSendAfter","false",ValueType.Boolean, WidgetType.CheckBox,2131887005,2131887006));
        // Bounds run from 1 to 100, with a default of 5.
        settings.add(new Setting(s,"BackupGDriveCount","5",ValueType.Int, WidgetType.EditText,2131886995,2131886996));
        settings.get(settings.size()-1).stepMin=1;
        settings.get(settings.size()-1).stepMax=100;
        settings.get(settings.size()-1).maxLimit=70;

        // Runs last, so values from the database row override the defaults set above, and any
        // setting whose column is missing keeps its default.
        loadFromDatabase();

    }

}
