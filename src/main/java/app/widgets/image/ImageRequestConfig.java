/*
 * Empty config type; ImageSource's constructor takes one, and both FileSource and UriSource pass
 * null.
 */
package app.widgets.image;

public class ImageRequestConfig {
}
