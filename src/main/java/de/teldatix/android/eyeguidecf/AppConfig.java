/*
 * Exposes the app's feature switches, limits, colors, texts and barcode rules as static accessors,
 * each reading on every call from the EyeGuideCFApp singleton's main, UI, URL or push
 * configuration or from its stored preferences, with no caching here. A few setters write
 * preferences back, so reads made after them see the new values. Kiosk state, derived from a
 * stored timeout, supplies the defaults for the push and intro preferences. Barcode checking and
 * barcode URL building share the resolver URL, the allowed types and the regex from the URL
 * configuration.
 */
package de.teldatix.android.eyeguidecf;

import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.fragments.BaseFragment;
import de.teldatix.android.eyeguidecf.fragments.MapFragment2;
import de.teldatix.android.eyeguidecf.themes.calendar.AbstractCalendarFragment;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.PlistMap;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppConfig {

    /**
     * Shared default ordering used wherever this constant is read; it is fixed in code and not
     * taken from configuration.
     */
    public static final SortOrder defaultSortOrder = SortOrder.S_ORDER_NUMERICS_FIRST;

    public static boolean isCompanyNameSearchEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("companyNameSearchEnabled", false);
    }

    /**
     * Kiosk mode is on only when a positive kioskTimeout preference is stored; the -1 default, or
     * any zero or negative value, means off.
     */
    public static boolean isKioskEnabled() {
        return EyeGuideCFApp.getInstance().getLongPref("kioskTimeout", -1L) > 0;
    }

    public static boolean isLogoPlaceholderEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("logoPlaceholderEnabled", false);
    }

    public static boolean isMapDetailZoomEnabled() {
        // Unlike the optBoolean lookups, this key and the two routing keys below are read with
        // getBoolean, so no fallback value is supplied here when they are absent.
        return EyeGuideCFApp.getInstance().getMainConfig().getBoolean("mapDetailZoomEnabled");
    }

    public static boolean isRotationMapEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("rotationMapEnabled", true);
    }

    public static boolean isMapRoundTripEnabled() {
        // Round trips depend on routing: with mapRoutingEnabled false this is false whatever
        // mapRoundTripEnabled says, and the second key is then not read.
        return isMapRoutingEnabled() && EyeGuideCFApp.getInstance().getMainConfig().getBoolean("mapRoundTripEnabled");
    }

    public static boolean isMapRoutingEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().getBoolean("mapRoutingEnabled");
    }

    public static boolean isMatchMakingCompanyMandatoryEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("matchMakingCompanyMandatoryEnabled", false);
    }

    public static boolean isMerchandiseInfoSearchEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("merchandiseInfoSearchEnabled", true);
    }

    public static boolean isPagingEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("pagingEnabled", false);
    }

    public static boolean isPersistCookies() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("persistCookies", true);
    }

    public static boolean isPremiumHighlightTextOnlyEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("premiumHighlightTextOnlyEnabled", false);
    }

    public static boolean isPushNotificationsEnabled() {
        // With no stored choice, push notifications default to enabled outside kiosk mode and
        // disabled in kiosk mode.
        return EyeGuideCFApp.getInstance().getBoolPrefOr("pushNotificationsEnabled", !isKioskEnabled());
    }

    public static boolean isPushNotificationsRequested() {
        // The default is the kiosk state, so a kiosk device counts as already asked unless a value
        // has been stored.
        return EyeGuideCFApp.getInstance().getBoolPref("pushNotificationsRequested", isKioskEnabled());
    }

    private static boolean isRotationEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("rotationEnabled", true );
    }

    public static boolean isRssImagesEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("rssImagesEnabled", false);
    }

    public static boolean isTalkListItemDividerEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("talkListItemDividerEnabled", false);
    }

    public static boolean isTokenAppointmentRequestEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("tokenAppointmentRequestEnabled", false);
    }

    public static boolean isTopResultsEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("topResultsEnabled", true);
    }

    public static boolean hasNoPasswordPlaceholder() {
        // True when GuideConfig.empty does not contain the literal placeholder $(PASSWORD).
        return !GuideConfig.empty.contains("$(PASSWORD)");
    }

    public static boolean hasAppConfig() {
        return EyeGuideCFApp.getInstance().getPushConfig() != null;
    }

    public static boolean isPersonFavoritesEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("personFavoritesEnabled", false);
    }

    public static boolean isPersonFavoritesFromQRCodeEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("personFavoritesFromQRCodeEnabled", false);
    }

    public static boolean isPersonHideContactDataEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("personHideContactDataEnabled", false);
    }

    public static void markIntroDone() {
        EyeGuideCFApp.getInstance().setBoolPref("introDone", true);
    }

    public static void markIntroShown() {
        EyeGuideCFApp.getInstance().setBoolPref("introShown", true);
    }

    public static boolean isIntroRequired() {
        // Needs a non-empty intro text that has not been marked shown; because isIntroShown also
        // treats empty text as shown, either check alone suppresses the intro when there is no
        // text.
        return !TextUtils.isEmpty(getIntroText()) && !isIntroShown();
    }

    /**
     * Rotation is allowed only when rotationEnabled is true (default true); the rotationDevices
     * value then picks which fragments may rotate.
     */
    public static boolean isRotationAllowed( Fragment fragment ) {
        boolean ret = false;

        if( isRotationEnabled() ) {
            String devices = EyeGuideCFApp.getInstance().getMainConfig().optString("rotationDevices", "");
            // With "All", every BaseFragment may rotate, and any fragment outside that hierarchy
            // may not.
            if( "All".equals(devices) ) {
                ret = fragment instanceof BaseFragment;
            }
            else {
                // Java binds && before ||, so this reads (rotationMapEnabled and map) or calendar:
                // calendar fragments may rotate even when rotationMapEnabled is false, while map
                // fragments need it.
                if( isRotationMapEnabled() && fragment instanceof MapFragment2 || fragment instanceof AbstractCalendarFragment ) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    public static boolean isThemeFavoritesEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("themeFavoritesEnabled", false);
    }

    /**
     * Clearance is stored per area under "hall_clearance_" plus the area id, so id 7 reads
     * hall_clearance_7; a null id is always false.
     */
    public static boolean hasHallClearance(String gmarea_id) {
        if( gmarea_id != null ) {
            return EyeGuideCFApp.getInstance().getBoolPref("hall_clearance_"+gmarea_id, false);
        }

        return false;
    }

    public static boolean hasNoMatchMakingFilterThemes() {
        String[] themes = getMatchMakingFilterThemes();
        // A null array and an empty array both count as having no filter themes.
        return themes == null || themes.length == 0;
    }

    public static String[] getBarcodeTypes() {
        return EyeGuideCFApp.getInstance().getUrlConfig().getTypedArray("barcode_types", new String[0]);
    }

    public static int getCategoryListMaxCount() {
        return EyeGuideCFApp.getInstance().getMainConfig().getInt("categoryListMaxCount");
    }

    public static String getLanguage() {
        // Until the storage database exists the language is fixed to "en"; after that the device
        // language stored there is returned.
        return StorageManager.INSTANCE.databaseExists() ? StorageManager.INSTANCE.getDeviceLanguage() : "en";
    }

    public static TimeZone getEventTimeZone() {
        try {
            TimeZone tz = TimeZone.getTimeZone(getEventTimezoneId());
            if (tz != null) {
                return tz;
            }
        }
        catch (Exception e) {
            // A failed lookup is logged and not rethrown, so callers always receive a time zone,
            // here the device default.
            AppLogger.logException(e);
        }

        return Calendar.getInstance().getTimeZone();
    }

    public static String getEventTimezoneId() {
        // The event zone id defaults to CET when eventTimezone is not configured.
        return EyeGuideCFApp.getInstance().getMainConfig().optString("eventTimezone", "CET");
    }

    public static int getInterstitialCloseButtonDelay() {
        return EyeGuideCFApp.getInstance().getMainConfig().optInt("interstitialCloseButtonDelay", 1);
    }

    public static int getInterstitialCloseButtonLocation() {
        return EyeGuideCFApp.getInstance().getMainConfig().optInt("interstitialCloseButtonLocation", 50);
    }

    public static Set<String> getInterests() {
        // The key passes through scopedKey, and setInterests uses the same scoped key, so both
        // always address the same stored set.
        return EyeGuideCFApp.getInstance().getStringSetPref(EyeGuideCFApp.getInstance().scopedKey("interests"));
    }

    public static int getMapHighlightColor() {
        if( EyeGuideCFApp.getInstance().getMainConfig() != null ) {
            // The color is stored as a string array and handed to CommonUtils.parseColor; when the
            // configuration or the key is missing, the resource color below is used.
            String val[] = (String[]) EyeGuideCFApp.getInstance().getMainConfig().optValue("mapHighlightColor", null);
            if (val != null) {
                return CommonUtils.parseColor(val);
            }
        }

        return ContextCompat.getColor(EyeGuideCFApp.getInstance().getApplicationContext(), R.color.map_highlight_color);
    }

    public static String[] getMatchMakingFilterThemes() {
        return EyeGuideCFApp.getInstance().getMainConfig().getTypedArray("matchMakingFilterThemes", new String[0]);
    }

    public static String[] getMatchMakingFilterTypes() {
        return EyeGuideCFApp.getInstance().getMainConfig().getTypedArray("matchMakingFilterTypes", new String[0]);
    }

    public static String[] getMatchMakingThemes() {
        return EyeGuideCFApp.getInstance().getMainConfig().getTypedArray("matchMakingThemes", new String[0]);
    }

    public static int getPremiumListColor() {
        // Unlike the map highlight color there is no resource fallback; getColorResource yields 0
        // when the main configuration is null.
        return getColorResource(EyeGuideCFApp.getInstance().getMainConfig(), "premiumListColor");
    }

    public static int getTabBarHighlightingBackgroundColor() {
        return getColorResource(EyeGuideCFApp.getInstance().getMainConfig(), "tabBarHighlightingBackgroundColor");
    }

    public static int getTalkListDividerHeight() {
        return EyeGuideCFApp.getInstance().getMainConfig().optInt("talkListDividerHeight", 0);
    }

    public static int getTalkListItemSpacing() {
        // Returns -1 when talkListItemSpacing is not configured; callers receive that value
        // unchanged.
        return EyeGuideCFApp.getInstance().getMainConfig().optInt("talkListItemSpacing", -1);
    }

    public static String getIntroText() {
        return EyeGuideCFApp.getInstance().getUiConfig().getString("intro");
    }

    public static String getIntroBaseUrl() {
        // The intro setting is treated as a URL; dropping everything from the first question mark
        // turns intro.html?v=2 into intro.html, and a null text stays null.
        String url = getIntroText();
        if( url != null ) {
            // strip the query part
            int i = url.indexOf('?');
            if( i >= 0 ) {
                url = url.substring(0, i);
            }
        }

        return url;
    }

    public static boolean isDefaultTalkListDividerEnabled() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean(
                "defaultTalkListDividerEnabled",
                true
        );
    }

    public static boolean hasEventRegistrationUrl() {
        return !TextUtils.isEmpty(EyeGuideCFApp.getInstance().getUrlConfig().getString("event_registration_url"));
    }

    public static boolean hasFavouriteTakeOverText() {
        return EyeGuideCFApp.getInstance().getUiConfig().getString("favouriteTakeOverText") != null;
    }

    public static boolean isInnovationsUnlocked() {
        return EyeGuideCFApp.getInstance().getMainConfig().optBoolean("innovationsUnlocked", false);
    }

    public static boolean isIntroDone() {
        return EyeGuideCFApp.getInstance().getBoolPref("introDone", isKioskEnabled());
    }

    public static boolean isIntroShown() {
        // An empty or missing intro text counts as shown; otherwise the stored flag decides,
        // defaulting to true in kiosk mode.
        return TextUtils.isEmpty(getIntroText()) || EyeGuideCFApp.getInstance().getBoolPref("introShown", isKioskEnabled());
    }

    public static void setPushNotificationsRequested( boolean enabled ) {
        EyeGuideCFApp.getInstance().setBoolPref("pushNotificationsRequested", enabled);
    }

    public static String getBarcodeResolverUrl() {
        return EyeGuideCFApp.getInstance().getUrlConfig().getString("barcode_resolver_url");
    }

    public static boolean isValidBarcode( String barcodeType, String barcode ) {
        // Validation is only possible when both a resolver URL and a regex are configured; without
        // either every barcode is rejected.
        if (!TextUtils.isEmpty(getBarcodeResolverUrl()) && !TextUtils.isEmpty(getBarcodeRegex())) {
            String barcodeTypes[] = AppConfig.getBarcodeTypes();

            if( barcodeTypes == null || barcodeType == null ) return false;

            for (String allowedType : barcodeTypes) {
                // The scanned type is normalized before comparing: EAN_13 becomes ean-13 and
                // matches a configured EAN-13 or ean-13 entry.
                if(barcodeType.replace("_","-").toLowerCase(Locale.ENGLISH).equals(allowedType.toLowerCase(Locale.ENGLISH))) {

                    // The first type that matches decides the result, and matches() requires the
                    // regex to cover the whole barcode, not just part of it.
                    Matcher matcher = Pattern.compile(AppConfig.getBarcodeRegex()).matcher(barcode);
                    return matcher.matches();
                }
            }
        }

        return false;
    }

    /**
     * Fills the two count placeholders in the configured text, so "$(COUNT_PREVIOUS) of
     * $(COUNT_CURRENT)" with 3 and 5 becomes "3 of 5"; hasFavouriteTakeOverText tells whether that
     * text exists.
     */
    public static String getFavouriteTakeOverText( int countPrevious, int countCurrent ) {
        return EyeGuideCFApp.getInstance().getUiConfig().getString("favouriteTakeOverText")
                .replace("$(COUNT_PREVIOUS)", Integer.toString(countPrevious))
                .replace("$(COUNT_CURRENT)", Integer.toString(countCurrent));
    }

    private static int getColorResource( PlistMap plist, String key ) {
        // Starts at 0 so a null configuration yields color 0 rather than a parsed value.
        int color = 0;

        if( plist != null ) {
            String val[] = (String[]) plist.optValue(key, null);
            color =  CommonUtils.parseColor(val);
        }

        return color;
    }

    public static void setInterests( Set<String> values ) {
        EyeGuideCFApp.getInstance().putStringSetPref(EyeGuideCFApp.getInstance().scopedKey("interests"), values);
    }

    public static boolean matchesInterests( String themes[] ) {
        // No themes means no restriction, so a null or empty array always matches.
        if( themes == null || themes.length == 0 ) return true;

        boolean ret = false;

        Set<String> interests = getInterests();
        // When the user has stored no interests, any non-empty theme list fails to match;
        // otherwise one shared theme is enough, e.g. themes {A, B} against interests {B} returns
        // true.
        if( interests != null && interests.size() != 0 ) {
            for( String theme : themes ) {
                if( interests.contains(theme) ) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public static void setPushNotificationsEnabled(boolean enabled) {
        EyeGuideCFApp.getInstance().putBoolPref("pushNotificationsEnabled", enabled);
    }

    public static int getMatchMakingAnswerLimit( String questionKey ) {
        // -1 is returned when there is no matchMakingAnswerLimits map or no entry for the question
        // key.
        int limit = -1;

        Map<String,Integer> limits = EyeGuideCFApp.getInstance().getMainConfig().getIntegerMap( "matchMakingAnswerLimits" );
        if( limits != null ) {
            Integer limitVal = limits.get(questionKey);
            if( limitVal != null ) {
                limit = limitVal;
            }
        }

        return limit;
    }

    public static String getVotingLink( Lecture l ) {
        String link = null;

        // Voting links are looked up in three steps, each tried only while no link has been found:
        // by lecture category, then by location, then in votingLinks, which is also keyed by
        // location.
        Map<String,String> links = EyeGuideCFApp.getInstance().getUiConfig().getStringMap("votingCategoryLinks");
        if( links != null && !TextUtils.isEmpty(l.getLectureCategory()) ) {
            link = links.get(l.getLectureCategory());
        }
        if( link == null ) {
            links = EyeGuideCFApp.getInstance().getUiConfig().getStringMap("votingLocationLinks");
            if( links != null && !TextUtils.isEmpty(l.getLocation()) ) {
                link = links.get(l.getLocation());
            }
        }
        if( link == null ) {
            links = EyeGuideCFApp.getInstance().getUiConfig().getStringMap("votingLinks");
            if( links != null ) {
                // This last lookup has no empty-location guard, so whatever getLocation returns is
                // used as the key.
                link = links.get(l.getLocation());
            }
        }

        return link;
    }

    public static String getBarcodeUrl( String type, String code ) {
        // Returns null when no resolver URL is configured; otherwise each placeholder in the
        // template is replaced wherever it appears.
        String url = getBarcodeResolverUrl();
        if( url != null ) {
            // The app name base is inserted as is, while the type, the code and the language below
            // are URL-encoded before substitution.
            url = url.replace("$(APP_NAME_BASE)", EyeGuideCFApp.getInstance().appNameBase);
            url = url.replace("$(BARCODE_TYPE)", AppUriBuilder.encodeUrl(type));
            url = url.replace("$(BARCODE)", AppUriBuilder.encodeUrl(code));
            url = url.replace("$(LANGUAGE)", AppUriBuilder.encodeUrl(StorageManager.INSTANCE.getDeviceLanguage()));
        }

        return url;
    }

    public static String getBarcodeRegex() {
        return EyeGuideCFApp.getInstance().getUrlConfig().getString("barcode_rgx");
    }

}
