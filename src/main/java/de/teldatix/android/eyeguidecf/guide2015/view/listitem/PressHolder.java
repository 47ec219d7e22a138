/*
 * Binds a PressInfo into a list row with a logo or first image from the press directory, the
 * headline, and an info line built from the date, the subtitle or a company title. resolveFile is
 * the one point that picks the image file; both bind and bindImage use it, and subclasses can
 * override it. The image follows the cache-then-async path shared with the other holders.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.io.File;

public final class PressHolder extends FavoritableHolder
{

	final ImageView logoView;
	final TextView titleText;
	final TextView infoText;

	public PressHolder(View view)
	{
		super(view, 10);
		logoView = ViewFinder.findImageView(view,
				R.id.list_item_press_info_logo);
		titleText = ViewFinder.findTextView(view, R.id.list_item_press_info_text);
		infoText = ViewFinder.findTextView(view, R.id.list_item_press_info_info);
	}

	/**
	 * Uses the logo when it is set, and otherwise the first entry of the "|"-separated images
	 * list. For example, an empty logo with images "a.jpg|b.jpg" gives "a.jpg". If both are empty,
	 * the logo value is passed on unchanged.
	 */
	public static File pressFile(PressInfo info)
	{
		String images = info.getLogo();
		if (TextUtils.isEmpty(images))
		{
			String imageList = info.getImages();
			if (!TextUtils.isEmpty(imageList))
			{
				// The pipe is escaped because String.split takes a regular expression.
				images = imageList.split("\\|")[0];
			}
		}
		return StorageManager.INSTANCE.getPressDir(images);
	}

	/**
	 * A date and a subtitle give "date - subtitle". A date alone gives the date, or "date -
	 * company title" when the firm id resolves to a company through Repository. With no date the
	 * subtitle is used alone, and showText hides infoText if it is empty.
	 */
	void bindInfo(PressInfo pi)
	{
		String date = "";
		if (pi.getDate() != null)
		{
			date = CommonUtils.formatDateOptionalTime(pi.getDate(), true);
		}
		String text = pi.getSubtitle();
		if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(text))
		{
			text = date + " - " + text;
		} else if (!TextUtils.isEmpty(date))
		{
			text = date;
			String firmId = pi.getFirmId();
			if (!TextUtils.isEmpty(firmId))
			{
				Stand company = Repository.getCompany(firmId);
				if (company != null)
				{
					text = date + " - " + company.getTitle();
				}
			}
		}
		ItemViewBinder.showText(text, infoText);
	}
	
	protected File resolveFile(Item item)
	{
		return pressFile((PressInfo) item);
	}

	@Override
	public void bind(Item item)
	{
		final PressInfo pi = (PressInfo) item;
		this.item = pi;

		File image = resolveFile(item);
		// With no file the logo is hidden. Otherwise loadImage sets its visibility.
		if (image == null)
		{
			logoView.setVisibility(View.GONE);
		} else
		{

			if (!ItemViewBinder.loadImage(image, logoView))
			{
				loadImageAsync(image, item);
			}
		}

		titleText.setText(pi.getHeadline());
		bindInfo(pi);

		if (!isFavoriteActive())
		{
			bindModeImage();
		}
	}

	@Override
	protected void bindImage(Item item)
	{

		final PressInfo pi = (PressInfo) item;
		File image = resolveFile(item);

		ItemViewBinder.loadImage(image, logoView);
	}
}
