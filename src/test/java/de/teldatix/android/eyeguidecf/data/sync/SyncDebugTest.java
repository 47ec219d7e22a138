package de.teldatix.android.eyeguidecf.data.sync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SyncDebugTest {
    @Test
    public void vmp() throws Exception {
        
        FavouritesSyncTest t = new FavouritesSyncTest();
        try {
            t.vmpSyncAfterSignInExchangesBookmarksAndReadsAppointments();
        } finally {
            t.stopServer();
            for (java.io.File d : new java.io.File[]{de.teldatix.android.eyeguidecf.StorageManager.INSTANCE.getLogsDir(), de.teldatix.android.eyeguidecf.StorageManager.INSTANCE.getInternalLogsDir()}) {
                if (d != null && d.listFiles() != null) for (java.io.File f : d.listFiles()) { System.out.println("LOG " + f); System.out.println(new String(java.nio.file.Files.readAllBytes(f.toPath()))); }
            }
        }
    }
}
