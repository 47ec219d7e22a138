/*
 * Favourites list screen whose extras depend on the type query parameter of its uri: companies,
 * downloads or persons. On top of the EntityListFragment list, addEmptyView adds, depending on
 * type and AppConfig, a button for adding a private contact, a round-trip button and two empty
 * views between which getEmptyView chooses. The round-trip flow lets the user pick a start node,
 * plans a route over all loaded stands in a RoundTripDialog and receives the result in
 * onCalculationDone, which stores it in MapManager and opens the first stop. The export menu item
 * packs a zip in a DownloadsZipTask and shares it; permission request 2 leads to startEditMode.
 */
package de.teldatix.android.eyeguidecf.favourites;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.appointments.PrivateTalk;
import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.person.loader.PersonWithPhoto;
import de.teldatix.android.eyeguidecf.data.query.NodeByTypeQuery;
import de.teldatix.android.eyeguidecf.data.query.PositionedElement;
import de.teldatix.android.eyeguidecf.data.query.StandLoader;
import de.teldatix.android.eyeguidecf.data.query.route.RoundTripPlanner;
import de.teldatix.android.eyeguidecf.data.query.route.RouteStopEntry;
import de.teldatix.android.eyeguidecf.entitylist.EntityListFragment;
import de.teldatix.android.eyeguidecf.search.SearchPage;
import de.teldatix.android.eyeguidecf.search.ViewControllerFactory2;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.data.sync.CountListener;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.i.dialogs.RoundTripDialog;
import de.teldatix.android.eyeguidecf.guide2015.view.FavoritesHelpView;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavouritesListFragment extends EntityListFragment implements RoundTripDialog.CalculationCallback {

    /**
     * Shown when the list is empty and no alpha filter is active.
     */
    private FavoritesHelpView helpView;

    /**
     * Shown centred when the list is empty under a non-empty alpha filter.
     */
    private TextView emptyTextView;

    /**
     * Stays null unless addEmptyView created the round-trip button, which refresh checks before
     * toggling it.
     */
    private Button roundTripButton;

    /**
     * Lists the nodes found by NodeByTypeQuery(96) by name; picking one builds a RoundTripPlanner
     * over all stands loaded by StandLoader with that node as start and shows a RoundTripDialog
     * that reports to callback. For a trip that isLargeTrip, an information dialog comes first and
     * the RoundTripDialog appears only after its OK button.
     */
    private static void showRoundTripDialog(final FragmentActivity activity, final RoundTripDialog.CalculationCallback callback) {
        final ArrayList availableItems = new NodeByTypeQuery(96).findAll(LoadMode.LIST);

        final ArrayList names = new ArrayList();
        for (PositionedElement element : (ArrayList<PositionedElement>) availableItems) {
            names.add(element.getName());
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // names and availableItems share indexes, so the selected index in the click handler picks
        // the matching element.
        final CharSequence[] items = (CharSequence[]) names.toArray(new CharSequence[names.size()]);

        builder.setTitle(activity.getString(R.string.round_trip_select_start))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selected) {
                        dialog.dismiss();
                        final CursorItemRepository standRepository = new StandLoader();
                        final RoundTripPlanner trip = new RoundTripPlanner((List) standRepository.findAll(LoadMode.LIST),
                                (PositionedElement) availableItems.get(selected));

                        final RoundTripDialog dialog2 = new RoundTripDialog();
                        dialog2.setTrip(trip);
                        dialog2.setCallback(callback);

                        if (trip.isLargeTrip()) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(activity.getString(R.string.round_trip))
                                    .setMessage(activity.getString(R.string.round_trip_heuristic))
                                    .setNegativeButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The planner dialog is shown only after the
                                            // information dialog is closed with OK.
                                            dialog2.show(activity.getFragmentManager(), "show");
                                        }
                                    });
                            builder.create().show();
                        }
                        else {
                            dialog2.show(activity.getFragmentManager(), "show");
                        }
                    }
                })
                .setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the calendar insert screen for a one-hour event starting now, e.g. start 10:00 gives
     * end 11:00, in the calendar reported by checkCalendarWrite. A result of -1 means no usable
     * calendar and shows a not-supported toast. The state sync runs before the activity is
     * started, so it happens even if starting fails.
     */
    private void startEditMode() {
        final long startTime = System.currentTimeMillis();
        final long endTime = startTime + DateUtils.HOUR_IN_MILLIS;

        final long calendarId = SyncManager.getInstance().checkCalendarWrite();
        if (calendarId != -1) {
            final Intent intent = IntentUtils.buildEventInsertIntent("", "", "", startTime, endTime, calendarId);
            SyncManager.getInstance().syncState(String.valueOf(calendarId), PrivateTalk.class, "");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.calendar_access_failed, Toast.LENGTH_SHORT).show();
                AppLogger.logException(e);
            }
        }
        else {
            Toast.makeText(getContext(), R.string.not_supported_feature_text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes any zip at SyncManager's export path first, so the task below always builds a new
     * one, then runs a DownloadsZipTask that shares the result.
     */
    private void stopEditMode() {
        File existingZip = SyncManager.getInstance().getExportFile();
        if (existingZip.exists()) {
            existingZip.delete();
        }

        final ExportTask exportTask = new DownloadsZipTask(getContext());
        exportTask.showMessage(getString(R.string.share_zip_downloads));
        exportTask.execute();
    }

    private boolean startReservationUpdates() {
        return "companies".equals(uri.getQueryParameter("type"));
    }

    private boolean isDownloadsType() {
        return "downloads".equals(uri.getQueryParameter("type"));
    }

    private boolean isPersonsType() {
        return "persons".equals(uri.getQueryParameter("type"));
    }

    /**
     * A non-empty alpha filter selects the plain text view; otherwise the help view is shown.
     */
    @Override
    protected View getEmptyView() {
        if (getController().getAlphaFilter() != null && !getController().getAlphaFilter().isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
            return emptyTextView;
        }

        helpView.setVisibility(View.VISIBLE);
        return helpView;
    }

    @Override
    protected SearchPage createController(Uri uri) throws Exception {
        return ViewControllerFactory2.getInstance().createViewController(uri, this);
    }

    @Override
    public void populateMenu(Menu menu) {
        final MenuItem exportItem = menu.findItem(R.id.fragment_favourites_export_menu);

        // Only for downloads is the export item's visibility decided here, visible when the list
        // has at least one row; other types keep the menu's setting.
        if (isDownloadsType()) {
            final ListAdapter listAdapter = getListView().getAdapter();
            exportItem.setVisible(listAdapter != null && listAdapter.getCount() > 0);
        }

        super.populateMenu(menu);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Request 2 leads to the calendar insert; any other code goes to the parent class.
        if (requestCode == 2) {
            startEditMode();
        }
        else {
            super.onPermissionGranted(requestCode);
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        final SectionedListAdapter adapter = getController().getLoadedResult();
        // An empty, unfiltered list hides the search field; with a filter set it stays, so the
        // filter can still be changed.
        if ((adapter == null || adapter.isEmpty()) &&
                (getController().getAlphaFilter() == null || getController().getAlphaFilter().isEmpty())) {
            searchField.setVisibility(View.GONE);
        }

        if (roundTripButton != null) {
            final SectionedListAdapter adapter2 = getController().getLoadedResult();
            // Visible only when results exist and MapManager offers the favourites map section.
            roundTripButton.setVisibility(adapter2 != null && !adapter2.isEmpty() &&
                    MapManager.getInstance().isSectionAvailable(MapManager.Section.FAVOURITES) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        // For persons, rows holding a PersonWithPhoto open the contact; every other row takes the
        // default item handling.
        if (isPersonsType()) {
            if (getListView().getAdapter().getItem(position) instanceof PersonWithPhoto) {
                IntentUtils.viewContact(this, (PersonWithPhoto) getListView().getAdapter().getItem(position));
            }
            else {
                super.onItemClick(parent, view, position, id);
            }
        }
        else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    @SuppressLint("InflateParams")
    protected void addEmptyView(LayoutInflater inflater, RelativeLayout parent) {
        final LinearLayout linearLayout = (LinearLayout) parent.findViewById(R.id.linear_layout);

        // The add button opens the badge mode uri through the listener.
        if (AppConfig.isPersonFavoritesFromQRCodeEnabled() && isPersonsType()) {
            final Button addButton = (Button) inflater.inflate(R.layout.button_add_private_contact, null);
            linearLayout.addView(addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.openUri(AppUriBuilder.modeUri("badge"));
                }
            });
            addButton.setVisibility(View.VISIBLE);
        }

        if (startReservationUpdates() && AppConfig.isMapRoundTripEnabled()) {
            final Button roundTripButton = (Button) inflater.inflate(R.layout.button_calculate_round_trip, null);
            // Starts hidden; refresh shows it once results are loaded.
            roundTripButton.setVisibility(View.GONE);
            linearLayout.addView(roundTripButton);

            roundTripButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a route already stored in MapManager the user may calculate a new one
                    // or show the stored one; without one, start selection opens directly.
                    if (MapManager.getInstance().getRouteSegments() != null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setTitle(getString(R.string.round_trip))
                                .setPositiveButton(R.string.round_trip_calculate, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        showRoundTripDialog(requireActivity(), FavouritesListFragment.this);
                                    }
                                })
                                .setNegativeButton(R.string.round_trip_show, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        showRoundTrip(MapManager.getInstance().getRouteSegments());
                                    }
                                })
                                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    else {
                        showRoundTripDialog(requireActivity(), FavouritesListFragment.this);
                    }
                }
            });
            // Kept in the field so refresh can toggle its visibility.
            this.roundTripButton = roundTripButton;
        }

        this.helpView = new FavoritesHelpView(requireActivity());
        helpView.setVisibility(View.GONE);
        helpView.setHelpText(uri);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placed below the button row so added buttons do not cover the help text.
        params.addRule(RelativeLayout.BELOW, linearLayout.getId());
        parent.addView(helpView, params);

        this.emptyTextView = (TextView) inflater.inflate(R.layout.view_empty_list, null);
        emptyTextView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which enables the centring rule.
        params2.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        parent.addView(emptyTextView, params2);
    }

    @Override
    public int getContentType() {
        return R.menu.menu_fav_fragment;
    }

    @Override
    public boolean onMenuItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.fragment_favourites_export_menu) {
            stopEditMode();
            return true;
        }

        return super.onMenuItemSelected(item);
    }

    @Override
    public void showPermissionDenied(int requestCode) {
        Toast.makeText(getContext(), R.string.no_permission_private_talk, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void setEmptyText(String message) {
        // An empty message hides both empty views. Otherwise only the text changes, and
        // getEmptyView decides which view becomes visible.
        if (message.isEmpty()) {
            emptyTextView.setVisibility(View.GONE);
            helpView.setVisibility(View.GONE);
        }
        else {
            emptyTextView.setText(message);
        }
    }

    /**
     * A null result shows a failure dialog, an ArrayList of RouteStopEntry is stored and opened on
     * the map, and an Exception is only logged.
     */
    @Override
    public void onCalculationDone(RoundTripDialog dialog, Object result) {
        dialog.dismiss();
        if (result == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.round_trip))
                    .setMessage(getString(R.string.round_trip_calculation_failed))
                    .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
        else if (result instanceof ArrayList) {
            showRoundTrip((ArrayList<RouteStopEntry>) result);
        }
        else if (result instanceof Exception) {
            AppLogger.logThrowableWithMessage("Round-trip couldn't be calculated", (Exception) result);
        }

    }

    /**
     * Stores the route in MapManager, then opens the id-title uri of the first stop with the
     * round-trip title; the list must hold at least one entry.
     */
    private void showRoundTrip(ArrayList<RouteStopEntry> result) {
        MapManager.getInstance().setRoute(result);
        listener.openUri(AppUriBuilder.idTitleUri(result.get(0).getStop().getId(), EyeGuideCFApp.getInstance().getString(R.string.round_trip)));
    }

    /**
     * Zip task for the downloads export; a null file shows a no-data toast, otherwise the zip is
     * shared with empty text and a subject made of the downloads text and the app name joined by a
     * space.
     */
    private final class DownloadsZipTask extends ExportTask {

        DownloadsZipTask(Context context) {
            super(context);
        }

        @Override
        void onZipReady(final File file) {
            if (file == null) {
                Toast.makeText(requireActivity(), getString(R.string.favourites_export_zip_no_data), Toast.LENGTH_SHORT).show();
                return;
            }

            final String subject = getString(R.string.downloads_text) + " "
                    + EyeGuideCFApp.getInstance().getString(R.string.app_name);
            IntentUtils.shareFileViaChooser(FavouritesListFragment.this, file, "", subject);
        }

        @Override
        File buildZipFile(CountListener listener) {
            // Passes this task as the counter, so progress reports go to its own dialog.
            return SyncManager.getInstance().exportFile(this);
        }
    }
}
