package de.teldatix.android.eyeguidecf.settings;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.dialogs.ReminderSettingsDialog;
import de.teldatix.android.eyeguidecf.model.NavItem;
import de.teldatix.android.eyeguidecf.fragments.BaseFragment;
import de.teldatix.android.eyeguidecf.util.FontHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hosts the settings pages in a ViewPager with a coloured tab strip. The inner adapter builds its
 * page list from what the hosting activity supports, creates each page view on demand and
 * registers this fragment as the page's listener. A page reporting id 1 leads to showState(26),
 * which createDialog turns into the reminder settings dialog. A "settingsPage=fav" query on the
 * fragment's uri opens the favourites page directly.
 */
public final class SettingsFragment extends BaseFragment implements PageSelectionListener {

	/**
	 * Page type codes; createPage and titleForPage switch on the same values.
	 */
	private static final Integer[] pageIds = {
		0, // 0 common settings 
		1, // 1 favourites settings
	};

	private final class SettingsPagerAdapter extends PagerAdapter {

		final SettingsFragment fragment;
		ArrayList<Integer> pageTypes;

		private View createPage(int type) {
			
			SettingsPage page = null;
			ViewGroup view = null;
			
			switch(type) {
			case 0:
				CommonSettingsView csv = new CommonSettingsView(fragment.getActivity());
				page = csv;
				view = csv;
				break;
			case 1:
				FavouritesSettingsView fsv = new FavouritesSettingsView(fragment.getActivity());
				page = fsv;
				view = fsv;
				break;
			}
			
			// An unknown type leaves view null and fails here instead of adding nothing to the
			// pager.
			if (view == null) throw new RuntimeException("Undefined settings page class "+Integer.toString(type));
			
			page.setPageListener(fragment);			
			return view;
		}
		private String titleForPage(int type) {
			
			// Resource ids are positive, so the -1 default turns an unknown type into an empty
			// title.
			int titleId = -1;
			
			switch(type) {
			case 0: 
				titleId = R.string.settings_page_common;
				break;
			case 1: 
				titleId = R.string.favorites_text;
				break;
			}
			
			return (titleId > 0) ? EyeGuideCFApp.getInstance().getString(titleId) : "";
		}
		public SettingsPagerAdapter(SettingsFragment fragment) {
			this.fragment = fragment;
			
			pageTypes = new ArrayList<Integer>();
			
			/*
			 * favourites page only if the activity supports HTML favourites
			 */
			EgcfFragmentActivity egcffa = (EgcfFragmentActivity) fragment.getActivity();

			// The cast requires an EgcfFragmentActivity host. Without HTML favourites support only
			// the common page is listed; otherwise the list is [0, 1].
			if (!egcffa.supportsNavType(NavItem.NavType.HTML_FAVORITES)) {
				pageTypes.add(0);
			} else {
				pageTypes.addAll(Arrays.asList(pageIds));
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// The page view itself serves as the pager's key object, which is why isViewFromObject
			// compares by equals and destroyItem removes that same view.
			View view = createPage(pageTypes.get(position).intValue());
			
			container.addView(view);
			FontHelper.applyFont(view);
			
			return view;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titleForPage(pageTypes.get(position).intValue());
		}
		
		@Override
		public int getCount() {
			return pageTypes.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private PagerTabStrip tabStrip;
	private ViewPager pager;

	@Override
	protected boolean hasDefaultState() {
		return false;
	}
	
	@Override
	public void populateMenu(Menu menu) {
	}
	
	@Override
	public boolean isSplashEnabled() {
		return false;
	}
	
	@Override public int getContentType() {
		return 0;
	}

	@Override
	public Dialog createDialog(int id, Bundle data) {
        switch (id) {
            // talk reminder settings dialog
            case 26:
                return new ReminderSettingsDialog(getActivity());
            default:
                return super.createDialog(id, data);
        }
	}

	@Override protected boolean needsPreload() { return false; }
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		pager = (ViewPager) view.findViewById(R.id.fragment_settings_pager);
		tabStrip = (PagerTabStrip) view.findViewById(R.id.fragment_settings_pager_title_strip);

		final int margin = 60;
		tabStrip.setTextSpacing(margin);
		
		final int color1 = this.getActivity().getResources().getColor(R.color.primary_color);

		float f[] = new float[3];
		Color.colorToHSV(color1, f);
		
		// Darkens the primary colour by scaling its HSV value: a value of 0.5 becomes 0.4. The min
		// keeps the result within the valid range.
		f[2] = Math.min(1.0f, f[2] * 0.8f);
		
		final int color2 = Color.HSVToColor(f);
		tabStrip.setBackgroundColor(color2);
		tabStrip.setTabIndicatorColor(0xffFFFFFF);
		tabStrip.setDrawFullUnderline(true);
		
		SettingsPagerAdapter adapter = new SettingsPagerAdapter(this);
		pager.setAdapter(adapter);
		
		final Uri uri = this.uri;
		// Position 1 is the favourites page only because contains(1) means the list is [0, 1].
		if ((uri != null) && "fav".equals(uri.getQueryParameter("settingsPage")) && adapter.pageTypes.contains(1)) {
			pager.setCurrentItem(1);
		}
		
		return view;
	}

	@Override
	public void onPageSelected(View page, int id) {
		// Other ids are ignored.
		if (id == 1) {
			// talk reminder settings dialog
			showState(26);
		}
	}
}
