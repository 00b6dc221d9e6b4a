package contacts.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.garlavio.messenger.R;

/**
 * Lists labels and contact rows together, one layout per type.
 */
public class MixedListAdapter extends ArrayAdapter<ListItem> {
	public MixedListAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public boolean isEnabled(int position) {
		// disable labels
		return getItemViewType(position) == ListItem.ListItemType.ROW.ordinal();
	}

	@Override
	public int getItemViewType(int position) {
		ListItem item = getItem(position);
		if (item == null) {
			throw new IndexOutOfBoundsException();
		}

		ListItem.ListItemType itemType = item.getType();
		switch (itemType) {
			case LABEL:
				// Type values must stay below getViewTypeCount; here LABEL is 0 and ROW is 1.
				return 0;
			case ROW:
				return 1;
			default:
				throw new IllegalArgumentException();
		}
	}

	// Return the maximum number of item view types.
	@Override
	public int getViewTypeCount() {
		return ListItem.ListItemType.values().length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = getItem(position);
		if (item == null) {
			throw new IndexOutOfBoundsException();
		}

		// Do we have a new view or can we reuse an old one?
		ListItemViewHolder holder;
		// The list only recycles views of the same type, so the tag's holder matches the item.
		if (null == convertView) {
			// No recycled View, we have to inflate one.
			switch (item.getType()) {
				case LABEL:
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_select_label, parent, false);
					holder = new LabelViewHolder(convertView);
					break;
				case ROW:
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_list, parent, false);
					holder = new ContactItemViewHolder(convertView);
					break;
				default:
					throw new IllegalArgumentException();
			}

			// Tie the Holder to the View
			convertView.setTag(holder);
		} else {
			// Get holder back...much faster than inflate
			holder = (ListItemViewHolder) convertView.getTag();
		}

		holder.bind(item);

		return convertView;
	}
}
