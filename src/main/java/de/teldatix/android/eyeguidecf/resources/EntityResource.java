/*
 * An external resource that also records which entity it belongs to, as an entity id and a type
 * name. Both are read from the same cursor row as the base resource fields. The copy constructor
 * carries them over together with the base state. The stored type name is resolved to a class on
 * request through EntityType.
 */
package de.teldatix.android.eyeguidecf.resources;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public class EntityResource extends ExternalResource {

    private String entityId;
    
    private String entityType;

    public EntityResource() {

    }

    @Override
    public String getTitle() {
        return super.getTitle();
    }
    
    @Override
    public Item copy() {
        return new EntityResource(this);
    }

    public Class getEntityClass() {
        // The stored type name is looked up each time; nothing is cached.
        EntityType t = EntityType.fromName(entityType);
        return t.getEntityClass();
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public EntityResource(final EntityResource res) {
        super(res);
        this.entityId = res.entityId;
        this.entityType = res.entityType;
    }

    @Override
    public EntityResource loadFromCursor(final Cursor cursor) {
        // Each entity column falls back to an empty string.
        this.entityId = CursorValues.getString(cursor, "ENTITY_ID", "");
        this.entityType = CursorValues.getString(cursor, "ENTITY_TYPE", "");
        // The base fields are filled after the entity fields. The base call's return value is
        // dropped, so that this subtype can be returned.
        super.loadFromCursor(cursor);
        return this;
    }
}
