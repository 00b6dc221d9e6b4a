/*
 * A Callable that builds a chat preview bitmap from a video, so it can be handed to an executor.
 * It gets a retriever from AppUtils with the encrypted flag, takes the frame getFrameAtTime
 * returns, and scales it.
 */
package media.metadata;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.concurrent.Callable;

import app.helper.AppUtils;

import org.garlavio.messenger.Messenger;

/**
 * A video's first frame, scaled to fit size by size, for the chat's previews. encrypted marks the
 * app's own attachment files.
 */
public class FrameCaptureTask implements Callable<Bitmap> {
    public final Uri uri;
    public final boolean encrypted;
    public final int size;

    public FrameCaptureTask(Uri uri, boolean encrypted, int size) {
        this.uri = uri;
        this.encrypted = encrypted;
        this.size = size;
    }

    @Override
    public Bitmap call() throws Exception {
        MediaMetadataRetriever retriever = AppUtils.createMetadataRetriever(Messenger.getInstance(), uri, encrypted);
        // A missing retriever and a missing frame each become an IOException, so the task fails
        // instead of returning null.
        if (retriever == null)
            throw new IOException("No frame decoder");
        try {
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null)
                throw new IOException("No frame in " + uri);
            return AppUtils.scaleBitmap(frame, size, size);
        } finally {
            // The retriever is released on every path once it exists, including the exception for
            // a missing frame.
            retriever.release();
        }
    }
}
