package app.chat.attachment;

import android.view.View;

/**
 * Opens the current attachment when its file row is tapped.
 */
public class FileClickListener implements View.OnClickListener {
  public final ChatAttachmentViewHolder2 holder;

  public FileClickListener(ChatAttachmentViewHolder2 holder) {
    this.holder = holder;
  }

  @Override
  public void onClick(View view) {
    ChatAttachmentViewHolder2.openAttachment(holder);
  }
}
