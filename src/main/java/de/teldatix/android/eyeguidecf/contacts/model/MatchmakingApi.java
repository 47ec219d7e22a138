/*
 * Talks to the matchmaking server and keeps the signed-in user on the device. The user is held in
 * the static currentUser and also stored as JSON in the default shared preferences, under a key
 * that includes the configured matchmaking version. saveUser writes both, loadUser fills the
 * in-memory user from preferences on first use, and a successful deleteUser clears both. Each
 * server call builds an OkHttp request from the configured matchmaking URL, mostly with the user
 * id and Android device id as query parameters, and passes it to a RequestTask or
 * CachedRequestTask whose ResponseCallback receives the result. themesToJson and filterToJson turn
 * theme selections and filters into JSON, and jsonToThemes reads the theme JSON back.
 */
package de.teldatix.android.eyeguidecf.contacts.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.list.filter.FilterOptionItem;
import de.teldatix.android.eyeguidecf.net.request.CachedRequestTask;
import de.teldatix.android.eyeguidecf.net.request.RequestTask;
import de.teldatix.android.eyeguidecf.net.request.ResponseCallback;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;
import de.teldatix.android.eyeguidecf.util.Placeholders;

import ezvcard.VCard;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchmakingApi {

    /**
     * In-memory signed-in user shared by every method here. It is null until saveUser or loadUser
     * sets it, and it becomes null again after a successful delete or a failed parse in loadUser.
     */
    private static VCardContact currentUser = null;
    public static Filter currentFilter = null;

    // preference key of the stored user, depends on the configured matchmaking version
    private static String userPrefsKey() {
        // With matchMakingVersion "2" the key is "MMD2", and without that setting it is "MMD".
        // Changing the version therefore means loadUser no longer finds a user saved under the old
        // key.
        return "MMD" + EyeGuideCFApp.getInstance().getMainConfig().optString("matchMakingVersion", "");
    }

    public static boolean isUserConfirmed() {
        // Confirmation is the isVisible flag, which saveUser stores as "confirmed" and which
        // deleteUser sets to false when the server answers 403.
        return currentUser != null && currentUser.isVisible;
    }

    public static boolean needsLogin() {
        // A user without an id counts as not logged in, for example one that loadUser rebuilt from
        // JSON that has no "id" field.
        return currentUser == null || TextUtils.isEmpty(currentUser.getId());
    }

    public static void saveUser(VCardContact user) {
        // The cache is set before the JSON is built, so loadUser returns the new user even if
        // building the JSON throws. apply() writes the preferences in the background.
        currentUser = user;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(EyeGuideCFApp.getInstance());
        JSONObject addressData = new JSONObject();
        try {
            addressData.put("id", user.getId());
            addressData.put("title", user.getAcademicTitle());
            addressData.put("firstName", user.getFirstName());
            addressData.put("lastName", user.getLastName());
            addressData.put("fullName", user.getDisplayName());
            addressData.put("email", user.getEmail());
            addressData.put("organization", user.getCompany());
            addressData.put("tel", user.getPhone());
            addressData.put("web", user.getWeb());
            addressData.put("position", user.getPosition());
            addressData.put("headline", user.getHeadline());
            addressData.put("confirmed", user.isVisible);
            addressData.put("lastChanged", user.lastChanged);
            addressData.put("photo", user.getImage());
            // Themes are stored in the shape that jsonToThemes reads back in loadUser.
            addressData.put("themes", themesToJson(user.themes));

            sp.edit().putString(userPrefsKey(), addressData.toString()).apply();
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

    }
    
    private static String buildUrl(String methodPath) {
        // Replaces the $(APP_NAME_BASE) placeholder in the configured matchmaking_url and appends
        // the method path. For example, ".../$(APP_NAME_BASE)/" with appNameBase "demo" and path
        // "matches" gives ".../demo/matches". Without a configured URL only the path remains.
        return EyeGuideCFApp.getInstance().getUrlConfig().optString("matchmaking_url", "").replace("$(APP_NAME_BASE)", EyeGuideCFApp.getInstance().appNameBase) + methodPath;
    }
    
    private static String buildUserUrl(Context context, String methodPath, String userId) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Both values are appended as they are. Because the URL already has a query, callers add
        // further parameters starting with "&".
        return buildUrl(methodPath) + "?me=" + userId + "&device=" + deviceId;
    }

    /**
     * Convert the map of all theme groups with topics on the device to a JSON structure
     */
    private static JSONObject themesToJson(HashMap<String, ThemeSelection> themes) {
        JSONObject topicsList = new JSONObject();
        try {
            // For each theme, topics under "offer" and "search" go into a nested object, while
            // topics under the empty key become the theme's value directly. So offer [a] and
            // search [b] give {"offer":["a"],"search":["b"]}, and default topics [x] alone give
            // ["x"]. The empty key is checked last, so when it is present its array replaces the
            // nested object. A theme with no topic lists is left out.
            for (String themeKey : themes.keySet()) {
                JSONObject groupTopicsList = new JSONObject();
                for (String groupKey : ThemeSelection.getThemeKeys()) {
                    List<String> topics = themes.get(themeKey).getTopics(groupKey);
                    if (topics != null) {
                        JSONArray topicsArray = new JSONArray();
                        for (String topic: topics) {
                            topicsArray.put(topic);
                        }
                        if (TextUtils.isEmpty(groupKey)) {
                            topicsList.put(themeKey, topicsArray);
                        } else {
                            groupTopicsList.put(groupKey, topicsArray);
                            topicsList.put(themeKey, groupTopicsList);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // The exception is only logged, so the caller gets whatever had been built up to that
            // point.
            AppLogger.logException(e);
        }
        return topicsList;
    }

    /**
     * Returns the position of the first entry that equals domainGroupKey ignoring case, or -1 if
     * there is none. For example, "branch" in ["Skills","Branch"] gives 1. domainGroupKey must not
     * be null, while null entries simply do not match.
     */
    public static int indexOfIgnoreCase(String[] domainGroups, String domainGroupKey) {
        for (int i = 0; i < domainGroups.length; i++) {
            if (domainGroupKey.equalsIgnoreCase(domainGroups[i])) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject filterToJson(Filter filter) {
        JSONObject filterData = new JSONObject();
        JSONObject themesData = new JSONObject();
        try {
            // The themes object is attached before it is filled, so a null filter yields
            // {"themes":{}} and values put later still show up in the result.
            filterData.put("themes", themesData);
            if (filter != null) {
                String[] domainGroups = AppConfig.getMatchMakingThemes();
                String[] domainGroupKeys = AppConfig.getMatchMakingFilterThemes();
                String[] filterTypes = AppConfig.getMatchMakingFilterTypes();
                List themeRecords;
                int i = 0;
                // When filter themes are configured they replace the matchmaking themes, so both
                // the theme query and the index lookup below use the same list.
                if (domainGroupKeys != null && domainGroupKeys.length > 0) {
                    domainGroups = domainGroupKeys;
                    themeRecords = new ThemeQuery(Arrays.asList(domainGroups)).findAll(LoadMode.LIST);
                } else {
                    themeRecords = new ThemeQuery(Arrays.asList(domainGroups)).findAll(LoadMode.LIST);
                }
                for (i = 0; i < themeRecords.size(); i++) {
                    ThemeRecord themeRecord = (ThemeRecord) themeRecords.get(i);
                    // The filter type comes from the same position as the theme in the chosen
                    // list. If the theme is not found or filterTypes is too short, the filter type
                    // stays null.
                    int ix = indexOfIgnoreCase(domainGroups, themeRecord.getKey());
                    String filterType = null;
                    if (filterTypes != null && ix >= 0 && filterTypes.length > ix) {
                        filterType = filterTypes[ix];
                    }
                    // Selected values are looked up by the record's title but sent under its key.
                    // Themes with no selected values are left out.
                    Collection<String> selectedValues = filter.getValues(themeRecord.getTitle());
                    if (selectedValues != null && selectedValues.size() > 0) {
                        JSONArray selectedValuesJson = new JSONArray();
                        for (String value : selectedValues) {
                            selectedValuesJson.put(value);
                        }
                        // With no filter type, values a and b give "skills":["a","b"]. With filter
                        // type "search" they give "skills":{"search":["a","b"]}.
                        if (TextUtils.isEmpty(filterType)) {
                            themesData.put(themeRecord.getKey(), selectedValuesJson);
                        } else {
                            // a configured filter type wraps the selected values
                            JSONObject filterTypeData = new JSONObject();
                            filterTypeData.put(filterType, selectedValuesJson);
                            themesData.put(themeRecord.getKey(), filterTypeData);

                        }
                    }
                }

                // Each enabled option except onlySuitable (in any letter case) is sent as a
                // top-level flag set to true. Disabled options are left out.
                for (FilterOptionItem filterOptionItem: filter.getOptions()) {
                    if (filterOptionItem.isEnabled() && !"onlySuitable".equalsIgnoreCase(filterOptionItem.getKey())) {
                        filterData.put(filterOptionItem.getKey(), true);
                    }
                }
            }
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        return filterData;
    }

    /**
     * Returns the cached user, or else rebuilds it from preferences. Returns null when nothing
     * complete is stored under the current key.
     */
    public static VCardContact loadUser(Context context) {
        // The cache wins, so after saveUser or a first load the preferences are not read again.
        if (currentUser != null) {
            return currentUser;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String addressDataText = sp.getString(userPrefsKey(), null);
        // Parsing fills a fresh currentUser field by field. If a required field is missing, the
        // JSONException clears the cache, so a half-built user is not returned.
        if (addressDataText != null) {
            try {
                JSONObject addressData = new JSONObject(addressDataText);
                currentUser = new VCardContact();
                currentUser.setId(addressData.optString("id", null));
                currentUser.setDisplayName(addressData.optString("fullName"));
                currentUser.setAcademicTitle(addressData.optString("title"));
                currentUser.setFirstName(addressData.optString("firstName"));
                currentUser.setLastName(addressData.optString("lastName"));
                currentUser.setEmail(addressData.optString("email"));
                currentUser.setCompany(addressData.optString("organization"));
                currentUser.setPhone(addressData.optString("tel"));
                currentUser.setWeb(addressData.optString("web"));
                currentUser.setPosition(addressData.optString("position"));
                // The text fields use optString: saveUser leaves out fields that were null (for
                // example the names of a VMP profile), and those load as empty strings. A left-out id
                // loads as null; lastChanged, confirmed and themes are read as required.
                currentUser.setImage(addressData.optString("photo"));
                currentUser.setHeadline(addressData.optString("headline"));
                currentUser.lastChanged = addressData.getLong("lastChanged");
                currentUser.isVisible = addressData.getBoolean("confirmed");

                JSONObject themesJson = addressData.getJSONObject("themes");
                currentUser.themes = jsonToThemes(themesJson);
            } catch (JSONException e) {
                AppLogger.logException(e);
                currentUser = null;
            }
            return currentUser;
        }
        return null;
    }
    
    /**
     * Build a map with all themes groups with topics from a JSONObject
     */
    public static HashMap<String, ThemeSelection> jsonToThemes(JSONObject themesJson) throws JSONException {
        
        // Each key becomes one ThemeSelection, even when its value holds no topics. An object is
        // read per group key, taking arrays under "offer", "search" and "". An array becomes the
        // default topics. So {"skills":{"offer":["a"]},"branch":["x"]} gives skills with offer [a]
        // and branch with default [x].
        Iterator<String> domainGroupsIt = themesJson.keys();
        HashMap<String, ThemeSelection> domainGroups = new HashMap<>();
        while (domainGroupsIt.hasNext()) {
            String domainGroupKey = domainGroupsIt.next();
            ThemeSelection selection = new ThemeSelection();
            Object groupObj = themesJson.get(domainGroupKey);   // can be array or object
            if (groupObj instanceof JSONObject) {
                JSONObject themesObj = (JSONObject) groupObj;
                for (String groupKey : ThemeSelection.getThemeKeys()) {
                    JSONArray topicsList = themesObj.optJSONArray(groupKey);
                    if (topicsList != null) {
                        List<String> topics = new ArrayList<>();
                        for (int i = 0; i < topicsList.length(); i++) {
                            topics.add(topicsList.getString(i));
                        }
                        selection.putTopics(groupKey, topics);
                    }
                }
            } else if (groupObj instanceof JSONArray) {
                JSONArray topicsList = (JSONArray) groupObj;
                if (topicsList != null) {
                    List<String> topics = new ArrayList<>();
                    for (int i = 0; i < topicsList.length(); i++) {
                        topics.add(topicsList.getString(i));
                    }
                    selection.setDefaultTopics(topics);
                }
            }
            domainGroups.put(domainGroupKey, selection);
        }
        
        return domainGroups;
    }

    public static void registerUser(Context context, boolean showModal, VCardContact user, ResponseCallback responseCallback, VCard vcard) {
        // Registers without the autoConfirm part.
        registerUserWithAutoConfirm(context, showModal, user, responseCallback, vcard, false);
    }

    public static void registerUserWithAutoConfirm(Context context, boolean showModal, VCardContact user, ResponseCallback responseCallback, VCard vcard, boolean autoConfirm) {
        // A null user registers with an empty theme map and no "me" part. vcard must not be null,
        // because its text becomes the vcf part.
        HashMap<String, ThemeSelection> themeSelection = new HashMap<>();
        if (user != null) {
            themeSelection = user.themes;
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        RequestBody body = RequestBody.create(MediaType.parse("text/vcard"), vcard.write());
        String deviceToken = Placeholders.getNull();

        MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (user != null && !TextUtils.isEmpty(user.getId())) {
            requestBuilder.addFormDataPart("me", user.getId());
        }
        String lang = StorageManager.INSTANCE.getDeviceLanguage();
        requestBuilder.addFormDataPart("lang", lang);
        requestBuilder.addFormDataPart("device", "" + deviceId);
        // A null device token is sent as an empty string.
        requestBuilder.addFormDataPart("deviceToken", deviceToken == null ? "" : deviceToken);
        requestBuilder.addFormDataPart("themes", themesToJson(themeSelection).toString());
        // The vCard is sent as a file part named me.vcf with type text/vcard.
        requestBuilder.addFormDataPart("vcf", "me.vcf", body);
        if (autoConfirm) {
            // autoConfirm is sent as "1" only when requested; otherwise the part is absent.
            requestBuilder.addFormDataPart("autoConfirm", "1");
        }
        MultipartBody requestBody = requestBuilder.build();

        String url;
        try {
            url = buildUrl("register");
            // The headers are copied from the built multipart body. Reading its length can throw
            // IOException, which is logged and passed to onException on the calling thread, and
            // then no request starts.
            Request request = new Request.Builder()
                    .url(url)
                    .header("Content-Type", requestBody.contentType().toString())
                    .header("Content-Length", "" + requestBody.contentLength())
                    .post(requestBody)
                    .build();

            RequestTask askContacts = new RequestTask(context, showModal, request, responseCallback);
            // execute() queues the task on AsyncTask's shared serial executor, behind any tasks
            // queued before it.
            askContacts.execute();
        } catch (IOException e) {
            AppLogger.logTypedException(MatchmakingApi.class, e);
            responseCallback.onException(e);
        }
    }

    public static void joinUser(Context context, boolean showModal, ResponseCallback responseCallback, String userId, String userId2) {
        Request request = new Request.Builder()
                .url(buildUserUrl(context, "user", userId) + "&user=" + userId2)
                .get()
                .build();

        RequestTask askContacts = new RequestTask(context, showModal, request, responseCallback);
        // Running on the thread pool lets this request proceed without waiting for tasks on the
        // serial executor.
        askContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void updateLastChanged(Context context, ResponseCallback responseCallback, String userId, long lastChanged) {
        // Sends the timestamp as the lastChanged query parameter on a GET to the user endpoint,
        // always with the modal flag set.
        Request request = new Request.Builder()
                .url(buildUserUrl(context, "user", userId) + "&lastChanged=" + lastChanged)
                .get()
                .build();

        RequestTask askContacts = new RequestTask(context, true, request, responseCallback);
        askContacts.execute();
    }

    public static void resendConfirmation(Context context, ResponseCallback responseCallback, String userId) {
        Request request = new Request.Builder()
                .url(buildUserUrl(context, "resend", userId))
                .post(RequestBody.create(null, new byte[0]))
                .build();

        RequestTask askContacts = new RequestTask(context, true, request, responseCallback);
        askContacts.execute();
    }

    public static AsyncTask<String, Void, Object> fetchMatches(Context context, boolean showModal, ResponseCallback responseCallback, VCardContact user, Filter filter, boolean synchronize, String search, boolean unreadOnly) {
        JSONObject filterData = filterToJson(filter);
        if (synchronize) {
            // With synchronize, the user's own themes replace the filter's theme selections. user
            // must not be null here, because its themes and id are read.
            JSONObject themesData = themesToJson(user.themes);
            try {
                filterData.put("themes", themesData);
            } catch (JSONException e) {
                AppLogger.logException(e);
            }
        }
        // Blank searches are skipped, but a non-blank search is sent untrimmed.
        if (search != null && !search.trim().isEmpty()) {
            try {
                filterData.put("search", search);
            } catch (JSONException e) {
                AppLogger.logException(e);
            }
        }
        if (unreadOnly) {
            try {
                // unread is added only when true and is never sent as false.
                filterData.put("unread", unreadOnly);
            } catch (JSONException e) {
                AppLogger.logException(e);
            }
        }
        // The whole filter object is the JSON POST body for the matches endpoint. The started task
        // is returned so the caller can keep or cancel it.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), filterData.toString());
        AppLogger.info(filterData.toString());
        Request request = new Request.Builder()
                .url(buildUserUrl(context, "matches", user.getId()))
                .method("POST", body)
                .build();

        CachedRequestTask askContacts = new CachedRequestTask(context, showModal, request, responseCallback);
        return askContacts.execute();
    }

    public static AsyncTask<String, Void, Object> fetchChatUsers(Context context, boolean showModal, ResponseCallback responseCallback, VCardContact user, boolean useCache, boolean multiple) {
        Request request = new Request.Builder()
                .url(buildUserUrl(context, "chatusers", user.getId()))
                .get()
                .build();
        // With multiple, the task runs on the thread pool so several lookups can run at once;
        // otherwise it queues on the serial executor. Both paths pass the inverted useCache flag
        // to CachedRequestTask.
        if (multiple) {
            return new CachedRequestTask(context, showModal, request, responseCallback, !useCache).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            return new CachedRequestTask(context, showModal, request, responseCallback, !useCache).execute();
        }
    }
    
    public static void sendContactMessage(Context context, ResponseCallback responseCallback, String userId, String contactId, String message) {
        // The message goes in a form field, while the contact id is appended to the query as it
        // is.
        FormBody formBody = new FormBody.Builder()
                .add("message", message)
                .build();
        Request request = new Request.Builder()
                .url(buildUserUrl(context, "contact", userId) + "&contact=" + contactId)
                .post(formBody)
                .build();

        RequestTask askContacts = new RequestTask(context, true, request, responseCallback);
        askContacts.execute();
        
    }

    /**
     * Receives the integer the server returns for a successful delete. It is not called on HTTP
     * errors or exceptions, which show their own dialogs or toasts.
     */
    public interface DeleteCallback {
        void onResult(int code);
    }

    public static void deleteUser(Context context, String userId, DeleteCallback callback) {
        Request request = new Request.Builder()
                .url(buildUserUrl(context, "user/delete", userId))
                .get()
                .build();

        RequestTask requestTask = new RequestTask(context, true, request, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The response body is read as a plain integer. The stored user under the current
                // key and the cache are both cleared before the code is reported, so a later
                // loadUser returns null.
                final int code = Integer.parseInt(response);
                PreferenceManager.getDefaultSharedPreferences(EyeGuideCFApp.getInstance()).edit().remove(userPrefsKey()).apply();
                currentUser = null;
                callback.onResult(code);
            }

            @Override
            public void onHttpError(int code, String message) {
                // A 403 is treated as lost confirmation: the user is kept but saved as
                // unconfirmed, so isUserConfirmed turns false. Other codes, and exceptions, only
                // show a network error dialog.
                if (code == 403) {
                    VCardContact user = loadUser(context);
                    user.isVisible = false;
                    saveUser(user);
                    MatchmakingUtils.showConfirmationLostToast(context);
                } else {
                    MatchmakingUtils.showNetworkErrorDialog(context);
                }
            }

            @Override
            public void onException(Exception e) {
                MatchmakingUtils.showNetworkErrorDialog(context);
            }
        });
        requestTask.execute();
    }
    
    public static AsyncTask<String, Void, Object> fetchMessages(Context context, boolean showModal, ResponseCallback responseCallback, VCardContact user, String peer, Date createdAfter) {
        // Uri.Builder encodes the added parameters. created_after is sent only when a date is
        // given, formatted in UTC.
        Uri.Builder builder = Uri.parse(buildUserUrl(context, "messages", user.getId())).buildUpon();
        builder.appendQueryParameter("peer", peer);
        if (createdAfter != null) {
            builder.appendQueryParameter("created_after", CommonUtils.formatUtcDateTime(createdAfter));
        }
        Request request = new Request.Builder()
                .url(builder.build().toString())
                .get()
                .build();
        RequestTask askContacts = new RequestTask(context, showModal, request, responseCallback);
        return askContacts.execute();
    }

    public static AsyncTask<String, Void, Object> sendChatMessage(Context context, boolean showModal, ResponseCallback responseCallback, VCardContact user, String clientId, String toUser, String message, Date sendTime) {
        Uri.Builder builder = Uri.parse(buildUserUrl(context, "messages/send", user.getId())).buildUpon();
        // clientId is sent as uuid, the recipient as peer and the send time as a UTC written_at.
        // The message text itself is the text/html POST body.
        builder.appendQueryParameter("uuid", clientId);
        builder.appendQueryParameter("peer", toUser);
        builder.appendQueryParameter("written_at", CommonUtils.formatUtcDateTime(sendTime));
        RequestBody body = RequestBody.create(MediaType.parse("text/html"), message);
        Request request = new Request.Builder()
                .url(builder.build().toString())
                .post(body)
                .build();
        RequestTask askContacts = new RequestTask(context, showModal, request, responseCallback);
        return askContacts.execute();
    }

}
