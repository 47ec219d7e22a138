/*
 * Marker interface that adds no methods beyond those of Guidable.
 */
package de.teldatix.android.eyeguidecf.model;

public interface Listable extends Guidable {
}
