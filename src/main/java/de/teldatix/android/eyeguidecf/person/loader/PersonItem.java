/*
 * A person record filled from a database cursor at two depths. readList reads identity, names,
 * position, company, image, flags and, when present, role labels. readDetail adds contact and
 * address columns on top of that. The no-argument constructor starts every string at "", and
 * getTag and getAddressBlock compose display text from the fields; the tag is cached once it is
 * built.
 */
package de.teldatix.android.eyeguidecf.person.loader;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public class PersonItem extends FlaggedItem implements Named, Tagged {
    /**
     * Set by getTag from its first non-empty result and reused after that. None of the setters
     * reset it, and the copy constructor leaves it unset, so a copy rebuilds its tag.
     */
    protected String cachedDisplayText;
    private String company;
    private String displayName;
    private String email;
    private String fax;
    private String firstName;
    private String info;
    private String lastName;
    private String phone;
    private String mobile;
    private String image;
    private String position;
    private String academicTitle;
    private String web;
    private String address;
    private String city;
    private String zip;
    private String country;
    private String displayTextSingular;
    private String displayTextPlural;

    /**
     * All strings start empty, so getters on an item that was never read return "" rather than
     * null.
     */
    public PersonItem() {
        key = "";
        company = "";
        displayName = "";
        email = "";
        fax = "";
        firstName = "";
        info = "";
        lastName = "";
        phone = "";
        mobile = "";
        image = "";
        position = "";
        academicTitle = "";
        web = "";
        address = "";
        city = "";
        zip = "";
        country = "";
        displayTextSingular = "";
        displayTextPlural = "";
    }

    /**
     * Copies every string field and the key from org.
     */
    protected PersonItem(PersonItem org) {
        key = org.key;
        company = org.company;
        displayName = org.displayName;
        email = org.email;
        fax = org.fax;
        firstName = org.firstName;
        info = org.info;
        lastName = org.lastName;
        phone = org.phone;
        mobile = org.mobile;
        image = org.image;
        position = org.position;
        academicTitle = org.academicTitle;
        web = org.web;
        address = org.address;
        city = org.city;
        zip = org.zip;
        country = org.country;
        displayTextSingular = org.displayTextSingular;
        displayTextPlural = org.displayTextPlural;
    }

    /**
     * True only when something identifies the person (an address block, first or last name, or
     * company) and at least one contact channel exists (phone, mobile, fax, email or web).
     * Example: a last name and a city with no phone, email or other channel gives false.
     */
    public boolean hasNameAndContact() {
        return (!TextUtils.isEmpty(getAddressBlock()) ||
                !TextUtils.isEmpty(firstName) ||
                !TextUtils.isEmpty(lastName) ||
                !TextUtils.isEmpty(company)) &&
               (!TextUtils.isEmpty(phone) ||
                !TextUtils.isEmpty(mobile) ||
                !TextUtils.isEmpty(fax) ||
                !TextUtils.isEmpty(email) ||
                !TextUtils.isEmpty(web));
    }

    /**
     * Calls readList first, so one cursor row fills both column sets on the same object; each read
     * passes "" as its fallback.
     */
    public PersonItem readDetail(Cursor cursor) {
        readList(cursor);
        web = CursorValues.getString(cursor, "WEB", "");
        email = CursorValues.getString(cursor, "EMAIL", "");
        academicTitle = CursorValues.getString(cursor, "TITEL", "");
        phone = CursorValues.getString(cursor, "TELEFON", "");
        mobile = CursorValues.getString(cursor, "MOBILTELEFON", "");
        fax = CursorValues.getString(cursor, "FAX", "");
        info = CursorValues.getString(cursor, "INFO", "");
        address = CursorValues.getString(cursor, "ADRESSE", "");
        city = CursorValues.getString(cursor, "STADT", "");
        zip = CursorValues.getString(cursor, "PLZ", "");
        country = CursorValues.getString(cursor, "LAND", "");
        return this;
    }

    /**
     * Reads the PersonLoader.LIST_COLUMNS set, with flags falling back to 0. The role labels exist
     * only in relation queries that join ROLLEN, so they are read only when the cursor has those
     * columns; otherwise the previous values stay.
     */
    public PersonItem readList(Cursor cursor) {
        key = CursorValues.getString(cursor, "ID", "");
        displayName = CursorValues.getString(cursor, "ANZEIGENAME", "");
        firstName = CursorValues.getString(cursor, "VORNAME", "");
        lastName = CursorValues.getString(cursor, "NACHNAME", "");
        position = CursorValues.getString(cursor, "POSITION", "");
        company = CursorValues.getString(cursor, "FIRMA", "");
        image = CursorValues.getString(cursor, "BILD", "");
        flags = CursorValues.getInteger(cursor, "FLAGS", 0);
        if (cursor.getColumnIndex("ANZEIGETEXT_SG") >= 0)
            displayTextSingular = CursorValues.getString(cursor, "ANZEIGETEXT_SG", "");

        if (cursor.getColumnIndex("ANZEIGETEXT_PL") >= 0)
            displayTextPlural = CursorValues.getString(cursor, "ANZEIGETEXT_PL", "");

        return this;
    }

    public String getCountry() {
        return country;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getFax() {
        return fax;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getInfo() {
        return info;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPhone() {
        return phone;
    }

    public String getImage() {
        return image;
    }

    public String getPosition() {
        return position;
    }

    public String getDisplayTextPlural() {
        return displayTextPlural;
    }

    public String getDisplayTextSingular() {
        return displayTextSingular;
    }

    public String getAddress() {
        return address;
    }

    public String getAcademicTitle() {
        return academicTitle;
    }

    public String getWeb() {
        return web;
    }

    public String getZip() {
        return zip;
    }

    public void setDisplayTextPlural(String displayTextPlural) {
        this.displayTextPlural = displayTextPlural;
    }

    public void setDisplayTextSingular(String displayTextSingular) {
        this.displayTextSingular = displayTextSingular;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAcademicTitle(String academicTitle) {
        this.academicTitle = academicTitle;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Joins display name, position and company through joinLines, in that order. An empty result
     * is not kept, so it is recomputed on each call.
     */
    @Override
    public String getTag() {
        if (TextUtils.isEmpty(cachedDisplayText)) {
            cachedDisplayText = joinLines(joinLines(getDisplayName(), getPosition()), getCompany());
        }
        return cachedDisplayText;
    }

    @Override
    public String getTitle() {
        return getDisplayName();
    }

    /**
     * Returns the last name, or the display name when the last name is empty. With flag 1 set, a
     * leading space is added, and a space orders before letters and digits in plain string
     * comparison.
     */
    @Override
    public String getName() {
        String name;
        if (!TextUtils.isEmpty(getLastName()))
            name = getLastName();
        else
            name = getDisplayName();

        if (hasFlag(1))
            name = " " + name;

        return name;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public Item copy() {
        return new PersonItem(this);
    }

    @Override
    public Class getEntityClass() {
        return PersonItem.class;
    }

    /**
     * Lines are address, then "zip city", then country, with trim removing outer whitespace.
     * Example: address "", zip "", city "Berlin", country "DE" gives "Berlin\nDE". An address with
     * no zip or city gives "Addr\n\nDE", because trim leaves the inner blank line. All fields
     * empty gives "".
     */
    public String getAddressBlock() {
        final StringBuilder addressBuilder = new StringBuilder();
        addressBuilder.append(getAddress());
        if (addressBuilder.length() != 0)
            addressBuilder.append("\n");
        final String zip = getZip();
        if (!TextUtils.isEmpty(zip)) {
            addressBuilder.append(zip);
            addressBuilder.append(" ");
        }
        addressBuilder.append(getCity());
        if (addressBuilder.length() != 0)
            addressBuilder.append("\n");
        addressBuilder.append(getCountry());
        return addressBuilder.toString().trim();
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }
}
