/*
 * Click handler on the account intro screen that starts the account restore activity through an
 * explicit intent with no extras or flags.
 */
package app.ui.account;

import android.content.Intent;
import android.view.View;

import org.garlavio.messenger.account.AccountIntroActivity;
import org.garlavio.messenger.account.AccountRestoreActivity;

public class OpenRestoreListener implements View.OnClickListener {
    public final AccountIntroActivity activity;
    public OpenRestoreListener(AccountIntroActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, AccountRestoreActivity.class));
    }
}
