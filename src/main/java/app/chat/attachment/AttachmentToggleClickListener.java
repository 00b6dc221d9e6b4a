/*
 * Click handler for the attachment button that only ever opens the option grid of the selection it
 * holds.
 */
package app.chat.attachment;

import android.view.View;

public class AttachmentToggleClickListener implements View.OnClickListener {
    public final ChatAttachmentSelection selection;

    public AttachmentToggleClickListener(ChatAttachmentSelection selection) {
        this.selection = selection;
    }

    @Override
    public void onClick(View v) {
        selection.setOptionsVisible(true);
    }
}
