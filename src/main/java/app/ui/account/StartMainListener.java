/*
 * Opens the main screen after account creation; the new-task and clear-task flags together start
 * MainActivity in a fresh task, so the earlier account screens are no longer on the back stack.
 */
package app.ui.account;

import android.content.Intent;
import android.view.View;

import org.garlavio.messenger.MainActivity;
import org.garlavio.messenger.account.AccountCreatedActivity;

public class StartMainListener implements View.OnClickListener {
    public final AccountCreatedActivity activity;
    public StartMainListener(AccountCreatedActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
