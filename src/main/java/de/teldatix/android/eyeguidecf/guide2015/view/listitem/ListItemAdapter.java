/*
 * Maps each list item to one of 17 view types (0 to 16), a layout, a per-type tag id and a row
 * holder. getItemViewType picks the type with instanceof checks, and getLayoutRes gives the layout
 * to inflate. createHolderForType reuses the holder stored on a recycled view under that type's
 * tag id, or creates and stores a new one. Unknown items get -1, which has no holder.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.view.View;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.SimpleItem;
import de.teldatix.android.eyeguidecf.data.cache.base.TitledItem;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.resources.EntityResource;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.poi.PoiType;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.provider.WordCount;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;

/**
 * This adapter handles the different list item types.
 * View types: 0 company, 1 category separator, 2 theme, 3 product, 4 vehicle,
 * 5 talk, 6 brand, 7 search suggestion, 8 html page, 9 person, 10 press info,
 * 11 download, 12 job, 13 license, 14 matchmaking person, 15 poi,
 * 16 now/next separator.
 */
public class ListItemAdapter extends ListItemFactoryBase {

	
	@Override
	public int getItemViewType(Item item) {
		// The checks run in order and the first match wins, so an item that also belongs to a
		// later type gets the earlier type: a TitledItem that is also a SimpleItem would be typed
		// 1, not 16.
		if (item instanceof Stand) {
			return 0;
		}else if (item instanceof TitledItem) {
			return 1;
		}else if (item instanceof SimpleItem) {
			return 16;
		}else if (item instanceof ThemeRecord) {
			return 2;
		}else if (item instanceof Vehicle) {
			return 4;
		}else if (item instanceof Product) {
			return 3;
		} else if (item instanceof Lecture) {
			return 5;
		} else if (item instanceof Brand) {
			return 6;
		} else if (item instanceof WordCount) {
			return 7;
		} else if (item instanceof Link) {
			return 8;
		} else if (item instanceof Contact) {
			// Contact items take type 14 and PersonItem type 9; both use list_item_person, but
			// createHolderForType gives 14 a PersonHolder and 9 a ContactHolder.
			return 14;
		} else if (item instanceof PersonItem) {
			return 9;
		} else if (item instanceof PressInfo) {
			return 10;
		} else if (item instanceof EntityResource) {
			return 11;
		} else if (item instanceof Job) {
			return 12;
		} else if (item instanceof License) {
			return 13;
		} else if (item instanceof PoiType) {
			return 15;
		}
		// -1 has no layout (View.NO_ID) and no holder in createHolderForType.
		return -1;
	}
	
