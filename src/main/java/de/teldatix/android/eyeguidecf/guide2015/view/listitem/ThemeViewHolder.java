/*
 * Binds a theme row with its logo and title, plus a mode icon that acts as a favorite toggle when
 * favorites apply. bind loads the logo synchronously or asynchronously, then either shows the
 * favorite icon with this holder as its click listener, or shows a plain arrow with clicks
 * removed.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;

import java.io.File;

public final class ThemeViewHolder extends FavoritableHolder {

    final ImageView logo;
    final TextView text;

    public ThemeViewHolder(View view) {
        super(view, 2);

        this.logo = ViewFinder.findImageView(view, R.id.list_item_theme_logo);
        this.text = ViewFinder.findTextView(view, R.id.list_item_theme_text);
    }

    /**
     * The theme's logo key is passed straight to the themes directory lookup, with no fallback to
     * other images.
     */
    private File getThemeLogoFile(ThemeRecord item) {
        String logoKey = item.getLogo();

        return StorageManager.INSTANCE.getThemesDir(logoKey);
    }

    @Override
    public void bind(Item entity) {
        final ThemeRecord item = (ThemeRecord) entity;

        this.item = item;

        File img = getThemeLogoFile(item);
        // A null file hides the logo; otherwise a failed synchronous load falls back to the
        // asynchronous path for this entity.
        if (img == null) {
            this.logo.setVisibility(View.GONE);
        } else {
            if (!ItemViewBinder.loadImage(img, logo)) {
                loadImageAsync(img, entity);
            }
        }

        this.text.setText(item.getTitleText());

        if (!isFavoriteActive()) {
            // Favorites are offered only for visible themes when the feature is enabled. Setting
            // logoEnabled before showIcon lets the icon be drawn in its enabled state, and the
            // holder itself receives the clicks.
            if (item.isVisible() && AppConfig.isThemeFavoritesEnabled()) {
                logoEnabled = true;
                ItemViewBinder.showIcon(getModeImage(), this.item, logoEnabled);
                getModeImage().setOnClickListener(this);
                getModeImage().setClickable(true);
            } else {
                // The listener and clickability are cleared, so a recycled holder does not keep a
                // favorite toggle from an earlier theme.
                getModeImage().setImageResource(R.drawable.arrow_right);
                getModeImage().setOnClickListener(null);
                getModeImage().setClickable(false);
            }
        }

    }

    @Override
    protected void bindImage(Item entity) {
        ItemViewBinder.loadImage(getThemeLogoFile((ThemeRecord) entity), logo);
    }

}
