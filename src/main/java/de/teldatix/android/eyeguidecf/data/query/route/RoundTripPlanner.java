/*
 * Plans a round trip that starts and ends at the origin and visits every given stand, returning
 * the joined route entries, or null on cancel or failure. planRoundTrip first loads a shared node
 * and edge pool. It then builds each waypoint's endpoint, with its own nodes and edges, into three
 * parallel lists. buildSubproblem combines these per leg and hands them to
 * RoutePathBuilder.computeRoute. Up to ten waypoints are solved exactly by trying every visiting
 * order with a cached leg-length matrix; more waypoints use a greedy nearest-next heuristic.
 * Progress and interim results go to the calculation task, whose cancelled and finished flags stop
 * the work.
 */
package de.teldatix.android.eyeguidecf.data.query.route;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.company.query.CompanyFavouritesQuery;
import de.teldatix.android.eyeguidecf.data.query.Edge;
import de.teldatix.android.eyeguidecf.data.query.EdgeLoader;
import de.teldatix.android.eyeguidecf.data.query.PolygonElement;
import de.teldatix.android.eyeguidecf.data.query.PositionedElement;
import de.teldatix.android.eyeguidecf.data.query.Stand;
import de.teldatix.android.eyeguidecf.data.query.StandRelationQuery;
import de.teldatix.android.eyeguidecf.data.query.TypedNodeQuery;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.i.dialogs.RoundTripDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RoundTripPlanner {
	private final PositionedElement origin;
	private final List<Stand> waypoints;
	/**
	 * Lowest round-trip length found so far by the exact search; it is reset to Double.MAX_VALUE
	 * before each exact run.
	 */
	private double bestCost;
	/**
	 * Visiting order of the best trip, holding 1-based waypoint indices in costMatrix numbering;
	 * it is a clone, since the search keeps overwriting its working array.
	 */
	private int[] bestOrder;
	/**
	 * Counts complete orders evaluated; together with permutationCount (count! + 1) it gives the
	 * progress percentage.
	 */
	private int stepsDone;
	private int permutationCount;
	/* Cache of leg lengths between endpoints, size (n+1)×(n+1), indexed by
	 * fromIdx × (n+1) + toIdx where index 0 is the origin and i is
	 * waypoints[i-1]. A value of 0.0 means "not yet computed". */
	private double[] costMatrix;
	/**
	 * Endpoint built for each waypoint, at the waypoint's position; stopLists and legLists hold
	 * that endpoint's extra nodes and edges at the same position.
	 */
	private List<PositionedElement> stops;
	private List<ArrayList<PositionedElement>> stopLists;
	private List<ArrayList<Edge>> legLists;
	/**
	 * Shared node and edge pool, loaded once per planRoundTrip and added to every leg's routing
	 * input.
	 */
	private ArrayList<PositionedElement> fixedStops;
	private ArrayList<Edge> fixedLegs;
	/* Last progress percentage that was published. */
	private int lastPercent;

	public RoundTripPlanner(final List<Stand> waypoints, final PositionedElement origin) {
		this.waypoints = waypoints;
		this.origin = origin;
	}

	/**
	 * Appends to each stop's label the titles of the companies whose item
	 * state has flag 4 set and which are related to the stop's element.
	 */
	private void applyLabels(final ArrayList<RouteStopEntry> result) {
		final ArrayList<de.teldatix.android.eyeguidecf.company.query.Stand> favourites =
			(ArrayList<de.teldatix.android.eyeguidecf.company.query.Stand>) (ArrayList) new CompanyFavouritesQuery().findAll(LoadMode.LIST);
		for (final de.teldatix.android.eyeguidecf.company.query.Stand stand : favourites) {
			// Favourites whose sync item state lacks the 4 bit are skipped entirely.
			if ((SyncManager.getInstance().getItemState(stand) & 4) == 0)
				continue;
			final Iterator<Item> relIt =
				new StandRelationQuery(stand.getKey(), de.teldatix.android.eyeguidecf.company.query.Stand.class).findAll(LoadMode.LIST).iterator();
			while (relIt.hasNext()) {
				final AbstractItem stop = (PolygonElement) relIt.next();
				for (int i = 0; i < result.size(); i++) {
					final RouteStopEntry rse = result.get(i);
					if (rse == null)
						continue;
					final PositionedElement routeStop = rse.getStop();
					if (routeStop == null || routeStop.getElementId() == null)
						continue;
					// A stop matches when its element id equals the related item's key. Several
					// favourites are joined: an empty label becomes "A", and a second match "B"
					// gives "A, B".
					if (routeStop.getElementId().equals(stop.getKey())) {
						final String current = rse.getLabel();
						rse.setLabel(TextUtils.isEmpty(current) ? stand.getTitle()
							: current + ", " + stand.getTitle());
					}
				}
			}
		}
	}

	/**
	 * Sums the count + 1 legs of one trip. Step 0 runs from the origin (index 0) to order[0], each
	 * later step from the previous waypoint, and the last step back to index 0. For order {2,1}
	 * the legs are 0→2, 2→1, 1→0. Returns -1 as soon as any leg cannot be routed.
	 */
	protected double computeCost(final int[] waypointOrder) {
		final int n = waypoints.size() + 1;
		final int count = waypoints.size();
		double cost = 0.0;
		for (int step = 0; step < n; step++) {
			final int fromIdx = step > 0 ? waypointOrder[step - 1] : 0;
			final int toIdx = step < count ? waypointOrder[step] : 0;
			final int idx = fromIdx * n + toIdx;
			// The reverse slot is read too, so a leg routed once as A→B also serves B→A; with n =
			// 4, leg 2→3 is slot 11 and its reverse is slot 14.
			double legCost = costMatrix[idx];
			if (legCost == 0.0)
				legCost = costMatrix[toIdx * n + fromIdx];
			if (legCost == 0.0) {
				final ArrayList<RouteStopEntry> segment = buildSubproblem(step, fromIdx, toIdx, count);
				if (segment == null)
					return -1.0;
				// The first entry's distance is taken as the leg length and stored only in the
				// from→to slot. A leg whose real length is 0.0 stays uncached and is routed again
				// each time.
				legCost = segment.get(0).distance;
				costMatrix[idx] = legCost;
			}
			cost += legCost;
		}
		return cost;
	}

	/**
	 * Pool loading and endpoint building must come before either planner, since buildSubproblem
	 * reads fixedStops, fixedLegs and the three parallel lists. Returns null if cancelled during
	 * preparation or if the chosen planner fails; otherwise the route is aligned to the map and
	 * labelled.
	 */
	public ArrayList<RouteStopEntry> planRoundTrip(final Context context, final RoundTripDialog.CalculationTask t) {
		t.publishUpdate(context.getString(R.string.round_trip_preparing));
		// Load the shared node/edge pool once for all legs.
		fixedStops = (ArrayList<PositionedElement>) (ArrayList) new TypedNodeQuery().findAll(LoadMode.LIST);
		fixedLegs = (ArrayList<Edge>) (ArrayList) new EdgeLoader().findAll(LoadMode.LIST);
		stops = new ArrayList<PositionedElement>();
		stopLists = new ArrayList<ArrayList<PositionedElement>>();
		legLists = new ArrayList<ArrayList<Edge>>();
		for (final Stand wp : waypoints) {
			final ArrayList<PositionedElement> nodes = new ArrayList<PositionedElement>();
			final ArrayList<Edge> edges = new ArrayList<Edge>();
			final PositionedElement e = RoutePathBuilder.buildEndpoint(wp, nodes, edges);
			stops.add(e);
			stopLists.add(nodes);
			legLists.add(edges);
			// Checked after each endpoint so a long preparation can be stopped part way.
			if (t.isCancelled())
				return null;
		}

		final ArrayList<RouteStopEntry> result;
		if (isLargeTrip())
			result = planApproximate(context, t);
		else
			result = planExact(context, t);

		if (result != null) {
			RoutePathBuilder.alignToMap(result);
			applyLabels(result);
		}
		return result;
	}

	/**
	 * More than ten waypoints switch to the greedy planner; ten waypoints already give 10! =
	 * 3,628,800 exact orders.
	 */
	public boolean isLargeTrip() {
		return waypoints.size() > 10;
	}

	public List<Stand> getWaypoints() {
		return waypoints;
	}

	public PositionedElement getOrigin() {
		return origin;
	}

	/**
	 * Resets the search state and allocates a fresh cost matrix for this waypoint set, then routes
	 * the best order. Returns null when cancelled or when no best order is held. For example, 3
	 * waypoints give permutationCount 3·2·1 + 1 = 7.
	 */
	protected ArrayList<RouteStopEntry> planExact(final Context context, final RoundTripDialog.CalculationTask t) {
		bestCost = Double.MAX_VALUE;
		stepsDone = 0;
		permutationCount = 1;
		for (int i = 0; i < waypoints.size(); i++)
			permutationCount *= waypoints.size() - i;
		permutationCount += 1;
		final int n = waypoints.size() + 1;
		costMatrix = new double[n * n];
		for (int i = 0; i < costMatrix.length; i++)
			costMatrix[i] = 0.0;
		startSearch(context, t, waypoints.size());
		if (t.isCancelled() || bestOrder == null)
			return null;
		final ArrayList<RouteStopEntry> result = assembleRoute(bestOrder);
		t.publishUpdate(100);
		return result;
	}

	/**
	 * Routes each leg of the given order again rather than using the cost cache. The first leg's
	 * list becomes the result and each later leg is appended with MapManager.appendRoute; any
	 * unroutable leg makes the whole result null.
	 */
	protected ArrayList<RouteStopEntry> assembleRoute(final int[] waypointOrder) {
		ArrayList<RouteStopEntry> assembled = null;
		final int n = waypoints.size() + 1;
		final int count = waypoints.size();
		for (int step = 0; step < n; step++) {
			final int fromIdx = step > 0 ? waypointOrder[step - 1] : 0;
			final int toIdx = step < count ? waypointOrder[step] : 0;
			final ArrayList<RouteStopEntry> segment = buildSubproblem(step, fromIdx, toIdx, count);
			if (segment == null)
				return null;
			if (assembled == null)
				assembled = segment;
			else
				MapManager.appendRoute(assembled, segment);
		}
		return assembled;
	}

	/**
	 * Builds the route of one leg from the shared node/edge pool plus the
	 * endpoints' own nodes and edges; step 0 starts and step count ends at
	 * the origin.
	 */
	private ArrayList<RouteStopEntry> buildSubproblem(final int step, final int fromIdx,
		final int toIdx, final int count) {
		final PositionedElement fromStop;
		final PositionedElement toStop;
		final ArrayList<PositionedElement> fromNodes;
		final ArrayList<PositionedElement> toNodes;
		final ArrayList<Edge> fromEdges;
		final ArrayList<Edge> toEdges;
		// The origin has no node or edge lists of its own; only waypoint endpoints, looked up at
		// index - 1, add extra nodes and edges.
		if (step == 0) {
			fromStop = origin;
			fromNodes = null;
			fromEdges = null;
		} else {
			fromStop = stops.get(fromIdx - 1);
			fromNodes = stopLists.get(fromIdx - 1);
			fromEdges = legLists.get(fromIdx - 1);
		}
		if (step == count) {
			toStop = origin;
			toNodes = null;
			toEdges = null;
		} else {
			toStop = stops.get(toIdx - 1);
			toNodes = stopLists.get(toIdx - 1);
			toEdges = legLists.get(toIdx - 1);
		}
		// The node list runs start endpoint, its nodes, the pool, the destination's nodes, then
		// the destination endpoint; capacity is sized to that total.
		final ArrayList<PositionedElement> stopsPath =
			new ArrayList<PositionedElement>(fixedStops.size() + 1
				+ (fromNodes != null ? fromNodes.size() : 0)
				+ (toNodes != null ? toNodes.size() : 0) + 1);
		stopsPath.add(fromStop);
		if (fromNodes != null)
			stopsPath.addAll(fromNodes);
		// When either endpoint has type 0x60, pool nodes sharing a key with either endpoint are
		// left out, since the endpoints already sit at the head and tail.
		if (fromStop.getType() == 0x60 || toStop.getType() == 0x60) {
			for (final PositionedElement e : fixedStops) {
				if (e.getKey().equals(fromStop.getKey()) || e.getKey().equals(toStop.getKey()))
					continue;
				stopsPath.add(e);
			}
		} else {
			stopsPath.addAll(fixedStops);
		}
		if (toNodes != null)
			stopsPath.addAll(toNodes);
		stopsPath.add(toStop);
		// Edges follow the same order as the nodes: the start endpoint's, then the pool, then the
		// destination's.
		final ArrayList<Edge> legsPath =
			new ArrayList<Edge>((fromEdges != null ? fromEdges.size() : 0) + fixedLegs.size()
				+ (toEdges != null ? toEdges.size() : 0));
		if (fromEdges != null)
			legsPath.addAll(fromEdges);
		legsPath.addAll(fixedLegs);
		if (toEdges != null)
			legsPath.addAll(toEdges);
		return (ArrayList<RouteStopEntry>) (ArrayList) RoutePathBuilder.computeRoute(LoadMode.LIST, stopsPath, legsPath);
	}

	/**
	 * Starts one recursive branch per choice of first waypoint (0-based i, stored as i + 1),
	 * stopping early once the task is cancelled or marked finished.
	 */
	protected void startSearch(final Context context, final RoundTripDialog.CalculationTask t, final int n) {
		final boolean[] reserved = new boolean[n];
		final int[] order = new int[n];
		for (int i = 0; i < n; i++)
			reserved[i] = false;
		for (int i = 0; i < n; i++) {
			if (t.isCancelled() || t.isFinished())
				return;
			searchPermutation(context, t, 0, i, n, reserved, order);
		}
	}

	/**
	 * Recursive walker over all permutations of waypoints. For each complete
	 * order, computes the cost of the round trip from and back to the origin
	 * and compares it against bestCost.
	 */
	protected void searchPermutation(final Context context, final RoundTripDialog.CalculationTask t, final int index,
		final int value, final int n, final boolean[] reserved, final int[] order) {
		// Stored 1-based so the order indexes costMatrix directly, where 0 is the origin.
		order[index] = value + 1;
		if (index == n - 1) {
			stepsDone++;
			final double cost = computeCost(order);
			// An unroutable leg ends the whole search: finished stops every loop, and a null
			// bestOrder makes planExact return null.
			if (cost < 0.0) {
				t.setFinished(true);
				bestOrder = null;
				return;
			}
			if (cost < bestCost) {
				bestCost = cost;
				bestOrder = order.clone();
				final int distanceMeters = MapManager.roundDistance(cost);
				final Resources res = context.getResources();
				// A new best is always published with its percentage. Other orders publish only
				// when the integer percent changes, which keeps updates to about one per percent.
				lastPercent = stepsDone * 100 / permutationCount;
				t.publishUpdate(true, res.getString(R.string.round_trip_found) + " "
					+ res.getQuantityString(R.plurals.meter, distanceMeters, distanceMeters),
					lastPercent);
			} else {
				final int percent = stepsDone * 100 / permutationCount;
				if (percent != lastPercent) {
					lastPercent = percent;
					t.publishUpdate(percent);
				}
			}
		} else {
			// Marks value as used while deeper positions are filled, and releases it afterwards so
			// sibling branches can use it.
			reserved[value] = true;
			for (int i = 0; i < n && !t.isCancelled() && !t.isFinished(); i++)
				if (!reserved[i])
					searchPermutation(context, t, index + 1, i, n, reserved, order);
			reserved[value] = false;
		}
	}

	/**
	 * Builds a greedy tour. From the origin it routes to every unvisited waypoint and keeps the
	 * shortest candidate, the earliest one on ties because of the strict <. It marks that waypoint
	 * visited and continues from it; the last step returns to the origin. Candidate legs are not
	 * cached.
	 */
	protected ArrayList<RouteStopEntry> planApproximate(final Context context, final RoundTripDialog.CalculationTask t) {
		final int n = waypoints.size() + 1;
		final boolean[] reserved = new boolean[waypoints.size()];
		int steps = 0;
		for (int i = 0; i < waypoints.size(); i++) {
			// steps totals count + (count - 1) + … + 1, the candidate legs tried across the greedy
			// steps, and serves as the progress divisor; 11 waypoints give 66.
			steps += i + 1;
			reserved[i] = false;
		}
		t.publishUpdate(context.getString(R.string.round_trip_calculating_approximation));
		int nextWaypoint = -1;
		int fromWaypoint = 0;
		int progress = 0;
		ArrayList<RouteStopEntry> assembled = null;
		for (int step = 0; step < n; step++) {
			if (t.isCancelled())
				return null;
			ArrayList<RouteStopEntry> segment;
			if (step == n - 1) {
				// Passing step = n and count = n makes buildSubproblem start at waypoint
				// fromWaypoint and end at the origin.
				segment = buildSubproblem(n, fromWaypoint, n, n);
				progress++;
				t.publishUpdate(progress * 100 / steps);
			} else {
				segment = null;
				for (int wp = 1; wp < n; wp++) {
					if (reserved[wp - 1])
						continue;
					final ArrayList<RouteStopEntry> candidate = buildSubproblem(step, fromWaypoint, wp, n);
					if (candidate == null)
						return null;
					if (segment == null || candidate.get(0).getDistance() < segment.get(0).getDistance()) {
						nextWaypoint = wp;
						segment = candidate;
					}
					progress++;
					t.publishUpdate(progress * 100 / steps);
				}
			}
			// On the last step nextWaypoint is unchanged, so this marks an already visited
			// waypoint again.
			fromWaypoint = nextWaypoint;
			reserved[fromWaypoint - 1] = true;
			if (assembled == null)
				assembled = segment;
			else
				MapManager.appendRoute(assembled, segment);
		}
		return assembled;
	}
}
