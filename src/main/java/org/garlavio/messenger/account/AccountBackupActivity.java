/*
 * Shows the account name and a decrypted account backup that can be selected and shared. The
 * activity is opened with a BACKUP_PASSWORD extra, and on first creation that password starts
 * AccountDecryptTask with request type 1. The result comes back through dispatchTaskResult, which
 * either shows the text or toasts the error. The shown text is kept in backupText and saved under
 * "BACKUP", so a recreated activity shows it again without rerunning the task.
 */
package org.garlavio.messenger.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.ui.account.AccountDecryptTask;
import app.ui.account.ShareBackupListener;
import app.ui.BaseActivity;
import app.ui.TaskResult;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

public class AccountBackupActivity extends BaseActivity {

  public TextView accountIdView;
  public TextView backupView;
  public ProgressBar progressBar;
  public ImageButton shareButton;

  /**
   * Null until showBackup runs; onSaveInstanceState stores whatever it holds, null included.
   */
  public String backupText;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_backup);
    // Stays on while the decrypt task runs; dispatchTaskResult turns it off on either outcome, and
    // so does a restore that brings the backup back.
    setKeepScreenOn(true);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    accountIdView = (TextView) findViewById(R.id.text_account_id);
    backupView = (TextView) findViewById(R.id.edit_account_backup);
    progressBar = (ProgressBar) findViewById(R.id.progress_account_backup);
    shareButton = (ImageButton) findViewById(R.id.button_share_account_backup);

    backupView.setTextIsSelectable(true);
    shareButton.setOnClickListener(new ShareBackupListener(this));

    accountIdView.setText(Messenger.getAccountName());

    // Only on first creation; after recreation no task is started and the text returns through
    // onRestoreInstanceState instead. A missing or empty password starts no task at all.
    if (savedInstanceState == null) {
      Intent i = getIntent();
      String backupPassword = i.getStringExtra("BACKUP_PASSWORD");
      if (!TextUtils.isEmpty(backupPassword))
        new AccountDecryptTask(this, 1).execute(backupPassword);
    }
  }

  /**
   * Reached from a successful task result or from restored state. It stores the text for saving
   * and swaps the progress bar for the text and share button.
   */
  public final void showBackup(String backup) {
    backupText = backup;

    backupView.setText(backup);
    progressBar.setVisibility(View.GONE);
    backupView.setVisibility(View.VISIBLE);
    shareButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Null if nothing had been shown when state was saved; the views then stay as onCreate left
    // them.
    String backup = savedInstanceState.getString("BACKUP");
    if (backup != null) {
      setKeepScreenOn(false);
      showBackup(backup);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putString("BACKUP", backupText);
  }

  @Override
  public void dispatchTaskResult(int type, TaskResult result) {
    super.dispatchTaskResult(type, result);

    // Type 1 matches the id given to AccountDecryptTask in onCreate; other types are handled only
    // by the base class.
    if (type == 1) {
      setKeepScreenOn(false);
      if (result.success)
        showBackup((String) result.data);
      else {
        // On failure showBackup is not called, so the backup text and share button are not made
        // visible.
        Toast t = Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT);
        t.show();
      }
    }
  }
}
