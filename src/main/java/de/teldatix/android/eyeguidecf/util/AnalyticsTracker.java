/*
 * Sends app usage events to Google Analytics and Matomo, using whichever of the two is configured.
 * Public track methods build a category with buildEventName, choose an action, a label and an
 * optional value, and pass them to trackEventInternal. That method queues the hit while tracking
 * is disabled; otherwise it flushes the queue and calls dispatchEvent. dispatchEvent creates the
 * backend trackers on first use, sends the event to each one that exists and hands it to
 * Utils.saveRecord. init must run before the first dispatch so that appContext is set.
 */
package de.teldatix.android.eyeguidecf.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.poi.PoiType;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.appointments.CompanyAppointment;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.data.sync.MapManager.Spot;
import de.teldatix.android.eyeguidecf.database.Utils;
import de.teldatix.android.eyeguidecf.model.Company2;
import de.teldatix.android.eyeguidecf.model.Exhibitor;
import de.teldatix.android.eyeguidecf.model.Guidable;
import de.teldatix.android.eyeguidecf.model.Keyed;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton, reached through getInstance or rebuilt by init; its state is the two
 * backend trackers and the queue of hits held back while tracking is off.
 */
public final class AnalyticsTracker
{

	/**
	 * Set only by init and used by initTrackers to build both backends, so dispatching before init
	 * passes a null context to them.
	 */
	private static Context appContext;

	private static AnalyticsTracker instance;

	/**
	 * 30 seconds, or 30000 ms; the cast to int in initTrackers keeps that value exactly.
	 */
	private static long sessionTimeoutMillis = TimeUnit.SECONDS.toMillis(30);

	/**
	 * Stays null until dispatchEvent triggers initTrackers and Matomo is configured; dispatchEvent
	 * uses null to mean that this backend is off.
	 */
	private org.matomo.sdk.Tracker matomoTracker;

	private Tracker googleTracker;

	private GoogleAnalytics googleAnalytics;

	/**
	 * Holds at most 20 hits, oldest first, recorded while isTrackingEnabled is false;
	 * trackEventInternal trims, fills and drains it.
	 */
	private LinkedList<PendingHit> pendingHits = new LinkedList<PendingHit>();

	/**
	 * Only logs; the trackers are built lazily in initTrackers. The check reads app preferences
	 * through EyeGuideCFApp, so the application instance must already exist.
	 */
	private AnalyticsTracker()
	{
		if (isTrackingEnabled())
		{
			AppLogger.info("GA Tracker is enabled");
		}
	}

	/**
	 * Called from dispatchEvent whenever both trackers are null, so with neither backend
	 * configured it runs again on every dispatched event.
	 */
	private void initTrackers()
	{
		if (isMatomoConfigured())
		{
			matomoTracker = org.matomo.sdk.TrackerBuilder.createDefault(getMatomoUrl(), getMatomoSiteId()).build(org.matomo.sdk.Matomo.getInstance(appContext));
			// The long is narrowed to int; 30000 fits easily.
			matomoTracker.setSessionTimeout((int) sessionTimeoutMillis);
			matomoTracker.setUserId((String) null);

			// Reuses a stored visitor id so the same Matomo visitor spans app restarts. On the
			// first run the tracker's own generated id is saved instead.
			String matomoVisitor = EyeGuideCFApp.getInstance().getRawPref("matomoVisitorId");
			if (matomoVisitor == null)
			{
				matomoVisitor = matomoTracker.getVisitorId();
				EyeGuideCFApp.getInstance().putStringPref("matomoVisitorId", matomoVisitor);
			}
			else
			{
				matomoTracker.setVisitorId(matomoVisitor);
			}
		}

		if (hasGoogleTrackingId())
		{
			googleAnalytics = GoogleAnalytics.getInstance(appContext);
			googleTracker = googleAnalytics.newTracker(getGoogleTrackingId());
		}

		Utils.init(appContext);
	}

