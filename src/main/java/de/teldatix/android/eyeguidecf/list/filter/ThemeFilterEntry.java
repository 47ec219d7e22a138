/*
 * Builds a tree of theme filter entries below a theme and keeps its selection state as each
 * entry's own selected flag plus a list of selected value keys. buildChildren loads the child
 * themes of the entry's key and keeps only those with hits for the requested entity type. It
 * passes the current selection down to them and then empties the entry's own value list, so from
 * then on the children hold the selection. collectValues and collectSelected gather selected keys
 * back up, describeSelection turns them into a list of titles, and collapsedValues replaces a
 * fully selected subtree with its own key. reduceSelection combines these steps to shrink a
 * selection list for one theme.
 */
package de.teldatix.android.eyeguidecf.list.filter;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.appointments.LectureFilterQuery;
import de.teldatix.android.eyeguidecf.company.query.CompanyFilterQuery;
import de.teldatix.android.eyeguidecf.company.query.FirmListQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.company.query.ThemeCompanyQuery;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.MultiThemeJobQuery;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductTopicQuery;
import de.teldatix.android.eyeguidecf.appointments.Lecture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ThemeFilterEntry extends AbstractItem {
  /**
   * Returned by describeSelection while the entry has no children; buildChildren sets it to null
   * once it adds a child.
   */
  String summary;
  /**
   * Stays -1 until buildChildren counts hits; entries whose theme has flag 1024 get 0 even when
   * hits exist.
   */
  int hitCount = -1;
  /**
   * Selected keys below this entry, kept only until children are built; buildChildren empties it.
   */
  private ArrayList<String> selectedValues = new ArrayList();
  private String themeId = "";
  private String title = "";
  private ThemeFilterEntry parent = null;
  /**
   * True once an applied selection contains this entry's own key; only a null selection sets it
   * back to false.
   */
  boolean selected = false;
  /**
   * null until buildChildren runs; then the child entries that passed the hit filter, which may be
   * an empty list.
   */
  private ArrayList<ThemeFilterEntry> children;
  private ThemeRecord theme;

  /**
   * Accepts only a ThemeRecord. The values are copied into selectedValues, but selected stays
   * false even when the values contain the theme's own key.
   */
  public static ThemeFilterEntry create(Item item, Collection<String> values, String summary) {
    if (!(item instanceof ThemeRecord)) {
      throw new RuntimeException("entity is not theme");
    }

    ThemeRecord theme = (ThemeRecord) item;
    ThemeFilterEntry result = new ThemeFilterEntry();
    result.theme = theme;
    result.themeId = theme.getId();
    result.title = theme.getTitleText();
    if (values != null) {
      result.selectedValues.addAll(values);
    }
    result.summary = summary;

    return result;
  }

  @Override
  public String getId() {
    return themeId;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public Item copy() {
    return null;
  }

  public void clearSelection() {
    applySelection(null);
    summary = null;
  }

  /**
   * Unlike collectValues it leaves out this entry's own key, while each child contributes its own
   * key through collectValues.
   */
  public ArrayList<String> collectSelected() {
    ArrayList<String> result = new ArrayList();
    if (children != null) {
      for (ThemeFilterEntry entry : children) {
        result.addAll(entry.collectValues());
      }
    } else {
      if (selectedValues != null) {
        result.addAll(selectedValues);
      }
    }
    return result;
  }

  /**
   * With children, the text is rebuilt from the titles of all selected keys, loaded in one
   * ThemeQuery; this includes the entry's own key when it is selected. Without children, the
   * stored summary is returned, which may be null.
   */
  public String describeSelection() {
    if (children != null && children.size() > 0) {
      ArrayList<String> selectedKeys = collectValues();
      StringBuilder stringBuilder = new StringBuilder();

      if (selectedKeys.size() > 0) {

        ThemeQuery ids = new ThemeQuery(selectedKeys);
        ArrayList<Item> selectedThemes = ids.findAll(LoadMode.LIST);
        for (ThemeRecord theme : (ArrayList<ThemeRecord>) (ArrayList) selectedThemes) {
          stringBuilder.append(theme.getTitle()).append(", ");
        }
      }
      if (stringBuilder.length() > 0) {
        // Removes the ", " left after the last title.
        stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
      }

      return stringBuilder.toString();
    }
    return summary;
  }

  /**
   * Puts the entry's own key first when it is selected, then either the values of each child,
   * gathered recursively, or the stored values of an entry without built children.
   */
  public ArrayList<String> collectValues() {
    ArrayList<String> result = new ArrayList();
    if (selected) {
      result.add(getId());
    }
    if (children != null) {
      for (ThemeFilterEntry entry : children) {
        result.addAll(entry.collectValues());
      }
    } else {
      if (selectedValues != null) {
        result.addAll(selectedValues);
      }
    }
    return result;
  }

  /**
   * Counts a child as fully selected when its collapsed result is exactly one key; if every child
   * counts and this entry is selected, the result becomes this key alone. Example: a selected P
   * with leaf children A and B both selected gives [P], not [A, B]; if B is unselected the result
   * is [A].
   */
  public ArrayList<String> collapsedValues() {
    ArrayList<String> result = new ArrayList<String>();
    if (children != null) {
      if (children.size() > 0) {
        boolean selectionAllSelected = true;
        for (ThemeFilterEntry child : children) {
          List<String> childResult = child.collapsedValues();
          selectionAllSelected &= childResult.size() == 1;
          result.addAll(childResult);
        }
        if (selectionAllSelected && selected) {
          result.clear();
          result.add(getKey());
        }
      } else {
        if (selected) {
          result.add(getKey());
        }
      }
    } else {
      // Every level must have been built, as the recursive buildChildren in reduceSelection does;
      // a leaf then has an empty list, not null.
      throw new RuntimeException("this function should only be called on a fully populated filter entry tree");
    }
    return result;
  }

  public ThemeRecord getTheme() {
    return theme;
  }

  public boolean isRoot() {
    return parent == null;
  }

  /**
   * Builds only the direct children.
   */
  public List<ThemeFilterEntry> buildChildren(List<String> data, ThemeRecord theme, Class entityHint) {
    return buildChildren(data, theme, entityHint, false);
  }

  public List<ThemeFilterEntry> buildChildren(List<String> data, ThemeRecord theme, Class entityType, boolean recursive) {
    // Builds only once; later calls return the stored children, even when they pass different
    // arguments.
    if (children == null) {

      ThemeQuery themeQuery = new ThemeQuery(getKey());

      ArrayList<Item> temp = themeQuery.findAll(LoadMode.LIST);
      // Read before any children exist, so this is the entry's stored selectedValues, which each
      // new child filters against its own theme values.
      ArrayList<String> selection = collectSelected();

      children = new ArrayList<ThemeFilterEntry>();

      for (Item item : temp) {


        if (!(item instanceof ThemeRecord)) {
          throw new RuntimeException("entity is not theme");
        }

        ThemeRecord currentTheme = (ThemeRecord) item;

        ThemeFilterEntry entry = new ThemeFilterEntry();
        entry.theme = currentTheme;
        entry.themeId = currentTheme.getId();

        // query counting the entities of the requested type below this theme
        QueryProvider entityQuery = null;
        // Which query counts hits depends on entityType and on whether the child theme carries
        // that kind of entity. A child that does not is skipped, except for Contact, where it is
        // kept without a count. For companies, the child theme's id is combined with the given
        // theme's key; without a given theme only the child theme is queried.
        if (entityType == Stand.class && currentTheme.isHatCompanies()) {
          if (theme != null && theme.hasFlag(64) && data != null && !data.isEmpty()) {

            ArrayList<List<String>> topicList = new ArrayList<List<String>>();
            List<String> onlyCurrentTopic = new ArrayList<String>();
            onlyCurrentTopic.add(entry.themeId);
            topicList.add(onlyCurrentTopic);
            entityQuery = new FirmListQuery(new CompanyFilterQuery(topicList, new ArrayList<FilterCondition>()), new ThemeCompanyQuery(theme.getKey()));
          } else if (theme != null) {

            List<List<String>> themes = new ArrayList<List<String>>();
            themes.add(Collections.singletonList(theme.getKey()));
            themes.add(Collections.singletonList(entry.themeId));
            entityQuery = new CompanyFilterQuery(themes, new ArrayList<FilterCondition>());
          } else {
            entityQuery = new ThemeCompanyQuery(currentTheme.getId());
          }
        } else {
          if (entityType == Product.class && currentTheme.isHatProducts()) {
            List<List<String>> param = new ArrayList();
            ArrayList<String> paramList = new ArrayList();
            paramList.add(entry.themeId);
            param.add(paramList);
            if (theme != null) {
              param.add(Collections.singletonList(theme.getKey()));
            }
            entityQuery = new ProductTopicQuery(param, new ArrayList<FilterCondition>());
          } else if (entityType == Job.class && currentTheme.isHatJobs()) {
            List<List<String>> param = new ArrayList();
            ArrayList<String> paramList = new ArrayList();
            paramList.add(entry.themeId);
            param.add(paramList);
            if (theme != null) {
              param.add(Collections.singletonList(theme.getKey()));
            }
            entityQuery = new MultiThemeJobQuery(param, Collections.<FilterCondition>emptyList());
          } else if (entityType == Lecture.class && currentTheme.isHatLectures()) {

            List<List<String>> param = new ArrayList();
            ArrayList<String> paramList = new ArrayList();
            paramList.add(entry.themeId);
            param.add(paramList);
            if (theme != null) {
              param.add(Collections.singletonList(theme.getKey()));
            }
            entityQuery = new LectureFilterQuery(param, new ArrayList<FilterCondition>());
          } else if (entityType == Contact.class) {
            // contacts are listed without counting hits
          } else {
            continue;
          }
        }
        if (entityQuery != null) {
          // Children with no matching rows are dropped. A theme with flag 1024 keeps its row but
          // gets 0, which CheckViewHolder does not display.
          entry.hitCount = CursorValues.countRows(entityQuery.createQuery());
          if (entry.hitCount <= 0) {
            continue;
          }
          if (currentTheme.hasFlag(1024)) {
            entry.hitCount = 0;
          }
        }
        entry.title = currentTheme.getTitleText();
        entry.parent = this;
        // Passes the parent's stored selection down, so a key selected at the parent either marks
        // the child selected or goes into the child's own values.
        entry.applySelection(selection);
        if (recursive) {
          // Each level of a recursive build gets the same data, given theme and entity type.
          entry.buildChildren(data, theme, entityType, recursive);
        }
        children.add(entry);
        summary = null;
      }
      // The selection now lives in the children, where collectSelected reads it.
      this.selectedValues.clear();
    }
    return children;
  }

  /**
   * For a non-null selection, this theme's values found in the selection, minus the entry's own
   * key, are appended to the stored values; selected can be set but is never cleared here. null
   * clears both. Children get the same selection recursively.
   */
  protected void applySelection(Collection<String> selection) {
    if (selection != null) {

      List<String> themeValues = Filter.themeValues(this.theme);
      ArrayList<String> tmpStrList = new ArrayList<String>();
      for (String value : themeValues) {
        if (selection.contains(value)) {
          if (!value.equals(getKey())) {
            tmpStrList.add(value);
          }
        }
      }
      selectedValues.addAll(tmpStrList);

      if (selection.contains(getKey())) {
        selected = true;
      }
    } else {
      selected = false;
      selectedValues.clear();
    }
    if (children != null) {
      for (ThemeFilterEntry child : children) {
        child.applySelection(selection);
      }
    }
  }


  @Override
  public String getKey() {
    return themeId;
  }

  /**
   * null or a single value is returned unchanged. Otherwise a full tree is built for the theme
   * with Contact as the entity type, so no hit count drops a child, and the selection is applied
   * down the tree. The collapsed keys are then returned, or null when the theme is unknown.
   */
  public static List<String> reduceSelection(String theme, List<String> selection) {
    if (selection != null && selection.size() > 1) {
      ThemeRecord record = Repository.getThemeDetail(theme);
      if (record == null) {
        AppLogger.info("unknown theme '" + theme + "'");
        return null;
      }
      ThemeFilterEntry update = ThemeFilterEntry.create(record, selection, null);
      update.buildChildren(null, null, Contact.class, true);
      return update.collapsedValues();
    } else {
      return selection;
    }
  }

}
