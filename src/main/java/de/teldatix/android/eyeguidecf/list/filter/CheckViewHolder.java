/*
 * Binds one child theme filter entry into a checkbox row and turns checkbox changes into selection
 * changes on that entry. bind copies the entry's title, hit count and selection state into the
 * views, and it sets the check state with the listener suppressed so that binding is never handled
 * as a user change. onCheckedChanged asks the optional SelectionListener whether the new selection
 * may be applied: all of the theme's values when checked, null when unchecked. If the listener
 * refuses, it flips the box back, again with the listener suppressed. On Lollipop and later, the
 * checkbox tint separates full selection from partial or inactive selection, and the typeface
 * shows whether the entry itself is selected.
 */
package de.teldatix.android.eyeguidecf.list.filter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.BaseHolder;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.util.FontHelper;

import java.util.List;

/**
 * ThemeFilterAdapter creates this holder for view type 2 and reuses it through the view's tag.
 */
final class CheckViewHolder extends BaseHolder implements CompoundButton.OnCheckedChangeListener {

  final TextView titleView;
  final CheckBox checkBox;
  final TextView countView;

  final ImageView modeIcon;
  ThemeFilterEntry entry;
  private final int indentPx;
  private SelectionListener listener;
  /**
   * Set only while this class changes the check state itself; onCheckedChanged ignores every event
   * while it is true.
   */
  private boolean suppressListener = false;

  public CheckViewHolder(final View view) {
    // 2 is the same number that ThemeFilterAdapter returns as the view type for this holder.
    super(view, 2);

    titleView = ViewFinder.findTextView(view, R.id.list_item_theme_check_text);
    checkBox = ViewFinder.findCheckBoxWithListener(view, R.id.list_item_theme_check_box, this);
    countView = ViewFinder.findTextView(view, R.id.list_item_theme_check_count);
    modeIcon = ViewFinder.findImageView(view, R.id.static_ui_element_list_item_mode_image);

    this.entry = null;


    Resources res = view.getResources();
    int dp = 5;
    // Converts 10 dp to pixels for the current display, for example 20 px at density 2.0; it is
    // used as the checkbox's right padding when the mode icon is hidden.
    indentPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
  }

  @Override
  protected void bindImage(Item item) {
  }

  /**
   * Needs a bound entry; the title is bold only when the entry's own key is selected, whatever its
   * children hold.
   */
  private void updateTypeface() {
    if (entry.selected) {
      titleView.setTypeface(FontHelper.getBoldTypeface());
    } else {
      titleView.setTypeface(FontHelper.getRegularTypeface());
    }
  }

  /**
   * Can be used to allow or disallow selection changes; called after the check state has changed.
   * Returning false reverts the check state.
   */
  interface SelectionListener {
    boolean allowChange(CheckViewHolder holder, List<String> value);
  }

  public void setListener(SelectionListener listener) {
    this.listener = listener;
  }

  @SuppressLint("ResourceType")
  @Override
  public void bind(Item item) {
    this.entry = (ThemeFilterEntry) item;
    titleView.setText(entry.getTitle());

    updateTypeface();
    countView.setText("");
    // A count is shown only when the main config leaves the option on (it defaults to on) and the
    // count is positive; 0 and the initial -1 leave the field empty.
    if (EyeGuideCFApp.getInstance().getMainConfig().optBoolean("filterHitCountEnabled", true)) {
      if (entry.hitCount > 0) {
        countView.setText("" + entry.hitCount);
      }
    }

    boolean subsetSelected = false;
    List<String> subsetSelection = null;
    List<String> selection = null;

    // themes flagged 512 show the mode icon and may be partially selected
    if (entry.getTheme().hasFlag(512)) {
      // For an entry with children this holds the values selected among them, otherwise its stored
      // values; a non-empty list shows the box as checked even when the entry itself is not
      // selected.
      subsetSelection = entry.collectSelected();
      subsetSelected = subsetSelection != null && !subsetSelection.isEmpty();
      if (subsetSelected) {
        selection = Filter.themeValues(entry.getTheme());
      }
      modeIcon.setVisibility(View.VISIBLE);
      checkBox.setPadding(0, 0, 0, 0);
    } else {
      modeIcon.setVisibility(View.GONE);
      checkBox.setPadding(0, 0, indentPx, 0);
    }

    // Without this flag, setChecked would call onCheckedChanged and reapply a selection while the
    // row is only being bound.
    suppressListener = true;

    checkBox.setChecked(entry.selected || subsetSelected);
    suppressListener = false;
    boolean faded = false;
    // A flagged theme gets the active tint only when it is selected and its theme values outnumber
    // the subset by at most one. With 5 theme values, a subset of 4 gives 5 > 5, false, so the
    // tint is active; a subset of 3 gives 5 > 4, so it is faded. Unflagged themes always stay
    // active.
    if (entry.getTheme().hasFlag(512)) {
      if (subsetSelected) {
        if (entry.selected) {
          faded = selection == null || selection.size() > subsetSelection.size() + 1;
        } else {
          faded = true;
        }
      } else {
        faded = true;
      }
    }
    updateTint(!faded);
  }

  /**
   * Triggers onCheckedChanged like a user click unless the caller has set suppressListener.
   */
  public void toggle() {
    checkBox.setChecked(!checkBox.isChecked());
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (!suppressListener) {
      List<String> selection = null;
      if (isChecked) {
        // Checking selects every value of the theme; unchecking passes null, which applySelection
        // treats as clearing the entry and all its children.
        selection = Filter.themeValues(entry.getTheme());
      }
      // With no listener set, every change is accepted.
      boolean allowChange = listener != null ? listener.allowChange(this, selection) : true;
      if (allowChange) {
        entry.applySelection(selection);

        // Only checking restores the active tint here; unchecking keeps the current tint until the
        // next bind.
        if (isChecked) {
          updateTint(true);
        }

        updateTypeface();
      } else {
        // Reverts the refused change without entering this method again.
        suppressListener = true;
        toggle();
        suppressListener = false;
      }
    }
  }

  private void updateTint(boolean active){
    // Button tint lists need Lollipop or later; on older versions the checkbox keeps its default
    // look.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if(active) {
        TypedArray style = checkBox.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorControlActivated});
        int activeColor = style.getColor(0, Color.GREEN);
        // A TypedArray must be recycled after use; the color has already been read.
        style.recycle();

        tintCheckBox(checkBox, activeColor);
      } else {
        tintCheckBox(checkBox, Color.GRAY);
      }
    }
  }

  /**
   * Tints the checkbox with the theme's normal control color when unchecked.
   *
   * @param cb              The checkbox to be changed.
   * @param pressedColor   The color to be set for the checked state.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void tintCheckBox(CheckBox cb, int pressedColor) {


    // Any exception while reading the attribute or setting the tint is logged, and the checkbox
    // keeps its previous tint.
    try {
      TypedArray style = cb.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
      int normalColor = style.getColor(0, Color.GRAY);
      style.recycle();

      // Only enabled states have entries: enabled and unchecked uses the theme's normal color,
      // enabled and checked uses the given color.
      ColorStateList colorStateList = new ColorStateList(
          new int[][]{
              new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, // unchecked
              new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
          },
          new int[]{
              normalColor,
              pressedColor
          }
      );
      cb.setButtonTintList(colorStateList);//set the color tint list
    } catch (Exception e) {
      AppLogger.logException(e);
    }
  }
}
