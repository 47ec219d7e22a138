/*
 * Shows a tiled map drawable that the user can pan, pinch-zoom and double-tap zoom, and keeps one
 * image matrix (imageMatrix) within bounds so the map stays inside or centred in the view. Touches
 * go to a GestureHandler whose listener changes imageMatrix directly or through ZoomAnimation,
 * schedules a redraw and notifies the MapListener. Motion sensor readings arrive in onOrientation
 * and are stored as angles. When a rotation mode or FOV display is active, onDraw turns those
 * angles into a Camera rotation around the view centre. The other maps in the TileSet list are
 * drawn as submaps, each with a matrix derived from imageMatrix, and fade in or out one alpha step
 * per frame when the view is zoomed into their area. setImageDrawable must run before any call
 * that uses tileDrawable, such as setRotationMode or setPinBitmap; it either restores a saved
 * Bundle or fits the image.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.heidelberg.paintexpo.R;
import app.overlay.model.ExtendedModeProvider;
import app.overlay.model.SimpleModeProvider;
import app.overlay.GoogleLocationListener;
import app.overlay.LocationMarker;
import app.overlay.MapOverlay;
import app.overlay.OrientationMode;
import app.util.Alignment;
import app.util.GeoMath;
import app.util.GraphicsUtils;
import app.util.Logger2;
import app.util.ScreenFitMode;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A view that represents an image/alternative map
 */
public class TouchImageView extends ImageView implements SensorOrientation.OrientationListener {

    /**
     * Submaps only fade in once the main map's scale is above this value; the field is static, so
     * every instance shares it.
     */
    private static float edgeNavMinScale = 1.5f;
    /**
     * Distance in pixels that a submap must reach into the view before it fades in;
     * updateDimensions replaces the 200 with a third of the view size, and because these fields
     * are static the result is shared by every instance.
     */
    private static float edgeMarginX = 200;
    private static float edgeMarginY = 200;

    /**
     * View size last seen by updateDimensions, so the edge margins are only recomputed when the
     * size changes.
     */
    private static float lastViewWidth;
    private static float lastViewHeight;
    /**
     * Size of the location marker in pixels; it is static, so setLocationBitmapSize or
     * constructing another view changes it for all instances.
     */
    private static int locationBitmapSize;

    private GoogleLocationListener hotspotManager;

    /**
     * Holds pan and zoom for the main map; gestures, animations, fitting and restoring all post
     * onto it, and onDraw hands it to ImageView before each draw.
     */
    private final Matrix imageMatrix = new Matrix();
    /**
     * Scratch array filled by syncMatrixValues; scale, transX and transY below are copies of it
     * and are only current right after a sync.
     */
    private final float[] matrixValues = new float[9];
    private float scale, transX, transY, maxScale = 3;
    /**
     * Last zoom state reported to the MapListener: true when the scale is more than 1.5 times the
     * minimum scale.
     */
    private boolean zoomedIn = false;

    public boolean debug = false;

    private final Display display;
    private final Matrix rotationMatrix = new Matrix();
    /**
     * Builds the 3D tilt and turn applied in onDraw from azimuth, pitch and roll.
     */
    private final Camera camera;
    /**
     * Latest compass heading in degrees with mapRotation added, written by setAzimuthIfChanged;
     * onDraw and onScroll add 90 degrees per display rotation step on top of it.
     */
    private float azimuthOffset = 0;
    /**
     * Raw sensor angles in degrees; onDraw swaps and negates them according to the display
     * rotation, then clamps them into pitch and roll.
     */
    private float lastRoll = 0;
    private float lastPitch = 0;
    private float azimuth = 0, pitch = 0, roll = 0;
    /**
     * Display rotation constant captured in onDraw, also read by onScroll and restoreState; it is
     * only refreshed while a rotation mode or the FOV is active.
     */
    private int rotation;

    private List<LocationMarker> hotspots;
    private OrientationMode rotationMode = OrientationMode.NOTHING;
    private ScreenFitMode initialScaleType = ScreenFitMode.SEE_ALL;
    private Alignment initialTranslation = Alignment.CENTER;
    private final List<MapOverlay> markedAreas = new ArrayList<>();
    private List<String> currentPath;
    private Location location;
    private Bitmap positionBitmap;
    private Bundle restoreBundle;
    /**
     * scrollLocked is set when a pinch ends with a snap-back animation; onScroll ignores events
     * until the next clearAnimation call resets it.
     */
    private boolean showLocationOnMap = false, followLocation = false, showFOV, alwaysShowLocationCircle, scrollLocked;
    private boolean showOffMapLocation = false;
    private Typeface textTypeface;
    private TiledMapDrawable tileDrawable;
    private Logger2 logger;
    private int strokeColor = Color.BLUE;
    /**
     * lastFocusX and lastFocusY are set to null at the start of each pinch, so the first onScale
     * step scales without panning; a null mapRotation is read as 0 by getMapRotation.
     */
    private Float arrowDirection, lastFocusX, lastFocusY, mapRotation;
    private boolean navigating = false;
    /**
     * Intrinsic size of the current tile drawable, or 0 when there is none; both are divisors in
     * getMinScale and getInitialScale.
     */
    private int mapWidth, mapHeight;
    private short compassAccuracy;

    private Path nodeNavigationPath, edgeNavigationPath;
    private Path simPath;
    private int simX, simY;
    /**
     * Tap-target overlays keyed by map id; flash areas are stored only for the current map or an
     * enabled map.
     */
    private HashMap<String, List<MapOverlay>> areasByMap, flashAreasByMap;

    private Paint customPaint;
    private Path customPath;
    private String currentMapId;
    /**
     * The TileSet whose name equals currentMapId is drawn by tileDrawable; every other entry can
     * be drawn as a submap.
     */
    private List<TileSet> maps;
    private int navigationPathWidth = 3;
    private int locationCircleColor = Color.BLUE, locationCircleStrokeColor = Color.BLUE, areaRectColor = Color.BLUE,
            hotSpotColor = Color.CYAN, hotSpotSize = 20;
    private int hotSpotTextSize = 20;
    private int hotSpotTextColor = Color.WHITE;
    private int fovColor = Color.CYAN;
    private int fovStrokeColor = Color.CYAN;

    private int orientation;
    private MapListener mapListener;
    /**
     * One ZoomState (matrix and alpha) per submap, keyed by map name and created on first use in
     * animateSubmaps.
     */
    private HashMap<String, ZoomState> mapStates = new HashMap<>();
    /**
     * Drawables for the maps other than the current one, filled by animateSubmapsNow; drawSubmaps
     * only draws while this map is non-empty.
     */
    private HashMap<String, TiledMapDrawable> submapDrawables;

    /**
     * Non-null only while a delayed redraw is pending, so animateSubmaps queues at most one at a
     * time.
     */
    private Handler redrawHandler;
    private Runnable redrawRunnable;
    private SensorManager sensorManager;
    private SensorOrientation compassListener;
    private final GestureHandler gestureDetector;
    private SimpleModeProvider graph;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Scale at which the map fills the view on both axes (the larger ratio), capped at maxScale.
     * Example: view 1080x1920 and map 2000x1000 give ratios 0.54 and 1.92, so the result is 1.92.
     */
    private float getInitialScale() {
        return Math.min(maxScale, Math.max((float) getMeasuredWidth() / mapWidth,
                (float) getMeasuredHeight() / mapHeight));
    }

    /**
     * Scale at which the whole map fits in the view (the smaller ratio), capped at maxScale; with
     * the same example this is 0.54. It is the lower bound for pinching and the target when
     * double-tap zooms out.
     */
    private float getMinScale() {
        return Math.min(maxScale, Math.min((float) getMeasuredWidth() / mapWidth,
                (float) getMeasuredHeight() / mapHeight));
    }

    private void setCurrentMapId(String currentMapId) {
        // Passes the id on so the drawable's map id stays the same as the view's.
        this.currentMapId = currentMapId;
        if (tileDrawable != null)
            tileDrawable.setMapId(currentMapId);
    }

