/*
 * Screen for sharing favourites either as plain text or as a zip file built by SyncManager.
 * loadData records the share text, the total byte size and the number of existing export files,
 * and refreshLayout uses that size to reveal a downscale choice only above 1,000,000 bytes. The
 * zip button starts a ZipExportTask whose background build reads the checked downscale option
 * through getDownscaleFactor, and whose result goes to shareZipFile. Both share buttons first
 * require non-empty share text.
 */
package de.teldatix.android.eyeguidecf.favourites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.sync.CountListener;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.fragments.BaseFragment;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.IntentUtils;

import java.io.File;
import java.util.List;

public class FavouritesExportFragment extends BaseFragment implements View.OnClickListener {

    private View downscaleContainer;

    /**
     * Sum of the lengths of all existing export files in bytes, set by loadData; it decides
     * whether downscaling is offered and feeds the size labels.
     */
    private long totalSize;

    /**
     * Number of existing export files, used as the progress maximum of the zip task.
     */
    private int fileCount;

    private RadioGroup downscaleGroup;

    /**
     * Radio id that was checked when the last zip export started, so a repeated request can tell
     * whether the choice changed; reset to -1 whenever the view is created.
     */
    private int checkedScaleId;

    private File zipFile;

    /**
     * Export name from SyncManager; it is the text of the text share and of the zip share, and an
     * empty value blocks both.
     */
    private String shareText;

    private final class ZipExportTask extends ExportTask {

        ZipExportTask(Context context) {
            super(context);
        }

        @Override
        void onZipReady(final File file) {
            shareZipFile(file);
        }

        /**
         * Runs inside doInBackground; the downscale factor is read from the radio group at that
         * moment.
         */
        @Override
        File buildZipFile(CountListener listener) {
            return SyncManager.getInstance().exportWithSettings(getDownscaleFactor(), listener);
        }
    }

    /**
     * Deletes any zip left at SyncManager's export path and clears zipFile, so no earlier zip is
     * reused for this view.
     */
    private void deleteOldExportFile() {
        zipFile = SyncManager.getInstance().getExportFile();
        if (zipFile.exists()) {
            zipFile.delete();
        }
        zipFile = null;
    }

    private void startZipExport() {
        // An earlier zip is reused only if it still exists and either the downscale group is
        // hidden or the same radio button is checked as when it was built; otherwise a new export
        // starts.
        if (zipFile != null && zipFile.exists() && (downscaleGroup.getVisibility() != View.VISIBLE || checkedScaleId == downscaleGroup.getCheckedRadioButtonId())) {
            shareZipFile(zipFile);
        }
        else {
            // No export starts when CommonUtils reports the SD card unavailable.
            if (!CommonUtils.checkSdCardAvailable()) {
                return;
            }

            checkedScaleId = downscaleGroup.getCheckedRadioButtonId();
            final ExportTask exportTask = new ZipExportTask(getContext());
            // Called before execute so the dialog maximum equals the file count and the message is
            // set before onPreExecute shows the dialog.
            exportTask.onTotal(fileCount);
            exportTask.showMessage(getString(R.string.share_zip_scaling));
            exportTask.execute();
        }
    }

