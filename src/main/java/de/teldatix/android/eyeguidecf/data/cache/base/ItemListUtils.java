/*
 * Helpers that drop duplicate keys from item lists while keeping first-seen order.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import java.util.ArrayList;
import java.util.List;

public class ItemListUtils
{

	public static List<String> extractKeys(List<? extends Item> pItems)
	{
		List<String> pKeys = new ArrayList<String>(pItems.size());
		
		for(Item i:pItems)
		{
			// The linear contains check keeps each key once, in first-occurrence order; cost grows
			// quadratically with list size.
			if(pKeys.contains(i.getKey()))
				continue;
			pKeys.add(i.getKey());
		}
		
		return pKeys;
	}
	
	public static <T extends Item> List<T> distinctByKey(List<T> pItems)
	{
		List<T> ret = new ArrayList<T>();
		
		for(T item : pItems)
		{
			boolean  found = false;
			for(Item pItem:ret)
			{
				if(pItem.getKey().equals(item.getKey()))
				{
					found = true;
					break;
				}
			}
			
			// Only the first item with a given key is kept; later items with an equal key are
			// dropped.
			if(!found)
				ret.add(item);
		}
		
		return ret;
	}
	
}
