/*
 * Contract for typed guide entries that expose visibility, an id and a count.
 */
package de.teldatix.android.eyeguidecf.model;

import de.teldatix.android.eyeguidecf.favourite.db.EntityType;

public interface Guidable extends Keyed {

    boolean isVisible();

    String getId();

    EntityType getType();

    int getCount();
}
