/*
 * Shows a product or a vehicle, chosen by the URI host, with the shared exhibitor field deciding
 * storage folders, image URLs and note hosts through instanceof Vehicle checks. createContentView
 * resolves the ID, looks up the item, tracks the view and binds the layout. loadData, after the
 * base load, adds categories, merchandise groups and external resources. prepareData then fills
 * the image, favorite, web and company buttons, the HTML info, logos, resources and category
 * lists. The image-path, caption and link getters feed the base class's gallery from '|'-separated
 * fields.
 */
package de.teldatix.android.eyeguidecf.detail;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.widget.TableLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.model.Category;
import de.teldatix.android.eyeguidecf.model.Company2;
import de.teldatix.android.eyeguidecf.model.Exhibitor;
import de.teldatix.android.eyeguidecf.model.Vehicle;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.UriRouter;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageClickListener;

import java.io.File;
import java.util.List;

/**
 * Shows details of a product or vehicle.
 */
public class ProductDetailsFragment extends AbstractDetailFragment implements View.OnClickListener {

    private String exhibitorId = "";
    private Exhibitor exhibitor = null;
    private Button webButton = null;
    private Button companyButton = null;
    private ImageView pictureView = null;
    private List<Category> categories;
    private List<Category> merchandiseGroups;

    /**
     * Shows the locally stored logo, taken from the vehicles or products folder by item type; if
     * no file is returned, the picture is left unchanged.
     */
    private void loadDefaultImage() {
        File file = null;
        if(exhibitor instanceof Vehicle) {
            file = StorageManager.INSTANCE.getVehiclesDir(exhibitor.getLogo());
        } else {
            file = StorageManager.INSTANCE.getProductsDir(exhibitor.getLogo());
        }
        if (file != null) {
            super.showImage(pictureView, file);
        }
    }

    private void loadProductImage() {
        // No image is loaded when the logo is the placeholder name or is empty. A configured base
        // URL triggers a remote load; an empty or null one uses the local file.
        if (!"placeholder.png".equals(exhibitor.getLogo())) {
            if (!TextUtils.isEmpty(exhibitor.getLogo())) {
                String logoUrl = getDefaultLogoName();
                if (logoUrl == null || logoUrl.isEmpty()) {
                    loadDefaultImage();
                } else {
                    loadImageFromUrl(logoUrl);
                }
            }
        }
    }

    private void loadImageFromUrl(String logoUrl) {
        // The URL is the base URL and logo name joined with no separator, so the base must carry
        // its own trailing slash. A failed download falls back to the local file.
        RequestBuilder<Bitmap> request = Glide.with(getContext()).asBitmap();
        request.load(logoUrl + exhibitor.getLogo());
        request.into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                ProductDetailsFragment.super.setLogoBitmap(pictureView, bitmap);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                loadDefaultImage();
            }

