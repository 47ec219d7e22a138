package de.teldatix.android.eyeguidecf.data.sync;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.model.OAuthConfig;

/**
 * OAuth2 authorization-code flow of the matchmaking user service: the sign-in page gives a code,
 * which the service created from getAuthConfig exchanges for the access token that signs the
 * profile requests. Client id, secret and callback stay blank here, as in ServiceEndpoints.
 */
public class OAuthClient extends DefaultApi20 {

    private static final String AUTH_BASE_URL = "https://user.services.expo.example/auth/";

    private static final OAuthClient INSTANCE = new OAuthClient();

    public static OAuthClient getInstance() {
        return INSTANCE;
    }

    public static OAuthConfig getAuthConfig() {
        return new OAuthConfig("", "", "", null, null, null, null, "code", null, null, null);
    }

    protected OAuthClient() {
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return AUTH_BASE_URL + "authorize";
    }

    @Override
    public String getAccessTokenEndpoint() {
        return AUTH_BASE_URL + "token";
    }
}
