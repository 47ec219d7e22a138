/*
 * Shows an array of map elements as list rows, each with the element's name and an up or down
 * arrow chosen by comparing its position with a boundary index. Tapping a row passes that row's
 * element to the listener, if one is set. The listener can be null, and then taps do nothing.
 * clampToLongestName scans the same array for the longest name.
 */
package de.teldatix.android.eyeguidecf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.query.MapElement;

/**
 * An Adapter that is able to display specific map elements.
 */
public class HallLevelAdapter extends ArrayAdapter<MapElement> {

	private final Context context;
	private final MapElement[] items;
	/**
	 * Rows whose position is below this index get the up arrow and the rest get the down arrow;
	 * with a boundary of 2, rows 0 and 1 point up.
	 */
	private final int boundary;
	private HallLevelListener listener;

	public HallLevelAdapter(Context context, int boundary, MapElement[] items, HallLevelListener listener) {
		super(context, R.layout.list_item_hall_level, items);
		this.context = context;
		this.boundary = boundary;
		this.items = items;
		this.listener = listener;
	}

	/**
	 * Looks for the longest item and clamps it to the max size.
	 *
	 * @param longestItemSize The currently longest item to beat.
	 * @param maxSize The maximum allowed size.
	 * @return The new longestItemSize
	 */
	public int clampToLongestName(int longestItemSize, int maxSize) {
		// Finds the longest non-null name, then caps it at maxSize or raises it to
		// longestItemSize. With names of 3 and 7 characters and longestItemSize 5, maxSize 10
		// gives 7 and maxSize 6 gives 6.
		int currentLongest = 0;
		if (items != null && items.length > 0) {
			for (int x = 0; x < items.length; x++) {
				if (items[x] != null && items[x].getName() != null) {
					if (items[x].getName().length() > currentLongest) {
						currentLongest = items[x].getName().length();
					}
				}
			}
		}

		if (currentLongest > maxSize) {
			currentLongest = maxSize;
		} else if (currentLongest < longestItemSize) {
			currentLongest = longestItemSize;
		}

		return currentLongest;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HallViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_hall_level, parent, false);

			holder = new HallViewHolder();

			holder.label = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.image_view);

			// Storing the holder as the tag lets recycled rows skip the view lookups.
			convertView.setTag(holder);
		} else {
			holder = (HallViewHolder) convertView.getTag();
		}

		final MapElement element = items[position];

		// The click handler is replaced on every bind, so a recycled row reports its current
		// element and not the one it was first bound to.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onLevelSelected(element);
				}
			}
		});

		holder.label.setText(element.getName());
		holder.icon.setImageResource(position < boundary ? R.drawable.navbarup : R.drawable.navbardown);

		return convertView;
	}

	static class HallViewHolder {

		TextView label;
		ImageView icon;
	}

	public interface HallLevelListener {
		public void onLevelSelected(MapElement element);
	}
}