            // Nothing to release, since the bitmap is handed on to the image view in
            // onResourceReady.
            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

        });
    }

    @Override
    protected void prepareData() {
        loadProductImage();
        // The favorite button is labeled with the item title; a click passes the result of
        // insert() to setFavStatus and refreshes the host.
        setFavoriteButton(exhibitor.getTitle(), exhibitor, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavStatus(exhibitor, exhibitor.insert());
                listener.refresh();
            }
        });
        String web = exhibitor.getWeb();
        if (!TextUtils.isEmpty(web)) {
            webButton.setVisibility(View.VISIBLE);
            webButton.setText(web);
            webButton.setOnClickListener(this);
        } else {
            webButton.setVisibility(View.GONE);
        }

        // An unknown company ID hides the company button; a company without a title gets the
        // generic company label.
        final Company2 company = DataStore.INSTANCE.findCompanyById(exhibitor.getCompanyId());
        if (company == null) {
            companyButton.setVisibility(View.GONE);
        } else {
            companyButton.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(company.getTitle())) {
                companyButton.setText(company.getTitle());
            } else {
                companyButton.setText(getString(R.string.company_text));
            }
            companyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openUri(AppUriBuilder.companyUri(company.getReference()));
                }
            });
        }
        // populateLogos gets true only when there is HTML info to load.
        if (!TextUtils.isEmpty(exhibitor.getInfo())) {
            populateLogos(true);
            loadHtml(exhibitor.getInfo(), R.id.product_details_info_container);
        } else {
            populateLogos(false);
        }
        populateResources(inflater);
        if (categories != null && !categories.isEmpty()) {
            populateCategories(R.id.product_details_themes_container, categories);
        }
        if (merchandiseGroups != null && !merchandiseGroups.isEmpty()) {
            populateThemes(merchandiseGroups, R.id.product_details_merchandise_groups_container, exhibitor, null);
        }
    }

    @Override
    protected void loadData() throws Exception {
        super.loadData();
        // Categories and merchandise groups load only when their config flags are on and only
        // while still null, so a reload of the same fragment keeps the first lists.
        if (EyeGuideCFApp.getInstance().getMainConfig().getBoolean("categoryListEnabled")) {
            if (categories == null) {
                categories = DataStore.INSTANCE.listThemesForProductId(exhibitor.getKey());
            }
        }
        if (EyeGuideCFApp.getInstance().getMainConfig().getBoolean("merchandiseListEnabled")) {
            if (merchandiseGroups == null) {
                if(exhibitor instanceof Vehicle) {
                    merchandiseGroups = DataStore.INSTANCE.listThemesForVehicle((Vehicle) exhibitor);
                } else {
                    merchandiseGroups = DataStore.INSTANCE.listThemesForProduct(exhibitor);
                }
            }
        }
        // Without external resources enabled, loading ends here and resources is left as it was.
        if (!EyeGuideCFApp.getInstance().isExternalResourcesEnabled())
            return;
        if(exhibitor instanceof Vehicle) {
            resources = Repository.getVehicleResources(exhibitorId);
        } else {
            resources = Repository.getProductResources(exhibitorId);
        }
    }

    @Override
    protected String getPictureNoteFileName() {
        // Names picture notes "dbp_<reference>_<current date-time>.jpg".
        return "dbp_" + exhibitor.getReference() + "_" + CommonUtils.currentDateTime() + ".jpg";
    }

    @Override
    String[] getImageCaptions() {
        // The split takes a regex, so the pipe is escaped: "Front|Back" yields two captions. A
        // null or empty field yields null, not an empty array.
        if (exhibitor.getImageTexts() != null && exhibitor.getImageTexts().length() > 0) {
            return exhibitor.getImageTexts().split("\\|");
        }
        return null;
    }

    @Override
    String[] getImagePaths() {
        if (exhibitor.getImages() != null && exhibitor.getImages().length() > 0) {
            return exhibitor.getImages().split("\\|");
        }
        return null;
    }

    @Override
    protected String getDefaultLogoName() {
        // Chooses the remote image base URL by item type; loadProductImage treats an empty result
        // as "use the local file".
        return exhibitor instanceof Vehicle ? EyeGuideCFApp.getInstance().getVehicleImageUrl() : EyeGuideCFApp.getInstance().getProductImageUrl();
    }

    @Override
    String[] getImageLinks() {
        if (exhibitor.getImageVersions() != null && exhibitor.getImageVersions().length() > 0) {
            return exhibitor.getImageVersions().split("\\|");
        }
        return null;
    }

    @Override
    File getLocalFile(String filename) {
        // Resolves gallery files in the same type-specific folder as the logo.
        return exhibitor instanceof Vehicle ? StorageManager.INSTANCE.getVehiclesDir(filename) : StorageManager.INSTANCE.getProductsDir(filename);
    }

    @Override
    public void onResume() {
        // Company titles and images are loaded again on every resume as well as at view creation.
        super.onResume();
        loadCompanyTitles(exhibitor);
        loadCompanyImages(exhibitor);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(webButton)) {
            openUrl(exhibitor.getWeb());
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        rootView = inflater.inflate(R.layout.fragment_products_details, container, false);
        this.inflater = inflater;
        useHeaderLogo = true;
        // Without a URI, exhibitorId stays empty and the check below throws.
        if (uri != null) {
            exhibitorId = UriRouter.getIdentifier(uri);
            searchTerm = uri.getQueryParameter("q");
        }

        if (TextUtils.isEmpty(exhibitorId))
            throw new Exception("Missing exhibitor id");

        String host = uri.getHost();
        // The URI host selects the vehicle table; any other host is looked up as a product.
        if (EyeGuideCFApp.getInstance().vehiclesHost.equals(host)) {
            exhibitor = DataStore.INSTANCE.findVehicleById(exhibitorId);
        } else {
            exhibitor = DataStore.INSTANCE.findProductById(exhibitorId);
        }

        // The base-class company field points at the same item, so the company helpers used below
        // act on this product or vehicle.
        company = exhibitor;

        // Tracking failures are logged so view creation continues.
        try {
            AnalyticsTracker.getInstance().trackItemView(exhibitor);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        populateStandsDefault((TableLayout) rootView.findViewById(R.id.product_details_stand_container), exhibitor, inflater);

        webButton = (Button) rootView.findViewById(R.id.product_details_webbt);
        // Kept hidden until prepareData finds a web address.
        webButton.setVisibility(View.GONE);
        companyButton = (Button) rootView.findViewById(R.id.product_details_companybt);
        webView = (WebView) rootView.findViewById(R.id.product_details_productinfo);
        pictureView = (ImageView) rootView.findViewById(R.id.product_details_productpicture_iv);
        thumbnailContainer = (ViewGroup) rootView.findViewById(R.id.product_details_extres_container);
        logoContainer = (LinearLayout) rootView.findViewById(R.id.product_logo_container);
        firstLogoContainer = (LinearLayout) rootView.findViewById(R.id.product_logo_container_first);
        favButton = (Button) rootView.findViewById(R.id.product_details_title);
        descriptionView = favButton;
        titleView = (TextView) rootView.findViewById(R.id.notes_view);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
        imageContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);
        gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new ImageClickListener());
        // Shows the picture-notes section only while the gallery adapter holds at least one item.
        gallery.setOnDataChangedListener(new EyeGuideCFGallery.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                if (gallery.getAdapter().getCount() > 0) {
                    imageContainer.setVisibility(View.VISIBLE);
                } else {
                    imageContainer.setVisibility(View.GONE);
                }
            }
        });
        loadCompanyTitles(exhibitor);
        loadCompanyImages(exhibitor);
        // Posted rather than run directly, so the keyboard is hidden after the current message has
        // been handled.
        new Handler().post(hideKeyboardRunnable);

        return rootView;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_add_note) {
            // The add-note URI uses the vehicles or products host matching the item type;
            // unhandled items go to the superclass.
            listener.openUri(AppUriBuilder.idTypeUri(exhibitor.getKey(), exhibitor instanceof Vehicle ? EyeGuideCFApp.getInstance().vehiclesHost : EyeGuideCFApp.getInstance().productsHost));
            return true;
        } else if (item.getItemId() == R.id.default_menu_share) {
            shareCompany(exhibitor);
            return true;
        }

        return super.onMenuItemSelected(item);
    }

    @Override
    protected boolean needsPreload() {
        return true;
    }

    @Override
    protected boolean hasDefaultState() {
        return true;
    }
}
