/*
 * Shows the current account's name and the fingerprint of its public key, each with a share
 * button. The options menu offers backup creation: it opens a PasswordSetFragment whose dialog
 * calls back into this activity. onPasswordEntered then forwards the entered password to
 * AccountBackupActivity as the BACKUP_PASSWORD extra, which runs the decryption there.
 */
package org.garlavio.messenger.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.account.ShareAccountIdListener;
import app.ui.account.ShareFingerprintListener;
import app.crypto.protocol.CryptoUtil;
import app.ui.BaseActivity;
import app.ui.DialogBuilder;
import app.ui.PasswordSetFragment;

import java.security.PublicKey;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

public class AccountInfoActivity extends BaseActivity implements DialogBuilder.PasswordCallback {

  public TextView accountIdView;
  public TextView fingerprintView;
  public ImageButton shareIdButton;
  public ImageButton shareFingerprintButton;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_info);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    accountIdView = (TextView) findViewById(R.id.text_account_id);
    fingerprintView = (TextView) findViewById(R.id.text_account_fingerprint);

    shareIdButton = (ImageButton) findViewById(R.id.button_share_account_id);
    shareFingerprintButton = (ImageButton) findViewById(R.id.button_share_account_fingerprint);

    shareIdButton.setOnClickListener(new ShareAccountIdListener(this));
    shareFingerprintButton.setOnClickListener(new ShareFingerprintListener(this));

    accountIdView.setText(Messenger.getAccountName());
    fingerprintView.setText(getFingerprint());
  }

  /**
   * Derived on each call from the account's public key via CryptoUtil.fingerprint; onCreate calls
   * it once to fill the view.
   */
  public final String getFingerprint() {
    PublicKey pubKey = Messenger.getAccount().getPublicKey();
    return CryptoUtil.fingerprint(pubKey);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_account_info_options, menu);

    // Returning true lets the inflated menu show.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Toolbar up arrow, enabled in onCreate, behaves like back.
      case android.R.id.home:
        onBackPressed();
        return true;
      case R.id.menu_create_backup:
        // A fresh fragment per click; its dialog title and callback are set before show, so the
        // dialog can report back through onPasswordEntered.
        PasswordSetFragment f = new PasswordSetFragment();
        // titleBuilder and callbackBuilder are the same f.passwordSetDialog object; each field is
        // set in turn.
        DialogBuilder titleBuilder = f.passwordSetDialog;
        titleBuilder.titleResId = R.string.account_dialog_backup_title;
        DialogBuilder callbackBuilder = f.passwordSetDialog;
        callbackBuilder.callback = this;
        f.show(getSupportFragmentManager(), "PASSWORD_SET");
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPasswordEntered(String pw) {
    Intent i = new Intent(this, AccountBackupActivity.class);
    i.putExtra("BACKUP_PASSWORD", pw);
    startActivity(i);
  }

}
