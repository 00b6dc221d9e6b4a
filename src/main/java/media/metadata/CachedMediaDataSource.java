/*
 * Gives MediaMetadataRetriever the plaintext of an encrypted file, decrypting the whole file into
 * memory on first use. readAt and getSize both go through the synchronized getData, so decryption
 * runs once and later calls reuse the array. close drops the array, and a read after that decrypts
 * the file again.
 */
package media.metadata;

import android.media.MediaDataSource;

import java.io.FileInputStream;
import java.io.IOException;

import app.data.CryptoException;
import app.data.SecureStorage;
import app.helper.AppUtils;

/**
 * An encrypted attachment file, decrypted once into memory, for MediaMetadataRetriever.
 */
public class CachedMediaDataSource extends MediaDataSource {
    public final String path;
    public byte[] data;

    public CachedMediaDataSource(String path) {
        this.path = path;
    }

    public synchronized byte[] getData() throws IOException {
        if (data == null) {
            try {
                data = AppUtils.readAllBytes(SecureStorage.decryptStream(new FileInputStream(path)));
            } catch (CryptoException e) {
                throw new IOException(e);
            }
        }
        return data;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        byte[] bytes = getData();
        // A position at or past the end returns -1 for end of data. Otherwise the copy is cut to
        // what remains. Example: 100 bytes, position 90 and size 32 copy 10 bytes.
        if (position >= bytes.length)
            return -1;
        int count = (int) Math.min(size, bytes.length - position);
        System.arraycopy(bytes, (int) position, buffer, offset, count);
        return count;
    }

    @Override
    public long getSize() throws IOException {
        return getData().length;
    }

    @Override
    public void close() {
        data = null;
    }
}
