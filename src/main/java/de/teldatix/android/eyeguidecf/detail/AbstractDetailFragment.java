/*
 * Builds image-with-caption rows inside logo containers for detail screens. Subclasses supply
 * parallel arrays of image names, captions and link values, plus a lookup for local files.
 * populateLogos walks these arrays and calls addCaptionImage once per image. A row decodes the
 * local file at once, or downloads a file through Glide when useHeaderLogo is set and
 * getDefaultLogoName returns a non-empty value. Both paths end in bindCaptionImage, which scales
 * the bitmap for the screen, sets the caption and makes a tap open a zoom view.
 */
package de.teldatix.android.eyeguidecf.detail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.DisplayUtils;

import java.io.File;

public abstract class AbstractDetailFragment extends DetailFragment {

    /**
     * Receives the images that do not go to the header. firstLogoContainer holds only the first
     * image when a header is shown. Subclasses must assign both containers before populateLogos
     * runs.
     */
    protected LinearLayout logoContainer;
    protected LinearLayout firstLogoContainer;
    /**
     * When true, rows load through the download path instead of straight from the local file. This
     * is still ignored while getDefaultLogoName gives null or an empty string.
     */
    protected boolean useHeaderLogo = false;

    protected void addCaptionImage(LinearLayout container, String pictureFileName, String caption, String linkUrl) {
        View infoImageView = getActivity().getLayoutInflater().inflate(R.layout.image_caption, container, false);
        container.addView(infoImageView);
        container.setVisibility(View.VISIBLE);

        ProgressBar progressBar = infoImageView.findViewById(R.id.progressbar);
        // mutate() gives this progress bar its own drawable state, so the color filter does not
        // tint other progress bars that share the same drawable.
        Drawable wrappedDrawable = progressBar.getIndeterminateDrawable().mutate();
        wrappedDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.primary_color), PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(wrappedDrawable);

