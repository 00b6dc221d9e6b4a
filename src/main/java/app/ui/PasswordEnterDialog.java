/*
 * Confirming reads the password field, passes the text to the callback if one is set, and
 * dismisses without any validation.
 */
package app.ui;

import android.widget.EditText;

import org.garlavio.messenger.R;

public class PasswordEnterDialog extends DialogBuilder<PasswordEnterDialog> {

    @Override
    public void onConfirm() {
        EditText passwordEdit = dialog.findViewById(R.id.edit_password);
        String password = passwordEdit.getText().toString();

        if (callback != null) {
            callback.onPasswordEntered(password);
        }

        dialog.dismiss();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_password_enter;
    }

    @Override
    public PasswordEnterDialog self() {
        return this;
    }
}