	/**
	 * The "customTrackingId" preference overrides the configured "kgoogleanalytics_id"; an empty
	 * result means Google tracking is off (see hasGoogleTrackingId).
	 */
	private String getGoogleTrackingId()
	{
		String customId = EyeGuideCFApp.getInstance().getRawPref("customTrackingId");
		if (!TextUtils.isEmpty(customId)) return customId;

		return (String) (EyeGuideCFApp.getInstance().getUrlConfig().optValue("kgoogleanalytics_id", ""));
	}

	/**
	 * Shares the "customTrackingId" preference with the Google id. A numeric value such as "42"
	 * becomes site 42; a non-numeric value makes parseInt throw, and the configured "matomo_id" is
	 * used instead. Without either, -1 is returned, which isMatomoConfigured treats as not
	 * configured.
	 */
	private int getMatomoSiteId()
	{
		String customId = EyeGuideCFApp.getInstance().getRawPref("customTrackingId");
		if (!TextUtils.isEmpty(customId))
		{
			try
			{
				return Integer.parseInt(customId);
			}
			catch (Exception e)
			{
				// IGNORE
			}
		}

		return EyeGuideCFApp.getInstance().getUrlConfig().optInt("matomo_id", -1);
	}

	private String getMatomoUrl()
	{
		String configured = (String) (EyeGuideCFApp.getInstance().getUrlConfig().optValue("matomo_url", ""));
		// A configured base ending in "/" gets the "piwik.php" endpoint appended; any other value
		// is used unchanged.
		if (configured.endsWith("/")) configured = configured + "piwik.php";
		return configured;
	}

	/**
	 * If the constructor throws, the error is logged, null is returned and the next call tries
	 * again, so callers can receive null.
	 */
	public static synchronized AnalyticsTracker getInstance()
	{
		if (instance == null)
		{
			try
			{
				instance = new AnalyticsTracker();
			}
			catch (Exception e)
			{
				AppLogger.logThrowableWithMessage("GATracker", e);
			}
		}

		return instance;
	}

	/**
	 * For example ("rss", "click") gives "rss_click". A null prefix, as the type lookups return
	 * for unknown types, gives "null_click" through Java string concatenation.
	 */
	private String buildEventName(String prefix, String suffix)
	{
		return prefix + "_" + suffix;
	}

	public boolean hasGoogleTrackingId()
	{
		return getGoogleTrackingId().length() != 0;
	}

	public boolean isMatomoConfigured()
	{
		return !TextUtils.isEmpty(getMatomoUrl()) && getMatomoSiteId() >= 0;
	}

	/**
	 * Needs both the user preference, which defaults to false, and at least one backend with an
	 * id; otherwise hits wait in pendingHits.
	 */
	public boolean isTrackingEnabled()
	{
		boolean preferred = EyeGuideCFApp.getInstance().getPrefs().getBoolean("googleAnalyticsEnabled", false);
		boolean externallyEnabled = hasGoogleTrackingId();
		boolean externallyConfigured = isMatomoConfigured();

		return preferred && (externallyEnabled || externallyConfigured);
	}

	public void trackRssClick(String name)
	{
		trackEventImmediate(buildEventName("rss", "click"), name, null, null);
	}

	public void trackRssView(String name)
	{
		trackEventImmediate(buildEventName("rss", "view"), name, null, null);
	}

	public void trackThemeView(String id, String title)
	{
		trackEventImmediate(buildEventName("theme", "view"), id, title, null);
	}

	public void trackSplashView(String name)
	{
		trackEventImmediate(buildEventName("splash", "view"), name, null, null);
	}

	/**
	 * Only the last path segment of the address is sent as the action, with any query or fragment
	 * removed (see stripUrlToPageName).
	 */
	public void trackWebsiteView(String name, String title)
	{
		String actionName = stripUrlToPageName(name);
		trackEventImmediate(buildEventName("website", "view"), actionName, title, null);
	}

