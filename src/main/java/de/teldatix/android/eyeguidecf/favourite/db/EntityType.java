/*
 * Ties each kind of favourite entity to its model class, a private flag, a database table name and
 * a short string key. Constants are looked up either by class in fromEntityClass or by that key in
 * fromName, which compares against toString, so a new constant needs a matching branch there.
 * Kinds without a table or key end in a RuntimeException, never in null.
 */
package de.teldatix.android.eyeguidecf.favourite.db;

import de.teldatix.android.eyeguidecf.appointments.CompanyAppointment;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.PrivateTalk;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.person.loader.PersonWithPhoto;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.resources.EntityResource;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;

public enum EntityType {
    BRAND(Brand.class),
    PRODUCT(Product.class),
    VEHICLE(Vehicle.class),
    COMPANY(Stand.class),
    HTML(Link.class),
    PERSON(PersonItem.class),
    PRIVATE_CONTACT(PersonWithPhoto.class, true),
    PRESSINFO(PressInfo.class),
    TALK(Lecture.class),
    THEME(ThemeRecord.class),
    PRIVATE_TALK(PrivateTalk.class, true),
    DOWNLOAD(EntityResource.class),
    COMPANY_APPOINTMENT(CompanyAppointment.class, true),
    JOB(Job.class),
    LICENSE(License.class),
    NETWORKER(Contact.class, true);

    /**
     * Raw Class; each constant has a different class, so fromEntityClass finds at most one match.
     * Vehicle and Product are separate entries even though Vehicle extends Product.
     */
    private final Class entityClass;
    /**
     * True only for PRIVATE_CONTACT, PRIVATE_TALK, COMPANY_APPOINTMENT and NETWORKER; all other
     * constants use the one-argument constructor, which sets false.
     */
    private final boolean privateFlag;

    EntityType(Class entityClass) {
        this(entityClass, false);
    }

    EntityType(Class entityClass, boolean privateFlag) {
        this.entityClass = entityClass;
        this.privateFlag = privateFlag;
    }

    public Class getEntityClass() {
        return entityClass;
    }

    public boolean isPrivate() {
        return privateFlag;
    }

    public String getTableName() {
        // Only these kinds have a table; HTML, PRIVATE_CONTACT, PRIVATE_TALK, DOWNLOAD,
        // COMPANY_APPOINTMENT and NETWORKER throw.
        switch (this) {
            case COMPANY:
                return "FIRMEN";
            case BRAND:
                return "MARKEN";
            case TALK:
                return "VORTRAEGE";
            case PRESSINFO:
                return "PRESSEINFOS";
            case PRODUCT:
                return "PRODUKTE";
            case VEHICLE:
                return "FAHRZEUGE";
            case THEME:
                return "THEMEN";
            case PERSON:
                return "PERSONEN";
            case JOB:
                return "JOBS";
            case LICENSE:
                return "LIZENZEN";
            default:
                throw new RuntimeException("unsupported entity class" + entityClass.toString());
        }
    }

    @Override
    public String toString() {
        // Gives the short key that fromName matches, branching on the entity class rather than the
        // constant; for example HTML maps to "bookmark" and COMPANY_APPOINTMENT to "ca". Every
        // constant's class has a branch here, so the final throw is reached only by a constant
        // added without one.
        if (Stand.class.equals(entityClass))
            return "company";
        if (ThemeRecord.class.equals(entityClass))
            return "theme";
        if (Lecture.class.equals(entityClass))
            return "lecture";
        if (Product.class.equals(entityClass))
            return "product";
        if (Vehicle.class.equals(entityClass))
            return "vehicle";
        if (Job.class.equals(entityClass))
            return "job";
        if (License.class.equals(entityClass))
            return "license";
        if (Brand.class.equals(entityClass))
            return "brand";
        if (Link.class.equals(entityClass))
            return "bookmark";
        if (PressInfo.class.equals(entityClass))
            return "info";
        if (PersonItem.class.equals(entityClass))
            return "person";
        if (PersonWithPhoto.class.equals(entityClass))
            return "contact";
        if (Contact.class.equals(entityClass))
            return "networker";
        if (PrivateTalk.class.equals(entityClass))
            return "privatetalk";
        if (CompanyAppointment.class.equals(entityClass))
            return "ca";
        if (EntityResource.class.equals(entityClass))
            return "download";
        else
            throw new RuntimeException("Undefined entity class" + entityClass.toString());
    }

    public static EntityType fromEntityClass(Class entityClass) {
        for (EntityType entityType : values()) {
            // Exact class equality, not instanceof: Vehicle.class yields VEHICLE and never
            // PRODUCT, and a subclass of a listed class is not found. A null argument gets through
            // the loop and then fails on toString while the message is built.
            if (entityType.entityClass.equals(entityClass))
                return entityType;
        }
        throw new RuntimeException("Undefined entity class " + entityClass.toString());
    }

    public static EntityType fromName(String name) {
        for (EntityType entityType : values()) {
            // Calls toString on each constant in declaration order, so a constant without a key
            // would make this throw for any name that matches none before it. Names are the
            // lower-case keys, not the enum names: "company" works, "COMPANY" throws.
            if (entityType.toString().equals(name))
                return entityType;
        }
        throw new RuntimeException("Undefined entity class" + name);
    }
}
