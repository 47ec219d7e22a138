/*
 * Base fragment for detail screens: it builds shared rows for an entry (stands, sessions, themes,
 * categories, social links, tracks, downloadable resources) and handles sharing, picture notes,
 * paging and HTML content. Subclasses inflate the layout through the base class's onCreateView,
 * assign the view fields, and call the populate, load and share helpers. The lecture and company
 * fields pick the target: when lecture is set, downloads and picture notes are recorded against
 * it, otherwise against company. Resource downloads run in order: a click shows the confirmation
 * dialog or goes straight to the storage permission request, and the granted permission starts
 * DownloadTask. Scroll position, theme expansion and the pending camera file are saved in the
 * instance state bundle and read back in onCreateView.
 */
package de.teldatix.android.eyeguidecf.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.tasks.BaseGalleryLoadTask;
import de.teldatix.android.eyeguidecf.activities.tasks.BaseItemGalleryLoadTask;
import de.teldatix.android.eyeguidecf.activities.tasks.ContentTextLoadTask;
import de.teldatix.android.eyeguidecf.activities.tasks.GalleryItemTextTask;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.model.AbstractEntry;
import de.teldatix.android.eyeguidecf.model.Brand;
import de.teldatix.android.eyeguidecf.model.Category;
import de.teldatix.android.eyeguidecf.model.Company2;
import de.teldatix.android.eyeguidecf.model.Exhibitor;
import de.teldatix.android.eyeguidecf.model.Guidable;
import de.teldatix.android.eyeguidecf.model.Hall;
import de.teldatix.android.eyeguidecf.model.HasHalls;
import de.teldatix.android.eyeguidecf.model.HasSocialLinks;
import de.teldatix.android.eyeguidecf.model.Listable;
import de.teldatix.android.eyeguidecf.model.Plan;
import de.teldatix.android.eyeguidecf.model.PressInfo;
import de.teldatix.android.eyeguidecf.model.SocialLink;
import de.teldatix.android.eyeguidecf.model.Vehicle;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.MultiValueItem;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.data.cache.model.lecture.ExternalSession;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.resources.ExternalResource;
import de.teldatix.android.eyeguidecf.data.query.Stand;
import de.teldatix.android.eyeguidecf.sort.NaturalStringComparator;
import de.teldatix.android.eyeguidecf.data.sync.DownloadDb;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.fragments.BaseFragment;
import de.teldatix.android.eyeguidecf.GuideConfig.GuideMode;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.DetailListItem;
import de.teldatix.android.eyeguidecf.util.DisplayUtils;
import de.teldatix.android.eyeguidecf.util.FontHelper;
import de.teldatix.android.eyeguidecf.util.HttpHelper;
import de.teldatix.android.eyeguidecf.util.IntentUtils;
import de.teldatix.android.eyeguidecf.util.PermissionRequests;
import de.teldatix.android.eyeguidecf.util.PlistMap;
import de.teldatix.android.eyeguidecf.util.SearchTracker;
import de.teldatix.android.eyeguidecf.views.AutoCollapseLinearLayout;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.UrlLoadingWebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply getPictureNoteFileName and may override getLogoBaseUrl, getMapHint and
 * buildSpannedText to change logo loading, stand links and stand captions.
 */
public abstract class DetailFragment extends BaseFragment {

    /**
     * Holds the view returned by the base class's onCreateView. getTopOffset and getBottomOffset
     * stop their walk up the view tree at this view, and the category and theme helpers search it
     * for their containers.
     */
    protected View rootView;
    protected LayoutInflater inflater;


    /**
     * Downloads one ExternalResource to its local path in the background, then records the
     * download and opens the file by type. An Integer HTTP status is passed from doInBackground to
     * onPostExecute, and -1 means no request was made.
     */
    protected class DownloadTask extends AsyncTask<ExternalResource, Void, Integer>{

        /**
         * Assigned in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground, so both see the same value.
         */
        private ExternalResource resource;
        private File file;

        @Override
        protected Integer doInBackground(ExternalResource... params) {

            resource = params[0];
            String filename = resource.getLocalPath();
            // Stays -1 when the path is null, when the file already exists (nothing is
            // downloaded), or when the download throws before a status comes back.
            int result = -1;
            if (filename != null) {

                file = new File(filename);
                // An existing file counts as already downloaded, so a second click on a downloaded
                // resource only opens it.
                if (!file.exists()) {

                    // The parent folder must exist before FileOutputStream can create the file.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }

                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        // The stream is closed in finally so the file handle is released even when
                        // the download throws.
                        try {
                            result = HttpHelper.download(resource.getUrl(), fos).getResponseCode();
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        // Any status other than 200 deletes the partial file, so a later click
                        // starts a fresh download instead of opening a broken file.
                        if (result == 200) {
                            AppLogger.info("resource download successful");
                        } else {
                            AppLogger.info("resource download failed: code " + result);
                            file.delete();
                        }
                    } catch (Exception e) {
                        AppLogger.logTypedException(DownloadTask.class, e);
                        // Deleting here too means an exception never leaves a half-written file
                        // that the exists() check would later treat as complete.
                        file.delete();
                    }
                }
            } else {
                AppLogger.info("Error downloading resource: empty filename");
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            DetailFragment.this.showDefault();
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Passing null for the button makes updateResourceLabel find the row by its tag, so
            // the label can switch to the downloaded suffix.
            DetailFragment.this.updateResourceLabel(resource, null);
            dismissFragment();

            // Because && binds tighter than ||, this reads as file == null || (!file.exists() &&
            // result != 200). An existing file therefore takes the success branch even when result
            // is -1, as in the skip case above.
            if (file == null || !file.exists() && result != 200) {
                Toast toast = Toast.makeText(getContext(), getString(R.string.download_failed),
                        Toast.LENGTH_SHORT);
                toast.show();
            } else {

                // The download is recorded against the lecture when one is set, otherwise against
                // company through the legacy store.
                if(lecture != null) {
                    DownloadDb.getInstance().saveDownload(resource.getId(), lecture);
                } else {
                    DownloadDb.getInstance().saveLegacyDownload(resource.getId(), company);
                }
                // Only .pdf, .mp4 and office documents are opened; any other type is recorded as
                // downloaded but not shown.
                if(file.getPath().endsWith(".pdf")) {
                    IntentUtils.openPdf(DetailFragment.this, file);
                }else if(file.getPath().endsWith(".mp4")) {
                    IntentUtils.openVideoFile(DetailFragment.this, file);
                }else if(BaseFragment.isOfficeDocument(file)) {
                    IntentUtils.openFileForViewing(DetailFragment.this, file);
                }
            }

        }
    }

    protected TextView titleView;
    protected LinearLayout titleLayout;
    protected TextView descriptionView;
    protected Button favButton;
    protected EyeGuideCFGallery gallery;
    protected LinearLayout imageContainer;
    /**
     * Absolute path of the picture note file passed to the camera. onActivityResult reads it, and
     * it is saved across recreation under "lastFile" because the activity may be rebuilt while the
     * camera app is open.
     */
    protected String lastFile;
    /**
     * Assigned by subclasses. lifecycle calls, loadHtml, highlightSearchTerm and the job sharing
     * path use it.
     */
    protected WebView webView;
    /**
     * When non-empty, highlightSearchTerm marks this term in the HTML loaded by loadHtml.
     */
    protected String searchTerm;
    /**
     * Entry used for downloads and picture notes when lecture is null.
     */
    protected Listable company;
    /**
     * When non-null, lecture takes priority over company in DownloadTask and onActivityResult.
     */
    protected FlaggedItem lecture;
    /**
     * Source list for populateResources. Each element becomes one tagged row in
     * thumbnailContainer.
     */
    protected List<ExternalResource> resources;
    protected ViewGroup thumbnailContainer;

    /**
     * Resource waiting for the storage permission. requestDownloadPermission sets it, and
     * onPermissionGranted with action 5 consumes and clears it.
     */
    private ExternalResource pendingDownload;
    /**
     * True from loadHtml until the WebView reports onPageFinished. While it is true,
     * restoreScrollPosition keeps scrollPosition so it can be applied again once the page height
     * is known.
     */
    protected boolean pageLoading;
    /**
     * Tracks whether the description is still on screen, so the scroll listener calls notifyTitle
     * only when the state changes and not on every scroll event.
     */
    protected boolean descriptionVisible;

    /**
     * Saved vertical scroll offset. -1 (or any value up to 0) means nothing to restore.
     */
    protected int scrollPosition = -1;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Expansion state shared by both category helpers. It is updated by their toggle listeners and
     * saved under "themesExpanded".
     */
    private boolean themesExpanded;
    /**
     * Expansion state per theme block, keyed by the category key. addThemeItems fills it and
     * onSaveInstanceState saves it under "merchgroupExpanded".
     */
    private HashMap<String, Boolean> expandedGroups = new HashMap<>();

