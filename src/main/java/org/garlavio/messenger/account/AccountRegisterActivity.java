/*
 * Registration form with a password and a confirmation field, submitted through
 * RegisterSubmitListener. Delegate event 1 puts the form in busy mode and keeps the screen on.
 * Task result type 1 either opens AccountCreatedActivity in a cleared task with the account ID and
 * key hash, or re-enables the form and toasts the error.
 */
package org.garlavio.messenger.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.ui.account.RegisterSubmitListener;
import app.ui.account.RegisterTask.RegistrationResult;
import app.ui.BaseActivity;
import app.ui.TaskResult;

import org.garlavio.messenger.R;

public class AccountRegisterActivity extends BaseActivity {

  public EditText passwordField;
  public EditText confirmField;
  public Button registerButton;
  public ProgressBar progressBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_register);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    passwordField = (EditText) findViewById(R.id.edit_register_password);
    confirmField = (EditText) findViewById(R.id.edit_register_confirm);
    registerButton = (Button) findViewById(R.id.button_register);
    progressBar = (ProgressBar) findViewById(R.id.progress_register);

    registerButton.setOnClickListener(new RegisterSubmitListener(this));

  }

  /**
   * Switches between input mode (fields enabled, button shown) and busy mode (fields disabled,
   * progress bar in the button's place).
   */
  public final void setFormEnabled(boolean enabled) {
    passwordField.setEnabled(enabled);
    confirmField.setEnabled(enabled);

    registerButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
  }

  @Override
  public void dispatchDelegateEvent(int requestCode) {
    super.dispatchDelegateEvent(requestCode);

    // Event 1 marks registration as started, so the form goes busy before the task result arrives.
    if (requestCode == 1) {
      setKeepScreenOn(true);
      setFormEnabled(false);
    }
  }

  @Override
  public void dispatchTaskResult(int type, TaskResult result) {
    super.dispatchTaskResult(type, result);

    if (type == 1) {
      setKeepScreenOn(false);
      if (result.success) {
        RegistrationResult r = (RegistrationResult) result.data;

        Intent i = new Intent(this, AccountCreatedActivity.class);
        // NEW_TASK with CLEAR_TASK drops this activity and the rest of the stack, leaving the
        // created screen alone.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("ACCOUNT_ID", r.accountId);
        i.putExtra("FINGERPRINT", r.keyHash);
        startActivity(i);
      } else {
        String errorMessage = result.errorMessage;
        // Back to input mode; the typed passwords remain because the fields were only disabled.
        setFormEnabled(true);
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Takes a string resource id, not text.
   */
  public final void showMessage(int message) {
    Toast t = Toast.makeText(this, message, Toast.LENGTH_SHORT);
    t.show();
  }

}
