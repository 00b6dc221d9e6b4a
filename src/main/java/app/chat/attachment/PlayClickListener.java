/*
 * Click listener that starts audio playback for its holder's current message.
 */
package app.chat.attachment;

import android.view.View;

public class PlayClickListener implements View.OnClickListener {

    public final ChatAttachmentViewHolder holder;

    public PlayClickListener(ChatAttachmentViewHolder holder) {
        this.holder = holder;
    }

    @Override public void onClick(View v) {
        ChatAttachmentViewHolder.startPlayback(holder);
    }
}
