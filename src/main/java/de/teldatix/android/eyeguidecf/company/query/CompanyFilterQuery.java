/*
 * Builds the queries for a filtered company listing: top-level companies narrowed by filter
 * conditions and by sets of theme IDs. buildFilterQuery produces only the shared from/where part.
 * buildQuery puts the mode's columns in front of it, and createQuery puts a row count in front of
 * it, so the listing and its count use the same conditions. Either input may be null or empty, and
 * that part of the filter is then left out.
 */
package de.teldatix.android.eyeguidecf.company.query;

import static de.teldatix.android.eyeguidecf.data.db.CursorValues.qualify;

import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class CompanyFilterQuery extends CompanyQuery implements QueryProvider
{
    /**
     * Each list holds THEMA_ID values; a company must be linked to at least one theme of every
     * list.
     */
    final Collection<List<String>> idSets;
    final List<FilterCondition> filters;

    public CompanyFilterQuery(Collection<List<String>> idSets, List<FilterCondition> filters)
    {
        this.idSets = idSets;
        this.filters = filters;
    }

  	/**
  	 * Appends one subquery that returns the IDs of companies linked in FIRMEN_THEMEN_REL to any of
  	 * the given themes; the caller writes the surrounding parentheses.
  	 */
  	private QueryBuilder appendIdList(QueryBuilder builder, List<String> ids)
  	{
            builder.appendToken("select")
                   .appendToken(qualify("FIRMEN_THEMEN_REL", "FIRMA_ID"))
                   .appendToken("from")
                   .appendToken("FIRMEN_THEMEN_REL")
                   .appendToken("where")
                   .appendToken(qualify("FIRMEN_THEMEN_REL", "THEMA_ID"))
                   .appendToken("in")
                   .appendToken("(")
                   .appendValueList(ids)
                   .appendToken(")");
            return builder;
  	}

    @Override
    protected BuiltQuery buildQuery(LoadMode mode)
    {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(selectColumns(mode));
        builder.appendQuery(buildFilterQuery());
        return builder.build();
    }

    public BuiltQuery buildFilterQuery()
    {
        QueryBuilder builder = new QueryBuilder("from");
        builder.appendToken("FIRMEN")
               .appendToken("where")
               .appendToken(qualify("FIRMEN", "PARENT_ID"))
               .appendToken("=")
               .bindArg("-1");

        // Each condition adds an and clause with its SQL text and binds one value, so every filter
        // narrows the result further.
        if ((filters != null) && (filters.size() > 0))
        {
               for (FilterCondition filter: filters)
               {
                      builder.appendToken("and")
                             .appendToken(filter.toSql())
                             .bindArg(filter.getSqlValue());
               }
        }

        // each id set narrows the result; the sets are intersected
        if ((idSets != null) && (idSets.size() > 0))
        {
            Iterator<List<String>> idSetIterator = idSets.iterator();
            builder.appendToken("and")
                   .appendToken(qualify("FIRMEN", "ID"))
                   .appendToken("in")
                   .appendToken("(");
            // Example: sets [a, b] and [c] give FIRMEN.ID in (companies on a or b intersect
            // companies on c). The first set is written before the loop so that intersect appears
            // only between sets.
            appendIdList(builder, idSetIterator.next());
            while (idSetIterator.hasNext())
            {
                  builder.appendToken("intersect");
                  appendIdList(builder, idSetIterator.next());
            }
            builder.appendToken(")");
        }

        return builder.build();
    }

    @Override
    public BuiltQuery createQuery()
    {
        QueryBuilder builder = new QueryBuilder("select");
        builder.selectCount();
        builder.appendQuery(buildFilterQuery());
        return builder.build();
    }
}
