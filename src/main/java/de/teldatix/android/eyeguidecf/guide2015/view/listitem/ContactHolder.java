/*
 * Binds a PersonItem into a list row with a round photo or a default person drawable, the display
 * name, and a "position - company" info line. It also sets the mode icon when favorite mode is
 * off. The photo comes from the item itself when it is a PersonWithPhoto. Otherwise it comes from
 * a file resolved through StorageManager, read from the shared bitmap cache, or requested through
 * loadImageAsync on a cache miss. bindImage repeats the cache read for the same file.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.person.loader.PersonWithPhoto;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public final class ContactHolder extends FavoritableHolder
{

	final TextView nameText;
	final TextView infoText;
	final CircleImageView logoView;

	public ContactHolder(View view)
	{
		super(view, 9);

		nameText = ViewFinder.findTextView(view,
				R.id.list_item_person_text);
		infoText = ViewFinder.findTextView(view,
				R.id.list_item_person_info);
		logoView = ViewFinder.findCircleImageView(view,
				R.id.list_item_person_logo);
	}

	File contactFile(PersonItem contact)
	{
		return StorageManager.INSTANCE.getPersonsDir(contact.getImage());
	}

	@Override
	public final void bind(Item item)
	{
		final PersonItem contact = (PersonItem) item;
		this.item = contact;
		File contactFile = contactFile(contact);

		// Reset on every bind because factories reuse row views, and a previous bind may have
		// turned the circular crop off for the default drawable.
		logoView.setDisableCircularTransformation(false);

		if (item instanceof PersonWithPhoto)
		{
			Bitmap bitmap = ((PersonWithPhoto) item).getPhoto();
			if (bitmap != null)
			{
				logoView.setImageBitmap(bitmap);
			} else
			{
				// The default drawable is shown uncropped. The branch with no file does the same.
				logoView.setDisableCircularTransformation(true);
				logoView.setImageResource(R.drawable.person);
			}
		} else if (contactFile == null)
		{
			logoView.setDisableCircularTransformation(true);
			logoView.setImageResource(R.drawable.person);
		} else
		{
			// On a cache miss loadImage hides logoView and returns false, so the async load is
			// started for this file and item.
			if (!ItemViewBinder.loadImage(contactFile, logoView))
			{
				loadImageAsync(contactFile, item);
			}
		}
		// The mode image is set only when favorite mode is off. Items carrying their own photo get
		// the fixed contact drawable, and all others get the inherited default.
		if (!isFavoriteActive())
		{
			if (item instanceof PersonWithPhoto)
			{
				getModeImage().setImageResource(
						R.drawable.contact);
			} else
			{
				bindModeImage();
			}
		}

		nameText.setText(contact.getDisplayName());

		// For example, position "Lead" and company "Shop" give "Lead - Shop", and an empty
		// position gives just "Shop". If both are empty, showText hides infoText.
		String companyPosition;
		companyPosition = contact.getPosition();
		if (!TextUtils.isEmpty(companyPosition))
		{
			if (!TextUtils.isEmpty(contact.getCompany()))
			{
				companyPosition = companyPosition + " - " + contact.getCompany();
			}
		} else
		{
			companyPosition = contact.getCompany();
		}
		ItemViewBinder.showText(companyPosition, infoText);
	}

	@Override
	protected boolean canShowImage()
	{
		return AppConfig.isPersonFavoritesEnabled();
	}

	@Override
	protected void bindImage(Item item)
	{
		final PersonItem contact = (PersonItem) item;
		File contactFile = contactFile(contact);
		ItemViewBinder.loadImage(contactFile, logoView);
	}

}
