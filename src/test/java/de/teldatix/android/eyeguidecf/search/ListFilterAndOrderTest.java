/*
 * Checks, below the UI, that the theme filter narrows the exhibitor loader's results and survives
 * a JSON round trip of the page state. The @Before step installs the bundled data pack as the
 * current database version and reloads the configs. The @After step closes the DataStore so the
 * next test opens the database anew. The test builds the companies page through
 * ViewControllerFactory, loads an adapter for a given Filter and reads the keys of its Stand
 * items.
 */
package de.teldatix.android.eyeguidecf.search;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.content.ContentLoader;
import de.teldatix.android.eyeguidecf.content.PackType;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;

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
 * The exhibitor list page on the bundled sample fair: the theme filter kept in the page state.
 */
@RunWith(RobolectricTestRunner.class)
public class ListFilterAndOrderTest {

    @Before
    public void installBundledDataPack() throws Exception {
        // The pack is extracted into a directory named after the bundled version, and the "data"
        // preference is set to the same version string.
        long version = ContentLoader.getBundledVersion(PackType.DATABASE);
        File root = new File(ContentLoader.getDirectory(PackType.DATABASE), Long.toString(version));
        root.mkdirs();
        EyeGuideCFApp.getInstance().extractAssetZip("data", root);
        EyeGuideCFApp.getInstance().putStringPref("data", Long.toString(version));
        // The DataStore is closed before loadConfigs so no connection to an earlier database stays
        // open.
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
        // The filter is written to JSON, turned to a string and parsed back, so the assertion
        // proves that both the group and the forced theme T1 survive; F03 drops out under T1.
        Filter restored = Filter.fromJson(new JSONObject(filter.toJson().toString()));
        assertEquals(Arrays.asList("F01", "F06"), companies(load(page, restored)));
    }

    private static BaseSearchPage companiesPage() throws Exception {
        // The URI has the app scheme and the configured companies host with no path or query,
        // which yields the plain exhibitor list page; the cast holds for this host.
        Uri uri = new Uri.Builder().scheme("paintexpo").authority(EyeGuideCFApp.getInstance().companiesHost).build();
        return (BaseSearchPage) ViewControllerFactory.getInstance().createViewController(uri, null);
    }

    private static SectionedListAdapter load(BaseSearchPage page, Filter filter) throws Exception {
        // The loader gets the filter, the numerics-first sort order and null;
        // createAdapterFor(null) then builds the sectioned adapter.
        return page.createLoader(filter, SortOrder.S_ORDER_NUMERICS_FIRST, null).createAdapterFor(null);
    }

    private static List<String> companies(SectionedListAdapter adapter) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Section headers are not Stand objects, so only exhibitor rows add keys, in adapter
            // order.
            if (adapter.getItem(i) instanceof Stand) {
                keys.add(((Stand) adapter.getItem(i)).getKey());
            }
        }
        return keys;
    }
}
