/*
 * Shows a password prompt and, once the password checks out, launches the LaunchIntent stored
 * under EXTRA_TARGET. startUnlock picks a check task by whether storage is locked, and both tasks
 * are built with request code 1, the code that dispatchTaskResult and dispatchDelegateEvent react
 * to. The chosen mode is kept in a field and saved across recreation, so the result handler knows
 * whether to also cancel a notification and set up push. completeUnlock is the shared exit that
 * launches the target and finishes.
 */
package org.garlavio.messenger.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.helper.NotificationHelper;
import app.helper.PushRegistration;
import app.lock.AppLockManager;
import app.lock.HashPasswordCheckTask;
import app.lock.PasswordCheckTask;
import app.lock.UnlockClickListener;
import app.lock.UnlockEditorActionListener;
import app.ui.BaseActivity;
import app.ui.LaunchIntent;
import app.ui.TaskResult;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

/**
 * Asks for the password to unlock the app or its storage, then launches the target intent
 */
public class UnlockActivity extends BaseActivity {

	public EditText passwordInput;
	public ProgressBar progressBar;
	public Button unlockButton;

	/**
	 * Null until startUnlock runs or saved state restores it; only UNLOCK_STORAGE changes the
	 * success path.
	 */
	public UnlockMode mode;

	public static void startUnlock(UnlockActivity unlockActivity) {
		unlockActivity.showProgress();
		unlockActivity.setKeepScreenOn(true);

		String password = unlockActivity.passwordInput.getText().toString();
		// The mode is decided at submit time, not at creation: locked storage takes UNLOCK_STORAGE
		// and PasswordCheckTask, anything else takes UNLOCK_APP and HashPasswordCheckTask.
		unlockActivity.mode = Messenger.getLockManager().isStorageLocked() ? UnlockMode.UNLOCK_STORAGE : UnlockMode.UNLOCK_APP;
		switch (unlockActivity.mode) {
			case UNLOCK_APP:
				HashPasswordCheckTask verifyTask = new HashPasswordCheckTask(unlockActivity, 1);
				verifyTask.execute(password);
				break;
			case UNLOCK_STORAGE:
				PasswordCheckTask unlockTask = new PasswordCheckTask(unlockActivity, 1);
				unlockTask.execute(password);
				break;
		}
	}

	public final void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		unlockButton.setVisibility(View.GONE);
	}

	@Override
	public void dispatchDelegateEvent(int requestCode) {
		super.dispatchDelegateEvent(requestCode);
		switch (requestCode) {
			case 1:
				progressBar.setVisibility(View.VISIBLE);
				unlockButton.setVisibility(View.GONE);
				setKeepScreenOn(true);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		passwordInput = (EditText) findViewById(R.id.edit_unlock_password);
		progressBar = (ProgressBar) findViewById(R.id.progress_unlock);
		unlockButton = (Button) findViewById(R.id.button_app_unlock);

		passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordInput.setOnEditorActionListener(new UnlockEditorActionListener(this));
		unlockButton.setOnClickListener(new UnlockClickListener(this));
	}

	@Override
	public void dispatchTaskResult(int requestCode, TaskResult result) {
		super.dispatchTaskResult(requestCode, result);
		switch (requestCode) {
			case 1:
				setKeepScreenOn(false);
				// The screen-on flag is cleared first so it is dropped on every path; if the
				// activity is already finishing, the UI and lock state are left untouched.
				if (isFinishing()) {
					return;
				}
				if (result.success) {
					Messenger.getLockManager().setAppLocked(false);
					// Only a storage unlock also cancels the notification and sets up push; an
					// app-only unlock skips both.
					if (mode == UnlockMode.UNLOCK_STORAGE) {
						NotificationHelper.cancelNotification(this, 2147483643);
						PushRegistration.setUpPush(this);
					}
					completeUnlock();
				} else {
					Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
					// On failure the form goes back to its pre-submit state: progress hidden,
					// button shown again, input emptied for a new try.
					progressBar.setVisibility(View.GONE);
					unlockButton.setVisibility(View.VISIBLE);
					passwordInput.setText(null);
				}
				break;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the mode saved in onSaveInstanceState, so a result arriving after recreation
		// still takes the right branch.
		mode = (UnlockMode) savedInstanceState.getSerializable("MODE");
	}

	@Override
	public void onResume() {
		super.onResume();
		// When isAppLocked() returns false, the prompt is skipped and the target is
		// launched straight away.
		if (!isFinishing() && !AppLockManager.getInstance().isAppLocked()) {
			completeUnlock();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("MODE", mode);
	}

	@Override
	public void onStop() {
		// Clears the typed password whenever the screen stops being visible.
		passwordInput.setText("");

		super.onStop();
	}

	public final void completeUnlock() {
		Intent unlockIntent = getIntent();
		// Without a launch intent nothing is launched and the activity is not finished.
		if (unlockIntent == null) {
			return;
		}

		LaunchIntent targetIntent = unlockIntent.getParcelableExtra("EXTRA_TARGET");
		// A missing target still finishes the activity, so a success without EXTRA_TARGET just
		// closes the prompt.
		if (targetIntent != null) {
			targetIntent.launch(this);
		}
		finish();
	}

	public enum UnlockMode {
		UNLOCK_APP, UNLOCK_STORAGE
	}

}
