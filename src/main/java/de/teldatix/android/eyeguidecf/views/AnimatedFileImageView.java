/*
 * ImageView that loads a JPG or PNG file as a bitmap, or a GIF file as an AnimatedFileDrawable,
 * and serves as that drawable's frame transform. When stripeScale is on, bitmaps are decoded
 * striped and each animation frame and frame bound passes through BitmapUtils.stripe. When it is
 * off, both hooks return null. The animation is started when a drawable is set on a visible view
 * and stopped or started as the view's own visibility changes. The previous drawable is recycled
 * on replacement and on detach unless recycleOnDetach is off, which lets an owner such as a banner
 * reuse drawables. setStripeScale must be called before setImageFile, because the decode path is
 * chosen at load time.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.graphics.AnimatedFileDrawable;
import de.teldatix.android.eyeguidecf.graphics.BitmapUtils;

import java.io.File;

public final class AnimatedFileImageView extends ImageView implements
		AnimatedFileDrawable.FrameTransform {
	/**
	 * Controls both recycling on detach and recycling of the old drawable in setImageDrawable;
	 * defaults to true.
	 */
	private boolean recycleOnDetach = true;
	private boolean stripeScale = false;

	public AnimatedFileImageView(Context context) {
		super(context);
	}

	@Override
	public boolean isAnimated() {
		return true;
	}

	@Override
	public Bitmap transformFrame(int frameIndex, Bitmap frameBitmap) {
		if (stripeScale)
			return BitmapUtils.stripe(frameBitmap);
		else
			return null;
	}

	/**
	 * Sets a null drawable and ensures that it's associated bitmaps are
	 * recycled if present.
	 */
	public void recycleDrawable() {
		Drawable oldDrawable = getDrawable();
		// The drawable is cleared before its bitmap is recycled, so the view is never left drawing
		// a recycled bitmap; super is called to skip this class's start, stop and recycle logic.
		super.setImageDrawable(null);
		if (oldDrawable instanceof BitmapDrawable) {
			Bitmap oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
			if (oldBitmap != null)
				oldBitmap.recycle();
		} else if (oldDrawable instanceof AnimatedFileDrawable) {
			((AnimatedFileDrawable) oldDrawable).recycle();
		}
	}

	public AnimatedFileImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		// These repeat the field defaults.
		recycleOnDetach = true;
		stripeScale = false;
	}

	public AnimatedFileImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(recycleOnDetach)
			recycleDrawable();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// The callback also fires for ancestors' changes; only this view's own visibility starts
		// or stops the animation, so hiding a parent leaves it running.
		if (changedView.equals(this)) {
			switch (visibility) {
			case VISIBLE:
				if (getDrawable() instanceof AnimatedFileDrawable)
					((AnimatedFileDrawable) getDrawable()).start();
				break;
			case GONE:
				// fall-through
			case INVISIBLE:
				if (getDrawable() instanceof AnimatedFileDrawable)
					((AnimatedFileDrawable) getDrawable()).stop();
				break;
			}
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// The old animation is stopped first. With recycleOnDetach off it is left intact, because
		// its owner may show it again.
		if (getDrawable() instanceof AnimatedFileDrawable)
			((AnimatedFileDrawable) getDrawable()).stop();
		if(recycleOnDetach)
			recycleDrawable();
		// This view is registered as the frame transform before the drawable is shown, so
		// stripeScale applies to its frames.
		if (drawable instanceof AnimatedFileDrawable) {
			((AnimatedFileDrawable) drawable).setFrameTransform(this);
		}
		super.setImageDrawable(drawable);
		// Only starts when this view itself is VISIBLE; otherwise onVisibilityChanged starts it
		// later.
		if (getDrawable() instanceof AnimatedFileDrawable
				&& getVisibility() == VISIBLE) {
			((AnimatedFileDrawable) getDrawable()).start();
		}
	}

	public void setImageFile(File file) {
		// Lowercased so that "JPG" matches too. Any other extension sets nothing and keeps the
		// current drawable.
		String extension = StorageManager.INSTANCE.getFileExtension(file).toLowerCase();

		if (extension.equals("jpg") || extension.equals("png")) {
			// extension is valid
			Bitmap bm;
			if(stripeScale)
				bm = BitmapUtils.decodeStriped(file);
			else
				bm = BitmapUtils.decodeFile(file);
			setImageDrawable(new BitmapDrawable(EyeGuideCFApp.getInstance().getResources(), bm));
		} else if (extension.equals("gif")) {
			// extension is valid
			AnimatedFileDrawable newDrawable = new AnimatedFileDrawable(BitmapUtils.loadGif(file), this);
			setImageDrawable(newDrawable);
		}
	}

	/**
	 * Sets whether the drawable is recycled when this view is detached from
	 * the window. Default is true.
	 */
	public void setRecycleOnDetach(boolean shouldRecycleOnDetach) {
		this.recycleOnDetach = shouldRecycleOnDetach;
	}

	public void setStripeScale(boolean stripe) {
		this.stripeScale = stripe;
	}

	@Override
	public void onFrameIndex(int frameIndex) {
		// nothing to do here
	}

	@Override
	public Rect frameBounds(int width, int height) {
		if(stripeScale)
			return BitmapUtils.stripe(new Rect(0, 0, width, height));
		else
			return null;
	}
}
