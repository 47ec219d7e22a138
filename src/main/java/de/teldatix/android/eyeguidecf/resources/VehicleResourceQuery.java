/*
 * Loads the external resources for one vehicle through the vehicle-resource relation table,
 * ordered by the relation's S_ORDER. ResourceQuery builds the statement. This class fills in the
 * tables, the columns, the condition joining resources to relation rows for the given vehicle, and
 * the ordering.
 */
package de.teldatix.android.eyeguidecf.resources;

import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class VehicleResourceQuery extends ResourceQuery {
	
	private final String vehicleId;
	
	public VehicleResourceQuery(final String vehicleId) {
		this.vehicleId = vehicleId;
	}
	
	@Override
	protected void applyOrder(final QueryBuilder builder) {
		// Ordering comes from the relation table, so it applies per vehicle.
		builder.orderByColumn("FAHRZEUGE_RESSOURCEN_REL", "S_ORDER");
	}

	@Override
	protected void applyWhere(final QueryBuilder builder) {
		// The join equality is written first. The vehicle id match follows after "and", so
		// unrelated vehicles' rows drop out.
		builder.appendQualifiedColumn("EXTERNE_RESSOURCEN", "ID");
        builder.appendToken("=");
        builder.appendQualifiedColumn("FAHRZEUGE_RESSOURCEN_REL", "RESSOURCE_ID");
        builder.and();
        builder.qualifiedEquals("FAHRZEUGE_RESSOURCEN_REL", "FAHRZEUG_ID", vehicleId);
	}

	@Override
	protected String[] getColumnNames() {
		// The columns are table-qualified so the names stay unambiguous across both tables. The
		// two relation columns go unread by the resource mapper.
		return new String[] {
                CursorValues.qualify("EXTERNE_RESSOURCEN", "ID"),
                CursorValues.qualify("EXTERNE_RESSOURCEN", "NAME"),
                CursorValues.qualify("EXTERNE_RESSOURCEN", "GROESSE"),
                CursorValues.qualify("EXTERNE_RESSOURCEN", "THUMBNAIL"),
                CursorValues.qualify("EXTERNE_RESSOURCEN", "URL"),
                CursorValues.qualify("FAHRZEUGE_RESSOURCEN_REL", "FAHRZEUG_ID"),
                CursorValues.qualify("FAHRZEUGE_RESSOURCEN_REL", "S_ORDER")
        };
	}

	@Override
	protected String[] getTableNames() {
		// Must list every table named in the columns and the WHERE condition.
		return new String[] { "EXTERNE_RESSOURCEN", "FAHRZEUGE_RESSOURCEN_REL" };
	}
}
