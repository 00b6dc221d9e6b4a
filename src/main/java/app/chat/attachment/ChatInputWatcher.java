/*
 * Forwards each edit of the chat input to the activity, which decides whether sending is possible.
 */
package app.chat.attachment;

import android.text.Editable;
import android.text.TextWatcher;

import org.garlavio.messenger.chat.ChatActivity;

/**
 * Enables the send button only while there is something to send.
 */
public class ChatInputWatcher implements TextWatcher {
    public final ChatActivity activity;

    public ChatInputWatcher(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs once the edit is applied, so updateSendState sees the new text; the other two
        // callbacks do nothing.
        activity.updateSendState();
    }
}
