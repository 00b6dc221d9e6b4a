/*
 * Click listener that asks ChatActivity to send a message using the given activity.
 */
package app.chat.attachment;

import android.view.View;

import org.garlavio.messenger.chat.ChatActivity;

public class ChatAttachClickListener implements View.OnClickListener {
    
    public final ChatActivity activity;
    
    public ChatAttachClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        ChatActivity.sendMessageFrom(activity);
    }
}
