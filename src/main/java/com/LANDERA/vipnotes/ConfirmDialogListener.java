/*
 * Answers a dialog click, at whatever position, by asking the user to confirm a deletion in a
 * themed yes/no dialog. allNotes picks the message text. This listener is passed to both button
 * handlers, which read allNotes, noteName and the MainActivity from it: yes goes to
 * ConfirmClickListener and no to CancelClickListener.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    final Context context;
    final boolean allNotes;
    final String noteName;

    ConfirmDialogListener(MainActivity activity, Context context, boolean allNotes, String noteName) {
        this.activity = activity;
        this.context = context;
        this.allNotes = allNotes;
        this.noteName = noteName;
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        DialogKit.AlertBuilder alertBuilder = new DialogKit.AlertBuilder(context, ThemeManager.getThemeStyle());

        if (allNotes)
            alertBuilder.setMessage(R.string.reallyalldelete);
        else
            alertBuilder.setMessage(R.string.really_delete);

        alertBuilder.setNegativeButton(R.string.no, new CancelClickListener(this));
        alertBuilder.setPositiveButton(R.string.yes, new ConfirmClickListener(this));

        alertBuilder.show();
    }
}
