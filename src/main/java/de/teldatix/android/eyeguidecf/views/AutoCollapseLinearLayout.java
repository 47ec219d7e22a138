/*
 * Layout that shows views added through addContentView or addPinnedView in an inflated inner
 * LinearLayout, plus a toggle button. When more non-pinned children exist than maxVisibleChildren,
 * the extra ones are hidden and the button offers to show them. When collapsed is true, all
 * children are shown and the button offers show_less. updateToggleState applies the current state.
 * It runs from onFinishInflate, setState and clicks, not when views are added, so callers add
 * views and then call setState. The limit comes from AppConfig and is static, so it is shared by
 * every instance.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;

import java.util.ArrayList;

public class AutoCollapseLinearLayout extends FrameLayout {
    /**
     * -1 disables collapsing. Each instance's initViews overwrites this shared value.
     */
    public static int maxVisibleChildren = -1;
    private boolean collapsed = false;
    private LinearLayout contentLayout;
    private TextView toggleButton;
    private ArrayList<View> pinnedViews;
    private ToggleListener toggleListener;
    private void initViews(Context context) {
        maxVisibleChildren = AppConfig.getCategoryListMaxCount();
        LayoutInflater layoutInflater;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so rootView is this layout and the lookups search the
        // inflated children.
        View rootView = layoutInflater.inflate(R.layout.view_auto_collapse_linear_layout, this, true);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
        toggleButton = (TextView) rootView.findViewById(R.id.toggle_btn);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleClicked();
            }
        });
    }

    public AutoCollapseLinearLayout(Context context) {
        super(context);
        initViews(context);
    }

    public AutoCollapseLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AutoCollapseLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public AutoCollapseLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void showAllChildren() {
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            contentLayout.getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    private void collapseChildren() {
        int visibleCount = 0;
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            // Pinned children are not counted and always stay visible. Example: limit 3, five
            // children: three shown, two hidden.
            boolean pinned = pinnedViews != null && pinnedViews.contains(contentLayout.getChildAt(i));
            if(!pinned) {
                visibleCount++;
            }
            // With no pinned views and a limit of 3, children 0 to 2 reach counts 1 to 3 and stay
            // visible. Child 3 reaches 4 and is hidden.
            if(!pinned && visibleCount > maxVisibleChildren) {
                contentLayout.getChildAt(i).setVisibility(View.GONE);
            } else {
                contentLayout.getChildAt(i).setVisibility(View.VISIBLE);
            }
            contentLayout.getChildAt(i).requestLayout();
        }
    }

    /**
     * toggleListener is called without a null check, so setToggleListener must be called before
     * the button can be clicked.
     */
    private void onToggleClicked() {
        collapsed = !collapsed;

        toggleListener.onToggled(collapsed);

        // updateToggleState below repeats this show or collapse for the same flag, and also
        // updates the button.
        if(!collapsed) {
            collapseChildren();
        } else {
            showAllChildren();
        }

        updateToggleState();
    }

    /**
     * Counts only non-pinned children, assuming each pinned view was also added to the content
     * layout. For example, 7 children with 2 pinned gives 5.
     */
    private int getRelevantChildCount() {
        if(pinnedViews != null) {
            return contentLayout.getChildCount() - pinnedViews.size();
        }

        return contentLayout.getChildCount();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateToggleState();
    }

    private void updateToggleState() {
        // With a limit of 3 and exactly 3 relevant children, the button is hidden and all children
        // are shown.
        if (maxVisibleChildren != -1 && getRelevantChildCount() > maxVisibleChildren) {
            if (collapsed) {
                showAllChildren();
                toggleButton.setVisibility(View.VISIBLE);
                toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navbarup, 0);
                toggleButton.setText(R.string.show_less);
            } else {
                collapseChildren();
                toggleButton.setVisibility(View.VISIBLE);
                toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navbardown, 0);
                // The count matches the hidden children: 5 children, limit 3 gives 5 - 3 = 2.
                toggleButton.setText(getContext().getString(R.string.show_more, getRelevantChildCount() - maxVisibleChildren));
            }
        } else {
            toggleButton.setVisibility(View.GONE);
            showAllChildren();
        }
    }

    /**
     * Must be called after the children are added, because adding views does not refresh
     * visibility or the button.
     */
    public void setState(boolean collapsed) {
        this.collapsed = collapsed;
        updateToggleState();
    }

    public void setToggleListener(ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    public void addContentView(View view) {
        contentLayout.addView(view);
    }

    /**
     * The pinned view is appended after the existing children and is never hidden or counted
     * toward the limit.
     */
    public void addPinnedView(View view) {
        if(pinnedViews == null) {
            pinnedViews = new ArrayList<>();
        }

        pinnedViews.add(view);
        addContentView(view);
    }

    public interface ToggleListener {
        void onToggled(boolean collapsed);
    }
}
