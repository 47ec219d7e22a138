/*
 * Shows the companies at one or more stands named in the URI, or the result of a user filter,
 * using a sort order kept in the preferences between searches. The constructor reads the stand ids
 * from the "atStand" query parameter and the filter ids from the URI. createLoader stores the
 * chosen sort order and builds a single section, registering this object as the section callback.
 * onSectionChanged then sets filterActive, which isEditable combines with the "filterEnabled"
 * config flag. With exactly one stand and map routing enabled, getViewHelper installs an adapter
 * whose onBind wires each row's icons to MapManager routing from that stand.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.BaseHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.CompanyHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ItemAdapter;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ListItemAdapter;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ListItemFactoryBase;
import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.company.query.CompanyQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.company.query.ThemeCompanyQuery;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.NumericOrderSorter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.List;

import org.json.JSONObject;

class AtStandSearch extends BaseSearch implements SectionCallback, ItemAdapter.OnBindListener {

	final String[] standIds;
	final String[] filters;
	private boolean sortByCountry;
	/**
	 * Starts false and is recomputed on every onSectionChanged, so isEditable reflects only the
	 * most recent section load.
	 */
	boolean filterActive;
	
	public AtStandSearch (final Uri baseUri, ViewControllerHost callback) {
		super (baseUri, callback, loadSortOrder ());
		String standsString = baseUri.getQueryParameter ("atStand");
		if (!TextUtils.isEmpty (standsString)) {
			// several stands are separated by the unicode line separator
			standIds = standsString.split ("\u2028");
		}
		else {
			standIds = null;
		}
		filters = AppUriBuilder.idsFromUri (baseUri);
		// Read once here, so a later config change does not alter getSortModes for an existing
		// instance.
		sortByCountry = EyeGuideCFApp.getInstance ().getMainConfig ().optBoolean ("sortByCountryEnabled", false);
		filterActive = false;
	}

	/**
	 * Static because the constructor calls it in the super() argument, before any instance field
	 * exists. A missing or empty preference, or any exception from SortOrder.parse, yields
	 * AppConfig.defaultSortOrder; otherwise the stored string is parsed with HALL_AND_S_ORDER as
	 * the second argument.
	 */
	public static SortOrder loadSortOrder () {
		String oldValue = EyeGuideCFApp.getInstance ().getPrefStringOr ("lastSortOrder", "");
		if (!TextUtils.isEmpty (oldValue)) {
			try {
				return SortOrder.parse (oldValue, SortOrder.HALL_AND_S_ORDER);
			}
			catch (Exception exception) {
				return AppConfig.defaultSortOrder;
			}
		}
		return AppConfig.defaultSortOrder;
	}
	

	@Override
	public boolean isEditable () {
		// Filter editing needs both the global config flag and a result that set filterActive.
		return EyeGuideCFApp.getInstance ().getMainConfig ().optBoolean ("filterEnabled", false) && filterActive;
	}

	@Override
	public SortOrder[] getSortModes () {
		if (sortByCountry) {
			return new SortOrder[] { AppConfig.defaultSortOrder, SortOrder.HALL_AND_S_ORDER, SortOrder.COUNTRY };
		}
		else {
			return new SortOrder[] { AppConfig.defaultSortOrder, SortOrder.HALL_AND_S_ORDER };
		}
	}

	
	@Override
	public void onSearchDone () {
		// Replaces the BaseSearch behaviour, which always tracks: the list view is reported only
		// when the URI carried neither stand ids nor filter ids.
		if ((filters == null) && (standIds == null)) {
			AnalyticsTracker.getInstance ().trackListView (getLoaderClass ());
		}
	}


	@Override
	public String getSearchHint () {
		return EyeGuideCFApp.getInstance ().getString (R.string.search_text);
	}

	@Override
	public Class getLoaderClass () {
		return Stand.class;
	}
	
	@Override
	protected ItemAdapter getViewHelper () {
		// The single-stand check guarantees that standIds[0], used by both click handlers in
		// onBind, exists.
		if ((standIds != null) && standIds.length == 1 && AppConfig.isMapRoutingEnabled ()) {
			ListItemFactoryBase helper = new ListItemAdapter ();
			helper.setOnBindListener (this);
			return helper;
		}
		return super.getViewHelper ();
	}
	
	@Override
	protected Filter createDefaultFilter () {
		Filter filter = new Filter();
		// Both conditions start with an empty value; postcode matches by prefix and city matches
		// anywhere inside the value.
		filter.addCondition (R.string.plz_text, new FilterCondition ("FIRMEN", "PLZ", "", FilterCondition.CompareType.PRAFIX));
		filter.addCondition (R.string.city_text, new FilterCondition ("FIRMEN", "STADT", "", FilterCondition.CompareType.INNER));
		return filter;
	}
	
	
	@Override
	protected SectionSortAdapter createLoader (Filter filter, SortOrder sortOrder, String searchTerm) throws Exception {
		// remember the sort order for the next search
		EyeGuideCFApp.getInstance ().putStringPref ("lastSortOrder", sortOrder.toString ());
		SectionSortAdapter loader = new NumericOrderSorter (false); 
		// A non-empty user filter takes over completely, querying all stands and ignoring standIds
		// and filters; otherwise the URI's stands and ids restrict a CompanyQuery.
		if ((filter != null) && !filter.isEmpty ()) {
			loader.addSection (filter.queryFor (Stand.class), sortOrder, true, this);
		}
		else {
			loader.addSection (new CompanyQuery (null, standIds, filters), sortOrder, true, this);
		}
		return loader;
	}
	
	@Override
	public void onSectionChanged (ItemRepository repository, List<Item> items) {
		// For example, 9 items from a CompanyQuery leave filterActive false, while 10 items, or
		// any result from a ThemeCompanyQuery, set it true.
		filterActive = (repository instanceof ThemeCompanyQuery) || (items.size () >= 10);
	}

	@Override
	public Uri getUriFor (Item item) {
		if (item instanceof Stand) {
			return AppUriBuilder.companyUri (item.getId ());
		}
		else {
			return null;
		}
	}


	
	@Override
	public void onBind (BaseHolder holder, View view, final Item item) {
		if (holder instanceof CompanyHolder) {
			CompanyHolder companyHolder = (CompanyHolder) holder;
			// The navigation icon clears any existing route and navigates by the stand id; the
			// badge icon instead sets this stand as the destination from that stand id.
			companyHolder.setIconResIds (R.drawable.routing_destination, R.drawable.routing_start);
			companyHolder.getNavImage ().setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick (View v) {
					Stand stand = (Stand) item;
					MapManager mapManager = MapManager.getInstance ();
					// A route that is already active is reset before navigating again.
					if (mapManager.hasRoute ()) {
						mapManager.resetRoute ();
					}
					mapManager.navigateToName (standIds[0]);
					// After routing, the root stop's key and the tapped stand's title build the
					// URI that is opened.
					callback.getDataSource ().openUri (
							AppUriBuilder.idTitleUri (
									mapManager.getRootStop ().getKey (), stand.getTitle ()));
				}
			});
			companyHolder.getBadgeImage ().setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick (View v) {
					Stand stand = (Stand) item;
					MapManager mapManager = MapManager.getInstance ();
					// Recalculation is marked before the destination changes, and the destination
					// is set before the root stop is read for the URI.
					mapManager.markRecalc ();
					mapManager.setDestination (standIds[0], stand);
					callback.getDataSource ().openUri (
							AppUriBuilder.idTitleUri (
									mapManager.getRootStop ().getKey (), stand.getTitle ()));
				}
			});
		}
	}


	@Override
	protected void writeExtras (JSONObject searchData) {
		// NOP
	}

	
	@Override
	public void onItemsAdded (List<Item> items) {
		// NOP
	}

	
	@Override
	protected void readExtras (JSONObject searchData) {
		// NOP
	}

	
	@Override
	public String getSearchPrefix () {
		return "";
	}

	@Override
	public String getDescription () {
		return "";
	}

	@Override
	public String getLabel () {
		return "";
	}

	@Override
	public int getResultLimit () {
		return -1;
	}

	
	@Override
	protected boolean isAlphaFilterLocked () {
		return false;
	}

	
	@Override
	public void onEntriesSorted (List<SectionEntry> entries) {
		// NOP
	}

}
