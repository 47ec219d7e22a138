/*
 * Shows one matchmaking attendee and lets the signed-in user reach or contact them. loadData takes
 * the attendee key from the fragment URI and looks the person up among the stored user's contacts.
 * If the person is not there, it fetches them with a join request while blocking on a semaphore,
 * then trims multi-key topic selections, and keeps the result in the shared person field.
 * prepareData reads that field to bind the contact buttons, photo, company and headline texts and
 * the contact-request area. It then renders interests either as HTML into a WebView from a stored
 * template or as native text views in three containers. While the fragment is started,
 * ConfirmReceiver listens for a confirmation broadcast about this person and switches the screen
 * to the accepted state, and onClick routes each button to its dialer, mail, contact, web, chat or
 * favorite action.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.contacts.model.ThemeSelection;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.list.filter.ThemeFilterEntry;
import de.teldatix.android.eyeguidecf.net.request.ResponseCallback;
import de.teldatix.android.eyeguidecf.detail.DetailFragment;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentUtils;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;
import de.teldatix.android.eyeguidecf.util.StringUtils;
import de.teldatix.android.eyeguidecf.util.UriRouter;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A detail fragment depicting an attendee in the Matchmaking feature.
 */
public class MatchmakingPersonDetailFragment extends DetailFragment implements View.OnClickListener {
    private WebView interestsView;
    private Button phoneButton;
    private Button mobileButton;
    private Button faxButton;
    private Button webButton;
    private Button mailButton;
    private Button addContactButton;

    private TextView nameText;
    private TextView companyInfoText;

    private TextView headlineText;

    private TextView contactRequestText;
    private TextView contactLanguageText;
    private View separatorView;
    private Button contactRequestButton;
    private EditText contactRequestInput;
    private ViewGroup contactRequestContainer;
    private Button acceptRequestButton;
    private Button chatButton;

    private ViewGroup genericContainer;
    private ViewGroup offerContainer;
    private ViewGroup searchContainer;

    /**
     * Attendee being shown. loadData writes it, and it stays null when the key cannot be resolved
     * or no user is stored; prepareData, populateMenu and the receiver all read it.
     */
    private Contact person;

    private CircleImageView photoView;
    /**
     * A single receiver instance is registered in onStart and unregistered in onStop, so both
     * calls must use this same object.
     */
    ConfirmReceiver confirmReceiver = new ConfirmReceiver();

    /**
     * Query without a selection, used only to look up the display title of a theme key through
     * findOne(LoadMode.LIST, theme) when building interest headings.
     */
    ThemeQuery labelProvider = new ThemeQuery();

    @Override
    public int getContentType() {
        return R.menu.menu_person_fragment;
    }

    /**
     * @return Liefert immer {@code true}.
     */
    @Override
    protected boolean needsPreload() {
        return true;
    }

    /**
     * @return Liefert immer {@code true}.
     */
    @Override
    protected boolean hasDefaultState() {
        return true;
    }

    /**
     * @return Liefert immer {@code null}.
     */
    @Override
    protected String getPictureNoteFileName() {
        return null;
    }

