package de.teldatix.android.eyeguidecf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.content.ContentLoader;
import de.teldatix.android.eyeguidecf.content.PackType;
import de.teldatix.android.eyeguidecf.data.cache.base.TitledItem;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb.FavouritesTable;
import de.teldatix.android.eyeguidecf.list.adapter.EditModeControl;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The exhibitor list pages on the bundled sample fair: the theme filter, the alpha filter and
 * the manual order of favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class ListFilterAndOrderTest {

    @Before
    public void installBundledDataPack() throws Exception {
        long version = ContentLoader.getBundledVersion(PackType.DATABASE);
        File root = new File(ContentLoader.getDirectory(PackType.DATABASE), Long.toString(version));
        root.mkdirs();
        EyeGuideCFApp.getInstance().extractAssetZip("data", root);
        EyeGuideCFApp.getInstance().putStringPref("data", Long.toString(version));
        DataStore.INSTANCE.close();
        EyeGuideCFApp.getInstance().loadConfigs();
    }

    @After
    public void closeDatabase() {
        DataStore.INSTANCE.close();
    }

    @Test
    public void themeFilterNarrowsTheExhibitorList() throws Exception {
        BaseSearchPage page = companiesPage();
        Filter filter = new Filter();
        // powder coatings or spray guns
        filter.addGroup("Coatings", Arrays.asList("T12", "T21"), null);
        assertEquals(Arrays.asList("F01", "F03", "F06"), companies(load(page, filter)));

        // a theme the page forces narrows it further; the page state keeps both
        filter.setThemeFilter("T1");
        Filter restored = Filter.fromJson(new JSONObject(filter.toJson().toString()));
        assertEquals(Arrays.asList("F01", "F06"), companies(load(page, restored)));
    }

    @Test
    public void alphaFilterNarrowsTheSections() throws Exception {
        SectionBuilder sections = companiesPage().createLoader(null, SortOrder.S_ORDER_NUMERICS_FIRST, null);
        sections.setCacheEnabled(true);
        assertEquals(12, companies(sections.createAdapterFor(null)).size());

        SectionedListAdapter filtered = sections.createAdapterForFilter("POWDER");
        assertEquals(Arrays.asList("F13", "F06"), companies(filtered));
        // one letter header per remaining company
        assertEquals(Arrays.asList("A", "F"), headers(filtered));
    }

    @Test
    public void manualOrderOfFavouritesIsKept() throws Exception {
        FavouriteDb.attachFavouriteDb();
        for (String id : new String[]{"F11", "F02", "F06"}) {
            BuiltQuery insert = FavouritesTable.insertFavourite(id, Stand.class, null, 4, null);
            Database.getInstance().execSqlWithArgs(insert.getSql(), insert.getArgs());
        }
        SyncManager.getInstance().setFavoriteSort(Stand.class, SortOrder.MANUAL);
        FavoritesPage page = (FavoritesPage) ViewControllerFactory2.getInstance()
                .createViewController(AppUriBuilder.companiesUri(), null);

        page.loader = page.createLoader(null, page.getSortMode(), null);
        page.loader.setCacheEnabled(true);
        SectionedListAdapter adapter = page.loader.createAdapterFor(null);
        assertTrue(adapter instanceof EditModeControl);
        assertEquals(Arrays.asList("F11", "F02", "F06"), companies(adapter));

        // drag the last row to the top, leave the page, open it again
        ((EditModeControl) adapter).swapItems(2, 0);
        page.onPause();
        assertEquals(Arrays.asList("F06", "F02", "F11"),
                companies(page.createLoader(null, page.getSortMode(), null).createAdapterFor(null)));
    }

    private static BaseSearchPage companiesPage() throws Exception {
        Uri uri = new Uri.Builder().scheme("paintexpo").authority(EyeGuideCFApp.getInstance().companiesHost).build();
        return (BaseSearchPage) ViewControllerFactory.getInstance().createViewController(uri, null);
    }

    private static SectionedListAdapter load(BaseSearchPage page, Filter filter) throws Exception {
        return page.createLoader(filter, SortOrder.S_ORDER_NUMERICS_FIRST, null).createAdapterFor(null);
    }

    private static List<String> companies(SectionedListAdapter adapter) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Stand) {
                keys.add(((Stand) adapter.getItem(i)).getKey());
            }
        }
        return keys;
    }

    private static List<String> headers(SectionedListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof TitledItem) {
                titles.add(((TitledItem) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }
}
