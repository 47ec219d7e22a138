package app.util;

/**
 * How a map is scaled when it is first shown: SEE_ALL fits the whole map into the view, FILL
 * covers the whole view and crops the rest.
 */
public enum ScreenFitMode {
    SEE_ALL, FILL
}
