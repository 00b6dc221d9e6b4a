/*
 * Opens the pending attachment through ChatAttachmentPreview.openAttachment when the file row is
 * tapped.
 */
package app.chat.attachment;

import android.view.View;

public class FileClickListener implements View.OnClickListener {
  public final ChatAttachmentPreview holder;

  public FileClickListener(ChatAttachmentPreview holder) {
    this.holder = holder;
  }

  @Override
  public void onClick(View view) {
    ChatAttachmentPreview.openAttachment(holder);
  }
}
