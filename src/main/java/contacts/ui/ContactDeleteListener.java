/*
 * Runs DeleteContactTask for the contact captured when the dialog was built, whichever dialog
 * button reports the click, since `which` is ignored.
 */
package contacts.ui;

import android.content.DialogInterface;

import app.data.Contact;
import org.garlavio.messenger.contact.ContactListActivity;

public class ContactDeleteListener implements DialogInterface.OnClickListener {
	public final ContactListActivity listActivity;
	public final Contact contact;

	public ContactDeleteListener(ContactListActivity listActivity, Contact contact) {
		this.listActivity = listActivity;
		this.contact = contact;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new ContactListActivity.DeleteContactTask(listActivity).execute(new Contact[]{contact});
	}
}