	@Override
	protected BaseHolder createHolderForType(final int viewType, final View convertView) {
		// Each type has its own tag key, so a view's holder is found only under the key of the
		// type it is now used for, and a holder stored for another type is ignored.
		final int tagId = getTagId(viewType);
		final Object tag = convertView.getTag(tagId);
		// The holder stays null for any type without a case, such as -1.
		BaseHolder holder = null;
		switch (viewType) {
			case 16:
				// instanceof also rejects null, so a fresh view gets a new holder, which is stored
				// for later recycling.
				if (tag instanceof SeparatorHolder) {
					holder = (SeparatorHolder) tag;
				} else {
					holder = new SeparatorHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
			case 0:
				if (tag instanceof CompanyHolder) {
					holder = (CompanyHolder) tag;
				} else {
					// CompanyHolder(View) uses -1 for badge and nav, so these company rows show
					// the favorite icon or the arrow icon.
					holder = new CompanyHolder(convertView);
					convertView.setTag(tagId, holder);
				}
	
				break;
			case 1:
				if (tag instanceof CategorySeparatorHolder) {
					holder = (CategorySeparatorHolder) tag;
				} else {
					holder = new CategorySeparatorHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
			case 2:
					if (tag instanceof ThemeViewHolder) {
						holder = (ThemeViewHolder)tag;
					} else {
						holder = new ThemeViewHolder(convertView);
						convertView.setTag(tagId, holder);
					}
				break;
			case 4:
				// Types 3 and 4 check the exact class, so an instance of a subclass stored under
				// this key is replaced by a new holder.
				if (tag == null || tag.getClass() != ProductCategoryViewHolder.class) {
					holder = new ProductCategoryViewHolder(convertView);
					convertView.setTag(tagId, holder);
				} else {
					holder = (ProductCategoryViewHolder) tag;
				}
					break;
			case 3:
				if (tag == null || tag.getClass() != ProductViewHolder.class) {
					holder = new ProductViewHolder(convertView);
					convertView.setTag(tagId, holder);
				} else {
					holder = (ProductViewHolder) tag;
				}
				break;
				case 5:
					if(tag instanceof TalkViewHolder){
						holder = (TalkViewHolder)tag;
					}else{
						holder = new TalkViewHolder(convertView);
						convertView.setTag(tagId, holder);
					}
					break;
			case 6 : 
				if (tag instanceof BrandHolder) {
					holder = (BrandHolder) tag;
				} else {
					holder = new BrandHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
			case 7 :
				if (tag instanceof SearchSuggestionViewHolder) {
					holder = (SearchSuggestionViewHolder) tag;
				} else {
					holder = new SearchSuggestionViewHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
			case 8 :
				if (tag instanceof HtmlPageHolder) {
					holder = (HtmlPageHolder) tag;
				} else {
					holder = new HtmlPageHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
			case 14 :
				if (tag instanceof PersonHolder) {
					holder = (PersonHolder) tag;
				} else {
					holder = new PersonHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
			case 9 :
				if (tag instanceof ContactHolder) {
					holder = (ContactHolder) tag;
				} else {
					holder = new ContactHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
			case 10 :
				if (tag instanceof PressHolder) {
					holder = (PressHolder) tag;
				} else {
					holder = new PressHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
			case 11 :
				if (tag instanceof DownloadHolder) {
					holder = (DownloadHolder) tag;
				} else {
					holder = new DownloadHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
			case 12 :
				if (tag instanceof JobHolder) {
					holder = (JobHolder) tag;
				} else {
					holder = new JobHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
			case 13 :
				if (tag instanceof LicenseHolder) {
					holder = (LicenseHolder) tag;
				} else {
					holder = new LicenseHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
			case 15 :
				if (tag instanceof PoiHolder) {
					holder = (PoiHolder) tag;
				} else {
					holder = new PoiHolder(convertView);
					convertView.setTag(tagId, holder);
				}
				break;
		}
		return holder;
	}

	@Override
	public int getViewTypeCount() {
		// One more than the largest type, 16; it must stay in step with the cases here and in
		// getLayoutRes and getTagId.
		return 17;
	}

	@Override
	public int getLayoutRes(int viewType) {
		switch (viewType) {
			case 16:
				// Each layout must contain the view ids that the holder for the same type looks up
				// in its constructor.
				return R.layout.list_item_now_next_separator;
			case 0:
				return R.layout.list_item_company;
			case 1:
				return R.layout.list_item_catergory_separator;
			case 2:
					return R.layout.list_item_theme;
			case 4:
					return R.layout.list_item_product;
			case 3:
					return R.layout.list_item_product;
			case 5:
					return R.layout.list_item_talk;
			case 6 : 
					return R.layout.list_item_brand;
			case 7 : 
					return R.layout.list_item_search_suggestion;
			case 8 : 
				return R.layout.list_item_html_page;
			case 14 :
			case 9 : 
				return R.layout.list_item_person;
			case 10 :
				return R.layout.list_item_press_info;
			case 11 :
				return R.layout.list_item_download;
			case 12 :
				return R.layout.list_item_job;
			case 13 :
				return R.layout.list_item_license;
			case 15:
				return R.layout.list_item_poi_search;
			default:
				// Any other value, including -1, has no layout.
				return View.NO_ID;
		}
	}

	@Override
	public boolean isSeparatorType(int viewType) {
		// Only the now/next separator (16) and the category separator (1) count as separators.
		return viewType == 16 || viewType == 1;
	}
	
	/**
	 * @param viewType
	 *            the list item view type
	 * @return the view tag id under which the holder of the given view type is stored.
	 */
	public int getTagId(int viewType) {
		// Each id is a key for View.setTag(int, Object), which Android requires to be an
		// application resource id, so each type maps to its own id resource.
		switch (viewType) {
			case 16:
				return R.id.list_item_now_next_tag_id;
			case 0:
				return R.id.list_item_company_tag_id;
			case 1:
				return R.id.list_item_category_separator_tag_id;
			case 2:
				return R.id.list_item_theme_tag_id;
			case 4:
				// Vehicle rows get their own key even though they share the product layout, so one
				// view can carry both holders without one replacing the other.
				return R.id.list_item_vehicle_tag_id;
			case 3:
				return R.id.list_item_product_tag_id;
			case 5:
				return R.id.list_item_talk_tag_id;
			case 6 : 
				return R.id.list_item_brand_tag_id;
			case 7 : 
				return R.id.list_item_search_suggestion_tag_id;
			case 8 : 
				return R.id.list_item_html_page_tag_id;
			case 9 : 
				return R.id.list_item_person_tag_id;
			case 10 : 
				return R.id.list_item_press_info_tag_id;
			case 11 :
				return R.id.list_item_download_tag_id;
			case 12 :
				return R.id.list_item_job_tag_id;
			case 13 :
				return R.id.list_item_license_tag_id;
			case 14 :
				return R.id.list_item_matchmaking_person_tag_id;
			case 15:
				return R.id.list_item_poi_tag_id;
				default:
					return View.NO_ID;
		}
	}
}
