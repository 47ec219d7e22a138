/*
 * Builds and inspects the app's internal navigation URIs. Nearly every builder ends in
 * buildUri(scheme, section, keys, values): appUriWithParams and appUriForSection fix the scheme to
 * the app's configured schema, idUri adds a single id parameter, and the three-argument buildUri
 * puts a path under the web view host. Most builders read hosts and display titles from the
 * EyeGuideCFApp singleton and its string resources, so that instance must exist before they are
 * called. Multi-valued parameters such as types, stand lists and map hints are joined with U+2028,
 * and splitWithSeparator falls back to commas when that character is absent. The remaining helpers
 * test schemes, installed packages and file paths under the storage directories.
 */
package de.teldatix.android.eyeguidecf.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.poi.PoiType;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import de.teldatix.android.eyeguidecf.model.SocialLink;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static helpers and no fields. Hosts, schema and storage paths are looked up again on
 * every call, so configuration changes are picked up without caching here.
 */
public final class AppUriBuilder {
    public static Uri talkUri(String key) {
        // Produces <schema>://<talks host>?id=<key>. A null or empty key is dropped by buildUri,
        // which leaves the bare host URI.
        return idUri(EyeGuideCFApp.getInstance().talksHost, key);
    }

    public static Uri calendarUri(String calendarKey) {
        // The title comes from a string resource, so it is localized at call time. The calendar
        // key rides in the id parameter.
        return appUriWithParams(EyeGuideCFApp.getInstance().calendarHost, new String[]{"title", "id"}, new String[]{EyeGuideCFApp.getInstance().getString(R.string.calendar_text), calendarKey});
    }

    public static Uri vehicleUri(String key) {
        return idUri(EyeGuideCFApp.getInstance().vehiclesHost, key);
    }

    public static Uri votingUri(String url) {
        // The literal "voting" is passed as the section, so it becomes the URI host under the app
        // schema rather than a configured host.
        return appUriWithParams("voting", new String[]{"url"}, new String[]{url});
    }

    public static boolean isAppInstalled(String packageName) {
        // An app counts as installed only if the package manager can give a launch intent for it.
        // Packages without a launcher entry therefore report false.
        return EyeGuideCFApp.getInstance().getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    public static boolean isEgcfLinkScheme(String scheme) {
        // Exact, case-sensitive match, so a scheme written in upper case is not treated as a link
        // scheme.
        return scheme != null && scheme.equals("egcf-link");
    }

    public static boolean isEgcfOrAppScheme(String scheme) {
        // The app schema comparison is also case-sensitive. The null check stops the equals call
        // from failing on URIs that have no scheme.
        return scheme != null && (scheme.equals(EyeGuideCFApp.getInstance().uriSchema) || isEgcfLinkScheme(scheme));
    }

    public static boolean isWebUrl(String url) {
        if (url != null) {
            return isHttpScheme(Uri.parse(url).getScheme());
        }
        return false;
    }

    public static boolean isHttpScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static boolean isFileScheme(String scheme) {
        return "file".equalsIgnoreCase(scheme);
    }

    public static String toRelativePath(String uri) {
        // The root ends with a slash, so the part after the prefix is relative, which is what
        // plainUri expects as a section.
        String paramString = fileRootPath();
        if ((uri != null) && (uri.startsWith(paramString)))
            uri = plainUri(uri.substring(paramString.length())).toString();
        return uri;
    }

    public static boolean isTrueString(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        } else {
            // "TRUE" and "true" count, and so does "1". "yes", "0" and null or empty strings give
            // false.
            return s.equalsIgnoreCase("true") || s.equals("1");
        }
    }

    public static String stripQuery(String uri) {
        Uri.Builder uriBuilder = Uri.parse(uri).buildUpon();
        // Replaces the query while keeping the scheme, authority, path and fragment that buildUpon
        // copied.
        uriBuilder.query("");
        return uriBuilder.build().toString();
    }

