/*
 * Base class for guide entries whose identity is their key and whose favourite state is kept by
 * SyncManager. getCount reads that state for the key and the entity class from getType. insert
 * asks SyncManager to update the state, reports the new state to analytics and returns it.
 */
package de.teldatix.android.eyeguidecf.model;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

public abstract class GuideItem extends AbstractEntry implements Guidable {

    @Override
    public String getId() {
        return key;
    }

    @Override
    public int getCount() {
        return SyncManager.getInstance().getState(getId(), getType().getEntityClass());
    }

    public Integer insert() {
        Integer newState = SyncManager.getInstance().syncState(getId(), getType().getEntityClass(), getTitle());
        // Tracking failures are logged and swallowed, so the new state is still returned to the
        // caller.
        try {
            AnalyticsTracker.getInstance().trackFavoriteByFlags(this, newState);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return newState;
    }

    @Override
    abstract public EntityType getType();
}
