/*
 * A Product that reports its own class, so it maps to VEHICLE, not PRODUCT.
 */
package de.teldatix.android.eyeguidecf.vehicle;

import de.teldatix.android.eyeguidecf.product.Product;

public class Vehicle extends Product {

    @Override
    public Class getEntityClass() {
        return Vehicle.class;
    }
}
