/*
 * Static entry point for domain data lookups. Each getter builds a new query or loader object,
 * calls findOne with LoadMode.DETAIL for a single item or findAll with LIST or DETAIL for a list,
 * and casts the untyped result to the domain type. The class has no fields, so calls share no
 * state and may come in any order. The two factory methods turn an entity class into an EntityType
 * and return a fresh ItemRepository for it, one for plain loading and one for detail or favourites
 * loading.
 */
package de.teldatix.android.eyeguidecf.data.repository;

import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.appointments.CompanyAppointment;
import de.teldatix.android.eyeguidecf.appointments.CompanyAppointmentLoader;
import de.teldatix.android.eyeguidecf.appointments.FavouritesLoader;
import de.teldatix.android.eyeguidecf.appointments.FirmLectureQuery;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.LectureQuery;
import de.teldatix.android.eyeguidecf.appointments.PersonLectureQuery;
import de.teldatix.android.eyeguidecf.appointments.SubLectureQuery;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.brand.BrandLoader;
import de.teldatix.android.eyeguidecf.data.cache.brand.BrandQuery;
import de.teldatix.android.eyeguidecf.company.query.CompanyFavouritesQuery;
import de.teldatix.android.eyeguidecf.company.query.CompanyQuery;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.contacts.model.ContactListItem;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.BaseJobQuery;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.CompanyJobQuery;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.JobQuery;
import de.teldatix.android.eyeguidecf.licenses.LicenseLoader;
import de.teldatix.android.eyeguidecf.licenses.LicenseQuery;
import de.teldatix.android.eyeguidecf.person.loader.CompanyPersonLoader;
import de.teldatix.android.eyeguidecf.person.loader.JobPersonLoader;
import de.teldatix.android.eyeguidecf.person.loader.LecturePersonLoader;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.person.loader.PersonLoader;
import de.teldatix.android.eyeguidecf.press.PressInfoLoader;
import de.teldatix.android.eyeguidecf.press.PressInfoQuery;
import de.teldatix.android.eyeguidecf.product.ProductLoader;
import de.teldatix.android.eyeguidecf.product.ProductQueryBase;
import de.teldatix.android.eyeguidecf.data.query.MapElement;
import de.teldatix.android.eyeguidecf.data.query.MapQuery;
import de.teldatix.android.eyeguidecf.data.query.Stand;
import de.teldatix.android.eyeguidecf.data.query.StandQuery;
import de.teldatix.android.eyeguidecf.resources.ExternalResource;
import de.teldatix.android.eyeguidecf.resources.FirmResourceQuery;
import de.teldatix.android.eyeguidecf.resources.LectureResourceQuery;
import de.teldatix.android.eyeguidecf.resources.ProductResourceQuery;
import de.teldatix.android.eyeguidecf.resources.VehicleResourceQuery;
import de.teldatix.android.eyeguidecf.core.data.repository.role.Role;
import de.teldatix.android.eyeguidecf.core.data.repository.role.RoleQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.RootThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.VehicleLoader;
import de.teldatix.android.eyeguidecf.vehicle.VehicleQuery;

import java.util.List;

/**
 * Data repository
 *
 * A central place to request domain data
 */
public class Repository {

    /**
     * Written with the full package name because the imported Stand is the one from data.query,
     * which getEventDetail returns. The cast fails at runtime if CompanyQuery yields another item
     * type.
     */
    public static de.teldatix.android.eyeguidecf.company.query.Stand getCompany(String id) {
        return (de.teldatix.android.eyeguidecf.company.query.Stand) new CompanyQuery()
                .findOne(LoadMode.DETAIL, id);
    }

    public static CompanyAppointment getTalk(String id) {
        return (CompanyAppointment) new CompanyAppointmentLoader().findOne(LoadMode.DETAIL, id);
    }

    public static List<Contact> getCompanyList() {
        // The raw List cast is unchecked: the compiler does not check the elements, so a wrong
        // element type shows up only when an element is read as Contact.
        return (List) new ContactListItem().findAll(LoadMode.LIST);
    }

    public static List<Lecture> getTalkList() {
        // Uses the FavouritesLoader from the appointments package. createDetailLoader uses a
        // different class of the same simple name for PERSON.
        return (List) new FavouritesLoader().findAll(LoadMode.LIST);
    }

    public static List<MapElement> getEntryList() {
        return (List) new MapQuery().findAll(LoadMode.LIST);
    }

    public static List<ExternalResource> getFirmResources(String firmId) {
        // The resource getters below pass the owning id to the query's constructor and load in
        // DETAIL mode. They differ only in which query class filters the resources.
        return (List) new FirmResourceQuery(firmId).findAll(LoadMode.DETAIL);
    }

    public static List<ExternalResource> getProductResources(String productId) {
        return (List) new ProductResourceQuery(productId).findAll(LoadMode.DETAIL);
    }

    public static List<ExternalResource> getVehicleResources(String vehicleId) {
        return (List) new VehicleResourceQuery(vehicleId).findAll(LoadMode.DETAIL);
    }

    public static Job getJobDetail(String jobId) {
        return (Job) new BaseJobQuery().findOne(LoadMode.DETAIL, jobId);
    }

    public static List<Job> getCompanyJobs(String companyId) {
        return (List) new CompanyJobQuery(companyId).findAll(LoadMode.DETAIL);
    }

