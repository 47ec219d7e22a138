package de.teldatix.android.eyeguidemap.lib.graphic;

import app.overlay.LocationMarker;

/**
 * A touch image view listener with empty default implementations.
 */
public abstract class SimpleTouchListener implements TouchImageView.MapListener{

    /**
     * No-op by default, so subclasses override only the callbacks they need.
     */
    @Override
    public void onTransformChanged() {
    }

    @Override
    public void onTapEmpty() {
    }

    @Override
    public void onHotspotSelected(final LocationMarker locationMarker) {
    }
    
}
