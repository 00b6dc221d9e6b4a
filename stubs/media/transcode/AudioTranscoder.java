/*
 * Stand-in for the outside transcoding library, which no served package replaces. It does no
 * transcoding: the transcoders copy the source to the output and report the progress.
 */
package media.transcode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.compression.AudioConfig;

public class AudioTranscoder {
    public AudioConfigListener audioConfiguration;
    public Uri sourceUri;
    public File outputFile;
    public ProgressListener progressListener;

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /** Asks for the audio settings, then writes the source to the output file. */
    public void run(Context context) throws IOException {
        if (audioConfiguration != null)
            audioConfiguration.configure(new AudioConfig());

        long total;
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(sourceUri, "r")) {
            total = fd != null ? fd.getLength() : -1;
        }
        try (InputStream in = context.getContentResolver().openInputStream(sourceUri);
             OutputStream out = new FileOutputStream(outputFile)) {
            if (in == null)
                throw new IOException("Cannot open " + sourceUri);
            byte[] buffer = new byte[64 * 1024];
            long written = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                written += n;
                if (progressListener != null && total > 0)
                    progressListener.onProgress((int) (written * 100 / total));
            }
        }
        if (progressListener != null)
            progressListener.onProgress(100);
    }
}
