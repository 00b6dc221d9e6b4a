/*
 * Base for holders that keep a row's view and rebind it to a new ListItem each time the row is
 * reused.
 */
package contacts.ui;

import android.view.View;

public abstract class ListItemViewHolder {
	public View itemView;

	public ListItemViewHolder(View itemView) {
		this.itemView = itemView;
	}

	public abstract void bind(ListItem item);
}
