package de.teldatix.android.eyeguidecf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.detail.ExhibitorDetailsFragment;
import de.teldatix.android.eyeguidecf.fragments.IntroWebFragment;
import de.teldatix.android.eyeguidecf.fragments.WebFragment;

@RunWith(RobolectricTestRunner.class)
public class EgcfFragmentActivityTest {

    private static Fragment shown(EgcfFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(com.heidelberg.paintexpo.R.id.egcf_content);
    }

    @Test
    public void launcherStartOnANewInstallShowsTheIntroOverTheStartPage() {
        EgcfFragmentActivity main = AppRunner.start(null);
        assertTrue(String.valueOf(shown(main)), shown(main) instanceof IntroWebFragment);

        main.navigateBack();
        AppRunner.settle();
        Fragment page = shown(main);
        assertTrue(String.valueOf(page), page instanceof WebFragment);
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
}
