/*
 * Forwards any click to CrashInfoActivity.onButtonClicked with the activity given at construction;
 * the clicked view is ignored.
 */
package app.crash;

import android.view.View;

import org.garlavio.messenger.support.CrashInfoActivity;

public class CrashInfoClickListener implements View.OnClickListener {
    public final CrashInfoActivity activity;

    public CrashInfoClickListener(CrashInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        CrashInfoActivity.onButtonClicked(activity);
    }

}
