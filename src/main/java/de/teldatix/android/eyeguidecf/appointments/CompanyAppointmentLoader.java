/*
 * Loads appointments from the appointment table, either every row or the row matching one ID, and
 * turns each row into a CompanyAppointment. Each row's FIRMA_ID and PERSON_ID are resolved through
 * Repository into a Stand and a PersonItem before the item is constructed. FavouritesLoader uses
 * this loader to fetch all appointments at once and match favourites to them by key.
 */
package de.teldatix.android.eyeguidecf.appointments;

import android.database.Cursor;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.data.sync.AppointmentDb;

public class CompanyAppointmentLoader extends CursorItemRepository {

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        // Missing column values default to an empty string rather than null, so the lookups below
        // always receive a string.
        String talkId = CursorValues.getString(cursor, "FIRMA_ID", "");
        String contactPersonId = CursorValues.getString(cursor, "PERSON_ID", "");
        Stand talk = Repository.getCompany(talkId);
        PersonItem contactPerson = Repository.getPersonDetail(contactPersonId);
        // Only a resolved person gets the contact-person singular and plural labels; a null person
        // is passed on as it is.
        if (contactPerson != null) {
            contactPerson.setDisplayTextSingular(EyeGuideCFApp.getInstance().getString(R.string.contact_person_text));
            contactPerson.setDisplayTextPlural(EyeGuideCFApp.getInstance().getString(R.string.contact_persons_text));
        }
        String id = CursorValues.getString(cursor, "ID", "");
        String title = CursorValues.getString(cursor, "TITEL", "");
        String address = CursorValues.getString(cursor, "ORT", "");
        String beginString = CursorValues.getString(cursor, "START", "");
        String endString = CursorValues.getString(cursor, "END", "");
        // STATUS is used as an ordinal into the enum, so a missing value gives the first constant,
        // CAStatusRequested, and a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        CompanyAppointment.CompanyAppointmentStatus status =
                CompanyAppointment.CompanyAppointmentStatus.values()[CursorValues.getInteger(cursor, "STATUS", 0)];
        String info = CursorValues.getString(cursor, "INFO", "");

        return new CompanyAppointment(id, talk, contactPerson, title, address, beginString, endString, status, info);
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        QueryBuilder qb = new QueryBuilder("select");
        qb.appendToken("*").from().appendToken(AppointmentDb.getTableName());
        // Restricts the single-item query to the row whose table-qualified ID equals the given id.
        qb.where().qualifiedEquals(AppointmentDb.getTableName(), "ID", id);
        return qb.build();
    }

    @Override
    public Class getItemClass() {
        return CompanyAppointment.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder qb = new QueryBuilder("select");
        // No where clause is added, so findAll returns every row of the table.
        qb.appendToken("*").from().appendToken(AppointmentDb.getTableName());
        return qb.build();
    }
}
