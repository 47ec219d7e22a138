/*
 * Lists a theme record's ThemeQuery entries together with a section of companies (Stand items).
 * createLoader picks the company source from the filter and the record's flags. With flag 64 and a
 * non-empty filter, it uses a FirmListQuery that combines the filter's company query with
 * ThemeCompanyQuery. With any other non-empty filter, it uses the filter's Stand query. With no
 * filter, it uses ThemeCompanyQuery directly, placed first only when every company carries flag 4.
 * onSectionChanged runs only for the company section and resets filterActive, sortOrders and
 * useCustomAlphaFilter, which isEditable, getSortModes and the next createLoader read.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.list.adapter.sort.NumericOrderSorter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.company.query.CompanyFilterQuery;
import de.teldatix.android.eyeguidecf.company.query.FirmListQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.company.query.ThemeCompanyQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ThemeCompanySearch extends SearchableList implements SectionCallback {

    /**
     * Changed only by onSectionChanged; false until a company section has reported.
     */
    private boolean filterActive = false;

    /**
     * Starts with the default order only; onSectionChanged may add HALL_AND_S_ORDER and COUNTRY.
     */
    private SortOrder[] sortOrders = new SortOrder[] { AppConfig.defaultSortOrder };

    /**
     * Read once from the main config key "sortByCountryEnabled" (default false); when true,
     * COUNTRY is appended to the sort modes.
     */
    private boolean sortByCountry;

    public ThemeCompanySearch(ThemeRecord database, Uri currentUri, ViewControllerHost pageBuilder) {
        // The initial sort order comes from AtStandSearch.loadSortOrder.
        super(database, null, currentUri, pageBuilder, AtStandSearch.loadSortOrder());

        this.sortByCountry = EyeGuideCFApp.getInstance().getMainConfig().optBoolean("sortByCountryEnabled", false);
    }

    @Override
    public boolean isEditable() {
        return filterActive;
    }

    @Override
    public SortOrder[] getSortModes() {

        return sortOrders;
    }

    @Override
    public Class getLoaderClass() {
        return Stand.class;
    }


    @Override
    protected Filter createDefaultFilter() {
        // Without flag 64 the filter is limited to this record's id as country filter. A parent
        // other than "-1" adds a theme filter using the parent's filter id, or its own id when
        // that is empty. Empty PLZ (PRAFIX) and STADT (INNER) conditions are always added.
        Filter f = new Filter();

        if(!database.hasFlag(64)) {
            f.setCountryFilter(database.getId());
        }

        if(!"-1".equals(database.getParentId())) {
            // The parent is looked up on each call; if it is not found, no theme filter is set.
            ThemeRecord currentTheme = (ThemeRecord) new ThemeQuery().findOne(LoadMode.LIST, database.getParentId());
            if (currentTheme != null) {
                if(TextUtils.isEmpty(currentTheme.getFilterId())) {
                    f.setThemeFilter(currentTheme.getId());
                } else {
                    f.setThemeFilter(currentTheme.getFilterId());
                }
            }
        }
        f.addCondition(R.string.plz_text, new FilterCondition("FIRMEN", "PLZ", "", FilterCondition.CompareType.PRAFIX));        
        f.addCondition(R.string.city_text, new FilterCondition("FIRMEN", "STADT", "", FilterCondition.CompareType.INNER));
        return f;
    }


    @Override
    protected SectionSortAdapter createLoader(Filter filter, SortOrder sortMode,
            String alphaFilter) throws Exception {
        ThemeQuery mainQuery = null;

        // Flag-8 records never offer HALL_AND_S_ORDER in onSectionChanged, so a restored
        // HALL_AND_S_ORDER falls back to the default here.
        if(database.hasFlag(8) && sortMode == SortOrder.HALL_AND_S_ORDER) {
            sortMode = AppConfig.defaultSortOrder;
        }

        // The possibly replaced order is what gets saved.
        EyeGuideCFApp.getInstance().putStringPref("lastSortOrder", sortMode.toString());

        // useCustomAlphaFilter is true only after a company section came up empty; then a
        // non-empty alpha filter searches ThemeQuery from the resolved root instead of this
        // record's own id.
        if(useCustomAlphaFilter && !TextUtils.isEmpty(alphaFilter)) {
             mainQuery = new ThemeQuery(Stand.class, alphaFilter, ThemeQuery.resolveRoot(database));
        } else {
             mainQuery = new ThemeQuery(database.getId(), Stand.class);
        }
        
        SectionSortAdapter loader = new NumericOrderSorter(true);
        
        if(database.hasFlag(64) && filter != null && !filter.isEmpty()) {
            CompanyFilterQuery fq = (CompanyFilterQuery) filter.queryFor(Stand.class);
            ThemeCompanyQuery tbq = new ThemeCompanyQuery(database.getId());
            // Theme sections use the default order and no callback; the company section uses
            // sortMode with this as callback, so only company sections reach onSectionChanged.
            loader.addSection(mainQuery, AppConfig.defaultSortOrder, false);
            loader.addSection(new FirmListQuery(fq, tbq), sortMode, true, this);
        } else if(filter != null && !filter.isEmpty()) {
            loader.addSection(mainQuery, AppConfig.defaultSortOrder, false);
            loader.addSection(filter.queryFor(Stand.class), sortMode, true, this);
        } else {
            ItemRepository mainCompanyQuery = new ThemeCompanyQuery(database.getId());
            // Companies are loaded here, in LIST mode, only to choose the order; a null or empty
            // list keeps themes first.
            List<Item> contents = mainCompanyQuery.findAll(LoadMode.LIST);
            // companies come first only when every loaded company carries flag 4
            boolean needsSearchFirst = false;
            if (contents != null && !contents.isEmpty()) {
                needsSearchFirst = true;
                // Example: three companies where the second lacks flag 4 stop the loop there, and
                // themes stay first.
                for (Item item : contents) {
                    if (!((Stand) item).hasFlag(4)) {
                        needsSearchFirst = false;
                        break;
                    }
                }
            }            
            if (needsSearchFirst) {
                loader.addSection(mainCompanyQuery, sortMode, true, this);
                loader.addSection(mainQuery, AppConfig.defaultSortOrder, false);
            } else {
                loader.addSection(mainQuery, AppConfig.defaultSortOrder, false);
                loader.addSection(mainCompanyQuery, sortMode, true, this);
            }
        }

        return loader;
    }

    @Override
    public void onItemsAdded(List<Item> items) {
    }

    @Override
    public void onEntriesSorted(List<SectionEntry> entries) {
    }

    @Override
    public void onSectionChanged(ItemRepository forLoader,
            List<Item> forObjects) {
              
        boolean isCompanyQuery = forLoader instanceof ThemeCompanyQuery;

        // && binds tighter than ||, so the empty check applies only to ThemeCompanyQuery;
        // FirmListQuery and CompanyFilterQuery count even when empty.
        if(isCompanyQuery && !forObjects.isEmpty() || forLoader instanceof FirmListQuery|| forLoader instanceof CompanyFilterQuery) {
            // Needs "filterEnabled" in the main config; a plain ThemeCompanyQuery also needs at
            // least 10 items, so 9 companies leave the page not editable and 10 make it editable.
            filterActive = EyeGuideCFApp.getInstance().getMainConfig().optBoolean("filterEnabled", false) && (!isCompanyQuery || forObjects.size() >= 10) ;
            if (database.hasFlag(8)) {
                sortOrders = new SortOrder[] {  AppConfig.defaultSortOrder };
            } else {
                sortOrders = new SortOrder[] {  AppConfig.defaultSortOrder, SortOrder.HALL_AND_S_ORDER };
            }
            if(sortByCountry) {
                // Copies the array to append COUNTRY last, for example giving default,
                // HALL_AND_S_ORDER, COUNTRY.
                ArrayList<SortOrder> newOrders = new ArrayList<SortOrder>(Arrays.asList(this.sortOrders));
                newOrders.add(SortOrder.COUNTRY);
                sortOrders = newOrders.toArray(new SortOrder[newOrders.size()]);

            }
            // With companies shown, alpha searches stay within this record.
            useCustomAlphaFilter = false;
        }  else {
            filterActive = false;
            sortOrders = new SortOrder[] { AppConfig.defaultSortOrder };
            // No usable company list: only the default sort remains, and "searchInAllThemes"
            // (default true) decides whether the next alpha search uses the resolved root.
            useCustomAlphaFilter = EyeGuideCFApp.getInstance().getMainConfig().optBoolean("searchInAllThemes", true);
        }
    }

    
    @Override
	public int getResultLimit() {
		return -1;
	}

	@Override
    public Uri getUriFor(Item item) {
        if(item instanceof ThemeRecord) {
            ThemeRecord r = (ThemeRecord) item;
           return AppUriBuilder.titledIdUri(r.getId(), r.getTitleText());


        } else if(item instanceof Stand) {
            return AppUriBuilder.companyUri((item.getId()));
        }
           
        return null;
    }

    @Override
    public void populateMenu(Menu menu) {
        super.populateMenu(menu);
        // Flag 1 shows the map item, creating it with an icon and pinned to the action bar when it
        // is missing; without the flag, an existing item is only hidden.
        boolean mapAdded = database.hasFlag(1);
        MenuItem mapItem = menu.findItem(R.id.custom_menu_themes_companies_show_on_map);


        if(mapAdded) {
            if(mapItem != null) {
                mapItem.setVisible(true);
            } else {
                mapItem = menu.add(0, R.id.custom_menu_themes_companies_show_on_map, 0, R.string.view_on_map_text);
                // setShowAsAction exists only from API level 11, so older devices get the item
                // without it.
                if (Build.VERSION.SDK_INT >= 11) {
                    mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }                
                mapItem.setIcon(R.drawable.navbarmap);
                mapItem.setVisible(true);
            }
        } else {
            if(mapItem != null) {
                mapItem.setVisible(false);
            }
        }
    }

    @Override
    public Uri getUriAt(int menuId) {
        // The map item opens the section of MapManager's root stop with this record's title and
        // id; any other menu id gives null.
        if(menuId == R.id.custom_menu_themes_companies_show_on_map) {
            return AppUriBuilder.buildSectionUri(MapManager.getInstance().getRootStop().getId(), database.getTitle(), database.getId());


        }
        return null;
    }


}
