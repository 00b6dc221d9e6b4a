/*
 * Restore form with three fields: backup content, backup password and account password.
 * startRestore shows loading and runs RestoreTask with request type 1, and delegate event 1 sets
 * the same busy state. On result type 1, success toasts, opens MainActivity in a cleared task and
 * updates the push method. Failure restores the button and toasts the error.
 */
package org.garlavio.messenger.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.ui.account.RestoreClickListener;
import app.ui.account.RestoreTask;
import app.ui.BaseActivity;
import app.ui.TaskResult;
import app.helper.PushRegistration;

import org.garlavio.messenger.MainActivity;
import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

public class AccountRestoreActivity extends BaseActivity {

  public EditText backupContentField;
  public EditText backupPasswordField;
  public EditText accountPasswordField;
  public ProgressBar progressBar;

  public Button restoreButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_restore);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    backupContentField = (EditText) findViewById(R.id.edit_backup_content);
    backupPasswordField = (EditText) findViewById(R.id.edit_backup_password);
    accountPasswordField = (EditText) findViewById(R.id.edit_account_password);
    progressBar = (ProgressBar) findViewById(R.id.progress_restore);

    restoreButton = (Button) findViewById(R.id.button_restore);

    restoreButton.setOnClickListener(new RestoreClickListener(this));
  }

  /**
   * Loading is shown before the fields are read; the task receives the texts in the order content,
   * backup password, account password.
   */
  public static void startRestore(AccountRestoreActivity activity) {
    activity.showLoading();

    String backupContent = activity.backupContentField.getText().toString();
    String backupPassword = activity.backupPasswordField.getText().toString();
    String accountPassword = activity.accountPasswordField.getText().toString();

    new RestoreTask(activity, 1).execute(backupContent, backupPassword, accountPassword);
  }

  @Override
  public void dispatchDelegateEvent(int requestCode) {
    super.dispatchDelegateEvent(requestCode);

    // Same busy state as showLoading, applied when the base class dispatches event 1.
    if (requestCode == 1) {
      setKeepScreenOn(true);
      progressBar.setVisibility(View.VISIBLE);
      restoreButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void dispatchTaskResult(int type, TaskResult result) {
    super.dispatchTaskResult(type, result);

    if (type == 1) {
      setKeepScreenOn(false);
      if (result.success) {
        // The toast uses the application instance from Messenger.getInstance() as context, not
        // this activity, which the intent below clears from the task.
        Toast t = Toast.makeText(Messenger.getInstance(), R.string.account_restore_success, Toast.LENGTH_SHORT);
        t.show();

        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);

        // Called after MainActivity is started, with this activity as context.
        PushRegistration.updatePushMethod(this);
      } else {
        // Only the button was hidden while busy; the fields stay editable, so the typed values
        // remain for a retry.
        String error = result.errorMessage;
        progressBar.setVisibility(View.GONE);
        restoreButton.setVisibility(View.VISIBLE);
        Toast t = Toast.makeText(this, error, Toast.LENGTH_SHORT);
        t.show();
      }
    }
  }

  /**
   * Used by startRestore; keeps the screen on and swaps the button for the progress bar.
   */
  public final void showLoading() {
    setKeepScreenOn(true);
    progressBar.setVisibility(View.VISIBLE);
    restoreButton.setVisibility(View.GONE);
  }

}
