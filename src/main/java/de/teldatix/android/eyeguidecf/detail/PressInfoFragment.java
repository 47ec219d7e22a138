/*
 * Shows one press release with its images, company and contact person. loadData looks up the
 * release from the URI, then uses its ids to find the company, person and role. createContentView
 * binds the views and turns on useHeaderLogo, and prepareData fills them in. The release's
 * pipe-separated image, caption and version strings are split into the parallel arrays that the
 * base class turns into caption image rows. Each row downloads through the press image URL when
 * one is configured.
 */
package de.teldatix.android.eyeguidecf.detail;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.core.data.repository.role.Role;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.model.Company2;
import de.teldatix.android.eyeguidecf.model.GuideItem;
import de.teldatix.android.eyeguidecf.model.PressInfo;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.DetailListItem;
import de.teldatix.android.eyeguidecf.util.UriRouter;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageClickListener;

import java.io.File;

public class PressInfoFragment extends AbstractDetailFragment implements View.OnClickListener {

    private Role personRole;
    private PersonItem person;
    private PressInfo pressInfo;
    private Company2 company2;
    private LinearLayout companyContainer;
    private ImageView companyLogo;
    private LinearLayout companyLayout;
    private TextView subtitleView;
    private LinearLayout personContainer;
    private TextView personRoleLabel;
    private ImageView logoView;
    private TextView companyTitle;

    private void loadHeaderLogo() {
        // A null or placeholder.png logo name leaves the header logo unset.
        if ("placeholder.png".equals(pressInfo.getLogo())) {
            return;
        }
        String logoFileName = pressInfo.getLogo();
        if (logoFileName != null) {
            File logo = StorageManager.INSTANCE.getPressDir(logoFileName);
            if (logo != null) {
                super.showImage(logoView, logo);
            }
        }
    }

