/*
 * Background task that reports the playback duration of a media URI under a caller-chosen tag,
 * which lets ChatAttachmentSelection tell video (101) from audio (102). It asks
 * RetrieveDurationTask first. Only when useCache is set and that yields null does it read DU from
 * the attachment meta stored under the URI's file name.
 */
package app.chat.attachment;

import android.net.Uri;

import app.data.MessageStore;
import app.helper.AppUtils;
import app.ui.BaseActivity;
import app.ui.RetainableTask;
import app.ui.TaskResult;
import app.attachment.AttachmentDataImpl;
import app.attachment.AttachmentMeta;
import media.metadata.RetrieveDurationTask;

public class MediaDurationTask extends RetainableTask<Uri> {
    //Passed to the duration lookup; also enables the stored attachment meta fallback
    public boolean useCache;

    public MediaDurationTask(BaseActivity activity, int tag, boolean useCache) {
        super(activity, tag);
        this.useCache = useCache;
    }

    @Override
    public TaskResult compute(Uri[] args) {
        try {
            Long duration = new RetrieveDurationTask(args[0], useCache).call();
            //Fall back to the stored attachment meta
            if (duration == null && useCache) {
                String fileName = AppUtils.getFileName(args[0]);
                AttachmentMeta meta = MessageStore.getInstance().getAttachmentMeta(fileName);
                if (meta != null) {
                    AttachmentDataImpl data = (AttachmentDataImpl) meta;
                    data.checkKey("DU");
                    // A meta without DU leaves the duration null, which becomes an error result.
                    duration = data.values.containsKey("DU") ? data.getLong("DU") : null;
                }
            }
            if (duration != null)
                return TaskResult.ofData(duration);
            return TaskResult.ofError("Could not retrieve duration");

        } catch (Exception ex) {
            // Any exception becomes an error result carrying its message, so failures reach
            // onTaskResult as results instead of propagating.
            return TaskResult.ofError(ex.getMessage());
        }
    }
}
