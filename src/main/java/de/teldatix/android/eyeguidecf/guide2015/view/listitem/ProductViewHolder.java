/*
 * Binds a product list row: a logo image or a one-letter placeholder, a background highlight, the
 * favorite or mode icon, a headline, and a combined subtitle and info line. bind first asks
 * resolveLogoFile for the image file, which subclasses override to read from another storage
 * directory. It then tries a synchronous image load and falls back to loadImageAsync. bindImage
 * reuses the same lookup, so a later image refresh shows the same file that bind chose.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.product.Product;

import java.io.File;

public class ProductViewHolder extends FavoritableHolder {

    private final ImageView logo;
    private final TextView text;
    private final TextView info;
    private final TextView placeholder;
    private final View container;

    ProductViewHolder(View view) {
        super(view, 0);

        logo = (ImageView) view.findViewById(R.id.list_item_product_logo);
        text = (TextView) view.findViewById(R.id.list_item_product_text);
        info = (TextView) view.findViewById(R.id.list_item_product_info);
        placeholder = (TextView) view.findViewById(R.id.list_item_product_placeholder);
        container = view;
    }

    public static File productLogoFile(Product product) {

        // falls back to the first of the "|"-separated images
        String logoKey = product.getLogo();
        if (TextUtils.isEmpty(logoKey)) {
            String images = product.getImages();
            if (!TextUtils.isEmpty(images)) {
                logoKey = images.split("\\|")[0];
            }
        }

        // When logo and images are both empty, the original empty logo value is what reaches
        // getProductsDir.
        return StorageManager.INSTANCE.getProductsDir(logoKey);
    }

    public static Bitmap iconFor(Product product) {
        return EyeGuideCFApp.getInstance().getBitmapCache().getBitmap(productLogoFile(product));
    }

    @Override
    public void bind(Item entity) {
        final Product product = (Product) entity;

        this.item = product;

        // The call goes through the overridable method rather than productLogoFile, so a
        // subclass's own logo lookup applies here too.
        File f = resolveLogoFile(entity);
        if (f == null) {
            logo.setVisibility(View.GONE);

            final String name = product.getName();
            // The placeholder shows the first character of the name, so "Primer" shows "P". It
            // stays hidden if the feature is off or the name is empty, because substring would
            // fail on an empty name.
            if (AppConfig.isLogoPlaceholderEnabled() && !TextUtils.isEmpty(name)) {
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(product.getName().substring(0, 1));
            } else {
                placeholder.setVisibility(View.GONE);
            }
        } else {
            placeholder.setVisibility(View.GONE);

            // loadImage returning false means the image could not be shown right away, so loading
            // is handed to the asynchronous path for this entity.
            if (!ItemViewBinder.loadImage(f, logo)) {
                loadImageAsync(f, entity);
            }
        }

        // A background of 0 is fully transparent, which clears any highlight left from an earlier
        // bind of this recycled holder.
        container.setBackgroundColor(product.hasFlag(4) ? getCachedValue() : 0);

        if (!isFavoriteActive()) {
            bindModeImage();
        }

        // item.getHeadline() >> text,
        this.text.setText(product.getHeadline());

        // item.getSubtitle() + ' - ' + item.getInfo() >> info,
        String infoText = product.getInfo();
        // With subtitle "Matte" and info "2 l" the line reads "Matte - 2 l". A subtitle alone
        // stands alone, info alone is kept as is, and when both are empty the empty info value
        // goes to showText.
        if (!TextUtils.isEmpty(product.getSubtitle())) {
            if (!TextUtils.isEmpty(infoText)) {
                infoText = product.getSubtitle() + " - " + infoText;
            } else {
                infoText = product.getSubtitle();
            }
        }

        ItemViewBinder.showText(infoText, this.info);
    }

    protected File resolveLogoFile(Item entity) {
        return productLogoFile((Product) entity);
    }

    @Override
    protected void bindImage(Item entity) {
        ItemViewBinder.loadImage(resolveLogoFile(entity), logo);
    }

}
