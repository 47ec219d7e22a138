/*
 * Turns matchmaking server JSON and a LinkedIn profile into ezvcard VCards, reads error codes and
 * messages, and pulls ids, category names, visiting days and an image URL out of responses built
 * from "data", "relationships", "included" and "meta" sections. submitProfile registers the stored
 * user through MatchmakingApi; on success it merges the given VCard into the stored VCardContact
 * and saves it before forwarding the result to the caller's callback and dismissing the fragment.
 * loadScaledBitmap opens the image URI three times, in order: bounds for a sample size, EXIF
 * orientation, then the decode, which it crops to a centered square. handleError ties getErrorCode
 * and getErrorMessage to the dialog helpers, and parseUsers hands each parsed contact list to
 * SyncManager.
 */
package de.teldatix.android.eyeguidecf.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.net.request.ResponseCallback;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.fragments.BaseFragment;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the class has no fields, so methods share no state between calls.
 */
public class MatchmakingUtils {

    /**
     * Unwraps an optional "data" object and then an optional "user" object, so flat, {data:{...}},
     * {user:{...}} and {data:{user:{...}}} shapes all work. Missing keys become empty strings
     * through optString, so organization and email are set on every call, possibly as "".
     */
    public static VCard toVCard(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data != null) json = data;
        JSONObject user = json.optJSONObject("user");
        if (user != null) json = user;
        VCard vCard = new VCard();
        StructuredName n = new StructuredName();
        n.setGiven(json.optString("prename"));
        n.setFamily(json.optString("surname"));
        n.getParameters().setCharset("UTF-8");
        vCard.setStructuredName(n);
        // With both name parts missing this yields a single space.
        FormattedName fn = new FormattedName(n.getGiven() + " " + n.getFamily());
        fn.getParameters().setCharset("UTF-8");
        vCard.setFormattedName(fn);
        vCard.setOrganization(
                new String[] {
                        json.optString("company", "")
                }
        );

