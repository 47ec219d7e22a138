/*
 * Computes a route between two stands as a list of RouteStopEntry items. buildRoute loads all
 * typed nodes and edges, then buildEndpoint adds one synthetic node per stand at the centre of its
 * polygon, linked to that polygon's nodes by edges whose length is a geographic distance.
 * computeRoute builds an adjacency graph and runs a shortest-path search in which turns add a
 * small penalty. The path is read back from the parent links, thinned by smoothPath and, in DETAIL
 * mode, given geographic coordinates. The start stand node must come first and the end stand node
 * last in the element list, which addEndpoints arranges.
 */
package de.teldatix.android.eyeguidecf.data.query.route;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.RepositoryQueries;
import de.teldatix.android.eyeguidecf.data.query.Edge;
import de.teldatix.android.eyeguidecf.data.query.EdgeLoader;
import de.teldatix.android.eyeguidecf.data.query.MapElement;
import de.teldatix.android.eyeguidecf.data.query.MapElementQuery;
import de.teldatix.android.eyeguidecf.data.query.MapQuery;
import de.teldatix.android.eyeguidecf.data.query.NodeByElementQuery;
import de.teldatix.android.eyeguidecf.data.query.PolygonElement;
import de.teldatix.android.eyeguidecf.data.query.PositionedElement;
import de.teldatix.android.eyeguidecf.data.query.Stand;
import de.teldatix.android.eyeguidecf.data.query.StandListQuery;
import de.teldatix.android.eyeguidecf.data.query.TypedNodeQuery;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import app.util.GeoMath;

import java.util.ArrayList;
import java.util.HashMap;

public final class RoutePathBuilder {
	private final Stand startStand;
	private final Stand endStand;

	public RoutePathBuilder(Stand fromStand, Stand toStand) {
		startStand = fromStand;
		endStand = toStand;
	}

	/**
	 * Keys for the synthetic stand nodes and edges: a stand with key S gives node
	 * "dijkstraManualId.Node.S" and edges "dijkstraManualId.Edge.S.0", ".1" and so on.
	 */
	static String nodeId(Stand stand) {
		return "dijkstraManualId" + "." + "Node" + "." + stand.getKey();
	}

	// Removes intermediate stops on the same map where the path runs almost straight.
	private static void smoothPath(ArrayList<RouteStopEntry> newPath) {
		// π/36, which is 5 degrees in radians, is the band within which a turn counts as straight.
		final double SMOOTHPATH_THRESHOLD = Math.PI / (double) 36;

		for (int i = 2; i < newPath.size(); ++i) {
			RouteStopEntry prev = newPath.get(i - 2);
			RouteStopEntry middle = newPath.get(i - 1);
			RouteStopEntry next = newPath.get(i);

			// Only three stops on one map are compared, and a tram stop in the middle is never
			// removed. A middle stop is also dropped when its remaining distance, set by
			// extractPath, exceeds the next stop's by less than 1.0.
			if (prev.getStop().getMapId().equalsIgnoreCase(middle.getStop().getMapId()) &&
					middle.getStop().getMapId().equalsIgnoreCase(next.getStop().getMapId()) &&
					!middle.isTramStop()) {
				double turn = turnAngle(prev, middle, next);
				if ((turn < SMOOTHPATH_THRESHOLD && turn > -SMOOTHPATH_THRESHOLD)
						|| middle.distance - next.distance < 1.0) {
					// After a removal, i steps back so the loop's increment re-examines the old
					// previous stop as the middle of a new triple. At i equal to 2 it steps back
					// only once, so indices 0, 1 and 2 are checked again.
					newPath.remove(i - 1);
					--i;
					if (i > 1) {
						--i;
					}
				} else {
					// A kept stop stores its turn angle as its weight.
					middle.setWeight((float) turn);
				}
			}
		}
	}

	static String edgeId(Stand stand, int edgeNum) {
		return "dijkstraManualId" + "." + "Edge" + "." + stand.getKey() + "." + Integer.toString(edgeNum);
	}

