// Stand-in for the android-wheel widget library (kankan.wheel.widget), which no registry serves.
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A small wheel: shows the current item with its neighbours above and below; a tap above the
 * middle turns to the previous item, a tap below it to the next one.
 */
public class WheelView extends View {
    private WheelViewAdapter adapter;
    private int currentItem;
    private boolean scrolling;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateWheel(true);
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        setMinimumHeight((int) (paint.getTextSize() * 4));
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = viewAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        invalidateWheel(true);
    }

    public WheelViewAdapter getViewAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // An out-of-range index is clamped into range here: 12 with 10 items gives 9. The
        // android-wheel wheel ignores such an index unless it is cyclic.
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** Ends a running scroll at the current item. */
    public void stopScrolling() {
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    /** Redraws the wheel; the current item is kept inside the adapter's range. */
    public void invalidateWheel(boolean clearCaches) {
        // clearCaches is ignored here, because no item views are cached.
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Each tap moves exactly one item, with no dragging or fling as in android-wheel. On a
            // view 100 px high, a tap at y=30 gives -1 and a tap at y=70 gives +1.
            setCurrentItem(currentItem + (event.getY() < getHeight() / 2f ? -1 : 1));
            stopScrolling();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null) {
            return;
        }
        if (adapter instanceof AbstractWheelTextAdapter && ((AbstractWheelTextAdapter) adapter).getTextSize() > 0) {
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, ((AbstractWheelTextAdapter) adapter).getTextSize(), getResources().getDisplayMetrics()));
        }
        float line = paint.getTextSize() * 1.4f;
        float middle = getHeight() / 2f + paint.getTextSize() / 3f;
        // Only three items are drawn, the current one and one on each side, where android-wheel
        // shows five by default.
        for (int offset = -1; offset <= 1; offset++) {
            CharSequence label = adapter.getItemLabel(currentItem + offset);
            if (label != null) {
                paint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
                canvas.drawText(label.toString(), getWidth() / 2f, middle + offset * line, paint);
            }
        }
    }
}
