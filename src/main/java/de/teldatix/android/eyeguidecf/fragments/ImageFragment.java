/*
 * Shows one background image that fills the whole fragment, scaled to cover the view and centred
 * so that any overflow is cropped equally on both sides. onActivityCreated installs a layout
 * listener that records the view size and redraws whenever the size changes. showScaledImage loads
 * the file, scales it and positions it with a matrix. onDestroyView drops both bitmaps.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import app.text.StringUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.io.File;

public class ImageFragment extends BaseFragment {

    private Bitmap scaledBitmap;
    private Bitmap originalBitmap;
    private String imagePath;
    /**
     * Last measured view size: -1 until the first layout, then used to detect size changes.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;

    // Shows the image scaled to cover the view, centred
    private void showScaledImage() {
        final ImageView imageView = (ImageView) getView().findViewById(R.id.fragment_image_imageview);
        imageView.setBackgroundColor(Color.WHITE);

        File file = null;
        // With no path set, the locale-specific placeholder file is used instead.
        if (StringUtils.isEmpty(this.imagePath)) {
            file = CommonUtils.findFileForLocale("placeholder", true);
        } else {
            file = StorageManager.INSTANCE.getBackgroundFile(this.imagePath);
        }
        // A missing file or an undecodable bitmap leaves only the white background.
        if (file != null && file.exists()) {
            originalBitmap = CommonUtils.loadBitmap(file, null);
            if (originalBitmap == null) {
                AppLogger.info(ImageFragment.class.getName() + " setBackground failed: bitmap null");
            } else {
                // Taking the larger ratio makes the image cover both axes. Example: a 1080x1920
                // view and a 1000x1000 bitmap give scale = max(1.08, 1.92) = 1.92, so the scaled
                // image is 1920x1920.
                final float scale = Math.max((float) viewWidth / originalBitmap.getWidth(), (float) viewHeight / originalBitmap.getHeight());
                final int scaledWidth = (int) (originalBitmap.getWidth() * scale);
                final int scaledHeight = (int) (originalBitmap.getHeight() * scale);

                try {
                    scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, true);
                } catch (OutOfMemoryError outOfMemoryError) {
                    scaledBitmap = null;
                    AppLogger.info(ImageFragment.class.getName() + " setBackground failed: newBitmap null");
                    return;
                }

                final Matrix matrix = new Matrix();
                // Shifts by half the overflow on each axis to centre the image; in the example, y
                // moves by 0 and x by -(1920-1080)/2 = -420.
                matrix.postTranslate(0, -(scaledHeight - viewHeight) * 0.5f);
                matrix.postTranslate(-(scaledWidth - viewWidth) * 0.5f, 0);

                // The MATRIX scale type makes the view apply the matrix as given instead of its
                // own scaling.
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageBitmap(scaledBitmap);
                imageView.setImageMatrix(matrix);

            }

        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the bitmap references so they can be collected along with the view.
        scaledBitmap = null;
        originalBitmap = null;
    }

    @Override
    public int getContentType() {
        return -1;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View rootView = getView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final View layout = getView();
                // getView() is null once the view is destroyed, so a late layout pass does
                // nothing.
                if (layout != null) {
                    final int w = layout.getWidth();
                    final int h = layout.getHeight();
                    // Zero width means the view is not laid out yet. An unchanged size skips the
                    // reload, which would otherwise decode the file again on every layout pass.
                    if (w > 0 && !(viewWidth == w && viewHeight == h)) {
                        viewWidth = w;
                        viewHeight = h;
                        showScaledImage();
                    }
                }
            }

        });
    }

    @Override
    public void populateMenu(Menu menu) {

    }

    @Override
    protected boolean needsPreload() {
        return false;
    }

    @Override
    protected boolean hasDefaultState() {
        return false;
    }

    @Override
    public boolean isSplashEnabled() {
        return false;
    }
}