	public static PositionedElement buildEndpoint(Stand stand, ArrayList<PositionedElement> positionedElements, ArrayList<Edge> edges) {
		PolygonElement element = (PolygonElement) RepositoryQueries.findFirstOf(new StandListQuery(stand.getKey()), LoadMode.LIST);
		// The stand's polygon is the first result of StandListQuery, and that polygon's graph
		// nodes become the neighbours of the synthetic stand node.
		ArrayList<PositionedElement> elementEdges = (ArrayList) new NodeByElementQuery(element.getKey()).findAll(LoadMode.DETAIL);

		// The synthetic node sits at the polygon centre on the polygon's map; for example, x 10
		// with width 4 gives 12.
		PositionedElement standElem = new PositionedElement(
				nodeId(stand),
				element.getX() + element.getWidth() * 0.5f, element.getY() + element.getHeight() * 0.5f, // x,y
				0,
				element.getMapId(), element.getKey());

		MapElement map = (MapElement) RepositoryQueries.findFirstOf(new MapElementQuery(stand.getKey()), LoadMode.LIST);
		MapElement rootMapElem = MapManager.getInstance().getRootStop();

		// The centre is converted to geographic coordinates with the stand's map, then to a
		// position on the root map from MapManager. The node keeps both the position and the
		// coordinates.
		double[] tmpPos = new double[2];
		GeoMath.toGeoCoords(standElem.getOriginX(),
				standElem.getOriginY(), tmpPos,
				map.getWidth(), map.getHeight(), map.getPolygon());

		float[] finalPos = new float[2];
		GeoMath.toMapCoords(tmpPos[0], tmpPos[1], finalPos,
				rootMapElem.getWidth(), rootMapElem.getHeight(),
				rootMapElem.getPolygon(), false);

		standElem.setPosition(finalPos[0], finalPos[1]);
		standElem.setCoordinates(tmpPos[0], tmpPos[1]);

		// Each polygon node gets one edge from the stand node to it. The edge length is the first
		// value that distanceBetween returns for their geographic positions. tmpPos can be reused
		// here because the stand's coordinates were already stored.
		for (int i = 0; i < elementEdges.size(); ++i) {
			Edge edge = new Edge(
					edgeId(stand, i),
					standElem.getKey(),
					elementEdges.get(i).getKey(),
					0.0);

			double[] distanceMeters = new double[] { 0, 0 };
			GeoMath.toGeoCoords(elementEdges.get(i).getOriginX(),
					elementEdges.get(i).getOriginY(), tmpPos,
					map.getWidth(), map.getHeight(), map.getPolygon());
			GeoMath.distanceBetween(
					new double[] { standElem.getLatitude(), standElem.getLongitude() },
					tmpPos, distanceMeters);

			edge.setLength((float) distanceMeters[0]);

			// The polygon's nodes are appended so computeRoute builds graph nodes for them and can
			// resolve each new edge's second id.
			positionedElements.add(elementEdges.get(i));
			edges.add(edge);
		}

		return standElem;
	}

	public ArrayList<Item> getRoute(LoadMode loadMode) { return buildRoute(loadMode); }

	void addEndpoints(Stand fromStand, Stand toStand, ArrayList<PositionedElement> positionedElements,
			ArrayList<Edge> edges) {
		// Both endpoints are built before either is inserted, so their neighbour nodes land in the
		// middle of the list. The start then goes to index 0 and the end to the last index, where
		// computeRoute reads them.
		PositionedElement startStandElement = buildEndpoint(fromStand, positionedElements, edges);
		PositionedElement endStandElement = buildEndpoint(toStand, positionedElements, edges);

		positionedElements.add(0, startStandElement);
		positionedElements.add(endStandElement);
	}

	static double turnAngle(RouteStopEntry prev, RouteStopEntry middle, RouteStopEntry next) {
		float xd1 = middle.getStop().getOriginX() - prev.getStop().getOriginX();
		float yd1 = middle.getStop().getOriginY() - prev.getStop().getOriginY();

		float xd2 = next.getStop().getOriginX() - middle.getStop().getOriginX();
		float yd2 = next.getStop().getOriginY() - middle.getStop().getOriginY();

		// A zero-length segment has no direction, so the turn counts as 0 instead of calling
		// angleBetween.
		if ((xd1 != 0 || yd1 != 0) &&
				(xd2 != 0 || yd2 != 0)) {
			return GeoMath.angleBetween(xd1, yd1, xd2, yd2);
		} else {
			return 0;
		}
	}

	private static final class RouteEdge {
		public RouteNode target;
		public double weight;

		public RouteEdge(RouteNode target, double weight) {
			this.target = target;
			this.weight = weight;
		}
	}

