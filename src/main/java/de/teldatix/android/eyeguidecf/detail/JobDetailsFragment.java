/*
 * Shows one job listing. createContentView resolves the job from the fragment's URI and binds the
 * views, loadData fetches the job's persons, and prepareData fills the screen from both. The job
 * also serves as the base class's lecture item, so the inherited note, image and share helpers
 * work on it. The title view doubles as the favorite button, and onClick tells it apart from the
 * optional web link button.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.UriRouter;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageClickListener;

import java.io.File;
import java.util.List;

public class JobDetailsFragment extends DetailFragment implements View.OnClickListener {

    /**
     * Set in createContentView and read by every later method, so it must be loaded before
     * loadData or prepareData runs.
     */
    private Job job;
    private ImageView logoView;
    /**
     * Stays null when the job has no URL. onClick's equals check then never matches it.
     */
    private Button webLinkButton;
    private List<PersonItem> persons;

    /**
     * Each present field adds a paragraph with a bold label above its value. Empty fields add
     * nothing, so a job with no data yields an empty string. The info text is appended as it
     * stands, without a paragraph wrapper.
     */
    private String buildInfoHtml() {
        String htmlContent = "";
        // Location field
        if (!TextUtils.isEmpty(job.getLocation())) {
            htmlContent += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_location_text),
                    job.getLocation());
        }

        // Salary field
        if (!TextUtils.isEmpty(job.getSalary())) {
            htmlContent += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_salary_text),
                    job.getSalary());
        } else if (job.hasFlag(2)) {
            htmlContent += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_salary_text),
                    getString(R.string.job_salary_negotiable_text));
        }

        // Start date field
        if (job.getStartDate() != null) {
            htmlContent += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_entry_date_text),
                    CommonUtils.formatDate(job.getStartDate()));
        } else if (job.hasFlag(1)) {
            htmlContent += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_entry_date_text),
                    getString(R.string.job_entry_date_immediately_text));
        }

        // Level field
        if (!TextUtils.isEmpty(job.getDetail())) {
            htmlContent += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_level_text),
                    job.getDetail());
        }

        // Contract type field
        if (!TextUtils.isEmpty(job.getSummary())) {
            htmlContent += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_contract_type_text),
                    job.getSummary());
        }

        // Info field
        if (!TextUtils.isEmpty(job.getInfo())) {
            htmlContent += job.getInfo();
        }

        return htmlContent;
    }

    private void addCompanyCard() {
        // check if we have a firma id
        if (TextUtils.isEmpty(job.getFirmaId())) {
            return;
        }

        LinearLayout companyContainer = rootView.findViewById(R.id.job_details_companies_container);
        companyContainer.setVisibility(View.VISIBLE);

        Stand company = job.getCompany();

        TextView companyTitle = rootView.findViewById(R.id.job_details_company_title);
        companyTitle.setText(company.getStandName());

        // load company logo
        String companyLogoFileName = company.getLogo();
        File companyLogoImageFile = StorageManager.INSTANCE.getLogosDir(companyLogoFileName);
        // The logo view stays hidden unless the logos dir gives a file and the bitmap cache
        // returns a bitmap for it.
        if (companyLogoImageFile != null) {
            Bitmap logoImage = EyeGuideCFApp.getInstance().getBitmapCache().getBitmap(companyLogoImageFile);
            if (logoImage != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), logoImage);
                ImageView companyLogo = rootView.findViewById(R.id.job_details_company_logo);
                companyLogo.setVisibility(View.VISIBLE);
                companyLogo.setImageDrawable(drawable);
            }
        }

        companyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the company detail for the job's firma id.
                listener.openUri(AppUriBuilder.companyUri(job.getFirmaId()));
            }
        });
    }

    private void loadHeaderLogo() {
        // A logo named placeholder.png is never drawn, so the header keeps its layout default.
        if ("placeholder.png".equals(job.getLogo())) {
            return;
        }
        String logoFileName = job.getLogo();
        File logo = StorageManager.INSTANCE.getJobsDir(logoFileName);
        if (logo != null) {
            super.showImage(logoView, logo);
        }
    }

    @Override
    protected void prepareData() {
        loadHeaderLogo();
        // Set favorite button label
        setFavoriteButton(job.getTitle(), job, this);

        gallery.setLongClickable(true);

        gallery.setOnItemClickListener(new ImageClickListener());
        // Installed before loadLectureImages. It shows the picture-notes container only while the
        // gallery adapter holds at least one item.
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

        loadLectureTitles(job);
        loadLectureImages(job);

        String html = buildInfoHtml();
        loadHtml(html, R.id.job_details_info_container);

        // Show button for the job's web link
        if (!TextUtils.isEmpty(job.getUrl())) {
            final String label = getString(R.string.job_web_link_text);
            webLinkButton = bindButton(label, R.id.job_details_webbt, this);
        }

        addCompanyCard();

        // Persons
        addTrackItems(inflater, rootView, R.id.job_details_person_container, persons);
    }

    @Override
    protected void loadData() {
        // Reads the key of the job that createContentView has already loaded.
        persons = Repository.getJobPersons(job.getKey());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPictureNoteFileName() {
        // Example: a job with key 42 yields "dbj_42_" followed by the current date-time and
        // ".jpg".
        return "dbj_"+job.getKey()+"_"+CommonUtils.currentDateTime()+".jpg";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSplashId() {
        return "";
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_job_details, container, false);
        this.inflater = inflater;

        webView = rootView.findViewById(R.id.job_details_info);
        logoView = rootView.findViewById(R.id.job_details_logo_iv);
        // One view serves as both the description and the favorite button, which is why onClick
        // compares title taps against favButton.
        descriptionView = favButton = rootView.findViewById(R.id.job_details_title);

        titleView = rootView.findViewById(R.id.notes_view);
        titleLayout = rootView.findViewById(R.id.notes_container);
        gallery = rootView.findViewById(R.id.picture_notes_gallery);
        imageContainer = rootView.findViewById(R.id.picture_notes_container);

        // The job id comes from the URI's identifier, and the optional q parameter becomes the
        // search term.
        String jobId = UriRouter.getIdentifier(uri);
        searchTerm = uri.getQueryParameter("q");
        job = Repository.getJobDetail(jobId);
        applyTitleFromUri(uri);

        // Storing the job as the lecture lets the inherited lecture helpers act on it.
        lecture = job;
        if (!noTracking) {
            // Tracking failures, including a failed cast, are logged and do not stop the view from
            // being built.
            try {
                AnalyticsTracker.getInstance().trackModelView((AbstractItem) job);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }

        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // hide keyboard
        new Handler().post(hideKeyboardRunnable);

        return rootView;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // Adding a note opens a URI built from the job key and the app's jobs host.
        if (item.getItemId() == R.id.default_menu_add_note) {
            listener.openUri(AppUriBuilder.idTypeUri(job.getKey(), EyeGuideCFApp.getInstance().jobsHost));
            return true;
        }

        if (item.getItemId() == R.id.default_menu_share) {
            shareLecture(job);
            return true;
        }

        return super.onMenuItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(favButton)) {
            FlaggedItem flaggedItem = job;
            // The favorite state is updated from the job's resolved record, then the listener
            // refreshes the screen.
            setFavStatus(flaggedItem, flaggedItem.resolveRecord());
            listener.refresh();
        } else if (v.equals(webLinkButton)) {
            openUrl(job.getUrl());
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
