/*
 * Turns parallel pipe-separated primary and secondary lists into groups, and splits an item with
 * several groups into single-group copies. groupValues collects, for each distinct primary entry,
 * the secondary entries at the same positions. splitGroups works on the cached groups of the item.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class ValueGroups
{
	public static ValueGroup[] groupValues(String pPrimaryValues, String pSecondaryValues)
	{
		if(TextUtils.isEmpty(pPrimaryValues))
			return new ValueGroup[0];

		String[] primary = pPrimaryValues.split("\\|");

		if(primary == null || primary.length == 0)
			return new ValueGroup[0];

		String[] secondary = pSecondaryValues != null ? pSecondaryValues.split("\\|") : null;

		HashMap<String, ArrayList<String>> groups = new HashMap<String, ArrayList<String>>();

		// Example: primary "A|B|A" and secondary "3|1|2" give A with 2 and 3, and B with 1. Empty
		// primary entries are skipped, while an empty or missing secondary entry adds nothing but
		// still leaves the primary its group.
		for(int i = 0; i < primary.length; i++)
		{
			if(TextUtils.isEmpty(primary[i]))
				continue;

			ArrayList<String> group = groups.get(primary[i]);

			if(group == null)
			{
				group = new ArrayList<String>();
				groups.put(primary[i], group);
			}

			if(secondary != null && i < secondary.length && !TextUtils.isEmpty(secondary[i]))
				group.add(secondary[i]);
		}

		ValueGroup[] retGroups = new ValueGroup[groups.size()];
		int index = 0;

		// Group order follows HashMap iteration, not input order.
		for(Map.Entry<String, ArrayList<String>> entry : groups.entrySet())
		{
			String[] retGoup = new String[entry.getValue().size()];
			entry.getValue().toArray(retGoup);

			// sort group items!
			Arrays.sort(retGoup, new Comparator<String>()
			{
				@Override
				public int compare(String lhs, String rhs)
				{
					return lhs.compareTo(rhs);
				}
			});

			retGroups[index] = new ValueGroup(entry.getKey(), retGoup);
			++index;
		}

		return retGroups;
	}

	public static MultiValueItem[] splitGroups(MultiValueItem pItem)
	{
		ValueGroup[] groups = pItem.getGroups();

		// Zero or one group returns null, not an empty array. Otherwise the item keeps group 0 and
		// each copy gets one of the later groups.
		if(groups == null || groups.length <= 1)
			return null;

		MultiValueItem[] newItems = new MultiValueItem[groups.length - 1];

		for(int i = 1; i < groups.length; ++i)
		{
			newItems[i - 1] = (MultiValueItem) pItem.copy();

			newItems[i - 1].setGroups(new ValueGroup[] { groups[i] });
		}

		pItem.setGroups(new ValueGroup[] { groups[0] });

		return newItems;
	}
}
