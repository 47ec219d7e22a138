/*
 * Exposes the saved matchmaking user's secondary contacts as a repository of Contact items.
 * findAll reads them from the user that MatchmakingApi.loadUser returns, which is either the
 * in-memory user or one rebuilt from preferences.
 */
package de.teldatix.android.eyeguidecf.contacts.model;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.BaseRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;

import java.util.ArrayList;

public class MatchEntityProvider extends BaseRepository {

    @Override
    public Item findOne(LoadMode mode, String key) {
        return new Contact();
    }

    @Override
    public Class getItemClass() {
        return Contact.class;
    }

    @Override
    public ArrayList<Item> findAll(LoadMode mode) {
        return (ArrayList) MatchmakingApi.loadUser(EyeGuideCFApp.getInstance()).secondaryContacts;
    }

}
