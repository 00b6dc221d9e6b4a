package app.chat.attachment;

import android.content.DialogInterface;

import org.garlavio.messenger.chat.ChatActivity;

public class ConfirmExportListener implements DialogInterface.OnClickListener {
    public final ChatActivity activity;

    public ConfirmExportListener(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs for any button it is attached to, since which is ignored. The controller is reset
     * before pendingPath goes to DeleteFileTask.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        activity.controller.reset();
        new DeleteFileTask(activity).execute(new String[]{activity.pendingPath});
    }
}
