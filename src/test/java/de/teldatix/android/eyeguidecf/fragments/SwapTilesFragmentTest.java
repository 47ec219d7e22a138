/*
 * Checks the quick-links screen: clicking the nav bar's Links button opens a SwapTilesFragment on
 * quicklinks.html. Finishing the load makes the app call swaptiles() and then scroll() in the
 * page, and an app link on it opens the exhibitor details.
 */
package de.teldatix.android.eyeguidecf.fragments;

import static de.teldatix.android.eyeguidecf.fragments.WebPages.current;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.finishLoading;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.follow;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.lastLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.detail.ExhibitorDetailsFragment;

@RunWith(RobolectricTestRunner.class)
public class SwapTilesFragmentTest {

    @Test
    public void theQuickLinksTilesAreLaidOutAndOpenTheirScreens() {
        EgcfFragmentActivity main = AppRunner.start(null);
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.egcf_navbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            // Every child of the nav bar is cast to Button, so a child of another type would fail
            // the test with a ClassCastException; contentEquals compares the button's CharSequence
            // text by content.
            if ("Links".contentEquals(((Button) button).getText())) {
                button.performClick();
            }
        }
        AppRunner.settle();
        Fragment tiles = current(main);
        assertTrue(tiles instanceof SwapTilesFragment);
        assertTrue(lastLoaded(tiles).contains("/en/quicklinks.html"));

        // once the page is shown the app lays out the tiles, half a second later it restores the scroll position
        finishLoading(tiles);
        // The app calls into the page by loading a javascript: URL, so the last loaded URL shows
        // which script ran.
        assertEquals("javascript: swaptiles();", lastLoaded(tiles));
        // Settling lets the delayed scroll call run.
        AppRunner.settle();
        assertEquals("javascript: scroll();", lastLoaded(tiles));

        // follow returns true because the client handled the app link itself instead of letting
        // the WebView load it.
        assertTrue(follow(tiles, "paintexpo://companies?id=F01"));
        assertTrue(current(main) instanceof ExhibitorDetailsFragment);
    }
}
