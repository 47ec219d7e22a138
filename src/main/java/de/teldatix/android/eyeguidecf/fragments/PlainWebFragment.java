/*
 * WebFragment subclass that adds no behaviour of its own and keeps every inherited default.
 */
package de.teldatix.android.eyeguidecf.fragments;

public class PlainWebFragment extends WebFragment {
}
