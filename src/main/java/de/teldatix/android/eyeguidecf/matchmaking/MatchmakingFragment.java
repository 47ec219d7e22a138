/*
 * Drives a matchmaking web page from the user stored through MatchmakingApi. configureWebView
 * pushes state, greeting, photo, QR code, filter lists and chat count into the page as javascript:
 * URLs. shouldOverrideUrlLoading turns links on the matchmaking tab host into sign-in, filter,
 * resend and reload actions. A sign-in redirect arrives as the "callback" query parameter, read in
 * createContentView and handled by loadData, which exchanges codes, fetches JSON and posts profile
 * parsing to the UI thread. The parsers leave theme selections in the filters field, which
 * saveProfileCard moves into the saved contact before submitting it, sometimes after a photo load
 * through ProfileImageTarget.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.cache.CacheManager;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.contacts.model.ThemeSelection;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.list.filter.ThemeFilterDialog;
import de.teldatix.android.eyeguidecf.list.filter.ThemeFilterEntry;
import de.teldatix.android.eyeguidecf.net.request.ResponseCallback;
import de.teldatix.android.eyeguidecf.data.sync.OAuthClient;
import de.teldatix.android.eyeguidecf.data.sync.ServiceEndpoints;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.fragments.GuideWebViewClient;
import de.teldatix.android.eyeguidecf.fragments.WebFragment;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;
import de.teldatix.android.eyeguidecf.util.StringUtils;

import com.github.scribejava.apis.LinkedInApi20;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;

import ezvcard.VCard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchmakingFragment extends WebFragment implements ThemeFilterDialog.FilterCallback, MessageListener {

    /**
     * Theme selections parsed from the last imported profile, keyed by theme root id, or null when
     * nothing was parsed. saveProfileCard copies a non-null map into the new contact and then
     * resets this to null; exchangeCodeAndSave assigns it straight to the stored contact.
     */
    private HashMap<String, ThemeSelection> filters = null;
    /**
     * Theme id and optional per-type key, taken from a filter link before showState(26).
     * createDialog prefills from them and onFilterResult writes back to them. A null filterType
     * selects the theme's default topics instead of a typed list.
     */
    private String filterId;
    private String filterType;
    /**
     * Sign-in redirect taken from the page uri's "callback" query parameter. While it is non-null,
     * needsPreload and hasDefaultState return true; loadData sets it back to null once the
     * redirect has been handled.
     */
    private String callbackUrl;

    /**
     * Receives whether the checkConfirmation reply held a "user" object. It runs only after a
     * reply parses as JSON, never on HTTP errors or exceptions.
     */
    public interface BooleanCallback {
        void onResult(boolean success);
    }

    /**
     * Uploads the stored contact only when its isSelected flag is set; otherwise it returns at
     * once. The flag is cleared on the loaded contact before the request goes out, and a
     * successful reply needs no further work.
     */
    private void submitPendingSelection() {
        VCardContact contact = MatchmakingApi.loadUser(getContext());
        if (contact == null || !contact.isSelected) {
            return;
        }
        contact.isSelected = false;
        MatchmakingUtils.submitProfile(this, contact.toVCard(), new ResponseCallback() {
            @Override
            public void onHttpError(int statusCode, String statusLine) {
                // A 403 hides the profile locally: the contact is saved with isVisible false and
                // the page is redrawn. For a user with key and email, configureWebView then shows
                // state 1 and rechecks through reload(false). Any other status code only shows the
                // network error dialog.
                if (statusCode == 403) {
                    // Loads through the application context, which stays usable when getContext()
                    // would return null after the fragment detaches.
                    VCardContact contact = MatchmakingApi.loadUser(EyeGuideCFApp.getInstance().getApplicationContext());
                    contact.isVisible = false;
                    MatchmakingApi.saveUser(contact);
                    configureWebView(webView, false);
                } else {
                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                }
            }

            @Override
            public void onException(Exception e) {
                MatchmakingUtils.showNetworkErrorDialog(getContext());
            }

            @Override
            public void onSuccess(String body) {}
        });
    }

    /**
     * Builds the authorization URL from OAuthClient's config and has the listener open it, passing
     * the current page uri to the link builder along with it.
     */
    private void openOAuthSignIn() {
        OAuth20Service service = OAuthClient.getInstance().createService(OAuthClient.getAuthConfig());
        String authUrl = service.getAuthorizationUrl();
        listener.openUri(AppUriBuilder.uriForGuideLink(authUrl, uri.toString()));
    }

    /**
     * Same flow as openOAuthSignIn, but with the LinkedIn service from buildLinkedInService and the egcf
     * link form.
     */
    private void openLinkedInSignIn() {
        OAuth20Service linkedinService = buildLinkedInService();
        String authUrl = linkedinService.getAuthorizationUrl();
        listener.openUri(AppUriBuilder.uriForEgcf(authUrl, uri.toString()));
    }

    /**
     * Asks the server to resend the confirmation for the stored user's key. Success redraws the
     * page from the stored state; a 403 is ignored, and any other failure shows the network error
     * dialog.
     */
    private void resendConfirmation() {
        AbstractItem record = MatchmakingApi.loadUser(getContext());
        MatchmakingApi.resendConfirmation(getContext(), new ResponseCallback() {
            @Override
            public void onSuccess(String body) {
                configureWebView(webView, false);
            }

            @Override
            public void onHttpError(int statusCode, String statusLine) {
                if (statusCode != 403) {
                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                }
            }

            @Override
            public void onException(Exception e) {
                MatchmakingUtils.showNetworkErrorDialog(getContext());
            }
        }, record.getKey());
    }

    /**
     * Pushes the summed MATCHMAKING cache count to the page's setChatCount. Nothing is sent unless
     * getWebViewClient() returns a GuideWebViewClient.
     */
    private void updateChatCount() {
        CacheManager mgr = CacheManager.getInstance();
        // Only the MATCHMAKING section is summed, so counts held in other sections never reach the
        // page.
        int count = mgr.sumCounts(new CacheManager.Section[] {CacheManager.Section.MATCHMAKING});
        if (getWebViewClient() instanceof GuideWebViewClient) {
            ((GuideWebViewClient) getWebViewClient()).loadUrlOnMainThread("javascript: setChatCount(" + count + ");");
        }
    }

    /**
     * Rechecks confirmation with no completion callback. checkRss is passed on as showErrors, so
     * reload(false) from configureWebView stays quiet on failures, while the retry link and the
     * confirmation dialog button use reload(true).
     */
    private void reload(boolean checkRss) {
        checkConfirmation(checkRss, null);
    }

    @Override
    protected boolean needsPreload() {
        // True while a sign-in redirect is still waiting in callbackUrl.
        return callbackUrl != null;
    }

    /**
     * Runs blocking token exchanges and HTTP requests for a pending redirect, so it declares the
     * checked I/O, JSON and concurrency exceptions. A user without a stored key goes through the
     * provider branches below; the else branch hands a stored user to exchangeCodeAndSave. The
     * fetch methods post their UI work with runOnUiThread.
     */
    @Override
    protected void loadData() throws IOException, JSONException, InterruptedException, ExecutionException {
        VCardContact contact = MatchmakingApi.loadUser(getContext());
        // handles the OAuth redirect passed in the "callback" query parameter
        if (callbackUrl != null && (contact == null || app.text.StringUtils.isEmpty(contact.getKey()))) {
            if (!app.text.StringUtils.isEmpty("") && callbackUrl.startsWith("")) {
                Uri uri = Uri.parse(callbackUrl);
                String code = uri.getQueryParameter("code");
                if (code != null) {
                    // Cleared before the network calls, so needsPreload and hasDefaultState turn
                    // false even when one of the calls throws.
                    callbackUrl = null;
                    OAuth20Service service = OAuthClient.getInstance().createService(OAuthClient.getAuthConfig());
                    OAuth2AccessToken accessToken = service.getAccessToken(code);
                    // Filters come first. fetchFilterData parses them into the filters field on
                    // this thread, and the UI-thread save started by fetchProfile then moves them
                    // into the saved contact. In the reverse order, the profile could be saved
                    // before any filters exist.
                    fetchFilterData(service, accessToken);
                    fetchProfile(service, accessToken);
                } else {
                    String error = uri.getQueryParameter("error");
                    // An "access_denied" error ends quietly without a profile. A redirect with
                    // neither a code nor that error throws a RuntimeException carrying the
                    // callback URL.
                    if (error == null || !error.equals("access_denied")) {
                        throw new RuntimeException("No code given: " + callbackUrl);
                    }
                }
            }
            if (!app.text.StringUtils.isEmpty("") && callbackUrl.startsWith("")) {
                // The token is read from the redirect URL's fragment. Whether one is found decides
                // the flag passed to setVmpAuthDone, and a found token is then used to fetch the
                // attendee profile.
                OAuth2AccessToken vmpToken = ServiceEndpoints.parseTokenFragment(callbackUrl);
                if (vmpToken != null) {
                    SyncManager.getInstance().setVmpAuthDone(true);
                    fetchUserProfile(vmpToken);
                } else {
                    SyncManager.getInstance().setVmpAuthDone(false);
                    Uri uri = Uri.parse(callbackUrl);
                    String error = uri.getQueryParameter("error");
                    if (error == null || !error.equals("access_denied")) {
                        throw new RuntimeException("No code given: " + callbackUrl);
                    }
                }
            }
            if (!app.text.StringUtils.isEmpty("") && callbackUrl.startsWith("")) {
                Uri uri = Uri.parse(callbackUrl);
                String linkedinCode = uri.getQueryParameter("code");
                if (linkedinCode != null) {
                    callbackUrl = null;
                    loadLinkedInProfile(linkedinCode);
                } else {
                    String error = uri.getQueryParameter("error");
                    // Both error values checked here end quietly; any other redirect without a
                    // code throws.
                    if (error == null || !(error.equals("user_cancelled_authorize") || error.equals("user_cancelled_login"))) {
                        throw new RuntimeException("No code given: " + callbackUrl);
                    }
                }
            }
            // Cleared on every path through this branch, including the quiet cancel cases, so the
            // redirect is handled only once.
            callbackUrl = null;
        } else if (!app.text.StringUtils.isEmpty("") && callbackUrl.startsWith("")) {
            // For a user who already has a key, the code is exchanged for filters only, which are
            // then saved and registered again.
            exchangeCodeAndSave(contact);
        }
    }

    @Override
    protected boolean hasDefaultState() {
        return callbackUrl != null;
    }

    /**
     * Both openLinkedInSignIn and loadLinkedInProfile build the service here, so the authorization
     * request and the code exchange carry the same client settings, callback and scope.
     */
    OAuth20Service buildLinkedInService() {
        ServiceBuilder configBuilder = new ServiceBuilder();
        configBuilder.apiKey("");
        configBuilder.apiSecret("");
        configBuilder.callback("");
        // Scopes are joined with a space, giving "r_liteprofile r_emailaddress".
        String scope = TextUtils.join(" ", new String[] {"r_liteprofile", "r_emailaddress"});
        configBuilder.scope(scope);
        return configBuilder.build(LinkedInApi20.instance());
    }

    @Override
    public void onStart() {
        // Paired with removeListener in onStop, so the fragment stays registered with
        // MatchmakingManager only from start to stop.
        MatchmakingManager.getInstance().addListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        MatchmakingManager.getInstance().removeListener(this);
        super.onStop();
    }

    /**
     * Sends one setMMFilterSelection call for each pair of UI theme key and configured matchmaking
     * theme; for example, two keys and three themes give six calls. A theme with no stored
     * selection, or no topics for that key, is sent as the red "none selected" note from
     * buildFilterLinks.
     */
    private void sendFilterSelection(WebView inputWebView) {
        Contact contact = MatchmakingApi.loadUser(getContext());
        String[] themeNames = AppConfig.getMatchMakingThemes();
        for (String uiTheme : ThemeSelection.getThemeKeys()) {
            for (String filterTheme : themeNames) {
                ThemeSelection sel = contact.themes.get(filterTheme);
                List<String> topics = null;
                if (sel != null) {
                    topics = sel.getTopics(uiTheme);
                }
                // Lists with more than one topic are first reduced by
                // ThemeFilterEntry.reduceSelection; a single topic is shown as it is.
                if (topics != null && topics.size() > 1) {
                    topics = ThemeFilterEntry.reduceSelection(filterTheme, topics);
                }
                String content = buildFilterLinks(filterTheme, uiTheme, topics);
                inputWebView.loadUrl(String.format("javascript:setMMFilterSelection(%s, %s, %s);",
                        StringUtils.quote(filterTheme), StringUtils.quote(uiTheme), StringUtils.quote(content)));
            }
        }
    }

    private void applyProfileToWebView(WebView webView) {
        VCardContact vcard = MatchmakingApi.loadUser(getContext());
        // The name is only quoted, while the headline is also HTML-escaped before quoting. An
        // empty headline still sends an empty second argument, so the page gets the same
        // two-argument call either way.
        String quotedName = StringUtils.quote(vcard.getDisplayName());
        if (app.text.StringUtils.isEmpty(vcard.getHeadline())) {
            webView.loadUrl("javascript:setMMGreeting(" + quotedName + ", \"\")");
        } else {
            String quotedHeadline = StringUtils.quote(StringUtils.escapeHtml(vcard.getHeadline()));
            webView.loadUrl("javascript:setMMGreeting(" + quotedName + ", " + quotedHeadline + ")");
        }
        if (vcard.getImage() != null && !vcard.getImage().isEmpty()) {
            webView.loadUrl("javascript:setMMProfileImage(" + StringUtils.quote(vcard.getImage()) + ")");
        } else {
            // An empty string is sent when there is no image, so the page receives the call in
            // both cases.
            webView.loadUrl("javascript:setMMProfileImage(\"\")");
        }
        if (AppConfig.isPersonFavoritesFromQRCodeEnabled()) {
            // buildContactQr returns null without an activity or when encoding fails, and then no
            // QR call is made. NO_WRAP Base64 contains no quotes or line breaks, so the text can
            // sit inside the literal double quotes without escaping.
            String qrcode = buildContactQr(vcard);
            if (!app.text.StringUtils.isEmpty(qrcode)) {
                webView.loadUrl("javascript:setMMQRCode(\"" + qrcode + "\")");
            }
        }
    }

    /**
     * Exchanges the LinkedIn code for a token. With that token it makes two signed GETs, one for
     * the name and profile picture streams and one for the email address, and parses each body as
     * JSON on the calling thread. Both objects go to parseLinkedInProfile on the UI thread;
     * without an attached activity, the result is dropped.
     */
    private void loadLinkedInProfile(String linkedinCode) throws IOException, JSONException, InterruptedException, ExecutionException {
        OAuth20Service linkedinService = buildLinkedInService();
        OAuth2AccessToken authToken = linkedinService.getAccessToken(linkedinCode);
        OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.linkedin.com/v2/me?projection=(id,localizedFirstName,localizedLastName,profilePicture(displayImage~:playableStreams))");
        linkedinService.signRequest(authToken, request);
        String body = linkedinService.execute(request).getBody();
        JSONObject ownProfile = new JSONObject(body);
        request = new OAuthRequest(Verb.GET, "https://api.linkedin.com/v2/emailAddress?q=members&projection=(elements*(handle~))");
        linkedinService.signRequest(authToken, request);
        body = linkedinService.execute(request).getBody();
        final JSONObject emailAddress = new JSONObject(body);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parseLinkedInProfile(ownProfile, emailAddress);
                }
            });
        }
    }

    /**
     * Starts the attendee profile sign-in. slotId comes from the link's "title" parameter and goes
     * to AppUriBuilder.uriForSlot together with the auth URL and the current page uri.
     */
    private void openAttendeeProfileAuth(String slotId) {
        OAuth20Service service = ServiceEndpoints.getInstance().createService(ServiceEndpoints.getAttendeeProfileAuthRequest());
        String authUrl = service.getAuthorizationUrl();
        listener.openUri(AppUriBuilder.uriForSlot(authUrl, slotId, uri.toString()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any stored contact still flagged isSelected is uploaded as soon as the fragment is
        // created.
        submitPendingSelection();
    }

    @Override
    protected void onPageCommitVisible(WebView view) {
        // Each page that becomes visible gets the current state pushed again, without a forced
        // recheck.
        configureWebView(view, false);
    }

    @Override
    protected void onPreloadError(Exception ex) {
        // The dialog needs a context, so it is skipped when the fragment is no longer attached.
        if (getContext() != null) {
            MatchmakingUtils.showNetworkErrorDialog(getContext());
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // callbackUrl is set before the superclass builds the view, and needsPreload and
        // hasDefaultState depend on it.
        callbackUrl = uri.getQueryParameter("callback");
        return super.createContentView(inflater, container, savedInstanceState);
    }

    /**
     * Handles a redirect code for a user who already exists. The code gives a token, the token
     * gives filters through fetchFilterData, and those replace the contact's themes before the
     * contact is saved and registered again. Without a code, nothing happens and callbackUrl is
     * kept.
     */
    private void exchangeCodeAndSave(VCardContact vcard) throws IOException, JSONException, InterruptedException, ExecutionException {
        Uri callback = Uri.parse(callbackUrl);
        String code = callback.getQueryParameter("code");
        if (code != null) {
            callbackUrl = null;
            OAuth20Service service = OAuthClient.getInstance().createService(OAuthClient.getAuthConfig());
            fetchFilterData(service, service.getAccessToken(code));
            // filters may be null here when parseFilters found nothing, and then the contact's
            // themes become null.
            vcard.themes = filters;
            MatchmakingApi.saveUser(vcard);
            MatchmakingApi.registerUser(getContext(), false, vcard, new ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    // On success the stored user is loaded and saved again. The refresh runs on
                    // the UI thread, and only while an activity is attached.
                    MatchmakingApi.saveUser(MatchmakingApi.loadUser(EyeGuideCFApp.getInstance().getApplicationContext()));
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.refresh();
                            }
                        });
                    }
                }

                @Override
                public void onHttpError(int statusCode, String statusLine) {
                    // A 403 hides the profile locally before refreshing, as submitPendingSelection
                    // does, except that here the listener refreshes instead of configureWebView.
                    if (statusCode == 403) {
                        VCardContact contact = MatchmakingApi.loadUser(EyeGuideCFApp.getInstance().getApplicationContext());
                        contact.isVisible = false;
                        MatchmakingApi.saveUser(contact);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.refresh();
                                }
                            });
                        }
                    } else {
                        MatchmakingUtils.showNetworkErrorDialog(getContext());
                    }
                }

                @Override
                public void onException(Exception e) {
                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                }
            }, vcard.toVCard());
        }
    }

    /**
     * Stores the dialog result in the contact's selection for filterId and creates that selection
     * on first use. Only the values of the filter's first key are taken; an empty filter stores
     * null, which clears the list. The per-type list is used when filterType is set, and the
     * default list otherwise.
     */
    @Override
    public void onFilterResult(Filter filt) {
        VCardContact contact = MatchmakingApi.loadUser(getContext());
        ThemeSelection theme = contact.themes.get(filterId);
        if (theme == null) {
            theme = new ThemeSelection();
            contact.themes.put(filterId, theme);
        }
        List<String> keys = null;
        Collection<String> topics = filt.getKeys();
        if (topics.size() > 0) {
            String firstKey = topics.iterator().next();
            keys = new ArrayList<>(filt.getValuesFor(firstKey));
        }
        if (filterType == null) {
            theme.setDefaultTopics(keys);
        } else {
            theme.putTopics(filterType, keys);
        }
        // The flag marks a pending upload. submitPendingSelection checks it and sends the profile.
        contact.isSelected = true;
        // The page is updated before the upload starts, so it shows the new choice even if the
        // request fails.
        sendFilterSelection(webView);
        submitPendingSelection();
    }

    /**
     * Package-private because ImageFailedRunnable and PhotoReadyRunnable call it after a photo
     * load ends. It builds a contact from the vCard, takes over any pending filters and saves the
     * contact locally. Without an email, the edit page opens with a prompt and nothing is
     * submitted. With one, the vCard itself is submitted and the reply redraws the page.
     */
    void saveProfileCard(VCard vcard, final boolean registrationComplete, final String source) {
        VCardContact vcardContact = new VCardContact();
        vcardContact.loadFromVCard(vcard);
        if (filters != null) {
            vcardContact.themes = filters;
            // Reset so the same filters are not applied to a later import.
            filters = null;
        }
        MatchmakingApi.saveUser(vcardContact);
        // A vCard without an email opens the edit uri built from source and asks for the address
        // instead of submitting.
        if (app.text.StringUtils.isEmpty(vcardContact.getEmail())) {
            Uri uri = AppUriBuilder.editUri(source);
            listener.openUri(uri);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.mm_matchmaking);
            builder.setMessage(R.string.mm_enter_email);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
        } else {
            MatchmakingUtils.submitProfile(this, vcard, new ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    // History is cleared on success and on every failure except a 403.
                    webView.clearHistory();
                    if (getContext() != null) {
                        configureWebView(webView, false);
                        // The attendee profile and OAuth profile imports pass true and only get a
                        // completion note. The LinkedIn import passes false and gets the
                        // confirmation dialog, whose button runs reload(true), a recheck that
                        // shows errors.
                        if (registrationComplete) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(R.string.registration_complete);
                            builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                            builder.create().show();
                        } else {
                            MatchmakingUtils.showConfirmationDialog(getContext(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    reload(true);
                                }
                            });
                        }
                    }
                    // Tracked on every successful submit, even when the fragment has lost its
                    // context and the UI part was skipped.
                    AnalyticsTracker.getInstance().trackMatchmakingLogin(source);
                }

                @Override
                public void onHttpError(int statusCode, String statusLine) {
                    // A 403 leaves the page and history untouched; every other code redraws the
                    // page and shows the network error dialog.
                    if (statusCode != 403) {
                        webView.clearHistory();
                        configureWebView(webView, false);
                        MatchmakingUtils.showNetworkErrorDialog(getContext());
                    }
                }

                @Override
                public void onException(Exception e) {
                    webView.clearHistory();
                    configureWebView(webView, false);
                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                }
            }, registrationComplete);
        }
    }

    /**
     * Signed GET for the OAuth user's own profile, asking for JSON. The body is parsed on the
     * calling thread and handed to onProfileFetched on the UI thread, or dropped when no activity
     * is attached.
     */
    private void fetchProfile(OAuth20Service service, OAuth2AccessToken authToken) throws IOException, JSONException, InterruptedException, ExecutionException {
        OAuthRequest request = new OAuthRequest(Verb.GET, "https://user.services.expo.example/auth/profile");
        request.addHeader("Accept", "application/json");
        service.signRequest(authToken, request);
        String body = service.execute(request).getBody();
        final JSONObject ownProfile = new JSONObject(body);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onProfileFetched(ownProfile);
                }
            });
        }
    }

    /**
     * Sends the stored key and lastChanged to the server and applies the reply: "confirmed" sets
     * isVisible, and a "user" object means a server-side profile exists. The callback runs only
     * after a reply parses, so it never runs on HTTP errors, exceptions or bad JSON. A 403 never
     * shows a dialog; other failures show one only when showErrors is set.
     */
    private void checkConfirmation(final boolean showErrors, final BooleanCallback callback) {
        VCardContact contact = MatchmakingApi.loadUser(getContext());
        MatchmakingApi.updateLastChanged(getContext(), new ResponseCallback() {
            @Override
            public void onSuccess(String body) {
                final VCardContact contact = MatchmakingApi.loadUser(EyeGuideCFApp.getInstance().getApplicationContext());
                try {
                    JSONObject json = new JSONObject(body);
                    contact.isVisible = json.getBoolean("confirmed");
                    boolean hasSavedUser = json.has("user");
                    // Example: {"confirmed":false} saves the contact without redrawing and reports
                    // false. {"confirmed":true} also redraws the page. Any reply with "user"
                    // redraws and reports true.
                    final boolean saveContact = contact.isVisible || hasSavedUser;
                    final boolean hasUser = hasSavedUser;
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            MatchmakingApi.saveUser(contact);
                            if (saveContact) {
                                configureWebView(webView, false);
                            }
                            if (callback != null) {
                                callback.onResult(hasUser);
                            }
                        }
                    };
                    // With a user object, r is passed to loadPhoto together with the parsed user;
                    // without one, r runs at once.
                    if (hasUser) {
                        JSONObject parsed = json.getJSONObject("user");
                        contact.loadPhoto(MatchmakingFragment.this, parsed, r);
                    } else {
                        r.run();
                    }
                } catch (JSONException tr) {
                    AppLogger.logException(tr);
                }
            }

            @Override
            public void onHttpError(int statusCode, String statusLine) {
                if (statusCode != 403 && showErrors) {
                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                }
            }

            @Override
            public void onException(Exception e) {
                if (showErrors) {
                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                }
            }
        }, contact.getKey(), contact.lastChanged);
    }

    /**
     * Builds filters from the category options response and the job data response. Each known
     * option becomes a default topic under its theme root id; unknown options are logged and
     * skipped. The map is replaced on each call and ends as null when nothing was added.
     */
    private void parseFilters(JSONObject ownProfile, JSONObject attribs) {
        List<String> entryData = MatchmakingUtils.getCategoryOptionNames(ownProfile);
        this.filters = new HashMap<>();
        if (entryData != null) {
            for (String entry : entryData) {
                // Option names are looked up with an "MM." prefix; for example, option "abc" is
                // looked up as "MM.abc" and filed under that record's root id.
                ThemeRecord themeData = Repository.getThemeDetail("MM." + entry);
                if (themeData == null) {
                    AppLogger.info("unknown option " + entry);
                    continue;
                }
                String rootId = themeData.getRootId();
                ThemeSelection theme = this.filters.get(rootId);
                if (theme == null) {
                    theme = new ThemeSelection();
                    theme.setDefaultTopics(new ArrayList<String>());
                    this.filters.put(rootId, theme);
                }
                theme.addDefaultTopic(themeData.getKey());
            }

            // add a country group when all of its sub-countries are selected
            ThemeSelection allCountries = this.filters.get("MM.countries");
            if (allCountries != null) {
                List<String> topics = allCountries.getDefaultTopics();
                if (topics != null && topics.size() > 0) {
                    // Example: a country group whose children are A and B is added when both A and
                    // B are selected, even though the group itself was not. A group with no
                    // children keeps allSubCountries true and is added as well.
                    for (ThemeRecord item : Repository.getThemeList("MM.countries")) {
                        if (!topics.contains(item.getKey())) {
                            boolean allSubCountries = true;
                            for (ThemeRecord sub : Repository.getThemeList(item.getKey())) {
                                if (!topics.contains(sub.getKey())) {
                                    allSubCountries = false;
                                    break;
                                }
                            }
                            if (allSubCountries) {
                                allCountries.addDefaultTopic(item.getKey());
                            }
                        }
                    }
                }
            }
        }
        // Handles four job-data properties through parallel arrays. market_segments has a fixed
        // root, and the others take their root from their first known option. A property may be an
        // array or a single string, which is wrapped into a one-element array. Each property's
        // list replaces whatever filters already held for that root.
        if (attribs != null) {
            String[] entries = new String[] { "industries", "market_segments", "field_of_work", "career_level" };
            String[] roots = new String[] { null, "MM.LMarketSegment", null, null };
            for (int i = 0; i < 4; i++) {
                String catId = entries[i];
                try {
                    JSONArray optionNames = attribs.optJSONArray(catId);
                    if (optionNames == null) {
                        // optString returns an empty string for a missing key, so an absent
                        // property is skipped here.
                        String id = attribs.optString(catId);
                        if (!app.text.StringUtils.isEmpty(id)) {
                            optionNames = new JSONArray();
                            optionNames.put(id);
                        }
                    }
                    if (optionNames != null) {
                        List<String> keys = new ArrayList<>();
                        String rootId = roots[i];
                        for (int o = 0; o < optionNames.length(); o++) {
                            String option = optionNames.getString(o);
                            String optionKey = "MM." + option;
                            ThemeRecord themeData = Repository.getThemeDetail(optionKey);
                            if (themeData != null) {
                                if (rootId == null) {
                                    rootId = themeData.getRootId();
                                } else if (!rootId.equals(themeData.getRootId())) {
                                    AppLogger.info("rootId mismatch for property " + option + " (" + rootId + " != " + themeData.getRootId() + ")");
                                    continue;
                                }
                                keys.add(optionKey);
                            }
                        }
                        // For market_segments the root is never null, so an entry is stored even
                        // when none of its options was known, with an empty topic list.
                        if (rootId != null) {
                            ThemeSelection theme = new ThemeSelection();
                            theme.setDefaultTopics(keys);
                            filters.put(rootId, theme);
                        }
                    }
                } catch (JSONException tr) {
                    AppLogger.logException(tr);
                }
            }
        }
        // Null instead of an empty map lets saveProfileCard leave the new contact's themes
        // untouched.
        if (this.filters.isEmpty()) {
            this.filters = null;
        }
    }

    /**
     * Builds a contact QR code as Base64 PNG text for setMMQRCode. Non-empty contact fields go
     * into a bundle inside a zxing ENCODE intent of CONTACT_TYPE, and QRCodeEncoder reads that
     * intent. Returns null when no activity is attached or encoding fails.
     */
    private String buildContactQr(VCardContact contact) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.google.zxing.client.android.ENCODE");
        if (!app.text.StringUtils.isEmpty(contact.getFirstName())) {
            bundle.putString("FIRST_NAME_KEY", contact.getFirstName());
        }
        if (!app.text.StringUtils.isEmpty(contact.getLastName())) {
            bundle.putString("LAST_NAME_KEY", contact.getLastName());
        }
        if (!app.text.StringUtils.isEmpty(contact.getCompany())) {
            bundle.putString("company", contact.getCompany());
        }
        if (!app.text.StringUtils.isEmpty(contact.getPhone())) {
            bundle.putString("phone", contact.getPhone());
        }
        if (!app.text.StringUtils.isEmpty(contact.getEmail())) {
            bundle.putString("email", contact.getEmail());
        }
        if (!app.text.StringUtils.isEmpty(contact.getPosition())) {
            bundle.putString("job_title", contact.getPosition());
        }
        if (!app.text.StringUtils.isEmpty(contact.getWeb())) {
            bundle.putString("URL_KEY", contact.getWeb());
        }
        intent.putExtra("ENCODE_TYPE", "CONTACT_TYPE");
        intent.putExtra("ENCODE_DATA", bundle);
        if (getActivity() != null) {
            try {
                // The code is sized to nine tenths of the view width; for example, a 1080-pixel
                // view gives 972. Integer math multiplies first and then rounds down.
                QRCodeEncoder encoder = new QRCodeEncoder(getActivity(), intent, getView().getWidth() * 9 / 10, true);
                Bitmap bitmap = encoder.encodeAsBitmap();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect. NO_WRAP keeps the
                // Base64 on one line for the JavaScript string.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bitmapData = bos.toByteArray();
                bos.close();
                return Base64.encodeToString(bitmapData, Base64.NO_WRAP);
            } catch (WriterException | IOException tr) {
                AppLogger.logException(tr);
            }
        }
        return null;
    }

    /**
     * Returns the HTML list that sendFilterSelection shows. When no values are given, it returns a red
     * "none selected" note instead.
     */
    private String buildFilterLinks(String filterTheme, String uiTheme, List<String> values) {
        if (values != null && values.size() > 0) {
            ThemeQuery query = new ThemeQuery(values);
            // The query result is cast through a raw List so its items can be read as ThemeRecord.
            List<ThemeRecord> items = (List) query.findAll(LoadMode.DETAIL);
            StringBuilder sb = new StringBuilder();
            sb.append("<ul>");
            for (ThemeRecord item : items) {
                // Every item gets the same link: this tab's "filter" path, with id set to
                // filterTheme and type set to uiTheme. shouldOverrideUrlLoading handles that path
                // and opens the filter dialog for the theme and type. Only the item titles differ.
                sb.append(String.format("<li><a href='egcf-link://%s/%s?%s=%s&%s=%s'>", EyeGuideCFApp.getInstance().matchmakingTab, "filter", "id", filterTheme, "type", uiTheme));
                sb.append(item.getTitleText());
                sb.append("</a></li>");
            }
            sb.append("</ul>");
            return sb.toString();
        } else {
            return "<p style=\"color:red;\">" + getContext().getString(R.string.mm_none_selected) + "</p>";
        }
    }

    /**
     * Turns the attendee profile response into a vCard, a picture URL and filters. A response
     * without "data" but with "errors" shows the first error's title in a dialog and stops; a
     * response with neither key goes on as usual. The result is saved through saveCardWithPhoto as
     * a completed registration from source "vmp".
     */
    private void parseProfile(JSONObject data) {
        if (data.opt("data") == null) {
            if (data.opt("errors") != null) {
                try {
                    JSONArray errors = data.getJSONArray("errors");
                    JSONObject error = errors.getJSONObject(0);
                    String title = error.getString("title");
                    String message = getString(R.string.mm_error_loading_profile);
                    if (!app.text.StringUtils.isEmpty(title)) {
                        message += "\n\"" + title + "\"";
                    }
                    MatchmakingUtils.showErrorDialog(getContext(), message);
                } catch (JSONException ex) {
                    AppLogger.logException(ex);
                }
                return;
            }
        }
        VCard vcard = MatchmakingUtils.toVCardFromAttributes(data);
        String pictureUrl = MatchmakingUtils.getImageUrl(data);
        List<String> visitingDayIds = MatchmakingUtils.getVisitingDays(data);
        List<String> relationshipNames = MatchmakingUtils.getCategoryRelationshipNames(data);
        filters = new HashMap<>();
        // Every visiting day must share the root of the first known one; later days with another
        // root are logged and left out. Ids are looked up as given, without the "MM." prefix used
        // for categories.
        if (visitingDayIds != null && !visitingDayIds.isEmpty()) {
            String myRootId = null;
            ThemeSelection myTheme = new ThemeSelection();
            myTheme.setDefaultTopics(new ArrayList<String>());
            for (int i = 0; i < visitingDayIds.size(); i++) {
                ThemeRecord entry = Repository.getThemeDetail(visitingDayIds.get(i));
                if (entry == null) {
                    AppLogger.error("unknown visiting day: " + visitingDayIds.get(i));
                    continue;
                }
                if (myRootId == null) {
                    myRootId = entry.getRootId();
                    myTheme.addDefaultTopic(entry.getKey());
                } else if (myRootId.equals(entry.getRootId())) {
                    myTheme.addDefaultTopic(entry.getKey());
                } else {
                    AppLogger.error("mismatch for visiting day: " + visitingDayIds.get(i));
                }
            }
            if (myRootId != null && !myTheme.getDefaultTopics().isEmpty()) {
                filters.put(myRootId, myTheme);
            }
        }
        if (relationshipNames != null && !relationshipNames.isEmpty()) {
            for (String relationshipName : relationshipNames) {
                List<String> entryIds = MatchmakingUtils.getRelationshipIds(data, relationshipName);
                if (entryIds != null && !entryIds.isEmpty()) {
                    String myRootId = null;
                    String myTopic = null;
                    ThemeSelection myTheme = new ThemeSelection();
                    for (int i = 0; i < entryIds.size(); i++) {
                        ThemeRecord entry = Repository.getThemeDetail("MM." + entryIds.get(i));
                        if (entry == null) {
                            AppLogger.error("unknown category: " + entryIds.get(i));
                            continue;
                        }
                        if (myRootId == null) {
                            myRootId = entry.getRootId();
                            // A category's topics are stored under a type key derived from its
                            // root by translateTheme and then invertTheme, not as default topics.
                            myTopic = ThemeSelection.invertTheme(ThemeSelection.translateTheme(myRootId));
                            myTheme.putTopics(myTopic, new ArrayList<String>());
                            myTheme.addTopic(myTopic, entry.getKey());
                        } else if (myRootId.equals(entry.getRootId())) {
                            myTheme.addTopic(myTopic, entry.getKey());
                        } else {
                            AppLogger.error("mismatch for category: " + entryIds.get(i));
                        }
                    }
                    // Each relationship builds a fresh selection, so when two relationships share
                    // a root, only the later one stays in filters.
                    if (myRootId != null && !myTheme.getTopics(myTopic).isEmpty()) {
                        filters.put(myRootId, myTheme);
                    }
                }
            }
        }
        if (filters.isEmpty()) {
            filters = null;
        }
        // A null picture URL skips the image load and saves at once.
        saveCardWithPhoto(vcard, pictureUrl, true, "vmp");
    }

    /**
     * Dialog id 26 is the one requested by showState(26) in the filter link handler. It opens a
     * single-theme filter dialog for filterId, limited to the configured answer count for that
     * theme. An existing selection, default or typed by filterType, is passed as the starting
     * filter; with none, null is passed. Other ids go to the superclass.
     */
    @Override
    public Dialog createDialog(int dialogId, Bundle args) {
        if (dialogId == 26) {
            ThemeRecord themeData = Repository.getThemeDetail(filterId);
            Contact vcard = MatchmakingApi.loadUser(getContext());
            Filter oldFilt = null;
            ThemeSelection theme = vcard.themes.get(filterId);
            if (theme != null) {
                List<String> items = filterType == null ? theme.getDefaultTopics() : theme.getTopics(filterType);
                oldFilt = new Filter();
                oldFilt.init(themeData.getTitle(), items, null);
            }
            ThemeFilterDialog dialog = new ThemeFilterDialog(getActivity(), Contact.class, this, oldFilt);
            dialog.setSingleThemeAndMax(themeData, AppConfig.getMatchMakingAnswerLimit(filterId));
            return dialog;
        } else {
            return super.createDialog(dialogId, args);
        }
    }

    /**
     * Handles only links whose scheme passes isEgcfOrAppScheme and whose host matches the
     * matchmaking tab name, ignoring case. Known paths return true; unknown paths and a null path
     * go to the superclass. Example: the path "/filter" is trimmed to "filter" before the switch.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, final Uri link) {
        if (getContext() != null && AppUriBuilder.isEgcfOrAppScheme(link.getScheme())
                && EyeGuideCFApp.getInstance().matchmakingTab.equalsIgnoreCase(link.getHost())) {
            String path = link.getPath();
            if (path != null) {
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                switch (path) {
                    case "scan":
                        listener.openUri(AppUriBuilder.modeUri("matchmaking"));
                        break;
                    case "edit": {
                        // A registered user opens the edit link only after a confirmation reply
                        // has been parsed, so a failed check leaves the link unopened. A user
                        // without a key opens it at once.
                        AbstractItem user = MatchmakingApi.loadUser(getContext());
                        if (user != null && !app.text.StringUtils.isEmpty(user.getKey())) {
                            checkConfirmation(true, new BooleanCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    listener.openUri(link);
                                }
                            });
                            break;
                        }
                        listener.openUri(link);
                        break;
                    }
                    case "filter": {
                        if (!app.text.StringUtils.isEmpty("")) {
                            listener.openUri(AppUriBuilder.plainUri("matchmaking_edit.html"));
                            break;
                        }
                        // When the reply arrives, isVisible on the contact loaded here decides
                        // between opening the filter dialog through showState(26) and showing an
                        // email-not-confirmed note.
                        final VCardContact contact = MatchmakingApi.loadUser(getContext());
                        checkConfirmation(true, new BooleanCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (contact.isVisible) {
                                    filterId = link.getQueryParameter("id");
                                    filterType = link.getQueryParameter("type");
                                    showState(26);
                                } else if (getContext() != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle(R.string.mm_matchmaking);
                                    builder.setMessage(R.string.mm_email_not_confirmed);
                                    builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    });
                                    builder.create().show();
                                }
                            }
                        });
                        break;
                    }
                    case "mybookfair":
                        openOAuthSignIn();
                        break;
                    case "vmp":
                        openAttendeeProfileAuth(link.getQueryParameter("title"));
                        break;
                    case "linkedin":
                        openLinkedInSignIn();
                        break;
                    case "resend":
                        resendConfirmation();
                        break;
                    case "retry":
                        reload(true);
                        break;
                    case "list":
                        listener.openUri(link);
                        break;
                    default:
                        return super.shouldOverrideUrlLoading(view, link);
                }
                // Every known path ends here, marking the link as consumed.
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(view, link);
    }

    /**
     * Pushes the full page state. A user with both key and email gets state 2 when visible and
     * forceCheck is false. Otherwise the user gets state 1 and a quiet reload(false), whose reply
     * redraws the page if the user is confirmed or has a server profile. In both cases the
     * greeting, photo, QR code and filter lists follow. A user without key or email gets state 0
     * only. The chat count is pushed in every case once a context exists.
     */
    private void configureWebView(WebView view, boolean forceCheck) {
        if (getContext() == null) {
            return;
        }
        VCardContact contact = MatchmakingApi.loadUser(getContext());
        if (contact != null && !app.text.StringUtils.isEmpty(contact.getKey()) && !app.text.StringUtils.isEmpty(contact.getEmail())) {
            if (contact.isVisible && !forceCheck) {
                view.loadUrl("javascript:setMMState(2)");
            } else {
                view.loadUrl("javascript:setMMState(1)");
                reload(false);
            }
            applyProfileToWebView(view);
            sendFilterSelection(view);
        } else {
            view.loadUrl("javascript:setMMState(0)");
        }
        updateChatCount();
    }

    /**
     * Fetches the attendee profile with the token parsed in loadData, using a service built from
     * the same config as openAttendeeProfileAuth. parseProfile then runs on the UI thread, or not
     * at all without an activity.
     */
    private void fetchUserProfile(OAuth2AccessToken accessToken) throws IOException, JSONException, InterruptedException, ExecutionException {
        OAuth20Service service = ServiceEndpoints.getInstance().createService(ServiceEndpoints.getAttendeeProfileAuthRequest());
        OAuthRequest request = new OAuthRequest(Verb.GET, ServiceEndpoints.getAttendeeProfileUrl());
        service.signRequest(accessToken, request);
        String body = service.execute(request).getBody();
        final JSONObject profile = new JSONObject(body);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parseProfile(profile);
                }
            });
        }
    }

    /**
     * Makes two signed GETs with page[size] 1000: first the category options with their group data
     * included, then the job data. parseFilters runs on this thread, so callers can read filters
     * as soon as this method returns.
     */
    private void fetchFilterData(OAuth20Service service, OAuth2AccessToken accessToken) throws IOException, JSONException, InterruptedException, ExecutionException {
        OAuthRequest request = new OAuthRequest(Verb.GET,
                "https://user.services.expo.example/api/v2/matchmaking/groupCategoryOptionUsers");
        request.addHeader("Accept", "application/json");
        service.signRequest(accessToken, request);
        request.addQuerystringParameter("include", "mmgroupcategoryoption.mmgroupcategory.mmgroup");
        request.addQuerystringParameter("page[size]", "1000");
        String body = service.execute(request).getBody();
        JSONObject options = new JSONObject(body);
        OAuthRequest jobRequest = new OAuthRequest(Verb.GET,
                "https://user.services.expo.example/api/v2/matchmaking/userIndustryJobData");
        jobRequest.addHeader("Accept", "application/json");
        service.signRequest(accessToken, jobRequest);
        jobRequest.addQuerystringParameter("page[size]", "1000");
        String jobBody = service.execute(jobRequest).getBody();
        parseFilters(options, new JSONObject(jobBody));
    }

    /**
     * Stores the profile's email as the "favsynchuser" preference only while that preference is
     * still empty, so an earlier value is kept. The card is then saved with no picture URL as a
     * completed registration.
     */
    private void onProfileFetched(JSONObject ownProfile) {
        VCard vcard = MatchmakingUtils.toVCard(ownProfile);
        if (app.text.StringUtils.isEmpty(EyeGuideCFApp.getInstance().getRawPref("favsynchuser"))) {
            VCardContact vcardContact = new VCardContact();
            vcardContact.loadFromVCard(vcard);
            EyeGuideCFApp.getInstance().putStringPref("favsynchuser", vcardContact.getEmail());
        }
        saveCardWithPhoto(vcard, null, true, "myBookFair");
    }

    private void parseLinkedInProfile(JSONObject ownProfile, JSONObject emailAddress) {
        VCard vcard = MatchmakingUtils.toVCardFromLinkedIn(ownProfile, emailAddress);
        String profilePicData = null;
        // The picture comes from the displayImage~ elements. Each element needs a data block with
        // a StillImage storageSize and at least one identifier; its first identifier string
        // becomes the candidate image URL.
        JSONObject jsonObjectProfilePic = ownProfile.optJSONObject("profilePicture");
        if (jsonObjectProfilePic != null) {
            JSONObject jsonObjectDisplayImage = jsonObjectProfilePic.optJSONObject("displayImage~");
            if (jsonObjectDisplayImage != null) {
                JSONArray elements = jsonObjectDisplayImage.optJSONArray("elements");
                if (elements != null && elements.length() > 0) {
                    // take the largest picture, stopping at the first one at least 200 high
                    int maxSize = 0;
                    for (int i = 0; i < elements.length(); i++) {
                        JSONObject element = elements.optJSONObject(i);
                        if (element != null) {
                            JSONObject data = element.optJSONObject("data");
                            JSONArray identifiers = element.optJSONArray("identifiers");
                            if (data != null && identifiers != null && identifiers.length() > 0) {
                                JSONObject tempIdentifier = identifiers.optJSONObject(0);
                                JSONObject tempData = data.optJSONObject("com.linkedin.digitalmedia.mediaartifact.StillImage");
                                if (tempIdentifier != null && tempData != null) {
                                    String identifier = tempIdentifier.optString("identifier");
                                    JSONObject storageSize = tempData.optJSONObject("storageSize");
                                    if (identifier != null && storageSize != null) {
                                        // Example: heights 100, 200 and 400 pick 100, then 200,
                                        // and stop there; heights 50 and 150 pick 150. A missing
                                        // height reads as -1 and is never chosen.
                                        int height = storageSize.optInt("height", -1);
                                        if (height > maxSize) {
                                            profilePicData = identifier;
                                            if (height >= 200) {
                                                break;
                                            }
                                            maxSize = height;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // registrationComplete is false here, so a successful submit shows the confirmation dialog
        // instead of the completion note.
        saveCardWithPhoto(vcard, profilePicData, false, "linkedin");
    }

    /**
     * With an image URL, Glide loads a bitmap into a ProfileImageTarget, and saveProfileCard runs
     * later from PhotoReadyRunnable or ImageFailedRunnable. Without one, the card is saved at
     * once. Either way, the same registrationComplete and source reach saveProfileCard.
     */
    private void saveCardWithPhoto(final VCard card, String imageUrl, final boolean registrationComplete, final String source) {
        if (imageUrl != null) {
            RequestBuilder<Bitmap> builder = Glide.with(getContext()).asBitmap();
            builder.load(imageUrl);
            builder.into(new ProfileImageTarget(this, card, registrationComplete, source));
        } else {
            saveProfileCard(card, registrationComplete, source);
        }
    }

    /**
     * Any conversation status change refreshes the chat count on the page.
     */
    @Override
    public void onStatusChanged(String conversationId, int state) {
        updateChatCount();
    }

    /**
     * Left empty: a failed send changes nothing this fragment shows.
     */
    @Override
    public void onSendFailed(String id, String conversationId, int state, String failureMessage) {

    }

    @Override
    public void onMessageIdChanged(String oldMessageId, String conversationId, String newMessageId) {

    }

}
