/*
 * Negative-button handler of the delete confirmation; it keeps its parent but does nothing on
 * click.
 */
package com.LANDERA.vipnotes;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final ConfirmDialogListener parent;

    CancelClickListener(ConfirmDialogListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
