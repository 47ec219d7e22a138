/*
 * Typed wrappers around ItemRepository.findAll for callers that know the concrete item type.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import java.util.ArrayList;

public final class RepositoryQueries
{
	@SuppressWarnings("unchecked")
	public static <T extends Item> ArrayList<T> findAllAs(ItemRepository pRep, LoadMode pLoadMode)
	{
		// The cast is unchecked, so a wrong T surfaces as a ClassCastException only where elements
		// are read.
		return (ArrayList<T>) (ArrayList<?>) pRep.findAll(pLoadMode);
	}

	public static <T extends Item> T findFirstOf(ItemRepository pRep, LoadMode pLoadMode)
	{
		ArrayList<Item> all = pRep.findAll(pLoadMode);
		return all != null && !all.isEmpty() ? (T) all.get(0) : null;
	}

}