	/**
	 * Prefers the "trackUrl" query parameter, then "url", and falls back to the whole string. This
	 * way a wrapper address reports the page it points to.
	 */
	public void trackUrlView(String originalUrl, String title)
	{
		String url = originalUrl;

		Uri uri = Uri.parse(originalUrl);

		String extractedUrl = uri.getQueryParameter("trackUrl");
		if (TextUtils.isEmpty(extractedUrl))
		{
			extractedUrl = uri.getQueryParameter("url");
		}

		if (!TextUtils.isEmpty(extractedUrl)) url = extractedUrl;

		trackEventImmediate(buildEventName("url", "view"), url, title, null);
	}

	/**
	 * Replaces any existing singleton with a fresh one, so hits still queued in the old instance's
	 * pendingHits are not carried over. appContext is set first because the new instance builds
	 * its trackers from it on the first dispatch.
	 */
	public static synchronized void init(Context context)
	{
		if (instance != null && instance.googleAnalytics != null && instance.googleTracker != null)
		{

			instance.googleTracker = null;
		}

		appContext = context;

		instance = new AnalyticsTracker();
	}

	/**
	 * Compares exact classes with equals, so a subclass of a listed type gets no match and null is
	 * returned. The result is then written as "null" in the event name.
	 */
	private String getEntityTypeName(Class<?> clz)
	{
		String type = null;

		if (clz.equals(Stand.class))
		{
			type = "company";
		}
		else if (clz.equals(Vehicle.class))
		{
			type = "vehicle";
		}
		else if (clz.equals(Product.class))
		{
			type = "product";
		}
		else if (clz.equals(Lecture.class))
		{
			type = "lecture";
		}
		else if (clz.equals(Contact.class))
		{
			type = "networker";
		}
		else if (clz.equals(PersonItem.class))
		{
			type = "person";
		}
		else if (clz.equals(Brand.class))
		{
			type = "brand";
		}
		else if (clz.equals(PressInfo.class))
		{
			type = "pressinfo";
		}
		else if (clz.equals(Link.class))
		{
			type = "website";
		}
		else if (clz.equals(ThemeRecord.class))
		{
			type = "theme";
		}
		else if (clz.equals(Job.class))
		{
			type = "job";
		}
		else if (clz.equals(License.class))
		{
			type = "license";
		}
		else if (clz.equals(CompanyAppointment.class))
		{
			type = "appointment";
		}

		return type;
	}

	/**
	 * For an input whose last segment is "page.html?x=1#top", the split on "/" yields that
	 * segment, the split on "?" gives "page.html?x=1" → "page.html", and the split on "#" leaves
	 * "page.html". Empty or null input gives "".
	 */
	private static String stripUrlToPageName(final String inputUrl)
	{
		if (TextUtils.isEmpty(inputUrl)) return "";

		// String.split drops trailing empty strings, so an input ending in "/" yields the segment
		// before the slash.
		String[] tokens = inputUrl.split("/");
		String last = tokens[tokens.length - 1];
		last = last.split("\\?")[0];
		last = last.split("\\#")[0];

		return last;
	}

	public void trackPushRemoteClick(String recordId, String title)
	{
		trackEventImmediate(buildEventName("push_remote", "click"), recordId, title, null);
	}

	public void trackAppSearch(String query, String name)
	{
		trackEventImmediate(buildEventName("app", "search"), query, name, null);
	}

	public void trackAppSearchQuery(String query)
	{
		trackEventImmediate(buildEventName("app", "search"), query, null, null);
	}

	public void trackTicketScan(String ticketCode, String name)
	{
		trackEventImmediate(buildEventName("ticket", "scan"), ticketCode, name, null);
	}

	/**
	 * Maps the older Keyed model types to event prefixes with instanceof, checked in this order,
	 * and returns null for anything else. An Exhibitor carrying flag 1 counts as "innovation",
	 * otherwise as "product".
	 */
	private String getItemTypeName(Keyed item)
	{
		String type = null;
		if (item instanceof Company2)
		{
			type = "company";
		}
		else if (item instanceof de.teldatix.android.eyeguidecf.model.Vehicle)
		{
			type = "vehicle";
		}
		else if (item instanceof Exhibitor)
		{
			Exhibitor ex = (Exhibitor) item;
			boolean innoKatMarker = ex.hasFlag(1);
			if (innoKatMarker)
			{
				type = "innovation";
			}
			else
			{
				type = "product";
			}
		}
		else if (item instanceof de.teldatix.android.eyeguidecf.model.Brand)
		{
			type = "brand";
		}
		else if (item instanceof de.teldatix.android.eyeguidecf.model.PressInfo)
		{
			type = "pressinfo";
		}

		return type;
	}

