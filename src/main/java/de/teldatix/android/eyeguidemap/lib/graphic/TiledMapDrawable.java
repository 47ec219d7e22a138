/*
 * Draws a large map split into a grid of tiles, each backed by a BitmapRegionDecoder, and paints
 * overlays on top of it. The constructors open every tile, add the widths of tiles[i][0] and the
 * heights of tiles[0][j] into the intrinsic size, and then start a decoder thread fed by a
 * blocking queue. On each draw, every tile that is needed is looked up in a bitmap cache by key. A
 * miss is queued for decoding, and meanwhile a neighbouring sample level or a small preview bitmap
 * is drawn. When the decoder reports a bitmap, it is cached under a lock and an invalidate is
 * posted to the main looper, which brings the next draw. All overlays are drawn after the tiles
 * through one shared Paint whose settings each helper overwrites.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import com.heidelberg.paintexpo.R;
import app.overlay.model.ModeProvider;
import app.overlay.GeoRect;
import app.overlay.LocationMarker;
import app.overlay.MapOverlay;
import app.overlay.OrientationMode;
import app.util.GeoMath;

import static app.util.GraphicsUtils.dpToPx;
import static app.util.GraphicsUtils.insetRect;
import static app.util.GraphicsUtils.log;
import static app.util.GraphicsUtils.spToPx;
import static app.util.GraphicsUtils.toArgb;

public class TiledMapDrawable extends Drawable implements TileDecoderThread.TileDecodedListener{

	/**
	 * Guards cache access shared between the drawing thread and the decoder callback in
	 * onTileDecoded.
	 */
	private final Object lock = new Object();
	private TileDecoderThread loader;
	/**
	 * Tiles waiting to be decoded by loader; cleared whenever the view pans or zooms so stale
	 * requests are dropped.
	 */
	private final BlockingQueue<Tile> loadQueue = new LinkedBlockingQueue<>();

	private TouchImageView view;

	private BitmapCache cache;
	/**
	 * Static, so it is shared by every instance; it grows to the largest tile side seen by any
	 * instance and never drops below 1024.
	 */
	private static int maxTileSize = 1024;
	/**
	 * tiles[i][j] has i as the column (x) index and j as the row (y) index; each column is drawn
	 * top to bottom.
	 */
	private final Tile[][] tiles;
	/**
	 * Sum of the widths of tiles[i][0], filled in while loading; initialize reads it to size the
	 * cache, so loading must come first.
	 */
	private int intrinsicWidth;
	private int intrinsicHeight;
	private Paint paint;
	private Bitmap markerBitmap;
	private final float[] matrixValues = new float[9];
	/**
	 * Holds the previous frame's matrix values so draw can detect a pan or zoom and clear the load
	 * queue.
	 */
	private float[] lastMatrixValues = new float[9];
	/**
	 * Visible region in unscaled drawable pixels, recomputed on each draw.
	 */
	private final Rect visibleRect = new Rect();
	private Anchor anchor = Anchor.BOTTOM;
	/**
	 * -1 means no override; any value outside 0..255 falls back to requestedAlpha.
	 */
	private int overrideAlpha = -1;
	private int requestedAlpha = 255;
	/**
	 * Low-resolution previews decoded at inSampleSize 32, drawn in place of tiles whose full
	 * bitmap is not cached yet.
	 */
	private Bitmap[][] bitmapTiles;
	/**
	 * Static and false by default; previews are drawn only when this is true. Resource loading
	 * decodes previews regardless, while file loading checks this flag.
	 */
	private static boolean bitmapsEnabled = false;
	private boolean ready = false;
	private String mapId;

	/**
	 * Visible area clamped to the intrinsic size, written by getViewCenterTile.
	 */
	final Rect visibleTiles = new Rect();

	Rect srcRect = new Rect();

	private final Rect scratchRect = new Rect();

	/**
	 * Maps latitude/longitude to map pixels; null until setProjection is called, and drawPosition
	 * then draws nothing.
	 */
	private GeoRect projection;

	private OrientationMode rotationMode;

	/**
	 * Builds the grid from raw resource IDs, with the outer index as the column. It throws when
	 * container is null or the outer array is empty. view is assigned before loading because
	 * loading reads its resources and logger, and initialize runs last because it needs the
	 * intrinsic size.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	public TiledMapDrawable(TouchImageView container, int[][] mapResources) throws IOException {
		if (container == null || mapResources.length == 0) {
			throw new IllegalArgumentException("Arguments can not be null or empty");
		}
		// The grid shape comes from the first column, so every column is expected to have
		// mapResources[0].length entries.
		tiles = new Tile[mapResources.length][mapResources[0].length];
		this.view = container;
		loadTilesFromResources(mapResources);
		initialize(container);
	}

	/**
	 * Same as the resource constructor, but every tile is read from a file.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	public TiledMapDrawable(TouchImageView container, File[][] tileFiles) throws IOException {
		if (container == null || tileFiles.length == 0) {
			throw new IllegalArgumentException("Arguments can not be null or empty");
		}
		tiles = new Tile[tileFiles.length][tileFiles[0].length];
		this.view = container;
		loadTilesFromFiles(tileFiles);
		initialize(container);
	}

	/**
	 * Sets up the paints, the default marker bitmap and the cache, then starts the decoder thread.
	 * It expects tiles and the intrinsic size to be loaded already.
	 */
	private void initialize(final TouchImageView container) {
		mapId = container.getCurrentMapId();
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);

		final DisplayMetrics dm = container.getContext().getResources().getDisplayMetrics();

		textPaint = new Paint();
		textPaint.setTextSize( spToPx( 14, dm ) );
		textPaint.setStyle( Style.FILL );

		markerBitmap = BitmapFactory
				.decodeResource(container.getResources(), R.drawable.ic_action_place_48dp)
				.copy(Bitmap.Config.ARGB_8888, true);

		// The cache holds the smaller of half the maximum heap and the whole map at four bytes per
		// pixel; for example, a 4000×3000 map gives 48,000,000.
		int max = (int) Runtime.getRuntime().maxMemory() / 2;
		int mapMemory = intrinsicWidth * 4 * intrinsicHeight;

		cache = new BitmapCache( Math.min( max, mapMemory) );

		// The thread starts at once and reports through onTileDecoded; recycle2 asks it to stop.
		loader = new TileDecoderThread(loadQueue);
		loader.setListener(this);
		loader.start();
	}

	@Override
	public void setColorFilter( ColorFilter colorFilter ) {
		paint.setColorFilter( colorFilter );
		invalidateSelf();
	}

	/**
	 * Picks the override alpha only when it lies in 0..255; for example, 300 or -1 yields
	 * requestedAlpha.
	 */
	private int getOverrideAlpha() {
		int alpha = overrideAlpha;
		if (alpha >= 0 && alpha <= 255) {
			return alpha;
		}
		return requestedAlpha;
	}

	@Override
	public void draw( Canvas c ) {

		// Alpha is reset on every frame because the overlay helpers change the shared paint's
		// alpha.
		paint.setAlpha(getOverrideAlpha());

		// MSCALE_X is taken as the uniform scale of this submap's matrix.
		view.getSubmapMatrix(mapId).getValues(matrixValues);
		float drawableTransX = matrixValues[Matrix.MTRANS_X];
		float drawableTransY = matrixValues[Matrix.MTRANS_Y];
		float scale = matrixValues[Matrix.MSCALE_X];

		// Any change in translation or scale drops pending decodes; the tiles still needed are
		// queued again in the loop below.
		if (drawableTransX != lastMatrixValues[Matrix.MTRANS_X] || drawableTransY != lastMatrixValues[Matrix.MTRANS_Y] || scale != lastMatrixValues[Matrix.MSCALE_X]){
			// we have moved / scaled away, clear the queue
			loadQueue.clear();
		}

		lastMatrixValues = Arrays.copyOf(matrixValues, matrixValues.length);

		// Converts the screen area into drawable coordinates. For example, transX -500, scale 0.5
		// and width 1080 give startX 1000 and stopX (500+1080)/0.5 = 3160. Only the start is
		// clamped, since Rect.intersects ignores overshoot.
		int startX = Math.max( 0, ( int )( -drawableTransX / scale ) );
		int startY = Math.max( 0, ( int )( -drawableTransY / scale ) );
		int stopX = Math.round( ( -drawableTransX + c.getWidth() ) / scale );
		int stopY = Math.round( ( -drawableTransY + c.getHeight() ) / scale );

		visibleRect.set( startX, startY, stopX, stopY );

		// x advances once per column; y restarts at 0 for each column.
		int x = 0;
		int y;
		for ( int i = 0; i < tiles.length; i++ ) {
			y = 0;

			for ( int j = 0; j < tiles[ i ].length; j++ ) {
				Bitmap b;
				Tile tile = tiles[ i ][ j ];
				Rect r = new Rect( x, y, x + tile.getWidth(), y + tile.getHeight() );
				// With a rotation mode, the sample level depends on distance from the view centre.
				// Otherwise it is floorLog2(1/scale) clamped to 0..5; for example, scale 0.25
				// gives 2.
				if (rotationMode != OrientationMode.NOTHING) {
					tile.setSampleSize(chooseSampleLevel(i, j));
				} else {
					tile.setSampleSize(GeoMath.clampInt(GeoMath.floorLog2(1 / scale), 0, 5));
				}

				// With any rotation mode other than NOTHING (a null mode included), every tile is
				// drawn, because visibleRect is computed without rotation.
				if (Rect.intersects(visibleRect, r) || rotationMode != OrientationMode.NOTHING){
					synchronized (lock) {
						b = cache.get( tiles[ i ][ j ].getKey() );
					}

					if ( b == null ) {
						queueTile( tile );

						b = cache.get(tiles[i][j].getLowerSampleKey());

						if (b == null) {
							b = cache.get(tiles[i][j].getHigherSampleKey());
						}
					}

					if ( b != null ) {
						c.drawBitmap( b, null, r, paint );
					} else {
						// use the low quality preview bitmap as placeholder
						// at idx [i][j] in tiles[][]
						if (bitmapsEnabled && bitmapTiles[i][j] != null){
							// The whole preview is stretched over the tile's full rectangle.
							srcRect.set(0, 0, bitmapTiles[i][j].getWidth(), bitmapTiles[i][j].getHeight());
							c.drawBitmap(bitmapTiles[i][j],srcRect, r, paint);
						}
					}
				}
				// After the last tile of a column, x moves by that tile's width, so the columns
				// are laid out by the width of their last tile.
				y += r.height();
				if (j == tiles[i].length - 1) {
					x += r.width();
				}
			}
		}
		// draw debug info
		if (view.debug && view.getGraph() != null) {
			drawGraph(c);
		}

		if (view.getMarkedAreas() != null) {
			drawMarkedAreas(c);
		}

		if (view.getEdgeNavigationPath() != null){
			drawNavigationPath(c, scale);
		}

		if (view.getHotspots() != null){
			drawHotspots(c, scale);
		}

		if (view.isShowLocationOnMap() && !view.isNavigating()) {
			drawPosition(c,scale);
		}

		if (view.isNavigating()) {
			drawSimulation(c, scale);
		}

		if (view.getCustomPath() != null){
			c.drawPath(view.getCustomPath(), view.getCustomPaint());
		}

		if (view.getFlashAreasFor(mapId) != null){
			drawPulseRings(c);
		}
	}

	/**
	 * Draws only selected hotspots whose screen point is not null, as an icon with an optional
	 * label or as a numbered circle.
	 */
	private void drawHotspots(Canvas c, float scale) {
		paint.setStyle(Style.FILL);
		paint.setTextSize(view.getHotSpotTextSize());
		paint.setFakeBoldText(true);

		// Circle radius is hotSpotSize/scale kept within [size, 2·size]; for example, size 20
		// gives 40 at scale 0.5 and 20 at scale 2.
		float radius = GeoMath.clamp(view.getHotSpotSize() / scale, view.getHotSpotSize(), view.getHotSpotSize() * 2);
		for (LocationMarker hotspot : view.getHotspots()) {
			if (hotspot.isSelected()) {
				Point p = hotspot.getScreenPoint(view.getCurrentMapId(), projection, getIntrinsicWidth(), getIntrinsicHeight(),
						view.getMapRotation());
				if (p != null) {

					if (hotspot.getIcon() != null) {
						paint.setAlpha(255);

						// Icon scale follows 1/scale within 0.5..1.5.
						float s = GeoMath.clamp(1 / scale, 0.5f, 1.5f);

						Matrix matrix = new Matrix();
						// The camera tilts the icon by the device orientation; azimuth is negated
						// here, unlike in drawAnimatedAreas.
						if (view.getRotationMode() != OrientationMode.NOTHING) {
							final Camera camera = new Camera();

							switch (view.getRotationMode()) {
								case ONLY_DIRECTION:
									camera.rotateZ(-view.getAzimuth());
									break;
								case ONLY_PITCH:
									camera.rotateX(view.getPitch());
									break;
								case DIRECTION_AND_PITCH:
									camera.rotateX(view.getPitch());
									camera.rotateZ(-view.getAzimuth());
									break;
								case ALL:
									camera.rotateX(view.getPitch());
									camera.rotateY(view.getRoll());
									camera.rotateZ(-view.getAzimuth());
									break;
								case NOTHING:
									break;
							}

							camera.getMatrix(matrix);

							// The icon is centred on the origin before the camera rotation, then
							// moved to p.
							matrix.preTranslate(-(0.5f * hotspot.getIcon().getWidth() * s), -(0.5f * hotspot.getIcon().getHeight())*s);
							matrix.postTranslate(p.x, p.y);
						} else {
							matrix.postTranslate(p.x - 0.5f * hotspot.getIcon().getWidth() * s, p.y - 0.5f * hotspot.getIcon().getHeight() * s);
						}
						// Although added last, preScale is a pre-concatenation and so acts first
						// on the icon's points, which is why the centring offsets are multiplied
						// by s.
						matrix.preScale(s, s);
						c.drawBitmap(hotspot.getIcon(), matrix, paint);
						if (hotspot.getLabel() != null){
							paint.setColor(Color.BLACK);
							c.drawText(hotspot.getLabel(), p.x + 30*s, p.y + 7, paint);
						}
					} else {
						paint.setColor(view.getHotSpotColor());
						paint.setAlpha(180);
						c.drawCircle(p.x, p.y, radius, paint);
						String text = hotspot.getIndex() + "";
						paint.setColor(view.getHotSpotTextColor());
						// Single-digit indices are shifted less to the left than longer ones so
						// the text sits near the circle's centre.
						if (text.length() == 1) {
							c.drawText(text, p.x - 7, p.y + 7, paint);
						} else {
							c.drawText(text, p.x - 12, p.y + 7, paint);
						}
					}
				}
			}
		}
	}

	private void drawNavigationPath(Canvas c, float scale){
		// Stroke width is divided by scale; for example, width 8 at scale 2 gives 4. Edges are
		// stroked, while nodes use the same colour filled.
		paint.setStrokeWidth(view.getNavigationPathWidth() / scale);
		paint.setColor(view.getAreaRectColor());
		paint.setStyle(Style.STROKE);

		c.drawPath(view.getEdgeNavigationPath(), paint);
		paint.setStyle(Style.FILL);
		c.drawPath(view.getNodeNavigationPath(), paint);
	}

	/**
	 * Draws the position bitmap, an accuracy circle and an optional field of view at the projected
	 * location, when the location lies on the map or off-map display is enabled.
	 */
	private void drawPosition(Canvas c, float scale) {
		// draw location on screen
		Location locationForShow = view.getLocation();
		if (locationForShow != null) {
			double latitude = locationForShow.getLatitude();
			double longitude = locationForShow.getLongitude();
			final Bitmap bitmap = view.getPositionBitmap();
			// baseScale brings the bitmap to the configured size; for example, size 96 with a
			// 48-pixel-wide bitmap gives 2.
			float baseScale = (float) view.getLocationBitmapSize() / bitmap.getWidth();
			if (projection != null){
				if (projection.contains( latitude, longitude, view.getMapRotation() ) || view.isShowOffMapLocation()) {
					Point screenPoint = projection.projectToPixel( locationForShow, getIntrinsicWidth(), getIntrinsicHeight(), view.getMapRotation() );

					if (screenPoint != null) {

						float s = GeoMath.clamp(scale, 0.5f * scale, scale * 1.5f);

						// Drawn size in map pixels; for example, a 48-pixel bitmap with baseScale
						// 2 at scale 2 gives w = 48.
						int w = (int) (bitmap.getWidth() * baseScale / s);
						int h = (int) (bitmap.getHeight() * baseScale / s);

						Matrix matrix = new Matrix();
						matrix.preScale(baseScale / s, baseScale / s);
						// An explicit arrow direction takes priority over the azimuth; the azimuth
						// is used only when the mode enables direction.
						if (view.getArrowDirection() != null) {
							matrix.postRotate(view.getArrowDirection(), w / 2, h / 2);
						} else if (OrientationMode.isDirectionEnabled( rotationMode )) {
							matrix.postRotate( view.getAzimuth(), w / 2, h / 2 );
						}
						matrix.postTranslate( screenPoint.x - w / 2, screenPoint.y - h / 2 );

						// An accuracy of 0 is treated as 10.
						float accuracy = locationForShow.getAccuracy() == 0 ? 10 : locationForShow.getAccuracy();

						float unitsPerPixel = projection.getWidthMeters();

						// Accuracy is converted to map pixels through the map's width in metres
						// and capped at 300. For example, 10 m on a 2000-pixel, 500 m wide map
						// gives 40.
						int r = (int) GeoMath.clamp(accuracy * intrinsicWidth / unitsPerPixel, 0, 300);

						// paint circle if needed
						if (r > Math.max(h,w) || view.isAlwaysShowLocationCircle()) {

							if (r < Math.max(h,w)) {
								r = (int) (Math.max(h,w) + Math.max(h,w) * 0.2);
							}

							paint.setColor(view.getLocationCircleStrokeColor());
							// The stroke is 5% of the radius; the fill is then drawn over the same
							// circle.
							paint.setStrokeWidth(0.05f * r);
							paint.setStyle(Style.STROKE);
							c.drawCircle(screenPoint.x, screenPoint.y, r, paint);

							paint.setColor(view.getLocationCircleColor());
							paint.setStyle(Style.FILL);
							c.drawCircle(screenPoint.x, screenPoint.y, r, paint);
						}

						if (view.isShowFOV()) {
							// The field of view reaches at least 1.5 times the icon size.
							drawFieldOfView(c, (int) Math.max(r, Math.max(h, w) * 1.5f), screenPoint, view.getCompassAccuracy());
						}

						// The circle colours may carry their own alpha, so it is restored before
						// the bitmap is drawn.
						paint.setAlpha(255);
						c.drawBitmap(bitmap, matrix, paint);
					}
				}
			}
		}
	}

    /**
     * Draws the simulation path and a marker at the simulated position. Here the bitmap is scaled
     * by 1/(2·scale); for example, 48 pixels at scale 2 gives 12.
     */
    private void drawSimulation(Canvas c, float scale) {
 		paint.setStrokeWidth(view.getNavigationPathWidth() / scale);
  		paint.setColor(view.getAreaRectColor());
  		paint.setStyle(Style.STROKE);

		//current simulation area
		c.drawPath(view.getSimPath(), paint);

		Point simPos = view.getCurrentSimPos();
		Location locationForShow = view.getLocation();
		final Bitmap bitmap = view.getPositionBitmap();
		int w = (int) (bitmap.getWidth()/ (scale*2));
		int h = (int) (bitmap.getHeight()/ (scale*2));

		Matrix matrix = new Matrix();
		matrix.preScale(1.0f / (scale*2), 1.0f / (scale*2));
		if ( view.getArrowDirection()!= null ) {
			matrix.postRotate(view.getArrowDirection(), w / 2, h / 2);
		}
		matrix.postTranslate(simPos.x - w / 2, simPos.y - h / 2);

		// Falls back to 10 when there is no location or its accuracy is 0.
		float accuracy = locationForShow == null || locationForShow.getAccuracy() == 0 ? 10 : locationForShow.getAccuracy();

		float unitsPerPixel = projection.getWidthMeters();

		int r = (int) GeoMath.clamp(accuracy * intrinsicWidth / unitsPerPixel, 0, 300);

		// paint circle if needed
		if (scale*r*2 > Math.max(h,w)) {
			float pr = r;
			paint.setColor(view.getLocationCircleStrokeColor());
			paint.setStrokeWidth(0.05f * pr);
			paint.setStyle(Style.STROKE);
			c.drawCircle(simPos.x, simPos.y, pr, paint);

			paint.setColor(view.getLocationCircleColor());
			paint.setStyle(Style.FILL);
			c.drawCircle(simPos.x, simPos.y, pr, paint);
		}

		// draw field of view if needed
		if (view.isShowFOV()) {
			drawFieldOfView(c, Math.max(r, Math.max(h, w) ), simPos, view.getCompassAccuracy());
		}
		paint.setAlpha(255);
		c.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Draws a wedge centred on the azimuth whose angle narrows as compass accuracy rises.
     */
    private void drawFieldOfView(Canvas canvas, int radiusInPixel, Point root, short compassAccuracy){

        Path fov = new Path();
        // Wedge angle in degrees; for example, accuracy 3 gives 30 and accuracy 0 gives 75.
        float width = 30+(3 - compassAccuracy)*15;
        // Canvas angles start at the +x axis and run clockwise, so the -90 makes azimuth 0 point
        // up; the wedge starts half its width before the azimuth.
        float startAngle = -90 + view.getAzimuth() - width/2;
        float startAngleRad = (float) (startAngle*Math.PI/180f);

        float endX = (float) (root.x + radiusInPixel * Math.cos(startAngleRad));
        float endY = (float) (root.y + radiusInPixel * Math.sin(startAngleRad));

        fov.moveTo(root.x,root.y);

        fov.lineTo(endX,endY);

		final float centerX = root.x;
		final float centerY = root.y;
		final RectF oval = new RectF( centerX - radiusInPixel, centerY - radiusInPixel, centerX + radiusInPixel,
				centerY + radiusInPixel );

        fov.addArc( oval, startAngle, width );

        fov.lineTo(root.x,root.y);

        fov.close();

        paint.setColor(view.getFOVColor());
        paint.setStyle(Style.FILL);
        canvas.drawPath(fov,paint);

        paint.setColor(view.getFOVStrokeColor());
        // The outline stroke is 2% of the radius.
        paint.setStrokeWidth(0.02f*radiusInPixel);
        paint.setStyle(Style.STROKE);
        canvas.drawPath(fov,paint);
    }

	@Override
	public int getAlpha() {
		return paint.getAlpha();
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getOpacity() {
		if (!bitmapsEnabled || bitmapTiles == null || bitmapTiles[0][0].hasAlpha() || paint.getAlpha() < 255) {
			return PixelFormat.TRANSLUCENT;
		} else {
			return PixelFormat.OPAQUE;
		}
	}

	@Override
	public void setAlpha(int alpha) {
		if ( alpha != requestedAlpha ) {
			requestedAlpha = alpha;
			paint.setAlpha( alpha );
			invalidateSelf();
		}
	}

	/**
	 * Returns the centre of the visible area in drawable pixels, not a tile index. It also
	 * overwrites matrixValues and visibleTiles, and it uses the view's size rather than a canvas
	 * size.
	 */
	private Point getViewCenterTile() {
		view.getSubmapMatrix(mapId).getValues(matrixValues);
		float drawableTransX = matrixValues[Matrix.MTRANS_X];
		float drawableTransY = matrixValues[Matrix.MTRANS_Y];
		float scale = matrixValues[Matrix.MSCALE_X];

		int startX = Math.max( 0, ( int )( -drawableTransX / scale ) );
		int startY = Math.max( 0, ( int )( -drawableTransY / scale ) );
		int stopX = Math.min(intrinsicWidth, Math.round( ( -drawableTransX + view.getWidth() ) / scale ));
		int stopY = Math.min(intrinsicHeight, Math.round( ( -drawableTransY + view.getHeight() ) / scale ));

		visibleTiles.set(startX, startY, stopX, stopY);

		return new Point( visibleTiles.centerX(), visibleTiles.centerY() );
	}

	/**
	 * Stops the decoder, drops pending and cached bitmaps, and recycles the marker and the preview
	 * bitmaps.
	 */
	public void recycle2() {
		loader.requestStop();
		loadQueue.clear();
		cache.clear();
		markerBitmap.recycle();
		markerBitmap = null;
		if (bitmapTiles != null) {
			for (int row = 0; row < bitmapTiles.length; row++) {
				for (int col = 0; col < bitmapTiles[row].length; col++) {
					if (bitmapTiles[row][col] != null) {
						bitmapTiles[row][col].recycle();
						bitmapTiles[row][col] = null;
					}
				}
			}
		}
		bitmapTiles = null;
	}

	/**
	 * Debug drawing: each mode is a pair of points drawn as one line.
	 */
	private void drawGraph(Canvas c) {
		ModeProvider graph = view.getGraph();
		paint.setColor( ContextCompat.getColor(view.getContext(), R.color.graph_color));
		paint.setStyle( Style.STROKE );
		paint.setStrokeWidth( 2 );
		for ( PointF[] segment : graph.getModes() ) {
			c.drawLine( segment[ 0 ].x, segment[ 0 ].y, segment[ 1 ].x, segment[ 1 ].y, paint );
		}
	}

	/**
	 * Pulses the flash areas for 500 ms, then clears them through the view and resets the timer to
	 * -1.
	 */
	private void drawPulseRings(Canvas c) {

		if (lastPulseTime == -1){
			lastPulseTime = System.currentTimeMillis();
		}

		long dTime = System.currentTimeMillis() - lastPulseTime;

		if (dTime >= 500) {
			view.setFlashAreas(mapId, null, -1);
			lastPulseTime = -1;
		}else {
			// Alpha rises at 0.816 per ms to 204 at 250 ms, then falls; for example, 400 ms gives
			// 326, and 204 - 326 % 204 = 82.
			int alpha = (int) (dTime * 0.816f);

			if (alpha > 204) alpha = 204 - alpha % 204;

			paint.setStrokeWidth(6);
			List<MapOverlay> flashAreas = view.getFlashAreasFor(mapId);

			for (int i = 0; i < flashAreas.size(); i++) {
				paint.setColor(view.getStrokeColor());
				paint.setAlpha(alpha);
				paint.setStyle(Style.STROKE);
				c.drawPath(flashAreas.get(i).getPath(), paint);

				paint.setColor(ContextCompat.getColor(view.getContext(), R.color.gray_50));
				paint.setAlpha(alpha);
				paint.setStyle(Style.FILL);
				c.drawPath(flashAreas.get(i).getPath(), paint);
			}
		}
		// Requests the next frame so the pulse keeps animating until it is cleared.
		invalidateView();
	}

	/**
	 * Adds a tile only once; the queue is unbounded, so put does not wait for space.
	 */
	private void queueTile( Tile tile ) {
		try {
			if ( !loadQueue.contains( tile ) ) {
				loadQueue.put( tile );
			}
		} catch ( InterruptedException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Rounds a drawable point to the nearest tile boundary index. With 1000-wide columns, x 1200
	 * gives 1 and x 1700 gives 2. A point in the last column or beyond gives tiles.length, one
	 * past the last index.
	 */
	private Point toTileIndex( Point thePoint ) {
		int xIndex = 0;
		int x = 0;
		int offSetX = 0;
		int offSetY = 0;

		while ( xIndex < tiles.length && x <= thePoint.x ) {
			x += tiles[ xIndex ][ 0 ].getWidth();
			xIndex++;
		}

		if ( xIndex < tiles.length && xIndex > 0 ) {
			if ( thePoint.x - ( x - tiles[ xIndex - 1 ][ 0 ].getWidth() ) < tiles[ xIndex - 1 ][ 0 ].getWidth() / 2 ) {
				offSetX++;
			}
		}

		int yIndex = 0;
		int y = 0;

		while ( yIndex < tiles[ 0 ].length && y <= thePoint.y ) {
			y += tiles[ 0 ][ yIndex ].getHeight();
			yIndex++;
		}

		if ( yIndex < tiles[ 0 ].length && yIndex > 0 ) {
			if ( thePoint.y - ( y - tiles[ 0 ][ yIndex - 1 ].getHeight() ) < tiles[ 0 ][ yIndex - 1 ].getHeight() / 2 ) {
				offSetY++;
			}
		}

		return new Point( xIndex - offSetX , yIndex  - offSetY );
	}

	/**
	 * Chooses the sample level from zoom and from the tile's distance to the tile nearest the view
	 * centre.
	 */
	private int chooseSampleLevel(int x, int y) {
		Point c = toTileIndex(getViewCenterTile());
		float scale = matrixValues[Matrix.MSCALE_X];
		int dx = x < c.x ? c.x - x : x - c.x;
		int dy = y < c.y ? c.y - y : y - c.y;
		// floorLog2(1/scale) is the zoom level; for example, scale 0.5 gives 1.
		int l = GeoMath.floorLog2(1 / scale);

		// Grids under 20 tiles use the zoom level alone, clamped to 0..5. Larger grids add the
		// distance times the scale, clamped to 0..9, and grids of 40 or more weight the distance
		// by 1.35. For example, 30 tiles, distance 4 and scale 0.5 give 4·0.5+1 = 3.
		if (tiles.length*tiles[0].length < 20) {
			return GeoMath.clampInt(l, 0, 5);
		} else if (tiles.length*tiles[0].length < 40) {
			double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
			return GeoMath.clampInt((int) (distance * scale + l), 0, 9);
		} else {
			double distance = 1.35f * Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
			return GeoMath.clampInt((int) (distance * scale + l), 0, 9);
		}
	}

	/**
	 * Strokes the path of each visible marked area with that area's own line width.
	 */
	public void drawMarkedAreas(Canvas c) {
		paint.setColor( view.getAreaRectColor() );
		paint.setStyle( Style.STROKE );

		for ( MapOverlay hotspot : view.getMarkedAreas() ) {
			if ( hotspot.isVisible() ) {
				paint.setStrokeWidth( hotspot.getDefaultLineWidth());
				c.drawPath(hotspot.getPath(),paint);
			}
		}
	}

	/**
	 * Draws the marker bitmap and title of each enabled marked area, with optional blink or
	 * bounce. It reads the matrixValues left by the last draw, so it belongs after draw.
	 */
	public void drawAnimatedAreas(Canvas c) {
		final float[] matrixValues = this.matrixValues;
		final float scale = matrixValues[Matrix.MSCALE_X];
		final float drawableTransY = matrixValues[Matrix.MTRANS_Y];
		final float drawableTransX = matrixValues[Matrix.MTRANS_X];
		int alpha = 255;
		float dy = 0;
		long time = System.currentTimeMillis();
		boolean sendInvalidate = false;

		int alphaTime = (int) (time % 1600);
		int bounceTime = (int) (time % 800);

		// alphaTime runs over 0..1599, giving 0..407. Values up to 204 gain 51 and higher ones
		// fall from 255; for example, both 400 ms and 1200 ms give 153.
		alpha = (int) ((alphaTime) * 0.255f);
		if (alpha > 204) alpha = 255 - alpha % 204;
		else alpha += 51;

		for ( MapOverlay d : view.getMarkedAreas() ) {
			if (d.isEnabled()) {
				PointF drawablePos = d.getCenter();
				float[] modEventPos = {drawablePos.x * scale + drawableTransX, drawablePos.y * scale + drawableTransY};

				// Marker scale follows 1/scale, held between the area's getOpacity() and
				// getScale() values.
				float newScale = GeoMath.clamp(1 / scale, d.getOpacity(), d.getScale());

				Bitmap markerBitmap = this.markerBitmap;
				if (d.getBitmap() != null) {
					markerBitmap = d.getBitmap();
				}
				Anchor anchor = this.anchor;
				if (d.getStyle() != null) {
					anchor = d.getStyle();
				}

				// Width comes from the touch radius, and height keeps the bitmap's aspect ratio.
				float ratio = markerBitmap.getHeight() / (float) markerBitmap.getWidth();
				float w = d.getTouchRadius() * newScale;
				float h = ratio * w;

				paint.setAlpha(255);
				dy = 0;

				switch (d.getAnimationType()) {
					case ANIMATION_TYPE_BLINK:
						paint.setAlpha(alpha);
						sendInvalidate = true;
						break;
					case ANIMATION_TYPE_BOUNCE:
						sendInvalidate = true;

						float ah = d.getBounds().height() / 2f;

						// A triangle wave over 800 ms that moves from half the bounds' height down
						// to 0 and back, scaled by the view's scale.
						dy = Math.abs(bounceTime * 2 * ah / 800f - ah) * view.getScale();
						break;
				}

				if ( view.getRotationMode() != OrientationMode.NOTHING ) {
					Matrix matrix = new Matrix();
					final Camera camera = new Camera();

					final OrientationMode rotationMode = view.getRotationMode();

					switch ( rotationMode ) {
					case ALL:
						camera.rotateX( view.getPitch() );
						camera.rotateY( view.getRoll() );
						camera.rotateZ( view.getAzimuth() );
						break;
					case ONLY_DIRECTION:
						camera.rotateZ( view.getAzimuth() );
						break;
					case ONLY_PITCH:
						camera.rotateX( view.getPitch() );
						break;
					case DIRECTION_AND_PITCH:
						camera.rotateX( view.getPitch() );
						camera.rotateZ( view.getAzimuth() );
						break;
					default:
						break;
					}

					// Rotates only the anchor point around the canvas centre; the bitmap itself is
					// drawn upright.
					camera.getMatrix( matrix );
					matrix.preTranslate(c.getWidth()*-0.5f, c.getHeight()*-0.5f);
					matrix.postTranslate(c.getWidth()*0.5f, c.getHeight()*0.5f);
					matrix.mapPoints( modEventPos );
				}

				// BOTTOM puts the bitmap's bottom centre on the point, and CENTER centres it; both
				// are lifted by dy.
				switch ( anchor ) {
					case BOTTOM:
						final float left = modEventPos[ 0 ] - w / 2;
						final float right = modEventPos[ 0 ] + w / 2;
						RectF dest = new RectF( left, modEventPos[ 1 ] - h, right, modEventPos[ 1 ] );
						dest.offset(0, -dy);
						c.drawBitmap( markerBitmap, null, dest, paint );
						if (!TextUtils.isEmpty(d.getTitle()))
							drawLabel( c, d.getTitle(), dest );
						break;
					case CENTER:
						final float left2 = modEventPos[ 0 ] - w / 2;
						final float top2 = modEventPos[ 1 ] - h / 2;
						final float right2 = modEventPos[ 0 ] + w / 2;
						final float bottom2 = modEventPos[ 1 ] + h / 2;
						RectF dest2 = new RectF( left2, top2, right2, bottom2 );
						dest2.offset(0, -dy);
						c.drawBitmap( markerBitmap, null, dest2, paint );
						if (!TextUtils.isEmpty(d.getTitle()))
							drawLabel( c, d.getTitle(), dest2 );
						break;
				}
			}
		}

		// Redraws continue only while some area is animating.
		if (sendInvalidate) {
			invalidateSelf();
		}
	}

	private Paint textPaint;

	/**
	 * Draws a multi-line title in a rounded band starting at dest's right edge and above dest's
	 * top.
	 */
	private void drawLabel( Canvas c, String label, RectF dest ) {
		final DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
		final String[] lineArray = label.split( "\n" );
		final float lineSpace = textPaint.getTextSize() * 0.1f;
		// Block height is n lines plus 10% gaps; for example, 42-pixel text over two lines gives
		// 84 + 4.2 = 88.2.
		final float fontHeight = textPaint.getTextSize() * lineArray.length + lineSpace * ( lineArray.length - 1 );
		final float bottom = dest.top - fontHeight;

		// capital letters like M is not touching the base line. That's the reason we use a reg exp to check if there
		// is is any character hanging below the lower border --> increasing the bt value.

		final String check = "[gjpqy,]";

		float bt = 0;

		for ( int i = 0; i < lineArray.length; i++ ) {
			String line = lineArray[ i ];

			// Lines longer than 20 characters are cut to 19 characters plus an ellipsis; bt tracks
			// the widest line.
			if ( line.length() > 20 ) {
				line = line.substring( 0, 19 ) + "\u2026";
				lineArray[ i ] = line;
			}

			bt = Math.max( textPaint.measureText( line ), bt );
		}

		final float PADDINGLR = dpToPx( 6, dm );
		final float PADDINGTB = dpToPx( 3, dm );
		final float RADIUS = dpToPx( 4, dm );

		// The band is extended below dest.top by 1.25 times the descent when the last line
		// contains a descending character.
		RectF band = new RectF( dest.right - PADDINGLR, bottom - PADDINGTB, dest.right + bt + PADDINGLR,
				dest.top + ( Pattern.compile( check ).matcher( lineArray[ lineArray.length - 1 ] ).find() ? textPaint.descent()
						* 1.25f : textPaint.descent() ) + PADDINGTB );
		// Draws the outer grey band, then a lighter band inset by 2 dp, then switches to
		// near-black for the text.
		textPaint.setColor( toArgb( 0.75f, 0.75f, 0.75f, 0.75f ) );
		c.drawRoundRect( band, RADIUS, RADIUS, textPaint );
		insetRect( band, dpToPx( 2, dm ) );
		textPaint.setColor( toArgb( 0.95f, 0.95f, 0.95f, 0.95f ) );
		c.drawRoundRect( band, RADIUS, RADIUS, textPaint );
		textPaint.setColor( toArgb( 1, 0.05f, 0.05f, 0.05f ) );

		for ( int i = 0; i < lineArray.length; i++ ) {
			c.drawText( lineArray[ i ], dest.right, bottom + ( i + 1 ) * textPaint.getTextSize() + i * lineSpace, textPaint );
		}
	}

	public boolean isReady() {
		return ready;
	}

	@Override
	public void onTileDecoded( final String key, final Bitmap bitmap ) {
		if ( bitmap != null ) {
			synchronized ( lock ) {
				cache.put( key, bitmap );

				new Handler( view.getContext().getMainLooper() ).post( new Runnable() {
					@Override
					public void run() {
						invalidateSelf();
					}
				} );
			}
		}
	}

	/**
	 * Takes effect on the next draw; a value outside 0..255 switches the override off.
	 */
	public void setOverrideAlpha(int alpha ) {
		overrideAlpha = alpha;
	}

	/**
	 * Opens each resource as a region decoder whose tile covers the whole image at factor 1.0. A
	 * 1/32 RGB_565 preview is decoded for every tile whatever bitmapsEnabled says.
	 */
	private void loadTilesFromResources( int[][] thePieces  ) throws IOException {
		final Resources r = view.getResources();
		bitmapTiles = new Bitmap[thePieces.length][thePieces[0].length];

		for ( int i = 0; i < thePieces.length; i++ ) {
			for ( int j = 0; j < thePieces[ i ].length; j++ ) {
				log(view.getLogger(), "loading tile[" + i + "][" + j + "] value: " + thePieces[ i ][ j ] );

				InputStream is = r.openRawResource(thePieces[ i ][ j ]);
				BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance( is, false );

				tiles[ i ][ j ] = new Tile(brd, new Rect( 0, 0, brd.getWidth(), brd.getHeight() ), i, j, 1.0f);

				log(view.getLogger(),"created tile[" + i + "][" + j + "] ");

				//lower quality bitmaps for preview
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPreferQualityOverSpeed = true;
				options.inSampleSize = 32;

				Bitmap bm = BitmapFactory.decodeResource(r, thePieces[i][j], options);
				log(view.getLogger(),"bitmap for tile[" + i + "][" + j + "] loaded");
				bitmapTiles[i][j] = bm;

				// For example, with three columns 1000, 1000 and 500 wide, intrinsicWidth ends at
				// 2500.
				maxTileSize = Math.max( maxTileSize, Math.max( tiles[ i ][ j ].getWidth(), tiles[ i ][ j ].getHeight() ) );

				// add up tile width
				if ( j == 0 ) {
					intrinsicWidth += tiles[ i ][ j ].getWidth();
				}

				// add up tile height
				if ( i == 0 ) {
					intrinsicHeight += tiles[ i ][ j ].getHeight();
				}
				// The stream is closed only after the decoder has been created.
				is.close();
			}
		}
	}

	/**
	 * Same as loadTilesFromResources for files, but previews are ARGB_8888 and decoded only when
	 * bitmapsEnabled is set.
	 */
	private void loadTilesFromFiles( File[][] thePieces  ) throws IOException {

		bitmapTiles = new Bitmap[thePieces.length][thePieces[0].length];

		for ( int i = 0; i < thePieces.length; i++ ) {
			for ( int j = 0; j < thePieces[ i ].length; j++ ) {
				log(view.getLogger(),"loading tile[" + i + "][" + j + "] value: " + thePieces[ i ][ j ] );
				InputStream is;
				// A FileNotFoundException is retried once; a second failure propagates.
				try {
					is = new FileInputStream(thePieces[i][j]);
				} catch ( FileNotFoundException fnf ) {
					log(view.getLogger(), "reopening file: " + thePieces[i][j]);
					is = new FileInputStream(thePieces[i][j]);
				}
				BitmapRegionDecoder brd;
				try {
					// If the decoder cannot be created, the stream is closed before the exception
					// is rethrown.
					brd = BitmapRegionDecoder.newInstance( is, false );
				} catch ( IOException e ) {
					is.close();
					throw e;
				}

				tiles[ i ][ j ] = new Tile( brd, new Rect( 0, 0, brd.getWidth(), brd.getHeight() ), i, j, 1.0f);

				log(view.getLogger(), "created tile[" + i + "][" + j + "] ");

				if (bitmapsEnabled) {
					//lower quality bitmaps for preview
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inPreferQualityOverSpeed = true;
					options.inSampleSize = 32;

					Bitmap bm = BitmapFactory.decodeFile(thePieces[i][j].getAbsolutePath(), options);
					log(view.getLogger(), "bitmap for tile[" + i + "][" + j + "] loaded");
					bitmapTiles[i][j] = bm;
				}

				maxTileSize = Math.max(maxTileSize, Math.max(tiles[i][j].getWidth(), tiles[i][j].getHeight()));

				// add up tile width
				if ( j == 0 ) {
					intrinsicWidth += tiles[ i ][ j ].getWidth();
				}
				// add up tile height
				if ( i == 0 ) {
					intrinsicHeight += tiles[ i ][ j ].getHeight();
				}
				is.close();
			}
		}
	}

	/**
	 * Selects which submap matrix and which flash areas draw uses.
	 */
	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public GeoRect getProjection() {
		return projection;
	}

	/**
	 * Needed before any position, simulation or hotspot projection can be drawn.
	 */
	public void setProjection(GeoRect projection) {
		this.projection = projection;
	}

	/**
	 * Any mode other than NOTHING, null included, draws every tile with distance-based sampling.
	 */
	public void setRotationMode(OrientationMode rotationMode) {
		this.rotationMode = rotationMode;
	}

	public void setTypeface(Typeface typeface) {
		textPaint.setTypeface(typeface);
	}

	/**
	 * The previous marker is recycled, so callers must not keep using it; passing the current
	 * bitmap does nothing.
	 */
	public void setMarkerBitmap( Bitmap bitmap ) {
		if ( bitmap != markerBitmap ) {
			markerBitmap.recycle();
			markerBitmap = bitmap;
		}
	}

	public void setAnchor( Anchor anchor ) {
		this.anchor = anchor;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * Once ready, the whole view is invalidated; before that, only this drawable is.
	 */
	private void invalidateView() {
		if (isReady() && view != null) {
			view.invalidate();
		} else {
			invalidateSelf();
		}
	}

	/**
	 * Start time of the running pulse, or -1 while no pulse is running.
	 */
	long lastPulseTime = -1;
}
