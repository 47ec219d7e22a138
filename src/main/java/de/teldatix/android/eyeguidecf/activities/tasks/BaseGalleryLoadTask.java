/*
 * Loads a Listable's file names off the UI thread through SyncManager. Back on the UI thread, it
 * fills the gallery supplied by the subclass with a thumbnail adapter and shows the gallery and an
 * optional container.
 */
package de.teldatix.android.eyeguidecf.activities.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.model.Guidable;
import de.teldatix.android.eyeguidecf.model.Listable;
import de.teldatix.android.eyeguidecf.adapter.ThumbnailGalleryAdapter;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;

public abstract class BaseGalleryLoadTask extends AsyncTask<Listable, Void, String[]> {

	@Override
	protected String[] doInBackground(Listable... params) {
		// Only the first argument is used, and any further ones are ignored.
		Guidable item = params[0];
		return SyncManager.getInstance().getFileNames(item.getId(), item.getType().getEntityClass());
	}

	@Override
	protected void onPostExecute(String[] result) {
		if (result != null && result.length > 0) {
			ThumbnailGalleryAdapter adapter = new ThumbnailGalleryAdapter(result);
			getGallery().setAdapter(adapter);
			getGallery().setVisibility(View.VISIBLE);
			if (getContainer() != null) {
				getContainer().setVisibility(View.VISIBLE);
			}
		} else {
			// With null or empty names the gallery is hidden, and the container is left as it is.
			getGallery().setVisibility(View.GONE);
		}
	}

	public abstract EyeGuideCFGallery getGallery();

	public abstract ViewGroup getContainer();
}
