/*
 * Caches the three text views of one contact row, so ContactAdapter looks them up only once per
 * inflated view.
 */
package contacts.ui;

import android.view.View;
import android.widget.TextView;

import org.garlavio.messenger.R;

public class ContactRowHolder {
	public TextView iconView;
	public TextView nameView;
	public TextView handleView;

	public ContactRowHolder(View convertView) {
		iconView = convertView.findViewById(R.id.text_contact_icon);
		nameView = convertView.findViewById(R.id.text_contact_name);
		handleView = convertView.findViewById(R.id.text_contact_handle);
	}
}