	public void trackCalendarExport(String exportType, String spanType)
	{
		trackEventImmediate(buildEventName("calendar", "export"), exportType, spanType, null);
	}

	public void trackOverlayView(String overlayType)
	{
		trackEventImmediate(buildEventName("overlay", "view"), overlayType, null, null);
	}

	public void trackMapView(String mapType)
	{
		trackEventImmediate(buildEventName("map", "view"), mapType, null, null);
	}

	public void trackGeofencingClick(String fenceName, String recordId)
	{
		trackEventImmediate(buildEventName("geofencing", "click"), fenceName, recordId, null);
	}

	public void trackPushLocalClick(String recordId, String ibaRecordName)
	{
		trackEventImmediate(buildEventName("push_local", "click"), recordId, ibaRecordName, null);
	}

	public void trackQrCodeScan(String content, String returnUrl)
	{
		trackEventImmediate(buildEventName("qrcode", "scan"), content, returnUrl, null);
	}

	public void trackMatchmakingLogin(String accountName)
	{
		trackEventImmediate(buildEventName("matchmaking", "login"), accountName, null, null);
	}

	/**
	 * Sends an empty label rather than null, so both backends receive an explicit empty name.
	 */
	public void trackQuickLinkClick(String name)
	{
		trackEventImmediate(buildEventName("quicklink", "click"), name, "", null);
	}

	/**
	 * Counterpart of getItemTypeName for Item models. It uses instanceof in this order, and the
	 * first match wins. A Product with flag 1 becomes "innovation". PoiType maps to "poi" here but
	 * has no entry in getEntityTypeName.
	 */
	private String getModelTypeName(Item item)
	{
		String type = null;

		if (item instanceof Stand)
		{
			type = "company";
		}
		else if (item instanceof Vehicle)
		{
			type = "vehicle";
		}
		else if (item instanceof Product)
		{
			Product product = (Product) item;
			if (product.hasFlag(1))
			{
				type = "innovation";
			}
			else
			{
				type = "product";
			}
		}
		else if (item instanceof CompanyAppointment)
		{
			type = "appointment";
		}
		else if (item instanceof Lecture)
		{
			type = "lecture";
		}
		else if (item instanceof Contact)
		{
			type = "networker";
		}
		else if (item instanceof PersonItem)
		{
			type = "person";
		}
		else if (item instanceof Brand)
		{
			type = "brand";
		}
		else if (item instanceof PressInfo)
		{
			type = "pressinfo";
		}
		else if (item instanceof Link)
		{
			type = "website";
		}
		else if (item instanceof ThemeRecord)
		{
			type = "theme";
		}
		else if (item instanceof Job)
		{
			type = "job";
		}
		else if (item instanceof License)
		{
			type = "license";
		}
		else if (item instanceof PoiType)
		{
			type = "poi";
		}

		return type;
	}

	/**
	 * Deferred hits respect isTrackingEnabled(): while it is false they wait in pendingHits.
	 */
	private void trackEventDeferred(String category, String action, String label, Long value)
	{
		trackEventInternal(category, action, label, value, false);
	}

	/**
	 * Only Keyed favorites are reported; others produce no event. For a Company2 the category
	 * becomes "company_fav_del", with the reference as action and the title as label.
	 */
	private void trackFavoriteDeleted(Guidable fav)
	{
		if (fav instanceof Keyed)
		{
			String itemType = buildEventName(getItemTypeName((Keyed) fav), "fav");
			trackEventImmediate(buildEventName(itemType, "del"), fav.getReference(), fav.getTitle(), null);
		}
	}

