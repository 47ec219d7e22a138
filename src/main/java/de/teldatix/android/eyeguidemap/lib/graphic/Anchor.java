/*
 * Lists two placement anchors: BOTTOM and CENTER.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

public enum Anchor {
    BOTTOM, CENTER;
}
