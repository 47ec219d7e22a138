package app.overlay;

/**
 * Which device sensor angles turn the map: none, the compass heading, the tilt, or both, or all
 * three axes.
 */
public enum OrientationMode {
    NOTHING, ONLY_DIRECTION, ONLY_PITCH, DIRECTION_AND_PITCH, ALL;

    /**
     * True for the modes that follow the compass heading.
     */
    public static boolean isDirectionEnabled(OrientationMode mode) {
        return mode == ONLY_DIRECTION || mode == DIRECTION_AND_PITCH || mode == ALL;
    }
}
