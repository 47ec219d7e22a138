package app.overlay;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.List;

import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

/**
 * Feeds fused location fixes into a map view and keeps the hotspots shown on it.
 */
public class GoogleLocationListener implements LocationListener {

    private final TouchImageView view;
    private final List<LocationMarker> markers = new ArrayList<>();

    public GoogleLocationListener(TouchImageView view) {
        this.view = view;
    }

    public void updateMarkers(List<LocationMarker> markers) {
        this.markers.clear();
        if (markers != null) {
            this.markers.addAll(markers);
        }
        view.postInvalidate();
    }

    public List<LocationMarker> getMarkers() {
        return markers;
    }

    @Override
    public void onLocationChanged(Location location) {
        view.setLocationManually(location);
    }
}
