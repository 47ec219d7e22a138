/*
 * Binds a company stand row: badge, logo or letter placeholder, premium background, mode or badge
 * icon, title, an info line and a strip of segment icons. Flags on the stand choose the variants:
 * flag 1 shows the badge and narrows the logo's left padding, flag 2 makes the info line a cross
 * reference to the parent stand, and flag 4 paints the premium color. Each branch sets visibility,
 * padding and background explicitly, because recycled rows keep the values of the previous stand.
 * Badge and nav resource ids above zero replace the favorite icon when favorites are not being
 * reordered.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.company.query.Stand;

import java.io.File;

public final class CompanyHolder extends FavoritableHolder {

	private final ImageView badgeIcon;

	private final ImageView logoView;
	
	private final ImageView navImage;
	
	private final TextView titleView;

	private final View textContainer;

	private final TextView infoView;

	private final LinearLayout segmentsContainer; // segment flags

	private final TextView placeholderView;

	/**
	 * The shorter constructors pass -1, which means no badge or nav icon, because bind only uses
	 * values above zero.
	 */
	private int badgeResId;
	private int navResId;

	public CompanyHolder(final View view, final int badgeResId, final int navResId) {
		super(view, 0);
		this.badgeIcon = (ImageView) view.findViewById(R.id.list_item_company_badge_icon);
		this.logoView = (ImageView) view.findViewById(R.id.list_item_company_logo);
		this.navImage = (ImageView) view.findViewById(R.id.list_item_nav_image);
		this.titleView = (TextView) view.findViewById(R.id.list_item_company_text);
		this.textContainer = view.findViewById(R.id.list_item_company_text_container);
		this.infoView = (TextView) view.findViewById(R.id.list_item_company_info);
		this.segmentsContainer = (LinearLayout) view.findViewById(R.id.list_item_company_segments_container);
		this.placeholderView = (TextView) view.findViewById(R.id.list_item_company_placeholder);
		this.setIconResIds(badgeResId, navResId);

	}

	public void setIconResIds(int badgeResId, int navResId) {
		this.badgeResId = badgeResId;
		this.navResId = navResId;
	}

	public CompanyHolder(final View view, final int badgeResId) {
		this(view, badgeResId, -1);
	}

	CompanyHolder(final View view) {
		this(view, -1);
	}

	@Override
	public void bind(final Item item) {
		final Stand stand = (Stand) item;

		this.item = stand;

		// flag 1 shows the badge icon
		this.badgeIcon.setVisibility(stand.hasFlag(1) ? View.VISIBLE : View.GONE);

		final File file = companyLogoFile(stand);
		if (file == null) {
			this.logoView.setVisibility(View.GONE);

			this.textContainer.setPadding(smallPadding, tinyPadding, horizontalPadding, tinyPadding);
			final String text = stand.getSortOrderTrimmed();
			if (AppConfig.isLogoPlaceholderEnabled() && !TextUtils.isEmpty(text)) {
				this.placeholderView.setVisibility(View.VISIBLE);
				// The placeholder is the first character of the trimmed sort order, so "Zeta GmbH"
				// shows "Z".
				this.placeholderView.setText(text.substring(0, 1));
			} else {
				this.placeholderView.setVisibility(View.GONE);
			}
		} else {
			this.placeholderView.setVisibility(View.GONE);
			
			// With the badge shown, the logo gets 5dp on the left instead of 10dp.
			if (stand.hasFlag(1)) {
				this.logoView.setPadding(smallPadding, tinyPadding, smallPadding, tinyPadding);

			} else {
				this.logoView.setPadding(horizontalPadding, tinyPadding, smallPadding, tinyPadding);
			}

			this.textContainer.setPadding(smallPadding, tinyPadding, horizontalPadding, tinyPadding);
			final boolean b = ItemViewBinder.loadImage(file, this.logoView);
			if (!b) {
				this.loadImageAsync(file, stand);
			}
		}
		
		// flag 4 highlights the whole row with the premium list color
		if (stand.hasFlag(4)) {
			int bgColor = stand.hasFlag(4) ? getCachedValue() : Color.TRANSPARENT;

			// With text-only highlighting, the logo keeps a white background, so only the rest of
			// the row shows the premium color.
			if (AppConfig.isPremiumHighlightTextOnlyEnabled() && stand.hasFlag(4))
				this.logoView.setBackgroundColor(Color.WHITE);
			else
				this.logoView.setBackgroundColor(Color.TRANSPARENT);
			
			this.itemView.setBackgroundColor(bgColor);
		} else {
			this.logoView.setBackgroundColor(Color.TRANSPARENT);
			this.itemView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		if(!isFavoriteActive()){
			// A configured badge resource replaces the favorite icon in the mode image.
			if (badgeResId > 0) {
				getModeImage().setImageResource(badgeResId);

				if (navResId > 0) {
					this.navImage.setImageResource(navResId);
					this.navImage.setVisibility(View.VISIBLE);
				} else {
					this.navImage.setVisibility(View.GONE);
				}
			} else {
				this.bindModeImage();
			}

		}

		this.titleView.setText(stand.getStandName());
		
		// flag 2 marks a cross reference to the parent company
		if(stand.hasFlag(2) && stand.hasParent()){
			// If the parent stand is not found, the info line is hidden but keeps its space
			// (INVISIBLE, not GONE).
			Stand parentStand = Repository.getCompany(stand.getParentId());
			if(parentStand != null) {
				infoView.setText(getItemView().getContext().getString(R.string.cross_ref_see) + " " + parentStand.getStandName());
				infoView.setVisibility(View.VISIBLE);
			} else
				infoView.setVisibility(View.INVISIBLE);
			
		} else {
			final String web = stand.getWeb();
			if (!TextUtils.isEmpty(web)) {
				infoView.setText(web);
				infoView.setVisibility(View.VISIBLE);
			} else {
				infoView.setVisibility(View.INVISIBLE);
			}
		}

		Integer segmentIcons = stand.getSegments();

		// each set bit selects the segment icon with the bit's 1-based position
		if (segmentIcons != 0) {
			// The container is cleared first because a recycled row still holds the previous
			// stand's icons.
			segmentsContainer.removeAllViews();
			int counter = 1;
			// Bits are read from the lowest upward: segments 5 (binary 101) adds segment1 and then
			// segment3, and the loop stops once the shifted value is no longer positive.
			do {
				if ((segmentIcons & 1) != 0) {
					View v = createSegmentView(counter, segmentsContainer);
					if (v != null) {
						segmentsContainer.addView(v);
					} else {
						AppLogger.error("cannot add segment icon: " + counter);
					}
				}
				counter++;
			} while ((segmentIcons = segmentIcons >> 1) > 0);
			segmentsContainer.setVisibility(View.VISIBLE);
		} else {
			segmentsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * The badge resource is drawn into the mode image, so this returns that view and not
	 * badgeIcon.
	 */
	public final ImageView getBadgeImage() {
		return this.getModeImage();
	}

	public final ImageView getNavImage() {
		return this.navImage;
	}
	private File companyLogoFile(final Stand stand) {

		final String listIcon = stand.getListIcon();
		// With no list icon and logos disabled there is no image at all; a list icon is used even
		// when logos are disabled, and the general logo is only the fallback when they are
		// enabled.
		if (TextUtils.isEmpty(listIcon) && !isLogoInListEnabled()) {
			return null;
		}

		String imgName = listIcon;

		if (TextUtils.isEmpty(imgName)) {
			imgName = stand.getLogo();
		}

		return StorageManager.INSTANCE.getLogosDir(imgName);
	}

	@Override
	protected void bindImage(final Item item) {
		ItemViewBinder.loadImage(companyLogoFile((Stand) item), logoView);
	}

	/**
	 * Builds one segment icon, wrapped in a new LinearLayout, from the cached bitmap
	 * segment<id>.png, so id 3 gives segment3.png. Returns null when the parent or its context is
	 * absent, when the image view is not found, or when the bitmap is not cached (only this last
	 * case is logged here).
	 */
	protected View createSegmentView(int segmentId, LinearLayout parent) {
		if (parent == null || parent.getContext() == null)
			return null;

		final LinearLayout layout = new LinearLayout(parent.getContext());
		final View segmentView = View.inflate(parent.getContext(), R.layout.list_item_company_segment_icon, layout);

		ImageView image = (ImageView) segmentView.findViewById(R.id.list_item_company_segment_icon);
		if (image != null) {

			final String path = String.format("segment%s.png", segmentId);

			final Bitmap b = EyeGuideCFApp.getInstance().getBitmapCache().getCachedBitmap(path);
			if (b != null) {
				image.setImageBitmap(b);
				image.setVisibility(View.VISIBLE);
				return layout;
			} else {
				AppLogger.error("cannot find segment image: " + path);
			}
		}
		return null;
	}
}
