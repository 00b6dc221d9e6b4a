/*
 * Sends the user to the next screen at app start. With storage and app both unlocked, it opens the
 * chat list, or the account intro if no account is stored; otherwise the lock manager builds the
 * intent, given the chat list as target.
 */
package org.garlavio.messenger;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.crypto.protocol.Identity;
import app.lock.AppLockManager;

import org.garlavio.messenger.account.AccountIntroActivity;

public class LaunchActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        setContentView(R.layout.activity_launch);

        AppLockManager session = Messenger.getLockManager();
        Intent next;

        if (!session.isStorageLocked() && !session.isAppLocked()) {
            Identity account = Messenger.getAccount();

            if (account != null) {
                next = new Intent(this, MainActivity.class);
            } else {
                next = new Intent(this, AccountIntroActivity.class);
            }
        } else {
            next = session.createDefaultDispatchIntent(this, new Intent(this, MainActivity.class));
        }

        this.startActivity(next);

        // Finishing right after starting the target keeps this screen off the back stack.
        finish();
    }
}
