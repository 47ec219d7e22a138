/*
 * Pairs a group name with its values; the array is stored and returned as given, not copied.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

public final class ValueGroup
{
	private final String name;
	private final String[] values;
	
	public ValueGroup(String pName, String[] pValues)
	{
		super();
		this.name = pName;
		this.values = pValues;
	}

	public String getName()
	{
		return name;
	}

	public String[] getValues()
	{
		return values;
	}
	
	
	
}
