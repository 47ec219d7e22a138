/*
 * Lists downloaded resources and lets the user delete them. A menu entry switches edit mode on and
 * off, and each switch redraws the menu and reloads the list. While the list is bound, onBind
 * shows or hides each row's delete button according to editMode. A delete asks for confirmation,
 * removes the download through DownloadDb and reloads.
 */
package de.teldatix.android.eyeguidecf.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.sync.DownloadDb;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.BaseHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.DownloadHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ItemAdapter;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ListItemAdapter;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.resources.EntityResource;
import de.teldatix.android.eyeguidecf.resources.EntityResourceQuery;
import de.teldatix.android.eyeguidecf.sort.SortOrder;

public class DownloadsViewController extends FavoritesPage implements ItemAdapter.OnBindListener {

	/**
	 * Read by populateMenu for the menu title and by onBind for delete-button visibility. Flipped
	 * only by toggleEditMode.
	 */
	private boolean editMode;
	/**
	 * Stored by populateMenu so that getUriAt can redraw the same menu after a toggle.
	 */
	private Menu menu;

	DownloadsViewController(Uri uri, ViewControllerHost host) {
		super(uri, host);
	}

	private void toggleEditMode() {
		editMode = !editMode;
	}

	@Override
	public SortOrder[] getSortModes() {
		// Only one sort mode is offered, and it is passed to the loader as-is.
		return new SortOrder[] { SortOrder.NONE };
	}

	@Override
	public Class getLoaderClass() {
		return Link.class;
	}

	@Override
	public Uri getUriFor(Item entry) {
		// No URI is returned for any row. Rows act only through their delete buttons.
		return null;
	}

	@Override
	protected ItemAdapter getViewHelper() {
		// A new adapter is built on each call, with this page set as its bind listener, so every
		// bound row goes through onBind.
		ItemAdapter adapter = new ListItemAdapter();
		adapter.setOnBindListener(this);
		return adapter;
	}

	@Override
	protected SectionBuilder createLoader(Filter filter, SortOrder sortOrder, String query) throws Exception {
		SectionSortAdapter loader = new SectionSortAdapter(false);
		// The single section queries entity resources in the current sort order.
		loader.addSection(new EntityResourceQuery(), sortOrder, true);
		return loader;
	}

	@Override
	public void populateMenu(final Menu menu) {
		super.populateMenu(menu);
		this.menu = menu;
		final MenuItem deleteButton = menu.findItem(R.id.fragment_favourites_delete_menu);
		SectionedListAdapter items = getLoadedResult();
		// The delete/edit entry appears only when a result is loaded and holds at least one item.
		deleteButton.setVisible(items != null && (!items.isEmpty()));
		// The title shows the action the next tap performs: stop while editing, begin otherwise.
		deleteButton.setTitle(editMode ? R.string.fav_menu_edit_stop : R.string.fav_menu_edit_begin);

		final MenuItem showSettingsItem = menu.findItem(R.id.custom_menu_show_settings);
		// The settings entry may not be in this menu, so it is hidden only when found.
		if (showSettingsItem != null) {
			showSettingsItem.setVisible(false);
		}


	}

	@Override
	public void onBind(final BaseHolder holder, View view, final Item item) {
		// Only download rows carry a delete button. Other holders are left unchanged.
		if (holder instanceof DownloadHolder) {
			DownloadHolder downloadHolder = (DownloadHolder) holder;
			downloadHolder.getDeleteButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The bound item is cast to EntityResource, so rows of this adapter must hold
					// that type.
					confirmDelete((EntityResource) item);
				}
			});
			// Visibility is set only at bind time, which is why a toggle has to reload the list
			// for the change to show.
			downloadHolder.getDeleteButton().setVisibility(editMode ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public Uri getUriAt(int position) {
		// The value is compared with the delete menu item's id. On a match the call toggles edit
		// mode and returns no URI. Any other value goes to the base page.
		if (position == R.id.fragment_favourites_delete_menu) {
			toggleEditMode();

			// refresh the menu and the items
			populateMenu(menu);
			reload();
			return null;
		}

		return super.getUriAt(position);
	}

	private void confirmDelete(final EntityResource item) {
		// The dialog takes its context from the host callback's data source.
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(callback.getDataSource().getContext());
		deleteDialog.setTitle(R.string.delete_text);

		deleteDialog.setMessage(R.string.delete_download);
		deleteDialog.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The entry is removed from DownloadDb before the reload, so the reloaded list no
				// longer shows it.
				DownloadDb.getInstance().deleteDownload(item);
				dialog.dismiss();
				reload();
			}
		});
		// The neutral button only closes the dialog. Nothing is deleted.
		deleteDialog.setNeutralButton("Abbrechen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dlg = deleteDialog.create();
		dlg.show();
	}

}
