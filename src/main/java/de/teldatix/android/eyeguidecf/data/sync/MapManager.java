/*
 * Holds the indoor map navigation state as one shared instance: current, start, destination and
 * GPS spots, the active route of stops, map markers, and lazily built section indexes that group
 * stand polygons per map. A route is computed off the UI thread by NavigationTask from the current
 * spot to the destination spot, then applyRoute stores it and listeners get onRouteLoaded.
 * moveNext, goPrevious and moveToStop step the current spot along that route, converting each
 * stop's map coordinates to a latitude and longitude. getInstance registers the instance with
 * SyncManager, so stand sync responses reach onResponse and update the favourites index.
 * Registered Listener objects are notified of section, level, spot and route changes.
 */
package de.teldatix.android.eyeguidecf.data.sync;

import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.RepositoryQueries;
import de.teldatix.android.eyeguidecf.data.query.FirmThemeQuery;
import de.teldatix.android.eyeguidecf.data.query.MapElement;
import de.teldatix.android.eyeguidecf.data.query.MapElementQuery;
import de.teldatix.android.eyeguidecf.data.query.MapElementQuery2;
import de.teldatix.android.eyeguidecf.data.query.MapQuery;
import de.teldatix.android.eyeguidecf.data.query.PolygonElement;
import de.teldatix.android.eyeguidecf.data.query.PositionedElement;
import de.teldatix.android.eyeguidecf.data.query.Stand;
import de.teldatix.android.eyeguidecf.data.query.StandFilters;
import de.teldatix.android.eyeguidecf.data.query.StandListQuery;
import de.teldatix.android.eyeguidecf.data.query.StandQuery;
import de.teldatix.android.eyeguidecf.data.query.StandRelationQuery;
import de.teldatix.android.eyeguidecf.data.query.route.RoutePathBuilder;
import de.teldatix.android.eyeguidecf.data.query.route.RouteStopEntry;
import de.teldatix.android.eyeguidecf.model.Company2;
import de.teldatix.android.eyeguidecf.poi.PoiType;
import de.teldatix.android.eyeguidecf.poi.PoiTypeLoader;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import app.util.GeoMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class MapManager implements RequestCallback {

    /**
     * Created on the first getInstance call; the private constructor keeps other code from making
     * more.
     */
    private static MapManager instance;

    /**
     * Where the user is taken to be; moveToStop replaces it on every route step, and its index is
     * the position within route.
     */
    private Spot currentSpot;

    /**
     * Written by NavigationTask when routing starts and by applyRouteAt when a route is reset.
     */
    private Spot startSpot;

    /**
     * Cached section indexes, built on first use; standList is rebuilt when a different stand list
     * arrives, themeList when a different theme id arrives.
     */
    private GroupIndex standList = null;

    private GroupIndex themeList = null;

    private GroupIndex favouritesList = null;

    /**
     * Maps each stand polygon added by loadStandRoutes to the stand id it was loaded for; replaced
     * on every rebuild.
     */
    private HashMap<PolygonElement, String> pointStandNames;

    /**
     * Set by markReload and markRecalc, cleared by applyRouteAt and clearPending; while either
     * flag is set, updateGpsSpot sends no onSpotUpdated.
     */
    private boolean reloadPending = false;

    private boolean recalcPending = false;

    private boolean active;

    /**
     * Keyed by the marker's key, so adding a marker whose key is already present replaces the
     * earlier one.
     */
    HashMap<String, PoiType> markers = new HashMap<>();

    /**
     * Only setRoute writes this list; getRouteSegments returns it as is.
     */
    private ArrayList<RouteStopEntry> routeSegments;

    /**
     * The route being followed; null means no route, which hasRoute reports and the stepping
     * methods check.
     */
    private ArrayList<RouteStopEntry> route;

    /**
     * Replaced by each updateGpsSpot call.
     */
    private Spot gpsSpot;

    /**
     * 300000 ms is five minutes; a GPS spot older than this makes needsRefresh true.
     */
    private static long staleTimeoutMs = 300000;

    /**
     * 30000 ms is thirty seconds; a current spot younger than this makes needsRefresh true.
     */
    private static long quickRefreshMs = 30000;

    /**
     * The latest routing task; onPostExecute sets it back to null.
     */
    private NavigationTask runningTask = null;

    public Spot getStartSpot() {
        return startSpot;
    }

    public Spot getDestinationSpot() {
        return destinationSpot;
    }

    /**
     * Set by setDestination, rebuilt by applyRouteAt on reset, and cleared by clearPending.
     */
    private Spot destinationSpot;

    private final MapElementQuery2 pointStore = new MapElementQuery2();

    private final MapQuery routeStore = new MapQuery();

    /**
     * The first element returned for map id "-1" at construction; its key tells the top map apart
     * from sub-maps when choosing stop coordinates.
     */
    private final MapElement rootStop;

    public MapElement getRootStop() {
        return rootStop;
    }

    /**
     * getSection returns null for NONE.
     */
    public enum Section {NONE, STAND, FAVOURITES, THEME}

    public interface Listener {
        void onSectionShown(Section section);

        void onLevelSelected(Spot spot);

        void onSectionHidden(Section section);

        void onSpotUpdated(Spot next);

        void onRouteReset();

        void onRouteLoaded();
    }

    /**
     * A set, so registering the same listener twice still gives it one callback per event.
     */
    private HashSet<Listener> listeners = new HashSet<>();

    /**
     * get(0) throws if the query for map "-1" returns no elements, so the root map must exist
     * before getInstance is first called.
     */
    private MapManager() {
        super();
        rootStop = (MapElement) new MapQuery("-1", null).findAll(LoadMode.LIST).get(0);
    }

    /**
     * cancel(false) lets a running background step finish, but AsyncTask then skips onPostExecute,
     * so the old result is never applied; the route is cleared either way.
     */
    private void cancelTask() {
        if (runningTask != null) {
            runningTask.cancel(false);
        }
        route = null;
    }

    /**
     * Builds the favourites index on the first call and returns the cached one afterwards.
     */
    private GroupIndex getFavourites() {
        if (favouritesList == null) {
            favouritesList = new GroupIndex(Section.FAVOURITES);
            populateSection(Section.FAVOURITES, favouritesList);
        }
        return favouritesList;
    }

    /**
     * Registering with SyncManager here is what routes sync callbacks to onResponse.
     */
    public static MapManager getInstance() {
        if (instance == null) {
            instance = new MapManager();
            SyncManager.getInstance().addStateListener(instance);
        }
        return instance;
    }

    /**
     * True only when a current spot exists and either there is no GPS spot, the GPS spot is older
     * than five minutes, or the current spot was set less than thirty seconds ago. Example: a
     * current spot set ten seconds ago gives true even with a fresh GPS fix, so
     * getNavigationSpot(true) still returns the current spot.
     */
    private boolean needsRefresh() {
        return currentSpot != null
                && (gpsSpot == null
                || System.currentTimeMillis() - gpsSpot.timestamp > staleTimeoutMs
                || System.currentTimeMillis() - currentSpot.timestamp < quickRefreshMs);
    }

    /**
     * With a stand at the current spot only a recalculation is flagged; otherwise, including when
     * there is no current spot, a reload is flagged.
     */
    public void markRecalc() {
        if (getCurrentSpot() != null && getCurrentSpot().stand != null) {
            recalcPending = true;
        } else {
            reloadPending = true;
        }
    }

    public void markReload() {
        reloadPending = true;
    }

    /**
     * Cancels any earlier task first, so only the newest routing result is applied; throws when
     * either the current or the destination spot is missing.
     */
    public void startNavigation() {
        if (currentSpot != null && destinationSpot != null) {
            cancelTask();
            runningTask = new NavigationTask();
            runningTask.execute((Object) null);
        } else {
            throw new RuntimeException("Insufficient data for navigation.");
        }
    }

    /**
     * A position on the map: a location, the map element it lies on plus that element's ancestor
     * chain, an optional stand or positioned node, a creation time that needsRefresh compares
     * against, and an index into the route, which is -1 until one is set.
     */
    public final class Spot {
        final Location location;

        final MapElement nextSpot;

        final List<MapElement> chain;

        /**
         * Order of preference: an explicit title, then the stand's title, then the node's title,
         * else an empty string.
         */
        public String getDisplayTitle() {
            if(!TextUtils.isEmpty(title)) {
                return title;

            }
            if(stand != null) {
                return stand.getTitle();
            } else if(node != null) {
                return node.getTitle();
            }
            return "";
        }

        public MapElement getNextSpot() {
            return nextSpot;
        }

        public int getIndex() {
            return index;
        }

        public Stand getStand() {
            return stand;
        }

        int index;

        final Stand stand;

        public long getTimestamp() {
            return timestamp;
        }

        final PositionedElement node;

        private long timestamp;

        private String title;

        /**
         * Walks parent ids upward through Repository until a lookup returns null; the list starts
         * with m itself and is empty when m is null.
         */
        private List<MapElement> buildChain(MapElement m) {
            List<MapElement> list = new ArrayList<>();
            while (m != null) {
                list.add(m);
                m = Repository.getMapElement(m.getParentId());
            }
            return list;
        }

        /**
         * Spots built from a route stop carry the node but never a stand.
         */
        private Spot(PositionedElement p) {
            this.location = p.getLocation();
            this.nextSpot = Repository.getMapElement(p.getMapId());
            chain = buildChain(nextSpot);
            this.index = -1;
            this.stand = null;
            this.node = p;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * The stand is looked up only for a non-empty standId; other spots have a null stand.
         */
        private Spot(Location location, String standId, String mapId) {
            this.location = location;
            this.nextSpot = Repository.getMapElement(mapId);
            chain = buildChain(nextSpot);
            this.index = -1;
            if (!TextUtils.isEmpty(standId)) {
                this.stand = (Stand) new StandQuery().findOne(LoadMode.LIST, standId);
                PolygonElement p = (PolygonElement) RepositoryQueries.findFirstOf(new StandListQuery(standId),
                        LoadMode.LIST);
            } else {
                this.stand = null;
            }
            this.node = null;
            this.timestamp = System.currentTimeMillis();
        }

        public Location getLocation() {
            return location;
        }

        protected void setIndex(int index) {
            this.index = index;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Compares keys against every element of the chain, so it matches the spot's own map and
         * any map above it; mapElement must not be null.
         */
        public boolean containsStop(MapElement mapElement) {
            for (MapElement m : chain) {
                if (m.getKey().equals(mapElement.getKey())) {
                    return true;
                }
            }
            return false;
        }
    }

    public ArrayList<RouteStopEntry> getRouteSegments() {
        return routeSegments;
    }

    public Spot getGpsSpot() {
        return gpsSpot;
    }

    /**
     * Passes forced=false, so this returns the current spot whatever the GPS state.
     */
    public Spot getCurrentSpot() {
        return getNavigationSpot(false);
    }

    /**
     * The field initializers run when the task is created, capturing the current and destination
     * spots at that moment; later changes to those fields do not affect a routing already under
     * way.
     */
    private final class NavigationTask extends AsyncTask<Object, Object, Object> {

        private final Spot from = currentSpot;

        private final Spot to = destinationSpot;

        @Override
        protected Object doInBackground(Object... params) {
            // Runs on the background thread, so startSpot changes before the route is delivered.
            startSpot = from;
            return new RoutePathBuilder(from.stand, to.stand)
                    .getRoute(LoadMode.DETAIL);
        }

        @Override
        protected void onPostExecute(Object value) {
            // Stays null unless the background result is an ArrayList; applyRoute then stores
            // null, leaving no route.
            ArrayList<RouteStopEntry> result = null;

            if (value != null && value instanceof ArrayList) {
                result = (ArrayList<RouteStopEntry>) value;
            }
            AnalyticsTracker.getInstance().trackMapRouting(startSpot, destinationSpot);
            MapManager.this.applyRoute(result);

            for (Iterator<Listener> it = listeners.iterator(); it.hasNext(); ) {
                it.next().onRouteLoaded();
            }
            // Cleared so stopNavigationTask and cancelTask see no pending task.
            runningTask = null;
        }

    }

    /**
     * Acts only while the task status is RUNNING; a task still pending is neither cancelled nor
     * does it clear the route here.
     */
    public void stopNavigationTask() {
        if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING) {
            runningTask.cancel(false);
            MapManager.this.route = null;
        }
    }

    /**
     * Keeps the list in routeSegments and resets start, current and destination to its first stop,
     * so the list must not be empty.
     */
    public void setRoute(ArrayList<RouteStopEntry> route) {
        routeSegments = route;
        applyRouteAt(route, true);
    }


    /**
     * Returns false without a route, without a current spot, or for an index outside the route;
     * for a route of five stops, index 5 gives false. Otherwise it converts the stop to a
     * location, replaces the current spot and sends onLevelSelected.
     */
    private boolean moveToStop(int index) {
        if (route == null || currentSpot == null) {
            return false;
        }
        if (index < 0 || index >= route.size()) {
            return false;
        }
        final RouteStopEntry jump = route.get(index);
        // mapToLatLng fills position[0] with latitude and position[1] with longitude.
        double[] position = new double[]{0, 0};
        MapElement m = (MapElement) new MapQuery().findOne(LoadMode.LIST, jump.getStop().getMapId());
        // On the root map the stop's X and Y are used; on any other map its origin coordinates are
        // used, the same choice getStopPoint makes.
        if (m.getKey().equals(rootStop.getKey())) {
            GeoMath
                    .mapToLatLng(jump.getStop().getX(), jump.getStop().getY(), position,
                            m.getWidth(), m.getHeight(),
                            m.getPolygon());
        } else {
            GeoMath
                    .mapToLatLng(jump.getStop().getOriginX(), jump.getStop().getOriginY(), position,
                            m.getWidth(), m.getHeight(),
                            m.getPolygon());
        }

        Location l = new Location("EGCFMapManager");
        l.setLatitude(position[0]);
        l.setLongitude(position[1]);

        // No stand id is passed, so the new spot has no stand and markRecalc will flag a reload
        // while it is current.
        Spot s = new Spot(l, null, m.getKey());
        s.setIndex(index);
        setCurrentSpot(s);

        for (Iterator<Listener> it = listeners.iterator(); it.hasNext(); ) {
            it.next().onLevelSelected(s);
        }
        return true;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Because && binds tighter than ||, a rebuild happens when stands is non-null and either no
     * index exists yet, or the list differs from the cached tag and is non-empty. A null list
     * returns the cached index, which may itself be null.
     */
    private GroupIndex loadStandRoutes(List<String> stands) {
        if ((standList == null && stands != null)
                || (stands != null && !(stands.equals(standList.getTag()))) && !stands.isEmpty()) {
            standList = new GroupIndex(Section.STAND, stands);

            // The root map group is seeded with an empty list, so it exists even when no stand
            // lies on it.
            standList.addToGroup(rootStop.getKey(), new ArrayList<PolygonElement>(),
                    true);

            pointStandNames = new HashMap<>();
            for (String standId : stands) {
                ArrayList<Item> loadedStands = new StandListQuery(
                        standId).findAll(LoadMode.LIST);

                // A stand id with no polygons is logged and skipped; the remaining ids are still
                // processed.
                if (loadedStands == null || loadedStands.isEmpty()) {
                    AppLogger.error("stand " + standId + " not found");
                    continue;
                }

                for (PolygonElement p : (ArrayList<PolygonElement>) (ArrayList) loadedStands) {
                    standList.addToGroup(p.getMapId(), p, rootStop.hasCoordinates());
                    MapElement m = (MapElement) routeStore.findOne(LoadMode.LIST,
                            p.getMapId());
                    addChainToGroup(standList, m);
                    pointStandNames.put(p, standId);
                }
            }
        }
        return standList;

    }

    /**
     * A null name passes a null list, which returns the cached stand index unchanged.
     */
    private GroupIndex loadStandNamed(String stand) {
        return loadStandRoutes(stand != null ? Collections.singletonList(stand) : null);
    }

    public void removeMarker(PoiType marker) {
        markers.remove(marker.getKey());
    }

    /**
     * The node id is used as the map id of the new spot; no stand is attached.
     */
    private Spot createGpsSpot(double latitude, double longitude, float precision,
                               String node) {
        Location l = new Location("EGCFMapManager");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(precision);

        return new Spot(l, null, node);
    }

    public void clearMarkers() {
        markers.clear();
    }

    /**
     * Rebuilds only for a non-empty theme id that differs from the cached tag; a null or empty id
     * returns the cached index.
     */
    private GroupIndex loadTheme(String themeId) {
        if ((themeList == null || !themeList.getTag().equals(themeId))
                && !TextUtils.isEmpty(themeId)) {
            themeList = new GroupIndex(Section.THEME, themeId);
            populateSection(Section.THEME, themeList);
        }
        return themeList;
    }

    public void removeListener(Listener mapHandler) {
        listeners.remove(mapHandler);
    }

    /**
     * The current spot becomes the destination spot, and listeners get onRouteReset.
     */
    public void resetRoute() {
        route = null;
        currentSpot = getDestinationSpot();

        for (Iterator<Listener> it = listeners.iterator(); it.hasNext(); ) {
            Listener l = it.next();
            l.onRouteReset();
        }

    }

    /**
     * Climbs from node toward the top, removing the polygon for each level's parent element root,
     * and stops at a map that still has its own group or at a top-level map.
     */
    private void removeChainFromGroup(GroupIndex group, MapElement node) {
        while (!group.containsGroup(node.getKey()) && !node.isTopLevel()) {
            group.removeFromGroups((PolygonElement) pointStore.findOne(
                    LoadMode.LIST, node.getParentElementRoot()));
            node = (MapElement) routeStore.findOne(LoadMode.LIST,
                    node.getParentId());
        }

    }

    /**
     * Nothing is added for the root map; for other maps the polygon of each level's parent element
     * root is added while climbing until a top-level map is reached.
     */
    private void addChainToGroup(GroupIndex group, MapElement node) {

        if (node.getKey().equals(rootStop.getKey())) {
            return;
        }
        while (!node.isTopLevel()) {
            group.add((PolygonElement) pointStore.findOne(LoadMode.LIST,
                    node.getParentElementRoot()));
            node = (MapElement) routeStore.findOne(LoadMode.LIST,
                    node.getParentId());
        }
    }

    public void addMarker(PoiType marker) {
        markers.put(marker.getKey(), marker);
    }

    /**
     * Starts from a fresh copy of the current markers and adds each loaded POI type whose numeric
     * type equals a type from the URI. Example: URI types "3" and "7" add every type 7 entry once;
     * a type listed twice in the URI is added twice. A non-numeric entry makes Integer.valueOf
     * throw NumberFormatException.
     */
    public List<PoiType> findMarkersByUri(Uri mapUri) {
        List<PoiType> poiTypes = getMarkers();
        if (poiTypes == null) {
            poiTypes = new ArrayList<>();
        }
        List<String> mapUriTypes = AppUriBuilder.typesFromUri(mapUri);
        PoiTypeLoader loader = new PoiTypeLoader();
        ArrayList<Item> itemList = loader.findAll(LoadMode.LIST);
        for (int i = 0; i < itemList.size(); i++) {
            PoiType type = (PoiType) itemList.get(i);

            if (mapUriTypes != null && !mapUriTypes.isEmpty()) {
                for (int j = 0; j < mapUriTypes.size(); j++) {
                    if (mapUriTypes.get(j) != null && !mapUriTypes.get(j).isEmpty()) {
                        int mapUriType = Integer.valueOf(mapUriTypes.get(j));
                        if (type.getType() == mapUriType) {
                            poiTypes.add(type);
                        }
                    }
                }
            }
        }
        return poiTypes;

    }

    /**
     * A new list on each call, in the map's iteration order.
     */
    public List<PoiType> getMarkers() {
        List<PoiType> markersList = new ArrayList<>();

        for (PoiType marker : markers.values()) {
            markersList.add(marker);
        }
        return markersList;
    }

    /**
     * Only FAVOURITES is restricted, and only while SyncManager reports no stand items.
     */
    public boolean isSectionAvailable(Section section) {
        return section != Section.FAVOURITES
                || SyncManager.getInstance()
                .getTypeCount(de.teldatix.android.eyeguidecf.company.query.Stand.class, (String) null).getValue() > 0;
    }

    /**
     * Returns null when the stand has no polygon or no map element. The location is the centre of
     * the first polygon; for example x 100 and width 40 give a map x of 120.
     */
    private Spot createSpotForStand(String standId) {
        List<Item> standArray = new StandListQuery(standId)
                .findAll(LoadMode.LIST);
        List<Item> mapArray = new MapElementQuery(standId).findAll(LoadMode.LIST);
        Spot node = null;
        if (!standArray.isEmpty() && !mapArray.isEmpty()) {
            Location location = new Location("EGCFMapManager");
            double latlng[] = new double[]{0, 0};

            PolygonElement se = (PolygonElement) standArray.get(0);
            MapElement m = (MapElement) mapArray.get(0);
            // center of the stand polygon
            GeoMath.mapToLatLng(se.getX() + se.getWidth()
                            * 0.5f, se.getY() + se.getHeight() * 0.5f, latlng,
                    m.getWidth(), m.getHeight(), m.getPolygon());
            location.setLatitude(latlng[0]);
            location.setLongitude(latlng[1]);

            node = new Spot(location,
                    standId, m.getKey());
        }
        return node;
    }

    public void addListener(Listener sectionMap) {
        listeners.add(sectionMap);
    }

    /**
     * Seeds the root group, then queries each map element for matching stands; maps with matches
     * get a group, the rest are dropped, and the chain above each remaining map is added. Called
     * only for FAVOURITES and THEME, the two sections buildSectionFilter handles.
     */
    private void populateSection(Section section, final GroupIndex index) {
        index.addToGroup(rootStop.getKey(), new ArrayList<PolygonElement>(),
                true);

        ItemRepository filter = null;
        ArrayList<Item> mapIndex = routeStore.findAll(LoadMode.LIST);

        for (int i = 0; i < mapIndex.size(); i++) {
            final MapElement entry = (MapElement) mapIndex.get(i);
            filter = buildSectionFilter(section, index, entry);

            ArrayList filterResults = filter.findAll(LoadMode.LIST);
            if (filterResults != null && !filterResults.isEmpty()) {
                index.addToGroup(entry.getKey(), filterResults,
                        rootStop.hasCoordinates());
            } else {
                // Removing shifts later elements left, so i is stepped back to avoid skipping the
                // next map; only maps with matches stay for the chain loop.
                mapIndex.remove(i);
                i--;
            }
        }

        for (MapElement m : (ArrayList<MapElement>) (ArrayList) mapIndex) {
            addChainToGroup(index, m);
        }

    }

    /**
     * Returns null for any section other than FAVOURITES and THEME.
     */
    private ItemRepository buildSectionFilter(Section section, GroupIndex index, MapElement entry) {
        ItemRepository filter = null;
        switch (section) {
            case FAVOURITES:

                filter = new StandFilters(entry.getKey());
                break;
            case THEME:
                filter = new FirmThemeQuery(index.getTag().toString(), entry.getKey());

                break;
        }
        return filter;
    }

    /**
     * Builds the favourites index on demand, but for THEME and STAND passes null, which returns
     * only what an earlier loadSection call built.
     */
    public GroupIndex getSection(Section section) {

        GroupIndex type;
        switch (section) {
            case FAVOURITES:

                type = getFavourites();
                break;
            case THEME:
                type = loadTheme(null);
                break;
            case STAND:
                type = loadStandNamed(null);
                break;
            default:
                type = null;
                break;
        }
        return type;
    }

    /**
     * Bit 4 set with bits 2 and 8 clear adds the related stands and their map chains; bit 2 or 8
     * set removes them; anything else changes nothing and returns false. Example: 4 adds, 6
     * removes, 1 returns false. The Integer is unboxed, so it must not be null.
     */
    private boolean applyFavouriteFlags(String identifier, Integer i) {
        if ((i & 4) != 0 && (i & 2) == 0 && (i & 8) == 0) {
            ArrayList<PolygonElement> relatedStands = (ArrayList<PolygonElement>) (ArrayList) new StandRelationQuery(
                    identifier,
                    de.teldatix.android.eyeguidecf.company.query.Stand.class).findAll(LoadMode.LIST);
            for (PolygonElement s : relatedStands) {

                favouritesList.addToGroup(s.getMapId(),
                        s, rootStop.hasCoordinates());
                MapElement m = (MapElement) routeStore
                        .findOne(LoadMode.LIST, s.getMapId());
                addChainToGroup(favouritesList, m);
            }

            return true;
        } else if ((i & 2) != 0 || (i & 8) != 0) {
            ArrayList<PolygonElement> relatedStands = (ArrayList<PolygonElement>) (ArrayList) new StandRelationQuery(
                    identifier,
                    de.teldatix.android.eyeguidecf.company.query.Stand.class).findAll(LoadMode.LIST);
            for (PolygonElement s : relatedStands) {
                favouritesList.removeFromGroups(s);
                MapElement m = (MapElement) routeStore.findOne(LoadMode.LIST, s.getMapId());
                removeChainFromGroup(favouritesList, m);
            }

            return true;
        }
        return false;

    }

    @Override
    public void onSortChanged() {

    }

    @Override
    public void onFinish() {

    }

    /**
     * Ignores responses for other types. A stand count of 0 or 1 sends onSectionShown for
     * favourites, and once the favourites index exists, any change made by applyFavouriteFlags
     * sends onSectionHidden.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void onResponse(String key, Class postType, Integer flags) {
        if (!de.teldatix.android.eyeguidecf.company.query.Stand.class.equals(postType)) {
            return;
        }

        int standCount = SyncManager.getInstance().getTypeCount(de.teldatix.android.eyeguidecf.company.query.Stand.class,
                (String) null).getValue();
        if (standCount == 1 || standCount == 0) {
            for (Iterator<Listener> it = listeners.iterator(); it.hasNext(); ) {
                it.next().onSectionShown(Section.FAVOURITES);
            }
        }

        if (favouritesList != null) {
            if (applyFavouriteFlags(key, flags)) {
                for (Iterator<Listener> it = listeners.iterator(); it.hasNext(); ) {
                    it.next().onSectionHidden(Section.FAVOURITES);
                }
            }

        }

    }

    /**
     * synchronized, like updateGpsSpot and getNavigationSpot, so the spot fields are written and
     * read under the same lock.
     */
    public synchronized void setCurrentSpot(Spot moveTo) {
        currentSpot = moveTo;
    }


    /**
     * The current spot becomes null when the stand cannot be found, and tracking is skipped in
     * that case.
     */
    public void navigateToName(String standId) {
        stopNavigationTask();
        Spot destination = createSpotForStand(standId);
        setCurrentSpot(destination);
        if (currentSpot != null) {
            AnalyticsTracker.getInstance().trackMapLocation(currentSpot);
        }

    }

    /**
     * The GPS spot is replaced on every call, but listeners hear of it only when no refresh is
     * needed and neither pending flag is set.
     */
    public synchronized void updateGpsSpot(double latitude, double longitude, String nodeId,
                                           float precision) {
        gpsSpot = createGpsSpot(latitude, longitude, precision, nodeId);

        if (!needsRefresh() && !isReloadPending() && !isRecalcPending()) {
            for (Iterator<Listener> it = listeners.iterator(); it.hasNext(); ) {
                it.next().onSpotUpdated(gpsSpot);
            }
        }
    }

    /**
     * With forced true the GPS spot is returned only when needsRefresh is false; in every other
     * case the current spot is returned.
     */
    public synchronized Spot getNavigationSpot(boolean forced) {
        if (forced && !needsRefresh()) {
            return gpsSpot;
        }
        return currentSpot;
    }

    /**
     * Cancels any routing and clears the route first; the destination becomes null when the stand
     * is unknown. A Company2 or company Stand object supplies the title, and other objects leave
     * it unset.
     */
    public void setDestination(String standId, Object destination) {
        cancelTask();

        Spot s = createSpotForStand(standId);
        destinationSpot = s;
        if (s == null) {
            return;
        }
        if (destination instanceof Company2) {
            s.setTitle(((Company2) destination).getTitle());
        } else if (destination instanceof de.teldatix.android.eyeguidecf.company.query.Stand) {
            s.setTitle(((de.teldatix.android.eyeguidecf.company.query.Stand) destination).getTitle());
        }

    }

    public void applyRoute(ArrayList<RouteStopEntry> route) {

        applyRouteAt(route, false);

    }

    /**
     * Clears both pending flags. With reset, start, current and destination become three separate
     * spots at the first stop; without it, the current spot must already exist, because its index
     * is set to 0.
     */
    protected void applyRouteAt(ArrayList<RouteStopEntry> route, boolean reset) {
        this.route = route;

        recalcPending = false;
        reloadPending = false;

        if (reset) {
            startSpot = new Spot(route.get(0).getStop());
            currentSpot = new Spot(route.get(0).getStop());
            destinationSpot = new Spot(route.get(0).getStop());

        }
        currentSpot.setIndex(0);

    }

    /**
     * Returns null when there is no route or the index is outside it.
     */
    public RouteStopEntry getRoutePoint(int i) {
        if (route == null) {
            return null;
        }
        if (i < 0 || i >= route.size()) {
            return null;
        }

        return route.get(i);
    }

    public PointF getStopPoint(RouteStopEntry h, String mapId) {
        if (mapId.equals(rootStop.getKey())) {
            return new PointF((float) h.getStop().getX(),
                    (float) h.getStop().getY());
        } else {
            return new PointF((float) h.getStop().getOriginX(),
                    (float) h.getStop().getOriginY());
        }

    }

    /**
     * Scans forward from the stop after the current one and returns the first non-null label, or
     * null at the end; it needs a route and a current spot.
     */
    public String getNextStandName() {
        int nextStop = currentSpot.getIndex() + 1;
        while (nextStop < route.size()) {
            if (route.get(nextStop).getLabel() != null) {
                return route.get(nextStop).getLabel();
            }
            nextStop += 1;
        }
        return null;

    }

    /**
     * When three stops remain from the current index and the middle one is a corner stop, it jumps
     * two positions. Example: index 3 in a route of 8 checks stops 3, 4 and 5 and may move to 5;
     * otherwise it moves to 4.
     */
    public boolean moveNext() {
        if (route == null || currentSpot == null) {
            return false;
        }
        if (currentSpot.getIndex() + 2 < route.size()) {
            RouteStopEntry curr = route.get(currentSpot.getIndex());
            RouteStopEntry next = route.get(currentSpot.getIndex() + 1);
            RouteStopEntry next2 = route.get(currentSpot.getIndex() + 2);

            // move over corner stops

            if (isCornerStop(curr, next, next2)) {
                return moveToStop(currentSpot.getIndex() + 2);

            }
        }
        return moveToStop(currentSpot.getIndex() + 1);

    }

    /**
     * True when curr and next share a map, next2 is on another map, next and next2 are tram stops
     * but not train stops, and next's distance exceeds next2's by less than 10. Example: 42 and 35
     * give 7, so the stop counts as a corner.
     */
    private boolean isCornerStop(RouteStopEntry curr, RouteStopEntry next,
                                 RouteStopEntry next2) {
        double segmentLength = next.getDistance() - next2.getDistance();

        return curr.getStop().getMapId().equals(next.getStop().getMapId())
                && !next.getStop().getMapId().equals(next2.getStop().getMapId()) && next.isTramStop()
                && !next.isTrainStop() && next2.isTramStop() && !next2.isTrainStop() && segmentLength < 10;
    }

    /**
     * Looks back two stops only from index 2 upward; from index 1 it moves straight to 0, and from
     * 0 moveToStop(-1) returns false.
     */
    public boolean goPrevious() {
        if (route == null || currentSpot == null) {
            return false;
        }
        if (currentSpot.getIndex() > 1 && currentSpot.getIndex() < route.size()) {
            RouteStopEntry prev2 = route.get(currentSpot.getIndex() - 2);
            RouteStopEntry prev = route.get(currentSpot.getIndex() - 1);
            RouteStopEntry curr = route.get(currentSpot.getIndex());

            // move over corner stops
            if (isCornerStop(prev2, prev, curr)) {
                return moveToStop(currentSpot.getIndex() - 2);
            }
        }
        return moveToStop(currentSpot.getIndex() - 1);

    }

    /**
     * Returns the live route list, not a copy, or a new empty list when there is no route.
     */
    public List<RouteStopEntry> getRoutePoints() {

        List<RouteStopEntry> emptyList = new ArrayList<>();
        return hasRoute() ? route

                : emptyList;
    }

    /**
     * Counts 1 plus each stop before the current index that is not a corner. Example: at index 0
     * or 1 the loop does not run and 1 is returned; it needs a route and a current spot.
     */
    public int countRouteSegments() {
        int index = getCurrentSpot().getIndex();
        int roomCount = 1;
        for (int i = 1; i < index; i++) {
            RouteStopEntry curr = route.get(i - 1);
            RouteStopEntry next = route.get(i);
            RouteStopEntry after = route.get(i + 1);
            if (!isCornerStop(curr, next, after)) {
                roomCount++;
            }
        }
        return roomCount;

    }

    /**
     * The same count over the whole route; a route of one or two stops gives 1.
     */
    public int countRouteTurns() {
        int roomCount = 1;
        for (int i = 1; i < route.size() - 1; i++) {
            RouteStopEntry curr = route.get(i - 1);
            RouteStopEntry next = route.get(i);
            RouteStopEntry after = route.get(i + 1);
            if (!isCornerStop(curr, next, after)) {
                roomCount++;
            }
        }
        return roomCount;

    }

    /**
     * Reads the first entry's distance, so the route must exist and not be empty.
     */
    public double getRouteDistance() {
        return route.get(0).getDistance();
    }

    /**
     * Below 50 rounds to a whole number, otherwise to the nearest multiple of 5. Example: 47.6
     * gives 48, and 123 gives 123/5 = 24.6, rounded to 25, times 5 = 125.
     */
    public static int roundDistance(double d) {
        return (int) (d < 50 ? Math.round(d) : Math.round(d / 5) * 5);
    }

    public boolean hasRoute() {
        return route != null;
    }

    public boolean isRecalcPending() {

        return recalcPending;
    }

    public boolean isReloadPending() {
        return reloadPending;
    }

    public void clearCurrentSpot() {
        currentSpot = null;
    }

    /**
     * The destination is cleared only when a flag was set; with both clear nothing changes.
     */
    public void clearPending() {
        if (reloadPending || recalcPending) {
            reloadPending = false;
            recalcPending = false;
            destinationSpot = null;
        }
    }

    /**
     * Modifies currentRoute in place: each stop gets its distance plus the first distance of
     * runDistance passed to setLength, then runDistance is appended without its first entry.
     * Example: base 20 and a stop distance of 10 give setLength(30). runDistance must not be
     * empty.
     */
    public static void appendRoute(ArrayList<RouteStopEntry> currentRoute,
                                   ArrayList<RouteStopEntry> runDistance) {

        double baseDistance = runDistance.get(0).getDistance();

        for (int i = 0, size = currentRoute.size(); i < size; i++) {
            RouteStopEntry stop = currentRoute.get(i);
            stop.setLength(stop.getDistance() + baseDistance);
        }
        currentRoute.addAll(runDistance.subList(1, runDistance.size()));
    }

    /**
     * Returns null until loadStandRoutes has built the map, and for polygons it did not load.
     */
    public String getStandNameFor(PolygonElement pointElement) {
        if (pointStandNames != null) {
            return pointStandNames.get(pointElement);
        }
        return null;
    }

    /**
     * THEME reads args.get(0), so args must hold at least one entry; STAND passes the whole list;
     * NONE does nothing.
     */
    public void loadSection(Section section, List<String> args) {

        switch (section) {
            case FAVOURITES:
                getFavourites();

                break;
            case THEME:
                loadTheme(args.get(0));
                break;
            case STAND:
                loadStandRoutes(args);
                break;
        }
    }
}
