/*
 * Binds a LabelItem's text into the section header view.
 */
package contacts.ui;

import android.view.View;
import android.widget.TextView;

import org.garlavio.messenger.R;

public class LabelViewHolder extends ListItemViewHolder {
	public TextView labelView;

	public LabelViewHolder(View itemView) {
		super(itemView);
		labelView = itemView.findViewById(R.id.text_label);
	}

	@Override
	public void bind(ListItem item) {
		// MixedListAdapter inflates this holder only for LABEL items, so the cast holds.
		LabelItem labelItem = (LabelItem) item;
		labelView.setText(labelItem.label);
	}
}
