/*
 * Holder for vehicle rows that reuses the product row's binding and swaps only the logo lookup, so
 * the inherited bind and bindImage read from the vehicles storage directory instead of the
 * products one. The static helpers let other code resolve or fetch a vehicle's logo bitmap without
 * a holder.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;

import java.io.File;

public class ProductCategoryViewHolder extends ProductViewHolder {

    public ProductCategoryViewHolder(View view) {
        super(view);
    }

    public static File vehicleLogoFile(Vehicle vehicle) {

        // falls back to the first of the "|"-separated images
        String logoKey = vehicle.getLogo();
        if (TextUtils.isEmpty(logoKey)) {
            String images = vehicle.getImages();
            if (!TextUtils.isEmpty(images)) {
                // split takes a regex, so the pipe must be escaped; for "front.png|side.png" this
                // yields "front.png". If both logo and images are empty, the empty logo value is
                // passed on unchanged.
                logoKey = images.split("\\|")[0];
            }
        }

        return StorageManager.INSTANCE.getVehiclesDir(logoKey);
    }

    public static Bitmap iconFor(Vehicle vehicle) {
        return EyeGuideCFApp.getInstance().getBitmapCache().getBitmap(vehicleLogoFile(vehicle));
    }

    @Override
    protected File resolveLogoFile(Item entity) {
        return vehicleLogoFile((Vehicle) entity);
    }

}
