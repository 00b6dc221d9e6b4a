package app.widgets.image;

import app.data.CryptoException;
import app.data.SecureStorage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class ImageSource {
	public abstract InputStream openRawStream() throws FileNotFoundException;

	public Transformation transformation;

	public ImageSource(ImageRequestConfig config) {

	}

	public InputStream openDecodedStream() throws IOException {
		// With a transformation set, the raw stream is passed through SecureStorage.decryptStream.
		// A CryptoException closes the raw stream and surfaces as IOException.
		InputStream in = openRawStream();
		if (transformation != null) {
			try {
				return SecureStorage.decryptStream(in);
			} catch (CryptoException e) {
				in.close();
				throw new IOException(e);
			}
		} else {
			return in;
		}
	}
}
