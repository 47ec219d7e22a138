/*
 * Puts a pinch detector and a tap/scroll gesture detector behind one touch entry point, and both
 * report to a single SimpleGestureListener. Each event goes to the scale detector first. The
 * ordinary gesture detector only sees events while no pinch is in progress, so a pinch is not also
 * read as scrolls or flings.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ScaleGestureDetectorCompat;

/**
 * Encapsulates gesture detection.
 */
class GestureHandler {

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetectorCompat gestureDetector;

    public GestureHandler(Context context, SimpleGestureListener listener) {
        gestureDetector = new GestureDetectorCompat(context, listener);
        gestureDetector.setOnDoubleTapListener(listener);

        scaleDetector = new ScaleGestureDetector(context, listener);
        // Quick scale is off, so a double tap followed by a drag is not turned into a zoom and
        // double taps reach the listener.
        ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, false);
     
    }

    public boolean onTouchEvent(final MotionEvent event) {
        boolean eventConsumend = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            eventConsumend |= gestureDetector.onTouchEvent(event);
        }
        // True if either detector reported the event as handled.
        return eventConsumend;
    }

    /**
     * Supplies no-op defaults for four callbacks that return false or do nothing; subclasses still
     * implement the remaining gesture, double-tap and scale callbacks.
     */
    public abstract static class SimpleGestureListener implements
            GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener,
            ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }
}
