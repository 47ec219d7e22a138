/*
 * A job record filled from a JOBS cursor row: fillBasicFromCursor sets the list fields, and
 * fillFullFromCursor adds the detail fields on top. Other values are fetched on first use and kept
 * in fields: the company from Repository by firmaId, detail and summary from ThemeQuery by key,
 * and the tag from the title and company. The copy constructor takes only the cursor fields, so a
 * copy repeats these lookups.
 */
package de.teldatix.android.eyeguidecf.lib.data.cache.jobs;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

import java.util.Date;

public final class Job extends FlaggedItem implements Named, Tagged {

    private Date startDate;
    private Date endDate;
    private String firmaId;
    private Stand company;
    private String name;
    private String info;
    private String logo;
    private String location;
    private String summary;
    private String detail;
    private String url;
    private String salary;
    protected String sortOrder;
    private String displayName;

    /**
     * Text fields start empty rather than null; detail, summary, company and displayName start
     * null, which the lazy getters read as not yet looked up.
     */
    public Job() {
        firmaId = "";
        name = "";
        info = "";
        logo = "";
        sortOrder = "";
        location = "";
        salary = "";
        url = "";
        endDate = startDate = null;
        extraFlags = null;
        displayName = null;

    }

    public Date getStartDate() {
        return startDate;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Callers get null, never an empty string, when no job level exists for this key.
     */
    public String getDetail() {
        // Looked up once; an empty string marks "nothing found"
        if (detail == null) {
            detail = new ThemeQuery().findJobLevel(key);
            if (detail == null) {
                detail = "";
            }
        }
        return TextUtils.isEmpty(detail) ? null : detail;
    }

    public String getLocation() {
        return location;
    }

    public String getLogo() {
        return logo;
    }

    public String getSalary() {
        return salary;
    }

    public String getJobTitle() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    public Job fillFullFromCursor(Cursor cw) {
        // The basic fields are filled first, so a full fill sets everything a basic fill does.
        fillBasicFromCursor(cw);
        info = CursorValues.getString(cw, "INFO", "");
        location = CursorValues.getString(cw, "ORT", "");
        salary = CursorValues.getString(cw, "GEHALT", "");
        url = CursorValues.getString(cw, "URL", "");
        // SDATUM goes to startDate and VDATUM to endDate.
        startDate = CursorValues.parseDate(CursorValues.getString(cw, "SDATUM", ""));
        endDate = CursorValues.parseDate(CursorValues.getString(cw, "VDATUM", ""));
        return this;
    }

    public Job fillBasicFromCursor(Cursor cw) {
        key = CursorValues.getString(cw, "ID", "");
        firmaId = CursorValues.getString(cw, "FIRMA_ID", "");
        name = CursorValues.getString(cw, "TITEL", "");
        logo = CursorValues.getString(cw, "LOGO", "");
        sortOrder = CursorValues.getString(cw, "S_ORDER", "");
        // Flags come from the FLAGS column, with 0 as the default passed in.
        flags = CursorValues.getInteger(cw, "FLAGS", 0);

        return this;
    }

    @Override
    public String getTag() {
        // Job title followed by the company's details, built once
        if (TextUtils.isEmpty(displayName)) {
            // When the job title is empty and there is no company, displayName stays empty, so the
            // build runs again on the next call.
            displayName = getJobTitle();
            if (getCompany() != null) {
                // getStandName and then getWeb are added after the title in that order, each
                // through the inherited joinLines.
                displayName = joinLines(displayName, getCompany().getStandName());
                displayName = joinLines(displayName, getCompany().getWeb());
            }
        }
        return displayName;
    }

    @Override
    public String getTitle() {
        return getJobTitle();
    }

    @Override
    public String getName() {
        // The Named name is the S_ORDER value, not the title.
        return sortOrder;
    }

    /**
     * displayName is reset so the copy builds its own tag; company, detail and summary are not
     * copied and stay null until looked up again.
     */
    protected Job(Job other) {
        super(other);
        firmaId = other.firmaId;
        name = other.name;
        info = other.info;
        logo = other.logo;
        sortOrder = other.sortOrder;
        location = other.location;
        salary = other.salary;
        url = other.url;
        endDate = other.endDate;
        startDate = other.startDate;
        displayName = null;
    }

    @Override
    public Item copy() {
        return new Job(this);
    }

    @Override
    public Class getEntityClass() {
        return Job.class;
    }

    public Stand getCompany() {
        // With an empty firmaId no lookup happens and null is returned; otherwise the first result
        // from Repository is cached.
        if (company == null && !TextUtils.isEmpty(getFirmaId())) {
            company = Repository.getCompany(getFirmaId());
        }
        return company;
    }

    public String getFirmaId() {
        return firmaId;
    }

    public String getSummary() {
        // Same caching as getDetail, but it asks ThemeQuery.findJobType; null means no job type
        // was found.
        if (summary == null) {
            summary = new ThemeQuery().findJobType(key);
            if (summary == null) {
                summary = "";
            }
        }
        return TextUtils.isEmpty(summary) ? null : summary;
    }

}
