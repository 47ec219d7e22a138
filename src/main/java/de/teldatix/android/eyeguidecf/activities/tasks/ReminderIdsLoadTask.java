/*
 * Collects one request count per RSS feed index in the background and hands the list to a
 * ResultListener on the UI thread.
 */
package de.teldatix.android.eyeguidecf.activities.tasks;

import android.os.AsyncTask;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.content.RssFeedManager;

import java.util.ArrayList;
import java.util.List;

public class ReminderIdsLoadTask extends AsyncTask<Void, Void, Object> {

	private ResultListener listener;

	@Override
	public Object doInBackground(Void... nothing) {
		List<Long> result = new ArrayList<Long>();
		int count = RssFeedManager.getInstance().getFeedCount();
		for (int i = 0; i < count; i++) {
			// A failing feed is logged and recorded as 0, so the list keeps one entry per feed
			// index, in index order.
			try {
				result.add(RssFeedManager.getInstance().getRequestCount(i));
			} catch (Exception e) {
				AppLogger.logTypedException(ReminderIdsLoadTask.class, e);
				result.add(0l);
			}
		}
		return result;
	}

	@Override
	public void onPostExecute(Object data) {
		if (data != null && !(data instanceof Exception)) {
			List<Long> rssIds = (List<Long>) data;
			// If no listener has been set by the time the task completes, the loaded list is
			// dropped.
			if (listener != null) {
				listener.onIdsLoaded(rssIds);
			}
		}
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	public interface ResultListener {
		public void onIdsLoaded(List<Long> rssIds);
	}
}
