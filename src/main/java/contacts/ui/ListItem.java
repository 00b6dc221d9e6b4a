/*
 * Common type for the selection list's entries; getType decides which layout and view holder
 * MixedListAdapter uses.
 */
package contacts.ui;

public interface ListItem {
	/**
	 * The number of constants here is the adapter's view type count, and their order matches the 0
	 * and 1 view types it returns.
	 */
	enum ListItemType {LABEL, ROW}

	ListItemType getType();
}
