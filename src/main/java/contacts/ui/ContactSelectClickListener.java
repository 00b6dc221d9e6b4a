/*
 * Handles taps in the contact selection list; label entries fail the instanceof check and are
 * ignored. If the screen was started with EXTRA_NEXT_TARGET, the chosen name and account are
 * copied into that target's intent and it is launched. Otherwise they are returned to the caller
 * as a RESULT_OK result. Either way the selection screen then finishes.
 */
package contacts.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import app.ui.LaunchIntent;
import org.garlavio.messenger.contact.ContactSelectActivity;

public class ContactSelectClickListener implements AdapterView.OnItemClickListener {

	public final ContactSelectActivity activity;

	public ContactSelectClickListener(ContactSelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListItem item = activity.contactAdapter.getItem(position);
		if (item instanceof ContactItem) {
			ContactItem contactItem = (ContactItem) item;
			LaunchIntent nextTarget = (LaunchIntent) activity.getIntent().getParcelableExtra("EXTRA_NEXT_TARGET");
			if (nextTarget != null) {
				// pass the selection on to the next screen
				Intent intent = activity.getIntent();
				Intent nextIntent = nextTarget.getIntent();
				String nameField = intent.getStringExtra("EXTRA_NEXT_FIELD_NAME");
				// A field is filled only when its extra name is not empty.
				if (!TextUtils.isEmpty(nameField)) {
					nextIntent.putExtra(nameField, contactItem.name);
				}
				String idField = intent.getStringExtra("EXTRA_NEXT_FIELD_ID");
				if (!TextUtils.isEmpty(idField)) {
					// For a recent-chat row this is the chat's contact, and for a contact row it
					// is the account, so the id field always gets an account rather than the
					// preview text.
					nextIntent.putExtra(idField, contactItem.account);
				}
				nextTarget.launch(activity);
			} else {
				// return the selection to the caller
				Intent result = new Intent();
				result.putExtra("EXTRA_CONTACT_NAME", contactItem.name);
				result.putExtra("EXTRA_CONTACT_ID", contactItem.account);
				activity.setResult(Activity.RESULT_OK, result);
			}
			// This runs only for contact rows, after the next target is launched or the result is
			// set.
			activity.finish();
		}
	}
}
