package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import b.b.k.x;

/**
 * Wraps PasswordSetDialog: f() builds it through createDialog, and y() routes its OK button to
 * onConfirm.
 */
public class PasswordSetFragment extends x {

    public PasswordSetDialog passwordSetDialog = new PasswordSetDialog();

    @Override
    public void y() {
        //Hook the confirm button
        passwordSetDialog.attachConfirmListener(this.g0);
        F = true;
    }

    @Override
    public Dialog f(Bundle savedInstanceState) {
        return passwordSetDialog.createDialog(C());
    }
}
