/*
 * Binds a brand row: the label, the joined info values, a logo from the brands directory and the
 * mode icon from FavoritableHolder. When there is no logo file, the logo is hidden and, if
 * placeholders are enabled, a one-letter placeholder replaces it. Otherwise the cached image is
 * used or an async load is started, and its callback resolves the file again through bindImage.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;

import java.io.File;

public final class BrandHolder extends FavoritableHolder {
	
	private final TextView infoView;

	private final TextView titleView;

	private final ImageView logoView;

	private final TextView placeholderView; 
	
	BrandHolder(final View view) {
		super(view, 0);
		this.logoView = (ImageView) view.findViewById(R.id.list_item_brand_logo);
		this.titleView = (TextView) view.findViewById(R.id.list_item_brand_text);
		this.infoView = (TextView) view.findViewById(R.id.list_item_brand_info);
		this.placeholderView = (TextView) view.findViewById(R.id.list_item_brand_placeholder);
	}

	private File brandLogoFile(Brand brand) {
		final String logo = brand.getLogo();
		return StorageManager.INSTANCE.getBrandsDir(logo);
	}

	@Override
	public void bind(final Item item) {
		final Brand brand = (Brand) item;

		// This must be set before bindModeImage, which reads this.item.
		this.item = brand;
		
		final File file = brandLogoFile(brand);
		if (file == null) {
			this.logoView.setVisibility(View.GONE);
			
			// Logo placeholder
			final String text = brand.getBrandName();
			if(AppConfig.isLogoPlaceholderEnabled() && !TextUtils.isEmpty(text)){
				this.placeholderView.setVisibility(View.VISIBLE);
				// The placeholder is the first character of the name, so "Acme" shows "A".
				this.placeholderView.setText(brand.getBrandName().substring(0, 1));
			} else {
				this.placeholderView.setVisibility(View.GONE);
			}

		} else {
			this.placeholderView.setVisibility(View.GONE);
			final boolean b = ItemViewBinder.loadImage(file, this.logoView);
			if (!b) {
				this.loadImageAsync(file, item);
			}
		}
		
		// While favorite reordering is active, the reorder icon set by enableFavorite stays in
		// place.
		if(!isFavoriteActive()){
			this.bindModeImage();
		}
		
		this.titleView.setText(brand.getBrandLabel());
		ItemViewBinder.showText(brand.getJoinedValues(), this.infoView);
	}

	@Override
	protected void bindImage(final Item item) {
		ItemViewBinder.loadImage(brandLogoFile((Brand) item), logoView);
	}
}
