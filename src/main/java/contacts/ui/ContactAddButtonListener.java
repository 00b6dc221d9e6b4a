/*
 * Opens ContactAddActivity for a result when the add button is clicked; the outcome returns to the
 * list activity with request code 1.
 */
package contacts.ui;

import android.content.Intent;
import android.view.View;

import org.garlavio.messenger.contact.ContactAddActivity;
import org.garlavio.messenger.contact.ContactListActivity;

public class ContactAddButtonListener implements View.OnClickListener {

	public final ContactListActivity activity;

	public ContactAddButtonListener(ContactListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, ContactAddActivity.class);
		activity.startActivityForResult(intent, 1);
	}
}
