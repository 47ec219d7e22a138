/*
 * Drives the WebView of a guide page. URLs handed to handleUrl are routed by scheme and host to
 * mail, phone, local file viewers, intents, analytics, login and feedback flows, or to the host
 * fragment's listener. After each load, onPageFinished replays state prepared through the setters
 * (search term, scroll position, accordion state, RSS counts) into the page by running JavaScript.
 * externalMode marks http(s) pages opened through loadExternalUrl or setExternalMode, and it
 * changes error-page, SSL and header-tracking behaviour. Dialogs, toasts and activity launches all
 * go through the host BaseFragment, and callers can observe events through four listener
 * interfaces.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.content.RssFeedManager;
import de.teldatix.android.eyeguidecf.guide2015.view.UserPassInputView;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.HttpHelper;
import de.teldatix.android.eyeguidecf.util.IntentUtils;
import de.teldatix.android.eyeguidecf.views.ObservableWebView;
import de.teldatix.android.eyeguidecf.views.handlers.UrlLoadingWebViewClient;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GuideWebViewClient extends UrlLoadingWebViewClient {

    /**
     * Term highlighted by injectSearchHighlight after every finished load; null or empty means no
     * highlighting.
     */
    private String searchTerm;
    private final BaseFragment host;
    /**
     * When non-null, lets handleUrl send plain http(s) links to loadExternalUrl, and is the
     * fallback target of the reload URI when there is no back history.
     */
    private String currentUrl;
    /**
     * Title passed to host.notifyTitle once the page header has scrolled out of view; set through
     * setFeedbackAnchor.
     */
    private String anchorUrl;
    /**
     * Raw argument text for the page's setAccordionState function, e.g. an accordion URI path
     * "/1,0,1" is stored as "1,0,1" and replayed as setAccordionState(1,0,1) after each load.
     */
    private String accordionState;
    private final ObservableWebView webView;
    /**
     * -1 means no saved position; the scroll is only restored when both coordinates have been set.
     * scrollY below zero also changes how headerBottom is offset.
     */
    int scrollX = -1;
    int scrollY = -1;
    private View loadingView;
    /**
     * Header bottom in device pixels: the page reports CSS pixels, which are multiplied by the
     * display density, e.g. 120 * 2.0 = 240.
     */
    private float headerBottom;
    /**
     * Counts waiting for the page to load; updateRssCounts clears the field once they have been
     * pushed into the page.
     */
    private List<Long> rssCounts;
    /**
     * Set by the first onPageFinished and never reset here; it gates loadUrlOnMainThread and the
     * pushing of RSS counts.
     */
    private boolean pageLoaded;
    /**
     * Remembers which side of headerBottom the scroll position was on, so the title changes only
     * when the boundary is crossed.
     */
    private boolean headerPassed;
    /**
     * Alternates on each finished load so a URL with a fragment is reloaded once and not in a
     * loop.
     */
    private boolean anchorLoaded;
    /**
     * True while the local error page is displayed in external mode; it makes onPageFinished
     * return early and is cleared only by the reload URI.
     */
    private boolean errorShown;
    /**
     * Limits the SSL error dialog to one per client instance.
     */
    private boolean sslErrorShown;
    private boolean externalMode;

    private PageFinishedListener pageFinishedListener;
    private ErrorListener errorListener;
    private FeedbackListener feedbackListener;
    private UrlInterceptor urlListener;

    public interface UrlInterceptor {
        boolean shouldIntercept(WebView view, Uri uri);
    }

    public interface PageFinishedListener {
        void onPageReady(WebView view);
    }

    public interface ErrorListener {
        void onLoadError(WebView view, int code, String description,
                         String failingUrl);
    }

    public interface FeedbackListener {
        void onFeedbackSent(String feedback);
    }

    public void setPageFinishedListener(PageFinishedListener pageFinishedListener) {
        this.pageFinishedListener = pageFinishedListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setFeedbackListener(FeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
    }

    public void setUrlListener(UrlInterceptor urlListener) {
        this.urlListener = urlListener;
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    public void setExternalMode(boolean externalMode) {
        this.externalMode = externalMode;
    }

    public GuideWebViewClient(BaseFragment host, ObservableWebView webView) {
        this.host = host;
        this.webView = webView;
    }

    /**
     * Case-insensitive suffix test, e.g. "/docs/Report.DOCX" is lowercased and matches ".docx".
     */
    private static boolean isOfficeFile(String uri) {
        uri = uri.toLowerCase();

        return uri.endsWith(".docx") || uri.endsWith(".doc")
                || uri.endsWith(".xls") || uri.endsWith(".xlsx")
                || uri.endsWith(".ppt") || uri.endsWith(".pptx");
    }

    private void dispatchFeedback(String feedback) {
        if (feedbackListener != null) {
            feedbackListener.onFeedbackSent(feedback);
        }
    }

    /**
     * Only updates the host's title; an empty string is passed to clear it again when the header
     * comes back into view.
     */
    private void openAnchor(String anchor) {
        host.notifyTitle(anchor);
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);
        // A null activity means the fragment is detached, so no dialogs or title updates are
        // attempted.
        if (getHostFragmentManager() == null) {
            return;
        }

        // While the error page is shown, its own load finishing must not trigger anchors, scripts
        // or listeners.
        if (errorShown) {
            return;
        }
        // Example: the first finish of "page.html#x" reloads the URL and sets the flag; the second
        // finish takes the else branch and clears it. The rest of the method runs for both
        // finishes.
        if (!externalMode && url.contains("#") && !anchorLoaded) {
            view.loadUrl(url);
            anchorLoaded = true;
        } else {
            anchorLoaded = false;
        }

        // notify the host once the page header has been scrolled out of view
        if (!externalMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // evaluateJavascript delivers a JSON-encoded result on the UI thread, so a missing
                // or undefined header position arrives as the string "null".
                view.evaluateJavascript("getHeaderBottom();", new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String value) {
                        // The callback can arrive after the fragment has been detached, when no
                        // resources are available.
                        if (getHostContext() == null) {
                            return;
                        }
                        if (value != null && !"null".equals(value)) {
                            try {
                                headerBottom = Float.parseFloat(value);
                                final DisplayMetrics metrics = getHostContext().getResources()
                                        .getDisplayMetrics();
                                headerBottom *= metrics.density;
                                // With no pending restore position, the current scroll offset is
                                // added, e.g. 240 + 100 = 340 pixels.
                                if (scrollY < 0) {
                                    headerBottom += webView.getScrollY();
                                }
                                ObservableWebView.OnScrollChangedCallback callback = new ObservableWebView.OnScrollChangedCallback() {

                                    @Override
                                    public void onScrolled(int x, int y) {
                                        if (y >= headerBottom) {
                                            if (!headerPassed) {
                                                headerPassed = true;
                                                openAnchor(anchorUrl);
                                            }
                                        } else {
                                            if (headerPassed) {
                                                headerPassed = false;
                                                openAnchor("");
                                            }
                                        }

                                    }
                                };
                                // Invoked once by hand so the title matches the current position
                                // before the first scroll event arrives.
                                callback.onScrolled(webView.getScrollX(), webView.getScrollY());
                                webView.setCustomOnScrollChangedCallback(callback);
                            } catch (NumberFormatException e) {
                                // A non-numeric result is treated like a missing header: the
                                // anchor title is shown only when the host has no title yet.
                                if (TextUtils.isEmpty(host.getFragmentTitle())) {
                                    openAnchor(anchorUrl);
                                }
                            }

                        } else {
                            // cannot find header
                            if (TextUtils.isEmpty(host.getFragmentTitle())) {
                                openAnchor(anchorUrl);
                            }
                        }
                    }
                });
            } else {
                // API too low for javascript to get header bottom
                if (TextUtils.isEmpty(host.getFragmentTitle())) {
                    openAnchor(anchorUrl);
                }
            }
        } else {
            // opened in external mode
            if (TextUtils.isEmpty(host.getFragmentTitle())) {
                openAnchor(anchorUrl);
            }
        }
        // These steps run for every load that gets this far. pageLoaded must be true before
        // updateRssCounts, or the counts would stay pending; the listener is notified last.
        injectSearchHighlight(view);
        if (scrollX != -1 && scrollY != -1) {
            // restore the scroll position once the page has finished loading
            final int attempts[] = new int[1]; // will be initialized to zero
            // The one-element array is a counter shared by every repost of the same
            // ScrollRestorer; the first check runs after 10 ms.
            view.postDelayed(new ScrollRestorer(this, view, attempts), 10);
        }
        host.refreshMenu();
        pageLoaded = true;
        updateRssCounts(rssCounts);
        if (!TextUtils.isEmpty(accordionState)) {
            // accordionState is inserted unquoted, so it must already be valid JavaScript argument
            // text.
            webView.loadUrl("javascript: setAccordionState(" + accordionState + ");");
        }
        if (pageFinishedListener != null) {
            pageFinishedListener.onPageReady(view);
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (externalMode) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }
        AppLogger.info("WebView error " + Integer.toString(errorCode) + " "
                + description);
        if (externalMode && !errorShown) {
            String errorPath = StorageManager.INSTANCE.getWebFilePath("error.html");
            File errorFile = new File(errorPath);
            if (errorFile.exists()) {
                errorShown = true;
                view.loadUrl(AppUriBuilder.plainUriFromPath("error.html").toString());
            }

        }
        if (errorListener != null) {
            errorListener.onLoadError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
        if (externalMode) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Uri uri = Uri.parse(view.getUrl());
                if ("apps.vendor.example".equals(uri.getHost())
                        || "i.vendor.example".equals(uri.getHost())) {
                    // we trust our own certificates
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            } else {
                // error.getUrl() is only available from API 14 on; this branch runs only from M
                // on.
                if (!sslErrorShown && getHostContext() != null && error.getUrl() != null) {
                    try {
                        Uri errUri = Uri.parse(error.getUrl());
                        Uri loadedUri = Uri.parse(webView.getUrl());
                        // only show dialog if the error occurred on the main page's host
                        if (errUri.getHost().equals(loadedUri.getHost())) {
                            sslErrorShown = true;
                            // The loading view is hidden only when the failure concerns the
                            // top-level URL loaded by loadExternalUrl, not a subresource.
                            if (loadingView != null && currentUrl != null
                                    && currentUrl.equals(error.getUrl())) {
                                loadingView.setVisibility(View.GONE);
                            }
                            AppLogger.info("SSL error for: " + currentUrl + " "
                                    + error.getUrl());
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    getHostContext());
                            builder.setMessage(String.format(getResString(R.string.ssl_error),
                                    error.getUrl()));
                            // The OK button adds nothing beyond the default dismissal.
                            builder.setPositiveButton(R.string.ok_text,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            handler.cancel();
                        } else {
                            handler.cancel();
                        }

                    } catch (Exception ex) {
                        // errors while handling the SSL error are ignored
                    }
                } else {
                    handler.cancel();
                }
            }
        } else {
            handler.cancel();
        }
    }

    private androidx.fragment.app.FragmentActivity getHostFragmentManager() {
        return host.getActivity();
    }

    /**
     * The URI path is used as a local file path. Any failure shows a toast, if the fragment is
     * still attached, and is logged.
     */
    private void openVideo(Uri uri) {
        try {
            String path = uri.getPath();
            File file = new File(path);
            IntentUtils.openVideoFile(host, file);
        } catch (Exception e) {
            if (getHostContext() != null) {
                Toast.makeText(getHostContext(), getResString(R.string.error_opening_video),
                        Toast.LENGTH_LONG).show();
            }
            AppLogger.logSourceException(WebFragment.class, e);
        }

    }

    /**
     * The dialog is pre-filled with saved credentials when it is shown. OK stores the credentials
     * only when saving is checked, then opens the unchanged URI with ACTION_VIEW through
     * startIntent.
     */
    private void showLoginDialog(final Uri uri) {
        final UserPassInputView loginView = new UserPassInputView(getHostContext());
        loginView.setPadding(10, 0, 10, 0);

        Dialog dlg = new AlertDialog.Builder(getHostContext()).setCancelable(true)
                .setView(loginView).setTitle(R.string.login_credentials_text)
                .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (loginView.isSaveChecked()) {
                            EyeGuideCFApp.getInstance().putStringPref("favsynchuser",
                                    loginView.getUser());
                            EyeGuideCFApp.getInstance().putStringPref("favsynchpass",
                                    loginView.getPass());
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startIntent(intent);

                    }
                }).setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                }).create();

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                loginView.fill(EyeGuideCFApp.getInstance().getPrefStringOr(
                        "favsynchuser", ""), EyeGuideCFApp.getInstance()
                        .getPrefStringOr("favsynchpass", ""), true);
            }
        });
        dlg.show();

    }

    private void showFeedbackDialog(final String feedback) {
        // Covers a missing value, JavaScript null ("null"), an empty string, and a JSON empty
        // string that kept its quotes.
        if (feedback == null || "null".equals(feedback) || feedback.length() <= 0
                || "\"\"".equals(feedback)) {
            Toast.makeText(getHostContext(), getResString(R.string.feedback_empty),
                    Toast.LENGTH_LONG).show();
        } else {
            // Text containing a question mark needs confirmation first, e.g. "Great app?" opens
            // the dialog while "Great" is dispatched at once.
            if (feedback.contains("?")) {
                AlertDialog dlg = new AlertDialog.Builder(getHostContext()).setMessage(
                        R.string.feedback_question).setTitle(R.string.feedback_title)
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setPositiveButton(R.string.feedback_send_anyway,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dispatchFeedback(feedback);
                                    }
                                }).setCancelable(true).create();

                dlg.setCanceledOnTouchOutside(true);

                dlg.show();
            } else {
                dispatchFeedback(feedback);
            }
        }
    }

    private void openIntentUrl(String url) {
        try {
            Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (i.getPackage() == null
                    || AppUriBuilder.isAppInstalled(i.getPackage())) {
                try {
                    startIntent(i);
                } catch (ActivityNotFoundException e) {
                    if ("com.instagram.android".equals(i.getPackage())) {
                        if (getHostContext() != null) {
                            Toast.makeText(getHostContext(),
                                    getResString(R.string.not_supported_feature_text),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        throw e;
                    }
                }
            } else {
                Intent defIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + i.getPackage()));
                startIntent(defIntent);
            }
        } catch (Exception e1) {
            if (getHostContext() != null) {
                Toast.makeText(getHostContext(), getResString(R.string.not_supported_feature_text),
                        Toast.LENGTH_SHORT).show();
            }
            AppLogger.logException(e1);
        }
    }

    /**
     * The date query parameter must match yyyy-MM-dd. On a parse failure nothing is tracked or
     * launched; only the stack trace is printed. The event is passed as all-day (last argument
     * true).
     */
    private void exportCalendarEvent(Uri uri) {
        String title = uri.getQueryParameter("title");
        String date = uri.getQueryParameter("date");

        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date);
            AnalyticsTracker.getInstance().trackCalendarExport(date, title);
            Intent calIntent = IntentUtils.buildCalendarEventIntent(title, null, null, d, null,
                    true);
            launchIntent(calIntent);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as openPdf and openVideo: local path, helper call, then toast and log on any
     * exception.
     */
    private void openMsOffice(Uri uri) {
        try {
            String path = uri.getPath();
            File file = new File(path);
            IntentUtils.openFileForViewing(host, file);
        } catch (Exception e) {
            if (getHostContext() != null) {
                Toast.makeText(getHostContext(), getResString(R.string.error_opening_ms_office),
                        Toast.LENGTH_LONG).show();
            }
            AppLogger.logSourceException(WebFragment.class, e);
        }

    }

    private void openPdf(Uri uri) {
        try {
            String path = uri.getPath();
            File file = new File(path);
            IntentUtils.openPdf(host, file);
        } catch (Exception e) {
            if (getHostContext() != null) {
                Toast.makeText(getHostContext(), getResString(R.string.error_opening_pdf),
                        Toast.LENGTH_LONG).show();
            }
            AppLogger.logSourceException(WebFragment.class, e);
        }

    }

    /**
     * JavaScript is enabled on the view before the highlight script from the string resource is
     * run as a javascript: URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void injectSearchHighlight(WebView view) {
        if (!TextUtils.isEmpty(searchTerm)) {
            // escape the term so it stays inside the JavaScript string literal
            String escapedTerm = searchTerm.replace("\\", "\\\\").replace("'", "\\'");
            String script = getResString(R.string.search_hightlight_script)
                    + " searchhi.process('" + escapedTerm + "');";
            String javaScriptCode = "javascript: " + script;

            view.getSettings()
                    .setJavaScriptEnabled(true);
            view.loadUrl(javaScriptCode);

        }
    }

    private Context getHostContext() {
        return host.getContext();
    }

    /**
     * Builds an ACTION_SEND intent from the mailto fields; the CC value becomes a single-element
     * array, or null when absent. After the chooser is started, the page is reloaded.
     */
    private void sendEmail(WebView view, String uri) {
        MailTo mailTo = MailTo.parse(uri);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        emailIntent.putExtra(Intent.EXTRA_CC,
                mailTo.getCc() != null ? new String[]{mailTo.getCc()} : null);
        emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        this.startIntent(Intent.createChooser(emailIntent,
                getResString(R.string.send_email)));
        view.reload();
    }

    private String getResString(int resId) {
        return host.getString(resId);
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setAccordionState2(String accordionState) {
        this.accordionState = accordionState;
    }

    public boolean isErrorShown() {
        return errorShown;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    @Override
    public void handleUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        if (urlListener != null && urlListener.shouldIntercept(view, uri)) {
            return;
        }
        if ("mailto".equalsIgnoreCase(scheme)) {
            sendEmail(view, url);
        } else if ("tel".equalsIgnoreCase(scheme) || "market".equalsIgnoreCase(scheme)) {
            // must be opened by external apps
            launchIntent(new Intent(Intent.ACTION_VIEW,
                    uri));
        } else if (AppUriBuilder.isFileScheme(scheme)
                && StorageManager.INSTANCE.isInStorageRoot(uri.getPath())
                && "VCF".equalsIgnoreCase(StorageManager.INSTANCE.extensionOf(url))) {
            openVCard(uri);
        } else if (AppUriBuilder.isFileScheme(scheme)
                && StorageManager.INSTANCE.isInStorageRoot(uri.getPath())
                && "PDF".equalsIgnoreCase(StorageManager.INSTANCE.extensionOf(uri.getPath()))) {
            openPdf(uri);
        } else if (AppUriBuilder.isFileScheme(scheme)
                && "MP4".equalsIgnoreCase(StorageManager.INSTANCE.extensionOf(uri.getPath()))) {
            openVideo(uri);
            // open ms office file
        } else if (AppUriBuilder.isFileScheme(scheme) && isOfficeFile(uri.getPath())) {
            openMsOffice(uri);
        } else if (AppUriBuilder.isEgcfOrAppScheme(scheme) && "accordion".equalsIgnoreCase(uri.getHost())) {
            // the accordion state is only taken from the app's own pages
            if (!externalMode) {
                accordionState = uri.getPath();
                if (accordionState != null && accordionState.startsWith("/")) {
                    accordionState = accordionState.substring(1);
                }
            }
        } else if ("data".equalsIgnoreCase(scheme)) {
            // ignore data URLs
        } else if ("intent".equalsIgnoreCase(scheme)) {
            openIntentUrl(url);
        } else if (AppUriBuilder.isEgcfOrAppScheme(scheme) && "reload".equalsIgnoreCase(uri.getHost())) {
            // Acts only while the error page is displayed; otherwise the reload URI is ignored.
            if (errorShown) {
                errorShown = false;
                // should be a previous valid page
                if (view.canGoBack()) {
                    view.goBack();
                } else {
                    view.loadUrl(currentUrl);
                }
            }
        } else if (AppUriBuilder.isEgcfOrAppScheme(scheme) && "exportCalendar".equalsIgnoreCase(uri.getHost())) {
            exportCalendarEvent(uri);
        } else if (AppUriBuilder.isEgcfOrAppScheme(scheme) && "feedback".equalsIgnoreCase(uri.getHost())) {
            handleFeedback(view, uri);
        } else if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && HttpHelper.hasCredentialPlaceholders(url)) {
            showLoginDialog(uri);
        } else if (!externalMode
                && ("http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme)) && AppUriBuilder.isSocialUri(uri)) {
            // open social links
            AnalyticsTracker.getInstance().trackUrlView(url, "");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startIntent(intent);
            } catch (Exception e) {
                if (getHostContext() != null) {
                    Toast.makeText(getHostContext(), R.string.opening_browser_failed,
                            Toast.LENGTH_SHORT).show();
                }
                AppLogger.logException(e);
            }
        } else if (currentUrl != null
                && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            loadExternalUrl(url, uri);
        } else if ("about".equalsIgnoreCase(scheme)) {
            AppLogger.info("ignoring URL: " + url);
        } else if (AppUriBuilder.isEgcfOrAppScheme(uri.getScheme()) && uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(EyeGuideCFApp.getInstance().trackTab)) {
            // this part is for tracking purposes only
            String hostPath = AppUriBuilder.pathWithoutSlash(uri);
            if (hostPath != null) {
                String adIdentifier = uri.getQueryParameter("ad");
                if (adIdentifier != null) {
                    String trackType = uri.getQueryParameter("source");
                    switch (hostPath) {
                        case "showad":
                            AnalyticsTracker.getInstance()
                                    .trackBannerView(adIdentifier, trackType);
                            break;
                        case "clickad":
                            AnalyticsTracker.getInstance()
                                    .trackBannerClick(adIdentifier, trackType);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // Any URL that no branch matched is tracked, logged and handed to the host fragment's
            // listener.
            AppUriBuilder.trackVisit(uri);
            AppLogger.info(url);
            host.getListener().openUri(uri);
        }

    }

    public void setFeedbackAnchor(String feedbackAnchor) {
        this.anchorUrl = feedbackAnchor;
    }

    /**
     * Goes through host.startActivitySafely. startIntent calls startActivity directly, so its
     * exceptions reach the caller; openIntentUrl relies on that.
     */
    private void launchIntent(Intent intent) {
        host.startActivitySafely(intent);
    }

    /**
     * Ignored for a null URL and before the first page has finished. The load is posted to the
     * main looper, so this may be called from any thread; failures are only logged.
     */
    public void loadUrlOnMainThread(final String url) {
        if (url != null && pageLoaded) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    try {
                        webView.loadUrl(url);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                    }
                }
            });
        }
    }

    public String getAccordionState() {
        return accordionState;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    /**
     * Reads the vCard file as text and starts the contact intent built from it; failures are
     * logged without user feedback.
     */
    private void openVCard(Uri uri) {
        try {
            String vcfContent = StorageManager.INSTANCE.readText(new File(uri.getPath()));
            Intent addContact = IntentUtils.buildVCardIntent(vcfContent);
            launchIntent(addContact);
        } catch (Exception e) {
            AppLogger.logSourceException(WebFragment.class, e);
        }

    }

    private void handleFeedback(WebView view, final Uri uri) {
        // evaluateJavascript(String, ValueCallback) does not exist before KITKAT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript("getFeedback();", new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String arg0) {
                    // the return value is in quotes. Strip!
                    String feedback = arg0;
                    // Example: the result "\"Hi\"" becomes Hi. Escape sequences inside the string
                    // are left as they are.
                    if (arg0.startsWith("\"") && arg0.endsWith("\"")) {
                        feedback = arg0.substring(1, arg0.length() - 1);
                    }

                    showFeedbackDialog(feedback);

                }
            });
        } else {
            // fallback for versions before KitKat:
            // pass feedback in message query parameter
            String message = uri.getQueryParameter("message");
            showFeedbackDialog(message);
        }

    }

    private void loadExternalUrl(String url, Uri uri) {
        // PDFs are handed to the host instead of being loaded in the WebView
        int extPos = url.lastIndexOf('.');
        if (extPos > 0) {
            String ext = url.substring(extPos + 1);
            if ("pdf".equalsIgnoreCase(ext)) {
                host.getListener().openUri(uri);
                return;
            }
        }

        // External mode stays on after this call; only setExternalMode turns it off. currentUrl is
        // set before the load so the SSL handler can compare against it.
        externalMode = true;
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        host.setNoTracking(false);
        currentUrl = url;
        webView.loadUrl(url);
    }

    private void startIntent(Intent i) {
        host.startActivity(i);
    }

    /**
     * Counts that arrive before the page has loaded are kept in rssCounts and pushed by
     * onPageFinished.
     */
    public void loadRssCounts() {
        RssFeedManager.getInstance().addListener(counts -> updateRssCounts(counts));
        RssFeedManager.getInstance().refresh();
    }

    /**
     * Each count is sent with its list index, e.g. [3, 0] gives setRSSCount(0,3) and
     * setRSSCount(1,0). Once the counts are pushed, the field is cleared, so later page loads do
     * not replay them.
     */
    private void updateRssCounts(List<Long> counts) {
        this.rssCounts = counts;
        if (counts != null && pageLoaded) {
            // pass the RSS counts to the page once it has loaded
            int num = 0;
            for (Long count : counts) {
                webView.loadUrl("javascript: setRSSCount("
                        + Integer.toString(num++) + "," + Long.toString(count) + ");");
            }
            rssCounts = null;
        }
    }

    /**
     * Polls the WebView's load progress by reposting itself to the view's message queue. The
     * restore runs only once progress reaches 100, and polling stops silently when the counter
     * hits its limit.
     */
    private static class ScrollRestorer implements Runnable {

        final WebView view;
        final int[] attempts;
        final GuideWebViewClient host;

        ScrollRestorer(GuideWebViewClient host, WebView view, int[] attempts) {
            this.host = host;
            this.view = view;
            this.attempts = attempts;
        }

        @Override
        public void run() {
            if (view.getProgress() == 100) {
                // apply the scroll position shortly after loading has finished
                view.postDelayed(new ScrollApplier(this), 1);
            } else {
                if (attempts[0] < 50) {
                    // at most 50 attempts
                    attempts[0]++;
                    view.post(this);
                }
            }
        }
    }

    /**
     * Reads scrollX and scrollY from the client when it runs, so setter calls made before then
     * take effect.
     */
    private static class ScrollApplier implements Runnable {

        final ScrollRestorer restorer;

        ScrollApplier(ScrollRestorer restorer) {
            this.restorer = restorer;
        }

        @Override
        public void run() {
            restorer.view.scrollTo(restorer.host.scrollX, restorer.host.scrollY);
        }
    }
}
