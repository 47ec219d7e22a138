/*
 * buildQueryBody assembles the shared from-and-where part once. buildQuery puts the mode's column
 * list in front of it, and createQuery puts a count in front of it, so the rows and the count
 * follow the same conditions. The body first adds each filter as a comparison with a bound value.
 * If any topic groups are given, it then adds an ID in (...) clause whose per-group subqueries are
 * joined with intersect.
 */
package de.teldatix.android.eyeguidecf.product;

import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Queries the products that match all FilterCondition instances (AND-connected)
 * and are assigned to at least one topic of every given topic group.
 */
public final class ProductTopicQuery extends ProductQueryBase implements QueryProvider {

    /**
     * Each inner list holds the topic ids of one group; a null or empty collection leaves out the
     * topic clause entirely.
     */
    final Collection<List<String>> topicGroups;
    final List<FilterCondition> filters;


    public ProductTopicQuery(Collection<List<String>> topics, List<FilterCondition> filters) {
        topicGroups = topics;
        this.filters = filters;
    }


    /** Appends a subquery selecting the IDs of all products assigned to one of the given topics. */
    private QueryBuilder appendTopicFilter(QueryBuilder qb, List<String> topicIds) {

        // Appends to the caller's builder instead of building a separate query, so this select
        // lands inside the parentheses that buildQueryBody opened.
        qb.appendToken("select");
        qb.appendToken(CursorValues.qualify("PRODUKTE_THEMEN_REL", "PRODUKT_ID"));
        qb.appendToken("from");
        qb.appendToken("PRODUKTE_THEMEN_REL");
        qb.appendToken("where");
        qb.appendToken(CursorValues.qualify("PRODUKTE_THEMEN_REL", "THEMA_ID"));
        qb.appendToken("in");
        qb.appendToken("(");
        qb.appendValueList(topicIds);
        qb.appendToken(")");

        return qb;
    }


    @Override
    protected BuiltQuery buildQuery(LoadMode mode)  {

        final QueryBuilder qb = new QueryBuilder("select");

        qb.appendToken(getColumns(mode));
        qb.appendQuery(buildQueryBody());

        return qb.build();
    }


    public BuiltQuery buildQueryBody() {
        final QueryBuilder qb = new QueryBuilder("from");


        qb.appendToken(getTableName());

        if (filters != null && filters.size()> 0)
        {
            for (int idx=0; idx < filters.size(); ++idx)
            {
                FilterCondition filter = filters.get(idx);

                // The first filter opens the where clause and later ones are joined with and; with
                // two filters the text reads where <first> and <second>.
                qb.appendToken((idx == 0) ? "where" : "and");
                qb.appendToken(filter.toSql());
                qb.bindArg(filter.getSqlValue());
            }
        }


        if (topicGroups != null && topicGroups.size() > 0)
        {
            Iterator<List<String>> topicIt = topicGroups.iterator();

            // Chooses where or and from the same filter test as above, so the where keyword is
            // added exactly once.
            qb.appendToken((filters == null || filters.isEmpty()) ? "where" : "and");
            qb.appendToken(CursorValues.qualify(getTableName(), "ID"));
            qb.appendToken("in");
            qb.appendToken("(");

            // The collection was checked to be non-empty, so this first next() always has a group
            // to return.
            appendTopicFilter(qb, topicIt.next());

            // every further topic group narrows the result set
            while (topicIt.hasNext())
            {
                // For groups {a,b} and {c} the clause becomes ID in (select ... in (a,b) intersect
                // select ... in (c)), so a product must have a topic from every group.
                qb.appendToken("intersect");

                appendTopicFilter(qb, topicIt.next());
            }


            qb.appendToken(")");

        }


        return qb.build();
    }


    @Override
    public BuiltQuery createQuery() {
        QueryBuilder queryBuilder = new QueryBuilder("select");
        queryBuilder.selectCount();
        // Reusing buildQueryBody makes the count apply exactly the filters and topic groups used
        // for the listing.
        queryBuilder.appendQuery(buildQueryBody());

        return queryBuilder.build();
    }
}
