/*
 * Confirming requires both fields to match and a length of 8 to 128 characters. The first failed
 * rule shows a toast and keeps the dialog open; a valid password goes to the callback and the
 * dialog is dismissed.
 */
package app.ui;

import android.widget.EditText;

import org.garlavio.messenger.R;

public class PasswordSetDialog extends DialogBuilder<PasswordSetDialog> {
    @Override
    public void onConfirm() {
        //Validate form
        EditText passwordEdit = dialog.findViewById(R.id.edit_password);
        EditText passwordConfirmEdit = dialog.findViewById(R.id.edit_password_confirm);
        boolean validationSuccessful = true;

        String password = passwordEdit.getText().toString();
        String passwordConfirm = passwordConfirmEdit.getText().toString();

        // Rules are checked in order, so a mismatch is reported even when the length is also
        // wrong; "abc" twice reports too short, and 129 matching characters report too long.
        if (!password.equals(passwordConfirm)) {
            showMessage(R.string.password_no_match);
            validationSuccessful = false;
        } else if (password.length() < 8) {
            showMessage(R.string.password_too_short);
            validationSuccessful = false;
        } else if (password.length() > 128) {
            showMessage(R.string.password_too_long);
            validationSuccessful = false;
        }

        if (!validationSuccessful) {
            return;
        }

        // Reads the same edit_password field again, so the value passed on equals password.
        EditText passwordEnterEdit = dialog.findViewById(R.id.edit_password);
        String enteredPassword = passwordEnterEdit.getText().toString();

        if (callback != null) {
            callback.onPasswordEntered(enteredPassword);
        }

        dialog.dismiss();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_password_set;
    }

    @Override
    public PasswordSetDialog self() {
        return this;
    }
}
