package ui;

import com.LANDERA.vipnotes.MyEdit;

/**
 * The "AutoFormat" setting: the edit of a newly added row gets the note input type (sentence
 * capitals, auto-correct and auto-complete on multi-line text) before it takes focus.
 */
public class AutoFormat {

    /** Returns the edit the caller focuses next. */
    public static MyEdit apply(MyEdit edit) {
        if (edit != null) edit.setNoteInputType();
        return edit;
    }
}