    public static MapElement getMapElement(String entryId) {
        // Same MapQuery class as getEntryList, but built with no argument and asked for one entry
        // by key in DETAIL mode.
        return (MapElement) new MapQuery().findOne(LoadMode.DETAIL, entryId);
    }

    public static List<MapElement> getMapElements(String productId) {
        // Uses the two-argument MapQuery constructor, with productId first and null second, and
        // loads in LIST mode, unlike the key lookup in getMapElement.
        return (List) new MapQuery(productId, null).findAll(LoadMode.LIST);
    }

    public static PersonItem getPersonDetail(String personId) {
        return (PersonItem) new PersonLoader().findOne(LoadMode.DETAIL, personId);
    }

    public static List<PersonItem> getCompanyPersons(String companyId) {
        return (List) new CompanyPersonLoader(companyId).findAll(LoadMode.DETAIL);
    }

    public static List<PersonItem> getJobPersons(String relationId) {
        return (List) new JobPersonLoader(relationId).findAll(LoadMode.DETAIL);
    }

    public static List<PersonItem> getLecturePersons(String lectureId) {
        return (List) new LecturePersonLoader(lectureId).findAll(LoadMode.DETAIL);
    }

    public static Role getRole(String roleId) {
        return (Role) new RoleQuery().findOne(LoadMode.DETAIL, roleId);
    }

    /**
     * Returns the data.query Stand, not the company Stand returned by getCompany.
     */
    public static Stand getEventDetail(String eventId) {
        return (Stand) new StandQuery().findOne(LoadMode.DETAIL, eventId);
    }

    public static Lecture getLecture(String id) {
        return (Lecture) new LectureQuery().findOne(LoadMode.DETAIL, id);
    }

    public static List<Lecture> getFirmLectures(String firmId) {
        return (List) new FirmLectureQuery(firmId).findAll(LoadMode.DETAIL);
    }

    public static List<Lecture> getSubLectures(String compilationId) {
        // The id goes to SubLectureQuery's constructor as the filter. The result is a list, not
        // the compilation's own record.
        return (List) new SubLectureQuery(compilationId).findAll(LoadMode.DETAIL);
    }



    public static List<Lecture> getPersonLectures(String personId) {
        return (List) new PersonLectureQuery(personId).findAll(LoadMode.DETAIL);
    }

    public static ThemeRecord getThemeDetail(String themeId) {
        // The no-argument ThemeQuery serves lookup by key, and the parentId constructor in
        // getThemeList serves child listing in LIST mode.
        return (ThemeRecord) new ThemeQuery().findOne(LoadMode.DETAIL, themeId);
    }

    public static List<ThemeRecord> getThemeList(String parentId) {
        return (List) new ThemeQuery(parentId).findAll(LoadMode.LIST);
    }

    /**
     * Maps an entity class through EntityType.fromEntityClass to a new loader for that type.
     * Because the switch is on an enum, a null result from fromEntityClass would throw
     * NullPointerException before any case is chosen. THEME has no case here, so a theme class
     * gets null from this method, while createDetailLoader does handle it.
     */
    public static ItemRepository createLoader(Class entityClass) {

        switch (EntityType.fromEntityClass(entityClass)) {

            case COMPANY:
                return new CompanyQuery();

            case TALK:
                return new LectureQuery();

            case PRODUCT:
                return new ProductQueryBase();

            case VEHICLE:
                return new VehicleLoader();

            case BRAND:
                return new BrandQuery();

            case PRESSINFO:
                return new PressInfoQuery();

            case JOB:
                return new BaseJobQuery();

            case LICENSE:
                return new LicenseQuery();

            case PERSON:
                return new PersonLoader();

        }
        // Reached for every enum value without a case above, for example THEME. Callers must
        // handle null.
        return null;
    }

    public static List<ExternalResource> getEntryDetails(String entryId) {
        // Lists the external resources tied to an entry, using the lecture resource query with the
        // entry id as filter.
        return (List) new LectureResourceQuery(entryId).findAll(LoadMode.DETAIL);
    }

    /**
     * Companion to createLoader, returning for each entity type the class meant for favourites or
     * detail loading. For TALK it returns the same FavouritesLoader used by getTalkList. Unlike
     * createLoader it also covers THEME.
     */
    public static ItemRepository createDetailLoader(Class entityClass) {

        switch (EntityType.fromEntityClass(entityClass)) {

            case COMPANY:
                return new CompanyFavouritesQuery();

            case TALK:
                return new FavouritesLoader();

            case PRODUCT:
                return new ProductLoader();

            case VEHICLE:
                return new VehicleQuery();

            case BRAND:
                return new BrandLoader();

            case THEME:
                // Passes null to RootThemeQuery's constructor, in contrast to ThemeQuery(parentId)
                // in getThemeList.
                return new RootThemeQuery(null);

            case PRESSINFO:
                return new PressInfoLoader();

            case JOB:
                return new JobQuery();

            case LICENSE:
                return new LicenseLoader();

            case PERSON:
                // Full package name needed because the appointments FavouritesLoader is imported
                // under the same simple name.
                return new de.teldatix.android.eyeguidecf.person.loader.FavouritesLoader();
        }
        return null;
    }
}
