/*
 * Contract for mapping items to view types, layouts and row holders, with a bind listener and a
 * separator test for each view type.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.view.View;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;

public interface ItemAdapter {
	
	public interface OnBindListener {
		void onBind(BaseHolder holder, View convertView, Item item);
	}

	int getViewTypeCount();
	
	int getLayoutRes(final int viewType);

	int getItemViewType(Item item);

	BaseHolder createHolder(final Item item, final View parent, final ViewGroup parentView);

	void setOnBindListener(final OnBindListener listener);
	
	boolean isSeparatorType(final int viewType);
}