    private void setDrawableRotation(Float mapRotation) {
        this.mapRotation = mapRotation;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // The cached scale and translation must be refreshed before they are compared.
        syncMatrixValues();
        return canScrollInDirection(getMeasuredWidth(), mapWidth * scale, transX, direction);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean canScrollVertically(int direction) {
        syncMatrixValues();

        return canScrollInDirection(getMeasuredHeight(), mapHeight * scale, transY, direction);
    }

    @Override
    public void clearAnimation() {
        // Every gesture that cancels an animation through this method also lifts the scroll lock
        // set at the end of a pinch.
        super.clearAnimation();
        scrollLocked = false;
    }

    public int getAreaRectColor() {
        return areaRectColor;
    }

    public Float getArrowDirection() {
        return arrowDirection;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public short getCompassAccuracy() {
        return compassAccuracy;
    }

    public String getCurrentMapId() {
        return currentMapId;
    }

    public List<String> getCurrentPath() {
        return currentPath;
    }

    public Point getCurrentSimPos() {
        return new Point(simX, simY);
    }

    public Paint getCustomPaint() {
        return customPaint;
    }

    public Path getCustomPath() {
        return this.customPath;
    }

    /**
     * Returns saved state information for persistence, e.g. across screen orientation changes. Must call
     * {@link #setRestoreBundle} during re-initialization to restore these settings.
     *
     * @return Bundle with this view's state
     */
    public Bundle getDrawableStateBundle() {
        // Syncing first makes the saved values match the live matrix.
        syncMatrixValues();

        Bundle bundle = new Bundle();
        bundle.putFloat("transX", transX);
        bundle.putFloat("transY", transY);
        bundle.putFloat("scale", scale);
        // Orientation and the old size are saved so restoreState can shift the translation when
        // the orientation has changed.
        bundle.putInt("orientation", orientation);
        bundle.putInt("oldWidth", getMeasuredWidth());
        bundle.putInt("oldHeight", getMeasuredHeight());

        return bundle;
    }

    public Path getEdgeNavigationPath() {
        return edgeNavigationPath;
    }

    public int getFOVColor() {
        return fovColor;
    }

    public void setFOVColor(int fovColor) {
        this.fovColor = fovColor;
    }

    public int getFOVStrokeColor() {
        return fovStrokeColor;
    }

    public void setFOVStrokeColor(int fovStrokeColor) {
        this.fovStrokeColor = fovStrokeColor;
    }

    public List<MapOverlay> getFlashAreas() {
        return getFlashAreasFor(currentMapId);
    }

    public SimpleModeProvider getGraph() {
        return graph;
    }

    public void setGraph(SimpleModeProvider graph) {
        this.graph = graph;
    }

    public int getHotSpotColor() {
        return hotSpotColor;
    }

    public void setHotSpotColor(int hotSpotColor) {
        this.hotSpotColor = hotSpotColor;
    }

    public int getHotSpotSize() {
        return hotSpotSize;
    }

    public void setHotSpotSize(int hotSpotSize) {
        this.hotSpotSize = hotSpotSize;
    }

    public int getHotSpotTextColor() {
        return hotSpotTextColor;
    }

    public void setHotSpotTextColor(int hotSpotTextColor) {
        this.hotSpotTextColor = hotSpotTextColor;
    }

    public int getHotSpotTextSize() {
        return hotSpotTextSize;
    }

    public void setHotSpotTextSize(int hotSpotTextSize) {
        this.hotSpotTextSize = hotSpotTextSize;
    }

    public List<LocationMarker> getHotspots() {
        return hotspots;
    }

    public void setHotspots(final List<LocationMarker> hotspots) {
        this.hotspots = hotspots;
        // Forwards the new list to the hotspot manager created in the constructor.
        hotspotManager.updateMarkers(hotspots);
    }

    @Override
    public Matrix getImageMatrix() {
        // Returns the live matrix, not a copy, so changes to it show on the next draw.
        return imageMatrix;
    }

    public Location getLocation() {
        return location;
    }

    public int getLocationBitmapSize() {
        return locationBitmapSize;
    }

    public void setLocationBitmapSize(int locationBitmapSize) {
        // The argument is in dp and is stored in pixels in the shared static field.
        TouchImageView.locationBitmapSize = GraphicsUtils.dpToPx(locationBitmapSize, getResources().getDisplayMetrics());
    }

    public int getLocationCircleColor() {
        return locationCircleColor;
    }

    public void setLocationCircleColor(int locationCircleColor) {
        this.locationCircleColor = locationCircleColor;
    }

    public int getLocationCircleStrokeColor() {
        return locationCircleStrokeColor;
    }

    public void setLocationCircleStrokeColor(int locationCircleStrokeColor) {
        this.locationCircleStrokeColor = locationCircleStrokeColor;
    }

    public Logger2 getLogger() {
        return logger;
    }

    public void setLocationManually(Location location) {
        // If following, centerOnLocation may throw IllegalStateException here; setFollowLocation
        // catches that exception and this method does not.
        this.location = location;
        if (followLocation)
            centerOnLocation(this.location);
        invalidateView();
    }

    public void setLogger(Logger2 logger) {
        this.logger = logger;
    }

    /**
     * Sets the listener that is notified about zoom, transform and tap events.
     *
     * @param mapListener listener to notify
     */
    public void setMapListener(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public float getMapRotation() {
        // A map rotation that was never set reads as 0.
        return mapRotation != null ? mapRotation : 0f;
    }

    public void setMapRotation(Float mapRotation) {
        this.mapRotation = mapRotation;
    }

    public void setMaps(List<TileSet> maps) {
        this.maps = maps;
    }

    /**
     * Set the maximum zoom level to allow.
     * <p>
     * This setting defaults to 3.
     *
     * @param max maximum zoom
     */
    public void setMaxScale(float max) {
        maxScale = max;
    }

    public List<MapOverlay> getMarkedAreas() {
        return markedAreas;
    }

    public int getNavigationPathWidth() {
        return navigationPathWidth;
    }

    /**
     * Sets the width of the navigation path.
     *
     * @param navigationPathWidth path width
     */
    public void setNavigationPathWidth(int navigationPathWidth) {
        this.navigationPathWidth = navigationPathWidth;
    }

    public Path getNodeNavigationPath() {
        return nodeNavigationPath;
    }

    public float getPitch() {
        return pitch;
    }

    public Bitmap getPositionBitmap() {
        return this.positionBitmap;
    }

    public float getRoll() {
        return roll;
    }

    public OrientationMode getRotationMode() {
        return rotationMode;
    }

    /**
     * @return the scale
     */
    public float getScale() {
        syncMatrixValues();
        return scale;
    }

    public Path getSimPath() {
        return simPath;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public TiledMapDrawable getTileBitmapDrawable() {
        return tileDrawable;
    }

    public boolean isAlwaysShowLocationCircle() {
        return alwaysShowLocationCircle;
    }

    public boolean isShowFOV() {
        return showFOV;
    }

    public boolean isShowLocationOnMap() {
        return showLocationOnMap;
    }

    public boolean isShowOffMapLocation() {
        return showOffMapLocation;
    }

    public boolean isNavigating() {
        return navigating;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        orientation = newConfig.orientation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setImageDrawable has provided a drawable.
        if (tileDrawable == null)
            return;

        // Camera and canvas are saved so the rotation added below is undone before this method
        // returns.
        camera.save();
        canvas.save();

        /*
          we do not update rotation if nothing is selected
          because it also used to make the FOV rotated to device
         */
        if (rotationMode != OrientationMode.NOTHING || isShowFOV()) {
            // Surface rotation constants run from 0 to 3, so 90 times the constant turns the
            // heading to follow the screen. Example: ROTATION_90 with a heading of 30 gives an
            // azimuth of 120.
            rotation = display.getRotation();

            if (OrientationMode.isDirectionEnabled(rotationMode))
                azimuth = azimuthOffset + 90 * rotation;

            else
                azimuth = azimuthOffset;

            if (rotationMode != OrientationMode.NOTHING) {
                float pitchTemp;
                float rollTemp;

                // Raw pitch and roll are swapped and negated so they match the screen axes in each
                // display rotation; in ROTATION_0 the negated raw roll becomes the camera's X
                // tilt.
                switch (rotation) {
                    case Surface.ROTATION_90:
                        pitchTemp = -lastPitch;
                        rollTemp = lastRoll;
                        break;
                    case Surface.ROTATION_270:
                        pitchTemp = lastPitch;
                        rollTemp = -lastRoll;
                        break;
                    case Surface.ROTATION_180:
                        pitchTemp = lastRoll;
                        rollTemp = lastPitch;
                        break;
                    case Surface.ROTATION_0:
                    default:
                        pitchTemp = -lastRoll;
                        rollTemp = -lastPitch;
                        break;
                }

                // Tilt is clamped to ±60 degrees on X and ±45 degrees on Y.
                pitch = clampRotationX(pitchTemp);
                roll = clampRotationY(rollTemp);

                // Each mode selects which of the three axes the camera turns; ONLY_DIRECTION turns
                // Z only and ALL turns X, Y and Z.
                switch (rotationMode) {
                    case ONLY_DIRECTION:
                        camera.rotateZ(azimuth);
                        break;
                    case ONLY_PITCH:
                        camera.rotateX(pitch);
                        break;
                    case ALL:
                        camera.rotateX(pitch);
                        camera.rotateY(roll);
                        camera.rotateZ(azimuth);
                        break;
                    case DIRECTION_AND_PITCH:
                        camera.rotateX(pitch);
                        camera.rotateZ(azimuth);
                        break;
                }

                // Camera rotates around the origin, so the matrix is shifted by minus half the
                // view size first and back afterwards; this rotates around the view centre.
                // Example: a 1000x800 view is shifted by (-500,-400) and then by (500,400).
                camera.getMatrix(rotationMatrix);
                rotationMatrix.preTranslate(-0.5f * getWidth(), -0.5f * getHeight());
                rotationMatrix.postTranslate(0.5f * getWidth(), 0.5f * getHeight());

                // Concatenating here puts both the main map and the submaps inside the rotation.
                canvas.concat(rotationMatrix);
            }
        }

        // Gestures change imageMatrix without telling ImageView, so the matrix is handed over on
        // every frame.
        super.setImageMatrix(imageMatrix);
        super.onDraw(canvas);

        // Submaps are drawn while the rotation is still on the canvas.
        drawSubmaps(canvas);

        // Restoring here means drawAnimatedAreas runs without the camera rotation applied in this
        // method.
        canvas.restore();

        // Draw animated marked areas
        this.tileDrawable.drawAnimatedAreas(canvas);

        camera.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int oldW = getMeasuredWidth();
        int oldH = getMeasuredHeight();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A redraw is only requested when the measured size actually changed.
        if (oldW != getMeasuredWidth() || oldH != getMeasuredHeight())
            invalidateView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Every event is consumed so the detector receives the whole gesture.
        return true;
    }

    public void setAlwaysShowLocationCircle(boolean alwaysShowLocationCircle) {
        this.alwaysShowLocationCircle = alwaysShowLocationCircle;
    }

    /**
     * @param areaRectColor the areaRectColor to set
     */
    public void setAreaRectColor(int areaRectColor) {
        this.areaRectColor = areaRectColor;
    }

    /**
     * @param arrowDirection rotation of arrow
     */
    public void setArrowDirection(Float arrowDirection) {
        this.arrowDirection = arrowDirection;
    }

    /**
     * postInvalidate can be called from any thread.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
        postInvalidate();
    }

    public void setDurationPerMeter(int durationPerMeter) {
    }

    /**
     * Set if map should follow current location on map. If true the map will be centered on new location.
     *
     * @param followLocation - true or false
     */
    public void setFollowLocation(boolean followLocation) {
        // The flag stays set even when centering fails with IllegalStateException, for example
        // when the location lies outside every map.
        this.followLocation = followLocation;
        if (this.followLocation)
            try {
                centerOnLocation(this.location);
            } catch (IllegalStateException e) {
                /* ignore */
            }
    }

    public void setInitialScaleType(ScreenFitMode initialScaleType) {
        this.initialScaleType = initialScaleType;
    }

    public void setInitialTranslation(Alignment initialTranslation) {
        this.initialTranslation = initialTranslation;
    }

    public void setNavigationListener(NavigationListener navigationListener) {
    }

    public void setSimulationGraph(ExtendedModeProvider graph) {
    }

    public void setLocationBitmap(int positionDrawable) {
        // Turns the drawable resource into a Bitmap once, when this is called.
        this.positionBitmap = GraphicsUtils
                .drawableToBitmap(ContextCompat.getDrawable(getContext(), positionDrawable));
    }

    public void setLocationBitmap(Bitmap positionBitmap) {
        this.positionBitmap = positionBitmap;
    }

    public void setPinBitmap(int pinDrawable) {
        // Needs a drawable set by setImageDrawable first; the pin is stored on the current
        // tileDrawable.
        this.tileDrawable.setMarkerBitmap(
                BitmapFactory.decodeResource(getResources(), pinDrawable)
        );
    }

    public void setPinBitmap(Bitmap pinBitmap) {
        this.tileDrawable.setMarkerBitmap(pinBitmap);
    }

    public void setPinPivot(Anchor pinPivot) {
        this.tileDrawable.setAnchor(pinPivot);
    }

    public void setRestoreBundle(Bundle restoreBundle) {
        this.restoreBundle = restoreBundle;
    }

    /**
     * Sets the rotation mode of the map and registers or unregisters the motion sensors accordingly.
     *
     * @param mode the rotation mode
     * @throws IllegalAccessException if no drawable is attached
     */
    public void setRotationMode(OrientationMode mode) throws IllegalAccessException {
        // Fails before changing anything if no drawable is attached yet.
        if (tileDrawable == null)
            throw new IllegalAccessException("No bitmap attached. Add bitmap before setting rotation");

        // Clears the old angles so the new mode starts from an untilted, unturned map.
        resetRotation();

        this.rotationMode = mode;
        tileDrawable.setRotationMode(mode);

        // When the FOV is shown, setShowFOV already manages the sensors, so the mode leaves them
        // as they are.
        if (!showFOV)
            // Register the motion sensors which drive the map rotation
            if (rotationMode != OrientationMode.NOTHING) {
                registerSensors();
            } else {
                unregisterSensors();
            }

        // Gives the same mode to every submap drawable created so far.
        if (submapDrawables != null && submapDrawables.size() > 0) {
            Set<String> maps = submapDrawables.keySet();
            for (String mapId : maps) {
                TiledMapDrawable drawable = submapDrawables.get(mapId);
                if (drawable != null) drawable.setRotationMode(mode);
            }
        }

    }

    @Override
    public void setScaleType(ScaleType type) {
        // Only MATRIX is accepted because all positioning goes through imageMatrix.
        if (type == ScaleType.MATRIX)
            super.setScaleType(type);
        else
            throw new IllegalArgumentException("Unsupported scaleType. Only ScaleType.MATRIX is allowed.");
    }

    public void setShowFOV(boolean showFOV) {
        this.showFOV = showFOV;

        // With a rotation mode active the sensors are already driven by setRotationMode, so the
        // FOV flag only registers or unregisters them when the mode is NOTHING.
        if (rotationMode == OrientationMode.NOTHING) {
            // Register the motion sensors which drive the FOV rotation
            if (showFOV) {
                registerSensors();
            } else {
                unregisterSensors();
            }
        }
    }

    public void setShowLocationOnMap(boolean showLocationOnMap) {
        this.showLocationOnMap = showLocationOnMap;
    }

    public void setShowOffMapLocation(boolean showOffMapLocation) {
        this.showOffMapLocation = showOffMapLocation;
    }

    public void setTextPaintTypeface(final Typeface typeface) {
        this.textTypeface = typeface;
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The constructor reads sensors, a default pin bitmap, a default marker size and the
        // display, then builds the gesture listener around imageMatrix.
        new GraphicBase();
        new Handler();

        initSensors();

        this.hotspotManager = new GoogleLocationListener(this);
        this.camera = new Camera();

        this.positionBitmap = GraphicsUtils.drawableToBitmap(ContextCompat.getDrawable(getContext(), R.drawable.position_pin));
        // Defaults the marker to 15 dp; because the field is static this overwrites the value for
        // all existing instances.
        locationBitmapSize = GraphicsUtils.dpToPx(15, getResources().getDisplayMetrics());
        // Its rotation is read in onDraw to follow the screen orientation.
        display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        GestureHandler.SimpleGestureListener pinchDetectorListener = new GestureHandler.SimpleGestureListener() {

            public boolean onDoubleTap(MotionEvent event) {
                syncMatrixValues();

                // Toggles between two zoom levels. Above the minimum scale it zooms out to the
                // minimum; otherwise it zooms in to three times the minimum, capped at maxScale.
                // Example: minimum 0.5 and max 3 at scale 0.5 give a target of 1.5 and a
                // deltaScale of 3.
                float targetZoom = (scale > getMinScale() ? getMinScale() : Math.min(maxScale, getMinScale() * 3));
                float deltaScale = targetZoom / scale;
                float focusX = event.getX();
                float focusY = event.getY();
                // Keeps the tapped map point under the finger. Example: focus 400, transX -100 and
                // deltaScale 3 give 400 - 500 * 3 = -1100.
                float zoomedTransX = focusX - ((focusX - transX) * deltaScale);
                float zoomedTransY = focusY - ((focusY - transY) * deltaScale);
                // clampTranslation with a delta of 0 returns the correction that brings the zoomed
                // position back into bounds, or centres the map if it is smaller than the view.
                float destTransX = zoomedTransX + clampTranslation(getMeasuredWidth(),
                        targetZoom * mapWidth, zoomedTransX, 0);
                float destTransY = zoomedTransY + clampTranslation(getMeasuredHeight(),
                        targetZoom * mapHeight, zoomedTransY, 0);

                // The running animation is cancelled before the new one starts, which also lifts
                // the scroll lock.
                clearAnimation();
                ZoomAnimation anim = new ZoomAnimation(targetZoom, destTransX, destTransY);
                anim.setDuration(300);
                startAnimation(anim);

                // The zoom state is reported at the start of the animation from the target scale,
                // using the same 1.5 times minimum threshold as updateZoomState.
                zoomedIn = targetZoom > getMinScale() + (getMinScale() / 2);
                if (mapListener != null) {
                    mapListener.onZoomChanged(zoomedIn);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            public boolean onScale(ScaleGestureDetector detector) {
                // Each pinch step first pans by how far the focus point moved, then scales around
                // the focus.
                syncMatrixValues();

                // Pan by the focus movement before scaling
                float currentWidth = mapWidth * scale;
                float currentHeight = mapHeight * scale;
                // The focus is pulled onto the map's edge when it lies outside a map edge that is
                // visible in the view, so scaling never pivots on empty space.
                float focusX = clampCenteredTranslation(getMeasuredWidth(), currentWidth, transX,
                        detector.getFocusX());
                float focusY = clampCenteredTranslation(getMeasuredHeight(), currentHeight, transY,
                        detector.getFocusY());

                // Both are null on the first step after onScaleBegin, so that step only scales.
                if (lastFocusX != null && lastFocusY != null) {
                    float deltaX = focusX - lastFocusX;
                    float deltaY = focusY - lastFocusY;
                    // Limits the pan so the map does not leave its allowed range; the rules are
                    // described at clampPanOffset.
                    float scrollX = clampPanOffset(getMeasuredWidth(), currentWidth, transX, deltaX);
                    float scrollY = clampPanOffset(getMeasuredHeight(), currentHeight, transY, deltaY);
                    if (scrollX != 0 || scrollY != 0) {
                        imageMatrix.postTranslate(scrollX, scrollY);
                    }
                }

                // Calculate scaling
                float minScale = getMinScale();
                float maxScale = TouchImageView.this.maxScale;
                float origScale = scale;
                // Returns a factor that keeps the result between minScale and maxScale. Example:
                // scale 1, max 3 and factor 4 give 3.
                float scaleBy = clampScale(minScale, maxScale, origScale, detector.getScaleFactor());
                imageMatrix.postScale(scaleBy, scaleBy, focusX, focusY);
                lastFocusX = focusX;
                lastFocusY = focusY;

                // Update the state, mark view as dirty
                clearAnimation();
                invalidateView();
                updateZoomState();
                return true;
            }

            public boolean onScaleBegin(ScaleGestureDetector detector) {
                lastFocusX = null;
                lastFocusY = null;
                return true;
            }

            public void onScaleEnd(ScaleGestureDetector detector) {
                // After a pinch, a map that lies out of bounds by at least one pixel on either
                // axis is animated back over 200 ms.
                syncMatrixValues();

                float deltaX = clampTranslation(getMeasuredWidth(), scale * mapWidth, transX, 0);
                float deltaY = clampTranslation(getMeasuredHeight(), scale * mapHeight, transY, 0);
                if (Math.abs(deltaX) < 1 && Math.abs(deltaY) < 1) {
                    // Nothing to do
                    return;
                }

                float destTransX = transX + deltaX;
                float destTransY = transY + deltaY;

                clearAnimation();
                ZoomAnimation anim = new ZoomAnimation(scale, destTransX, destTransY);
                anim.setDuration(200);
                startAnimation(anim);
                // Scrolling stays locked while the map snaps back, so lifting the fingers does not
                // start a scroll; the lock lasts until clearAnimation is called again, for example
                // by the next pinch, double tap or centering.
                scrollLocked = true; // Lock scrolling
                if (mapListener != null) {
                    mapListener.onTransformChanged();
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Do not enable scrolling on pinch
                if (scrollLocked)
                    return false;

                syncMatrixValues();
                float currentWidth = mapWidth * scale;
                float currentHeight = mapHeight * scale;
                // Under direction rotation the drag is turned by the map heading, so the map moves
                // along the finger on a rotated map.
                double rotation = OrientationMode.isDirectionEnabled(rotationMode)
                        ? azimuthOffset + 90 * TouchImageView.this.rotation
                        : 0d;

                float[] distances = {distanceX, distanceY};
                Matrix rot = new Matrix();
                rot.postRotate((float) rotation);
                rot.mapPoints(distances);

                float rotDistanceX = distances[0];
                float rotDistanceY = distances[1];

                // The clamp runs against the bounding box of the rotated map. transX is shifted by
                // half the size difference so the clamp measures from that box's edge. Example: at
                // 90 degrees a 2000x1000 scaled map becomes a 1000x2000 box, and transX is shifted
                // by 500.
                RectF matrixRect = new RectF(0, 0, currentWidth, currentHeight);
                rot = new Matrix();
                rot.postRotate((float) rotation, matrixRect.centerX(), matrixRect.centerY());
                rot.mapRect(matrixRect);
                currentWidth = matrixRect.width();
                currentHeight = matrixRect.height();

                // The negated drag distance is used as the translation delta.
                float deltaX = clampTranslation(getMeasuredWidth(), currentWidth,
                        transX + (((mapWidth * scale) - currentWidth) / 2f), -rotDistanceX);
                float deltaY = clampTranslation(getMeasuredHeight(), currentHeight,
                        transY + (((mapHeight * scale) - currentHeight) / 2f), -rotDistanceY);
                imageMatrix.postTranslate(deltaX, deltaY);
                clearAnimation();
                invalidateView();
                if (mapListener != null) {
                    mapListener.onTransformChanged();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {

                // The tap is converted to unscaled map coordinates so it can be compared with
                // hotspot and area positions.
                PointF eventMapLocation = viewToImage(event.getX(), event.getY());
                boolean locationSelected = false;
                boolean areaSelected = false;

                if (hotspots != null && mapListener != null) {
                    // Icon hit boxes shrink as the view zooms in, kept between 0.5 and 1.5 times
                    // the icon size. Example: scale 4 gives 0.25, raised to 0.5.
                    float hotSpotScale = GeoMath.clamp(1f / scale, 0.5f, 1.5f);

                    // Only the first hotspot hit is reported, because the loop breaks on a match.
                    for (LocationMarker hotspot : hotspots) {
                        Point bitmapPoint = tileDrawable.getProjection().toBitmapPoint(hotspot.getLocation(),
                                tileDrawable.getIntrinsicWidth(), tileDrawable.getIntrinsicHeight(), mapRotation);

                        // check location bitmap
                        if (bitmapPoint != null && hotspot.getIcon() != null) {
                            float locWidth = hotspot.getIcon().getWidth() * hotSpotScale;
                            float locHeight = hotspot.getIcon().getHeight() * hotSpotScale;
                            RectF tapBounds = new RectF(
                                    bitmapPoint.x - (locWidth / 2), bitmapPoint.y - (locHeight / 2),
                                    bitmapPoint.x + (locWidth / 2), bitmapPoint.y + (locHeight / 2));
                            if (tapBounds.contains(eventMapLocation.x, eventMapLocation.y)) {
                                mapListener.onHotspotSelected(hotspot);
                                locationSelected = true;
                                tileDrawable.invalidateSelf();
                                break;
                            }
                        } else {
                            // Hotspots without an icon use a square threshold: the hotspot size
                            // divided by the scale, kept between one and two sizes. Example: size
                            // 20 at scale 0.5 gives 40.
                            float tapThreshold = GeoMath.clamp(getHotSpotSize() / scale, getHotSpotSize(), getHotSpotSize() * 2);
                            if (bitmapPoint != null && Math.abs(bitmapPoint.x - eventMapLocation.x) < tapThreshold
                                    && Math.abs(bitmapPoint.y - eventMapLocation.y) < tapThreshold) {
                                mapListener.onHotspotSelected(hotspot);
                                locationSelected = true;
                                tileDrawable.invalidateSelf();
                                break;
                            }
                        }
                    }
                }
                // Areas are checked even after a hotspot hit; findAreasAt returns null when
                // mapListener is null, so onAreasSelected is only called with a listener present.
                List<MapOverlay> areas = findAreasAt(eventMapLocation);
                if ((areas != null) && (areas.size() > 0)) {
                    mapListener.onAreasSelected(areas);
                    areaSelected = true;
                }
                // onTapEmpty fires only when neither a hotspot nor an area was hit.
                if ((mapListener != null) && !locationSelected && !areaSelected)
                    mapListener.onTapEmpty();

                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings are ignored
                return true;
            }
        };
        gestureDetector = new GestureHandler(context, pinchDetectorListener);
        // The parent setter is called directly so the view draws through the image matrix from the
        // start.
        super.setScaleType(ScaleType.MATRIX);
    }

    private TileSet findMapById(final String mapId) {
        // Matches names exactly and needs maps to be set; when nothing matches it returns null,
        // which applyMap turns into a NullPointerException.
        for (TileSet map : maps) {
            if (map.getName().equals(mapId))
                return map;
        }
        return null;
    }

    private TileSet findMapByIdOrNull(String mapId) {
        // Tolerates a null id or an unset or empty list and returns null in those cases.
        if (mapId != null && maps != null && maps.size() > 0) {
            for (TileSet map : maps) {
                if (mapId.compareTo(map.getName()) == 0)
                    return map;

            }
        }
        return null;
    }

    /**
     * Builds a matrix from only the scale and translation, appends the camera rotation last drawn
     * in onDraw when a mode is active, and inverts it to turn a view point into map coordinates.
     * Example: scale 2 and translation (100,50) without rotation map view point (300,250) to
     * (100,100).
     */
    private PointF viewToImage(float x, float y) {
        syncMatrixValues();

        float[] point = {x, y};
        float[] values = matrixValues;
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float scale = values[Matrix.MSCALE_X];

        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postTranslate(transX, transY);

        if (rotationMode != OrientationMode.NOTHING)
            m.postConcat(rotationMatrix);

        Matrix inverse = new Matrix();
        m.invert(inverse);
        inverse.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    public Matrix getSubmapMatrix(String mapId) {
        // Returns the submap's own matrix, or imageMatrix for a map without a ZoomState.
        ZoomState zoomState = mapStates.get(mapId);
        if (zoomState != null)
            return zoomState.getMatrix();
        else
            return imageMatrix;
    }

    private List<MapOverlay> findAreasAt(PointF position) {
        List<MapOverlay> hitAreas = new ArrayList<>();
        if ((areasByMap != null) && (mapListener != null)) {
            // The current map is searched first, then every other map that is marked loaded, that
            // is, faded in as a submap.
            List<MapOverlay> hitAreasInMap = findAreasInMap(position, currentMapId);
            if (hitAreasInMap != null)
                hitAreas.addAll(hitAreasInMap);
            if (maps != null && maps.size() > 0) {
                for (int i = 0; i < maps.size(); ++i) {
                    String mapId = maps.get(i).getName();
                    if ((mapId != null) && (mapId.compareTo(currentMapId) != 0)
                            && maps.get(i).isLoaded()) {
                        hitAreasInMap = findAreasInMap(position, mapId);
                        if (hitAreasInMap != null)
                            hitAreas.addAll(hitAreasInMap);

                    }
                }
            }
        }
        // Returns null rather than an empty list, so callers check for null.
        return hitAreas.size() <= 0 ? null : hitAreas;
    }

    private List<MapOverlay> findAreasInMap(PointF position, String mapId) {
        List<MapOverlay> hitAreas = new ArrayList<>();

        if ((areasByMap != null) && (mapListener != null)) {
            List<MapOverlay> areas = areasByMap.get(mapId);
            if (areas != null) {
                for (int i = 0; i < areas.size(); i++) {
                    if (areas.get(i).contains(position)) {
                        hitAreas.add(areas.get(i));
                    }
                }
            }
        }
        return hitAreas.size() <= 0 ? null : hitAreas;
    }

    public void animateSubmapsNow() {
        // Builds a fresh drawable for every map except the current one and replaces any earlier
        // entry with the same name. An IOException silently skips that map; any other exception
        // stops the loop and is logged.
        if (maps != null && maps.size() > 0 && currentMapId != null) {
            if (submapDrawables == null)
                submapDrawables = new HashMap<>();
            try {
                for (int i = 0; i < maps.size(); ++i) {
                    TileSet map = maps.get(i);
                    if (currentMapId.compareTo(map.getName()) != 0) {
                        TiledMapDrawable tileDrawable = null;
                        try {
                            if (map.getTileIndex() != null)
                                tileDrawable = new TiledMapDrawable(this, map.getTileIndex());
                            else
                                tileDrawable = new TiledMapDrawable(this, map.getFiles());
                        } catch (IOException e) {
                            // ignored
                        }

                        if (tileDrawable != null) {
                            tileDrawable.setProjection(map.getSource());
                            tileDrawable.setMapId(map.getName());
                            tileDrawable.setReady(true);
                            submapDrawables.put(map.getName(), tileDrawable);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("TouchImageView", "Load Submap Error: " + ex.getMessage());
            }
        }
    }

    private void updateZoomState() {
        float mapScale = getMinScale();
        // Zoomed in means above 1.5 times the minimum scale. Example: a minimum of 0.5 gives a
        // threshold of 0.75. The listener is told only when the state flips.
        boolean zoomIn = (scale > mapScale + (mapScale / 2));
        if (zoomedIn != zoomIn) {
            if (mapListener != null) {
                mapListener.onZoomChanged(zoomIn);
            }
        }
        zoomedIn = zoomIn;
    }

    private void resetRotation() {
        // Clears the stored sensor angles and redraws the map without tilt or turn.
        lastPitch = 0;
        lastRoll = 0;
        azimuthOffset = 0;
        invalidateView();
    }

    public void selectMap(String mapId) {
        // IOExceptions are logged; an unknown id still throws NullPointerException from applyMap.
        try {
            applyMap(findMapById(mapId));
        } catch (IOException e) {
            GraphicsUtils.log(logger, GraphicsUtils.getExceptionDetails(e));
        }
    }

    private void applyMap(TileSet map) throws IOException {
        if (map == null) {
            throw new NullPointerException("map definition cannot be null");
        } else {
            // Does nothing when the map is already the current one.
            if (currentMapId == null || !currentMapId.equals(map.getName())) {
                if (map.getTileIndex() != null) {
                    GraphicsUtils.log(logger, "Select Map for Tiles" + Arrays.toString(map.getTileIndex()));
                    // setImageDrawable replaces tileDrawable, so setProjection below must come
                    // after it to reach the new drawable.
                    setImageDrawable(new TiledMapDrawable(this, map.getTileIndex()));
                } else {
                    GraphicsUtils.log(logger, "Select Map for Tiles" + Arrays.toString(map.getFiles()));
                    setImageDrawable(new TiledMapDrawable(this, map.getFiles()));
                }
                // Stores the map's getScale() value as mapRotation.
                setDrawableRotation(map.getScale());
                tileDrawable.setProjection(map.getSource());
                setCurrentMapId(map.getName());
            }
        }
    }

    private void loadMapsForLocation(Location location) {
        // Applies each map whose source contains the location, so when several match, the last one
        // in the list stays selected; maps must be set.
        for (TileSet map : maps) {
            if ((map.getSource() != null) && map.getSource().containsLocation(location, mapRotation))
                try {
                    applyMap(map);
                } catch (IOException e) {
                    GraphicsUtils.log(logger, GraphicsUtils.getExceptionDetails(e));
                }
        }
    }

    private void centerOnLocation(Location loc) {
        loadMapsForLocation(loc);
        // Throws when there is no drawable or projection, or when the location lies outside the
        // current map and off-map locations are not shown.
        if (tileDrawable == null
                || tileDrawable.getProjection() == null
                || (!tileDrawable.getProjection().containsLocation(loc, mapRotation) && !showOffMapLocation))
            throw new IllegalStateException("Location not found in Maps (" + "mDrawable="
                    + ((tileDrawable != null) ? "set" : "null") + ",gpsArea="
                    + ((tileDrawable == null || tileDrawable.getProjection() == null) ? "null" : "set")
                    + ",showOffMapLocation=" + Boolean.toString(showOffMapLocation) + ")");

        Point rect = tileDrawable.getProjection().toBitmapPoint(loc,
                mapWidth, mapHeight, mapRotation);
        syncMatrixValues();
        // The distance from the location's screen position to the view centre. Example: rect.x
        // 500, scale 2, width 1000 and transX -200 give 1000 - 500 - 200 = 300, so the map moves
        // by -300, subject to clamping.
        float locationX = (rect.x * scale) - (getWidth() / 2) + transX;
        float locationY = (rect.y * scale) - (getHeight() / 2) + transY;

        float currentWidth = scale * mapWidth;
        float currentHeight = scale * mapHeight;
        float deltaX = clampTranslation(getMeasuredWidth(), currentWidth, transX, -locationX);
        float deltaY = clampTranslation(getMeasuredHeight(), currentHeight, transY, -locationY);
        imageMatrix.postTranslate(deltaX, deltaY);
        clearAnimation();
        invalidateView();
    }

    private synchronized void drawSubmaps(Canvas canvas) {
        // Recomputes every submap's matrix and fade on each frame, then draws each submap whose
        // alpha is above 0.
        if (hasSubmaps()) {
            animateSubmaps();
            if (currentMapId != null && maps != null && maps.size() > 1) {
                for (int i = 0; i < maps.size(); ++i) {
                    TileSet map = maps.get(i);
                    if (map != null && currentMapId.compareTo(map.getName()) != 0) {
                        ZoomState zoomState = mapStates.get(map.getName());
                        if (zoomState != null) {
                            if (zoomState.getZoom() > 0 && zoomState.getMatrix() != null) {
                                TiledMapDrawable submap = this.submapDrawables.get(map.getName());
                                if (submap != null) {
                                    canvas.save();
                                    // setMatrix replaces the canvas matrix, so the camera rotation
                                    // is put back in front of the submap's matrix here.
                                    if (rotationMode != OrientationMode.NOTHING) {
                                        Matrix matrix = new Matrix(rotationMatrix);
                                        matrix.preConcat(zoomState.getMatrix());
                                        canvas.setMatrix(matrix);
                                    } else {
                                        canvas.setMatrix(zoomState.getMatrix());
                                    }
                                    // The submap's alpha during a fade is its ZoomState zoom
                                    // value, from 0 to 255.
                                    submap.setOverrideAlpha(zoomState.getZoom());
                                    submap.draw(canvas);
                                    canvas.restore();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private synchronized boolean animateSubmapAlpha(ZoomState zoomState, boolean zoomin) {
        if (zoomState != null) {
            // Moves the alpha one step toward 255 or 0 and returns true while it is still
            // changing. Once it has reached the end, it pins the value, clears the animating flag
            // and returns false.
            if ((zoomin && zoomState.getZoom() < 255) || (!zoomin && zoomState.getZoom() > 0)) {
                if (zoomin)
                    zoomState.zoomIn();
                else
                    zoomState.zoomOut();
                zoomState.setAnimating(true);
                return true;
            }
            if (zoomin)
                zoomState.setZoom(255);
            else
                zoomState.setZoom(0);
            zoomState.setAnimating(false);
        }
        return false;
    }

    private synchronized void animateSubmaps() {
        if (currentMapId != null && maps != null && maps.size() > 1) {
            // Margins and the cached matrix values are refreshed before any submap is positioned.
            updateDimensions();
            syncMatrixValues();

            float[] matrix = new float[9];
            boolean update = false;
            for (int i = 0; i < maps.size(); ++i) {
                TileSet map = maps.get(i);
                if (map != null && currentMapId.compareTo(map.getName()) != 0) {
                    ZoomState zoomState = mapStates.get(map.getName());
                    if (zoomState == null) {
                        zoomState = new ZoomState();
                        mapStates.put(map.getName(), zoomState);
                    }

                    // Calculate matrix of the submap relative to the current map
                    float faktor = (mapRotation - map.getScale());
                    // Pre-operations apply in reverse order, so submap points are rotated, then
                    // scaled, then translated, and finally placed by imageMatrix.
                    Matrix m = new Matrix(imageMatrix);
                    m.preTranslate(map.getTranslationX(), map.getTranslationY());
                    m.preScale(map.getScaleX(), map.getScaleY());
                    m.preRotate(faktor);
                    zoomState.setMatrix(m);

                    // Apply Matrix, so we have the new imagePositions
                    m.getValues(matrix);

                    // A true result fades the submap in and marks it loaded.
                    if (isMapOffscreen(map, matrix[Matrix.MTRANS_X], matrix[Matrix.MTRANS_Y], matrix[Matrix.MSCALE_X], matrix[Matrix.MSCALE_Y])) {
                        if (animateSubmapAlpha(zoomState, true))
                            update = true;
                        map.setLoaded(true);

                    } else if (map.isLoaded() || isSubmapVisible(map.getName())) {
                        if (animateSubmapAlpha(zoomState, false))
                            update = true;
                        else {
                            zoomState.setZoom(0);
                        }
                        map.setLoaded(false);
                    }
                }
            }

            // While any alpha is changing, one redraw is queued 40 ms later. The runnable clears
            // the fields before invalidating, so the next draw can queue the following frame.
            if (update) {
                if (redrawHandler == null) {
                    redrawHandler = new Handler();
                    redrawRunnable = new Runnable() {
                        @Override
                        public void run() {
                            redrawHandler = null;
                            redrawRunnable = null;
                            postInvalidate();
                        }
                    };
                    redrawHandler.postDelayed(redrawRunnable, 40);
                }
            }
        }
    }

    // True if the zoomed-in submap reaches into the view within the edge margins
    private boolean isMapOffscreen(TileSet map, float mapX, float mapY, float scaleX, float scaleY) {
        // True only above the edge zoom scale, and on each axis: either the submap starts left of
        // the view and reaches more than the margin into it, or it starts right of 0 and more than
        // the margin before the far edge. Example: width 900 and margin 300 accept mapX 500 but
        // not 700; a start of exactly 0 fails on that axis.
        return map != null && (scale > edgeNavMinScale)
                && (mapX < 0 && ((mapX + (map.getTotalWidth() * scaleX)) - edgeMarginX) > 0
                || mapX > 0 && (mapX + edgeMarginX < getWidth()))
                && (mapY < 0 && ((mapY + (map.getTotalHeight() * scaleY)) - edgeMarginY) > 0
                || mapY > 0 && (mapY + edgeMarginY < getHeight()));
    }


    public boolean isSubmapVisible(String mapId) {
        ZoomState state = mapStates.get(mapId);
        // True only while the submap's alpha is changing.
        return (state != null && state.isAnimating());
    }

    public boolean isMapEnabled(String mapId) {
        TileSet map = findMapByIdOrNull(mapId);
        // A map counts as enabled once animateSubmaps has faded it in and marked it loaded.
        return (map != null && map.isLoaded());
    }

    /**
     * @param markedAreas the areas to add
     */
    public void addMarkedAreas(List<MapOverlay> markedAreas) {
        // Appends every area, including duplicates, and then redraws.
        for (MapOverlay area : markedAreas) {
            this.markedAreas.add(area);
        }
        postInvalidate();
    }

    public void setMapAreas(String mapId, List<MapOverlay> areas) {
        if (areasByMap == null)
            areasByMap = new HashMap<>();
        // Replaces the list for that map without redrawing.
        areasByMap.put(mapId, areas);
    }

    public void setFlashAreas(String mapId, List<MapOverlay> areas, int strokeColor) {
        if (flashAreasByMap == null)
            flashAreasByMap = new HashMap<>();
        // Flash areas are only stored for the current map or an enabled submap; the stroke colour
        // is one field shared by all of them.
        if ((mapId != null) && ((mapId.compareTo(currentMapId) == 0) || isMapEnabled(mapId))) {
            flashAreasByMap.put(mapId, areas);
            this.strokeColor = strokeColor;
            postInvalidate();
        }

    }
    public List<MapOverlay> getFlashAreasFor(String mapId) {
        if ((flashAreasByMap != null) && (mapId != null)) {
            return flashAreasByMap.get(mapId);
        } else
            return null;
    }
    public void setNavigationPaths(Path nodePath, Path edgePath) {

        // Stores both paths and schedules a redraw.
        this.edgeNavigationPath = edgePath;
        this.nodeNavigationPath = nodePath;
        postInvalidate();
    }

    public void clearMarkedAreas() {
        // Empties the list without scheduling a redraw.
        markedAreas.clear();
    }

    private boolean hasSubmaps() {
        return (submapDrawables != null && submapDrawables.size() > 0);
    }

    private void initSensors() {
        // Only creates the listener; sensors are registered later by setRotationMode or
        // setShowFOV.
        this.sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        compassListener = new SensorOrientation(this);
        compassListener.setAccuracyListener(new SensorOrientation.AccuracyListener() {
            @Override
            public void onAccuracy(short accuracy) {
                compassAccuracy = accuracy;
                invalidateView();
            }
        });
    }

    private boolean setAzimuthIfChanged(float newAzimuth) {
        // Compares against azimuthOffset, which already includes mapRotation, and only updates
        // when the change is more than 0.1 degree.
        if (mapRotation != null)
            newAzimuth += mapRotation;
        if (Math.abs(newAzimuth - azimuthOffset) > 0.1f) {
            azimuthOffset = newAzimuth;
            return true;
        } else {
            return false;
        }
    }

    private void invalidateView() {
        // Redraws on the next animation frame.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private void syncMatrixValues() {
        // Scale is read from the X entry only, which matches because every postScale in this view
        // uses the same factor on both axes.
        imageMatrix.getValues(matrixValues);
        scale = matrixValues[Matrix.MSCALE_X];
        transX = matrixValues[Matrix.MTRANS_X];
        transY = matrixValues[Matrix.MTRANS_Y];
    }

    private void fitImage() {
        imageMatrix.reset();

        float scaleFactor;
        // SEE_ALL fits the whole map; any other type fills the view.
        if (initialScaleType == ScreenFitMode.SEE_ALL)
            scaleFactor = getMinScale();
        else
            scaleFactor = getInitialScale();

        imageMatrix.postScale(scaleFactor, scaleFactor);
        float[] values = new float[9];
        imageMatrix.getValues(values);

        float transX = 0, transY = 0;

        // BOTTOM_RIGHT lines the map's bottom-right corner up with the view's; CENTER centres it;
        // any other alignment leaves the map at the top left. Example: a 1080x1920 view and a
        // 2000x1000 map at 0.54 give a centred translation of (0, 690).
        switch (initialTranslation) {
            case BOTTOM_RIGHT:
                transX = (getMeasuredWidth() - (mapWidth * scaleFactor));
                transY = (getMeasuredHeight() - (mapHeight * scaleFactor));
                break;
            case CENTER:
                transX = ((getMeasuredWidth() - (mapWidth * scaleFactor)) / 2);
                transY = ((getMeasuredHeight() - (mapHeight * scaleFactor)) / 2);
                break;
        }

        imageMatrix.postTranslate(transX, transY);
        invalidate();
    }

    private void restoreState() {
        // Needs restoreBundle to be set; it is called from setImageDrawable instead of fitImage.
        syncMatrixValues();
        float saveScale = restoreBundle.getFloat("scale");
        float saveX = restoreBundle.getFloat("transX");
        float saveY = restoreBundle.getFloat("transY");
        int oldOrientation = restoreBundle.getInt("orientation");
        int oldWidth = restoreBundle.getInt("oldWidth");
        int oldHeight = restoreBundle.getInt("oldHeight");

        // A saved scale of 0 leaves the matrix unchanged.
        if (saveScale > 0) {
            // If orientation changed, shift by half of the size difference
            Configuration config = getResources().getConfiguration();
            if (config.orientation != oldOrientation) {
                int deltaWidth = (getMeasuredWidth() - oldWidth);
                int deltaHeight = (getMeasuredHeight() - oldHeight);
                // Example: going from a 1080x1920 portrait view to a 1920x1080 landscape view adds
                // 420 to saveX and -420 to saveY; integer division drops odd halves.
                saveX += deltaWidth / 2;
                saveY += deltaHeight / 2;
            }

            // scale
            float valueScale = (saveScale / scale);
            if (valueScale < getMinScale())
                valueScale = getMinScale();

            syncMatrixValues();

            // Translate
            float scaleWidth = (mapWidth * valueScale);
            float scaleHeight = (mapHeight * valueScale);
            double rotation = OrientationMode.isDirectionEnabled(rotationMode) ? azimuthOffset + 90 * this.rotation
                    : 0f;

            // Like onScroll, the move toward the saved translation is turned by the map heading
            // and clamped against the rotated bounding box.
            float deltaX = -(saveX - transX);
            float deltaY = -(saveY - transY);

            float[] distances = {deltaX, deltaY};
            Matrix rot = new Matrix();
            rot.postRotate((float) rotation);
            rot.mapPoints(distances);

            float rotBitmapTransX = distances[0];
            float rotBitmapTransY = distances[1];
            RectF matrixRect = new RectF(0, 0, scaleWidth, scaleHeight);
            rot = new Matrix();
            rot.postRotate((float) rotation, matrixRect.centerX(), matrixRect.centerY());
            rot.mapRect(matrixRect);
            scaleWidth = matrixRect.width();
            scaleHeight = matrixRect.height();

            deltaX = clampTranslation(getMeasuredWidth(), scaleWidth,
                    transX + (((mapWidth * valueScale) - scaleWidth) / 2f), -rotBitmapTransX);
            deltaY = clampTranslation(getMeasuredHeight(), scaleHeight,
                    transY + (((mapHeight * valueScale) - scaleHeight) / 2f), -rotBitmapTransY);

            imageMatrix.postScale(valueScale, valueScale);
            imageMatrix.postTranslate(deltaX, deltaY);
            syncMatrixValues();

            clearAnimation();
            invalidateView();
        }
    }

    /**
     * Sets the tiled map drawable shown by this view and fits or restores the image matrix.
     *
     * @param bitmapDrawable drawable to show, may be null
     */
    public void setImageDrawable(TiledMapDrawable bitmapDrawable) {
        super.setImageDrawable(bitmapDrawable);
        // The typeface is passed on every call, even when the drawable is unchanged.
        if (bitmapDrawable != null && textTypeface != null)
            bitmapDrawable.setTypeface(textTypeface);

        // Passing the drawable that is already set only re-applies the parent drawable and the
        // typeface.
        if (tileDrawable != bitmapDrawable) {
            if (tileDrawable != null)
                tileDrawable.recycle2();

            tileDrawable = bitmapDrawable;
            if (tileDrawable != null) {
                mapWidth = tileDrawable.getIntrinsicWidth();
                mapHeight = tileDrawable.getIntrinsicHeight();

                // restoreBundle is kept after use, so each later drawable change, including map
                // switches in applyMap, restores from it instead of fitting.
                if (restoreBundle != null && restoreBundle.containsKey("scale") && restoreBundle.containsKey("transX")
                        && restoreBundle.containsKey("transY"))
                    restoreState();
                else
                    fitImage();
            } else {
                mapWidth = 0;
                mapHeight = 0;
            }
            updateDimensions();
        }
    }

    private void registerSensors() {
        // Accelerometer, gyroscope and magnetic field all feed the same listener at the fastest
        // rate.
        sensorManager.registerListener(compassListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);

        sensorManager.registerListener(compassListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);

        sensorManager.registerListener(compassListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);

        compassListener.start();
    }

    private void unregisterSensors() {
        // Removes every sensor registered for the listener at once.
        sensorManager.unregisterListener(compassListener);
        compassListener.stop();
    }

    private void updateDimensions() {
        // Edge margins become a third of the view size, for example 300 for a 900 pixel width;
        // zero sizes before layout are skipped.
        if (getWidth() > 0 && getWidth() != lastViewWidth) {
            lastViewWidth = getWidth();
            edgeMarginX = getWidth() / 3f;
        }
        if (getHeight() > 0 && getHeight() != lastViewHeight) {
            lastViewHeight = getHeight();
            edgeMarginY = getHeight() / 3f;
        }
    }

    // Master callback with data from motion sensors
    @Override
    public void onOrientation(float[] values, float[] r, float[] angles) {

        // Angles arrive in radians and are converted to degrees.
        float newAzimuth = (float) (angles[0] * 180 / Math.PI);
        float newPitch = (float) (angles[1] * 180 / Math.PI);
        float newRoll = (float) (angles[2] * 180 / Math.PI);

        boolean update = false;
        if (setAzimuthIfChanged(newAzimuth)) {
            update = true;
        }
        // angles[1] is stored in lastRoll and angles[2] in lastPitch; onDraw's switch then maps
        // them onto the screen axes.
        if (setRollIfChanged(newPitch)) {
            update = true;
        }
        if (setPitchIfChanged(newRoll)) {
            update = true;
        }

        if (update) {
            // A redraw is requested only when a rotation mode is active or a location is set.
            if ((rotationMode != OrientationMode.NOTHING || location != null)) {
                postInvalidate();
            }
        }
    }

    private boolean setPitchIfChanged(float newPitch) {
        // Changes of 0.1 degree or less are dropped, so small sensor jitter does not cause
        // redraws.
        if (Math.abs(newPitch - lastPitch) > 0.1f) {
            lastPitch = newPitch;
            return true;
        } else {
            return false;
        }
    }

    private boolean setRollIfChanged(float newRoll) {
        if (Math.abs(newRoll - lastRoll) > 0.1f) {
            lastRoll = newRoll;
            return true;
        } else {
            return false;
        }
    }

    private static float clampRotationX(float orientation) {
        if (orientation > 60)
            return 60f;
        else if (orientation < -60)
            return -60f;
        else
            return orientation;
    }

    private static float clampRotationY(float orientation) {
        if (orientation > 45)
            return 45f;
        else if (orientation < -45)
            return -45f;
        else
            return orientation;
    }
    /**
     * Returns a factor rather than a scale. Example: minimum 0.5, scale 0.6 and factor 0.5 would
     * give 0.3, so it returns 0.5 / 0.6, which lands exactly on 0.5.
     */
    private static float clampScale(float mapScale, float maxScale, float oldScale, float scaleFactor) {
        float newXScale = oldScale * scaleFactor;
        if (newXScale < mapScale) {
            return mapScale / oldScale;
        } else if (newXScale > maxScale) {
            return maxScale / oldScale;
        } else {
            return scaleFactor;
        }
    }

    /**
     * oldTrans is the map's left or top edge on screen. A coordinate outside a map edge that lies
     * inside the view is moved onto that edge. Example: edge 100, size 500 and coordinate 50 give
     * 100.
     */
    private static float clampCenteredTranslation(float viewDimen, float imageDimen, float oldTrans, float newCoord) {
        if (oldTrans > 0 && newCoord < oldTrans) {
            return oldTrans;
        } else if (oldTrans < (viewDimen - imageDimen) && newCoord > (oldTrans + imageDimen)) {
            return oldTrans + imageDimen;
        } else {
            return newCoord;
        }
    }
    /**
     * Returns a correction delta, not a position. A map smaller than the view is always centred:
     * view 1000 and map 600 target 200. Otherwise the edge stays between view - image and 0: view
     * 1000, map 3000, trans -100 and delta 300 return 100, which puts the left edge flush.
     */
    private static float clampTranslation(float viewDimen, float imageDimen, float oldTrans, float delta) {
        final float minImageX = viewDimen - imageDimen;
        final float minImageXHalf = minImageX / 2;

        if (minImageXHalf > 0) { // Image smaller than view
            return minImageXHalf - oldTrans;
        }

        float newX = oldTrans + delta;
        if (newX > 0) { // Firmly to left edge
            return -oldTrans;
        } else if (newX < minImageX) { // Firmly to right edge
            return minImageX - oldTrans;
        } else { // Scroll freely
            return delta;
        }
    }

    private static float clampPanOffset(float viewDimen, float imageDimen, float oldTrans, float scrollX) {
        float newX;
        // The allowed range is [view - image, 0] for a larger map and [0, view - image] for a
        // smaller one, so a small map can slide but not leave the view.
        final float minImageX = viewDimen > imageDimen ? 0.0f : viewDimen - imageDimen;
        final float maxImageX = viewDimen > imageDimen ? viewDimen - imageDimen : 0.0f;

        // Outside the range, only moves back toward it are allowed, capped at the far limit; moves
        // further out, or a zero move, return 0. Example: view 1000, map 600, trans 350 and scroll
        // 100 give 50.
        if (oldTrans < minImageX && scrollX > 0) {
            float finalX = oldTrans + scrollX;
            if (finalX > maxImageX) {
                // Re-adjust to map on right edge
                newX = maxImageX - oldTrans;
            } else {
                // Regular scroll
                newX = scrollX;
            }
        } else if (oldTrans > maxImageX && scrollX < 0) {
            float finalX = oldTrans + scrollX;
            if (finalX < minImageX) {
                // Re-adjust to map on left edge
                newX = minImageX - oldTrans;
            } else {
                // Regular scroll
                newX = scrollX;
            }
        } /*
           * Allow default scroll if no boundaries are violated
           */
        else if (oldTrans >= minImageX && oldTrans <= maxImageX) {
            float finalX = (oldTrans + scrollX);
            if (finalX < minImageX) {
                // Re-adjust to map on left edge
                newX = minImageX - oldTrans;
            } else if (finalX > maxImageX) {
                newX = maxImageX - oldTrans;
            } else
                newX = scrollX;
        } else {
            newX = 0;
        }

        return newX;

    }

    private static boolean canScrollInDirection(float viewDimen, float imageDimen, float oldTrans, int direction) {
        // Rounding avoids reporting scrollable space for sub-pixel gaps. Example: view 1000 and
        // map 1500.4 give -500, and a trans of -499.6 rounds to -500, so scrolling toward the far
        // edge is reported as impossible.
        float minImageX = viewDimen - Math.round(imageDimen);

        if (direction < 0) {
            return Math.round(oldTrans) < 0;
        } else if (direction > 0) {
            return Math.round(oldTrans) > minImageX;
        } else {
            return false;
        }
    }

    /**
     * Called from the gesture listener: zoom changes on double tap and pinch, transform changes on
     * scroll and after a pinch, and selection or empty-tap callbacks on single taps.
     */
    public static interface MapListener {
        /**
         * Notify when zoom value has changed
         *
         * @param isZoomedIn
         * if true the scale exceeds 1.5 times the minimum scale.
         */
        abstract void onZoomChanged(boolean isZoomedIn);

        abstract void onHotspotSelected(LocationMarker hotspot);

        abstract void onAreasSelected(List<MapOverlay> areas);

        abstract void onTransformChanged();

        abstract void onTapEmpty();
    }

    public static interface NavigationListener {
    }

    /**
     * Animates scale and translation of the image matrix to a target state.
     */
    private class ZoomAnimation extends Animation {
        /**
         * Start values are read from the matrix when the animation is created; target values are
         * the requested scale and translation.
         */
        private final float startScale, startX, startY, targetScale, targetX, targetY;

        ZoomAnimation(float scale, float destX, float destY) {
            syncMatrixValues();
            startScale = TouchImageView.this.scale;
            startX = transX;
            startY = transY;
            targetScale = scale;
            targetX = destX;
            targetY = destY;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Each frame scales by the ratio of the interpolated scale to the current one. Because
            // that postScale around the origin also scales the translation, the translation is
            // then corrected to the interpolated target. Example: start 1 and target 3 at t = 0.5
            // give scale 2.
            syncMatrixValues();
            float curPos, newPos;
            if (interpolatedTime < 1f) {
                curPos = startScale + ((targetScale - startScale) * interpolatedTime);
                float deltaScale = curPos / scale;
                imageMatrix.postScale(deltaScale, deltaScale);
                imageMatrix.getValues(matrixValues);

                curPos = matrixValues[Matrix.MTRANS_X];
                newPos = startX + ((targetX - startX) * interpolatedTime);
                float deltaX = newPos - curPos;

                curPos = matrixValues[Matrix.MTRANS_Y];
                newPos = startY + ((targetY - startY) * interpolatedTime);
                float deltaY = newPos - curPos;

                imageMatrix.postTranslate(deltaX, deltaY);
            } else {
                // The last frame writes the exact target values, so the result carries no drift
                // from the interpolation steps.
                imageMatrix.getValues(matrixValues);
                matrixValues[Matrix.MSCALE_X] = targetScale;
                matrixValues[Matrix.MSCALE_Y] = targetScale;
                matrixValues[Matrix.MTRANS_X] = targetX;
                matrixValues[Matrix.MTRANS_Y] = targetY;
                imageMatrix.setValues(matrixValues);
            }
            invalidateView();
        }
    }

}
