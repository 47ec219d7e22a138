/*
 * Binds a FilterOptionItem to a checkbox row and keeps three things in step: the item's enabled
 * flag, the checkbox state and a bold or regular title. Tapping the row toggles the checkbox, and
 * the checkbox listener writes the new state back to the item. bind must run before any click or
 * check event, because both listeners dereference option.
 */
package de.teldatix.android.eyeguidecf.list.filter;

import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.BaseHolder;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;

public class OptionCheckHolder extends BaseHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    final TextView titleView;
    final CheckBox checkBox;
    final ImageView imageView;

    FilterOptionItem option;
    // Set while binding so the checkbox listener ignores programmatic changes
    private boolean updating = false;

    public OptionCheckHolder(View v) {
        super(v, 3);
        titleView = ViewFinder.findTextView(v, R.id.list_item_theme_check_text);
        checkBox = ViewFinder.findCheckBoxWithListener(v, R.id.list_item_theme_check_box, this);
        imageView = (ImageView) v.findViewById(R.id.static_ui_element_list_item_mode_image);
        // bindImage is empty, so the mode image stays hidden for the life of this holder.
        imageView.setVisibility(View.GONE);
        option = null;
        v.setOnClickListener(this);
    }

    private void updateTypeface() {
        // A bold title marks an enabled option. For example, after bind with enabled set to true
        // the title is shown in DEFAULT_BOLD.
        Typeface typeface = option.isEnabled() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        titleView.setTypeface(typeface);
    }

    @Override
    protected void bindImage(Item item) {
    }

    @Override
    public void bind(Item item) {
        option = (FilterOptionItem) item;
        titleView.setText(option.getTitle());
        // The typeface is set here directly because the guarded listener skips restyling during
        // bind.
        updateTypeface();
        updating = true;
        checkBox.setChecked(option.isEnabled());
        updating = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!updating) {
            option.setEnabled(isChecked);
            updateTypeface();
        }
    }

    @Override
    public void onClick(View v) {
        // The toggle is computed from the item's flag rather than the checkbox. The resulting
        // onCheckedChanged stores the flipped value and restyles the title.
        checkBox.setChecked(!option.isEnabled());
    }
}
