/*
 * Base for items whose key doubles as their id and whose uuid is created on first request;
 * subclasses supply copy and the title.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import android.text.TextUtils;

import java.util.UUID;

public abstract class AbstractItem implements Item
{
	protected String uuid = null;
	protected String key;
	
	protected AbstractItem()
	{
		
	}
	
	/**
	 * Copies only the key; the copy's uuid stays null, so it gets its own random uuid when getUuid
	 * is first called.
	 */
	public AbstractItem(AbstractItem other) {
		this.key = other.key;
	}

	@Override
	public String getKey()
	{
		return key;
	}
	
	@Override
	public String getId()
	{
		return getKey();
	}
	
	@Override
	public boolean isEditable()
	{
		return false;
	}
	
	@Override
	public String getUuid()
	{
		if (TextUtils.isEmpty(uuid))
		{
			uuid = UUID.randomUUID().toString();
		}
		return uuid;
	}
	
	public abstract Item copy();
	
	public String joinLines(String string, String string2)
	{
		return string + '\n' + string2;
	}

	
}
