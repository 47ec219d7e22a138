// Stand-in for the PullToRefresh-ListView library (eu.erikw), which no registry serves.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a header row: pulled down from the top past a threshold and released, it shows
 * the refreshing text and calls its OnRefreshListener; onRefreshComplete() ends the refresh. Item
 * clicks report positions without the header row.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private enum State { PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

    private final TextView header;
    private CharSequence pullText = "Pull to refresh", releaseText = "Release to refresh", refreshingText = "Refreshing";
    private OnRefreshListener listener;
    private State state = State.PULL_TO_REFRESH;
    private float downY = -1;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad, pad, pad);
        addHeaderView(header, null, false);
        setState(State.PULL_TO_REFRESH);
    }

    /** Item clicks are passed on with positions counted from the first item, not from the header row. */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        listener = onRefreshListener;
    }

    public void setTextPullToRefresh(CharSequence text) {
        pullText = text;
        setState(state);
    }

    public void setTextReleaseToRefresh(CharSequence text) {
        releaseText = text;
        setState(state);
    }

    public void setTextRefreshing(CharSequence text) {
        refreshingText = text;
        setState(state);
    }

    /** Ends a refresh: the header shows the pull text again. */
    public void onRefreshComplete() {
        setState(State.PULL_TO_REFRESH);
    }

    private void setState(State newState) {
        state = newState;
        header.setText(state == State.REFRESHING ? refreshingText : state == State.RELEASE_TO_REFRESH ? releaseText : pullText);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state != State.REFRESHING) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (downY >= 0) {
                        setState(event.getY() - downY > header.getHeight() * 1.5f ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (state == State.RELEASE_TO_REFRESH) {
                        setState(State.REFRESHING);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    downY = -1;
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
