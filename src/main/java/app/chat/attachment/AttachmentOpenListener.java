/*
 * Opens a tapped chat attachment. It reads the holder's current message, and for images and videos
 * it starts a full-screen activity with a title, a formatted timestamp and the decrypted file path
 * as extras. File attachments go to the chat activity's export instead. Any other type does
 * nothing.
 */
package app.chat.attachment;

import android.content.Intent;
import android.view.View;

import org.garlavio.messenger.chat.ChatFullscreenImageActivity;
import org.garlavio.messenger.chat.ChatFullscreenVideoActivity;

/**
 * Open media in full screen mode.
 */
public class AttachmentOpenListener implements View.OnClickListener {
    
    public final ChatAttachmentViewHolder holder;
    
    public AttachmentOpenListener(ChatAttachmentViewHolder holder) {
        this.holder = holder;
    }

    @Override public void onClick(View v) {
        Intent intent;
        String path;

        // Images need only a file path. Videos and files must also pass isAttachmentAvailable.
        // AUDIO and NONE fall to default and return without acting.
        switch (holder.message.attachmentType) {
            case IMAGE:
                path = holder.getFilePath();
                if (path == null) return;
                
                intent = new Intent(holder.getContext(), ChatFullscreenImageActivity.class);
                break;
            case VIDEO:
                if (! holder.message.isAttachmentAvailable()) return;
                path = holder.getFilePath();
                if (path == null) return;
                
                intent = new Intent(holder.adapter.activity, ChatFullscreenVideoActivity.class);
                break;
            case FILE:
                if (! holder.message.isAttachmentAvailable()) return;
                // Files are exported rather than viewed, so no intent is built and the shared
                // extras below are skipped.
                holder.adapter.activity.exportMessage(holder.message);
                return;
            default: return;
        }

        // Reached only by IMAGE and VIDEO, where both intent and path are non-null.
        intent.putExtra("TITLE", holder.getTitle());
        intent.putExtra("SUBTITLE", ChatDateFormatter.formatTimestamp(holder.message.getTimestamp()));
        intent.putExtra("DATA_PATH", path);
        holder.getContext().startActivity(intent);
    }
}
