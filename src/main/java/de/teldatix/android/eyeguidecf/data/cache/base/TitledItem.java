/*
 * Item holding only a mutable title. Its identity is a random uuid fixed at construction and
 * returned as key, id and uuid, so changing the title never changes identity.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import java.util.UUID;

public final class TitledItem implements Item
{
	private String title;
	final String uuid;
	
	public TitledItem(String pTitle)
	{
		title = pTitle;
		uuid = UUID.randomUUID().toString();
	}

	public void setTitle(String pTitle)
	{
		title = pTitle;
	}
	
	@Override
	public String getId()
	{
		return uuid;
	}
	
	@Override
	public String getUuid()
	{
		return uuid;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getKey()
	{
		return uuid;
	}

	@Override
	public boolean isEditable()
	{
		return false;
	}
}
