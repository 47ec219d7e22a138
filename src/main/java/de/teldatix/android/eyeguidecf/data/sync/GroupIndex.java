package de.teldatix.android.eyeguidecf.data.sync;

import de.teldatix.android.eyeguidecf.data.query.PolygonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The polygons of one map section (stands, favourites or a theme), grouped by the id of the map
 * they lie on. Besides the content itself, a group holds the polygons that stand for a sub-map
 * inside its parent map, so every enclosing level shows the way down. A map's group exists as
 * long as it holds a polygon; removing its last polygon removes the group.
 */
public final class GroupIndex {

    private final MapManager.Section section;

    /** what the section was built for: the stand id list or the theme id */
    private final Object tag;

    /** map id to its polygons, each polygon once by key */
    private final Map<String, Map<String, PolygonElement>> groups = new LinkedHashMap<>();

    /** ids of the maps added with coordinates */
    private final HashSet<String> located = new HashSet<>();

    public GroupIndex(MapManager.Section section) {
        this(section, (Object) null);
    }

    public GroupIndex(MapManager.Section section, List<String> stands) {
        this(section, (Object) stands);
    }

    public GroupIndex(MapManager.Section section, String themeId) {
        this(section, (Object) themeId);
    }

    private GroupIndex(MapManager.Section section, Object tag) {
        this.section = section;
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void addToGroup(String mapId, PolygonElement polygon, boolean hasCoordinates) {
        group(mapId, hasCoordinates).put(polygon.getKey(), polygon);
    }

    public void addToGroup(String mapId, ArrayList polygons, boolean hasCoordinates) {
        Map<String, PolygonElement> group = group(mapId, hasCoordinates);
        for (Object polygon : polygons) {
            group.put(((PolygonElement) polygon).getKey(), (PolygonElement) polygon);
        }
    }

    /**
     * Adds a polygon to the group of the map it lies on.
     */
    public void add(PolygonElement polygon) {
        if (polygon != null) {
            addToGroup(polygon.getMapId(), polygon, located.contains(polygon.getMapId()));
        }
    }

    /**
     * Removes the polygon from every group; groups left empty are removed.
     */
    public void removeFromGroups(PolygonElement polygon) {
        if (polygon == null) {
            return;
        }
        for (Iterator<Map<String, PolygonElement>> it = groups.values().iterator(); it.hasNext(); ) {
            Map<String, PolygonElement> group = it.next();
            if (group.remove(polygon.getKey()) != null && group.isEmpty()) {
                it.remove();
            }
        }
    }

    public boolean containsGroup(String mapId) {
        return groups.containsKey(mapId);
    }

    /**
     * The polygons on the given map, in the order they were added; empty when the map has none.
     */
    public List<PolygonElement> getPolygons(String mapId) {
        Map<String, PolygonElement> group = groups.get(mapId);
        return group == null ? new ArrayList<PolygonElement>() : new ArrayList<>(group.values());
    }

    private Map<String, PolygonElement> group(String mapId, boolean hasCoordinates) {
        Map<String, PolygonElement> group = groups.get(mapId);
        if (group == null) {
            group = new LinkedHashMap<>();
            groups.put(mapId, group);
        }
        if (hasCoordinates) {
            located.add(mapId);
        }
        return group;
    }
}