    /**
     * Hides the soft keyboard using rootView's window token. It does nothing when the fragment is
     * detached or no view exists yet.
     */
    protected final Runnable hideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View root = rootView;
                    if (root != null) {
                        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
                    }
                }
            }
        }
    };

    /**
     * Base URL for loadHtml, so relative links and images in the HTML resolve against the local
     * web content folder. The trailing slash makes the folder, not its parent, the base.
     */
    public static String getBaseFileUrl() {
        return "file://" + StorageManager.INSTANCE.getWebContentDir(true).getAbsolutePath() + "/";
    }

    /**
     * File name under the data folder for a new camera picture note; takePictureNote uses it.
     */
    protected abstract String getPictureNoteFileName();

    /**
     * A non-empty value makes showLogo fetch the logo remotely through Glide; null keeps the local
     * file only.
     */
    protected String getLogoBaseUrl() {
        return null;
    }

    /**
     * A non-empty value makes the stand buttons open a stand URI that carries this map hint.
     */
    protected String getMapHint() {
        return null;
    }

    @Override
    public boolean isSplashEnabled() {
        return false;
    }

    /**
     * Create a file for a picture note and hand it to the camera
     */
    private void takePictureNote() {

        File file;
        try {
            // The path is kept in lastFile before the camera starts, because the result arrives
            // later in onActivityResult and only carries the result code.
            file = StorageManager.INSTANCE.getDataFile(getPictureNoteFileName(), true);

            lastFile = file.getAbsolutePath();
            IntentUtils.startCameraCapture(this, file);
        } catch (IOException e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Undoes the hiding done in onCreateView when needsPreload() is true, then applies any saved
     * scroll offset. This assumes rootView is a ViewGroup whose first child holds the content.
     */
    @Override
    protected void refreshLayout() {
        super.refreshLayout();

        ViewGroup vg = (ViewGroup) rootView;
        vg.getChildAt(0).setVisibility(View.VISIBLE);
        restoreScrollPosition();
    }

    protected void restoreScrollPosition() {

        // Values of 0 or below mean nothing is saved, so the common case costs nothing.
        if (scrollPosition > 0) {
            final NestedScrollView scrollView = (NestedScrollView) getView();
            if (scrollView != null) {
                // Posting delays the scroll until the current layout pass has finished; scrolling
                // before the content is measured would be clamped to the old height.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.restoreScrollPosition(scrollView, layoutListener, 0, scrollPosition);

                        // The offset is kept while HTML is still loading, because the WebView
                        // grows later and onPageFinished calls this method again.
                        if (!pageLoading) {
                            scrollPosition = -1;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * WebView timers and media are resumed, matching onPause. The scroll offset is restored only
     * when hasDefaultState() returns false.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        if (!hasDefaultState()) {
            restoreScrollPosition();
        }
    }

    /**
     * Adds up getTop() from v through its ancestors until it reaches a direct child of rootView,
     * giving v's top inside the scroll content. Example: a view at top 40 inside a layout at top
     * 300 that sits directly in rootView gives 340. A null view gives 0.
     */
    private int getTopOffset (View v) {

        if (v == null) {
            return 0;
        }
        if (v.getParent() == rootView) {
            return v.getTop();
        }
        return v.getTop() + getTopOffset((View) v.getParent());
    }

    /**
     * Fills imageContainer and gallery from the lecture's images on a background task;
     * onActivityResult calls it again after a new picture note.
     */
    protected void loadLectureImages(FlaggedItem lecture) {

        new BaseItemGalleryLoadTask() {

            @Override
            public ViewGroup getContainer() {
                return imageContainer;
            }

            @Override
            public EyeGuideCFGallery getGallery() {
                return gallery;
            }
        }.execute(lecture);
    }

    /**
     * Share, picture note and add note are hidden in kiosk mode. Picture note also needs photos
     * enabled and a camera on the device. With paging on, all three move to the action bar when
     * there is room.
     */
    @Override
    public void populateMenu(Menu menu) {
        updatePagingMenu(menu);

        MenuItem item = menu.findItem(R.id.default_menu_share);
        item.setVisible(!AppConfig.isKioskEnabled());
        item = menu.findItem(R.id.default_menu_picture_note);
        item.setVisible(EyeGuideCFApp.getInstance().isPhotoEnabled()
                && IntentUtils.hasCamera(EyeGuideCFApp.getInstance()) && !AppConfig.isKioskEnabled());
        item = menu.findItem(R.id.default_menu_add_note);
        item.setVisible(!AppConfig.isKioskEnabled());

        if (AppConfig.isPagingEnabled()) {
            menu.findItem(R.id.default_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(R.id.default_menu_picture_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(R.id.default_menu_add_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Paging arrows appear only if some editable item exists before or after the current position.
     * When both are shown, each is enabled only if its own side has an editable item. Example:
     * positions 0..4, current 2, only item 4 editable, so up is disabled and down enabled.
     */
    protected void updatePagingMenu(Menu menu) {
        ListAdapter adapter = listener.getAdapter();
        MenuItem miUp = menu.findItem(R.id.default_menu_paging_up);
        MenuItem miDown = menu.findItem(R.id.default_menu_paging_down);

        if (AppConfig.isPagingEnabled()) {
            if (adapter != null) {
                int currentPosition = listener.getCurrentPosition();
                int count = adapter.getCount();
                boolean disableLeftButton = true;
                // The loop does not stop at the first match; it only answers whether any editable
                // item lies before the current position.
                for (int i = 0; i < currentPosition; i++) {
                    Item child = (Item) adapter.getItem(i);
                    if (child.isEditable()) {
                        disableLeftButton = false;
                    }
                }
                boolean disableRightButton = true;
                for (int i = currentPosition + 1; i < count; i++) {
                    Item child = (Item) adapter.getItem(i);
                    if (child.isEditable()) {
                        disableRightButton = false;
                    }
                }
                // With no editable neighbour on either side both arrows are hidden, not just
                // disabled.
                if (disableLeftButton && disableRightButton) {
                    miUp.setVisible(false);
                    miDown.setVisible(false);
                } else {
                    miUp.setVisible(true);
                    miDown.setVisible(true);
                    CommonUtils.setMenuItemState(getContext(), !disableLeftButton, miUp, R.drawable.navbarup);
                    CommonUtils.setMenuItemState(getContext(), !disableRightButton, miDown, R.drawable.navbardown);
                }
            } else {
                miUp.setVisible(false);
                miDown.setVisible(false);
            }
        }
    }

    /**
     * Show the maps dialog
     */
    protected void showMapsDialog(final String query) {

        // In kiosk mode only the warning is shown and no map app is offered.
        if (IntentUtils.showKioskModeWarning()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.open_google_maps))
                .setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The query is appended to the geo URI as given, with 0,0 as the
                        // coordinates, so the map app searches for the text.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" + query));
                        try {
                            builder.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), R.string.google_maps_unavailable,
                                    Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Open an url (either in internal browser or external client)
     */
    protected void openUrl(String url) {

        // With the internal browser on, the URL gets an http prefix through AppUriBuilder and
        // opens in-app. Otherwise the raw URL is handed to state 13 under the "uri" key.
        if (EyeGuideCFApp.getInstance().isInternalBrowserEnabled()) {
            listener.openUri(Uri.parse(AppUriBuilder.withHttpPrefix(url)));
        } else {
            Bundle args = new Bundle();
            args.putString("uri", url);
            showState(13, args);
        }
    }

    /**
     * Finds the label of the resource row whose tag equals resource, as set in populateResources.
     * Returns null when the container is missing or no row matches.
     */
    private TextView findDetailButton(ExternalResource resource) {

        if (thumbnailContainer != null) {
            for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
                View cont = thumbnailContainer.getChildAt(i);
                if (cont.getTag().equals(resource)) {
                    return (TextView)cont.findViewById(R.id.component_detail_btn);
                }
            }
        }
        return null;
    }

    @Deprecated
    protected void loadCompanyImages(Listable company) {

        new BaseGalleryLoadTask() {

            @Override
            public ViewGroup getContainer() {
                return imageContainer;
            }

            @Override
            public EyeGuideCFGallery getGallery() {
                return gallery;
            }
        }.execute(company);
    }

    /**
     * The national trunk "(0)" is removed. Example: "+49 (0)6221 123" becomes "+49 6221 123".
     */
    protected Intent buildTelIntent(String telephone) {
        // remove the number part '(0)' if present
        telephone = telephone.replaceAll("\\(0\\)", "");
        return new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("tel:" + telephone));
    }

    /**
     * Builds "<title> (<formatted size>)", adding the downloaded string before the closing
     * parenthesis once the file exists locally. When button is null, the row is found through
     * findDetailButton, and nothing happens if no row matches.
     */
    private void updateResourceLabel(ExternalResource resource, TextView button) {

        boolean isDownloaded = resource.isDownloaded();
        String txt = resource.getTitle() + " (" + CommonUtils.formatFileSize(Integer.toString(resource.getSize()));

        if (isDownloaded) {
            txt += " - " + getString(R.string.downloaded);
        }
        txt += ")";
        TextView tv  = button != null ? button : findDetailButton(resource);
        if (tv != null) {
            tv.setText(txt);
        }
    }

    protected void loadLectureTitles(FlaggedItem lecture) {
        new ContentTextLoadTask(titleView, titleLayout).execute(lecture);
    }

    @Deprecated
    protected void loadCompanyTitles(Listable company) {
        new GalleryItemTextTask(titleView, titleLayout).execute(company);
    }

    /**
     * Decodes the file at native size. Small images (under 200 wide and under 300 high) are
     * decoded again, scaled by device dpi / 240. Example: a 150×100 logo on a 480 dpi screen
     * becomes 300×200. Returns null when the file cannot be read or decoded.
     */
    protected Bitmap decodeScaledBitmap(File file) {

        Bitmap result = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inInputShareable = true;
        options.inPurgeable = true;
        options.inDither = false;

        try {
            InputStream in = file.toURI().toURL().openStream();
            try {
                result = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            if (result != null) {

                // Both limits must hold; a 150×400 image is left at its native size.
                if (result.getWidth() < 200 && result.getHeight() < 300) {

                    options.inTargetDensity = DisplayUtils.getDensityDpi();
                    options.inScaled = true;
                    options.inDensity = 240;
                    // A second stream is opened because the first has been read to the end and
                    // closed.
                    InputStream scaledIn = file.toURI().toURL().openStream();
                    try {
                        result = BitmapFactory.decodeStream(scaledIn, null, options);
                    } finally {
                        scaledIn.close();
                    }
                }
            }
        }
        catch (IOException e) {
            AppLogger.logThrowableWithMessage(getClass().getName(), e);
        }
        return result;
    }

    /**
     * Fill the resource container with a thumbnail button per external resource
     */
    void populateResources(LayoutInflater inflater) {

        if (resources != null && !resources.isEmpty()) {
            if (thumbnailContainer != null) {
                thumbnailContainer.removeAllViews();
                for (final ExternalResource resource : resources) {
                    View view = inflater.inflate(R.layout.component_detail_button_thumbnail, null);
                    TextView button = (TextView) view.findViewById(R.id.component_detail_btn);
                    ImageView thumbnail = (ImageView) view.findViewById(R.id.component_detail_thumbnail);
                    Drawable icon = getResources().getDrawable(R.drawable.icon_resource);
                    updateResourceLabel(resource, button);

                    File file = StorageManager.INSTANCE.getThumbnailFile(resource.getThumbnail());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inInputShareable = true;
                    options.inPurgeable = true;
                    options.inDither = false;
                    // With inDensity 160 and the target set to the device dpi, thumbnails are
                    // scaled by dpi / 160. Example: a 100 px thumbnail on a 320 dpi screen is
                    // drawn 200 px wide.
                    options.inTargetDensity = DisplayUtils.getDensityDpi();
                    options.inScaled = true;
                    options.inDensity = 160;
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    // A missing or unreadable thumbnail leaves the image empty, but the row is
                    // still shown.
                    thumbnail.setImageDrawable(bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
                    button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Downloaded files skip the confirmation. The permission path starts
                            // DownloadTask, which sees the file exists and only opens it.
                            if (resource.isDownloaded()) {
                                requestDownloadPermission(resource);
                                return;
                            }
                            // ask before downloading unless the user chose to remember the decision
                            if (TextUtils.isEmpty(EyeGuideCFApp.getInstance().getRawPref("downloadResource"))) {
                                Bundle args = new Bundle();
                                args.putSerializable("download", resource);
                                showState(27, args);
                            } else {
                                requestDownloadPermission(resource);
                            }
                        }
                    });
                    button.setVisibility(View.VISIBLE);
                    // The tag is the lookup key for findDetailButton when the label must change
                    // after a download.
                    view.setTag(resource);
                    thumbnailContainer.addView(view);
                }
                thumbnailContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * External sessions open directly. Any other item is resolved to a content URI and opened in
     * list context, so paging keeps working. If this fragment's URI carries a "q" search query,
     * the query is copied onto the target URI and the hit is reported to SearchTracker.
     */
    private void navigateToItem(ListAdapter adapter, int position) {

        Item item = (Item) adapter.getItem(position);
        if (item instanceof ExternalSession) {
            IntentUtils.openExternalSession(this, (ExternalSession) item);
        } else {
            Uri uri = resolveContentUri(item);
            // A null URI means the item has no detail screen, and the click is ignored.
            if (uri != null) {
                String query = this.uri.getQueryParameter("q");
                if (query != null) {
                    SearchTracker.getInstance().trackResult(item, query);
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendQueryParameter("q", query);
                    uri = builder.build();
                }
                listener.openListUri(uri, adapter, position);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Saved state is read back here with the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("scrollY")) {
                // The offset is only meaningful when the root scrolls; other roots leave
                // scrollPosition at -1.
                if (rootView instanceof NestedScrollView) {
                    scrollPosition = savedInstanceState.getInt("scrollY");
                }
            }
            if (savedInstanceState.containsKey("merchgroupExpanded")) {
                Serializable s = savedInstanceState.getSerializable("merchgroupExpanded");
                // The bundle returns a Serializable, so the type is checked before the unchecked
                // cast.
                if(s != null && s instanceof HashMap) {
                    expandedGroups = (HashMap<String, Boolean>)s;
                }
            }
            if(savedInstanceState.containsKey("themesExpanded")) {
                themesExpanded = savedInstanceState.getBoolean("themesExpanded");
            }
            lastFile = savedInstanceState.getString("lastFile");
        }

        // The content child stays hidden until refreshLayout shows it, so the screen is not drawn
        // half-filled while data loads.
        if (needsPreload()) {
            ViewGroup v = (ViewGroup) rootView;
            v.getChildAt(0).setVisibility(View.GONE);
        }

        // The collapsing title is set up only when descriptionView was assigned by the time the
        // base class's onCreateView returned and no title is set.
        if (descriptionView != null && title == null) {
            if (rootView instanceof NestedScrollView) {
                NestedScrollView nsv = (NestedScrollView) rootView;
                descriptionVisible = true; // initial state
                nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView nestedScrollView,
                                               int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // Once the user scrolls past the bottom of the description, its text
                        // becomes the toolbar title. Scrolling back above clears the title with an
                        // empty string.
                        if (!descriptionVisible) {

                            if (scrollY <= getBottomOffset(descriptionView)) {
                                descriptionVisible = true;
                                notifyTitle("");
                            }

                        } else if (scrollY > getBottomOffset(descriptionView)) {

                            descriptionVisible = false;
                            notifyTitle(descriptionView.getText().toString());
                        }
                    }
                });
            }
        }
        return rootView;
    }

    /**
     * Returns v's bottom edge plus its parent chain's top offset, measured the same way as
     * getTopOffset. The scroll listener compares scrollY with this value.
     */
    private int getBottomOffset (View v) {

        if (v == null) {
            return 0;
        }
        if (v.getParent() == rootView) {
            return v.getBottom();
        }
        return v.getBottom() + getTopOffset((View) v.getParent());
    }

    /**
     * Hook for stand captions; the default adds no styling to the caption.
     */
    protected Spanned buildSpannedText(Stand d, String caption) {
        return new SpannedString(caption);
    }

    /**
     * Adds one row with two buttons per stand of multi, in natural order by text. Returns false
     * and hides the table when there are no stands. replaceTitle is used as the caption only when
     * there is exactly one stand.
     */
    protected boolean populateStands(TableLayout table, final MultiValueItem multi, LayoutInflater inflater, String replaceTitle) {

        List<Stand> stands = multi.getListItems();
        if (stands == null || stands.size() <= 0) {
            table.setVisibility(View.GONE);
            return false;
        }

        final NaturalStringComparator comparator = new NaturalStringComparator();
        Collections.sort(stands, new Comparator<Stand>() {

            @Override
            public int compare(Stand lhs, Stand rhs) {
                // A natural comparison orders "Hall 2" before "Hall 10", which plain string order
                // would reverse.
                return comparator.compare(lhs.toString(), rhs.toString());
            }
        });

        GuideMode guideMode = EyeGuideCFApp.getInstance().getMapLocalization();
        for (final Stand s : stands) {

            // The plan looked up here decides both clicks: an empty plan key means the stand has
            // no map, and a toast is shown instead.
            final Plan m = DataStore.INSTANCE.findMapByStand(s.getKey());

            final boolean showMapsButton = AppConfig.isMapRoutingEnabled();
            LinearLayout resource = (LinearLayout) inflater.inflate(
                    R.layout.row_detail_view_stand_link, null);
            Button details_stand_location_bt = (Button) resource
                    .findViewById(R.id.details_stand_location_bt);
            details_stand_location_bt.setVisibility(View.VISIBLE);

            String linkText = stands.size() == 1 && !TextUtils.isEmpty(replaceTitle) ? replaceTitle
                    : s.toString();
            String[] tokens = linkText.split("\u00a0"); // split string on
            // non-breakable space
            // (&nbsp;)
            if (tokens != null && tokens.length % 2 == 0) {
                int i = 0;
                StringBuilder sb = new StringBuilder();
                for (String token : tokens) {
                    sb.append(token);
                    i++;
                    if (i == tokens.length / 2) {
                        sb.append(" ");
                    } else {
                        sb.append("\u00a0"); // join the other tokens with non-breakable spaces
                    }
                }
                linkText = sb.toString();
            }

            Spanned spannedText = buildSpannedText(s, linkText);
            details_stand_location_bt.setText(spannedText);
            details_stand_location_bt.setTag(s);
            details_stand_location_bt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AbstractItem i = (Stand) v.getTag();
                    // The stand URI carries a map hint when the subclass supplies one; otherwise
                    // the plain stand URI is used.
                    if (!TextUtils.isEmpty(m.getKey())) {
                        String mapId = getMapHint();
                        if(TextUtils.isEmpty(mapId)) {
                            listener.openUri(AppUriBuilder.standUri(i.getKey()));
                        } else {
                            listener.openUri(AppUriBuilder.standMapHintUri(i.getKey(), mapId));
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });

            Button details_set_location_bt = (Button) resource
                    .findViewById(R.id.details_set_location_bt);

            // In BOOTH or NONE guide mode, or for stands with flag 1, the second button is removed
            // and the stand button takes the full row width through its layout weight of 1.
            if (guideMode == GuideMode.BOOTH || guideMode == GuideMode.NONE || s.hasFlag(1)) {
                details_stand_location_bt
                        .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                details_set_location_bt
                        .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 0));
                details_set_location_bt
                        .setVisibility(View.GONE);
            } else {

                // With routing enabled the button starts navigation; otherwise it sets the user's
                // position to the stand.
                details_set_location_bt.setText(showMapsButton ? R.string.start_navigation_text : R.string.i_am_here_text);
                CommonUtils.setButtonDrawables(details_set_location_bt, showMapsButton ?
                        R.drawable.icon_routing : R.drawable.icon_youarehere, 0, 0, 0);
                details_set_location_bt
                        .setVisibility(View.VISIBLE);
            }

            details_set_location_bt.setTag(s);
            details_set_location_bt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AbstractItem i = (Stand) v.getTag();
                    if (!TextUtils.isEmpty(m.getKey())) {
                        // Navigation starts only when the current spot is known; otherwise just
                        // the destination is stored before the map opens.
                        if (showMapsButton) {
                            MapManager.getInstance().setDestination(i.getKey(), multi);
                            if (MapManager.getInstance().getCurrentSpot() != null) {
                                MapManager.getInstance().startNavigation();
                            }
                        } else {
                            MapManager.getInstance().navigateToName(i.getKey());
                        }

                        // The map screen is opened in every case that has a plan, after MapManager
                        // has been updated.
                        listener.openUri(AppUriBuilder.idTitleUri(
                                m.getKey(), m.getTitle()));
                    } else {
                        Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
            table.addView(resource);
        }
        return true;
    }

    /**
     * Same as populateLegacyStands with no replacement title.
     */
    @Deprecated
    protected boolean populateStandsDefault(TableLayout table, HasHalls multi, LayoutInflater inflater) {
        return populateLegacyStands(table, multi, inflater, null);
    }

    /**
     * Configure buttons with multiple stands for a given ListItem. Applies to
     * ALL element types
     *
     * @param table        Table to fill
     * @param d            the item with halls
     * @param inflater     <b>not null!</b>
     * @param replaceTitle Overrides the linkText if the item only contains one stand
     * @return true if data available
     */
    @Deprecated
    protected boolean populateLegacyStands(TableLayout table, final HasHalls d, LayoutInflater inflater, String replaceTitle) {

        // Same flow as populateStands, but over halls keyed by id with plain captions. Sorting
        // uses getSortOrder() first and falls back to the natural order of the text only when the
        // sort orders are equal.
        List<Hall> stands = d.getHalls();
        if (stands == null || stands.size() <= 0) {
            table.setVisibility(View.GONE);
            return false;
        }
        final NaturalStringComparator comparator = new NaturalStringComparator();
        Collections.sort(stands, new Comparator<Hall>() {

            @Override
            public int compare(Hall lhs, Hall rhs) {
                int sortOrderCompare = lhs.getSortOrder().compareTo(rhs.getSortOrder());
                return sortOrderCompare == 0 ? comparator.compare(lhs.toString(), rhs.toString()) : sortOrderCompare;
            }
        });
        GuideMode guideMode = EyeGuideCFApp.getInstance().getMapLocalization();
        for (final Hall s : stands) {

            final Plan m = DataStore.INSTANCE.findMapByStand(s.getId());

            final boolean showMapsButton = AppConfig.isMapRoutingEnabled();
            LinearLayout resource = (LinearLayout) inflater.inflate(
                    R.layout.row_detail_view_stand_link, null);
            Button details_stand_location_bt = (Button) resource
                    .findViewById(R.id.details_stand_location_bt);
            details_stand_location_bt.setVisibility(View.VISIBLE);

            String linkText = stands.size() == 1 && !TextUtils.isEmpty(replaceTitle) ? replaceTitle
                    : s.toString();
            String[] tokens = linkText.split("\u00a0"); // split string on
            // non-breakable space
            // (&nbsp;)
            if (tokens.length % 2 == 0) {
                int i = 0;
                StringBuilder sb = new StringBuilder();
                for (String token : tokens) {
                    sb.append(token);
                    i++;
                    if (i == tokens.length / 2) {
                        sb.append(" ");
                    } else {
                        sb.append("\u00A0"); // join the other tokens with non-breakable spaces
                    }
                }
                linkText = sb.toString();
            }
            details_stand_location_bt.setText(linkText);
            details_stand_location_bt.setTag(s);
            details_stand_location_bt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Hall s = (Hall) v.getTag();
                    if (!TextUtils.isEmpty(m.getKey())) {
                        String mapId = getMapHint();
                        if(TextUtils.isEmpty(mapId)) {
                            listener.openUri(AppUriBuilder.standUri(s.getId()));
                        } else {
                            listener.openUri(AppUriBuilder.standMapHintUri(s.getId(), mapId));
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });

            Button details_set_location_bt = (Button) resource
                    .findViewById(R.id.details_set_location_bt);

            // The same rule as in populateStands decides whether the second button is hidden.
            if (guideMode == GuideMode.BOOTH || guideMode == GuideMode.NONE || s.hasFlag(1)) {
                details_stand_location_bt
                        .setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                details_set_location_bt
                        .setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                details_set_location_bt
                        .setVisibility(View.GONE);
            } else {

                    details_set_location_bt.setText(showMapsButton ? R.string.start_navigation_text : R.string.i_am_here_text);
                    CommonUtils.setButtonDrawables(details_set_location_bt, showMapsButton ?
                            R.drawable.icon_routing : R.drawable.icon_youarehere, 0, 0, 0);
                    details_set_location_bt
                            .setVisibility(View.VISIBLE);
            }

            details_set_location_bt.setTag(s);
            details_set_location_bt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Hall s = (Hall) v.getTag();
                    if (!TextUtils.isEmpty(m.getKey())) {
                        if (showMapsButton) {
                            MapManager.getInstance().setDestination(s.getId(), d);
                            if (MapManager.getInstance().getCurrentSpot() != null) {
                                MapManager.getInstance().startNavigation();
                            }
                        } else {
                            MapManager.getInstance().navigateToName(s.getId());
                        }

                        listener.openUri(AppUriBuilder.idTitleUri(
                                m.getKey(), m.getTitle()));
                    } else {
                        Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
            table.addView(resource);
        }
        return true;
    }

    /**
     * Configure buttons with social media links for a given ListItem.
     * Applies to only ListItems that have social media links
     *
     * @param parent  the parent ViewGroup
     * @param buttonsContainer  the id of the ViewGroup the buttons are added to (0 for the parent itself)
     * @param item      the HasSocialLinks item
     * @param oInflater <b>not null!</b>
     */
    protected void addSocialButtons(
            ViewGroup parent,
            int buttonsContainer,
            HasSocialLinks item,
            LayoutInflater oInflater) {

        // With no links the whole parent is hidden, including any caption it contains.
        if (item.getSocialLinks() == null || item.getSocialLinks().isEmpty()) {
            parent.setVisibility(View.GONE);
            return;
        }

        // A container id of 0 or below adds the buttons to parent itself.
        ViewGroup root =  buttonsContainer > 0 ?
                (ViewGroup)parent.findViewById(buttonsContainer) : parent;

        for (SocialLink s : item.getSocialLinks()) {

            // INVALID links get no button. The parent is still made visible afterwards, even if
            // every link was skipped.
            if (s.getNetwork() == SocialLink.SocialNetwork.INVALID) {
                continue;
            }

            ImageButton btn = (ImageButton) oInflater.inflate(R.layout.button_detail_social_entry, null);
            btn.setVisibility(View.VISIBLE);
            btn.setTag(s);

            // determine icon
            int resId;
            switch (s.getNetwork()) {

                case FACEBOOK:
                    resId = R.drawable.asocial_icon_f;
                    break;
                case TWITTER:
                    resId = R.drawable.asocial_icon_t;
                    break;
                case FLICKR:
                    resId = R.drawable.asocial_icon_r;
                    break;
                case GOOGLEPLUS:
                    resId = R.drawable.asocial_icon_g;
                    break;
                case YOUTUBE:
                    resId = R.drawable.asocial_icon_y;
                    break;
                case XING:
                    resId = R.drawable.asocial_icon_x;
                    break;
                case INSTAGRAM:
                    resId = R.drawable.asocial_icon_i;
                    break;
                case LINKEDIN:
                    resId = R.drawable.asocial_icon_l;
                    break;
                case PINTEREST:
                    resId = R.drawable.asocial_icon_p;
                    break;
                case KUNUNU:
                    resId = R.drawable.asocial_icon_k;
                    break;
                case VIMEO:
                    resId = R.drawable.asocial_icon_v;
                    break;
                // Networks without their own icon use a generic one.
                default:
                    resId = R.drawable.asocial_icon_b;
                    break;
            }

            btn.setImageResource(resId);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SocialLink s = (SocialLink) v.getTag();

                    // When the internal browser is off, or the link reports isValid(), the URL
                    // goes to an external app. Only the remaining links open inside the app.
                    if (!EyeGuideCFApp.getInstance().isInternalBrowserEnabled() || s.isValid()) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(s.getValue()));
                        getActivity().startActivity(intent);
                    } else {
                        listener.openUri(Uri.parse(s.getValue()));
                    }
                }
            });
            root.addView(btn);
        }

        parent.setVisibility(View.VISIBLE);
    }

    /**
     * Configure buttons with sessions for a given ListItem. Applies to all
     * lecture based list items
     */
    protected void addSessionItems(LinearLayout ll, final List<Lecture> sessions) {

        // An empty or null session list hides the whole block.
        if (sessions == null || sessions.isEmpty()) {
            ll.setVisibility(View.GONE);
            return;
        }
        LayoutInflater oInflater;
        View view;
        ImageView session_item_fav;
        Button session_item_title;
        Button session_item_time;
        final List<View> listItems = new ArrayList<View>();
        oInflater = LayoutInflater.from(getContext());

        // Rows are added only while the layout holds just its header, so a repeated call does not
        // add a second copy of the sessions.
        if (ll.getChildCount() == 1) {
            // use the singular caption for a single session
            if (sessions.size() == 1) {
                TextView tv = (TextView) ll.getChildAt(0);
                // The header is switched to its singular string only when it still shows one of
                // the two plural strings.
                if (getString(R.string.talk_lectures_text).equals(tv.getText())) {
                    tv.setText(R.string.talk_lecture_text);
                } else if (getString(R.string.talks_text).equals(tv.getText())) {
                    tv.setText(R.string.talk_text);
                }
            }
            // populate the listItems ArrayList
            for (int i = 0; i < sessions.size(); i++) {
                final Lecture lecture = sessions.get(i);

                view = oInflater.inflate(
                        R.layout.person_details_session_item, ll,
                        false);

                session_item_fav = (ImageView) view.findViewById(R.id.session_item_fav);

                session_item_fav.setTag(lecture);
                session_item_fav.setImageResource(CommonUtils.getFavoriteIcon(lecture, lecture.getRank()));

                // The click sets the icon from lecture.resolveRecord()'s result, so the heart
                // follows the stored favourite state.
                session_item_fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ImageView) v).setImageResource(CommonUtils.getFavoriteIcon(lecture, lecture.resolveRecord()));
                    }
                });
                session_item_title = (Button) view.findViewById(R.id.session_item_title);
                // Flag 16 marks a premium session, which gets the premium list color.
                if (lecture.hasFlag(16)) {
                    session_item_title.setBackgroundColor(AppConfig.getPremiumListColor());
                }
                session_item_time = (Button) view.findViewById(R.id.session_item_time);

                session_item_title.setText(lecture.getTitle());
                String rawDate = CommonUtils.formatDateRange(lecture.getBeginDate(), lecture.getEndDate());
                // Cancelled wins over a time change, and the time-change string includes the
                // formatted range.
                if (lecture.isCancelled()) {
                    session_item_time.setText(Html.fromHtml(getString(R.string.cancelled)));
                } else if (lecture.isTimeChanged()) {
                    session_item_time.setText(Html.fromHtml(getString(R.string.time_changed, rawDate)));
                } else {
                    session_item_time.setText(rawDate);
                }

                session_item_title.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Uri uri = AppUriBuilder.talkUri(lecture.getKey());
                        listener.openUri(uri);
                    }
                });

                // A tap on the time offers to add the session to the calendar.
                session_item_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentUtils.addCalendarEvent(getActivity(), lecture);
                    }
                });
                listItems.add(view);
                ll.addView(listItems.get(i));
                // Every row except the last shows a divider.
                if (i != sessions.size() - 1) {
                    view.findViewById(R.id.session_item_divider).setVisibility(View.VISIBLE);
                }
            }
        }
        ll.setVisibility(View.VISIBLE);
    }

    /**
     * Same as populateCategories, except the outer layout and the collapsible list are found
     * separately by id in rootView.
     */
    protected void populateCategoriesWithToggle(int linearLayoutId, int autoCollapseLinearLayoutId, List<Category> categories) {
        LinearLayout categoriesLayout = (LinearLayout)rootView.findViewById(linearLayoutId);
        AutoCollapseLinearLayout autoCollapseLinearLayout = (AutoCollapseLinearLayout)rootView.findViewById(autoCollapseLinearLayoutId);
        autoCollapseLinearLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
            @Override
            public void onToggled(boolean isExpanded) {
                themesExpanded = isExpanded;
            }
        });

        LayoutInflater oInflater = null;
        View view = null;
        final List<View> listItems = new ArrayList<View>();
        oInflater = LayoutInflater.from(getContext());

        // A visible layout means the rows were already added, so only the expansion state is
        // applied again.
        if (categoriesLayout.getVisibility() != View.VISIBLE) {
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                view = oInflater.inflate(R.layout.category_list_item,
                        categoriesLayout, false);
                TextView textViewTitle = (TextView) view
                        .findViewById(R.id.text_view_text);
                textViewTitle.setText(category.getTitle());
                textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                listItems.add(view);
                autoCollapseLinearLayout.addContentView(listItems.get(i));
            }
            categoriesLayout.setVisibility(View.VISIBLE);
        }
        // The saved expansion state is applied on each call, including after recreation.
        autoCollapseLinearLayout.setState(themesExpanded);
    }

    /**
     * Configure buttons with categories for a given ListItem. Applies to all
     * ListItems that have categories
     *
     * @param toAddId     the layout id which contains the category data
     * @param categories  the categories to add
     */
    protected void populateCategories(int toAddId, List<Category> categories) {
        // container for the categories
        LinearLayout toAdd = (LinearLayout) rootView.findViewById(toAddId);

        LayoutInflater oInflater = LayoutInflater.from(getContext());
        View view;
        final List<View> listItems = new ArrayList<>();

        AutoCollapseLinearLayout autoCollaspeLinearLayout = (AutoCollapseLinearLayout)toAdd.findViewById(R.id.categories);
        autoCollaspeLinearLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
            @Override
            public void onToggled(boolean isExpanded) {
                themesExpanded = isExpanded;
            }
        });

        if (toAdd.getVisibility() != View.VISIBLE) {
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                view = oInflater.inflate(R.layout.category_list_item,
                        toAdd, false);
                TextView textViewTitle = (TextView) view
                        .findViewById(R.id.text_view_text);
                textViewTitle.setText(category.getTitle());
                textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); // categories in details use font size 16
                listItems.add(view);
                autoCollaspeLinearLayout.addContentView(listItems.get(i));
            }

            toAdd.setVisibility(View.VISIBLE);
        }
        autoCollaspeLinearLayout.setState(themesExpanded);
    }

    /**
     * Compute the theme breadcrumb for a given category
     *
     * @param notFeaturedCategoryId the category to start from
     * @param additionalId          the id of the theme at which the breadcrumb stops
     * @return the breadcrumb or null if it is empty
     */
    private String buildBreadcrumb(String notFeaturedCategoryId, String additionalId) {

        StringBuilder sb = new StringBuilder();
        Category feature = null;
        Category c = DataStore.INSTANCE.findThemeByPersistentId(notFeaturedCategoryId);
        do {
            if (c.hasParent()) {
                feature = c;
                c = DataStore.INSTANCE.findThemeByPersistentId(feature.getParentId());
                if (c == null || c.isFeatured() || c.getKey().equals(additionalId)) {
                    break;
                } else {
                    if (sb.length() > 0) {
                        sb.insert(0, " \u226B ");
                    }
                    sb.insert(0, c.getTitle());
                }

            } else {
                break;
            }

        } while (c != null);
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Create gray TextView
     */
    protected TextView createTextView(Context context, String text) {

        // Same as createColoredTextView with a fixed gray.
        return createColoredTextView(context, text, 0xff888888);
    }

    /**
     * Create colored TextView
     */
    protected TextView createColoredTextView(Context context, String text, int color) {

        // 16 dp of horizontal padding in pixels. Example: density 2.0 gives 32 px.
        int pdp = (int)(16.0f * EyeGuideCFApp.getInstance().getScreenMetrics().density);
        TextView v = new TextView(context);
        v.setText(text);
        v.setTextColor(color);
        v.setPadding(pdp, 0, pdp, 0);
        return v;
    }

    /**
     * Populates a collapse layout with themes and adds it to the toAdd layout.
     *
     * @param si            the themes to add
     * @param listTemplate  the layout id of the list
     * @param toAdd         the layout in which the themes are added
     * @param toAddIndex    the index at which the themes are added
     * @param category      the category of the themes
     * @param parent        the entry the themes belong to
     * @param isClickable   clickable flag
     */
    protected void addThemeItems(List<Category> si, int listTemplate, LinearLayout toAdd, int toAddIndex, final Category category, final AbstractEntry parent, final boolean isClickable) {

        String title = category.getTitle();
        // check whether the item list contains any items
        if (si.isEmpty()) {
            return;
        }
        LayoutInflater oInflater = LayoutInflater.from(getContext());
        LinearLayout llt = (LinearLayout) oInflater.inflate(listTemplate,
                toAdd, false);

        AutoCollapseLinearLayout aCLinLay = (AutoCollapseLinearLayout) llt.findViewById(R.id.detail_view_theme_item_auto_collapse_linear_layout);
        aCLinLay.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
            @Override
            public void onToggled(boolean isExpanded) {
                expandedGroups.put(category.getKey(), isExpanded);
            }
        });

        llt.setVisibility(View.VISIBLE);
        // The template's first child is expected to be the title TextView.
        TextView title_tv = (TextView) llt.getChildAt(0);
        title_tv.setText(title, TextView.BufferType.NORMAL);

        String lastFeatureId = null;
        View view = null;
        int i = 0;

        DetailListItem detailListItem;

        for (final Category currentCategory : si) {

            // add a caption for a group of categories
            String breadcrumb = buildBreadcrumb(currentCategory.getKey(), category.getKey());
            if (breadcrumb != null) {
                // A new caption is pinned only when the path differs from the previous row's. For
                // a repeated path the previous row's separator is hidden instead, so rows under
                // one caption read as a single group.
                if (!breadcrumb.equals(lastFeatureId)) {
                    aCLinLay.addPinnedView(createTextView(aCLinLay.getContext(), breadcrumb));
                } else {
                    if (view != null) {
                        view.findViewById(R.id.detail_view_item_separator).setVisibility(View.GONE);
                    }
                }
            }

            // The last argument is true for every row but the last.
            detailListItem = new DetailListItem(oInflater, aCLinLay, getResources(), ++i < si.size());
            detailListItem.setTexts(currentCategory.getTitle());
            detailListItem.setLeftImageFile(StorageManager.INSTANCE.getThemesDir(currentCategory.getLogo()));

            // Rows are clickable when the category has flag 128, or when the caller allows clicks
            // and the parent is a Company2.
            boolean clickable = currentCategory.hasFlag(128) || (isClickable && parent instanceof Company2);
            if (parent == null || !clickable) {
                detailListItem.setRightImage(null);
            }
            view = detailListItem.getView();

            if (clickable) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Uri uri = null;
                        // Flag 128 links to the category itself, with a URI form that depends on
                        // whether the parent is a Company2, Vehicle or Exhibitor. The other case
                        // links to the company found for this parent and theme.
                        if (currentCategory.hasFlag(128)) {
                            if (parent instanceof Company2) {
                                uri = AppUriBuilder.titledIdUri(currentCategory.getKey(), currentCategory.getTitle());
                            } else if (parent instanceof Vehicle) {
                                uri = AppUriBuilder.uriForPageItem(currentCategory.getKey(), currentCategory.getTitle());
                            } else if (parent instanceof Exhibitor) {
                                uri = AppUriBuilder.uriForRecord(currentCategory.getKey(), currentCategory.getTitle());
                            }

                        } else if (isClickable) {
                            if (parent instanceof Company2) {
                                Company2 company = (Company2) parent;
                                String companyId = DataStore.INSTANCE.findCompanyIdByParentAndThema(company.getKey(), currentCategory.getKey());
                                uri = AppUriBuilder.companyUri(companyId);
                            }
                        }
                        listener.openUri(uri);
                    }

                });

            }
            aCLinLay.addContentView(view);
            lastFeatureId = breadcrumb;
        }

        // restore theme expansion state
        Boolean expanded = expandedGroups.get(category.getKey());
        aCLinLay.setState(expanded != null ? expanded : false);

        toAdd.addView(llt, toAddIndex);
    }

    /**
     * Group the categories by their root theme and add a theme block per root theme
     *
     * @param categories the categories to show
     * @param indexId    the id of the layout after which the blocks are inserted
     * @param parent     the entry the categories belong to
     * @param keys       themes whose entries are clickable
     */
    protected void populateThemes(List<Category> categories, int indexId, AbstractEntry parent, Map<String, Company2> keys) {

        if (categories.isEmpty()) {
            return;
        }

        // category mapping
        Map<String, List<Category>> map = new HashMap<>();
        for (Category c : categories) {
            String id = c.getRootId();
            if (id == null) {
                continue;
            }
            List<Category> list_ = map.get(id);
            if (list_ == null) {
                map.put(id, list_ = new ArrayList<Category>());
            }
            list_.add(c);
        }

        final LinearLayout toAdd = (LinearLayout) rootView.findViewById(indexId);
        LinearLayout root = (LinearLayout) toAdd.getParent();
        int toAddIndex = root.indexOfChild(toAdd);

        List<Category> features = DataStore.INSTANCE.findThemesByIds(new ArrayList<>(map.keySet()));

        for (Category feature : features) {
            List<Category> children = map.get(feature.getKey());

            // toAddIndex is incremented after each insert, so the next block goes after the
            // previous one and not in front of it.
            addThemeItems(children, R.layout.detail_view_theme_item, root, toAddIndex++, feature, parent, (keys != null && keys.get(feature.getKey()) != null));
        }
    }

    protected void shareLecture(FlaggedItem i) {
        shareLectureWithText(i, (String)null);
    }

    /**
     * Fills the main config's lecture template for a Lecture, or builds text from the job fields
     * for a Job, then opens a text share chooser. Any other item produces an empty body, and
     * nothing is shown.
     */
    protected void shareLectureWithText(final FlaggedItem i, String text) {
        if (i == null) {
            return;
        }
        PlistMap plistMap = EyeGuideCFApp.getInstance().getMainConfig();

        String share_body = "";
        String defaultLectureTemplate = plistMap.optString("defaultLectureTemplate", "");
        EyeGuideCFApp.getInstance().getMainConfig().optString("defaultCompanyTemplate", "");

        final SyncManager sman = SyncManager.getInstance();
        // Any stored note for this item, filled into the lecture's $(NOTE) or appended for a job.
        String syncText = sman.getText(i.getId(), i.getClass());

        if (i instanceof Lecture) {
            Lecture lecture = (Lecture) i;
            // Template placeholders are plain text. Example: "$(TITLE) in $(LOCATION)" with title
            // "Keynote" and location "Hall 1" gives "Keynote in Hall 1".
            share_body = defaultLectureTemplate.replace("$(TITLE)", lecture.getTitle());
            String location = lecture.getLocation();
            // An empty location falls back to the lecture's joined values.
            if (TextUtils.isEmpty(location)) {
                location = lecture.getJoinedValues();
            }
            share_body = share_body.replace("$(LOCATION)", location != null ? location : "");
            try {
                Date time = lecture.getBeginDate();
                share_body = share_body.replace("$(DATE)", CommonUtils.formatDate(time));
                share_body = share_body.replace("$(TIME)", CommonUtils.formatTime(time));
            } catch (Exception e) {
                AppLogger.logException(e);
                share_body = share_body.replace("$(DATE)", "").replace("$(TIME)", "");
            }
            share_body = !TextUtils.isEmpty(syncText) ? share_body.replace(
                    "$(NOTE)", syncText) : share_body
                    .replace("$(NOTE)", "");
        } else if (i instanceof Job) {
            final Job job = (Job)i;
            share_body = job.getInfo();
            de.teldatix.android.eyeguidecf.company.query.Stand company = job.getCompany();
            if (company != null) {
                share_body += "\n\n" + company.getStandName();
            }
            // On the first call, with API 19 or higher, the page text is read from the WebView and
            // the method calls itself again with it. The second call passes a non-null text and
            // takes the else branch.
            if (text == null && Build.VERSION.SDK_INT >= 19) {
                // read the page text from the web view and share again with it
                webView.getSettings().setJavaScriptEnabled(true);
                webView.evaluateJavascript("(function() { return (document.getElementsByTagName('BODY')[0].innerText); })();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (s != null) {
                            // evaluateJavascript returns a JSON string literal, so the quotes are
                            // removed and each \n sequence becomes a real newline.
                            if (s.startsWith("\"") && s.endsWith("\"")) {
                                s = s.substring(1, s.length()-1);
                            }
                            s = s.replaceAll("\\\\n", "\n");
                        }
                        // A null result is passed on as "", which still counts as non-null and
                        // ends the recursion.
                        shareLectureWithText(job, s != null ? s : "");
                    }
                });
                // Sharing happens in the callback's second call, so this call stops here.
                return;
            } else {
                if (!TextUtils.isEmpty(text)) {
                    share_body += "\n\n" + text;
                }
                if (job.getSummary() != null) {
                    share_body += "\n\n" + job.getSummary();
                }
            }
            if (!TextUtils.isEmpty(syncText)) {
                share_body += "\n\n" + syncText;
            }
        }
        if (!TextUtils.isEmpty(share_body)) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, share_body);
            shareIntent.setType("text/plain");
            getActivity().startActivity(Intent.createChooser(shareIntent, "Teilen..."));
        }
    }

    /**
     * Builds share text for Company2 from the company template. Exhibitor and Brand share only
     * their title, and PressInfo shares its title and image versions. Any other type shares
     * nothing.
     */
    protected void shareCompany(final Listable i) {
        if (i == null) {
            return;
        }
        PlistMap plistMap = EyeGuideCFApp.getInstance().getMainConfig();

        String share_body = "";
        String defaultCompanyTemplate = plistMap.optString("defaultCompanyTemplate", "");

        final SyncManager sman = SyncManager.getInstance();
        String syncText = sman.getText(i.getId(), i.getType().getEntityClass());

        if (i instanceof Company2) {
            Company2 company = (Company2) i;
            // $(NOTE) is filled first, so the note text is part of the template before the other
            // placeholders are replaced.
            String template = !TextUtils.isEmpty(syncText) ? defaultCompanyTemplate.replace(
                    "$(NOTE)", syncText) : defaultCompanyTemplate
                    .replace("$(NOTE)", "");

            if (company.getWeb() != null) {
                share_body = company.getWeb();
            }
            // $(WEB) gets the company web value or "" when there is none, and $(LOCATION) gets the
            // city, a space and the getFax() value.
            share_body = template.replace("$(TITLE)", company.getTitle())
                    .replace("$(LOCATION)", company.getCity() + " " + company.getFax())
                    .replace("$(WEB)", share_body);
        } else if (i instanceof Exhibitor) {
            Exhibitor exhibitor = (Exhibitor)i;
            share_body = exhibitor.getTitle();
        } else if (i instanceof Brand) {
            Brand brand = (Brand)i;
            share_body = brand.getTitle();
        }  else if (i instanceof PressInfo) {
            PressInfo info = (PressInfo)i;
            share_body = info.getTitle() + "\n" + info.getImageVersions();
        }

        if (!TextUtils.isEmpty(share_body)) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, share_body);
            shareIntent.setType("text/plain");
            getActivity().startActivity(Intent.createChooser(shareIntent, "Teilen..."));
        }
    }

    /**
     * Returns null only when no view has buttonId. An empty title leaves the button without a
     * listener in its current visibility, but it is still returned.
     */
    protected Button bindButton(String title, int buttonId, View.OnClickListener onClickListener) {

        Button button = (Button) getView().findViewById(buttonId);
        if (button == null) {
            return null;
        }
        if (!TextUtils.isEmpty(title)) {
            button.setText(title);
            button.setOnClickListener(onClickListener);
            button.setVisibility(View.VISIBLE);
        }
        return button;
    }

    @Override
    public void onPermissionGranted(int action) {

        // Action 3 takes the picture note. Action 5 starts the stored download and clears it so it
        // runs only once. Every other action goes to the base class.
        if (action == 3) {
            takePictureNote();
        } else if (action == 5 && pendingDownload != null) {
            new DownloadTask().execute(pendingDownload);
            pendingDownload = null;
        } else {
            super.onPermissionGranted(action);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreateView reads back.
        if (getView() instanceof NestedScrollView) {
            outState.putInt("scrollY", ((NestedScrollView) getView()).getScrollY());
        }
        if (!TextUtils.isEmpty(lastFile)){
            outState.putString("lastFile", lastFile);
        }
        outState.putSerializable("merchgroupExpanded", expandedGroups);

        outState.putBoolean("themesExpanded", themesExpanded);
    }

    /**
     * Load html-content into webview
     * @param html the html content
     * @param containerResId the id of the container to show
     */
    protected void loadHtml(String html, int containerResId) {

        if (TextUtils.isEmpty(html)) {
            return;
        }

        View container = getView().findViewById(containerResId);
        container.setVisibility(View.VISIBLE);
        String head = "<body style=\"margin: 0; padding: 0;\">"
                + FontHelper.getEmptyText();

        // Embedded YouTube players get responsive CSS: 56.25% bottom padding keeps a 16:9 frame (9
        // / 16), and the ratio4x3 class uses 75%.
        if (html.contains("\"ytplayer\"")) {
            head += "<style>.embed-container { position: relative; padding-bottom: 56.25%; height: 0; overflow: hidden; width: 100%; height: auto; } .embed-container iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%;} .embed-container.ratio4x3 { padding-bottom: 75%; }</style>";
            if (Build.VERSION.SDK_INT < 19) {
                // enable hardware acceleration on older devices
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
            // Enable Javascript
            final WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT < 19) {
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webView.setWebChromeClient(new WebChromeClient());
            }
        }

        // The check only looks for "<body", so a full document is passed through unchanged.
        final String text = html.contains("<body") ? html : (head + html + "</body>");

        // Set before the load starts, so restoreScrollPosition keeps the offset until
        // onPageFinished clears the flag.
        pageLoading = true;

        webView.loadDataWithBaseURL(getBaseFileUrl(), text, "text/html", "UTF-8", null);
        // This runs right after the load call is queued, and loads the highlight script as a
        // javascript: URL.
        highlightSearchTerm(webView);

        final NestedScrollView scrollView = (NestedScrollView) getView();
        // The scroll offset when loading starts; onPageFinished uses it to decide how to restore.
        final int vOffs = scrollView.getScrollY();

        webView.setWebViewClient(new UrlLoadingWebViewClient() {

            @Override
            public void handleUrl(WebView view, String url) {

                Uri uri = Uri.parse(url);
                // mailto links become an email send chooser with to, subject, cc and body. The
                // page is reloaded so the WebView does not stay on the mail link.
                if (url.startsWith("mailto")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    i.putExtra(Intent.EXTRA_CC, mt.getCc() != null ? new String[]{mt.getCc()} : null);
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    startActivity(Intent.createChooser(i, getString(R.string.send_email)));
                    view.reload();
                    return;
                } else if (url.startsWith("tel") || url.startsWith("market")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    return;
                }

                // Relative links are rewritten to the app's own scheme and abstracts host with the
                // path as a query parameter. File links are wrapped as a URL hint URI, and all
                // others go to openUri unchanged.
                if (uri.isRelative()) {
                    uri = Uri.parse(EyeGuideCFApp.getInstance().uriSchema + "://" + EyeGuideCFApp.getInstance().abstractsHost + "?path=/" + uri.getPath());
                    listener.openUri(uri);
                } else if (AppUriBuilder.isFileScheme(uri.getScheme())) {
                    uri = AppUriBuilder.urlHintUri(url, "");
                    listener.openUri(uri);
                } else {
                    listener.openUri(uri);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                pageLoading = false;
                // restore scroll position if available
                if (scrollPosition > 0 || vOffs != 0 || scrollView.getScrollY() <= 0) {

                    restoreScrollPosition();
                } else {
                    CommonUtils.restoreScrollPosition(scrollView, layoutListener, 0, vOffs);
                }
            }

        });
    }

    /**
     * create email intent
     *
     * @param recipient       targets the intend is created for
     * @return create intent
     */
    protected Intent buildMailIntent(String recipient) {

        // The recipient is appended to the mailto scheme as given.
        return new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("mailto:" + recipient));
    }

    /**
     * create fax intent
     */
    protected Intent buildFaxIntent(String fax) {

        // The number is cleaned the same way as in buildTelIntent, by removing "(0)".
        return new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("fax:" + fax.replaceAll("\\(0\\)", "")));
    }

    /**
     * The resource is stored first, because the permission result arrives later in
     * onPermissionGranted with action 5.
     */
    private void requestDownloadPermission(ExternalResource resource) {
        pendingDownload = resource;
        PermissionRequests.requestWriteStorageFor(this,
                R.string.permission_desc_download);
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {

        // Only dialog 27, the download confirmation, is built here; every other id returns null.
        switch(id) {
            case 27:

                final ExternalResource resource = args != null ? (ExternalResource)args.getSerializable("download") : null;
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_save_settings, null);
                // initialize checkbox click action
                final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.save_settings_checkbox);
                checkBox.setChecked(false);

                // Set message
                TextView message = (TextView) dialogView.findViewById(R.id.save_settings_message);
                // The encoded URL is kept as a fallback if decoding fails, so the message always
                // shows some address.
                String url = resource.getUrl();
                try {
                    url = URLDecoder.decode(resource.getUrl(), "UTF8");
                } catch (UnsupportedEncodingException e) {
                    AppLogger.logException(e);
                }
                message.setText(getString(R.string.confirm_download_file, url));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(dialogView)
                        .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {

                            // yes button
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // A ticked checkbox stores "true" under "downloadResource", and
                                // populateResources then skips this dialog for later downloads.
                                if (checkBox.isChecked()) {
                                    EyeGuideCFApp.getInstance().putStringPref("downloadResource", "true");
                                }
                                dialog.dismiss();
                                dismissFragment();
                                requestDownloadPermission(resource);
                            }
                        }).setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() rather than dismiss() triggers the cancel listener, so both No
                        // and Back close the fragment the same way.
                        dialog.cancel();
                }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissFragment();
                }
                });
                return builder.create();
        }
        return null;
    }

    /**
     * Entries that are not visible get no icon and no listener. Clickable is set to false
     * explicitly because setOnClickListener turns it on and passing null does not turn it off.
     * setFavStatus reads that flag later.
     */
    protected void setFavoriteButton(String buttonTitle, FlaggedItem data, View.OnClickListener listener) {

        favButton.setText(buttonTitle);
        if (data.isVisible()) {
            CommonUtils.setButtonDrawables(favButton, CommonUtils.getFavoriteIcon(data, data.getRank()), 0, 0, 0);
            favButton.setOnClickListener(listener);
        } else {
            favButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            favButton.setOnClickListener(null);
            favButton.setClickable(false);
        }
    }

    /**
     * Same as the FlaggedItem version, but the icon comes from getFavIconForFlags with getCount().
     */
    @Deprecated
    protected void setFavoriteButton(String buttonTitle, Guidable data, View.OnClickListener listener) {

        favButton.setText(buttonTitle);
        if (data.isVisible()) {
            CommonUtils.setButtonDrawables(favButton, CommonUtils.getFavIconForFlags(data, data.getCount()), 0, 0, 0);
            favButton.setOnClickListener(listener);
        } else {
            favButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            favButton.setOnClickListener(null);
            favButton.setClickable(false);
        }
    }

    /**
     * Updates the icon only when setFavoriteButton left the button clickable; otherwise it only
     * logs a warning.
     */
    protected void setFavStatus(FlaggedItem data, Integer rank) {

        if (favButton.isClickable()) {
            CommonUtils.setButtonDrawables(favButton, CommonUtils.getFavoriteIcon(data, rank), 0, 0, 0);
        } else {
            AppLogger.warn("setting fav status on non-favorable entity");
        }
    }

    @Deprecated
    protected void setFavStatus(Guidable data, Integer status) {

        if (favButton.isClickable()) {
            CommonUtils.setButtonDrawables(favButton, CommonUtils.getFavIconForFlags(data, status), 0, 0, 0);
        } else {
            AppLogger.warn("setting fav status on non-favorable entity");
        }
    }

    protected void highlightSearchTerm(WebView view) {

        if (TextUtils.isEmpty(searchTerm)) {
            return;
        }
        // The script text comes from a string resource, and the call with the term is appended to
        // it.
        String cmd = getString(R.string.search_hightlight_script);
        // escape the term for the single-quoted script argument
        String term = searchTerm.replace("\\", "\\\\").replace("'", "\\'");
        cmd += " searchhi.process('" + term + "');";
        String snippet = "javascript: " + cmd;
        view.getSettings().setJavaScriptEnabled(true);
        view.loadUrl(snippet);
    }

    /**
     * Populate a container with person items grouped by track
     */
    protected void addTrackItems(LayoutInflater inflater, View root, int layoutContainer, List<PersonItem> trackItems) {

        if(trackItems == null || trackItems.isEmpty()) {
            return;
        }
        LinearLayout container = (LinearLayout) root.findViewById(layoutContainer);
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        List<String> listItems = new ArrayList<>();
        // populate the listItems ArrayList
        for (int i = 0; i < trackItems.size(); i++) {
            final PersonItem item = trackItems.get(i);

            // A label is added only for a singular track name not seen before.
            if(listItems.isEmpty() || !listItems.contains(item.getDisplayTextSingular())) {
                listItems.add(item.getDisplayTextSingular());
                // 2 dp converted to pixels.
                int strokeWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, EyeGuideCFApp.getInstance().getScreenMetrics()));
                View leftBar = new View(root.getContext());
                View rightBar = new View(root.getContext());
                TextView trackLabel = new TextView(root.getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                float spaceFactor = getResources().getDisplayMetrics().density;
                layoutParams.setMargins((int)(16.0f*spaceFactor), 0, 0, 0);
                trackLabel.setLayoutParams(layoutParams);
                LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, strokeWidth);
                leftBar.setLayoutParams(barParams);
                rightBar.setLayoutParams(barParams);
                leftBar.setBackgroundColor(getResources().getColor(R.color.primary_color));
                rightBar.setBackgroundColor(getResources().getColor(R.color.primary_color));
                trackLabel.setTextColor(getResources().getColor(R.color.primary_color));

                trackLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                trackLabel.setTypeface(null, Typeface.BOLD);
                // If the next person has the same track name, the plural label is used. Example:
                // items A, A, B give labels "A (plural)" and "B (singular)".
                if(trackItems.size() > i + 1 && trackItems.get(i + 1).getDisplayTextSingular().equals(item.getDisplayTextSingular())) {
                    // add subtrack title
                    trackLabel.setText(item.getDisplayTextPlural());
                } else {
                    // show label for a track group
                    trackLabel.setText(item.getDisplayTextSingular());
                }
                container.addView(trackLabel);
            }

            DetailListItem detailListItem = new DetailListItem(inflater, container, getResources());
            detailListItem.setTexts(item.getDisplayName(), item.getPosition(), item.getCompany());
            String imgId = item.getImage();
            File image = StorageManager.INSTANCE.getPersonsDir(imgId);
            // A person without an image file gets the default person picture.
            if (image != null) {
                detailListItem.setLeftImageFile(image);
            } else {
                detailListItem.setLeftImageResource(R.drawable.person);
            }


            View view = detailListItem.getView();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = AppUriBuilder.personUri(item.getId());
                    listener.openUri(uri);
                }
            });

            container.addView(view);
        }
    }

    @Override
    public int getContentType() {
        return R.menu.menu_detail_fragment;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {

        // Up moves to the previous editable item. The loop stops at position 0 and moves there
        // whether or not it is editable.
        if (item.getItemId() == R.id.default_menu_paging_up) {
            int p1 = listener.getCurrentPosition();
            while (--p1 > 0) {
                Item i1 = (Item) listener.getAdapter().getItem(p1);
                if (i1.isEditable()) {
                    break;
                }
            }
            navigateToItem(listener.getAdapter(), p1);
            return true;
        } else if (item.getItemId() == R.id.default_menu_paging_down) {
            int p1 = listener.getCurrentPosition();
            while (++p1 < listener.getAdapter().getCount()) {
                Item i1 = (Item) listener.getAdapter().getItem(p1);
                if (i1.isEditable()) {
                    break;
                }
            }
            navigateToItem(listener.getAdapter(), p1);
            return true;
        } else if (item.getItemId() == R.id.default_menu_picture_note) {
            // Only the camera permission is requested here; the picture itself is taken in
            // onPermissionGranted.
            PermissionRequests.requestCameraPermission(this, -1);
            return true;
        }
        return super.onMenuItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppLogger.info(getClass().getSimpleName() + " onActivityResult");

        // Request 99 is the picture note result. It is stored only when the camera reports success
        // and lastFile exists on disk.
        if (requestCode == 99) {
            getActivity();
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(lastFile) &&
                    (new File(lastFile)).exists()) {

                if (lecture != null) {
                    SyncManager.getInstance().setPictureState(lecture.getId(), lecture.getEntityClass(), lecture.getTitle(), lastFile);
                    // lastFile is cleared once the picture is stored, so a repeated result cannot
                    // store it twice.
                    lastFile = null;

                    if (lecture.isVisible()) {

                        int flags = lecture.getRank();
                        // The state is synced only when neither bit 4 nor bit 8 is set. Example:
                        // rank 4 skips the sync, rank 1 syncs.
                        if ((flags & 4) == 0 && (flags & 8) == 0) {
                            SyncManager.getInstance().syncState(lecture.getId(), lecture.getEntityClass(), lecture.getTitle());
                        }
                    }
                    // The gallery is reloaded so the new picture appears.
                    loadLectureImages(lecture);

                } else {
                    SyncManager.getInstance().setPictureState(company.getId(), company.getType().getEntityClass(), company.getTitle(), lastFile);
                    lastFile = null;

                    if (company.isVisible()) {

                        int flags = company.getCount();
                        if ((flags & 4) == 0 && (flags & 8) == 0) {
                            SyncManager.getInstance().syncState(company.getId(), company.getType().getEntityClass(), company.getTitle());
                        }
                    }

                    loadCompanyImages(company);
                }
            }
        }
    }

    /**
     * The view is made visible even when img is null, and then shows whatever image it already
     * has.
     */
    protected void showImage(ImageView imgView, File img) {

        imgView.setVisibility(View.VISIBLE);
        if (img != null) {

            setLogoFile(imgView, img);
        }
    }

    /**
     * Display logo in detail view
     *
     * @param logoView the logo view
     * @param file the logo file
     */
    protected void showLogo(View root, ImageView logoView, File file, String caption, boolean adjustLayout) {

        logoView.setVisibility(View.VISIBLE);
        if (file != null) {
            String baseUrl = getLogoBaseUrl();
            if (baseUrl != null && baseUrl.length() > 0) {
                loadLogoWithGlide(root, logoView, baseUrl, file, caption, adjustLayout);
            } else {
                setLogoFile(logoView, file, adjustLayout);
            }
        }
    }

    /**
     * A slash is added between base and file name only when missing, and a non-empty ts is added
     * as a cache-busting query. Example: "cdn/logos", "a.png", "17" gives "cdn/logos/a.png?ts=17".
     */
    protected String buildImageUrl(String urlTail, String baseUrl, String ts) {
        return (baseUrl.endsWith("/") ?  baseUrl : (baseUrl + "/")) + urlTail + (!TextUtils.isEmpty(ts) ? ("?ts=" + ts) : "");
    }

    /**
     * Downloads the logo named like the local file as a File. The local copy is shown when the
     * load starts, the download replaces it when ready, and the progress bar inside progressParent
     * tracks the state.
     */
    protected void loadLogoWithGlide(View progressParent, final ImageView imageView, String baseUrl, final File file, String ts, final boolean adjustLayout) {

        RequestBuilder<File> builder = Glide.with(this).downloadOnly();
        String url = buildImageUrl(file.getName(), baseUrl, ts);
        builder.load(url);
        final View fProgressParent = progressParent;
        builder.into(new SimpleTarget<File>() {
            @Override
            public void onResourceReady(File resource, Transition<? super File> transition) {

                setLogoFile(imageView, resource, adjustLayout);
                View pb = fProgressParent.findViewById(R.id.details_logo_progressbar);
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onLoadStarted(Drawable placeholder) {
                View pb = fProgressParent.findViewById(R.id.details_logo_progressbar);
                pb.setVisibility(View.VISIBLE);
                setLogoFile(imageView, file, adjustLayout);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                View pb = fProgressParent.findViewById(R.id.details_logo_progressbar);
                // On failure the progress bar only becomes invisible, keeping its space, and the
                // local logo stays shown.
                pb.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The shorter overloads use adjustLayout = true.
     */
    void setLogoFile(ImageView logoView, File logoFile) {
        setLogoFile(logoView, logoFile, true);
    }

    void setLogoFile(ImageView logoView, File logoFile, boolean adjustLayout) {

        Bitmap bmp = decodeScaledBitmap(logoFile);
        setLogoBitmap(logoView, bmp, adjustLayout);
    }

    void setLogoBitmap(ImageView logoView, Bitmap bm) {
        setLogoBitmap(logoView, bm, true);
    }

    void setLogoBitmap(ImageView logoView, Bitmap bm, boolean adjustLayout) {

        Log.d("DetailsFragment", "setLogoBitmap " + logoView + " " + bm);
        // A null bitmap leaves the current image in place.
        if (bm != null) {
            logoView.setImageBitmap(bm);
        }
        if (adjustLayout) {
            // default layout
            try {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The 15 px margins are raw pixels and do not scale with screen density.
                params.setMargins(15, 0, 15, 0);
                logoView.setLayoutParams(params);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }

    }

}
