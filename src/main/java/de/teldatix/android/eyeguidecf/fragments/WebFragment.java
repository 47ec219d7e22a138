/*
 * Shows one page in a web view, picked by decoding the fragment's uri into a local file URL, a
 * remote http(s) URL or inline HTML passed as a query parameter. createContentView wires a
 * GuideWebViewClient and a ChromeClient and runs handleUri, which fills url or remoteUrl and
 * returns any inline data. It then loads the first non-empty source in that order. Client events
 * reach overridable hooks, and the page title feeds favourites, the feedback anchor and one-time
 * analytics tracking. Lifecycle methods pause the view, flush cookies and cancel background work.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.HttpHelper;
import de.teldatix.android.eyeguidecf.util.WebViewConfig;
import de.teldatix.android.eyeguidecf.views.BackgroundImageView;
import de.teldatix.android.eyeguidecf.views.ObservableWebView;

import java.util.HashMap;

public class WebFragment extends BaseFragment implements KeyDownListener {
	protected ObservableWebView webView;
	private FrameLayout progressLayout;
    /**
     * Set by handleUri for remote pages; whenever it is non-empty, url is cleared so the remote
     * source wins.
     */
    String remoteUrl;
	private GuideWebViewClient webClient;
	/**
	 * Local file URL, possibly with query and fragment re-attached by handleUri; empty when a
	 * remote page is shown.
	 */
	private String url;
	/**
	 * Only set for remote URLs starting with http; ChromeClient toggles the progress overlay only
	 * while it is true.
	 */
	private boolean showProgress;
	BackgroundImageView backgroundView;
	private boolean bookmarksDisabled = false;
	/**
	 * True only when this fragment's uri equals the listener's start uri; gates the settings item,
	 * accordion state saving and the RSS fallback.
	 */
	private boolean hasSettings = false;
	/**
	 * Non-null while an upload is pending or running; cleared in onPostExecute and cancelled in
	 * onStop.
	 */
	private FeedbackTask feedbackTask;
	/**
	 * Last title reported by the page; used for favourites and tracking when no explicit title
	 * parameter was given.
	 */
	private String pageTitle;

	private void resetClient() {
		webClient.loadRssCounts();
	}

	private boolean isRssFeedPage() {
		Object[] pages = EyeGuideCFApp.getInstance().getUiConfig().getArray("rssFeedPages");

		if (pages != null) {
			if (!TextUtils.isEmpty(url)) {
				try {
					String page = Uri.parse(url).getLastPathSegment();

					for (Object p : pages) {
						if (p.equals(page)) {
							return true;
						}
					}

				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}

			// Reached when the config exists but url is empty, no entry matches or parsing threw.
			return false;
		}

		// fallback: show if we have a settings link
		return hasSettings;
	}

	/**
	 * Uses the relative current URL and the explicit title, falling back to the page title; null
	 * if either is empty, which hides the bookmark item.
	 */
	private Link createFavorite() {
		String url = currentUrl();
		String title = TextUtils.isEmpty(this.title) ? pageTitle : this.title;

		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
			return new Link(title, url);
		}

		return null;
	}

	/**
	 * Only http-prefixed URLs show the progress overlay and switch the client to external mode;
	 * onPageFinished runs before loading as a hook for subclasses.
	 */
	private void loadRemoteUrl() {
        if(remoteUrl.startsWith("http")) {
            showProgress = true;
            webClient.setExternalMode(true);
            progressLayout.setVisibility(View.VISIBLE);
        }
		onPageFinished(webView);
		loadPage(webView, remoteUrl);
	}

    /**
     * Priority: local url, then the view's live URL for remote pages (remoteUrl if nothing has
     * loaded yet), then whatever the view shows. The result is made relative, or null if none is
     * found.
     */
    private String currentUrl() {
        String url = null;

        if(!TextUtils.isEmpty(this.url)) {
            url = this.url;
        } else if(!TextUtils.isEmpty(remoteUrl)) {
            url = webView.getUrl();
            if(url == null) {
                url = remoteUrl;
            }
        } else {
            url = webView.getUrl();
        }

        if(url != null) {
            return AppUriBuilder.toRelativePath(url);
        }

        return null;
    }

	/**
	 * Loads the local url with its query stripped. If the fragment uri has a bgImage parameter, a
	 * full-size BackgroundImageView is then inserted at index 0 so it sits behind the web view.
	 */
	private void loadWithBackground(View view) {
		HashMap<String, String> extraHeaders = new HashMap<String, String>();

        onLoadResource(webView);
		webView.loadUrl(AppUriBuilder.stripQuery(url), extraHeaders);

		String bgImage = uri.getQueryParameter("bgImage");

		if (!TextUtils.isEmpty(bgImage)) {
			backgroundView = new BackgroundImageView(getActivity(), bgImage);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
			backgroundView.setLayoutParams(lp);

			// Colour 0 is fully transparent, letting the image behind show through the page.
			webView.setBackgroundColor(0);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.web_fragment_container);

			// If the layout lacks this container, the image view is created but never attached.
			if (relativeLayout != null) {
				relativeLayout.addView(backgroundView, 0);
			}
		}
	}


	/**
	 * The new Link's resolveRecord runs, then the menu is rebuilt so the bookmark icon follows its
	 * rank; any exception is only logged.
	 */
	private void addFavorite() {
		try {
			Link fav = createFavorite();

			if (fav != null) {
				fav.resolveRecord();
                refreshMenu();
			}

		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * With a baseUrl parameter the HTML loads against that base so relative links resolve;
	 * otherwise it is percent-encoded and loaded without a base.
	 */
	private void loadHtmlData(String html) {
        onPageStarted(webView);

		// get baseUrl from uri
		String baseUrl = uri.getQueryParameter("baseUrl");

		if (baseUrl != null) {
			webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
		} else {
			String encoded = Uri.encode(html);
			webView.loadData(encoded, "text/html; charset=utf-8", null);
		}
	}

	/**
	 * Switches to the default state, then queues the upload on the serial executor, which runs
	 * tasks one at a time.
	 */
	private void uploadFeedback(String feedback) {
        showDefault();

		feedbackTask = new FeedbackTask(feedback);
        feedbackTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Both scroll keys must be present. The positions go to the client, because no page has loaded
	 * yet when createContentView calls this. The accordion key exists only when hasSettings was
	 * true at save time.
	 */
	private void restoreScrollState(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey("scrollX")
				&& savedInstanceState.containsKey("scrollY")) {
			int scrollX = savedInstanceState.getInt("scrollX");
			int scrollY = savedInstanceState.getInt("scrollY");

			webClient.setScrollX(scrollX);
			webClient.setScrollY(scrollY);

			if (savedInstanceState.containsKey("htmlState")) {
				String state = savedInstanceState.getString("htmlState");
				webClient.setAccordionState2(state);
			}
		}
	}

	protected WebViewClient getWebViewClient() {
		return webClient;
	}

	protected boolean canBookmark() {
		return !bookmarksDisabled;
	}

	/**
	 * Hidden for non-web URLs and in kiosk mode.
	 */
	protected boolean shouldShowOpenInBrowser() {
		return AppUriBuilder.isWebUrl(currentUrl()) && !AppConfig.isKioskEnabled();
	}

	protected boolean shouldShowSettings() {
		return hasSettings && !AppConfig.isKioskEnabled();
	}

	/**
	 * 
	 * @see BaseFragment#populateMenu(Menu)
	 */
	@Override
	public void populateMenu(Menu menu) {
		MenuItem item1 = menu.findItem(R.id.default_menu_add_to_favorites);
		MenuItem item2 = menu.findItem(R.id.default_menu_open_in_browser);

		// The bookmark item shows only if bookmarking is allowed, the view exists and a favourite
		// can be built; its icon reflects the Link's rank.
		if (!canBookmark() || webView == null) {
			item1.setVisible(false);
		} else {
			Link fav = createFavorite();

			if (fav == null) {
				item1.setVisible(false);
			} else {
				item1.setIcon(CommonUtils.bookmarkIcon(fav.getRank()));
				item1.setVisible(true);
			}
		}

		item2.setVisible(shouldShowOpenInBrowser());

		MenuItem item3 = menu.findItem(R.id.default_menu_settings);

		item3.setVisible(shouldShowSettings());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Releasing the drawable drops the image with the view; onResume restarts background
		// loading and onStop cancels it.
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
		if (backgroundView != null) {
			AppLogger.info("WebFragment start backloader");
			backgroundView.startBackloading();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// For RSS pages, each start makes the client run loadRssCounts again.
		if (isRssFeedPage()) {
			resetClient();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cookies are persisted only for remote pages when configured: flush from Lollipop on,
		// CookieSyncManager before that.
		if (remoteUrl != null && AppConfig.isPersistCookies()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CookieManager.getInstance().flush();
			} else {
				CookieSyncManager.getInstance().sync();
			}
		}

		// A cancelled AsyncTask skips onPostExecute, so an interrupted upload neither dismisses
		// the fragment nor shows a toast.
		if (feedbackTask != null) {
			feedbackTask.cancel(true);
		}

		if (backgroundView != null) {
			backgroundView.cancelBackloading();
		}
	}

	/**
	 * @see de.teldatix.android.eyeguidecf.fragments.KeyDownListener#onKeyDown(int,
	 *      android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back steps through the web view's history unless the client shows an error page;
		// otherwise false is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null) {
				if (webView.canGoBack() && !webClient.isErrorShown()) {
					webView.goBack();
					handled = true;
				}
			}
		}

		return handled;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = (ObservableWebView) view.findViewById(R.id.web_fragment_webview);
		progressLayout = (FrameLayout) view.findViewById(R.id.web_fragment_progress_bar_layout);

		if (getArguments() == null) {
			throw new IllegalArgumentException("args must not be null");
		}

		// The client must exist before restoreScrollState and handleUri, which both write into it.
		webClient = new GuideWebViewClient(this, webView);

		webClient.setLoadingView(progressLayout);

        // The client's page-finished callback maps to onPageCommitVisible; feedback text sent from
        // the page triggers an upload.
        webClient.setPageFinishedListener(this::onPageCommitVisible);
        webClient.setErrorListener(this::onReceivedError);
        webClient.setFeedbackListener(feedback -> uploadFeedback(feedback));
        webClient.setUrlListener(this::shouldOverrideUrlLoading);

		restoreScrollState(savedInstanceState);

		// bookmarksEnabled
		bookmarksDisabled = !EyeGuideCFApp.getInstance().getMainConfig().optBoolean("bookmarksEnabled", true);

		// The per-page bookmarkDisabled parameter is read only when the config allows bookmarks;
		// handleUri can still disable them for inline data.
		if (!bookmarksDisabled) {
			bookmarksDisabled = AppUriBuilder.isTrueString(uri.getQueryParameter("bookmarkDisabled"));
		}

		// Only the start page gets the settings item, accordion state saving and the RSS fallback.
		hasSettings = uri.equals(listener.getStartUri());

		String hint = uri.getQueryParameter("hint");

		if (!TextUtils.isEmpty(hint)) {
			Toast.makeText(getContext(), hint, Toast.LENGTH_LONG).show();
		}

		// data parameter
		final String data = handleUri(uri);

		// configure webView
		configureWebView(webView, !TextUtils.isEmpty(url) || !TextUtils.isEmpty(remoteUrl));
		webView.setWebViewClient(getWebViewClient());
		webView.setWebChromeClient(new ChromeClient());

		// Exactly one source loads. handleUri empties url whenever remoteUrl is set, so the local
		// and remote branches never both apply, and inline data loads only when neither is
		// present.
		if (!TextUtils.isEmpty(url)) {
			loadWithBackground(view);
		} else if (!TextUtils.isEmpty(remoteUrl)) {
			loadRemoteUrl();
		} else if (!TextUtils.isEmpty(data)) {
			loadHtmlData(data);
		}

		return view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(WebView webView, boolean isHttp) {
		WebViewConfig.configure(webView, isHttp);

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		// allow JS to access local file resources
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

			// Before KitKat, the web database location is set by hand to the app's databases
			// directory.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				webView.getSettings().setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
			}
		}

		setZoomControls(webView);
	}

	/**
	 * Records the target on the client before loading; subclasses may override how pages load.
	 */
	protected void loadPage(WebView webview, String url) {
		webClient.setCurrentUrl(url);
		webview.loadUrl(url);
	}

	/**
	 * 
	 * @see BaseFragment#onMenuItemSelected(MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.default_menu_add_to_favorites) {
			addFavorite();
			return true;
		} else if (item.getItemId() == R.id.default_menu_open_in_browser) {
			// Passes the relative current URL under the key uri to state 13.
			Bundle args = new Bundle();

            args.putString("uri", currentUrl());

			// show dialog
			showState(13, args);

			return true;
		} else if (item.getItemId() == R.id.default_menu_settings) {
			listener.openUri(AppUriBuilder.settingsTitleUri());

			return true;
		}

		return false;
	}

	/**
	 * Keeps the title for favourites and tracking and forwards it to the client as the feedback
	 * anchor; subclasses may adjust it first.
	 */
	protected void setPageTitle(String t) {
		pageTitle = t;

		webClient.setFeedbackAnchor(t);
	}

	private void setZoomControls(WebView webView) {
		String zoomParam = uri.getQueryParameter("zoomEnabled");
		// A missing parameter means zoom is off. Any other value turns it on except "false", with
		// case and surrounding spaces ignored: zoomEnabled=1 enables, " FALSE " disables.
		boolean zoomEnabled = zoomParam != null && !"false".equalsIgnoreCase(zoomParam.trim());
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Scroll positions are saved only if the view exists, and accordion state only for the
		// start page, matching restoreScrollState.
		if (webView != null) {
			outState.putInt("scrollX", webView.getScrollX());
			outState.putInt("scrollY", webView.getScrollY());
		}
		if (hasSettings) {
			outState.putString("htmlState", webClient.getAccordionState());
		}
	}

	protected void runJavascript(String js) {
		// Before KitKat, script runs through a javascript: URL; from KitKat evaluateJavascript is
		// used and its result discarded.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			webView.loadUrl("javascript: " + js);
		} else {
			webView.evaluateJavascript(js, null);
		}
	}

	/**
	 * App-scheme uris map the pics and abstracts hosts to local files, or carry a url parameter,
	 * inline stringdata, or a web-file path. Plain http(s) becomes remoteUrl, file schemes are
	 * used as is, and anything else, including a missing scheme, resolves as a web file path.
	 * Returns the inline data, or null.
	 */
	private String handleUri(Uri uri) {
		// scheme may be null
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String fragment = uri.getFragment();

		String data = null;

		if (!TextUtils.isEmpty(scheme)) {
			if (AppUriBuilder.isEgcfOrAppScheme(scheme)) {
				// get search term and pass to client
				String searchTerm = uri.getQueryParameter("q");

				webClient.setSearchTerm(searchTerm);

				// host is dereferenced directly, so app-scheme uris must carry a host.
				if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().picsHost)) {
					String filename = uri.getQueryParameter("path");
					url = "file://" + StorageManager.INSTANCE.getPicturePath(filename);
				} else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().abstractsHost)) {
					String filename = uri.getQueryParameter("path");
					url = "file://" + StorageManager.INSTANCE.getWebFilePath(filename);
				} else {
					this.title = uri.getQueryParameter("title");
					String remote = uri.getQueryParameter("url");

					if (remote != null) {
						if (remote.startsWith("file://")) {
							url = remote;
						} else {
							remoteUrl = uri.getQueryParameter("url");
						}
					} else {
						data = uri.getQueryParameter("stringdata");

						if (data != null) {
							bookmarksDisabled = true;
						} else {
							url = uri.getPath();

							String query = uri.getQuery();

							if (url != null) {
								url = "file://" + StorageManager.INSTANCE.getWebFilePath(url);
							}

							if (!TextUtils.isEmpty(query)) {
								url += "?" + query;
							}

							if (!TextUtils.isEmpty(fragment)) {
								url += "#" + fragment;
							}
						}
					}
				}
			} else if (scheme.equals("http") || scheme.equals("https")) {
				remoteUrl = uri.toString();
			} else if (AppUriBuilder.isFileScheme(scheme)) {
				url = uri.toString();
			} else {
				url = "file://" + StorageManager.INSTANCE.getWebFilePath(uri.getPath());
			}
		} else {
			// attempt to translate filename to URL
			url = "file://" + StorageManager.INSTANCE.getWebFilePath(uri.getPath());
		}

		// Emptying url makes the remote source win in createContentView and currentUrl.
		if (!TextUtils.isEmpty(remoteUrl)) {
			url = "";
		}

		return data;
	}

	@Override
	public int getContentType() {
		return R.menu.menu_web_fragment;
	}

	@Override
	protected boolean needsPreload() {
		return false;
	}

	@Override
	protected boolean hasDefaultState() {
		return false;
	}

	protected void onPageStarted(WebView webView) {
	}

	protected void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
	}

	protected boolean shouldOverrideUrlLoading(WebView webView, Uri uri) {
		return false;
	}

	protected void onPageFinished(WebView webView) {
	}

	protected void onLoadResource(WebView webView) {
	}

	protected void onPageCommitVisible(WebView webView) {
	}

	private class ChromeClient extends WebChromeClient {

		/**
		 * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView, int)
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Reflected only for remote http pages: below 100 the overlay shows, and at 100 it
			// hides.
			if (showProgress) {
				if (newProgress >= 100) {
					progressLayout.setVisibility(View.GONE);
				} else {
					progressLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

			if (!TextUtils.isEmpty(title)) {
				setPageTitle(title);

				// track on first valid page load
				if (started && !noTracking && uri != null && pageTitle != null) {
					try {
						// Remote pages report remoteUrl; others report the url parameter or the
						// whole uri, preferring the explicit title. Setting noTracking afterwards
						// stops later titles from tracking again.
						if (!TextUtils.isEmpty(remoteUrl)) {
							AnalyticsTracker.getInstance().trackUrlView(remoteUrl, pageTitle);
						} else {
							String url = uri.getQueryParameter("url");

							if (TextUtils.isEmpty(url)) {
								url = uri.toString();
							}

							AnalyticsTracker.getInstance().trackWebsiteView(url,
									WebFragment.this.title != null ? WebFragment.this.title : pageTitle);
						}

						noTracking = true;
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}
			}

		}
	}

	/**
	 * A background task to send the feedback form to the server
	 */
	public class FeedbackTask extends AsyncTask<Object, Object, Object> {
		final String content;
		final String reportUrl;

		FeedbackTask(String content) {
			this.content = content;
			// The report URL comes from config with $(NAME) replaced by a generated feedback file
			// name.
			this.reportUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("crashreport_url")
							.replace("$(NAME)", AppLogger.LogFileWriter.buildFileName("feedback"));
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Returns the caught exception, or null on success, so onPostExecute can choose the
			// toast.
			Exception ex = null;
			StringBuffer res = new StringBuffer();

			try {
				// The text is posted as raw bytes in the platform default charset.
				HttpHelper.postBytes(reportUrl, content.getBytes(), "application/octet-stream", res);
			} catch (Exception e) {
				AppLogger.logTypedException(FeedbackTask.class, e);
				ex = e;
			}

			return ex;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Clearing the field marks no upload as running; the fragment is dismissed in both
			// cases, but only success navigates back.
			feedbackTask = null;

			// dismiss fragment here
			dismissFragment();

			if (result != null) {
				Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), getString(R.string.feedback_upload_failed),
								Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(),
								getString(R.string.feedback_upload_succeeded), Toast.LENGTH_LONG).show();

				listener.navigateBack();
			}
		}
	}
}
