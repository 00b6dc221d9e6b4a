/*
 * Background task that queries the content resolver for a URI and returns its display name and
 * size as the NA and SI entries of an AttachmentDataImpl. ChatAttachmentSelection runs it under
 * tag 103 for unencrypted files.
 */
package app.chat.attachment;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.chat.ChatActivity;

import app.ui.RetainableTask;
import app.ui.TaskResult;
import app.attachment.AttachmentDataImpl;

public class ResolveFileInfoTask extends RetainableTask<Uri> {

    public ResolveFileInfoTask(ChatActivity activity, int tag) {
        super(activity, tag);
    }

    @Override
    public TaskResult compute(Uri[] args) {
        Uri uri = args[0];
        Cursor c = Messenger.getInstance().getContentResolver().query(uri, null, null, null, null);
        // A null cursor, or one without rows, becomes an error result.
        if (c == null) return TaskResult.ofError("Could not load file");
        // getColumnIndexOrThrow throws when the provider lacks a column; the catch turns that into
        // an error result.
        try {
            if (!c.moveToFirst())
                return TaskResult.ofError("Empty cursors");
            //Create info
            AttachmentDataImpl info = new AttachmentDataImpl();
            //Query file meta
            String name = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            info.checkKey("NA");
            info.setString("NA", name);
            long size = c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE));
            info.checkKey("SI");
            info.values.put("SI", size);
            return TaskResult.ofData(info);
        } catch (Exception ex) {
            return TaskResult.ofError(ex.getMessage());
        } finally {
            // Runs on every path once the cursor exists, including the early empty-cursor return.
            c.close();
        }
    }
}
