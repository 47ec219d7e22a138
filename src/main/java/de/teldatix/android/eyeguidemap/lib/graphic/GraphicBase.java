/*
 * Empty package-private class with no fields or methods.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

class GraphicBase{
}
