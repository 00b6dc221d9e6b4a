/*
 * Long-click listener that marks the holder as long-pressed and still lets the click continue.
 */
package app.chat.attachment;

import android.view.View;

public class LongPressListener implements View.OnLongClickListener {
    
    public final ChatAttachmentViewHolder holder;

    public LongPressListener(ChatAttachmentViewHolder holder) {
        this.holder = holder;
    }
    
    @Override public boolean onLongClick(View v) {
        holder.longPressed = true;
        // Returning false leaves the long click unconsumed, so the context menu registered on the
        // body can still appear.
        return false;
    }
}
