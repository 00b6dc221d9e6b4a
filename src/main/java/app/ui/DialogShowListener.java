/*
 * Once the dialog is shown, replaces the positive button's click handling with a
 * ConfirmClickListener, so onConfirm decides whether the dialog closes.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

public class DialogShowListener implements DialogInterface.OnShowListener {
    public final DialogBuilder dialogBuilder;

    public DialogShowListener(DialogBuilder dialogBuilder) {
        this.dialogBuilder = dialogBuilder;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Reads the builder's dialog field rather than the passed interface, so createDialog must
        // have run first; without a positive button nothing is hooked.
        Button positiveButton = ((AlertDialog) dialogBuilder.dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton == null) {
            return;
        }

        positiveButton.setOnClickListener(new ConfirmClickListener(dialogBuilder));
    }
}
