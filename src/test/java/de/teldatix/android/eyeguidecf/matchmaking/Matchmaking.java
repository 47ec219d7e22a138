package de.teldatix.android.eyeguidecf.matchmaking;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.cache.CacheManager;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.net.request.ResponseCallback;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URL;

import org.json.JSONObject;

import standin.server.MatchmakingServer;

/** The matchmaking stand-in of a test, and users signed in through the app's own requests. */
final class Matchmaking {
    private Matchmaking() {
    }

    /**
     * Starts the stand-in on the port of the sample urlconfig. The app keeps its user and its chat
     * queue in static fields, which live on from test to test in one JVM: they are cleared here, as
     * a new process would.
     */
    static MatchmakingServer start() throws Exception {
        clear(MatchmakingApi.class, "currentUser");
        clear(MatchmakingManager.class, "instance");
        clear(CacheManager.class, "instance");
        MatchmakingApi.currentFilter = null;
        RecordingWebView.URLS.clear();
        MatchmakingServer server = new MatchmakingServer(18085);
        // another run of the app on this machine (the start command) may hold the port for a while
        for (int i = 0; ; i++) {
            try {
                return (MatchmakingServer) server.start();
            } catch (BindException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Registers the app's user with the given interests, confirms the e-mail address and stores the user. */
    static VCardContact signIn(MatchmakingServer server, String first, String last, String themes) throws Exception {
        VCardContact user = register(first, last, themes);
        confirm(server, user);
        user.isVisible = true;
        MatchmakingApi.saveUser(user);
        return user;
    }

    /** Clicks the link of the confirmation mail the user got. */
    static void confirm(MatchmakingServer server, VCardContact user) throws Exception {
        try (InputStream in = new URL(server.confirmationLink(user.getEmail())).openStream()) {
            in.readAllBytes();
        }
    }

    /** Registers the app's user with the given interests and stores the user, as the profile page does. */
    static VCardContact register(String first, String last, String themes) throws Exception {
        Context context = EyeGuideCFApp.getInstance();
        VCardContact user = new VCardContact();
        user.setFirstName(first);
        user.setLastName(last);
        user.setEmail(first.toLowerCase() + "@example.org");
        user.themes = MatchmakingApi.jsonToThemes(new JSONObject(themes));
        final String[] answer = new String[1];
        MatchmakingApi.registerUser(context, false, user, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onHttpError(int code, String message) {
            }

            @Override
            public void onException(Exception e) {
            }
        }, user.toVCard());
        for (int i = 0; i < 50 && answer[0] == null; i++) {
            AppRunner.settle();
        }
        assertNotNull(answer[0]);
        user.loadFromVCard(user.toVCard());
        user.readId(new JSONObject(answer[0]));
        MatchmakingApi.saveUser(user);
        return user;
    }
}
