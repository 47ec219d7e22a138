/*
 * Gallery whose item views carry an image file path as their tag; a long press opens a dialog to
 * delete or share the selected item. Sharing sends the file through a chooser with an ACTION_SEND
 * intent. Deleting parses the file name into a type and title and looks up the owning entity. It
 * then removes the file from disk and through SyncManager, and either shows the remaining files in
 * a new adapter or hides the gallery. Each setAdapter call notifies the registered
 * OnDataChangedListener.
 */
package de.teldatix.android.eyeguidecf.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.adapter.ThumbnailGalleryAdapter;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.model.GuideItem;
import de.teldatix.android.eyeguidecf.util.FileIntents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EyeGuideCFGallery extends Gallery
{
	private OnDataChangedListener dataChangedListener = null;

	public EyeGuideCFGallery(final Context context)
	{
		super(context);
	}

	@Override
	public void onLongPress(final MotionEvent e)
	{
		super.onLongPress(e);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.choose_general);
		// The chosen index is matched against GalleryAction values, so the entries of
		// galleryLongClickOptions must stay in the order DELETE=0, SEND1=1.
		builder.setItems(R.array.galleryLongClickOptions, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				if (GalleryAction.DELETE.getValue() == which)
				{
					deleteItem(getSelectedView());
				} else if (GalleryAction.SEND1.getValue() == which)
				{
					shareItem(getSelectedView());
				}
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public interface OnDataChangedListener
	{
		public void onDataChanged();
	}

	public void setOnDataChangedListener(final OnDataChangedListener listener)
	{
		this.dataChangedListener = listener;
	}

	/**
	 * Drops the first segment (the type) and the last segment, and rejoins the middle with
	 * underscores so titles containing them survive. For example, [a, My, Title, 2.jpg] gives
	 * My_Title. With fewer than three parts the loop adds nothing and the result is empty.
	 */
	private String extractTitle(final String[] parts)
	{
		if (parts.length == 3)
			return parts[1];
		
		final List<String> titleParts = new ArrayList<String>();
		for (int i = 1; i < parts.length - 1; i++)
		{
			titleParts.add(parts[i]);
		}
		return TextUtils.join("_", titleParts);
	}

	private void shareItem(final View selectedView)
	{
		if (selectedView.getTag() != null)
		{
			final String fileName = (String) selectedView.getTag();

			final File imgToShare = new File(fileName);

			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			// Attaches the file as EXTRA_STREAM together with FLAG_GRANT_READ_URI_PERMISSION for
			// the receiving app.
			FileIntents.putFileExtra(intent, getContext(), Intent.EXTRA_STREAM, imgToShare, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.notes_share_image)));
		}
	}

	@Override
	public void setAdapter(final SpinnerAdapter adapter)
	{
		super.setAdapter(adapter);
		// Also fires when deleteItem installs a rebuilt adapter.
		notifyListener();
	}

	public EyeGuideCFGallery(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EyeGuideCFGallery(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private void deleteItem(final View selectedView)
	{
		if (selectedView.getTag() != null)
		{
			if (selectedView.getTag() instanceof String)
			{
				final String fileName = (String) selectedView.getTag();

				final File fileToDelete = new File(fileName);
				final String filenameWithoutPath = fileToDelete.getName();
				final String[] parts = filenameWithoutPath.split("_");
				final String type = parts[0];

				final String title = extractTitle(parts);
				GuideItem company = null;
				FlaggedItem item = null;
				// The type segment is matched by suffix against host names held by the app
				// instance. DataStore lookups fill company, Repository lookups fill item, and with
				// no match both stay null.
				if (type.endsWith(EyeGuideCFApp.getInstance().companiesHost))
				{
					company = DataStore.INSTANCE.findCompanyById(title);
				} else if (type.endsWith(EyeGuideCFApp.getInstance().talksHost))
				{
					item = Repository.getLecture(title);
				} else if (type.endsWith(EyeGuideCFApp.getInstance().companyAppointmentHost))
				{
					item = Repository.getTalk(title);
				} else if (type.endsWith(EyeGuideCFApp.getInstance().productsHost))
				{
					company = DataStore.INSTANCE.findProductById(title);
				} else if (type.endsWith(EyeGuideCFApp.getInstance().vehiclesHost))
				{
					company = DataStore.INSTANCE.findVehicleById(title);
				} else if (type.endsWith(EyeGuideCFApp.getInstance().jobsHost))
				{
					item = Repository.getJobDetail(title);
				} else if (type.endsWith(EyeGuideCFApp.getInstance().brandHost))
				{
					company = DataStore.INSTANCE.findBrandById(title);
				} else if (type.endsWith(EyeGuideCFApp.getInstance().infoHost))
				{
					company = DataStore.INSTANCE.findPressInfoById(title);
				}
				// The file is deleted whether or not an owning entity was found, and the result of
				// delete is not checked.
				fileToDelete.delete();

				// Stays null when no entity matched, which hides the gallery; otherwise the file
				// list returned by removeFile becomes the new adapter content.
				String[] files = null;
				if (company != null)
				{
					files = SyncManager.getInstance().removeFile(company.getId(), company.getType().getEntityClass(), company.getTitle(), fileName);
				} else if (item != null)
				{
					files = SyncManager.getInstance().removeFile(item.getId(), item.getEntityClass(), item.getTitle(), fileName);
				}

				if (files != null)
				{
					setAdapter(new ThumbnailGalleryAdapter(files));
					setVisibility(View.VISIBLE);
				} else
				{
					setVisibility(View.GONE);
				}
			}
		}
	}

	private void notifyListener()
	{
		if (dataChangedListener != null)
			dataChangedListener.onDataChanged();
	}

	/**
	 * The values are positions in the long-press options list.
	 */
	private enum GalleryAction
	{
		DELETE(0),
		SEND1(1);

		private int value;

		GalleryAction(final int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
}
