/*
 * Represents the user record returned by MatchmakingApi.loadUser, holding the user's primary and
 * secondary contact lists beside the inherited person fields. It converts those fields to and from
 * an ezvcard VCard and fills them from server JSON. Photos are kept as Base64 text in the image
 * field, encoded by setPhoto and decoded again in toVCard. loadPhoto downloads a photo URL first
 * when one is given and only then calls loadFromJson, so callers must wait for its done callback
 * before reading the fields.
 */
package de.teldatix.android.eyeguidecf.contacts.model;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.transition.Transition;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.FormattedName;
import ezvcard.property.Note;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.StorageManager;

public class VCardContact extends Contact {
    public List<Contact> primaryContacts = new ArrayList<>();
    public List<Contact> secondaryContacts = new ArrayList<>();
    public boolean isSelected;
    public boolean isVisible;
    public long lastChanged;

    /**
     * Turns raw image bytes into the Base64 string held through setImage. Null bytes clear the
     * image, so loading without a photo removes any earlier one.
     */
    private void setPhoto(byte[] photo) {
        if (photo != null) {
            setImage(Base64.encodeToString(photo, Base64.DEFAULT));
        }
        else {
            setImage((String)null);
        }
    }

    // the literal text "null" is treated as an empty value
    private String sanitize(String value) {
        // trim makes " null " count as well; an actual null and any other text pass through
        // unchanged.
        if (value != null && value.trim().equals("null")) {
            return "";
        }
        return value;
    }

    /**
     * Builds a fresh card on each call, with the name properties and the note tagged UTF-8. The
     * formatted name is the first and last name joined by one space, e.g. Anna and Berg give "Anna
     * Berg".
     */
    public VCard toVCard() {
        VCard vcard = new VCard();

        StructuredName structuredName = new StructuredName();
        structuredName.setGiven(getFirstName());
        structuredName.setFamily(getLastName());
        structuredName.getParameters().setCharset("UTF-8");
        vcard.setStructuredName(structuredName);
        FormattedName formattedName = new FormattedName(getFirstName() + " " + getLastName());
        formattedName.getParameters().setCharset("UTF-8");
        vcard.setFormattedName(formattedName);
        vcard.setOrganization(new String[]{getCompany()});
        vcard.addEmail(getEmail(), new EmailType[0]);
        vcard.addTitle(getPosition());
        vcard.addUrl(getWeb());

        vcard.addTelephoneNumber(getPhone(), new TelephoneType[0]);

        // The stored image is decoded from Base64 and labelled JPEG; no photo is added when the
        // image is null or empty.
        if (getImage() != null && !getImage().isEmpty()) {
            vcard.addPhoto(new Photo(Base64.decode(getImage(), Base64.DEFAULT), ImageType.JPEG));
        }

        if (!TextUtils.isEmpty(getHeadline())) {
            Note headline = vcard.addNote(getHeadline());
            headline.getParameters().setCharset("UTF-8");
        }

        return vcard;
    }

    /**
     * Order matters: readId runs first, so a missing id throws before any field changes. The photo
     * argument then replaces the image, and null clears it. themes is replaced only when the JSON
     * has a themes object; otherwise the previous map stays. lastChanged falls back to 0 when
     * absent.
     */
    public void loadFromJson(JSONObject jsonObject, byte[] photo) throws JSONException {
        readId(jsonObject);
        readFromJson(jsonObject);
        setPhoto(photo);
        JSONObject themesJson = jsonObject.optJSONObject("themes");
        if (themesJson != null) {
            themes = MatchmakingApi.jsonToThemes(themesJson);
        }
        lastChanged = jsonObject.optLong("lastChanged");
    }

