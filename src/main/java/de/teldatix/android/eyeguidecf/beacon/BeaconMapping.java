package de.teldatix.android.eyeguidecf.beacon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the beacon.plist mapping tree. The top level is keyed by beacon uuid; a node's
 * "children" dict holds the nodes keyed by major ("12") or by major and minor ("12_3"), its
 * "rules" array the EventRule dicts, and "active" (default true) switches its rules off.
 */
public final class BeaconMapping {
    private final String name;
    private final BeaconMapping parent;
    private final boolean active;
    private final EventRule[] rules;
    private final Map<String, BeaconMapping> children = new LinkedHashMap<String, BeaconMapping>();

    public BeaconMapping(String key, Map<String, Object> plistDict) {
        this(key, plistDict, null);
    }

    @SuppressWarnings("unchecked")
    private BeaconMapping(String key, Map<String, Object> plistDict, BeaconMapping parent) {
        this.name = key;
        this.parent = parent;
        this.active = !Boolean.FALSE.equals(plistDict.get("active"));

        Object[] ruleDicts = (Object[]) plistDict.get("rules");
        if (ruleDicts == null) {
            ruleDicts = new Object[0];
        }
        rules = new EventRule[ruleDicts.length];
        for (int i = 0; i < ruleDicts.length; i++) {
            rules[i] = new EventRule(i, (Map<String, Object>) ruleDicts[i]);
        }

        Map<String, Object> childDicts = (Map<String, Object>) plistDict.get("children");
        if (childDicts != null) {
            for (Map.Entry<String, Object> child : childDicts.entrySet()) {
                children.put(child.getKey(),
                        new BeaconMapping(child.getKey(), (Map<String, Object>) child.getValue(), this));
            }
        }
    }

    /**
     * All nodes below this one named key, at any depth, nearest first.
     */
    public List<BeaconMapping> findMappings(String key) {
        List<BeaconMapping> found = new ArrayList<BeaconMapping>();
        List<BeaconMapping> level = new ArrayList<BeaconMapping>(children.values());
        while (!level.isEmpty()) {
            List<BeaconMapping> next = new ArrayList<BeaconMapping>();
            for (BeaconMapping mapping : level) {
                if (mapping.name.equals(key)) {
                    found.add(mapping);
                }
                next.addAll(mapping.children.values());
            }
            level = next;
        }
        return found;
    }

    /** names from the top-level node down to this one, joined by "/" */
    String getPath() {
        return parent != null ? parent.getPath() + "/" + name : name;
    }

    public String getName() {
        return name;
    }

    public Map<String, BeaconMapping> getChildren() {
        return children;
    }

    public EventRule[] getRules() {
        return rules;
    }

    public boolean isActive() {
        return active;
    }

    public BeaconMapping getParent() {
        return parent;
    }
}