	private void trackModelFavoriteDeleted(FlaggedItem item)
	{
		// The cast to Item means a FlaggedItem that is not also an Item throws ClassCastException
		// here.
		String itemType = buildEventName(getModelTypeName((Item) item), "fav");
		trackEventImmediate(buildEventName(itemType, "del"), item.getId(), item.getTitle(), null);
	}

	private void trackEventImmediate(String category, String action, String label, Long value)
	{
		// Passes bypass as false, like trackEventDeferred, so these hits are also queued while
		// tracking is disabled.
		trackEventInternal(category, action, label, value, false);
	}

	private void trackFavoriteCompleted(Guidable fav)
	{
		if (fav instanceof Keyed)
		{
			String itemType = buildEventName(getItemTypeName((Keyed) fav), "fav");
			trackEventImmediate(buildEventName(itemType, "complete"), fav.getReference(), fav.getTitle(), null);
		}
	}

	private void trackModelFavoriteCompleted(FlaggedItem item)
	{
		String itemType = buildEventName(getModelTypeName((Item) item), "fav");
		trackEventImmediate(buildEventName(itemType, "complete"), item.getId(), item.getTitle(), null);
	}

	public void trackBeaconView(String beaconId, String name)
	{
		trackEventImmediate(buildEventName("beacon", "view"), beaconId, name, null);
	}

	public void trackPushLocalView(String ibaRecordName)
	{
		trackEventImmediate(buildEventName("push_local", "view"), ibaRecordName, null, null);
	}

	public void trackInterstitialView(String title)
	{
		trackEventImmediate(buildEventName("interstitial", "view"), title, null, null);
	}

	private void trackModelFavoriteAdded(FlaggedItem item)
	{
		String itemType = buildEventName(getModelTypeName((Item) item), "fav");
		trackEventImmediate(buildEventName(itemType, "add"), item.getId(), item.getTitle(), null);
	}

	/**
	 * Prefers the stand's title, then the spot's display title; a null spot or a spot with neither
	 * gives "".
	 */
	private String getPlaceTitle(Spot spot)
	{
		String title = "";
		if (spot != null)
		{
			if (spot.getStand() != null)
			{
				title = spot.getStand().getTitle();
			}
			else if (spot.getDisplayTitle() != null)
			{
				title = spot.getDisplayTitle();
			}
		}

		return title;
	}

	/**
	 * Fans one event out to every backend that exists and then to Utils.saveRecord, which runs
	 * even when both trackers are still null after initTrackers.
	 */
	private void dispatchEvent(String category, String action, String label, Long value)
	{
		// Lazy setup: appContext and the preferences are read only when the first hit is actually
		// sent.
		if (googleTracker == null && matomoTracker == null)
		{
			initTrackers();
		}

		if (googleTracker != null)
		{
			HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder(category, action);

			// Label and value are optional in both backends; null leaves them unset rather than
			// sending an empty field.
			if (label != null)
			{
				eb.setLabel(label);
			}

			if (value != null)
			{
				eb.setValue(value.longValue());
			}

			googleTracker.send(eb.build());
		}

		if (matomoTracker != null)
		{
			org.matomo.sdk.extra.TrackHelper.EventBuilder eb = org.matomo.sdk.extra.TrackHelper.track().event(category, action);

			if (label != null)
			{
				eb.name(label);
			}

			if (value != null)
			{
				// Matomo takes event values as Float, so the Long is converted with floatValue.
				eb.value(Float.valueOf(value.floatValue()));
			}

			matomoTracker.track(eb.build());
		}

		Utils.saveRecord(category, action, label, value);
	}

	@Deprecated
	public void trackItemExport(Keyed item)
	{
		trackEventImmediate(buildEventName(getItemTypeName(item), "export"), item.getReference(), item.getTitle(), null);
	}

	public void trackBeaconClick(String beaconId, String name)
	{
		trackEventImmediate(buildEventName("beacon", "click"), beaconId, name, null);
	}

