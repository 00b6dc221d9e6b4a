/*
 * Forwards a tap on the option grid to the selection. The tapped position is turned into the
 * option's id through the same adapter that fills the grid.
 */
package app.chat.attachment;

import android.view.View;
import android.widget.AdapterView;

public class OptionItemClickListener implements AdapterView.OnItemClickListener {
    public final ChatAttachmentSelection selection;

    public OptionItemClickListener(ChatAttachmentSelection selection) {
        this.selection = selection;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AttachmentOption option = selection.optionAdapter.getItem(position);
        // A null item at that position is ignored.
        if (option != null)
            selection.onOptionSelected(option.id);
    }
}
