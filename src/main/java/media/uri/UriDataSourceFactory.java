/*
 * Plugs the app's file reading into the player library. Each UriDataSource the factory creates
 * opens the uri of the DataSpec it is given, using the stored application context and encrypted
 * flag. open builds the stream, wraps it in decryption if needed, skips to the requested position
 * and returns the requested length. read hands out bytes until that length is used up or the
 * stream ends, and close releases the stream. The library calls these in order: open, then reads,
 * then close.
 */
package media.uri;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.data.CryptoException;
import app.data.SecureStorage;

/**
 * Data sources that read a content uri, a file uri or a plain path for the player, decrypting
 * the app's own attachment files on the way when encrypted is set.
 */
public class UriDataSourceFactory implements DataSource.Factory {
    public final Context context;
    public final Uri uri;
    public final boolean encrypted;

    public UriDataSourceFactory(Context context, Uri uri, boolean encrypted) {
        // Only the application context is kept, so a factory that outlives its screen holds no
        // reference to that screen.
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.encrypted = encrypted;
    }

    @Override
    public DataSource createDataSource() {
        return new UriDataSource();
    }

    public class UriDataSource extends BaseDataSource {
        public InputStream in;
        public Uri openedUri;
        public long bytesRemaining;

        public UriDataSource() {
            super(false);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // The base class expects transferInitializing before opening and transferStarted
            // after, so that listeners see the transfer begin.
            transferInitializing(dataSpec);
            openedUri = dataSpec.uri;
            // A path with no scheme, or a file uri, is a local file, as for the player's own sources.
            in = Util.isLocalFileUri(dataSpec.uri) ? new FileInputStream(dataSpec.uri.getPath())
                    : context.getContentResolver().openInputStream(dataSpec.uri);
            if (in == null)
                throw new IOException("Cannot open " + dataSpec.uri);
            if (encrypted) {
                try {
                    in = SecureStorage.decryptStream(in);
                } catch (CryptoException e) {
                    throw new IOException(e);
                }
            }
            // Skipping comes after decryption, so the position counts plaintext bytes. A skip that
            // makes no progress is treated as a position past the end.
            long skip = dataSpec.position;
            while (skip > 0) {
                long skipped = in.skip(skip);
                if (skipped <= 0)
                    throw new IOException("Position past the end of " + dataSpec.uri);
                skip -= skipped;
            }
            // dataSpec.length may be C.LENGTH_UNSET. In that case read has no limit and stops only
            // at the end of the stream.
            bytesRemaining = dataSpec.length;
            transferStarted(dataSpec);
            return dataSpec.length;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            if (readLength == 0)
                return 0;
            if (bytesRemaining == 0)
                return C.RESULT_END_OF_INPUT;
            // Example: with 5 bytes left, a 4096-byte request reads at most 5. With an unset
            // length the whole request is passed on.
            int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(bytesRemaining, readLength);
            int read = in.read(buffer, offset, toRead);
            if (read < 0)
                return C.RESULT_END_OF_INPUT;
            if (bytesRemaining != C.LENGTH_UNSET)
                bytesRemaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return openedUri;
        }

        @Override
        public void close() throws IOException {
            openedUri = null;
            // The finally block clears the stream and calls transferEnded even if closing the
            // stream throws.
            if (in != null) {
                try {
                    in.close();
                } finally {
                    in = null;
                    transferEnded();
                }
            }
        }
    }
}
