/*
 * Shows one brand's detail screen: its logo, picture gallery, HTML info, contact buttons and the
 * company the brand belongs to. createContentView inflates the layout, finds the brand by the id
 * in the fragment's uri and stores it in brand; prepareData then fills the views from that brand.
 * The brand is also stored in the inherited company field. Clicks on the favorite button and the
 * contact buttons all arrive at onClick, which compares the clicked view with the stored button
 * fields.
 */
package de.teldatix.android.eyeguidecf.detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.model.Brand;
import de.teldatix.android.eyeguidecf.model.Company2;
import de.teldatix.android.eyeguidecf.model.GuideItem;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.IntentUtils;
import de.teldatix.android.eyeguidecf.util.UriRouter;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageClickListener;

import java.io.File;

public class BrandDetailsFragment extends DetailFragment implements View.OnClickListener {

	/**
	 * Assigned only in createContentView, from DataStore using the uri's identifier; prepareData,
	 * onClick and the menu handler use it without a null check, so they rely on that call having
	 * run first.
	 */
	private Brand brand;

	private ImageView logoView;
	private Button addressButton;
	private Button webButton;
	private Button emailButton;
	private Button phoneButton;
	private Button faxButton;
	private Button mobileButton;
	private Button saveButton;

	/**
	 * Shows the logo of the current Brand unless it is the placeholder.
	 */
	private void showBrandLogo() {
		// A brand whose logo name is the placeholder keeps whatever logoView shows from the
		// layout.
		if ("placeholder.png".equals(brand.getLogo()))
			return;

		// A null file means no stored logo is available, so the image is left unset.
		File file = StorageManager.INSTANCE.getBrandsDir(brand.getLogo());

		if (file != null) {
			super.showImage(logoView, file);
		}
	}

	@Override
	protected String getSplashId() {
		// The superclass value wins; the brand's own splash id is used only when the superclass
		// gives null or empty and a brand has been loaded.
		String splash = super.getSplashId();

		if (brand != null && TextUtils.isEmpty(splash))
			splash = brand.getSplashId();

		return splash;
	}

