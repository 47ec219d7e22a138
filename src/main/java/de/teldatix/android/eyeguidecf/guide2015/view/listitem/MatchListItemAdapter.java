package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

/**
 * Rows of the matchmaking list: the section headers and the contacts, which get the matchmaking
 * person row (view type 14) of ListItemAdapter.
 */
public class MatchListItemAdapter extends ListItemAdapter {
}
