/*
 * Clears the preview strip and then asks the activity to drop its pending attachment when the
 * remove button is tapped.
 */
package app.chat.attachment;

import android.view.View;

public class RemoveAttachmentClickListener implements View.OnClickListener {
  public final ChatAttachmentPreview holder;

  public RemoveAttachmentClickListener(ChatAttachmentPreview holder) {
    this.holder = holder;
  }

  @Override
  public void onClick(View view) {
    holder.reset();
    holder.activity.resetAttachment();
  }
}
