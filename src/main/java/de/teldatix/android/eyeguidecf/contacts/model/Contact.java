/*
 * Models one networking contact parsed from a server JSON object. fromJson fills the inherited
 * person fields and the match and unread-message state. It then turns the optional themes object
 * into a map of ThemeSelection entries keyed by theme name. The whole source object is kept as
 * text: getLabel returns it and isSameContact compares it, so two contacts count as the same only
 * when their serialized JSON text matches.
 */
package de.teldatix.android.eyeguidecf.contacts.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

public class Contact extends de.teldatix.android.eyeguidecf.person.loader.PersonItem implements Item {

    /**
     * Filled only by fromJson here, with one entry per key of the themes object. Keys whose value
     * is neither an object nor an array still get an empty ThemeSelection.
     */
    public HashMap<String, ThemeSelection> themes = new HashMap<>();
    public int unreadMessages;
    public boolean matchRequested;
    public boolean matchConfirmed;
    private String contactUrl;
    private String headline;
    private String json;
    private String language;

    /**
     * Requires an id: getString throws JSONException when "id" is missing, before any other field
     * or theme is read.
     */
    public static Contact fromJson(JSONObject object) throws JSONException {
        Contact contact = new Contact();
        contact.setId(object.getString("id"));
        contact.setDisplayName(CommonUtils.optStringOrNull(object, "fullName"));
        contact.setAcademicTitle(CommonUtils.optStringOrNull(object, "title"));
        contact.setFirstName(CommonUtils.optStringOrNull(object, "firstName"));
        contact.setLastName(CommonUtils.optStringOrNull(object, "lastName"));
        contact.setPosition(CommonUtils.optStringOrNull(object, "position"));
        contact.setCompany(CommonUtils.optStringOrNull(object, "organization"));
        contact.setEmail(CommonUtils.optStringOrNull(object, "email"));
        contact.setPhone(CommonUtils.optStringOrNull(object, "tel"));
        contact.setWeb(CommonUtils.optStringOrNull(object, "web"));
        contact.setImage(CommonUtils.optStringOrNull(object, "photo"));
        // optBoolean and optInt give false and 0 when these keys are absent, so such a contact has
        // no match state and no unread messages.
        contact.matchRequested = object.optBoolean("match_requested");
        contact.matchConfirmed = object.optBoolean("match_confirmed");
        contact.unreadMessages = object.optInt("unread_messages");
        contact.setLanguage(CommonUtils.optStringOrNull(object, "lang"));
        contact.setContactUrl(CommonUtils.optStringOrNull(object, "contactUrl"));
        contact.setHeadline(CommonUtils.optStringOrNull(object, "headline"));

        JSONObject themesJson = object.optJSONObject("themes");
        if (themesJson != null) {
            Iterator<String> topics = themesJson.keys();

            while (topics.hasNext()) {
                String key = topics.next();
                Object themeJson = themesJson.get(key);
                ThemeSelection theme = new ThemeSelection();

                // A theme value may be an object with separate offer and search arrays, or a plain
                // array of topics. For example, {"a":["x"]} stores theme a with default topics
                // [x].
                if (themeJson instanceof JSONObject) {
                    JSONObject themeObject = (JSONObject)themeJson;
                    if (themeObject.has("offer")) {
                        // An offer key whose value is not an array makes getJSONArray throw, which
                        // aborts the whole parse and returns no contact.
                        JSONArray offerTopics = themeObject.getJSONArray("offer");
                        List<String> topicsList = new ArrayList<>();
                        for (int i = 0; i < offerTopics.length(); i++) {
                            topicsList.add(offerTopics.getString(i));
                        }
                        theme.putTopics("offer", topicsList);
                    }
                    if (themeObject.has("search")) {
                        JSONArray searchTopics = themeObject.getJSONArray("search");
                        List<String> topicsList = new ArrayList<>();
                        for (int i = 0; i < searchTopics.length(); i++) {
                            topicsList.add(searchTopics.getString(i));
                        }
                        theme.putTopics("search", topicsList);
                    }
                }
                else if (themeJson instanceof JSONArray) {
                    JSONArray topic = (JSONArray)themeJson;
                    List<String> topicsList = new ArrayList<>();
                    for (int i = 0; i < topic.length(); i++) {
                        topicsList.add(topic.getString(i));
                    }
                    theme.setDefaultTopics(topicsList);
                }
                contact.themes.put(key, theme);
            }
        }
        // store the full json
        // for comparison
        contact.json = object.toString();

        return contact;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    /**
     * Ids are stored in the inherited key field, which getKey returns and which findContact in
     * VCardContact matches against.
     */
    public void setId(String id) {
        key = id;
    }

    @Override
    public Class getEntityClass() {
        return Contact.class;
    }

    /**
     * Returns the stored raw JSON text rather than a display name, so it is null for a Contact not
     * built by fromJson.
     */
    @Override
    public String getLabel() {
        return json;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Plain text comparison of the two source JSON strings: any changed value, even
     * unread_messages, makes the contacts differ.
     */
    public boolean isSameContact(Contact toContact) {
        return json.equals(toContact.json);
    }

}
