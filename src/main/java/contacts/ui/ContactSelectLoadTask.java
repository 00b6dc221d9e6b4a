/*
 * Builds the mixed list for the contact selection screen on a background thread. Recent chats come
 * first under a label, each as a ContactItem whose second line is the message preview. They are
 * followed by all contacts with the account as the second line, and the second label appears only
 * when recent chats exist. For example, two chats and five contacts give nine items, while no
 * chats and five contacts give five rows with no label. A contact with a recent chat appears in
 * both sections.
 */
package contacts.ui;

import java.util.ArrayList;
import java.util.List;

import app.data.ChatSummary;
import app.data.ChatSummaryDao;
import app.data.Contact;
import app.data.ContactDao;
import app.helper.AppUtils;
import app.ui.ActivityTask;
import codec.AttachmentSerializer;
import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.contact.ContactSelectActivity;

public class ContactSelectLoadTask extends ActivityTask {
	public ContactSelectLoadTask(ContactSelectActivity activity) {
		super(activity);
	}

	@Override
	public Object doInBackground(Object[] params) {
		List<ListItem> items = new ArrayList<>();

		// query recent chats
		List<ChatSummary> chatSummaries = ChatSummaryDao.getInstance()
				.loadChats(3);

		if (chatSummaries.size() > 0) {
			String label = AppUtils.getString(Messenger.getInstance(),
					R.string.contact_select_label_recent);
			items.add(new LabelItem(label));

			for (ChatSummary item : chatSummaries) {
				// The preview text becomes the recent row's second line.
				String bodyText = AttachmentSerializer.formatPreview(Messenger.getInstance(),
						item.body, item.attachmentType);

				items.add(new ContactItem(item.name, item.contact, bodyText));
			}
		}

		// query all contacts
		List<Contact> contacts = ContactDao.getInstance()
				.loadContacts();
		if (contacts.size() > 0) {
			if (chatSummaries.size() > 0) {
				String label = AppUtils.getString(Messenger.getInstance(),
						R.string.contact_select_label_contacts);
				items.add(new LabelItem(label));
			}

			for (Contact contact : contacts) {
				// The account fills both the account field and the displayed handle.
				items.add(new ContactItem(contact.name, contact.account, contact.account));
			}
		}

		return items;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onResult(Object result) {
		((ContactSelectActivity) activity).addContacts((List<ListItem>) result);
	}
}
