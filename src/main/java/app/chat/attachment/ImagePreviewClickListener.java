package app.chat.attachment;

import android.view.View;

/**
 * Opens the current attachment when its image preview is tapped.
 */
public class ImagePreviewClickListener implements View.OnClickListener {
  public final ChatAttachmentViewHolder2 holder;

  public ImagePreviewClickListener(ChatAttachmentViewHolder2 holder) {
    this.holder = holder;
  }

  @Override
  public void onClick(View view) {
    ChatAttachmentViewHolder2.openAttachment(holder);
  }
}
