/*
 * Shows one map with its overlays in two phases. loadData picks the map and fills the stand,
 * section and hotspot lists from MapManager and the queries. prepareData waits until the view has
 * a size, and showMap then turns those lists into a tile set, marked areas, hotspots, the route
 * and the current spot. Between onStart and onStop the fragment listens to MapManager and redraws
 * only the spot or the route when they change. Zoom and position survive recreation through the
 * mapState bundle.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.heidelberg.paintexpo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.overlay.GeoRect;
import app.overlay.LocationMarker;
import app.overlay.MapOverlay;
import app.util.GeoMath;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.query.MapElement;
import de.teldatix.android.eyeguidecf.data.query.MapElementQuery;
import de.teldatix.android.eyeguidecf.data.query.MapElementQuery2;
import de.teldatix.android.eyeguidecf.data.query.MapQuery;
import de.teldatix.android.eyeguidecf.data.query.PolygonElement;
import de.teldatix.android.eyeguidecf.data.query.Stand;
import de.teldatix.android.eyeguidecf.data.query.StandQuery;
import de.teldatix.android.eyeguidecf.data.query.route.RouteStopEntry;
import de.teldatix.android.eyeguidecf.data.sync.GroupIndex;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import de.teldatix.android.eyeguidecf.poi.PoiType;
import de.teldatix.android.eyeguidecf.poi.PoiTypeLoader;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.database.geo.Bounds;
import de.teldatix.android.eyeguidemap.lib.graphic.TileSet;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

/**
 * The hall map (hallHost). It shows one map's tiles from the pictures pack and, from what the URI
 * names and what {@link MapManager} holds: the stands of stand_id/stand_list (on the map that
 * map_hint names, else the first map holding them), the favourite stands (highFavs), a theme's
 * stands (theme_id), the map elements of POI types (types), the current spot and the route.
 * Without a stand the map is the one named by id, or the one of the current spot, or the root map.
 */
public class MapFragment2 extends BaseFragment implements TouchImageView.MapListener, MapManager.Listener {

    protected TouchImageView mapView;
    protected TextView infoView;

    /** what loadData found; applied to the views by prepareData */
    protected MapElement map;
    /**
     * Outlines of the requested stands on the shown map; drawn thicker and flashed by showMap.
     */
    private final List<PolygonElement> standElements = new ArrayList<>();
    /**
     * Favourite, theme and POI polygons on the shown map, drawn as plain marked areas.
     */
    private final List<PolygonElement> sectionElements = new ArrayList<>();
    /**
     * Markers for POI elements, filled only on geo-referenced maps.
     */
    private final List<LocationMarker> hotspots = new ArrayList<>();
    private String standTitle;
    /**
     * The stand overlays last built by showMap, also handed to the view as its flash areas.
     */
    private final List<MapOverlay> standAreas = new ArrayList<>();

    @Override
    public int getContentType() {
        return 0;
    }

    @Override
    protected boolean hasDefaultState() {
        return false;
    }

    @Override
    protected boolean needsPreload() {
        return true;
    }

    @Override
    public void populateMenu(Menu menu) {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        mapView = (TouchImageView) rootView.findViewById(R.id.map_view);
        infoView = (TextView) rootView.findViewById(R.id.map_info);
        mapView.setMapListener(this);
        // Colour used for flashing stands and selected areas.
        mapView.setAreaRectColor(ContextCompat.getColor(getContext(), R.color.primary_color));
        mapView.setNavigationPathWidth(6);
        // Restores the zoom and position saved by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("mapState")) {
            mapView.setRestoreBundle(savedInstanceState.getBundle("mapState"));
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            outState.putBundle("mapState", mapView.getDrawableStateBundle());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so route and spot changes reach the view only while it is
        // on screen.
        MapManager.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        MapManager.getInstance().removeListener(this);
        super.onStop();
    }

