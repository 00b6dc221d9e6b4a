/*
 * Image source that opens a content URI through the application context's ContentResolver.
 * openInputStream throws FileNotFoundException when the URI cannot be opened.
 */
package app.widgets.image;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class UriSource extends ImageSource {
	public Uri uri;
	public Context context;

	public UriSource(Context context, Uri uri) {
		super(null);
		this.context = context.getApplicationContext();
		this.uri = uri;
	}

	@Override
	public InputStream openRawStream() throws FileNotFoundException {
		return context.getContentResolver().openInputStream(uri);
	}
}
