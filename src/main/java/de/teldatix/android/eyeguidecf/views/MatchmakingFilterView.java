/*
 * Shows a filter panel made of three option check boxes and a sectioned list of theme check rows,
 * each list section holding the themes of one parent theme. Theme choices live in selectedFilters,
 * keyed by parent theme id. Each change to a box or a row goes through notifyFilterChanged, which
 * builds a fresh Filter from the current state and hands it to the listener. The Filter given to
 * the constructor only seeds the initial state: restoreCheckState reads it for the boxes, and
 * refreshChecked reads it for each row as the row is bound.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.TitledItem;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionProvider;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.list.filter.FilterOptionItem;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.BaseHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.CategorySeparatorHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ListItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MatchmakingFilterView extends LinearLayout implements
		SectionCallback {

	private ListView list;
	private CheckBox photoCheckBox;
	private CheckBox relevantCheckBox;
	private CheckBox confirmedCheckBox;
	/**
	 * Shown while the "only suitable" box is checked.
	 */
	private View overlay;

	/**
	 * These mirror the three option boxes and are read by notifyFilterChanged.
	 */
	private boolean withPhoto;
	private boolean onlySuitable;
	private boolean confirmedOnly;
	/**
	 * Each value lists the selected child theme keys of one parent id; onCheckChanged drops a
	 * parent entry once its list becomes empty.
	 */
	private HashMap<String, List<String>> selectedFilters = new HashMap<String, List<String>>();
	/**
	 * Starts as the constructor's filter, is replaced by every filter notifyFilterChanged builds,
	 * and is null after reset.
	 */
	private Filter filter;

	/**
	 * While this is null, notifyFilterChanged builds nothing and leaves the stored filter
	 * untouched.
	 */
	FilterChangedListener filterChangedListener;

	public MatchmakingFilterView(Context context, Filter filter) {
		super(context);
		this.filter = filter;
		// The filter must be assigned before inflating, because restoring the box states reads it.
		inflateLayout(context);
	}

	public void setFilterChangedListener(
			FilterChangedListener filterChangedListener) {
		this.filterChangedListener = filterChangedListener;
	}

	/**
	 * Returns the option's enabled flag and applies it to the box; returns false without touching
	 * the box when the filter, the box or the option is missing.
	 */
	private boolean restoreCheckState(CheckBox checkBox, String optionName) {
		if (this.filter != null && checkBox != null) {
			FilterOptionItem option = this.filter.getOption(optionName);
			if (option != null) {
				checkBox.setChecked(option.isEnabled());
				return option.isEnabled();
			}
		}
		return false;
	}

	/**
	 * Builds a new Filter with the three flags, then adds one option per parent theme, titled with
	 * the parent's DETAIL record. The new filter is stored before the listener is called.
	 */
	private void notifyFilterChanged() {
		if (filterChangedListener != null) {
			Filter filter = new Filter();
			filter.setFlag("withPhoto", withPhoto);
			filter.setFlag("confirmedOnly", confirmedOnly);
			filter.setFlag("onlySuitable", onlySuitable);
			// Theme choices are left out while only suitable entries are wanted, but
			// selectedFilters is kept, so they come back once the box is unchecked.
			if (!onlySuitable) {
				for (String key : selectedFilters.keySet()) {
					List<String> option = selectedFilters.get(key);
					filter.addOption(new ThemeQuery().findOne(LoadMode.DETAIL, key)
							.getTitle(), option, new ThemeQuery().findOne(
							LoadMode.DETAIL, key).getTitle());
					if (option == null || option.size() == 0)
						AppLogger.error("filterChanged error. sublist empty "
								+ option);
				}
			}
			this.filter = filter;
			filterChangedListener.onFilterChanged(filter, onlySuitable);
		}
	}

	/**
	 * Adds one section per configured theme key, each with no sorting. A section whose creation
	 * throws is printed and skipped, and the rest are still added.
	 */
	private SectionedListAdapter createAdapter() {
		SectionSortAdapter content = new SectionSortAdapter(true);
		for (String key : AppConfig.getMatchMakingFilterThemes()) {
			try {
				content.addSection(new ThemeQuery(key), SortOrder.NONE, 0, this,
						new SectionTitleProvider());
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return content.createAdapterFor(new ThemeListAdapter());
	}

	private void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this view itself, so the lookups below search
		// this view's children.
		View root = inflater.inflate(R.layout.component_dialog_matchmaking_filter, this, true);

		this.list = (ListView) root.findViewById(R.id.list);
		this.overlay = root.findViewById(R.id.overlay);

		this.list.setAdapter(createAdapter());

		// CheckBox:_________________________________________________________
		this.photoCheckBox = (CheckBox) root
				.findViewById(R.id.photo);
		// The state is restored before the listener is attached, so restoring does not fire a
		// notification.
		withPhoto = restoreCheckState(photoCheckBox, "withPhoto");
		this.photoCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						withPhoto = isChecked;
						notifyFilterChanged();
					}
				});

		this.relevantCheckBox = (CheckBox) root
				.findViewById(R.id.relevant);
		onlySuitable = restoreCheckState(relevantCheckBox, "onlySuitable");
		// Keeps the overlay in step with the restored flag, which the listener would otherwise
		// only set on the next change.
		overlay.setVisibility(onlySuitable ? View.VISIBLE : View.GONE);
		this.relevantCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						onlySuitable = isChecked;
						overlay.setVisibility(isChecked ? View.VISIBLE
								: View.GONE);
						notifyFilterChanged();
					}
				});

		this.confirmedCheckBox = (CheckBox) root
				.findViewById(R.id.confirmed);
		confirmedOnly = restoreCheckState(confirmedCheckBox, "confirmedOnly");
		this.confirmedCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						confirmedOnly = isChecked;
						notifyFilterChanged();
					}
				});

	}

	/**
	 * Theme choices and the stored filter are dropped first, so notifications fired by the
	 * boxes carry no old theme choices. A final notification reports the cleared state.
	 */
	public void reset() {
		selectedFilters.clear();
		this.filter = null;
		// setChecked fires a box's listener only when its state actually changes, so these lines
		// send between zero and three notifications before the final one.
		photoCheckBox.setChecked(false);
		relevantCheckBox.setChecked(false);
		confirmedCheckBox.setChecked(false);
		// A new adapter rebinds every row, and each row reads its check state from the now empty
		// selectedFilters.
		list.setAdapter(createAdapter());
		notifyFilterChanged();
	}

	/**
	 * Receives the newly built filter together with the "only suitable" flag.
	 */
	public interface FilterChangedListener {
		public void onFilterChanged(Filter filter, boolean onlySuitable);
	}

	/**
	 * Items that are TitledItem get type 1, with the separator layout and holder; all other items
	 * get type 0, with a theme check row.
	 */
	public final class ThemeListAdapter extends ListItemAdapter {

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(Item item) {
			if (item instanceof TitledItem) {
				return 1;
			}
			return 0;
		}

		@Override
		public int getLayoutRes(int viewTypes) {
			switch (viewTypes) {
			case 0:
				return R.layout.list_item_matchmaking;
			case 1:
				return R.layout.list_item_catergory_separator;
			default:
				break;
			}
			// Only types 0 and 1 are produced by getItemViewType, so -1 is not reached in
			// practice.
			return -1;
		}

		/**
		 * Reuses the holder stored on the recycled view under this type's tag id. A new holder is
		 * created and stored when none is there or it has another class; unknown types yield null.
		 */
		@Override
		protected BaseHolder createHolderForType(int viewType, View view) {
			int tagId = getTagId(viewType);
			BaseHolder holder = null;
			Object viewHolder = view.getTag(tagId);
			switch (viewType) {
			case 0:
				if (viewHolder == null || !(viewHolder instanceof ThemeCheckViewHolder)) {
					holder = new ThemeCheckViewHolder(view);
					view.setTag(tagId, holder);
				} else {
					holder = (ThemeCheckViewHolder) viewHolder;
				}
				break;
			case 1:
				if (viewHolder == null || !(viewHolder instanceof CategorySeparatorHolder)) {
					holder = new CategorySeparatorHolder(view);
					view.setTag(tagId, holder);
				} else {
					holder = (CategorySeparatorHolder) viewHolder;
				}
				break;
			}
			return holder;
		}

		@Override
		public boolean isSeparatorType(int viewTypes) {
			// Returns false for every type, including the separator type 1.
			return false;
		}

		@Override
		public int getTagId(int viewTypes) {
			switch (viewTypes) {
			case 0:
				return R.id.list_item_theme_check_text;
			case 1:
				return R.id.list_item_category_separator_tag_id;
			default:
				break;
			}
			return -1;
		}

	}

	/**
	 * One theme row. A click on the row flips its box, and a box change updates selectedFilters
	 * through onCheckChanged unless a bind is in progress.
	 */
	final class ThemeCheckViewHolder extends BaseHolder implements
			OnClickListener {
		private final CheckBox checkBox;
		/**
		 * Null until the first bind; onCheckChanged reads its key and parent id.
		 */
		private ThemeRecord item;
		// suppresses the check listener while the holder is being bound
		private boolean binding = false;

		public ThemeCheckViewHolder(View parent) {
			super(parent, 0);
			this.checkBox = ViewFinder.findCheckBox(parent,
					R.id.list_item_theme_check_box);

			this.item = null;
			// Making the whole row clickable lets a tap outside the box toggle it too, through
			// onClick.
			parent.setOnClickListener(this);
			this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (!binding)
						onCheckChanged(isChecked);
				}
			});
		}

		/**
		 * When the stored filter marks this theme as selected, records it in selectedFilters; this
		 * is how the constructor's filter reaches the rows, one row at a time as rows are bound.
		 */
		private void refreshChecked() {
			if (this.item != null && filter != null
					&& filter.isSelected(this.item.getKey())) {
				onCheckChanged(true);
			}

		}

		/**
		 * Example: with selectedFilters {p: [a]}, row "a" under parent p ends checked and row "b"
		 * ends unchecked; a row whose parent has no entry stays unchecked.
		 */
		@Override
		public void bind(Item item) {
			this.binding = true;
			if (item instanceof ThemeRecord) {
				this.item = (ThemeRecord) item;
				this.checkBox.setText(this.item.getTitle());
				refreshChecked();
				// A recycled holder may still show the previous row's state, so the box is cleared
				// before the real state is applied.
				this.checkBox.setChecked(false);
				if (MatchmakingFilterView.this.selectedFilters.containsKey(this.item.getParentId())) {
					List<String> matchlist = MatchmakingFilterView.this.selectedFilters.get(
							this.item.getParentId());
					if (matchlist != null) {
						this.checkBox.setChecked(matchlist
								.contains(this.item.getKey()));
					} else {
						this.checkBox.setChecked(false);
					}
				}
			}
			this.binding = false;
		}

		@Override
		public void onClick(View view) {
			this.checkBox.setChecked(!this.checkBox.isChecked());
		}

		/**
		 * Adds the key when checked and removes it when unchecked, creating the parent list on
		 * demand. It notifies only when the list really changes, so repeated calls with the same
		 * state do nothing. Example: {p: [a]} and unchecking a leaves an empty list, so p is
		 * removed and then listeners are notified.
		 */
		private void onCheckChanged(boolean isChecked) {
			List<String> matchlist = null;
			if (MatchmakingFilterView.this.selectedFilters.containsKey(this.item.getParentId())) {
				matchlist = MatchmakingFilterView.this.selectedFilters.get(this.item.getParentId());
			} else {
				matchlist = new ArrayList<String>();
				MatchmakingFilterView.this.selectedFilters.put(this.item.getParentId(), matchlist);
			}
			if (matchlist != null) {
				if (!isChecked && matchlist.contains(this.item.getKey())) {
					matchlist.remove(this.item.getKey());
					if (matchlist.size() == 0) {
						MatchmakingFilterView.this.selectedFilters.remove(this.item.getParentId());
					}
					notifyFilterChanged();
				} else if (isChecked && !matchlist.contains(this.item.getKey())) {
					matchlist.add(this.item.getKey());
					notifyFilterChanged();
				}
			}
		}

		/**
		 * Theme rows show no image.
		 */
		@Override
		protected void bindImage(Item entry) {
		}
	}

	/**
	 * Each of the three lookups returns the title of the entry's parent theme in LIST mode, so
	 * key, label and title are the same. Entries must be ThemeRecord or the cast throws; compare
	 * treats all entries as equal.
	 */
	class SectionTitleProvider implements SectionProvider {

		@Override
		public String getSectionKey(List<Item> origin, Item entry) {

			return new ThemeQuery().findOne(LoadMode.LIST, ((ThemeRecord) entry).getParentId()).getTitle();
		}

		@Override
		public String getSectionLabel(List<Item> origin, Item entry) {
			return new ThemeQuery().findOne(LoadMode.LIST, ((ThemeRecord) entry).getParentId()).getTitle();
		}

		@Override
		public String getSectionTitle(List<Item> origin, Item entry) {
			return new ThemeQuery().findOne(LoadMode.LIST, ((ThemeRecord) entry).getParentId()).getTitle();
		}

		@Override
		public int compare(Item item1, Item item2) {
			return 0;
		}

	}

	/**
	 * The section callbacks need no action here and are left empty.
	 */
	@Override
	public void onSectionChanged(ItemRepository itemRepository, List<Item> origin) {
	}

	@Override
	public void onEntriesSorted(List<SectionEntry> sectionItems) {
	}

	@Override
	public void onItemsAdded(List<Item> origin) {
	}

}