	@Override
	protected void prepareData() {

		showBrandLogo();

		setFavoriteButton(brand.getTitle(), brand, this);

		// The gallery's change listener shows imageContainer only while the adapter holds at least
		// one picture, so an empty gallery takes no space.
		gallery.setLongClickable(true);
		gallery.setOnItemClickListener(new ImageClickListener());

		// Die Garalerie nur anzeigen, wenn Bilder vorhanden sind.
		gallery.setOnDataChangedListener(new EyeGuideCFGallery.OnDataChangedListener() {
			@Override
			public void onDataChanged() {
				if (gallery.getAdapter().getCount() > 0)
					imageContainer.setVisibility(View.VISIBLE);
				else
					imageContainer.setVisibility(View.GONE);
			}
		});

		loadCompanyTitles(brand);
		loadCompanyImages(brand);

		// Info, Website und E-Mail sind vorhanden, dann anzeigen.
		loadHtml(brand.getInfo(), R.id.brand_details_info_container);

		webButton = bindButton(brand.getWeb(), R.id.brand_details_webbt, this);
		emailButton = bindButton(brand.getEmail(), R.id.brand_details_emailbt, this);

		// Adresse anzeigen, falls vorhanden.
		addressButton = bindButton(brand.getFullAddress(), R.id.brand_details_addressbt, this);

		// The save label is passed only when the brand has contact info; otherwise null goes to
		// bindButton for this button.
		saveButton = bindButton(brand.hasContactInfo() ? getString(R.string.save_details_text) : null,
				R.id.brand_details_savebt, this);

		// Telefonnummer anzeigen, falls vorhanden.
		phoneButton = bindButton(brand.getPhone(), R.id.brand_details_phonebt, this);
		// Mobilephone anzeigen, falls vorhanden.
		mobileButton = bindButton(brand.getMobilePhone(), R.id.brand_details_mobilebt, this);

		// Faxnummer anzeigen, falls vorhanden.
		faxButton = bindButton(brand.getFax(), R.id.brand_details_faxbt, this);

		// The company block is filled only for brands with a non-empty firma id; the container is
		// made visible here.
		if (!TextUtils.isEmpty(brand.getFirmaId())) {
			LinearLayout companyContainer = (LinearLayout) rootView.findViewById(R.id.brand_details_companies_container);
			companyContainer.setVisibility(View.VISIBLE);

			Company2 company = DataStore.INSTANCE.findCompanyById(brand.getFirmaId());

			TextView companyTitleView = (TextView) rootView.findViewById(R.id.brand_details_company_title);
			companyTitleView.setText(company.getTitle());

			File companyLogoImageFile = StorageManager.INSTANCE.getLogosDir(company.getLogo());

			// The company logo comes from the app's bitmap cache; if the file or the cached bitmap
			// is null, the logo view keeps its layout visibility.
			if (companyLogoImageFile != null) {
				Bitmap companyLogoImage = EyeGuideCFApp.getInstance().getBitmapCache().get(companyLogoImageFile);
				if (companyLogoImage != null) {
					BitmapDrawable logo = new BitmapDrawable(getResources(), companyLogoImage);
					ImageView companyLogoView = (ImageView) rootView.findViewById(R.id.brand_details_company_logo);
					companyLogoView.setVisibility(View.VISIBLE);
					companyLogoView.setImageDrawable(logo);
				}
			}

			companyContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					listener.openUri(AppUriBuilder.companyUri(brand.getFirmaId()));
				}
			});
		}

	}

	@Override
	protected String getPictureNoteFileName() {
		// Builds a name such as "dbm_42_" plus the current date-time plus ".jpg" for a brand whose
		// reference is 42.
		return "dbm_" + brand.getReference() + "_" + CommonUtils.currentDateTime() + ".jpg";
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_brand_details, container, false);

		webView = (WebView) rootView.findViewById(R.id.brand_details_companyinfo);

		logoView = (ImageView) rootView.findViewById(R.id.brand_details_logo_iv);

		// The title button serves as both descriptionView and favButton, so onClick's
		// descriptionView branch handles favorite toggling.
		descriptionView = favButton = (Button) rootView.findViewById(R.id.brand_details_title);

		titleView = (TextView) rootView.findViewById(R.id.notes_view);
		titleLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
		gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
		imageContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);

		String id = UriRouter.getIdentifier(uri);

		searchTerm = uri.getQueryParameter("q");

		brand = DataStore.INSTANCE.findBrandById(id);

		applyTitleFromUri(uri);

		// Shares the brand with the superclass's company field, for code there that works on the
		// current item.
		company = brand;

		// Tracking failures are logged and swallowed so they cannot stop the view from being
		// built.
		if (!noTracking) {
			try {
				AnalyticsTracker.getInstance().trackItemView(brand);
			} catch (Exception e) {
				AppLogger.logException(e);
			}
		}

		logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		new Handler().post(hideKeyboardRunnable);

		return rootView;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.default_menu_add_note) {
			// Add-note opens a uri built from the brand's key and the app's brand host.
			listener.openUri(AppUriBuilder.idTypeUri(brand.getKey(), EyeGuideCFApp.getInstance().brandHost));
			return true;
		} else if (item.getItemId() == R.id.default_menu_share) {
			shareCompany(brand);
			return true;
		}

		return super.onMenuItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		if (v.equals(descriptionView)) {
			GuideItem item = brand;
			// Passes the result of insert() to setFavStatus as the new favorite state, then asks
			// the listener to refresh.
			setFavStatus(item, item.insert());
			listener.refresh();
		} else if (v.equals(webButton)) {
			// Web and address clicks are handled by their own helpers and return early, so they
			// never reach startActivitySafely.
			openUrl(brand.getWeb());
			return;
		} else if (v.equals(emailButton)) {
			intent = buildMailIntent(brand.getEmail());
		} else if (v.equals(addressButton)) {
			showMapsDialog(brand.getFullAddress());
			return;
		} else if (v.equals(phoneButton)) {
			intent = buildTelIntent(brand.getPhone());
		} else if (v.equals(mobileButton)) {
			intent = buildTelIntent(brand.getMobilePhone());
		} else if (v.equals(faxButton)) {
			intent = buildFaxIntent(brand.getFax());
		} else if (v.equals(saveButton)) {
			intent = IntentUtils.buildContactIntent(brand);
		}

		// Email, phone, mobile, fax and save each build an intent above and launch it here.
		startActivitySafely(intent);
	}

	@Override
	protected boolean needsPreload() {
		return true;
	}

	@Override
	protected boolean hasDefaultState() {
		return true;
	}

	/**
	 * Empty because the brand is already loaded synchronously in createContentView.
	 */
	@Override
	protected void loadData() {
	}

}
