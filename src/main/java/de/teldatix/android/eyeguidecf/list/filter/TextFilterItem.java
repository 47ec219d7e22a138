/*
 * Holds a free-text filter value keyed by its title. The title serves as key, id and display
 * title, and only the text changes, set by the text holder on each edit.
 */
package de.teldatix.android.eyeguidecf.list.filter;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;

final class TextFilterItem extends AbstractItem {

    final String key2;
    String text;

    public TextFilterItem(String title, String text) {
        this.key2 = title;
        this.text = text;
    }

    @Override
    public String getKey() {
        return key2;
    }

    @Override
    public String getId() {
        return key2;
    }

    @Override
    public String getTitle() {
        return key2;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public Item copy() {
        return null;
    }
}
