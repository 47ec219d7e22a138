package de.teldatix.android.eyeguidecf.person.loader;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;

/**
 * Persons linked to one lecture, ordered by role order and then the relation's S_ORDER.
 */
public class LecturePersonLoader extends PersonLoader {

    final String lectureId;

    public LecturePersonLoader(String lectureId) {
        this.lectureId = lectureId;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        return super.buildRelationQuery(mode, this.lectureId, "VORTRAEGE_PERSONEN_REL", "VORTRAG_ID", "PERSON_ID", "ROLLE", "S_ORDER");
    }

}