	/**
	 * Graph vertex holding the search state: the distance from the start (initially
	 * Double.MAX_VALUE), the parent on the best known path, the adjacency list, and the next/prev
	 * links into the list of unvisited nodes.
	 */
	private static final class RouteNode {
		public RouteStopEntry element;
		public RouteNode next;
		public RouteNode prev;
		public RouteNode parent;

		public ArrayList<RouteEdge> edges;
		public double distance;
		public boolean visited;

		public RouteNode(RouteStopEntry element) {
			this.element = element;
			next = null;
			prev = null;
			parent = null;

			edges = new ArrayList<RouteEdge>();
			distance = Double.MAX_VALUE;
			visited = false;
		}

		/**
		 * Inserts newNode directly after this node and returns it, so repeated calls append in
		 * sequence.
		 */
		public RouteNode linkAfter(RouteNode newNode) {
			if (next != null) {
				next.prev = newNode;
			}
			newNode.next = next;
			newNode.prev = this;
			next = newNode;

			return newNode;
		}
	}

	// The unvisited nodes form a linked list kept in order of distance; its head is visited next.
	static RouteNode runDijkstra(RouteNode startNode, RouteNode endNode) {
		startNode.distance = 0.0;

		RouteNode currentNode = startNode;

		while (currentNode != null && !currentNode.equals(endNode)) {
			currentNode.visited = true;

			// The current node is the list head, so detaching it leaves front as the new head of
			// the unvisited list.
			RouteNode front = currentNode.next;
			if (front != null) {
				front.prev = null;
			}

			for (RouteEdge edge : currentNode.edges) {
				if (edge.target.visited) {
					continue;
				}

				// The penalty is the absolute turn formed by the current node's grandparent, its
				// parent and the node itself, divided by 1000. With distance 10, turn 0.5 and edge
				// weight 3, the total is 13.0005.
				double turnWeight = 0;
				if (currentNode.parent != null && currentNode.parent.parent != null) {
					turnWeight += Math.abs(turnAngle(
							currentNode.parent.parent.element,
							currentNode.parent.element,
							currentNode.element));
				}

				double totalWeight = currentNode.distance +
						turnWeight / 1000.0 +
						edge.weight;

				RouteNode targetNode = edge.target;
				if (totalWeight < targetNode.distance) {
					targetNode.distance = totalWeight;
					targetNode.parent = currentNode;

					// An improved target is moved before the first node with a larger distance,
					// which keeps the list sorted by distance. If no node is larger, the target
					// stays where it is.
					RouteNode node = front;
					while (node != null) {
						if (node.distance > totalWeight && !edge.target.equals(node)) {
							if (edge.target.prev != null) {
								edge.target.prev.next = edge.target.next;
							}

							if (edge.target.next != null) {
								edge.target.next.prev = edge.target.prev;
							}

							/* insert before node */
							edge.target.next = node;
							edge.target.prev = node.prev;

							if (node.prev != null) {
								node.prev.next = edge.target;
							} else {
								// inserted at the head of the list
								front = edge.target;
							}

							node.prev = edge.target;

							break;
						}

						node = node.next;
					}
				}
			}

			// The loop ends when the end node becomes the head or when the list runs out.
			currentNode = front;
		}

		// The end node is returned only when the search reached it and it has a parent; otherwise
		// null means no route.
		if (currentNode != null && endNode.parent != null) {
			return endNode;
		} else {
			return null;
		}
	}

	public static ArrayList<RouteStopEntry> extractPath(RouteNode lastNode) {
		ArrayList<RouteStopEntry> path = new ArrayList<RouteStopEntry>();
		// Each stop's distance becomes the remaining distance to the end. With a total of 50, a
		// node reached at 20 gets 30, and the end node gets 0.
		double totalDistance = lastNode.distance;

		lastNode.element.distance = 0.0;
		while (lastNode.parent != null) {
			// The distance is set on a node's element before its copy is taken on the next pass,
			// so each copy carries its value.
			path.add(0, (RouteStopEntry) lastNode.element.copy2());

			lastNode = lastNode.parent;
			lastNode.element.distance = totalDistance - lastNode.distance;
		}

		path.add(0, (RouteStopEntry) lastNode.element.copy2());

		return path;
	}

