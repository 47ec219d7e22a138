package de.teldatix.android.eyeguidecf.press;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

/**
 * Loading of press-info items for a firm.
 */
public final class PressInfoByFirmQuery 
    extends PressInfoQuery {
    
    private String firmId;
    
    /**
     * Constructs a query to load press infos for a firm id.
     * 
     * @param id Firm id to load the press infos for
     */
    public PressInfoByFirmQuery(String id) {
        // The id is compared for equality against PRESSEINFOS.FIRMA_ID.
        firmId = id;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder();
        // LIST gets the summary columns and every other mode gets the detail set. Either set
        // covers what mapCursor reads for that mode.
        builder.selectRaw(mode == LoadMode.LIST ? listColumns: detailColumns);
        builder.fromTable("PRESSEINFOS");
        builder.where();
        builder.qualifiedEquals("PRESSEINFOS", "FIRMA_ID", firmId);
        // Sorted by title, then by date ascending. This differs from the newest-first order of
        // PressInfoQuery.
        builder.orderByColumns("PRESSEINFOS", new String[]{"TITEL", "DATUMZEIT"});
        return builder.build();
    }

    @Override
    public Class getItemClass() {
        return PressInfo.class;
    }
    
}
