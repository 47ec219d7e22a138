/*
 * Gives an entry a reference, a key and a display title.
 */
package de.teldatix.android.eyeguidecf.model;

public interface Keyed {

    String getReference();

    String getKey();

    String getTitle();
}
