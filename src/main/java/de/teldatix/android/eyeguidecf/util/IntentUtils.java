/*
 * Builds Android intents for the contacts editor, the calendar, file viewers, the camera, sharing
 * and two of the app's own full-screen activities, and starts several of them. The three contact
 * builders for brands, companies and persons follow one pattern: scalar Insert extras for the
 * name, an email and up to three phones, plus a list of ContentValues rows passed as the DATA
 * extra for postal address, website and photo. Calendar export runs from addCalendarEvent through
 * buildCalendarEventIntent into buildCalendarEventIntentWithType, while findPrimaryCalendar
 * queries the calendar provider directly. All methods are static and share no mutable state, and
 * the file launchers leave URI building to FileIntents.
 */
package de.teldatix.android.eyeguidecf.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.InterstitialActivity;
import de.teldatix.android.eyeguidecf.activities.SplashActivity;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.PrivateTalk;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.model.lecture.ExternalSession;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.person.loader.PersonWithPhoto;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.fragments.BaseFragment;
import de.teldatix.android.eyeguidecf.fragments.SafeLaunchFragment;
import de.teldatix.android.eyeguidecf.model.Brand;
import de.teldatix.android.eyeguidecf.model.Company2;
import vcard.core.content.VCardParameters;
import vcard.core.pim.model.VCard;
import vcard.core.pim.model.VCardProperty;
import vcard.core.pim.model.VCardSection;
import vcard.core.pim.model.parser.VCardException;
import vcard.core.pim.model.parser.VCardParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Some utilities for 3rd party applications
 *
 */
public final class IntentUtils {