	public ArrayList<Item> buildRoute(LoadMode mode) {
		// Nodes are always loaded in DETAIL mode and edges in LIST mode; mode only decides whether
		// alignToMap runs later.
		ArrayList<PositionedElement> positionedElements = (ArrayList) new TypedNodeQuery().findAll(LoadMode.DETAIL);
		ArrayList<Edge> edges = (ArrayList) new EdgeLoader().findAll(LoadMode.LIST);

		addEndpoints(startStand, endStand, positionedElements, edges);

		return computeRoute(mode, positionedElements, edges);
	}

	public static void alignToMap(ArrayList<RouteStopEntry> route) {
		// Each stop's map is found by comparing its map id with the keys of all maps, and its
		// origin is converted to geographic coordinates with that map.
		ArrayList<Item> maps = new MapQuery().findAll(LoadMode.DETAIL);
		for (int i = 0; i < route.size(); ++i) {
			PositionedElement element = route.get(i).getStop();
			if (element == null) {
				continue;
			}

			MapElement map = null;
			for (int j = 0; j < maps.size(); ++j) {
				if (element.getMapId().equals(((MapElement) maps.get(j)).getKey())) {
					map = (MapElement) maps.get(j);
					break;
				}
			}

			double[] tmpPos = new double[2];
			GeoMath.toGeoCoords(element.getOriginX(),
					element.getOriginY(), tmpPos,
					map.getWidth(), map.getHeight(), map.getPolygon());
			element.setCoordinates(tmpPos[0], tmpPos[1]);
		}
	}

	public static ArrayList<Item> computeRoute(
			LoadMode mode,
			ArrayList<PositionedElement> positionedElements,
			ArrayList<Edge> edges) {
		HashMap<String, RouteNode> nodes = new HashMap<String, RouteNode>(positionedElements.size());
		String startElementId = positionedElements.get(0).getKey();
		String endElementId = positionedElements.get(positionedElements.size() - 1).getKey();

		// The unvisited list is built as start, then end, with every other element inserted before
		// end. The start is therefore the head, with distance 0, and all others stay at
		// Double.MAX_VALUE.
		RouteNode startNode = new RouteNode(new RouteStopEntry(positionedElements.get(0)));
		RouteNode currentNode = startNode;
		currentNode.linkAfter(new RouteNode(new RouteStopEntry(positionedElements.get(positionedElements.size() - 1))));

		nodes.put(startElementId, currentNode);
		nodes.put(endElementId, currentNode.next);

		RouteNode endNode = currentNode.next;

		for (PositionedElement element : positionedElements) {
			String currentId = element.getKey();
			// Elements whose key matches the start or end key, ignoring case, already have nodes
			// and are skipped.
			if (!currentId.equalsIgnoreCase(startElementId) && !currentId.equalsIgnoreCase(endElementId)) {
				RouteNode newNode = new RouteNode(new RouteStopEntry(element));

				nodes.put(element.getKey(), newNode);
				currentNode.linkAfter(newNode);
				currentNode = newNode;
			}
		}

		// Each edge adds an entry on both of its nodes, and edges naming an unknown key are
		// dropped.
		for (Edge edge : edges) {
			RouteNode node1 = nodes.get(edge.getNode1Id());
			RouteNode node2 = nodes.get(edge.getNode2Id());

			if (node1 == null || node2 == null) {
				continue;
			}

			// no edge from a tram stop into a node of type 94
			if (node1.element.getStop() == null ||
					node2.element.getStop() == null ||
					!(node2.element.getStop().getType() == 94 && node1.element.isTramStop())) {
				node1.edges.add(new RouteEdge(node2, edge.getLength()));
			}

			if (node2.element.getStop() == null ||
					node1.element.getStop() == null ||
					!(node1.element.getStop().getType() == 94 && node2.element.isTramStop())) {
				node2.edges.add(new RouteEdge(node1, edge.getLength()));
			}
		}

		// The caller's edge list is emptied once the adjacency lists are built.
		edges.clear();

		RouteNode pathNode = runDijkstra(startNode, endNode);
		// When no route exists, computeRoute returns null, and so do buildRoute and getRoute.
		if (pathNode == null) {
			return null;
		}

		ArrayList<RouteStopEntry> newPath = extractPath(pathNode);
		smoothPath(newPath);

		if (mode == LoadMode.DETAIL) {
			alignToMap(newPath);
		}

		return (ArrayList) newPath;
	}

}
