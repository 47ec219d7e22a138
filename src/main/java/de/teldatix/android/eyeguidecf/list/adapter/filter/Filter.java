/*
 * Collects what a list page filters by in insertion-ordered maps and one forced-id list, and turns
 * them into a repository query or a JSON object. Many public methods are other names that only
 * forward to addGroup, addSelectedId, addOption or queryFor, so every entry point shares the same
 * blank and duplicate handling. queryFor builds one id set per forced id and per non-empty group,
 * keeps the conditions that have a value, and picks the query type from the class passed in.
 * toJson and fromJson round-trip all fields, and fromJson rebuilds through the same add methods.
 */
package de.teldatix.android.eyeguidecf.list.adapter.filter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.LectureFilterQuery;
import de.teldatix.android.eyeguidecf.company.query.CompanyFilterQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.MultiThemeJobQuery;
import de.teldatix.android.eyeguidecf.list.filter.FilterOptionItem;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductTopicQuery;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.vehicle.VehicleFilterQuery;

/**
 * The user's choice on a list page: theme groups (the title of a filter theme mapped to the ids
 * chosen below it), text conditions, options, and the ids the page itself forces. An entity is
 * kept when it matches every condition, at least one id of every group and every forced id.
 * The JSON keys all start with "filter", so the page can add its own keys to the same object.
 */
public class Filter {

    /** Theme groups in the order they were added: title to selected theme ids. */
    private final LinkedHashMap<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
    /**
     * Summary text per group title; addGroup writes it together with the group, so both maps hold
     * the same titles in the same order.
     */
    private final LinkedHashMap<String, String> summaries = new LinkedHashMap<String, String>();
    /** Ids the page forces (its own theme, the parent's filter theme); not offered for choice. */
    private final List<String> selectedIds = new ArrayList<String>();
    /** Keyed by the string resource id of the condition's label. */
    private final LinkedHashMap<Integer, FilterCondition> conditions = new LinkedHashMap<Integer, FilterCondition>();
    /**
     * Options by name; a repeated name updates the existing item, so an option keeps the position
     * of its first addition.
     */
    private final LinkedHashMap<String, FilterOptionItem> options = new LinkedHashMap<String, FilterOptionItem>();
    /**
     * Only stored and written to JSON; queryFor uses its own parameter, not this field.
     */
    private Class entityClass;
    private String key;
    private int mode;

    public Filter() {
    }

    public static boolean isEmpty(Filter filter) {
        // A null filter counts as empty, so callers can test an optional filter in one call.
        return filter == null || filter.isEmpty();
    }