    private void registerConfirmReceiver() {
        try {
            IntentFilter matchmakingIntent = new IntentFilter();
            matchmakingIntent.addAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM");
            // On API 33 and above the receiver is registered as not exported, so broadcasts from
            // other apps are not delivered to it; older versions take no such flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(confirmReceiver, matchmakingIntent, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(confirmReceiver, matchmakingIntent);
            }
        } catch (Exception e) {
            // A registration failure is printed and swallowed, so onStart still goes on to the
            // superclass call.
            e.printStackTrace();
        }
    }

    private void unregisterConfirmReceiver() {
        // Called from onStop to undo the registration made in onStart, so no confirmation
        // broadcasts are handled after the fragment stops.
        getContext().unregisterReceiver(confirmReceiver);
    }

    /**
     * Handles the in-app confirm broadcast. Only an intent whose peer_id extra equals the shown
     * person's key switches the screen to the accepted state; broadcasts about other people are
     * ignored.
     */
    class ConfirmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String reqPerson = intent.getStringExtra("peer_id");
                if (reqPerson != null && reqPerson.equals(person.getKey())) {
                    markRequestAccepted();
                }
            } catch (Exception e) {
                // Errors while handling the broadcast are logged rather than rethrown.
                AppLogger.logException(e);
            }
        }
    }

    @Override
    protected void prepareData() throws JSONException {
        super.prepareData();

        // Empty state: when loadData could not resolve an attendee, the fragment leaves through
        // navigateBack before any view is bound.
        if (person == null) {
            listener.navigateBack();
            return;
        }
        // The favorite button appears only when the feature is enabled and the person is visible;
        // its label follows the person's rank through favoriteButtonTextRes.
        if (AppConfig.isPersonFavoritesEnabled() && person.isVisible()) {
            setFavoriteButton(getString(favoriteButtonTextRes()), person, this);
        } else {
            favButton.setVisibility(View.GONE);
        }

        // bindButton receives the raw field value as the button text and this fragment as the
        // click listener; onClick later tells the buttons apart by identity.
        phoneButton = bindButton(person.getPhone(), R.id.person_details_phone, this);
        mobileButton = bindButton(person.getMobile(), R.id.person_details_mobile, this);
        faxButton = bindButton(person.getFax(), R.id.person_details_fax, this);
        webButton = bindButton(person.getWeb(), R.id.person_details_web, this);
        mailButton = bindButton(person.getEmail(), R.id.person_details_mail, this);

        // The save-contact button gets a text only when the person has both a name and contact
        // data; otherwise null is passed as the text.
        addContactButton = bindButton(person.hasNameAndContact() ? getString(R.string.save_details_text) : null,
                R.id.person_details_add_contact, this);

        acceptRequestButton = bindButton(getText(R.string.mm_accept_request).toString(), R.id.person_accept_request, this);
        // Accept is offered only for an unconfirmed match that carries a contact URL.
        acceptRequestButton.setVisibility(!person.matchConfirmed
                && !TextUtils.isEmpty(person.getContactUrl()) ? View.VISIBLE : View.GONE);

        chatButton = bindButton(getText(R.string.mm_open_chat).toString(), R.id.person_details_chat, this);
        // Chat shows for a confirmed match or whenever a contact URL exists, so an unconfirmed
        // person with a URL shows both the accept and the chat button.
        chatButton.setVisibility(person.matchConfirmed
                || !TextUtils.isEmpty(person.getContactUrl()) ? View.VISIBLE : View.GONE);

        // Circular cropping is turned on only when an image string is present; a null or empty
        // image leaves the view uncropped.
        if(person.getImage() != null && !person.getImage().isEmpty()) {
            photoView.setDisableCircularTransformation(false);
        } else {
            photoView.setDisableCircularTransformation(true);
        }

        // The placeholder covers the loading time, and the listener switches the view to uncropped
        // if loading fails.
        RequestBuilder<Drawable> request = Glide.with(getContext()).load(person.getImage())
                .apply(new RequestOptions().placeholder(R.drawable.person_big));
        request.listener(createImageLoadListener());
        request.into(photoView);

        nameText.setText(person.getName());

        // Builds one info line from company and position joined by the separator string. For
        // example, company Acme and position CTO give "Acme <separator> CTO", a position alone
        // gives "CTO", and neither hides the text view.
        String company = "";
        // Tracks whether anything above the separator is shown. It turns false when the company
        // line or the headline is filled, so the separator is hidden only when both are absent.
        boolean noCompanyInfo = true;
        if (!StringUtils.isNullOrEmpty(person.getCompany())) {
            company += person.getCompany();
            if (!StringUtils.isNullOrEmpty(person.getPosition())) {
                company += " " + getString(R.string.person_detail_info_separator) + " " + person.getPosition();
            }
        } else if (!StringUtils.isNullOrEmpty(person.getPosition())) {
            company += person.getPosition();
        }
        if (!company.isEmpty()) {
            companyInfoText.setText(company);
            noCompanyInfo = false;
        } else {
            hideView(companyInfoText);
        }

        if (TextUtils.isEmpty(person.getHeadline())) {
            hideView(headlineText);
        } else {
            showView(headlineText);
            // The headline is shown inside literal double quotes, e.g. Hello becomes "Hello".
            String headline = "\"" + person.getHeadline() + "\"";
            headlineText.setText(headline);
            noCompanyInfo = false;
        }

        if(noCompanyInfo) {
            hideView(separatorView);
        }

        // Three states are handled here. A confirmed match hides the whole area. A request already
        // sent without a contact URL shows the pending text with button and input hidden. No
        // request yet offers the language hint and the send dialog. A sent request that has a
        // contact URL matches none of the branches and keeps the area as inflated.
        if(person.matchConfirmed) {
            contactRequestContainer.setVisibility(View.GONE);
        } else if(person.matchRequested && TextUtils.isEmpty(person.getContactUrl())) {
            contactRequestButton.setVisibility(View.GONE);
            contactRequestInput.setVisibility(View.GONE);
            contactRequestText.setText(R.string.mm_contact_request_pending);
        } else if(!person.matchRequested) {
            if (!TextUtils.isEmpty(person.getLanguage())) {
                // Names the person's language in the app's language, e.g. app language en and
                // person language de give German. An empty display name leaves the hint's
                // visibility unchanged.
                Locale current = new Locale(AppConfig.getLanguage());
                Locale prefered = new Locale(person.getLanguage());
                String preferedLanguage = prefered.getDisplayLanguage(current);
                if (!TextUtils.isEmpty(preferedLanguage)) {
                    contactLanguageText.setText(String.format(getString(R.string.mm_contact_request_preferred_language), preferedLanguage));
                    contactLanguageText.setVisibility(View.VISIBLE);
                }
            }
            // Sending needs confirmation first. The dialog can be cancelled by back or by touching
            // outside it, and the negative button only closes it.
            contactRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.mm_send_contact_request_confirmation,
                            person.getName()));
                    builder.setTitle(R.string.mm_matchmaking);
                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the typed note with the stored user's key as sender and the
                            // shown person's key as recipient.
                            AbstractItem user = MatchmakingApi.loadUser(getContext());
                            MatchmakingApi.sendContactMessage(getContext(), new ResponseCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        // When handleError reports false for the reply, the button
                                        // and input are disabled and the button shows the sent
                                        // label, so the request is not sent again from this
                                        // screen.
                                        if (!MatchmakingUtils.handleError(json, true, getContext())) {
                                            contactRequestButton.setEnabled(false);
                                            contactRequestInput.setEnabled(false);
                                            contactRequestButton.setText(R.string.mm_contact_request_send);
                                        }
                                    } catch (JSONException e) {
                                        AppLogger.logException(e);
                                    }
                                }

                                @Override
                                public void onHttpError(int statusCode, String responseStr) {
                                    // A 403 marks the stored user as not visible, saves it, shows
                                    // the confirmation-lost toast and leaves the screen. A 410
                                    // reports the user as not found, and any other status shows
                                    // the generic network error.
                                    if(statusCode == 403) {
                                        VCardContact contact = MatchmakingApi.loadUser(EyeGuideCFApp.getInstance().getApplicationContext());
                                        contact.isVisible = false;
                                        MatchmakingApi.saveUser(contact);
                                        MatchmakingUtils.showConfirmationLostToast(EyeGuideCFApp.getInstance().getApplicationContext());
                                        listener.navigateBack();
                                    } else if (statusCode == 410) {
                                        MatchmakingUtils.showErrorDialog(getContext(), R.string.mm_error_user_not_found);
                                    } else {
                                        MatchmakingUtils.showNetworkErrorDialog(getContext());
                                    }
                                }

                                @Override
                                public void onException(Exception e) {
                                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                                }
                            }, user.getKey(), person.getKey(), contactRequestInput.getText().toString());
                        }
                    });
                    builder.setCancelable(true);
                    AlertDialog invReqConfirmDialog = builder.create();
                    invReqConfirmDialog.setCanceledOnTouchOutside(true);
                    invReqConfirmDialog.show();
                }
            });
        }

        // Interests are rendered last; then the root view, hidden in createContentView, is made
        // visible.
        showInterests();
        rootView.setVisibility(View.VISIBLE);
    }

    private void showInterests() {
        // The guard makes the interests render only once. Each rendering path makes one of these
        // four views visible, so a repeated prepareData does not append the native views a second
        // time.
        if (person.themes != null && interestsView.getVisibility() != View.VISIBLE && genericContainer.getVisibility() != View.VISIBLE
                && offerContainer.getVisibility() != View.VISIBLE && searchContainer.getVisibility() != View.VISIBLE) {
            // A non-empty stored template selects HTML mode. Otherwise native text views are built
            // and the returned strings go unused.
            String template = StorageManager.INSTANCE.readTextFile("mm_template.html");

            boolean isHtml = !TextUtils.isEmpty(template);
            // The current user's selections mark the common topics. When the current user has not
            // chosen a theme, user is null and nothing in that theme is highlighted.
            Contact currentUser = MatchmakingApi.loadUser(EyeGuideCFApp.getInstance().getApplicationContext());
            String body = "";
            // Themes are walked in the order of AppConfig.getMatchMakingThemes, not the person's
            // map order, and themes the person has not selected are skipped.
            for (String theme : AppConfig.getMatchMakingThemes()) {
                ThemeSelection person = this.person.themes.get(theme);
                if (person != null) {
                    ThemeSelection user = currentUser.themes.get(theme);
                    // A theme with default topics becomes one section; any other theme is split
                    // into an offer group and a search group.
                    if (person.hasDefaultTopics()) {
                        body += buildInterestSection(theme, person, isHtml, user != null ? user.getDefaultTopics() : null);
                    } else {
                        // Common topics are looked up in the current user's inverted group
                        List<String> topics = person.getTopics("offer");
                        List<String> commonTopics = user != null ? user.getTopics(ThemeSelection.invertTheme("offer")) : null;
                        body += buildInterestGroup(theme, topics, this.offerContainer,
                                isHtml, commonTopics);

                        topics = person.getTopics("search");
                        commonTopics = user != null ? user.getTopics(ThemeSelection.invertTheme("search")) : null;
                        body += buildInterestGroup(theme, topics, this.searchContainer,
                                isHtml, commonTopics);
                    }
                }
            }
            if (isHtml) {
                // The ${CONTENT} placeholder is replaced with the built body. Relative resources
                // in the page resolve against the base file URL.
                String html = template.replace("${CONTENT}", body);

                interestsView.loadDataWithBaseURL(getBaseFileUrl(), html, "text/html", "UTF-8", null);
                interestsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Renders one theme's default topics as a heading from labelProvider followed by each topic
     * title. In HTML mode they are appended and returned; in native mode they are added as views
     * to genericContainer and an empty string is returned. A null selection or no default topics
     * yields an empty string.
     */
    private String buildInterestSection(String theme, ThemeSelection person, boolean isHtml, List<String> commonTopics) {
        StringBuilder builder = new StringBuilder();
        if (person != null) {
            List<String> selections = person.getDefaultTopics();
            if (selections != null && selections.size() > 0) {
                // The theme key is looked up in list mode only to get its title for the heading.
                ThemeRecord section = (ThemeRecord) labelProvider.findOne(LoadMode.LIST, theme);
                String themeTitle = section.getTitle();
                if (isHtml) {
                    builder.append("<h3 class='egcfMMHeaderText'>");
                    builder.append(themeTitle);
                    builder.append("</h3>");
                } else {
                    genericContainer.setVisibility(View.VISIBLE);
                    TextView titleText = new TextView(getContext());
                    genericContainer.addView(titleText);
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    titleText.setText(themeTitle);
                    titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_color));
                    titleText.setTypeface(Typeface.DEFAULT_BOLD);
                    ((LinearLayout.LayoutParams)titleText.getLayoutParams()).bottomMargin = 8;
                }
                // The selected keys are resolved in detail mode into records that supply each
                // topic's key and title.
                ThemeQuery provider = new ThemeQuery(selections);
                List<ThemeRecord> themes = (List) provider.findAll(LoadMode.DETAIL);
                if(isHtml) {
                    builder.append("<ul>");
                }
                for (ThemeRecord topic : themes) {
                    if (isHtml) {
                        // A topic the current user shares gets the class egcfMMCommonInterest and
                        // others get an empty class; when commonTopics is null, no topic is
                        // highlighted.
                        String cssClass = commonTopics != null && commonTopics.contains(topic.getKey()) ? "egcfMMCommonInterest" : "";
                        builder.append("<li class='" + cssClass + "'><a>");
                        builder.append(topic.getTitle());
                        builder.append("</a></li>");
                    } else {
                        TextView topicText = new TextView(getContext());
                        topicText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                        // Native topics are bullet lines, e.g. a title Painting shows as "•
                        // Painting".
                        topicText.setText("\u2022 " + topic.getTitle());
                        genericContainer.addView(topicText);
                    }
                }
                if(isHtml) {
                    builder.append("</ul>");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Renders one offer or search group of a theme, either into the given container or as HTML.
     * Null or empty topicKeys produce nothing and return an empty string.
     */
    private String buildInterestGroup(String theme, List<String> topicKeys, ViewGroup container,
                                      boolean isHtml, List<String> commonTopics) {
        StringBuilder builder = new StringBuilder();
        if (topicKeys != null && topicKeys.size() > 0) {
            ThemeQuery provider = new ThemeQuery(topicKeys);
            List<ThemeRecord> topics = (List) provider.findAll(LoadMode.DETAIL);
            ThemeRecord topCategory = (ThemeRecord) labelProvider.findOne(LoadMode.LIST, theme);
            String header = topCategory.getTitle();
            if (isHtml) {
                // In HTML mode the group label is read from the container's first child view,
                // which comes from the inflated layout. The theme title follows as a second
                // heading ending with a colon.
                TextView titleText = (TextView) container.getChildAt(0);
                builder.append("<h3 class='egcfMMHeaderText'>");
                builder.append(titleText.getText());
                builder.append("</h3>");
                builder.append("<h3 class='egcfMMTitleText'>");
                builder.append(header);
                builder.append(":");
                builder.append("</h3>");
            } else {
                // Native mode makes the container visible and adds a bold theme heading after
                // whatever views it already holds.
                container.setVisibility(View.VISIBLE);
                TextView headerText = new TextView(getContext());
                container.addView(headerText);
                ((LinearLayout.LayoutParams)headerText.getLayoutParams()).topMargin = 16;
                ((LinearLayout.LayoutParams)headerText.getLayoutParams()).bottomMargin = 8;
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                headerText.setText(header);
                headerText.setTypeface(Typeface.DEFAULT_BOLD);
            }
            // Ten or more topics switch the native layout to one comma-separated text, while fewer
            // topics get one bullet line each. In HTML mode both paths emit the same list items.
            if (topics.size() >= 10) {
                if (isHtml) {
                    for (ThemeRecord topic : topics) {
                        String cssClass = commonTopics != null && commonTopics.contains(topic.getKey()) ? "egcfMMCommonInterest" : "";
                        builder.append("<li class='" + cssClass + "'><a>");
                        builder.append(topic.getTitle());
                        builder.append("</a></li>");
                    }
                } else {
                    // Long lists are shown as one comma separated text
                    TextView textArea = new TextView(getContext());
                    textArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                    StringBuilder content = new StringBuilder();
                    for (int index = 0; index < topics.size(); index++) {
                        ThemeRecord topic = topics.get(index);
                        content.append(topic.getTitle());
                        // No separator follows the last title, so three topics A, B and C read "A,
                        // B, C".
                        if (index < topics.size() - 1) {
                            content.append(", ");
                        }
                    }
                    textArea.setText(content.toString());
                    container.addView(textArea);
                }
            } else {
                for (ThemeRecord topic : topics) {
                    if (isHtml) {
                        String cssClass = commonTopics != null && commonTopics.contains(topic.getKey()) ? "egcfMMCommonInterest" : "";
                        builder.append("<li class='" + cssClass + "'><a>");
                        builder.append(topic.getTitle());
                        builder.append("</a></li>");
                    } else {
                        TextView topicText = new TextView(getContext());
                        topicText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                        topicText.setText("\u2022 " + topic.getTitle());
                        container.addView(topicText);
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Maps the person's rank to the favorite button label: 4 gives the complete text, 8 the delete
     * text, and any other value the add text.
     */
    private int favoriteButtonTextRes() {
        switch (person.getRank()) {
            case 4:
                return R.string.fav_complete_text;
            case 8:
                return R.string.fav_delete_text;
        }
        return R.string.fav_add_text;
    }

    private RequestListener<Drawable> createImageLoadListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Only a failure with a non-null model is logged and switches the photo to
                // uncropped; for a null model the listener just returns false.
                if (model != null) {
                    try {
                        String exceptionMessage = "";
                        if (e != null) {
                            e.printStackTrace();
                            exceptionMessage = e.getMessage();
                        }
                        AppLogger.info("Glide onLoadFailed in MatchmakingPersonDetailFragment " + exceptionMessage);
                        disableCircularImage(photoView);
                    } catch (Exception e1) {
                        AppLogger.logException(e1);
                    }
                }
                // Returning false lets Glide go on with its own failure handling on the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide set the loaded drawable on the photo view as usual.
                return false;
            }
        };
    }

    private void disableCircularImage(final CircleImageView imageView) {
        if(imageView != null) {
            // The change is posted to the main looper, so the view is modified on the UI thread
            // whichever thread reports the failure.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                imageView.setDisableCircularTransformation(true);
            });
        }
    }

    @Override
    protected void loadData() throws Exception {
        // The person key is the identifier part of the fragment URI; a missing key is thrown as an
        // error rather than treated as an empty state.
        String personKey = UriRouter.getIdentifier(uri);
        if (TextUtils.isEmpty(personKey)) {
            throw new Exception("ID is missing");
        }
        // Without a stored matchmaking user nothing is loaded: person stays null and a
        // not-logged-in dialog is posted to the main looper.
        if(MatchmakingApi.loadUser(getContext()) != null) {
            // The person is first looked up among the stored user's known contacts, without a
            // network request.
            person = MatchmakingApi.loadUser(getContext()).findContact(personKey);
            if (person == null) {
                AbstractItem currentUser = MatchmakingApi.loadUser(getContext());
                // Blocks until the request callback has finished
                final Semaphore semaphore = new Semaphore(0);
                // Fallback: a join request with the stored user's key and this person key. A reply
                // that handleError does not flag is parsed into the person.
                MatchmakingApi.joinUser(getContext(), false, new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (!MatchmakingUtils.handleError(json, true, getContext())) {
                                person = Contact.fromJson(json);
                            }
                        } catch (JSONException e) {
                            AppLogger.logTypedException(MatchmakingPersonDetailFragment.class, e);
                        }
                        semaphore.release();
                    }

                    @Override
                    public void onHttpError(int statusCode, String responseStr) {
                        // Unlike the send path, a 403 here hides and saves the stored user and
                        // shows the toast without navigating back itself.
                        if(statusCode == 403) {
                            VCardContact contact = MatchmakingApi.loadUser(EyeGuideCFApp.getInstance().getApplicationContext());
                            contact.isVisible = false;
                            MatchmakingApi.saveUser(contact);
                            MatchmakingUtils.showConfirmationLostToast(EyeGuideCFApp.getInstance().getApplicationContext());
                        } else {
                            MatchmakingUtils.showNetworkErrorDialog(getContext());
                        }
                        semaphore.release();
                    }

                    @Override
                    public void onException(Exception e) {
                        MatchmakingUtils.showNetworkErrorDialog(getContext());
                        semaphore.release();
                    }
                }, currentUser.getKey(), personKey);
                // Waits for one permit. Each of the three callback methods releases exactly once
                // after handling its outcome, so this returns on success, HTTP error or exception
                // alike.
                semaphore.acquire();
                // Returning with person still null is not an error here: prepareData() then
                // reports the empty state through listener.navigateBack().
                if (person == null) {
                    AppLogger.info("Person not found: " + personKey);
                    return;
                }
            }

            // Each topic group with more than one key is replaced by
            // ThemeFilterEntry.reduceSelection's result for that theme; groups with zero or one
            // key are kept as they are.
            if(person.themes != null) {
                for (String theme : person.themes.keySet()) {
                    ThemeSelection topic = person.themes.get(theme);
                    Collection<String> groups = ThemeSelection.getThemeKeys();
                    for (String group : groups) {
                        List<String> themeKeys = topic.getTopics(group);
                        if (themeKeys != null && themeKeys.size() > 1) {
                            List<String> reducedKeys = ThemeFilterEntry.reduceSelection(theme, themeKeys);
                            topic.putTopics(group, reducedKeys);
                        }
                    }
                }
            }
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                MatchmakingUtils.showErrorDialog(getContext(), R.string.mm_error_not_logged_in);
            });
        }

        try {
            if (person != null) {
                // Only a resolved person is tracked, and a tracking failure is logged instead of
                // failing the load.
                AnalyticsTracker.getInstance().trackModelView((AbstractItem) person);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        // A missing URI fails view creation, since loadData needs the URI to get the person key.
        if (uri == null) {
            throw new Exception("Invalid uri");
        }
        // Only views used by prepareData and the interest rendering are looked up here; the
        // contact, accept and chat buttons are bound later in prepareData through bindButton.
        View view = inflater.inflate(R.layout.fragment_matchmaking_person_details, container, false);
        photoView = (CircleImageView) view.findViewById(R.id.person_details_image);
        genericContainer = (ViewGroup) view.findViewById(R.id.person_details_generic_container);
        searchContainer = (ViewGroup) view.findViewById(R.id.person_details_search_container);
        offerContainer = (ViewGroup) view.findViewById(R.id.person_details_offer_container);
        interestsView = (WebView) view.findViewById(R.id.person_details_interests);
        nameText = (TextView) view.findViewById(R.id.person_details_name);
        companyInfoText = (TextView) view.findViewById(R.id.person_details_company_info);
        headlineText = (TextView) view.findViewById(R.id.person_details_headline);
        separatorView = view.findViewById(R.id.person_details_info_separator);
        // favButton is the inherited field that setFavoriteButton and onClick work with.
        favButton = (Button) view.findViewById(R.id.person_details_fav_button);

        contactRequestContainer = (ViewGroup) view.findViewById(R.id.contact_request_container);
        contactRequestInput = (EditText) view.findViewById(R.id.contact_request_text_input);
        contactRequestButton = (Button) view.findViewById(R.id.contact_request_button);
        contactRequestText = (TextView) view.findViewById(R.id.contact_request_text);
        contactLanguageText = (TextView) view.findViewById(R.id.contact_request_language_text);

        // Stays hidden until prepareData() has filled in the content.
        view.setVisibility(View.GONE);

        return view;
    }

    /**
     * Switches to the accepted state: the in-memory person is marked confirmed, chat is shown, and
     * the accept button and the request area are hidden. The null checks cover a broadcast that
     * arrives before prepareData has bound the buttons.
     */
    protected void markRequestAccepted() {
        person.matchConfirmed = true;
        if(chatButton != null) {
            chatButton.setVisibility(View.VISIBLE);
        }
        if(acceptRequestButton != null) {
            acceptRequestButton.setVisibility(View.GONE);
        }
        if(contactRequestContainer != null) {
            contactRequestContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        // Registration happens on each start and is undone on each stop, so confirmations are
        // handled only while the fragment is started.
        registerConfirmReceiver();
        super.onStart();
    }

    @Override
    public void onStop() {
        unregisterConfirmReceiver();
        super.onStop();
    }

    @Override
    public void onClick(View view) {

        // Buttons are told apart by identity. Favorite, web, accept and chat return early; phone,
        // mobile, fax, mail and add-contact build an intent for startActivitySafely.
        if (view.equals(favButton)) {
            // After the favorite state changes, the label is recomputed from the rank and the host
            // is asked to refresh.
            setFavStatus(person, person.resolveRecord());
            favButton.setText(favoriteButtonTextRes());
            listener.refresh();
            return;
        }

        if (view.equals(webButton)) {
            openUrl(person.getWeb());
            return;
        }

        Intent intent = null;
        if (view.equals(phoneButton)) {
            intent = buildTelIntent(person.getPhone());
        } else if (view.equals(mobileButton)) {
            intent = buildTelIntent(person.getMobile());
        } else if (view.equals(faxButton)) {
            intent = buildFaxIntent(person.getFax());
        } else if (view.equals(mailButton)) {
            intent = buildMailIntent(person.getEmail());
        } else if(view.equals(addContactButton)) {
            intent = IntentUtils.buildFullContactIntent(person);
        } else if(view.equals(acceptRequestButton)) {
            try {
                // The contact URL is handed to the host as a URI, and parse or open failures are
                // logged instead of thrown.
                listener.openUri(Uri.parse(person.getContactUrl()));
            } catch (Exception e) {
                AppLogger.logException(e);
            }
            return;
        } else if(view.equals(chatButton)) {
            listener.openUri(AppUriBuilder.chatUri(person));
            return;
        }
        startActivitySafely(intent);
    }

    @Override
    public void populateMenu(Menu menu) {
        // The paging entries are updated only when a menu exists and a person has been loaded.
        if (menu == null || person == null) {
            return;
        }
        updatePagingMenu(menu);
    }
}