        File localImageFile = getLocalFile(pictureFileName);
        String localHeaderLogo = getDefaultLogoName();
        // The local path hides the progress bar right away, while the download path hides it in
        // the Glide callbacks.
        if (useHeaderLogo == false || localHeaderLogo == null || localHeaderLogo.length() <= 0) {
            showCaptionImage(infoImageView, localImageFile, caption);
        } else {
            loadCaptionImage(infoImageView, localHeaderLogo, pictureFileName, caption, linkUrl, localImageFile);
        }
    }

    /**
     * Adds one row per non-null image name; null names are skipped. Caption and link arrays may be
     * null or shorter than the image array, and missing entries become null. Example: three images
     * with a header give imageCount 2, so index 0 lands in firstLogoContainer and indexes 1 and 2
     * land in logoContainer.
     */
    protected void populateLogos(boolean showHeaderHtml) {
        String[] picsForDirectDownload = getImagePaths();
        String[] picCaptions = getImageCaptions();
        String[] picLinkUrls = getImageLinks();
        if (picsForDirectDownload != null) {
            int imageCount = picsForDirectDownload.length;
            // skip first if we use the header
            if (showHeaderHtml) {
                imageCount--;
            }

            // Rows are rebuilt only when the header row is missing or the row count differs, so a
            // repeated call with matching counts adds nothing.
            if (firstLogoContainer.getChildCount() == 0 || logoContainer.getChildCount() != imageCount) {
                // remove potential pictures from logo container if too few/many
                if (logoContainer.getChildCount() != 0 && logoContainer.getChildCount() != imageCount) {
                    logoContainer.removeAllViews();
                }

                for (int i = 0; i < picsForDirectDownload.length; i++) {
                    String pictureFileName = picsForDirectDownload[i];
                    String caption = picCaptions != null && i < picCaptions.length ? picCaptions[i] : null;
                    String linkUrl = picLinkUrls != null && i < picLinkUrls.length ? picLinkUrls[i] : null;

                    if (pictureFileName != null) {
                        if (i == 0 && showHeaderHtml) {
                            if (firstLogoContainer.getChildCount() == 0) {
                                addCaptionImage(firstLogoContainer, pictureFileName, caption, linkUrl);
                            }
                        } else if (logoContainer.getChildCount() == imageCount) {
                            break;
                        } else {
                            addCaptionImage(logoContainer, pictureFileName, caption, linkUrl);
                        }
                    }
                }
            }
        }
    }

    /**
     * Glide's downloadOnly hands back a File rather than a decoded image, and that file is then
     * decoded like a local one.
     */
    protected void loadCaptionImage(final View infoImageView, String headerLogoUrl, final String pictureFileName, final String caption, final String linkUrl, final File localImageFile) {
        RequestBuilder<File> requestBuilder = Glide.with(this).downloadOnly();
        requestBuilder.load(buildImageUrl(pictureFileName, headerLogoUrl, linkUrl));
        requestBuilder.into(new CustomTarget<File>() {
            @Override
            public void onResourceReady(File resource, Transition<? super File> transition) {
                // A downloaded file is decoded as a 320 dpi source, and the built URL becomes the
                // target of the zoom tap.
                showCaptionImageWithText(infoImageView, resource, caption, buildImageUrl(pictureFileName, headerLogoUrl, linkUrl));
                infoImageView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                infoImageView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // On failure the local file is shown instead, decoded as a 160 dpi source with no
                // URL, so a tap zooms the local path. A null local file leaves the row without an
                // image.
                bindCaptionImage(infoImageView, localImageFile, caption, DisplayMetrics.DENSITY_DEFAULT, null);
                infoImageView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        });
    }

    void showCaptionImage(View infoImageView, final File imageFile, String caption) {
        showCaptionImageWithText(infoImageView, imageFile, caption, null);
        infoImageView.findViewById(R.id.progressbar).setVisibility(View.GONE);
    }

    void showCaptionImageWithText(View infoImageView, final File imageFile, String caption, String highResUrl) {
        bindCaptionImage(infoImageView, imageFile, caption, DisplayMetrics.DENSITY_DEFAULT * 2, highResUrl);
    }

    /**
     * BitmapFactory scales by inTargetDensity / inDensity. On a 480 dpi screen a 320 source grows
     * 1.5 times and a 160 source grows 3 times. A null file leaves the row untouched. A failed
     * decode leaves the image and its tap unset, but the caption is still applied.
     */
    void bindCaptionImage(View infoImageView, final File imageFile, String caption, int inDensity, final String highResUrl) {
        if (imageFile != null) {

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTargetDensity = DisplayUtils.getDensityDpi();
                options.inScaled = true;
                options.inDensity = inDensity;

                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

                ImageView pictureView = infoImageView.findViewById(R.id.image_caption_image);
                if (bitmap != null) {
                    pictureView.setImageBitmap(bitmap);
                    pictureView.setOnClickListener(v -> {
                        String titleZoom = "";
                        // If the tap fires while getContext() is null, the zoom title stays empty.
                        if (getContext() != null) {
                            titleZoom = getContext().getString(R.string.zoom_image);
                        }
                        if (TextUtils.isEmpty(highResUrl)) {
                            listener.openUri(AppUriBuilder.pathTitleZoomUri(imageFile.getAbsolutePath(), titleZoom));
                        } else {
                            listener.openUri(AppUriBuilder.urlHintAltUri(highResUrl, titleZoom));
                        }
                    });
                }

                TextView pictureText = infoImageView.findViewById(R.id.image_caption_text);
                if (!TextUtils.isEmpty(caption)) {
                    pictureText.setText(caption);
                } else {
                    pictureText.setVisibility(View.GONE);
                }

            } catch (OutOfMemoryError e) {
                AppLogger.logException(e);
            }
        }
    }

    /**
     * Null turns off the download path in addCaptionImage; subclasses return a value to enable it.
     */
    protected String getDefaultLogoName() {
        return null;
    }

    /**
     * The three arrays are read together by index, so entry i of the captions and links belongs to
     * image i.
     */
    abstract String[] getImageCaptions();

    abstract String[] getImagePaths();

    abstract String[] getImageLinks();

    abstract File getLocalFile(String logo);
}
