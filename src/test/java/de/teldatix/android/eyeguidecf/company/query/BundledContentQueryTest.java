/*
 * Installs the bundled data pack before each test and runs two list queries against it, checking
 * the order of the keys they return. The pack is unpacked into a directory named after its bundled
 * version, and that version is stored in the "data" preference. The DataStore is then closed, so
 * the queries open the installed pack.
 */
package de.teldatix.android.eyeguidecf.company.query;

import static org.junit.Assert.assertEquals;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.appointments.LectureQuery;
import de.teldatix.android.eyeguidecf.content.ContentLoader;
import de.teldatix.android.eyeguidecf.content.PackType;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.database.DataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs list queries of the app on the bundled data pack (assets data.zip, built from
 * src/main/packs by build.py), installed the way ContentLoader installs it.
 */
@RunWith(RobolectricTestRunner.class)
public class BundledContentQueryTest {

    @Before
    public void installBundledDataPack() throws Exception {
        long version = ContentLoader.getBundledVersion(PackType.DATABASE);
        File root = new File(ContentLoader.getDirectory(PackType.DATABASE), Long.toString(version));
        // mkdirs creates the version directory and any missing parents before the zip is extracted
        // into it.
        root.mkdirs();
        EyeGuideCFApp.getInstance().extractAssetZip("data", root);
        EyeGuideCFApp.getInstance().putStringPref("data", Long.toString(version));
        DataStore.INSTANCE.close();
    }

    @After
    public void closeDatabase() {
        // Closed again so the next test's install does not find the database still open.
        DataStore.INSTANCE.close();
    }

    @Test
    public void companiesOfAThemeComeInTheThemesOrder() {
        ThemeCompanyQuery query = new ThemeCompanyQuery("T12");
        // relation order first (Acme Powder Division and Fine Powder have '01', Acme Coatings '02'),
        // then the company's own sort key
        assertEquals(Arrays.asList("F13", "F06", "F01"), keys(query.findAll(LoadMode.LIST)));
        // The raw query counts the same three rows the list shows.
        assertEquals(3, CursorValues.countRows(query.createQuery()));
    }

    @Test
    public void talksComeByStartTime() {
        List<String> keys = keys(new LectureQuery().findAll(LoadMode.LIST));
        assertEquals(Arrays.asList("TK01", "TK02", "TK03", "TK03.1", "TK03.2", "TK04", "TK05", "TK06", "TK07", "TK08"), keys);
    }

    private static List<String> keys(List<Item> items) {
        List<String> keys = new ArrayList<>();
        for (Item item : items) {
            keys.add(item.getKey());
        }
        return keys;
    }
}
