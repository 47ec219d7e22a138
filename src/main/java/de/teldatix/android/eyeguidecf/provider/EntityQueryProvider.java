/*
 * Runs a free-text search over one of twelve entity kinds, fixed when the provider is built. It
 * turns the search text into SQL with QueryBuilder and maps each result row back into the matching
 * item type. The constructor stores the class and splits the text into terms; buildQuery picks the
 * per-table query and mapCursor picks the matching row reader, and both test the class in the same
 * way. Most queries require every term to appear in at least one listed column, and several also
 * accept rows whose notes contain the terms. Company searches take their own path in findAll,
 * which runs up to three queries and merges them, skipping companies already listed by an earlier
 * query; other kinds go to the base repository.
 */
package de.teldatix.android.eyeguidecf.provider;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.data.cache.brand.BrandQuery;
import de.teldatix.android.eyeguidecf.company.query.CompanyQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.BaseJobQuery;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.LectureQuery;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.licenses.LicenseQuery;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.person.loader.PersonLoader;
import de.teldatix.android.eyeguidecf.poi.PoiType;
import de.teldatix.android.eyeguidecf.poi.PoiTypeLoader;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.press.PressInfoQuery;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductQueryBase;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb.NotesTable;

import java.util.ArrayList;
import java.util.List;

public class EntityQueryProvider extends CursorItemRepository {
    /**
     * Set only by the constructor, to one of the twelve accepted classes; every dispatch below
     * compares against it with exact class equality, so subclasses are not accepted.
     */
    final Class entityClass;
    /**
     * The search text with outer whitespace trimmed, used whole by appendColumnMatches rather than
     * split into terms.
     */
    final String searchText;
    /**
     * The trimmed text split on runs of spaces, so "  red   car " gives ["red", "car"]. Only
     * spaces separate terms, so a tab stays inside a term, and an all-blank text yields a single
     * empty term. It is used by appendSearchTerms, htmlPagesQuery and every notes subquery.
     */
    final String[] searchTerms;

    /**
     * The class is checked before the text is read, so an unsupported class throws
     * RuntimeException even when the text is valid. A null class makes every equals test false and
     * then throws NullPointerException at toString in the message; a null text throws
     * NullPointerException at trim.
     */
    public EntityQueryProvider(Class entityClass, String text) {
        if (Stand.class.equals(entityClass) ||
                Lecture.class.equals(entityClass) ||
                ThemeRecord.class.equals(entityClass) ||
                Product.class.equals(entityClass) ||
                Vehicle.class.equals(entityClass) ||
                Brand.class.equals(entityClass) ||
                Link.class.equals(entityClass) ||
                PersonItem.class.equals(entityClass) ||
                PressInfo.class.equals(entityClass) ||
                Job.class.equals(entityClass) ||
                PoiType.class.equals(entityClass) ||
                License.class.equals(entityClass)) {
            this.entityClass = entityClass;
        } else {
            throw new RuntimeException("Unsupported entity type " + entityClass.toString());
        }

        this.searchText = text.trim();
        this.searchTerms = text.trim().replaceAll(" +", " ").split(" ");
    }

    /**
     * Builds one parenthesised OR group that matches the whole search text as an element of a
     * pipe-separated list in any given column. It tests the whole value, a first element
     * ("text|%"), a last element ("%|text") or an inner element ("%|text|%"). For column A and
     * text "x" it emits (A LIKE x OR A LIKE x|% OR A LIKE %|x OR A LIKE %|x|%), and further
     * columns add four more alternatives each.
     */
    QueryBuilder appendColumnMatches(QueryBuilder queryBuilder, String tablename, String[] columns) {
        queryBuilder.appendToken("(");
        for (int i = 0; i < columns.length; i++) {
            queryBuilder.qualifiedLike(tablename, columns[i], this.searchText);
            queryBuilder.or();
            queryBuilder.qualifiedLike(tablename, columns[i], this.searchText.concat("|%"));
            queryBuilder.or();
            queryBuilder.qualifiedLike(tablename, columns[i], "%|".concat(this.searchText));
            queryBuilder.or();
            queryBuilder.qualifiedLike(tablename, columns[i], "%|".concat(this.searchText).concat("|%"));
            // No OR follows the last column's alternatives, so the closing parenthesis comes
            // straight after a pattern.
            if (i < columns.length - 1) {
                queryBuilder.or();
            }
        }
        queryBuilder.appendToken(")");
        return queryBuilder;
    }

