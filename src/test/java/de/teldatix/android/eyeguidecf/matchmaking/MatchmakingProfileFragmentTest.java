package de.teldatix.android.eyeguidecf.matchmaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.MatchmakingServer;

@RunWith(RobolectricTestRunner.class)
public class MatchmakingProfileFragmentTest {
    private MatchmakingServer server;

    @Before
    public void setUp() throws Exception {
        server = (MatchmakingServer) new MatchmakingServer(18085).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registersTheProfile() {
        long t = System.currentTimeMillis();
        EgcfFragmentActivity main = AppRunner.start("paintexpo://matchmaking/edit");
        System.out.println("start " + (System.currentTimeMillis() - t));
        ((EditText) main.findViewById(R.id.qr_code_first_name)).setText("Eva");
        ((EditText) main.findViewById(R.id.qr_code_last_name)).setText("Fischer");
        ((EditText) main.findViewById(R.id.qr_code_email)).setText("eva@example.org");
        main.findViewById(R.id.qr_code_save).performClick();
        AppRunner.settle();
        System.out.println(AppRunner.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertNotNull(server.confirmationLink("eva@example.org"));
        VCardContact user = MatchmakingApi.loadUser(main);
        System.out.println(user.getId() + " " + user.getDisplayName());
        System.out.println("total " + (System.currentTimeMillis() - t));
    }

    @Test
    public void second() {
        long t = System.currentTimeMillis();
        EgcfFragmentActivity main = AppRunner.start("paintexpo://matchmaking/edit");
        System.out.println("start2 " + (System.currentTimeMillis() - t));
        System.out.println(MatchmakingApi.loadUser(main).getId());
    }
}
