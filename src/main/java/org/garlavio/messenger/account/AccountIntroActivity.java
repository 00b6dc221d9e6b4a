/*
 * Start screen offering two choices, registering a new account or restoring from a backup. Each
 * button gets its own listener built with this activity, and back finishes the activity.
 */
package org.garlavio.messenger.account;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.account.OpenRegisterListener;
import app.ui.account.OpenRestoreListener;

import org.garlavio.messenger.R;

public class AccountIntroActivity extends AppCompatActivity {

  public Button registerButton;
  public Button restoreButton;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_intro);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    registerButton = (Button) findViewById(R.id.button_register);
    restoreButton = (Button) findViewById(R.id.button_restore);

    // Listeners hold this activity, which they receive through their constructors.
    registerButton.setOnClickListener(new OpenRegisterListener(this));
    restoreButton.setOnClickListener(new OpenRestoreListener(this));

  }

  @Override
  public void onBackPressed() {
    finish();
  }
}
