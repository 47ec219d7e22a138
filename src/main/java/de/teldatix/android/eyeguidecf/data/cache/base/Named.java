/*
 * Something that can report a name through getName.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

public interface Named
{
	public String getName();
}
