/*
 * Opens voting web pages through app URIs and checks what the page fragment loads, using the
 * WebPages helpers: current() for the shown fragment, finishLoading() to end a page load, follow()
 * to hand the page a link and lastLoaded() for the last URL it loaded. The first test covers the
 * permission script a voting page receives, and the other two cover which links a talk's voting
 * site may load.
 */
package de.teldatix.android.eyeguidecf.webview;

import static de.teldatix.android.eyeguidecf.fragments.WebPages.current;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.finishLoading;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.follow;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.lastLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

@RunWith(RobolectricTestRunner.class)
public class VotingPagesTest {

    @Test
    public void theVotingPageShowsThePermissionsTheAppHas() {
        // The push setting is switched off after start and before the page opens, so the page must
        // report push as 0.
        EgcfFragmentActivity main = AppRunner.start(null);
        AppConfig.setPushNotificationsEnabled(false);
        main.openUri(AppUriBuilder.buildUri("voting.html", new String[]{"title"}, new String[]{"Voting"}));
        AppRunner.settle();
        Fragment page = current(main);
        // The shown fragment is itself a PermissionWebViewClient.
        assertTrue(page instanceof PermissionWebViewClient);
        finishLoading(page);
        // Only after loading has finished does the page receive the permission call.
        assertEquals("javascript:setPermission('push', 0);", lastLoaded(page));
    }

    @Test
    public void aTalksVotingSiteKeepsItsVisitorOnIt() {
        String site = "http://localhost:18082/voting/keynote";
        // votingUri wraps the site's URL in an app URI, and the site itself is the first page
        // loaded.
        EgcfFragmentActivity main = AppRunner.start(AppUriBuilder.votingUri(site).toString());
        Fragment page = current(main);
        assertTrue(page instanceof VotingWebViewClient);
        assertEquals(site, lastLoaded(page));

        // the site's own pages load in place, other links lead nowhere
        assertTrue(follow(page, site + "?vote=5"));
        assertEquals(site + "?vote=5", lastLoaded(page));
        assertTrue(follow(page, "http://localhost:18082/elsewhere"));
        assertTrue(follow(page, "paintexpo://talks"));
        // Neither the other path on the same host nor the app URI replaced the page, which still
        // shows the vote page.
        assertEquals(site + "?vote=5", lastLoaded(page));
        // The same fragment is shown, so no app navigation happened.
        assertSame(page, current(main));

        // each page shown gets the bundled voting script
        finishLoading(page);
        // The message shows the URL actually loaded.
        assertTrue(lastLoaded(page), lastLoaded(page).startsWith("javascript: /* Injected by the app"));
    }

    @Test
    public void aMailLinkOnAVotingSiteLeadsNowhere() {
        String site = "http://localhost:18082/voting/keynote";
        EgcfFragmentActivity main = AppRunner.start(AppUriBuilder.votingUri(site).toString());
        Fragment page = current(main);

        // A mail link is handled too, loads nothing and does not leave the page.
        assertTrue(follow(page, "mailto:voting@localhost"));
        assertEquals(site, lastLoaded(page));
        assertSame(page, current(main));
    }
}
