/*
 * Shows a clickable summary of a Filter: a default placeholder when the filter is empty, otherwise
 * a row of bold text items for its themes, non-empty conditions and enabled options. showFilter
 * rebuilds the row on each call and remembers the filter. The select and reset listeners pass that
 * filter on to the registered FilterActionHandler, and reset also forgets it and switches back to
 * the placeholder. init runs from both constructors and looks up the views that the listeners and
 * showFilter depend on.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.list.filter.FilterOptionItem;

import java.util.Collection;
import java.util.Map;

public final class FilterPreview extends LinearLayout {

  /**
   * Callback for the owner of this view; both methods receive the filter that was last shown,
   * which may be null after a reset.
   */
  public interface FilterActionHandler {

    void onFilterReset(Filter filter);

    void onFilterSelected(Filter filter);

  }

  Filter currentFilter = null;
  LinearLayout itemsContainer;
  FilterActionHandler actionHandler = null;
  View defaultItemLayout;
  View itemsLayout;

  final OnClickListener selectListener = new OnClickListener() {
    @Override
    public void onClick(final View v) {
      if (actionHandler != null) {
        actionHandler.onFilterSelected(currentFilter);
      }
    }
  };

  /**
   * The handler is called before currentFilter is cleared, so it still receives the filter being
   * reset; the view then falls back to the placeholder without touching the item children.
   */
  final OnClickListener resetListener = new OnClickListener() {
    @Override
    public void onClick(final View v) {
      if (actionHandler != null) {
        actionHandler.onFilterReset(currentFilter);
      }
      currentFilter = null;
      itemsLayout.setVisibility(View.GONE);
      defaultItemLayout.setVisibility(View.VISIBLE);
    }
  };

  public FilterPreview(final Context context) {
    super(context);
    init();
  }

  public FilterPreview(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * Removes every child except the last one; items are always inserted at index 0, so they pile up
   * in front of that last child and are the ones removed here.
   */
  void clearItems() {
    if (itemsContainer.getChildCount() <= 1) {
      return;
    }
    itemsContainer.removeViews(0, itemsContainer.getChildCount() - 1);
  }

  /**
   * Item margins are raw pixels, 10 on the left and right, and every item triggers the select
   * callback when tapped.
   */
  TextView createItemView(final String str) {
    final TextView itemView = new TextView(getContext());
    itemView.setText(str);
    itemView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_color));
    itemView.setTypeface(Typeface.DEFAULT_BOLD);
    final LayoutParams itemLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    itemLayoutParams.setMargins(10, 0, 10, 0);
    itemLayoutParams.gravity = Gravity.CENTER_VERTICAL;
    itemView.setLayoutParams(itemLayoutParams);
    itemView.setOnClickListener(selectListener);
    return itemView;
  }

  public Filter getCurrentFilter() {
    return currentFilter;
  }

  /**
   * Inflating with this view as the root attaches the layout and returns this view, so the click
   * listener and the theme's selectable background apply to the whole preview.
   */
  private void init() {
    currentFilter = null;
    actionHandler = null;
    final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(R.layout.view_filter_preview, this);
    view.setOnClickListener(selectListener);
    final TypedValue outValue = new TypedValue();
    EyeGuideCFApp.getInstance().getTheme()
        .resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    view.setBackgroundResource(outValue.resourceId);

    ViewFinder.findView(view, R.id.view_filter_preview_add_image).setOnClickListener(selectListener);
    ViewFinder.findView(view, R.id.view_filter_preview_reset_image).setOnClickListener(resetListener);

    defaultItemLayout = ViewFinder.findView(view, R.id.view_filter_preview_default_item_layout);
    itemsLayout = ViewFinder.findView(view, R.id.view_filter_preview_items_layout);
    // The items row stays hidden until showFilter is given a non-empty filter.
    itemsLayout.setVisibility(View.GONE);

    itemsContainer = ViewFinder.findLinearLayout(view, R.id.view_filter_preview_items_container);
  }

  public void setFilterPreviewActionHandler(final FilterActionHandler actionHandler) {
    this.actionHandler = actionHandler;
  }

  /**
   * filter must not be null, since isEmpty is called on it. Each item is inserted at index 0, so
   * the row shows options first, then conditions, then themes, and each group appears in reverse
   * iteration order.
   */
  public void showFilter(final Filter filter) {
    currentFilter = filter;
    clearItems();
    if (filter.isEmpty()) {
      itemsLayout.setVisibility(View.GONE);
      defaultItemLayout.setVisibility(View.VISIBLE);
    } else {
      itemsLayout.setVisibility(View.VISIBLE);
      defaultItemLayout.setVisibility(View.GONE);

      for (final String title : filter.getThemeTitles()) {
        if (TextUtils.isEmpty(title)) {
          continue;
        }
        // A title that covers more than one theme is shown as its title with the count, e.g. "Foo
        // (3)"; with a count of one the single theme record is looked up instead and its own title
        // text is shown.
        final int id = filter.getThemeCount(title);
        if (id > 1) {
          final TextView itemView = createItemView(title + " ("
              + Integer.toString(id) + ")");
          itemsContainer.addView(itemView, 0);
        } else {
          final Collection<String> themes = filter.getThemeIds(title);
          if (themes != null && !themes.isEmpty()) {
            // Takes whichever id the collection yields first; if findOne returns no record,
            // nothing is shown for this title.
            final String queryId = (String) themes.toArray()[0];
            final ThemeRecord theme = (ThemeRecord) new ThemeQuery().findOne(LoadMode.LIST, queryId);
            if (theme != null) {
              final TextView itemView = createItemView(theme.getTitleText());
              itemsContainer.addView(itemView, 0);
            }
          } else {
            // With no theme ids for the title, no item is added, and the log line lists every
            // known title to help trace the inconsistency.
            final Collection<String> titles = filter.getThemeTitles();
            final StringBuilder b = new StringBuilder(
                "FilterPreview Error: cannot find sub themes by id for title: " + title + " ");
            if (titles != null && titles.size() > 0) {
              b.append("theme titles found: ");
              for (final String t : titles) {
                b.append(t);
                b.append(" ");
              }
            }
            AppLogger.error(b.toString());
          }
        }
      }
      // Keys are used as string resource ids for the label, e.g. a condition with value "5" shows
      // as "<label> (5)"; conditions with an empty value are skipped.
      for (final Map.Entry<Integer, FilterCondition> entry : filter.getConditions()) {
        if (TextUtils.isEmpty(entry.getValue().getValue())) {
          continue;
        }
        final TextView itemView = createItemView(getResources().getString(entry.getKey()) + " ("
            + entry.getValue().getValue() + ")");
        itemsContainer.addView(itemView, 0);
      }

      // Only enabled options add an item, and each is shown by its summary text.
      for (final FilterOptionItem o : filter.getOptions()) {
        if (o.isEnabled()) {
          final TextView itemView = createItemView(o.getSummary());
          itemsContainer.addView(itemView, 0);
        }
      }
    }
  }

}
