/*
 * Builder-style description of one image load. It holds a source (a file path, a content URI or a
 * bitmap callable), a target size, an orientation mode and an optional callback. into() keeps the
 * ImageView weakly and hands the request to WorkerRegistry, which queues it on the worker for its
 * LifecycleOwner; execute() makes the bitmap. Call setTransformation only after loadPath or
 * loadUri, because it throws while no source is set.
 */
package app.widgets.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwner;

import app.helper.AppUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageRequest {
	public LifecycleOwner key;
	public Context context;
	public ImageSource source;
	public Callable<Bitmap> bitmapCallable;
	public int width = 0, height = 0;
	public ExifMode orientation = ExifMode.ORIGINAL;
	public AtomicBoolean cancelled = new AtomicBoolean(false);
	/**
	 * Weak so a pending request does not keep the view alive; BitmapDisplayTask skips a view that
	 * has been garbage collected.
	 */
	public WeakReference<ImageView> target;
	public boolean noPlaceholder;
	public Runnable callback;

	public ImageRequest setTransformation(Transformation transformation) {
		if (source == null) {
			throw new IllegalStateException("load() must be called first");
		}
		source.transformation = transformation;
		return this;
	}

	public ImageRequest(Context context, LifecycleOwner owner) {
		if (context == null || owner == null) {
			throw new NullPointerException();
		}

		// Keeps the application context so the request does not hold on to the context it was
		// given.
		this.context = context.getApplicationContext();
		this.key = owner;
	}

	public Bitmap execute() {
		if (cancelled.get()) return null;
		try {
			// A callable wins when both a callable and a source are set. Its bitmap is scaled to
			// width and height, while a source is decoded using the orientation mode.
			if (bitmapCallable != null) {
				return AppUtils.scaleBitmap(bitmapCallable.call(), width, height);
			} else if (source != null) {
				return AppUtils.decodeOrientedBitmap(source, width, height, orientation);
			} else {
				return null;
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public ImageRequest loadUri(Uri uri) {
		source = new UriSource(context, uri);
		return this;
	}

	public ImageRequest setOrientation(ExifMode mode) {
		this.orientation = mode;
		return this;
	}

	public ImageRequest setCallback(Runnable callback) {
		this.callback = callback;
		return this;
	}

	public ImageRequest loadPath(String path) {
		source = new FileSource(path);
		return this;
	}

	public ImageRequest loadCallable(Callable<Bitmap> callable) {
		bitmapCallable = callable;
		return this;
	}

	public ImageRequest setNoPlaceholder(boolean flag) {
		noPlaceholder = flag;
		return this;
	}

	public void into(ImageView imageView) {
		target = new WeakReference<>(imageView);
		WorkerRegistry.submit(this);
	}
}
