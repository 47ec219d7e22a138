/*
 * Shows the detail screen for one talk or company appointment, looked up from the fragment's URI.
 * createContentView finds the talk and wires the views, with this class as the click listener.
 * loadData gathers persons, hosts, review questions with their answer options, external resources
 * and the reservation status into fields, and prepareData fills the views from those fields.
 * Reservation actions go through ReservationService callbacks that update the shared registered
 * flag and post text changes through handler. Review ratings, chosen answers and the comment are
 * kept in app preferences under keys built from the major version and talk key; submitting queues
 * them in ReviewQueue and marks the talk as done.
 */
package de.teldatix.android.eyeguidecf.detail;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.heidelberg.paintexpo.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.dialogs.DialogFactory;
import de.teldatix.android.eyeguidecf.content.ReviewQueue;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.store.repository.answer.Answer;
import de.teldatix.android.eyeguidecf.data.store.repository.answer.AnswerLoader;
import de.teldatix.android.eyeguidecf.appointments.CompanyAppointment;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.FlagUtils;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.data.query.Stand;
import de.teldatix.android.eyeguidecf.core.data.repository.lecture.LectureRatingQuery;
import de.teldatix.android.eyeguidecf.net.request.ResponseCallback;
import de.teldatix.android.eyeguidecf.data.sync.DownloadInfo;
import de.teldatix.android.eyeguidecf.data.sync.ReservationService;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.model.Company2;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.DetailListItem;
import de.teldatix.android.eyeguidecf.util.IntentUtils;
import de.teldatix.android.eyeguidecf.util.UriRouter;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageClickListener;

/**
 * Every view registered with setOnClickListener(this) lands in onClick, which tells them apart by
 * identity against the stored button fields.
 */
public class TalkDetailsFragment extends DetailFragment implements View.OnClickListener {
    private Button beginButton;
    private Button exportTalkButton, exportAddressButton, openAddressButton;
    private Button votingButton, parentTalkButton;
    private Button infoMoreButton;
    private TextView reservationButton;
    private TextView reservationText;
    private View infoClickerView;
    private TextView categoryName;
    private TextView subtitle;
    private Lecture talk;
    private List<PersonItem> persons;
    private List<Company2> hosts;
    private List<de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture> reviews;
    private Map<String, List<Answer>> reviewAnswers;
    /**
     * Reservation state for the current talk. It is set from the cached ReservationService status
     * and from server callbacks, and read by updateReservationText and toggleReservation.
     */
    boolean registered;
    /**
     * Holds the latest task started by fetchStatus or refreshAllStatusNow, so onStop can cancel a
     * pending request. The register and unregister calls do not store their task here.
     */
    private AsyncTask<String, Void, Object> activeTask;
    /**
     * Created at the end of createContentView. updateReservationText and the keyboard-hiding
     * delays post through it, so it must exist before any reservation text update runs.
     */
    private Handler handler;
    /**
     * Keeps the not-found dialog from being built a second time if prepareData runs again while
     * talk is null.
     */
    private AlertDialog notFoundDialog;
    private ObjectAnimator reservationAnimator;
    /**
     * Set to true once addReviews has built the review rows. Any later call returns early, so rows
     * are never inserted twice into the same container.
     */
    private boolean reviewsSubmitted = false;

    /**
     * Index i holds star i + 1, so a stored rating equals the number of filled stars, from 0 to 5.
     */
    private final int[] starIds = {R.id.detail_view_review_star1, R.id.detail_view_review_star2, R.id.detail_view_review_star3, R.id.detail_view_review_star4, R.id.detail_view_review_star5};

    @Override
    public void onResume() {
        // The fading reservation icon restarts on each resume when a registration URL is
        // configured; onStop ends it.
        super.onResume();
        if (AppConfig.hasEventRegistrationUrl()) {
            startReservationAnimation();
        }
    }

    @Override
    public void onStop() {
        // Ends the animation and cancels the pending status request, so no reservation callback
        // from this request is left running after the fragment stops.
        super.onStop();
        if (reservationAnimator != null) {
            reservationAnimator.end();
        }
        if (activeTask != null && !activeTask.isCancelled()) {
            AppLogger.info("cancel active task " + instanceId);
            activeTask.cancel(true);
        }
    }

    @Override
    protected String getSplashId() {
        // The talk's own splash id is used only when the base class returns none, and only after a
        // talk has been found.
        String splashId = super.getSplashId();
        if (talk != null && TextUtils.isEmpty(splashId)) {
            splashId = talk.getSplashId();
        }
        return splashId;
    }

    @Override
    protected String getMapHint() {
        return talk != null ? talk.getLocation() : null;
    }

