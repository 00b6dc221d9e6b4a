package app.ui.account;

import android.view.View;

import app.helper.AppUtils;

import org.garlavio.messenger.R;
import org.garlavio.messenger.account.AccountInfoActivity;

public class ShareFingerprintListener implements View.OnClickListener {
    public final AccountInfoActivity activity;
    public ShareFingerprintListener(AccountInfoActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        // The fingerprint is computed on each click through getFingerprint instead of being kept in
        // this listener.
        AppUtils.shareText(activity, R.string.share_account_fingerprint, activity.getFingerprint());
    }
}
