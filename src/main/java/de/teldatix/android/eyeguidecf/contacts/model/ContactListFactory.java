/*
 * Repository that serves contacts straight from the stored user record. findAll ignores the load
 * mode, loads the user through MatchmakingApi and returns that user's primaryContacts list itself
 * rather than a copy. findOne ignores the key and returns a new empty Contact.
 */
package de.teldatix.android.eyeguidecf.contacts.model;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.BaseRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;

import java.util.ArrayList;

public class ContactListFactory extends BaseRepository {

    @Override
    public Class getItemClass() {
        return Contact.class;
    }

    @Override
    public ArrayList<Item> findAll(LoadMode mode) {
        VCardContact user = MatchmakingApi.loadUser(EyeGuideCFApp.getInstance());
        return (ArrayList) user.primaryContacts;
    }

    @Override
    public Item findOne(LoadMode mode, String key) {
        return new Contact();
    }

}
