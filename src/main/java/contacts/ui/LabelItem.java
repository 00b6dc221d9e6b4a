/*
 * A LABEL list entry holding the section title text.
 */
package contacts.ui;

public class LabelItem implements ListItem {
	public String label;

	public LabelItem(String label) {
		this.label = label;
	}

	@Override
	public ListItemType getType() {
		return ListItemType.LABEL;
	}
}
