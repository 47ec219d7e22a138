package de.teldatix.android.eyeguidecf.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.poi.PoiType;

import java.util.Arrays;

/**
 * An adapter that displays the POI types that are contained within the PoiType
 * objects. The adapter also wraps a PoiCheckedListener that will inform a caller 
 * about which POI was selected.
 *
 */
public class PoiAdapter extends ArrayAdapter<PoiType> {

	private final Context context;
	private final PoiType[] items;
	private boolean[] checked;

	private PoiCheckedListener listener;

	public PoiAdapter(Context context, PoiType[] items) {
		super(context, R.layout.list_item_poi, items);
		this.context = context;
		this.items = items;
		// Sorts the caller's array in place, and the checked flags follow this sorted order.
		// PoiType must be Comparable.
		Arrays.sort(items);
		// One flag per item, parallel to items, all unchecked at first.
		checked = new boolean[items.length];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PoiViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_poi, parent, false);

			holder = new PoiViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.text);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.image = (ImageView) convertView.findViewById(R.id.image_view);

			convertView.setTag(holder);
		} else {
			holder = (PoiViewHolder) convertView.getTag();
		}

		final PoiType poiType = items[position];
		final PoiViewHolder finalHolder = holder;
		
		// The row and its checkbox both toggle the same flag, so either of them can be tapped.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleItem(position, finalHolder, poiType);
			}
		});

		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleItem(position, finalHolder, poiType);
			}
		});

		holder.title.setText(poiType.getTitle());
		// The state comes from the checked array, so a recycled row does not keep the checkbox of
		// its previous item.
		holder.checkBox.setChecked(this.checked[position]);
		holder.count.setText("(" + poiType.getOrder() + ")");

		Bitmap bmp = EyeGuideCFApp.getInstance().getBitmapCache().getBitmap(poiType.getIcon());
		holder.image.setImageBitmap(bmp);

		return convertView;
	}

	/**
	 * setOnPoiCheckedListener must be called before the first tap, since the listener is called
	 * here without a null check.
	 */
	private void toggleItem(final int position, final PoiViewHolder holder, final PoiType poiType) {
		this.checked[position] = !this.checked[position];
		holder.checkBox.setChecked(this.checked[position]);
		this.listener.onPoiChecked(poiType, this.checked[position]);
	}

	/**
	 * Checks the POI that are currently linked to a specific POI type id.
	 * 
	 * @param typeId The id to check.
	 */
	public void checkById(final Integer typeId) {
		// Only sets matching flags. Earlier checks stay, no listener is called, and visible rows
		// change on their next bind.
		for (int x = 0; x < this.items.length; x++) {
			if (this.items[x].getType() == typeId) {
				this.checked[x] = true;
			}
		}
	}

	/**
	 * Sets the listener for POI changes.
	 * 
	 * @param listener The listener to notify.
	 */
	public void setOnPoiCheckedListener(PoiCheckedListener listener) {
		this.listener = listener;
	}

	/**
	 * View-Holder for the adapter. Holds the views of a list item.
	 */
	static class PoiViewHolder {
		TextView title;
		CheckBox checkBox;
		TextView count;
		ImageView image;
	}

	/**
	 * A listener that is been notified if a POI was checked or unchecked.
	 */
	public interface PoiCheckedListener {

		/**
		 * Called by the adapter if an item was checked or unchecked.
		 * 
		 * @param poiType The POI set to notify.
		 * @param isChecked Is the item checked.
		 */
		public void onPoiChecked(PoiType poiType, boolean isChecked);
	}
}
