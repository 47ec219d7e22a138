/*
 * Binds a PoiType into a list row showing its name and its icon, taken from the app bitmap cache
 * by the item's icon name. The info container is always hidden, and there is no file image, so
 * bindImage is empty.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.poi.PoiType;

public class PoiHolder extends FavoritableHolder
{

	private final ImageView iconView;
	private final TextView nameText;
	private final LinearLayout infoContainer;
	PoiHolder(View view)
	{
		super(view, 15);
		iconView = (ImageView) view.findViewById(R.id.list_item_poi_icon);
		nameText = (TextView) view.findViewById(R.id.list_item_poi_name);
		TextView infoView = (TextView) view.findViewById(R.id.list_item_name_info);
		infoContainer = (LinearLayout) view.findViewById(R.id.list_item_name_info_container);
	}

	@Override
	public void bind(Item item)
	{
		PoiType poi = (PoiType) item;
		
		Bitmap icon = EyeGuideCFApp.getInstance().getBitmapCache().getIcon(poi.getIcon());
		// Made visible first and hidden again on a cache miss, so every bind sets the icon's
		// visibility explicitly.
		iconView.setVisibility(View.VISIBLE);
		if (icon == null)
			iconView.setVisibility(View.GONE);
		else
			iconView.setImageBitmap(icon);
		nameText.setText(poi.getName());
		// POI rows show no info line, so this runs on every bind to hide it.
		infoContainer.setVisibility(View.GONE);

	}
	@Override
	protected void bindImage(Item item)
	{
	}

}
