/*
 * Final registration screen, showing the new account ID and key fingerprint received as ACCOUNT_ID
 * and FINGERPRINT extras, and updating the push method. The back key is ignored, so the OK button
 * with its StartMainListener is the way forward.
 */
package org.garlavio.messenger.account;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.account.StartMainListener;
import app.helper.PushRegistration;

import org.garlavio.messenger.R;

public class AccountCreatedActivity extends AppCompatActivity {

  public TextView accountIdView;
  public TextView fingerprintView;
  public Button okButton;

  public String accountId;
  public String fingerprint;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_created);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // AccountRegisterActivity fills these from its registration result, with FINGERPRINT set to
    // keyHash; a missing extra gives null, and the view then shows empty text.
    this.accountId = getIntent().getStringExtra("ACCOUNT_ID");
    this.fingerprint = getIntent().getStringExtra("FINGERPRINT");

    accountIdView = (TextView) findViewById(R.id.text_account_id);
    fingerprintView = (TextView) findViewById(R.id.text_account_fingerprint);
    okButton = (Button) findViewById(R.id.button_ok);

    okButton.setOnClickListener(new StartMainListener(this));

    accountIdView.setText(accountId);
    fingerprintView.setText(fingerprint);

    // Runs on each onCreate, recreation included.
    PushRegistration.updatePushMethod(this);
  }

  /**
   * The caller starts this screen with a cleared task, so without this override back would close
   * the last activity in the task.
   */
  @Override
  public void onBackPressed() {
    // disable
  }

}
