/*
 * Turns a tapped stand into a map route instead of opening its company page, keeping the rest of
 * the stand search unchanged. getUriFor looks up the map stands for the tapped stand, sets the
 * first one as the MapManager destination and returns a URI for the root stop. When no map stand
 * exists, a toast is shown and null is returned.
 */
package de.teldatix.android.eyeguidecf.search;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.data.query.StandsByElementQuery;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.ArrayList;

public class RouteSearch extends AtStandSearch {

	public RouteSearch (Uri baseUri, ViewControllerHost callback) {
		super (baseUri, callback);
	}

	
	@Override
	public Uri getUriFor (Item item) {
		if (item instanceof Stand) {
			Stand stand = (Stand) item;
			StandsByElementQuery sbeQuery = new StandsByElementQuery (stand);
			// Lists the map stands linked to this stand; only the first one found becomes the
			// destination.
			ArrayList<Item> marker = sbeQuery.findAll (LoadMode.LIST);
			if (marker.size () > 0) {
				// route to the first stand found for this element
				AbstractItem target = (de.teldatix.android.eyeguidecf.data.query.Stand) marker.get (0);
				MapManager mapManager = MapManager.getInstance ();
				// Reload is marked before the destination is set, and the root stop is read only
				// afterwards for both key and title.
				mapManager.markReload ();
				mapManager.setDestination (target.getKey (), stand);
				return AppUriBuilder.idTitleUri (
						mapManager.getRootStop ().getKey (), mapManager.getRootStop ().getTitle ());
			}
			else {
				// With no matching stand the user sees a toast and no URI is opened.
				Context context = EyeGuideCFApp.getInstance ().getApplicationContext ();
				Toast.makeText (context, context.getResources ().getString (R.string.route_no_stand),
						Toast.LENGTH_LONG).show ();
			}
		}
		// Reached for non-stand items and for stands without a map match.
		return null;
	}
}
