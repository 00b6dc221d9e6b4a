/*
 * Routes app-internal chat broadcasts to a ChatActivity by switching on the intent action and
 * calling the matching activity method with values read from the extras. Intents with no action or
 * no extras are dropped, and unknown actions fall through without effect.
 */
package app.chat.attachment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.data.Message;

import org.garlavio.messenger.R;
import org.garlavio.messenger.chat.ChatActivity;

public class ChatMessageReceiver extends BroadcastReceiver {
    /**
     * Receives every callback; it is set only by the constructor, and any known action is
     * dispatched to it without a null check.
     */
    public ChatActivity activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        switch (action) {
            case "org.garlavio.messenger.ACTION_NEW_MESSAGE":
                // New, changed and deleted broadcasts all carry the message under the same key;
                // getParcelable yields null if it is missing, and that null is passed on to the
                // activity.
                activity.showMessage((Message) bundle.getParcelable("INTENT_EXTRA_MESSAGE"));
                break;
            case "org.garlavio.messenger.ACTION_CHANGED_MESSAGE":
                activity.onMessageUpdated((Message) bundle.getParcelable("INTENT_EXTRA_MESSAGE"));
                break;
            case "org.garlavio.messenger.ACTION_DELETED_MESSAGE":
                activity.removeMessage((Message) bundle.getParcelable("INTENT_EXTRA_MESSAGE"));
                break;
            case "org.garlavio.messenger.ACTION_NEW_ATTACHMENT":
                activity.onAttachmentRetrieved(bundle.getString("INTENT_EXTRA_TOKEN"),
                        bundle.getString("INTENT_EXTRA_FILE"));
                break;
            case "org.garlavio.messenger.ACTION_ATTACHMENT_PROGRESS":
                // Bundle.getLong and getInt return 0 when a key is absent, so a malformed progress
                // broadcast reports id 0 with progress 0.
                activity.setMessageStatus(bundle.getLong("INTENT_EXTRA_MESSAGE_ID"),
                        bundle.getInt("INTENT_EXTRA_PROGRESS"));
                break;
            case "org.garlavio.messenger.ACTION_UNKNOWN_CONTACT":
                String id = bundle.getString("INTENT_EXTRA_ACCOUNT");
                // The toast text is the localized error, then ": ", then the account id, for
                // example "<error>: ABC".
                Toast.makeText(context,
                        context.getResources().getString(R.string.err_unknown_contact) + ": " + id,
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public ChatMessageReceiver(ChatActivity activity) {
        this.activity = activity;
    }
}