    /**
     * Emits one parenthesised group per search term, ORing a "%term%" pattern across all columns,
     * and ANDs the groups. Each term must therefore occur somewhere, but different terms may sit
     * in different columns. For terms [red, car] and columns {A, B} the output is (A LIKE %red% OR
     * B LIKE %red%) AND (A LIKE %car% OR B LIKE %car%). No outer parentheses are added, so callers
     * wrap the result themselves.
     */
    QueryBuilder appendSearchTerms(QueryBuilder queryBuilder, String tablename, String[] columns) {
        for (int i = 0; i < this.searchTerms.length; i++) {
            queryBuilder.appendToken("(");
            for (int col = 0; col < columns.length; col++) {
                queryBuilder.qualifiedLike(tablename, columns[col], "%".concat(this.searchTerms[i]).concat("%"));
                if (col < columns.length - 1) {
                    queryBuilder.or();
                }
            }
            queryBuilder.appendToken(")");
            if (i < this.searchTerms.length - 1) {
                queryBuilder.and();
            }
        }
        return queryBuilder;
    }

    @Override
    public Class getItemClass() {
        return entityClass;
    }

    /**
     * Brand search: a row matches when every term occurs in one of six columns, or when its ID is
     * returned by the notes search for Brand items. Results are ordered by S_ORDER.
     */
    BuiltQuery markenQuery() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw(BrandQuery.LIST_COLUMNS);
        queryBuilder.fromTable("MARKEN");
        queryBuilder.where();

        // The term groups are wrapped so that the notes test joins them as a single OR operand.
        queryBuilder.appendToken("(");
        appendSearchTerms(
                queryBuilder,
                "MARKEN",
                new String[]{"NAME", "LAND", "STADT", "FIRMA", "INFO", "S_ORDER"});

        queryBuilder.appendToken(")");

        queryBuilder.or();
        queryBuilder.appendToken(CursorValues.qualify("MARKEN", "ID"));
        queryBuilder.in();

        queryBuilder.appendToken("(");
        // appendTextSearch receives the entity class and the split terms and fills the IN list
        // that the ID is tested against.
        NotesTable.appendTextSearch(queryBuilder, Brand.class, searchTerms);
        queryBuilder.appendToken(")");

        queryBuilder.orderByColumn("MARKEN", "S_ORDER");

