/*
 * Holds a separator row that shows only the title of a TitledItem; it has no image, so the async
 * image hook does nothing.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.view.View;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.TitledItem;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;

public final class CategorySeparatorHolder extends BaseHolder {

	final TextView titleView;

	public CategorySeparatorHolder(final View view) {
		// View type 1 matches the category separator type in ListItemAdapter.
		super(view, 1);
		this.titleView = ViewFinder.findTextView(view, R.id.list_item_category_separator_text);
	}

	@Override
	public void bind(final Item item) {
		TitledItem ti = (TitledItem) item;
		this.titleView.setText(ti.getTitle());
	}
	
	@Override
	protected void bindImage(final Item item) {
		// nothing to do
	}
}
