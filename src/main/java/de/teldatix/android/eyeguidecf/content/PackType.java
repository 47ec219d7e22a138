/*
 * Kinds of content pack; UNDEFINED marks package names that parsePackList skips.
 */
package de.teldatix.android.eyeguidecf.content;

public enum PackType {
    UNDEFINED, DATABASE, PICTURES, WEB;
}
