// Stand-in for the android-wheel widget library (kankan.wheel.widget), which no registry serves.
package kankan.wheel.widget.adapters;

import android.content.Context;

/** The whole numbers from min to max, both included. */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int min;
    private final int max;

    public NumericWheelAdapter(Context context, int min, int max) {
        super(context);
        this.min = min;
        this.max = max;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return Integer.toString(min + index);
    }

    @Override
    public int getItemsCount() {
        return max - min + 1;
    }
}