    @Override
    protected String getPictureNoteFileName() {
        // Builds a name of the form host_talkKey_dateTime.jpg, which ties the picture note to this
        // talk. It needs a non-null talk.
        return uri.getHost() + "_" + talk.getKey() + "_" + CommonUtils.currentDateTime() + ".jpg";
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
    protected void prepareData() {

        if (talk == null) {
            // only if an invalid linked talk was created
            if (notFoundDialog == null) {
                // OK cancels the dialog, and on API 17 and later the resulting dismiss also
                // triggers navigateBack. Pressing back does the same because the dialog is
                // cancelable.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.talk_does_not_exist))
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setCancelable(true);
                // AlertDialog.Builder.setOnDismissListener needs API 17. On older devices the
                // dialog just closes without calling navigateBack.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listener.navigateBack();
                        }
                    });
                }
                notFoundDialog = builder.show();
            }
            // Returns before any other view is touched, because the views below assume a talk
            // exists.
            return;
        }
        // Child talks of this talk (for example, the talks within a session) are listed in their
        // own container.
        List<Lecture> childTalks = Repository.getSubLectures(talk.getKey());
        LinearLayout childrenContainer = rootView.findViewById(R.id.talk_details_sub_talks_container);
        addSessionItems(childrenContainer, childTalks);

        if (talk.hasParent()) {
            // The parent lookup is assumed to succeed whenever hasParent is true. The button opens
            // the parent talk's URI.
            final Lecture session = Repository.getLecture(talk.getParentId());
            parentTalkButton.setText(getString(R.string.session_text) + ": " + session.getTitle());

            parentTalkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.openUri(AppUriBuilder.talkUri(session.getKey()));
                }
            });
            parentTalkButton.setVisibility(View.VISIBLE);
        } else {
            parentTalkButton.setVisibility(View.GONE);
        }

        // Passes this fragment as the listener, so a tap on the title/favourite button arrives in
        // onClick.
        setFavoriteButton(talk.getTitle(), talk, this);

        // The subtitle is only made visible here and is never hidden. An empty subtitle keeps the
        // layout's default visibility.
        if (!TextUtils.isEmpty(talk.getSubtitle())) {
            subtitle.setText(talk.getSubtitle());
            subtitle.setVisibility(View.VISIBLE);
        }

        bindTalkInfo();
        // Uses the resources list that loadData fills only when external resources are enabled.
        populateResources(inflater);

        // persons may be null when persons are disabled and the talk is not a company appointment
        // with a contact person.
        addTrackItems(inflater, rootView, R.id.talk_details_person_container, persons);
        bindSponsors(inflater, rootView);
        bindHosts(inflater, rootView);

        // The info text is rendered as HTML in the info container. The search-term toast below
        // depends on searchTerm taken from the URI's q parameter.
        if (!TextUtils.isEmpty(talk.getInfo())) {
            String info = talk.getInfo();
            loadHtml(info, R.id.talk_details_info_container);
            // The toast appears only when the search term occurs in the long text but not in the
            // info text shown here.
            if (!TextUtils.isEmpty(talk.getInfoLanguage()) && !TextUtils.isEmpty(searchTerm)) {
                if (!info.contains(searchTerm) && talk.getInfoLanguage().contains(searchTerm)) {
                    Toast.makeText(getActivity(), getString(R.string.talk_search_result_in_long_text), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // A changed time takes priority over cancellation in the label, and a cancelled talk shows
        // the cancelled text instead of the dates. The export button stays at its layout default
        // for cancelled talks.
        String dateText = CommonUtils.formatDateRange(talk.getBeginDate(), talk.getEndDate());
        if (!TextUtils.isEmpty(dateText)) {
            if (talk.isTimeChanged()) {
                // When the time of the event has changed then this is indicated by a text "Time changed" (same as if the room has changed).
                dateText = getString(R.string.time_changed, dateText);
                beginButton.setText(Html.fromHtml(dateText));
            } else if (talk.isCancelled()) {
                beginButton.setText(Html.fromHtml(getString(R.string.cancelled)));
            } else {
                beginButton.setText(dateText);
            }
            beginButton.setVisibility(View.VISIBLE);
            if (!talk.isCancelled()) {
                exportTalkButton.setVisibility(View.VISIBLE);
            }
        }
        // The category label is shown only for a non-empty category and is hidden otherwise, so
        // re-binding clears a stale label.
        if (!TextUtils.isEmpty(talk.getLectureCategory())) {
            categoryName.setVisibility(View.VISIBLE);
            categoryName.setText(talk.getLectureCategory());
        } else {
            categoryName.setVisibility(View.GONE);
        }

        // Review rows depend on reviews and reviewAnswers from loadData and are skipped once the
        // reviews are marked done.
        addReviews(inflater, rootView);

        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new ImageClickListener());
        // The picture container follows the gallery's item count: it is shown while at least one
        // image exists and hidden at zero.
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
    }

    private void bindTalkInfo() {
        // The voting button appears only when AppConfig returns a link and the talk has flag 128.
        // Either condition missing hides it.
        String votingLink = AppConfig.getVotingLink(talk);
        votingButton.setVisibility(votingLink != null ? talk.hasFlag(128) ?
                View.VISIBLE : View.GONE : View.GONE);

        // When a long info text exists, the more button appears and the info area becomes
        // clickable. On Lollipop and later a touch listener on the WebView opens it; older
        // versions bring an overlay view to the front to catch the tap.
        if (talk.getInfoLanguage() != null && !TextUtils.isEmpty(talk.getInfoLanguage())) {
            infoMoreButton.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.setOnTouchListener(new ActionTouchListener());
            } else {
                infoClickerView.setVisibility(View.VISIBLE);
                infoClickerView.bringToFront();
            }
        }
        // Both calls are inherited helpers that receive the talk as a FlaggedItem.
        loadLectureTitles((FlaggedItem) talk);
        loadLectureImages((FlaggedItem) talk);
    }

    /**
     * Returns early when there are no hosts, which leaves the container at its layout default.
     */
    private void bindHosts(LayoutInflater inflater, View parent) {
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        LinearLayout container = parent.findViewById(R.id.talk_details_host_container);
        // Keeps the first child, the header, and removes everything after it, so binding again
        // replaces the host rows instead of duplicating them.
        int count = container.getChildCount();
        if (count > 1) {
            container.removeViews(1, count - 1);
        }
        container.setVisibility(View.VISIBLE);
        TextView titleView = parent.findViewById(R.id.talk_details_host_text);
        // The header reads as company for a company appointment; otherwise the singular host text
        // is used for exactly one host and the plural text for more.
        titleView.setText((talk instanceof CompanyAppointment) ? getString(R.string.company_text) :
                hosts.size() == 1 ? getString(R.string.talk_host_text) : getString(R.string.talk_hosts_text));
        for (int i = 0; i < hosts.size(); i++) {
            final Company2 host = hosts.get(i);
            DetailListItem item = new DetailListItem(inflater, container, getResources());
            item.setTexts(new String[]{host.getTitle()});
            // The logo file is resolved from the host's logo name inside the logos directory and
            // shown as the row's left image.
            File logo = StorageManager.INSTANCE.getLogosDir(host.getLogo());
            item.setLeftImageFile(logo);
            View hostView = item.getView();

            hostView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a host row opens that company's detail URI through the listener.
                    Uri uri = AppUriBuilder.companyUri(host.getReference());
                    listener.openUri(uri);
                }
            });
            container.addView(hostView);
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        // Add note opens a note URI built from the talk key and the current URI host. Share hands
        // the talk to the inherited share helper. Any other item goes to the base class.
        if (menuItem.getItemId() == R.id.default_menu_add_note) {
            listener.openUri(AppUriBuilder.idTypeUri(talk.getKey(), uri.getHost()));
            return true;
        } else if (menuItem.getItemId() == R.id.default_menu_share) {
            shareLecture(talk);
            return true;
        }
        return super.onMenuItemSelected(menuItem);
    }

    @Override
    protected void loadData() {
        if (talk == null) {
            return;
        }
        if (EyeGuideCFApp.getInstance().isPersonsEnabled()) {
            persons = Repository.getLecturePersons(talk.getKey());
        }
        if (talk instanceof CompanyAppointment) {
            // A company appointment takes its single host from the company whose id equals
            // getTalkId, and it replaces any loaded persons with its contact person. If no company
            // is found, hosts stays null and bindHosts shows nothing.
            final CompanyAppointment appointment = (CompanyAppointment) talk;
            if (!TextUtils.isEmpty(appointment.getTalkId())) {
                final Company2 company = DataStore.INSTANCE.findCompanyById(appointment.getTalkId());
                if (company != null) {
                    (hosts = new ArrayList<>()).add(company);
                }
            }
            if (appointment.getContactPerson() != null) {
                (persons = new ArrayList<>()).add(appointment.getContactPerson());
            }
        } else {
            // Ordinary talks list every company that DataStore links to the talk key.
            hosts = DataStore.INSTANCE.listCompaniesForTalk(talk.getKey());
        }
        if (EyeGuideCFApp.getInstance().isRatingsEnabled()) {
            // The rating query returns review questions, which are cast to the lecture model type
            // used throughout the review code.
            reviews = (List<de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture>) (List) new LectureRatingQuery(talk.getKey()).findAll(LoadMode.LIST);
        }
        // Only questions with a non-empty answer list get an entry in reviewAnswers. Questions
        // without an entry are later shown as star ratings, and those with one as checkboxes or
        // radio buttons.
        if (reviews != null && !reviews.isEmpty()) {
            // collect answer items
            for (final de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture review : reviews) {
                List answers = new AnswerLoader(review.getKey()).findAll(LoadMode.LIST);
                if (!answers.isEmpty()) {
                    if (reviewAnswers == null) {
                        reviewAnswers = new HashMap<>();
                    }
                    reviewAnswers.put(review.getKey(), answers);
                }
            }
        }
        if (EyeGuideCFApp.getInstance().isExternalResourcesEnabled()) {
            // External resources are loaded only when the feature is enabled, so populateResources
            // may see a null list.
            resources = Repository.getEntryDetails(talk.getKey());
        }
        if (AppConfig.hasEventRegistrationUrl()) {
            // Registration status is checked only when the app config has an event registration
            // URL, matching the reservation UI set up in createContentView and onResume.
            checkReservationStatus();
        }
    }

    /**
     * Shared error handling for reservation requests. Subclasses provide onSuccess, and some
     * override these error handlers.
     */
    abstract class ReservationCallback implements ResponseCallback {

        @Override
        public void onHttpError(int code, String message) {
            // Codes below 100 show the message passed with the error; real HTTP codes of 100 and
            // above show the generic reservation error.
            if (code < 100) {
                showErrorDialog(message);
            } else {
                showErrorDialog(getString(R.string.reservation_error));
            }
        }

        @Override
        public void onException(Exception e) {
            // Skips the dialog when the fragment is no longer attached, because building the
            // dialog needs a context.
            if(getContext() != null) {
                showErrorDialog(getString(R.string.reservation_error));
            }
        }
    }

    /**
     * Applies the cached status first so the text appears at once, then asks the server. This
     * callback only logs errors and never shows a dialog, since the check runs without user
     * action.
     */
    private void checkReservationStatus() {
        AppLogger.info("checkReservationStatus start");
        final String key = talk.getKey();
        // A maximum of zero or fewer participants hides the reservation area and skips both the
        // cache lookup and the network request.
        boolean reservationAllowed = talk.getMaxParticipants() > 0;
        setReservationVisible(reservationAllowed);
        if (!reservationAllowed) {
            // no participants allowed, so no registration
            return;
        }
        DownloadInfo statusInfo = ReservationService.getStatus(key);
        if(statusInfo != null) {
            // A cached status overrides the registered field; with no cache the previous value is
            // kept.
            registered = statusInfo.isActive();
        }
        updateReservationText();
        ResponseCallback responseCallback = new ReservationCallback() {
            @Override
            public void onSuccess(String response) {
                AppLogger.info(response);
                try {
                    // Expects a JSON array and reads only the first object. Only the exact string
                    // true for registered counts as registered. optString returns an empty string
                    // for a missing key, which gives false, and an empty array leaves the state
                    // unchanged.
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        JSONObject object = array.getJSONObject(0);
                        String regString = object.optString("registered");
                        registered = regString.equals("true") ? true : false;
                        updateReservationText();
                        setReservationVisible(true);
                    }
                } catch (JSONException e) {
                    AppLogger.logException(e);
                }
            }

            @Override
            public void onHttpError(int code, String message) {
                if (!TextUtils.isEmpty(message)) {
                    AppLogger.error(message);
                }
            }

            @Override
            public void onException(Exception e) {
                AppLogger.logTypedException(TalkDetailsFragment.class, e);
            }
        };

        if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {
            // A request is sent only when the network is available; offline, the cached text from
            // above stays in place.
            activeTask = ReservationService.fetchStatus(getContext(), false, responseCallback, key, true);
        }
        AppLogger.info("checkReservationStatus end");
    }

    /**
     * Builds the button label and status text from the cached status and registered. For example,
     * with registered false and state RED, the label is check status and the text is fully booked.
     */
    final void updateReservationText() {
        AppLogger.info("checkReservationText");
        DownloadInfo status = ReservationService.getStatus(talk.getKey());
        // Age of the cached status, computed as uptimeMillis minus its timestamp. Without a status
        // the age is 0, which the next line treats as not obsolete.
        long duration = status != null ? SystemClock.uptimeMillis() - status.getTimestamp() : 0;

        // Obsolete means older than five minutes: an age of 600000 ms is more than 300000 ms, so
        // the obsolete note is appended.
        final boolean obsolete = duration != 0 && duration > TimeUnit.MINUTES.toMillis(5) ? true : false;
        StringBuilder sb = new StringBuilder();
        int resourceId = R.string.reservation_sign_up_text;
        // With no cached status the text combines the sign-up prompt and the offline hint, while
        // the label keeps the default sign-up text.
        if (status == null) {
            sb.append(getString(R.string.reservation_sign_up)).append("\n\n").append(getString(R.string.reservation_offline_text));
        } else {
            if (registered) {
                resourceId = R.string.reservation_sign_out_text;
                sb.append(getString(R.string.reservation_sign_out));
            } else {
                if (status.getState() == ReservationService.ReservationStatus.RED) {
                    resourceId = R.string.reservation_check_status;
                    sb.append(getString(R.string.reservation_event_fully_booked));
                } else {
                    sb.append(getString(R.string.reservation_sign_up));
                }
            }
        }
        if (obsolete) {
            sb.append("\n\n").append(getString(R.string.reservation_obsolete_text));
        }
        final int textId = resourceId;

        // Posts through handler so the views change on the thread that created it in
        // createContentView, which also lets server callbacks call this method.
        handler.post(() -> {
            reservationButton.setText(textId);
            reservationText.setText(sb.toString());
        });
    }

    private void updateReviewsButton() {
        // The submit button is enabled only when every review question has a non-zero stored
        // value. Examples: three questions with two answered leave it disabled; a multi-answer
        // question with all boxes cleared reads back as 0.
        boolean done = true;
        for (final de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture review : reviews) {
            String reviewKey = getReviewKey(talk, review);
            if (EyeGuideCFApp.getInstance().getLongPref(reviewKey, 0L) == 0L) {
                done = false;
                break;
            }
        }
        View reviewsButton = rootView.findViewById(R.id.talk_details_reviews_button);
        // The button may be missing when the reviews container was not inflated, so the lookup is
        // checked for null.
        if (reviewsButton != null) {
            reviewsButton.setEnabled(done);
        }
    }

    private void showErrorDialog(String message) {
        // A plain error dialog. Its OK button has no action beyond the default dismissal.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.error_text);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for first and last name before registering. It stops with an error dialog when offline
     * and pre-fills both fields from the names saved by the last successful entry.
     */
    private void showRegisterDialog(final String key) {
        if (!EyeGuideCFApp.getInstance().isNetworkAvailable()) {
            showErrorDialog(getString(R.string.reservation_no_connection));
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
// Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
// Inflate and set the layout for the dialog
        View view = inflater.inflate(R.layout.dialog_event_registration_name, null);
        final String firstname = EyeGuideCFApp.getInstance().getRawPref("reservationFirstName");
        final String lastname = EyeGuideCFApp.getInstance().getRawPref("reservationLastName");
        final TextInputEditText firstNameEditText = view.findViewById(R.id.et_dialog_reservation_first_name);
        final TextInputEditText lastNameEditText = view.findViewById(R.id.et_dialog_reservation_last_name);
        firstNameEditText.setText(firstname);
        firstNameEditText.selectAll();
        lastNameEditText.setText(lastname);
        builder.setView(view);
        // Both trimmed names must be non-empty. Each empty field gets an error mark. Only when
        // both are set are the names saved, the dialog dismissed, the registration sent and the
        // keyboard hidden 250 ms later.
        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                final String firstname = firstNameEditText.getText().toString().trim();
                final String lastname = lastNameEditText.getText().toString().trim();
                if (TextUtils.isEmpty(firstname)) {
                    firstNameEditText.setError(getString(R.string.reservation_dialog_error));
                }
                if (TextUtils.isEmpty(lastname)) {
                    lastNameEditText.setError(getString(R.string.reservation_dialog_error));
                }
                if (!TextUtils.isEmpty(firstname) && !TextUtils.isEmpty(lastname)) {
                    EyeGuideCFApp.getInstance().putStringPref("reservationFirstName", firstname);
                    EyeGuideCFApp.getInstance().putStringPref("reservationLastName", lastname);
                    firstNameEditText.setError(null);
                    lastNameEditText.setError(null);
                    dialog.dismiss();
                    registerWithName(key, firstname, lastname);
                    handler.postDelayed(hideKeyboardRunnable, 250);
                }
            }
        };
        builder.setPositiveButton(R.string.ok_text, positiveListener);
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                handler.postDelayed(hideKeyboardRunnable, 250);
            }
        });
        final AlertDialog dialog = builder.create();
        // IME next checks the first name and only moves focus to the last name when the first name
        // is filled in. It consumes the action in both cases.
        firstNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    final String firstname = firstNameEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(firstname)) {
                        firstNameEditText.setError(TalkDetailsFragment.this.getString(R.string.reservation_dialog_error));
                    } else {
                        firstNameEditText.setError(null);
                        lastNameEditText.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        // IME done repeats the positive-button checks, so the user can submit from the keyboard.
        lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String firstname = firstNameEditText.getText().toString().trim();
                    final String lastname = lastNameEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(lastname)) {
                        lastNameEditText.setError(TalkDetailsFragment.this.getString(R.string.reservation_dialog_error));
                    } else if (!TextUtils.isEmpty(firstname) && !TextUtils.isEmpty(lastname)) {
                        lastNameEditText.setError(null);
                        EyeGuideCFApp.getInstance().putStringPref("reservationFirstName", firstname);
                        EyeGuideCFApp.getInstance().putStringPref("reservationLastName", lastname);
                        dialog.dismiss();
                        registerWithName(key, firstname, lastname);
                        handler.postDelayed(hideKeyboardRunnable, 250);
                    }
                    return true;
                }
                return false;
            }
        });
        // Requests the soft keyboard as soon as the dialog window shows, so the name fields can be
        // typed into right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
