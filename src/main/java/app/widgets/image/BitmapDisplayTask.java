/*
 * Shows a decoded bitmap in the request's ImageView and then runs the request's callback. It does
 * nothing if the request was cancelled or the view has been garbage collected.
 */
package app.widgets.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BitmapDisplayTask implements Runnable {
	public Bitmap bitmap;
	public ImageRequest request;

	@Override
	public void run() {
		if (request.cancelled.get()) return;

		ImageView view = request.target.get();
		if (view == null) {
			return;
		}

		// With noPlaceholder set, a null bitmap leaves the current image in place; without it, a
		// null bitmap clears the view.
		if (request.noPlaceholder) {
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			}
		} else {
			view.setImageBitmap(bitmap);
		}

		if (request.callback != null) {
			request.callback.run();
		}
	}

	public BitmapDisplayTask(ImageRequest request, Bitmap bitmap) {
		this.request = request;
		this.bitmap = bitmap;
	}
}
