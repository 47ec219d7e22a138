package de.teldatix.android.eyeguidecf.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.heidelberg.paintexpo.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import standin.server.StandInServers;

/**
 * The scanner reads a code from a camera frame: an app URI is opened, a bar code opens the resolver's page for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Test
    public void aScannedAppUriIsOpened() throws Exception {
        // The QR code carries an app URI, so after the scan the decor view's texts must include
        // the exhibitor name, showing that the details for F01 opened.
        EgcfFragmentActivity main = scan("paintexpo://companies?id=F01", BarcodeFormat.QR_CODE);
        String texts = AppRunner.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Acme Coatings GmbH"));
    }

    @Test
    public void aScannedBarCodeOpensItsResolverPage() throws Exception {
        // The servers start before the scan so that the page the web fragment loads after
        // decoding, and the URL fetched below, can be reached.
        StandInServers.startAll();
        String url = WebPages.lastLoaded(WebPages.current(scan("4260000000059", BarcodeFormat.EAN_13)));
        // Reading the page body checks that the resolver served the product page, not only that
        // some URL was loaded.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(url, new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>AquaCoat 300</h1>"));
        }
    }

    /** Opens the scanner and shows it a camera frame with the code. */
    private static EgcfFragmentActivity scan(String contents, BarcodeFormat format) throws Exception {
        // Camera feature and permission are set before the app starts, so the scanner screen finds
        // a camera and is allowed to open it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EgcfFragmentActivity main = AppRunner.start("paintexpo://dbscan");
        MapFragment scanner = null;
        // The loop keeps the last MapFragment in the manager's list; if there is none, null is
        // left, which the assertion below catches.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            scanner = f instanceof MapFragment ? (MapFragment) f : scanner;
        }
        assertNotNull(scanner);
        // the preview surface appears and the scanner starts the camera on it
        SurfaceView preview = (SurfaceView) scanner.getView().findViewById(R.id.scanner_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        // a preview frame in the size the scanner chose (NV21: luminance, then chroma) showing the code
        Camera.Size size = Camera.open().getParameters().getPreviewSize();
        // The code is encoded into a square of the preview height so that it fits the frame
        // vertically; for example, a 640x480 preview asks for a 480x480 matrix.
        BitMatrix qr = new MultiFormatWriter().encode(contents, format, size.height, size.height);
        // NV21 holds width*height luminance bytes plus half as many chroma bytes: 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 128 leaves the chroma plane neutral, so only the luminance written below
        // carries the image.
        Arrays.fill(frame, (byte) 128);
        // Centres the code horizontally: with a width of 640 and a matrix 480 wide, left is 80.
        int left = (size.width - qr.getWidth()) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pixels outside the matrix, whether beside it or below it, count as light.
                boolean dark = x >= left && x < left + qr.getWidth() && y < qr.getHeight() && qr.get(x - left, y);
                // 16 and 235 are the black and white ends of video-range luminance, giving full
                // contrast in the luminance plane.
                frame[y * size.width + x] = (byte) (dark ? 16 : 235);
            }
        }
        ((Camera.PreviewCallback) scanner).onPreviewFrame(frame, null);
        // Settling runs the decode result through to the screen it opens, before the caller
        // inspects the activity.
        AppRunner.settle();
        return main;
    }
}
