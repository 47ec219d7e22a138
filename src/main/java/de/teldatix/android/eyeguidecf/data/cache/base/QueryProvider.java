/*
 * Something that produces a built query on request.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;

public interface QueryProvider
{
	BuiltQuery createQuery();
}
