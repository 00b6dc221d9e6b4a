/*
 * Looks up a contact by id on a background thread and passes whatever findContact returns to
 * ContactInfoActivity.setContact.
 */
package contacts.ui;

import app.data.Contact;
import app.data.ContactDao;
import app.ui.ActivityTask;
import org.garlavio.messenger.contact.ContactInfoActivity;

public class ContactInfoLoadTask extends ActivityTask {
	public ContactInfoLoadTask(ContactInfoActivity activity) {
		super(activity);
	}

	@Override
	public Object doInBackground(Object[] params) {
		// The params must be a String[] whose first element is the contact id.
		String contactId = ((String[]) params)[0];
		return ContactDao.getInstance().findContact(contactId);
	}

	@Override
	public void onResult(Object result) {
		((ContactInfoActivity) activity).setContact((Contact) result);
	}
}
