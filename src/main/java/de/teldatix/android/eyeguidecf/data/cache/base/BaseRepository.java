/*
 * Supplies the default class list for repositories that serve one item class: a one-element list
 * holding getItemClass().
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseRepository implements ItemRepository
{

	@Override
	public Collection<Class> getItemClasses()
	{
		ArrayList<Class> classes = new ArrayList<Class>(); 
		classes.add(getItemClass());
		return classes;
	}

}
