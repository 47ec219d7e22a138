/*
 * Item with an integer flags field whose bits control visibility and enablement, with rank and
 * favourite state read from the SyncManager. resolveRecord asks SyncManager to sync this item by
 * id, class and label, reports the outcome to analytics and returns it.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

public abstract class FlaggedItem extends AbstractItem
{
	protected Integer flags = 0;

	protected Integer extraFlags;

	protected FlaggedItem()
	{
		super();
	}
	
	public void addFlag(int pFlag)
	{
		flags |= pFlag;
	}

	public boolean hasFlag(int pFlag)
	{
		return (pFlag & flags) != 0;
	}

	/**
	 * Visible unless bit 256 is set; isEnabled likewise tests bit 2048.
	 */
	public boolean isVisible()
	{
		return !hasFlag(256);
	}

	public Class getEntityClass()
	{
		return getClass();
	}

	public String getLabel()
	{
		return getTitle();
	}

	public String getEntityId()
	{
		return getId();
	}

	public int getRank()
	{
		return SyncManager.getInstance().getItemState(this);
	}

	public boolean isEnabled()
	{
		return !hasFlag(2048);
	}

	public Integer resolveRecord()
	{
		Integer resolved =  SyncManager.getInstance().syncState(getEntityId(), getEntityClass(), getLabel());
		
		// analytics
		try
		{
			// Analytics failures are logged and swallowed, so the sync result is still returned.
			AnalyticsTracker.getInstance().trackModelFavoriteByFlags(this,resolved);
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
		}
		
		return resolved;
	}
	
	public FlaggedItem(FlaggedItem other) {
		super(other);
		this.extraFlags = other.extraFlags;
		this.flags = other.flags;
	}
}
