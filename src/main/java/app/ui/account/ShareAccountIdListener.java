/*
 * Click handler on the account info screen that shares the current account name as text, using the
 * share_account_id string resource.
 */
package app.ui.account;

import android.view.View;

import app.helper.AppUtils;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.account.AccountInfoActivity;

public class ShareAccountIdListener implements View.OnClickListener {
    public final AccountInfoActivity activity;
    public ShareAccountIdListener(AccountInfoActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        AppUtils.shareText(activity, R.string.share_account_id, Messenger.getAccountName());
    }
}
