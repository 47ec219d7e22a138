/*
 * Shows an image file as a background bitmap prepared for the view's current size by backloadTask,
 * which runs on a Handler created in the constructor. onSizeChanged stores new dimensions and
 * reposts the task, startBackloading posts it, and cancelBackloading removes pending runs. The
 * task chooses a file and reuses an app-wide cached bitmap for that file and size. Otherwise it
 * loads, crops and scales a bitmap according to scaleMode and the two alignments, then displays
 * and caches the result.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import app.text.StringUtils;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.io.File;

/**
 * Extended ImageView can be used to set Background image.<br/>
 * Additional function to find best bitmap size based on the viewport size and a fitting image in the file system.
 * Also the Background can be cropped and scaled with options
 */
public class BackgroundImageView extends ImageView {

	/**
	 * Static, so it switches debug logging for every instance; some of the size logs below run
	 * regardless of it.
	 */
	private static boolean debugEnabled = false;

	/**
	 * CROP_AUTO picks the larger of the width and height ratios so the image covers the view;
	 * FIT_XY and FIT_COMPLETE pick the smaller one, and FIT_X or FIT_Y use just one axis.
	 */
	enum ScaleMode {
		FIT_XY,
		CROP_AUTO,
		FIT_X,
		FIT_Y,
		FIT_COMPLETE
	}

	enum HorizontalAlignment {
		START_X,
		CENTER_X,
		END_X
	}

	enum VerticalAlignment {
		START_Y,
		CENTER_Y,
		END_Y
	}

	private ScaleMode scaleMode = ScaleMode.FIT_X;
	private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER_X;
	private VerticalAlignment verticalAlignment = VerticalAlignment.END_Y;
	private Handler handler;
	
	private String imagePath;
	private long startTime;
	private boolean backgroundSet;

	private final Runnable backloadTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (debugEnabled) AppLogger.info("backloader " + (System.currentTimeMillis() - startTime));
			if (StringUtils.isEmpty(imagePath))
			{
				if (debugEnabled) AppLogger.info(getClass().getSimpleName() + " setBackground imagePath empty");
				return;
			}
			// Sizes stay 0 until the first onSizeChanged, which posts the task again.
			if (viewHeight < 1 || viewWidth < 1)
				return;

			File bgFile = CommonUtils.findImageFile(imagePath, viewWidth);
			if (bgFile == null)
			{
				bgFile = CommonUtils.findDataFile(imagePath);
			}
			if (debugEnabled) AppLogger.info("get bgfile "
					+ (System.currentTimeMillis() - startTime));
			if (bgFile == null)
			{
				if (debugEnabled) AppLogger.info("bgFile null, return");
				return;
			}
			// The key carries both view dimensions, so a resized view gets its own entry instead
			// of a bitmap prepared for another size.
			cacheKey = bgFile.getName() + "_" + viewWidth + "_" + viewHeight;
			Bitmap cachedBitmap = EyeGuideCFApp.getInstance()
					.getCachedBitmap(cacheKey);
			if (debugEnabled) AppLogger.info("get bitmap from cache "
					+ (System.currentTimeMillis() - startTime));
			
			Bitmap resultBitmap = null;
			