	public void trackPhotoDeleted(Class<?> clz, String recordId, String title)
	{
		String itemType = buildEventName(getEntityTypeName(clz), "photo");
		trackEventImmediate(buildEventName(itemType, "del"), recordId, title, null);
	}

	public void trackInterstitialClick(String name)
	{
		trackEventImmediate(buildEventName("interstitial", "click"), name, null, null);
	}

	public void trackBannerView(String name, String action)
	{
		trackEventImmediate(buildEventName("banner", "view"), name, action, null);
	}

	/**
	 * Only a spot with a stand has an id; a spot with just a display title still yields "".
	 */
	private String getPlaceId(Spot spot)
	{
		String id = "";
		if (spot != null)
		{
			if (spot.getStand() != null)
			{
				id = spot.getStand().getKey();
			}
		}

		return id;
	}

	/**
	 * Uses getKey as the action, whereas trackModelView and trackModelExport use getId.
	 */
	public void trackModelScan(AbstractItem item)
	{
		String itemType = buildEventName(getModelTypeName((Item) item), "scan");
		trackEventImmediate(itemType, item.getKey(), item.getTitle(), null);
	}

	public void trackQrCodeShareEdit(long id, String name)
	{
		// Nests buildEventName calls, giving "qrcode_share_edit".
		String category = buildEventName("qrcode", buildEventName("share", "edit"));
		String action = String.valueOf(id);
		String label = name;
		trackEventImmediate(category, action, label, null);
	}

	/**
	 * Gives every hit a non-null action, logs it, then either queues it or sends it. With bypass
	 * set to true a hit is sent even while tracking is disabled; in that case the queue is left
	 * untouched because the flush also needs enabled.
	 */
	private void trackEventInternal(String category, String action, String label, Long value, boolean bypass)
	{
		// Null actions are sent as "-", so events without an action still carry one.
		if (action == null)
		{
			action = "-";
		}

		AppLogger.info(new StringBuilder().append("GATracker track: ").append(category).append(" action: ").append(action != null ? action : "-")
				.append(" label: ").append(label != null ? label : "-").append(" value: ").append(value != null ? value.toString() : "-").toString());

		boolean enabled = isTrackingEnabled();

		// While tracking is disabled, the last 20 hits are kept and sent once it is enabled
		if (!enabled && !bypass)
		{
			// Keeps the queue at no more than 20 entries: with 20 already queued, the oldest is
			// dropped before the new hit is added. The 21st hit while disabled therefore discards
			// the first one.
			if (pendingHits.size() >= 20)
			{
				pendingHits.removeFirst();
			}

			pendingHits.add(new PendingHit(category, action, label, value));
		}
		else
		{
			// On the first hit after tracking becomes enabled, queued hits go out first in arrival
			// order and the current hit follows. The queue is cleared only after all of them are
			// dispatched.
			if (enabled && pendingHits.size() > 0)
			{
				for (int i = 0; i < pendingHits.size(); i++)
				{
					PendingHit hit = pendingHits.get(i);
					dispatchEvent(hit.getCategory(), hit.getAction(), hit.getLabel(), hit.getValue());
				}
				pendingHits.clear();
			}

			dispatchEvent(category, action, label, value);

		}
	}

	public void trackPushPermission(boolean allowed)
	{
		// No action is given, so it is sent as "-"; the value carries the answer as 1 or 0.
		trackEventImmediate(buildEventName("push", "permission"), null, null, allowed ? 1L : 0L);
	}

	public void trackPhotoAdded(Class<?> clz, String recordId, String title)
	{
		String itemType = buildEventName(getEntityTypeName(clz), "photo");
		trackEventImmediate(buildEventName(itemType, "add"), recordId, title, null);
	}

	/**
	 * Checks the flag bits in a fixed order, deletion (2) then addition (4) then completion (8),
	 * and sends at most one event. Flags of 6, for example, report only the deletion; flags with
	 * none of these bits send nothing.
	 */
	public void trackFavoriteByFlags(Guidable fav, Integer flags)
	{
		if ((flags & 2) != 0)
		{
			trackFavoriteDeleted(fav);
		}
		else if ((flags & 4) != 0)
		{
			trackFavoriteAdded(fav);
		}
		else if ((flags & 8) != 0)
		{
			trackFavoriteCompleted(fav);
		}
	}

