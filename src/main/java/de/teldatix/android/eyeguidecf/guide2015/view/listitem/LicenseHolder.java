/*
 * Binds a License into a list row with its logo, name and info text, and sets the text container's
 * padding by whether a logo file exists. The 10 dp and 5 dp paddings are converted to pixels once
 * in the constructor and reused on every bind. The logo uses the shared cache lookup with an async
 * fallback, and bindImage repeats the lookup.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;

import java.io.File;

public final class LicenseHolder extends FavoritableHolder
{
	final ImageView logoView;
	final TextView titleView;
	final TextView infoView;
	final View container;
	private final View root;
	/**
	 * Pixel values, not dp, derived from the view's display metrics.
	 */
	private final int leftPadding, rightPadding;

	public LicenseHolder(final View container)
	{
		super(container, 0);
		actionView = null;
		logoView = ViewFinder.findImageView(container,
				R.id.list_item_license_logo);
		titleView = ViewFinder.findTextView(container,
				R.id.list_item_license_text);
		infoView = ViewFinder.findTextView(container,
				R.id.list_item_license_info);
		// The container field holds the inner text layout, not the constructor parameter. The
		// parameter is the row root and is kept in root.
		this.container = ViewFinder.findLinearLayout(container, R.id.list_item_license_text_container);
		
		root = container;

		Resources r = container.getResources();
		// On a screen with density 2.0, 10 dp gives 20 px and 5 dp gives 10 px. The int cast drops
		// any fraction.
		leftPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10,
				r.getDisplayMetrics());

		rightPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5,
				r.getDisplayMetrics());
	}

	public static File licenseFile(License license)
	{
		final String logo = license.getLogo();
		return StorageManager.INSTANCE.getLicensesDir(logo);
	}

	@Override
	public final void bind(final Item item)
	{
		final License license = (License) item;
		this.item = license;
		File logoFile = licenseFile(license);
		if (logoFile == null)
		{
			logoView.setVisibility(View.GONE);

			// With no logo, the text gets the 10 dp value on both sides. The 2 is raw pixels for
			// top and bottom.
			container.setPadding(leftPadding, 2, leftPadding, 2);
		} 
		else
		{
			// With a logo file, the left side uses the 5 dp value and the right side keeps 10 dp.
			container.setPadding(rightPadding, 2, leftPadding, 2);
			if (!ItemViewBinder.loadImage(logoFile, logoView))
			{
				loadImageAsync(logoFile, item);
			}
		}

		root.setBackgroundColor(Color.TRANSPARENT);
		if (!isFavoriteActive())
		{
			bindModeImage();
		}

		titleView.setText(license.getLicenseName());
		ItemViewBinder.showText(license.getInfo(), infoView);
	}

	@Override
	protected void bindImage(Item item)
	{
		final License license = (License) item;
		File logoFile = licenseFile(license);
		ItemViewBinder.loadImage(logoFile, logoView);
	}
}
