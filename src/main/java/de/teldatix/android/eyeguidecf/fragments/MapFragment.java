/*
 * Scans codes with the back camera's preview. The camera starts only once the CAMERA permission is
 * granted and the preview surface exists, so onResume, onRequestPermissionsResult and
 * surfaceCreated each try startCamera, which ignores repeat calls while a camera is open. Frames
 * arrive one at a time through one-shot preview callbacks. A failed decode re-arms the callback
 * through nextFrame after a pause. A successful decode sets done, releases the camera and passes
 * the text to handleResult. A rejected code restarts the camera, and a vCard comes back through
 * onActivityResult.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.heidelberg.paintexpo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.person.loader.PersonWithPhoto;
import de.teldatix.android.eyeguidecf.ticket.Ticket;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentUtils;

/**
 * The code scanner (dbscanHost). It decodes QR codes (argument decodeFormat "qrcode") or QR codes
 * and the configured bar code types from the camera's preview frames, and hands the first code on
 * by the "mode" argument and the code's content: a ticket is stored (mode "ticket"); a vCard (a
 * contact badge) is offered to the contacts app and the new contact becomes a favourite; an app or
 * web URI is opened; a valid bar code opens the bar code resolver URL.
 */
public class MapFragment extends BaseFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Request codes that tell this fragment's permission and activity results apart from those the
     * base class handles.
     */
    private static final int REQUEST_CAMERA = 40;
    private static final int REQUEST_ADD_CONTACT = 41;
    /** pause between two decode attempts, so the main thread stays free */
    private static final long FRAME_INTERVAL_MS = 200;

    /**
     * Reused for every frame; its hints are set once in createContentView and its state is cleared
     * after each attempt in decode.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Uses the looper of the thread that builds the fragment; it delays nextFrame between frames.
     */
    private final Handler handler = new Handler();
    private SurfaceView preview;
    private SurfaceHolder surfaceHolder;
    /**
     * Non-null only between a successful startCamera and stopCamera; startCamera uses it to ignore
     * repeat calls.
     */
    private Camera camera;
    /**
     * Preview size read back in startCamera; decode treats each frame as this wide and high.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Set once a code is decoded, so late frames and a pending nextFrame do nothing; cleared in
     * onResume and when a code is rejected.
     */
    private boolean done;

    /**
     * Re-arms the one-shot callback for one more frame, unless the camera was released or a code
     * was found meanwhile.
     */
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (camera != null && !done) {
                camera.setOneShotPreviewCallback(MapFragment.this);
            }
        }
    };

    @Override
    public int getContentType() {
        return 0;
    }

    @Override
    protected boolean hasDefaultState() {
        return false;
    }

    @Override
    protected boolean needsPreload() {
        return false;
    }

    @Override
    public void populateMenu(Menu menu) {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scanner, container, false);
        preview = (SurfaceView) rootView.findViewById(R.id.scanner_preview);
        preview.getHolder().addCallback(this);

        // POSSIBLE_FORMATS limits the reader to the list from getFormats; TRY_HARDER makes it
        // spend more time per frame for better accuracy.
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        return rootView;
    }

    /**
     * QR codes, and unless decodeFormat is "qrcode" also the bar code types of the url config.
     */
    private List<BarcodeFormat> getFormats() {
        final List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        // Missing arguments count as no decodeFormat, so the configured bar code types are read as
        // well.
        final String decodeFormat = getArguments() != null ? getArguments().getString("decodeFormat") : null;
        if (!"qrcode".equals(decodeFormat)) {
            for (String type : AppConfig.getBarcodeTypes()) {
                try {
                    // Config names map to enum constants by upper-casing and turning hyphens into
                    // underscores, so code-128 becomes CODE_128; a name without such a constant is
                    // logged and skipped, and a duplicate is added once.
                    final BarcodeFormat format = BarcodeFormat.valueOf(type.replace("-", "_").toUpperCase(Locale.ENGLISH));
                    if (!formats.contains(format)) {
                        formats.add(format);
                    }
                } catch (IllegalArgumentException e) {
                    AppLogger.info("unknown barcode type " + type);
                }
            }
        }
        return formats;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new visit scans again even if the last one found a code.
        done = false;
        // Without permission the camera starts from onRequestPermissionsResult; with it, only if
        // the surface already exists, else surfaceCreated starts it.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else if (surfaceHolder != null) {
            startCamera();
        }
    }

    @Override
    public void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // An empty result array, as when the request is interrupted, counts as refusal and
            // shows the no-camera message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (surfaceHolder != null) {
                    startCamera();
                }
            } else {
                Toast.makeText(getContext(), R.string.scanner_no_camera, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so the camera can be attached later, once permission is granted or the screen
        // resumes.
        surfaceHolder = holder;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before stopping so no later start uses a destroyed surface.
        surfaceHolder = null;
        stopCamera();
    }

    private void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Camera.open gives null on devices without a back-facing camera.
            if (camera == null) {
                Toast.makeText(getContext(), R.string.scanner_no_camera, Toast.LENGTH_LONG).show();
                return;
            }
            final Camera.Parameters parameters = camera.getParameters();
            // A null size, when the camera lists none, keeps the camera's default preview size.
            final Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            final List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only where supported; other cameras keep their default focus
            // mode.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // Read back after setParameters so decode uses the size actually in effect; a missing
            // size gives 0, and decode then skips every frame.
            final Camera.Size previewSize = camera.getParameters().getPreviewSize();
            frameWidth = previewSize != null ? previewSize.width : 0;
            frameHeight = previewSize != null ? previewSize.height : 0;
            // Turns only the on-screen preview for portrait; the frame bytes passed to
            // onPreviewFrame keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // The first frame request; each later one comes from nextFrame after a failed decode.
            camera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            AppLogger.logException(e);
            stopCamera();
            Toast.makeText(getContext(), R.string.scanner_no_camera, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The supported size closest to 1280x720 pixels.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        // A null list gives null, and startCamera then keeps the default size.
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Compares pixel counts with 921600 (1280x720): between 640x480 (off by 614400)
                // and 1920x1080 (off by 1152000) the smaller wins; on a tie the earlier size
                // stays, since only a strictly smaller gap replaces it.
                if (best == null || Math.abs(size.width * size.height - 1280 * 720)
                        < Math.abs(best.width * best.height - 1280 * 720)) {
                    best = size;
                }
            }
        }
        return best;
    }

    private void stopCamera() {
        // A pending nextFrame is removed first so it cannot re-arm a released camera.
        handler.removeCallbacks(nextFrame);
        if (camera != null) {
            // The callback is cleared before stopping so no frame reaches onPreviewFrame after
            // release.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * One preview frame (NV21: the luminance plane comes first).
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // done also catches a frame that was already queued when a code was found.
        if (done || data == null) {
            return;
        }
        final Result result = decode(data, frameWidth, frameHeight);
        if (result != null) {
            // Set before stopping the camera so any remaining callback returns at once.
            done = true;
            stopCamera();
            handleResult(result.getText(), result.getBarcodeFormat());
        } else {
            // No code in this frame: ask for another one after FRAME_INTERVAL_MS.
            handler.postDelayed(nextFrame, FRAME_INTERVAL_MS);
        }
    }

    private Result decode(byte[] data, int width, int height) {
        // The luminance plane holds width*height bytes, so a shorter buffer, e.g. under 921600
        // bytes at 1280x720, cannot be read; an unknown size of 0 gives no result either.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        try {
            // The whole frame is the crop area, unmirrored; only the luminance bytes are read.
            final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                    width, height, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // decodeWithState keeps reader state between calls, so it is reset after every
            // attempt, found or not.
            reader.reset();
        }
    }

    /**
     * Hands the code on; a code that nothing accepts is reported and scanning goes on.
     */
    protected void handleResult(String text, BarcodeFormat format) {
        final String mode = getArguments() != null ? getArguments().getString("mode") : null;
        // Surrounding whitespace is dropped before any check.
        final String code = text.trim();
        // In ticket mode only a parsable ticket is accepted; vCards and URIs are not tried.
        if ("ticket".equals(mode)) {
            final Ticket ticket = Ticket.parse(code);
            if (ticket != null) {
                ticket.save();
                listener.navigateBack();
                return;
            }
        } else if (code.startsWith("BEGIN:VCARD")) {
            final Intent intent = IntentUtils.buildVCardIntent(code);
            if (intent != null) {
                // The contacts app answers through onActivityResult with REQUEST_ADD_CONTACT; a
                // null intent means the vCard was rejected.
                startActivityForResultSafely(intent, REQUEST_ADD_CONTACT);
                return;
            }
        } else {
            final Uri uri = Uri.parse(code);
            final String scheme = uri.getScheme();
            // App and web schemes open directly; any other scheme, or none, falls through to the
            // bar code check.
            if (scheme != null && (AppUriBuilder.isEgcfOrAppScheme(scheme) || AppUriBuilder.isHttpScheme(scheme))) {
                listener.openUri(uri);
                return;
            }
            // Checked after the URI test, so a bar code whose text parses with an accepted scheme
            // opens as a URI instead; the format's enum name, such as EAN_13, selects the rule and
            // the URL.
            if (AppConfig.isValidBarcode(format.name(), code)) {
                listener.openUri(Uri.parse(AppConfig.getBarcodeUrl(format.name(), code)));
                return;
            }
        }
        // Reached when nothing accepted the code; scanning resumes with a fresh camera, as
        // onPreviewFrame already released the old one.
        Toast.makeText(getContext(), R.string.scanner_invalid_code, Toast.LENGTH_LONG).show();
        done = false;
        // If the surface is gone, scanning resumes when surfaceCreated runs again.
        if (surfaceHolder != null) {
            startCamera();
        }
    }

    /**
     * The contact saved from a badge becomes a private contact favourite.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_ADD_CONTACT) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The result URI points at the contact just saved; column 0 is its lookup key and
            // column 1 its display name.
            final Cursor cursor = getContext().getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null) {
                try {
                    // An empty result or a contact without a lookup key adds no favourite.
                    if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                        SyncManager.getInstance().syncState(cursor.getString(0), PersonWithPhoto.class, cursor.getString(1));
                    }
                } finally {
                    // Closed in finally so a failing sync call does not leak the cursor.
                    cursor.close();
                }
            }
        }
        // Leaves the scanner whatever the outcome, also when the user cancelled in the contacts
        // app.
        listener.navigateBack();
    }
}
