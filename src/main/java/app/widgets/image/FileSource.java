/*
 * Image source that reads from a file path through a buffered FileInputStream; it passes no config
 * to ImageSource.
 */
package app.widgets.image;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileSource extends ImageSource {
	public String path;

	public FileSource(String path) {
		super(null);
		this.path = path;
	}

	@Override
	public InputStream openRawStream() throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(path));
	}
}
