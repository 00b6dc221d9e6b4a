/*
 * Background task that looks up stored attachment meta by the file name of the given URI. It
 * copies only the name (NA) and size (SI) into a fresh AttachmentDataImpl, which becomes the
 * task's data. ChatAttachmentSelection runs it under tag 103 for encrypted files.
 */
package app.chat.attachment;

import android.net.Uri;

import app.data.MessageStore;
import app.helper.AppUtils;
import app.ui.RetainableTask;
import app.ui.TaskResult;
import app.attachment.AttachmentDataImpl;
import app.attachment.AttachmentMeta;
import org.garlavio.messenger.chat.ChatActivity;

public class CachedAttachmentInfoTask extends RetainableTask<Uri> {

    public CachedAttachmentInfoTask(ChatActivity activity, int tag) {
        super(activity, tag);
    }

    @Override
    public TaskResult compute(Uri[] args) {
        String fileId = AppUtils.getFileName(args[0]);
        AttachmentMeta info = MessageStore.getInstance().getAttachmentMeta(fileId);
        // Without stored meta the result is an error, which onTaskResult turns into the general
        // error dialog and a reset.
        if (info == null) return TaskResult.ofError("No attachment meta available");
        AttachmentDataImpl target = new AttachmentDataImpl();
        // The cast assumes the store hands back AttachmentDataImpl instances.
        AttachmentDataImpl source = (AttachmentDataImpl) info;

        //Get name
        String name = source.getString("NA");
        target.checkKey("NA");
        target.setString("NA", name);
        //Get size
        long size = source.getLong("SI");
        target.checkKey("SI");
        target.values.put("SI", size);

        return TaskResult.ofData(target);
    }
}