    private Intent createShareIntent() {
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                String.format(EyeGuideCFApp.getInstance().getString(R.string.favourites_export_subject),
                        EyeGuideCFApp.getInstance().getString(R.string.app_name)));
        return shareIntent;
    }

    /**
     * Maps the checked radio button to a factor: 2 for medium, 4 for small, and 0 when the group
     * is hidden or any other button is checked. The size labels in refreshLayout divide by 4 and
     * 16, the squares of these factors.
     */
    private int getDownscaleFactor() {
        if (downscaleGroup.getVisibility() == View.VISIBLE) {
            if (downscaleGroup.getCheckedRadioButtonId() == R.id.fragment_favourites_export_downscale_medium) {
                return 2;
            }

            if (downscaleGroup.getCheckedRadioButtonId() == R.id.fragment_favourites_export_downscale_small) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * A null file means the export found nothing to pack, so only a no-data toast is shown.
     */
    private void shareZipFile(final File file) {
        if (file == null) {
            Toast.makeText(requireActivity(), getString(R.string.favourites_export_zip_no_data), Toast.LENGTH_SHORT).show();
            return;
        }

        final String subject = String.format(EyeGuideCFApp.getInstance().getString(R.string.favourites_export_subject),
                EyeGuideCFApp.getInstance().getString(R.string.app_name));
        IntentUtils.shareFileViaChooser(this, file, shareText, subject);
    }

    @Override
    protected void refreshLayout() {
        // Downscaling is offered only above 1,000,000 bytes; e.g. 8,000,000 bytes labels large
        // with the full size, medium with 2,000,000 and small with 500,000.
        if (totalSize > 1000 * 1000) {
            RadioButton radio = ((RadioButton) downscaleGroup.findViewById(R.id.fragment_favourites_export_downscale_large));
            radio.setText(formatSizeText(R.string.downscale_large_text, totalSize));

            radio = ((RadioButton) downscaleGroup.findViewById(R.id.fragment_favourites_export_downscale_medium));
            radio.setText(formatSizeText(R.string.downscale_medium_text, totalSize / 4));

            radio = ((RadioButton) downscaleGroup.findViewById(R.id.fragment_favourites_export_downscale_small));
            radio.setText(formatSizeText(R.string.downscale_small_text, totalSize / 16));

            downscaleContainer.setVisibility(View.VISIBLE);
            // Alpha starts at zero so the container fades in over 500 ms once visible.
            downscaleContainer.setAlpha(0f);
            downscaleContainer.animate()
                    .setDuration(500L)
                    .alpha(1f);
        }
    }

    @Override
    protected void loadData() {
        shareText = SyncManager.getInstance().buildExportName();
        final List<File> exportFiles = SyncManager.getInstance().getExistingFiles();

        // Reset before summing so a repeated load does not add onto the previous total.
        totalSize = 0;
        for (File exportFile : exportFiles) {
            totalSize += exportFile.length();
        }
        fileCount = exportFiles.size();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Runs on every view creation, so each new view starts with no kept zip and no remembered
        // scale choice.
        deleteOldExportFile();
        checkedScaleId = -1;

        final View v = inflater.inflate(R.layout.fragment_favourites_export, parent, false);
        if (!EyeGuideCFApp.getInstance().isPhotoEnabled()) {
            final TextView hintTextView = (TextView) v.findViewById(R.id.fragment_favourites_export_hint_text);
            hintTextView.setText(getString(R.string.favourites_export_hint_text_no_pics));
            final Button scheduleRetry = (Button) v.findViewById(R.id.fragment_favourites_export_share_zip_button);
            scheduleRetry.setText(getString(R.string.share_zip_text_no_pics));
        }

        downscaleContainer = v.findViewById(R.id.fragment_favourites_export_downscale_container);
        downscaleGroup = (RadioGroup) v.findViewById(R.id.fragment_favourites_export_downscale_group);

        // A non-empty text query parameter in the fragment's uri replaces the hint, including the
        // no-pictures hint set above.
        final String hintText = uri.getQueryParameter("text");
        if (!TextUtils.isEmpty(hintText)) {
            final TextView hintTextView = (TextView) v.findViewById(R.id.fragment_favourites_export_hint_text);
            hintTextView.setText(hintText);
        }
        v.findViewById(R.id.fragment_favourites_export_share_text_button).setOnClickListener(this);
        v.findViewById(R.id.fragment_favourites_export_share_zip_button).setOnClickListener(this);

        return v;
    }

    @Override
    protected boolean needsPreload() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public int getContentType() {
        return 0;
    }

    @Override
    public boolean isSplashEnabled() {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Both share actions need share text; without it a no-data toast is shown and nothing else
        // happens.
        if ((v.getId() == R.id.fragment_favourites_export_share_text_button ||
                v.getId() == R.id.fragment_favourites_export_share_zip_button) && TextUtils.isEmpty(shareText)) {
            Toast.makeText(requireActivity(), getString(R.string.favourites_export_no_data), Toast.LENGTH_SHORT).show();
            return;
        }

        if (v.getId() == R.id.fragment_favourites_export_share_text_button) {
            requireActivity().startActivity(Intent.createChooser(createShareIntent(),
                    EyeGuideCFApp.getInstance().getString(R.string.menu_share_export)));
        }
        else if (v.getId() == R.id.fragment_favourites_export_share_zip_button) {
            startZipExport();
        }
    }

    /**
     * Fills the string resource's format placeholder with the byte size as formatted by
     * CommonUtils.
     */
    private String formatSizeText(int textId, long size) {
        final String text = EyeGuideCFApp.getInstance().getString(textId);
        return String.format(text, CommonUtils.formatByteSize(size));
    }

    @Override
    public void populateMenu(Menu menu) {
        // nothing to do here
    }

    @Override
    protected boolean hasDefaultState() {
        return true;
    }
}
