/*
 * Common contract for cached items: identity through key, id and uuid, plus a title and
 * editability.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

public interface Item
{
	public String getKey();

	/**
	 * Same as {@link #getKey()}
	 */
	public String getId();

	public String getUuid();

	public String getTitle();

	public boolean isEditable();
}
