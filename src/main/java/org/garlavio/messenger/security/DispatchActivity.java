/*
 * Routes a wrapped launch request through the app lock: if the lock manager reports locked, it
 * opens an unlock screen that carries the request, otherwise it launches the target directly.
 */
package org.garlavio.messenger.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.lock.AppLockManager;
import app.ui.LaunchIntent;

import org.garlavio.messenger.Messenger;

/**
 * Launch target intent and checks if locking is enabled
 */
public class DispatchActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			LaunchIntent wrappedIntent = intent.getParcelableExtra("EXTRA_TARGET");
			if (wrappedIntent != null) {
				if (Messenger.getLockManager().isLocked()) {
					Intent unlockIntent = AppLockManager.getInstance().createUnlockIntent(this, wrappedIntent);
					startActivity(unlockIntent);
				} else {
					wrappedIntent.launch(this);
				}
			}
		}
		// Reached on every path, so this activity never stays on screen, even when no target was
		// passed.
		finish();
	}

}
