/*
 * Base of the list-row holders: it keeps the row view, lazily caches two config values per holder
 * and drives asynchronous image binding. A subclass's bind calls loadImageAsync when the image is
 * not ready. The bitmap cache later runs ImageLoadTask, which calls the subclass's bindImage only
 * if loadingItem still refers to the same item, so a recycled row that has since started loading
 * another item is not overwritten.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.view.View;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.util.PlistMap;

import java.io.File;

public abstract class BaseHolder {

	/**
	 * Runs once the bitmap cache has loaded the file, binding the image for the item that was
	 * passed at load time if it is still the latest item this holder loaded.
	 */
	private final class ImageLoadTask implements Runnable {
		final Item item;
		final BaseHolder holder;

		public ImageLoadTask(final BaseHolder h, final Item item) {
			this.item = item;
			this.holder = h;
		}

		@Override
		public void run() {
			// Identity check: if the holder has started a newer async load, loadingItem points
			// elsewhere and this late callback is dropped.
			if (this.holder.loadingItem == this.item) {
				this.holder.bindImage(this.item);
			}
		}
	}

	protected final View itemView;

	Item loadingItem = null;

	private Boolean logoEnabledCache = null;
	
	protected Integer cachedInt = null;

	protected BaseHolder(View view, int viewType) {
		this.itemView = view;
	}
	
	public final View getItemView() {
		return this.itemView;
	}

	protected int getCachedValue() {
		// The color is read once per holder, so later changes to the configured color are not seen
		// by this holder.
		if (cachedInt == null) {
			cachedInt = AppConfig.getPremiumListColor();
		}

		return cachedInt;
	}
	
	protected final boolean isLogoInListEnabled() {
		if (logoEnabledCache == null) {
			final PlistMap map = EyeGuideCFApp.getInstance().getMainConfig();
			// A missing main config counts as disabled, and the cast requires the stored value to
			// be a Boolean.
			logoEnabledCache = map != null && (Boolean) map.optValue("logoInListEnabled", Boolean.FALSE);
		}

		return logoEnabledCache;
	}

	public abstract void bind(final Item item);

	protected abstract void bindImage(final Item item);

	protected final void loadImageAsync(final File file, final Item item) {
		this.loadingItem = item;
		EyeGuideCFApp.getInstance().getBitmapCache().load(file, new ImageLoadTask(this, item));
	}
}
