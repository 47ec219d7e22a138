/*
 * Something that can report a tag string through getTag.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

public interface Tagged 
{
	public String getTag();
}