    /**
     * Shows a long toast from the application context when kiosk mode is on and returns true, so a
     * caller such as addCalendarEvent can stop before launching another app; it returns false with
     * no side effect otherwise.
     */
    public static boolean showKioskModeWarning() {
        if (AppConfig.isKioskEnabled()) {
            Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.not_supported_kiosk_mode_text, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Find the primary calendar account
     *
     * @param context
     * @return null if nothing was found
     */
    public static CalendarAccount findPrimaryCalendar(Context context) {
        // Any exception from the query or from reading a column is logged and turns into a null
        // result, the same value returned when no row has a non-null id.
        try {
            // The projection is built as a list because IS_PRIMARY may or may not be added, and it
            // is then turned into the array the query needs.
            ContentResolver cr = context.getContentResolver();
            List<String> projList = new ArrayList<>();
            projList.add(CalendarContract.Calendars._ID);
            projList.add(CalendarContract.Calendars.ACCOUNT_NAME);
            projList.add(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
            projList.add(CalendarContract.Calendars.CALENDAR_LOCATION);
            projList.add(CalendarContract.Calendars.CALENDAR_TIME_ZONE);
            // IS_PRIMARY is only requested from API 17 on; on older systems the column is left out
            // of the projection and every row counts as primary below.
            if (Build.VERSION.SDK_INT >= 17) {
                projList.add(CalendarContract.Calendars.IS_PRIMARY);
            }
            projList.add(CalendarContract.Calendars.VISIBLE);
            String[] proj = projList.toArray(new String[projList.size()]);
            // No selection or sort order is given, so rows arrive in the provider's own order, and
            // that order decides which calendar becomes the fallback.
            Cursor calCursor = cr.query(
                    CalendarContract.Calendars.CONTENT_URI,
                    proj, null, null, null);

            CalendarAccount ca = null;
            // A null cursor skips the loop and returns null; a non-null cursor is closed in the
            // finally block even when a column read throws.
            if (calCursor != null) try {
                // A freshly returned cursor sits before the first row, so calling moveToNext once
                // per counted row visits each row exactly once.
                for (int i = 0; i < calCursor.getCount(); i++) {
                    calCursor.moveToNext();
                    String name = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
                    String accountName = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
                    String _id = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Calendars._ID));
                    String tz = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_TIME_ZONE));
                    // Defaults to "1" so that, without the IS_PRIMARY column, only the visible
                    // flag decides whether a row is a match.
                    String isPrimary = "1";
                    if (Build.VERSION.SDK_INT >= 17) {
                        int indexPrimCol = calCursor.getColumnIndex(CalendarContract.Calendars.IS_PRIMARY);
                        if (indexPrimCol >= 0) {
                            isPrimary = calCursor.getString(indexPrimCol);
                        }
                    }
                    // VISIBLE is read as a string and compared with "1" below, in the same way as
                    // IS_PRIMARY.
                    String isVisible = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Calendars.VISIBLE));
                    // The first row with an id becomes the fallback; a later row replaces it only
                    // when it is both primary and visible, and such a match ends the search.
                    // Example: rows A (primary 0, visible 1), B (primary 1, visible 0), C (primary
                    // 1, visible 1) take A first, skip B, then take C and stop. A first row
                    // matching both flags is kept and the loop ends at once.
                    if (_id != null && (ca == null || "1".equals(isPrimary) && "1".equals(isVisible))) {
                        ca = new CalendarAccount(_id, accountName, name, tz);
                        if ("1".equals(isPrimary) && "1".equals(isVisible)) {
                            break;
                        }
                    }
                }

            } finally {
                // Runs on the normal path and also when a column read throws, before the outer
                // catch logs the exception.
                calCursor.close();
            }
            return ca;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    /**
     * display a pdf file using a given fragment
     *
     * @param fragment fragment reference
     * @param f        pdf file
     */
    public static void openPdf(BaseFragment fragment, File f) {
        // FileIntents.setFileData sets the file's URI with the pdf MIME type and a read grant;
        // when no app can view pdfs, startActivity throws ActivityNotFoundException and the
        // fragment shows state 24 instead.
        try {
            Intent fileIntent = new Intent(Intent.ACTION_VIEW);
            FileIntents.setFileData(fileIntent, fragment.getContext(), "application/pdf", f, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fragment.startActivity(fileIntent);
        } catch (ActivityNotFoundException ane) {
            fragment.showState(24);
        }
    }

    /**
     * Opens the web page of a session held outside the guide.
     */
    public static void openExternalSession(SafeLaunchFragment fragment, ExternalSession session) {
        // The session URL is parsed as given and launched through startActivitySafely; there is no
        // catch here, so any failure handling is inside that fragment method.
        fragment.startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(session.getUrl())));
    }

    /**
     * create a contact with the address of an appointment
     *
     * @param appointment
     */
    public static Intent buildAddressContactIntent(Lecture appointment) {
        // The contact name is taken from the appointment's getLocation rather than its title.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME,
                appointment.getLocation());

        // Rows collected here are passed as the DATA extra, which the contacts editor adds to the
        // new contact as extra data rows.
        ArrayList<ContentValues> data = new ArrayList<>();
        // The address row is added only when getDescription is non-empty, while its formatted
        // text comes from getFullDescription. DATA is still put, possibly as an empty list.
        if (!TextUtils.isEmpty(appointment.getDescription())) {
            // One StructuredPostal row typed as a work address; each structured column copies the
            // matching appointment getter as it is, including null values.
            ContentValues addresses = new ContentValues();
            addresses
                    .put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, appointment.getCountry());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, appointment.getPostalCode());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, appointment.getCity());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, appointment.getAddress());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, appointment.getFullDescription());

            data.add(addresses);

            intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        }

        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        return intent;
    }

    /**
     * create a simple contact
     *
     * @param brand brand to add
     */
    public static Intent buildContactIntent(Brand brand) {
        // The brand title becomes the contact name, and each optional field is added only when
        // TextUtils.isEmpty reports text, so null and empty strings are both skipped.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME,
                brand.getTitle());

        // This list only ever receives an address row and a website row; email and phones travel
        // as scalar extras instead.
        ArrayList<ContentValues> data = new ArrayList<>();
        if (!TextUtils.isEmpty(brand.getEmail())) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, brand.getEmail());
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }
        if (!TextUtils.isEmpty(brand.getPhone())) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, brand.getPhone());
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        }
        // The fax takes the secondary phone slot by default and moves to the tertiary slot when a
        // mobile number claims the secondary one. Example: phone and fax set, mobile empty, gives
        // PHONE plus SECONDARY_PHONE as work fax; with a mobile as well, the fax lands in
        // TERTIARY_PHONE.
        String phoneField = ContactsContract.Intents.Insert.SECONDARY_PHONE;
        String phoneTypeField = ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
        if (!TextUtils.isEmpty(brand.getMobilePhone())) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, brand.getMobilePhone());
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
            phoneField = ContactsContract.Intents.Insert.TERTIARY_PHONE;
            phoneTypeField = ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
        }
        if (!TextUtils.isEmpty(brand.getFax())) {
            intent.putExtra(phoneField, brand.getFax());
            intent.putExtra(phoneTypeField, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        }
        // The address row is gated on getFullAddress, which also fills FORMATTED_ADDRESS; the
        // structured parts are copied as they are, even when some of them are empty.
        if (!TextUtils.isEmpty(brand.getFullAddress())) {
            ContentValues addresses = new ContentValues();
            addresses
                    .put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, brand.getCountry());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, brand.getPostalCode());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, brand.getCity());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, brand.getAddress());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, brand.getFullAddress());

            data.add(addresses);
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        }
        // Websites have no Insert extra of their own, so the URL is added as a Website data row in
        // the same DATA list.
        if (!TextUtils.isEmpty(brand.getWeb())) {
            ContentValues addresses = new ContentValues();
            addresses.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            addresses.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            addresses.put(ContactsContract.CommonDataKinds.Website.URL, brand.getWeb());
            data.add(addresses);
        }

        // DATA is always put, as an empty list when the brand has neither an address nor a web
        // address.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        return intent;
    }

    /**
     * open a file for viewing
     *
     * @param fragment fragment reference
     * @param f        the file to open
     */
    @SuppressLint("InlinedApi")
    public static void openFileForViewing(BaseFragment fragment, File f) {

        // Unlike openPdf, no MIME type is passed here; FileIntents.attachFile sets the file's data
        // after the flags are in place.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Both read and write grants are added so the viewing app may open and change the file
        // through its URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // FLAG_GRANT_PERSISTABLE_URI_PERMISSION exists from KitKat on; the SuppressLint annotation
        // covers referring to it, and the version guard keeps older systems from receiving it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        FileIntents.attachFile(intent, fragment.getContext(), f);

        // When no viewer exists for the file's type, the fragment shows state 24 instead of the
        // exception escaping.
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException ane) {
            fragment.showState(24);
        }
    }

    /**
     * create simple contact with logo photo
     *
     * @param company
     */
    public static Intent buildContactIntentWithPhoto(Company2 company) {
        // The company title fills both the contact name and the company field.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME,
                company.getTitle());
        intent.putExtra(
                ContactsContract.Intents.Insert.COMPANY,
                company.getTitle());

        // Collects address, website and logo photo rows, in that order, for the single DATA extra
        // put at the end.
        ArrayList<ContentValues> data = new ArrayList<>();
        if (!TextUtils.isEmpty(company.getEmail())) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, company.getEmail());
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }
        if (!TextUtils.isEmpty(company.getPhone())) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, company.getPhone());
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        }
        // The fax slot follows the same rule as in buildContactIntent: secondary unless a mobile
        // number has taken it, then tertiary.
        String phoneField = ContactsContract.Intents.Insert.SECONDARY_PHONE;
        String phoneTypeField = ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
        if (!TextUtils.isEmpty(company.getMobilePhone())) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, company.getMobilePhone());
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
            phoneField = ContactsContract.Intents.Insert.TERTIARY_PHONE;
            phoneTypeField = ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
        }
        if (!TextUtils.isEmpty(company.getFax())) {
            intent.putExtra(phoneField, company.getFax());
            intent.putExtra(phoneTypeField, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        }

        // The address row appears only when getFullAddress has text, and that text becomes the
        // formatted address.
        if (!TextUtils.isEmpty(company.getFullAddress())) {
            ContentValues addresses = new ContentValues();
            addresses
                    .put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, company.getCountry());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, company.getPostalCode());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, company.getCity());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, company.getAddress());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, company.getFullAddress());

            data.add(addresses);
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        }

        if (!TextUtils.isEmpty(company.getWeb())) {
            ContentValues addresses = new ContentValues();
            addresses.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            addresses.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            addresses.put(ContactsContract.CommonDataKinds.Website.URL, company.getWeb());
            data.add(addresses);
        }

        // The logo is looked up in the logos directory through StorageManager; a null file skips
        // the photo, and a read failure is logged and drops only the photo row while the rest of
        // the contact stays.
        if (!TextUtils.isEmpty(company.getLogo())) {
            File file = StorageManager.INSTANCE.getLogosDir(company.getLogo());
            if (file != null)
                try {
                    byte[] bytes = StorageManager.INSTANCE.readBytes(file);
                    ContentValues addresses = new ContentValues();
                    addresses.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    addresses.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
                    data.add(addresses);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }

        }
        // Putting the list is wrapped so that a failure here is logged against this class and the
        // intent is still returned.
        try {
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        } catch (Exception e) {
            AppLogger.logSourceException(IntentUtils.class, e);
        }
        return intent;
    }

    /**
     * create contact
     *
     * @param person
     */
    public static Intent buildFullContactIntent(PersonItem person) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // The sensitive fields are email, phone, mobile and fax. They are included unless the
        // hide-contact-data setting is on, in which case the app instance must hold a non-null
        // session key.
        boolean showSensitiveData = true;
        if (AppConfig.isPersonHideContactDataEnabled()) {
            showSensitiveData = EyeGuideCFApp.getInstance().getSessionKey() != null;
        }
        // Without a display name, the name is first name, one space, then last name; for example
        // First and Last give "First Last".
        if (!TextUtils.isEmpty(person.getDisplayName())) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME,
                    person.getDisplayName());
        } else {
            String name = person.getFirstName() + " " + person.getLastName();
            intent.putExtra(ContactsContract.Intents.Insert.NAME,
                    name);
        }
        // Company and job title are added whenever they have text and are never gated by
        // showSensitiveData.
        if (!TextUtils.isEmpty(person.getCompany())) {
            intent.putExtra(
                    ContactsContract.Intents.Insert.COMPANY,
                    person.getCompany());
        }
        if (!TextUtils.isEmpty(person.getPosition())) {
            intent.putExtra(
                    ContactsContract.Intents.Insert.JOB_TITLE,
                    person.getPosition());
        }
        ArrayList<ContentValues> data = new ArrayList<>();
        // Each of the four sensitive fields below needs both text and showSensitiveData.
        if (!TextUtils.isEmpty(person.getEmail()) && showSensitiveData) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }
        if (!TextUtils.isEmpty(person.getPhone()) && showSensitiveData) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, person.getPhone());
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        }
        String phoneField = ContactsContract.Intents.Insert.SECONDARY_PHONE;
        String phoneTypeField = ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
        // When showSensitiveData is false the mobile and the fax are both skipped, so the slot
        // switch only matters when data may be shown: a present mobile sends the fax to
        // TERTIARY_PHONE.
        if (!TextUtils.isEmpty(person.getMobile()) && showSensitiveData) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, person.getMobile());
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
            phoneField = ContactsContract.Intents.Insert.TERTIARY_PHONE;
            phoneTypeField = ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
        }
        if (!TextUtils.isEmpty(person.getFax()) && showSensitiveData) {
            intent.putExtra(phoneField, person.getFax());
            intent.putExtra(phoneTypeField, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        }
        // Address and website rows are not gated by showSensitiveData and appear whenever they
        // have text.
        if (!TextUtils.isEmpty(person.getAddressBlock())) {
            ContentValues addresses = new ContentValues();
            addresses
                    .put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, person.getCountry());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, person.getZip());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, person.getCity());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, person.getAddress());
            addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, person.getAddressBlock());

            data.add(addresses);
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        }
        if (!TextUtils.isEmpty(person.getWeb())) {
            ContentValues addresses = new ContentValues();
            addresses.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            addresses.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            addresses.put(ContactsContract.CommonDataKinds.Website.URL, person.getWeb());
            data.add(addresses);
        }
        // DATA is put here before the photo is read; the later put stores the list again after the
        // photo row may have been added, so the final extra carries the photo when the image was
        // readable.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

        if (!TextUtils.isEmpty(person.getImage())) {
            // The person image is resolved in the persons directory; a null file or a read error
            // leaves the contact without a photo, and the error is only logged.
            File file = StorageManager.INSTANCE.getPersonsDir(person.getImage());
            if (file != null)
                try {
                    byte[] bytes = StorageManager.INSTANCE.readBytes(file);

                    ContentValues photo = new ContentValues();
                    photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);

                    data.add(photo);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
        }

        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        // The notes field is always set to the app name string, whatever the person data holds.
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, EyeGuideCFApp.getInstance().getString(R.string.app_name));

        // This extra asks the contacts editor to finish once the contact is saved and return to
        // the caller, instead of staying in the contacts app.
        intent.putExtra("finishActivityOnSaveCompleted", true);

        return intent;
    }

    /**
     * @param vProp
     * @return android phone type
     */
    private static Integer vCardPhoneType(VCardProperty vProp) {
        // Maps a vCard TEL property to a ContactsContract phone type. The TYPE parameter is
        // compared ignoring case, while the types set is matched on exact lower-case words. Work
        // is checked before home and home before cell, so a number tagged both work and cell
        // becomes a work number. Fax is only read from the types set: {work, fax} gives
        // TYPE_FAX_WORK, {home} gives TYPE_HOME, {cell} gives TYPE_MOBILE, and an untyped number
        // gives TYPE_MAIN.
        String type = null;
        if (vProp.parameters != null)
            type = vProp.parameters.get("TYPE");
        Set<String> types = vProp.types;
        if ("work".equalsIgnoreCase(type) || types != null && types.contains("work")) {
            return types != null && types.contains("fax") ? ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
                    : ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        } else if ("home".equalsIgnoreCase(type) || types != null && types.contains("home")) {
            return types != null && types.contains("fax") ? ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
                    : ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if ("cell".equalsIgnoreCase(type) || types != null && types.contains("cell")) {

            return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else {
            return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
        }
    }

    /**
     * swap address field
     *
     * @param firstAdr
     */
    private static void swapGermanAddressFields(String firstAdr[]) {
        // The language of Locale.GERMANY is compared with StorageManager's getDeviceLanguage value, and
        // the swap happens only when they are equal.
        Locale l = Locale.GERMANY;
        if (l.getLanguage().equals(StorageManager.INSTANCE.getDeviceLanguage())) {
            // swap city and postal code
            String plz = firstAdr[3];
            // Indices follow the seven vCard ADR parts, with 3 holding the city and 5 the postal
            // code; the array is changed in place, which is how the caller sees the new order.
            firstAdr[3] = firstAdr[5];
            firstAdr[5] = plz;
        }
    }

    /**
     * create contact from vcard
     *
     * @param vcard
     * @return null if the vcard could not be parsed or is empty
     */
    public static Intent buildVCardIntent(String vcard) {
        // Parses the vCard text with the vcard library and maps only the first section, so any
        // further cards in the text are ignored. A parse that reports false is turned into a
        // VCardException and shares the catch below with every other failure, which logs it and
        // returns null.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        try {
            VCardParser parser = new VCardParser();
            VCard vc = new VCard();
            if (parser.parse(vcard, "UTF-8", vc)) {
                List<VCardSection> sections = vc.sections;
                // A parse that succeeds without sections returns null like a failure, but without
                // logging anything.
                if (sections.size() < 1) {
                    return null;
                }
                VCardSection section = sections.get(0);
                List<VCardProperty> vProps = section.properties;
                // Properties are handled in file order, and a repeated property overwrites extras
                // set by an earlier one with the same key; for example a second FN replaces the
                // name and a second EMAIL replaces the first address.
                Iterator<VCardProperty> itProp = vProps.iterator();
                int phoneCount = 0;
                while (itProp.hasNext()) {
                    VCardProperty vProp = itProp.next();
                    VCardParameters params = vProp.parameters;
                    List<String> lst = vProp.values;
                    if ("FN".equals(vProp.name)) {
                        intent.putExtra(ContactsContract.Intents.Insert.NAME,
                                vProp.value);
                    }
                    if ("N".equals(vProp.name)) {
                        // N values come as family name, then given name, and are put under the
                        // StructuredName column names as extra keys; a value list shorter than two
                        // throws IndexOutOfBoundsException, which the outer catch turns into a
                        // null result.
                        String frst = lst.get(0); // family name
                        if (!TextUtils.isEmpty(frst))
                            intent.putExtra(
                                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                    frst);
                        String scnd = lst.get(1); // given name
                        if (!TextUtils.isEmpty(scnd))
                            intent.putExtra(
                                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                    scnd);
                    }
                    if ("TEL".equals(vProp.name)) {
                        // A TEL property with an empty value is skipped entirely and does not
                        // advance phoneCount.
                        if (!TextUtils.isEmpty(vProp.value)) {
                            String phoneField = null;
                            String typeField = null;
                            Integer type = 0;
                            // phoneCount picks the slot: the first TEL with a value goes to PHONE,
                            // the second to SECONDARY_PHONE, and the third and any later one to
                            // TERTIARY_PHONE, so a fourth number overwrites the third.
                            switch (phoneCount) {
                                case 0:
                                    phoneField = ContactsContract.Intents.Insert.PHONE;
                                    typeField = ContactsContract.Intents.Insert.PHONE_TYPE;
                                    type = vCardPhoneType(vProp);
                                    break;
                                case 1:
                                    phoneField = ContactsContract.Intents.Insert.SECONDARY_PHONE;
                                    typeField = ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
                                    type = vCardPhoneType(vProp);
                                    break;
                                default:
                                    phoneField = ContactsContract.Intents.Insert.TERTIARY_PHONE;
                                    typeField = ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
                                    type = vCardPhoneType(vProp);
                            }
                            phoneCount++;
                            intent.putExtra(typeField, type);
                            intent.putExtra(phoneField, vProp.value);
                        }
                    }
                    if ("EMAIL".equals(vProp.name)) {
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
                                vProp.value);
                    }
                    if ("ADR".equals(vProp.name)) {
                        // Each ADR property builds its own list and replaces the DATA extra at its
                        // end, so when a card has several addresses only the last one is kept.
                        ArrayList<ContentValues> data = new ArrayList<>();
                        String s = vProp.value;
                        // Splitting with limit -1 keeps trailing empty parts, so a standard
                        // seven-field ADR always yields seven entries, even when the country and
                        // the postal code are blank.
                        String firstAdr[] = s.split(";", -1);
                        StringBuffer buf = new StringBuffer();
                        ContentValues addresses = new ContentValues();
                        if (firstAdr != null && firstAdr.length > 0) {
                            // Only the seven-part layout gets the MIMETYPE and structured columns;
                            // any other length leaves the row with nothing but FORMATTED_ADDRESS.
                            if (firstAdr.length == 7) {
                                addresses
                                        .put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                                addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
                                addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, firstAdr[6]);
                                addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, firstAdr[5]);
                                addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, firstAdr[3]);
                                addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, firstAdr[2]);
                                // This runs after the structured mapping and before the join below.
                                // When the language check matches, indices 3 and 5 are exchanged,
                                // which puts the postal code before the city in the formatted text.
                                swapGermanAddressFields(firstAdr);
                            }
                            // The formatted text joins every non-empty part, each followed by a
                            // space. Example: ";;Street 1;City;;12345;Country" gives "Street 1
                            // City 12345 Country ", or "Street 1 12345 City Country " after the
                            // swap.
                            for (String addressAttr : firstAdr)
                                if (!TextUtils.isEmpty(addressAttr)) {
                                    buf.append(addressAttr);
                                    buf.append(" ");
                                }
                        }
                        // If every part was empty, the raw property value stays as the formatted
                        // address.
                        if (buf.length() > 0)
                            s = buf.toString();
                        addresses.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, s);
                        data.add(addresses);

                        // The postal type is work when the TYPE parameter equals work in any case
                        // or the types set contains work; otherwise it is TYPE_OTHER.
                        String typ = params.get("TYPE");
                        if (!"work".equalsIgnoreCase(typ)
                                && !vProp.types.contains("work"))
                            intent.putExtra(
                                    ContactsContract.Intents.Insert.POSTAL_TYPE,
                                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
                        else
                            intent.putExtra(
                                    ContactsContract.Intents.Insert.POSTAL_TYPE,
                                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);

                        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                    }
                }

            } else {
                throw new VCardException("Could not parse vCard");
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        }
        return intent;
    }

    /**
     * add calendar event to app
     *
     * @param context
     * @param appointment
     * @return false if the kiosk mode warning was shown or the event could not be exported
     */
    public static boolean addCalendarEvent(Context context, Lecture appointment) {
        // Kiosk mode stops the export before anything is built, since showKioskModeWarning has
        // already shown the toast.
        if (showKioskModeWarning()) {
            return false;
        }
        try {
            String title = appointment.getTitle();
            String description = appointment.getInfo();
            // The info text is HTML; Html.fromHtml turns it into plain text for the calendar
            // description. An empty info falls back to the app name, so the event always has a
            // description.
            if (!TextUtils.isEmpty(description)) {
                description = Html.fromHtml(description).toString();
            } else {
                description = context.getString(R.string.app_name);
            }
            String location = appointment.getLocation();
            // A null or empty location becomes an empty string, so the location extra is always
            // text.
            if (TextUtils.isEmpty(location)) {
                location = "";
            }
            // Begin and end may be null; the builder then leaves out the matching time extras.
            Date begin = appointment.getBeginDate();
            Date end = appointment.getEndDate();

            boolean isAllDay = appointment.isAllDay();
            // buildCalendarEventIntent re-reads begin and end in the configured event time zone
            // before storing them as millis.
            Intent intent = IntentUtils.buildCalendarEventIntent(title, description, location,
                    begin, end, isAllDay);
            if (intent != null) {
                // The export is counted in analytics just before the calendar app is started, with
                // the appointment cast to FlaggedItem for the tracker.
                AnalyticsTracker.getInstance().trackModelExport((FlaggedItem) appointment);
                context.startActivity(intent);
            }
            // true means the intent was started, not that the user saved the event.
            return true;
        } catch (Exception e) {
            // A missing calendar handler is expected on some devices: for the listed manufacturer
            // and model pairs nothing is logged, and on any other device one info line is written.
            // Any other exception is logged as a source exception. Both paths return false.
            if (e instanceof ActivityNotFoundException) {
                boolean logAction = true;
                // Manufacturer and model are compared exactly and case-sensitively, so each entry
                // must match Build.MANUFACTURER and Build.MODEL character for character, including
                // any leading space.
                if ("360".equals(Build.MANUFACTURER)
                        && "1801-A01".equals(Build.MODEL)) {
                    logAction = false;
                }

                if ("BlackBerry".equals(Build.MANUFACTURER) && "BBB100-2".equals(Build.MODEL)) {
                    logAction = false;
                }
                if ("BullittGroupLimited".equals(Build.MANUFACTURER) && "S60".equals(Build.MODEL)) {
                    logAction = false;
                }

                if ("HMD Global".equals(Build.MANUFACTURER) && ("Nokia 5.1".equals(Build.MODEL) || "Nokia 7.1".equals(Build.MODEL))) {
                    logAction = false;
                }

                if ("HTC".equals(Build.MANUFACTURER) && "HTC U11".equals(Build.MODEL)) {
                    logAction = false;
                }

                if ("HUAWEI".equals(Build.MANUFACTURER) && "BLL-L21".equals(Build.MODEL)) {
                    logAction = false;
                }
                if ("Khadas".equals(Build.MANUFACTURER) && "VIM2".equals(Build.MODEL)) {
                    logAction = false;
                }
                if ("LENOVO".equals(Build.MANUFACTURER) && "Lenovo P780_ROW".equals(Build.MODEL)) {
                    logAction = false;
                }
                if ("LGE".equals(Build.MANUFACTURER) && ("LG-H650".equals(Build.MODEL))) {
                    logAction = false;
                }
                if ("motorola".equals(Build.MANUFACTURER) && (" Moto G (5) Plus".equals(Build.MODEL) || "moto g(6)".equals(Build.MODEL))) {
                    logAction = false;
                }

                if ("samsung".equals(Build.MANUFACTURER) &&
                        ("SM-A320FL".equals(Build.MODEL)
                                || "SM-A530F".equals(Build.MODEL)
                                || "SM-A600FN".equals(Build.MODEL)
                                || "SM-J530F".equals(Build.MODEL)
                                || "SM-N950F".equals(Build.MODEL))) {
                    logAction = false;
                }

                if ("SHARP".equals(Build.MANUFACTURER) && "603SH".equals(Build.MODEL)) {
                    logAction = false;
                }

                if ("Sony".equals(Build.MANUFACTURER) && ("E5823".equals(Build.MODEL) || "F3111".equals(Build.MODEL) || "F5321".equals(Build.MODEL)
                        || "H3113".equals(Build.MODEL))) {
                    logAction = false;
                }

                if ("TCL".equals(Build.MANUFACTURER) && "5085Y".equals(Build.MODEL)) {
                    logAction = false;
                }

                if ("vivo".equals(Build.MANUFACTURER) &&
                        ("vivo 1611".equals(Build.MODEL)
                                || "vivo 1713".equals(Build.MODEL)
                                || "vivo V3Max A".equals(Build.MODEL)
                                || "vivo X20Plus A".equals(Build.MODEL)
                                || "vivo X21A".equals(Build.MODEL)
                                || "vivo X7".equals(Build.MODEL)
                                || "vivo X9".equals(Build.MODEL))) {
                    logAction = false;
                }
                // Only devices missing from the list above reach this info line, which carries the
                // exception text.
                if (logAction)
                    AppLogger.info("device does not support calendar export: " + e.toString());
            } else {
                AppLogger.logSourceException(IntentUtils.class, e);
            }
            return false;
        }
    }

    /**
     * create intent for inserting a calendar event
     *
     * @param title    event title
     * @param desc     event description
     * @param location event location
     * @param begin    event begin date
     * @param end      event end date
     * @param isAllDay true for an all day event
     */
    @SuppressWarnings("deprecation")
    public static Intent buildCalendarEventIntent(String title, String desc,
                                                  String location, Date begin, Date end, boolean isAllDay) {
        return buildCalendarEventIntentWithType(title, desc, location, begin, end, null, isAllDay);
    }

    /**
     * create intent for inserting a calendar event
     *
     * @param title    event title
     * @param desc     event description
     * @param location event location
     * @param begin    event begin date
     * @param end      event end date
     * @param type     optional sub type appended to the event mime type
     * @param isAllDay true for an all day event
     */
    public static Intent buildCalendarEventIntentWithType(String title, String desc,
                                                          String location, Date begin, Date end, String type, boolean isAllDay) {
        // ACTION_EDIT with the event item MIME type opens the calendar's event editor, prefilled
        // from the extras below.
        Intent intent = new Intent(Intent.ACTION_EDIT);

        // A non-empty type is appended as one more path segment: type "x" gives
        // "vnd.android.cursor.item/event/x".
        if (!TextUtils.isEmpty(type)) {
            intent.setType("vnd.android.cursor.item/event" + "/" + type);
        } else {
            intent.setType("vnd.android.cursor.item/event");
        }
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION,
                desc);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        // Begin and end are each formatted with CommonUtils.formatDateTimeMinutes and parsed back
        // by parseInZone against the configured event time zone; if the parse throws, the original
        // Date is kept unchanged.
        TimeZone localTZ = AppConfig.getEventTimeZone();
        String dateVal;
        if (begin != null) {
            dateVal = CommonUtils.formatDateTimeMinutes(begin);
            try {
                begin = CommonUtils.parseInZone(dateVal, localTZ);
            } catch (Exception e) {

            }
        }
        if (end != null) {
            dateVal = CommonUtils.formatDateTimeMinutes(end);
            try {
                end = CommonUtils.parseInZone(dateVal, localTZ);
            } catch (Exception e) {

            }
        }
        // A null date adds no time extra.
        if (begin != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin
                    .getTime());
        }
        if (end != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime());
        }
        // The time zone id is set in every case, even when no dates were given.
        intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, localTZ.getID());
        // The all-day extra is only put when true; false adds nothing.
        if (isAllDay) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        }
        return intent;
    }

    /**
     * create intent for inserting an event
     *
     * @param title
     * @param desc
     * @param location
     * @param begin
     * @param end
     */
    public static Intent buildEventInsertIntent(String title, String desc,
                                                String location, long begin, long end, long calendarId) {
        // Inserts on the events content URI; begin and end, in epoch millis, are passed both as
        // the DTSTART and DTEND columns and as the extra begin and end times, with the same values
        // in each.
        return new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DTSTART, begin)
                .putExtra(CalendarContract.Events.DTEND, end)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                .putExtra(CalendarContract.Events.DESCRIPTION, desc)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location);

    }

    /**
     * create a data class for calendar account
     */
    public static class CalendarAccount {
        /**
         * The provider's _ID value as findPrimaryCalendar read it with getString, kept as text.
         */
        private String calendarId;

        /**
         * @param calendarId
         * @param name
         * @param displayName
         * @param currentTimezone
         */
        public CalendarAccount(String calendarId, String name,
                               String displayName, String currentTimezone) {
            super();
            this.calendarId = calendarId;

        }

        public String getCalendarId() {
            return calendarId;
        }
    }

    /**
     * start the splash activity, only on screens at least 320px wide
     */
    public static void startSplashActivity(String bannerType, String splashId, Activity activity) {
        // The splash is skipped for an empty id, for the id "-1", and on screens narrower than 320
        // pixels; for example a width of 240 starts nothing. The result returns to the activity
        // under request code 5, with the id and banner type as extras.
        if (!TextUtils.isEmpty(splashId)) {
            int width = EyeGuideCFApp.getInstance().getScreenMetrics().widthPixels;
            if (width >= 320 && !"-1".equals(splashId)) {
                Intent intent = new Intent(activity, SplashActivity.class);
                intent.putExtra("id", splashId);
                intent.putExtra("specId", bannerType);
                activity.startActivityForResult(intent, 5);
            }
        }
    }

    /**
     * @param activity context activity
     * @param fileUuid interstitial file id
     * @param orgLink  interstitial link reference
     */
    public static void startInterstitialActivity(Activity activity, String fileUuid, String orgLink) {
        // Starts the interstitial for a result under request code 6, passing the file id and the
        // link as the "id" and "link" extras.
        final Intent intent = new Intent(activity, InterstitialActivity.class);
        intent.putExtra("id", fileUuid);
        intent.putExtra("link", orgLink);
        activity.startActivityForResult(intent, 6);
    }

    /**
     * @param context
     * @return true if camera feature was found
     */
    public static boolean hasCamera(Context context) {
        // Checks only FEATURE_CAMERA through the package manager.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        }
        return false;
    }

    /**
     * open camera app for capture
     *
     * @param f output file
     */
    public static void startCameraCapture(SafeLaunchFragment fragment, File f) {
        // The output file travels as MediaStore.EXTRA_OUTPUT with read and write grants so the
        // camera app can write the picture into it; the result returns under request code 99.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        FileIntents.putFileExtra(capture, fragment.getContext(), MediaStore.EXTRA_OUTPUT, f, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResultSafely(capture, 99);
    }

    /**
     * open a video file
     *
     * @param fragment fragment reference
     * @param f        video file
     */
    public static void openVideoFile(BaseFragment fragment, File f) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Same pattern as openPdf with the video/mp4 type, so any file passed here is
            // announced as mp4.
            FileIntents.setFileData(i, fragment.getContext(), "video/mp4", f, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fragment.startActivity(i);
        } catch (ActivityNotFoundException ane) {
            fragment.showState(24);
        }
    }

    /**
     * view calendar event in calendar app
     *
     * @param fragment    fragment reference
     * @param appointment appointment to show
     */
    public static void viewCalendarEvent(SafeLaunchFragment fragment, PrivateTalk appointment) {
        // The appointment key must be a numeric calendar event id, or Long.valueOf throws
        // NumberFormatException. For key "42" the events content URI gets "/42" appended. The view
        // is started for a result with request code 155.
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.valueOf(appointment.getKey()));
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        fragment.startActivityForResultSafely(intent, 155);
    }

    /**
     * view contact
     *
     * @param fragment fragment reference
     * @param p        person to show
     */
    public static void viewContact(SafeLaunchFragment fragment, PersonWithPhoto p) {
        // The person key is appended to the contacts lookup URI as a lookup path segment, and the
        // contact is opened for a result with request code 755.
        Uri uri = Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" + p.getKey());
        Intent singleContactIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
        fragment.startActivityForResultSafely(singleContactIntent, 755);

    }

    /**
     * open a chooser to share a zip file
     *
     * @param fragment
     * @param reportFile
     * @param to      text to share
     * @param subject
     */
    public static void shareFileViaChooser(BaseFragment fragment, File reportFile, String to, String subject) {
        // The plain-text type from buildShareTextIntent is replaced by application/zip after the
        // file stream is attached. The file URI is built from the application context, not the
        // fragment's.
        Intent shareIntent = buildShareTextIntent(to, subject);
        FileIntents.putFileExtra(shareIntent, EyeGuideCFApp.getInstance().getApplicationContext(), Intent.EXTRA_STREAM, reportFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("application/zip");
        // The share intent is wrapped in a chooser titled with the share-export string.
        fragment.startActivity(Intent.createChooser(shareIntent, EyeGuideCFApp.getInstance().getString(R.string.menu_share_export)));

    }

    /**
     * build a basic text share intent
     *
     * @param to      text to share
     * @param subject subject of the mail to send
     */
    private static Intent buildShareTextIntent(String to, String subject) {
        // The "to" argument is put into EXTRA_TEXT as the body and the subject into EXTRA_SUBJECT;
        // callers may replace the plain-text type afterwards, as shareFileViaChooser does.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, to);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        return i;
    }
}
