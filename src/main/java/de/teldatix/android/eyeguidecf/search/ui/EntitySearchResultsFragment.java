/*
 * Runs one search string against each of twelve entity types, keeps only the types that return
 * matches, and shows each of them as a tab holding a list in a ViewPager. loadData builds results
 * as (class, adapter) pairs. prepareData then either shows the empty text or installs an
 * EntityPagerAdapter. createContentView must have run first, because it assigns pager, tabStrip
 * and emptyView and keeps the restore Bundle that prepareData hands to the adapter.
 * onSaveInstanceState writes the visible list's scroll state and page index, and instantiateItem
 * later reads them back. Every list reports clicks to onItemClick, which adds the query to the
 * entry's URI and opens it.
 */
package de.teldatix.android.eyeguidecf.search.ui;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionProvider;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.DateHeaderComparator;
import de.teldatix.android.eyeguidecf.sort.SearchResultSectionComparator;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.sort.TimeSlotComparator;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.poi.PoiType;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.provider.EntityQueryProvider;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.entitylist.ListHelper;
import de.teldatix.android.eyeguidecf.guide2015.view.IndexableListView;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.teldatix.android.eyeguidecf.fragments.BaseFragment;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.AbstractMap;
import java.util.ArrayList;

public final class EntitySearchResultsFragment
extends BaseFragment
implements AdapterView.OnItemClickListener
{
    /**
     * loadData walks this array in order and appends each non-empty result, so this order is the
     * tab order. EntityPagerAdapter also sizes its listViews array by this length, which bounds
     * every pager position.
     */
    private static final Class[] resultTypes =
    {
        Stand.class,
        PoiType.class,
        Lecture.class,
        ThemeRecord.class,
        Product.class,
        Vehicle.class,
        Brand.class,
        Link.class,
        PersonItem.class,
        PressInfo.class,
        Job.class,
        License.class
    };

    ViewPager pager;
    PagerTabStrip tabStrip;
    TextView emptyView;
    /**
     * Holds the Bundle from createContentView until prepareData passes it to the first adapter it
     * builds. It is then set to null so it is applied only once.
     */
    Bundle savedState;
    /**
     * Stays null until loadData runs, and needsPreload relies on that. Once loaded it holds only
     * types whose adapter is non-empty, so its size equals the number of tabs.
     */
    ArrayList<AbstractMap.SimpleEntry<Class, SectionedListAdapter>> results;

    /**
     * Gives a section provider only to Stand, Lecture and PressInfo, which are exactly the types
     * resolveMode maps to CUSTOM. Every other type gets null, and loadData asks for a provider
     * only when the order is CUSTOM.
     */
    private SectionProvider createProvider ( Class entityClass )
    {
        if ( Stand.class.equals(entityClass) )
            return new SearchResultSectionComparator();

        else if ( Lecture.class.equals(entityClass) )
            return new TimeSlotComparator(false);

        else if ( PressInfo.class.equals(entityClass) )
            return new DateHeaderComparator();

        else
            return null ;
    }

    /**
     * Of the types in resultTypes, only PoiType reaches the final branch and gets NONE. Stand,
     * Lecture and PressInfo get CUSTOM, and the rest use the configured default.
     */
    private SortOrder resolveMode ( Class entityClass )
    {
        if ( Stand.class.equals(entityClass) )
        {
            return SortOrder.CUSTOM;
        }
        else if ( ThemeRecord.class.equals(entityClass) ||
                  Product.class.equals(entityClass) ||
                  Vehicle.class.equals(entityClass) ||
                  Brand.class.equals(entityClass) ||
                  Link.class.equals(entityClass) ||
                  PersonItem.class.equals(entityClass) ||
                  Job.class.equals(entityClass) ||
                  License.class.equals(entityClass) )
        {
            return AppConfig.defaultSortOrder;
        }
        else if ( Lecture.class.equals(entityClass) ||
                  PressInfo.class.equals(entityClass) )
        {
            return SortOrder.CUSTOM;
        }
        else
        {
            return SortOrder.NONE;
        }
    }

    @Override
    protected boolean needsPreload()
    {
        return (results == null);
    }

    @Override
    protected void prepareData()
    {
        AppLogger.info("notifyPreLoadFinish");

        // Both an unloaded and an empty result hide the pager and detach its adapter, so no tabs
        // from an earlier search stay on screen.
        if ( (results == null) || results.isEmpty() )
        {
            pager.setVisibility(View.GONE);
            pager.setAdapter(null);
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);

            pager.setAdapter(new EntityPagerAdapter(this, results, savedState));
            // Cleared after use so that a later rebuild of the adapter does not restore stale
            // scroll state.
            savedState = null;
            pager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadData() throws Exception
    {
        String searchStr;

        // A fresh list on every load, so types from a previous query never carry over.
        results = new ArrayList<>();
        searchStr = uri.getQueryParameter("searchStr");

        for ( Class entityClass : resultTypes )
        {
            SortOrder sortOrder = resolveMode(entityClass);
            SectionProvider provider = null;
            int maxCount;

            // A provider is built only for CUSTOM ordering. For other orders provider stays null
            // when it is passed to addSection.
            if ( sortOrder == SortOrder.CUSTOM )
                provider = createProvider(entityClass);

            // Stand always gets 0. ThemeRecord and any NONE type, which here is PoiType, get -1.
            // All others get 20, so Product gets 20 unless AppConfig.defaultSortOrder is NONE.
            if ( entityClass == Stand.class ) maxCount = 0;
            else if ( (entityClass == ThemeRecord.class) ||
                       (sortOrder == SortOrder.NONE) )
                maxCount = -1;
            else maxCount = 20;

            // Each type gets its own sorter and adapter, built from a single section that queries
            // that type for searchStr.
            SectionSortAdapter sorter = new SectionSortAdapter(false);
            sorter.addSection( new EntityQueryProvider(entityClass, searchStr), sortOrder, maxCount, null, provider );
            SectionedListAdapter adapter = sorter.createDefaultAdapter();

            // Types with no matches are dropped here, so the pager never shows an empty tab.
            if ( !adapter.isEmpty() )
            {
                results.add(new AbstractMap.SimpleEntry<Class, SectionedListAdapter>(entityClass, adapter));
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        view = layoutInflater.inflate(R.layout.fragment_entity_search, container, false);

        pager = (ViewPager)view.findViewById(R.id.fragment_entity_search_pager);
        tabStrip = (PagerTabStrip)view.findViewById(R.id.fragment_entity_search_title_strip);
        // Darkens the primary color for the strip by scaling its HSV value by 0.8 while keeping
        // hue and saturation, so a value of 0.5 becomes 0.4. The min call keeps the value at or
        // below 1.0.
        tabStrip.setTextSpacing(60);

        int color = ContextCompat.getColor(getContext(), R.color.primary_color);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        hsv[2] = Math.min(1.0f, hsv[2]);
        color = Color.HSVToColor(hsv);
        tabStrip.setBackgroundColor(color);
        tabStrip.setTabIndicatorColor(Color.WHITE);
        tabStrip.setDrawFullUnderline(true);

        emptyView = ViewFinder.findTextView(view, R.id.fragment_entity_search_empty);

        // Kept for prepareData, which passes it on to EntityPagerAdapter as its pending restore
        // state.
        savedState = savedInstanceState;
        AppLogger.info("initializeUI: " + ((savedState != null)? "restore" : "initial"));

        return view;
    }

    @Override
    public void onSaveInstanceState ( Bundle outState )
    {
        super.onSaveInstanceState(outState);

        // The adapter is null when there are no results, and then nothing is saved.
        if ( (pager.getAdapter() != null) && (pager.getAdapter() instanceof EntityPagerAdapter) )
        {
            // getListView returns null for an out-of-range position or for a page that was never
            // instantiated. In either case nothing is saved.
            IndexableListView view = ((EntityPagerAdapter)pager.getAdapter()).getListView(pager.getCurrentItem());
            if ( view != null )
            {
                // Both keys are written together. instantiateItem restores only when both are
                // present and listPos matches the page being built.
                outState.putParcelable("listState", view.onSaveInstanceState());
                outState.putInt("listPos", pager.getCurrentItem());
            }
        }
    }

    @Override
    public void onItemClick ( AdapterView<?> adapterView, View view, int position, long l )
    {
        // Every list in the pager is backed by a SectionedListAdapter over search results, and
        // this cast treats each row as an Item.
        Item entry = (Item)(adapterView.getAdapter()).getItem(position);
        Uri entryUri = resolveContentUri(entry);

        // An entry with no content URI does nothing on click, and no tracking is recorded for it.
        if ( entryUri != null )
        {
            // The original query is read again from this fragment's URI, recorded with the found
            // entry, and appended to the target URI as "q".
            String q = uri.getQueryParameter("searchStr");
            AnalyticsTracker.getInstance().trackModelFound(entry, q);

            Uri.Builder builder = entryUri.buildUpon();
            builder.appendQueryParameter("q", q);
            entryUri = builder.build();
            AppUriBuilder.trackVisit(entryUri);

            // Editable entries are opened with the whole adapter and their position. Other entries
            // are opened by URI alone.
            if ( entry.isEditable() )
                listener.openListUri(entryUri, (ListAdapter)adapterView.getAdapter(), position);
            else
                listener.openUri(entryUri);
        }
    }

    @Override
    public int getContentType()
    {
        return 0;
    }

    @Override
    public boolean isSplashEnabled()
    {
        return false;
    }

    @Override
    protected boolean hasDefaultState()
    {
        return true;
    }

    @Override
    public void populateMenu(Menu menu)
    {

    }


    /**
     * Turns each (class, adapter) pair into one IndexableListView page, with a title taken from
     * the entity class.
     */
    private final class EntityPagerAdapter
    extends PagerAdapter
    {
        final EntitySearchResultsFragment fragment;
        final ArrayList<AbstractMap.SimpleEntry<Class, SectionedListAdapter>> entries;
        /**
         * Indexed by pager position. entries can be shorter than resultTypes, so trailing slots
         * stay null.
         */
        final IndexableListView[] listViews = new IndexableListView[resultTypes.length];
        /**
         * Restore state still waiting for its page. It is cleared once it has been applied or when
         * its keys are missing.
         */
        Bundle pendingState;

        public EntityPagerAdapter ( EntitySearchResultsFragment fragment, ArrayList<AbstractMap.SimpleEntry<Class, SectionedListAdapter>> entries, Bundle pendingState )
        {
            this.fragment = fragment;
            this.entries = entries;
            this.pendingState = pendingState;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            IndexableListView view;

            // Each call builds a new list view for the page, and destroyItem only removes it from
            // the container.
            view = new IndexableListView(EntitySearchResultsFragment.this.getActivity());
            view.setAdapter(entries.get(position).getValue());
            view.setFastScrollEnabled(ListHelper.canFastScroll( entries.get(position).getValue() ));
            view.setOnItemClickListener(fragment);
            // Records the view so that onSaveInstanceState can later reach the current page's list
            // through getListView.
            listViews[position] = view;

            if ( pendingState != null )
            {
                if ( pendingState.containsKey("listState") && pendingState.containsKey("listPos") )
                {
                    // Applies the saved state only to the page it was saved from. If listPos is 2,
                    // pages 0 and 1 leave it pending until page 2 is built.
                    if ( pendingState.getInt("listPos") == position )
                    {
                        view.onRestoreInstanceState(pendingState.getParcelable("listState"));
                        pendingState = null;
                    }
                }
                else
                    pendingState = null;
            }

            container.addView(view);

            return view;
        }

        public IndexableListView getListView ( int position )
        {
            // Guards against positions outside the array, since the pager's current item is passed
            // in without being checked.
            if ( (position >= 0) && (position < listViews.length) )
                return listViews[position];
            else
                return null;
        }

        private String titleForType ( Class entityClass )
        {
            // Stays -1 for any class not matched below, and the positive check further on then
            // gives an empty title.
            int textId = -1;

            if ( Stand.class.equals(entityClass) )
                textId = R.string.companies_text;
            else if ( ThemeRecord.class.equals(entityClass) )
                textId = R.string.search_themes_text;
            else if ( Lecture.class.equals(entityClass) )
                textId = R.string.talks_text;
            else if ( Product.class.equals(entityClass) )
                textId = R.string.products_text;
            else if ( Vehicle.class.equals(entityClass) )
                textId = R.string.vehicles_text;
            else if ( Brand.class.equals(entityClass) )
                textId = R.string.brands_text;
            else if ( Link.class.equals(entityClass) )
                textId = R.string.search_contents_text;
            else if ( PersonItem.class.equals(entityClass) )
                textId = R.string.persons_text;
            else if ( PressInfo.class.equals(entityClass) )
                textId = R.string.infos_text;
            else if ( Job.class.equals(entityClass) )
                textId = R.string.jobs_text;
            else if ( License.class.equals(entityClass) )
                textId = R.string.licenses_text;
            else if ( PoiType.class.equals(entityClass) )
                textId = R.string.pois_text;

            if ( textId > 0 )
                return EyeGuideCFApp.getInstance().getString(textId);
            else
                return "";
        }

        @Override
        public int getCount()
        {
            int count = entries.size();
            AppLogger.info("count: " + count);
            return count;
        }

        @Override
        public boolean isViewFromObject(View o, Object o2)
        {
            // instantiateItem returns the page view itself as its key object, so a page matches
            // its key only when the two are equal.
            return o.equals(o2);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titleForType(entries.get(position).getKey());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }
    }
}
