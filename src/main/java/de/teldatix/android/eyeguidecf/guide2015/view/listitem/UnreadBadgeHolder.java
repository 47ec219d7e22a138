/*
 * Extends the person row with an unread-message badge. After the parent binds the contact, a
 * positive unread count replaces the mode icon with the count, and zero or less shows the icon
 * again. The background is always transparent, which overrides the parent's confirmed-match
 * colour.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;

public class UnreadBadgeHolder extends PersonHolder
{
	protected final TextView badgeText;
	protected final ImageView modeIcon;

	public UnreadBadgeHolder(final View container)
	{
		super(container, 14);
		badgeText = ViewFinder.findTextView(container,
				R.id.list_item_unread_badge);
		modeIcon = ViewFinder.findImageView(container,
				R.id.static_ui_element_list_item_mode_image);
	}

	@Override
	public void bind(Item item)
	{
		super.bind(item);
		// person is set by super.bind, so this read must come after that call.
		int unreadCount = person.unreadMessages;
		if (unreadCount > 0)
		{
			badgeText.setText(Integer.toString(unreadCount));
			badgeText.setVisibility(View.VISIBLE);
			modeIcon.setVisibility(View.GONE);
		} else
		{
			badgeText.setVisibility(View.GONE);
			modeIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected int getBackgroundColor()
	{
		return Color.TRANSPARENT;
	}

}
