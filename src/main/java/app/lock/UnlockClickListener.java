/*
 * Starts the unlock attempt on the given activity when the attached view is clicked.
 */
package app.lock;

import android.view.View;

import org.garlavio.messenger.security.UnlockActivity;

public class UnlockClickListener implements View.OnClickListener {
    public final UnlockActivity activity;

    public UnlockClickListener(UnlockActivity activity) {this.activity = activity;}

    @Override
    public void onClick(View v) {
        UnlockActivity.startUnlock(activity);
    }
}
