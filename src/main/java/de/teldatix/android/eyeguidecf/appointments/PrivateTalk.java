/*
 * A Lecture subtype for a calendar appointment: an empty title is replaced by a default text and
 * the category is set to the appointment label.
 */
package de.teldatix.android.eyeguidecf.appointments;

import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

public class PrivateTalk extends Lecture {

       /**
        * Leaves every inherited field at its default; nothing is filled in.
        */
       public PrivateTalk() {
    }

    public PrivateTalk(String id, String title, String beginDateString, String endDateString, String location) {
        this.key = id;
        this.title = title;
        // Covers both null and "" titles.
        if (TextUtils.isEmpty(this.title)) {
            this.title = EyeGuideCFApp.getInstance().getString(R.string.no_title_default_text);

        }
        this.beginString = beginDateString;
        this.endString = endDateString;
        this.location = location;
        this.category = EyeGuideCFApp.getInstance().getString(R.string.appointment_text);
    }

}
