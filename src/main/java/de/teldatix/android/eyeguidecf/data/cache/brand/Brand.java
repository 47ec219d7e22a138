/*
 * Holds one brand row read from the MARKEN columns, loaded from a cursor in summary or detail
 * form. A brand has no hall or stand of its own. The first call to getValues or getSecondaryValues
 * made while either location field is null looks up the Stand of the company in FIRMA_ID through
 * CompanyQuery and copies its values. The search tag joins the brand label with the company name
 * and is cached, and the joined values get the company name in front.
 */
package de.teldatix.android.eyeguidecf.data.cache.brand;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.MultiValueItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.company.query.CompanyQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public final class Brand extends MultiValueItem implements Named, Tagged {

    @Override
    public String getDisplayName() {
        return "FIRMA_ID";
    }

    @Override
    public String getDescription() {
        return "STAND_ID";
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public String getCategory() {
        return "FIRMEN_STAENDE_REL";
    }

    private String address;
    private String brandId;
    private String city;
    private String companyName;
    private String country;
    private String email;
    private String fax;
    private String info;
    private String logo;
    private String mobilePhone;
    private String name;
    private String phone;
    private String sortOrder;
    private Integer splashId;
    private String web;
    private String zip;
    private String searchKey;

    public Brand() {
        // Unlike Stand, key is cleared here as well. splashId uses -1 as its unset value, and
        // searchKey stays null until getTag first runs.
        address = key = brandId = city = companyName = country = email = fax = info = logo = name = "";
        phone = mobilePhone = web = zip = sortOrder = "";
        splashId = -1;
        searchKey = null;
        extraFlags = null;
    }

    // Takes hall and stand from the company this brand belongs to
    private void loadLocation() {
        // A list-mode lookup keyed by brandId, the company id read from FIRMA_ID.
        Stand s = (Stand) new CompanyQuery().findOne(LoadMode.LIST, brandId);
        if (s != null) {
            rawValues = s.getValues();
            secondaryValues = s.getSecondaryValues();
        }
        // Empty strings mark the lookup as done even when no stand was found, so the getters stop
        // calling loadLocation.
        if (rawValues == null)
            rawValues = "";
        if (secondaryValues == null)
            secondaryValues = "";
    }

    @Override
    public String getDisplayKey() {
        // Exposes the owning company's id rather than the brand's own key.
        return brandId;
    }

    @Override
    public String getSecondaryValues() {
        // The first read may trigger the company lookup before delegating to the superclass.
        if (rawValues == null || secondaryValues == null) {
            loadLocation();
        }
        return super.getSecondaryValues();
    }

    public String getBrandName() {
        return companyName;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getLogo() {
        return logo;
    }

    public String getBrandLabel() {
        return name;
    }

    /**
     * Reads the summary columns first and then the contact columns. SPLASH_ID is read as an
     * integer with -1 as its fallback.
     */
    public Brand loadDetail(Cursor c) {
        loadSummary(c);
        address = CursorValues.getString(c, "ADRESSE", "");
        city = CursorValues.getString(c, "STADT", "");
        country = CursorValues.getString(c, "LAND", "");
        email = CursorValues.getString(c, "EMAIL", "");
        fax = CursorValues.getString(c, "FAX", "");
        info = CursorValues.getString(c, "INFO", "");
        phone = CursorValues.getString(c, "TELEFON", "");
        mobilePhone = CursorValues.getString(c, "MOBILTELEFON", "");
        splashId = CursorValues.getInteger(c, "SPLASH_ID", -1);
        web = CursorValues.getString(c, "WEB", "");
        zip = CursorValues.getString(c, "PLZ", "");

        return this;
    }

    /**
     * Reads only the columns in BrandQuery.LIST_COLUMNS. FIRMA_ID goes into brandId, which
     * loadLocation and getDisplayKey use, and FIRMA goes into companyName.
     */
    public Brand loadSummary(Cursor c) {
        key = CursorValues.getString(c, "ID", "");
        logo = CursorValues.getString(c, "LOGO", "");
        name = CursorValues.getString(c, "NAME", "");
        sortOrder = CursorValues.getString(c, "S_ORDER", "");
        companyName = CursorValues.getString(c, "FIRMA", "");
        brandId = CursorValues.getString(c, "FIRMA_ID", "");
        flags = CursorValues.getInteger(c, "FLAGS", 0);
        return this;
    }

    @Override
    public String getTag() {
        if (TextUtils.isEmpty(searchKey)) {
            // Joins the label and company name with no separator, so "X" and "Y" give "XY". The
            // result is cached unless it is empty.
            searchKey = getBrandLabel() + getBrandName();
        }
        return searchKey;
    }

    @Override
    public String getTitle() {
        return getBrandLabel();
    }

    @Override
    public String getName() {
        return sortOrder;
    }

    @Override
    public Item copy() {
        return new Brand(this);
    }

    @Override
    public Class getEntityClass() {
        return Brand.class;
    }

    @Override
    public String getJoinedValues() {
        // Puts the company name in front. With superclass values "Hall 3" and company "Nord", the
        // result is "Nord - Hall 3". With no joined values it is just the company name, and an
        // empty company name leaves the result unchanged.
        String out = super.getJoinedValues();
        if (!TextUtils.isEmpty(companyName)) {
            if (!TextUtils.isEmpty(out)) {
                out = companyName + " - " + out;
            } else {
                out = companyName;
            }
        }
        return out;
    }

    @Override
    public String getValues() {
        // Same lazy lookup as getSecondaryValues, so whichever getter is called first triggers it.
        if (rawValues == null || secondaryValues == null) {
            loadLocation();
        }
        return super.getValues();
    }

    protected Brand(Brand other) {
        super(other);
        // searchKey is not copied, so the copy rebuilds its tag. key and extraFlags are set again
        // here after the superclass copy.
        this.key = other.key;
        this.address = other.address;
        this.city = other.city;
        this.country = other.country;
        this.email = other.email;
        this.fax = other.fax;
        this.info = other.info;
        this.logo = other.logo;
        this.name = other.name;
        this.phone = other.phone;
        this.mobilePhone = other.mobilePhone;
        this.sortOrder = other.sortOrder;
        this.splashId = other.splashId;
        this.web = other.web;
        this.zip = other.zip;
        this.extraFlags = other.extraFlags;
        this.brandId = other.brandId;
        this.companyName = other.companyName;
    }

}
