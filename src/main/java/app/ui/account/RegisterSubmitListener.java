/*
 * Checks the password form on submit and, when every check passes, locks the form and starts a
 * RegisterTask with task id 1 on the entered password.
 */
package app.ui.account;

import android.view.View;

import org.garlavio.messenger.R;
import org.garlavio.messenger.account.AccountRegisterActivity;

public class RegisterSubmitListener implements View.OnClickListener {
    public final AccountRegisterActivity activity;
    public RegisterSubmitListener(AccountRegisterActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        String password = activity.passwordField.getText().toString();
        String confirmation = activity.confirmField.getText().toString();

        // only the first failed check is reported
        if(!password.equals(confirmation)) {
            activity.showMessage(R.string.password_no_match);
            return;
        }

        // The limits are inclusive: lengths from 8 to 128 characters pass, so a 7- or
        // 129-character password is rejected.
        if(password.length() < 8) {
            activity.showMessage(R.string.password_too_short);
            return;
        }

        if(password.length() > 128) {
            activity.showMessage(R.string.password_too_long);
            return;
        }

        // The screen stays on and the form stays disabled while registration runs.
        activity.setKeepScreenOn(true);
        activity.setFormEnabled(false);

        new RegisterTask(activity, 1).execute(activity.passwordField.getText().toString());
    }
}
