/*
 * Shows an RSS feed as a pull-to-refresh list with per-item unread markers, and opens items either
 * as links or as generated HTML pages. readFeedUrl takes the feed address from the fragment uri.
 * loadData uses the cached items or fetches them, then trims the stored read markers. prepareData
 * binds the resulting entries to the list, or shows a no-connection message when there are none.
 * Read state is a set of guids in the app preferences, stored under feedKey(feedUrl). onItemClick
 * adds to that set, pruneReadMarkers trims it, and the adapter reads it to set each row's unread
 * marker.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.content.RssFeedManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.RssParser.RssItem;

import eu.erikw.PullToRefreshListView;

import java.io.InterruptedIOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RssFeedFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private PullToRefreshListView listView;
	private List<RssItem> entries;
	private TextView networkWarningView;
	private URL feedUrl;
	/**
	 * Scroll position taken from the saved bundle under "listPos"; prepareData applies it once and
	 * then clears it.
	 */
	protected Parcelable listState;

	/**
	 * Keeps only saved guids that still occur in entries: stored {a,b,c} with feed guids {b,c,d}
	 * is written back as {b,c}. A new set is built rather than editing the one the preferences
	 * return.
	 */
	private void pruneReadMarkers() {

		Set<String> itemsRead = EyeGuideCFApp.getInstance().getPrefs()
				.getStringSet(RssFeedManager.getInstance().feedKey(feedUrl), new HashSet<String>());

		Set<String> syncedItems = new HashSet<String>();

		// remove missing guids from saved read markers
		for (String guid : itemsRead) {
			boolean found = false;
			for (RssItem item : entries) {
				if (item.getGuid() != null && item.getGuid().equals(guid)) {
					found = true;
					break;
				}
			}

			if (found)
				syncedItems.add(guid);
		}

		EyeGuideCFApp.getInstance().getPrefs().edit()
				.putStringSet(RssFeedManager.getInstance().feedKey(feedUrl), syncedItems).apply();
	}

	@Override
	protected void prepareData() {

		// Returns without touching the views when the fragment is no longer attached to an
		// activity.
		if (getActivity() == null)
			return;

		if (entries != null) {
			// When entries were loaded, the manager's request count for this feed is reset before
			// the adapter is bound.
			RssFeedManager.getInstance().resetRequestCount(feedUrl);

			RssAdapter adapter = new RssAdapter(getActivity(), R.layout.text_view, entries);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			if (listState != null) {
				listView.onRestoreInstanceState(listState);
				// Cleared after use so a later pull-to-refresh does not jump back to the old
				// scroll position.
				listState = null;
			}
		} else {
			listView.setAdapter(null);
			networkWarningView.setText(R.string.rss_no_connection);
		}

		// Runs on both branches so the pull-to-refresh header always leaves its refreshing state.
		listView.onRefreshComplete();
	}

	@Override
	protected void loadData() {
		try {
			// Keeps the previous address so a changed feed url can be logged after readFeedUrl
			// re-reads it.
			URL oldUrl = feedUrl;

			readFeedUrl();

			if (oldUrl != null && feedUrl != null && !feedUrl.toString().equals(oldUrl.toString()))
				AppLogger.error(
						"feed url has changed: before -" + oldUrl.toString() + "- after: -" + feedUrl.toString() + "-");

			AppLogger.info("requesting " + feedUrl.toString());

			entries = RssFeedManager.getInstance().getCachedItems(feedUrl);

			// Fetches only on a cache miss and only when the feed is a local file or the network
			// is up; otherwise entries stays null and prepareData shows the no-connection text.
			if (entries == null && (AppUriBuilder.isFileScheme(feedUrl.getProtocol())
					|| EyeGuideCFApp.getInstance().isNetworkAvailable())) {
				AppLogger.info("cache miss");
				entries = RssFeedManager.getInstance().fetchItems(feedUrl, true);
			}

			if (entries != null) {
				AppLogger.info("result: feed loaded with " + entries.size() + " entries");
				pruneReadMarkers();
			} else {
				AppLogger.info("result: feed not loaded");
			}
		} catch (InterruptedIOException e) {
			// interrupted
		} catch (InterruptedException e) {
			// interrupted
		} catch (Exception e) {
			AppLogger.logTypedException(RssFeedFragment.class, e);
		}

	}

	/**
	 * Reads the feed url from the "feed" or "index" query parameter.
	 */
	protected void readFeedUrl() {
		try {
			if (uri != null) {
				String feedUrlValue = uri.getQueryParameter("feed");
				// A "feed" parameter takes precedence over "index", even when its value is empty.
				// A non-numeric index makes parseInt throw; the exception is logged and feedUrl
				// keeps its previous value.
				if (feedUrlValue != null) {
					this.feedUrl = RssFeedManager.getInstance().parseUrl(feedUrlValue);
				} else {
					String feedIndex = uri.getQueryParameter("index");
					if (feedIndex != null && !feedIndex.isEmpty()) {
						this.feedUrl = RssFeedManager.getInstance().getFeedUrl(Integer.parseInt(feedIndex));
					}
				}
			}
		} catch (Exception e) {
			AppLogger.logSourceException(RssFeedFragment.class, e);
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rss_viewer, container, false);

		readFeedUrl();

		listView = (PullToRefreshListView) view.findViewById(R.id.rss_viewer_list);
		listView.setTextPullToRefresh(getString(R.string.rss_pull_to_refresh));
		listView.setTextRefreshing(getString(R.string.rss_refreshing));
		listView.setTextReleaseToRefresh(getString(R.string.rss_release_to_refresh));
		// Refresh clears this feed's cache before starting a new PreloadTask, so the reload cannot
		// be served from the cache.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {

				if (feedUrl != null) {
					AppLogger.info("reloading " + feedUrl.toString());
					showDefault();
					RssFeedManager.getInstance().clearCache(feedUrl);
					new PreloadTask().execute();
				}
			}

		});
		networkWarningView = (TextView) view.findViewById(R.id.fragment_rss_viewer_network_warning);
		// The warning view is shown by the list whenever it has no rows, including after
		// prepareData sets the adapter to null.
		listView.setEmptyView(networkWarningView);

		if (savedInstanceState != null)
			listState = savedInstanceState.getParcelable("listPos");
		else
			listState = null;

		if (!noTracking)
			AnalyticsTracker.getInstance().trackRssView(RssFeedManager.getInstance().feedKey(feedUrl));

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves under the same "listPos" key that createContentView reads back.
		listState = listView.onSaveInstanceState();
		outState.putParcelable("listPos", listState);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (entries == null)
			return;

		// Negative positions are logged along with the header count and ignored.
		if (position < 0) {
			AppLogger.info("requesting item at bad position " + position + " headers: " + listView.getHeaderViewsCount());
			return;
		}

		RssItem item = entries.get(position);

		AnalyticsTracker.getInstance().trackRssClick(item.getGuid());

		// Items without a guid are never recorded as read, so their unread marker stays visible.
		if (item.getGuid() != null) {
			// copy, the set returned by the preferences must not be modified
			Set<String> itemsRead = new HashSet<String>(EyeGuideCFApp.getInstance().getPrefs()
					.getStringSet(RssFeedManager.getInstance().feedKey(feedUrl), new HashSet<String>()));

			itemsRead.add(item.getGuid());

			EyeGuideCFApp.getInstance().getPrefs().edit()
					.putStringSet(RssFeedManager.getInstance().feedKey(feedUrl), itemsRead).apply();
		}

		// An item with no description and no content but with a link opens that link directly
		// instead of an HTML page.
		if (TextUtils.isEmpty(item.getDescription()) && TextUtils.isEmpty(item.getContent())
				&& !TextUtils.isEmpty(item.getLink())) {
			// open link directly
			listener.openUri(Uri.parse(item.getLink()));
		} else {

			// show content as html
			String template = StorageManager.INSTANCE.readTextFile("rss_template.html");

			String title = item.getTitle().trim();
			String date = item.getPubDate() != null ? CommonUtils.formatLongDateOptionalTime(item.getPubDate(), true) : "";
			String readMore = "";

			// The "read more" link is added only when there is no full content; content is
			// preferred over description for the body.
			if (TextUtils.isEmpty(item.getContent()) && !TextUtils.isEmpty(item.getLink()))
				readMore = "<A HREF=\"" + TextUtils.htmlEncode(item.getLink()) + "\">" + getString(R.string.rss_read_more) + "</A>";

			String content = !TextUtils.isEmpty(item.getContent()) ? item.getContent() : item.getDescription();
			String data;

			// Without a template file, a plain H2/P page is built; otherwise the ${TITLE},
			// ${DATE}, ${READMORE} and ${CONTENT} placeholders are replaced.
			if (TextUtils.isEmpty(template)) {
				StringBuilder sb = new StringBuilder();
				sb.append("<H2>").append(title).append("</H2>");
				if (!TextUtils.isEmpty(date))
					sb.append("<P>").append(date).append("</P>");
				sb.append(content);

				if (!TextUtils.isEmpty(readMore))
					sb.append("<P>").append(readMore).append("</P>");

				data = sb.toString();
			} else {
				data = template.replace("${TITLE}", title).replace("${DATE}", date).replace("${READMORE}", readMore)
						.replace("${CONTENT}", content);
			}

			// The finished HTML travels inside a uri built from the data, the plain title and the
			// feed url, and is opened by the listener.
			Uri pseudoUri = AppUriBuilder.uriForStringData(data, item.getPlainTitle(), feedUrl);

			listener.openUri(pseudoUri);
		}
	}

	@Override
	public int getContentType() {
		return 0;
	}

	@Override
	protected boolean needsPreload() {
		return true;
	}

	@Override
	protected boolean hasDefaultState() {
		return true;
	}

	@Override
	public void populateMenu(Menu menu) {
	}

	/**
	 * Binds RssItem rows to the rss_list_item layout, reusing inflated rows through the ViewHolder
	 * stored in each view's tag.
	 */
	private class RssAdapter extends ArrayAdapter {

		public RssAdapter(Context context, int textViewResourceId, List<RssItem> entries) {
			super(context, textViewResourceId, entries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.rss_list_item, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.rss_image);
				holder.title = (TextView) convertView.findViewById(R.id.rss_title);
				holder.description = (TextView) convertView.findViewById(R.id.rss_desc);
				holder.date = (TextView) convertView.findViewById(R.id.rss_date);
				holder.unreadMarker = convertView.findViewById(R.id.rss_unread);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			RssItem item = (RssItem) getItem(position);

			if (item != null) {

				// Images appear only when the item has an image url and RSS images are enabled in
				// AppConfig; Glide loads them into the row.
				boolean hasImage = item.getImageUrl() != null && AppConfig.isRssImagesEnabled();

				holder.image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
				if (hasImage) {
					Glide.with(getContext()).load(item.getImageUrl())
							.into(holder.image);
				}

				String description = !TextUtils.isEmpty(item.getDescription()) ? item.getDescription().trim() : "";

				holder.title.setText(item.getPlainTitle().trim());
				holder.title.setVisibility(TextUtils.isEmpty(item.getPlainTitle()) ? View.GONE : View.VISIBLE);
				// Lines are shared between title and description: a row with no description gives
				// the title 4 lines, and a row with no title gives the description 10 lines;
				// otherwise each gets 2.
				holder.title.setMaxLines(TextUtils.isEmpty(description) ? 4 : 2);

				holder.description.setText(description);
				holder.description.setMaxLines(TextUtils.isEmpty(item.getPlainTitle()) ? 10 : 2);
				holder.date.setText(item.getPubDate() != null ? CommonUtils.formatLongDateOptionalTime(item.getPubDate(), true) : "");

				// Read state is fetched from the preferences for every row, so markers reflect
				// clicks as soon as the rows are drawn again.
				Set<String> itemsRead = EyeGuideCFApp.getInstance().getPrefs()
						.getStringSet(RssFeedManager.getInstance().feedKey(feedUrl), new HashSet<String>());
				holder.unreadMarker.setVisibility(itemsRead.contains(item.getGuid()) ? View.GONE : View.VISIBLE);

			}

			return convertView;
		}

		/**
		 * Holds the row's child views so recycled rows skip repeated findViewById calls.
		 */
		private class ViewHolder {
			ImageView image;
			TextView title;
			TextView description;
			TextView date;
			View unreadMarker;
		}
	}

}
