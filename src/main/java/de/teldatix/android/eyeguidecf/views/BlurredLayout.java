/*
 * FrameLayout that paints a blurred copy of a source view behind its own content. On every
 * pre-draw of the source, and on every draw of this layout, the source is drawn into an offscreen
 * bitmap sized to this layout in onSizeChanged. That bitmap is then blurred in place with
 * RenderScript's ScriptIntrinsicBlur. Below API 17 no blurred background is drawn. The source is
 * held weakly. RenderScript objects are created at construction or attach and destroyed on detach,
 * together with the output allocation.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class BlurredLayout extends FrameLayout {
	/**
	 * ScriptIntrinsicBlur accepts radii greater than 0 and up to 25.
	 */
	private float blurRadius = 20f;
	private Bitmap blurredBitmap;
	/**
	 * Wraps blurredBitmap. draw compares against it to recognise drawing into this offscreen
	 * canvas.
	 */
	private Canvas canvas;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private WeakReference<View> sourceView;
	private RenderScript renderScript;
	private ScriptIntrinsicBlur blurScript;

	private Allocation outputAllocation;
	/**
	 * -1 ensures the first blur creates an output allocation.
	 */
	private int bitmapWidth = -1;
	private int bitmapHeight = -1;

	private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			blurSourceView();
			// Returning true lets the pending draw proceed.
			return true;
		}
	};

	public BlurredLayout(Context context) {
		super(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			initRenderScript();
		}
	}

	public BlurredLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			initRenderScript();
		}
	}

	public BlurredLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			initRenderScript();
		}
	}

	private void initRenderScript() {
		renderScript = RenderScript.create(getContext().getApplicationContext());
		blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
	}

	public void blurSourceView() {
		if (canvas != null && sourceView != null && sourceView.get() != null) {
			// The source draws at the origin of a bitmap sized to this layout, so anything beyond
			// that size is clipped.
			sourceView.get().draw(canvas);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				blurredBitmap = blurBitmap(blurredBitmap);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// When this layout sits inside the source's hierarchy, drawing the source into the
		// offscreen canvas reaches here again. This check skips that pass and avoids recursion.
		if (canvas != this.canvas) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				blurSourceView();
				// The blur is drawn first at 0,0. super.draw then paints this layout's own
				// background and children over it.
				canvas.drawBitmap(blurredBitmap, 0, 0, paint);
			}
			super.draw(canvas);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Recreates the RenderScript objects that a previous detach destroyed.
		if (renderScript == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			initRenderScript();
		}
		if (sourceView != null && sourceView.get() != null) {
			// The listener is registered on the source's observer, so every source redraw
			// refreshes the blur.
			sourceView.get().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The source may be detached first and then hands out an observer of its own; this layout
		// still has the window's, where the listener was added.
		if (sourceView != null && sourceView.get() != null) {
			getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
		}

		// The size is reset along with the allocation, so the next blur creates a new allocation.
		if (outputAllocation != null) {
			outputAllocation.destroy();
			outputAllocation = null;
			bitmapWidth = -1;
			bitmapHeight = -1;
		}
		if (blurScript != null) {
			blurScript.destroy();
			blurScript = null;
		}
		if (renderScript != null) {
			renderScript.destroy();
			renderScript = null;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			// Allocated once per size change. The ARGB_8888 format matches the U8_4 element the
			// blur script was created with.
			blurredBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(blurredBitmap);

			// ViewGroups skip draw by default when they have no background. This makes draw run so
			// the blurred bitmap is painted.
			setWillNotDraw(false);
		}
	}

	public void setBlurRadius(float radius) {
		blurRadius = radius;
	}

	public void setSourceView(View sourceView) {
		this.sourceView = new WeakReference<>(sourceView);
	}

	private boolean isSameSize(Bitmap bitmap) {
		return bitmap.getHeight() == bitmapHeight && bitmap.getWidth() == bitmapWidth;
	}

	private Bitmap blurBitmap(Bitmap bitmap) {
		// A new input allocation is made on each call and destroyed at the end. The output is
		// reused while width and height stay the same.
		Allocation input = Allocation.createFromBitmap(renderScript, bitmap);

		if (!isSameSize(bitmap)) {
			if (outputAllocation != null) {
				outputAllocation.destroy();
			}

			outputAllocation = Allocation.createTyped(renderScript, input.getType());
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		}

		blurScript.setRadius(blurRadius);
		blurScript.setInput(input);
		blurScript.forEach(outputAllocation);
		// The output is copied back over the source bitmap, so the same bitmap holds the blurred
		// result and is returned.
		outputAllocation.copyTo(bitmap);
		input.destroy();

		return bitmap;
	}
}
