/*
 * Keeps the id, key and sort order that subclasses fill in; getKey exposes id, while getReference
 * exposes key.
 */
package de.teldatix.android.eyeguidecf.model;

/**
 * Base class to be extended by entities.
 *
 */
public abstract class AbstractEntry implements Keyed {
    protected String id = null;
    protected String key = null;

    protected String sortOrder;

    @Override
    public String getKey() {
        return id;
    }

    @Override
    public String getReference() {
        return key;
    }

}
