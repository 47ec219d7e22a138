/*
 * Tests the sponsors' ads end to end. Each test starts the app through AppRunner with a page URI
 * whose query asks for ads, then advances the main looper's clock to pass the ad timers.
 * Robolectric only records the activities the app starts, so the tests build the splash and
 * interstitial activities themselves from the recorded intents and, where needed, hand their
 * results back to the main activity. Before each test, freshProcess resets the AdManager singleton
 * and the debug flag, so the ad rotation and the popup state do not carry over between tests.
 */
package de.teldatix.android.eyeguidecf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.heidelberg.paintexpo.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.AdManager;
import de.teldatix.android.eyeguidecf.views.BannerView;

/**
 * The sponsors' ads of the pics pack (ads/): a page URI may ask for a splash and banners; a change of section brings
 * the next interstitial of uicustom's interstitialList; the nag ad comes after nagScreenDelay, the popup ad once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class AdsTest {

    /**
     * Company names from the pack; the tests look for them in the window texts to confirm which
     * company page is shown.
     */
    private static final String F01 = "Acme Coatings GmbH";
    private static final String F02 = "Brilliant Paints Ltd";
    private static final String F03 = "Colorado Spray Systems Inc.";

    /** As in a new process: the ad rotation and the once-per-process popup start afresh. */
    @Before
    public void freshProcess() {
        // Clearing the static instance makes the next getInstance build a new AdManager, so the
        // interstitial rotation and the once-per-process popup start again.
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        EyeGuideCFApp.debugEnabled = false;
    }

    @Test
    public void splashBannersAndInterstitialsOfTheSponsors() {
        // The separators are URL-encoded: %7C is "|", so there are two banner ids and two
        // destinations, F02 for the first banner and F03 for the second; splashId asks for the
        // splash.
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies?id=F01&splashId=sponsor&bannerId=coatings%7Crobots"
                + "&bannerDestination=paintexpo%3A%2F%2Fcompanies%3Fid%3DF02%7Cpaintexpo%3A%2F%2Fcompanies%3Fid%3DF03");
        // the two banners take turns; a tap opens the destination of the one shown
        BannerView banner = main.findViewById(R.id.egcf_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // bannerRotationTime 8 s, then the cross-fade
        int first = banner.getCurrentIndex();
        // Waits up to 90 × 100 ms = 9 s, which is longer than the 8 s rotation.
        for (int i = 0; i < 90 && banner.getCurrentIndex() == first; i++) {
            idle(100);
        }
        assertNotEquals(first, banner.getCurrentIndex());
        banner.performClick();
        AppRunner.settle();
        // Banner index 0 opens F02 and index 1 opens F03, hence "F0" plus index + 2.
        assertEquals("paintexpo://companies?id=F0" + (banner.getCurrentIndex() + 2), shownUri(main));
        assertTrue(texts(main).contains(banner.getCurrentIndex() == 0 ? F02 : F03));

        // the sponsor's splash over the page, closing by itself
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, started.intent).setup();
        assertTrue(((ImageView) splash.get().findViewById(R.id.splash_image)).getDrawable() != null);
        // After 5 s the splash finishes by itself and reports RESULT_OK.
        idle(5000);
        assertTrue(splash.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash.get()).getResultCode());

        // a change of section brings an interstitial; a tap on it opens its link
        ShadowActivity.IntentForResult interstitial = clickSection(main, "Search");
        assertEquals(InterstitialActivity.class.getName(), interstitial.intent.getComponent().getClassName());
        ActivityController<InterstitialActivity> ad = Robolectric.buildActivity(InterstitialActivity.class, interstitial.intent).setup();
        ad.get().findViewById(R.id.splash_image).performClick();
        // Passes the interstitial's result back to the main activity as Android would; the main
        // activity then opens the ad's link.
        shadowOf(main).receiveResult(interstitial.intent, shadowOf(ad.get()).getResultCode(), shadowOf(ad.get()).getResultIntent());
        AppRunner.settle();
        assertEquals(interstitial.intent.getStringExtra("link"), shownUri(main));
        // The assertion pairs interstitial int1 with the F01 page and the other interstitial with
        // the F02 page.
        assertTrue(texts(main).contains("int1".equals(interstitial.intent.getStringExtra("id")) ? F01 : F02));
    }

    @Test
    public void aTapOnABannerWithoutItsOwnDestinationKeepsThePage() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies?id=F01&bannerId=coatings%7Crobots"
                + "&bannerDestination=paintexpo%3A%2F%2Fcompanies%3Fid%3DF02");
        BannerView banner = main.findViewById(R.id.egcf_banner);
        // Waits up to 18 s for the second banner, which has no destination because
        // bannerDestination lists only one.
        for (int i = 0; i < 180 && banner.getCurrentIndex() != 1; i++) {
            idle(100);
        }
        assertEquals(1, banner.getCurrentIndex());
        banner.performClick();
        AppRunner.settle();
        // The tap leaves the F01 page in place.
        assertTrue(shownUri(main).contains("id=F01"));
    }

    @Test
    public void theSplashClosesAfterFiveSecondsOnATapOrWhenLeft() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies?id=F01&splashId=sponsor");
        Intent splashIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
        // At 4.9 s the splash is still open, and 100 ms later it is finishing, so the limit is
        // exactly 5 s.
        idle(4900);
        assertFalse(splash.get().isFinishing());
        idle(100);
        assertTrue(splash.get().isFinishing());

        // A fresh splash is built from the same intent for each way of closing: by timeout, by a
        // tap and by pause.
        splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
        splash.get().findViewById(R.id.splash_image).performClick();
        assertTrue(splash.get().isFinishing());

        splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
        splash.pause();
        assertTrue(splash.get().isFinishing());
        // Leaving the splash through pause gives a result with no egcfLink, so no page is opened.
        assertNull(shadowOf(splash.get()).getResultIntent().getStringExtra("egcfLink"));
    }

    @Test
    public void theInterstitialsTakeTurnsWithALateCloseButton() {
        EgcfFragmentActivity main = AppRunner.start(null);
        Intent first = clickSection(main, "Search").intent;
        ActivityController<InterstitialActivity> ad = Robolectric.buildActivity(InterstitialActivity.class, first).setup();
        Button close = ad.get().findViewById(R.id.splash_btn_close);
        // interstitialCloseButtonDelay 2 s, interstitialCloseButtonLocation 90 % across
        assertEquals(0.9f, ((ConstraintLayout.LayoutParams) close.getLayoutParams()).horizontalBias, 0.001f);
        // The close button stays hidden before 2 s and becomes visible at 2 s.
        idle(1900);
        assertNotEquals(View.VISIBLE, close.getVisibility());
        idle(100);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(ad.get().isFinishing());
        assertNull(shadowOf(ad.get()).getResultIntent().getStringExtra("egcfLink"));

        // The next change of section brings a different interstitial with its own link.
        Intent second = clickSection(main, "Map").intent;
        assertNotEquals(first.getStringExtra("id"), second.getStringExtra("id"));
        assertNotEquals(first.getStringExtra("link"), second.getStringExtra("link"));
        // pause closes the second ad without a tap; the third change of section brings the first
        // ad again.
        Robolectric.buildActivity(InterstitialActivity.class, second).setup().pause();
        assertEquals(first.getStringExtra("id"), clickSection(main, "Home").intent.getStringExtra("id"));
    }

    @Test
    @Config(qualifiers = "de")
    public void thePopupAdAtTheStartAndTheNagAdLater() {
        // the fair has a popup ad for German devices, shown once at the start
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies?id=F01");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertTrue(((ImageView) popup.findViewById(R.id.ad_dialog_image)).getDrawable() != null);
        popup.findViewById(R.id.ad_dialog_image).performClick();
        assertFalse(popup.isShowing());

        // three minutes later (nagScreenDelay) the next web page comes with the first nag ad; a tap moves on to the next
        idle(180000);
        // Reopening the start URI loads the next web page, which is when the nag ad appears.
        main.openUri(main.getStartUri());
        AppRunner.settle();
        Dialog nag = ShadowDialog.getLatestDialog();
        assertTrue(nag != popup && nag.isShowing());
        // The name of the fallback file shows which nag ad is current: nag_0000_ before the tap
        // and nag_0001_ after it.
        assertTrue(AdManager.getInstance().getFallbackFile().getName().startsWith("nag_0000_"));
        nag.findViewById(R.id.ad_dialog_image).performClick();
        assertFalse(nag.isShowing());
        assertFalse(AdManager.getInstance().isNagReady());
        assertTrue(AdManager.getInstance().getFallbackFile().getName().startsWith("nag_0001_"));
    }

    /**
     * Taps every navbar child whose text equals title, lets the app run, and returns the next
     * activity started for a result, or null if there is none; every child is cast to Button.
     */
    private static ShadowActivity.IntentForResult clickSection(EgcfFragmentActivity main, String title) {
        ViewGroup bar = main.findViewById(R.id.egcf_navbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (title.contentEquals(((Button) bar.getChildAt(i)).getText())) {
                bar.getChildAt(i).performClick();
            }
        }
        AppRunner.settle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static String shownUri(EgcfFragmentActivity main) {
        // The app URI stored in the arguments of the fragment in the content pane.
        return main.getSupportFragmentManager().findFragmentById(R.id.egcf_content).getArguments().getString("uri");
    }

    /**
     * Collects the texts of the whole window, not only the content pane, so text outside the page
     * is included too.
     */
    private static String texts(Activity activity) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView());
    }

    /**
     * Advances the main looper's clock by millis and runs everything that falls due, without the
     * real-time sleeps of AppRunner.settle.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
