package de.teldatix.android.eyeguidecf.data.sync;

import de.teldatix.android.eyeguidecf.appointments.CompanyAppointment;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.StatementBuilder;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The company appointments of the last sync, read back by CompanyAppointmentLoader. The table
 * lives in the favourites database (FAVOURITE_DB), so it keeps its rows when a new data pack
 * replaces the content database. STATUS holds the ordinal of CompanyAppointmentStatus; START and
 * END are yyyy-MM-ddTHH:mm in the default time zone.
 */
public final class AppointmentDb {
    private static final AppointmentDb INSTANCE = new AppointmentDb();

    public static AppointmentDb getInstance() {
        return INSTANCE;
    }

    public static String getTableName() {
        return "FAVOURITE_DB.APPOINTMENTS";
    }

    private AppointmentDb() {
    }

    private static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + getTableName()
                + " (ID TEXT PRIMARY KEY NOT NULL, FIRMA_ID TEXT, PERSON_ID TEXT, TITEL TEXT, ORT TEXT,"
                + " START TEXT, END TEXT, STATUS INTEGER NOT NULL DEFAULT 0, INFO TEXT);";
    }

    // Creates the table, keeping its rows, in the favourites database of the current connection
    public void refresh() {
        Database.getInstance().execSql(createTableSql());
    }

    // Starts an empty table for the appointments of a sync, which replace the previous ones
    public void createTables() {
        Database.getInstance().execSql("DROP TABLE IF EXISTS " + getTableName() + ";");
        Database.getInstance().execSql(createTableSql());
    }

    public void saveAppointment(CompanyAppointment appointment) {
        BuiltQuery q = new StatementBuilder()
                .insert().or().replace().into(getTableName())
                .columns(new String[]{"ID", "FIRMA_ID", "PERSON_ID", "TITEL", "ORT", "START", "END", "STATUS", "INFO"})
                .values(new String[]{
                        appointment.getKey(),
                        appointment.getTalkId(),
                        appointment.getContactPersonId(),
                        appointment.getTitle4(),
                        appointment.getLocation(),
                        format(appointment.getBeginDate()),
                        format(appointment.getEndDate()),
                        Integer.toString(appointment.getStatus().ordinal()),
                        appointment.getInfo()
                })
                .build();
        Database.getInstance().execSqlWithArgs(q.getSql(), q.getArgs());
        // The favourite talks (FavouritesLoader) show the appointments that have a favourite row;
        // a row the appointment already has keeps its place in the order.
        BuiltQuery fav = FavouriteDb.FavouritesTable.updateState(appointment.getKey(), CompanyAppointment.class, 4, null);
        if (Database.getInstance().executeUpdate(fav.getSql(), fav.getArgs()) <= 0) {
            BuiltQuery ins = FavouriteDb.FavouritesTable.insertFavourite(appointment.getKey(), CompanyAppointment.class, "", 4, null);
            Database.getInstance().execSqlWithArgs(ins.getSql(), ins.getArgs());
        }
    }

    private static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT).format(date);
    }
}
