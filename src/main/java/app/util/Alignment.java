package app.util;

/**
 * Where a map that does not fill the view is placed when it is first shown.
 */
public enum Alignment {
    TOP_LEFT, CENTER, BOTTOM_RIGHT
}
