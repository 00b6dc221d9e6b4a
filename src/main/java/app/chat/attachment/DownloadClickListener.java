/*
 * Click listener that starts the download for its holder's current message.
 */
package app.chat.attachment;

import android.view.View;

public class DownloadClickListener implements View.OnClickListener {
	
	public final ChatAttachmentViewHolder holder;
	
	public DownloadClickListener(ChatAttachmentViewHolder holder) {
		this.holder = holder;
	}
	
	@Override public void onClick(View v) {
		ChatAttachmentViewHolder.startDownload(holder);
	}
}
