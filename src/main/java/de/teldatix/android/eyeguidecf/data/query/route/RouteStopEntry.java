/*
 * Holds one entry of a computed route: the positioned element it stands for, a distance, a weight
 * and an optional label, with id, uuid, key and title taken from that element.
 */
package de.teldatix.android.eyeguidecf.data.query.route;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.query.PolygonElement;
import de.teldatix.android.eyeguidecf.data.query.PositionedElement;

public final class RouteStopEntry implements Item {
	/**
	 * Fields are package-visible; RoundTripPlanner reads distance directly and fills label through
	 * setLabel.
	 */
	final PositionedElement stop;
	double distance;
	float weight;
	String label;

	protected RouteStopEntry(final PositionedElement stop, final double distance, final float weight) {
		this.stop = stop;
		this.distance = distance;
		this.weight = weight;
	}

	protected RouteStopEntry(final PositionedElement stop) {
		this(stop, 0.0, 0.0f);
	}

	@Override
	public String getId() {
		return stop.getId();
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String getUuid() {
		return stop.getUuid();
	}

	/**
	 * Copies the element through its own copy method and keeps distance and weight; the label is
	 * not carried over.
	 */
	public Item copy2() {
		return new RouteStopEntry((PositionedElement) stop.copy(), distance, weight);
	}

	public double getDistance() {
		return distance;
	}

	public PositionedElement getStop() {
		return stop;
	}

	@Override
	public String getTitle() {
		return stop.getTitle();
	}

	/**
	 * These three checks classify the stop only by its element type, via
	 * PolygonElement.TypeChecks.
	 */
	public boolean isTrainStop() {
		return PolygonElement.TypeChecks.isBoundaryType(stop.getType());
	}

	public boolean isBusStop() {
		return PolygonElement.TypeChecks.isSelectableType(stop.getType());
	}

	public boolean isTramStop() {
		return PolygonElement.TypeChecks.isLinkType(stop.getType());
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	/**
	 * Sets the same distance field that getDistance returns and that the round-trip planner sums
	 * as a leg length.
	 */
	public void setLength(final double length) {
		distance = length;
	}

	public void setWeight(final float weight) {
		this.weight = weight;
	}

	@Override
	public String getKey() {
		return stop.getKey();
	}

	public void setLabel(final String label) {
		this.label = label;
	}
}
