/*
 * Describes one entry of the navigation bar: its type, title, banner and background settings,
 * display position and the Uri it opens. When no uri string is given, the constructor picks a
 * default Uri from the NavType. Most types get an HTML page built with the shared argument list
 * from buildArgs and argNames, and the rest use dedicated AppUriBuilder helpers. iconResource maps
 * each type to its bar icon.
 */
package de.teldatix.android.eyeguidecf.model;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

public class NavItem {
    private final Uri uri;
    private final String id;
    private final NavType type;
    private final String bgImage;
    private final String title;
    private int position;
    private final String bannerId;
    private final String bannerDestination;

    /**
     * Every value has a case in both defaultUri and iconResource. A value added without those
     * cases would get a null Uri and icon 0.
     */
    public enum NavType {

        HTML_FAVORITES,
        CATALOG, QUICKLINKS, HIGHLIGHTS,
        INFO, MAP, MATCHMAKING, WCFINDER,
        QRSCANNER, RSS, SEARCH, EVENTS,
        FAVORITES

    }

    /**
     * Title, banner and background fields are assigned before the uri branch because defaultUri
     * reads them through the getters. Moving those assignments below the branch would put nulls
     * into the built Uri.
     */
    public NavItem(NavType type, String id, String bannerId, String bannerDestination, String bgImage, String title, String uri) {
        this.id = id;
        this.type = type;
        this.bannerId = bannerId;
        this.bannerDestination = bannerDestination;
        this.bgImage = bgImage;
        this.title = title;

        if (uri != null) {
            this.uri = Uri.parse(uri);
        } else {
            this.uri = defaultUri();
        }
    }

    /**
     * Every page built here carries the same six named arguments, appended to the given path.
     */
    private Uri buildUri(String path) {
        return AppUriBuilder.buildUri(path, argNames(), buildArgs());
    }

    /**
     * Values line up by index with argNames: the title goes to title, "1" to isIndex, then
     * bannerId, bannerDestination and bgImage, and "1" to bookmarkDisabled. Both arrays must keep
     * the same order and length.
     */
    private String[] buildArgs() {
        return new String[]{getTitle(), "1", getBannerId(), getBannerDestination(), getBgImage(), "1"
        };
    }

    /**
     * HTML page types go through buildUri with their page name. The other types use dedicated
     * AppUriBuilder helpers; for example, MAP builds a section Uri with id "0", the title and an
     * empty third argument. Switching on a null type throws NullPointerException.
     */
    private Uri defaultUri() {
        switch (type) {
            case CATALOG:
                return buildUri("ihome.html");
            case HTML_FAVORITES:
                return buildUri("favorites.html");
            case FAVORITES:
                return AppUriBuilder.companiesUri();
            case EVENTS:
                return buildUri("events.html");
            case QUICKLINKS:
                return buildUri("quicklinks.html");
            case MATCHMAKING:
                return buildUri("matchmaking.html");
            case MAP:
                return AppUriBuilder.buildSectionUri("0", getTitle(), "");
            case QRSCANNER:
                return AppUriBuilder.uriForPage();
            case INFO:
                return buildUri("index.html");
            case HIGHLIGHTS:
                return buildUri("highlights.html");
            case WCFINDER:
                return AppUriBuilder.idTitleShowUri("0", getTitle());
            case SEARCH:
                return AppUriBuilder.searchUri("", getTitle());
            case RSS:
                return AppUriBuilder.indexUri();
        }
        // Reached only for a type that has no case above.
        return null;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getBgImage() {
        return bgImage;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }


    public NavType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }


    public String getBannerDestination() {
        return bannerDestination;
    }

    /**
     * Position starts at 0 and is the only field that can change after construction.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * HTML_FAVORITES and FAVORITES share one icon. A type without a case yields 0, which Android
     * never uses as a valid resource id.
     */
    public static int iconResource(NavType type) {
        int iconResource = 0;
        switch (type) {
            case HTML_FAVORITES:
                iconResource = R.drawable.uibar_fav;
                break;
            case FAVORITES:
                iconResource = R.drawable.uibar_fav;
                break;
            case CATALOG:
                iconResource = R.drawable.uibar_home;
                break;
            case QUICKLINKS:
                iconResource = R.drawable.uibar_quicklink;
                break;
            case HIGHLIGHTS:
                iconResource = R.drawable.uibar_highlights;
                break;
            case EVENTS:
                iconResource = R.drawable.uibar_events;
                break;
            case INFO:
                iconResource = R.drawable.uibar_info;
                break;
            case MAP:
                iconResource = R.drawable.uibar_karte;
                break;
            case MATCHMAKING:
                iconResource = R.drawable.uibar_matchmaking;
                break;
            case WCFINDER:
                iconResource = R.drawable.uibar_wc;
                break;
            case QRSCANNER:
                iconResource = R.drawable.uibar_qr;
                break;
            case RSS:
                iconResource = R.drawable.uibar_rss;
                break;
            case SEARCH:
                iconResource = R.drawable.uibar_suche;
                break;

        }
        return iconResource;
    }


    private static String[] argNames() {
        return new String[]{"title", "isIndex", "bannerId", "bannerDestination", "bgImage", "bookmarkDisabled"};
    }
}
