/*
 * Turns a list of section entries, each backed by an item repository, into one flat, sectioned
 * list and hands it to an adapter factory. createAdapterFor loads each entry's items and lets the
 * subclass inspect and validate them through onSectionAdded and onSectionsAdded. collectSections
 * then sorts each entry with sortItems and interleaves header items via addSectionItems into a
 * shared Result, whose item, section and header-position lists are kept in step. With caching
 * enabled the first Result is kept, and createAdapter builds filtered lists from the already
 * loaded items without reloading them.
 */
package de.teldatix.android.eyeguidecf.list.adapter.sort;

import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.view.SectionItem;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ItemAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.factory.AdapterFactory;
import de.teldatix.android.eyeguidecf.list.adapter.filter.SectionFilter;
import de.teldatix.android.eyeguidecf.list.adapter.filter.SectionFilterRegistry;
import de.teldatix.android.eyeguidecf.sort.AlphabeticalComparator;
import de.teldatix.android.eyeguidecf.sort.CollatedNameComparator;
import de.teldatix.android.eyeguidecf.sort.ConcatenatedNameComparator;
import de.teldatix.android.eyeguidecf.sort.EntityComparator;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.MultiValueItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.SimpleItem;
import de.teldatix.android.eyeguidecf.data.cache.base.TitledItem;
import de.teldatix.android.eyeguidecf.data.cache.base.ValueGroup;
import de.teldatix.android.eyeguidecf.company.query.CompanyQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public abstract class SectionBuilder {

    /**
     * Output of one build: items is the flattened list with header items in place, and
     * sectionItems and separatorIndices grow together, so entry k of separatorIndices is the
     * position in items of the header described by entry k of sectionItems.
     */
    protected final class Result {
        public ArrayList<Item> items = new ArrayList<Item>();
        public ArrayList<SectionItem> sectionItems = new ArrayList<SectionItem>();
        public ArrayList<Integer> separatorIndices = new ArrayList<Integer>();
        /**
         * Starts from the number of distinct item classes and is raised in collectSections for
         * type headers and indexed entries.
         */
        int sectionCount = 0;

        public Result() {
        }
    }

    /**
     * Entries in the order their items appear in the built list; createAdapterFor fills each one's
     * items from its repository.
     */
    protected final LinkedList<SectionEntry> entries = new LinkedList<SectionEntry>();
    /**
     * Item classes registered by the subclass in onSectionsAdded; more than one class enables type
     * headers.
     */
    protected final HashSet<Class> sectionClasses = new HashSet<Class>();
    /**
     * Lies outside every item range, so entries carrying this index get no section headers.
     */
    public static int NO_INDEX = -1;
    public static int sortIndex = 0;

    protected final boolean showHeaders;
    /**
     * Result of the last full build; createAdapter requires it to exist together with
     * cacheEnabled.
     */
    protected Result cache;
    protected boolean cacheEnabled;
    protected AdapterFactory factory;

    protected SectionBuilder(boolean showHeaders, AdapterFactory factory) {
        this.showHeaders = showHeaders;
        this.cache = null;
        this.cacheEnabled = false;

        this.factory = factory;
    }

    /**
     * The per-mode checks match the casts that addSectionItems and sortItems perform, so a true
     * result means those casts succeed for items of this class; modes not listed return false.
     */
    protected boolean supportsSortMode(Class itemClazz, SortOrder sortMode) {
        switch (sortMode) {
        case NONE:
        case CUSTOM:
        case NOW_NEXT:
        case MANUAL:
            return true;
        case S_ORDER_NUMERICS_LAST:
        case S_ORDER_NUMERICS_FIRST:
            return Named.class.isAssignableFrom(itemClazz);
        case HALL_AND_S_ORDER:
            return Named.class.isAssignableFrom(itemClazz) && MultiValueItem.class.isAssignableFrom(itemClazz);
        case HALL_AND_BOOTH:
            return MultiValueItem.class.isAssignableFrom(itemClazz);
        case COUNTRY:
            return Stand.class.isAssignableFrom(itemClazz);
        default:
            return false;
        }
    }

    /**
     * Upper-cased name of the first value group, or a dash when there is none; for a first group
     * named h3 the key is H3.
     */
    String boothKey(ValueGroup[] groups) {
        return boothKeyOrDash(groups);
    }

    String boothKeyOrDash(ValueGroup[] groups) {
        if (groups != null && groups.length > 0) {
            return groups[0].getName().toUpperCase();
        } else {
            return "-";
        }
    }

    /**
     * Appends the items of one already sorted entry to sortedItems and inserts a header each time
     * the mode's key differs from the previous item's. Headers go through addSeparatorItem, or
     * addNextSeparator for NOW_NEXT, and the finished list is passed to markSessionBoundaries.
     */
    private void addSectionItems(final SectionEntry entry, final ArrayList<Item> items, final ArrayList<Item> sortedItems, final ArrayList<SectionItem> sectionItems,
            final ArrayList<Integer> separatorIndices) {

        // everything fine?
        if (entry.getIndex() > items.size() || entry.getIndex() < 0) {
            // An index outside 0..items.size(), such as NO_INDEX, means no headers: items are
            // appended as they are and session marking is skipped.
            sortedItems.addAll(items);
            return;
        }

        // lastKey tracks the first-letter key of the alphabetical modes, lastHedearKey the string
        // key of the other modes, and headerTitle a pending plural title for the current letter
        // header.
        Character lastKey = '\0';
        String lastHedearKey = "";
        String headerTitle = null;

        for (Item item : items) {
            String curHeaderKey = lastHedearKey;
            switch (entry.getSortMode()) {
            case NONE:
            case CUSTOM:
                // NONE without a comparator adds no headers; CUSTOM, and NONE with a comparator,
                // take label, key and title from the SectionProvider.
                if (entry.getSortMode() == SortOrder.NONE && entry.getComparator() == null) {
                    break;
                }
                curHeaderKey = entry.getComparator().getSectionLabel(items, item);

                if (!lastHedearKey.equals(curHeaderKey)) {
                    SectionItem sItem = new SectionItem(entry.getComparator().getSectionKey(items, item), curHeaderKey);
                    addSeparatorItem(sortedItems, sectionItems, separatorIndices, entry.getComparator().getSectionTitle(items, item), sItem);
                }
                break;
            case COUNTRY:
                Stand company = (Stand) item;
                curHeaderKey = company.getCountry();

                if (TextUtils.isEmpty(curHeaderKey)) {
                    // Items without a country share one localized header, while the SectionItem
                    // below still uses the item's own country value.
                    curHeaderKey = EyeGuideCFApp.getInstance().getString(R.string.without_country_information);
                }

                if (!lastHedearKey.equals(curHeaderKey)) {
                    SectionItem sItem = new SectionItem(new String(company.getCountry()));
                    addSeparatorItem(sortedItems, sectionItems, separatorIndices, curHeaderKey, sItem);
                }
                break;
            case HALL_AND_BOOTH:
            case HALL_AND_S_ORDER:
                MultiValueItem companyHall = (MultiValueItem) item;
                // Consecutive items whose first group has the same upper-cased name share one
                // header.
                curHeaderKey = boothKey(companyHall.getGroups());

                if (!lastHedearKey.equals(curHeaderKey)) {
                    SectionItem sItem = new SectionItem(boothKeyOrDash(companyHall.getGroups()), boothLabel(companyHall.getGroups()));

                    addSeparatorItem(sortedItems, sectionItems, separatorIndices, boothLabel(companyHall.getGroups()), sItem);
                }
                break;
            case S_ORDER_NUMERICS_FIRST:
            case S_ORDER_NUMERICS_LAST:
                Named existingCompany = (Named) item;

                String curCompanyName = existingCompany.getName();

                // An empty name falls into the AlphabeticalComparator hash key; otherwise the
                // first character is mapped through toSortKey.
                Character curKey = TextUtils.isEmpty(curCompanyName) ? AlphabeticalComparator.HASH_KEY : AlphabeticalComparator.toSortKey(curCompanyName.charAt(0));

                if (!lastKey.equals(curKey)) {
                    String key = new String(new char[] { curKey });

                    // A blank sort key gets a localized singular label chosen by item type or
                    // repository, with a plural title held in headerTitle; companies in a
                    // repository with stands get no plural title.
                    if (key.equals(" ")) {
                        if (existingCompany instanceof PersonItem) {
                            // item is a speaker
                            key = EyeGuideCFApp.getInstance().getString(R.string.top_speaker_text);
                            headerTitle = EyeGuideCFApp.getInstance().getString(R.string.top_speakers_text);
                        } else if (existingCompany instanceof Product) {
                            // item is a product
                            key = EyeGuideCFApp.getInstance().getString(R.string.top_product_text);
                            headerTitle = EyeGuideCFApp.getInstance().getString(R.string.top_products_text);
                        } else if (entry.getGroup() instanceof CompanyQuery && ((CompanyQuery) entry.getGroup()).hasStands()) {
                            // item is a company
                            key = EyeGuideCFApp.getInstance().getString(R.string.company_text_main_exhibitor);
                            headerTitle = null;
                        } else {
                            // item is a sponsor
                            key = EyeGuideCFApp.getInstance().getString(R.string.sponsor_text);
                            headerTitle = EyeGuideCFApp.getInstance().getString(R.string.sponsors_text);
                        }
                    } else {
                        headerTitle = null;
                    }

                    // The SectionItem keeps the raw sort key while the visible header text may be
                    // the localized label.
                    SectionItem sItem = new SectionItem(new String(new char[] { curKey }));
                    addSeparatorItem(sortedItems, sectionItems, separatorIndices, key, sItem);

                    lastKey = curKey;
                } else if (headerTitle != null) {
                    // When a second item shares a blank-key header, that header is renamed to the
                    // plural title: with sortedItems ending in [singular header, item A], adding
                    // item B finds the header at size minus 2, and clearing headerTitle makes this
                    // happen once.
                    Item offset = sortedItems.get(sortedItems.size() - 2);
                    if (offset instanceof TitledItem) {
                        ((TitledItem) offset).setTitle(headerTitle);
                    }
                    headerTitle = null;
                }
                break;
            default:
                break;
            }
            // The item is added after any header created for it, so a header precedes its first
            // item.
            sortedItems.add(item);

            // NOW_NEXT computes the label after the item is placed, so the next separator lands
            // after it; on that path lastHedearKey becomes the label and the normal update is
            // skipped.
            if (entry.getSortMode() == SortOrder.NOW_NEXT) {
                String signature = entry.getComparator().getSectionLabel(items, item);
                if (!curHeaderKey.equals(signature) || !" ".equals(signature)) {
                    addNextSeparator(sortedItems, items, sectionItems, separatorIndices, entry.getComparator().getSectionTitle(items, item),
                            new SectionItem(entry.getComparator().getSectionKey(items, item), signature));
                    lastHedearKey = signature;
                    continue;
                }
            }

            lastHedearKey = curHeaderKey;
        }

        markSessionBoundaries(sortedItems);
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Localized type name for a type header, matched by exact class so subclasses get the empty
     * default; Vehicle and Job have only a plural text.
     */
    private String typeLabel(Class clazz, boolean plural) {
        if (Stand.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(plural ? R.string.companies_text : R.string.company_text);
        } else if (ThemeRecord.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(plural ? R.string.themes_text : R.string.theme_text);
        } else if (Product.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(plural ? R.string.products_text : R.string.product_text);
        } else if (Lecture.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(plural ? R.string.talks_text : R.string.talk_text);
        } else if (Vehicle.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(R.string.vehicles_text);
        } else if (Job.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(R.string.jobs_text);
        } else {
            return "";
        }
    }

    /**
     * Short form of typeLabel, used as the SectionItem key of type headers.
     */
    private String typeShortLabel(Class clazz) {
        if (Stand.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(R.string.companies_short_text);
        } else if (ThemeRecord.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(R.string.themes_short_text);
        } else if (Product.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(R.string.products_short_text);
        } else if (Lecture.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(R.string.talks_short_text);
        } else if (Vehicle.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(R.string.vehicles_short_text);
        } else if (Job.class.equals(clazz)) {
            return EyeGuideCFApp.getInstance().getString(R.string.jobs_short_text);
        } else {
            return "";
        }
    }

    /**
     * A separator of a single space means no header; otherwise a TitledItem is appended and its
     * position recorded, keeping sectionItems and separatorIndices in step.
     */
    private void addSeparatorItem(ArrayList<Item> sortedItems, ArrayList<SectionItem> sectionItems, ArrayList<Integer> separatorIndices, String separator, SectionItem sItem) {
        if (" ".equals(separator)) {
            return;
        }

        sortedItems.add(new TitledItem(separator));
        sectionItems.add(sItem);
        separatorIndices.add(sortedItems.size() - 1);
    }

    /**
     * Keeps a single next separator: the header at the first recorded index is removed and both
     * lists reset before a new SimpleItem is appended. Starting empty with three items each
     * triggering it, the separator sits at 1 after the first item and at 2 after the second, and
     * none is added after the third because sortedItems is no longer shorter than originalItems.
     */
    private void addNextSeparator(final ArrayList<Item> sortedItems, ArrayList<Item> originalItems, ArrayList<SectionItem> sectionItems, ArrayList<Integer> separatorIndices,
            String separator, SectionItem sItem) {
        if (" ".equals(separator)) {
            return;
        }

        int offset = -1;
        if (separatorIndices.size() > 0) {
            if (separatorIndices.get(0) != null) {
                offset = separatorIndices.get(0);
            }

            if (offset >= 0) {
                sortedItems.remove(offset);
                separatorIndices.clear();
                sectionItems.clear();
            }
        }

        if (sortedItems.size() < originalItems.size()) {
            Item next = new SimpleItem(separator, EyeGuideCFApp.getInstance().getString(R.string.talk_separator_next));
            sortedItems.add(next);
            sectionItems.add(sItem);
            separatorIndices.add(sortedItems.size() - 1);
        }
    }

    /**
     * Same text as boothKeyOrDash, but a localized no-booth text replaces the dash for display.
     */
    String boothLabel(ValueGroup[] groups) {
        if (groups != null && groups.length > 0) {
            return groups[0].getName().toUpperCase();
        } else {
            return EyeGuideCFApp.getInstance().getString(R.string.separator_no_booth);
        }
    }

    /**
     * addSectionItems starts a header whenever the key differs from the previous item's, so items
     * sharing a key get a single header only if the order chosen here keeps them adjacent.
     */
    protected void sortItems(ArrayList<Item> items, SectionEntry entry) {
        // sort items according to the entry's sort mode
        SortOrder sortMode = entry.getSortMode();
        SectionProvider sections = entry.getComparator();

        switch (sortMode) {
        case CUSTOM:
        case NOW_NEXT:
            // The SectionProvider doubles as the comparator, so it must be set for these modes.
            Collections.sort(items, sections);
            break;
        case S_ORDER_NUMERICS_LAST:
        case S_ORDER_NUMERICS_FIRST:
            Collections.sort(items, new AlphabeticalComparator(sortMode == SortOrder.S_ORDER_NUMERICS_FIRST));
            break;
        case HALL_AND_S_ORDER:
        case HALL_AND_BOOTH:
            for (int i = 0; i < items.size(); i++) {
                MultiValueItem item = (MultiValueItem) items.get(i);
                MultiValueItem[] copies = item.splitByValues();

                if (copies != null) {
                    // Copies are inserted before the original and the index skips past them, so
                    // the original is reached and then left behind: with two copies at i=0 the
                    // list starts [c1, c2, original], i becomes 2, then 3 after the loop step.
                    items.addAll(i, Arrays.asList(copies));
                    i += copies.length;
                }
            }
            Collections.sort(items, sortMode == SortOrder.HALL_AND_BOOTH ? new ConcatenatedNameComparator() : new EntityComparator());
            break;
        case COUNTRY:
            Collections.sort(items, new CollatedNameComparator());
            break;
        case NONE:
        case MANUAL:
            break;
        }
    }

    /**
     * Marks each Lecture selected, then clears the most recent one once a SimpleItem has been seen
     * or the list ends. For [L1, L2, separator, L3] only L1 stays selected: L2 is cleared at the
     * separator and L3 because it is last. A SimpleItem seen before any Lecture clears the next
     * Lecture as soon as it appears.
     */
    private void markSessionBoundaries(ArrayList<Item> items) {
        if (items == null || items.size() <= 0) {
            return;
        }
        Lecture currSession = null;
        SimpleItem currSeparator = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Lecture) {
                currSession = (Lecture) items.get(i);
                currSession.setSelected(true);
            } else if (items.get(i) instanceof SimpleItem) {
                currSeparator = (SimpleItem) items.get(i);
            }

            // unselect if it's the last presented item
            if (i == items.size() - 1 && currSession != null) {
                currSession.setSelected(false);
            }
            // unselect once a separator has been seen
            if (currSeparator != null && currSession != null) {
                currSession.setSelected(false);
                currSeparator = null;
            }
        }
    }

    /**
     * True only after a build has run with caching enabled, which is what createAdapter requires.
     */
    public boolean isCacheReady() {
        return cacheEnabled && cache != null;
    }

    private void buildSection(final SectionEntry entry, ArrayList<Item> items, final ArrayList<Item> sortedItems, final ArrayList<SectionItem> sectionItems,
            final ArrayList<Integer> separatorIndices) {
        // sort items according to the entry's sort mode
        sortItems(items, entry);
        // add items to the list while adding section items
        addSectionItems(entry, items, sortedItems, sectionItems, separatorIndices);
    }

    /**
     * Copies the section lists into arrays for the factory and shows the Result to the subclass
     * first; cached builds call onResultReady again on every call.
     */
    private SectionedListAdapter buildAdapter(final List<SectionEntry> entries, final Result cache, ItemAdapter baseAdapter) {
        SectionItem[] sectionArray = new SectionItem[cache.sectionItems.size()];
        cache.sectionItems.toArray(sectionArray);

        Integer[] separatorArray = new Integer[cache.separatorIndices.size()];
        cache.separatorIndices.toArray(separatorArray);

        onResultReady(cache);

        return this.factory.create(baseAdapter, cache.items, cache.sectionCount, sectionArray, separatorArray);
    }

    /**
     * Builds a filtered list from the items already loaded by createAdapterFor. Each entry is
     * copied so the loaded entries keep their full item lists, and the fresh Result is not stored
     * in cache.
     */
    public SectionedListAdapter createAdapter(ItemAdapter baseAdapter, String filter) {
        if (!cacheEnabled || cache == null) {
            throw new RuntimeException("Caching must be enabled! Generate base data first call getAdapter");
        }

        Result ar = new Result();
        ArrayList<SectionEntry> entries = new ArrayList<SectionEntry>();

        for (SectionEntry cEntry : this.entries) {
            SectionEntry entry = cEntry.copy();
            entry.setItems(filterItems(cEntry.items, filter));

            entries.add(entry);
        }

        collectSections(entries, ar);

        return buildAdapter(entries, ar, baseAdapter);
    }

    protected abstract void onResultReady(Result ar);

    public SectionedListAdapter createAdapterForFilter(String filter) {
        return createAdapter(null, filter);
    }

    /**
     * The filter is looked up for the first item only, so all items of an entry are matched with
     * it. An empty input is returned as the same list, and with no registered filter the entry
     * becomes empty.
     */
    private ArrayList<Item> filterItems(ArrayList<Item> items, String what) {
        ArrayList<Item> out = new ArrayList<Item>();

        if (items.isEmpty()) {
            return items;
        }

        SectionFilter filter = SectionFilterRegistry.getInstance().getFilter(items.get(0), what);

        if (filter == null) {
            return out;
        }

        for (Item item : items) {
            if (filter.matches(what, item)) {
                out.add(item);
            }
        }

        return out;
    }

    /**
     * Builds with no base adapter; createAdapterForFilter does the same for filtered lists.
     */
    public SectionedListAdapter createDefaultAdapter() {
        return createAdapterFor(null);
    }

    /**
     * Appends each entry's section, in entry order, to the shared Result lists, with a type header
     * before an entry when more than one item class is registered, headers are enabled and at
     * least two entries have items.
     */
    private void collectSections(final List<SectionEntry> entries, Result result) {
        if (result == null || sectionClasses == null) {
            AppLogger.logSource(SectionSortAdapter.class, "weird");
        }

        result.sectionCount = sectionClasses.size();
        boolean hasItems = false;
        int nonEmptySections = 0;

        for (SectionEntry entry : entries) {
            if (!entry.getItems().isEmpty()) {
                nonEmptySections++;
            }
        }
        for (SectionEntry entry : entries) {
            // now add and sort items that are bound to this section
            ArrayList<Item> sectionItems = entry.items;
            // With two registered classes, both entries non-empty and headers on, sectionCount
            // goes from 2 to 4, one per type header.
            if (sectionItems.size() > 0 && sectionClasses.size() > 1 && showHeaders && nonEmptySections > 1) {
                // add a separator of the type of content
                addSeparatorItem(result.items, result.sectionItems, result.separatorIndices, typeLabel(entry.getGroup().getItemClass(), true), new SectionItem(typeShortLabel(entry.getGroup()
                        .getItemClass()), typeLabel(entry.getGroup().getItemClass(), true)));
                result.sectionCount++;
                hasItems = true;
            }
            // hasItems is never reset, so this extra count happens at most once per build and not
            // at all after a type header was counted.
            if (!hasItems && entry.getIndex() <= sectionItems.size() && entry.getIndex() >= 0) {
                result.sectionCount++;
                hasItems = true;
            }

            // Sorting happens in place on entry.items, so the loaded lists stay sorted afterwards.
            buildSection(entry, sectionItems, result.items, result.sectionItems, result.separatorIndices);
        }
    }

    /**
     * Loads and validates all entries and builds the full list; with caching enabled the first
     * Result is kept and later calls only rebuild the adapter from it, while without caching each
     * call reloads from the repositories.
     */
    public SectionedListAdapter createAdapterFor(ItemAdapter baseAdapter) {
        if (!cacheEnabled || cache == null) {
            cache = new Result();

            for (SectionEntry entry : entries) {
                // Items are loaded in LIST mode and reported one entry at a time, before
                // onSectionsAdded, which must register item classes before collectSections reads
                // sectionClasses.
                entry.setItems(entry.getGroup().findAll(LoadMode.LIST));
                onSectionAdded(entry);
            }

            onSectionsAdded(entries);
            collectSections(entries, cache);
        }

        return buildAdapter(entries, cache, baseAdapter);
    }

    protected abstract void onSectionsAdded(final List<SectionEntry> entries);

    protected abstract void onSectionAdded(SectionEntry entry);

}
