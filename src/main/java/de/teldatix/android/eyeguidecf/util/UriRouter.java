/*
 * Maps app-internal, file and http(s) URIs to the Fragment that shows them, either in the index
 * (list) pane or in the content (detail) pane. fragmentForIndexUri and fragmentForContentUri
 * compare the URI's host case-insensitively with host names held on the application instance, then
 * pick a fragment from the host and query parameters such as id or persistentId, isIndex,
 * dateFilter and mainId. For example, a companies URI with an id and no mainId goes to the content
 * pane, and one without an id goes to the index pane. createSchemeFragment picks the web-view
 * fragment for file paths, the web view host and the auth callback hosts. Both factories store the
 * URI string under "uri" in the fragment's arguments. createIndexFragment and
 * createContentFragment then merge the launch request's extras and saved state on top. A null
 * result means the URI has no fragment for that pane.
 */
package de.teldatix.android.eyeguidecf.util;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.detail.BrandDetailsFragment;
import de.teldatix.android.eyeguidecf.detail.ExhibitorDetailsFragment;
import de.teldatix.android.eyeguidecf.detail.JobDetailsFragment;
import de.teldatix.android.eyeguidecf.detail.PersonDetailsFragment;
import de.teldatix.android.eyeguidecf.detail.PressInfoFragment;
import de.teldatix.android.eyeguidecf.detail.ProductDetailsFragment;
import de.teldatix.android.eyeguidecf.detail.TalkDetailsFragment;
import de.teldatix.android.eyeguidecf.entitylist.EntityListFragment;
import de.teldatix.android.eyeguidecf.entitylist.ThemesFragment;
import de.teldatix.android.eyeguidecf.favourites.FavouritesExportFragment;
import de.teldatix.android.eyeguidecf.favourites.FavouritesListFragment;
import de.teldatix.android.eyeguidecf.fragments.CallbackRedirectFragment;
import de.teldatix.android.eyeguidecf.fragments.CfinderFragment;
import de.teldatix.android.eyeguidecf.fragments.FavoritesFragment;
import de.teldatix.android.eyeguidecf.fragments.HandshakeFragment;
import de.teldatix.android.eyeguidecf.fragments.ImageFragment;
import de.teldatix.android.eyeguidecf.fragments.IntroWebFragment;
import de.teldatix.android.eyeguidecf.fragments.MapFragment;
import de.teldatix.android.eyeguidecf.fragments.MapFragment2;
import de.teldatix.android.eyeguidecf.fragments.NoteEditFragment;
import de.teldatix.android.eyeguidecf.fragments.OAuthRedirectFragment;
import de.teldatix.android.eyeguidecf.fragments.RssFeedFragment;
import de.teldatix.android.eyeguidecf.fragments.SwapTilesFragment;
import de.teldatix.android.eyeguidecf.fragments.SyncWebFragment;
import de.teldatix.android.eyeguidecf.fragments.UrlInterceptFragment;
import de.teldatix.android.eyeguidecf.fragments.WebFragment;
import de.teldatix.android.eyeguidecf.matchmaking.ChatFragment;
import de.teldatix.android.eyeguidecf.matchmaking.MatchmakingFragment;
import de.teldatix.android.eyeguidecf.matchmaking.MatchmakingListFragment;
import de.teldatix.android.eyeguidecf.matchmaking.MatchmakingOverviewFragment;
import de.teldatix.android.eyeguidecf.matchmaking.MatchmakingPersonDetailFragment;
import de.teldatix.android.eyeguidecf.matchmaking.MatchmakingProfileFragment;
import de.teldatix.android.eyeguidecf.search.ui.EntitySearchResultsFragment;
import de.teldatix.android.eyeguidecf.search.ui.SearchQueryFragment;
import de.teldatix.android.eyeguidecf.settings.SettingsFragment;
import de.teldatix.android.eyeguidecf.themes.calendar.CalendarTimelineFragment;
import de.teldatix.android.eyeguidecf.themes.calendar.FavouritesCalendarFragment;
import de.teldatix.android.eyeguidecf.webview.PermissionWebViewClient;
import de.teldatix.android.eyeguidecf.webview.VotingWebViewClient;

public class UriRouter {

    /**
     * A null URI or an unmatched host gives null, and applyRequest then does nothing.
     */
    public static Fragment createIndexFragment(final LaunchParams request) {

        final Fragment result;
        final Uri uri = request.getUri();
        result = fragmentForIndexUri(uri);

        // Must run after the fragment is chosen, because applyRequest writes into the arguments
        // bundle that fragmentForIndexUri set.
        applyRequest(result, request);
        return result;
    }