    /**
     * Each field is set only when the card has that property, and only the first value of each
     * list is used. Fields for absent properties keep their previous values.
     */
    public void loadFromVCard(VCard vcard) {
        if (vcard.getStructuredName() != null) {
            setFirstName(vcard.getStructuredName().getGiven());
            setLastName(vcard.getStructuredName().getFamily());
        }
        if (vcard.getFormattedName() != null) {
            setDisplayName(vcard.getFormattedName().getValue());
        }
        if (vcard.getOrganizations() != null && !vcard.getOrganizations().isEmpty()) {
            setCompany(vcard.getOrganizations().get(0).getValues().get(0));
        }
        if (vcard.getTitles() != null && !vcard.getTitles().isEmpty()) {

            setPosition(vcard.getTitles().get(0).getValue());
        }
        if (vcard.getTelephoneNumbers() != null && vcard.getTelephoneNumbers().size() > 0) {
            setPhone(vcard.getTelephoneNumbers().get(0).getText());
        }
        if (vcard.getEmails() != null && vcard.getEmails().size() > 0) {
            setEmail(vcard.getEmails().get(0).getValue());
        }
        if (vcard.getUrls() != null && vcard.getUrls().size() > 0) {
            setWeb(vcard.getUrls().get(0).getValue());
        }
        if (vcard.getPhotos() != null && vcard.getPhotos().size() > 0) {
            setPhoto(vcard.getPhotos().get(0).getData());
        }
        if (vcard.getNotes() != null && vcard.getNotes().size() > 0) {
            setHeadline(vcard.getNotes().get(0).getValue());
        }
    }

    /**
     * optString yields an empty string for missing keys, and sanitize maps the text null to empty,
     * so these fields end up empty rather than null. The academic title skips sanitize.
     */
    public void readFromJson(JSONObject jsonObject) {
        String title = jsonObject.optString("title");
        String firstName = jsonObject.optString("firstName");
        String lastName = jsonObject.optString("lastName");
        String fullName = jsonObject.optString("fullName");
        String position = jsonObject.optString("position");
        String company = jsonObject.optString("organization");
        String phone = jsonObject.optString("tel");
        String email = jsonObject.optString("email");
        String web = jsonObject.optString("web");
        String headline = jsonObject.optString("headline");

        setAcademicTitle(title);
        setFirstName(sanitize(firstName));
        setLastName(sanitize(lastName));
        setDisplayName(sanitize(fullName));
        setPosition(sanitize(position));
        setCompany(sanitize(company));
        setPhone(sanitize(phone));
        setEmail(sanitize(email));
        setWeb(sanitize(web));
        setHeadline(sanitize(headline));
    }

    public void readId(JSONObject jsonObject) throws JSONException {
        key = jsonObject.getString("id");
    }

    /**
     * Searches primaryContacts first, then secondaryContacts, and returns the first
     * case-insensitive key match; e.g. key ABC finds a contact stored as abc. Returns null when
     * nothing matches or when key is null.
     */
    public Contact findContact(String key) {
        for (Contact contact : primaryContacts) {
            if (contact.getKey().equalsIgnoreCase(key)) {
                return contact;
            }
        }
        for (Contact contact : secondaryContacts) {
            if (contact.getKey().equalsIgnoreCase(key)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * When the JSON has a photo URL, the fields are filled asynchronously, so done is the only
     * signal that loading has ended. It runs after both success and failure of the download.
     */
    public void loadPhoto(Fragment fragment, JSONObject jsonObject, Runnable done) throws JSONException {
        String photoUri = jsonObject.optString("photo");

        if (!TextUtils.isEmpty(photoUri)) {
            // Glide downloads the image to a file, whose bytes are read back and stored as Base64
            // through loadFromJson.
            RequestBuilder<File> download = Glide.with(fragment.getContext()).downloadOnly();
            download.load(photoUri);
            download.into(new com.bumptech.glide.request.target.SimpleTarget<File>() {
                @Override
                public void onResourceReady(File photo, Transition<? super File> transition) {
                    try {
                        loadFromJson(jsonObject, StorageManager.INSTANCE.readBytes(photo));
                    } catch (Exception e) {
                        AppLogger.logException(e);
                    }
                    finally {
                        done.run();
                    }
                }

                @Override
                public void onLoadFailed(Drawable placeholder) {
                    try {
                        // A failed download still loads the text fields, and the null photo clears
                        // the image.
                        loadFromJson(jsonObject, null);
                    } catch (JSONException e) {
                        AppLogger.logException(e);
                    }
                    finally {
                        done.run();
                    }
                }
            });
        }
        else {
            // Without a photo URL everything happens synchronously before returning. A
            // JSONException here propagates to the caller, and done is not called.
            loadFromJson(jsonObject, (byte[])null);
            done.run();
        }
    }
}
