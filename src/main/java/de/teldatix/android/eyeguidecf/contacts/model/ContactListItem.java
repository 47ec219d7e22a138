/*
 * Favourites loader limited to networkers, whose items are typed as Contact.
 */
package de.teldatix.android.eyeguidecf.contacts.model;

import de.teldatix.android.eyeguidecf.person.loader.FavouritesLoader;

public class ContactListItem extends FavouritesLoader {

    public ContactListItem() {
        networkersOnly = true;
    }

    @Override
    public Class getItemClass() {
        return Contact.class;
    }

}
