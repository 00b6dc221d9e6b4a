/*
 * A ROW list entry whose handle is shown as the second line, and whose name and account feed the
 * avatar and the selection result.
 */
package contacts.ui;

public class ContactItem implements ListItem {
	public String name;
	public String account;
	public String handle;

	public ContactItem(String name, String account, String handle) {
		this.name = name;
		this.account = account;
		this.handle = handle;
	}

	@Override
	public ListItemType getType() {
		return ListItemType.ROW;
	}
}
