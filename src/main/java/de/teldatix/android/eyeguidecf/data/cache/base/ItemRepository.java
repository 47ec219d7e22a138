/*
 * Lookup contract for item sources: one item by id or all items, per LoadMode, plus the item
 * classes served.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import java.util.ArrayList;
import java.util.Collection;

public interface ItemRepository
{
	Item findOne(LoadMode pMode, String pId);

	ArrayList<Item> findAll(LoadMode loadMode);
	
	Collection<Class> getItemClasses();
	Class getItemClass();

}
