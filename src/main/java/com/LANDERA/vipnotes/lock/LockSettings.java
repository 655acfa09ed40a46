package com.LANDERA.vipnotes.lock;

import java.util.List;

/**
 * The version of the pattern encoding. savedVersion is loaded from MySettings.ver_lockpattern.
 * Below currentVersion a pattern is read in the legacy form, the decimal number of each dot one
 * after another; from currentVersion on each dot is one character (its number in base 36), so for
 * a 3x3 grid both forms are the same. compatMode makes a new pattern use the current form while
 * the saved version is still the old one.
 */
public class LockSettings {

    public static final int currentVersion = 1;

    public static int savedVersion = 0;

    public static boolean compatMode = false;

    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        if (view == null || pattern == null) return "";
        boolean current = compatMode || savedVersion >= currentVersion;
        int size = view.getDotCount();
        StringBuilder result = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            int id = dot.getRow() * size + dot.getColumn();
            if (current) result.append(Character.forDigit(id, 36));
            else result.append(id);
        }
        return result.toString();
    }
}