        return queryBuilder.build();
    }

    /**
     * Ad-word variant: the whole text must match one element of the pipe-separated ADWORDLISTE.
     */
    BuiltQuery adwordCompaniesQuery() {
        return buildCompaniesQuery(false, true);
    }

    /**
     * Full variant: the terms are searched across seven columns, plus the optional INFO clause
     * that AppConfig controls.
     */
    BuiltQuery companiesQuery() {
        return buildCompaniesQuery(false, false);
    }

    /**
     * Name-only variant: every term must occur in NAME.
     */
    BuiltQuery companyNamesQuery() {
        return buildCompaniesQuery(true, false);
    }

    /**
     * Finds pages through a word index. For each term, the page ID must be among those linked in
     * HTMLPAGES_WORDLIST_REL to a WORDLIST row whose WORD contains the term, and the per-term
     * tests are ANDed. With terms [a, b] the result is ID IN (SELECT HTMLPAGE_ID ... WHERE
     * WORDLIST_ID IN (SELECT ID FROM WORDLIST WHERE WORD LIKE %a%)) AND ID IN (... %b% ...).
     * Unlike the other queries it selects all columns, has no notes test and no ordering.
     */
    BuiltQuery htmlPagesQuery() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw("*");
        queryBuilder.fromTable("HTMLPAGES");
        queryBuilder.where();

        for (int i = 0; i < this.searchTerms.length; i++) {
            queryBuilder.appendToken(CursorValues.qualify("HTMLPAGES", Link.Columns.id));
            queryBuilder.in();
            queryBuilder.appendToken("(");

            queryBuilder.select();
            queryBuilder.appendToken(CursorValues.qualify("HTMLPAGES_WORDLIST_REL", "HTMLPAGE_ID"));

            queryBuilder.fromTable("HTMLPAGES_WORDLIST_REL");
            queryBuilder.where();
            queryBuilder.appendToken(CursorValues.qualify("HTMLPAGES_WORDLIST_REL", "WORDLIST_ID"));
            queryBuilder.in();
            queryBuilder.appendToken("(");
            queryBuilder.select();
            queryBuilder.appendToken(CursorValues.qualify("WORDLIST", "ID"));
            queryBuilder.fromTable("WORDLIST");
            queryBuilder.where();
            queryBuilder.qualifiedLike("WORDLIST", "WORD", "%" + searchTerms[i] + "%");
            // Closes both nested subqueries in a single token, matching the two opening
            // parentheses above.
            queryBuilder.appendToken("))");
            if (i < (searchTerms.length - 1)) {
                queryBuilder.and();
            }
        }

        return queryBuilder.build();
    }

    /**
     * Every term must occur in TITEL, ORT or INFO. There is no notes test, and rows are ordered by
     * S_ORDER.
     */
    BuiltQuery jobsQuery() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw(BaseJobQuery.LIST_COLUMNS);
        queryBuilder.fromTable("JOBS");

        queryBuilder.where();
        queryBuilder.appendToken("(");
        appendSearchTerms(queryBuilder, "JOBS", new String[]{"TITEL", "ORT", "INFO"});
        queryBuilder.appendToken(")");

        queryBuilder.orderByColumn("JOBS", "S_ORDER");

        return queryBuilder.build();
    }

    /**
     * Every term must occur in NAME or INFO, ordered by S_ORDER, with no notes test.
     */
    BuiltQuery licensesQuery() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw(LicenseQuery.COLUMNS);
        queryBuilder.fromTable("LIZENZEN");

        queryBuilder.where();
        queryBuilder.appendToken("(");
        appendSearchTerms(queryBuilder, "LIZENZEN", new String[]{"NAME", "INFO"});
        queryBuilder.appendToken(")");

        queryBuilder.orderByColumn("LIZENZEN", "S_ORDER");

        return queryBuilder.build();
    }

    /**
     * Every term must occur in one of five columns. Rows are ordered by ANZEIGENAME rather than
     * S_ORDER, and there is no notes test.
     */
    BuiltQuery personsQuery() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw(PersonLoader.LIST_COLUMNS);
        queryBuilder.fromTable("PERSONEN");

        queryBuilder.where();
        queryBuilder.appendToken("(");
        appendSearchTerms(queryBuilder, "PERSONEN", new String[]{"ANZEIGENAME", "FIRMA", "INFO", "STADT", "LAND"});
        queryBuilder.appendToken(")");

        queryBuilder.orderByColumn("PERSONEN", "ANZEIGENAME");

        return queryBuilder.build();
    }

    /**
     * Matches rows whose NAME or SUCHWORTLISTE holds every term, then ANDs a test that keeps only
     * types present in KARTENELEMENTE. The GROUP BY subquery yields each TYPE found there once.
     * Here the extra test narrows the result instead of widening it, and no ordering is applied.
     */
    BuiltQuery poiTypesQuery() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw(PoiTypeLoader.columns);
        queryBuilder.fromTable("POITYPEN");

        queryBuilder.where();
        queryBuilder.appendToken("(");
        appendSearchTerms(queryBuilder, "POITYPEN", new String[]{"NAME", "SUCHWORTLISTE"});
        queryBuilder.appendToken(")");

        queryBuilder.and();
        queryBuilder.appendToken(CursorValues.qualify("POITYPEN", "TYPE"));
        queryBuilder.in();

        queryBuilder.appendToken("(");
        queryBuilder.selectRaw(CursorValues.qualify("KARTENELEMENTE", "TYPE"));
        queryBuilder.fromTable("KARTENELEMENTE");
        queryBuilder.appendToken("GROUP BY " + CursorValues.qualify("KARTENELEMENTE", "TYPE"));
        queryBuilder.appendToken(")");

        return queryBuilder.build();
    }

    /**
     * Same shape as the brand query, over four text columns and notes for PressInfo items, ordered
     * by TITEL and then DATUMZEIT.
     */
    BuiltQuery pressInfoQuery() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw(PressInfoQuery.listColumns);
        queryBuilder.fromTable("PRESSEINFOS");

        queryBuilder.where();
        queryBuilder.appendToken("(");
        appendSearchTerms(queryBuilder, "PRESSEINFOS", new String[]{"TITEL", "UNTERTITEL", "INFO", "BILDER_TEXTE"});
        queryBuilder.appendToken(")");

        queryBuilder.or();
        queryBuilder.appendToken(CursorValues.qualify("PRESSEINFOS", "ID"));
        queryBuilder.in();

        queryBuilder.appendToken("(");
        NotesTable.appendTextSearch(queryBuilder, PressInfo.class, searchTerms);
        queryBuilder.appendToken(")");

        queryBuilder.orderByColumns("PRESSEINFOS", new String[]{"TITEL", "DATUMZEIT"});

        return queryBuilder.build();
    }

    /**
     * Selects the full column set that getFullColumns builds for PRODUKTE. A row matches on the
     * terms or on the notes search for Product items, and rows are ordered by S_ORDER.
     */
    BuiltQuery productsQuery() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw(ProductQueryBase.getFullColumns("PRODUKTE"));
        queryBuilder.fromTable("PRODUKTE");
        queryBuilder.where();

        queryBuilder.appendToken("(");
        appendSearchTerms(
                queryBuilder,
                "PRODUKTE",
                new String[]{"INFO", "UNTERTITEL", "INFO", "TITEL"});

        queryBuilder.appendToken(")");
        queryBuilder.or();

        queryBuilder.appendToken(CursorValues.qualify("PRODUKTE", "ID"));
        queryBuilder.in();

        queryBuilder.appendToken("(");
        NotesTable.appendTextSearch(queryBuilder, Product.class, searchTerms);
        queryBuilder.appendToken(")");

        queryBuilder.orderByColumn("PRODUKTE", "S_ORDER");

        return queryBuilder.build();
    }

    /**
     * Every term must occur in one of seven columns, or the ID must come from the notes search for
     * Lecture items. Rows are ordered by BEGINN and then S_ORDER.
     */
    BuiltQuery lecturesQuery() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw(LectureQuery.listColumns);
        queryBuilder.fromTable("VORTRAEGE");
        queryBuilder.where();

        queryBuilder.appendToken("(");
        appendSearchTerms(
                queryBuilder,
                "VORTRAEGE",
                new String[]{"TITEL", "UNTERTITEL", "INFO", "ORT", "INFO_LANG", "SPONSOR", "SUCHWORTLISTE"});

        queryBuilder.appendToken(")");
        queryBuilder.or();

        queryBuilder.appendToken(CursorValues.qualify("VORTRAEGE", "ID"));
        queryBuilder.in();
        queryBuilder.appendToken("(");

        NotesTable.appendTextSearch(queryBuilder, Lecture.class, searchTerms);
        queryBuilder.appendToken(")");
        queryBuilder.orderByColumns("VORTRAEGE", new String[]{"BEGINN", "S_ORDER"});

        return queryBuilder.build();
    }

    /**
     * A row must hold every term in S_ORDER or TITEL and have at least one of HAT_FIRMEN,
     * HAT_PRODUKTE or HAT_VORTRAEGE true. It must also not match the bit mask 4 on FLAGS. There is
     * no notes test and no ordering.
     */
    BuiltQuery topicsQuery() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw(ThemeQuery.COLUMNS);
        queryBuilder.fromTable("THEMEN");
        queryBuilder.where();
        queryBuilder.appendToken("(");
        appendSearchTerms(queryBuilder, "THEMEN", new String[]{"S_ORDER", "TITEL"});
        queryBuilder.and();
        queryBuilder.appendToken("(");

        queryBuilder.appendToken(CursorValues.qualify("THEMEN", "HAT_FIRMEN"));
        queryBuilder.or();
        queryBuilder.appendToken(CursorValues.qualify("THEMEN", "HAT_PRODUKTE"));
        queryBuilder.or();
        queryBuilder.appendToken(CursorValues.qualify("THEMEN", "HAT_VORTRAEGE"));
        queryBuilder.appendToken(")");
        queryBuilder.and();
        queryBuilder.not();
        queryBuilder.qualifiedBitMask("THEMEN", "FLAGS", 4);
        queryBuilder.appendToken(")");

        return queryBuilder.build();
    }

    /**
     * Mirrors productsQuery on FAHRZEUGE, reusing the same getFullColumns helper, with notes
     * looked up for Vehicle items.
     */
    BuiltQuery vehiclesQuery() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw(ProductQueryBase.getFullColumns("FAHRZEUGE"));
        queryBuilder.fromTable("FAHRZEUGE");

        queryBuilder.where();
        queryBuilder.appendToken("(");
        appendSearchTerms(queryBuilder, "FAHRZEUGE", new String[]{"INFO", "UNTERTITEL", "INFO", "TITEL"});
        queryBuilder.appendToken(")");

        queryBuilder.or();
        queryBuilder.appendToken(CursorValues.qualify("FAHRZEUGE", "ID"));
        queryBuilder.in();

        queryBuilder.appendToken("(");
        NotesTable.appendTextSearch(queryBuilder, Vehicle.class, searchTerms);
        queryBuilder.appendToken(")");

        queryBuilder.orderByColumn("FAHRZEUGE", "S_ORDER");

        return queryBuilder.build();
    }

    /**
     * Builds every company search. The first group admits only rows whose PARENT_ID is -1 or null,
     * or that match the mask 2 on FLAGS, and then ANDs the text test chosen by the flags. nameOnly
     * wins if both flags are set. The whole clause is ORed with an ID match from the notes search
     * for Stand items, so note matches skip the parent filter. No ORDER BY is added.
     */
    BuiltQuery buildCompaniesQuery(boolean nameOnly, boolean adwordsOnly) {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.selectRaw(CompanyQuery.listColumns);
        queryBuilder.fromTable("FIRMEN");
        queryBuilder.where();
        // Two parentheses open here: the inner one closes after the parent and flag tests, the
        // outer one after the text clauses.
        queryBuilder.appendToken("((");
        queryBuilder.qualifiedEquals("FIRMEN", "PARENT_ID", "-1");
        queryBuilder.or();
        queryBuilder.qualifiedIsArg("FIRMEN", "PARENT_ID", "null");
        queryBuilder.or();
        queryBuilder.qualifiedBitMask("FIRMEN", "FLAGS", 2);
        queryBuilder.appendToken(")");
        queryBuilder.and();

        if (nameOnly) {
            appendSearchTerms(queryBuilder, "FIRMEN", new String[]{"NAME"});
        } else if (adwordsOnly) {
            appendColumnMatches(queryBuilder, "FIRMEN", new String[]{"ADWORDLISTE"});
        } else {
            appendSearchTerms(queryBuilder,
                    "FIRMEN",
                    new String[]{"NAME", "S_ORDER", "STADT", "INFO", "PROFIL", "LAND", "SUCHWORTLISTE"});
        }

        // Used only for the full search, and only when AppConfig enables it. It also admits rows
        // whose PARENT_ID is not -1 and whose INFO contains every term. Because AND binds tighter
        // than OR, this branch stands beside the filtered term match inside the outer parentheses.
        if (!nameOnly && !adwordsOnly && AppConfig.isMerchandiseInfoSearchEnabled()) {
            queryBuilder.or();
            queryBuilder.qualifiedNotEquals("FIRMEN", "PARENT_ID", "-1");
            queryBuilder.and();
            appendSearchTerms(queryBuilder, "FIRMEN", new String[]{"INFO"});
        }

        queryBuilder.appendToken(")");
        queryBuilder.or();

        queryBuilder.appendToken(CursorValues.qualify("FIRMEN", "ID"));
        queryBuilder.in();
        queryBuilder.appendToken("(");

        NotesTable.appendTextSearch(queryBuilder, Stand.class, this.searchTerms);
        queryBuilder.appendToken(")");

        return queryBuilder.build();
    }

    /**
     * Single-item lookups by key are not offered; any call throws, whatever the load mode or key.
     */
    @Override
    protected BuiltQuery buildQueryById(LoadMode loadMode, String key) {
        throw new UnsupportedOperationException("This provider does not supports single entities.");
    }

    /**
     * Picks the query for entityClass; loadMode does not change it. For Stand this is only the
     * full company query, while findAll runs its own three-stage path. Every class the constructor
     * accepts has a branch here, so the final null is not reached.
     */
    @Override
    protected BuiltQuery buildQuery(LoadMode loadMode) {
        if (Stand.class.equals(entityClass)) {
            return companiesQuery();
        }
        if (ThemeRecord.class.equals(entityClass)) {
            return topicsQuery();
        }
        if (Lecture.class.equals(entityClass)) {
            return lecturesQuery();
        }
        if (Product.class.equals(entityClass)) {
            return productsQuery();
        }
        if (Vehicle.class.equals(entityClass)) {
            return vehiclesQuery();
        }
        if (Brand.class.equals(entityClass)) {
            return markenQuery();
        }
        if (Link.class.equals(entityClass)) {
            return htmlPagesQuery();
        }
        if (PersonItem.class.equals(entityClass)) {
            return personsQuery();
        }
        if (PressInfo.class.equals(entityClass)) {
            return pressInfoQuery();
        }
        if (Job.class.equals(entityClass)) {
            return jobsQuery();
        }
        if (License.class.equals(entityClass)) {
            return licensesQuery();
        }
        if(PoiType.class.equals(entityClass)) {
            return poiTypesQuery();
        }

        return null;
    }

    /**
     * Creates a fresh item of entityClass and lets it read its list fields from the current row.
     * Each reader must match the columns that the corresponding query selects. A Vehicle is held
     * as a Product and read with readSummary, as products are. Every accepted class has a branch,
     * so the final null is not reached.
     */
    @Override
    protected Item mapCursor(LoadMode loadMode, Cursor cursor) {
        if (Stand.class.equals(entityClass)) {
            Stand stand = new Stand();
            stand.loadSummary(cursor);
            return stand;
        }
        if (ThemeRecord.class.equals(entityClass)) {
            ThemeRecord theme = new ThemeRecord();
            theme.populate(cursor);
            return theme;
        }
        if (Lecture.class.equals(entityClass)) {
            Lecture lecture = new Lecture();
            lecture.readListFields(cursor);
            return lecture;
        }
        if (Product.class.equals(entityClass)) {
            Product product = new Product();
            product.readSummary(cursor);
            return product;
        }
        if (Vehicle.class.equals(entityClass)) {
            Product product = new Vehicle();
            product.readSummary(cursor);
            return product;
        }
        if (Brand.class.equals(entityClass)) {
            Brand brand = new Brand();
            brand.loadSummary(cursor);
            return brand;
        }
        if (Link.class.equals(entityClass)) {
            Link link = new Link();
            link.fillFromCursor(cursor);
            return link;
        }
        if (PersonItem.class.equals(entityClass)) {
            PersonItem person = new PersonItem();
            person.readList(cursor);
            return person;
        }
        if (PressInfo.class.equals(entityClass)) {
            PressInfo pressInfo = new PressInfo();
            pressInfo.readSummary(cursor);
            return pressInfo;
        }
        if (Job.class.equals(entityClass)) {
            Job job = new Job();
            job.fillBasicFromCursor(cursor);
            return job;
        }
        if (License.class.equals(entityClass)) {
            License license = new License();
            license.readFrom(cursor);
            return license;
        }
        if(PoiType.class.equals(entityClass)) {
            PoiType poiType = new PoiType();
            poiType.fromCursor(cursor);
            return poiType;
        }

        return null;
    }

    /**
     * For Stand, builds the result in three stages instead of the base single query. First come
     * ad-word matches, then name matches (only when AppConfig enables name search), then the full
     * search. Each later stage drops companies whose key is already in an earlier stage's list.
     * Ad-word and name hits are marked by addCompanyEntities, while full-search rows are added as
     * mapped. Every other entity type uses the base implementation.
     */
    @Override
    public ArrayList<Item> findAll(LoadMode loadMode) {
        if (Stand.class.equals(entityClass)) {

            boolean searchName = AppConfig.isCompanyNameSearchEnabled();

            ArrayList<Item> nameSearch = new ArrayList<>();
            ArrayList<Item> adwordsSearch = new ArrayList<>();
            ArrayList<Item> resultList = new ArrayList<>();


            addCompanyEntities(loadMode, adwordCompaniesQuery(), adwordsSearch, null, true, false);
            if (adwordsSearch.size() > 0) {
                resultList.addAll(adwordsSearch);
            }

            if (searchName) {
                // Passing adwordsSearch as the exclusion list keeps a company found by ad-words
                // from appearing again as a name hit.
                addCompanyEntities(loadMode, companyNamesQuery(), nameSearch, adwordsSearch, false, true);
                if (nameSearch.size() > 0) {
                    resultList.addAll(nameSearch);
                }
            }

            BuiltQuery query = this.companiesQuery();
            // The full stage queries the database directly rather than through addCompanyEntities,
            // so its rows get no sort-order rewrite or featured and visited flags. A null cursor
            // adds no rows.
            Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Item stand = mapCursor(loadMode, cursor);

                    // Each row is checked against both earlier lists with a linear scan, so the
                    // cost grows with the number of rows times the number of earlier hits.
                    if (!containsEntity(stand, nameSearch) && !containsEntity(stand, adwordsSearch)) {
                        resultList.add(stand);
                    }
                }

                cursor.close();
            }

            return resultList;
        }

        return super.findAll(loadMode);
    }

    /**
     * Runs one company query and appends each mapped Stand whose key is not in exceptItems. It
     * rewrites the sort order from the name and stores the two booleans on the item. With featured
     * set, "Acme" becomes " Acme" and flag 4 is added; with neither set it stays "Acme". It
     * returns without querying when loadMode, items or query is null, and a null exceptItems
     * excludes nothing. The cast holds because findAll calls this only when entityClass is Stand.
     */
    private void addCompanyEntities(LoadMode loadMode,
                                    BuiltQuery query,
                                    List<Item> items,
                                    List<Item> exceptItems,
                                    boolean featured,
                                    boolean visited) {
        if ((loadMode == null) || (items == null) || (query == null)) {
            return;
        }

        Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Stand nameSearchItem = (Stand)mapCursor(loadMode, cursor);

                if (!containsEntity(nameSearchItem, exceptItems)) {
                    // A leading space sorts featured and visited entries before the others
                    nameSearchItem.setSortOrder((featured || visited ? " " : "") + nameSearchItem.getName());
                    if(featured){
                        nameSearchItem.addFlag(4);
                    }
                    nameSearchItem.setFeatured(featured);
                    nameSearchItem.setVisited(visited);
                    items.add(nameSearchItem);
                }
            }

            cursor.close();
        }
    }

    /**
     * Scans the list and compares keys with equals, returning true on the first match. For keys
     * ["3", "17"] and an item keyed "17" it returns true at the second element. A null item or a
     * null list gives false, which is how callers pass "exclude nothing".
     */
    public static boolean containsEntity(Item item, List<Item> list) {
        if (item == null || list == null) {
            return false;
        }

        for (int i = 0, c = list.size(); i < c; i++) {
            if (list.get(i).getKey().equals(item.getKey())) {
                return true;
            }
        }

        return false;
    }
}
