package de.teldatix.android.eyeguidecf.person.loader;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;

/**
 * Persons linked to one job, ordered by role order and then the relation's S_ORDER.
 */
public class JobPersonLoader extends PersonLoader {

    final String jobId;

    public JobPersonLoader(String jobId) {
        this.jobId = jobId;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        return super.buildRelationQuery(mode, this.jobId, "JOBS_PERSONEN_REL", "JOB_ID", "PERSON_ID", "ROLLE", "S_ORDER");
    }

}
