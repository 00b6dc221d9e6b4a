package app.chat.attachment;

import android.content.DialogInterface;

import org.garlavio.messenger.chat.ChatActivity;

public class ConfirmExportListener implements DialogInterface.OnClickListener {
    public final ChatActivity activity;

    public ConfirmExportListener(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs for any button it is attached to, since which is ignored. The list is cleared
     * before the contact id goes to DeleteFileTask.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        activity.messageAdapter.clearMessages();
        new DeleteFileTask(activity).execute(new String[]{activity.contactId});
    }
}
