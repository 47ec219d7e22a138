/*
 * Adds a mode icon with two modes to a row holder. Normally bindModeImage shows an icon chosen by
 * ItemViewBinder, and a click stores the item through SyncManager and refreshes the icon from the
 * returned flags. After enableFavorite, the icon becomes a reorder handle that forwards touches to
 * a TouchListener until disableFavorite is called. Subclasses must set item before calling
 * bindModeImage, and they reuse the dp paddings computed once here.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.list.adapter.TouchListener;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;

public abstract class FavoritableHolder extends BaseHolder implements View.OnClickListener {

	protected final ImageView modeImage;

	protected View actionView;
	
	private boolean favoriteActive;
	
	protected FlaggedItem item;
	
	protected boolean logoEnabled;
	
	/**
	 * Pixel values of 10, 5 and 2 dp; at density 2.0 they are 20, 10 and 4 px, truncated by the
	 * int cast.
	 */
	final int horizontalPadding, smallPadding, tinyPadding;
	
	protected FavoritableHolder(final View view, int viewType) {
		super(view, viewType);
		final View iconView = view.findViewById(R.id.static_ui_element_list_item_mode_image);
		if (iconView != null) {
			if (iconView instanceof ImageView) {
				this.modeImage = (ImageView) iconView;
			} else {
				// A view with this id that is of another type is a layout error, and it fails when
				// the holder is created.
				throw new RuntimeException("static_ui_element_listitem_mode_image must be an image view");
			}
		} else {
			this.modeImage = null;
		}
		
		Resources r = view.getResources();
		horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		smallPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
		tinyPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
	}
	
	
	public boolean enableFavorite(final TouchListener listener) {
		// This switches on only once; a second call returns false until disableFavorite resets the
		// flag.
		if (this.modeImage != null && !this.favoriteActive) {

			this.modeImage.setVisibility(View.VISIBLE);
			this.modeImage.setImageResource(R.drawable.ic_fav_reorder);
			// Click handling is removed so that a tap on the handle does not toggle the favorite.
			this.modeImage.setOnClickListener(null);
			this.modeImage.setClickable(false);

			this.modeImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						listener.onItemTouch(getItemView(), event);
					}
					// Returning false leaves the event unconsumed after the press has been
					// reported.
					return false;
				}
			});

			this.favoriteActive = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Leaves the reorder icon in place, and the normal icon returns on the next bind through
	 * bindModeImage. It always returns false.
	 */
	public boolean disableFavorite() {
		this.favoriteActive = false;
		if (this.modeImage != null) {
			this.modeImage.setOnTouchListener(null);
		}
		return false;
	}
	
	boolean isFavoritesEnabled(){
		return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("favoritesInListEnabled", false);
	}

	protected final ImageView getModeImage() {
		return this.modeImage;
	}
	
	protected final boolean isFavoriteActive() {
		return this.favoriteActive;
	}
	
	protected void bindModeImage() {
		// Stored so that applyIcon picks icons with the same setting after a click.
		logoEnabled = isFavoritesEnabled() && item.isVisible();
		if (canShowImage() && item.isVisible()) {
			ItemViewBinder.showIcon(getModeImage(), this.item, logoEnabled);
			getModeImage().setOnClickListener(this);
			getModeImage().setClickable(true);
		} else {
			getModeImage().setImageResource(R.drawable.arrow_right);
			getModeImage().setOnClickListener(null);
			getModeImage().setClickable(false);
			getModeImage().setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(getModeImage()) && this.item.isVisible()) {
			final SyncManager store = SyncManager.getInstance();
			final Integer flags = store.storeItem(this.item);
			applyIcon(this.item, flags);
		}
	}

	protected void applyIcon(final FlaggedItem item, Integer flags) {
		final int icon = ItemViewBinder.iconResource(item, flags, this.logoEnabled);
		getModeImage().setImageResource(icon);
	}
	
	protected boolean canShowImage() {
		return true;
	}
}
