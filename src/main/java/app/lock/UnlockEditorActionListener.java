/*
 * Starts the unlock attempt when the keyboard's Done action fires in the password field, and
 * reports that action as handled.
 */
package app.lock;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.garlavio.messenger.security.UnlockActivity;

public class UnlockEditorActionListener implements TextView.OnEditorActionListener {
    public final UnlockActivity activity;

    public UnlockEditorActionListener(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            UnlockActivity.startUnlock(activity);
            return true;
        }
        // Any other action returns false, so the text view applies its default handling.
        return false;
    }
}
