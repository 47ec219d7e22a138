/*
 * Shows a help panel explaining how to mark items of one content type, read from the "type" query
 * parameter of a Uri. setHelpText picks the strings and icon changes for that type and decides
 * whether the panel animates. onVisibilityChanged acts on that choice once the view becomes
 * visible: it either starts the looping cross-fade or shows the "on" arrow and completed star.
 * setHelpText therefore has to run before the view turns visible for its type to take effect.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

public final class FavoritesHelpView extends RelativeLayout {
	/**
	 * Shared between setHelpText and onVisibilityChanged; it stays null until setHelpText runs.
	 */
	String type;
	private View rootView;

	private ImageView starOff;
	private ImageView starOn;
	private ImageView starCompleted;

	private ImageView starOffArrow;
	private ImageView starOnArrow;

	private TextView text1;
	private TextView text2;
	private AlphaAnimation fadeOutAnimation;
	private AlphaAnimation fadeInAnimation;

	/**
	 * Set to true only for "companies" and "lectures", and nothing in this class sets it back to
	 * false.
	 */
	private boolean hasAnimation = false;
	
	public FavoritesHelpView(Context context) {
		super(context);

		inflateViews(null, null);
	}
	
	/**
	 * Null arguments fall back to the system inflater and to this view as container. Inflating
	 * with a non-null container attaches the layout to it and returns the container, so the
	 * lookups below search this view's children.
	 */
	protected void inflateViews(LayoutInflater inflater, ViewGroup container)
	{
		if (inflater == null) {
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		if (container == null) {
			container = this;
		}

		rootView = inflater.inflate(R.layout.view_favorites_help, container);

		starOff = ((ImageView) rootView.findViewById(R.id.fav_help_star_off));
		starOn = ((ImageView) rootView.findViewById(R.id.fav_help_star_on));
		starCompleted = ((ImageView) rootView.findViewById(R.id.fav_help_star_completed));
		starOffArrow = ((ImageView) rootView.findViewById(R.id.fav_help_star_off_arrow));
		starOnArrow = ((ImageView) rootView.findViewById(R.id.fav_help_star_on_arrow));
		text1 = ((TextView) rootView.findViewById(R.id.fav_help_text_1));
		text2 = ((TextView) rootView.findViewById(R.id.fav_help_text_2));

		// The two animations run opposite alpha ranges, each for 1 s after a 5 s start offset,
		// reversing and repeating forever, so the "off" group fades out while the "on" group fades
		// in and then the other way round.
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setRepeatMode(Animation.REVERSE);
		fadeOutAnimation.setRepeatCount(Animation.INFINITE);
		
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setRepeatMode(Animation.REVERSE);
		fadeInAnimation.setRepeatCount(Animation.INFINITE);

		fadeOutAnimation.setDuration(1000);
		fadeOutAnimation.setStartOffset(5000);

		fadeInAnimation.setDuration(1000);
		fadeInAnimation.setStartOffset(5000);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Only the change to VISIBLE is handled; hiding the view does not stop running animations.
		if (visibility == View.VISIBLE) {
			if (hasAnimation) {
				// Each animation instance is shared by three views, so every view in a group fades
				// in step.
				starOff.startAnimation(fadeOutAnimation);
				starOffArrow.startAnimation(fadeOutAnimation);
				text1.startAnimation(fadeOutAnimation);

				starOnArrow.startAnimation(fadeInAnimation);
				starCompleted.startAnimation(fadeInAnimation);
				text2.startAnimation(fadeInAnimation);

			} else {
				// Bookmarks and downloads had these icons hidden by setHelpText, so they are not
				// shown again here.
				if (! "bookmarks".equals(type) && ! "downloads".equals(type)) {
					starOnArrow.setVisibility(View.VISIBLE);
					starCompleted.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * The Uri must be non-null. A missing, empty or unknown type leaves both ids at 0, so the
	 * texts keep whatever the layout set. For example, "?type=lectures" sets both talk strings,
	 * turns on the animation and swaps the completed-star icon.
	 */
	public void setHelpText(Uri uri) {
		type = uri.getQueryParameter("type");

		int text1Id = 0;
		int text2Id = 0;

		// TextUtils.isEmpty treats both null and "" as no type.
		boolean noType = TextUtils.isEmpty(type);

		if (!noType) {
			if(type.equals("companies")) {
				text1Id = R.string.fav_help_company_1;
				text2Id = R.string.fav_help_company_2;
				hasAnimation = true;

			}else if(type.equals("lectures")) {
				text1Id = R.string.fav_help_talk_1;
				text2Id = R.string.fav_help_talk_2;
				hasAnimation = true;
				starCompleted.setImageResource(R.drawable.icon_star_round_reminder);

			} else if(type.equals("products") || type.equals("companieswithproducts")) {
				text1Id = R.string.no_favorites_product_text_long;

			} else if(type.equals("vehicles")) {
				text1Id = R.string.no_favorites_vehicle_text_long;

			} else if(type.equals("jobs")) {
				text1Id = R.string.no_favorites_job_text_long;

			} else if(type.equals("persons")) {
				text1Id = R.string.no_favorites_person_text_long;

			} else if(type.equals("licenses")) {
				text1Id = R.string.no_favorites_license_text_long;

			} else if(type.equals("bookmarks")) {
				// The star images become bookmark images, and the completed star and its arrow are
				// hidden.
				text1Id = R.string.no_favorites_bookmark_text_long;
				starOff.setImageResource(R.drawable.bookmark_off);
				starOn.setImageResource(R.drawable.bookmark_on);
				starCompleted.setVisibility(View.GONE);
				starOnArrow.setVisibility(View.GONE);

			} else if(type.equals("brands")) {
				text1Id = R.string.no_favorites_brand_text_long;

			} else if(type.equals("infos")) {
				text1Id = R.string.no_favorites_info_text_long;

			} else if(type.equals("themes")) {
				text1Id = R.string.no_favorites_themes_text_long;

			} else if(type.equals("downloads")) {
				// Every icon and arrow is hidden, and the single text is centered in their place.
				text1Id = R.string.no_favorites_downloads_text_long;
				text1.setGravity(Gravity.CENTER);

				starOff.setVisibility(View.GONE);
				starOn.setVisibility(View.GONE);
				starCompleted.setVisibility(View.GONE);

				starOffArrow.setVisibility(View.GONE);
				starOnArrow.setVisibility(View.GONE);
			}
		}

		// A resource id of 0 means no string was chosen for that text, so the text is left
		// unchanged.
		if(text1Id>0){
			this.text1.setText(text1Id);
		}
		if(text2Id>0){
			this.text2.setText(text2Id);
		}
	}
}