    /**
     * Runs off the main thread: finds the map and everything to show on it.
     */
    @Override
    protected void loadData() throws Exception {
        final MapManager manager = MapManager.getInstance();
        final List<String> standIds = AppUriBuilder.standIdsFromUri(uri);
        // Each run starts from empty lists, whatever a previous run left.
        standElements.clear();
        sectionElements.clear();
        hotspots.clear();
        standTitle = null;

        map = null;
        // A stand request wins over the id parameter; a list whose first id is empty counts as no
        // stand.
        if (standIds != null && !standIds.isEmpty() && !TextUtils.isEmpty(standIds.get(0))) {
            map = findStandMap(standIds, AppUriBuilder.mapHints(uri));
        }
        // Also reached when no map holds the requested stands.
        if (map == null) {
            map = findMap(uri.getQueryParameter("id"), manager);
        }
        if (map == null) {
            // Without a map nothing is collected, and prepareData shows nothing.
            return;
        }
        final String mapId = map.getKey();

        if (standIds != null && !standIds.isEmpty() && !TextUtils.isEmpty(standIds.get(0))) {
            manager.loadSection(MapManager.Section.STAND, standIds);
            // The section is loaded before it is read; only polygons on the chosen map are kept,
            // so stands on other maps are not drawn.
            standElements.addAll(polygonsOn(manager.getSection(MapManager.Section.STAND), mapId));
            // The title of the first stand labels the first outline, even when several stands are
            // requested.
            Stand stand = (Stand) new StandQuery().findOne(LoadMode.LIST, standIds.get(0));
            if (stand != null) {
                standTitle = stand.getTitle();
            }
        } else if (manager.getCurrentSpot() != null && manager.getCurrentSpot().getStand() != null) {
            final Stand stand = manager.getCurrentSpot().getStand();
            manager.loadSection(MapManager.Section.STAND, Collections.singletonList(stand.getKey()));
            standElements.addAll(polygonsOn(manager.getSection(MapManager.Section.STAND), mapId));
            standTitle = stand.getTitle();
        }

        // Only the exact value 1 turns favourites on; that section is read as MapManager holds it,
        // without loading.
        if ("1".equals(uri.getQueryParameter("highFavs"))) {
            sectionElements.addAll(polygonsOn(manager.getSection(MapManager.Section.FAVOURITES), mapId));
        }
        final String themeId = uri.getQueryParameter("theme_id");
        if (!TextUtils.isEmpty(themeId)) {
            manager.loadSection(MapManager.Section.THEME, Collections.singletonList(themeId));
            sectionElements.addAll(polygonsOn(manager.getSection(MapManager.Section.THEME), mapId));
        }

        if (AppUriBuilder.hasTypes(uri)) {
            // Numbers the hotspots 1, 2, 3 across all types; it rises only when a hotspot is made.
            int index = 1;
            for (PoiType type : manager.findMarkersByUri(uri)) {
                for (Item item : new MapElementQuery2(mapId, type.getType()).findAll(LoadMode.LIST)) {
                    final PolygonElement element = (PolygonElement) item;
                    sectionElements.add(element);
                    // Elements are always outlined, but markers need geo coordinates, which only
                    // geo-referenced maps have.
                    if (map.hasCoordinates()) {
                        hotspots.add(createHotspot(element, type, index++));
                    }
                }
            }
        }
    }

    private static List<PolygonElement> polygonsOn(GroupIndex section, String mapId) {
        // A section never built gives an empty list; getPolygons returns a fresh list each time,
        // so the caller's addAll keeps no link to the index.
        return section == null ? new ArrayList<PolygonElement>() : section.getPolygons(mapId);
    }

    /**
     * The map holding the stands: the first one that a map hint names, else the first found.
     */
    private static MapElement findStandMap(List<String> standIds, List<String> hints) {
        // The hint check keeps the query's order, so with maps A and B and hints naming only B, B
        // is chosen.
        final List<Item> maps = new MapElementQuery(standIds).findAll(LoadMode.LIST);
        if (maps == null || maps.isEmpty()) {
            return null;
        }
        if (hints != null) {
            for (Item m : maps) {
                if (hints.contains(m.getKey())) {
                    return (MapElement) m;
                }
            }
        }
        return (MapElement) maps.get(0);
    }

    /**
     * The map with the id; for the root map (or none) the map of the current spot when the spot
     * lies below it; else the root map.
     */
    private static MapElement findMap(String mapId, MapManager manager) {
        // The root map is the fallback for an empty id and for an id that no map has.
        final MapElement root = manager.getRootStop();
        MapElement m = TextUtils.isEmpty(mapId) ? null : (MapElement) new MapQuery().findOne(LoadMode.LIST, mapId);
        if (m == null) {
            m = root;
        }
        final MapManager.Spot spot = manager.getCurrentSpot();
        // Only the root map is swapped for the spot's next map; a map named by id other than the
        // root is kept as is.
        if (m.getKey().equals(root.getKey()) && spot != null && spot.getNextSpot() != null && spot.containsStop(m)) {
            m = spot.getNextSpot();
        }
        return m;
    }

    private LocationMarker createHotspot(PolygonElement element, PoiType type, int index) {
        final double[] latLng = new double[2];
        // Converts the centre of the element's box, e.g. x 100 and width 40 give 120, from map
        // pixels to latitude and longitude through the map's size and bounds.
        GeoMath.toGeoCoords(element.getX() + element.getWidth() / 2f, element.getY() + element.getHeight() / 2f,
                latLng, map.getWidth(), map.getHeight(), map.getPolygon());
        final Location location = new Location("map");
        location.setLatitude(latLng[0]);
        location.setLongitude(latLng[1]);
        // index is the running number that loadData hands in.
        final LocationMarker marker = new LocationMarker(element.getKey(), map.getKey(), location, index);
        marker.setLabel(type.getName());
        if (!TextUtils.isEmpty(type.getIcon())) {
            marker.setIcon(EyeGuideCFApp.getInstance().getBitmapCache().getIcon(type.getIcon()));
        }
        return marker;
    }