    public static Fragment createContentFragment(final LaunchParams request) {
        final Fragment result;
        final Uri uri = request.getUri();
        result = fragmentForContentUri(uri);

        applyRequest(result, request);
        return result;
    }

    public static Fragment fragmentForIndexUri(final Uri uri) {
        Fragment fragment = null;
        if (uri == null) {
            return null;
        }

        boolean isIndex;
        final String host = uri.getHost();
        final String scheme = uri.getScheme();
        // Only the exact value "1" marks an index request; "true" or "01" do not.
        final String isIndexParam = uri.getQueryParameter("isIndex");
        if (isIndexParam != null && isIndexParam.equals("1")) {
            isIndex = true;
        } else {
            isIndex = false;
        }
        final Bundle arguments = new Bundle();
        // The bundle is made before branching so branches can add keys such as reload,
        // decodeFormat and mode. It is attached only if a fragment is chosen.
        arguments.putString("uri", uri.toString());

        if (AppUriBuilder.isEgcfOrAppScheme(scheme)) {
            if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().themesHost) ||
                    host.equalsIgnoreCase(EyeGuideCFApp.getInstance().themesCompaniesHost) ||
                    host.equalsIgnoreCase(EyeGuideCFApp.getInstance().themesTalksHost) ||
                    host.equalsIgnoreCase(EyeGuideCFApp.getInstance().themesProductsHost) ||
                    host.equalsIgnoreCase(EyeGuideCFApp.getInstance().themesVehiclesHost) ||
                    host.equalsIgnoreCase(EyeGuideCFApp.getInstance().themesJobsHost)) {
                // Any dateFilter parameter that is present, even an empty "dateFilter=", selects
                // ThemesFragment, because getQueryParameter returns an empty string rather than
                // null.
                if (hasDateFilter(uri)) {
                    fragment = new ThemesFragment();
                } else {
                    fragment = new EntityListFragment();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().companiesHost)) {
                // Companies show a list when there is no id, or when mainId is set even alongside
                // an id. This is the complement of the rule fragmentForContentUri uses for the
                // detail.
                if (!hasIdentifier(uri) || !TextUtils.isEmpty(uri.getQueryParameter("mainId"))) {
                    fragment = new EntityListFragment();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().talksHost) ||
                    host.equalsIgnoreCase(EyeGuideCFApp.getInstance().personHost) ||
                    host.equalsIgnoreCase(EyeGuideCFApp.getInstance().productsHost) ||
                    host.equalsIgnoreCase(EyeGuideCFApp.getInstance().vehiclesHost) ||
                    host.equalsIgnoreCase(EyeGuideCFApp.getInstance().jobsHost) ||
                    host.equalsIgnoreCase(EyeGuideCFApp.getInstance().brandHost) ||
                    host.equalsIgnoreCase(EyeGuideCFApp.getInstance().infoHost)) {
                // with an identifier the detail is shown as content
                if (!hasIdentifier(uri)) {
                    fragment = new EntityListFragment();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().licensesHost)) {
                fragment = new EntityListFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().favoritesHost)) {
                fragment = new FavouritesListFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().dbsearchHost)) {
                if (!TextUtils.isEmpty(uri.getQueryParameter("searchStr"))) {
                    fragment = new EntitySearchResultsFragment();
                } else {
                    fragment = new SearchQueryFragment();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hallHost)) {
                // Only the presence of the parameter matters, so "?showcfinder=" with no value
                // still selects CfinderFragment.
                if ((uri.getQueryParameter("toiletType") != null || uri.getQueryParameter("showcfinder") != null)) {
                    fragment = new CfinderFragment();
                } else {
                    fragment = new MapFragment2();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().rssReaderHost)) {
                fragment = new RssFeedFragment();
                // The reload flag is passed as the string "true", not as a boolean.
                arguments.putString("reload", "true");
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().dbscanHost)) {
                // Without a camera a short toast is shown and fragment stays null, so the index
                // pane gets nothing.
                if (IntentUtils.hasCamera(EyeGuideCFApp.getInstance().getApplicationContext())) {
                    fragment = new MapFragment();
                    // Defaults the decode format to QR codes only when no barcode types are
                    // configured.
                    if (AppConfig.getBarcodeTypes() == null)
                        arguments.putString("decodeFormat", "qrcode");
                    final String mode = uri.getQueryParameter("mode");
                    if (mode != null)
                        arguments.putString("mode", mode);
                } else {
                    Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), EyeGuideCFApp.getInstance().getString(R.string.not_supported_feature_text), Toast.LENGTH_SHORT).show();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().notesHost)) {
                fragment = new NoteEditFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().webviewHost)) {
                // The web view host opens on the index side only with isIndex=1;
                // fragmentForContentUri takes the opposite case.
                if (isIndex) {
                    fragment = createSchemeFragment(uri, scheme, host);
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().favCalendarHost)) {
                fragment = new FavouritesCalendarFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().calendarHost)) {
                fragment = new CalendarTimelineFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().matchmakingTab)) {
                String path = uri.getPath();
                // A single leading slash is stripped, so the path "/edit" compares as "edit".
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }

                if (path.equalsIgnoreCase("edit")) { // matchmaking/edit
                    fragment = new MatchmakingProfileFragment();
                } else if (path.equalsIgnoreCase("list") || path.equalsIgnoreCase("filter")) {
                    fragment = new MatchmakingListFragment();
                } else if (path.equalsIgnoreCase("chats")) {
                    fragment = new MatchmakingOverviewFragment();
                } else {
                    // Any other path leaves fragment null. A person detail for ?id= is chosen by
                    // fragmentForContentUri instead.
                    uri.getQueryParameter("id");
                }
            }
        } else if (AppUriBuilder.isFileScheme(scheme) || AppUriBuilder.isHttpScheme(scheme)) {
            // File and http(s) URIs open in the index pane only when isIndex=1.
            if (isIndex) {
                fragment = createSchemeFragment(uri, scheme, host);
            }
        }

        if (fragment != null) {
            fragment.setArguments(arguments);
        }

        return fragment;
    }

    public static Fragment fragmentForContentUri(final Uri uri) {
        Fragment fragment = null;
        if (uri == null) {
            return null;
        }

        // The same exact-"1" rule decides isIndex as on the index side.
        boolean isIndex;
        final String isIndexParam = uri.getQueryParameter("isIndex");
        if (isIndexParam != null && isIndexParam.equals("1")) {
            isIndex = true;
        } else {
            isIndex = false;
        }

        final String host = uri.getHost();
        final String scheme = uri.getScheme();
        if (AppUriBuilder.isEgcfOrAppScheme(scheme)) {
            if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().companiesHost)) {
                // A company detail needs an id or persistentId and an empty or missing mainId;
                // otherwise the index side shows a list.
                if (hasIdentifier(uri) && TextUtils.isEmpty(uri.getQueryParameter("mainId"))) {
                    fragment = new ExhibitorDetailsFragment();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().talksHost) || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().companyAppointmentHost)) {
                if (hasIdentifier(uri))
                    fragment = new TalkDetailsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().productsHost)) {
                if (hasIdentifier(uri))
                    fragment = new ProductDetailsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().vehiclesHost)) {
                // Vehicles share the product detail fragment.
                if (hasIdentifier(uri))
                    fragment = new ProductDetailsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().jobsHost)) {
                if (hasIdentifier(uri))
                    fragment = new JobDetailsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().brandHost)) {
                if (hasIdentifier(uri))
                    fragment = new BrandDetailsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().infoHost)) {
                if (hasIdentifier(uri))
                    fragment = new PressInfoFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().personHost)) {
                if (hasIdentifier(uri))
                    fragment = new PersonDetailsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().imageHost)) {
                fragment = new ImageFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().settingsHost)) {
                fragment = new SettingsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().handshakeHost)) {
                fragment = new HandshakeFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().webviewHost)) {
                // The web view host opens as content only when isIndex is not 1.
                if (!isIndex) {
                    fragment = createSchemeFragment(uri, scheme, host);
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().favExportHost)) {
                fragment = new FavouritesExportFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().linkedinAuthHost) || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().mybookfairAuthHost) || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().vmpSyncAuthHost) || (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().vmpAttendeeProfileAuthHost))) {
                fragment = createSchemeFragment(uri, scheme, host);
            } else if (host.equalsIgnoreCase("voting")) {
                fragment = new VotingWebViewClient();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().picsHost)) {
                fragment = createSchemeFragment(uri, scheme, host);
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().matchmakingTab)) {
                final String personId = uri.getQueryParameter("id");
                // Only presence is checked, so an empty "?id=" still opens the person detail.
                if (personId != null) {
                    fragment = new MatchmakingPersonDetailFragment();
                }
            }
        } else if (AppUriBuilder.isFileScheme(scheme) || AppUriBuilder.isHttpScheme(scheme)) {
            if (!isIndex) {
                fragment = createSchemeFragment(uri, scheme, host);
            }
        }

        // Content fragments get a fresh bundle holding only "uri"; any extras are added later by
        // applyRequest.
        if (fragment != null) {
            final Bundle arguments = new Bundle();
            arguments.putString("uri", uri.toString());
            fragment.setArguments(arguments);
        }

        return fragment;
    }

    /**
     * True even for an empty dateFilter value, since getDateFilter returns "" rather than null for
     * a parameter with no value.
     */
    public static Boolean hasDateFilter(final Uri uri) {
        return getDateFilter(uri) != null;
    }

    public static Boolean hasIdentifier(final Uri uri) {
        final String id = getIdentifier(uri);
        return !TextUtils.isEmpty(id);
    }

    /**
     * File URIs are matched by absolute path against the bundled web files. Web view URIs are
     * matched by path after a check that the file exists. Auth hosts map one fragment each, and
     * anything else, including http(s) URIs and the pics host, falls back to WebFragment.
     */
    private static Fragment createSchemeFragment(Uri uri, String scheme, String host) {
        Fragment fragment;
        if (AppUriBuilder.isFileScheme(scheme)) {
            // Exact path comparison: any other local file, or the same name in another folder,
            // opens in WebFragment.
            if (StorageManager.INSTANCE.getWebFile("favorites.html").getAbsolutePath().equals(uri.getPath())) {
                fragment = new FavoritesFragment();
            } else if (StorageManager.INSTANCE.getWebFile("quicklinks.html").getAbsolutePath().equals(uri.getPath())) {
                fragment = new SwapTilesFragment();
            } else if (StorageManager.INSTANCE.getWebFile("voting.html").getAbsolutePath().equals(uri.getPath())) {
                fragment = new PermissionWebViewClient();
            } else {
                fragment = new WebFragment();
            }
        } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().webviewHost)) {
            final String path = uri.getPath();
            String assetPath = StorageManager.INSTANCE.getWebFilePath(path);
            // A path that getWebFilePath cannot resolve is logged, and null is returned, so no
            // fragment opens.
            if (TextUtils.isEmpty(assetPath)) {
                AppLogger.error("path for url " + uri.toString() + " does not exist: \"" + path + "\"");
                return null;
            }
            String p = path;
            // Only one leading slash is removed, so "/favorites.html" matches while
            // "/sub/favorites.html" falls through to WebFragment.
            if (p != null && p.startsWith("/")) {
                p = p.substring(1);
            }
            if ("favorites.html".equals(p)) {
                fragment = new FavoritesFragment();
            } else if ("quicklinks.html".equals(p)) {
                fragment = new SwapTilesFragment();
            } else if ("matchmaking.html".equals(p) || "matchmaking_edit.html".equals(p)) {
                fragment = new MatchmakingFragment();
            } else if ("chat.html".equals(p)) {
                fragment = new ChatFragment();
            } else if ("voting.html".equals(p)) {
                fragment = new PermissionWebViewClient();
            } else if (p != null && p.equals(AppConfig.getIntroBaseUrl())) {
                fragment = new IntroWebFragment();
            } else {
                fragment = new WebFragment();
            }
        } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().linkedinAuthHost)) {
            fragment = new CallbackRedirectFragment();
        } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().mybookfairAuthHost)) {
            fragment = new UrlInterceptFragment();
        } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().vmpAttendeeProfileAuthHost)) {
            fragment = new OAuthRedirectFragment();
        } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().vmpSyncAuthHost)) {
            fragment = new SyncWebFragment();
        } else {
            fragment = new WebFragment();
        }
        return fragment;
    }

    /**
     * Returns null when the parameter is absent and "" when it is present without a value.
     */
    public static String getDateFilter(final Uri uri) {
        return uri.getQueryParameter("dateFilter");
    }

    /**
     * An empty id falls back to persistentId: "?id=&persistentId=42" gives "42", while
     * "?id=7&persistentId=42" gives "7".
     */
    public static String getIdentifier(final Uri uri) {
        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            id = uri.getQueryParameter("persistentId");
        }
        return id;
    }

    private static void applyRequest(Fragment result, LaunchParams request) {
        if (result != null) {
            // apply extra arguments
            final Bundle arguments = request.getExtras();
            if (arguments != null) {
                // putAll overwrites existing keys, so an extra named "uri" replaces the URI string
                // set by the factories.
                result.getArguments().putAll(arguments);
            }
            // Applies the saved state carried by the request, and must happen before the fragment
            // is added to a FragmentManager.
            result.setInitialSavedState(request.getFragmentState());
        }
    }
}