    // Joins the values with the line separator character U+2028.
    public static String joinWithSeparator(String[] values) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < values.length; i++) {
            result.append(values[i]);

            if (i != values.length - 1) {
                result.append("\u2028");
            }
        }
        return result.toString();
    }

    public static Uri buildAppUri(String key) {
        // The key becomes the host, so the result has neither path nor query.
        return schemeHostUri(EyeGuideCFApp.getInstance().uriSchema, key);
    }

    public static Uri buildAppIdUri(String host, String path) {
        // Unlike the parameter builders, this joins the pieces by plain concatenation, so host and
        // path are not encoded.
        return schemeUri(EyeGuideCFApp.getInstance().uriSchema, host, path);
    }

    public static Uri buildSectionUri(String id, String title, String themeId) {
        return appUriWithParams(EyeGuideCFApp.getInstance().hallHost, new String[]{"id", "title", "theme_id"}, new String[]{id, title, themeId});
    }

    public static Uri brandUri(String key) {
        return idUri(EyeGuideCFApp.getInstance().brandHost, key);
    }

    public static Uri buildMainItemUri(String section, String mainId, String mainName) {
        return appUriWithParams(EyeGuideCFApp.getInstance().companiesHost, new String[]{"id", "mainId", "title"}, new String[]{section, mainId, mainName});
    }

    public static Uri companyUri(String key) {
        return idUri(EyeGuideCFApp.getInstance().companiesHost, key);
    }

    public static Uri indexUri() {
        // Opens the RSS reader host with index=0 as its only parameter.
        return appUriForSection(EyeGuideCFApp.getInstance().rssReaderHost, "index", "0");
    }

    public static Uri highlightedFavoritesUri(String id, String ft) {
        // highFavs is always "1". A null or empty title is dropped by buildUri, and the id and the
        // flag stay.
        return appUriWithParams(EyeGuideCFApp.getInstance().hallHost, new String[]{"id", "title", "highFavs"}, new String[]{id, ft, "1"});
    }

    public static Uri resolveAppScheme(Uri uri) {
        String scheme = uri.getScheme();

        if (isEgcfLinkScheme(scheme)) {
            // toString starts with the scheme exactly as getScheme returned it, so cutting
            // scheme.length() characters keeps "://..." intact.
            String forward = uri.toString();

            return Uri.parse(EyeGuideCFApp.getInstance().uriSchema + forward.substring(scheme.length()));
        } else {
            return uri;
        }
    }

    public static Uri uriForGuideLink(String redirectUrl, String returnUrl) {
        // Wraps both URLs as query parameters on the mybookfair auth host. They are encoded by
        // appendQueryParameter.
        return urlReturnUri(EyeGuideCFApp.getInstance().mybookfairAuthHost, redirectUrl, returnUrl);
    }

    public static Uri jobUri(String key) {
        return idUri(EyeGuideCFApp.getInstance().jobsHost, key);
    }

    public static Uri jobItemUri(String key) {
        // Builds exactly the same URI as jobUri, from the same host and the same single id
        // parameter.
        return idUri(EyeGuideCFApp.getInstance().jobsHost, key);
    }

    public static Uri searchUri(String queryString, String leadIn) {
        return appUriWithParams(EyeGuideCFApp.getInstance().dbsearchHost, new String[]{"searchStr", "title"}, new String[]{queryString, leadIn});
    }

    public static Uri detailUri(String key, String themeKey) {
        return appUriWithParams(EyeGuideCFApp.getInstance().themesTalksHost, new String[]{"id", "title"}, new String[]{key, themeKey});
    }

    public static Uri titledIdUri(String key, String details) {
        // The details string is sent as title and the key as id, in that parameter order.
        return appUriWithParams(EyeGuideCFApp.getInstance().themesCompaniesHost, new String[]{"title", "id"}, new String[]{details, key});
    }

    public static Uri standUri(String key) {
        // Addresses a stand through the hall host with stand_id; standIdsFromUri reads this
        // parameter first.
        return appUriForSection(EyeGuideCFApp.getInstance().hallHost, "stand_id", key);
    }

    public static Uri highFavoritesUri(String id) {
        return appUriWithParams(EyeGuideCFApp.getInstance().hallHost, new String[]{"id", "highFavs"}, new String[]{id, "1"});
    }

    public static Uri uriForListItem(String id, String themeKey) {
        // The theme key is sent as the title and the id second, so the arguments swap order in the
        // URI.
        return appUriWithParams(EyeGuideCFApp.getInstance().themesHost, new String[]{"title", "id"}, new String[]{themeKey, id});
    }

    public static Uri uriForPageItem(String key, String title) {
        return appUriWithParams(EyeGuideCFApp.getInstance().themesVehiclesHost, new String[]{"title", "id"}, new String[]{title, key});
    }

    public static Uri personUri(String key) {
        return idUri(EyeGuideCFApp.getInstance().personHost, key);
    }

    public static Uri uriForProduct(String key) {
        return idUri(EyeGuideCFApp.getInstance().productsHost, key);
    }

    public static Uri modeUri(String mode) {
        // The mode string is the only parameter on the scan host; uriForPage addresses the same
        // host with no parameters.
        return appUriForSection(EyeGuideCFApp.getInstance().dbscanHost, "mode", mode);
    }

    public static Uri reminderUri(String id) {
        // reminder is always "1". That flag is what sets this apart from talkUri on the same host.
        return appUriWithParams(EyeGuideCFApp.getInstance().talksHost, new String[]{"id", "reminder"}, new String[]{id, "1"});
    }

    public static Uri searchStringUri(String searchString) {
        return appUriForSection(EyeGuideCFApp.getInstance().dbsearchHost, "searchStr", searchString);
    }

    public static Uri settingsUri(String settingsPage) {
        // The settings title is localized from resources, and settingsPage selects the page. A
        // null page leaves only the title.
        return appUriWithParams(EyeGuideCFApp.getInstance().settingsHost, new String[]{"title", "settingsPage"}, new String[]{EyeGuideCFApp.getInstance().getString(R.string.settings_text), settingsPage});
    }

    public static Uri idUri(String host, String key) {
        // The common single-key form used by most item builders: <schema>://<host>?id=<key>.
        return appUriForSection(host, "id", key);
    }

    public static Uri chatUri(String userId, String name, String imagePath) {
        // Splitting on single spaces yields empty tokens for repeated spaces, and the length check
        // skips them when building initials.
        String cs[] = name.split(" ");
        String initials = "";
        if (cs != null) {
            for (String s : cs) {
                if (s.length() > 0) {
                    // Takes the first character of each word, so "Red Blue  Car" gives "RBC".
                    initials += s.substring(0, 1);
                }
            }
        }
        // A null image path becomes "", and buildUri then drops the avatar parameter entirely
        // because empty values are skipped.
        return buildUri("chat.html", new String[]{"receiver", "avatar", "initials", "title"}, new String[]{
                userId, imagePath == null ? "" : imagePath, initials, name});
    }

    public static Uri innovationGuideUri() {
        // Puts a web view page with a localized title. The section is a path under the web view
        // host, not a host of its own.
        return buildUri("innovation_guide.html", new String[]{"title"}, new String[]{EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.innovations_text)});
    }

    private static Uri urlReturnUri(String section, String redirectUrl, String returnUrl) {
        // Shared by the auth helpers. The URI carries both the target URL and the URL to return
        // to.
        return appUriWithParams(section, new String[]{"url", "return"}, new String[]{redirectUrl, returnUrl});
    }

    public static Uri uriForOther(String key) {
        return idUri(EyeGuideCFApp.getInstance().companyAppointmentHost, key);
    }

    public static Uri standMapHintUri(String id, String hint) {
        // Pairs the stand id with a single map_hint; mapHints prefers this parameter over
        // map_hints.
        return appUriWithParams(EyeGuideCFApp.getInstance().hallHost, new String[]{"stand_id", "map_hint"}, new String[]{id, hint});
    }

    public static Uri idTitleUri(String id, String title) {
        return appUriWithParams(EyeGuideCFApp.getInstance().hallHost, new String[]{"id", "title"}, new String[]{id, title});
    }

    public static Uri uriForSlot(String url, String title, String returnUrl) {
        // Sends the slot's URL, title and return URL to the attendee profile auth host.
        return urlTitleReturnUri(EyeGuideCFApp.getInstance().vmpAttendeeProfileAuthHost, url, title, returnUrl);
    }

    public static Uri innovationHallUri(String hall) {
        // "*" stands for all halls and selects the generic innovations title. Any other value is
        // formatted into the per-hall title resource.
        return appUriWithParams(EyeGuideCFApp.getInstance().productsHost, new String[]{"innovationHall", "title"}, new String[]{hall, "*".equals(hall) ? EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.innovations_text) : EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.ig_innovations_title_hall, hall)});
    }

    public static Uri idTypeUri(String key, String type) {
        return appUriWithParams(EyeGuideCFApp.getInstance().notesHost, new String[]{"id", "type"}, new String[]{key, type});
    }

    public static Uri pathTitleZoomUri(String path, String title) {
        // Paths under the pictures directory are sent relative to it. For example
        // "<pictures>/a.jpg" becomes "/a.jpg", and other paths pass through whole.
        String basePath = StorageManager.INSTANCE.getPicturesDir().getAbsolutePath();

        if (path.startsWith(basePath))
            path = path.substring(basePath.length());

        return appUriWithParams(EyeGuideCFApp.getInstance().picsHost, new String[]{"path", "title", "zoomEnabled"},
                new String[]{path, title, "1"});
    }

    public static Uri plainUri(String uri) {
        // With null arrays, buildUri adds no query, so the string is only placed as a path under
        // the web view host.
        return buildUri(uri, null, null);
    }

    public static Uri uriForRecord(String key, String themeKey) {
        return appUriWithParams(EyeGuideCFApp.getInstance().themesProductsHost, new String[]{"title", "id"}, new String[]{themeKey, key});
    }

    public static Uri urlTitleUri(String url, String title) {
        String[] paramKeys, paramValues;
        // When the title is null only the url parameter is prepared; buildUri would drop a null
        // value in any case.
        if (title != null) {
            paramKeys = new String[]{"url", "title"};
            paramValues = new String[]{url, title};
        } else {
            paramKeys = new String[]{"url"};
            paramValues = new String[]{url};
        }
        return appUriWithParams(EyeGuideCFApp.getInstance().vmpSyncAuthHost, paramKeys, paramValues);
    }

    public static Uri urlHintUri(String url, String hint) {
        // A null trackUrl is dropped, so the web view URI carries only title and url.
        return trackedUri(url, null, hint);
    }

    public static Uri urlHintAltUri(String url, String hint) {
        // Same as urlHintUri except that trackUri also adds zoomEnabled=1.
        return trackUri(url, null, hint);
    }

    public static String removeTypeValue(String types, String type) {
        if (types != null && type != null) {
            // The type must match an entry exactly. Otherwise the original string comes back
            // unchanged, whichever separator it used.
            if (Arrays.asList(splitTypes(types)).contains(type)) {
                StringBuilder strbld = new StringBuilder();

                String[] split = splitTypes(types);

                // A list whose only entry is the removed type yields null, and removeTypeFromUri
                // then drops the parameter.
                if (split.length == 1) {
                    return null;
                } else {
                    int i = 0;
                    // The HashSet removes duplicates and loses order. For example "a,b,c" minus
                    // "b" gives "a" and "c" joined by U+2028 in either order, and "x,x" minus "x"
                    // gives "".
                    Set<String> set = new HashSet<>(Arrays.asList(split));

                    set.remove(type);

                    for (String s : set) {
                        if (i != 0) {
                            strbld.append("\u2028");
                        }
                        strbld.append(s);
                        i = 1;
                    }
                    return strbld.toString();
                }
            }
        }
        return types;
    }

    public static Uri atStandUri(String[] ids, String title) {
        // The ids are joined with U+2028 into a single atStand value on the talks host.
        return appUriWithParams(EyeGuideCFApp.getInstance().talksHost, new String[]{"atStand", "title"}, new String[]{joinWithSeparator(ids), title});
    }

    public static Uri currentPageUri() {
        // The configured intro text is read as a URI whose path and query define the start page.
        String uriString = AppConfig.getIntroText();
        Uri uri = Uri.parse(uriString);
        Set<String> queryNames = uri.getQueryParameterNames();

        List<String> paramKeys = new ArrayList<>();
        List<String> paramValues = new ArrayList<>();

        // isIndex=1 is placed first, ahead of the copied parameters, and is always present.
        paramKeys.add("isIndex");
        paramValues.add("1");

        if (queryNames != null) {
            for (String queryName : queryNames) {
                // getQueryParameter returns only the first value, so a repeated parameter is
                // copied once.
                String queryValue = uri.getQueryParameter(queryName);

                if (queryValue != null) {
                    paramKeys.add(queryName);
                    paramValues.add(queryValue);
                }
            }
        }
        // Rebuilds the page under the web view host. buildUri then drops any key or value that is
        // empty.
        return buildUri(uri.getPath(), paramKeys.toArray(new String[paramKeys.size()]), paramValues.toArray(new String[paramValues.size()]));
    }

    public static Uri listUri() {
        // Gives <schema>://<matchmaking tab>/list, with the path set directly instead of as a
        // query parameter.
        return buildAppIdUri(EyeGuideCFApp.getInstance().matchmakingTab, "list");
    }

    public static Uri trackUri(String url, String trackUrl, String hint) {
        // Differs from trackedUri only by the added zoomEnabled=1. Null title or trackUrl values
        // are left out.
        return appUriWithParams(EyeGuideCFApp.getInstance().webviewHost, new String[]{"title", "url", "trackUrl", "zoomEnabled"},
                new String[]{hint, url, trackUrl, "1"});
    }

    public static Uri urlUri(String url) {
        return appUriForSection(EyeGuideCFApp.getInstance().handshakeHost, "url", url);
    }

    public static Uri plainUriFromPath(String path) {
        // No separator is added, because fileRootPath already ends with a slash; a path starting
        // with one gives a double slash.
        return Uri.parse(fileRootPath() + path);
    }

    public static Uri zoomedUri(String url) {
        // The url is used as a path section under the web view host, so it should be relative and
        // not a full URL.
        return buildUri(url, new String[]{"zoomEnabled"}, new String[]{"1"});
    }

    public static Uri titledIdUriForStand(String standId, String details) {
        return appUriWithParams(EyeGuideCFApp.getInstance().themesJobsHost, new String[]{"title", "id"}, new String[]{details, standId});
    }

    public static Uri editUri(String legacyId) {
        Uri baseUri = buildAppIdUri(EyeGuideCFApp.getInstance().matchmakingTab, "edit");

        // The login type is added only when it is non-empty, so a null or "" id returns the plain
        // edit URI.
        if (!TextUtils.isEmpty(legacyId))
            return baseUri.buildUpon().appendQueryParameter("loginType", legacyId).build();
        else
            return baseUri;
    }

    public static Uri matchmakingUri(String key) {
        return idUri(EyeGuideCFApp.getInstance().matchmakingTab, key);
    }

    public static Uri schemeHostUri(String scheme, String host) {
        return Uri.parse(scheme + "://" + host);
    }

    public static Uri uriForEgcf(String redirectUrl, String returnUrl) {
        return urlReturnUri(EyeGuideCFApp.getInstance().linkedinAuthHost, redirectUrl, returnUrl);
    }

    public static Uri uriForPage() {
        return buildAppUri(EyeGuideCFApp.getInstance().dbscanHost);
    }

    public static Uri uriForPressInfo(String key) {
        return idUri(EyeGuideCFApp.getInstance().infoHost, key);
    }

    public static List<String> typesFromUri(Uri uri) {
        // Returns null both for a null URI and for a missing or empty types parameter.
        if (uri != null) {
            String types = uri.getQueryParameter("types");

            if (types != null && !types.isEmpty()) {
                String[] split = splitTypes(types);
                // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
                return Arrays.asList(split);
            }
        }
        return null;
    }

    public static Uri trackedUri(String url, String trackUrl, String hint) {
        return appUriWithParams(EyeGuideCFApp.getInstance().webviewHost, new String[]{"title", "url", "trackUrl"},
                new String[]{hint, url, trackUrl});
    }

    public static String eccPackUrl(String page) {
        // urlconfig "eccpack_url" (e.g. http://localhost:18081/eccpack/) points at another server
        PlistMap urls = EyeGuideCFApp.getInstance().getUrlConfig();
        // Uses the configured eccpack_url when the URL config and that key exist. Otherwise a
        // built-in default is used.
        String base = urls != null && urls.getString("eccpack_url") != null ? urls.getString("eccpack_url") : "https://i.vendor.example/eccpack/";
        // String.replace puts the user and password as userinfo after every "://", and then the
        // page is appended to the base as is.
        return base.replace("://", "://" + EyeGuideCFApp.getInstance().eccPackUser + ':' + EyeGuideCFApp.getInstance().eccPackPassword + "@") + page;
    }

    public static Uri settingsTitleUri() {
        return appUriForSection(EyeGuideCFApp.getInstance().settingsHost, "title", EyeGuideCFApp.getInstance().getString(R.string.settings_text));
    }

    public static Uri idTitleShowUri(String talksKey, String talksTitle) {
        // showcfinder is always "1" and goes along with the id and title on the hall host.
        return appUriWithParams(EyeGuideCFApp.getInstance().hallHost, new String[]{"id", "title", "showcfinder"}, new String[]{talksKey, talksTitle, "1"});
    }

    private static Uri urlTitleReturnUri(String section, String redirectUrl, String leadIn, String returnUrl) {
        return appUriWithParams(section, new String[]{"url", "title", "return"}, new String[]{redirectUrl, leadIn, returnUrl});
    }

    public static boolean hasTypes(Uri uri) {
        // Only the parameter's presence counts, so "?types=" passes. isAppHostUri depends on this.
        return uri != null && uri.getQueryParameter("types") != null;
    }

    public static Uri stringDataUri(String htmlData, String title, String tagId) {
        // The HTML itself travels as the stringdata parameter, encoded by appendQueryParameter. q
        // carries the tag id.
        return appUriWithParams(EyeGuideCFApp.getInstance().webviewHost, new String[]{"stringdata", "title", "q"},
                new String[]{htmlData, title, tagId});
    }

    public static Uri stripInnovationRoot(Uri uri) {
        if (uri != null) {
            String scheme = uri.getScheme();

            if (isFileScheme(scheme)) {
                // Only file URIs whose path lies under the web directory are rewritten. Other
                // schemes and other paths, and null, pass through.
                String rootPath = StorageManager.INSTANCE.getWebDir().getAbsolutePath();

                if (uri.getPath().startsWith(rootPath)) {
                    Uri.Builder builder = uri.buildUpon();

                    builder.scheme(EyeGuideCFApp.getInstance().uriSchema);
                    builder.authority(EyeGuideCFApp.getInstance().webviewHost);
                    builder.path(uri.getPath().substring(rootPath.length()));

                    uri = builder.build();
                }
            }
        }
        return uri;
    }

    public static boolean isEnabledForDisplay(Object object) {
        // Any non-Product, null included because instanceof fails, is always shown. Products defer
        // to isAccessible.
        if (!(object instanceof Product)) {
            return true;
        }

        Product product = (Product) object;

        return product.isAccessible();
    }

    public static Uri buildUri(String section, String[] paramKeys, String[] paramValues) {
        // The section becomes a path under the web view host. This three-argument overload is
        // different from the four-argument buildUri, which takes a scheme.
        return appUriWithParams(EyeGuideCFApp.getInstance().webviewHost + '/' + section, paramKeys, paramValues);
    }

    public static Uri companiesUri() {
        // Selects the companies list on the favorites host through type=companies.
        return appUriForSection(EyeGuideCFApp.getInstance().favoritesHost, "type", "companies");
    }

    public static List<String> standIdsFromUri(Uri uri) {
        if (uri != null) {
            String standId = uri.getQueryParameter("stand_id");

            // A non-empty stand_id wins and gives a one-element list. stand_list is split on
            // U+2028 only when stand_id is missing.
            if (TextUtils.isEmpty(standId)) {
                String standList = uri.getQueryParameter("stand_list");
                return standList == null ? null : Arrays.asList(standList.split("\u2028"));
            } else {
                return Collections.singletonList(standId);
            }
        } else {
            return null;
        }
    }

    public static Uri calendarTitleUri() {
        return appUriForSection(EyeGuideCFApp.getInstance().favCalendarHost, "title", EyeGuideCFApp.getInstance().getString(R.string.calendar_text));
    }

    public static boolean isAppHostUri(Uri uri) {
        // True only for the app or link scheme, the hall host compared case-insensitively, and a
        // types parameter present even if empty.
        return (uri != null) && ((isEgcfOrAppScheme(uri.getScheme()))
                && (uri.getHost() != null)
                && (uri.getHost().equalsIgnoreCase(EyeGuideCFApp.getInstance().hallHost)) && AppUriBuilder.hasTypes(uri));
    }

    public static boolean hasWebViewFeature() {
        // Asks the package manager whether the device declares the WebView software feature.
        return EyeGuideCFApp.getInstance().getPackageManager().hasSystemFeature("android.software.webview");
    }

    public static Uri withoutQueryParam(Uri uri, String key) {
        if ((uri != null) && (key != null)) {
            Uri.Builder builder = uri.buildUpon();
            // The query is cleared and rebuilt from the original Uri, so every other parameter
            // name is kept in order, each with its first value only.
            builder.clearQuery();

            Set<String> queryParameters = uri.getQueryParameterNames();

            if (queryParameters != null) {
                for (String p : queryParameters) {
                    // compareTo 0 means an exact, case-sensitive name match. A parameter named
                    // "Types" survives removing "types".
                    if (key.compareTo(p) != 0) {
                        String value = uri.getQueryParameter(p);
                        builder.appendQueryParameter(p, value);
                    }
                }
            }
            uri = builder.build();
            uri = uri.buildUpon().build();
        }
        return uri;
    }

    public static String[] splitTypes(String types) {
        // Splits on U+2028 when it is present, otherwise on commas. "a,b" gives {"a","b"}.
        return splitWithSeparator(types, ",");
    }

    public static Uri uriForTypedItems(Item item) {
        Uri uri1 = null;
        // Picks the builder by runtime type in this order. Unmatched types and a null item leave
        // the result null.
        if (item instanceof ThemeRecord) {
            uri1 = uriForListItem(item.getKey(), ((ThemeRecord) item).getTitleText());
        } else if (item instanceof Stand) {
            uri1 = companyUri(item.getKey());
        } else if (item instanceof Lecture) {
            uri1 = talkUri(item.getKey());
        } else if (item instanceof Vehicle) {
            uri1 = vehicleUri(item.getKey());
        } else if (item instanceof Product) {
            uri1 = uriForProduct(item.getKey());
        } else if (item instanceof Brand) {
            uri1 = brandUri(item.getKey());
        } else if (item instanceof Link) {
            uri1 = uriForLink((Link) item);
        } else if (item instanceof Contact) {
            uri1 = chatUri((Contact) item);
        } else if (item instanceof PersonItem) {
            uri1 = personUri(item.getKey());
        } else if (item instanceof PressInfo) {
            uri1 = uriForPressInfo(item.getKey());
        } else if (item instanceof Job) {
            uri1 = jobUri(item.getKey());
        } else if (item instanceof License) {
            uri1 = uriForLicense((License) item);
        } else if (item instanceof PoiType) {
            PoiType poiType = (PoiType) item;
            // A POI type opens the hall URI at the map's root stop, with the type name as title
            // and its type as the types filter.
            uri1 = uriForTypedItems(MapManager.getInstance().getRootStop().getKey(), poiType.getName(), poiType);
        }
        return uri1;
    }

    public static List<String> mapHints(Uri uri) {
        if (uri != null) {
            String hint = uri.getQueryParameter("map_hint");

            // A non-empty map_hint becomes a one-element list. Otherwise map_hints is split on
            // U+2028, and both missing and empty give null.
            if (TextUtils.isEmpty(hint)) {
                String hints = uri.getQueryParameter("map_hints");
                return hints == null ? null : (TextUtils.isEmpty(hints) ? null : Arrays.asList(hints.split("\u2028")));
            } else {
                return Collections.singletonList(hint);
            }
        } else {
            return null;
        }
    }

    public static Uri schemeUri(String scheme, String host, String path) {
        // Same unencoded concatenation as schemeHostUri, with a slash between host and path.
        return Uri.parse(scheme + "://" + host + '/' + path);
    }

    public static String[] idsFromUri(Uri uri) {
        // Ids are comma-separated here, not U+2028. A missing or empty parameter gives null.
        String p = uri.getQueryParameter("ids");
        if (!TextUtils.isEmpty(p)) {
            return p.split(",");
        } else {
            return null;
        }
    }

    public static boolean hasWebViewPackage() {
        try {
            // Checks the installed WebView package by name and logs its version when it is found.
            PackageInfo p = EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo("com.google.android.webview", 0);
            if (p != null) {
                AppLogger.info("webview version " + p.versionName);
            }
            return p != null;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is treated as no WebView, not as an error.
            return false;
        }
    }

    public static String encodeUrl(String url) {
        try {
            // Uses form encoding, so spaces become "+" and "/" becomes "%2F". The result suits a
            // query value, not a path.
            return URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.logException(e);
            return null;
        }
    }

    public static Uri removeTypeFromUri(Uri uri, String type) {
        if (uri != null) {
            String types = uri.getQueryParameter("types");

            // Removing the last type gives null, and removing a duplicate-only type gives "".
            // Either result removes the parameter.
            types = removeTypeValue(types, type);

            if (types != null && !types.isEmpty()) {
                uri = replaceQueryParam(uri, "types", types);
            } else {
                uri = withoutQueryParam(uri, "types");
            }
        }
        return uri;
    }

    public static String[] splitWithSeparator(String joined, String regex) {
        if (joined != null) {
            if (joined.contains("\u2028")) {
                return joined.split("\u2028");
            } else {
                // The second argument is a regular expression, passed straight to String.split.
                return joined.split(regex);
            }
        }
        return null;
    }

    public static String pathWithoutSlash(Uri uri) {
        String path = uri.getPath();

        if (path != null) {
            // Removes only one leading slash, so "//a" becomes "/a". A URI without a path gives
            // null.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
        }

        return path;
    }

    public static String fileNameOf(URL url) {
        try {
            // Only file URLs give a name. The last path element is taken, so "file:/x/y/z.pdf"
            // gives "z.pdf".
            if ((url != null) && (isFileScheme(url.getProtocol()))) {
                return (new File(url.getFile())).getName();
            } else {
                return null;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        }
    }

    public static void trackVisit(Uri uri) {
        try {
            if ((uri != null) && AppUriBuilder.isAppHostUri(uri)) {
                // Visiting a hall URI that carries types switches the map manager active. Errors
                // are logged and never reach the caller.
                MapManager.getInstance().setActive(true);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    public static Uri appUriForSection(String section, String paramKey, String paramValue) {
        // Fixes the scheme to the app schema and sends a single key and value pair.
        return appUriWithParam(EyeGuideCFApp.getInstance().uriSchema, section, paramKey, paramValue);
    }

    public static Uri appUriWithParams(String section, String[] paramKeys, String[] paramValues) {
        // Fixes the scheme to the app schema. The section then becomes the URI's host and path.
        return buildUri(EyeGuideCFApp.getInstance().uriSchema, section, paramKeys, paramValues);
    }

    public static Uri uriForLicense(License license) {
        // The license's key and title go in as id and title on the licenses host.
        return appUriWithParams(EyeGuideCFApp.getInstance().licensesHost, new String[]{"id", "title"}, new String[]{license.getKey(), license.getTitle()});
    }

    public static Uri atStandTitleUri(String[] ids, String title) {
        return appUriWithParams(EyeGuideCFApp.getInstance().companiesHost, new String[]{"atStand", "title"}, new String[]{joinWithSeparator(ids), title});
    }

    public static Uri uriForTypedItems(String key, String title, PoiType... types) {
        String typeString = typesOf(types);
        // A null types string becomes "", and buildUri then leaves the types parameter out, so no
        // POI types means no filter.
        return appUriWithParams(EyeGuideCFApp.getInstance().hallHost, new String[]{"id", "title", "types"}, new String[]{key, title, typeString == null ? "" : typeString});
    }

    public static Uri chatUri(Contact item) {
        // Reads key, display name and image from the contact. A contact without a name cannot give
        // initials.
        return chatUri(item.getKey(), item.getDisplayName(), item.getImage());
    }

    public static Uri uriForStringData(String htmlData, String title, URL base) {
        return appUriWithParams(EyeGuideCFApp.getInstance().webviewHost, new String[]{"stringdata", "title", "baseUrl"},
                new String[]{htmlData, title, base.toString()});
    }

    public static Uri uriForLink(Link link) {
        // An entity id that already has a scheme is used as it is. A schemeless one such as
        // "docs/a.html" becomes <schema>://<webview host>/docs/a.html.
        Uri uri = Uri.parse(link.getEntityId());
        if (uri.getScheme() == null) {
            return plainUri(link.getEntityId());
        }
        return uri;
    }

    public static String withHttpPrefix(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            return "http://" + url;
        else
            return url;
    }

    public static String relativeUrl(URL url) {
        String contentPath = fileRootPath();

        String target = url.toString();

        // Unlike toRelativePath, the remainder is returned raw and not rebuilt under the web view
        // host.
        if (target.startsWith(contentPath)) {
            return target.substring(contentPath.length());
        } else {
            return url.toString();
        }
    }

    public static Uri appUriWithParam(String scheme, String section, String paramKey, String paramValue) {
        // Wraps the single pair in one-element arrays, so the same empty-value filtering applies.
        return buildUri(scheme, section, new String[]{paramKey}, new String[]{paramValue});
    }

    public static Uri buildUri(String scheme, String section, String[] paramKeys, String[] paramValues) {
        // Arrays of different lengths give null, so every caller must pass keys and values of
        // equal length.
        if (paramKeys != null && paramValues != null && paramKeys.length != paramValues.length) {
            return null;
        }

        // Section is pasted raw after the scheme, so a section with a slash supplies both the host
        // and a path.
        String uriString = scheme + "://" + section;

        Uri u = Uri.parse(uriString);

        if (paramKeys != null && paramValues != null) {
            Uri.Builder builder = u.buildUpon();
            for (int i = 0; i < paramKeys.length; i++) {
                // Pairs with an empty key or value are skipped. For example keys {"id","title"}
                // with values {"42", null} give "<scheme>://<section>?id=42".
                if (!TextUtils.isEmpty(paramKeys[i]) && !TextUtils.isEmpty(paramValues[i])) {
                    builder.appendQueryParameter(paramKeys[i], paramValues[i]);
                }
            }
            u = builder.build();
        }

        return u;
    }

    // True when both are null or both are set and equal.
    public static boolean sameUri(Uri uri1, Uri uri2) {
        // The XOR term rejects the case where exactly one is null. The first term then only calls
        // equals when both are set.
        return (uri1 == null || uri2 == null || uri1.equals(uri2)) && !((uri1 != null) ^ (uri2 != null));
    }

    private static String fileRootPath() {
        // Always ends with a slash, and toRelativePath, relativeUrl and plainUriFromPath depend on
        // that.
        return "file://" + StorageManager.INSTANCE.getWebContentDir(true).getAbsolutePath() + '/';
    }

    public static boolean isSocialAppInstalled(SocialLink.SocialNetwork network) {
        // Each network is checked through its app package's launch intent. Networks without a case
        // return false.
        switch (network) {
            case TWITTER:
                return isAppInstalled("com.twitter.android");
            case YOUTUBE:
                return isAppInstalled("com.google.android.youtube");
            case LINKEDIN:
                return isAppInstalled("com.linkedin.android");
            case GOOGLEPLUS:
                return isAppInstalled("com.google.android.apps.plus");
        }

        return false;
    }

    public static boolean isSocialUri(Uri uri) {
        String host = uri.getHost();

        // Hosts must match one of the listed names exactly, ignoring case. Other subdomains and
        // any other host return false.
        if ("www.youtube.com".equalsIgnoreCase(host)) {
            return isSocialAppInstalled(SocialLink.SocialNetwork.YOUTUBE);
        }

        if ("www.twitter.com".equalsIgnoreCase(host) || "twitter.com".equalsIgnoreCase(host)) {
            return isSocialAppInstalled(SocialLink.SocialNetwork.TWITTER);
        }

        if ("www.linkedin.com".equalsIgnoreCase(host)) {
            return isSocialAppInstalled(SocialLink.SocialNetwork.LINKEDIN);
        }

        return false;

    }

    public static String typesOf(PoiType... types) {
        // Null or no types give null, which uriForTypedItems turns into an omitted types
        // parameter.
        if (types != null && types.length > 0) {
            StringBuilder type = new StringBuilder();
            for (int i = 0; i < types.length; i++) {
                type.append(types[i].getType());

                if (i < types.length - 1) {
                    // Joins the types with U+2028 and adds no separator after the last one.
                    type.append("\u2028");
                }
            }
            return type.toString();
        }
        return null;
    }

    /**
     * Entries are merged through a HashSet, so type is never listed twice and the joined order
     * is unspecified. A null type returns types untouched, null included.
     */
    public static String addType(String types, String type) {
        if (type != null) {
            if (types == null) {
                types = "";
            }
            StringBuilder strbld = new StringBuilder();
            // "".split would give {""} and add an empty entry, so an empty string is treated as
            // having no types.
            String[] split = types.isEmpty() ? new String[0] : splitTypes(types);

            Set<String> set = new HashSet<>(Arrays.asList(split));
            set.add(type);
            int i = 0;
            for (String s : set) {
                if (i != 0) {
                    strbld.append("\u2028");
                }
                strbld.append(s);
                i = 1;
            }
            return strbld.toString();
        }
        return types;
    }

    /**
     * addType returns null only for a null type and null types, and in that case the URI is
     * left as it is.
     */
    public static Uri addTypeToUri(Uri uri, String type) {
        if (uri != null) {
            String types = uri.getQueryParameter("types");

            types = addType(types, type);

            if (types != null) {
                uri = replaceQueryParam(uri, "types", types);
            }
        }
        return uri;
    }

    public static String joinValues(Collection<String> poiDescription) {
        // A null or empty collection gives "", never null.
        if (poiDescription != null && poiDescription.size() > 0) {
            StringBuilder strbld = new StringBuilder();
            for (String s : poiDescription) {
                if (strbld.length() > 0) {
                    strbld.append("\u2028");
                }
                strbld.append(s);
            }
            return strbld.toString();
        }
        return "";
    }

    public static Uri replaceQueryParam(Uri uri, String key, String value) {
        if (uri != null) {
            if (key != null) {
                // Every existing value for the key is removed first, so the key then appears once.
                uri = withoutQueryParam(uri, key);
                if (uri != null) {
                    Uri.Builder b = uri.buildUpon();
                    // A null or empty value leaves the key removed. For example replacing types
                    // with "" gives the same as withoutQueryParam.
                    if (value != null && !value.isEmpty()) {
                        b.appendQueryParameter(key, value);
                    }
                    uri = b.build();
                }
            }
        }
        return uri;
    }
}
