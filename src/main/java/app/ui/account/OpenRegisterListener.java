/*
 * Click handler on the account intro screen that starts the registration activity with a plain
 * explicit intent, passing no extras.
 */
package app.ui.account;

import android.content.Intent;
import android.view.View;

import org.garlavio.messenger.account.AccountIntroActivity;
import org.garlavio.messenger.account.AccountRegisterActivity;

public class OpenRegisterListener implements View.OnClickListener {
    public final AccountIntroActivity activity;
    public OpenRegisterListener(AccountIntroActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, AccountRegisterActivity.class));
    }
}
