/*
 * Keeps a static table of app themes, each pairing an id with a sort position, a style resource
 * and a display name, and maps theme ids to styles and colours. initThemes fills and sorts the
 * table once, and findTheme looks entries up by id, treating 0 as the id stored under "id_theme"
 * in AppCore.featureFlags. setTheme saves an id and applies its style, and the apply and cycle
 * helpers then recreate the activity. createThemePreview draws a small swatch from a theme's
 * primary, dark and accent colours.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class ThemeManager {
    /**
     * After initThemes the list is sorted by ThemeEntry.order, so list positions do not match ids;
     * findTheme scans by id.
     */
    public static ArrayList<ThemeEntry> themes = new ArrayList<>();

    /**
     * Reads one attribute from the given style resource, defaulting to black when it is unset, and
     * recycles the TypedArray after reading.
     */
    public static int getStyleColor(Context context, int i, int i2) {
        TypedArray typedArrayObtainStyledAttributes = context.obtainStyledAttributes(i, new int[]{i2});
        int color = typedArrayObtainStyledAttributes.getColor(0, Color.BLACK);
        typedArrayObtainStyledAttributes.recycle();
        return color;
    }

    /**
     * Dialog styles come in only two variants, chosen by isDarkTheme.
     */
    public static int getStyleResource(int i) {
        return isDarkTheme(i) ? R.style.AppTheme_dark : R.style.AppTheme_light;
    }

    /**
     * Works like getStyleColor, but uses the style of the theme with id i, where 0 means the saved
     * theme.
     */
    public static int getThemeColor(Context context, int i, int i2) {
        TypedArray typedArrayObtainStyledAttributes = context.obtainStyledAttributes(findTheme(i).styleRes, new int[]{i2});
        int color = typedArrayObtainStyledAttributes.getColor(0, Color.BLACK);
        typedArrayObtainStyledAttributes.recycle();
        return color;
    }

    public static int getThemeStyle() {
        return getStyleResource(0);
    }

    public static void initThemes() {
        // The empty check means repeated calls add no duplicates. Ids 0 and 1 share the same style
        // resource.
        if (themes.size() == 0) {
            themes.add(new ThemeEntry(0, 0, R.style.ThemeLightDefault, AppCore.getString(R.string.theme_default)));
            themes.add(new ThemeEntry(1, 1, R.style.ThemeLightDefault, "Brown"));
            themes.add(new ThemeEntry(2, 2, R.style.ThemeLightGreen, "Green"));
            themes.add(new ThemeEntry(3, 3, R.style.ThemeLightTeal, "Teal"));
            themes.add(new ThemeEntry(4, 4, R.style.ThemeLightBlue, "Blue"));
            themes.add(new ThemeEntry(5, 6, R.style.ThemeLightRed, "Red"));
            themes.add(new ThemeEntry(6, 7, R.style.ThemeLightGray, "Gray"));
            themes.add(new ThemeEntry(7, 8, R.style.ThemeDark, "Dark"));
            themes.add(new ThemeEntry(8, 14, R.style.ThemeDarkGray, "DarkGray"));
            themes.add(new ThemeEntry(9, 10, R.style.ThemeDarkBrown, "DarkBrown"));
            themes.add(new ThemeEntry(10, 11, R.style.ThemeDarkGreen, "DarkGreen"));
            themes.add(new ThemeEntry(11, 12, R.style.ThemeDarkBlue, "DarkBlue"));
            themes.add(new ThemeEntry(12, 13, R.style.ThemeDarkRed, "DarkRed"));
            themes.add(new ThemeEntry(13, 5, R.style.ThemeLightIndigo, "Indigo"));
            themes.add(new ThemeEntry(14, 9, R.style.ThemeDarkBlack, "Black"));
            sortThemes();
        }
    }

    /**
     * 0 is first resolved to the saved theme id; ids 7 to 12 and 14 count as dark, so Indigo (13),
     * for example, is light.
     */
    public static boolean isDarkTheme(int i) {
        if (i == 0) {
            i = findTheme(i).id;
        }
        return i == 14 || i == 7 || i == 8 || i == 9 || i == 10 || i == 11 || i == 12;
    }

    public static void recreateActivity(final Context context) {
        // A context that is not a BaseActivity throws ClassCastException here, which is swallowed,
        // and nothing happens.
        try {
            ((BaseActivity) context).recreate();
        } catch (Exception unused) {
        }
    }

    // Returns the attribute's data only when it resolves to a color int type
    public static int resolveAttrData(Context context, int i) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(i, typedValue, true);
        int i2 = typedValue.type;
        // TypedValue types 28 to 31 are the first to last colour-int types; any other type,
        // including that of an unresolved attribute, gives 0.
        return (i2 < 28 || i2 > 31) ? 0 : typedValue.data;
    }

    public static void sortThemes() {
        Collections.sort(themes, new Comparator<ThemeEntry>() {
            public int compareEntries(ThemeEntry themeEntry, ThemeEntry themeEntry2) {
                return themeEntry.compareOrder(themeEntry2);
            }

            @Override
            public int compare(ThemeEntry themeEntry, ThemeEntry themeEntry2) {
                return compareEntries(themeEntry, themeEntry2);
            }
        });
    }

    /**
     * Saves the entry's id, applies its style and recreates the activity so that existing views
     * pick up the change.
     */
    public static void applyTheme(BaseActivity baseActivity, ThemeEntry themeEntry) {
        setTheme(baseActivity, themeEntry.id);
        recreateActivity(baseActivity);
    }

    // Switches to the next theme id, wrapping around to the first one
    public static void cycleTheme(BaseActivity baseActivity) {
        // With the 15 themes listed, a saved id of 13 or 14 is reset to 0, so id 1 is looked up
        // next; lower ids move to id + 1. Flags are saved to the database only when a theme is
        // found.
        int themeId = AppCore.featureFlags.getInt("id_theme");
        if (themeId >= themes.size() - 1) {
            themeId = 0;
        }
        ThemeEntry themeEntryFindTheme = findTheme(themeId + 1);
        if (themeEntryFindTheme != null) {
            applyTheme(baseActivity, themeEntryFindTheme);
            AppCore.featureFlags.saveToDatabase();
        }
    }

    public static Drawable createThemePreview(Context context, int i) {
        // The swatch is 64 by 80 dp, with a 30 dp header band, 6 dp outer corners and 3 dp header
        // corners.
        int iDpToPxResources = AppCore.dpToPxResources(64.0f);
        int iDpToPxResources2 = AppCore.dpToPxResources(80.0f);
        int iDpToPxResources3 = AppCore.dpToPxResources(30.0f);
        int iDpToPxResources4 = AppCore.dpToPxResources(6.0f);
        int iDpToPxResources5 = AppCore.dpToPxResources(3.0f);
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(iDpToPxResources, iDpToPxResources2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapCreateBitmap);
        Paint paint = new Paint(1);
        float f = iDpToPxResources;
        RectF rectF = new RectF(0.0f, 0.0f, f, iDpToPxResources2);
        RectF rectF2 = new RectF(0.0f, 0.0f, f, iDpToPxResources3);
        // Id 0 draws only a translucent rounded card; any other id draws the dark colour as
        // background, the primary colour as header and the accent-coloured word below.
        if (i == 0) {
            paint.setColor(Color.parseColor("#20000000"));
            float f2 = iDpToPxResources4;
            canvas.drawRoundRect(rectF, f2, f2, paint);
        } else {
            paint.setColor(getThemeColor(context, i, R.attr.colorPrimaryDark));
            float f3 = iDpToPxResources4;
            canvas.drawRoundRect(rectF, f3, f3, paint);
            paint.setColor(getThemeColor(context, i, R.attr.colorPrimary));
            float f4 = iDpToPxResources5;
            canvas.drawRoundRect(rectF2, f4, f4, paint);
            paint.setColor(getThemeColor(context, i, R.attr.colorAccent));
            paint.setTextSize(AppCore.dpToPxResources(22.0f));
            paint.setTextAlign(Paint.Align.CENTER);
            // The text is centred horizontally, and its baseline sits a third of the height below
            // the header above the bottom; at one pixel per dp that is 80 - (80 - 30)/3 = 64 with
            // integer division.
            canvas.drawText("notes", iDpToPxResources / 2, iDpToPxResources2 - ((iDpToPxResources2 - iDpToPxResources3) / 3), paint);
        }
        return new BitmapDrawable(context.getResources(), bitmapCreateBitmap);
    }

    /**
     * Linear search by id that returns null when no entry matches, including before initThemes has
     * filled the list.
     */
    public static ThemeEntry findTheme(int i) {
        if (i == 0) {
            i = AppCore.featureFlags.getInt("id_theme");
        }
        for (int i2 = 0; i2 < themes.size(); i2++) {
            if (((ThemeEntry) themes.get(i2)).id == i) {
                return (ThemeEntry) themes.get(i2);
            }
        }
        return null;
    }

    /**
     * The id is stored even when context is null; Context.setTheme has to happen before views are
     * inflated, which is why the apply helpers recreate the activity.
     */
    public static void setTheme(Context context, int i) {
        AppCore.featureFlags.setInt("id_theme", i);
        if (context != null) {
            context.setTheme(findTheme(i).styleRes);
        }
    }

    public static void setThemeAndRecreate(Context context, int i) {
        setTheme(context, i);
        recreateActivity(context);
    }

    /**
     * One theme: id is the key stored in featureFlags, order only sets the list position, styleRes
     * is the style applied and name is the label.
     */
    public static class ThemeEntry {
        int id;
        String name;
        int order;
        int styleRes;

        public ThemeEntry(int i, int i2, int i3, String str) {
            this.id = i;
            this.order = i2;
            this.styleRes = i3;
            this.name = str;
        }

        /**
         * Sorts ascending by order; equal orders compare as 0.
         */
        public int compareOrder(ThemeEntry themeEntry) {
            int i = this.order;
            int i2 = themeEntry.order;
            if (i < i2) {
                return -1;
            }
            return i > i2 ? 1 : 0;
        }
    }
}