    @Override
    protected void prepareData() {
        loadHeaderLogo();
        // Set favorite button label
        setFavoriteButton(pressInfo.getTitle(), pressInfo, this);

        subtitleView.setText(pressInfo.getSubtitle());
        // When info HTML is present, the first image is kept apart in firstLogoContainer as a
        // header above the text. Otherwise every image goes to logoContainer.
        if (!TextUtils.isEmpty(pressInfo.getInfo())) {
            populateLogos(true);
            loadHtml(pressInfo.getInfo(), R.id.press_info_info);
        } else {
            populateLogos(false);
        }

        // The company block appears only when the company lookup found a record. Its logo shows
        // only when the cache returns a bitmap.
        if (company2 != null) {
            companyContainer.setVisibility(View.VISIBLE);
            companyTitle.setText(company2.getTitle());
            File companyLogoImageFile = StorageManager.INSTANCE.getLogosDir(company2.getLogo());
            if (companyLogoImageFile != null) {
                Bitmap logoImage = EyeGuideCFApp.getInstance().getBitmapCache().getBitmap(companyLogoImageFile);
                if (logoImage != null) {
                    // also set image view
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), logoImage);
                    companyLogo.setVisibility(View.VISIBLE);
                    companyLogo.setImageDrawable(drawable);
                }
            }
        }

        // Checking for GONE stops a repeated prepareData from adding a second person row once the
        // container is visible.
        if (person != null && personContainer.getVisibility() == View.GONE) {
            personContainer.setVisibility(View.VISIBLE);
            // An empty singular role text leaves the label at its layout default.
            if (!TextUtils.isEmpty(personRole.getSingularText())) {
                personRoleLabel.setText(personRole.getSingularText());
            }
            final DetailListItem detailListItem = new DetailListItem(inflater, personContainer, getResources());
            detailListItem.setTexts(person.getDisplayName(), person.getPosition(), person.getCompany());
            String imageFile = person.getImage();
            File personsDir = StorageManager.INSTANCE.getPersonsDir(imageFile);
            // Without a file from the persons dir, the row falls back to the generic person
            // drawable.
            if (personsDir != null) {
                detailListItem.setLeftImageFile(personsDir);
            } else {
                detailListItem.setLeftImageResource(R.drawable.person);
            }
            View v = detailListItem.getView();
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.openUri(AppUriBuilder.personUri(person.getKey()));
                }
            });
            personContainer.addView(v);
        }

        gallery.setOnItemClickListener(new ImageClickListener());
        // Set before the company images are loaded. It shows the picture-notes container only
        // while the adapter has items.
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

        loadCompanyTitles(pressInfo);
        loadCompanyImages(pressInfo);
    }

    @Override
    protected void loadData() {
        String pressInfoId = UriRouter.getIdentifier(uri);
        searchTerm = uri.getQueryParameter("q");

        // The release must be found first, because the company, person and role lookups all take
        // their ids from it.
        pressInfo = DataStore.INSTANCE.findPressInfoById(pressInfoId);
        // Also stores the release as the inherited company item.
        company = pressInfo;
        company2 = DataStore.INSTANCE.findCompanyById(pressInfo.getCompanyId());
        person = Repository.getPersonDetail(pressInfo.getPersonId());
        personRole = Repository.getRole(pressInfo.getRole());
    }

    @Override
    protected String getPictureNoteFileName() {
        // Example: a release with reference ABC yields "dbi_ABC_" followed by the current
        // date-time and ".jpg".
        return "dbi_" + pressInfo.getReference() + "_" + CommonUtils.currentDateTime() + ".jpg";
    }

    @Override
    String[] getImageCaptions() {
        // Splitting "a|b|c" gives three captions, matched by index to the images. String.split
        // drops trailing empty entries, so "a|b|" gives two. A null or empty string returns null,
        // which populateLogos treats as having no captions.
        if (pressInfo.getImageTexts() != null && pressInfo.getImageTexts().length() > 0) {
            return pressInfo.getImageTexts().split("\\|");
        }
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set first, so every caption row on this screen tries the download path whenever
        // getDefaultLogoName is non-empty.
        useHeaderLogo = true;

        rootView = inflater.inflate(R.layout.fragment_press_info, container, false);

        this.inflater = inflater;
        logoView = rootView.findViewById(R.id.press_details_logo_iv);
        descriptionView = favButton = rootView.findViewById(R.id.press_info_title);
        subtitleView = rootView.findViewById(R.id.press_info_subtitle);
        webView = rootView.findViewById(R.id.press_info_info);

        companyContainer = rootView.findViewById(R.id.press_info_details_company_container);
        companyLayout = rootView.findViewById(R.id.press_info_details_company);
        companyTitle = rootView.findViewById(R.id.press_info_details_company_title);
        companyLogo = rootView.findViewById(R.id.press_info_details_company_logo);

        personContainer = rootView.findViewById(R.id.press_info_details_person_container);
        personRoleLabel = rootView.findViewById(R.id.press_info_details_person_label);

        // Both logo containers must be bound here, because populateLogos reads their child counts
        // in prepareData.
        firstLogoContainer = rootView.findViewById(R.id.press_info_logo_container_first);
        logoContainer = rootView.findViewById(R.id.press_info_logo_container);
        titleView = rootView.findViewById(R.id.notes_view);
        titleLayout = rootView.findViewById(R.id.notes_container);
        gallery = rootView.findViewById(R.id.picture_notes_gallery);
        imageContainer = rootView.findViewById(R.id.picture_notes_container);

        // Only the inner company layout is clickable, and onClick opens the company from it.
        companyLayout.setOnClickListener(this);

        // hide keyboard
        new Handler().post(hideKeyboardRunnable);

        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        return rootView;
    }

    @Override
    String[] getImagePaths() {
        // Returns null for a missing or empty image list, in which case populateLogos adds no
        // rows.
        if (pressInfo.getImages() != null && pressInfo.getImages().length() > 0) {
            return pressInfo.getImages().split("\\|");
        }
        return null;
    }

    @Override
    protected String getDefaultLogoName() {
        // A non-empty press image URL enables the download path for every row; null or empty keeps
        // the rows local.
        return EyeGuideCFApp.getInstance().getPressImageUrl();
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_add_note) {
            listener.openUri(AppUriBuilder.idTypeUri(pressInfo.getKey(), EyeGuideCFApp.getInstance().infoHost));
            return true;
        }

        if (item.getItemId() == R.id.default_menu_share) {
            shareCompany(pressInfo);
            return true;
        }

        return super.onMenuItemSelected(item);
    }

    @Override
    String[] getImageLinks() {
        if (pressInfo.getImageVersions() != null && pressInfo.getImageVersions().length() > 0) {
            // The version entries serve as the link values. They are matched by index to the
            // images and fed into the URL built for each download.
            return pressInfo.getImageVersions().split("\\|");
        }
        return null;
    }

    @Override
    File getLocalFile(String logo) {
        // Local copies come from the press dir and serve both the direct path and the download
        // fallback.
        return StorageManager.INSTANCE.getPressDir(logo);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(favButton)) {
            GuideItem guideItem = pressInfo;
            // The favorite state is set from the result of inserting the release as a guide item,
            // then the listener refreshes.
            setFavStatus(guideItem, guideItem.insert());
            listener.refresh();
        } else  if (v.equals(companyLayout)) {
            // Opens the company that loadData found, by its key.
            listener.openUri(AppUriBuilder.companyUri(company2.getKey()));
        }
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
