/*
 * Base for adapters that turn an Item into a bound holder. createHolder resolves the item's view
 * type, and when no view is passed for reuse it inflates and fonts the row layout. It then asks
 * the subclass for the holder, lets an optional listener see it, and binds the item.
 * getItemViewType and getLayoutRes are left to subclasses.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.util.FontHelper;

public abstract class ListItemFactoryBase implements ItemAdapter
{
	/**
	 * Static and created lazily from the application context, so one inflater serves every factory
	 * instance.
	 */
	protected static LayoutInflater inflater;

	protected OnBindListener listener = null;

	protected static View inflate2(int layoutId, ViewGroup parent)
	{
		if (inflater == null)
		{
			inflater = (LayoutInflater) EyeGuideCFApp.getInstance().getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		// With attachToRoot false, the parent only supplies layout params and the inflated view is
		// returned unattached.
		return inflater.inflate(layoutId, parent, false);
	}

	@Override
	public void setOnBindListener(OnBindListener listener)
	{
		this.listener = listener;
	}


	@Override
	public BaseHolder createHolder(Item item, View aView, ViewGroup parent)
	{
		int viewTypeCode = getItemViewType(item);

		// -1 marks an item type the factory cannot show. Failing here stops a wrong layout from
		// being inflated.
		if (viewTypeCode == -1)
		{
			throw new RuntimeException("Undefined entity type " + item.getClass().toString());
		}

		// The font is applied only to freshly inflated views. A passed-in view is used as it is.
		if (aView == null)
		{
			aView = inflate2(getLayoutRes(viewTypeCode), parent);
			FontHelper.applyFont(aView);
 		}
		BaseHolder holder = createHolderForType(viewTypeCode, aView);

		// there must be an entity type defined in this java class
		if (holder == null)
		{
			throw new RuntimeException("item is null probably Undefined entity type");
		}

		// The listener runs before bind, so it sees the holder before the new item's content is
		// set.
		if (listener != null)
		{
			listener.onBind(holder, aView, item);
		}
		holder.loadingItem = null;
		holder.bind(item);
		return holder;
	}

	protected abstract BaseHolder createHolderForType(int viewTypeCode, View aView);
}
