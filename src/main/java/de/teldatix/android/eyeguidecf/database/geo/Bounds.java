/*
 * Stores a rectangle's north, east, south and west edges plus a rotation in one five-slot array,
 * addressed through the Side enum's indexes. The getters read single slots, and the centre getters
 * derive midpoints from opposite edges. Both constructors start by filling every slot with
 * 100000.0.
 */
package de.teldatix.android.eyeguidecf.database.geo;

/**
 * Holds the four edges and the rotation of a rectangular area.
 */
public final class Bounds {
  /**
   * Enum for accessing the edges array easily.
   */
  public enum Side {
    NORTH(0), EAST(1), SOUTH(2), WEST(3), ROTATION(4);

    private int index;

    Side(int index) {
      this.index = index;
    }

    public int getIndex() {
      return index;
    }
  }

  // N, E, S, W, Rot
  private double[] edges = new double[5];

  public Bounds() {
    edges[Side.NORTH.getIndex()] = 100000.0;
    edges[Side.EAST.getIndex()] = 100000.0;
    edges[Side.SOUTH.getIndex()] = 100000.0;
    edges[Side.WEST.getIndex()] = 100000.0;
    edges[Side.ROTATION.getIndex()] = 100000.0;
  }

  /**
   * A null array or one shorter than five keeps all five defaults; otherwise the first five values
   * are copied in N, E, S, W, Rot order, and any later entries are ignored.
   */
  public Bounds(double[] geopoints) {
    this();
    if (geopoints != null && geopoints.length >= 5) {
      edges[Side.NORTH.getIndex()] = geopoints[Side.NORTH.getIndex()];
      edges[Side.EAST.getIndex()] = geopoints[Side.EAST.getIndex()];
      edges[Side.SOUTH.getIndex()] = geopoints[Side.SOUTH.getIndex()];
      edges[Side.WEST.getIndex()] = geopoints[Side.WEST.getIndex()];
      edges[Side.ROTATION.getIndex()] = geopoints[Side.ROTATION.getIndex()];
    }
  }

  public double getEdge(Side side) {
    return edges[side.getIndex()];
  }

  public double getEast() {
    return getEdge(Side.EAST);
  }

  public double getNorth() {
    return getEdge(Side.NORTH);
  }

  public double getRotation() {
    return getEdge(Side.ROTATION);
  }

  public double getSouth() {
    return getEdge(Side.SOUTH);
  }

  public double getWest() {
    return getEdge(Side.WEST);
  }

  public double getCenterX() {
    // Midpoint of west and east, e.g. west 2 and east 10 give 2 + (10 - 2) / 2 = 6; the same
    // formula works when east is less than west.
    return getWest() + (getEast() - getWest()) / 2;
  }

  public double getCenterY() {
    // Midpoint of south and north, e.g. south 4 and north 8 give 6.
    return getSouth() + (getNorth() - getSouth()) / 2;
  }
}
