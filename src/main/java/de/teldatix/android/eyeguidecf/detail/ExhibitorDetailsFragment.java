/*
 * Shows the detail screen for one exhibitor company, built from local data and the fragment's URI.
 * createContentView inflates the layout and calls bindViews, which resolves the exhibitor from the
 * URI and binds the view fields. loadData and prepareData both read that exhibitor, so they depend
 * on bindViews having found one. loadData fetches themes, brands, persons, resources, licenses and
 * jobs, and queues product and vehicle sections in pendingSections. prepareData then renders these
 * into containers and wires the buttons. The expansion state of the collapsible sections is kept
 * in fields, written in onSaveInstanceState and read back by restoreState, and the single onClick
 * dispatcher handles most buttons.
 */
package de.teldatix.android.eyeguidecf.detail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.appointments.PrivateTalk;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.company.query.SiblingFirmQuery;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.licenses.ThemeLicenseLoader;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductByFirmQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.vehicle.VehicleSubQuery;
import de.teldatix.android.eyeguidecf.sort.AlphabeticalComparator;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.sync.ErrorCallback;
import de.teldatix.android.eyeguidecf.data.sync.ServiceEndpoints;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.model.Brand;
import de.teldatix.android.eyeguidecf.model.Category;
import de.teldatix.android.eyeguidecf.model.Company2;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ProductCategoryViewHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ProductViewHolder;
import de.teldatix.android.eyeguidecf.i.dialogs.AppointmentRequestDialog;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.DetailListItem;
import de.teldatix.android.eyeguidecf.util.IntentUtils;
import de.teldatix.android.eyeguidecf.util.PermissionRequests;
import de.teldatix.android.eyeguidecf.util.UriRouter;
import de.teldatix.android.eyeguidecf.views.AutoCollapseLinearLayout;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageClickListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExhibitorDetailsFragment extends AbstractDetailFragment implements OnClickListener, ErrorCallback {
    /**
     * Bundle keys shared by onSaveInstanceState and restoreState. The products key holds the whole
     * sectionExpanded map, not a single boolean.
     */
    private static final String productsExpandedKey = "productsExpanded";
    private static final String brandsExpandedKey = "brandsExpanded";
    private static final String themesLicenseExpandedKey = "themesLicenseExpanded";
    private static final String jobListExpandedKey = "jobListExpanded";

    /**
     * onClick tells buttons apart by comparing the clicked view with these fields. A field that
     * bindViews or prepareData never assigned stays null and simply never matches.
     */
    private Button webButton;
    private Button emailButton;
    private Button addressButton;
    private Button exportButton;
    private Button phoneButton;
    private Button mobileButton;
    private Button parentButton;
    private Button matGroupButton;
    private Button pressButton;
    private Button faxButton;
    private Button appointmentButton;
    private Button linkedExhibitorsButton;
    private Button mainExhibitorButton;
    private Button cameraButton;

    private LinearLayout participatingExhibitorsLayout;
    /**
     * Cursor over the exhibitor's press infos. prepareData opens it, the press button click reads
     * it, and onStop closes it; prepareData also closes an older one before replacing it.
     */
    private Cursor pressCursor;

    private RelativeLayout logoWrapper;
    private LinearLayout singleLogoWrapper;
    private ImageView singleLogoImage;

    private RelativeLayout keyVisualWrapper;
    private ImageView keyVisualImage;
    private ImageView logoKeyVisualImage;
    private CardView logoKeyVisualWrapper;

    private LinearLayout productsContainer;
    private LinearLayout vehiclesContainer;
    private TextView themeNameView;

    /**
     * The company being shown; it stays null until bindViews finds it through the URI. Several
     * methods dereference it without a null check.
     */
    private Company2 exhibitor = null;

    /**
     * Merchandise theme groups filled in prepareData. The state-9 dialog lists their titles and
     * uses the chosen position to index back into this list.
     */
    private List<Category> merchandiseGroups;
    private List<Category> themes;
    private List<Brand> brands;
    /**
     * Pairs of role theme and license. prepareData groups consecutive pairs that hold the same
     * License object under one license row.
     */
    private List<Pair<ThemeRecord, License>> licenses;
    private List<Job> jobs;
    private List<PersonItem> persons;
    /**
     * Product and vehicle sections built by addSection during loadData. prepareData attaches every
     * one of them to productsContainer, then clears the list.
     */
    private List<LinearLayout> pendingSections = new ArrayList<>();
    /**
     * Expanded flag per product section, keyed by the section title, so the innovations and
     * products sections keep separate states. It is saved as one Serializable under
     * productsExpandedKey.
     */
    private HashMap<String, Boolean> sectionExpanded = new HashMap<>();
    /**
     * Updated by the toggle listeners in prepareData, applied with setState there, and saved and
     * restored across recreation.
     */
    private boolean brandsExpanded;
    private boolean licensesExpanded;
    private boolean jobsExpanded;


    /**
     * Runs only when the jobs feature is enabled; otherwise jobs keeps its old value (null on the
     * first load) and prepareData skips the jobs section.
     */
    private void loadJobs() {
        if (EyeGuideCFApp.getInstance().isJobsEnabled()) {
            jobs = Repository.getCompanyJobs(exhibitor.getKey());
        }
    }


    /**
     * Runs only when the licenses feature is enabled; otherwise licenses stays as it was and
     * prepareData's null check skips the section.
     */
    private void loadLicenses() {
        if (EyeGuideCFApp.getInstance().isLicensesEnabled()) {
            licenses = new ThemeLicenseLoader().loadLicensePairs(exhibitor.getKey());
        }
    }


    /**
     * Decides which of the two link controls appears. With no main exhibitor id, or the id "-1" in
     * any letter case, both buttons are hidden. A main exhibitor without flag 8 gets a
     * co-exhibitor button. A main exhibitor with flag 8 gets an inline list of sibling firms. A
     * company that only points to a main exhibitor gets a button carrying that company's title.
     */
    private void updateExhibitorLinks() {
        if (TextUtils.isEmpty(exhibitor.getMainExhibitorId()) || "-1".equalsIgnoreCase(exhibitor.getMainExhibitorId())) {
            linkedExhibitorsButton.setVisibility(View.GONE);
            mainExhibitorButton.setVisibility(View.GONE);
            return;
        }


        if (exhibitor.isMainExhibitor()) {

            if (!exhibitor.hasFlag(8)) {
                linkedExhibitorsButton.setText(getString(R.string.company_text_co_exhibitor));
                linkedExhibitorsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.openUri(AppUriBuilder.buildMainItemUri(exhibitor.getReference(), exhibitor.getMainExhibitorId(), exhibitor.getTitle()));
                    }
                });
                linkedExhibitorsButton.setVisibility(View.VISIBLE);
            } else if (participatingExhibitorsLayout.getVisibility() != View.VISIBLE) {
                ArrayList<Item> participatingExhibitors = new SiblingFirmQuery(exhibitor.getReference(), exhibitor.getMainExhibitorId()).findAll(LoadMode.LIST);
                // The boolean passed to the comparator is true only when the default sort order
                // puts numerics first.
                Collections.sort(participatingExhibitors, new AlphabeticalComparator(AppConfig.defaultSortOrder == SortOrder.S_ORDER_NUMERICS_FIRST));


                for (int i = 0; i < participatingExhibitors.size(); i++) {
                    final Item item = participatingExhibitors.get(i);
                    DetailListItem listItem = new DetailListItem(LayoutInflater.from(getContext()), participatingExhibitorsLayout, getResources(), false);
                    listItem.setTexts(new String[]{item.getTitle()});
                    listItem.getView().setId(R.id.exhibitor_details_participating_exhibitors);

                    listItem.getView().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.openUri(AppUriBuilder.companyUri(item.getKey()));
                        }
                    });

                    participatingExhibitorsLayout.addView(listItem.getView());
                }
                participatingExhibitorsLayout.setVisibility(View.VISIBLE);
            }
            mainExhibitorButton.setVisibility(View.GONE);

        } else if (exhibitor.hasMainExhibitor()) {

            // The listener is attached before the lookup below, but the button is hidden whenever
            // the main company cannot be found.
            mainExhibitorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.openUri(AppUriBuilder.companyUri(exhibitor.getMainExhibitorId()));
                }
            });

            // If the referenced main company is not in the local store, both link buttons are
            // hidden and the method stops.
            Company2 mainCompany = DataStore.INSTANCE.findCompanyById(exhibitor.getMainExhibitorId());
            if (mainCompany == null) {
                linkedExhibitorsButton.setVisibility(View.GONE);
                mainExhibitorButton.setVisibility(View.GONE);
                return;
            }

            // The label prefix depends on the main company's flag 8, so the text reads either
            // "<joint label> : Title" or "<main label> : Title".
            String linkText = mainCompany.hasFlag(8) ?
                    getString(R.string.company_text_joint_exhibitor) + " : " + mainCompany.getTitle() :
                    getString(R.string.company_text_main_exhibitor) + " : " + mainCompany.getTitle();
            mainExhibitorButton.setText(linkText);
            linkedExhibitorsButton.setVisibility(View.GONE);
            mainExhibitorButton.setVisibility(View.VISIBLE);
        }
    }


    private void loadProducts() {
        // Builds the sections only while productsContainer is still GONE. prepareData makes that
        // container visible after attaching the pending sections, so later loads add nothing.
        if (EyeGuideCFApp.getInstance().isProductsEnabled() && productsContainer.getVisibility() == View.GONE) {
            // The query returns Items, so the list is cast through the raw List type to reach
            // List<Product>.
            List<Product> products = (List<Product>) (List) new ProductByFirmQuery(exhibitor.getKey(), null).findAll(LoadMode.LIST);
            if (products != null) {
                ArrayList<Product> innovationsList = new ArrayList<>();
                ArrayList<Product> productsList = new ArrayList<>();
                for (Product prod : products) {
                    // Products with flag 1 go to the innovations section and all others to the
                    // products section. For example, A (flag 1), B and C give innovations [A] and
                    // products [B, C]. An empty group adds nothing because addSection returns
                    // early on an empty list.
                    if (prod.hasFlag(1)) {
                        innovationsList.add(prod);
                    } else {
                        productsList.add(prod);
                    }
                }

                addSection(productsContainer, getString(R.string.innovations_text), innovationsList);
                addSection(productsContainer, getString(R.string.products_text), productsList);
            }
        }
    }


    /**
     * Lists the exhibitor's segments from a bit mask. A null or zero mask means there are no
     * segments, and the container stays as it is.
     */
    private void loadSegments() {
        Integer segmentBitSet = exhibitor.getSegments();
        if (segmentBitSet == null || segmentBitSet == 0) {
            return;
        }


        // The root theme supplies the header title; without it the whole section is skipped.
        Category segmentRoot = DataStore.INSTANCE.findThemeByPersistentId("SEGMENTE");
        if (segmentRoot != null) {
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_segment_container);
            container.setVisibility(View.VISIBLE);
            // A single child means only the header TextView exists and no segment rows have been
            // added yet. This keeps repeated prepareData runs from duplicating the rows.
            if (container.getChildCount() == 1) {
                TextView text = (TextView) container.getChildAt(0);
                text.setText(segmentRoot.getTitle());

                // bit n-1 of the mask stands for segment n
                int tmp = segmentBitSet, idx = 1;
                // Worked example: mask 5 (binary 101). With idx 1 the low bit is set, so SEGMENT1
                // is looked up. After the shift the mask is 2, and with idx 2 the bit is clear, so
                // it is skipped. After the next shift the mask is 1, and with idx 3 SEGMENT3 is
                // looked up. The mask then reaches 0 and the loop ends.
                while (tmp != 0) {
                    // A set bit whose segment theme is missing from the store produces no row.
                    Category segment = (tmp & 1) != 0 ? DataStore.INSTANCE.findThemeByPersistentId("SEGMENT" + idx) : null;
                    if (segment != null) {
                        DetailListItem listItem = new DetailListItem(inflater, container, getResources());
                        listItem.setTexts(new String[]{segment.getTitle()});
                        listItem.setLeftImageFile(StorageManager.INSTANCE.getThemesDir(segment.getLogo()));
                        listItem.setRightImage(null);
                        container.addView(listItem.getView());
                    }
                    tmp >>= 1;
                    idx++;
                }
            }
        }
    }


    /**
     * The guard checks productsContainer, not vehiclesContainer. That is the container the vehicle
     * section finally joins through pendingSections, so it is skipped once that container is
     * visible.
     */
    private void loadVehicles() {
        if (EyeGuideCFApp.getInstance().isVehiclesEnabled() && productsContainer.getVisibility() == View.GONE) {
            ArrayList<Product> vehicles = (ArrayList<Product>) (ArrayList) new VehicleSubQuery(exhibitor.getKey()).findAll(LoadMode.LIST);
            if (vehicles != null) {
                addSection(vehiclesContainer, getString(R.string.vehicles_text), vehicles);
            }
        }
    }


    /**
     * Creates a one-hour calendar event that starts now, since 3600000 ms is 60 minutes. The
     * location is the stand and hall joined with pipes. It runs only when SyncManager returns a
     * calendar id other than -1; otherwise the user sees a not-supported toast.
     * onPermissionGranted reaches this method for request code 2.
     */
    private void addToCalendar() {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + 3600000L;
        long calendarId = SyncManager.getInstance().checkCalendarWrite();
        if (calendarId != -1) {
            Intent intent = IntentUtils.buildEventInsertIntent(exhibitor.getTitle(), exhibitor.getInfo(), CommonUtils.joinWithPipes(exhibitor.getStand(), exhibitor.getHall()), startTime, endTime, calendarId);
            SyncManager.getInstance().syncState(calendarId + "", PrivateTalk.class, "title");
            // startActivity throws when no app can handle the insert intent, for example
            // ActivityNotFoundException. The error is shown as a toast and logged instead of
            // crashing.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.calendar_access_failed, Toast.LENGTH_SHORT).show();
                AppLogger.logThrowableWithMessage("handled exception: ", e);
            }
        } else {
            Toast.makeText(getContext(), R.string.not_supported_feature_text, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Opens the exhibitor's contact page. When a session key exists it is appended as an extra
     * path segment, so profile "p" with key "k" becomes "p/k#kontakt". The plain profile URL plus
     * "#kontakt" is passed as the second argument. Both the appointment button and onDone lead
     * here.
     */
    private void openContact() {

        String uriToSend = exhibitor.getProfileUrl();

        if (EyeGuideCFApp.getInstance().getSessionKey() != null) {
            uriToSend = uriToSend + "/" + (EyeGuideCFApp.getInstance().getSessionKey());
        }

        Uri uri = AppUriBuilder.trackedUri(uriToSend + "#kontakt", exhibitor.getProfileUrl() + "#kontakt", null);

        listener.openUri(uri);
    }


    /**
     * A null bundle on first creation leaves the defaults in place. Each key is checked on its
     * own, so a missing entry keeps its field unchanged, and the map is accepted only when it
     * really is a HashMap.
     */
    private void restoreState(Bundle state) {
        if (state != null) {
            if (state.containsKey(productsExpandedKey)) {
                Serializable serializedMap = state.getSerializable(productsExpandedKey);
                if (serializedMap != null && serializedMap instanceof HashMap) {
                    sectionExpanded = (HashMap<String, Boolean>) serializedMap;
                }
            }
            if (state.containsKey(brandsExpandedKey)) {
                brandsExpanded = state.getBoolean(brandsExpandedKey);
            }
            if (state.containsKey(themesLicenseExpandedKey)) {
                licensesExpanded = state.getBoolean(themesLicenseExpandedKey);
            }
            if (state.containsKey(jobListExpandedKey)) {
                jobsExpanded = state.getBoolean(jobListExpandedKey);
            }
        }
    }


    /**
     * Returns true only when a key visual file resolves and decodes. It then shows the image and
     * its wrapper and hides the single-logo wrapper. When the file does not resolve, the wrapper
     * is hidden. When decoding fails nothing changes and the result is false. prepareData passes
     * this result to updateLogo.
     */
    private boolean loadKeyVisual() {
        if (keyVisualImage != null && exhibitor != null) {
            File keyvisualFile = StorageManager.INSTANCE.getKeyvisualsDir(exhibitor.getKeyVisual());
            if (keyvisualFile != null) {
                Bitmap thumbnail = decodeScaledBitmap(keyvisualFile);
                if (thumbnail != null) {
                    keyVisualImage.setImageBitmap(thumbnail);
                    showView(keyVisualImage);
                    showView(keyVisualWrapper);
                    hideView(singleLogoWrapper);
                    return true;
                }
            } else {
                hideView(keyVisualWrapper);
            }
        }
        return false;
    }


    /**
     * Uses the base class's splash id first, and the exhibitor's own splash id only when that is
     * empty and an exhibitor is loaded.
     */
    @Override
    protected String getSplashId() {
        String splashId = super.getSplashId();

        if (exhibitor != null && TextUtils.isEmpty(splashId)) {
            splashId = exhibitor.getSplashId();
        }
        return splashId;
    }

    /**
     * Turns the data gathered in loadData into views and wires the buttons. Most list sections
     * check container visibility or child count first, so a repeated call refreshes listeners and
     * states without duplicating rows. loadKeyVisual must run before updateLogo because its result
     * picks the logo image, and the pending sections are attached here after loadData has filled
     * them.
     */
    @Override
    protected void prepareData() {
        if (EyeGuideCFApp.getInstance().isTalksEnabled()) {
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_talks_container);
            addSessionItems(container, Repository.getFirmLectures(exhibitor.getKey()));
        }

        // The themes list is assigned unconditionally in loadData; categories are shown only when
        // the main config enables the category list and the list is not empty.
        if ((EyeGuideCFApp.getInstance().getMainConfig()).getBoolean("categoryListEnabled") && !themes.isEmpty()) {
            populateCategoriesWithToggle(R.id.exhibitor_details_themes_container, R.id.details_themes, themes);
        }

        if (brands != null && !brands.isEmpty()) {
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_brands_container);
            AutoCollapseLinearLayout section = (AutoCollapseLinearLayout) container.findViewById(R.id.brands);
            // The toggle listener is registered on every call, even when the rows already exist,
            // and setState below applies the saved flag each time.
            section.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggled(boolean isChecked) {
                    brandsExpanded = isChecked;
                }
            });
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);

                // Logos are shown for every brand if at least one brand has a logo other than
                // "placeholder.png". Setting i to the size ends the scan early. For example, logos
                // [placeholder.png, b.png] set the flag at i = 1, and then both rows get a left
                // image.
                boolean withLogoImage = false;
                for (int i = 0; i < brands.size(); i++) {
                    if (!"placeholder.png".equals(brands.get(i).getLogo())) {
                        i = brands.size();
                        withLogoImage = true;
                    }
                }

                for (int i = 0; i < brands.size(); i++) {
                    final Brand brand = brands.get(i);
                    DetailListItem listItem = new DetailListItem(inflater, container, getResources());
                    listItem.setTexts(new String[]{brand.getTitle()});

                    if (withLogoImage) {
                        listItem.setLeftImageFile(StorageManager.INSTANCE.getBrandsDir(brand.getLogo()));
                    }
                    View item = listItem.getView();
                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.openUri(AppUriBuilder.brandUri(brand.getKey()));
                        }
                    });
                    section.addContentView(item);
                }
            }
            section.setState(brandsExpanded);
        }


        if (licenses != null && !licenses.isEmpty()) {
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_licenses_container);
            AutoCollapseLinearLayout section = (AutoCollapseLinearLayout) container.findViewById(R.id.licenses);
            section.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggled(boolean isChecked) {
                    licensesExpanded = isChecked;
                }
            });

            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);

                // Consecutive pairs that share a License object, compared by reference, form one
                // group. For example, [(r1,L1),(r2,L1),(r3,L2)] produces: L1 row as content,
                // bullets r1 and r2 pinned, a separator as content, the L2 row pinned, and bullet
                // r3 pinned. Only the first license row goes into the content area.
                License previousLicense = null;
                for (int i = 0; i < licenses.size(); i++) {
                    Pair<ThemeRecord, License> pair = licenses.get(i);
                    ThemeRecord role = pair.first;
                    License license = pair.second;

                    // The last argument is false only for the final pair, because (i + 1) < size
                    // fails there.
                    DetailListItem listItem = new DetailListItem(inflater, container, getResources(), (i + 1) < licenses.size());
                    if (license != previousLicense) {
                        if (previousLicense != null) {
                            View listSeperator = inflater.inflate(R.layout.detail_view_list_separator, container, false);
                            section.addContentView(listSeperator);
                        }
                        listItem.setTexts(new String[]{license.getTitle()});
                        listItem.setLeftImageFile(StorageManager.INSTANCE.getLicensesDir(license.getLogo()));
                        listItem.setRightImage(null);

                        View licenseView = listItem.getView();
                        if (previousLicense != null) {
                            section.addPinnedView(licenseView);
                        } else {
                            section.addContentView(licenseView);
                        }
                        // The license row's own item separator is hidden; the groups are divided
                        // by the separately inflated separator view.
                        licenseView.findViewById(R.id.detail_view_item_separator).setVisibility(View.GONE);
                        previousLicense = license;
                    }

                    String roleTitle = role.getTitle();
                    if (!TextUtils.isEmpty(roleTitle)) {
                        // Each role with a non-empty title becomes a black bullet line, "• Role",
                        // pinned under its license.
                        TextView roleView = createColoredTextView(container.getContext(), "\u2022 " + roleTitle, Color.BLACK);
                        section.addPinnedView(roleView);
                    }
                }
            }
            section.setState(licensesExpanded);
        }


        if (jobs != null && !jobs.isEmpty()) {
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_jobs_container);
            AutoCollapseLinearLayout section = (AutoCollapseLinearLayout) container.findViewById(R.id.jobs);
            section.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggled(boolean isChecked) {
                    jobsExpanded = isChecked;
                }
            });
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);

                for (int i = 0; i < jobs.size(); i++) {
                    final Job job = jobs.get(i);
                    DetailListItem listItem = new DetailListItem(inflater, container, getResources());
                    listItem.setTexts(new String[]{job.getTitle()});

                    listItem.setLeftImageFile(StorageManager.INSTANCE.getJobsDir(job.getLogo()));
                    View item = listItem.getView();
                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.openUri(AppUriBuilder.jobUri(job.getKey()));
                        }
                    });
                    section.addContentView(item);
                }
            }
            section.setState(jobsExpanded);
        }

        // The theme name is shown only for exactly one theme and a parent id other than "-1". If
        // that theme's title equals the exhibitor's title, the parent theme's title is shown
        // instead, when that parent exists.
        if (themes.size() == 1 && !(exhibitor.getParentId()).equals("-1")) {
            String title = themes.get(0).getTitle();
            if (title != null && title.equals(exhibitor.getTitle())) {
                Category theme = DataStore.INSTANCE.findThemeByPersistentId((themes.get(0)).getParentId());
                if (theme != null) {
                    title = theme.getTitle();
                }
            }
            themeNameView.setVisibility(View.VISIBLE);
            themeNameView.setText(title);
        }


        // This runs after the single-theme text, so for flag 2 the cross-reference label replaces
        // whatever was set above.
        if (exhibitor.hasFlag(2)) {
            themeNameView.setVisibility(View.VISIBLE);
            themeNameView.setText(R.string.exhibitor_details_cross_ref);
        }


        boolean gotKeyVisual = loadKeyVisual();
        updateLogo(gotKeyVisual);


        setFavoriteButton(exhibitor.getTitle(), exhibitor, this);


        // The listener is always attached, but the button becomes visible only when there is a
        // parent. With flag 2 it reads "<see> <parent title>", or the plain cross-reference label
        // when the parent company is not in the store.
        parentButton.setOnClickListener(this);
        if (exhibitor.hasParent()) {
            parentButton.setVisibility(View.VISIBLE);
            if (exhibitor.hasFlag(2)) {
                Company2 parent = DataStore.INSTANCE.findCompanyById(exhibitor.getParentId());
                if (parent != null) {
                    parentButton.setText(getString(R.string.cross_ref_see) + " " + parent.getTitle());
                } else {
                    parentButton.setText(R.string.exhibitor_details_cross_ref);
                }
            }
        }


        loadSegments();


        // When the merchandise list is disabled, the groups come from the parent's id (or the
        // exhibitor's own key) and are reached through a button that opens the state-9 dialog.
        // When it is enabled, and only for companies without a parent, the groups are shown inline
        // once; the null check prevents refilling on later calls. In that branch each group's root
        // id maps to this exhibitor, and the company's own themes are appended.
        if (!Boolean.valueOf(EyeGuideCFApp.getInstance().getMainConfig().getBoolean("merchandiseListEnabled")).booleanValue()) {
            String companyId = exhibitor.getKey();
            if (exhibitor.hasParent()) {
                companyId = exhibitor.getParentId();
            }
            merchandiseGroups = DataStore.INSTANCE.listThemesByParent(companyId);
            if (!merchandiseGroups.isEmpty()) {
                matGroupButton.setVisibility(View.VISIBLE);
                matGroupButton.setOnClickListener(this);
            }
        } else if (!exhibitor.hasParent() && merchandiseGroups == null) {
            merchandiseGroups = DataStore.INSTANCE.listThemesByParent(exhibitor.getKey());
            if (!merchandiseGroups.isEmpty()) {
                Map<String, Company2> themeMap = new HashMap<>();
                for (Category theme : merchandiseGroups) {
                    themeMap.put(theme.getRootId(), exhibitor);
                }
                List<Category> companyThemes = DataStore.INSTANCE.listThemesForCompany(exhibitor);
                if (!companyThemes.isEmpty()) {
                    merchandiseGroups.addAll(companyThemes);
                }
                populateThemes(merchandiseGroups, R.id.exhibitor_details_merchandise_groups_container, exhibitor, themeMap);
            } else {
                merchandiseGroups = DataStore.INSTANCE.listThemesForCompany(exhibitor);
                populateThemes(merchandiseGroups, R.id.exhibitor_details_merchandise_groups_container, exhibitor, null);
            }
        }


        // Any earlier cursor is closed before the new query, so only one stays open. The press
        // button appears only when there is at least one row.
        if (EyeGuideCFApp.getInstance().isPressInfosEnabled()) {
            if (pressCursor != null) {
                pressCursor.close();
            }
            pressCursor = DataStore.INSTANCE.queryPressInfosByCompany(exhibitor.getKey());
            if (pressCursor.getCount() > 0) {
                pressButton.setOnClickListener(this);
                pressButton.setVisibility(View.VISIBLE);
            }
        }


        updateExhibitorLinks();


        // With a sync URL configured, the profile button gets the additional-companies label and
        // the exhibitor icon. A click opens a data URI built from the profile text, the title and
        // the current search term.
        if (!TextUtils.isEmpty(exhibitor.getProfile())) {
            Button profileButton = (Button) rootView.findViewById(R.id.exhibitor_details_profile);


            if (!TextUtils.isEmpty(ServiceEndpoints.getSyncUrl())) {
                profileButton.setText(R.string.additional_companies);
                profileButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_exhibitor, 0, 0, 0);
            }
            profileButton.setVisibility(View.VISIBLE);
            profileButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = AppUriBuilder.stringDataUri(exhibitor.getProfile(), exhibitor.getTitle(), searchTerm);
                    listener.openUri(uri);
                }
            });
        }


        addTrackItems(inflater, rootView, R.id.exhibitor_details_person_container, persons);


        // Attaches every queued product and vehicle section, clears the queue and shows the
        // container. The now-visible container makes loadProducts and loadVehicles skip later
        // loads.
        if (pendingSections != null && !pendingSections.isEmpty()) {
            for (LinearLayout layout : pendingSections) {
                productsContainer.addView(layout);
            }
            pendingSections.clear();
            productsContainer.setVisibility(View.VISIBLE);
        }

        // The picture-note container is shown only while the gallery adapter holds at least one
        // item, and this is checked again on every data change.
        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new ImageClickListener());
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

        // The info section is shown only for a non-empty info text, which is loaded as HTML into
        // its container.
        if (!TextUtils.isEmpty(exhibitor.getInfo())) {
            setInfoVisible(true);
            loadHtml(exhibitor.getInfo(), R.id.exhibitor_details_info_container);
        } else {
            setInfoVisible(false);
        }

        // The button fields are reassigned on every run. The export button gets null text when the
        // exhibitor has no contact info.
        webButton = bindButton(exhibitor.getWeb(), R.id.exhibitor_details_webbt, this);
        emailButton = bindButton(exhibitor.getEmail(), R.id.exhibitor_details_emailbt, this);
        addressButton = bindButton(exhibitor.getFullAddress(), R.id.exhibitor_details_addressbt, this);
        exportButton = bindButton(
                exhibitor.hasContactInfo() ? getString(R.string.save_details_text) : null,
                R.id.exhibitor_details_export, this);

        phoneButton = bindButton(exhibitor.getPhone(), R.id.exhibitor_details_phonebt, this);
        mobileButton = bindButton(exhibitor.getMobilePhone(), R.id.exhibitor_details_mobilebt, this);
        faxButton = bindButton(exhibitor.getFax(), R.id.exhibitor_details_faxbt, this);

        // The camera button is looked up through getView(), not rootView. It is shown only when
        // the photo feature, the photo button and a device camera are all available.
        cameraButton = (Button) getView().findViewById(R.id.exhibitor_details_camera);
        if (EyeGuideCFApp.getInstance().isPhotoEnabled() && EyeGuideCFApp.getInstance().isPhotoButtonEnabled() && IntentUtils.hasCamera(EyeGuideCFApp.getInstance())) {
            cameraButton.setVisibility(View.VISIBLE);
            cameraButton.setOnClickListener(this);
        } else {
            cameraButton.setVisibility(View.GONE);
        }

        loadCompanyTitles(exhibitor);
        loadCompanyImages(exhibitor);
        populateResources(inflater);
    }


    /**
     * Calls super first, then fills the lists that prepareData renders. Fields whose feature is
     * disabled are left untouched, so prepareData's null checks skip those sections. loadProducts
     * and loadVehicles already inflate their section views here and queue them in pendingSections.
     */
    @Override
    protected void loadData() throws Exception {
        super.loadData();
        themes = DataStore.INSTANCE.listThemesForCompanyId(exhibitor.getKey());
        if (EyeGuideCFApp.getInstance().isBrandsEnabled()) {
            brands = DataStore.INSTANCE.listBrandsByCompany(exhibitor.getKey());
        }

        if (EyeGuideCFApp.getInstance().isPersonsEnabled()) {
            persons = Repository.getCompanyPersons(exhibitor.getKey());
        }

        if (EyeGuideCFApp.getInstance().isExternalResourcesEnabled()) {
            resources = Repository.getFirmResources(exhibitor.getKey());
        }

        loadLicenses();
        loadJobs();
        loadProducts();
        loadVehicles();
    }


    /**
     * Without a loaded exhibitor there is no map hint.
     */
    @Override
    protected String getMapHint() {
        return exhibitor != null ? exhibitor.getTitle() : null;
    }


    @Override
    protected String getLogoBaseUrl() {
        return EyeGuideCFApp.getInstance().getExhibitorLogoUrl();
    }


    /**
     * Produces names such as "dbf_<reference>_<current date-time>.jpg".
     */
    @Override
    protected String getPictureNoteFileName() {
        return "dbf_" + exhibitor.getReference() + "_" + CommonUtils.currentDateTime() + ".jpg";
    }


    @Override
    protected boolean needsPreload() {
        return true;
    }

    @Override
    protected boolean hasDefaultState() {
        return true;
    }

    @Override
    String[] getImageLinks() {
        return null;
    }


    /**
     * Captions are stored as one pipe-separated string, and the regex escapes the pipe. "A|B"
     * gives ["A","B"]. String.split drops trailing empty parts, so "A|B|" also gives two entries.
     * A null or empty text returns null.
     */
    @Override
    String[] getImageCaptions() {
        if (exhibitor.getImageTexts() != null && exhibitor.getImageTexts().length() > 0) {
            return exhibitor.getImageTexts().split("\\|");
        }
        return null;
    }


    /**
     * Image paths use the same pipe-separated format as the captions, with the same split rules.
     */
    @Override
    String[] getImagePaths() {
        if (exhibitor.getImages() != null && exhibitor.getImages().length() > 0) {
            return exhibitor.getImages().split("\\|");
        }
        return null;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Forces a redraw of the whole view on every resume.
        getView().invalidate();
    }


    /**
     * Opens the contact page. The appointment request dialog gets this fragment as its listener,
     * so completing that dialog leads here.
     */
    @Override
    public void onDone() {
        openContact();
    }


    /**
     * Closing and clearing the cursor here means a press-button click after stop finds it null and
     * does nothing until prepareData queries again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (pressCursor != null) {
            pressCursor.close();
            pressCursor = null;
        }
    }


    /**
     * Compares the clicked view with each stored button in turn. Branches that set an intent end
     * in startActivitySafely. The address and camera branches return early. The favourite, parent,
     * press and merchandise branches leave the intent null and still reach that call.
     */
    @Override
    public void onClick(View clickedView) {
        Intent intent = null;

        // favButton is the same view as descriptionView, the title button bound in bindViews.
        // Clicking it toggles the favourite and lets the host refresh.
        if (clickedView.equals(favButton)) {
            setFavStatus(exhibitor, exhibitor.insert());
            listener.refresh();
        } else if (clickedView.equals(webButton)) {
            openUrl(exhibitor.getWeb());
        } else if (clickedView.equals(emailButton)) {
            intent = buildMailIntent(exhibitor.getEmail());
        } else if (clickedView.equals(addressButton)) {
            String address = exhibitor.getFullAddress();
            showMapsDialog(address);
            return;
        } else if (clickedView.equals(phoneButton)) {
            intent = buildTelIntent(exhibitor.getPhone());
        } else if (clickedView.equals(mobileButton)) {
            intent = buildTelIntent(exhibitor.getMobilePhone());
        } else if (clickedView.equals(parentButton)) {
            Uri uri = AppUriBuilder.companyUri(exhibitor.getParentId());
            listener.openUri(uri);
        } else if (clickedView.equals(matGroupButton)) {
            // State 9 is the merchandise-group dialog built in createDialog.
            showState(9);
        } else if (clickedView.equals(pressButton)) {
            // With exactly one press info, that item opens directly, using the "ID" column looked
            // up without regard to case; an empty id opens nothing. With several, the press-info
            // list for this company opens under the infos title.
            if (pressCursor != null) {
                if (pressCursor.getCount() == 1) {
                    pressCursor.moveToFirst();
                    String id = pressCursor.getString(CommonUtils.getColumnIndexIgnoreCase(pressCursor, "ID"));
                    if (!TextUtils.isEmpty(id)) {
                        Uri uri = AppUriBuilder.uriForPressInfo(id);
                        listener.openUri(uri);
                    }
                } else {
                    Uri uri = AppUriBuilder.appUriWithParams(EyeGuideCFApp.getInstance().infoHost, new String[]{"title", "companyId"}, new String[]{getActivity().getString(R.string.infos_text), exhibitor.getKey()});
                    listener.openUri(uri);
                }
            }
        } else if (clickedView.equals(faxButton)) {
            intent = buildFaxIntent(exhibitor.getFax());
        } else if (clickedView.equals(appointmentButton)) {
            // In token mode, a user with a session key goes straight to the contact page, and one
            // without gets the password dialog. Otherwise the calendar permission is requested
            // with code 2, and onPermissionGranted turns a grant into addToCalendar.
            if (AppConfig.isTokenAppointmentRequestEnabled()) {
                if (EyeGuideCFApp.getInstance().getSessionKey() != null) {

                    openContact();
                } else {
                    AppointmentRequestDialog dialog = new AppointmentRequestDialog();
                    dialog.setListener((ErrorCallback) this);
                    dialog.show(getActivity().getSupportFragmentManager(), "appreqpassworddialog");
                }
            } else {
                PermissionRequests.requestCalendarPermission(this, 2, -1);
            }

        } else if (clickedView.equals(exportButton)) {
            // Builds a contact-insert intent that includes the photo and records the export in
            // analytics; the intent is started below.
            intent = IntentUtils.buildContactIntentWithPhoto(exhibitor);
            AnalyticsTracker.getInstance().trackItemExport(exhibitor);

        } else if (clickedView.equals(cameraButton)) {
            // The camera flow is handled by the permission request, so the method returns before
            // startActivitySafely.
            PermissionRequests.requestCameraPermission(this, -1);
            return;

        } else {
            intent = null;
        }

        startActivitySafely(intent);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves all four expansion states under the keys that restoreState reads back.
        outState.putSerializable(productsExpandedKey, sectionExpanded);
        outState.putBoolean(brandsExpandedKey, brandsExpanded);
        outState.putBoolean(themesLicenseExpandedKey, licensesExpanded);
        outState.putBoolean(jobListExpandedKey, jobsExpanded);
    }


    @Override
    public void onPermissionGranted(int requestCode) {
        // Code 2 matches the calendar request from the appointment branch; every other code is
        // handled by the base class.
        if (requestCode == 2) {
            addToCalendar();
        } else {
            super.onPermissionGranted(requestCode);
        }
    }


    /**
     * Stores the inflater and the containers the base class helpers use. The Handler post runs the
     * keyboard-hiding runnable on a later message-loop turn. bindViews comes last because it needs
     * rootView.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_exhibitor_details, container, false);
        this.inflater = inflater;
        webView = (WebView) rootView.findViewById(R.id.exhibitor_details_companyinfo);
        logoContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_logo_container);
        firstLogoContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_logo_container_first);
        productsContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_products_container);
        vehiclesContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_vehicles_container);
        thumbnailContainer = (ViewGroup) rootView.findViewById(R.id.exhibitor_details_extres_container);

        new Handler().post(hideKeyboardRunnable);

        bindViews(inflater);
        return rootView;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the expansion flags before the base class builds the view; prepareData and
        // addSection apply them through setState.
        restoreState(savedInstanceState);
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    File getLocalFile(String key) {
        // Resolves a local file for the given key inside the exhibitors directory.
        return StorageManager.INSTANCE.getExhibitorsDir(key);
    }


    @Override
    public void onError(Exception ex, int errorCode) {
    }


    /**
     * Reads the item id and the "q" search term from the URI. If the found company has a parent
     * and flag 16, the parent is shown instead. When no exhibitor is found, none of the views
     * below are bound and those fields stay null.
     */
    private void bindViews(LayoutInflater inflater) {
        String itemKey = null;
        if (uri != null) {
            itemKey = UriRouter.getIdentifier(uri);
            searchTerm = uri.getQueryParameter("q");
        }
        if (!TextUtils.isEmpty(itemKey)) {
            exhibitor = DataStore.INSTANCE.findCompanyById(itemKey);
            if (exhibitor != null && exhibitor.hasParent() && exhibitor.hasFlag(16)) {
                exhibitor = DataStore.INSTANCE.findCompanyById(exhibitor.getParentId());
            }
        }

        // The title is applied from the URI even when no exhibitor was found.
        applyTitleFromUri(uri);

        if (exhibitor != null) {
            company = exhibitor;
            if (!noTracking) {
                // A tracking failure is logged and does not stop the binding.
                try {
                    AnalyticsTracker.getInstance().trackItemView(exhibitor);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }

            logoWrapper = (RelativeLayout) rootView.findViewById(R.id.exhibitor_details_logo_wrapper);
            singleLogoWrapper = (LinearLayout) rootView.findViewById(R.id.details_single_logo_image_wrapper);
            singleLogoImage = (ImageView) rootView.findViewById(R.id.details_single_logo_image);
            keyVisualWrapper = (RelativeLayout) rootView.findViewById(R.id.details_keyvisual_image_wrapper);
            logoKeyVisualImage = (ImageView) rootView.findViewById(R.id.details_logo_image_keyvisual);
            logoKeyVisualWrapper = (CardView) rootView.findViewById(R.id.details_logo_image_keyvisual_wrapper);
            keyVisualImage = (ImageView) rootView.findViewById(R.id.details_keyvisual_image);

            TableLayout stands = (TableLayout) rootView.findViewById(R.id.exhibitor_details_stand_container);
            populateStandsDefault(stands, exhibitor, inflater);
            // Each unmatched stand part gets its own row. The location button takes the full width
            // with weight 1, the set-location button is hidden, and a click only shows a toast
            // that there is no map for that booth.
            ArrayList<String> standList = exhibitor.getUnmatchedParts();
            if (standList != null && !standList.isEmpty()) {
                for (String standInfo : standList) {
                    LinearLayout standHintLayout = (LinearLayout) inflater.inflate(R.layout.row_detail_view_stand_link, null);
                    Button locationButton = (Button) standHintLayout.findViewById(R.id.details_stand_location_bt);
                    locationButton.setVisibility(View.VISIBLE);
                    locationButton.setText(standInfo);
                    Button setLocationButton = (Button) standHintLayout.findViewById(R.id.details_set_location_bt);
                    locationButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
                    setLocationButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0F));
                    setLocationButton.setVisibility(View.GONE);
                    locationButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(getActivity(), getString(R.string.no_map_view_for_booth), Toast.LENGTH_SHORT).show();
                        }
                    });
                    stands.addView(standHintLayout);
                }
                stands.setVisibility(View.VISIBLE);
            }

            LinearLayout socialContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_social_container);
            addSocialButtons(socialContainer, R.id.exhibitor_details_social_container_buttons, exhibitor, inflater);

            // One button serves both as the description view and as the favourite toggle.
            descriptionView = favButton = (Button) rootView.findViewById(R.id.exhibitor_details_title);

            appointmentButton = (Button) rootView.findViewById(R.id.exhibitor_details_appointment);
            appointmentButton.setOnClickListener(this);
            // In token mode the button uses the appointment-request label and is visible only when
            // a profile URL exists; otherwise it is hidden.
            if (AppConfig.isTokenAppointmentRequestEnabled()) {
                appointmentButton.setText(R.string.exhibitor_details_appointment_request);
                appointmentButton.setVisibility(exhibitor.getProfileUrl() == null ? View.GONE : View.VISIBLE);
            } else {
                appointmentButton.setVisibility(View.GONE);
            }
            pressButton = (Button) rootView.findViewById(R.id.exhibitor_details_press);
            matGroupButton = (Button) rootView.findViewById(R.id.exhibitor_details_matgroupbt);
            parentButton = (Button) rootView.findViewById(R.id.exhibitor_details_parentbt);
            themeNameView = (TextView) rootView.findViewById(R.id.exhibitor_details_theme_name);
            titleView = (TextView) rootView.findViewById(R.id.notes_view);
            titleLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
            imageContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);
            gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
            linkedExhibitorsButton = (Button) rootView.findViewById(R.id.exhibitor_details_linked_exhibitorsbt);
            participatingExhibitorsLayout = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_participating_exhibitors);
            mainExhibitorButton = (Button) rootView.findViewById(R.id.exhibitor_details_main_exhibitorbt);

        }
    }


    /**
     * Builds a collapsible section only for a non-empty list. The section is not attached here: it
     * is queued in pendingSections for prepareData, and root serves only as the inflation parent.
     */
    protected void addSection(final LinearLayout root, final String title, List<Product> products) {
        if (!products.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());


            LinearLayout sectionContainer = (LinearLayout) inflater.inflate(R.layout.detail_view_theme_item, root, false);
            AutoCollapseLinearLayout section = (AutoCollapseLinearLayout) sectionContainer.findViewById(R.id.detail_view_theme_item_auto_collapse_linear_layout);
            section.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggled(boolean state) {
                    sectionExpanded.put(title, state);
                }
            });
            // The container's first child is the header TextView that receives the section title.
            sectionContainer.setVisibility(View.VISIBLE);
            ((TextView) sectionContainer.getChildAt(0)).setText(title, TextView.BufferType.NORMAL);


            DetailListItem listItem;
            int idx = 0;
            for (final Product product : products) {
                // The last argument is false only for the last product; for 3 products it is true,
                // true, false.
                listItem = new DetailListItem(inflater, section, getResources(), ++idx < products.size());
                listItem.setTexts(new String[]{product.getTitle()});
                File icon;
                // Vehicles take their icon from the vehicle logo helper, and every other product
                // from the product logo helper.
                if (product instanceof Vehicle) {
                    icon = ProductCategoryViewHolder.vehicleLogoFile((Vehicle) product);
                } else {
                    icon = ProductViewHolder.productLogoFile(product);
                }
                listItem.setLeftImageFile(icon);
                View item = listItem.getView();
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item opens only when a content URI can be resolved for it.
                        Uri uri = resolveContentUri((Item) product);
                        if (uri != null) {
                            listener.openUri(uri);
                        }
                    }
                });
                section.addContentView(item);
            }


            // A title not yet in the map starts collapsed.
            Boolean expanded = sectionExpanded.get(title);
            section.setState(expanded != null ? expanded.booleanValue() : false);
            pendingSections.add(sectionContainer);
        }
    }


    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_add_note) {
            listener.openUri(AppUriBuilder.idTypeUri(exhibitor.getKey(), EyeGuideCFApp.getInstance().companiesHost));
            return true;
        }
        if (item.getItemId() == R.id.default_menu_share) {
            shareCompany(exhibitor);
            return true;
        }
        return super.onMenuItemSelected(item);
    }


    /**
     * Shows or hides the info section.
     */
    private void setInfoVisible(boolean visible) {
        rootView.findViewById(R.id.exhibitor_details_info_container).setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Picks the overlay image when a key visual is active, and the single-logo image otherwise. If
     * the logo file or the image view is missing, the image and the overlay card are hidden. The
     * wrappers are then switched, so exactly one of the two wrappers stays visible.
     */
    private void updateLogo(boolean isVisualActive) {
        if (exhibitor != null) {
            File logoFile = StorageManager.INSTANCE.getLogosDir(exhibitor.getLogo());
            ImageView image = isVisualActive ? logoKeyVisualImage : singleLogoImage;
            if (logoFile != null && image != null) {
                super.showLogo(logoWrapper, image, logoFile, exhibitor.getLogoVersion(), !isVisualActive);
            } else {
                hideView(image);
                hideView(logoKeyVisualWrapper);
            }
            if (isVisualActive) {
                hideView(singleLogoWrapper);
                showView(keyVisualWrapper);
            } else {
                hideView(keyVisualWrapper);
                showView(singleLogoWrapper);
            }
        }
    }


    @Override
    public Dialog createDialog(int state, Bundle args) {
        getActivity();
        switch (state) {
            case 9:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.mat_group_bt);
                int size = merchandiseGroups.size();
                String[] items = new String[size];
                for (int i = 0; i < size; i++) {
                    items[i] = merchandiseGroups.get(i).getTitle();
                }
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dismissFragment();
                        String rootCompanyId = exhibitor.getParentId();
                        if (rootCompanyId == null || rootCompanyId.equals("-1")) {
                            rootCompanyId = exhibitor.getReference();
                        }
                        Uri uri = AppUriBuilder.companyUri(DataStore.INSTANCE.findCompanyIdByParentAndThema(rootCompanyId, merchandiseGroups.get(which).getKey()));
                        listener.openUri(uri);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissFragment();
                    }
                });
                return builder.create();
        }

        return super.createDialog(state, args);
    }
}
