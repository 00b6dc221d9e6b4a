/*
 * Saves an edited contact's name and account to the contacts row matching its id, on a background
 * thread.
 */
package contacts.ui;

import android.database.sqlite.SQLiteDatabase;

import app.data.Contact;
import app.data.ContactDao;
import app.data.DaoBase;
import app.ui.ActivityTask;
import org.garlavio.messenger.contact.ContactInfoActivity;

public class ContactUpdateTask extends ActivityTask {
	public ContactUpdateTask(ContactInfoActivity activity) {
		super(activity);
	}

	@Override
	public Object doInBackground(Object[] params) {
		// The params must be a Contact[] whose first element is the edited contact.
		Contact[] contacts = (Contact[]) params;
		DaoBase contactDao = ContactDao.getInstance();
		Contact contact = contacts[0];
		SQLiteDatabase database = contactDao.openWritable();
		try {
			// The name is stored encrypted, while the account is stored as given.
			database.execSQL("UPDATE contacts SET NAME=?, ACCOUNT=? WHERE _id=?",
					new Object[]{contactDao.encryptText(contact.name), contact.account, contact.getId()});
		} finally {
			// The release sits in finally so the database is released even when execSQL throws.
			contactDao.release(database);
		}
		return null;
	}
}
