/*
 * Binds a ContactItem into a contact row, using the name and account for the avatar and showing
 * the handle as the second line.
 */
package contacts.ui;

import android.view.View;
import android.widget.TextView;

import app.helper.AppUtils;
import org.garlavio.messenger.R;

public class ContactItemViewHolder extends ListItemViewHolder {
	public TextView iconView;
	public TextView nameView;
	public TextView handleView;

	public ContactItemViewHolder(View itemView) {
		super(itemView);
		iconView = itemView.findViewById(R.id.text_contact_icon);
		nameView = itemView.findViewById(R.id.text_contact_name);
		handleView = itemView.findViewById(R.id.text_contact_handle);
	}

	@Override
	public void bind(ListItem item) {
		// MixedListAdapter hands this holder only ROW items, so the cast holds for ContactItem
		// entries.
		ContactItem contactItem = (ContactItem) item;

		AppUtils.setAvatarLetter(iconView, contactItem.name, contactItem.account);
		nameView.setText(contactItem.name);
		handleView.setText(contactItem.handle);
	}
}
