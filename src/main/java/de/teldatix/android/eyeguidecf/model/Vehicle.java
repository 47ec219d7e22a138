/*
 * Exhibitor subtype for vehicle entries. It shares every field and the row parsing with Exhibitor
 * but differs in how halls are looked up and in its entity type. Because the constructor is
 * private, fromCursor2 first parses the row as an Exhibitor and then copies each field into a new
 * Vehicle.
 */
package de.teldatix.android.eyeguidecf.model;

import android.database.Cursor;

import java.util.List;

import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.database.DataStore;

public class Vehicle extends Exhibitor {
    private Vehicle(String id, String title, String hall, String stand, String info, String companyId, String persistenteId, String logo, String web,
                    String images, String imageTexts, String imageVersions, String sortOrder, Integer flags) {
        super(id, title, hall, stand, info, companyId, persistenteId, logo, web, images, imageTexts, imageVersions, sortOrder, flags);
    }

    /**
     * Passes exhibitor.key as persistenteId, so the vehicle keeps the same key and hashCode. It
     * never equals the intermediate Exhibitor, because equals compares runtime classes.
     */
    public static Vehicle fromCursor2(Cursor cursor) {
        Exhibitor exhibitor = Exhibitor.fromCursor(cursor);
        return new Vehicle(exhibitor.id, exhibitor.title, exhibitor.hall, exhibitor.stand, exhibitor.info, exhibitor.companyId, exhibitor.key, exhibitor.logo, exhibitor.web,
                exhibitor.images, exhibitor.imageTexts, exhibitor.imageVersions, exhibitor.sortOrder, exhibitor.flags);
    }

    /**
     * Looks stands up by vehicle instead of by product, still using the id field.
     */
    @Override
    public List<Hall> getHalls() {
        return DataStore.INSTANCE.listStandsByVehicle(id);
    }

    @Override
    public EntityType getType() {
        return EntityType.VEHICLE;
    }


}
