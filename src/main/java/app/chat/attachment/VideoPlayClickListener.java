/*
 * Opens the pending video attachment in the fullscreen player, through
 * ChatAttachmentPreview.openAttachment, when its play button is tapped.
 */
package app.chat.attachment;

import android.view.View;

public class VideoPlayClickListener implements View.OnClickListener {
  public final ChatAttachmentPreview holder;

  public VideoPlayClickListener(ChatAttachmentPreview holder) {
    this.holder = holder;
  }

  @Override
  public void onClick(View view) {
    ChatAttachmentPreview.openAttachment(holder);
  }
}
