/*
 * Label-value pair wrapped as an Item. A random uuid created once per instance serves as its key,
 * id and uuid.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import java.util.UUID;

public class SimpleItem implements Item
{
	
	final String uuid;
	private String label;
	private String value;
	
	public SimpleItem(String pLabel, String pValue)
	{
		this.label = pLabel;
		this.value = pValue;
		uuid = UUID.randomUUID().toString();
	}

	@Override
	public String getKey()
	{
		return uuid;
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

	public String getValue()
	{
		return this.value;
	}

	public String getLabel()
	{
		return label;
	}

	/**
	 * Always an empty title; the label is available separately through getLabel.
	 */
	@Override
	public String getTitle()
	{
		return "";
	}

	@Override
	public boolean isEditable()
	{
		return false;
	}

}
