// Stand-in for the android-wheel widget library (kankan.wheel.widget), which no registry serves.
package kankan.wheel.widget.adapters;

import android.database.DataSetObserver;

/** The items a wheel shows. */
public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemLabel(int index);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
