/*
 * Represents a toggleable filter option. Its key is the raw option name, and its title and summary
 * are looked up once from string resources through the application context when it is built. The
 * enabled flag is the only state that changes, and the checkbox holder flips it through
 * setEnabled.
 */
package de.teldatix.android.eyeguidecf.list.filter;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;

public class FilterOptionItem extends AbstractItem {

    final String key3;
    final String title;
    final String summary;
    private boolean enabled;


    public FilterOptionItem(String title, boolean enabled) {
        // Keeps the unlocalised option name so that getKey and getId stay the same whatever
        // language the resolved title is in.
        this.key3 = title;

        int titleId;
        int summaryId = 0;
        // The match is exact and case-sensitive, and a null title throws NullPointerException
        // here. "withPhoto" and "onlySuitable" reuse their title resource as the summary.
        switch (title) {
            case "withPhoto":
                titleId = R.string.mm_with_photo;
                summaryId =  R.string.mm_with_photo;
                break;
            case "confirmedOnly":
                titleId = R.string.mm_confirmed_only;
                summaryId =  R.string.mm_confirmed_only_short;
                break;
            case "onlySuitable":
                titleId = R.string.mm_only_suitable;
                summaryId =  R.string.mm_only_suitable;
                break;
            default:
                titleId = 0;
        }
        this.title = EyeGuideCFApp.getInstance().getApplicationContext().getString(titleId);
        this.summary = EyeGuideCFApp.getInstance().getApplicationContext().getString(summaryId);
        this.enabled = enabled;
    }

    @Override
    public String getKey() {
        return key3;
    }

    @Override
    public String getId() {
        return key3;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Item copy() {
        return null;
    }
}
