/*
 * Shows a matchmaking chat with one receiver inside a web page and keeps it in step with
 * MatchmakingManager. createContentView reads the receiver, initials and avatar from the fragment
 * URI and loads the local user. onStart registers this fragment as a listener and starts loading
 * messages; onStop unregisters it and cancels the load. Loaded JSON arrives in onSendFailed as a
 * response and waits in pendingJson until the page is visible. Each message is then injected
 * through a javascript: URL that calls loadMessage. Sending goes the other way: the page navigates
 * to a send URL, which shouldOverrideUrlLoading intercepts to queue the text and show it at once.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.heidelberg.paintexpo.R;
import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.fragments.WebFragment;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;
import de.teldatix.android.eyeguidecf.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends WebFragment implements MessageListener {

    String receiverId;
    VCardContact matchUser;
    /**
     * Date of the last message parsed from loaded JSON, passed on to loadMessages.
     */
    Date lastDate;

    String avatarUrl;
    String initials;

    /**
     * Listener callbacks are posted here so the WebView is only touched on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Non-null while a load is running; startLoading does nothing while it is set, and onStop and
     * onSendFailed reset it.
     */
    protected AsyncTask<?, ?, ?> loadTask;

    private void startLoading(boolean append) {
        if (loadTask == null) {
            loadTask = MatchmakingManager.getInstance().loadMessages(getContext(), append, matchUser, receiverId, lastDate);
        }
    }

    /**
     * Runs both when the page becomes ready and when new JSON arrives, so whichever happens second
     * renders the messages. pendingJson is cleared even when parsing fails, after the raw JSON is
     * logged, so a bad response is not parsed again.
     */
    protected void showPendingMessages() {
        if (webViewReady && pendingJson != null) {
            try {
                appendMessages(pendingJson);
            } catch (Exception e) {
                AppLogger.info(pendingJson);
                AppLogger.logException(e);
            }
            pendingJson = null;
        }
    }

    /**
     * Set once the page is visible; until then loaded JSON waits in pendingJson.
     */
    boolean webViewReady;
    String pendingJson;

    @Override
    protected void onPageCommitVisible(WebView view) {
        webViewReady = true;
        super.onPageCommitVisible(view);
        showPendingMessages();

        // When push notifications are off, the dialog offers to open the common settings; its
        // cancel button only closes it.
        if (!AppConfig.isPushNotificationsEnabled() && this.getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setMessage(R.string.mm_chat_allow_push_hint);

            builder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.openUri(AppUriBuilder.settingsUri("common"));
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }
    }

    /**
     * Parses a JSON array of message objects; a missing field throws JSONException, which
     * showPendingMessages catches.
     */
    protected void appendMessages(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject message = array.getJSONObject(i);
            String id = message.getString("id");
            // The message HTML is reduced to plain text and then escaped before it goes into the
            // page.
            String text = StringUtils.escapeHtml(Html.fromHtml(message.getString("message")).toString());
            String dateString = message.getString("created_at");
            String senderId = message.getString("sender_id");

            String readString = message.getString("read");
            String sentString = message.getString("sent");

            // A read value of "1" wins over sent; for example, read "0" and sent "1" gives the
            // delivered label, and both "0" gives the sent label.
            String readStatus = "1".equals(readString) ? this.getString(R.string.mm_chat_status_read) :
                    "1".equals(sentString) ? this.getString(R.string.mm_chat_status_delivered) :
                            this.getString(R.string.mm_chat_status_sent);

            // An empty first message is shown as an italic contact-request note.
            if (i == 0 && TextUtils.isEmpty(text)) {
                text = "<i>" + getString(R.string.mm_contact_request) + "</i>";
            }
            // Each message overwrites lastDate, so it ends as the date of the array's last entry.
            lastDate = CommonUtils.parseUtcDate(dateString);
            // A message counts as outgoing when its sender is the local user's key.
            appendMessage(id, text, lastDate, readStatus, matchUser.getKey().equals(senderId), senderId);
        }
    }

    @Override
    public void onStart() {
        // Registering before loading lets the load's reply reach onSendFailed.
        MatchmakingManager.getInstance().addListener(this);
        startLoading(true);
        super.onStart();
    }

    @Override
    public void onStop() {
        MatchmakingManager.getInstance().removeListener(this);
        if (loadTask != null) {
            // Cancelling and clearing the task lets the next onStart begin a fresh load.
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onStop();
    }

    /**
     * Status changes are not reflected in this view.
     */
    @Override
    public void onStatusChanged(String userId, int status) {

    }

    @Override
    public void onMessageIdChanged(final String localId, final String serverId, final String text) {
        // The posted code returns early once the fragment has lost its activity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ChatFragment.this.getActivity() == null)
                    return;
                // A non-null text is an error to show; otherwise the page entry with the temporary
                // local id is renamed to the server id and marked as sent.
                if (text != null) {
                    MatchmakingUtils.showErrorDialog(ChatFragment.this.getContext(), text);
                } else if (localId != null && serverId != null) {
                    String jsChangeId = String.format("javascript: changeMessageId(%s, %s);",
                            StringUtils.quote(localId), StringUtils.quote(serverId));
                    webView.loadUrl(jsChangeId);
                    AppLogger.info(jsChangeId);
                    String jsChangeStatus = String.format("javascript: changeStatus(%s, %s);",
                            StringUtils.quote(serverId),
                            StringUtils.quote(getString(R.string.mm_chat_status_sent)));
                    webView.loadUrl(jsChangeStatus);
                    AppLogger.info(jsChangeStatus);
                }
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        receiverId = uri.getQueryParameter("receiver");
        initials = uri.getQueryParameter("initials");
        avatarUrl = uri.getQueryParameter("avatar");
        // Later methods call matchUser.getKey(), so they expect a loaded user.
        matchUser = MatchmakingApi.loadUser(this.getContext());
        return super.createContentView(inflater, container, savedInstanceState);
    }

    /**
     * Every appended id is reported to MatchmakingManager as sent, including loaded messages. Each
     * argument is quoted for the JavaScript call; null initials and avatar become empty strings,
     * and incoming messages carry an empty status.
     */
    protected void appendMessage(String id, String text, Date date, String status, final boolean outgoing, String senderId) {
        MatchmakingManager.getInstance().markAsSent(id);

        new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss'Z'", Locale.ROOT).setTimeZone(TimeZone.getTimeZone("UTC"));
        String jsMessage = String.format("javascript: loadMessage(%s, %s, %s, %s, %s, %s, %s, %s);",
                StringUtils.quote(id),
                StringUtils.quote(initials == null ? "" : initials),
                StringUtils.quote(avatarUrl == null ? "" : avatarUrl),
                StringUtils.quote(text),
                StringUtils.quote(CommonUtils.formatUtcIso(date)),
                StringUtils.quote(!outgoing ? "" : status),
                StringUtils.quote(outgoing ? "outgoing" : "incoming"),
                StringUtils.quote(senderId));
        webView.loadUrl(jsMessage);
    }

    @Override
    protected boolean shouldShowSettings() {
        return false;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
        // Only URIs with the app scheme and the chat tab as host are handled. Any path on them is
        // consumed and returns true, but only "send" does anything.
        if (AppUriBuilder.isEgcfOrAppScheme(uri.getScheme()) && uri.getHost().equalsIgnoreCase(EyeGuideCFApp.getInstance().chatTab)) {
            final String path = uri.getPath();
            if (path != null) {
                // Strips a leading slash so "/send" and "send" match alike.
                String pathTrimmed = path.startsWith("/") ? path.substring(1) : path;
                switch (pathTrimmed) {
                    case "send":
                        // The text is escaped the same way as loaded messages. The manager returns
                        // a local id, and the message is drawn at once with a sending status;
                        // onMessageIdChanged later swaps that id for the server's.
                        String text = StringUtils.escapeHtml(uri.getQueryParameter("text"));
                        Date date = new Date();

                        String localId = MatchmakingManager.getInstance().enqueueMessage(receiverId, text, date, matchUser);
                        appendMessage(localId, text, date, getString(R.string.mm_chat_status_sending), true, matchUser.getKey());
                        break;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean shouldShowOpenInBrowser() {
        return false;
    }

    @Override
    protected boolean canBookmark() {
        return false;
    }

    @Override
    public void onSendFailed(String localId, String response, int statusCode, String error) {
        // 403 marks the local user invisible, saves it, shows a toast and reopens the current URI.
        // Any other error shows a failure toast and navigates back. With no error, a response is
        // treated as loaded messages.
        if (statusCode == 403) {
            matchUser.isVisible = false;
            MatchmakingApi.saveUser(matchUser);
            MatchmakingUtils.showConfirmationLostToast(EyeGuideCFApp.getInstance().getApplicationContext());
            listener.openUri(listener.getCurrentUri());
        } else if (error != null) {
            Toast.makeText(EyeGuideCFApp.getInstance(), R.string.exhibitor_details_appointment_request_failed, Toast.LENGTH_SHORT).show();
            listener.navigateBack();
        } else if (response != null) {
            pendingJson = response;
            showPendingMessages();
        }
        // Clearing the task in every case lets startLoading run again.
        loadTask = null;
    }

}
