/*
 * Checks route finding and drawing on the hall maps with the sample site data. One test sets start
 * and destination on MapManager directly, then checks the stop list, the total distance and the
 * bounds of the path drawn for hall 2. Another reaches routing through exhibitor detail pages.
 * Three open the toilet finder link from the first page: with points of interest, without them,
 * and with the nag ad due. Each test reads route state from MapManager.getInstance() once the app
 * has started.
 */
package de.teldatix.android.eyeguidecf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.Screens;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;
import de.teldatix.android.eyeguidecf.content.AdManager;
import de.teldatix.android.eyeguidecf.data.query.route.RouteStopEntry;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;

/**
 * A route across the sample site, from stand A10 in hall 1 to stand C10 in hall 2, while the hall
 * map of C10 is open: MapManager finds it on the route graph and the map draws its hall 2 part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogShadow.class)
public class MapRouteTest {

    @Test
    public void aRouteBetweenTwoHallsIsFoundAndDrawnOnTheHallMap() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://hall?stand_id=S-2C10");
        MapFragment2 hall = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Keeps the last MapFragment2 in the manager's fragment list; hall stays null if there
            // is none, which the next assertion catches.
            hall = f instanceof MapFragment2 ? (MapFragment2) f : hall;
        }
        assertNotNull(hall);

        MapManager manager = MapManager.getInstance();
        // The start is set by stand name and the destination by id. startNavigation then computes
        // the route, and settle lets that work finish before the stops are read.
        manager.navigateToName("S-1A10");
        manager.setDestination("S-2C10", null);
        manager.startNavigation();
        AppRunner.settle();

        List<String> stops = new ArrayList<>();
        for (RouteStopEntry stop : manager.getRoutePoints()) {
            stops.add(stop.getStop().getKey() + "@" + stop.getStop().getMapId());
        }
        // Each stop reads key@map id, so the list shows both the node order and the change from
        // map M1 to M2 between N1-E and N2-E. The distance of route point 0 checked next is the
        // whole route: 211 + 405 + 1200 + 405 + 211 = 2432 px, plus 2 × 58.4 = 116.8, about 2548.8
        // within 0.5.
        assertEquals(Arrays.asList("dijkstraManualId.Node.S-1A10@M1", "N1-A10@M1", "N1-C@M1", "N1-E@M1",
                "N2-E@M2", "N2-C@M2", "N2-C10@M2", "dijkstraManualId.Node.S-2C10@M2"), stops);
        // the corridors (211 + 405 + 1200 + 405 + 211) and, at both ends, the 120 px (58.4 m) from
        // the stand's centre to its node
        assertEquals(2432 + 2 * 58.4, manager.getRoutePoint(0).getDistance(), 0.5);

        // hall 2's part of the route, in hall 2's pixels: entrance (450, 780) up to C10's centre (250, 200)
        RectF bounds = new RectF();
        assertNotNull(hall.mapView.getEdgeNavigationPath());
        // computeBounds with exact true measures the path itself. Left and top therefore come from
        // C10's centre (250, 200), and right and bottom from the entrance (450, 780).
        hall.mapView.getEdgeNavigationPath().computeBounds(bounds, true);
        assertEquals(new RectF(250, 200, 450, 780), bounds);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void iAmHereOnOneStandAndRouteToAnotherFromTheDetailsDrawTheRouteOnTheHallMap() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies");
        // the detail offers "I am here" while routing is off, "Route" when it is on
        EyeGuideCFApp.getInstance().getMainConfig().put("mapRoutingEnabled", false);
        Screens.open(main, "paintexpo://companies?id=F02");
        Screens.tap(Screens.content(main), "I am here");
        EyeGuideCFApp.getInstance().getMainConfig().put("mapRoutingEnabled", true);
        Screens.open(main, "paintexpo://companies?id=F05");
        Screens.tap(Screens.content(main), "Route");

        assertEquals("paintexpo://hall?id=M2&title=Hall%202", Screens.page(main));
        MapManager manager = MapManager.getInstance();
        assertEquals("dijkstraManualId.Node.S-1A20", manager.getRoutePoint(0).getStop().getKey());
        RectF bounds = new RectF();
        ((MapFragment2) WebPages.current(main)).mapView.getEdgeNavigationPath().computeBounds(bounds, true);
        // This is the same hall 2 rectangle as in the first test: this route's hall 2 part also
        // runs between the entrance and C10's centre.
        assertEquals(new RectF(250, 200, 450, 780), bounds);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void theToiletFinderOfTheStartPageListsTheToiletsAndShowsThePickedOneOnItsHallMap() {
        EgcfFragmentActivity main = AppRunner.start(null);
        main.navigateBack();
        AppRunner.settle();
        WebPages.follow(WebPages.current(main), "paintexpo://hall?id=0&showcfinder=1&title=Toilets");
        // The finder opens as an AlertDialog on the activity, with the halls as rows of its list.
        AlertDialog finder = (AlertDialog) main.getDialog();
        assertEquals(Arrays.asList("Hall 1", "Hall 2"), Screens.rows(finder.getListView()));

        Screens.tapRow(finder.getListView(), "Hall 2");
        // Picking a hall opens its map page with a types parameter added, and the map's first
        // hotspot is then KE-WC2.
        assertEquals("paintexpo://hall?id=M2&title=Hall%202&types=1001", Screens.page(main));
        assertEquals("KE-WC2", ((MapFragment2) WebPages.current(main)).mapView.getHotspots().get(0).getId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void theToiletFinderOfAToiletTypeWithoutPointsOfInterestShowsTheHallMapWithoutAList() {
        EgcfFragmentActivity main = AppRunner.start(null);
        main.navigateBack();
        AppRunner.settle();
        // toiletType=99 asks for a type without points of interest, so no list dialog is shown and
        // the map opens directly.
        WebPages.follow(WebPages.current(main), "paintexpo://hall?id=0&showcfinder=1&toiletType=99&title=Toilets");
        assertTrue(WebPages.current(main) instanceof MapFragment2);
        assertNull(main.getDialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void withTheNagAdDueTheToiletFinderStillListsTheToilets() {
        // Clearing AdManager's singleton makes it start over with this app start, so the delay
        // below counts from here.
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        EgcfFragmentActivity main = AppRunner.start(null);
        main.navigateBack();
        AppRunner.settle();
        // nagScreenDelay: the next page comes with the nag ad, then the toilet finder's list replaces it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        WebPages.follow(WebPages.current(main), "paintexpo://hall?id=0&showcfinder=1&title=Toilets");
        assertTrue(main.getDialog().isShowing());
        assertEquals(Arrays.asList("Hall 1", "Hall 2"), Screens.rows(((AlertDialog) main.getDialog()).getListView()));
    }
}
