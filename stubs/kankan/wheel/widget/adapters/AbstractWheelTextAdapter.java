// Stand-in for the android-wheel widget library (kankan.wheel.widget), which no registry serves.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

/** A wheel adapter whose items are texts. */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    protected final Context context;
    private final DataSetObservable observers = new DataSetObservable();
    private int textSize;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    protected abstract CharSequence getItemText(int index);

    /** The items' text size in sp; 0 leaves the wheel's own size. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    @Override
    public CharSequence getItemLabel(int index) {
        return index >= 0 && index < getItemsCount() ? getItemText(index) : null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }

    /** Tells the wheels that show this adapter that its items changed. */
    protected void notifyDataChangedEvent() {
        observers.notifyChanged();
    }
}
