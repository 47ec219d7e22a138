/*
 * Tracks a discrete zoom level from 0 to 255, an animating flag and a copy of a transform Matrix.
 * zoomIn and zoomOut move by one step and are rate-limited to one change per 40 ms; calls that
 * arrive sooner are ignored.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.Matrix;

/**
 * Helper object to keep track of the map's zoom state.
 */
public class ZoomState {

    /**
     * round(255 / 15) = 17, so 15 steps span the whole range.
     */
    private static final int ZOOM_STEP = Math.round(255 / 15f);
    private int zoom = 0;
    private boolean animating;
    private Matrix matrix;
    private long lastChange = 0;

    private boolean isTimeToChange() {
        // 1000 / 25 is integer division, giving 40 ms; with no earlier change the first call is
        // always allowed.
        return lastChange == 0 ? true : ((System.currentTimeMillis() - lastChange) >= (1000 / 25));
    }

    public void setZoom(int zoom) {
        // Not clamped, unlike zoomIn and zoomOut.
        this.zoom = zoom;
    }

    public int getZoom() {
        return zoom;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void zoomIn() {
        if (isTimeToChange()) {
            zoom += ZOOM_STEP;
            lastChange = System.currentTimeMillis();
            // Example: 245 + 17 = 262 is clamped to 255.
            if (zoom > 255) {
                zoom = 255;
            }
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public void zoomOut() {
        if (isTimeToChange()) {
            zoom -= ZOOM_STEP;
            lastChange = System.currentTimeMillis();
            if (zoom < 0) {
                zoom = 0;
            }
        }
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public void setMatrix(Matrix matrix) {
        // Stores a copy, so later changes to the caller's matrix do not reach it. getMatrix
        // returns this stored instance, and null before the first set.
        this.matrix = new Matrix(matrix);
    }

}
