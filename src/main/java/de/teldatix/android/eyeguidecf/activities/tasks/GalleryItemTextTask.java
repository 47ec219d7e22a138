/*
 * Does the same as the flagged-item text load, but keyed by a Listable's id and its type's entity
 * class. The text is loaded off the UI thread and, in onPostExecute, either shown along with its
 * container or hidden.
 */
package de.teldatix.android.eyeguidecf.activities.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.model.Listable;

public class GalleryItemTextTask extends AsyncTask<Listable, Void, String> {

	private final TextView textView;
	private final ViewGroup container;

	public GalleryItemTextTask(TextView textView, ViewGroup container) {
		this.textView = textView;
		this.container = container;
	}

	@Override
	protected String doInBackground(Listable... params) {
		// Only the first Listable is read, and any further arguments are ignored.
		return SyncManager.getInstance().getText(params[0].getId(), params[0].getType().getEntityClass());
	}

	@Override
	protected void onPostExecute(String result) {
		if (textView != null && container != null) {
			if (!TextUtils.isEmpty(result)) {
				container.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				textView.setText(result);
			} else {
				// The text is cleared before the view is hidden, so old content is gone if the
				// view is shown again. The container stays as it was.
				textView.setText("");
				textView.setVisibility(View.GONE);
			}
		}
	}

}
