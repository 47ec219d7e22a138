/*
 * A Lecture subtype for an appointment that can be linked to a Stand and a contact PersonItem,
 * built either from explicit values or with gaps filled from the linked stand. The constructors
 * copy both link keys, take the title from the stand when none is given, reuse the begin as the
 * end when the end is empty, and copy postal code and city from the stand. getTitleText then puts
 * a status label in front of the raw title for statuses that have one.
 */
package de.teldatix.android.eyeguidecf.appointments;

import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;

import java.util.List;

public class CompanyAppointment extends Lecture {

    /**
     * The declaration order is a contract: CompanyAppointmentLoader turns the integer STATUS
     * column into a constant through values()[n], so adding or reordering constants changes how
     * stored rows are read.
     */
    public enum CompanyAppointmentStatus {
        CAStatusRequested,
        CAStatusConfirmed,
        CAStatusCancelled,
        CAStatusVMPPrivate,
        CAStatusVMPAccepted,
        CAStatusVMPPending,
        CAStatusVMPRejected,
        CAStatusVMPRequested,
        CAStatusVMPRevoked;

        /**
         * Requested, VMP-requested and VMP-pending share one label, and cancelled, rejected and
         * revoked share another; confirmed, private and accepted return null, so getTitleText
         * shows their title with no prefix.
         */
        public String getStatusText() {
            switch (this) {
                case CAStatusRequested:
                case CAStatusVMPRequested:
                case CAStatusVMPPending:
                    return EyeGuideCFApp.getInstance().getString(R.string.ca_status_requested_text);

                case CAStatusCancelled:
                case CAStatusVMPRejected:
                case CAStatusVMPRevoked:
                    return EyeGuideCFApp.getInstance().getString(R.string.ca_status_cancelled_text);

                default:
                    return null;
            }
        }

    }

    private PersonItem contactPerson;
    private String contactPersonId;
    private Stand talk;
    private String talkId;
    private CompanyAppointmentStatus status;

    public CompanyAppointment(String id, Stand talk, String company, String beginString,
                              String endString, CompanyAppointmentStatus status, String info) {
        // Delegates with a null person and null address, so contactPersonId stays null and
        // location is null.
        this(id, talk, null, company, null, beginString, endString, status, info);
    }

    /**
     * Prefixes the key with "CA.", e.g. "42" becomes "CA.42".
     */
    public static String withCaPrefix(String id) {
        return "CA." + id;
    }

    public CompanyAppointment(String id, Stand talk, PersonItem person, String title,
                              String address, String beginString, String endString,
                              CompanyAppointmentStatus status, String info) {
        this.key = id;
        this.talk = talk;
        if (talk != null) {
            this.talkId = talk.getKey();
        }
        this.contactPerson = person;
        if (person != null) {
            this.contactPersonId = contactPerson.getKey();
        }
        // The stand's title is used only when the given title is empty and a stand exists; e.g.
        // title "" with a stand gives the stand's title, while title "" with no stand keeps "".
        this.title = !TextUtils.isEmpty(title) || talk == null ? title : talk.getTitle();
        this.location = address;
        this.status = status;
        this.beginString = beginString;
        // An empty end makes the appointment end when it begins, so end-based checks still get a
        // value.
        this.endString = TextUtils.isEmpty(endString) ? beginString : endString;
        if (talk != null) {
            this.postalCode = talk.getZip();
            this.city = talk.getCity();
        }
        this.category = EyeGuideCFApp.getInstance().getString(R.string.appointment_text);
        this.info = info;
        this.extraFlags = 256;
    }

    @Override
    public List<de.teldatix.android.eyeguidecf.data.query.Stand> getListItems() {
        // Returns null when no stand is linked, so callers must handle a missing list.
        if (talk != null) {
            return talk.getListItems();
        }
        return null;
    }

    @Override
    public String getTitleText() {
        // status must not be null here; e.g. CAStatusVMPPending with title "Meeting" yields the
        // requested label, a space, then "Meeting".
        String statusText = status.getStatusText();
        if (!TextUtils.isEmpty(statusText)) {
            return statusText + " " + title;
        }
        return title;
    }

    public String getTalkId() {
        return talkId;
    }

    public PersonItem getContactPerson() {
        return this.contactPerson;
    }

    public String getContactPersonId() {
        return contactPersonId;
    }

    public CompanyAppointmentStatus getStatus() {
        return this.status;
    }

    /**
     * Returns the title without the status prefix that getTitleText adds.
     */
    public String getTitle4() {
        return title;
    }
}
