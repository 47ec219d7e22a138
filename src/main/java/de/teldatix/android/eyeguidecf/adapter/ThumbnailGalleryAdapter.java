package de.teldatix.android.eyeguidecf.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import app.util.GraphicsUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

/**
 * Adapter that is used within the gallery view to show the thumbnails.
 *
 */
public class ThumbnailGalleryAdapter extends BaseAdapter {

	/**
	 * Keep the initialized thumb images.
	 */
	private final LinkedHashMap<String, SoftReference<Bitmap>> bitmapCache;
	/**
	 * The bitmap options for the decoding of the bitmaps.
	 */
	private final BitmapFactory.Options decodeOptions;
	/**
	 * The paths to the thumb images.
	 */
	private final String[] paths;

	/**
	 * Creates a new ThumbnailGalleryAdapter that gets the paths to the thumbnail
	 * images.
	 *
	 * @param paths the thumbnail paths
	 */
	public ThumbnailGalleryAdapter(String[] paths) {
		// Decoded thumbnails are held only through soft references, so the GC may clear them under
		// memory pressure and they are decoded again on the next bind.
		this.bitmapCache = new LinkedHashMap<>();
		this.decodeOptions = new BitmapFactory.Options();
		if (paths != null) {
			this.paths = paths;
		} else {
			this.paths = new String[0];
		}
		this.decodeOptions.inPurgeable = true;
		this.decodeOptions.inInputShareable = true;
		// A sample size of 4 decodes at a quarter of the width and height, e.g. 1600x1200 becomes
		// 400x300.
		this.decodeOptions.inSampleSize = 4;
	}

	/**
	 * Returns the number of images.
	 *
	 * @return the item count
	 */
	@Override
	public int getCount() {
		return paths.length;
	}

	/**
	 * Returns the bitmap position inside of a thumbnails Gallery.
	 *
	 * @param position The position to retrieve.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	/**
	 * Returns the index for a thumbnails Gallery.
	 *
	 * @param position The position to retrieve.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns a View for a specific item position.
	 *
	 * @param position The position of the requested View.
	 * @param convertView An optional ImageView to reuse.
	 * @param parent The parent of the View.
	 * @return The View for the item
	 */
	@Override
	public View getView(int position, View convertView,
						ViewGroup parent) {

		Bitmap bitmap;
		int width;
		int height;
		// 1 is ORIENTATION_NORMAL; it is kept when the EXIF data cannot be read, and flipped
		// orientations also get no transform.
		int orientation = 1;

		ImageView view;
		if (convertView != null && convertView instanceof ImageView) {
			view = (ImageView) convertView;
		} else {
			view = new ImageView(parent.getContext());
		}

		// A hit needs both a cache entry and a soft reference that the GC has not cleared yet.
		if (bitmapCache.containsKey(paths[position])
				&& bitmapCache.get(paths[position]) != null
				&& bitmapCache.get(paths[position]).get() != null) {
			bitmap = bitmapCache.get(paths[position]).get();
			view.setImageBitmap(bitmap);
			width = bitmapCache.get(paths[position]).get().getWidth();
			height = bitmapCache.get(paths[position]).get().getHeight();
		} else {
			bitmap = BitmapFactory.decodeFile(paths[position], this.decodeOptions);
			if (bitmap == null && this.decodeOptions.inSampleSize == 4) {
				// retry with a larger sample size to scale the image down
				AppLogger.info("Reducing sample size for file " + paths[position]);
				// This changes the shared options, so every later decode in this adapter uses 8
				// and this retry never runs again.
				this.decodeOptions.inSampleSize *= 2;
				bitmap = BitmapFactory.decodeFile(paths[position], this.decodeOptions);
			}

			if (bitmap == null) {
				AppLogger.info("Could not decode file " + paths[position]);
				int defaultResourceDrawable = R.drawable.splash_intro;
				final Drawable intro = ContextCompat.getDrawable(parent.getContext(), defaultResourceDrawable);
				bitmap = GraphicsUtils.drawableToBitmap(intro);
			}

			// The fallback splash bitmap is cached under the failed path too, so the file is not
			// decoded again while the reference lives.
			bitmapCache.put(paths[position], new SoftReference<>(bitmap));
			view.setImageBitmap(bitmap);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}

		try {
			ExifInterface exif;
			exif = new ExifInterface(paths[position]);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			// keep the normal orientation
		}

		final float targetSize = 200;
		final float scale = EyeGuideCFApp.getInstance().getScreenMetrics().density;
		// Fits the image into a square of 200dp; e.g. density 2, 800x600 gives min(400/800,
		// 400/600) = 0.5, so 400x300.
		final float ratioWidth = (scale * targetSize) / width;
		final float ratioHeight = (scale * targetSize) / height;
		final float ratio = Math.min(ratioWidth, ratioHeight);

		view.setTag(paths[position]);
		view.setPadding(2, 0, 2, 0);
		final Matrix matrix = new Matrix();
		int swap;
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				// Rotating about the origin moves the image into negative x; shifting by the
				// original height brings it back on screen.
				matrix.postRotate(90, 0, 0);
				matrix.postTranslate(height, 0);
				// swap the measures of the rotated image
				swap = height;
				height = width;
				width = swap;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				// A 180 degree turn leaves the image in the negative quadrant, so both axes are
				// shifted back.
				matrix.postTranslate(width, height);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);

				// A 270 degree turn moves the image into negative y, which is as deep as the
				// original width.
				matrix.postTranslate(0, width);
				// swap the measures of the rotated image
				swap = height;
				height = width;
				width = swap;
				break;
			default:
				break;
		}

		// Scaling comes after rotation and translation, so the shifts are in unscaled pixels and
		// get scaled with the image.
		matrix.postScale(ratio, ratio);

		// Uses the swapped measures, so rotated images get a portrait or landscape frame that
		// matches their rotation.
		view.setLayoutParams(
				new Gallery.LayoutParams(Math.round(width * ratio),
						Math.round(height * ratio)));

		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setImageMatrix(matrix);

		return view;
	}
}
