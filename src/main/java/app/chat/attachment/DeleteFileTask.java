/*
 * Deletes contact messages by id on a background thread via AppUtils.deleteContactMessages, then
 * shows a success toast on the activity.
 */
package app.chat.attachment;

import android.widget.Toast;

import app.helper.AppUtils;
import app.ui.ActivityTask;

import org.garlavio.messenger.R;
import org.garlavio.messenger.chat.ChatActivity;

public class DeleteFileTask extends ActivityTask<ChatActivity, String, Void> {

    public DeleteFileTask(ChatActivity activity) {
        super(activity);
    }

    @Override
    public Void doInBackground(String... attachmentIds) {
        // Only the first argument is used; execute with no arguments would throw
        // ArrayIndexOutOfBoundsException.
        String attId = attachmentIds[0];
        AppUtils.deleteContactMessages(attId);
        return null;
    }

    @Override
    public void onResult(Void value) {
        // Always shown, because the background step returns null and reports no failure.
        Toast.makeText(activity, R.string.task_success, Toast.LENGTH_LONG).show();
    }
}
