/*
 * Static helpers shared by the list holders. They map a FlaggedItem's rank to a list icon
 * drawable, show a file's bitmap from the app-wide bitmap cache, and show or hide text and icon
 * views. Each show method sets visibility together with content, so a reused row does not keep
 * stale content visible. A missing bitmap, icon or text collapses the view to GONE.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;

import java.io.File;

final class ItemViewBinder
{
	/**
	 * Ranks 56, 40, 24 and 8 pick the talk variant for a Lecture when talk reminders are enabled,
	 * the checked variant for a Lecture otherwise, and the complete variant for every other item.
	 * The remaining listed ranks map to one fixed drawable each.
	 */
	public static int iconResource(FlaggedItem item, Integer rank, boolean allowDefaultIcon)
	{
		// each rank maps to the icon for its favorite, note and picture state
		switch (rank)
		{
			case 56:
				if (item instanceof Lecture)
				{
					if (SyncManager.getInstance().isTalkRemindersEnabled())
					{
						return R.drawable.list_talk_fav_complete_note_picture;
					}
					return R.drawable.list_fav_checked_note_picture;
				}
				return R.drawable.list_fav_complete_note_picture;
			case 40:
				if (item instanceof Lecture)
				{
					if (SyncManager.getInstance().isTalkRemindersEnabled())
					{
						return R.drawable.list_talk_fav_complete_picture;
					}
					return R.drawable.list_fav_checked_picture;
				}
				return R.drawable.list_fav_complete_picture;
			case 24:
				if (item instanceof Lecture)
				{
					if (SyncManager.getInstance().isTalkRemindersEnabled())
					{
						return R.drawable.list_talk_fav_complete_note;
					}
					return R.drawable.list_fav_checked_note;
				}
				return R.drawable.list_fav_complete_note;
			case 8:
				if (item instanceof Lecture)
				{
					if (SyncManager.getInstance().isTalkRemindersEnabled())
					{
						return R.drawable.list_talk_fav_complete;
					}
					return R.drawable.list_fav_checked;
				}
				return R.drawable.list_fav_complete;
			case 50:
				return R.drawable.list_note_picture;
			case 34:
				return R.drawable.list_picture;
			case 18:
				return R.drawable.list_note;
			case 52:
				return R.drawable.list_fav_checked_note_picture;
			case 36:
				return R.drawable.list_fav_checked_picture;
			case 20:
				return R.drawable.list_fav_checked_note;
			case 4:
				return R.drawable.list_fav_checked;
			// Unlisted ranks get the generic icon only when allowDefaultIcon is true. Otherwise
			// the switch falls through to the -1 return, which showIcon treats as "no icon".
			default:
				if (allowDefaultIcon)
				{
					return R.drawable.fff;
				}
		}
		return -1;
	}

	public static int iconResourceFor(FlaggedItem item, boolean allowDefaultIcon)
	{
		int rank = item.getRank();
		return iconResource(item, rank, allowDefaultIcon);
	}

	/**
	 * Looks up imageFile in the application's bitmap cache. True means the bitmap is now shown.
	 * False means the view was hidden, and the holders then start an async load.
	 */
	public static boolean loadImage(File imageFile, ImageView imageView)
	{
		return showBitmap(EyeGuideCFApp.getInstance().getBitmapCache().get(imageFile), imageView);
	}

	private static boolean showBitmap(Bitmap logoBitmap, ImageView imageView)
	{
		// A recycled bitmap counts as missing, because drawing a recycled bitmap fails on Android.
		if (logoBitmap != null && !logoBitmap.isRecycled())
		{
			imageView.setImageBitmap(null);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(logoBitmap);
			return true;
		}
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.GONE);
		return false;
	}

	public static void showIcon(ImageView iconImageView, FlaggedItem item, boolean allowDefaultIcon)
	{
		int icon = iconResourceFor(item, allowDefaultIcon);
		// Resource ids are positive, so the -1 from iconResource hides the view.
		if (icon > 0)
		{
			iconImageView.setVisibility(View.VISIBLE);
			iconImageView.setImageResource(icon);
		}
		else
		{
			iconImageView.setVisibility(View.GONE);
		}
	}

	public static void showText(CharSequence text, TextView container)
	{
		// Null and empty text both hide the container. Its old text is left in place but is not
		// visible.
		if (!TextUtils.isEmpty(text))
		{
			container.setText(text);
			container.setVisibility(View.VISIBLE);
		}
		else
		{
			container.setVisibility(View.GONE);
		}
	}
}
