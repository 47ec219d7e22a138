/*
 * Binds a Link into a list row that shows its title text, with a right arrow as the mode icon
 * whenever favorite mode is off. The row has no image, so bindImage does nothing.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.view.View;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;

public final class HtmlPageHolder extends FavoritableHolder
{
	final TextView pageText;

	public HtmlPageHolder(final View view)
	{
		super(view, 8);
		pageText = ViewFinder.findTextView(view, R.id.list_item_html_page_text);
	}

	@Override
	public final void bind(final Item item)
	{
		final Link page = (Link) item;
		if (!isFavoriteActive())
		{
			// Sets the inherited modeImage field directly instead of calling bindModeImage, so
			// these rows always show the arrow.
			modeImage.setImageResource(R.drawable.arrow_right);
		}
		pageText.setText(page.getTitleText());
	}

	@Override
	protected void bindImage(Item item)
	{
	}
}
