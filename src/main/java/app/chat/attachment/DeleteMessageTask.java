/*
 * Deletes a message's attachment file and then its store record in the background; on success it
 * broadcasts the deletion so listening screens can remove the message.
 */
package app.chat.attachment;

import android.os.AsyncTask;

import app.data.Message;
import app.data.MessageStore;
import app.helper.AppUtils;
import app.helper.ConnectionManager;

import java.io.IOException;

import org.garlavio.messenger.Messenger;

public class DeleteMessageTask extends AsyncTask<Message, Void, Boolean> {

    /**
     * Saved in doInBackground so that onPostExecute can include it in the broadcast.
     */
    public Message message;

    @Override
    public Boolean doInBackground(Message... data) {
        message = data[0];
        try {
            AppUtils.deleteAttachment(Messenger.getInstance(), message.attachmentFile);
            // Reached only if deleting the attachment did not throw; an IOException keeps the
            // record and skips the broadcast.
            MessageStore.getInstance().deleteMessage(message.id);

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean success) {
        if (success) {
            ConnectionManager.broadcastDeletedMessage(Messenger.getInstance(), message);
        }
    }
}