	/**
	 * Same bit order and single-event rule as trackFavoriteByFlags, but for FlaggedItem models
	 * named through getModelTypeName.
	 */
	public void trackModelFavoriteByFlags(FlaggedItem item, Integer flags)
	{
		if ((flags & 2) != 0)
		{
			trackModelFavoriteDeleted(item);
		}
		else if ((flags & 4) != 0)
		{
			trackModelFavoriteAdded(item);
		}
		else if ((flags & 8) != 0)
		{
			trackModelFavoriteCompleted(item);
		}
	}

	private void trackFavoriteAdded(Guidable fav)
	{
		if (fav instanceof Keyed)
		{
			String itemType = buildEventName(getItemTypeName((Keyed) fav), "fav");
			trackEventImmediate(buildEventName(itemType, "add"), fav.getReference(), fav.getTitle(), null);
		}
	}

	/**
	 * For 3 tagged of 10 this sends category "company_fav_takeover", action "-", label "3/10" and
	 * value 3.
	 */
	public void trackCompanyTakeover(int tagged, int total)
	{
		String category = buildEventName(buildEventName("company", "fav"), "takeover");
		String action = null;
		String label = Integer.toString(tagged) + "/" + Integer.toString(total);
		Long value = Long.valueOf(tagged);

		trackEventImmediate(category, action, label, value);
	}

	/**
	 * Sends only a category such as "product_list"; the action becomes "-" and no label or value
	 * is set.
	 */
	public void trackListView(Class<?> clz)
	{
		String itemType = buildEventName(getEntityTypeName(clz), "list");
		trackEventImmediate(itemType, null, null, null);
	}

	public void trackModelView(AbstractItem item)
	{
		String itemType = buildEventName(getModelTypeName((Item) item), "view");

		trackEventImmediate(itemType, item.getId(), item.getTitle(), null);
	}

	public void trackReminderView(Lecture lecture)
	{
		String itemType = buildEventName("reminder", "view");

		trackEventImmediate(itemType, lecture.getKey(), lecture.getTitle(), null);
	}

	@Deprecated
	public void trackItemView(Keyed item)
	{
		String itemType = buildEventName(getItemTypeName(item), "view");
		trackEventImmediate(itemType, item.getReference(), item.getTitle(), null);
	}

	public void trackModelExport(FlaggedItem item)
	{
		String itemType = buildEventName(getModelTypeName((Item) item), "export");

		trackEventImmediate(itemType, item.getId(), item.getTitle(), null);
	}

	public void trackBannerClick(String source, String action)
	{
		String category = buildEventName("banner", "click");
		String label = action;
		trackEventImmediate(category, source, label, null);
	}

	public void trackMapLocation(Spot location)
	{
		String category = buildEventName("map", "location");
		String title = getPlaceTitle(location);
		String id = getPlaceId(location);

		trackEventImmediate(category, title, id, null);
	}

	/**
	 * Joins both ends with "|" in the action (titles) and the label (ids); a spot without a stand
	 * leaves its id side empty, for example "|".
	 */
	public void trackMapRouting(Spot source, Spot destination)
	{
		String category = buildEventName("map", "routing");
		String names = getPlaceTitle(source) + "|" + getPlaceTitle(destination);
		String ids = getPlaceId(source) + "|" + getPlaceId(destination);

		trackEventImmediate(category, names, ids, null);
	}

	/**
	 * The count of stops is the action and the distance the numeric value.
	 */
	public void trackMapRoundtrip(int count, String tagId, long distance)
	{
		String category = buildEventName("map", "roundtrip");
		String action = Integer.toString(count);
		String label = tagId;
		Long value = distance;
		trackEventImmediate(category, action, label, value);
	}

