/*
 * Turns a URI into the SearchPage controller that should show it, choosing first by host and then
 * by query parameters or the identifier UriRouter reads from the URI. createViewController
 * compares the host with host names held on the EyeGuideCFApp singleton and hands off to one
 * private builder. Builders that open a theme throw when the identifier is empty and return
 * NoResultsHandler when no ThemeRecord is found. createTypedController counts a theme's content
 * flags and, when exactly one is set, delegates to the matching single-type builder.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.UriRouter;

public final class ViewControllerFactory {
	private static ViewControllerFactory instance;

	/**
	 * Created on first use; the factory holds no other state, so the one instance only routes
	 * calls.
	 */
	public static ViewControllerFactory getInstance() {
		if(instance==null)
				instance = new ViewControllerFactory();
		return instance;
	}
	private ViewControllerFactory() {}
	
	private SearchPage createBasicController(Uri uri, ViewControllerHost dataSource) {
		return new FirmSearch(uri, dataSource);
	}

	private SearchPage createSelectController(Uri uri, ViewControllerHost dataSource) {
		// A destination pick wins over mainId, so a URI carrying both opens RouteSearch.
		boolean selectDest = uri.getBooleanQueryParameter("selectDestination", false);			
		if(selectDest)
			return new RouteSearch(uri, dataSource);

		String mainId = uri.getQueryParameter("mainId");
		// TextUtils.isEmpty treats null and "" alike, so an empty mainId value falls through to
		// AtStandSearch.
		if (!TextUtils.isEmpty(mainId)) {	    	
			return new MainIdViewController(uri, dataSource);
		}	
		return new AtStandSearch(uri, dataSource);
	}
  private SearchPage createPersistentItemController(Uri uri, ViewControllerHost dataSource) throws Exception
	{
		String productId = UriRouter.getIdentifier(uri);
		if (TextUtils.isEmpty(productId))
			throw new Exception("Uri does not contain persistent id " + uri.toString());

		// The lookup is scoped to Stand, and findOne's result is cast, so it must be a ThemeRecord
		// or null.
		ThemeQuery query = new ThemeQuery(Stand.class);
		ThemeRecord record = (ThemeRecord) query.findOne(LoadMode.LIST, productId);
		if(record==null)
			return new NoResultsHandler(dataSource);

		return new ThemeCompanySearch(record, uri, dataSource);		
	}
	
	 private SearchPage createTypedController(Uri uri, ViewControllerHost dataSource) throws Exception
		{
			String productId = UriRouter.getIdentifier(uri);
			if (TextUtils.isEmpty(productId))
				throw new Exception("Uri does not contain persistent id " + uri.toString());

			// Unscoped lookup, used only to read which content types the theme holds.
			ThemeQuery query = new ThemeQuery();
			ThemeRecord record = (ThemeRecord) query.findOne(LoadMode.LIST, productId);
			if(record==null)
				return new NoResultsHandler(dataSource);

			// a theme with exactly one content type opens that type's controller directly
			int typeSelection = (record.isHatCompanies()?1:0)
									+ (record.isHatLectures()?1:0)
									+ (record.isHatProducts()?1:0)
									+ (record.isHatVehicles()?1:0)
									+ (record.isHatJobs()?1:0);	
		  // Example: a theme with only the products flag sums to 1 and goes to
		  // createCompanyEntryController; one with companies and jobs sums to 2, and one with no
		  // flags sums to 0, and both open ThemeViewController.
		  if(typeSelection==1) {
		  	// Each branch matches what the corresponding themes host does in createViewController,
		  	// and each one loads the record again with its own type-scoped query by the same
		  	// identifier.
		  	if(record.isHatCompanies()) 
		  		return createPersistentItemController(uri, dataSource);
		  	if(record.isHatLectures())
		  		return createSelectionListController(uri, dataSource);		  		 
		  	if(record.isHatProducts()) 
		  		return createCompanyEntryController(uri, dataSource);	
		  	if(record.isHatVehicles()) 
		  		return  createTypeFilteredController(uri, dataSource);	
		  	if(record.isHatJobs()) 
		  		return createCompanyItemController(uri, dataSource);	
		  	
		  }
			return new ThemeViewController(record, uri, dataSource);		
		}

	 private SearchPage createBrowseController(Uri uri, ViewControllerHost dataSource) {
		return new JobSearchPage(uri, dataSource);
	}

	private SearchPage createCompanyItemController(Uri uri, ViewControllerHost dataSource) throws Exception
	{
		String productId = UriRouter.getIdentifier(uri);
		if (TextUtils.isEmpty(productId))
			throw new Exception("Uri does not contain persistent id " + uri.toString());

		// Scoped to Job; otherwise the same steps as the Stand-scoped builder above.
		ThemeQuery query = new ThemeQuery(Job.class);
		ThemeRecord record = (ThemeRecord) query.findOne(LoadMode.LIST, productId);
		if(record==null)
			return new NoResultsHandler(dataSource);
		return new ThemeSearchPage(record, uri, dataSource);		
	}

	private SearchPage createDetailController(Uri uri, ViewControllerHost dataSource) {
	    return new CountrySearch(uri, dataSource);
	}

	private SearchPage createIndexController(Uri uri,  ViewControllerHost dataSource) {
		return new InfoSearch(uri, dataSource);
	};

	private SearchPage createChatsController(Uri uri,  ViewControllerHost dataSource) {
		return new ChatSearch(uri, dataSource);
	};

	private SearchPage createListController(Uri uri,  ViewControllerHost dataSource) {
		return new MindMapRecommendations(uri, dataSource);
	};
	
	private SearchPage createGenericController(Uri uri,  ViewControllerHost dataSource) {
		return new SearchListPage(uri, dataSource);
	};
	private  SearchPage createCompanyController(Uri uri,  ViewControllerHost dataSource) {
		String companyId = uri.getQueryParameter("companyId");
		// Only null is tested here, so "?companyId=" with an empty value still opens
		// CustomListPage.
		if(companyId != null) {
			return new CustomListPage(companyId, uri, dataSource);
		}else{
			return new AllItemsPage(uri, dataSource);
		}
    }
	private SearchPage createInnovationController(Uri uri, ViewControllerHost dataSource) {
		 	String companyId = uri.getQueryParameter("companyId");
		 	// companyId takes precedence over innovationHall; with neither present,
		 	// SearchViewController lists all products.
		 	if(companyId != null)
		 	{
		 		// Absent means null, so no innovation narrowing; when present, Android's
		 		// getBooleanQueryParameter reads "false" or "0" (any case) as false and any other
		 		// value as true. Example: "?companyId=7&innovation=0" gives Boolean.FALSE, and
		 		// "?companyId=7" gives null.
		 		Boolean innovation = (uri.getQueryParameter("innovation")!=null) ? uri.getBooleanQueryParameter("innovation", false) : null;
		 		return new CompanySearchViewController(companyId, innovation, uri, dataSource);
		 	}
		 	String innovationHallId = uri.getQueryParameter("innovationHall");
		 	if(innovationHallId!=null)
		 		return new InnovationHallViewController(innovationHallId, uri, dataSource);	 		
	    return new SearchViewController(uri, dataSource);
    }
	
	private SearchPage createSelectionListController(Uri uri, ViewControllerHost dataSource) throws Exception {
		String productId = UriRouter.getIdentifier(uri);
		ThemeRecord record = null;
		
		String[] idFilter = AppUriBuilder.idsFromUri(uri);
		
		// When explicit ids are present, no theme is loaded and no identifier is required, so
		// record stays null and the list works from idFilter alone.
		if(idFilter==null) {
			if (TextUtils.isEmpty(productId))
				throw new Exception("Uri does not contain persistent id " + uri.toString());
			ThemeQuery query = new ThemeQuery();
			record = (ThemeRecord) query.findOne(LoadMode.LIST, productId);
			if(record==null)
				return new NoResultsHandler(dataSource);
		}
		// A date filter selects the by-date list, which receives the same record, which may be
		// null, and ids plus the parsed date.
		if(UriRouter.hasDateFilter(uri))
			return new EventsByDateList(record, idFilter, uri, dataSource, UriRouter.getDateFilter(uri));
		
		else
			return new ThemeSearchList(record, idFilter, uri, dataSource);
	}
	  
	private SearchPage createCompanyEntryController(Uri uri, ViewControllerHost dataSource) throws Exception
	{
		String productId = UriRouter.getIdentifier(uri);
		if (TextUtils.isEmpty(productId))
			throw new Exception("Uri does not contain persistent id " + uri.toString());

		String companyId = uri.getQueryParameter("companyId");
		// A non-empty companyId skips the theme lookup and pairs that company with the identifier
		// directly.
		if(!TextUtils.isEmpty(companyId))
			return new CompanyEntryViewController(companyId, productId, uri, dataSource);
		
		ThemeQuery query = new ThemeQuery(Product.class);
		ThemeRecord record = (ThemeRecord) query.findOne(LoadMode.LIST, productId);
		if(record==null)
			return new NoResultsHandler(dataSource);
		return new SearchViewController2(record, uri, dataSource);
	}
	
	private SearchPage createHomeController(Uri uri, ViewControllerHost dataSource) {	
  	return new SearchSuggestionsViewController(uri, dataSource);
	}
	private SearchPage createEmptyController(Uri uri, ViewControllerHost dataSource) {
		return new DateSearchList(uri, dataSource);
	};

	private SearchPage createTypeFilteredController(Uri uri,  ViewControllerHost dataSource) throws Exception {
		String typeId = UriRouter.getIdentifier(uri);
		if (TextUtils.isEmpty(typeId))
	        throw new Exception("Uri does not contain persistent id " + uri.toString());

		// Scoped to Vehicle; the identifier names the theme, as in the other theme builders.
		ThemeQuery query = new ThemeQuery(Vehicle.class);
		ThemeRecord record = (ThemeRecord) query.findOne(LoadMode.LIST, typeId);
		if(record==null)
			return new NoResultsHandler(dataSource);
		return new CategoryPage(record, uri, dataSource);
	}
	
	private SearchPage createCompanyScopedController(Uri uri,  ViewControllerHost dataSource) {
		String companyId = uri.getQueryParameter("companyId");
		// Again a null test only, so an empty companyId opens ContentList rather than
		// SelectableContentList.
		if(companyId!=null)
			return new ContentList(companyId, uri, dataSource);
		return new SelectableContentList(uri, dataSource);
	}


	/**
	 * Hosts are tested in this order and the first match wins. A host matching none of them, or a
	 * matchmaking path other than list, filter or chats, ends in the exception below.
	 */
	public SearchPage createViewController(Uri uri, ViewControllerHost dataSource) throws Exception {		
		// Each test calls equals on the app's configured value, so a null host simply compares
		// unequal.
		String host = uri.getHost();
		
		if(EyeGuideCFApp.getInstance().themesCompaniesHost.equals(host))
			return createPersistentItemController(uri, dataSource);
		if(EyeGuideCFApp.getInstance().companiesHost.equals(host))
			return createSelectController(uri, dataSource);
	 	if(EyeGuideCFApp.getInstance().productsHost.equals(host))
	 		return createInnovationController(uri, dataSource);
	 	if(EyeGuideCFApp.getInstance().vehiclesHost.equals(host))
	 		return createCompanyScopedController(uri, dataSource);
	 	if(EyeGuideCFApp.getInstance().jobsHost.equals(host))
	 		return createBrowseController(uri, dataSource);
	 	if(EyeGuideCFApp.getInstance().licensesHost.equals(host)){
	 		// With no identifier the index page opens; with one, the detail page opens.
	 		if(TextUtils.isEmpty(UriRouter.getIdentifier(uri)))
	 		return createIndexController(uri, dataSource);
	 		else
	    return createDetailController(uri, dataSource);
	 	}
	 	if(EyeGuideCFApp.getInstance().themesProductsHost.equals(host))
	 		return createCompanyEntryController(uri, dataSource);
	 	if(EyeGuideCFApp.getInstance().themesVehiclesHost.equals(host))
	 		return createTypeFilteredController(uri, dataSource);
	 	if(EyeGuideCFApp.getInstance().themesJobsHost.equals(host))
	 		return createCompanyItemController(uri, dataSource);
	 	// Talks and company appointments share the same date-based list.
	 	if(EyeGuideCFApp.getInstance().talksHost.equals(host)
	 		|| 
	 		EyeGuideCFApp.getInstance().companyAppointmentHost.equals(host))
	 		return createEmptyController(uri, dataSource);
	 	if(EyeGuideCFApp.getInstance().personHost.equals(host))
	 		return createGenericController(uri, dataSource);
	 	if(EyeGuideCFApp.getInstance().themesTalksHost.equals(host))
	 		return createSelectionListController(uri, dataSource);
		if(EyeGuideCFApp.getInstance().brandHost.equals(host))
			return createBasicController(uri, dataSource);
	 	if(EyeGuideCFApp.getInstance().dbsearchHost.equals(host))
	 		return createHomeController(uri, dataSource);
	 	if(EyeGuideCFApp.getInstance().infoHost.equals(host))
        return createCompanyController(uri, dataSource);
			if(EyeGuideCFApp.getInstance().themesHost.equals(host))
				return createTypedController(uri, dataSource);
			if(EyeGuideCFApp.getInstance().matchmakingTab.equals(host)) {
				String path = uri.getPath();
				// The leading slash is dropped and comparisons ignore case, so "/LIST" and
				// "filter" both reach the list controller.
				if(path.startsWith("/"))
					path = path.substring(1);
				if(path.equalsIgnoreCase("list") || path.equalsIgnoreCase("filter"))
					return createListController(uri, dataSource);
				if(path.equalsIgnoreCase("chats"))
					return createChatsController(uri, dataSource);
			}
        
	 	throw new Exception("Couldn't create view controller for uri "+uri.toString());
		
	}
}
