/*
 * Clears a contact's stored keys on a background thread by nulling the three key columns and
 * resetting SEND_KEY_TS to 0 for the row whose ACCOUNT matches. The info screen then clears its
 * displayed fingerprint.
 */
package contacts.ui;

import app.data.ContactDao;
import app.ui.ActivityTask;
import org.garlavio.messenger.contact.ContactInfoActivity;

public class ContactClearKeysTask extends ActivityTask {
	public ContactClearKeysTask(ContactInfoActivity activity) {
		super(activity);
	}

	@Override
	public Object doInBackground(Object[] params) {
		// The params array must really be a String[] holding the account as its first element, or
		// the cast fails.
		String contactId = ((String[]) params)[0];
		String sql = "UPDATE contacts SET PUBLIC_KEY= NULL, RECV_KEY= NULL, SEND_KEY= NULL, SEND_KEY_TS = 0 WHERE ACCOUNT= ?";

		// The account is bound as a parameter instead of being concatenated into the SQL.
		ContactDao.getInstance().execute(sql, new Object[]{contactId});
		return null;
	}

	@Override
	public void onResult(Object result) {
		((ContactInfoActivity) activity).clearFingerprint();
	}
}
