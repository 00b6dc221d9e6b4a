/*
 * Adapts a list of Contact objects into rows of the given layout. Each row view is inflated once,
 * and its ContactRowHolder is kept in the view's tag so that recycled views skip the findViewById
 * lookups.
 */
package contacts.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Contact;
import app.helper.AppUtils;

import java.util.List;

public class ContactAdapter extends ArrayAdapter<Contact> {
	public int layoutResourceId;

	public ContactAdapter(Context context, int resource, List<Contact> objects) {
		super(context, resource, objects);
		// Kept so getView can inflate the same layout the adapter was constructed with.
		this.layoutResourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactRowHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// attachToRoot is false because the list attaches the returned view itself.
			convertView = inflater.inflate(layoutResourceId, parent, false);
			viewHolder = new ContactRowHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			// A recycled view is assumed to come from this adapter, so its tag is a
			// ContactRowHolder.
			viewHolder = (ContactRowHolder) convertView.getTag();
		}

		Contact item = getItem(position);
		// The avatar letter is derived from the name and account, and the account is also shown as
		// the second line.
		AppUtils.setAvatarLetter(viewHolder.iconView, item.name, item.account);
		viewHolder.nameView.setText(item.name);
		viewHolder.handleView.setText(item.account);

		return convertView;
	}
}
