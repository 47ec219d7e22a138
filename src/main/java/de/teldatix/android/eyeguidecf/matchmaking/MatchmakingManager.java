package de.teldatix.android.eyeguidecf.matchmaking;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.cache.CacheEntry;
import de.teldatix.android.eyeguidecf.cache.CacheManager;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.net.request.ResponseCallback;
import de.teldatix.android.eyeguidecf.model.NavItem;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchmakingManager {

    private class PendingMessage {
        public PendingMessage(String localId, String receiverId, String message, Date date, VCardContact user) {
            this.localId = localId;
            this.receiverId = receiverId;
            this.text = message;
            this.date = date;
            this.user = user;
        }

        private String localId;
        private String receiverId;
        private String text;
        private Date date;
        private VCardContact user;

        public String getLocalId() {
            return localId;
        }

        public String getReceiverId() {
            return receiverId;
        }

        public String getText() {
            return text;
        }

        public VCardContact getUser() {
            return user;
        }

        public Date getDate() {
            return date;
        }
    }

    List<PendingMessage> pendingMessages = new ArrayList<PendingMessage>();

    AsyncTask<String, Void, Object> sendTask;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Set<String> sentIds = new HashSet<>();
    private static MatchmakingManager instance;
    private final List<MessageListener> listeners = new ArrayList<>();

    public static boolean isMatchmakingEnabled() {
        try {
            VCardContact user = MatchmakingApi.loadUser(EyeGuideCFApp.getInstance().getApplicationContext());
            return user != null && user.isVisible;
        } catch (Exception e) {
            AppLogger.logThrowableWithMessage("Error while validating matchmaking user: ", e);
            return false;
        }
    }

    private void scheduleRetry() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendNextPending();
            }
        }, TimeUnit.SECONDS.toMillis(30));
    }

    private MatchmakingManager() {

    }

    private void sendNextPending() {
        synchronized (pendingMessages) {
            if (pendingMessages.size() > 0 && sendTask == null) {
                final PendingMessage pending = pendingMessages.get(0);
                sendTask = MatchmakingApi.sendChatMessage(EyeGuideCFApp.getInstance(), false,
                        new ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (!MatchmakingUtils.hasError(json)) {
                                        String id = json.getString("id");
                                        notifyMessageIdChanged(pending.getLocalId(), id, null);
                                    } else {
                                        notifyMessageIdChanged(pending.getLocalId(), null, MatchmakingUtils.getErrorMessage(json));
                                    }
                                } catch (JSONException e) {
                                    AppLogger.info(response);
                                    AppLogger.logException(e);
                                }
                                synchronized (pendingMessages) {
                                    sendTask = null;
                                    pendingMessages.remove(pending);
                                    if (pendingMessages.size() > 0)
                                        sendNextPending();
                                }
                            }

                            @Override
                            public void onHttpError(int responseCode, String responseComment) {
                                synchronized (pendingMessages) {
                                    sendTask = null;
                                    scheduleRetry();
                                }
                            }

                            @Override
                            public void onException(Exception e) {
                                AppLogger.logTypedException(MatchmakingManager.class, e);
                                synchronized (pendingMessages) {
                                    sendTask = null;
                                    scheduleRetry();
                                }
                            }
                        }, pending.getUser(), pending.getLocalId(), pending.getReceiverId(),
                        pending.getText(), pending.getDate());
            }
        }
    }

    public static MatchmakingManager getInstance() {
        if (instance == null) {
            instance = new MatchmakingManager();
        }
        return instance;
    }

    public void addListener(MessageListener listener) {
        synchronized (this) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(MessageListener listener) {
        synchronized (this) {
            if (listener != null) {
                listeners.remove(listener);
            }
        }
    }

    private void notifyStatus(String userId, int status) {
        trackStatus(userId, status);
        if (listeners.size() > 0) {
            synchronized (this) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onStatusChanged(userId, status);
                }
            }
        }
    }

    public String enqueueMessage(String receiverId, String text, Date date, VCardContact user) {
        String localId = UUID.randomUUID().toString();
        synchronized (pendingMessages) {
            pendingMessages.add(new PendingMessage(localId, receiverId, text, date, user));
        }
        sendNextPending();
        return localId;
    }

    public void markAsSent(String id) {
        sentIds.add(id);
    }

    public AsyncTask<String, Void, Object> loadMessages(final Context context, boolean refresh,
                                                        final VCardContact user, final String receiverId, Date date) {
        return MatchmakingApi.fetchMessages(context, refresh, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                notifyStatus(receiverId, 0);
                notifySendFailed(receiverId, response, 0, null);
            }

            @Override
            public void onHttpError(int responseCode, String responseComment) {
                if (responseCode == 403) {
                    user.isVisible = false;
                    MatchmakingApi.saveUser(user);
                }
                notifySendFailed(receiverId, null, responseCode, responseComment);
            }

            @Override
            public void onException(Exception e) {
                notifySendFailed(receiverId, null, 0, e.getMessage());
            }
        }, user, receiverId, date);
    }

    private AsyncTask<String, Void, Object> contactsLoadTask;

    public void loadMatchmakingList() {
        if (isMatchmakingEnabled()) {
            VCardContact user = MatchmakingApi.loadUser(EyeGuideCFApp.getInstance().getApplicationContext());
            if (contactsLoadTask == null && user != null) {
                contactsLoadTask = MatchmakingApi.fetchChatUsers(EyeGuideCFApp.getInstance().getApplicationContext(), false, new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            List<Contact> result;
                            if (response != null && response.startsWith("[")) {
                                JSONArray json = new JSONArray(response);
                                result = MatchmakingUtils.parseUsers(json);
                            } else {
                                JSONObject json = new JSONObject(response);
                                result = MatchmakingUtils.getUsers(json);
                            }
                            if (result != null) {
                                for (int i = 0; i < result.size(); i++) {
                                    Contact contact = result.get(i);
                                    notifyStatus(contact.getKey(), contact.unreadMessages);
                                }
                            }
                        } catch (JSONException ex) {
                            AppLogger.logException(ex);
                        }
                        contactsLoadTask = null;
                    }

                    @Override
                    public void onHttpError(int responseCode, String responseComment) {
                        if (responseComment != null)
                            AppLogger.error(responseComment);
                        contactsLoadTask = null;
                    }

                    @Override
                    public void onException(Exception e) {
                        if (e != null) {
                            AppLogger.logTypedException(MatchmakingManager.class, e);
                        }
                        contactsLoadTask = null;
                    }
                }, user, true, true);
            }
        }
    }

    protected void notifyMessageIdChanged(String localId, String serverId, String message) {
        synchronized (this) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) != null)
                    listeners.get(i).onMessageIdChanged(localId, serverId, message);
            }
        }
    }

    private void notifySendFailed(String localId, String response, int statusCode, String error) {
        if (listeners.size() > 0) {
            synchronized (this) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onSendFailed(localId, response, statusCode, error);
                }
            }
        }
    }

    private void trackStatus(String userId, int status) {
        CacheEntry entry = CacheManager.getInstance().upsertEntry(CacheManager.Section.MATCHMAKING, status, userId, false);
        CacheManager.getInstance().refreshEntry(CacheManager.Section.MATCHMAKING, entry, userId == null, userId != null);
        CacheManager.getInstance().addToGroup(NavItem.NavType.MATCHMAKING, CacheManager.Section.MATCHMAKING);
    }

}
