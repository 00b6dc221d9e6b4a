/*
 * On each click, reads the privacy policy link from the held activity's string resources and opens
 * it through AppUtils.openLink with that activity.
 */
package app.ui.about;

import android.app.Activity;
import android.view.View;

import app.helper.AppUtils;

import org.garlavio.messenger.R;

public final class OpenPrivacyPolicyListener implements View.OnClickListener {
    public final Activity activity;
    public OpenPrivacyPolicyListener(Activity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        AppUtils.openLink(activity, activity.getResources().getString(R.string.legal_privacy_url));
    }
}
