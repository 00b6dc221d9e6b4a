/*
 * Validates the name and account id typed into ContactAddActivity, showing a toast and stopping at
 * the first failure. A valid entry is handed to SaveContactTask after the add button is disabled.
 */
package contacts.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.crypto.protocol.Identity;
import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.contact.ContactAddActivity;

public class ContactAddClickListener implements View.OnClickListener {
	public final ContactAddActivity activity;

	public ContactAddClickListener(ContactAddActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		ContactAddActivity.ContactEntry entry = new ContactAddActivity.ContactEntry();
		entry.contactName = activity.contactNameInput.getText().toString();
		// The name is rejected whenever it is empty.
		if (TextUtils.isEmpty(entry.contactName)) {
			Toast.makeText(activity, R.string.contact_err_invalid_contact_name, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		entry.contactId = activity.contactIdInput.getText().toString();
		// The id must pass Identity.isValidAccountId and must not equal the user's own account
		// name.
		if (!Identity.isValidAccountId(entry.contactId)
				|| entry.contactId.equals(Messenger.getAccountName())) {
			Toast.makeText(activity, R.string.contact_err_invalid_contact_id, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Disabling the button first stops a second tap from starting another save; re-enabling it
		// is left to other code.
		activity.addButton.setEnabled(false);
		new ContactAddActivity.SaveContactTask(activity).execute(new ContactAddActivity.ContactEntry[]{entry});
	}
}