    /**
     * True when the user chose nothing: no theme, no condition value, no enabled option. Forced
     * ids alone leave a filter empty.
     */
    public boolean isEmpty() {
        for (List<String> ids : groups.values()) {
            // A group whose id list is null or empty counts as no choice.
            if (ids != null && !ids.isEmpty()) {
                return false;
            }
        }
        for (FilterCondition condition : conditions.values()) {
            // A condition counts only when its value is non-null and non-empty, the same test
            // queryFor applies.
            if (!isBlank(condition.getValue())) {
                return false;
            }
        }
        for (FilterOptionItem option : options.values()) {
            if (option.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBlank(String value) {
        return value == null || value.length() == 0;
    }

    // target

    public Class getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(Class entityClass) {
        this.entityClass = entityClass;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setKey(String key) {
        this.key = key;
    }

    // theme groups

    public void addGroup(String title, List<String> ids, String summary) {
        // The ids are copied, so later changes to the caller's list do not reach the filter, and
        // null stays null. Re-adding a title replaces its ids and summary but keeps the group at
        // its first position, as LinkedHashMap keeps insertion order on a repeated key.
        groups.put(title, ids == null ? null : new ArrayList<String>(ids));
        summaries.put(title, summary);
    }

    /**
     * Alias of addGroup; like addOption(String, List, String) it adds a theme group, not a
     * FilterOptionItem.
     */
    public void init(String title, List<String> ids, String summary) {
        addGroup(title, ids, summary);
    }

    public void addOption(String title, List<String> ids, String summary) {
        addGroup(title, ids, summary);
    }

    public Collection<String> getThemeTitles() {
        // A live view of the group map's keys, not a copy; removing through it drops the group but
        // leaves its summary.
        return groups.keySet();
    }

    public Collection<String> getKeys() {
        return getThemeTitles();
    }

    public Collection<String> getValuesFor(String title) {
        // Returns the stored list itself; null both for an unknown title and for a group added
        // with null ids.
        return groups.get(title);
    }

    public Collection<String> getValues(String title) {
        return getValuesFor(title);
    }

    public Collection<String> getThemeIds(String title) {
        return getValuesFor(title);
    }

    public int getThemeCount(String title) {
        List<String> ids = groups.get(title);
        // Counts 0 when the title is missing or its ids are null; a group with ids ["a", "b"]
        // gives 2.
        return ids == null ? 0 : ids.size();
    }

    public String describeFor(String title) {
        return summaries.get(title);
    }

    public boolean isSelected(String themeId) {
        // Only the chosen group ids are searched, so an id held only in selectedIds gives false.
        for (List<String> ids : groups.values()) {
            if (ids != null && ids.contains(themeId)) {
                return true;
            }
        }
        return false;
    }

    // forced ids

    public List<String> getSelectedIds() {
        // The live list: adding to it directly skips the blank and duplicate checks of
        // addSelectedId.
        return selectedIds;
    }

    public void addSelectedId(String id) {
        // Blank ids are ignored and each id is kept once, so adding "7" twice leaves one entry;
        // the lookup is linear in the list length.
        if (!isBlank(id) && !selectedIds.contains(id)) {
            selectedIds.add(id);
        }
    }

    /**
     * This and the setters below all append to the same forced-id list; none of them removes or
     * replaces an id added earlier.
     */
    public void setCountryFilter(String id) {
        addSelectedId(id);
    }

    public void setThemeFilter(String id) {
        addSelectedId(id);
    }

    public void setThemeId(String id) {
        addSelectedId(id);
    }

    public void setRootKey(String key) {
        addSelectedId(key);
    }

    public void setFilterValue(String id) {
        addSelectedId(id);
    }

    public void addFilterValue(String id) {
        addSelectedId(id);
    }

    // text conditions

    public void addCondition(int labelResId, FilterCondition condition) {
        // One condition per label: a second condition with the same label replaces the first and
        // keeps its position.
        conditions.put(labelResId, condition);
    }

    public Collection<Map.Entry<Integer, FilterCondition>> getConditions() {
        return conditions.entrySet();
    }

    // options

    public void addOption(String name, boolean enabled) {
        FilterOptionItem option = options.get(name);
        if (option == null) {
            options.put(name, new FilterOptionItem(name, enabled));
        } else {
            option.setEnabled(enabled);
        }
    }

    public void setOption(String name, boolean enabled) {
        addOption(name, enabled);
    }

    public void setFlag(String name, boolean enabled) {
        addOption(name, enabled);
    }

    public FilterOptionItem getOption(String name) {
        return options.get(name);
    }

    /**
     * Returns the option of that name, the same as getOption, not an entry of the condition map.
     */
    public FilterOptionItem getFilterCondition(String name) {
        return getOption(name);
    }

    public Collection<FilterOptionItem> getOptions() {
        return options.values();
    }

    // queries

    /**
     * The repository of the entities of entityClass that pass this filter. Each theme group and
     * each forced id is one id set; the conditions with a value are ANDed.
     */
    public ItemRepository queryFor(Class entityClass) {
        List<List<String>> idSets = new ArrayList<List<String>>();
        // Forced ids come first, each as its own one-element set, so each must match; e.g.
        // selectedIds [a] with groups Region=[x, y] and Type=[] give idSets [[a], [x, y]], the
        // empty Type group being skipped.
        for (String id : selectedIds) {
            idSets.add(Collections.singletonList(id));
        }
        for (List<String> ids : groups.values()) {
            if (ids != null && !ids.isEmpty()) {
                idSets.add(ids);
            }
        }
        List<FilterCondition> filters = new ArrayList<FilterCondition>();
        for (FilterCondition condition : conditions.values()) {
            if (!isBlank(condition.getValue())) {
                filters.add(condition);
            }
        }
        // Classes are compared by identity, so a subclass of one of these entity classes, or any
        // other class, ends in the exception below.
        if (entityClass == Stand.class) {
            return new CompanyFilterQuery(idSets, filters);
        } else if (entityClass == Product.class) {
            return new ProductTopicQuery(idSets, filters);
        } else if (entityClass == Vehicle.class) {
            return new VehicleFilterQuery(idSets, filters);
        } else if (entityClass == Job.class) {
            return new MultiThemeJobQuery(idSets, filters);
        } else if (entityClass == Lecture.class) {
            return new LectureFilterQuery(idSets, filters);
        }
        throw new RuntimeException("No filter query for " + entityClass);
    }

    public ItemRepository forClass(Class entityClass) {
        return queryFor(entityClass);
    }

    public ItemRepository repositoryFor(Class entityClass) {
        return queryFor(entityClass);
    }

    public ItemRepository getQuery(Class entityClass) {
        return queryFor(entityClass);
    }

    /**
     * The ids that checking theme stands for: its own key and the keys of all themes below it.
     */
    public static List<String> themeValues(ThemeRecord theme) {
        List<String> values = new ArrayList<String>();
        values.add(theme.getKey());
        // Each level runs its own ThemeQuery for the direct children and recurses into each, so a
        // theme A with child B whose child is C gives [A, B, C], a parent always before its
        // descendants; every child is cast to ThemeRecord.
        List<Item> children = new ThemeQuery(theme.getKey()).findAll(LoadMode.LIST);
        if (children != null) {
            for (Item child : children) {
                values.addAll(themeValues((ThemeRecord) child));
            }
        }
        return values;
    }

    public static List<String> valuesOf(ThemeRecord theme) {
        return themeValues(theme);
    }

    // JSON state

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // key and entityClass are left out when null, which fromJson reads back as null; mode is
        // always written.
        if (key != null) {
            obj.put("filterKey", key);
        }
        if (entityClass != null) {
            obj.put("filterEntityClass", entityClass.getName());
        }
        obj.put("filterMode", mode);
        obj.put("filterSelectedIds", new JSONArray(selectedIds));
        JSONArray groupArray = new JSONArray();
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            JSONObject groupObj = new JSONObject();
            groupObj.put("title", group.getKey());
            // A null summary leaves the key out, and fromJson's optString fallback turns it back
            // into null.
            groupObj.put("summary", summaries.get(group.getKey()));
            // A group with null ids gets no "ids" entry, which fromJson restores as null rather
            // than an empty list.
            if (group.getValue() != null) {
                groupObj.put("ids", new JSONArray(group.getValue()));
            }
            groupArray.put(groupObj);
        }
        obj.put("filterGroups", groupArray);
        JSONArray conditionArray = new JSONArray();
        for (Map.Entry<Integer, FilterCondition> condition : conditions.entrySet()) {
            JSONObject conditionObj = new JSONObject();
            conditionObj.put("label", condition.getKey().intValue());
            conditionObj.put("condition", condition.getValue().toJson());
            conditionArray.put(conditionObj);
        }
        obj.put("filterConditions", conditionArray);
        JSONObject optionObj = new JSONObject();
        for (FilterOptionItem option : options.values()) {
            optionObj.put(option.getKey(), option.isEnabled());
        }
        obj.put("filterOptions", optionObj);
        return obj;
    }

    /**
     * Reads what toJson wrote; keys that are missing leave their part empty.
     */
    public static Filter fromJson(JSONObject obj) {
        Filter filter = new Filter();
        filter.key = obj.optString("filterKey", null);
        String className = obj.optString("filterEntityClass", null);
        if (className != null) {
            try {
                // The class is looked up by its full name; a name that does not resolve leaves
                // entityClass null instead of failing the whole read.
                filter.entityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                filter.entityClass = null;
            }
        }
        filter.mode = obj.optInt("filterMode", 0);
        JSONArray ids = obj.optJSONArray("filterSelectedIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                // Read back through addSelectedId, so blank and repeated ids in the JSON are
                // dropped.
                filter.addSelectedId(ids.optString(i));
            }
        }
        JSONArray groupArray = obj.optJSONArray("filterGroups");
        if (groupArray != null) {
            for (int i = 0; i < groupArray.length(); i++) {
                JSONObject groupObj = groupArray.optJSONObject(i);
                JSONArray groupIds = groupObj.optJSONArray("ids");
                List<String> values = null;
                if (groupIds != null) {
                    values = new ArrayList<String>();
                    for (int j = 0; j < groupIds.length(); j++) {
                        values.add(groupIds.optString(j));
                    }
                }
                // addGroup copies values again and stores the summary alongside, keeping the group
                // order of the array.
                filter.addGroup(groupObj.optString("title"), values, groupObj.optString("summary", null));
            }
        }
        JSONArray conditionArray = obj.optJSONArray("filterConditions");
        if (conditionArray != null) {
            for (int i = 0; i < conditionArray.length(); i++) {
                JSONObject conditionObj = conditionArray.optJSONObject(i);
                // A missing label reads as 0; conditions sharing a label overwrite each other as
                // in addCondition.
                filter.addCondition(conditionObj.optInt("label"),
                        FilterCondition.fromJson(conditionObj.optJSONObject("condition")));
            }
        }
        JSONObject optionObj = obj.optJSONObject("filterOptions");
        if (optionObj != null) {
            Iterator<String> names = optionObj.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Goes through addOption, which creates a new FilterOptionItem per name here since
                // the filter starts empty; a value that cannot be read as a boolean gives false.
                filter.addOption(name, optionObj.optBoolean(name));
            }
        }
        return filter;
    }
}
