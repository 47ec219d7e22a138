/*
 * Binds a Contact into a list row with the display name, a photo loaded through Glide with a
 * person placeholder, and a "position - company" info line. The row background is coloured for
 * confirmed matches. The circular crop is turned off while the placeholder shows and turned back
 * on by Glide's ready callback, so only a loaded photo is cropped round. The person field keeps
 * the bound contact for getBackgroundColor and for subclasses that read it after super.bind.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.hdodenhof.circleimageview.CircleImageView;

public class PersonHolder extends FavoritableHolder
{
	private final TextView nameText;
	private final TextView infoText;
	private final CircleImageView logoView;
	/**
	 * Null until the first bind. getBackgroundColor reads it, so that method must only run after
	 * bind has set it.
	 */
	protected Contact person;

	public PersonHolder(View view)
	{
		this(view, 14);
	}

	protected int getBackgroundColor()
	{
		// Confirmed matches use the base class's getCachedValue. All other contacts stay
		// transparent.
		if (person.matchConfirmed)
		{
			return getCachedValue();

		}
		return Color.TRANSPARENT;
	};

	@Override
	public void bind(Item item)
	{
		person = (Contact) item;
		this.item = person;

		if (!isFavoriteActive())
		{
			bindModeImage();
		}
		nameText.setText(person.getDisplayName());

		// Disabled before the request so the placeholder is drawn uncropped. onResourceReady
		// re-enables the crop.
		logoView.setDisableCircularTransformation(true);

		// Glide.with(logoView) ties the request to the view's lifecycle, and into() replaces any
		// earlier request on the same view when the row is reused.
		RequestBuilder<Drawable> requestBuilder = Glide.with(logoView)
				.load(person.getImage()).apply(new RequestOptions().placeholder(R.drawable.person));

		requestBuilder.listener(new RequestListener<Drawable>() {
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
				// Failures with a null model, meaning no image was given, are not logged.
				if (model != null) {
					String errorMessage = "";
					if (e != null) {
						e.printStackTrace();
						errorMessage = e.getMessage();
					}
					AppLogger.info("Glide onLoadFailed in MatchMakingPersonItem " + errorMessage);
				}
				// Returning false lets Glide go on to update the target itself.
				return false;
			}

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
				logoView.setDisableCircularTransformation(false);
				// Returning false lets Glide set the loaded drawable on logoView as usual.
				return false;
			}
		});
		requestBuilder.into(logoView);


		String companyPosition = person.getPosition();
		if (!TextUtils.isEmpty(companyPosition))
		{
			if (!TextUtils.isEmpty(person.getCompany()))
			{
				companyPosition = companyPosition + " - " + person.getCompany();
			}
		} else
		{
			companyPosition = person.getCompany();
		}

		// Set after the texts, from getBackgroundColor, which subclasses can override.
		itemView.setBackgroundColor(getBackgroundColor());

		ItemViewBinder.showText(companyPosition, infoText);
	}

	@Override
	protected void bindImage(Item item)
	{

	}

	/**
	 * Lets subclasses pass their own mode image value. The public constructor forwards 14.
	 */
	protected PersonHolder(View view, int modeImage)
	{
		super(view, modeImage);
		nameText = ViewFinder.findTextView(view,
				R.id.list_item_person_text);
		infoText = ViewFinder.findTextView(view,
				R.id.list_item_person_info);
		logoView = ViewFinder.findCircleImageView(view,
				R.id.list_item_person_logo);
		person = null;
	}
}
