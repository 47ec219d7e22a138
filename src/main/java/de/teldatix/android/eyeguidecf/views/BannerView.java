/*
 * ViewSwitcher with two AnimatedFileImageView children that cross-fades through drawables loaded
 * by setImages. A Handler posts RotationTask after intervalMillis. Its run puts the next drawable
 * into the hidden child and calls showNext. When the fade-in ends, the GIF is restarted and the
 * task is posted again, which keeps the cycle going. setRotating gates the cycle by attachment,
 * visibility, animationDisabled and needing more than one image. The drawables array owns the
 * images: the children do not recycle on detach, and releaseDrawables recycles everything before a
 * new set is loaded.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.graphics.AnimatedFileDrawable;
import de.teldatix.android.eyeguidecf.graphics.BitmapUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class BannerView extends ViewSwitcher {

	private final class RotationTask
			implements
				Runnable,
				Animation.AnimationListener {

		public RotationTask() {
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Both animations share this listener. Only the fade-in end reposts, so there is one
			// pending post per cycle.
			if (animation.equals(fadeInAnimation)) {
				ImageView currentImage = (ImageView) getCurrentView();
				if (currentImage.getDrawable() instanceof AnimatedFileDrawable) {
					((AnimatedFileDrawable) currentImage.getDrawable())
							.start();
				}
				// Checked again here, so that stopping rotation during a fade does not schedule
				// another step.
				if (rotating)
					handler.postDelayed(this, intervalMillis);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void run() {

			if (rotating) {
				ImageView currentImage = (ImageView) getCurrentView();
				if (currentImage.getDrawable() instanceof AnimatedFileDrawable) {
					((AnimatedFileDrawable) currentImage.getDrawable())
							.stop();
				}

				// Wraps to the start. For example, with 3 images and index 2, 1 + 2 = 3 >= 3 gives
				// 0.
				currentIndex = 1 + currentIndex >= imageCount ? 0 : 1
						+ currentIndex;
				ImageView next = (ImageView) getNextView();
				// Because the children have recycleOnDetach off, replacing the hidden child's
				// drawable does not recycle it, and it stays in the array for reuse.
				next.setImageDrawable(drawables[currentIndex]);

				showNext();
			}
		}
	}

	private boolean rotating;
	/**
	 * Used to ignore repeated callbacks with an unchanged visibility.
	 */
	private int lastVisibility;
	private Handler handler;
	private int currentIndex;
	private int imageCount;
	Drawable[] drawables;
	private RotationTask rotationTask;
	private long intervalMillis;
	private boolean animationDisabled;
	Animation fadeInAnimation;
	Animation fadeOutAnimation;

	public BannerView(Context context) {
		super(context);
		init();
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getVisibility() == VISIBLE)
			setRotating(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		setRotating(false);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		if (changedView.equals(this)) {
			if (lastVisibility == visibility)
				return;

			setRotating(visibility == View.VISIBLE);

			lastVisibility = visibility;
		}
	}

	/**
	 * Set whether image rotation is disabled.
	 */
	public void setAnimationDisabled(boolean animationDisabled) {
		this.animationDisabled = animationDisabled;
	}

	private void init() {
		lastVisibility = getVisibility();

		handler = new Handler();
		imageCount = 0;
		currentIndex = 0;

		drawables = null;
		rotationTask = new RotationTask();
		// The fallback is 10 days, 864000 seconds, when the key is absent. A value of 5.5 gives
		// round(1000 × 5.5) = 5500 ms.
		double rotationTimeS = EyeGuideCFApp.getInstance().getMainConfig()
				.optDouble("bannerRotationTime",
						TimeUnit.DAYS.toSeconds(10));
		intervalMillis = Math.round((double) TimeUnit.SECONDS.toMillis(1)
				* rotationTimeS);

		fadeInAnimation = AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_in);
		fadeInAnimation.setAnimationListener(rotationTask);
		fadeOutAnimation = AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_out);
		fadeOutAnimation.setAnimationListener(rotationTask);

		setInAnimation(fadeInAnimation);
		setOutAnimation(fadeOutAnimation);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Adds exactly two children, the number ViewSwitcher alternates between.
		for (int i = 0; i <= 1; ++i) {
			AnimatedFileImageView imageView = new AnimatedFileImageView(
					getContext());
			// Off, so that swapping drawables never recycles bitmaps still held in drawables.
			// Striping is applied to both bitmaps and GIF frames.
			imageView.setRecycleOnDetach(false);
			imageView.setStripeScale(true);
			addView(imageView, lp);

		}
	}

	private void releaseDrawables() {
		// Stopping rotation first keeps a pending run from showing a drawable that is about to be
		// recycled.
		setRotating(false);
		if (drawables == null)
			return;

		// detach the drawables from their views
		for (int i = 0; i < getChildCount(); ++i) {
			// Drawables are detached from the views before recycling, so no view draws a recycled
			// bitmap.
			detachDrawable(getChildAt(i));
		}
		// release or recycle resources
		for (Drawable d : drawables) {
			if (d == null) {
				continue;
			} else if (d instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				if (b != null)
					b.recycle();
			} else if (d instanceof AnimatedFileDrawable) {
				((AnimatedFileDrawable) d).recycle();
			}
		}
	}

	public void advanceNow() {
		// The pending post is removed so that the step is not run twice. run does nothing when
		// rotation is off.
		handler.removeCallbacks(rotationTask);
		rotationTask.run();
	}

	/**
	 * startIndex must be a valid index into imageFiles. Returns false at the first null file or
	 * unsupported extension, after the old drawables have already been released.
	 */
	public boolean setImages(File[] imageFiles, int startIndex) {
		releaseDrawables();

		drawables = new Drawable[imageFiles.length];

		for (int i = 0; i < imageFiles.length; ++i) {
			if (imageFiles[i] != null) {
				File file = imageFiles[i];
				String fileExtension = StorageManager.INSTANCE.getFileExtension(file)
						.toLowerCase();
				if (fileExtension.equals("jpg") || fileExtension.equals("png")) {
					Bitmap bm = BitmapUtils.decodeStriped(file);
					drawables[i] = new BitmapDrawable(EyeGuideCFApp.getInstance()
							.getResources(), bm);
				} else if (fileExtension.equals("gif")) {
					// The striping frame transform is attached later, when an image view receives
					// this drawable.
					drawables[i] = new AnimatedFileDrawable(BitmapUtils.loadGif(file));
				} else {
					AppLogger.logSource(BannerView.class, "Invalid file extension.");
					return false;
				}
			} else {
				AppLogger.logSource(BannerView.class, "file is null");
				return false;
			}
		}

		imageCount = imageFiles.length;

		currentIndex = startIndex;
		ImageView firstImage = (ImageView) getCurrentView();
		firstImage.setImageDrawable(drawables[currentIndex]);
		// releaseDrawables turned rotation off, so it restarts here only when the view is visible.
		if (getVisibility() == VISIBLE)
			setRotating(true);

		return true;
	}

	/**
	 * Returns true if animation is disabled.
	 */
	public boolean isAnimationDisabled() {
		return this.animationDisabled;
	}

	private Drawable detachDrawable(View v) {
		Drawable returnDrawable = null;
		if (v instanceof ImageView) {
			ImageView i = (ImageView) v;
			returnDrawable = i.getDrawable();
			i.setImageDrawable(null);
		}
		return returnDrawable;
	}

	/**
	 * animationDisabled forces stopping, so setAnimationDisabled takes effect only at the next
	 * call here.
	 */
	private void setRotating(boolean rotating) {
		if (animationDisabled)
			rotating = false;
		// The equality check prevents a second post. With one or no images, the state never
		// changes, so a single image never rotates.
		if (this.rotating == rotating || imageCount <= 1)
			return;

		if (rotating) {
			handler.postDelayed(rotationTask, intervalMillis);
		} else {
			handler.removeCallbacks(rotationTask);
		}

		this.rotating = rotating;
	}
}
