/*
 * Flagged item whose rawValues and secondaryValues hold pipe-separated lists matched by position.
 * getGroups builds ValueGroups from both lists on first use and caches them. splitByValues hands
 * out copies that hold one group each, and combineValues pairs entries index by index into display
 * strings.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.query.Stand;
import de.teldatix.android.eyeguidecf.data.query.StandsByElementQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Item with pipe-separated values that can be grouped into {@link ValueGroup}s
 * (see {@link ValueGroups}).
 */
public abstract class MultiValueItem extends FlaggedItem
{
	protected String rawValues = null;
	protected String secondaryValues = null;

	// for memoization...
	private ValueGroup[] groups;

	public MultiValueItem()
	{

	}

	public ValueGroup[] getGroups()
	{
		// The cache is not rebuilt when rawValues or secondaryValues change later; setGroups is
		// the only way to replace it.
		if(groups == null)
			groups = ValueGroups.groupValues(getValues(), getSecondaryValues());

		return groups;
	}

	public String getDisplayKey()
	{
		return getKey();
	}

	public String getGroupId()
	{
		return getKey();
	}

	public abstract String getDisplayName();

	public abstract String getDescription();
	
	public abstract String getCategory();

	@SuppressWarnings("unchecked")
	public List<Stand> getListItems()
	{
		// The query result is cast to List<Stand> without checking its elements.
		return (List<Stand>) (List) new StandsByElementQuery(this).findAll(LoadMode.LIST);
	}

	public String getSecondaryValues()
	{
		return secondaryValues;
	}

	public void setGroups(ValueGroup[] pGroups)
	{
		this.groups = pGroups;
	}

	public String joinValues(String pInnerGlue, String pGlueValues)
	{
		return TextUtils.join(pGlueValues, combineValues(pInnerGlue));
	}

	public MultiValueItem[] splitByValues()
	{
		return ValueGroups.splitGroups(this);
	}

	public String getJoinedValues()
	{
		return joinValues(EyeGuideCFApp.getInstance().hallStandSeparator, ", ");

	}

	public String getValues()
	{
		return rawValues;
	}

	public List<String> combineValues(String pInnerGlue)
	{
		ArrayList<String> items = new ArrayList<String>();

		if(TextUtils.isEmpty(rawValues))
			return items;

		// String.split drops trailing empty strings, so "A|B||" yields two elements.
		String[] elements = rawValues.split("\\|");

		if(elements == null || elements.length == 0)
			return items;

		String[] hallStands = null;

		if(secondaryValues != null)
		{
			hallStands = secondaryValues.split("\\|");
		}

		// show also values without hallstands!
		for(int i = 0; i < elements.length; i++)
		{
			// Example with glue "/": rawValues "H1||H3" and secondaryValues "S1|S2" give "H1/S1",
			// then "S2" because that element is empty, then "H3" because no secondary entry
			// remains.
			String current = elements[i];
			String hallStand;
			if(hallStands != null && i < hallStands.length)
			{
				hallStand = hallStands[i];
			}
			else
			{
				hallStand = "";
			}

			if(!TextUtils.isEmpty(current) && !TextUtils.isEmpty(hallStand))
			{
				current += pInnerGlue + hallStand;
			}
			else if(TextUtils.isEmpty(current))
			{
				current = hallStand;
			}

			items.add(current);
		}

		return items;
	}

	public MultiValueItem(MultiValueItem pCopy)
	{
		super(pCopy);
		this.rawValues = pCopy.rawValues;
		this.secondaryValues = pCopy.secondaryValues;
		// The copy refers to the same groups array; splitGroups gives each copy its own array
		// through setGroups.
		this.groups = pCopy.groups;
	}
}
