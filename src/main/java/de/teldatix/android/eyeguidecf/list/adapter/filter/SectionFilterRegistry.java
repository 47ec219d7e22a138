package de.teldatix.android.eyeguidecf.list.adapter.filter;

import java.util.HashMap;
import java.util.Locale;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.provider.WordCount;
import de.teldatix.android.eyeguidecf.resources.EntityResource;

/**
 * The alpha filters by item class. Tagged items (companies, themes, products, vehicles, talks,
 * jobs, licences, links, persons, contacts, press releases, brands) are matched by their tag,
 * which holds the texts their row shows; downloads by title, search words by the word. The match
 * ignores case and may be anywhere in the text.
 */
public final class SectionFilterRegistry {

    private static SectionFilterRegistry instance;

    private final HashMap<Class, SectionFilter> filters = new HashMap<Class, SectionFilter>();

    public static synchronized SectionFilterRegistry getInstance() {
        if (instance == null) {
            instance = new SectionFilterRegistry();
        }
        return instance;
    }

    private SectionFilterRegistry() {
        filters.put(Tagged.class, new SectionFilter() {
            @Override
            public boolean matches(String query, Item item) {
                return contains(((Tagged) item).getTag(), query);
            }
        });
        filters.put(EntityResource.class, new SectionFilter() {
            @Override
            public boolean matches(String query, Item item) {
                return contains(item.getTitle(), query);
            }
        });
        filters.put(WordCount.class, new SectionFilter() {
            @Override
            public boolean matches(String query, Item item) {
                return contains(((WordCount) item).getWord(), query);
            }
        });
    }

    /**
     * The filter for the class of item, or of its nearest superclass that has one; null when the
     * class has none.
     */
    public SectionFilter getFilter(Item item, String query) {
        for (Class c = item.getClass(); c != null; c = c.getSuperclass()) {
            SectionFilter filter = filters.get(c);
            if (filter != null) {
                return filter;
            }
        }
        return item instanceof Tagged ? filters.get(Tagged.class) : null;
    }

    private static boolean contains(String text, String query) {
        return text != null && query != null
                && text.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()));
    }
}
