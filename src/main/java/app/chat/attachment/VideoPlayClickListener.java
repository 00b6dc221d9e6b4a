package app.chat.attachment;

import android.view.View;

/**
 * Opens the current attachment when its video play button is tapped.
 */
public class VideoPlayClickListener implements View.OnClickListener {
  public final ChatAttachmentViewHolder2 holder;

  public VideoPlayClickListener(ChatAttachmentViewHolder2 holder) {
    this.holder = holder;
  }

  @Override
  public void onClick(View view) {
    ChatAttachmentViewHolder2.openAttachment(holder);
  }
}
