/*
 * Chooses how much of an item a repository loads: list or detail.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

public enum LoadMode 
{
	LIST,
	DETAIL,

}
