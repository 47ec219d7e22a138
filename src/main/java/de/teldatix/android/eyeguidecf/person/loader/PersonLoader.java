/*
 * Repository for PERSONEN rows that builds SQL through QueryBuilder and maps each row to a
 * PersonItem. buildQuery lists persons sorted by display name, narrowed by appendFilters, which
 * applies at most one filter in a fixed priority: ids, then filterKind, then searchLetters, then
 * topicId. buildRelationQuery serves subclasses that list persons tied to one record through a
 * relation table and their roles. The two column constants match what PersonItem.readList and
 * readDetail read.
 */
package de.teldatix.android.eyeguidecf.person.loader;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

import java.util.Arrays;

public class PersonLoader extends CursorItemRepository {
    /**
     * Eight PERSONEN columns, each qualified by table, the set readList reads.
     */
    public static final String LIST_COLUMNS = String.format("%s,%s,%s,%s,%s,%s,%s,%s",
        CursorValues.qualify("PERSONEN", "ID"),
        CursorValues.qualify("PERSONEN", "ANZEIGENAME"),
        CursorValues.qualify("PERSONEN", "VORNAME"),
        CursorValues.qualify("PERSONEN", "NACHNAME"),
        CursorValues.qualify("PERSONEN", "POSITION"),
        CursorValues.qualify("PERSONEN", "FIRMA"),
        CursorValues.qualify("PERSONEN", "BILD"),
        CursorValues.qualify("PERSONEN", "FLAGS"));

