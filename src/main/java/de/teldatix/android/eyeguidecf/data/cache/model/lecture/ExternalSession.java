package de.teldatix.android.eyeguidecf.data.cache.model.lecture;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;

/**
 * A session whose details live on a web page outside the guide. In a list it pages like a talk,
 * but it is opened through IntentUtils.openExternalSession instead of a detail screen.
 */
public class ExternalSession extends AbstractItem {

    private final String title;
    private final String url;

    public ExternalSession(String key, String title, String url) {
        this.key = key;
        this.title = title;
        this.url = url;
    }

    public ExternalSession(ExternalSession other) {
        super(other);
        this.title = other.title;
        this.url = other.url;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public Item copy() {
        return new ExternalSession(this);
    }
}
