/*
 * Shows one contact's name, account ID and key fingerprint, and lets the user edit the name and ID
 * or reset the contact's keys. onCreate reads CONTACT_ID and CONTACT_NAME from the intent and
 * starts ContactInfoLoadTask; setContact fills the views and stores the Contact that the done
 * action later changes. The editing flag drives the action bar: each menu action updates it, then
 * invalidateOptionsMenu makes onPrepareOptionsMenu show either edit or cancel and done. A
 * confirmed edit returns the new name as an OK result and saves the contact through
 * ContactUpdateTask.
 */
package org.garlavio.messenger.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import contacts.ui.ContactClearKeysTask;
import contacts.ui.ContactInfoLoadTask;
import contacts.ui.ContactUpdateTask;
import app.data.Contact;
import app.crypto.protocol.Identity;
import app.crypto.protocol.CryptoUtil;
import app.ui.ThemedActivity;
import app.widgets.ViewUtils;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

public class ContactInfoActivity extends ThemedActivity {

	public String contactId;
	public Contact contact;

	public boolean editing = false;
	public EditText nameInput;
	public EditText idInput;
	public TextView fingerprintView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_info);

		// make back arrow visible in action bar
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// receive intent parameters
		contactId = getIntent().getStringExtra("CONTACT_ID");
		String contactName = getIntent().getStringExtra("CONTACT_NAME");

		// set title
		setTitle(contactName);

		// The theme color comes from the ID passed in the intent, not from the loaded contact, so
		// it is not recomputed after an ID edit.
		setThemeColor(Contact.colorFor(contactId));

		// inject views
		nameInput = findViewById(R.id.edit_contact_name);
		idInput = findViewById(R.id.edit_contact_id);
		fingerprintView = findViewById(R.id.text_contact_fingerprint);

		// init views
		ViewUtils.addInputFilter(idInput, new InputFilter.AllCaps());

		// load contact into views
		new ContactInfoLoadTask(this)
			.execute(new String[]{contactId});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate action menu
		getMenuInflater().inflate(R.menu.activity_contact_info_options, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.menu_edit:
				// Only unlocks the fields; nothing is written until done passes validation.
				editing = true;
				ViewUtils.setTextFieldEnabled(this, nameInput, true);
				ViewUtils.setTextFieldEnabled(this, idInput, true);
				break;


			case R.id.menu_reset_encryption:
				new ContactClearKeysTask(this).execute(new String[]{contactId});
				break;


			// Cancel drops typed changes by re-running the load task, which refills both fields
			// from storage.
			case R.id.menu_cancel:
				stopEditing();
				// reset values
				refreshFingerprint();
				break;


			case R.id.menu_done:
				// validate inputs
				String contactName = nameInput.getText()
					.toString();
				// An empty name shows a toast and leaves editing on so the user can correct it.
				if (TextUtils.isEmpty(contactName)) {
					Toast.makeText(this, R.string.contact_err_invalid_contact_name, Toast.LENGTH_SHORT)
						.show();
				}
				else {
					String contactId = idInput.getText()
						.toString();
					// The ID must pass Identity.isValidAccountId and differ from the user's own
					// account name; otherwise a toast is shown and editing stays on.
					if (Identity.isValidAccountId(contactId) && !contactId.equals(Messenger.getAccountName())) {
						// data is valid let's store the values and go back to read only view
						// set resultIntent, so the hosting activity (that started editing) can get the changes
						Intent resultIntent = new Intent();
						resultIntent.putExtra("CONTACT_NAME", contactName);
						// The caller reads this OK result; ContactListActivity reloads its list
						// when its request code 1 comes back with RESULT_OK.
						setResult(RESULT_OK, resultIntent);
						setTitle(contactName);

						// update contact data
						if (contactName == null) {
							throw new NullPointerException();
						}
						// contact must already have been loaded through setContact before done is
						// chosen.
						contact.name = contactName;
						contact.account = contactId;
						// Keeping the field in step means later reloads and key resets use the new
						// ID.
						this.contactId = contactId;

						// store changes
						new ContactUpdateTask(this)
							.execute(new Contact[]{contact});

						stopEditing();
					}
					else {
						Toast.makeText(this, R.string.contact_err_invalid_contact_id, Toast.LENGTH_SHORT)
							.show();
					}
				}
				break;

			default:
				break;

		}
		// Runs after every item so onPrepareOptionsMenu re-reads editing and swaps the visible
		// icons.
		invalidateOptionsMenu();
		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set icon visibility according to editing state
		menu.findItem(R.id.menu_edit)
			.setVisible(!editing);
		menu.findItem(R.id.menu_cancel)
			.setVisible(editing);
		menu.findItem(R.id.menu_done)
			.setVisible(editing);
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Disables both fields, hides the soft keyboard using the decor view's window token, and
	 * clears focus so no field keeps a cursor.
	 */
	public final void stopEditing() {
		// stop editing and hide keyboard
		editing = false;
		ViewUtils.setTextFieldEnabled(this, nameInput, false);
		ViewUtils.setTextFieldEnabled(this, idInput, false);

		// hide keyboard
		View view = getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) view.getContext()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();
		}
	}


	public final void refreshFingerprint() {
		// reset values
		new ContactInfoLoadTask(this)
			.execute(new String[]{contactId});
	}


	/**
	 * The checked value is null, so the expression always yields "-".
	 */
	public void clearFingerprint() {
		// show that no fingerprint is available
		fingerprintView.setText(TextUtils.isEmpty((String) null) ? "-" : null);
	}


	public void setContact(Contact contact) {
		this.contact = contact;
		// The fingerprint is taken from the contact's public key; an empty result is shown as "-"
		// below.
		String fingerprint = CryptoUtil.fingerprint(contact.keys.getPublicKey());

		// init views
		nameInput.setText(contact.name);
		idInput.setText(contact.account);
		fingerprintView.setText(TextUtils.isEmpty(fingerprint) ? "-" : fingerprint);
	}


	/**
	 * Besides the base theming, the three field labels take the contact's color.
	 */
	@Override
	public void applyThemeColor(int themeColor) {
		super.applyThemeColor(themeColor);
		((TextView) findViewById(R.id.text_contact_name_label)).setTextColor(themeColor);
		((TextView) findViewById(R.id.text_contact_id_label)).setTextColor(themeColor);
		((TextView) findViewById(R.id.text_contact_fingerprint_label)).setTextColor(themeColor);
	}

}
