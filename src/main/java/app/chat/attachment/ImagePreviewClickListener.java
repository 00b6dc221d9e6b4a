/*
 * Opens the pending image attachment fullscreen, through ChatAttachmentPreview.openAttachment,
 * when the preview image is tapped.
 */
package app.chat.attachment;

import android.view.View;

public class ImagePreviewClickListener implements View.OnClickListener {
  public final ChatAttachmentPreview holder;

  public ImagePreviewClickListener(ChatAttachmentPreview holder) {
    this.holder = holder;
  }

  @Override
  public void onClick(View view) {
    ChatAttachmentPreview.openAttachment(holder);
  }
}
