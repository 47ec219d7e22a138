/*
 * Serves read-only lookups over the event's SQLite data (companies, brands, themes, stands, maps,
 * products, vehicles, press infos, beacons) through one shared Database that is opened lazily on
 * the first query. Every lookup goes through query(), which opens the default database if needed
 * and runs parameterised SQL. Find methods map the first row through a model factory; list methods
 * map every row. Both close their cursor. Methods returning a Cursor hand it to the caller, who
 * must close it. importSqlScript works on its own connection to a given file. close() drops the
 * shared one, and the next query reopens it.
 */
package de.teldatix.android.eyeguidecf.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.model.Brand;
import de.teldatix.android.eyeguidecf.model.BeaconSighting;
import de.teldatix.android.eyeguidecf.model.Category;
import de.teldatix.android.eyeguidecf.model.Company2;
import de.teldatix.android.eyeguidecf.model.Exhibitor;
import de.teldatix.android.eyeguidecf.model.Hall;
import de.teldatix.android.eyeguidecf.model.Plan;
import de.teldatix.android.eyeguidecf.model.PressInfo;
import de.teldatix.android.eyeguidecf.model.Vehicle;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public enum DataStore
{
    /**
     * The single enum constant makes this one shared store per class loader; all callers reach it
     * through INSTANCE.
     */
    INSTANCE;

    /**
     * Shared connection: null until initHelper first runs and again after close(), which is how a
     * later query knows to reopen it.
     */
    private Database sqliteHelper = null;

    private Map<String, String> queryHashCache = new Hashtable<>();

    public String findCompanyIdByParentAndThema(String parentId, String themaId)
    {
        Cursor cursor = query("select firmen.persistente_id from firmen " +
              "where firmen.parent_id = ? and firmen.id in " +
              "(select firma_id from firmen_themen_rel where thema_id = ?)", parentId, themaId);
        String pId = null;
        // With several matching companies the first row returned wins, because the SQL has no
        // ORDER BY. Null means no company under that parent is linked to the theme.
        if (cursor.moveToFirst())
        {
            pId = cursor.getString(0);
        }
        cursor.close();
        return pId;
    }

    public Brand findBrandById(String id)
    {
        Brand result = null;
        Cursor cursor = query("SELECT * FROM marken WHERE id = ?", id);
        if (cursor.moveToFirst())
        {
            result = Brand.fromCursor(cursor);
        }
        cursor.close();
        return result;
    }

    public List<Brand> listBrandsByCompany(String companyId)
    {
        Cursor cursor = query("SELECT * from marken WHERE firma_id = ? ORDER BY S_ORDER", companyId);
        // getCount presizes the list to the row count, and iteration starts from before the first
        // row so moveToNext visits every row.
        List<Brand> brands = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext())
        {
            brands.add(Brand.fromCursor(cursor));
        }
        cursor.close();
        return brands;
    }

    public List<Company2> listCompaniesByPerson(String pId)
    {
        List<Company2> companies = new ArrayList<>();
        // firmen.id is repeated under the alias _id ahead of all firmen columns.
        Cursor cursor = query("SELECT firmen.id as _id , firmen.* FROM firmen WHERE firmen.id IN " +
                "(SELECT firma_id FROM firmen_personen_rel WHERE person_id = ?)",pId );
        while (cursor.moveToNext())
        {
            companies.add(Company2.fromObject(cursor));
        }
        cursor.close();
        return companies;
    }

    @SneakyThrows
    public synchronized void importSqlScript(String databasePath, String sqlScriptPath)
    {
        Database db = new Database();
        db.open(databasePath);
        BufferedReader breader = null;
        try
        {
            db.logFirstValue("PRAGMA synchronous = OFF");
            db.logFirstValue("PRAGMA journal_mode = OFF");

            FileReader fr = new FileReader(new File(sqlScriptPath));
            breader = new BufferedReader(fr);
            // All statements run in one transaction. It is committed only after the whole file has
            // been read, so an exception leaves it uncommitted and the finally block just closes
            // the connection.
            db.beginTransaction();
            String line = null;
            String preFix = "";
            while ((line = breader.readLine()) != null)
            {
                // A held partial statement is glued in front of the new line, restoring the
                // newline that readLine stripped.
                if (!preFix.isEmpty())
                {
                    line = preFix + line;
                    preFix = "";
                }
                // an odd number of quotes means the statement continues on the next line
                if (countChar(line, '\'') % 2 != 0)
                {
                    preFix = line + "\n";
                    continue;
                }
                // Each complete line is sent as one statement, so the script must hold one
                // statement per line apart from quoted newlines.
                db.execSql(line);
            }
            db.commitTransaction();
            breader.close();
            fr.close();
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            db.close();
            if (breader != null)
            {
                breader.close();
            }
        }

    }

    /**
     * Plain occurrence count; an empty line gives 0, which counts as even.
     */
    private int countChar(String line, char c)
    {
        int count = 0;
        for (int p = 0; p < line.length(); p++)
        {
            if (line.charAt(p) == c)
                ++count;
        }
        return count;
    }

    public Company2 findCompanyById(String id)
    {
        Company2 result = null;
        Cursor cursor = query("select * from firmen where id = ?", id);
        if (cursor.moveToFirst())
        {
            result = Company2.fromObject(cursor);
        }
        cursor.close();
        return result;
    }

    private synchronized void initHelper()
    {
        if (sqliteHelper == null)
        {
            sqliteHelper = new Database();
            sqliteHelper.openDefault();
        }
    }

    public List<Category> listThemesByParent(String id)
    {
        List<Category> themas = new ArrayList<>();
        // For each child company of the parent, only the smallest linked thema_id is kept (grouped
        // per firma_id). Themes shared between children then collapse through IN. Example: child A
        // links themes 5 and 9, child B links 7, giving themes 5 and 7 ordered by S_ORDER.
        String selection = "select * from themen where themen.id in " +
                "(select min(firmen_themen_rel.thema_id) from firmen_themen_rel where firmen_themen_rel.firma_id in " +
                "(select id from firmen where firmen.parent_id = ?)" +
                " group by firmen_themen_rel.firma_id)" +
                " order by themen.S_ORDER";

        Cursor cursor = query(selection, id);
        while (cursor.moveToNext())
            themas.add(Category.fromCursor(cursor));
        cursor.close();
        return themas;
    }

    public Cursor queryPressInfosByCompany(String companyId)
    {
        return query("SELECT * FROM PRESSEINFOS WHERE firma_id = ?", companyId);
    }

    public PressInfo findPressInfoById(String pressInfoId)
    {
        // Null or empty ids return null without touching the database.
        if (TextUtils.isEmpty(pressInfoId))
            return null;

        Cursor query = query("SELECT * FROM PRESSEINFOS WHERE id = ?", pressInfoId);
        if (query.moveToFirst())
        {
            PressInfo result = PressInfo.fromCursor(query);
            query.close();
            return result;
        }
        query.close();
        return null;
    }

    public Exhibitor findProductById(String productId)
    {
        Exhibitor result = null;
        Cursor cursor = query("select * from produkte where id = ?", productId);
        cursor.moveToFirst();
        result = Exhibitor.fromCursor(cursor);
        cursor.close();
        return result;
    }

    public List<Hall> listBoothsByCompany(String companyId)
    {
        // companyId is bound twice: once in the IN subquery and once in the join condition, so
        // each stand pairs only with this company's relation row. The relation's S_ORDER is
        // appended under the name S_ORDER.
        String selection = "SELECT *,firmen_staende_rel.S_ORDER AS S_ORDER FROM staende,firmen_staende_rel " +
                "WHERE staende.id IN (SELECT stand_id FROM firmen_staende_rel WHERE firmen_staende_rel.firma_id = ?)" +
                " AND ID = firmen_staende_rel.STAND_ID  AND firmen_staende_rel.FIRMA_ID = ?";
        List<Hall> stands = new ArrayList<>();
        Cursor cursor = query(selection, companyId, companyId);
        while (cursor.moveToNext())
            stands.add(Hall.fromCursor(cursor));
        cursor.close();
        return stands;
    }

    public Plan findMapByStand(String standId)
    {
        Plan result = null;
        // Walks stand → staende_kartenelemente_rel → kartenelemente → karten and maps the first
        // map found.
        Cursor query = query("select * from karten where id in " +
                "(select karten_id from kartenelemente where kartenelemente.id in " +
                "(select kartenelement_id from staende_kartenelemente_rel where stand_id = ?))", standId);
        query.moveToFirst();
        result = Plan.fromCursor(query);
        query.close();
        return result;
    }

    public Cursor queryHalls()
    {
        // One row per distinct HALLE. Stands with flag bit 1 set and stands without a map element
        // are excluded, and _id carries the id of one stand from that hall. The caller owns and
        // must close the cursor.
        return rawQuery("select ID as _id, HALLE from STAENDE where HALLE not null" +
                " AND (FLAGS IS NULL OR FLAGS&1 != 1)" +
                " AND id IN (select STAND_ID from STAENDE_KARTENELEMENTE_REL) group by HALLE");
    }

    public Category findThemeByPersistentId(String persistentId)
    {
        // Only themes flagged as having companies, talks or products match; otherwise null is
        // returned.
        Cursor cursor = query("Select * from THEMEN where " +
                "THEMEN.PERSISTENTE_ID = ? " +
                "AND (THEMEN.HAT_FIRMEN = 1 OR HAT_VORTRAEGE = 1 OR HAT_PRODUKTE = 1)", persistentId);
        if (cursor.moveToFirst())
        {
            Category result = Category.fromCursor(cursor);
            cursor.close();
            return result;
        }
        cursor.close();
        return null;
    }

    public Hall findStandById(String id)
    {
        Hall result = null;
        Cursor cursor = query("SELECT * FROM staende WHERE staende.id = ?", id);
        cursor.moveToFirst();
        result = Hall.fromCursor(cursor);
        cursor.close();
        return result;
    }

    public List<Hall> listStandsByProduct(String productId)
    {
        String selection = "SELECT * FROM staende WHERE staende.id IN " +
                "(SELECT stand_id FROM produkte_staende_rel WHERE produkte_staende_rel.produkt_id = ?)";
        List<Hall> stands = new ArrayList<>();
        Cursor cursor = query(selection, productId);
        while (cursor.moveToNext())
            stands.add(Hall.fromCursor(cursor));
        cursor.close();
        return stands;
    }

    /**
     * Skips themes with an empty or null title or flag bit 16, and any row that fromCursor maps
     * to null.
     */
    public List<Category> listThemesForCompanyId(String id)
    {
        ArrayList<Category> result = new ArrayList<>();
        Cursor cursor = query("Select * from Themen where THEMEN.ID IN " +
                "(select THEMA_ID from FIRMEN_THEMEN_REL where FIRMA_ID = ?) " +
                " AND THEMEN.TITEL NOT LIKE '' AND THEMEN.TITEL NOT NULL AND (themen.flags & 16 != 16) ORDER BY THEMEN.S_ORDER", id);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                Category category = Category.fromCursor(cursor);
                if (category != null)
                {
                    result.add(category);
                }
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Same filters as listThemesForCompanyId (non-empty title, flag bit 16 clear, non-null
     * mapping), but reached through the product-to-theme relation.
     */
    public List<Category> listThemesForProductId(String id)
    {
        ArrayList<Category> result = new ArrayList<>();
        Cursor cursor = query("Select * from Themen where THEMEN.ID IN " +
                "(select THEMA_ID from PRODUKTE_THEMEN_REL where PRODUKT_ID = ?) " +
                " AND THEMEN.TITEL NOT LIKE '' AND THEMEN.TITEL NOT NULL AND (themen.flags & 16 != 16) ORDER BY THEMEN.S_ORDER", id);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                Category category = Category.fromCursor(cursor);
                if (category != null)
                {
                    result.add(category);
                }
            }
        }
        cursor.close();
        return result;
    }

    public synchronized Cursor rawQuery(String sql)
    {
        // The cast makes the varargs array itself null rather than an array holding one null, so
        // the SQL runs with no bound arguments.
        return query(sql, (String[]) null);
    }

    public List<Hall> listStandsByVehicle(String vId)
    {
        String selection = "SELECT * FROM staende WHERE staende.id IN " +
                "(SELECT stand_id FROM fahrzeuge_staende_rel WHERE fahrzeuge_staende_rel.fahrzeug_id = ?)";
        List<Hall> halls = new ArrayList<>();
        Cursor cursor = query(selection, vId);
        while (cursor.moveToNext())
            halls.add(Hall.fromCursor(cursor));
        cursor.close();
        return halls;
    }

    /**
     * Synchronized with initHelper and close so opening, querying and closing the shared
     * connection do not interleave; reading the returned cursor happens outside the lock.
     */
    public synchronized Cursor query(String query, String... selectionArgs)
    {
        // A null or empty SQL string yields null, before the database is opened.
        if (TextUtils.isEmpty(query))
            return null;

        initHelper();
        return sqliteHelper.rawQuery(query, selectionArgs);
    }

    public List<BeaconSighting> listBeacons()
    {
        ArrayList<BeaconSighting> result = new ArrayList<>();
        Cursor cursor = rawQuery("SELECT * FROM BEACON_LOCATION");
        while (cursor.moveToNext())
        {
            result.add(BeaconSighting.fromCursor(cursor));
        }
        cursor.close();
        return result;
    }

    public Cursor querySocialLinks(String entityId, String entityType)
    {
        // The arguments bind in SQL order, type then id, which is the reverse of the parameter
        // order.
        return query("SELECT S_TYP, S_URL FROM SOCIAL WHERE E_TYP = ? AND E_ID = ?  ORDER BY S_TYP", entityType, entityId);
    }

    public String findStandIdByHalleAndName(String halle, String stand)
    {
        String result = null;
        // The values are spliced into the SQL as literals quoted by DatabaseUtils.sqlEscapeString.
        // halle is wrapped in % wildcards, so "5" matches both "Halle 5" and "15". The stand name
        // must match exactly, and only stands placed on a map element are found.
        Cursor query = rawQuery("SELECT staende.id FROM staende, staende_kartenelemente_rel WHERE staende.halle LIKE " +
              DatabaseUtils.sqlEscapeString("%" + halle + "%") + " AND " +
              "staende.name = " + DatabaseUtils.sqlEscapeString(stand) + " AND staende.id = staende_kartenelemente_rel.stand_id");
        if (query.moveToFirst())
        {
            // Reads the stand id from the column named ID; null remains when no row matched.
            result = CommonUtils.getCursorString(query, "ID");
        }
        query.close();
        return result;
    }

    public List<Category> findThemesByIds(List<String> themeIds)
    {
        ArrayList<Category> result = new ArrayList<>();
        // The SQL and its bound argument array both come from the built query and are passed to
        // query together, so the placeholders and the id values stay aligned.
        QueryBuilder qb = new QueryBuilder();
        qb.select();
        qb.appendToken("*");
        qb.fromTable("themen");
        qb.where();
        qb.qualifiedInList(null, "id", themeIds);
        qb.orderByColumn(null, "S_ORDER");
        BuiltQuery builtQuery = qb.build();

        Cursor cursor = query(builtQuery.getSql(), builtQuery.getArgs());
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                Category category = Category.fromCursor(cursor);
                if (category != null)
                {
                    result.add(category);
                }
            }
        }
        cursor.close();
        return result;
    }

    public Cursor queryStandNamesByHalle(String halle, String startLetter)
    {
        // startLetter becomes a prefix pattern: "B" binds "B%", which SQLite's LIKE matches
        // case-insensitively for ASCII. Hidden stands (flag bit 1) and stands without a map
        // element are left out.
        return query("SELECT name, id as _id FROM staende where id IN (SELECT stand_id from staende_kartenelemente_rel) AND HALLE = ? " +
              "AND (FLAGS IS NULL OR FLAGS&1 != 1) " +
              "AND name LIKE ? order by name", halle, startLetter + "%");
    }

    public Cursor queryHallStands(String halle)
    {
        // Same filters as queryStandNamesByHalle without the name prefix; EXISTS stops at the
        // first relation row per stand.
        return query("SELECT name, id as _id FROM staende where HALLE = ? " +
              "AND (FLAGS IS NULL OR FLAGS&1 != 1) " +
              "AND EXISTS (SELECT stand_id from staende_kartenelemente_rel WHERE stand_id = staende.id LIMIT 1) " +
              "order by name", halle);
    }

    public List<Category> listThemesForProduct(Exhibitor product)
    {
        List<Category> result = new ArrayList<>();
        // Root themes (root_id null or '-1') and themes with flag bit 16 set are excluded; the
        // product is matched by its getKey value.
        String selection = "select * from themen where themen.root_id NOT NULL AND themen.root_id != '-1' AND themen.flags&16=0 AND themen.id in " +
                "(select thema_id from produkte_themen_rel where produkt_id  = ?)" +
                " order by themen.S_ORDER";
        Cursor cursor = query(selection, product.getKey());
        while (cursor.moveToNext())
            result.add(Category.fromCursor(cursor));
        cursor.close();
        return result;
    }

    public List<Category> listThemesForVehicle(Vehicle vehicle)
    {
        List<Category> result = new ArrayList<>();
        // Same theme filters as listThemesForProduct, reached through the vehicle-to-theme
        // relation.
        String selection = "select * from themen where themen.root_id NOT NULL AND themen.root_id != '-1' AND themen.flags&16=0 AND themen.id in " +
                "(select thema_id from fahrzeuge_themen_rel where fahrzeug_id  = ?)" +
                " order by themen.S_ORDER";
        Cursor cursor = query(selection, vehicle.getKey());
        while (cursor.moveToNext())
            result.add(Category.fromCursor(cursor));
        cursor.close();
        return result;
    }

    public List<Category> listThemesForCompany(Company2 company)
    {
        List<Category> result = new ArrayList<>();
        // Same theme filters as listThemesForProduct, reached through the company-to-theme
        // relation.
        String selection = "select * from themen where themen.root_id NOT NULL AND themen.root_id != '-1' AND themen.flags&16=0" +
                " AND themen.id in " +
                "(select thema_id from firmen_themen_rel where firma_id  = ?)" +
                " order by themen.S_ORDER";
        Cursor query = query(selection, company.getKey());
        while (query.moveToNext())
            result.add(Category.fromCursor(query));
        query.close();
        return result;
    }

    public Vehicle findVehicleById(String id)
    {
        Vehicle result = null;
        Cursor cursor = query("select * from fahrzeuge where id = ?", id);
        cursor.moveToFirst();
        result = Vehicle.fromCursor2(cursor);
        cursor.close();
        return result;
    }

    public List<Company2> listCompaniesForTalk(String id)
    {
        List<Company2> result = new ArrayList<>();
        Cursor cursor = query("SELECT firmen.id as _id , firmen.* FROM firmen WHERE firmen.id IN (SELECT firma_id FROM firmen_vortraege_rel WHERE vortrag_id = ?)", id);
        while (cursor.moveToNext())
        {
            Company2 exhib = Company2.fromObject(cursor);
            result.add(exhib);
        }
        cursor.close();
        return result;
    }

    /**
     * Opens the shared connection if needed and returns it. A reference taken here is the same
     * object that close() later closes.
     */
    public Database getDatabase()
    {
        initHelper();
        return sqliteHelper;
    }

    public synchronized void close()
    {
        // Closing and nulling together let the next query reopen a fresh connection instead of
        // using a closed one.
        if (sqliteHelper != null)
        {
            sqliteHelper.close();
            sqliteHelper = null;
        }
    }

    public boolean hasTable(String tableName)
    {
        boolean result = false;
        Cursor cursor = null;
        try
        {
            // The name is compared in upper case, and SQLite's = on sqlite_master is
            // case-sensitive, so a table stored under a lower- or mixed-case name is not found.
            String table = tableName.toUpperCase();
            cursor = query("SELECT name FROM sqlite_master WHERE type ='table' AND name = ?", table);
            result = cursor.getCount() > 0;
        }
        catch (Exception ex)
        {
            // Any failure is logged and reported as the table being absent.
            AppLogger.logException(ex);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

        }
        return result;
    }

}