	public void trackQrCodeShare(long id, String name)
	{
		String category = buildEventName("qrcode", "share");
		String action = String.valueOf(id);
		String label = name;
		trackEventImmediate(category, action, label, null);
	}

	/**
	 * Link items are reported as "website_found" with their stripped page name. Other items use
	 * "<type>_found" with an action of id plus distance, for example id "17" and distance "12m"
	 * give "17(12m)".
	 */
	public void trackModelFound(Item item, String distanceToLocation)
	{
		if (item instanceof Link)
		{
			Link link = (Link) item;
			trackWebsiteFound(link.getEntityId(), link.getTitle(), distanceToLocation);
		}
		else
		{
			String itemType = buildEventName(getModelTypeName(item), "found");
			String action = item.getId() + "(" + distanceToLocation + ")";

			trackEventImmediate(itemType, action, item.getTitle(), null);
		}
	}

	public void trackWebsiteFound(String url, String title, String distance)
	{
		String category = buildEventName("website", "found");
		String action = stripUrlToPageName(url) + "(" + distance + ")";

		trackEventImmediate(category, action, title, null);
	}

	public void trackBeaconPermission(boolean access)
	{
		trackEventImmediate(buildEventName("beacon", "permission"), null, null, access ? 1L : 0L);
	}

	public void trackGeofencingView(String recordId)
	{
		trackEventImmediate(buildEventName("geofencing", "view"), recordId, null, null);
	}

	public void trackNoteEdited(Class<?> clz, String recordId, String title)
	{
		String itemType = buildEventName(getEntityTypeName(clz), "note");
		trackEventImmediate(buildEventName(itemType, "edit"), recordId, title, null);
	}

	/**
	 * The action pairs both keys as "<modLecture key>_<savedLecture key>"; the rating is sent as
	 * the value.
	 */
	public void trackReviewRating(de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture savedLecture, AbstractItem modLecture, long rateValue)
	{
		String category = buildEventName(getModelTypeName((Item) modLecture), "review");
		String mapping = modLecture.getKey() + "_" + savedLecture.getKey();
		String label = modLecture.getKey();
		Long value = rateValue;
		trackEventDeferred(category, mapping, label, value);
	}

	public void trackCommentAdded(AbstractItem modLecture, String comment)
	{
		String category = buildEventName(getModelTypeName((Item) modLecture), "comment");
		String key = modLecture.getKey();
		String actionRef = comment;
		trackEventDeferred(category, key, actionRef, null);
	}

	public void trackInnovationUnlock(String stand, String module, long currentModule)
	{
		String category = buildEventName("innovation", "unlock");
		String action = stand;
		String label = module;
		Long value = currentModule;

		trackEventImmediate(category, action, label, value);
	}

	/**
	 * Always sends one bare "interests" event with action "-", then one event per interest. A null
	 * collection sends only the bare one.
	 */
	public void trackInterests(Collection<String> interests)
	{
		trackEventImmediate("interests", null, null, null);
		if (interests != null)
		{
			for (String interest : interests)
			{
				trackEventImmediate("interests", interest, null, null);
			}
		}
	}

	/**
	 * No label is sent; the value records whether the user connected explicitly (1) or not (0).
	 */
	public void trackWifiConnect(String ssid, boolean explicit)
	{
		String category = buildEventName("wifi", "connect");
		String action = ssid;
		String label = null;
		Long value = (long) (explicit ? 1 : 0);

		trackEventImmediate(category, action, label, value);
	}

	/**
	 * Snapshot of one event's four fields while tracking is disabled; trackEventInternal replays
	 * it through dispatchEvent unchanged, and the action is already non-null.
	 */
	private class PendingHit
	{

		private String category;

		private String action;

		private String label;

		private Long value;

		PendingHit(String category, String action, String label, Long value)
		{
			this.category = category;
			this.action = action;
			this.label = label;
			this.value = value;

		}

		public String getAction()
		{
			return action;
		}

		public String getCategory()
		{
			return category;
		}

		public String getLabel()
		{
			return label;
		}

		public Long getValue()
		{
			return value;
		}
	}

}
