/*
 * Binds a downloaded resource row: the title, the local file's name as info, and a thumbnail from
 * the thumbnail directory taken from the cache or loaded asynchronously. The delete icon is
 * exposed so the caller can wire it up.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.resources.EntityResource;

import java.io.File;

public final class DownloadHolder extends BaseHolder {

	final ImageView thumbnailView;

	final TextView titleView;
	
	final TextView infoView;
	
	final ImageView deleteView;

	public DownloadHolder(final View view) {
		super(view, 8);
		this.thumbnailView = (ImageView) view.findViewById(R.id.list_item_download_thumbnail);
		this.titleView = (TextView) view.findViewById(R.id.list_item_download_text);
		this.infoView = (TextView) view.findViewById(R.id.list_item_download_info);
		this.deleteView = (ImageView) view.findViewById(R.id.list_item_download_delete);
	}
	
	private File downloadFile(final EntityResource resource){
		final String imgName = resource.getThumbnail();
		return StorageManager.INSTANCE.getThumbnailFile(imgName);
	}

	@Override
	public void bind(final Item item) {
		final EntityResource resource = (EntityResource) item;
		
		final File file = downloadFile(resource);
		
		this.titleView.setText(resource.getTitle());
		
		// getLocalPath must not return null, because the File constructor throws on null. Only the
		// last path segment is shown, so a/b/report.pdf shows report.pdf.
		File localFile = new File(resource.getLocalPath());
		this.infoView.setText(localFile.getName());
		
		if(file == null){
			this.thumbnailView.setVisibility(View.GONE);
		}else{
			final boolean b = ItemViewBinder.loadImage(file, this.thumbnailView);
			if (!b) {
				// The async callback resolves the thumbnail file again through bindImage.
				this.loadImageAsync(file, resource);
			}
		}
	}

	@Override
	protected void bindImage(final Item item) {
		ItemViewBinder.loadImage(downloadFile((EntityResource) item), thumbnailView);
	}
	
	/**
	 * Accessor that lets the list code attach a delete action to this row.
	 */
	public final ImageView getDeleteButton() {
		return this.deleteView;
	}
}