			if (cachedBitmap == null)
			{
				resultBitmap = CommonUtils.loadBitmap(bgFile, null);
				if (debugEnabled) AppLogger.info("get new bitmap "
						+ (System.currentTimeMillis() - startTime));
				if (resultBitmap == null)
				{
					if (debugEnabled) AppLogger.info(getClass().getSimpleName()
							+ " setBackground failed: bitmap null");
					return;
				}
				
				if (debugEnabled) AppLogger.info("viewWidth " + viewWidth + " viewHeight "
						+ viewHeight);
				
				// Example: a 1080x1920 view and a 2160x3000 bitmap give scaleWidth 0.5 and
				// scaleHeight 0.64.
				final float scaleWidth = (float) viewWidth/resultBitmap.getWidth();
				final float scaleHeight = (float) viewHeight/resultBitmap.getHeight();
				
				float scale = 1f;
				switch (scaleMode) {
				case CROP_AUTO:
					scale = Math.max(scaleWidth, scaleHeight);
					break;
				case FIT_COMPLETE:
				case FIT_XY:
					scale = Math.min(scaleWidth, scaleHeight);
					break;
				case FIT_X:
					scale = scaleWidth;
					break;
				case FIT_Y:
					scale = scaleHeight;
					break;
				}
				// CROP_AUTO is rewritten on the field itself to the axis that gave the larger
				// ratio, with FIT_Y on a tie, so later runs of the task use that fixed mode.
				if (scaleMode == ScaleMode.CROP_AUTO)
				{
					if (scale == scaleHeight)
						scaleMode = ScaleMode.FIT_Y;
					else if (scale == scaleWidth)
						scaleMode = ScaleMode.FIT_X;
						
				}
				
				if (debugEnabled) AppLogger.info("scale width " + scaleWidth + " scale height " + scaleHeight);
				
				// These are the source pixels beyond what the view shows at this scale. For the
				// example in FIT_Y at 0.64, round(1080/0.64)=1688 gives diffWidth 472 and
				// diffHeight 0. Negative values mean the image falls short of the view on that
				// axis and are clamped to 0 below.
				final int diffHeight = resultBitmap.getHeight() - Math.round(viewHeight/scale);
				final int diffWidth = resultBitmap.getWidth() - Math.round(viewWidth/scale);
				
				if (debugEnabled) AppLogger.info("diff width " + diffWidth + " diff height " + diffHeight);
				
				final int oversizeHeight = Math.max(0, diffHeight);
				final int oversizeWidth = Math.max(0, diffWidth);
				
				try 
				{
					if (debugEnabled) AppLogger.info("crop and scale bitmap " + (System.currentTimeMillis() - startTime));
					
					// This is the fraction of the oversize skipped before the crop: none at start,
					// half at center, all at end. With oversizeWidth 472 and CENTER_X, offsetX is
					// 236.
					float verticalAlignmentOffset = 0f;
					float horizontalAlignmentOffset = 0f;
					switch (horizontalAlignment)
					{
					case START_X:
						horizontalAlignmentOffset = 0f;
						break;
					case CENTER_X:
						horizontalAlignmentOffset = 0.5f;
						break;
					case END_X:
						horizontalAlignmentOffset = 1f;
						break;
					default:
						break;
					}
					switch (verticalAlignment)
					{
					case START_Y:
						verticalAlignmentOffset = 0f;
						break;
					case CENTER_Y:
						verticalAlignmentOffset = 0.5f;
						break;
					case END_Y:
						verticalAlignmentOffset = 1f;
						break;
					default:
						break;
					}
					int offsetX = Math.round(oversizeWidth * horizontalAlignmentOffset);
					int offsetY = Math.round(oversizeHeight * verticalAlignmentOffset);
					
					if (debugEnabled) AppLogger.info("offsetX " + offsetX + " offsetY " + offsetY);
					
					AppLogger.info("bitmap width " + resultBitmap.getWidth() + " bitmap height " + resultBitmap.getHeight());
					
					switch (scaleMode) {
					case FIT_X:
						// Crops only if there is overhang; the scale step below is skipped when
						// the bitmap already matches viewWidth at scale 1.
						if (offsetX != 0 || offsetY != 0 || oversizeWidth != 0 || oversizeHeight != 0)
							resultBitmap = Bitmap.createBitmap(resultBitmap, offsetX, offsetY, resultBitmap.getWidth() - oversizeWidth, resultBitmap.getHeight() - oversizeHeight);
						AppLogger.info("bitmap width " + resultBitmap.getWidth() + " bitmap height " + resultBitmap.getHeight());
						if (!(resultBitmap.getWidth() == viewWidth && scale == 1f))
						{
							resultBitmap = Bitmap.createScaledBitmap(resultBitmap, viewWidth, Math.round(scale * resultBitmap.getHeight()), true);
						}
						
						break;
					case FIT_COMPLETE:
						// Scales the whole bitmap without cropping, so one side may be smaller
						// than the view; ScaleType.CENTER then centres it.
						resultBitmap = Bitmap.createScaledBitmap(resultBitmap, Math.round(scale * resultBitmap.getWidth()), Math.round(scale * resultBitmap.getHeight()), true);
						break;
					case FIT_XY:
						// Stretches to the exact view size, ignoring aspect ratio and alignment.
						resultBitmap = Bitmap.createScaledBitmap(resultBitmap, viewWidth, viewHeight, true);
						break;
					case FIT_Y:
						// For the example, the 1688x3000 crop becomes round(0.64*1688)=1080 by
						// 1920.
						resultBitmap = Bitmap.createBitmap(resultBitmap, offsetX, offsetY, resultBitmap.getWidth() - oversizeWidth, resultBitmap.getHeight() - oversizeHeight);
						AppLogger.info("bitmap width " + resultBitmap.getWidth() + " bitmap height " + resultBitmap.getHeight());
						
						resultBitmap = Bitmap.createScaledBitmap(resultBitmap, Math.round(scale * resultBitmap.getWidth()), viewHeight, true);
						break;
					default:
						break;
					}
					AppLogger.info("bitmap width " + resultBitmap.getWidth() + " bitmap height " + resultBitmap.getHeight());
				} catch (final OutOfMemoryError oome)
				{
					if (debugEnabled) AppLogger.warn(getClass().getSimpleName()
							+ " OUT OF MEMORY ERROR");
					// With no bitmap, nothing is shown or cached. Other exceptions below keep the
					// last assigned bitmap, which is then still displayed.
					resultBitmap = null;
				} catch (final Exception e)
				{
					if (debugEnabled) AppLogger.logException(e);
				}
			} else
			{
				if (debugEnabled) AppLogger.info(getClass().getSimpleName() + " get bitmap cached");
				resultBitmap = cachedBitmap;
			}
			if (resultBitmap != null)
			{
				setImageBitmap(resultBitmap);
				EyeGuideCFApp.getInstance().cacheBitmap(cacheKey, resultBitmap);
				if (debugEnabled) AppLogger.info("set Background end "
						+ (System.currentTimeMillis() - startTime));
				backgroundSet = true;
			}
		}
	};
	String cacheKey;

	int viewWidth;

	int viewHeight;
	
	public BackgroundImageView(final Context context, final String imagePath)
	{
		super(context);
		this.imagePath = imagePath;
		// CENTER draws the bitmap at its pixel size without further scaling, which is why the task
		// prepares it at view size.
		setScaleType(ScaleType.CENTER);
		handler = new Handler();
		
		if (debugEnabled) AppLogger.info("EyeImageView constructor");
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Ignores repeats of the current size, zero sizes and dimensions above 10000.
		if ((viewWidth == w && viewHeight == h) || w == 0 || h == 0 
				|| h > 10000 || w > 10000)
			return;
		viewHeight = h;
		viewWidth = w;
		// Removing before posting drops a run still queued for an older size.
		handler.removeCallbacks(backloadTask);
		handler.post(backloadTask);
	}

	public void startBackloading()
	{
		if (debugEnabled) AppLogger.info("start backloader " + (System.currentTimeMillis() - startTime));
		// Reset after logging, so the message shows the time since the previous start.
		startTime = System.currentTimeMillis();
		handler.post(backloadTask);
	}

	public void cancelBackloading()
	{
		if (debugEnabled) AppLogger.info("cancel backloader " + (System.currentTimeMillis() - startTime));
		handler.removeCallbacks(backloadTask);
	}
}
