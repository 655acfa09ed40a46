/*
 * Positive-button handler of the delete confirmation. For all notes it clears the all-notes tag
 * and saves app state; otherwise it deletes the named note. The main list is refreshed in both
 * cases.
 */
package com.LANDERA.vipnotes;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final ConfirmDialogListener parent;

    ConfirmClickListener(ConfirmDialogListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (parent.allNotes) {
            parent.activity.setAllNotesTag(false);
            AppCore.appState.save();
        }
        else
            AppCore.deleteNote(parent.noteName);

        parent.activity.refreshNotes();
    }
}
