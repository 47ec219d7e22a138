/*
 * Checks what fills the main activity's content pane after AppRunner starts the app, either with
 * no link or with a paintexpo link, and what back navigation leaves there. Each test reads the
 * pane through shown. It calls AppRunner.settle after each navigation, before the next check. Two
 * tests look past the pane: one reloads the configuration and reads the update-check flag, and the
 * other follows the beacon switch through the location permission request.
 */
package de.teldatix.android.eyeguidecf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.detail.ExhibitorDetailsFragment;
import de.teldatix.android.eyeguidecf.fragments.IntroWebFragment;
import de.teldatix.android.eyeguidecf.fragments.WebFragment;

@RunWith(RobolectricTestRunner.class)
public class EgcfFragmentActivityTest {

    /**
     * Returns the fragment that now fills the content pane, or null when none has been added
     * there.
     */
    private static Fragment shown(EgcfFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(com.heidelberg.paintexpo.R.id.egcf_content);
    }

    @Test
    public void launcherStartOnANewInstallShowsTheIntroOverTheStartPage() {
        // A null link starts the app as the launcher does; on a fresh install the first back leads
        // from the intro page to the start page.
        EgcfFragmentActivity main = AppRunner.start(null);
        // The fragment's own text is the failure message, so a wrong type shows which fragment was
        // there.
        assertTrue(String.valueOf(shown(main)), shown(main) instanceof IntroWebFragment);

        main.navigateBack();
        AppRunner.settle();
        Fragment page = shown(main);
        assertTrue(String.valueOf(page), page instanceof WebFragment);
        // The page's uri argument both points at index.html and equals the activity's start uri.
        assertTrue(page.getArguments().getString("uri"), page.getArguments().getString("uri").contains("index.html"));
        assertEquals(page.getArguments().getString("uri"), main.getStartUri().toString());
    }

    @Test
    public void viewIntentOpensTheCompanyAndBackLeadsToTheStartPage() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies?id=F01");
        assertTrue(String.valueOf(shown(main)), shown(main) instanceof ExhibitorDetailsFragment);
        assertTrue(AppRunner.visibleTexts(main.getWindow().getDecorView()).contains("Acme Coatings GmbH"));

        main.navigateBack();
        AppRunner.settle();
        assertTrue(shown(main) instanceof WebFragment);
    }

    @Test
    public void aKioskLinkLeavesTheUpdateCheckOff() {
        AppRunner.start("paintexpo://companies?id=F01&kioskTimeout=60");
        // the configuration is read again, as after a content update
        EyeGuideCFApp.getInstance().loadConfigs();
        assertFalse(EyeGuideCFApp.getInstance().isUpdateCheckEnabled());
    }

    @Test
    public void grantingLocationForTheBeaconSwitchRegistersTheGeofences() {
        // Bluetooth LE is reported present before the settings page is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        EgcfFragmentActivity main = AppRunner.start("paintexpo://settings?title=Settings");
        ((CompoundButton) main.findViewById(com.heidelberg.paintexpo.R.id.page_settings_common_beacon_switch)).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(asked.requestedPermissions));

        // Granting in the shadow makes later permission checks pass; onRequestPermissionsResult is
        // then called by hand, because Robolectric does not deliver the answer on its own.
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // GeofenceRegistrar.connect asked Play services, which this device lacks
        assertFalse(ShadowLog.getLogsForTag("GooglePlayServicesUtil").isEmpty());
    }
}
