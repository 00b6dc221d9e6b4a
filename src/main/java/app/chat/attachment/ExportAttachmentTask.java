/*
 * Copies a decoded attachment into a document Uri on a background thread, then shows a toast for
 * success or failure on the activity. exportTo opens the target for writing, streams the
 * attachment's decoded bytes into it and closes all three resources in reverse order. Any
 * exception in the copy becomes a false result rather than a crash.
 */
package app.chat.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

import app.helper.AppUtils;
import app.ui.ActivityTask;
import app.ui.BaseActivity;
import app.widgets.image.ImageSource;

public class ExportAttachmentTask extends ActivityTask<BaseActivity, Uri, Boolean> {
    public ImageSource attachment;

    public ExportAttachmentTask(BaseActivity activity, ImageSource attachment) {
        super(activity);
        this.attachment = attachment;
    }
    
    @Override public Boolean doInBackground(Uri... uris) {
        
        // The application instance supplies the ContentResolver, so the copy does not use the
        // activity context.
        Messenger context = Messenger.getInstance();
        
        try {
            // Only the first Uri is used, and at least one must be passed.
            exportTo(context, uris[0]);
            return true;
        } catch (Exception ex) {
            return Boolean.valueOf(false);
        }
    }
    
    @Override public void onResult(Boolean result) {
        // Unboxing; doInBackground always returns a non-null Boolean.
        boolean success = result;
        int message = success ? R.string.chat_attm_export_success : R.string.chat_attm_export_failure;
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Opens the target in "w" mode and copies the decoded attachment into it. The decoded stream
     * and then the output stream close before the descriptor it wraps, all even when the copy
     * throws.
     */
    public final void exportTo(Context context, Uri uri) throws IOException {
        ContentResolver cr = context.getContentResolver();
        ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "w");
        // A null descriptor returns without copying or throwing, so doInBackground reports
        // success.
        if (pfd == null) return;

        try {
            FileOutputStream stream = new FileOutputStream(pfd.getFileDescriptor());
            
            try {
                InputStream decoder = attachment.openDecodedStream();
                try {
                    AppUtils.copyStream(decoder, stream);
                } finally {
                    decoder.close();
                }
                
            } finally {
                stream.close();
            }
        } finally {
            pfd.close();
        }
    }
}
