/*
 * Holds the shared state of a search page: a filter, a sort mode and a free-text alpha filter.
 * createLoader turns these into a SectionBuilder. LoadTask loads it off the UI thread, and once
 * its cache is ready AlphaFilterTask narrows it by text. runTask cancels the task it last recorded
 * before starting and recording the next one. Tasks report through the ViewControllerHost
 * callback: onBeforeDataLoad before starting, then refresh or onError. getLoadedResult hands the
 * UI either the loader's full adapter or the filtered result. State goes to and from JSON through
 * toJsonState and restoreState, and subclasses add their own fields in writeExtras and readExtras.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;

import com.heidelberg.paintexpo.R;

import app.text.StringUtils;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ItemAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseSearchPage implements SearchPage {
	/**
	 * This is the task last started by runTask. It is set to null by cancelLoading and by each
	 * task's onPostExecute.
	 */
	protected AsyncTask<?, ?, ?> searchTask;

	protected final Uri uri;

	protected Filter filter;

	/**
	 * Built by reload through createLoader. It is set back to null when creation or loading fails
	 * or on resetState, so the next applyAlphaFilter does a full reload.
	 */
	protected SectionBuilder loader;

	protected ViewControllerHost callback;

	protected SortOrder sortMode;

	/**
	 * The free-text filter; null or empty means no text filter.
	 */
	protected String alphaFilter;

	/**
	 * Holds the adapter for a non-empty alpha filter. getLoadedResult returns it only while such a
	 * filter is active and not locked.
	 */
	protected SectionedListAdapter result;

	protected BaseSearchPage(Uri uri, ViewControllerHost callback) {
		this(uri, callback, AppConfig.defaultSortOrder);
	}

	protected BaseSearchPage(Uri uri, ViewControllerHost callback, SortOrder sortMode) {
		this.uri = uri;
		this.filter = null;
		loader = null;
		this.callback = callback;
		this.sortMode = sortMode;
		alphaFilter = null;
		result = null;
	}

	protected abstract Filter createDefaultFilter();

	protected abstract SectionBuilder createLoader(Filter filterForLoader, SortOrder sortModeForLoader, String alphaFilterForLoader) throws Exception;

	protected abstract boolean isAlphaFilterLocked();

	protected abstract void readExtras(JSONObject object);

	protected abstract void writeExtras(JSONObject object) throws JSONException;

	public String getTitle() {
		return null;
	}

	@Override
	public void onSearchDone() {
	}

	/**
	 * Shows the no-result message when a text filter is active, and the no-entries message
	 * otherwise.
	 */
	public String getEmptyText() {
		if (!StringUtils.isEmpty(alphaFilter)) {
			return EyeGuideCFApp.getInstance().getString(R.string.search_no_result);
		} else {
			return EyeGuideCFApp.getInstance().getString(R.string.no_entries);
		}
	}

	protected ItemAdapter getViewHelper() {
		return null;
	}

	/**
	 * Cancelling first keeps a finished stale task from overwriting searchTask or result.
	 * cancel(false) does not interrupt a task that is already running.
	 */
	protected void runTask(AsyncTask<?, ?, ?> task) {
		cancelLoading();
		EyeGuideCFApp.getInstance().executeTask((AsyncTask) task, new Object[0]);
		searchTask = task;
	}

	public void cancelLoading() {
		if (searchTask != null) {
			searchTask.cancel(false);
			searchTask = null;
		}
	}

	public final void setSortMode(SortOrder sortMode) {
		this.sortMode = sortMode;
		reload();
	}

	public final SortOrder getSortMode() {
		return sortMode;
	}

	public SortOrder[] getSortModes() {
		return new SortOrder[] { AppConfig.defaultSortOrder, };
	}

	/**
	 * Example: with modes [A, B, C] and current C, the match gives index 3, which wraps to 0 and
	 * returns A. If the current mode is not in the list, index stays 0 and the first mode is
	 * returned.
	 */
	public final SortOrder nextSortMode() {
		final SortOrder[] values = getSortModes();
		if (values.length < 2) {
			return sortMode;
		} else {
			int index = 0;
			for (int i = 0; i < values.length; i++) {
				if (values[i] == sortMode) {
					index = i + 1;
					break;
				}
			}

			// wrap around after the last mode
			if (index >= values.length) {
				index = 0;
			}

			return values[index];
		}
	}

	@Override
	public void setFilter(Filter filter) {
		this.filter = filter;
		// Changing the filter drops any text filter and its stale adapter, so the reload starts
		// from the unfiltered list.
		this.alphaFilter = null;
		result = null;
		reload();
	}

	/**
	 * Builds a new loader for the current filter, sort mode and text. If createLoader throws, the
	 * error goes to the callback, loader is left null and no task starts.
	 */
	public void reload() {
		try {
			loader = createLoader(this.filter, sortMode, alphaFilter);
		} catch (Exception e) {
			if (callback != null) {
				callback.onError(e);
			}

			loader = null;
			return;
		}

		// applyAlphaFilter and getLoadedResult check the cache through isCacheReady before they
		// reuse this loader.
		loader.setCacheEnabled(true);

		if (callback != null) {
			callback.onBeforeDataLoad(ChangeKind.DEFAULT);
		}

		// The current alpha filter goes along, so a text filter that was restored or locked is
		// applied in the same load.
		runTask(new LoadTask(loader, alphaFilter));
	}

	@Override
	public Filter getCurrentFilter() {
		// falls back to the page's default filter when none is set
		return filter == null ? createDefaultFilter() : filter;
	}

	/**
	 * Filters within the cached loader when it is ready and text filtering is not locked.
	 * Otherwise it falls back to a full reload, which carries the new text into LoadTask.
	 */
	public final void applyAlphaFilter(String filter) {
		alphaFilter = filter;

		if (loader != null && loader.isCacheReady() && !isAlphaFilterLocked()) {
			if (!StringUtils.isEmpty(alphaFilter)) {
				if (callback != null) {
					callback.onBeforeDataLoad(ChangeKind.ALPHA_FILTER);
				}

				runTask(new AlphaFilterTask(loader, alphaFilter));
			} else {
				// Turns "" into null, so getAlphaFilter and hasActiveFilter report no filter. The
				// full list then comes straight from the loader.
				alphaFilter = null;
				result = null;
				if (callback != null) {
					callback.refresh();
				}
			}
		} else {
			reload();
		}
	}

	public final String getAlphaFilter() {
		return alphaFilter;
	}

	/**
	 * Returns null until the loader's cache is ready. With no text, or when the filter is locked,
	 * it builds a new adapter from the loader on every call. Otherwise it returns result, which
	 * stays null until AlphaFilterTask finishes.
	 */
	public final SectionedListAdapter getLoadedResult() {
		if (loader != null && loader.isCacheReady()) {
			if (StringUtils.isEmpty(alphaFilter) || isAlphaFilterLocked()) {
				return loader.createAdapterFor(getViewHelper());
			} else {
				return result;
			}
		} else {
			return null;
		}
	}

	public final void clearAlphaFilter() {
		// Clearing goes through applyAlphaFilter with "", so it reaches the branch that drops the
		// text filter.
		applyAlphaFilter("");
	}

	public final void cycleSortMode() {
		final SortOrder newMode = nextSortMode();
		// When a page offers fewer than two modes, nextSortMode returns the current one, so no
		// reload happens.
		if (sortMode != newMode) {
			this.setSortMode(newMode);
		}
	}

	@Override
	public void populateMenu(Menu menuInflater) {
	}

	public boolean acceptsQuery(String query) {
		return false;
	}

	/**
	 * Clears the text, loader and result, then reads the filter, text and sort mode from the JSON.
	 * A filter that is empty is stored as null. If any step throws, including invalid JSON, it
	 * logs the error and reloads with no filter and no text.
	 */
	public void restoreState(String state) {
		resetState();

		try {
			final JSONObject jsonObject = new JSONObject(state);

			final Filter f = Filter.fromJson(jsonObject);
			filter = (f == null || f.isEmpty() ? null : f);
			// Uses a null fallback, so a missing key leaves no text filter rather than an empty
			// string.
			alphaFilter = jsonObject.optString("alphaFilter", null);
			final String sortModeString = jsonObject.optString("sortMode", null);
			if (sortModeString != null) {
				sortMode = SortOrder.parse(sortModeString, AppConfig.defaultSortOrder);
			}

			result = null;

			readExtras(jsonObject);

			reload();
		} catch (Exception e) {
			AppLogger.logSourceException(BaseSearchPage.class, e);
			filter = null;
			alphaFilter = null;
			result = null;
			reload();
		}
	}

	public String toJsonState() {
		JSONObject result = null;

		try {
			// The filter's own JSON is the base object, so filter keys share the top level with
			// alphaFilter and sortMode. Filter.fromJson in restoreState reads them from that same
			// object.
			result = (filter == null || filter.isEmpty() ? new JSONObject() : filter.toJson());

			if (!StringUtils.isEmpty(alphaFilter)) {
				result.put("alphaFilter", alphaFilter);
			}

			result.put("sortMode", sortMode.toString());

			writeExtras(result);

			return (result.length() > 0 ? result.toString() : null);
		} catch (JSONException e) {
			AppLogger.logSourceException(BaseSearchPage.class, e);
		}

		return null;
	}

	public Uri getUriAt(int index) {
		return null;
	}

	protected boolean hasActiveFilter() {
		// The page counts as filtered when either the text or the filter is non-empty.
		return !(StringUtils.isEmpty(alphaFilter) && (filter == null || filter.isEmpty()));
	}

	public void onPause() {
	}

	/**
	 * The filter and sort mode are kept, so a later reload still uses them.
	 */
	public void resetState() {
		alphaFilter = null;
		loader = null;
		result = null;
	}

	/**
	 * Keeps the loader it was given, so a reload that replaces the field does not change which
	 * builder this task reads.
	 */
	protected final class LoadTask extends AsyncTask<Object, Object, Object> {
		private SectionBuilder loader;

		private final String query;

		public LoadTask(SectionBuilder loader, String query) {
			this.loader = loader;
			this.query = query;
		}

		@Override
		protected Object doInBackground(Object... unused) {
			AppLogger.logSource(BaseSearchPage.class, "loader");

			try {
				// The full adapter is built even when a query replaces it with the filtered
				// adapter.
				final SectionedListAdapter result = loader.createAdapterFor(getViewHelper());
				if (!StringUtils.isEmpty(query)) {
					return loader.createAdapterForFilter(query);
				} else {
					return result;
				}
			} catch (Exception e) {
				AppLogger.logException(e);
				// The exception is returned instead of thrown, so onPostExecute can report it on
				// the UI thread.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object obj) {
			searchTask = null;

			if (obj instanceof SectionedListAdapter) {
				if (!StringUtils.isEmpty(query)) {
					// Only filtered adapters are stored; getLoadedResult reads the full list from
					// the loader directly.
					result = (SectionedListAdapter) obj;
				}

				if (callback != null) {
					callback.refresh();
				}
			} else if (obj instanceof Exception) {
				if (callback != null) {
					callback.onError((Exception) obj);
				}

				// Dropping the failed loader makes the next applyAlphaFilter do a full reload
				// instead of filtering a broken cache.
				BaseSearchPage.this.loader = null;
			} else {
				AppLogger.error("shouldn't be here, result = " + (obj != null ? obj.toString() : "(null)"));
			}
		}
	}

	/**
	 * Narrows an already loaded builder by text without rebuilding it, and stores the filtered
	 * adapter in result.
	 */
	private final class AlphaFilterTask extends AsyncTask<Object, Object, Object> {
		private SectionBuilder loader;

		private final String query;

		public AlphaFilterTask(SectionBuilder loader, String query) {
			this.loader = loader;
			this.query = query;
		}

		@Override
		protected Object doInBackground(Object... unused) {

			try {
				final SectionedListAdapter result = loader.createAdapterForFilter(query);
				return result;
			} catch (Exception e) {
				AppLogger.logException(e);
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object obj) {
			searchTask = null;

			if (isCancelled()) {
				AppLogger.info("cancelled");
				return;
			}

			if (obj instanceof SectionedListAdapter) {
				result = (SectionedListAdapter) obj;
				if (callback != null) {
					callback.refresh();
				}
			} else if (obj instanceof Exception) {
				if (callback != null) {
					callback.onError((Exception) obj);
				}

				BaseSearchPage.this.loader = null;
			}
		}
	}
}
