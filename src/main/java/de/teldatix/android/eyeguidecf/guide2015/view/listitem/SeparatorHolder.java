/*
 * Binds a section separator row with two optional labels. The "now" text comes from a SimpleItem's
 * label and the "next" text from its value; any other item type hides both. Each bind also clears
 * the row's click handling.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.SimpleItem;

public class SeparatorHolder extends BaseHolder
{
	final TextView nowText, nextText;

	public SeparatorHolder(View view)
	{
		super(view, 16);
		nowText = (TextView) view.findViewById(R.id.list_item_now_separator_text);
		nextText = (TextView) view.findViewById(R.id.list_item_next_separator_text);
		RelativeLayout wrapper = (RelativeLayout) view.findViewById(R.id.list_item_now_separator_wrapper);
	}

	@Override
	public void bind(Item item)
	{
		String labelNow = null;
		String labelNext = null;

		if (item instanceof SimpleItem)
		{
			SimpleItem labelText = (SimpleItem) item;
			labelNow = labelText.getLabel();
			labelNext = labelText.getValue();
		}
		// Each label is hidden only when it is null. An empty string still leaves a visible, empty
		// view.
		if (labelNow != null)
		{
			nowText.setText(labelNow);
			nowText.setVisibility(View.VISIBLE);
		} else
		{
			nowText.setVisibility(View.GONE);
		}

		if (labelNext != null)
		{
			nextText.setText(labelNext);
			nextText.setVisibility(View.VISIBLE);
		} else
		{
			nextText.setVisibility(View.GONE);
		}

		// Clears the click listener on the row view for this bind.
		if (itemView != null)
		{
			itemView.setClickable(false);
			itemView.setOnClickListener(null);
		}
	}

	@Override
	protected void bindImage(Item item)
	{
	}

}
