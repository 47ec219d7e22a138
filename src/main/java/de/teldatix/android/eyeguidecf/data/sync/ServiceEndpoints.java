/*
 * Supplies the OAuth 2.0 settings and service URLs for the sync, appointment and attendee-profile
 * services, reading each from the app's URL config. As a ScribeJava DefaultApi20 singleton it
 * provides the authorization URL, with the language placeholder filled in and the query removed.
 * The two auth-request builders produce OAuthConfig objects with response type "token".
 * parseTokenFragment turns a redirect URL's fragment into an OAuth2AccessToken.
 */
package de.teldatix.android.eyeguidecf.data.sync;

import android.net.Uri;
import android.os.Build;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthConfig;
import com.github.scribejava.httpclient.okhttp.OkHttpHttpClient;
import com.github.scribejava.httpclient.okhttp.OkHttpHttpClientConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ServiceEndpoints extends DefaultApi20 {

    /**
     * Uses the holder idiom: INSTANCE is created when getInstance first touches this class, and
     * class loading makes that happen once and thread-safely.
     */
    private static class InstanceHolder {
        private static final ServiceEndpoints INSTANCE = new ServiceEndpoints();
        static {
            new OAuthConfig("", "", null, null, "tradeshowplanner", null, "sync", "token", null, null, null);
            new OAuthConfig("", "", null, null, "attendee-profile", null, "networking", "token", null, null, null);
        }
    }

    /**
     * Builds a token-response OAuthConfig from the scope query parameter of authUrl together with
     * the given scope word. Below API 21 (Lollipop) it attaches an OkHttp client with default
     * settings. On newer devices no client is passed.
     */
    private static OAuthConfig createAuthRequest(String authUrl, String scope) {
        OAuthConfig ret;
        final Uri uri = Uri.parse(authUrl);

        OkHttpHttpClient legacyOption = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            legacyOption = new OkHttpHttpClient(OkHttpHttpClientConfig.defaultConfig());
        }
        ret = new OAuthConfig("", "", null, null, uri.getQueryParameter("scope"), null, scope, "token", null, null, legacyOption);
        return ret;
    }

    public static OAuthConfig getOauthAuthRequest() {
        final String authUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("oauth_auth_url");
        return createAuthRequest(authUrl, "sync");
    }

    public static OAuthConfig getAttendeeProfileAuthRequest() {
        final String authUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("vmp_attendee_profile_auth_url");
        return createAuthRequest(authUrl, "networking");
    }

    public static String getSyncUrl() {
        final String syncUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("vmp_sync_url");
        return syncUrl;
    }

    public static String getAppointmentUrl() {
        return EyeGuideCFApp.getInstance().getUrlConfig().getString("vmp_appointment_url");
    }

    public static String getAttendeeProfileUrl() {
        return EyeGuideCFApp.getInstance().getUrlConfig().getString("vmp_attendee_profile_url");
    }

    /**
     * Replaces the $(LANGUAGE) placeholder with the device language when that is es, fa, de, en or
     * fr, and with en otherwise, so "it" gives en. A null language also gives en, because equals
     * is called on the literals.
     */
    private String localizeUrl(String url) {
        final String language = StorageManager.INSTANCE.getDeviceLanguage();
        String lang = null;
        if ("es".equals(language) || "fa".equals(language)) {
            lang = language;
        }
        else if ("de".equals(language) || "en".equals(language) || "fr".equals(language)) {
            lang = language;
        }
        else {
            lang = "en";
        }


        return url.replace("$(LANGUAGE)", lang);
    }




    /**
     * Reads the token fields from the fragment of a redirect URL. Everything after the first 0x23
     * character is taken. When that character is absent, indexOf gives -1 and the whole string is
     * parsed. Values are kept as given, not URL-decoded.
     */
    public static OAuth2AccessToken parseTokenFragment(final String url) {
        OAuth2AccessToken ret = null;

        String frag = url.substring(url.indexOf(0x23) + 1, url.length());
        String[] pairs = frag.split("&");

        String accessToken = null;
        String tokenType = null;
        Integer expiresIn = null;
        String refreshToken = null;
        String scope = null;
        for (String pair:pairs) {
            String[] elem = pair.split("=", 2);
            // Pairs without "=" or with an empty value are ignored. Only the first "=" separates
            // key and value.
            if (elem.length == 2 && !elem[1].isEmpty()) {
                final String key = elem[0];

                // Unknown keys are ignored, and a repeated key overwrites the earlier value.
                switch (key) {
                    case "access_token":
                        accessToken = elem[1];
                        break;
                    case "token_type":
                        tokenType = elem[1];
                        break;
                    case "expires_in":
                        // A non-numeric value throws NumberFormatException to the caller.
                        expiresIn = Integer.parseInt(elem[1]);
                        break;
                    case "refresh_token":
                        refreshToken = elem[1];
                        break;
                    case "scope":
                        scope = elem[1];
                        break;
                }
            }
        }
        // Without an access_token no token is returned. Otherwise the raw fragment is kept as the
        // token's raw response.
        if (accessToken != null) {
            ret = new OAuth2AccessToken(accessToken, tokenType, expiresIn, refreshToken, scope, frag);
        }
        return ret;
    }



    /**
     * Builds the authorization base URL. The client placeholder is filled with its URL-encoded
     * value and the language placeholder through localizeUrl. Then every query parameter is
     * dropped, leaving scheme, host, path and any fragment.
     */
    @Override
    protected String getAuthorizationBaseUrl() {
        String ret = null;
        String authUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("oauth_auth_url");

        try {
            authUrl = authUrl.replace("$(CLIENT_ID)", URLEncoder.encode("","utf-8"));
        } catch (UnsupportedEncodingException e) {
            AppLogger.logException(e);
        }

        authUrl = localizeUrl(authUrl);


        Uri.Builder builder = Uri.parse(authUrl).buildUpon();
        builder.clearQuery();

        ret = builder.toString();
        return ret;
    }



    /**
     * Offers no token endpoint. Access tokens are built from the redirect fragment by
     * parseTokenFragment.
     */
    @Override
    public String getAccessTokenEndpoint() {
        return null;
    }




    /**
     * Returns the shared instance (see InstanceHolder).
     */
    public static ServiceEndpoints getInstance() {
        return InstanceHolder.INSTANCE;
    }


}
