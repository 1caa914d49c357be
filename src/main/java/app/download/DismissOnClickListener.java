/*
 * Dismisses the dialog it is attached to on any click, ignoring which button was pressed.
 */
package app.download;

import android.content.DialogInterface;

/**
 * A dialog click listener.
 */
public final class DismissOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int whichButton) {
        dialogInterface.dismiss();
    }
}
