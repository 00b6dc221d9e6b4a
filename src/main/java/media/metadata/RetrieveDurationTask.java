package media.metadata;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.concurrent.Callable;

import app.helper.AppUtils;

import org.garlavio.messenger.Messenger;

/**
 * Reads a media file's duration in ms; null when it can't be read. encrypted marks the app's own
 * attachment files.
 */
public class RetrieveDurationTask implements Callable<Long> {
    public final Uri uri;
    public final boolean encrypted;

    public RetrieveDurationTask(Uri uri, boolean encrypted) {
        this.uri = uri;
        this.encrypted = encrypted;
    }

    @Override
    public Long call() throws Exception {
        MediaMetadataRetriever retriever = AppUtils.createMetadataRetriever(Messenger.getInstance(), uri, encrypted);
        if (retriever == null)
            return null;
        try {
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.valueOf(duration) : null;
        } finally {
            retriever.release();
        }
    }
}
