/*
 * Orientation mode that ImageRequest passes to AppUtils.decodeOrientedBitmap; ORIGINAL is the
 * request's default.
 */
package app.widgets.image;

public enum ExifMode {
	ORIGINAL,
	EXIF
}