    /**
     * The list set plus eleven address and contact columns: twelve placeholders, with the first
     * taking the whole LIST_COLUMNS string.
     */
    public static final String DETAIL_COLUMNS = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
        LIST_COLUMNS,
        CursorValues.qualify("PERSONEN", "ADRESSE"),
        CursorValues.qualify("PERSONEN", "PLZ"),
        CursorValues.qualify("PERSONEN", "STADT"),
        CursorValues.qualify("PERSONEN", "LAND"),
        CursorValues.qualify("PERSONEN", "WEB"),
        CursorValues.qualify("PERSONEN", "EMAIL"),
        CursorValues.qualify("PERSONEN", "TITEL"),
        CursorValues.qualify("PERSONEN", "TELEFON"),
        CursorValues.qualify("PERSONEN", "MOBILTELEFON"),
        CursorValues.qualify("PERSONEN", "FAX"),
        CursorValues.qualify("PERSONEN", "INFO"));

    String searchLetters;
    String filterKind;
    String topicId;
    /**
     * Checked first in appendFilters: when it is non-empty, the other filters are ignored.
     */
    protected final String[] ids;

    /**
     * With every filter null, buildQuery returns all persons.
     */
    public PersonLoader() {
        this(null, null, null, null);
    }

    public PersonLoader(String filterKind, String searchLetters, String topicId, String[] ids) {
        this.filterKind = filterKind;
        this.searchLetters = searchLetters;
        this.topicId = topicId;
        this.ids = ids;
    }

    /**
     * Only DETAIL reads detail columns, matching the column choice in the build methods.
     */
    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        PersonItem person;
        if (mode == LoadMode.DETAIL)
            person = new PersonItem().readDetail(cursor);
        else
            person = new PersonItem().readList(cursor);

        return person;
    }

    /**
     * Selects the one PERSONEN row whose ID equals id.
     */
    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        final QueryBuilder builder = new QueryBuilder();

        builder.selectRaw(mode == LoadMode.DETAIL ? DETAIL_COLUMNS : LIST_COLUMNS);
        builder.fromTable("PERSONEN");
        builder.where();
        builder.qualifiedEquals("PERSONEN", "ID", id);
        return builder.build();
    }

    @Override
    public Class getItemClass() {
        return PersonItem.class;
    }

    /**
     * Example with the company loader: FROM FIRMEN_PERSONEN_REL, PERSONEN, ROLLEN WHERE
     * rel.PERSON_ID = PERSONEN.ID AND rel.FIRMA_ID = id AND rel.ROLLE = ROLLEN.ID ORDER BY
     * ROLLEN.S_ORDER, rel.S_ORDER. Because these are inner joins, a person appears once per link,
     * and links whose role has no ROLLEN row drop out.
     */
    protected BuiltQuery buildRelationQuery(LoadMode mode, String sourceId, String relationTable, String sourceTableReferenceColumn, String targetTableReferenceColumn, String referenceIdColumn, String orderBy) {
        final QueryBuilder builder = new QueryBuilder();

        // The role labels are appended after the person columns; readList picks them up because it
        // tests for their presence.
        builder.selectRaw(String.format("%s, %s, %s",
            mode == LoadMode.DETAIL ? DETAIL_COLUMNS : LIST_COLUMNS,
            CursorValues.qualify("ROLLEN", "ANZEIGETEXT_SG"),
            CursorValues.qualify("ROLLEN", "ANZEIGETEXT_PL")));
        builder.fromTables(new String[] {relationTable, "PERSONEN", "ROLLEN"});

        builder.where();
        // The relation column is written as a raw keyword, since its table name is only known at
        // run time.
        builder.appendKeyword(relationTable + "." + targetTableReferenceColumn);
        builder.appendToken("=");
        builder.appendQualifiedColumn("PERSONEN", "ID");

        builder.and();
        builder.qualifiedEquals(relationTable, sourceTableReferenceColumn, sourceId);
        builder.and();
        builder.appendKeyword(relationTable + "." + referenceIdColumn);
        builder.appendToken("=");
        builder.appendQualifiedColumn("ROLLEN", "ID");
        
        builder.orderBy();
        builder.appendQualifiedColumn("ROLLEN", "S_ORDER");
        builder.appendToken(",");
        builder.appendQualifiedColumn(relationTable, orderBy);

        return builder.build();
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        final QueryBuilder builder = new QueryBuilder();

        builder.selectRaw(mode == LoadMode.DETAIL ? DETAIL_COLUMNS : LIST_COLUMNS);
        builder.fromTable("PERSONEN");
        appendFilters(builder);
        builder.orderByColumn("PERSONEN", "ANZEIGENAME");
        return builder.build();
    }

    protected QueryBuilder appendFilters(QueryBuilder builder) {
        // The id list uses unqualified ID, which is unambiguous because this query reads only
        // PERSONEN.
        if (ids != null && ids.length > 0) {
            builder.where();
            builder.inList("ID", Arrays.asList(ids));
        } else if (filterKind != null) {
            // A filterKind other than the three known values adds no WHERE at all, so every person
            // is returned.
            int filterIndex = -1;
            String[] tables = {"FIRMEN_PERSONEN_REL", "VORTRAEGE_PERSONEN_REL", "JOBS_PERSONEN_REL"};
            String[] columns = {"PERSON_ID", "PERSON_ID", "PERSON_ID"};
            if ("companies".equals(filterKind))
                filterIndex = 0;
            else if ("lectures".equals(filterKind))
                filterIndex = 1;
            else if ("jobs".equals(filterKind))
                filterIndex = 2;
            // Keeps persons who appear in any row of the chosen relation table.
            if (filterIndex >= 0) {
                builder.where();
                builder.appendKeyword("ID");
                builder.in();
                builder.appendToken("(");
                builder.selectRaw(columns[filterIndex]);
                builder.fromTable(tables[filterIndex]);
                builder.appendToken(")");
            }
        } else if (searchLetters != null && searchLetters.length() > 0) {
            // Each character of searchLetters is matched as a whole ROLLE value in the company and
            // lecture relations. Example "AB": a person's ID must appear in a company relation row
            // or a lecture relation row whose ROLLE is "A" or "B".
            final String[] tables = {"FIRMEN_PERSONEN_REL", "VORTRAEGE_PERSONEN_REL"};
            final String[] columns = {"PERSON_ID", "PERSON_ID"};
            final String[] functions = {"ROLLE", "ROLLE"};

            builder.where();
            // The bound 2 matches the length of the three arrays above.
            for (int i = 0; i < 2; ++i) {
                if (i > 0)
                    builder.or();

                builder.appendToken(CursorValues.qualify("PERSONEN", "ID"));
                builder.in();
                builder.appendToken("(");
                builder.selectRaw(columns[i]);
                builder.fromTable(tables[i]);

                builder.where();
                for (int fni = 0; fni < searchLetters.length(); ++fni) {
                    if (fni > 0)
                        builder.or();
                    String letter = searchLetters.substring(fni, fni+1);
                    builder.qualifiedEquals(tables[i], functions[i], letter);
                }

                builder.appendToken(")");
            }
        } else if (topicId != null) {
            builder.where();
            builder.appendToken(CursorValues.qualify("PERSONEN", "ID"));
            builder.in();
            builder.appendToken("(");
            builder.selectRaw(CursorValues.qualify("VORTRAEGE_PERSONEN_REL", "PERSON_ID"));
            builder.fromTable("VORTRAEGE_PERSONEN_REL");
            builder.appendToken(" LEFT JOIN ");
            builder.appendToken("VORTRAEGE");
            builder.appendToken(" ON ");
            builder.appendToken(CursorValues.qualify("VORTRAEGE_PERSONEN_REL", "VORTRAG_ID"));
            builder.appendToken(" = ");
            builder.appendToken(CursorValues.qualify("VORTRAEGE", "ID"));

            builder.where();
            builder.appendKeyword(CursorValues.qualify("VORTRAEGE_PERSONEN_REL", "VORTRAG_ID"));
            builder.in();
            builder.appendToken("(");
                builder.selectRaw(CursorValues.qualify("VORTRAEGE_THEMEN_REL", "VORTRAG_ID"));
                builder.fromTable("VORTRAEGE_THEMEN_REL");
            builder.where();
            builder.qualifiedEquals("VORTRAEGE_THEMEN_REL", "THEMA_ID", topicId);
            builder.appendToken(")");
            // The first parenthesis closes the lecture subquery and the second closes the person
            // subquery.
            builder.appendToken(")");
        }
        return builder;
    }
}
