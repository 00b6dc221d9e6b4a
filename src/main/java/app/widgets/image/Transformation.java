/*
 * Marker interface; ImageSource only checks whether one is set, and if so decrypts the raw stream.
 */
package app.widgets.image;

public interface Transformation {
}
