/*
 * Click handler on the restore screen that calls AccountRestoreActivity.startRestore with its held
 * activity on each click.
 */
package app.ui.account;

import android.view.View;

import org.garlavio.messenger.account.AccountRestoreActivity;

public class RestoreClickListener implements View.OnClickListener {
    public final AccountRestoreActivity activity;
    public RestoreClickListener(AccountRestoreActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        AccountRestoreActivity.startRestore(activity);
    }
}
