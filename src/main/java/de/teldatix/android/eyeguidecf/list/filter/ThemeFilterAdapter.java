/*
 * Maps filter list items to one of four view types and creates or reuses the matching view holder.
 * Root theme entries get type 0 (InfoViewHolder), child theme entries type 2 (CheckViewHolder),
 * TextFilterItem type 1 and FilterOptionItem type 3. Types 2 and 3 share one layout and one tag
 * id, so a holder stored in the tag is reused only if it has the right class; otherwise a new
 * holder replaces the tag.
 */
package de.teldatix.android.eyeguidecf.list.filter;

import android.view.View;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.BaseHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ListItemFactoryBase;

final class ThemeFilterAdapter extends ListItemFactoryBase {

  public ThemeFilterAdapter() {
  }

  // view types: 0 info, 1 text filter, 2 theme check, 3 option check
  @Override
  public int getItemViewType(Item item) {
    if (item instanceof ThemeFilterEntry) {
      return ((ThemeFilterEntry) item).isRoot() ? 0 : 2;
    } else if (item instanceof TextFilterItem) {
      return 1;
    } else if (item instanceof FilterOptionItem) {
      return 3;
    }
    // Any other item gets -1, for which getLayoutRes and getTagId also return -1.
    return -1;
  }

  @Override
  protected BaseHolder createHolderForType(int viewType, View view) {
    int tagId = getTagId(viewType);
    Object tag = view.getTag(tagId);
    BaseHolder holder = null;

    // For an unknown type no case matches, and null is returned.
    switch (viewType) {
      case 0:
        if (tag == null || !(tag instanceof InfoViewHolder)) {
          holder = new InfoViewHolder(view);
          view.setTag(tagId, holder);
        } else {
          holder = (InfoViewHolder) tag;
        }
        break;
      case 2:
        // Types 2 and 3 share this tag id, so a view last used for an option row still holds an
        // OptionCheckHolder and gets a new CheckViewHolder here.
        if (tag == null || !(tag instanceof CheckViewHolder)) {
          holder = new CheckViewHolder(view);
          view.setTag(tagId, holder);
        } else {
          holder = (CheckViewHolder) tag;
        }
        break;
      case 3:
        if (tag == null || !(tag instanceof OptionCheckHolder)) {
          holder = new OptionCheckHolder(view);
          view.setTag(tagId, holder);
        } else {
          holder = (OptionCheckHolder) tag;
        }
        break;
      case 1:
        if (tag == null || !(tag instanceof TextFilterHolder)) {
          holder = new TextFilterHolder(view);
          view.setTag(tagId, holder);
        } else {
          holder = (TextFilterHolder) tag;
        }
        break;
    }

    return holder;
  }

  @Override
  public int getViewTypeCount() {
    // Must equal the number of distinct types that getItemViewType returns, 0 through 3.
    return 4;
  }

  @Override
  public int getLayoutRes(int type) {
    switch (type) {
      case 0:
        return R.layout.list_item_theme_info;
      case 1:
        return R.layout.list_item_filter_text_input;
      case 2:
        return R.layout.list_item_theme_check;
      case 3:
        // Option rows reuse the theme check layout and get their own holder class.
        return R.layout.list_item_theme_check;
    }
    return -1;
  }

  @Override
  public boolean isSeparatorType(int type) {
    return false;
  }

  public int getTagId(int type) {
    switch (type) {
      case 0:
        return R.id.list_item_theme_info_tag_id;
      case 1:
        return R.id.list_item_edit_text_tag_id;
      case 2:
      case 3:
        return R.id.list_item_theme_check_tag_id;
    }
    return -1;
  }
}