        vCard.addEmail(json.optString("email", ""), new EmailType[0]);
        return vCard;
    }

    /**
     * Expects the person under data.attributes; if either level is missing, the JSONException is
     * logged and null is returned, so callers must handle null. Unlike toVCard, each optional
     * property is added only when its value is non-empty.
     */
    public static VCard toVCardFromAttributes(JSONObject json) {
        try {
            VCard vCard = new VCard();
            JSONObject attributes = json.getJSONObject("data").getJSONObject("attributes");

            StructuredName n = new StructuredName();

            // An academic or honorific title goes into the name prefixes, not into the vCard
            // TITLE, which holds the job title below.
            String title = JsonHelper.getOptionalString(attributes, "title");
            if (!TextUtils.isEmpty(title)) {
                n.getPrefixes().add(title);
            }

            n.setGiven(JsonHelper.getOptionalString(attributes, "firstName"));

            n.setFamily(JsonHelper.getOptionalString(attributes, "lastName"));

            n.getParameters().setCharset("UTF-8");
            vCard.setStructuredName(n);
            FormattedName fn = new FormattedName(n.getGiven() + " " + n.getFamily());
            fn.getParameters().setCharset("UTF-8");
            vCard.setFormattedName(fn);

            // The job title is read through getLocalizedString, unlike the plain fields around it.
            String title2 = JsonHelper.getLocalizedString(attributes, "jobTitle");
            if (!TextUtils.isEmpty(title2)) {
                vCard.addTitle(title2);
            }

            String company = JsonHelper.getOptionalString(attributes, "company");
            if (!TextUtils.isEmpty(company)) {
                vCard.setOrganization(
                        new String[] {
                                company
                        }
                );
            }

            // At most one phone number is stored: the mobile number as CELL when present,
            // otherwise phoneNumber typed HOME.
            String phone = JsonHelper.getOptionalString(attributes, "mobileNumber");
            if (!TextUtils.isEmpty(phone)) {
                vCard.addTelephoneNumber(phone, TelephoneType.CELL);
            } else {
                phone = JsonHelper.getOptionalString(attributes, "phoneNumber");
                if (!TextUtils.isEmpty(phone)) {
                    vCard.addTelephoneNumber(phone, TelephoneType.HOME);
                }
            }

            String url = JsonHelper.getOptionalString(attributes, "website");
            if (!TextUtils.isEmpty(url)) {
                vCard.addUrl(url);
            }

            String email = JsonHelper.getOptionalString(attributes, "email");
            if (!TextUtils.isEmpty(email)) {
                vCard.addEmail(email, new EmailType[0]);
            }

            // The three free-text fields can carry HTML line breaks, which are removed before they
            // go into the plain-text note.
            String desc1 = stripBreakTags(JsonHelper.getLocalizedString(attributes, "description"));
            String desc2 = stripBreakTags(JsonHelper.getLocalizedString(attributes, "wants"));
            String desc3 = stripBreakTags(JsonHelper.getLocalizedString(attributes, "haves"));

            // Builds one note from the present sections, each prefixed by a localized label and
            // joined by newlines; e.g. only description "A" and haves "B" give "<description
            // label> A\n<haves label> B", with no blank line for the missing wants.
            String note = "";
            if (!TextUtils.isEmpty(desc1)) {
                note = EyeGuideCFApp.getInstance().getString(R.string.mm_vmp_description) + " " + desc1;
            }

            if (!TextUtils.isEmpty(desc2)) {
                if (!TextUtils.isEmpty(note)) {
                    note += "\n";
                }

                note += EyeGuideCFApp.getInstance().getString(R.string.mm_vmp_wants) + " " + desc2;
            }

            if (!TextUtils.isEmpty(desc3)) {
                if (!TextUtils.isEmpty(note)) {
                    note += "\n";
                }

                note += EyeGuideCFApp.getInstance().getString(R.string.mm_vmp_haves) + " " + desc3;
            }

            if (!TextUtils.isEmpty(note)) {
                // No NOTE property is added when all three sections are empty.
                vCard.addNote(note).getParameters().setCharset("UTF-8");
            }

            return vCard;
        } catch (JSONException e) {
            AppLogger.info(json != null ? json.toString() : "(null)");
            AppLogger.logException(e);
        }

        return null;
    }

    /**
     * Reads EXIF orientation from the image. An IOException while parsing is logged and treated as
     * undefined orientation, giving an identity matrix; a missing URI throws FileNotFoundException
     * to the caller. Only the three plain rotations are handled, so mirrored or transposed
     * orientation values also yield the identity matrix.
     */
    private static Matrix getExifRotationMatrix(Context context, Uri imageUri) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(imageUri);
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(in);
        } catch (IOException e) {
            AppLogger.logException(e);
        } finally {
            // The stream is closed before the orientation is read, since ExifInterface has already
            // parsed the header from it.
            closeQuietly(in);
        }
        int orientation = exif != null
                ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                : ExifInterface.ORIENTATION_UNDEFINED;
        Matrix matrix = new Matrix();

        switch(orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
        }
        return matrix;
    }


    /**
     * Returns null when there is no "error" key or it is not an object. A present error without
     * "message" yields "" from optString, not null.
     */
    public static String getErrorMessage(JSONObject json) {
        if (json == null || !json.has("error")) {
            return null;
        }

        try {
            JSONObject error = json.getJSONObject("error");
            return error.optString("message");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Expects "data" as an array whose entries each wrap an mmgroupcategoryoption, its
     * mmgroupcategory and that category's mmgroup, and builds dotted paths such as group
     * "Interests", category "Topic", option "Print" giving "Interests.Topic.Print". An empty array
     * returns null instead of an empty list, and any missing level or name aborts the whole list
     * with null after logging.
     */
    public static List<String> getCategoryOptionNames(JSONObject json) {
        try {
            JSONArray options = json.getJSONArray("data");
            if (options == null || options.length() <= 0) {
                return null;
            }

            List<String> result = new ArrayList<>(options.length());

            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i).getJSONObject("mmgroupcategoryoption");
                JSONObject category = option.getJSONObject("mmgroupcategory");
                JSONObject group = category.getJSONObject("mmgroup");
                String optionName = option.getString("name");
                String categoryName = category.getString("name");
                String groupName = group.getString("name");

                result.add(groupName + "." + categoryName + "." + optionName);
            }

            return result;
        } catch (Exception e) {
            AppLogger.info(json.toString());
            AppLogger.logException(e);
        }

        return null;
    }

    /**
     * Returns the names of the relationships under data.relationships whose "data" array holds at
     * least one entry of type "category". Non-object relationship values are skipped, but a
     * relationship whose "data" is not an array makes getJSONArray throw, so the whole result
     * becomes null.
     */
    public static List<String> getCategoryRelationshipNames(JSONObject json) {
        try {
            List<String> result = new ArrayList<>();
            JSONObject relationships = json.getJSONObject("data").getJSONObject("relationships");
            JSONArray names = relationships.names();
            for (int i = 0; i < names.length(); i++) {
                Object rawName = names.get(i);
                if (rawName instanceof String) {
                    String name = (String) rawName;
                    JSONObject relationship = relationships.optJSONObject(name);
                    if (relationship != null) {
                        JSONArray data = relationship.getJSONArray("data");
                        if (data == null || data.length() <= 0) {
                            continue;
                        }

                        List<String> subResult = new ArrayList<>();
                        for (int j = 0; j < data.length(); j++) {
                            JSONObject dataPiece = data.getJSONObject(j);
                            String type = dataPiece.getString("type");
                            // The break adds each relationship name at most once, even when it
                            // links several categories.
                            if (type != null && "category".equals(type)) {
                                result.add(name);
                                break;
                            }
                        }
                    }
                }
            }

            return result;
        } catch (JSONException e) {
            AppLogger.info(json != null ? json.toString() : "(null)");
            AppLogger.logException(e);
        }

        return null;
    }

    /**
     * Follows data.relationships.images to its first entry, finds that image in the included
     * resources via JsonHelper.findIncluded, and walks its imageFiles. For each file it looks up
     * the file resource and then its first imageCategory to read minimumImageHeight and
     * maximumImageHeight, picks one file by the rule below, and joins a base URL with that file's
     * "url" attribute. Any missing key along the way throws and ends in null after logging.
     */
    public static String getImageUrl(JSONObject json) {
        try {
            JSONObject relationships = json.getJSONObject("data").getJSONObject("relationships");
            JSONObject imagesRelationship = relationships.optJSONObject("images");
            if (imagesRelationship != null) {
                JSONArray imageData = imagesRelationship.getJSONArray("data");
                if (imageData == null || imageData.length() <= 0) {
                    return null;
                }

                JSONObject firstImageData = imageData.getJSONObject(0);
                String type = firstImageData.getString("type");
                String id = firstImageData.getString("id");
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
                    return null;
                }

                JSONArray imageDetails = JsonHelper.findIncluded(json, type, id)
                        .getJSONObject("relationships")
                        .getJSONObject("imageFiles")
                        .getJSONArray("data");

                if (imageDetails == null || imageDetails.length() <= 0) {
                    return null;
                }

                // Prefer the image file with the largest minimum height up to 300;
                // while the selection is above 300, prefer a smaller maximum height.
                JSONObject lowestDataSelection = null;
                // These zeros are never compared against before being overwritten, because the
                // first usable file is taken through the null check.
                int lowestMinimumImageHeight = 0;
                int lowestMaximumImageHeight = 0;

                // Trace: heights (min/max) 400/800, then 200/250, then 250/300. The first is taken
                // as the first candidate; 200/250 is taken because 250 < 800 while the current
                // minimum 400 is above 300; 250/300 is taken because 250 <= 300 and 250 > 200. The
                // result is the 250/300 file.
                for (int i = 0; i < imageDetails.length(); i++) {
                    JSONObject imageDetail = imageDetails.getJSONObject(i);
                    type = imageDetail.getString("type");
                    id = imageDetail.getString("id");
                    // Files without type or id are skipped rather than failing the whole lookup.
                    if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
                        continue;
                    }
                    JSONObject detail = JsonHelper.findIncluded(json, type, id);
                    JSONObject details = detail
                            .getJSONObject("relationships")
                            .getJSONObject("imageCategory")
                            .getJSONArray("data")
                            .getJSONObject(0);

                    // Replaces the category reference with the category resource's attributes,
                    // which hold the height bounds.
                    details = JsonHelper.findIncluded(json, details.getString("type"), details.getString("id")).getJSONObject("attributes");

                    int minimumImageHeight = details.getInt("minimumImageHeight");
                    int maximumImageHeight = details.getInt("maximumImageHeight");

                    if (lowestDataSelection == null
                            || (minimumImageHeight <= 300
                                    && minimumImageHeight > lowestMinimumImageHeight)
                            || (maximumImageHeight < lowestMaximumImageHeight
                                    && lowestMinimumImageHeight > 300)) {
                        // The file resource itself is kept, not the category, because its
                        // attributes carry the image path.
                        lowestDataSelection = detail;
                        lowestMinimumImageHeight = minimumImageHeight;
                        lowestMaximumImageHeight = maximumImageHeight;
                    }
                }

                if (lowestDataSelection != null) {
                    JSONObject data = lowestDataSelection.getJSONObject("attributes");

                    // The base URL comes from meta.data.imageUrl; a protocol-relative value
                    // starting with "//" gets "https:" prepended. If meta exists without an inner
                    // "data" object, getJSONObject throws and the method returns null.
                    JSONObject meta = json.optJSONObject("meta");
                    String baseUrl = null;
                    if (meta != null) {
                        baseUrl = meta.getJSONObject("data").optString("imageUrl");
                        if (!TextUtils.isEmpty(baseUrl)) {
                            if (baseUrl.startsWith("//")) {
                                baseUrl = "https:" + baseUrl;
                            }
                        }
                    }

                    // Without a usable server base, a fixed default host is used.
                    if (TextUtils.isEmpty(baseUrl)) {
                        baseUrl = "https://pictures.attention-ngn.com/";
                    }

                    // The path is appended as is, with no separator added, so the base is expected
                    // to end in "/" or the path to begin with one.
                    String imagePath = data.optString("url");
                    if (!TextUtils.isEmpty(imagePath)) {
                        return baseUrl + imagePath;
                    }
                }

            }
        } catch (JSONException e) {
            AppLogger.info(json != null ? json.toString() : "(null)");
            AppLogger.logException(e);
        }

        return null;
    }

    /**
     * Reads data.attributes.visitingDays as strings in array order. A missing or empty array
     * returns null, not an empty list; a missing data or attributes object is logged and also
     * returns null.
     */
    public static List<String> getVisitingDays(JSONObject json) {
        try {
            JSONArray array = json.getJSONObject("data")
                    .getJSONObject("attributes")
                    .optJSONArray("visitingDays");

            if (array == null || array.length() <= 0) {
                return null;
            }

            List<String> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }

            return result;
        } catch (JSONException e) {
            AppLogger.info(json != null ? json.toString() : "(null)");
            AppLogger.logException(e);
        }

        return null;
    }

    /**
     * True exactly when getErrorCode reports a code above zero; no dialog is shown.
     */
    public static boolean hasError(JSONObject json) {
        return handleError(json, false, null);
    }

    /**
     * optJSONArray lets a missing "recommendations" key produce an empty list, and parseUsers then
     * skips the SyncManager push.
     */
    public static List<Contact> getRecommendations(JSONObject json) throws JSONException {
        return parseUsers(json.optJSONArray("recommendations"));
    }

    /**
     * Unlike getRecommendations, a missing "users" key throws JSONException to the caller.
     */
    public static List<Contact> getUsers(JSONObject json) throws JSONException {
        return MatchmakingUtils.parseUsers(json.getJSONArray("users"));
    }

    /**
     * Returns 0 when there is no "error" object or its "code" is missing or not numeric, so 0
     * means no error to handleError and hasError.
     */
    public static int getErrorCode(JSONObject json) {
        if (json == null || !json.has("error")) {
            return 0;
        }

        try {
            JSONObject error = json.getJSONObject("error");
            return error.optInt("code");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Removes only the exact lowercase spellings "<br>", "<br/>" and "<br />"; other forms such as
     * "<BR>" stay in the text. The patterns contain no regex metacharacters, so replaceAll matches
     * them literally; null passes through unchanged.
     */
    private static String stripBreakTags(String source) {
        return source != null
                ? source.replaceAll("<br>", "").replaceAll("<br/>", "").replaceAll("<br />", "")
                : source;
    }

    /**
     * Returns the ids of the entries in data.relationships[key].data, in array order. It returns
     * null when the key is absent or not an object, or its data array is empty; a relationship
     * whose "data" is a single object rather than an array throws and also ends in null.
     */
    public static List<String> getRelationshipIds(JSONObject json, String key) {
        try {
            JSONObject relationshipObject = json.getJSONObject("data").getJSONObject("relationships");
            JSONObject relationship = relationshipObject.optJSONObject(key);

            if (relationship != null) {
                JSONArray data = relationship.getJSONArray("data");
                if (data == null || data.length() <= 0) {
                    return null;
                }

                List<String> result = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject dataObject = data.getJSONObject(i);
                    result.add(dataObject.getString("id"));
                }

                return result;
            }
        } catch (JSONException e) {
            AppLogger.info(json != null ? json.toString() : "(null)");
            AppLogger.logException(e);
        }

        return null;
    }

    /**
     * Builds the name from the localized name fields and the email from the first entry of
     * "elements", under its "handle~" object. No email is added when any level is missing, but ""
     * is added when "handle~" exists without "emailAddress".
     */
    public static VCard toVCardFromLinkedIn(JSONObject profile, JSONObject emails) {
        VCard vCard = new VCard();

        StructuredName n = new StructuredName();
        n.setGiven(profile.optString("localizedFirstName"));
        n.setFamily(profile.optString("localizedLastName"));
        n.getParameters().setCharset("UTF-8");
        vCard.setStructuredName(n);
        FormattedName fn = new FormattedName(n.getGiven() + " " + n.getFamily());
        fn.getParameters().setCharset("UTF-8");
        vCard.setFormattedName(fn);

        JSONArray elements = emails.optJSONArray("elements");
        if (elements != null && elements.length() > 0) {
            JSONObject element = elements.optJSONObject(0);
            if (element != null) {
                JSONObject handleObject = element.optJSONObject("handle~");
                if (handleObject != null) {
                    vCard.addEmail(handleObject.optString("emailAddress", ""), new EmailType[0]);
                }
            }
        }
        return vCard;
    }

    /**
     * Same as the four-argument overload with confirmation not prevented.
     */
    public static void submitProfile(final BaseFragment fragment, final VCard userProfileData, final ResponseCallback callback) {
        submitProfile(fragment, userProfileData, callback, false);
    }

    /**
     * Calls fragment.showDefault() before the request and dismissFragment() after every outcome,
     * each time after forwarding that outcome to the caller's callback. The user loaded here is
     * the one sent for registration, together with the VCard and the confirmation flag.
     */
    public static void submitProfile(final BaseFragment fragment, final VCard userProfileData,  final ResponseCallback callback, final boolean preventConfirmation) {
        final Context context = EyeGuideCFApp.getInstance().getApplicationContext();
        VCardContact user = MatchmakingApi.loadUser(context);
        fragment.showDefault();
        MatchmakingApi.registerUserWithAutoConfirm(context, false, user, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // The server can report an error inside a successful response body; it is
                    // passed on as onHttpError with the code and message read from that body.
                    if (responseJson.has("error")) {
                        JSONObject error = responseJson.getJSONObject("error");
                        int code = error.optInt("code");
                        String message = error.optString("message");
                        callback.onHttpError(code, message);
                        fragment.dismissFragment();
                    } else {
                        // The stored user is loaded again at this point and a new VCardContact is
                        // created when none exists, so the first profile submission also works.
                        VCardContact user = MatchmakingApi.loadUser(context);
                        if (user == null) {
                            user = new VCardContact();
                        }
                        user.loadFromVCard(userProfileData);
                        user.readId(responseJson);
                        // Saving comes before callback.onSuccess, so the callback already sees the
                        // updated stored user with the id read from the response.
                        MatchmakingApi.saveUser(user);
                        callback.onSuccess(response);
                        fragment.dismissFragment();
                    }
                } catch (JSONException e) {
                    // An unparsable response body is reported through onException, like a
                    // transport exception.
                    AppLogger.logException(e);
                    callback.onException(e);
                    fragment.dismissFragment();
                }
            }

            @Override
            public void onHttpError(int code, String error) {
                callback.onHttpError(code, error);
                fragment.dismissFragment();
            }

            @Override
            public void onException(Exception ex) {
                callback.onException(ex);
                fragment.dismissFragment();
            }
        }, userProfileData, preventConfirmation);
    }

    /**
     * Returns a square bitmap whose side is the shorter decoded dimension, centered and rotated by
     * the EXIF orientation, or null if the stream cannot be decoded. Trace: a 4000x3000 photo gets
     * sample size 16, decodes to about 250x187, is cropped from x = (250 - 187) / 2 = 31 to
     * 187x187, then rotated.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri imageUri) throws FileNotFoundException {
        int sampleSize = calculateSampleSize(context, imageUri);
        Matrix matrix = getExifRotationMatrix(context, imageUri);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        InputStream photoStream = context.getContentResolver().openInputStream(imageUri);
        Bitmap photo;
        try {
            // The stream is closed in finally, so a decode exception does not leak it.
            photo = BitmapFactory.decodeStream(photoStream, null, options);
        } finally {
            closeQuietly(photoStream);
        }
        if (photo != null) {
            // Crop to a centered square and apply the EXIF rotation
            if (photo.getWidth() == photo.getHeight()) {
                // The last argument enables filtering, which smooths the result when the matrix
                // rotates it.
                return Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            } else if (photo.getWidth() < photo.getHeight()) {
                return Bitmap.createBitmap(photo, 0, (photo.getHeight() - photo.getWidth()) / 2, photo.getWidth(), photo.getWidth(), matrix, true);
            } else {
                return Bitmap.createBitmap(photo, (photo.getWidth() - photo.getHeight()) / 2, 0, photo.getHeight(), photo.getHeight(), matrix, true);
            }
        }

        return null;
    }

    /**
     * A null stream is ignored and a close failure is only logged, so callers' finally blocks
     * never throw from closing.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Reads only the image bounds, then halves both sides until neither half would reach 130,
     * doubling the sample size each time, so it is a power of two. Trace: 4000x3000 goes through
     * 2000x1500, 1000x750, 500x375 and 250x187, giving 16. If the bounds cannot be read,
     * BitmapFactory reports -1 sizes, the loop does not run and the sample size is 1.
     */
    private static int calculateSampleSize(Context context, Uri imageUri) throws FileNotFoundException {
        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            closeQuietly(inputStream);
        }
        int texSize = 130;
        int sampleSize = 1;
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        while (outWidth/2 >= texSize || outHeight/2 >= texSize) {
            outWidth /= 2;
            outHeight /= 2;
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The positive button calls the caller's listener; there is no negative button. Differs from
     * showReconfirmationDialog only in its message.
     */
    public static void showConfirmationDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.mm_matchmaking);
        builder.setMessage(R.string.mm_email_confirmation);
        builder.setPositiveButton(R.string.mm_email_confirmation_finished, onClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same dialog as showConfirmationDialog, with the reconfirmation message.
     */
    public static void showReconfirmationDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.mm_matchmaking);
        builder.setMessage(R.string.mm_email_reconfirmation);
        builder.setPositiveButton(R.string.mm_email_confirmation_finished, onClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showNetworkErrorDialog(Context context) {
        showErrorDialog(context, R.string.mm_network_error_occurred);
    }

    /**
     * A null context resolves no string and falls through to the final overload, which only logs a
     * warning.
     */
    public static void showErrorDialog(Context context, int resId) {
        showErrorDialog(context, context != null ? context.getString(resId) : null);
    }

    public static void showErrorDialog(Context context, String message) {
        showErrorDialog(context, message, null);
    }

    /**
     * A null message falls back to the string resolved from the language key, or to an empty
     * message without one. The OK button has an empty listener, so pressing it only closes the
     * dialog. A null context shows nothing and logs a warning.
     */
    public static void showErrorDialog(Context context, String message, String language) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String masMessage = message;

            if (masMessage == null) {
                masMessage = "";
                if (language != null) {
                    masMessage = EyeGuideCFApp.getInstance().resolveStringResource(language);
                }
            }

            builder.setTitle(R.string.mm_matchmaking);
            builder.setMessage(masMessage);
            builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            AppLogger.warn("trying to show matchmaking error dialog without context");
        }
    }

    /**
     * Returns true whenever the error code is above zero, whether or not a dialog is shown; codes
     * of zero or below count as no error. With a dialog requested and a context given, the server
     * message is shown, falling back to the network error text only when getErrorMessage returns
     * null; an error object without "message" therefore shows an empty message.
     */
    public static boolean handleError(JSONObject json, boolean showDialog, Context context) {
        int code = MatchmakingUtils.getErrorCode(json);

        if (code > 0) {
            String message = MatchmakingUtils.getErrorMessage(json);

            if (showDialog && context != null) {
                if (message != null) {
                    MatchmakingUtils.showErrorDialog(context, message);
                } else {
                    MatchmakingUtils.showNetworkErrorDialog(context);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * A null array returns an empty list without touching SyncManager; a non-null array, even an
     * empty one, is converted element by element and the whole list is passed to
     * SyncManager.pushChanges. A malformed element throws before anything is pushed.
     */
    public static List<Contact> parseUsers(JSONArray users) throws JSONException {
        List<Contact> result = new ArrayList<>();

        if (users == null) {
            return result;
        }

        for (int i = 0; i < users.length(); i++) {
            result.add(Contact.fromJson(users.getJSONObject(i)));
        }

        SyncManager.getInstance().pushChanges(result);

        return result;
    }

    /**
     * Short toast telling the user the confirmation was lost; the context is used as given.
     */
    public static void showConfirmationLostToast(Context context) {
        Toast.makeText(context, R.string.mm_confirmation_lost, Toast.LENGTH_SHORT).show();
    }

}
