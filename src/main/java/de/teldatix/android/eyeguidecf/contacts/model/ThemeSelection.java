/*
 * Holds one theme's topic lists keyed by group, where "offer" and "search" are the two directions
 * and the empty key holds default topics. A null group name maps to the empty key. Static helpers
 * translate or swap group names using the matchmaking configuration.
 */
package de.teldatix.android.eyeguidecf.contacts.model;

import de.teldatix.android.eyeguidecf.AppConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeSelection {

    /**
     * Lists are stored and returned as given, so a change to a list from getTopics changes this
     * selection.
     */
    private Map<String, List<String>> topics = new HashMap<>();

    public static Collection<String> getThemeKeys() {
        return Arrays.asList("offer", "search", "");
    }

    /**
     * Returns the filter type at the position where theme exactly matches an entry of the filter
     * themes, falling back to the matchmaking themes when no filter themes are configured. Returns
     * null when no filter types are configured or nothing matches.
     */
    public static String translateTheme(String theme) {
        String[] filterTypes = AppConfig.getMatchMakingFilterTypes();
        if (filterTypes != null) {
            String[] domainGroups = AppConfig.getMatchMakingFilterThemes();
            if (domainGroups == null)
                domainGroups = AppConfig.getMatchMakingThemes();
            if (domainGroups != null) {
                for (int i = 0; i < domainGroups.length; i++) {
                    if (theme.equals(domainGroups[i]))
                        return filterTypes[i];
                }
            }
        }
        return null;
    }

    public void setDefaultTopics(List<String> topics) {
        this.topics.put("", topics);
    }

    public boolean hasDefaultTopics() {
        return topics.containsKey("");
    }

    public static String invertTheme(String theme) {
        // Swaps "offer" and "search"; any other value, including "", comes back unchanged.
        if ("offer".equals(theme))
            return "search";
        else if ("search".equals(theme))
            return "offer";
        return theme;
    }

    public List<String> getDefaultTopics() {
        return topics.get("");
    }

    public List<String> getTopics(String theme) {
        String key = theme == null ? "" : theme;
        return topics.get(key);
    }

    public void putTopics(String theme, List<String> tops) {
        String key = theme == null ? "" : theme;
        topics.put(key, tops);
    }
    
    public void addTopic(String theme, String topic) {
        String key = theme == null ? "" : theme;
        // The group's list must already exist, put there by putTopics or setDefaultTopics.
        topics.get(key).add(topic);
    }

    public void addDefaultTopic(String topic) {
        topics.get("").add(topic);
    }

}
