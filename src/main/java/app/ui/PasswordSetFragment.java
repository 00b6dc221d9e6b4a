package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Wraps PasswordSetDialog: onCreateDialog builds it through createDialog, and onResume routes its
 * OK button to onConfirm.
 */
public class PasswordSetFragment extends AppCompatDialogFragment {

    public PasswordSetDialog passwordSetDialog = new PasswordSetDialog();

    @Override
    public void onResume() {
        super.onResume();
        //Hook the confirm button
        passwordSetDialog.attachConfirmListener(getDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return passwordSetDialog.createDialog(requireActivity());
    }
}