    /**
     * Main thread, after loadData: builds the drawable from the tiles and puts the overlays on it.
     */
    @Override
    protected void prepareData() {
        // Nothing to show when loadData found no map or the view is gone.
        if (map == null || mapView == null) {
            return;
        }
        // the map is fitted to the view's size, so it waits for the first layout
        if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            showMap();
        } else {
            mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Waits for a layout with a non-empty size, then removes itself so showMap
                    // runs once.
                    if (right > left && bottom > top) {
                        v.removeOnLayoutChangeListener(this);
                        showMap();
                    }
                }
            });
        }
    }

    private void showMap() {
        final String mapId = map.getKey();
        final Bounds bounds = map.getPolygon();
        // Only geo-referenced maps pass their north, east, south and west bounds to the tile set;
        // others pass null.
        final GeoRect geoRect = map.hasCoordinates()
                ? new GeoRect(bounds.getNorth(), bounds.getEast(), bounds.getSouth(), bounds.getWest()) : null;
        final File[][] tiles = StorageManager.INSTANCE.getTileFiles(mapId, map.getWidth(), map.getHeight());
        final TileSet tileSet = new TileSet(mapId, tiles, geoRect, map.getRotation().floatValue());
        mapView.setTextPaintTypeface(infoView.getTypeface());
        // The view holds only this one map, which selectMap then makes current.
        mapView.setMaps(Collections.singletonList(tileSet));
        mapView.selectMap(mapId);
        // Without a drawable the overlays, route and spot are left unset.
        if (mapView.getTileBitmapDrawable() == null) {
            return;
        }

        final List<MapOverlay> areas = new ArrayList<>();
        // Section areas come first and stand areas are appended, so one list feeds both the marked
        // areas and the map's areas.
        for (PolygonElement element : sectionElements) {
            areas.add(element.createShape());
        }
        standAreas.clear();
        for (PolygonElement element : standElements) {
            final MapOverlay area = element.createShape();
            area.setDefaultLineWidth(6f);
            standAreas.add(area);
        }
        if (!standAreas.isEmpty()) {
            // Only the first stand gets the title, the bounce animation and a touch radius of 32
            // dp, which is 64 pixels at density 2.
            final MapOverlay first = standAreas.get(0);
            first.setEnabled(true);
            first.setTitle(standTitle);
            first.setAnimationType(MapOverlay.AnimationType.ANIMATION_TYPE_BOUNCE);
            first.setTouchRadius(getResources().getDisplayMetrics().density * 32);
            areas.addAll(standAreas);
        }
        // Old marks are cleared so a repeated showMap does not add overlays twice.
        mapView.clearMarkedAreas();
        mapView.addMarkedAreas(areas);
        mapView.setMapAreas(mapId, areas);
        if (!standAreas.isEmpty()) {
            // A copy is passed, so the view's flash list stays apart from standAreas.
            mapView.setFlashAreas(mapId, new ArrayList<>(standAreas), mapView.getAreaRectColor());
        }
        // Copied as well, since loadData clears hotspots on its next run.
        mapView.setHotspots(new ArrayList<>(hotspots));
        showRoute();
        showSpot();

        // The info line fades in over 300 ms only when there is a stand title.
        if (!TextUtils.isEmpty(standTitle)) {
            infoView.setText(standTitle);
            infoView.setAlpha(0f);
            infoView.setVisibility(View.VISIBLE);
            infoView.animate().alpha(1f).setDuration(300).setListener(new FadeInListener(this, infoView));
        }
    }

    /**
     * The route that MapManager holds, as far as it runs on this map: a line through the stops and
     * a dot on each.
     */
    protected void showRoute() {
        final MapManager manager = MapManager.getInstance();
        if (!manager.hasRoute()) {
            // Removes any path drawn earlier once the route is gone.
            mapView.setNavigationPaths(null, null);
            return;
        }
        final String mapId = map.getKey();
        // On the root map every stop is drawn; on any other map only the stops lying on it.
        final boolean isRoot = mapId.equals(manager.getRootStop().getKey());
        final Path edges = new Path();
        final Path nodes = new Path();
        final float radius = getResources().getDisplayMetrics().density * 4;
        boolean first = true;
        for (RouteStopEntry stop : manager.getRoutePoints()) {
            // Entries without a stop are skipped; with stops on maps H1, H2, H1 shown on H1, one
            // straight line joins the first and the third stop.
            if (stop.getStop() == null || !(isRoot || mapId.equals(stop.getStop().getMapId()))) {
                continue;
            }
            // getStopPoint gives the stop's position in this map's coordinates.
            final PointF p = manager.getStopPoint(stop, mapId);
            if (first) {
                edges.moveTo(p.x, p.y);
                first = false;
            } else {
                edges.lineTo(p.x, p.y);
            }
            // A dot of 4 dp radius marks each stop.
            nodes.addCircle(p.x, p.y, radius, Path.Direction.CW);
        }
        // If no stop lay on this map, both paths are null, which hides the route.
        mapView.setNavigationPaths(first ? null : nodes, first ? null : edges);
    }

    /**
     * The position of the current spot, when the map is geo-referenced.
     */
    protected void showSpot() {
        final MapManager.Spot spot = MapManager.getInstance().getCurrentSpot();
        // The marker is hidden when there is no spot or location, or on maps without coordinates.
        final boolean show = spot != null && spot.getLocation() != null && map.hasCoordinates();
        mapView.setShowLocationOnMap(show);
        if (show) {
            mapView.setLocationManually(spot.getLocation());
        }
    }

    /**
     * State 16, the toilet finder: the points of interest of the toilet type (toiletType, else the
     * POI type tagged WC), listed by their hall; the one picked opens on its hall map.
     */
    @Override
    public Dialog createDialog(int id, Bundle args) {
        // Other dialog ids go to the base class.
        if (id != 16) {
            return super.createDialog(id, args);
        }
        final String toiletType = uri.getQueryParameter("toiletType");
        PoiType type = null;
        for (Item t : new PoiTypeLoader().findAll(LoadMode.LIST)) {
            // With toiletType the type number is compared as text; otherwise a type whose tag
            // contains WC matches. The loop does not stop, so the last match wins.
            if (toiletType != null ? toiletType.equals(String.valueOf(((PoiType) t).getType())) : ((PoiType) t).getTag().contains("WC")) {
                type = (PoiType) t;
            }
        }
        // No matching type falls back to the base class.
        if (type == null) {
            return super.createDialog(id, args);
        }
        final PoiType toilet = type;
        // All elements of that type, on every map.
        final List<Item> toilets = new MapElementQuery2(toilet.getType()).findAll(LoadMode.LIST);
        final String[] halls = new String[toilets.size()];
        for (int i = 0; i < halls.length; i++) {
            // halls runs parallel to toilets, so the picked index finds its element; the entry
            // shown is the title of the element's map.
            halls[i] = new MapQuery().findOne(LoadMode.LIST, ((PolygonElement) toilets.get(i)).getMapId()).getTitle();
        }
        return new AlertDialog.Builder(getContext()).setTitle(toilet.getName()).setItems(halls, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the picked toilet's hall map with the items of the toilet type.
                listener.openUri(AppUriBuilder.uriForTypedItems(((PolygonElement) toilets.get(which)).getMapId(), halls[which], toilet));
            }
        }).create();
    }

    /**
     * Brings the view into sight; called once the info line has faded in.
     */
    public void scrollToMe(View view) {
        // Only a visible view is brought into sight; the rectangle covers the whole view.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
        }
    }

    @Override
    public void onDestroyView() {
        if (mapView != null && mapView.getTileBitmapDrawable() != null) {
            // Drops the tile drawable when the view goes away.
            mapView.setImageDrawable(null);
        }
        super.onDestroyView();
    }

    // TouchImageView.MapListener

    @Override
    public void onZoomChanged(boolean isZoomedIn) {
    }

    @Override
    public void onHotspotSelected(LocationMarker hotspot) {
        if (hotspot.getLabel() != null) {
            infoView.setText(hotspot.getLabel());
            infoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAreasSelected(List<MapOverlay> areas) {
        // The picked areas flash on the shown map in the area colour.
        mapView.setFlashAreas(map.getKey(), areas, mapView.getAreaRectColor());
    }

    @Override
    public void onTransformChanged() {
    }

    @Override
    public void onTapEmpty() {
    }

    // MapManager.Listener

    @Override
    public void onSectionShown(MapManager.Section section) {
    }

    @Override
    public void onLevelSelected(MapManager.Spot spot) {
        // Spot and route callbacks do nothing until a map is loaded and the view exists.
        if (map != null && mapView != null) {
            showSpot();
        }
    }

    @Override
    public void onSectionHidden(MapManager.Section section) {
    }

    @Override
    public void onSpotUpdated(MapManager.Spot next) {
        if (map != null && mapView != null) {
            showSpot();
        }
    }

    @Override
    public void onRouteReset() {
        if (map != null && mapView != null) {
            showRoute();
        }
    }

    @Override
    public void onRouteLoaded() {
        if (map != null && mapView != null) {
            showRoute();
            // Redraws at once with the newly loaded route.
            mapView.invalidate();
        }
    }
}
