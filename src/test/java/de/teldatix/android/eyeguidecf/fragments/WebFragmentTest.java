/*
 * Exercises the app's web screens through their WebView client. It covers a start page reached by
 * leaving the intro, app-scheme links that open other screens, links for other apps that become
 * started intents, web pages loaded in place with an error page on failure, and page state
 * restored by scripts after loading. Calls into a page are checked as the javascript: URL loaded
 * last or as the last evaluated script. The feedback test also runs a report server on port 18081
 * and reads what the app posted to it.
 */
package de.teldatix.android.eyeguidecf.fragments;

import static de.teldatix.android.eyeguidecf.fragments.WebPages.current;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.finishLoading;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.follow;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.lastLoaded;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.entitylist.EntityListFragment;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import standin.server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class WebFragmentTest {

    /** Starts the app on a new install and leaves the intro with the back key: the start page shows. */
    private static EgcfFragmentActivity startPage() {
        // A null URI starts a fresh install, which shows the intro first; the back key dismisses
        // it so that the start page becomes the current fragment.
        EgcfFragmentActivity main = AppRunner.start(null);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRunner.settle();
        return main;
    }

    private static String local(String page) {
        // Gives the app's own URI for a bundled page, so tests can compare loaded URLs against it
        // as a prefix.
        return AppUriBuilder.plainUriFromPath(page).toString();
    }

    @Test
    public void theStartPageOpensTheScreensItLinksTo() {
        EgcfFragmentActivity main = startPage();
        Fragment start = current(main);
        // The start page fragment is created with the activity's start URI as its uri argument.
        assertEquals(main.getStartUri().toString(), start.getArguments().getString("uri"));
        // startsWith allows the loaded URL to carry extra parameters after the page path.
        assertTrue(lastLoaded(start).startsWith(local("index.html")));

        assertTrue(follow(start, "paintexpo://companies?title=Exhibitors"));
        assertTrue(current(main) instanceof EntityListFragment);
        assertTrue(AppRunner.visibleTexts(main.getWindow().getDecorView()).contains("Acme Coatings GmbH"));

        // After going back from the list, the start page is current again and a link to a bundled
        // page loads in it.
        main.navigateBack();
        AppRunner.settle();
        follow(current(main), local("visitor_info.html"));
        assertTrue(lastLoaded(current(main)).startsWith(local("visitor_info.html")));
    }

    @Test
    public void linksForOtherAppsAreHandedToThem() {
        EgcfFragmentActivity main = startPage();
        Fragment start = current(main);

        assertTrue(follow(start, "mailto:visitors@paintexpo.example?subject=Hello"));
        // getNextStartedActivity removes each intent from the queue as it reads it, so each follow
        // below checks its own intent in turn.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Mail links go out through a chooser; the mail intent is its EXTRA_INTENT, holding the
        // address from the path and the subject from the query.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("visitors@paintexpo.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        follow(start, "tel:+496221000000");
        assertEquals(Uri.parse("tel:+496221000000"), shadowOf(main).getNextStartedActivity().getData());

        follow(start, local("fair_guide.pdf"));
        // Bundled PDF files are handed to another app by MIME type instead of being shown in the
        // WebView.
        assertEquals("application/pdf", shadowOf(main).getNextStartedActivity().getType());

        follow(start, local("organiser.vcf"));
        Intent contact = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("PaintExpo Visitor Service", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        follow(start, "paintexpo://exportCalendar?title=PaintExpo%202027&date=2027-03-16");
        Intent event = shadowOf(main).getNextStartedActivity();
        // The %20 in the title query is decoded to a space.
        assertEquals("PaintExpo 2027", event.getStringExtra(CalendarContract.Events.TITLE));

        follow(start, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        assertEquals(Uri.parse("market://details?id=com.example.scanner"), shadowOf(main).getNextStartedActivity().getData());

        // none of them left the start page
        assertSame(start, current(main));
        // An empty queue shows that the links started no activities beyond the ones read above.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mailLinksHandTheirCopyRecipientsToTheMailApp() {
        EgcfFragmentActivity main = startPage();
        assertTrue(follow(current(main), "mailto:visitors@paintexpo.example?cc=press@paintexpo.example"));
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The cc query parameter becomes the first entry of EXTRA_CC.
        assertEquals("press@paintexpo.example", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
    }

    @Test
    public void webPagesOpenInTheAppAndFailToTheErrorPage() {
        EgcfFragmentActivity main = startPage();
        String site = "http://localhost:18082/files/website.html";
        assertTrue(follow(current(main), site));
        Fragment web = current(main);
        assertEquals(site, lastLoaded(web));

        WebView view = webView(web);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; on this error the page's WebView is sent to the
        // bundled error page.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host not found", site);
        assertEquals(local("error.html"), lastLoaded(web));
        // The reload link on the error page loads the URL that failed, so the fragment has to keep
        // that URL.
        follow(web, "paintexpo://reload");
        assertEquals(site, lastLoaded(web));

        // links of the web page load in place; about: links are ignored
        String next = "http://localhost:18082/files/website.html#tickets";
        follow(web, next);
        assertEquals(next, lastLoaded(web));
        // An about: URL leaves the last loaded URL unchanged, so the WebView stays on the current
        // page.
        follow(web, "about:blank");
        assertEquals(next, lastLoaded(web));
        assertSame(web, current(main));
    }

    @Test
    public void theStartPageGetsItsAccordionStateBack() {
        EgcfFragmentActivity main = startPage();
        // The accordion link stores open section 5; after going to the talks list and back, the
        // reloaded start page gets that value back once its load finishes.
        follow(current(main), "paintexpo://accordion/5");
        follow(current(main), "paintexpo://talks?title=Talks");
        main.navigateBack();
        AppRunner.settle();
        finishLoading(current(main));
        assertEquals("javascript: setAccordionState(5);", lastLoaded(current(main)));
    }

    @Test
    public void aPageIsBookmarkedAndOpenedInTheBrowser() {
        EgcfFragmentActivity main = startPage();
        // the start page is not bookmarked
        Menu menu = main.getMenuFor((BaseFragment) current(main));
        ((BaseFragment) current(main)).populateMenu(menu);
        // The menu is built for the start page first, and the favourites item must be hidden
        // there.
        assertFalse(menu.findItem(R.id.default_menu_add_to_favorites).isVisible());
        main.openUri(Uri.parse("paintexpo://webview/visitor_info.html?title=Visitor%20information"));
        AppRunner.settle();
        WebFragment page = (WebFragment) current(main);

        page.onMenuItemSelected(new RoboMenuItem(R.id.default_menu_add_to_favorites));
        // The bookmark is stored with the title decoded, so the %20 in the opened URI appears as a
        // space in the Link's URL.
        String url = "paintexpo://webview/visitor_info.html?title=Visitor information";
        // The sync manager's state for that link is masked with 14, and a non-zero result is taken
        // to mean the link is stored.
        assertTrue((SyncManager.getInstance().getItemState(new Link("Visitor information", url)) & 14) != 0);

        follow(page, "http://localhost:18082/files/website.html");
        ((WebFragment) current(main)).onMenuItemSelected(new RoboMenuItem(R.id.default_menu_open_in_browser));
        AppRunner.settle();
        // Opening in the browser asks first; the dialog's positive button starts the VIEW intent
        // with the page's URL.
        AlertDialog dialog = (AlertDialog) main.getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost:18082/files/website.html"), browser.getData());
    }

    @Test
    public void theSearchTermIsHighlightedOnThePage() {
        // The q parameter carries the search term to mark on the page.
        EgcfFragmentActivity main = AppRunner.start("paintexpo://webview/visitor_info.html?q=Tickets");
        Fragment page = current(main);
        finishLoading(page);
        String script = lastLoaded(page);
        // The highlighter script arrives only after the page has finished loading, and it ends
        // with the call for the term from q.
        assertTrue(script.startsWith("javascript: var searchhi="));
        assertTrue(script.endsWith("searchhi.process('Tickets');"));
    }

    @Test
    public void feedbackIsSentToTheReportServer() throws Exception {
        UpdateServer server = new UpdateServer(18081);
        server.start();
        try {
            EgcfFragmentActivity main = startPage();
            Fragment start = current(main);
            follow(start, local("feedback.html"));
            Fragment form = current(main);
            follow(form, "paintexpo://feedback");
            // The feedback link loads no URL; it evaluates getFeedback() in the page and waits for
            // the callback.
            assertEquals("getFeedback();", shadowOf(webView(form)).getLastEvaluatedJavascript());
            // The callback gets the value as a JSON string literal with its quotes, and the app
            // sends the report without them.
            shadowOf(webView(form)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Great fair, thank you\"");
            AppRunner.settle();

            String sent = null;
            // Reports are keyed by name; the last one whose key contains _feedback is taken as the
            // text that was sent.
            for (Map.Entry<String, String> report : server.getReports().entrySet()) {
                if (report.getKey().contains("_feedback")) {
                    sent = report.getValue();
                }
            }
            assertEquals("Great fair, thank you", sent);
            // the form closes: the start page shows again
            assertEquals(main.getStartUri().toString(), current(main).getArguments().getString("uri"));
        } finally {
            // Stopping in finally frees port 18081 even when an assertion fails, so later tests
            // can bind it.
            server.stop();
        }
    }
}
