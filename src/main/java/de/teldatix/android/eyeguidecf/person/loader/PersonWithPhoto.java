/*
 * A person item created from only a key that can also hold a bitmap photo; FavouritesLoader
 * inserts these for private contacts.
 */
package de.teldatix.android.eyeguidecf.person.loader;

import android.graphics.Bitmap;

public class PersonWithPhoto extends PersonItem {
    private Bitmap photo;

    public PersonWithPhoto(String key) {
        this.key = key;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

}
