package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import de.teldatix.android.eyeguidemap.lib.graphic.Anchor;

/**
 * A polygon on a map (a stand, a hall or another map element), in map pixels. It can be outlined
 * (visible), and it can carry an animated marker at its centre (enabled) with an optional title.
 */
public class MapOverlay {

    public enum AnimationType {
        NONE, ANIMATION_TYPE_BLINK, ANIMATION_TYPE_BOUNCE
    }

    private final String id;
    private final PointF[] polygon;
    private final Path path = new Path();
    private final RectF bounds = new RectF();
    private boolean visible = true;
    private boolean enabled = false;
    private String label;
    private String title;
    private Bitmap bitmap;
    private Anchor style;
    private AnimationType animationType = AnimationType.NONE;
    private float minMarkerScale = 0.5f;
    private float maxMarkerScale = 1.5f;
    private float markerWidth = 48f;
    private float lineWidth = 3f;

    public MapOverlay(String id, PointF[] polygon) {
        this.id = id;
        this.polygon = polygon != null ? polygon : new PointF[0];
        if (this.polygon.length > 0) {
            bounds.set(this.polygon[0].x, this.polygon[0].y, this.polygon[0].x, this.polygon[0].y);
            path.moveTo(this.polygon[0].x, this.polygon[0].y);
            for (int i = 1; i < this.polygon.length; i++) {
                path.lineTo(this.polygon[i].x, this.polygon[i].y);
                bounds.union(this.polygon[i].x, this.polygon[i].y);
            }
            path.close();
        }
    }

    public String getId() {
        return id;
    }

    public PointF[] getPolygon() {
        return polygon;
    }

    public Path getPath() {
        return path;
    }

    public RectF getBounds() {
        return bounds;
    }

    public PointF getCenter() {
        return new PointF(bounds.centerX(), bounds.centerY());
    }

    /**
     * Even-odd test of the point against the polygon.
     */
    public boolean contains(PointF point) {
        if (point == null || polygon.length < 3 || !bounds.contains(point.x, point.y)) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            PointF a = polygon[i];
            PointF b = polygon[j];
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * True when the marker at the centre is drawn.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Text shown in the band next to the marker.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Own marker image; null uses the map's pin.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Anchor of the marker on the centre; null uses the map's anchor.
     */
    public Anchor getStyle() {
        return style;
    }

    public void setStyle(Anchor style) {
        this.style = style;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType == null ? AnimationType.NONE : animationType;
    }

    /**
     * Smallest factor the marker is scaled by when the map is zoomed in.
     */
    public float getOpacity() {
        return minMarkerScale;
    }

    /**
     * Largest factor the marker is scaled by when the map is zoomed out.
     */
    public float getScale() {
        return maxMarkerScale;
    }

    /**
     * Width of the marker in screen pixels before scaling.
     */
    public float getTouchRadius() {
        return markerWidth;
    }

    public void setTouchRadius(float markerWidth) {
        this.markerWidth = markerWidth;
    }

    public float getDefaultLineWidth() {
        return lineWidth;
    }

    public void setDefaultLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }
}
