/*
 * Click handler that shares the backup screen's backupText as text with the share_account_backup
 * string resource, reading the field at click time.
 */
package app.ui.account;

import android.view.View;

import app.helper.AppUtils;

import org.garlavio.messenger.R;
import org.garlavio.messenger.account.AccountBackupActivity;

public class ShareBackupListener implements View.OnClickListener {
    public final AccountBackupActivity activity;
    public ShareBackupListener(AccountBackupActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        AppUtils.shareText(activity, R.string.share_account_backup, activity.backupText);
    }
}
