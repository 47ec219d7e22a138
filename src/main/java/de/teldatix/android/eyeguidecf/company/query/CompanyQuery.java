/*
 * Reads companies from FIRMEN and maps each row to a Stand item. The card, stand and category
 * inputs given to the constructor choose among three listing queries in buildQuery. buildQueryById
 * and loadEntries fetch by explicit IDs instead. Subclasses reuse the column lists, selectColumns,
 * buildColumnList and mapCursor, and supply their own queries.
 */
package de.teldatix.android.eyeguidecf.company.query;

import static de.teldatix.android.eyeguidecf.data.db.CursorValues.qualify;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompanyQuery extends CursorItemRepository
{
    /**
     * Summary columns with the plain FLAGS and S_ORDER columns; ThemeCompanyQuery passes computed
     * expressions into the same two slots.
     */
    public static final String listColumns = buildColumnList(CursorValues.qualify("FIRMEN", "FLAGS"), CursorValues.qualify("FIRMEN", "S_ORDER"));
    /**
     * detailColumns is a superset of listColumns, so a detail cursor carries every list column as
     * well.
     */
    public static final String detailColumns = listColumns + "," +
    		 CursorValues.qualify("FIRMEN", "ADRESSE") + "," +
    		 CursorValues.qualify("FIRMEN", "STADT") + "," +
    		 CursorValues.qualify("FIRMEN", "LAND") + "," +
    		 CursorValues.qualify("FIRMEN", "FAX") + "," +
    		 CursorValues.qualify("FIRMEN", "INFO") + "," +
    		 CursorValues.qualify("FIRMEN", "PROFIL") + "," +
    		 CursorValues.qualify("FIRMEN", "TELEFON") + "," +
	         CursorValues.qualify("FIRMEN", "MOBILTELEFON") + "," +
    		 CursorValues.qualify("FIRMEN", "PROFILURL") + "," +
    		 CursorValues.qualify("FIRMEN", "SPLASH_ID") + "," +
	         CursorValues.qualify("FIRMEN", "WEB") + "," +
    		 CursorValues.qualify("FIRMEN", "PLZ") + "," +
    		 CursorValues.qualify("FIRMEN", "EMAIL")
    		 ;

    /**
     * Card whose map elements restrict the listing in the last branch of buildQuery; null or empty
     * means no card restriction.
     */
    protected final String cardId;

    /**
     * When non-empty, buildQuery joins FIRMEN_STAENDE_REL and mapCursor marks main stands.
     */
    protected final String[] standIds;
	/**
	 * When non-empty, the values are matched directly against FIRMEN.ID, and this branch is chosen
	 * before stands and card.
	 */
	protected final String[] categoryIds;

	/**
	 * Both arguments are inserted as text, so a caller can pass a qualified column or an aliased
	 * expression.
	 */
	public static String buildColumnList(String flagsColumn, String orderColumn)
	{
		return qualify("FIRMEN", "ID") + "," +
				qualify("FIRMEN", "LISTENICON") + "," +
				qualify("FIRMEN", "LOGO") + "," +
				qualify("FIRMEN", "NAME") + "," +
				qualify("FIRMEN", "PARENT_ID") + "," +
				qualify("FIRMEN", "STAND") + "," +
				qualify("FIRMEN", "HALLE") + "," +
				flagsColumn + "," +
				qualify("FIRMEN", "LAND") + "," +
				qualify("FIRMEN", "SEGMENTE") + "," +
		    	orderColumn + "," +
				qualify("FIRMEN", "HAUPTAUSSTELLER_ID");
	}

    /**
     * Binds cardId as its only argument. The closing "))" ends only the two nested lists opened
     * here; the caller opens and closes the outermost parenthesis.
     */
    protected QueryBuilder appendStandSubquery(QueryBuilder builder)
    {
        // companies on the stands that lie on the elements of the given map
        builder.appendToken("select")
        	   .appendToken(qualify("FIRMEN_STAENDE_REL", "FIRMA_ID"))
        	   .appendToken("from")
        	   .appendToken("FIRMEN_STAENDE_REL")
        	   .appendToken("where")
        	   .appendToken(qualify("FIRMEN_STAENDE_REL", "STAND_ID"))
        	   .appendToken("in")
        	   .appendToken("(")
        	   .appendToken("select")
        	   .appendToken(qualify("STAENDE_KARTENELEMENTE_REL", "STAND_ID"))
        	   .appendToken("from")
        	   .appendToken("STAENDE_KARTENELEMENTE_REL")
        	   .appendToken("where")
        	   .appendToken(qualify("STAENDE_KARTENELEMENTE_REL", "KARTENELEMENT_ID"))
        	   .appendToken("in")
        	   .appendToken("(")
        	   .appendToken("select")
        	   .appendToken(qualify("KARTENELEMENTE", "ID"))
        	   .appendToken("from")
        	   .appendToken("KARTENELEMENTE")
        	   .appendToken("where")
        	   .appendToken(qualify("KARTENELEMENTE", "KARTEN_ID"))
        	   .appendToken("=")
        	   .bindArg( cardId )
        	   .appendToken("))");
        return builder;
    }

	public CompanyQuery(String cardId, String[] standIds, String[] categoryIds )
	{
        this.cardId = cardId;
        this.standIds = standIds;
        this.categoryIds = categoryIds;
	}

	public CompanyQuery()
	{
		this(null, null, null);
	}

    protected String selectColumns( LoadMode mode )
    {
        return (mode == LoadMode.LIST) ? listColumns : detailColumns;
    }

 
    public boolean hasCategories()
   	{
   	    return categoryIds != null && categoryIds.length > 0;
   	}

    public boolean hasStands()
   	{
   	    return standIds != null && standIds.length > 0;
   	}

    /**
     * Precondition: standIds is non-null, since Arrays.asList on a null array throws; buildQuery
     * calls this only after hasStands() is true.
     */
    protected QueryBuilder appendStandFilter( QueryBuilder builder )
    {
        builder.select()
        	   .appendQualifiedColumn("FIRMEN_STAENDE_REL", "FIRMA_ID")
        	   .fromTable("FIRMEN_STAENDE_REL")
        	   .where().qualifiedInList("FIRMEN_STAENDE_REL", "STAND_ID", Arrays.asList(standIds));
        return builder;
    }

    /**
     * Matches FIRMEN.ID against the bound id with no PARENT_ID check, so rows with any PARENT_ID
     * are found.
     */
    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id)
    {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken( selectColumns( mode ) );
        builder.appendToken("from")
        	.appendToken("FIRMEN")
        	.appendToken("where")
        	.appendToken(qualify("FIRMEN", "ID"))
        	.appendToken("=")
        	.bindArg( id );
        return builder.build();
    }
    
    /**
     * Maps every row in LIST mode and closes the cursor afterwards; a null cursor gives an empty
     * list. No order by is added, so row order need not follow ids.
     */
    public List<Stand> loadEntries(List<String> ids)
    {
        BuiltQuery query = buildQueryForIds(ids);
        Cursor c = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        ArrayList<Stand> stands = new ArrayList<Stand>();
        if (c != null)
        {
	        while (c.moveToNext())
		        	stands.add((Stand) mapCursor(LoadMode.LIST, c));
	        c.close();
        }
        return stands;
    }

    protected BuiltQuery buildQueryForIds(List<String> ids)
    {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken( selectColumns(LoadMode.LIST) )
        	.appendToken("from")
        	.appendToken("FIRMEN")
        	.appendToken("where")
        	.qualifiedInList("FIRMEN", "ID", ids);
        return builder.build();
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode)
    {
    	// categoryIds are compared with FIRMEN.ID itself, with no PARENT_ID condition, and the
    	// rows are ordered by S_ORDER.
    	if ( hasCategories() )
	    	{
	            QueryBuilder builder = new QueryBuilder("select");
	            builder.appendToken( selectColumns(mode) )
	                    .fromTable("FIRMEN")
	                    .where()
	                    .qualifiedInList("FIRMEN", "ID", Arrays.asList(categoryIds))
		                .appendToken("order by")
		                .appendKeyword( qualify("FIRMEN", "S_ORDER"));
	            return builder.build();
	            
	   		}
		    else if ( hasStands() )
		    {
	            // The join adds FIRMEN_STAENDE_REL.TYP for mapCursor. It keeps one row per
	            // matching relation, so a company on two of the given stands appears twice.
	            // Ordering by TYP first groups the rows by stand type before S_ORDER.
	            QueryBuilder builder = new QueryBuilder("select");
	            builder.appendToken( selectColumns(mode) ).append2(",")
	            		.appendQualifiedColumn("FIRMEN_STAENDE_REL", "TYP")
	                    .fromTables( new String[]{"FIRMEN", "FIRMEN_STAENDE_REL"} )
	                    .where()
	                    .qualifiedEquals("FIRMEN", "PARENT_ID", "-1")
	                    .and()
	                    .appendQualifiedColumn( "FIRMEN",  "ID").openParen()
	                    .appendToken("(");
	            appendStandFilter( builder );
	            builder.appendToken(")").and()
	            	.appendQualifiedColumn( "FIRMEN",  "ID").appendToken("=").appendQualifiedColumn("FIRMEN_STAENDE_REL", "FIRMA_ID")
	            	.and().appendQualifiedColumn("FIRMEN_STAENDE_REL", "STAND_ID").openParen()
	            		  .appendToken("(").appendValueList(Arrays.asList(standIds)).appendToken(")")
	        		  .appendToken("order by")
	        		  .appendQualifiedColumn("FIRMEN_STAENDE_REL", "TYP").append2(",").appendQualifiedColumn("FIRMEN", "S_ORDER");
	            return builder.build();
	    	} else {
			    // The opening parenthesis groups PARENT_ID = -1 with the optional or clause below.
			    // With a card, the parenthesis closes at once, and the result is the top-level
			    // companies on that card. Without a card, the result is the top-level companies
			    // plus those with bit 2 of FLAGS set.
			    QueryBuilder builder = new QueryBuilder("select");
	            builder.appendToken( selectColumns(mode) )
	            		.appendToken("from")
	            		.appendToken("FIRMEN")
	            		.appendToken("where")
	            		.appendToken("(")
	            		.qualifiedEquals("FIRMEN", "PARENT_ID", "-1");
	            if ( !StringUtils.isEmpty(cardId)  ) {
	            	builder.appendToken(")")
	            	.appendToken("and")
	            	.appendToken(qualify("FIRMEN", "ID"))
	            	.appendToken("in")
	            	.appendToken("(");
			        appendStandSubquery(builder);
		            builder.appendToken(")");
			    } else {
			    	builder.or().qualifiedBitMask("FIRMEN", "FLAGS", 2).appendToken(")");
			    }
	            builder.appendToken("order by")
	                .appendKeyword( qualify("FIRMEN", "S_ORDER"));
	            return builder.build();
	        }
	}

    @Override
    public Class getItemClass()
    {
        return Stand.class;
    }

    public final ArrayList<String> loadIds( String group )
    {
    	return selectDistinct(group, "FIRMEN");
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor c)
    {
        Stand company;
        if ( mode == LoadMode.LIST )
        {
        	company = new Stand();
        	company.loadSummary(c);
        }
        else
        {
        	company = new Stand();
        	company.loadDetail(c);
        }
        // the main stand's entry is marked and sorted ahead of the others
        if ( hasStands() && c.getCount() > 1 ) {
	        String standTyp = CursorValues.getString(c, "TYP", null);
	        if ( "HA".equals(standTyp) || (standTyp == null && company.isMainExhibitor() ) ) {
	        	company.addFlag(4);
	        	company.setSortOrder( " " + company.getName() );
	        }
        }
        return company;
    }
}