// Show the AlertDialog
        dialog.show();
        // Replaces the positive button's handler after show, since getButton returns null earlier.
        // The dialog then stays open on invalid input, because positiveListener dismisses only
        // when both names are valid.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> positiveListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Refreshes every reservation status on the server and then reads this talk's cached entry. It
     * is used when a talk is fully booked (refresh true) and after a failed registration (refresh
     * false).
     */
    private void registerForEvent(final String key, final boolean refresh) {
        ResponseCallback responseCallback = new ReservationCallback() {
            @Override
            public void onSuccess(String response) {
                DownloadInfo downloadInfo = ReservationService.getStatus(key);
                if (downloadInfo != null) {
                    registered = downloadInfo.isActive();
                }
                updateReservationText();
            }
        };

        if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {
            activeTask = ReservationService.refreshAllStatusNow(getContext(), responseCallback, true, refresh);
        } else {
            showErrorDialog(getString(R.string.reservation_no_connection));
        }
    }

    /**
     * A successful request sets registered to true without waiting for a status read. On an HTTP
     * error the base handler shows the dialog first, then registerForEvent reloads the real
     * status.
     */
    private void registerWithName(final String key, final String firstname, final String lastname) {
        ResponseCallback responseCallback = new ReservationCallback() {
            @Override
            public void onSuccess(String response) {
                registered = true;
                updateReservationText();
                Toast.makeText(getContext(), R.string.reservation_register_success, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onHttpError(int code, String message) {
                super.onHttpError(code, message);
                registerForEvent(key, false);
            }
        };

        if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {
            ReservationService.register(getContext(), true, responseCallback, key, firstname, lastname);
        } else {
            showErrorDialog(getString(R.string.reservation_no_connection));
        }
    }

    /**
     * A successful request clears registered, updates the text and shows a toast. Failures use the
     * shared ReservationCallback dialogs.
     */
    private void unregisterReservation(final String key) {
        ResponseCallback callback = new ReservationCallback() {
            @Override
            public void onSuccess(String response) {
                registered = false;
                updateReservationText();
                Toast.makeText(getContext(), R.string.reservation_unregister_success, Toast.LENGTH_LONG).show();
            }
        };
        if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {
            ReservationService.unregister(getContext(), true, callback, key);
        } else {
            showErrorDialog(getString(R.string.reservation_no_connection));
        }
    }

    /**
     * The reservation container and the gradient are inverses of each other. The gradient becomes
     * INVISIBLE rather than GONE, so its space is kept while reservations are shown.
     */
    private void setReservationVisible(final boolean visible) {
        if(visible) {
            rootView.findViewById(R.id.talk_details_reservation_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.talk_details_gradient).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.talk_details_reservation_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.talk_details_gradient).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A registered user unregisters. An unregistered user on a fully booked (RED) talk only
     * triggers a status refresh; otherwise the name dialog opens.
     */
    private void toggleReservation() {
        final String key = talk.getKey();

        DownloadInfo statusInfo = ReservationService.getStatus(talk.getKey());

        if (registered) {
            unregisterReservation(key);
        } else {
            if (statusInfo != null && statusInfo.getState() == ReservationService.ReservationStatus.RED) {
                registerForEvent(key, true);
            } else {
                showRegisterDialog(key);
            }
        }
    }

    /**
     * Preference keys carry the major app version, so a new major version starts with empty
     * comments, ratings and done flags. Example: comment_<major>_<talkKey>.
     */
    private String getCommentKey(Lecture lecture) {
        return "comment_" + CommonUtils.majorVersion() + "_" + lecture.getKey();
    }

    private String getReviewDoneKey(Lecture lecture) {
        return "review_done_" + CommonUtils.majorVersion() + "_" + lecture.getKey();
    }

    /**
     * One rating key per talk and question, for example review_<major>_<talkKey>_<reviewKey>.
     */
    private String getReviewKey(Lecture lecture, de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture review) {
        return "review_" + CommonUtils.majorVersion() + "_" + lecture.getKey() + "_" + review.getKey();
    }

    private void submitReviews(Button btn, EditText editText) {
        // Submission is blocked until a share of the talk time has passed; isReviewTooSoon shows
        // its own dialog in that case.
        if (isReviewTooSoon()) {
            return;
        }
        // The button switches to a disabled submitted state before the answers are queued, so a
        // second tap cannot queue them again.
        btn.setText(getString(R.string.talk_reviews_submitted_text));
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_color));
        btn.setBackgroundColor(Color.rgb(255, 255, 255));
        btn.setEnabled(false);
        // One entry per question, in reviews order. Unanswered questions stay 0, and only non-zero
        // answers are sent to analytics.
        long[] answerOptions = new long[reviews.size()];
        for (int i = 0; i < reviews.size(); i++) {
            final de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture review = reviews.get(i);
            String reviewKey = getReviewKey(talk, review);
            long answer = EyeGuideCFApp.getInstance().getLongPref(reviewKey, 0L);
            answerOptions[i] = answer;
            if (answer != 0) {
                AnalyticsTracker.getInstance().trackReviewRating(review, talk, answer);
            }
        }
        String comment = null;
        // The comment is read only for talks with flag 32, the same condition under which
        // addReviews shows the field. An empty field sends a null comment.
        if (talk.hasFlag(32)) {
            Editable editable = editText.getText();
            editText.setEnabled(false);
            if (editable.length() > 0) {
                comment = editable.toString();
                AnalyticsTracker.getInstance().trackCommentAdded(talk, comment);
            }
        }
        ReviewQueue.getInstance().addReview(talk.getKey(), answerOptions, comment);
        // The done flag stops further star changes and makes addReviews skip the review section
        // next time.
        EyeGuideCFApp.getInstance().putBoolPref(getReviewDoneKey(talk), true);
    }

    void openInfo() {
        // Opens the long info text as a string-data URI that also carries the title and the
        // current search term.
        Uri uri = AppUriBuilder.stringDataUri(talk.getInfoLanguage(), talk.getTitle(), searchTerm);
        listener.openUri(uri);
    }

    /**
     * Builds a 1–5 star row for one question and restores the stored rating, with 0 meaning no
     * stars.
     */
    private View createReviewView(LayoutInflater inflater, LinearLayout t, de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture review) {
        final View item = inflater.inflate(R.layout.detail_view_review_item, t, false);
        item.setTag(review);
        TextView title = item.findViewById(R.id.detail_view_review_title);
        if (!TextUtils.isEmpty(review.getTitleText())) {
            title.setText(review.getTitleText());
        } else {
            title.setVisibility(View.GONE);
        }

        TextView desc = item.findViewById(R.id.detail_view_review_desc);
        if (!TextUtils.isEmpty(review.getDescription())) {
            desc.setText(review.getDescription());
        } else {
            desc.setVisibility(View.GONE);
        }

        String reviewKey = getReviewKey(talk, review);
        long value = EyeGuideCFApp.getInstance().getLongPref(reviewKey, 0L);

        View.OnTouchListener starListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once the reviews are marked done, touches no longer change the rating.
                if (EyeGuideCFApp.getInstance().getBoolPrefOr(getReviewDoneKey(talk), false)) {
                    return false;
                }
                // get current screen position
                int position = (int) event.getRawX();

                // get last rating
                long previousValue = EyeGuideCFApp.getInstance().getLongPref(getReviewKey(talk, review), 0L);
                long newValue = 0; // no star set

                // Each star is compared in screen coordinates: the first fills when the finger is
                // right of its centre, the others when right of their left edge. Example: a touch
                // between star 3's left edge and star 4's left edge fills stars 1–3 and gives 3; a
                // touch left of star 1's centre gives 0.
                for (int i = 0; i < starIds.length; i++) {
                    ImageButton imageButton = item.findViewById(starIds[i]);
                    Rect viewRect = new Rect();
                    int[] offset = new int[2];
                    imageButton.getDrawingRect(viewRect);
                    imageButton.getLocationOnScreen(offset);
                    viewRect.offset(offset[0], offset[1]);
                    boolean set = position > (i == 0 ? viewRect.centerX() : viewRect.left);
                    imageButton.setImageResource(set ? R.drawable.star_filled : R.drawable.star_empty);
                    if (set) {
                        newValue = i + 1;
                    }
                }

                // The preference is written, and the submit button re-evaluated, only when the
                // rating actually changes during the gesture.
                if (newValue != previousValue) {
                    // store new value
                    EyeGuideCFApp.getInstance().setLongPref(getReviewKey(talk, review), newValue);
                    updateReviewsButton();
                }

                // Returns false so the star buttons still handle the event themselves.
                return false;
            }

        };

        // restore previous selected rating
        for (int i = 0; i < starIds.length; i++) {
            ImageButton img = item.findViewById(starIds[i]);
            img.setOnTouchListener(starListener);
            // Fills the first value stars; for example, value 2 fills the stars at index 0 and 1.
            img.setImageResource(value > i ? R.drawable.star_filled : R.drawable.star_empty);
        }

        return item;
    }

    /**
     * Builds a checkbox list for a flagged question. The chosen answer keys are stored as one long
     * made from their digits joined together.
     */
    private View createMultiAnswerView(LayoutInflater inflater, LinearLayout t, final de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture review, List<Answer> answers) {
        View item = inflater.inflate(R.layout.detail_view_review_answer_item, t, false);

        TextView desc = item.findViewById(R.id.detail_view_review_desc);
        desc.setText(review.getDescription());

        ViewGroup checkBoxGroup = item.findViewById(R.id.detail_view_review_checkbox);

        final String reviewKey = getReviewKey(talk, review);
        // -1 means nothing has been stored yet, so no boxes start checked.
        Long val = EyeGuideCFApp.getInstance().getLongPref(reviewKey, -1L);
        final Set<Long> selectedItems = new HashSet<>();
        if (!val.equals(-1L)) {
            // Splits the stored number into single characters and reads each as an answer key. For
            // example, 13 gives keys 1 and 3. Pieces that do not parse are skipped by the catch.
            for (String digit : Long.toString(val).split("")) {
                try {
                    selectedItems.add(Long.valueOf(digit));
                } catch (Exception exception) {
                    // ignore
                }
            }
        }

        for (int i = 0; i < answers.size(); i++) {
            final Answer answer = answers.get(i);
            final Long answerId = Long.valueOf(answer.getKey());
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(answer.getDescription());

            if (selectedItems.contains(Long.valueOf(answer.getKey()))) {
                checkBox.setChecked(true);
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        selectedItems.add(answerId);
                    } else {
                        selectedItems.remove(answerId);
                    }
                    // Clearing every box removes the preference, so updateReviewsButton reads the
                    // default 0. Otherwise the selected keys are joined in set iteration order, so
                    // {1, 3} may be stored as 13 or 31.
                    if (selectedItems.isEmpty()) {
                        EyeGuideCFApp.getInstance().removeRawPref(reviewKey);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (long l : selectedItems) {
                            sb.append(l);
                        }
                        long value = Long.valueOf(sb.toString());
                        EyeGuideCFApp.getInstance().setLongPref(reviewKey, value);
                    }
                    updateReviewsButton();
                }
            });
            checkBoxGroup.addView(checkBox);
        }
        // The group is disabled once the reviews for this talk are marked done.
        checkBoxGroup.setEnabled(!EyeGuideCFApp.getInstance().getBoolPrefOr(getReviewDoneKey(talk), false));
        return item;
    }

    /**
     * Builds a radio list for an unflagged question. The stored value is the key of the checked
     * answer, and -1 means none has been chosen.
     */
    private View createSingleAnswerView(LayoutInflater inflater, LinearLayout t, final de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture review, List<Answer> answers) {
        View item = inflater.inflate(R.layout.detail_view_review_answer_item, t, false);

        TextView desc = item.findViewById(R.id.detail_view_review_desc);
        desc.setText(review.getDescription());

        RadioGroup group = item.findViewById(R.id.detail_view_review_radio_group);

        final String reviewKey = getReviewKey(talk, review);
        Long val = EyeGuideCFApp.getInstance().getLongPref(reviewKey, -1L);

        for (int i = 0; i < answers.size(); i++) {
            final Answer answer = answers.get(i);
            RadioButton button = new RadioButton(getContext());
            button.setText(answer.getDescription());
            group.addView(button);
            // The restored state is applied before the listener is attached, so restoring never
            // writes the preference.
            button.setChecked(Long.valueOf(answer.getKey()).equals(val));
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Only the newly checked button writes its key; the button that became
                    // unchecked just refreshes the submit state.
                    if (checked) {
                        EyeGuideCFApp.getInstance().setLongPref(reviewKey, Long.valueOf(answer.getKey()).longValue());
                    }
                    updateReviewsButton();
                }
            });
        }
        group.setEnabled(!EyeGuideCFApp.getInstance().getBoolPrefOr(getReviewDoneKey(talk), false));
        return item;
    }

    /**
     * Skipped when the rows were already built, when the reviews are marked done, or when there
     * are no questions.
     */
    private void addReviews(LayoutInflater inflater, View parent) {
        if (reviewsSubmitted) {
            return;
        }
        if (EyeGuideCFApp.getInstance().getBoolPrefOr(getReviewDoneKey(talk), false)) {
            return;
        }
        if (reviews == null || reviews.size() == 0) {
            return;
        }
        LinearLayout container = parent.findViewById(R.id.talk_details_reviews_container);
        container.setVisibility(View.VISIBLE);
        // Rows are inserted from index 1 in question order, after the container's first child and
        // before the comment and submit views.
        int insertPosition = 1;
        for (int i = 0; i < reviews.size(); i++) {
            final de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture review = reviews.get(i);

            List<Answer> answers = reviewAnswers != null ? reviewAnswers.get(review.getKey()) : null;
            View item = null;
            // A question without an answer list becomes a star row, and one with answers becomes a
            // checkbox or radio list depending on isFlagged. An empty list adds no row.
            if (answers == null) {
                item = createReviewView(inflater, container, review);
            } else if (!answers.isEmpty()) {
                if (review.isFlagged()) {
                    // multi selection
                    item = createMultiAnswerView(inflater, container, review, answers);
                } else {
                    // single selection
                    item = createSingleAnswerView(inflater, container, review, answers);
                }
            }
            if (item != null) {
                container.addView(item, insertPosition);
                insertPosition++;
            }
        }

        final TextView commentTitle = parent.findViewById(R.id.talk_details_reviews_comment_title);
        final EditText commentEdit = parent.findViewById(R.id.talk_details_reviews_comment_edit_text);

        // The comment field appears only for talks with flag 32. It is filled from the stored
        // comment and saved when it loses focus with non-empty text.
        if (talk.hasFlag(32)) {
            commentTitle.setVisibility(View.VISIBLE);
            commentEdit.setVisibility(View.VISIBLE);

            String reviewKey = getCommentKey(talk);
            String comment = EyeGuideCFApp.getInstance().getRawPref(reviewKey);
            if (comment != null && comment.length() > 0) {
                commentEdit.setText(comment);
            }

            // store text by focus lost
            commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        Editable editable = commentEdit.getText();
                        if (editable != null && editable.length() > 0) {
                            EyeGuideCFApp.getInstance().putStringPref(getCommentKey(talk), editable.toString());
                        }
                    }
                }
            });
        }

        // The submit button sits inside the reviews container. updateReviewsButton sets its first
        // enabled state from the answers already stored.
        Button submitBtn = (Button) container.findViewById(R.id.talk_details_reviews_button);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReviews(submitBtn, commentEdit);
            }
        });
        updateReviewsButton();
        reviewsSubmitted = true;
    }

    /**
     * Reviews open at begin plus half the talk's length, capped at 30 minutes. Examples: a
     * 40-minute talk opens after 20 minutes; a two-hour talk opens after 30 minutes instead of 60.
     */
    private boolean isReviewTooSoon() {
        try {
            Date beginDate = talk.getBeginDate();
            long diff = (talk.getEndDate().getTime() - beginDate.getTime()) / 2;
            long allowedInput = 30 * 60 * 1000;
            if (diff > allowedInput) {
                diff = allowedInput;
            }
            Date allowedDate = new Date(beginDate.getTime() + diff);
            Date now = new Date();
            boolean allowed = now.after(allowedDate);
            if (allowed) {
                return false;
            }
            // show error
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.talk_reviews_error_dialog_title))
                    .setMessage(getString(R.string.talk_reviews_error_dialog_text))
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
            // Returns true after showing the too-early dialog, so submitReviews stops.
            return true;
        } catch (Exception e) {
            // ignore
        }
        // Any exception while reading the dates ends up here and allows the submission.
        return false;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        if (id == 26) {
            return DialogFactory.createDialogFromResources(getContext(), R.string.reminder_hint_text, R.string.reminder_text, R.string.yes_text, R.string.no_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.openUri(AppUriBuilder.settingsUri("fav"));
                    dismissFragment();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            }, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    EyeGuideCFApp.getInstance().putBoolPref("reminderHintShown", true);
                }
            });
        }
        return super.createDialog(id, args);
    }

    /**
     * Speaker names and logo file names are parallel arrays matched by index, so the logo array
     * must be at least as long as the name array.
     */
    protected void bindSponsors(LayoutInflater inflater, View parent) {
        String[] names = talk.getSpeakerArray();
        if (names == null || names.length == 0) {
            return;
        }
        String[] logos = talk.getSpeakers();
        LinearLayout container = ViewFinder.findLinearLayout(parent, R.id.talk_details_sponsor_container);
        container.setVisibility(View.VISIBLE);
        // Rows are added only while the container holds just its header, so binding again does not
        // duplicate them.
        if (container.getChildCount() == 1) {
            for (int i = 0; i < names.length; ) {
                // i is incremented inside the constructor call, so the last argument is true for
                // every row except the last, and i - 1 below is the current index. Example: three
                // names give true, true, false.
                DetailListItem item = new DetailListItem(R.layout.detail_sponsor_list_item, inflater, container, getResources(), ++i < names.length);
                item.setTexts(new String[]{names[i - 1]});
                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(logos[i - 1])) {
                    File file = StorageManager.INSTANCE.getEventsDir(logos[i - 1]);
                    if (file != null) {
                        bitmap = decodeScaledBitmap(file);
                        if (bitmap != null) {
                            item.setLeftImage(new BitmapDrawable(getResources(), bitmap));
                        }
                    }
                }
                item.setRightImage(null);
                // With no decodable logo, the left image is set from a null file.
                if (bitmap == null) {
                    item.setLeftImageFile((File) null);
                }
                container.addView(item.getView());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The title button is also favButton. Toggling the favourite refreshes the listener. The
        // reminder hint dialog follows only when the rank has flag bit 8, talk reminders are
        // enabled and the hint has not been shown before.
        if (v.equals(favButton)) {
            FlaggedItem item = talk;
            setFavStatus(item, item.resolveRecord());
            listener.refresh();
            if (FlagUtils.hasFlagBits(Integer.valueOf(talk.getRank()), Integer.valueOf(8)) && SyncManager.getInstance().isTalkRemindersEnabled()) {
                // display reminder hint dialog
                if (!EyeGuideCFApp.getInstance().getBoolPrefOr("reminderHintShown", false)) {
                    showState(26);
                }
            }
        } else if (v.equals(openAddressButton)) {
            showMapsDialog(talk.getFullDescription());
        } else if (v.equals(exportAddressButton)) {
            Intent intent = IntentUtils.buildAddressContactIntent(talk);
            AnalyticsTracker.getInstance().trackModelExport((FlaggedItem) talk);
            startActivitySafely(intent);
        } else if (v.equals(beginButton) || v.equals(exportTalkButton)) {
            IntentUtils.addCalendarEvent(getActivity(), talk);
        } else if (v.equals(votingButton)) {
            // Voting opens only on the talk's calendar day, checked by matching year and day of
            // year; on any other day a message dialog appears.
            Calendar today = Calendar.getInstance();
            today.setTime(new Date());

            Calendar talkDate = Calendar.getInstance();
            talkDate.setTime(talk.getBeginDate());

            if (today.get(Calendar.YEAR) == talkDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == talkDate.get(Calendar.DAY_OF_YEAR)) {
                String votingId = AppConfig.getVotingLink(talk);
                listener.openUri(AppUriBuilder.votingUri(votingId));
            } else {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setMessage(R.string.voting_msg_text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                dialog.show();
            }
        } else if (v.equals(infoMoreButton) || v.equals(infoClickerView)) {
            // The WebView is also registered with this listener, but only the more button and the
            // overlay reach openInfo, and only when a long info text exists.
            if (talk.getInfoLanguage() != null && !TextUtils.isEmpty(talk.getInfoLanguage())) {
                openInfo();
            }
        } else if (v.equals(reservationButton)) {
            toggleReservation();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_talk_details, container, false);
        this.inflater = inflater;

        String locator = UriRouter.getIdentifier(uri);

        // The q parameter becomes searchTerm, which prepareData and openInfo use.
        searchTerm = uri.getQueryParameter("q");

        // The URI host decides the lookup: the company appointment host uses getTalk, everything
        // else getLecture.
        if (uri.getHost().equalsIgnoreCase(EyeGuideCFApp.getInstance().companyAppointmentHost)) {
            talk = Repository.getTalk(locator);
        } else {
            talk = Repository.getLecture(locator);
        }
        if (talk == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }

        // Stores the talk in the inherited lecture field that the base class works with.
        lecture = talk;
        applyTitleFromUri(uri);
        if (!noTracking) {
            try {
                // The reminder=true query parameter marks a view opened from a reminder. Tracking
                // errors are only logged, so the screen still builds.
                if (uri.getBooleanQueryParameter("reminder", false)) {
                    AnalyticsTracker.getInstance().trackReminderView(talk);
                } else {
                    AnalyticsTracker.getInstance().trackModelView((AbstractItem) talk);
                }
            } catch (Exception exception) {
                AppLogger.logException(exception);
            }
        }

        // One button serves as both description view and favourite button; onClick recognises it
        // through favButton.
        descriptionView = favButton = (Button) rootView.findViewById(R.id.talk_details_title);
        subtitle = rootView.findViewById(R.id.talk_details_subtitle);
        parentTalkButton = rootView.findViewById(R.id.talk_details_parent_talk);
        thumbnailContainer = rootView.findViewById(R.id.talk_details_extres_container);
        TableLayout standLayout = rootView.findViewById(R.id.talk_details_stand_container);

        openAddressButton = (Button) rootView.findViewById(R.id.talk_details_open_address);
        openAddressButton.setOnClickListener(this);

        exportAddressButton = (Button) rootView.findViewById(R.id.talk_details_export_address);
        exportAddressButton.setOnClickListener(this);

        reservationButton = (TextView) rootView.findViewById(R.id.talk_details_reservation_button);
        reservationText = rootView.findViewById(R.id.talk_details_reservation_text);
        reservationButton.setOnClickListener(this);
        // The initial visibility follows only the config. checkReservationStatus later hides it
        // again when no participants are allowed.
        setReservationVisible(AppConfig.hasEventRegistrationUrl());

        // When no stand row was added, the talk falls back to a postal address or a room button.
        // The room comes from the location, or from the joined values when the location is empty.
        if (!populateStands(standLayout, talk, inflater, talk.getLocation())) {
            String room = TextUtils.isEmpty(talk.getLocation()) ? talk.getJoinedValues() : talk
                    .getLocation();
            // A non-empty postal address shows the address buttons instead of the room link.
            if (!TextUtils.isEmpty(talk.getPostalAddress())) {
                openAddressButton.setText(talk.getFullDescription());
                openAddressButton.setVisibility(View.VISIBLE);
                exportAddressButton.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(room)) {
                LinearLayout layout = (LinearLayout) inflater.inflate(
                        R.layout.row_detail_view_stand_link, null);
                Button btn = (Button) layout.findViewById(R.id.details_stand_location_bt);
                btn.setVisibility(View.VISIBLE);
                // A warned talk shows the highlighted room-changed text, as buildSpannedText does
                // for stand rows.
                if(talk.isWarned()) {
                    btn.setText(Html.fromHtml(getString(R.string.room_changed, room)));
                } else {
                    btn.setText(room);
                }
                Button btnSet = (Button) layout.findViewById(R.id.details_set_location_bt);

                // The room button takes all spare width (weight 1), while the set-location button
                // gets weight 0 and is hidden.
                btn.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                btnSet.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0));
                btnSet.setVisibility(View.GONE);

                final String location = room;
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The no-map toast appears on every tap, even when a maps dialog follows.
                        Toast.makeText(getActivity(), getString(R.string.no_map_view_for_booth),
                                Toast.LENGTH_SHORT).show();

                        String[] params = TextUtils.split(location, "\n");
                        if (params.length > 2) {
                            // more than two lines look like an address
                            showMapsDialog(location);
                        }
                    }
                });

                standLayout.addView(layout);
                standLayout.setVisibility(View.VISIBLE);
            }
        }
        beginButton = (Button) rootView.findViewById(R.id.talk_details_begin);
        exportTalkButton = (Button) rootView.findViewById(R.id.talk_details_export_talk);

        votingButton = (Button) rootView.findViewById(R.id.talk_details_voting);
        votingButton.setOnClickListener(this);

        titleView = (TextView) rootView.findViewById(R.id.notes_view);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
        gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
        imageContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);

        webView = (WebView) rootView.findViewById(R.id.talk_details_info);
        webView.setOnClickListener(this);
        infoMoreButton = (Button) rootView.findViewById(R.id.talk_details_info_more);
        infoMoreButton.setVisibility(View.GONE);
        infoMoreButton.setOnClickListener(this);

        infoClickerView = rootView.findViewById(R.id.talk_details_info_clicker);
        infoClickerView.setVisibility(View.GONE);
        infoClickerView.setOnClickListener(this);

        beginButton.setOnClickListener(this);
        exportTalkButton.setOnClickListener(this);

        // Hides the soft keyboard after the current message, once the view has been attached.
        new Handler().post(hideKeyboardRunnable);

        categoryName = (TextView) rootView.findViewById(R.id.talk_details_category_name);

        handler = new Handler();

        return rootView;
    }

    /**
     * Attached to the WebView on Lollipop and later by bindTalkInfo, so releasing a touch on the
     * info text opens the full info.
     */
    private class ActionTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    event.getEventTime();
                    break;
                case MotionEvent.ACTION_UP:
                    openInfo();
                    break;
            }
            // Returns false so the WebView still handles the event; openInfo runs on every
            // ACTION_UP.
            return false;
        }
    }

    @Override
    protected Spanned buildSpannedText(Stand stand, String stand2) {
        // a changed room gets the highlighted text
        if(talk.isWarned()) {
            return Html.fromHtml(getString(R.string.room_changed, stand2));
        } else {
            return super.buildSpannedText(stand, stand2);
        }
    }

    private void startReservationAnimation() {
        // Fades the reservation icon's alpha from 0 to 1 over two seconds and back, without end.
        // Each resume creates a new animator in the field that onStop ends.
        reservationAnimator = ObjectAnimator.ofPropertyValuesHolder(rootView.findViewById(R.id.iv_reservation),
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
        reservationAnimator.setDuration(2000);
        reservationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        reservationAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        reservationAnimator.start();
    }
}
